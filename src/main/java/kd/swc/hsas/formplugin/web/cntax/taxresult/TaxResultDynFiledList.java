/*
 * Drives the tax withholding result list with per-tax-group tabs, extra columns for dynamic
 * third-party tax fields, a confirmed delete, and a two-step import. Delete is cancelled on its
 * first run and a confirm modal opens. Its close callback runs the delete again with hasConfirm
 * set, and afterDoOperation then refreshes the list. Import first opens a template picker, then an
 * importing form, then refreshes. The selected tab is kept both in the page cache and in the
 * "curTab" show parameter, and getCurrTaxGroup reads them in that order. The custom data provider
 * fills dynamic field values onto each page of rows.
 */
package kd.swc.hsas.formplugin.web.cntax.taxresult;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsas.formplugin.web.cntax.AbstractCommonDynamicList;
import kd.swc.hsas.formplugin.web.cntax.imports.TaxImportingPlugin;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc: 个税扣缴结果动态字段列表插件
 *
 */
public class TaxResultDynFiledList extends AbstractCommonDynamicList implements TabSelectListener {
    private static final Log LOGGER = LogFactory.getLog(TaxResultDynFiledList.class);

    public static final String BILL_LIST_AP = "billlistap";

    private static final String OP_DONOTHING_IMPORTRESULT = "donothing_importresult";

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();

        // The app view is found in the session under appId plus the main view's page id; if it is
        // not open, both the tab rename and the list style update are skipped.
        IFormView appView = SessionManager.getCurrent().getViewNoPlugin(parameter.getAppId() + this.getView().getMainView().getPageId());
        if (appView == null){
            return;
        }
        Tab tab = (Tab) appView.getControl("_submaintab_");
        String tabName = (String)(parameter.getCustomParam("tabName"));
        // The sub-tab that hosts this page is renamed from the "tabName" parameter, and
        // sendFormAction pushes that change of the other view to the client.
        tab.updateTabName(getView().getPageId(),tabName);
        getView().sendFormAction(appView);

