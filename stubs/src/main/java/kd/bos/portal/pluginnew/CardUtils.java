// Stand-in for the portal's card helpers: home page schemes (portal_scheme: layout, schemetype,
// ismultiorg, user) and their card configs (portal_cardconfig: scheme, cardid, config) in the host store.
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.constant.SchemeType;

public final class CardUtils {
    private CardUtils() {
    }

    public static DynamicObject[] loadAllMainPageCardConfig(long schemeId) {
        return Store.load("portal_cardconfig", new QFilter("scheme", "=", schemeId)).toArray(new DynamicObject[0]);
    }

    /** Card configs may be stored wrapped in quotes; the pure JSON is the text between the braces. */
    public static String convertToPureJson(String config) {
        if (config == null) {
            return null;
        }
        int start = config.indexOf('{');
        int end = config.lastIndexOf('}');
        return start < 0 || end < start ? config : config.substring(start, end + 1);
    }

    public static boolean isMainPage(IFormView view) {
        return !"false".equals(java.util.Objects.toString(view.getFormShowParameter().getCustomParam("isMainPage")));
    }

    public static boolean isHaveSchemeRecord(String schemeId) {
        return Store.find("portal_scheme", schemeId) != null;
    }

    public static boolean isMultiOrgMode() {
        return false;
    }

    /** The first scheme of the kind (for a user scheme, the user's own) that passes the filters. */
    public static DynamicObject loadScheme(SchemeType type, Long userId, String fields, List<QFilter> filters,
        boolean isMainPage, IFormView view) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("schemetype", "=", type.getValue()));
        if (type == SchemeType.UserScheme) {
            all.add(new QFilter("user", "=", userId));
        }
        List<DynamicObject> rows = Store.load("portal_scheme", all.toArray(new QFilter[0]));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Long getGroupSchemeId(Long userId, IFormView view) {
        List<DynamicObject> rows = Store.load("portal_scheme",
            new QFilter("schemetype", "=", SchemeType.GroupScheme.getValue()), new QFilter("user", "=", userId));
        return rows.isEmpty() ? null : (Long) rows.get(0).getPkValue();
    }
}
