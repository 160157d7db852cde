/*
 * Drives the insurance data list, adding one column per insurance item on top of the fixed list
 * fields. Enabled, audited items are loaded once and cached. Each item becomes a property on a
 * copy of the entity type, keyed by its id. Numeric and amount items also get a list column and a
 * number format. A custom data provider then fills the item values for each page of rows from the
 * entry rows. The list also opens the push log, the import page and the withhold-date dialog. When
 * that dialog closes, its returned values are run through the "changgewithholddateop" operation.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.dynamiclist.SWCDynamicListPlugin;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 社保数据列表
 */
public final class InsuranceDataList extends SWCDynamicListPlugin {

    private final Log log = LogFactory.getLog(InsuranceDataList.class);

    public static final String DONOTHING_VIEWPUSHLOG = "donothing_viewpushlog";

    public static final String DONOTHING_CHANGGEWITHHOLDDATE = "changgewithholddate";

    public static final String DONOTHING_CHANGGEWITHHOLDDATEOP = "changgewithholddateop";

    /**
     * Lazily filled by getInsuranceItems and shared by column creation, property registration and
     * the data provider; once loaded it is never reloaded for this plugin instance, so items added
     * later appear only in a new list view.
     */
    private DynamicObjectCollection insuranceItems;

    @Override
    public void initialize() {
        this.getView().addCustomControls(new String[]{"billlistap"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate fo = (FormOperate) args.getSource();
        final String operateKey = fo.getOperateKey();
        IListView listView = (IListView) this.getView();
        switch (operateKey) {
            case DONOTHING_VIEWPUSHLOG:
                // The push log list opens in a new main tab with the isHsas custom parameter set,
                // and the page drawer is configured before the form is shown.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId("hcsi_insurpushlog");
                listShowParameter.setFormId("bos_list");
                listShowParameter.setHasRight(true);
                listShowParameter.setCustomParam("isHsas", true);

                CalStepHelper.setPageDrawer(this.getView(), listShowParameter);
                listView.showForm(listShowParameter);
                break;
            case DONOTHING_CHANGGEWITHHOLDDATE:
                // The count covers only selected rows whose usestatus is "0". The dialog opens
                // when at least one selected row qualifies. When none do, or nothing is selected,
                // an error naming the operation is shown instead.
                Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
                QFilter filter = new QFilter("id", "in", primaryKeyValues);
                filter.and("usestatus", "=", "0");
                int count = helper.count(filter.toArray());
                if (count == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("仅支持对使用状态为“未使用”的社保数据{0}。", "InsuranceDataList_1", "swc-hsas-formplugin", new Object[]{fo.getOperateName()}));
                    return;
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("hsas_changewithholddate");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    //App级权限控制
                    formShowParameter.setPermissionItemId(fo.getPermissionItemId());
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_changewithholddate"));
                    listView.showForm(formShowParameter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A failed operation stops here, so the import page opens only when the import operation
        // reports success or returns no result.
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "donothing_import":
                this.openInsurDataImportForm(formOperate);
                break;
            default:
                break;
        }
    }

    private void openInsurDataImportForm(FormOperate formOperate) {
        FormShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_sidataimp");
        showParameter.setCustomParam("permissionItemId", formOperate.getPermissionItemId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id is this list's page id with the form id appended, so the import page it
        // opens is tied to this list view.
        showParameter.setPageId(this.getView().getPageId() + "hsas_sidataimp");
        this.getView().showForm(showParameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows sort by newest withhold date, then newest period date, then employee number
        // ascending.
        e.setOrderBy("withholddate desc,perioddate desc,employee.empnumber asc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        DynamicObjectCollection insuranceItems = this.getInsuranceItems();
        // Only amount and numeric items get a list column. The column key and list field key are
        // the item id as a string, the same name addItemProp gives the matching property. For
        // example, item id 5 gives column "5", and getData later fills property "5".
        for (DynamicObject insuranceItem : insuranceItems) {
            String dataType = insuranceItem.getString("datatype.storagetype");
            if (SWCStringUtils.equals(dataType,SWCShowType.AMOUNT.getCode()) || SWCStringUtils.equals(dataType,SWCShowType.NUM.getCode())) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setCaption(new LocaleString(insuranceItem.getString("name")));
                decimalCol.setKey(insuranceItem.getString("id"));
                decimalCol.setListFieldKey(insuranceItem.getString("id"));
                decimalCol.setZeroShow(true);
                listColumns.add(decimalCol);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String refEntityId = args.getRefEntityId();
        // Filter pickers without a referenced entity are left untouched.
        if (refEntityId == null) {
            return;
        }
        List<QFilter> filters = args.getQfilters();
        switch (refEntityId) {
            case "hsas_payrollgrp":

                // Payroll group choices in the filter panel are limited to permitted organisations
                // on field "org"; a null result or all-organisation access adds nothing.
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_insurancedata", "47150e89000000ac");
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                    QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
                    filters.add(permFilter);
                }
                break;
            case "sitbs_welfarepayer":
                HasPermOrgResult orgResult = SWCPermissionServiceHelper.getPermOrgs("/UHLXNRR9KPZ", "sitbs_welfarepayer", "47150e89000000ac");
                if (orgResult != null && !orgResult.hasAllOrgPerm()) {
                    // Welfare payers are limited the same way, but with their own app id and
                    // entity and on field "org.id".
                    filters.add(new QFilter("org.id", "in", orgResult.getHasPermOrgs()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        final String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_changewithholddate":
                // Return data is null when the dialog closes without OK, in which case no
                // operation runs and the list is not refreshed.
                Map returnData = (Map) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    String withholddate = (String) returnData.get("withholddate");
                    String withholdtype = (String) returnData.get("withholdtype");
                    String payrollgroup = (String) returnData.get("payrollgroup");
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("withholddate", withholddate);
                    option.setVariableValue("withholdtype", withholdtype);
                    option.setVariableValue("payrollgroup", payrollgroup);
                    // The three returned strings travel as option variables to the operation, and
                    // the list is refreshed after it is invoked so changed withhold dates show.
                    this.getView().invokeOperation(DONOTHING_CHANGGEWITHHOLDDATEOP, option);
                    IListView listView = (IListView) this.getView();
                    listView.refresh();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public MainEntityType getEntityType() {
        MainEntityType mainType = super.getEntityType();
        MainEntityType mainEntityType = null;
        try {
            // Item properties are added to the cloned type, which is what the list then uses. A
            // clone failure is logged and rethrown as a business exception carrying the full stack
            // trace.
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            this.log.error("getNewEntityType: ", e1);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e1));
        }
        // The null fallback returns the parent's type without item properties.
        if (mainEntityType == null) {
            return mainType;
        }
        //注册险种相关属性
        this.addItemProp(mainEntityType);

        return mainEntityType;
    }


    private DynamicObjectCollection getInsuranceItems() {
        // Only audited ("C") and enabled items are read. They are ordered by group number, then
        // item number, which fixes the left-to-right order of the added columns.
        if (insuranceItems == null) {
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("sitbs_insuranceitem");
            this.insuranceItems = helper.queryOriginalCollection("id,group.number,number,name,datatype.storagetype,dataprecision.scale",filter.toArray(), "group.number asc,number asc");
        }
        return insuranceItems;
    }


    private void addItemProp(DynamicObjectType mainEntityType) {
        DynamicObjectCollection insuranceItems = this.getInsuranceItems();
        for (DynamicObject item : insuranceItems) {
            // Text item properties get a maximum length of 200.
            int dataLength = 200;

            long insuredItemId = item.getLong("id");
            String insuredItemName = item.getString("name");
            String dataType = item.getString("datatype.storagetype");
            // Each property is named by the item's id as a string. Item types other than text,
            // numeric, amount and date add no property.
            String columnKey = String.valueOf(insuredItemId);
            if (SWCStringUtils.equals(dataType,SWCShowType.TEXT.getCode())) {
                TextProp property = new TextProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                property.setMaxLenth(dataLength);
                mainEntityType.addProperty(property);
            } else if (SWCStringUtils.equals(dataType,SWCShowType.NUM.getCode())) {
                DecimalProp property = new DecimalProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                // Numeric items use precision 23 and scale 4, while amount items below use scale
                // 2; both show zero and allow null, so rows without an entry for the item stay
                // empty.
                property.setPrecision(23);
                property.setScale(4);
                property.setZeroShow(true);
                property.setEnableNull(true);
                mainEntityType.addProperty(property);
            } else if (SWCStringUtils.equals(dataType,SWCShowType.AMOUNT.getCode())) {
                DecimalProp property = new DecimalProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                property.setPrecision(23);
                property.setScale(2);
                property.setZeroShow(true);
                property.setEnableNull(true);
                mainEntityType.addProperty(property);
            } else if (SWCStringUtils.equals(dataType,SWCShowType.DATE.getCode())) {
                DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                mainEntityType.addProperty(property);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replacing the provider routes every page load through InsuranceLoadDataImpl.getData
        // below.
        args.setListDataProvider(new InsuranceLoadDataImpl());
    }

    public class InsuranceLoadDataImpl extends ListDataProvider {

        /**
         * Set once the framework asks whether a select-all only needs primary keys; it is never
         * cleared, so this provider instance skips item values from then on.
         */
        boolean isSelectAllRows = false;

        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            this.isSelectAllRows = true;
            return true;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            InsuranceDataList.this.log.info("begin getdata: ");
            DynamicObjectCollection detailDataCol = super.getData(start, limit);
            // A null or empty page is returned as is, with no extra query.
            if (detailDataCol == null || detailDataCol.isEmpty()) {
                return detailDataCol;
            }
            // 取数重组
            DynamicObjectType type = detailDataCol.getDynamicObjectType();
            // 取数时机 全选不再取明细的险种数据
            if (!this.isSelectAllRows) {
                // addItemProp goes through getInsuranceItems, which fills the cached
                // insuranceItems field. That must happen before the next line, because the next
                // line reads the field directly.
                InsuranceDataList.this.addItemProp(type);
                InsuranceDataList.this.log.info("end addItemProp");
                List<Long> itemIds = InsuranceDataList.this.insuranceItems.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                List<Long> ids = detailDataCol.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", ids);
                qFilter.and("entryentity.insuranceitem", "in", itemIds);
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
                // A single query loads the entry rows for this page only: rows whose id is on the
                // page and whose item is among the cached items.
                DynamicObjectCollection itemDatas = helper.queryOriginalCollection("id,entryentity.numvalue,entryentity.amountvalue,entryentity.insuranceitem,entryentity.storagetype", qFilter.toArray());
                InsuranceDataList.this.log.info("end queryData");
                // Entries are grouped first by data row id and then by item id. For example, data
                // row 10 with entries for items 5 and 7 maps to {10: {5: [...], 7: [...]}}.
                Map<Long, Map<Long, List<DynamicObject>>> dataItemValueMap = itemDatas.stream().collect(Collectors.groupingBy(o -> o.getLong("id"), Collectors.groupingBy(o -> o.getLong("entryentity.insuranceitem"))));
                for (DynamicObject data : detailDataCol) {
                    long id = data.getLong("id");
                    Map<Long, List<DynamicObject>> itemValueMap = dataItemValueMap.get(id);
                    // Rows with no matching entries keep null in every item property.
                    if (itemValueMap == null) {
                        continue;
                    }
                    for (Map.Entry<Long, List<DynamicObject>> entry : itemValueMap.entrySet()) {
                        Long itemId = entry.getKey();
                        List<DynamicObject> details = entry.getValue();
                        if (SWCListUtils.isEmpty(details)) {
                            continue;
                        }
                        // Only the first entry per item is used, so if a row has several entries
                        // for the same item, the rest are ignored.
                        DynamicObject detail = details.get(0);
                        String storagetype = detail.getString("entryentity.storagetype");
                        BigDecimal numvalue;
                        // A storage type of "number" takes numvalue; any other value, including
                        // null, takes amountvalue.
                        if (SWCStringUtils.equals("number", storagetype)) {
                            numvalue = detail.getBigDecimal("entryentity.numvalue");
                        } else {
                            numvalue = detail.getBigDecimal("entryentity.amountvalue");
                        }
                        // The value is written under the item id string. For example, an entry for
                        // item 5 with numvalue 3.5 and type "number" sets property "5" to 3.5.
                        data.set(String.valueOf(itemId), numvalue);
                    }
                }
                InsuranceDataList.this.log.info("end packDataEnd");
                return detailDataCol;
            }
            return detailDataCol;
        }

        @Override
        public QueryResult getQueryResult() {
            QueryResult queryResult = super.getQueryResult();
            NumberFormatProvider numberFormatProvider = queryResult.getNumberFormatProvider();
            if (numberFormatProvider != null) {
                List<FmtField> fmtFields = numberFormatProvider.getFmtFields();
                DynamicObjectCollection insuranceItems = InsuranceDataList.this.getInsuranceItems();
                DynamicObjectType entityType = this.getEntityType();
                // With no format field list, the original query result is returned unchanged.
                if (insuranceItems == null || fmtFields == null) {
                    return queryResult;
                }
                for (DynamicObject insuranceItem : insuranceItems) {
                    long itemId = insuranceItem.getLong("id");
                    DynamicProperty property = entityType.getProperty(String.valueOf(itemId));
                    // Only item properties that resolve to DecimalProp get a format field, which
                    // means the numeric and amount items. The control field key is empty.
                    if (property instanceof DecimalProp) {
                        FmtField fmtField = new FmtField(property, property.getName(), "");
                        fmtField.setControlFieldKey("");
                        fmtFields.add(fmtField);
                    }
                }

                // The provider is rebuilt from the extended field list and the current result
                // collection, so the added item columns are formatted along with the standard
                // ones.
                NumberFormatProvider newNumberFormatProvider = new NumberFormatProvider(fmtFields, queryResult.getCollection());
                queryResult.setNumberFormatProvider(newNumberFormatProvider);
            }
            return queryResult;
        }
    }
}