        Map<String, Object> paramMap = new HashMap<>(1);
        // A fixed custom style payload is applied to the list control's metadata before binding.
        paramMap.put("cstyles","eyJ0eXBlIjowLCJjb250ZW50IjoiLl8xZVhPV285NiB7XG4gICBkaXNwbGF5Om5vbmU7XG59XG4ifQ");
        getView().updateControlMetadata(BILL_LIST_AP, paramMap);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        OperateOption option = operate.getOption();
        // A delete with no hasConfirm = "1" is always stopped here, so the real delete only runs
        // when it is invoked again from the "delTaxResultConfirm" callback.
        if (StringUtils.equals(operateKey, "donothing_delete")) {
            String hasConfirm = option.getVariableValue("hasConfirm", "0");
            if (!StringUtils.equals(hasConfirm, "1")) {
                showConfirm();
                args.setCancel(true);
            }
        }
    }

    /**
     * 弹出删除确认页面
     * @return
     */
    private boolean showConfirm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_deltaxresultconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "delTaxResultConfirm"));
        getView().showForm(formShowParameter);
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey){
            case OP_DONOTHING_IMPORTRESULT:
                openImportForm();
                break;
            case "donothing_delete":
                // Refreshes after the confirmed delete, since the first, cancelled run also passes
                // through here without deleting anything.
                getView().invokeOperation("refresh");
                break;

        }
    }

    /**
     *  弹窗选择个税扣缴导入的模板
     */
    private void openImportForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_taxdataimport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sceneType",  TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode());
        formShowParameter.setCustomParam("taxgroup",getCurrTaxGroup());
        formShowParameter.setCustomParam("labelName", ResManager.loadKDString("选择个税扣缴数据导入方案",
                "TaxResultDynFiledList_0", "swc-hsas-formplugin"));
        formShowParameter.setCaption(ResManager.loadKDString("导入税局扣缴数据",
                "TaxResultDynFiledList_1", "swc-hsas-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taxdataimport_start"));
        getView().showForm(formShowParameter);
    }

    /**
     * The page cache, set by tabSelected, wins; the "curTab" show parameter is only the fallback
     * when the cache has no value.
     */
    private String getCurrTaxGroup(){
        String taxGroup=getView().getPageCache().get("taxgroup");
        if(StringUtils.isEmpty(taxGroup)){
            taxGroup=(String)getView().getFormShowParameter().getCustomParam("curTab");
        }
        return  taxGroup;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId){
            case "taxdataimport_start":
                openImportingForm(returnData);
                break;
            case "taxdataimport_end":
                getView().invokeOperation("refresh");
                break;
            case "delTaxResultConfirm":
                Map<String, String> returnMap = (Map<String, String>) returnData;
                // A window closed without a returned map yields empty data, and nothing is
                // deleted.
                if (CollectionUtils.isEmpty(returnMap)) {
                    return;
                }
                String cancel = MapUtils.getString(returnMap, "cancel");
                String delOther = MapUtils.getString(returnMap, "delother");
                if (StringUtils.equals(cancel, "1")) {
                    return;
                }
                // The delete is replayed with hasConfirm = "1" so beforeDoOperation lets it
                // through, and isDeleteOtherNoUseData carries the user's "1" or "0" choice.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("isDeleteOtherNoUseData", delOther);
                operateOption.setVariableValue("hasConfirm", "1");
                getView().invokeOperation("donothing_delete", operateOption);
                break;
            default:
                break;
        }


    }

    /**
     *  弹窗个税扣缴导入动态页面
     * @param returnData
     */
    private void openImportingForm(Object returnData) {
        Map<String,Object> map = (Map<String, Object>) returnData;
        if(MapUtils.isEmpty(map)) {
            getView().invokeOperation("refresh");
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_taximporting");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sceneType", TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode());
        formShowParameter.setCustomParam("taxgroup",getCurrTaxGroup());
        // calTaskId is passed on from this list's own show parameters, while the template, tax
        // unit and file maps come from the picker's returned map.
        formShowParameter.setCustomParam("calTaskId", getView().getFormShowParameter().getCustomParam("calTaskId"));
        formShowParameter.setCustomParam("templateId", MapUtils.getLong(map, "templateId"));
        formShowParameter.setCustomParam("taxUnitId", MapUtils.getLong(map,"taxUnitId"));
        formShowParameter.setCustomParam("urlToFileNameMap", map.get("urlToFileNameMap"));
        formShowParameter.setCustomParam("fileRowCountMap", map.get("fileRowCountMap"));
        formShowParameter.setCustomParam(TaxImportingPlugin.PARA_ENTITYID, "hsas_taxresult");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taxdataimport_end"));
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in the provider that adds dynamic field values to each fetched page.
        args.setListDataProvider(new TaxTaskGuideDataProviderImpl());
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Tab tab = (Tab) getControl("tabap");
        // The listener is only attached when the form has a "tabap" control.
        if(tab!=null)
            tab.addTabSelectListener(this);


    }

    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        final String tabKey = tabSelectEvent.getTabKey();
        // Both stores are updated so that getCurrTaxGroup and later imports use the tab that was
        // just chosen.
        getView().getFormShowParameter().setCustomParam("curTab", tabKey);
        getView().getPageCache().put("taxgroup", tabKey);
        createBillList(BILL_LIST_AP);
        getView().invokeOperation("refresh");//查询并设置自定义列表列

    }

    /**
     * Loads rows through the base provider and then copies each row's third-party tax field values
     * into properties named by the field id.
     */
    private class TaxTaskGuideDataProviderImpl extends ListDataProvider {

        @Override
        protected boolean isOnlyPK4SelectedAllRows(){
            // When all rows are selected, only primary keys are loaded, and getData returns those
            // rows without enrichment.
            return true;
        }

        @Override
        public DynamicObjectCollection getData(final int start, final int limit){
            DynamicObjectCollection data = super.getData(start, limit);
            Map<String, Field> dynamicFieldMap = getDynamicFieldMap();

            if(CollectionUtils.isEmpty(data)){
                return data;
            }

            if(CollectionUtils.isEmpty(dynamicFieldMap)){
                return data;
            }

            // Enrichment is also skipped for select-all queries, matching the PK-only loading
            // above.
            if(this.getQueryBuilder().isSelectedAllRows()){
                return data;
            }


            // 获取实体，并增加动态字段
            extEntityType((MainEntityType) data.getDynamicObjectType());

            // 设置动态字段的值
            Map<Long, DynamicObject> dataMap = data.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (k1, k2) -> k1));

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_taxresult");
            // One query loads the entry rows of every result on the page, so lookups do not run
            // per row.
            DynamicObject[] taxResultArr = serviceHelper.query("id,entryentity,trdtaxfield,value", new QFilter[]{new QFilter("id","in", dataMap.keySet())} );
            for (DynamicObject taxResult : taxResultArr) {
                DynamicObject taxResultFromList = dataMap.get(taxResult.getLong("id"));
                DynamicObjectCollection entry = taxResult.getDynamicObjectCollection("entryentity");
                for (DynamicObject itemDyns : entry) {
                    // The trdtaxfield id string is the property key; for example, an entry whose
                    // trdtaxfield.id is "123" sets the row's "123" property to its value text, but
                    // only when "123" is a dynamic field key.
                    String trdTaxFieldId = itemDyns.getString("trdtaxfield.id");
                    if(dynamicFieldMap.containsKey(trdTaxFieldId)){
                        taxResultFromList.set(trdTaxFieldId, itemDyns.getString("value"));
                    }
                }
            }

            return data;
        }

    }

    /**
     * 为来自项目的动态字段添加文本属性
     *
     * @param mainType
     * @param dynamicFields
     */
    private void addProperty(DynamicObjectType mainType, List<Field> dynamicFields) {

        DataEntityPropertyCollection properties = mainType.getProperties();


        // Only fields that come from items get a property, and a key that the type already has is
        // skipped, so running this again adds no duplicates.
        for (Field dynamicField : dynamicFields){

            if(!dynamicField.isFromItem()){
                continue;
            }

            if(properties.containsKey(dynamicField.getFieldKey())){
                continue;
            }


            TextProp property = new TextProp();
            property.setName(dynamicField.getFieldKey());
            mainType.addProperty(property);

        }

    }

    /**
     * 取动态字段
     *
      * @return
     */
    protected Map<String, Field> getDynamicFieldMap(){

        // Returns null rather than an empty map when the inherited dynamicFields list is empty.
        if(org.apache.commons.collections4.CollectionUtils.isEmpty(dynamicFields)){
            return null;
        }

        // Keyed by field key; if a key repeats, the later field replaces the earlier one.
        return dynamicFields.stream().collect(Collectors.toMap(Field::getFieldKey, obj-> obj, (ob1, ob2) -> ob2));

    }

}
