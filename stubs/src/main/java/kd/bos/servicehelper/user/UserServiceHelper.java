// Stand-in for the platform's user service: user information from the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(4);
        info.put("id", userId);
        info.put("name", user.getString("name"));
        info.put("number", user.getString("number"));
        return info;
    }
}
