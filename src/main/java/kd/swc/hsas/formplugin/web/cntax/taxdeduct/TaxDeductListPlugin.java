/*
 * Shows records of entity hsas_taxdeduct in a list whose extra columns and fields depend on an
 * import template, whose id is kept in the page cache under "templateId". initialize seeds that
 * id. The column hook keeps a fixed set of common columns and appends one text column per template
 * item. getEntityType and the custom bill list extend a clone of the entity metadata with matching
 * text properties, and the inner data provider fills those properties for each row. Picking
 * another scheme rewrites the cached id and refreshes the list, while import runs through two
 * modal forms chained by close callbacks that end in a refresh.
 */
package kd.swc.hsas.formplugin.web.cntax.taxdeduct;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.util.Pair;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cntax.taxdeduct.TaxDeductHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 专项附加扣除数据批量列表页面插件
 */
public class TaxDeductListPlugin extends SWCCoreBaseBillList implements FilterContainerInitListener {

    private static final Log logger = LogFactory.getLog(TaxDeductListPlugin.class);
    private static final String KEY_BILL_LIST_AP = "billlistap";

    /**
     * List field keys kept by beforeCreateListColumns; every other column from the list metadata
     * is dropped before the template item columns are appended.
     */
    private static final Set<String> COMMONCOLUMNSET = ImmutableSetUtil.of("fseq", "employee.empnumber",
            "employee.name", "crdtype", "crdno", "taxstartdate", "taxenddate", "taxunit.name",
            "taxunit.admindivision.name", "taxpayertype", "adminorg.name", "adminorg.fullname", "isused");

