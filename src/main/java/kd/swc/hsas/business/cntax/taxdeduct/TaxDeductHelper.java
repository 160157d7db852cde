/*
 * Helpers of special additional deduction data (hsas_taxdeduct) and of the user's choice of tax
 * import/export scheme: the CNY currency, a template's salary item columns, item values of
 * deduction records, and reading and saving each user's default scheme (hsas_usertaxdfsch).
 * Item columns are keyed "si" + salary item id, so the item id is the key without its first two
 * characters.
 */
package kd.swc.hsas.business.cntax.taxdeduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TaxDeductHelper {

    public static final String ITEM_KEY_PREFIX = "si";

    public DynamicObject getCNYCurrency() {
        return new SWCDataServiceHelper("bd_currency").queryOne("id,number,amtprecision",
            new QFilter[] {new QFilter("number", "=", "CNY")});
    }

    public DynamicObject getTaxTemplateById(Long templateId) {
        return TaxImportExportTemplateHelper.getTaxTemplateById(templateId, null);
    }

    /** One (column key, title) pair per salary item row of the template, in entry order. */
    public List<Pair<String, String>> getColumnHeadList(Long templateId) {
        List<Pair<String, String>> heads = new ArrayList<>(10);
        DynamicObject template = getTaxTemplateById(templateId);
        if (template == null) {
            return heads;
        }
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            DynamicObject item = entry.getDynamicObject("salaryitem");
            if (item != null) {
                String title = StringUtils.defaultIfEmpty(entry.getString("importfield"), entry.getString("fieldname"));
                heads.add(Pair.of(ITEM_KEY_PREFIX + item.getLong("id"), title));
            }
        }
        return heads;
    }

    /** Record id to (column key to value text) for the given items of the given records. */
    public Map<Long, Map<String, Object>> getItemDataMap(Set<Long> itemIds, List<Long> deductIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(deductIds.size());
        DynamicObject[] records = new SWCDataServiceHelper("hsas_taxdeduct")
            .query("id,entryentity", new QFilter[] {new QFilter("id", "in", deductIds)});
        for (DynamicObject record : records) {
            Map<String, Object> values = new HashMap<>(8);
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                DynamicObject item = entry.getDynamicObject("salaryitem");
                if (item != null && itemIds.contains(item.getLong("id")) && entry.get("value") != null) {
                    values.put(ITEM_KEY_PREFIX + item.getLong("id"), entry.get("value").toString());
                }
            }
            result.put(record.getLong("id"), values);
        }
        return result;
    }

    /** The user's default scheme of the scene if there is one, else the system default; 0 for none. */
    public Long getInitTemplateId(String sceneType, String taxGroup, String taxCategory) {
        Long userSchemeId = getUserDefaultSchemeId(sceneType, taxGroup, taxCategory);
        if (userSchemeId != 0L) {
            return userSchemeId;
        }
        DynamicObject[] defaults = TaxImportExportTemplateHelper.getTaxTemplateBySceneTypeAndScene(sceneType,
            toLong(taxGroup), toLong(taxCategory), true, "id");
        return defaults.length == 0 ? 0L : defaults[0].getLong("id");
    }

    /** The template the current user chose as default for the scene; 0 when none is saved. */
    public Long getUserDefaultSchemeId(String sceneType, String taxGroup, String taxCategory) {
        DynamicObject[] rows = queryUserSchemes(sceneType, taxGroup, taxCategory);
        return rows.length == 0 ? 0L : rows[0].getLong("taxtemplate.id");
    }

    /**
     * Replaces the current user's default scheme of the scene; an id of 0 only removes the old
     * choice, so the system default applies again.
     */
    public void saveUserDefaultScheme(String sceneType, Long schemeId, String taxGroup, String taxCategory) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_usertaxdfsch");
        for (DynamicObject row : queryUserSchemes(sceneType, taxGroup, taxCategory)) {
            helper.deleteByFilter(new QFilter[] {new QFilter("id", "=", row.getLong("id"))});
        }
        if (schemeId == null || schemeId == 0L) {
            return;
        }
        DynamicObject scheme = helper.generateEmptyDynamicObject();
        scheme.set("creator", RequestContext.get().getCurrUserId());
        scheme.set("taxtemplate", schemeId);
        helper.saveOne(scheme);
    }

    /** The enabled schemes of the scene with their scene name and system default flag. */
    public List<Map<String, String>> getTaxDeductSchemeList(String sceneType, String taxGroup, String taxCategory) {
        DynamicObject[] templates = TaxImportExportTemplateHelper.getTaxTemplateBySceneTypeAndScene(sceneType,
            toLong(taxGroup), toLong(taxCategory), false, null);
        List<Map<String, String>> result = new ArrayList<>(templates.length);
        for (DynamicObject template : templates) {
            Map<String, String> row = new HashMap<>(4);
            row.put("schemeId", template.getString("id"));
            row.put("sceneName", TaxImportExportTemplateHelper.getTaxImportExportTemplateSceneName(template));
            row.put("defaultTemplate", template.getString("defaulttemplate"));
            result.add(row);
        }
        return result;
    }

    private DynamicObject[] queryUserSchemes(String sceneType, String taxGroup, String taxCategory) {
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        filter.and("taxtemplate.scenetype", "=", sceneType);
        if (TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode().equals(sceneType) && toLong(taxGroup) != null) {
            filter.and("taxtemplate.taxgroup.id", "=", toLong(taxGroup));
        }
        if (TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode().equals(sceneType) && toLong(taxCategory) != null) {
            filter.and("taxtemplate.taxcategory.id", "=", toLong(taxCategory));
        }
        return new SWCDataServiceHelper("hsas_usertaxdfsch").query("id,taxtemplate.id", new QFilter[] {filter});
    }

    private static Long toLong(String text) {
        return StringUtils.isNumeric(text) && !text.isEmpty() ? Long.valueOf(text) : null;
    }
}
