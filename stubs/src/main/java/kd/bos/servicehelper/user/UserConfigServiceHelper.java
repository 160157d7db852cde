// Stand-in for the platform's per-user settings: rows of bos_usersetting (user, key, value) in
// the host store.
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class UserConfigServiceHelper {
    private static final String ENTITY = "bos_usersetting";

    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        List<DynamicObject> rows = Store.load(ENTITY, new QFilter("user", "=", userId), new QFilter("key", "=", key));
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }

    public static void setSetting(long userId, String key, String value) {
        List<DynamicObject> rows = Store.load(ENTITY, new QFilter("user", "=", userId), new QFilter("key", "=", key));
        DynamicObject row = rows.isEmpty() ? new DynamicObject(Store.type(ENTITY)) : rows.get(0);
        row.set("user", userId);
        row.set("key", key);
        row.set("value", value);
        Store.save(row);
    }

    /** Removes the user's settings of a form (keys starting with the form's number). */
    public static void clearSetting(long userId, String formId) {
        List<DynamicObject> rows = Store.load(ENTITY, new QFilter("user", "=", userId), new QFilter("key", "like", formId + "%"));
        java.util.List<Object> ids = new java.util.ArrayList<>();
        rows.forEach(r -> ids.add(r.getPkValue()));
        Store.deleteIds(ENTITY, ids);
    }
}
