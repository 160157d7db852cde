// Stand-in for the payroll library's permission helper: answers from the host run's permission
// table (everything allowed unless the run denies it) and its permitted orgs.
package kd.swc.hsbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public final class SWCPermissionServiceHelper {
    private SWCPermissionServiceHelper() {
    }

    public static boolean isSuperUser() {
        return Host.isSuperUser();
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return Host.allowed(entity, permItem);
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return Host.allowed(entity, permItem);
    }

    /** The app whose rights a page checks: the one its show parameter names, else the default. */
    public static String getCheckRightAppId(IFormView view, String defaultAppId) {
        String appId = view.getFormShowParameter().getCheckRightAppId();
        if (appId == null || appId.isEmpty()) {
            Object param = view.getFormShowParameter().getCustomParam("checkRightAppId");
            appId = param == null ? null : param.toString();
        }
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }

    /** The orgs in which the user holds a permission item on an entity. */
    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItem) {
        if (!Host.allowed(entity, permItem)) {
            return new HasPermOrgResult(false, null);
        }
        List<Long> orgs = Host.permOrgs();
        return new HasPermOrgResult(orgs == null, orgs);
    }

    /** Base data of an entity that the given orgs may use: rows created by one of them. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg.id", "in", orgIds);
    }

    /**
     * The data rule filters of a permission item on an entity: null when the user lacks the item,
     * else the rules the run stored as perm_datarule rows (entity, permitem, property, cp, value),
     * or one always-true rule when none applies.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        if (!Host.allowed(entity, permItem)) {
            return null;
        }
        List<QFilter> rules = dataRules(entity, permItem, null);
        if (rules.isEmpty()) {
            rules.add(new QFilter("1", "=", 1));
        }
        return rules;
    }

    /** The data rule on the base data that a property of the entity refers to, or null when none is set. */
    public static QFilter getDataRuleForBdProp(String appId, String entity, String bdProp) {
        return joined(dataRules(entity, null, bdProp));
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String bdProp, String permItem) {
        return joined(dataRules(entity, permItem, bdProp));
    }

    public static boolean hasPermission(long userId, long orgId, String appId, String entity, String permItem) {
        return Host.allowed(entity, permItem);
    }

    /** The admin orgs the user may see: all, unless the run limits them with perm_userscope rows of kind adminorg. */
    public static AuthorizedOrgResult getAuthorizedAdminOrgs(String appId, String entity, String permItem, String prop) {
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        List<Long> scope = scope("adminorg");
        result.setHasAllOrgPerm(scope == null);
        result.setHasPermOrgs(scope);
        return result;
    }

    public static Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entity, String permItem, String prop) {
        return scopeOrAll("adminorg", "haos_adminorghr");
    }

    public static Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entity, String permItem) {
        return scopeOrAll("empgroup", "hsas_empgroup");
    }

    public static Set<Long> getEmpgroupByAppNumber(String appNumber) {
        return scopeOrAll("empgroup", "hsas_empgroup");
    }

    private static List<QFilter> dataRules(String entity, String permItem, String bdProp) {
        List<QFilter> rules = new java.util.ArrayList<>();
        for (DynamicObject rule : Store.load("perm_datarule", new QFilter("entity", "=", entity))) {
            String item = rule.getString("permitem");
            boolean itemMatch = permItem == null || item == null || item.isEmpty() || item.equals(permItem);
            boolean propMatch = bdProp == null ? rule.getString("bdprop") == null : bdProp.equals(rule.getString("bdprop"));
            if (itemMatch && propMatch) {
                rules.add(new QFilter(rule.getString("property"), rule.getString("cp"), rule.get("value")));
            }
        }
        return rules;
    }

    private static QFilter joined(List<QFilter> rules) {
        QFilter out = null;
        for (QFilter rule : rules) {
            out = out == null ? rule : out.and(rule);
        }
        return out;
    }

    private static List<Long> scope(String kind) {
        List<DynamicObject> rows = Store.load("perm_userscope", new QFilter("kind", "=", kind));
        if (rows.isEmpty()) {
            return null;
        }
        List<Long> ids = new java.util.ArrayList<>();
        rows.forEach(r -> ids.add(r.getLong("target")));
        return ids;
    }

    private static Set<Long> scopeOrAll(String kind, String baseEntity) {
        List<Long> scope = scope(kind);
        Set<Long> ids = new LinkedHashSet<>();
        if (scope != null) {
            ids.addAll(scope);
        } else {
            Store.rows(baseEntity).forEach(r -> ids.add(Long.valueOf(String.valueOf(r.getPkValue()))));
        }
        return ids;
    }
}
