/*
 * Reads and prepares tax import/export templates (hsas_taxtemplate) for the template wizard, the
 * template view and the tax import/export pages. A template has a type ("1" import, "2" export), a
 * scene type (TaxImportExportTemplateSceneTypeEnums) and, depending on the scene type, a tax group
 * (scene type "3"), a tax category (scene type "2") or a scene code (scene types "1" and "4").
 * Its entry rows map a file column (importfield / exportfield) to an employee tax query field
 * (field), a salary item or a third-party tax field.
 */
package kd.swc.hsas.business.cntax.taxtemplate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.constants.TaxImportExportTemplateConstants;
import kd.swc.hsas.common.dto.TaxImportExportTemplateItemDTO;
import kd.swc.hsas.common.enums.TaxImportExportTemplateExportFixedFieldEnum;
import kd.swc.hsas.common.enums.TaxImportExportTemplateImportFixedFieldEnum;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneEnums;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.lang3.StringUtils;

public final class TaxImportExportTemplateHelper {

    /** Fields read when a caller passes no select list. */
    private static final String DEFAULT_FIELDS = "id,number,name,templatetype,scenetype,scene,taxgroup,taxcategory,"
        + "defaulttemplate,issyspreset,enable,status,headerrownumber,entryentity";
    private static final String PERSON_REPORT = TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode();
    private static final String REPORT_EXPORT = TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode();
    private static final String REPORT_IMPORT = TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode();
    private static final String DEDUCT_IMPORT = TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode();

    private TaxImportExportTemplateHelper() {
    }

    private static SWCDataServiceHelper templateHelper() {
        return new SWCDataServiceHelper(TaxImportExportTemplateConstants.ENTITY_TAXTEMPLATE);
    }

    public static DynamicObject getTaxTemplateById(Long templateId, String selectFields) {
        if (templateId == null || templateId == 0L) {
            return null;
        }
        return templateHelper().queryOne(StringUtils.isEmpty(selectFields) ? DEFAULT_FIELDS : selectFields, templateId);
    }

    /**
     * Enabled, audited templates of a scene type, ordered by number. The tax group narrows only the
     * import scene that works per group ("3") and the tax category only the export scene that works
     * per category ("2"); onlyDefault keeps the templates marked as default.
     */
    public static DynamicObject[] getTaxTemplateBySceneTypeAndScene(String sceneType, Long taxGroupId,
        Long taxCategoryId, boolean onlyDefault, String selectFields) {
        QFilter filter = new QFilter("scenetype", "=", sceneType);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        if (REPORT_IMPORT.equals(sceneType) && taxGroupId != null) {
            filter.and("taxgroup.id", "=", taxGroupId);
        }
        if (REPORT_EXPORT.equals(sceneType) && taxCategoryId != null) {
            filter.and("taxcategory.id", "=", taxCategoryId);
        }
        if (onlyDefault) {
            filter.and("defaulttemplate", "=", "1");
        }
        return templateHelper().query(StringUtils.isEmpty(selectFields) ? DEFAULT_FIELDS : selectFields,
            new QFilter[] {filter}, "number asc");
    }

    public static DynamicObject queryTemplate(String selectFields, QFilter filter) {
        return templateHelper().queryOne(selectFields, new QFilter[] {filter});
    }

    /**
     * Identifies the scene a template applies to: scene type plus tax category, tax group or scene
     * code, whichever that scene type uses. Two templates compete for the default flag only when
     * their keys are equal.
     */
    public static String getSceneKey(DynamicObject template) {
        String sceneType = template.getString("scenetype");
        String scene;
        if (REPORT_EXPORT.equals(sceneType)) {
            scene = String.valueOf(refId(template, "taxcategory"));
        } else if (REPORT_IMPORT.equals(sceneType)) {
            scene = String.valueOf(refId(template, "taxgroup"));
        } else {
            scene = sceneCodeOf(sceneType);
        }
        return sceneType + "_" + scene;
    }

