/*
 * Builds a tax import/export list whose extra columns come from a tax template chosen by scene
 * type, tax period and declaration category. When the entity type and controls are requested, it
 * clones the bill's entity metadata and adds a text property per dynamic field. It then swaps a
 * custom bill list and grid view into the page's control tree. Before columns are created, it
 * appends a column for each field not already configured. assembleColumnFields fills dynamicFields
 * from the template entries and keeps them until the period or category changes, so extEntityType
 * and addColumns see the same fields. After the export-details operation it opens the current
 * user's export log.
 */
package kd.swc.hsas.formplugin.web.cntax;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.swc.hsas.business.cntax.TaxDeclareDataHelper;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCommonDynamicList extends QueryListPlugin {
    public static final String PARAM_SCENE_TYPE = "sceneType";
    public static final String PARAM_TAXCATEGORYID = "taxCategoryId";
    public static final String PARAM_TEMPLATEID = "templateId";
    /**
     * These are the template fields that assembleColumnFields reads: the entry item, field and
     * name keys, plus data type, precision and rounding of the salary item or third-party tax
     * field.
     */
    public static final String SELECT_TEMPLATE_FIELDS =
        "id,scenetype,entryentity.salaryitem,entryentity.field,entryentity.exportfield,entryentity.importfield,entryentity.salaryitem.datatype,entryentity.trdtaxfield,entryentity.trdtaxfield.datatype,entryentity.salaryitem.dataprecision,entryentity.salaryitem.dataround";
    /**
     * 场景类型（导入、导出）
     */
    private String sceneType;
    /**
     * 税款所属期Id
     */
    private Long taxGroupId;
    /**
     * 申报类别Id
     */
    private Long taxCategoryId;
    /**
     * 模板ID
     */
    private Long templateId;

    /**
     * 场景类型为人员报送导出或扣缴导入时，无需按税款所属期、申报类别过滤
     */
    private boolean noNeedScene = false;

    /**
     * Captured in onGetControl and then used for the metadata lookup, the custom bill list's
     * entity id, and the choice of export log.
     */
    private String billFormId;
    /** 动态列集合 **/
    protected List<Field> dynamicFields = new ArrayList<>(10);

    /**
     * Built once; later createBillList calls extend its existing entity type instead of building a
     * new list.
     */
    private TaxCommonDynamicBillList billList;
    private ListGridView gridView;
    /**
     * Filled by initEntityAndPropertyMap; the "currentEntity" entry holds this list model's own
     * properties.
     */
    protected Map<String, DataEntityPropertyCollection> entityAndPropertyMap;

    private static final String EXPORTDETAILS_DECLARE = "exportdetails_declare";

    // 个税申报查看查询出来的字段和查看记录的属性不一致
    protected static final Map<String, String> queryFilldToRecordMap =
        ImmutableMap.<String, String>builder().put("hsbs_percre.credentialstype.name", "cardtype")
            .put("hsbs_percre.number", "cardno").build();
    protected static final String BILL_LIST_AP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        // Registering the key as a custom control lets onGetControl supply the replacement built
        // by createBillList.
        this.getView().addCustomControls(new String[] {"billlistap"});
    }

    protected String getCheckRightAppId(String options) {
        return SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), options);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> paramap = new HashMap<>(1);
        // The cstyles value is passed as-is into the bill list's control metadata before data is
        // bound.
        paramap.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLl8xZVhPV285NiB7XG4gICBkaXNwbGF5Om5vbmU7XG59XG4ifQ");
        this.getView().updateControlMetadata("billlistap", paramap);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> mapBillListAp = new HashMap<>();
        // Sent after binding so the bill list's select-all behaviour is not suppressed.
        mapBillListAp.put("suppressSelectAllRows", false);
        this.getView().updateControlMetadata("billlistap", mapBillListAp);
    }

    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        final String key = args.getKey();
        // Refreshed on every control request, before createBillList and extEntityType read it.
        billFormId = ((ListView) args.getSource()).getBillFormId();
        Control customControl = null;
        if ("billlistap".equals(args.getKey())) {
            customControl = this.createBillList(key);
        } else if ("gridview".equals(key)) {
            customControl = this.createListGridView(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        super.getEntityType(args);
        // Replaces the list's entity type with an extended clone, so each dynamic column key has a
        // text property to bind to.
        args.setNewEntityType(this.extEntityType(null));
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        this.addColumns(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the export-details operation opens the log list; all other operations do nothing
        // extra here.
        if (SWCStringUtils.equals(operateKey, EXPORTDETAILS_DECLARE)) {
            openExportDetail();
        }
    }

    private void openExportDetail() {
        // The person record query list shows person record export logs; every other form shows
        // withholding declaration logs.
        boolean isTaxPersonRecord = SWCObjectUtils.equals(billFormId, "hsas_taxpersonrecordquery");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bos_exportlog");
        showParameter.setFormId("bos_list");
        QFilter filter = null;
        if (isTaxPersonRecord) {
            showParameter
                .setCaption(ResManager.loadKDString("个税人员报送导出结果", "AbstractCommonDynamicList_1", "swc-hsas-formplugin"));
            filter = new QFilter("bizobject", "=", "hsas_taxpersonrecord");
        } else {
            showParameter
                .setCaption(ResManager.loadKDString("个税扣缴申报导出结果", "AbstractCommonDynamicList_2", "swc-hsas-formplugin"));
            filter = new QFilter("bizobject", "=", "hsas_taxwithholddcl");
        }
        // Restricts the log to exports created by the current user.
        filter.and("creator", "=", RequestContext.get().getCurrUserId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(filter), null);
        showParameter.setListFilterParameter(filterParameter);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    private void addColumns(BeforeCreateListColumnsArgs args) {
        // Rebuilds dynamicFields first, unless they are cached, so columns follow the current
        // template.
        this.assembleColumnFields();

        List<IListColumn> listColumns = args.getListColumns();
        // Keys already configured on the list, used to avoid adding a duplicate column.
        Set<String> existsFields = listColumns.stream().map(IListColumnConfig::getListFieldKey).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(this.dynamicFields)) {
            Iterator<Field> iterator = this.dynamicFields.iterator();
            while (iterator.hasNext()) {
                Field field = iterator.next();
                String fieldKey = field.getFieldKey();

                // 个税申报查看查询出来的字段和查看记录的属性不一致
                if (queryFilldToRecordMap.containsKey(fieldKey)) {
                    fieldKey = queryFilldToRecordMap.get(fieldKey);
                }

                // A field already shown, by its own key or under the employeetaxcnsndet prefix, is
                // removed from dynamicFields. A later extEntityType call that reuses the cached
                // list then adds no property for it either.
                if (existsFields.contains(fieldKey) || existsFields.contains("employeetaxcnsndet." + fieldKey)) {
                    iterator.remove();
                    continue;
                }
                ListColumn listColumn = new ListColumn();
                // Key, list field key and field name all use the column key, which matches the
                // text property name added in extEntityType.
                listColumn.setKey(field.getColumnKey());
                listColumn.setListFieldKey(field.getColumnKey());
                listColumn.setFieldName(field.getColumnKey());
                listColumn.setCaption(new LocaleString(field.getFieldName()));
                // Dynamic columns cannot be sorted or filtered from the column header.
                listColumn.setColumnOrder(false);
                listColumn.setColumnFilter(false);
                // Numeric, amount and integer data types are right aligned.
                if (isNumerical(field)) {
                    listColumn.setTextAlign("right");
                }
                listColumns.add(listColumn);
            }
        }
    }

    protected BillList createBillList(String key) {
        // The first call builds the list on a fresh extended clone. Later calls add any new
        // dynamic properties to the entity type the list already holds.
        if (this.billList == null) {
            this.billList = new TaxCommonDynamicBillList(this.extEntityType(null));
        } else {
            this.extEntityType((MainEntityType) this.billList.getEntityType());
        }
        this.billList.setKey(key);
        this.billList.setEntityId(this.billFormId);
        ListView listView = (ListView)this.getView();
        this.billList.setBillFormId(listView.getBillFormId());
        this.billList.setView(listView);
        Container rootControl = (Container)this.getView().getRootControl();
        // Puts the custom list into the page tree in place of the control with the same key.
        this.replaceBillList(rootControl.getItems(), this.billList);
        return this.billList;
    }

    /**
     * 创建GridView并替换页面中的同名控件
     */
    private ListGridView createListGridView(String key) {
        // Built once and parented to the custom bill list.
        if (this.gridView == null) {
            this.gridView = new ListGridView();
            this.gridView.setParent(this.billList);
        }
        this.gridView.setKey(key);
        Container rootControl = (Container)this.getView().getRootControl();
        this.replaceBillList(rootControl.getItems(), this.gridView);
        return this.gridView;
    }

    /**
     * 扩展实体类，为动态列添加文本属性
     */
    protected MainEntityType extEntityType(MainEntityType extTypeTaxData) {
        try {
            if (extTypeTaxData == null) {
                // A clone of the cached metadata is extended, rather than the cached type itself,
                // whenever no type is passed in.
                extTypeTaxData = (MainEntityType) EntityMetadataCache.getDataEntityType(billFormId).clone();
            }
            this.assembleColumnFields();
            for (Field field : this.dynamicFields) {
                // The skip test looks up the column key, which is also the name of the added
                // property. For a key "a.b", "a_b" is checked and "a_b" is added.
                if (extTypeTaxData.getProperties().containsKey(field.getColumnKey())) {
                    continue;
                }
                TextProp property = new TextProp();
                property.setName(field.getColumnKey());
                extTypeTaxData.addProperty(property);
            }
            // Property indexes are rebuilt after the additions so that lookups find the new
            // properties.
            extTypeTaxData.createPropIndexs();
            return extTypeTaxData;
        } catch (CloneNotSupportedException ex) {
            // A clone failure is raised as a business exception with a localized message.
            throw new KDBizException(ex,
                new ErrorCode("", ResManager.loadKDString("页面实体扩展失败。", "AbstractCommonDynamicList_0", "swc-hsas-formplugin")));
        }

    }

    /**
     * 查找并替换BillList
     */
    private void replaceBillList(List<Control> items, Control billList) {
        // Searches depth-first. A match returns from the current level only, so the caller's loop
        // still scans its remaining siblings.
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                this.replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * 汇总最终需要展示的列
     */
    private void assembleColumnFields() {
        // An empty field list always triggers a rebuild; otherwise fields are reused while the
        // period or category is unchanged.
        if (this.checkGroupOrCtgNotChanged() && CollectionUtils.isNotEmpty(this.dynamicFields)) {
            return;
        }
        // Clears dynamicFields and re-reads template id, scene type, period and category from the
        // form parameters and page cache.
        this.initVar();
        DynamicObject defaultScheme = this.getUserTaxdefaultScheme();
        // With no template, or no template entries, dynamicFields stays empty and no dynamic
        // columns or properties are added.
        if (SWCObjectUtils.isEmpty(defaultScheme)) {
            return;
        }
        DynamicObjectCollection entryEntities = defaultScheme.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        // A scene type passed in the parameters wins; the template's own scene type is used only
        // when none was passed.
        if (SWCStringUtils.isEmpty(sceneType)) {
            this.sceneType = defaultScheme.getString("scenetype");
        }

        boolean onlyGenItem = false;// 是否只生成薪酬项目列
        String columnNameKey = "exportfield";// 方案模板中的字段名称字段取值标识
        String itemFieldKey = "salaryitem";// 薪酬项目字段取值标识

        // 个税报送后返回导入到薪酬，只有导入字段和薪酬项目
        if (TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode().equals(sceneType)) {
            onlyGenItem = true;
            columnNameKey = "importfield";
            itemFieldKey = "trdtaxfield";
        }
        // 从薪酬导入到个税扣缴申报，只需要生成薪酬项目和导入字段
        else if (TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode().equals(sceneType)) {
            onlyGenItem = true;
            columnNameKey = "importfield";
        }

        String hasTaxAbleItem = (String) BaseDataConverter
                .convert(this.getView().getFormShowParameter().getCustomParam("hasTaxAbleItem"), String.class);

        // The hasTaxAbleItem custom parameter is read once above as a string and applied to every
        // entry below.
        for (DynamicObject ent : entryEntities) {
            DynamicObject item = ent.getDynamicObject(itemFieldKey);
            // An entry with an item is keyed by the item id, so item 123 gives column key "123".
            // The field carries the item's data type, precision and rounding ids.
            if (!SWCObjectUtils.isEmpty(item)) {
                Field field = new Field(item.getString("id"), ent.getString(columnNameKey));
                field.setDataTypeId(item.getLong("datatype.id"));
                field.setFromItem(true);
                field.setDataPrecisionId(item.getLong("dataprecision.id"));
                field.setDataRoundId(item.getLong("dataround.id"));
                dynamicFields.add(field);
            } else if (!onlyGenItem) {
                String fieldKey = ent.getString("field");
                if (SWCStringUtils.isEmpty(fieldKey)) {
                    continue;
                }
                // 参数hasTaxAbleItem为1时，去掉taxableitem列
                if (StringUtils.equals(fieldKey, "taxableitem")
                        && StringUtils.equals(hasTaxAbleItem, "1")) {
                    continue;
                }
                // 个税申报导出场景，忽略扣缴申报不展示的字段
                if (TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode().equals(sceneType)
                    && TaxDeclareDataHelper.IGNORE_FIELDKEYS_WITHHOLD.contains(fieldKey)) {
                    continue;
                }
                // The name shown is the template's export or import field text; for example, key
                // "a.b" becomes column "a_b".
                dynamicFields.add(new Field(fieldKey, ent.getString(columnNameKey)));
            }
        }
    }

    /**
     * 获取默认的模板
     */
    protected DynamicObject getUserTaxdefaultScheme() {
        // An explicit template id above zero bypasses the user default scheme lookup entirely.
        if (templateId != null && templateId > 0) {
            return TaxImportExportTemplateHelper.getTaxTemplateById(templateId, SELECT_TEMPLATE_FIELDS);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_usertaxdfsch");
        // User default schemes are looked up per creator and template scene type.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        filter.and("taxtemplate.scenetype", "=", sceneType);

        // 如果仅仅根据场景类型就对应出默认模板了，则无需对比税款所属期、申报类别等
        if (!noNeedScene) {
            // 1. 申报场景，申报类别必须一致
            if (TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode().equals(sceneType)) {
                filter.and("taxtemplate.taxcategory.id", "=", taxCategoryId);
            }
            // 2.同步场景，税款所属期必须一致
            else if (TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode().equals(sceneType)) {
                filter.and("taxtemplate.taxgroup.id", "=", taxGroupId);
            }
        }
        // Only one matching default scheme row is used.
        DynamicObject defaultScheme = helper.queryOne("id, taxtemplate.id", new QFilter[] {filter});

        if (SWCObjectUtils.isEmpty(defaultScheme)) {
            // 该用户在当前条件下尚未进行显示方案设置，取系统设置为默认方案
            DynamicObject[] taxTemplates =
                TaxImportExportTemplateHelper.getTaxTemplateBySceneTypeAndScene(sceneType, taxGroupId, taxCategoryId,
                    true, SELECT_TEMPLATE_FIELDS);
            defaultScheme = SWCArrayUtils.isEmpty(taxTemplates) ? null : taxTemplates[0];
        } else {
            // The local templateId shadows the field. The full template is reloaded so its entry
            // fields are present.
            Long templateId = defaultScheme.getLong("taxtemplate.id");
            defaultScheme = TaxImportExportTemplateHelper.getTaxTemplateById(templateId, SELECT_TEMPLATE_FIELDS);
        }
        return defaultScheme;
    }

    private void initVar() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Cleared here, so an early return in assembleColumnFields leaves no stale columns.
        this.dynamicFields.clear();

        this.templateId = MapUtils.getLong(customParams, PARAM_TEMPLATEID);

        this.sceneType = MapUtils.getString(customParams, PARAM_SCENE_TYPE);

        // noNeedScene is only ever set to true in this class. Once set, it stays true for this
        // instance.
        if (TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode().equals(sceneType)
            || TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode().equals(sceneType)) {
            noNeedScene = true;
        } else {
            // A page cache value overrides the curTab parameter and is written back into the
            // parameters. checkGroupOrCtgNotChanged later compares against that same value.
            String taxGroupIdStr = this.getView().getPageCache().get("taxgroup");
            if (!SWCStringUtils.isEmpty(taxGroupIdStr)) {
                customParams.put("curTab", Long.parseLong(taxGroupIdStr));
            }
            // The tax period and category come from the parameters, after any page cache overrides
            // above.
            this.taxGroupId = MapUtils.getLong(customParams, "curTab");

            String taxCategoryIdStr = this.getView().getPageCache().get("taxCategoryId");
            if (!SWCStringUtils.isEmpty(taxCategoryIdStr)) {
                customParams.put("taxCategoryId", Long.parseLong(taxCategoryIdStr));
            }
            this.taxCategoryId = MapUtils.getLong(customParams, PARAM_TAXCATEGORYID);
        }
    }

    /**
     * 判断申报类别和税款所属期是否未变化
     */
    private boolean checkGroupOrCtgNotChanged() {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // 同步场景，需要判断税款所属期是否变化
        if (TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode().equals(sceneType)) {
            Long newTaxGroupId = MapUtils.getLong(customParam, "curTab");
            return taxGroupId != null && newTaxGroupId.equals(taxGroupId);
        }
        // 申报场景，需要判断申报类别是否改变
        else if (TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode().equals(sceneType)) {
            Long newTaxCategoryId = MapUtils.getLong(customParam, PARAM_TAXCATEGORYID);
            return taxCategoryId != null && newTaxCategoryId.equals(taxCategoryId);
        }
        // Other scene types count as unchanged, so their fields are rebuilt only when the list is
        // empty.
        return true;
    }

    /**
     * 是否为数值字段
     */
    protected boolean isNumerical(Field field) {
        Long dataTypeId = field.getDataTypeId();
        // Compares the field's data type id with the database ids of the three numeric types.
        return DataTypeEnum.NUMBERIC.getDbId() == dataTypeId.longValue()
            || DataTypeEnum.AMOUNT.getDbId() == dataTypeId.longValue()
            || DataTypeEnum.INTEGER.getDbId() == dataTypeId.longValue();
    }

    /**
     * 初始化申报方案实体属性集合
     */
    protected void initEntityAndPropertyMap() {
        this.entityAndPropertyMap = TaxDeclareDataHelper.assembleEntityAndPropertyMap();
        // Adds this list model's own properties under "currentEntity", next to the entries from
        // the helper.
        entityAndPropertyMap.put("currentEntity", this.getModel().getDataEntityType().getProperties());
    }

    public class Field {
        private String fieldKey;
        private String fieldName;
        /**
         * Fields built from template field entries keep this default data type id; item fields
         * overwrite it.
         */
        private Long dataTypeId = 1030L;
        private Long dataPrecisionId;
        private Long dataRoundId;
        /** 是否来自于薪酬项目 */
        private boolean fromItem = false;
        private String columnKey;

        public Field(String fieldKey, String fieldName) {
            this.fieldKey = fieldKey;
            this.fieldName = fieldName;
            // Dots become underscores, so "hsbs_percre.number" gives column key
            // "hsbs_percre_number".
            this.columnKey = fieldKey.replace(".", "_");
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public String getFieldName() {
            return fieldName;
        }

        public Long getDataTypeId() {
            return dataTypeId;
        }

        public void setDataTypeId(Long dataTypeId) {
            this.dataTypeId = dataTypeId;
        }

        public Long getDataPrecisionId() {
            return dataPrecisionId;
        }

        public void setDataPrecisionId(Long dataPrecisionId) {
            this.dataPrecisionId = dataPrecisionId;
        }

        public Long getDataRoundId() {
            return dataRoundId;
        }

        public void setDataRoundId(Long dataRoundId) {
            this.dataRoundId = dataRoundId;
        }

        public boolean isFromItem() {
            return fromItem;
        }

        public void setFromItem(boolean fromItem) {
            this.fromItem = fromItem;
        }

        public String getColumnKey() {
            return columnKey;
        }
    }

}
