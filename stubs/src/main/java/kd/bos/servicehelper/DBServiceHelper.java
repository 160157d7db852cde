// Stand-in for the platform's database helper: new ids come from the host store.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
