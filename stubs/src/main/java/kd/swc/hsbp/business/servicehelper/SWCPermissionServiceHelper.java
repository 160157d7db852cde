// Stand-in for the payroll library's permission helper: answers from the host run's permission
// table (everything allowed unless the run denies it) and its permitted orgs.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import java.util.LinkedHashSet;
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

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg.id", "=", orgId);
    }

    /**
     * The payroll groups the user may use for an item: the run's "permData" list when it has one,
     * else the groups of the permitted orgs; null when not limited.
     */
    public static java.util.Set<Long> getPayrollGrpSetByPermItem(String appId, String entity, String permItem) {
        return permittedData("payrollgroup", "hsas_payrollgrp", entity, permItem);
    }

    /** The payroll scenes the user may use for an item, found as the payroll groups are. */
    public static java.util.Set<Long> getPayrollSceneSetByPermItem(String appId, String entity, String permItem) {
        return permittedData("payrollscene", "hsas_payrollscene", entity, permItem);
    }

    private static java.util.Set<Long> permittedData(String kind, String dataEntity, String entity, String permItem) {
        if (!Host.allowed(entity, permItem)) {
            return new java.util.HashSet<>();
        }
        java.util.Set<Long> seeded = Host.permData(kind, entity, permItem);
        return seeded != null ? seeded : idsOfOrgs(dataEntity, "org.id");
    }
    /** The admin orgs (read through propKey) where the user holds the item; null means all of them. */
    public static java.util.Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem,
        String propKey) {
        if (!Host.allowed(entity, permItem)) {
            return new java.util.HashSet<>();
        }
        List<Long> orgs = Host.permOrgs();
        return orgs == null ? null : new java.util.HashSet<>(orgs);
    }

    /** Tip shown when the user lacks the right for an operation. */
    public static String getNoPermTips(String opName) {
        return "无“" + opName + "”的操作权限，请联系管理员。";
    }
    /** Same as hasPerm, with the permission item given by its number. */
    public static boolean hasPermByPermItemNum(long userId, String appId, String entity, String permItemNum) {
        return Host.allowed(entity, permItemNum);
    }

    /**
     * The data rule filters of a permission item on an entity: null (no access at all) when the run
     * denies the item, else the rules the run stored as perm_datarule rows (entity, permitem
     * (empty for every item), property, cp, value), or one always-true rule when none applies.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        if (!Host.allowed(entity, permItem)) {
            return null;
        }
        List<QFilter> rules = dataRules(entity, permItem, null);
        // A run may say the user holds no data rule at all ("permData": {"datarule:<entity>": []}).
        if (rules.isEmpty() && Host.permData("datarule:" + entity, entity, permItem) == null) {
            rules.add(new QFilter("1", "=", 1));
        }
        return rules;
    }

    /** As getAuthorizedDataRuleQFilter, for the permission item behind an operation key. */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entity, String opKey) {
        return getAuthorizedDataRuleQFilter(appId, entity, opKey);
    }

    /**
     * The data rule on a base data field of an entity: the run's perm_datarule rows for the field
     * (null when none) while the user holds the item, a filter that lets nothing through when the
     * run denies it.
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String field, String permItem) {
        return Host.allowed(entity, permItem) ? joined(dataRules(entity, permItem, field))
            : new QFilter("id", "in", new java.util.ArrayList<>());
    }

    /** Ids of the base data rows of an entity that the user's permitted orgs created; null for all. */
    private static java.util.Set<Long> permittedIds(String baseEntity, String entity, String permItem) {
        if (!Host.allowed(entity, permItem)) {
            return new java.util.HashSet<>();
        }
        return idsOfOrgs(baseEntity, "createorg.id");
    }

    /** Ids of the rows of an entity whose org field holds one of the user's permitted orgs; null when the user holds all orgs. */
    private static java.util.Set<Long> idsOfOrgs(String dataEntity, String orgField) {
        List<Long> orgs = Host.permOrgs();
        if (orgs == null) {
            return null;
        }
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.Store.load(dataEntity, new QFilter(orgField, "in", orgs))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Employee groups the user may use under a permission item; null when not limited. */
    public static java.util.Set<Long> getEmpgrpSetByPermItem(String appId, String entity, String permItem) {
        return permittedIds("hsas_empgroup", entity, permItem);
    }

    /** The data rule on the base data that a property of the entity refers to, or null when none is set. */
    public static QFilter getDataRuleForBdProp(String appId, String entity, String bdProp) {
        return joined(dataRules(entity, null, bdProp));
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

    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return new java.util.ArrayList<>(scopeOrAll("empgroup", "hsas_empgroup"));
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

    /**
     * The permission item bound to an operation of an entity: the "permissions" map of the
     * entity's metadata (operation key to item id), or null when none is bound.
     */
    public static String getPermissionOfDataEntityOperate(String entity, String operateKey) {
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(entity);
        com.alibaba.fastjson.JSONObject items = meta == null ? null : meta.raw.getJSONObject("permissions");
        return items == null ? null : items.getString(operateKey);
    }

    /** Whether a data right check cancelled the page's action: only when the user lacks the entity's rights. */
    public static boolean checkCancelDataRight(IFormView view) {
        return !Host.allowed(view.getEntityId(), "*");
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

    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entity, String permItem) {
        return getAuthorizedDataRuleQFilter(appId, entity, permItem);
    }

    /**
     * True, with an error shown, when the user has lost the view right on the page's entity since
     * it opened, so the caller cancels.
     */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean showTip) {
        if (view == null || Host.allowed(view.getEntityId(), "47150e89000000ac")) {
            return false;
        }
        if (showTip) {
            view.showErrorNotification("您的权限已变更，请重新打开页面。");
        }
        return true;
    }

    /** Whether the user may view the entity (its query permission item). */
    public static boolean hasViewPermission(String appId, String entity) {
        return Host.allowed(entity, "47150e89000000ac");
    }

    /** The tax units where the user holds the item, from the run's permitted orgs; null means all of them. */
    public static java.util.Set<Long> getTaxUnitSetByPermItem(String appId, String entity, String permItem) {
        return getAdminOrgSetByPermItem(appId, entity, permItem, "taxunit");
    }

    public static boolean hasPerm(long userId, String entity, String permItem) {
        return Host.allowed(entity, permItem);
    }

    /**
     * The user's employee group scope (perm_userscope rows of kind empgroup) when the run sets one,
     * else the groups of the user's permitted orgs; null when not limited.
     */
    public static java.util.Set<Long> getEmpgrpSetByPermItem(String appId, String entity) {
        List<Long> scope = scope("empgroup");
        return scope != null ? new LinkedHashSet<>(scope) : idsOfPermittedOrgs("hsas_empgroup");
    }

    /** Rows of an entity whose org is one the user may work in; null when the user holds all orgs. */
    private static java.util.Set<Long> idsOfPermittedOrgs(String entity) {
        List<Long> orgs = Host.permOrgs();
        if (orgs == null) {
            return null;
        }
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.Store.rows(entity)) {
            if (orgs.contains(row.getLong("org.id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Countries (bd_country) of the user's permitted orgs' payroll regions; null when the user holds all orgs. */
    public static java.util.Set<Long> getCountrySetByPermItem(String appId, String entity, String permItem) {
        return idsOfPermittedOrgs("bd_country");
    }

    /** The tip shown when the user lacks an operation's permission on an entity. */
    public static String getNoPermTips(String entityName, String operationName) {
        return String.format("无“%s”的“%s”权限，请联系管理员。", entityName, operationName);
    }

    /** The orgs the user may work in, or null when the user may work in all. */
    public static List<Long> getUserHasPermOrgs(long userId) {
        return kd.bos.host.Host.permOrgs();
    }
}