    /**
     * Maps the scene key of each given template to the enabled templates marked default in that
     * scene; scenes without a default template are absent from the map.
     */
    public static Map<String, List<DynamicObject>> getDefaultTaxTemplateByScene(List<DynamicObject> templates) {
        Set<String> sceneKeys = new HashSet<>(templates.size());
        Set<String> sceneTypes = new HashSet<>(templates.size());
        for (DynamicObject template : templates) {
            sceneKeys.add(getSceneKey(template));
            sceneTypes.add(template.getString("scenetype"));
        }
        QFilter filter = new QFilter("defaulttemplate", "=", "1");
        filter.and("enable", "=", "1");
        filter.and("scenetype", "in", sceneTypes);
        DynamicObject[] defaults = templateHelper().query(
            "id,number,name,defaulttemplate,issyspreset,scenetype,scene,taxgroup,taxcategory", new QFilter[] {filter});
        Map<String, List<DynamicObject>> result = new HashMap<>(sceneKeys.size());
        for (DynamicObject template : defaults) {
            String key = getSceneKey(template);
            if (sceneKeys.contains(key)) {
                result.computeIfAbsent(key, k -> new ArrayList<>(2)).add(template);
            }
        }
        return result;
    }

    /**
     * The name shown for a template's scene: its tax category or tax group name, or the name of the
     * scene code; null for a null template.
     */
    public static String getTaxImportExportTemplateSceneName(DynamicObject template) {
        if (template == null) {
            return null;
        }
        String sceneType = template.getString("scenetype");
        if (REPORT_EXPORT.equals(sceneType)) {
            return refName(template, "taxcategory", "hsbs_taxcategory");
        }
        if (REPORT_IMPORT.equals(sceneType)) {
            return refName(template, "taxgroup", "hsbs_taxgroup");
        }
        TaxImportExportTemplateSceneEnums scene = TaxImportExportTemplateSceneEnums.getByCode(sceneCodeOf(sceneType));
        return scene == null ? null : scene.getI18nName().loadKDString();
    }

    /**
     * Shows the scene fields that the chosen scene type uses and fills the scene code of the scene
     * types that need no tax group or category. With clearScene, a changed scene type also drops
     * the previous group, category and scene. The default flag can be set only once the scene is
     * complete.
     */
    public static void initTemplateBaseInfoPageBySceneType(IDataModel model, IFormView view, boolean clearScene) {
        DynamicObject data = model.getDataEntity();
        String sceneType = data.getString("scenetype");
        if (clearScene) {
            model.setValue("taxgroup", null);
            model.setValue("taxcategory", null);
            model.setValue("scene", null);
        }
        boolean byGroup = REPORT_IMPORT.equals(sceneType);
        boolean byCategory = REPORT_EXPORT.equals(sceneType);
        String sceneCode = sceneCodeOf(sceneType);
        view.setVisible(byGroup, "taxgroup");
        view.setVisible(byCategory, "taxcategory");
        view.setVisible(sceneCode != null, "scene");
        view.setEnable(Boolean.FALSE, "scene");
        if (sceneCode != null && !sceneCode.equals(data.getString("scene"))) {
            model.setValue("scene", sceneCode);
        }
        boolean sceneComplete = (byGroup && data.get("taxgroup") != null)
            || (byCategory && data.get("taxcategory") != null) || sceneCode != null;
        view.setEnable(sceneComplete, "defaulttemplate");
    }

    /** A tip on one field: an error with the message, or, for success, a tip that clears it. */
    public static FieldTip showValidateTip(boolean success, String msg, String fieldKey) {
        FieldTip tip = new FieldTip(success ? FieldTip.FieldTipsLevel.Info : FieldTip.FieldTipsLevel.Error,
            FieldTip.FieldTipsTypes.others, fieldKey, success ? "" : msg);
        tip.setSuccess(success);
        return tip;
    }

    /**
     * The tax categories whose items a template can use: its own category for the export per
     * category, every category of its tax group for the import per group, none otherwise.
     */
    public static Set<Long> getTaxCategoryIdsBySceneType(DynamicObject template) {
        String sceneType = template.getString("scenetype");
        if (REPORT_EXPORT.equals(sceneType) && template.get("taxcategory") != null) {
            return new HashSet<>(Collections.singletonList(refId(template, "taxcategory")));
        }
        Set<Long> ids = new HashSet<>(8);
        if (REPORT_IMPORT.equals(sceneType) && template.get("taxgroup") != null) {
            DynamicObject[] categories = new SWCDataServiceHelper("hsbs_taxcategory")
                .query("id", new QFilter[] {new QFilter("taxgroup.id", "=", refId(template, "taxgroup"))});
            for (DynamicObject category : categories) {
                ids.add(category.getLong("id"));
            }
        }
        return ids;
    }