    /**
     * Built lazily by createBillList and reused on later lookups, so the control tree is changed
     * only once per plugin instance.
     */
    private TaxDeductDataEntityTypeBillList billList;

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        // 初始化动态列表
        getView().addCustomControls(new String[] {KEY_BILL_LIST_AP});
        // Stored as text because the page cache holds strings; every later reader parses it back
        // with Long.valueOf, and the scheme dialog callback overwrites it.
        Long initTemplateId = new TaxDeductHelper().getInitTemplateId(
                TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode(), "",
                "");
        // 在pageCache模版id
        getPageCache().put("templateId", initTemplateId + "");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("changesch", "changeschpic");
    }

    /**
     *过滤条件初始化事件
     *
     * @param filterContainerInitEvent 过滤条件初始化事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        // 不需要条件过滤
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 获取列表字段，只保留公共列
        List<IListColumn> columnList = args.getListColumns();
        List<IListColumn> commonColumnList = new ArrayList<>(10);
        for (IListColumn obj : columnList) {
            if (COMMONCOLUMNSET.contains(obj.getListFieldKey())) {
                commonColumnList.add(obj);
            }
        }
        // Clearing and refilling keeps the same list object that args references, so the framework
        // sees the filtered columns in their original order.
        columnList.clear();
        columnList.addAll(commonColumnList);

        String templateId = getPageCache().get("templateId");
        if (SWCStringUtils.isEmpty(templateId)) {
            return;
        }
        List<Pair<String, String>> columnHeadList = new TaxDeductHelper().getColumnHeadList(Long.valueOf(templateId));
        // Item columns are appended only if at least one common column survived the filter.
        if (SWCListUtils.isEmpty(columnList)) {
            return;
        }
        // Item columns are numbered after the common ones; for example, with 5 kept columns the
        // template items get seq 6, 7, 8 and so on, in the order the helper returns them.
        int seq = columnList.size() + 1;
        for (Pair<String, String> pair : columnHeadList) {
            String key = pair.getKey();
            ListColumn column = new ListColumn();
            // The caption is the pair value, and both key and list field key are the pair key, the
            // same name addItemProp gives the matching text property.
            column.setCaption(new LocaleString(pair.getValue()));
            column.setKey(key);
            column.setListFieldKey(key);
            column.setSeq(seq);
            columnList.add(column);
            seq++;
        }
    }

    /**
     * Without a cached template id, the default provider is left in place and no item values are
     * filled.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String templateId = getPageCache().get("templateId");
        if (SWCStringUtils.isEmpty(templateId)) {
            return;
        }
        args.setListDataProvider(new TaxDeductDataProvider(Long.valueOf(templateId)));
    }

    /**
     * Replaces the form's entity type with the clone that carries the template item properties, so
     * the model knows the extra fields.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        super.getEntityType(args);
        args.setNewEntityType(getEntityType());
    }

    /**
     * Only the billlistap key gets the custom list; other keys keep whatever the base class set.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    /**
     * Both the scheme link and its picture open the same modal scheme picker for the deduction
     * import scene; its result comes back in closedCallBack under "changescheme".
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("changesch".equals(key) || "changeschpic".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("hsas_taxinexscheme");
            parameter.setCustomParam("scenetype", TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode());
            parameter.setCloseCallBack(new CloseCallBack(this, "changescheme"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Only donothing_import is intercepted, to open the import dialog; all other operations pass
     * through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        switch (key) {
            case "donothing_import":
                // 导入
                this.openImportForm();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> paramMap = new HashMap<>(1);
        // Sends this style string as the cstyles metadata of the billlistap control before data
        // binding.
        paramMap.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLl8xZVhPV285NiB7XG4gICBkaXNwbGF5Om5vbmU7XG59XG4ifQ");
        this.getView().updateControlMetadata("billlistap", paramMap);
    }

    /**
     * Dispatches on the action id set when each modal form was opened: scheme change, import file
     * selection and import progress.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (SWCStringUtils.equals(actionId, "changescheme")) {
            // The chosen scheme id replaces the cached template id; the refresh then rebuilds
            // columns, entity type and provider from it.
            Long schemeId = ObjectConverter.convert(returnData, Long.class, true);
            if (schemeId == null) {
                return;
            }
            getPageCache().put("templateId", schemeId + "");
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "taxdataimport")) {
            if (returnData == null) {
                return;
            }
            // The import dialog returns a map, and the current request trace id is added to it
            // before it goes to openImportingForm.
            Map<String, Object> dataMap = ObjectConverter.convert(returnData, Map.class, true);
            dataMap.put("traceId", RequestContext.get().getTraceId());
            openImportingForm(dataMap);
        } else if (SWCStringUtils.equals(actionId, "taxdataimporting")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 打开导入页面
     */
    private void openImportForm() {
        // When this form closes with data, closedCallBack hands that data to openImportingForm.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_taxdataimport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sceneType", TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taxdataimport"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开进度条页面
     *
     * @param dataMap 导入页面返回的数据
     */
    private void openImportingForm(Map<String, Object> dataMap) {
        // 扣缴义务人id和模板id
        Long taxUnitId = MapUtils.getLong(dataMap, "taxUnitId");
        // MapUtils.getLong converts the map value to Long and yields null when the key is absent.
        Long templateId = MapUtils.getLong(dataMap, "templateId");
        // 创建加载动画页面
        String billFormName = ResManager.loadKDString("专项附加扣除数据导入", "TaxDeductHelper_2", "swc-hsas-business");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_taximporting");
        formShowParameter.setCaption(billFormName);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCustomParam("sceneType", TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode());
        formShowParameter.setCustomParam("taxUnitId", taxUnitId);
        // Both file maps are passed on exactly as the import dialog returned them.
        formShowParameter.setCustomParam("urlToFileNameMap", dataMap.get("urlToFileNameMap"));
        formShowParameter.setCustomParam("fileRowCountMap", dataMap.get("fileRowCountMap"));
        // 模板id
        formShowParameter.setCustomParam("templateId", templateId);
        // 指定表单标识
        formShowParameter.setCustomParam("entityid", "hsas_taxdeduct");
        // Closing the progress form triggers a list refresh, so newly imported rows appear.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taxdataimporting"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the cached list if one exists. Otherwise it builds one over the template-extended
     * entity type, ties it to the current list view and puts it into the control tree in place of
     * the control declared under the same key.
     */
    protected BillList createBillList(String key) {
        if (billList != null) {
            return billList;
        }
        billList = new TaxDeductDataEntityTypeBillList(getEntityType());
        billList.setKey(key);
        billList.setEntityId("hsas_taxdeduct");
        ListView listView = (ListView) this.getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);
        Container rootControl = (Container) this.getView().getRootControl();
        replaceBillList(rootControl.getItems(), billList);
        return billList;
    }

    /**
     * Depth-first walk over the control tree. A match replaces that item and ends the loop at its
     * own level, but a match inside a nested container does not stop the caller's loop, so the
     * remaining siblings are still searched.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * Throws KDBizException if the hsas_taxdeduct metadata is missing or cannot be cloned. A
     * non-numeric cached template id is only logged, and the clone is returned without extra
     * properties.
     */
    private MainEntityType getEntityType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_taxdeduct");
        if (mainType == null) {
            logger.error("未能获取实体类型: {}", "hsas_taxdeduct");
            throw new KDBizException("未能获取实体类型: hsas_taxdeduct");
        }
        MainEntityType mainEntityType;
        try {
            // Adds the item properties to this clone, not to the object that EntityMetadataCache
            // returned.
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            logger.error("克隆实体类型失败: ", e1);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e1));
        }
        String templateId = getPageCache().get("templateId");
        if (SWCStringUtils.isNotEmpty(templateId)) {
            try {
                List<Pair<String, String>> columnHeadList =
                        new TaxDeductHelper().getColumnHeadList(Long.valueOf(templateId));
                if (!SWCListUtils.isEmpty(columnHeadList)) {
                    addItemProp(mainEntityType, columnHeadList);
                }
            } catch (NumberFormatException e) {
                logger.warn("Invalid template ID format: {}", templateId, e);
            }
        }
        return mainEntityType;
    }

    /**
     * Adds one text property per template item, named by the pair key and shown by the pair value;
     * the list columns and the provider's row values use the same names.
     */
    private void addItemProp(DynamicObjectType mainEntityType, List<Pair<String, String>> columnHeadList) {
        for (Pair<String, String> pair : columnHeadList) {
            TextProp property = new TextProp();
            property.setName(pair.getKey());
            property.setDisplayName(new LocaleString(pair.getValue()));
            // Item values are held as text with a maximum length of 200.
            property.setMaxLenth(200);
            mainEntityType.addProperty(property);
        }
    }

    /**
     * Wraps the standard list query: rows come from super.getData, then template item values are
     * looked up by row id and written into the extra text properties.
     */
    private class TaxDeductDataProvider extends ListDataProvider {

        /**
         * Fixed when the provider is built, so a scheme change takes effect only when a refresh
         * creates a new provider.
         */
        private Long templateId;

        public TaxDeductDataProvider(Long templateId) {
            this.templateId = templateId;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection list = super.getData(start, limit);
            TaxDeductHelper taxDeductHelper = new TaxDeductHelper();
            // When the query selects all rows, the plain rows are returned without item values.
            if (this.getQueryBuilder().isSelectedAllRows()) {
                return list;
            }

            List<Pair<String, String>> columnHeadList = taxDeductHelper.getColumnHeadList(this.templateId);
            if (SWCListUtils.isEmpty(columnHeadList)) {
                return list;
            }
            // The row type must carry the item properties before obj.set below can write them by
            // name.
            addItemProp(list.getDynamicObjectType(), columnHeadList);
            List<Long> idList = list.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            // 列标识去掉前两位即为项目id
            Set<Long> itemIdSet = columnHeadList.stream()
                    .map(pair -> Long.valueOf(pair.getKey().substring(2)))
                    .collect(Collectors.toSet());
            // Covers only this page's row ids. Item ids come from the column keys, so a key
            // shorter than two characters or with a non-numeric remainder makes Long.valueOf throw
            // out of getData.
            Map<Long, Map<String, Object>> itemDataMap = taxDeductHelper.getItemDataMap(itemIdSet, idList);
            if (itemDataMap.size() == 0) {
                return list;
            }
            Map<String, Object> tempMap = null;
            // Rows with no entry or an empty map keep their item fields unset. For the rest, each
            // inner key is used directly as a property name, so it must match a column key added
            // above.
            for (DynamicObject obj : list) {
                tempMap = itemDataMap.get(obj.getLong("id"));
                if (tempMap == null || tempMap.size() == 0) {
                    continue;
                }
                for (Map.Entry<String, Object> entry : tempMap.entrySet()) {
                    obj.set(entry.getKey(), entry.getValue());
                }
            }
            return list;
        }
    }
}
