// Stand-in for the platform's permission service: answers from the host run.
package kd.bos.servicehelper.permission;

import kd.bos.host.Host;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        return Host.isSuperUser();
    }
}