    /** Enabled salary items, limited to the given tax categories when there are any. */
    public static List<TaxImportExportTemplateItemDTO> getSalaryItems(Set<Long> taxCategoryIds, String sceneType) {
        return queryItems("hsbs_salaryitem", taxCategoryIds);
    }

    /** Enabled third-party tax fields, limited to the given tax categories when there are any. */
    public static List<TaxImportExportTemplateItemDTO> trdTaxFieldItems(Set<Long> taxCategoryIds, String sceneType) {
        return queryItems("hsbs_trdtaxfield", taxCategoryIds);
    }

    private static List<TaxImportExportTemplateItemDTO> queryItems(String entity, Set<Long> taxCategoryIds) {
        QFilter filter = new QFilter("enable", "=", "1");
        if (taxCategoryIds != null && !taxCategoryIds.isEmpty()) {
            filter.and("taxcategory.id", "in", taxCategoryIds);
        }
        DynamicObject[] rows = new SWCDataServiceHelper(entity).query("id,number,name", new QFilter[] {filter}, "number asc");
        List<TaxImportExportTemplateItemDTO> items = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            items.add(new TaxImportExportTemplateItemDTO(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return items;
    }

    /** The employee tax fields that a template can map: the select fields of hsbs_employeetaxcnquery. */
    public static List<QuerySelectField> queryTaxFileFields() {
        QueryEntityType queryType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsbs_employeetaxcnquery");
        return new ArrayList<>(queryType.getSelectFields());
    }

    /**
     * Puts the pickable employee fields, and the salary items or third-party tax fields the
     * template's scene uses, into the page cache as JSON for the field picker and the upload step.
     */
    public static void setFieldSelectorFieldsCache(IFormView view, DynamicObject template) {
        SWCPageCache cache = new SWCPageCache(view);
        cache.put("employee_tax_cn_query_field_cache", JSON.toJSONString(queryTaxFileFields()));
        String sceneType = template.getString("scenetype");
        Set<Long> taxCategoryIds = getTaxCategoryIdsBySceneType(template);
        if (REPORT_IMPORT.equals(sceneType)) {
            cache.put("tax_template_trd_tax_field_item_cache", JSON.toJSONString(trdTaxFieldItems(taxCategoryIds, sceneType)));
        } else if (REPORT_EXPORT.equals(sceneType) || DEDUCT_IMPORT.equals(sceneType)) {
            cache.put("tax_template_salary_item_cache", JSON.toJSONString(getSalaryItems(taxCategoryIds, sceneType)));
        }
    }

    /** Display name of an employee tax query field, or of a fixed field; the key itself otherwise. */
    public static String getFieldName(String field) {
        for (QuerySelectField selectField : queryTaxFileFields()) {
            if (field.equals(selectField.getAlias())) {
                return selectField.getDisplayName();
            }
        }
        TaxImportExportTemplateExportFixedFieldEnum fixed = TaxImportExportTemplateExportFixedFieldEnum.getEnumBySystemFieldNumber(field);
        return fixed == null ? field : fixed.getFieldName().loadKDString();
    }

    /**
     * Recomputes an entry row's field name from its source, and for an export template also makes
     * it the exported column title when none is set.
     */
    public static void setFieldName(DynamicObject entry, String templateType) {
        String field = entry.getString("field");
        DynamicObject salaryItem = entry.getDynamicObject("salaryitem");
        DynamicObject trdTaxField = entry.getDynamicObject("trdtaxfield");
        String name = null;
        if (StringUtils.isNotBlank(field)) {
            name = getFieldName(field);
        } else if (salaryItem != null) {
            name = refName(entry, "salaryitem", "hsbs_salaryitem");
        } else if (trdTaxField != null) {
            name = refName(entry, "trdtaxfield", "hsbs_trdtaxfield");
        }
        entry.set("fieldname", name);
        if ("2".equals(templateType) && StringUtils.isEmpty(entry.getString("exportfield"))) {
            entry.set("exportfield", name);
        }
    }

    /**
     * Shows the entry columns that the template type and scene type use: file column titles and
     * flags of import or export, and salary item or third-party tax field columns.
     */
    public static void initTemplateEntry(IDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        boolean isImport = "1".equals(data.getString("templatetype"));
        String sceneType = data.getString("scenetype");
        view.setVisible(isImport, "importfield", "isunique");
        view.setVisible(!isImport, "exportfield", "isexport", "ismustinput");
        boolean trd = REPORT_IMPORT.equals(sceneType);
        view.setVisible(trd, "trdtaxfield", "trdtaxfieldnumber");
        view.setVisible(!trd && !PERSON_REPORT.equals(sceneType), "salaryitem", "salaryitemnumber");
    }

    /**
     * Puts the template type's fixed fields at the top of the entry, in enum order, skipping those
     * already present. Import rows match on the employee number; export rows are exported and
     * required.
     */
    public static void taxTemplateExportImportFixedFieldInsert(IDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        boolean isImport = "1".equals(data.getString("templatetype"));
        DynamicObject config = getTaxImportExportTemplateIncomeItemConfig(data);
        Set<String> existing = new HashSet<>(8);
        for (DynamicObject row : model.getEntryEntity("entryentity")) {
            if (StringUtils.isNotBlank(row.getString("field"))) {
                existing.add(row.getString("field"));
            }
        }
        int rowIndex = 0;
        if (isImport) {
            for (TaxImportExportTemplateImportFixedFieldEnum fixed : TaxImportExportTemplateImportFixedFieldEnum.values()) {
                if (fixed.isFixedWithConfig(config)) {
                    rowIndex = insertFixedRow(model, existing, rowIndex, fixed.getSystemFieldNumber(),
                        fixed.getFieldName().loadKDString(), true, fixed == TaxImportExportTemplateImportFixedFieldEnum.EMPNUMBER);
                }
            }
        } else {
            for (TaxImportExportTemplateExportFixedFieldEnum fixed : TaxImportExportTemplateExportFixedFieldEnum.values()) {
                if (fixed.isFixedWithConfig(config)) {
                    rowIndex = insertFixedRow(model, existing, rowIndex, fixed.getSystemFieldNumber(),
                        fixed.getFieldName().loadKDString(), false, false);
                }
            }
        }
        view.updateView("entryentity");
    }

    private static int insertFixedRow(IDataModel model, Set<String> existing, int rowIndex, String field, String name,
        boolean isImport, boolean unique) {
        if (existing.contains(field)) {
            return rowIndex + 1;
        }
        int index = model.insertEntryRow("entryentity", rowIndex);
        model.setValue("field", field, index);
        model.setValue("fieldname", name, index);
        if (isImport) {
            model.setValue("importfield", name, index);
            model.setValue("isunique", unique ? "1" : "0", index);
        } else {
            model.setValue("exportfield", name, index);
            model.setValue("isexport", Boolean.TRUE, index);
            model.setValue("ismustinput", Boolean.TRUE, index);
        }
        return index + 1;
    }

    /**
     * The template's tax category with its income item name, which decides whether the income item
     * column is a fixed field; null when the template has no category.
     */
    public static DynamicObject getTaxImportExportTemplateIncomeItemConfig(DynamicObject template) {
        if (template.get("taxcategory") == null) {
            return null;
        }
        return new SWCDataServiceHelper("hsbs_taxcategory").queryOne("id,taxableitemname", refId(template, "taxcategory"));
    }

    private static String sceneCodeOf(String sceneType) {
        if (PERSON_REPORT.equals(sceneType)) {
            return TaxImportExportTemplateSceneEnums.TAX_PERSON_REPORT.getCode();
        }
        if (DEDUCT_IMPORT.equals(sceneType)) {
            return TaxImportExportTemplateSceneEnums.TAX_DEDUCT_IMPORT.getCode();
        }
        return null;
    }

    private static long refId(DynamicObject row, String key) {
        DynamicObject ref = row.getDynamicObject(key);
        return ref == null ? 0L : ref.getLong("id");
    }

    private static String refName(DynamicObject row, String key, String entity) {
        long id = refId(row, key);
        if (id == 0L) {
            return null;
        }
        DynamicObject ref = new SWCDataServiceHelper(entity).queryOne("id,name", id);
        return ref == null ? null : ref.getString("name");
    }
}
