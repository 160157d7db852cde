/*
 * Form plugin for a bill that corrects the bank card used by pay detail records, with one entry
 * row per pay detail. Users add rows by multi-selecting pay details in a list, then pick a
 * replacement card for a row from that employee's bank card list. Each list is opened with a close
 * callback whose action id routes the returned selection back to the matching row handler. The
 * page cache holds state between calls: the bill's single employee in self-modify mode, the row a
 * card list was opened for, and the first bank card snapshot for each pay detail. afterBindData
 * must have run before rows are added, because the self-modify employee filter reads the employee
 * id it caches.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankaccountmodifybill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEventArgs;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.common.constants.BankAccountModifyConstants;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 银行账号修改单表单插件
 */
public final class BankAccountModifyPlugin extends SWCDataBaseEdit implements BankAccountModifyConstants {

    /**
     * Operation keys handled in beforeDoOperation; each opens a list or view instead of running a
     * save-style operation.
     */
    private static final String OPEN_BANKCARD = "openbankcard";
    private static final String ADD_PAYDETAIL = "addpaydetail";
    private static final String OPEN_PAYDETAIL = "openpaydetail";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //设置页签标题值
        UpdateTabNameHelper.updateTabName(this.getView(), "billno");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 设置审批流卡片的显示/隐藏
        this.setWorkflowVisible();
        // Runs after binding so the entry rows are loaded when the modify way, labels and employee
        // cache are worked out.
        setEntModifyTypeData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The whole switch runs before the operation itself, so cancelling here stops the
        // operation from executing.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // 将业务主键放入操作参数
                String bizKey = (String) this.getView().getFormShowParameter().getCustomParam("businessKey");
                operate.getOption().setVariableValue("bizKey", bizKey);
                break;
            case OPEN_BANKCARD:
                openPersonBankCard();
                break;
            case "unsubmit":
                // Unsubmit is cancelled whenever checkBillStatus is true, that is when billstatus
                // equals "G".
                args.setCancel(checkBillStatus());
                break;
            case ADD_PAYDETAIL:
                // 打开工资条F7列表
                this.openPayDetailF7();
                // Edit status is set after opening the list so the rows returned by the callback
                // can be written into the entry.
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().updateView();
                break;
            case OPEN_PAYDETAIL:
                // The view permission on hsas_paydetail for the given app is checked first;
                // without it the operation is cancelled and no list opens.
                boolean permFlag = SWCPermissionServiceHelper.hasViewPermission(getCheckRightAppId("/UHMBBGZQ65X"),"hsas_paydetail");
                if(permFlag){
                    this.openPayDetail();
                }else{
                    args.setCancel(true);
                }
                break;
            case "modify":
                // 设置为可修改状态
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey) {
            case "submit":
                // Only a successful submit keeps the form editable and enables the unsubmitpay
                // control; a failed submit leaves the view unchanged.
                boolean opResult = eventArgs.getOperationResult().isSuccess();
                if (opResult) {
                    this.getView().setStatus(OperationStatus.EDIT);
                    this.getView().setEnable(Boolean.TRUE, "unsubmitpay");
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // These action ids are the ones registered by openPayDetailF7 and openPersonBankCard, so
        // renaming one side breaks the routing.
        switch (actionId) {
            case "hsas_paydetail":
                setRowValue(closedCallBackEvent);
                break;
            case "hsbs_perbankcard_f7add":
                // 设置当前行的调整后开户行账号
                setModifyBankAcctRowValue(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 打开当前F7默认账号信息
     */
    private void openPersonBankCard() {
        // Works on the entry's current row: its employee restricts the card list, and the bill's
        // modify way is passed on as a parameter.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int acctmodifyway = dataEntity.getInt("acctmodifyway");
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject entry = collection.get(currentRowIndex);
        Long employeeId = entry.getLong("salaryfilehis.employee.id");
        // 打开员工银行卡列表
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_perbankcard_f7add", false);
        // The returned map already holds the row's pay detail id and its original card snapshot;
        // the employee and mode values are added to it.
        Map<String, Object> customParams = this.cacheFirstBankInfoForCurrRow(currentRowIndex);
        customParams.put("employee.id", employeeId);
        customParams.put("acctmodifyway", acctmodifyway);
        customParams.put("isUpdate", Boolean.FALSE);
        // isHasRight is true only when the modify way is 1 (self-modify).
        customParams.put("isHasRight", acctmodifyway == 1);
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_perbankcard_f7add"));
        // The list's existing filters are kept, and one more is appended: same employee, the
        // current history version, and isdelete equal to "0".
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        QFilter qFilter = new QFilter("employee.id", QCP.equals, employeeId);
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and(new QFilter("isdelete", QCP.equals, "0"));
        qFilters.add(qFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }

    private void openPayDetail() {
        // Collects the ids of the original and the corrected pay detail of every row, so the list
        // opens showing both.
        Set<Long> payDetailIds = new HashSet<>(16);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        Date beginDate = null;
        Date endDate = null;
        Map<String,Date> payrollDateMap = new HashMap<>(16);
        for (DynamicObject entry : collection) {
            DynamicObject payDetail = entry.getDynamicObject("paydetail");
            Long id = payDetail.getLong("id");
            payDetailIds.add(id);
            payDetailIds.add(entry.getLong("modifypaydetail.id"));
            Date payrollDate = payDetail.getDate("payrolldate");
            // Tracks the earliest and latest payroll dates across rows; rows paid in months 3, 1
            // and 2 give beginDate month 1 and endDate month 3, which the list receives as
            // defaultDateMap.
            if(beginDate == null || payrollDate.before(beginDate)){
                beginDate = payrollDate;
            }
            if(endDate == null || payrollDate.after(endDate)){
                endDate = payrollDate;
            }
        }
        payrollDateMap.put("beginDate",beginDate);
        payrollDateMap.put("endDate",endDate);
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_paydetail");
        OpenStyle openStyle = show.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("defaultIds", payDetailIds);
        show.setCustomParam("defaultDateMap", payrollDateMap);
        show.setCustomParam("abandonedstatus",null);
        CalStepHelper.setPageDrawer(getView(), show);
        this.getView().showForm(show);
    }

    /**
     * 工资条F7列表选中后处理数据
     */
    private void setRowValue(ClosedCallBackEvent event) {
        // The return data is null or empty when the list closes without a selection; nothing is
        // added then.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // Only the selected primary keys come back, so the pay details are read again to get the
        // fields the new rows need.
        DynamicObject[] payDetails = queryDataForEnt(selectedRows.getPrimaryKeyValues());
        // 新增分录
        addDetailToEnt(payDetails);

    }

    private void setModifyBankAcctRowValue(ClosedCallBackEvent event) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // The card list is opened single-select, so only the first selected row is used.
        ListSelectedRow selectedRow = selectedRows.get(0);
        if (selectedRow != null) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
            // The row stores the card's sourcevid rather than the id of the selected list record.
            DynamicObject bankInfo = helper.queryOne("id,sourcevid", (Object) selectedRow.getPrimaryKeyValue());
            // 当前行开户行账号
            int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            // Writing between beginInit and endInit sets the value as initialization rather than
            // as an ordinary field change.
            this.getModel().beginInit();
            // With no row index, the value goes to the entry's current row, the one the card list
            // was opened from.
            this.getModel().setValue("modifyperbankcard", bankInfo.getLong("sourcevid"));
            this.getModel().endInit();
            // 定位当前分录位置
            this.getView().updateView("entryentity", currentRowIndex);
        }
    }

    /**
     * 根据获取主键查询工资条信息
     */
    private DynamicObject[] queryDataForEnt(Object[] primaryKeyValues) {
        // Reads id, salary file, calculation task and bank card for every selected pay detail with
        // a single id-in query.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        String selectFields = "id,salaryfilehis.id,salaryfilehis.employee.id,caltask,caltask.id,perbankcard.id";
        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, primaryKeyValues)};
        return helper.query(selectFields, filters);
    }

    /**
     * 根据工资条数据新增分录
     */
    private void addDetailToEnt(DynamicObject[] payDetails) {
        // The cast is needed because batchCreateNewEntryRow is called on AbstractFormDataModel.
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        TableValueSetter vsData = new TableValueSetter();
        initTableValueSetter(vsData);
        // Duplicate employees are collapsed so the helper is asked for each employee's contact
        // data only once.
        Set<Long> employeeIdSet = new HashSet<>(payDetails.length);
        for (DynamicObject payDetail : payDetails) {
            employeeIdSet.add(payDetail.getLong("salaryfilehis.employee.id"));
        }
        Map<Long, DynamicObject> perContactMap = BankAccountModifyHelper
                .getPerContactMapByEmployeeIds(new ArrayList<>(employeeIdSet));
        for (DynamicObject detail : payDetails) {
            DynamicObject perContact = perContactMap.get(detail.getLong("salaryfilehis.employee.id"));
            // 员工手机号与邮箱
            Object phone = perContact == null ? null : perContact.get("phone");
            Object perEmail = perContact == null ? null : perContact.get("peremail");
            // The value order must match the field order declared in initTableValueSetter, because
            // TableValueSetter maps values by position.
            vsData.addRow(new Object[]{detail.getLong("id"), detail.getLong("salaryfilehis.id"),
                    detail.getLong("caltask.id"), detail.getLong("perbankcard.id"),
                    phone, perEmail,
                    ResManager.loadKDString("更正前", "BankAccountModifyPlugin_0", "swc-hsas-formplugin", new Object[0]),
                    ResManager.loadKDString("更正后", "BankAccountModifyPlugin_1", "swc-hsas-formplugin", new Object[0])});
        }
        // All new rows are created in one batch inside init mode, then the entry grid is refreshed
        // once.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vsData);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Declares the entry columns in the order addDetailToEnt supplies values; add or reorder
     * fields in both places together.
     */
    private void initTableValueSetter(TableValueSetter vsData) {
        vsData.addField("paydetail", new Object[0]);
        vsData.addField("salaryfilehis", new Object[0]);
        vsData.addField("caltask", new Object[0]);
        vsData.addField("perbankcard", new Object[0]);
        vsData.addField("phone", new Object[0]);
        vsData.addField("peremail", new Object[0]);
        vsData.addField("beforemodify", new Object[0]);
        vsData.addField("aftermodify", new Object[0]);
    }

    /**
     * 单据状态是否为 G
     */
    private boolean checkBillStatus() {
        // The result is used as the cancel flag of unsubmit.
        return "G".equals(this.getModel().getValue("billstatus"));
    }

    /**
     * 工作流，审批节点配置按钮显示或隐藏
     */
    private void setWorkflowVisible() {
        // 设置审批流卡片的显示/隐藏
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // CURNODE is the custom param naming the current workflow node; it is null when the form
        // is opened outside approval.
        String curNode = (String) formShowParameter.getCustomParam("CURNODE");
        // Only at node AuditTask5 is the operation column shown and the title panel hidden; every
        // other node, or none, hides the column.
        if ("AuditTask5".equals(curNode)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"operationcolumnap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"titlepanelflex"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        }
    }

    private void setEntModifyTypeData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // 更正方式：1 -本人修改
        String modifyWay = model.getDataEntity().getString("acctmodifyway");
        // 控制手机号，电子邮箱的显示与隐藏: 更正方式为 2 或 3 时显示
        Boolean isShow = "2".equals(modifyWay) || "3".equals(modifyWay);
        // In self-modify mode the first row's employee stands for the whole bill, because rows
        // added later are filtered to that employee.
        boolean isPersonSelf = "1".equals(modifyWay);
        // With no rows, nothing is cached, and a later add in self-modify mode finds no employeeId
        // in the page cache.
        if (isPersonSelf && entryEntity.size() > 0) {
            Long employeeId = entryEntity.get(0).getLong("salaryfilehis.employee.id");
            this.getPageCache().put("employeeId", String.valueOf(employeeId));
        }
        this.getView().setVisible(isShow, new String[]{"phone", "peremail"});
        // 初始化更正前、更正后的显示文本
        for (int index = 0; index < entryEntity.size(); index++) {
            model.setValue("beforemodify", ResManager.loadKDString("更正前", "BankAccountModifyPlugin_0", "swc-hsas-formplugin", new Object[0]), index);
            model.setValue("aftermodify", ResManager.loadKDString("更正后", "BankAccountModifyPlugin_1", "swc-hsas-formplugin", new Object[0]), index);
        }
        this.getView().updateView("entryentity");
        // Filling the labels on bind would otherwise count as a change to the bill.
        model.setDataChanged(false);
    }

    private void openPayDetailF7() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        // Pay details already on the bill are excluded from the list so the same record cannot be
        // added twice.
        List<Long> ids = dynamicObjectCollection.stream().map(dy -> dy.getLong("paydetail.id"))
                .collect(Collectors.toList());
        // 打开新增工资条的列表
        ListShowParameter para = ShowFormHelper.createShowListForm("hsas_paydetail", true);
        //列表的过滤条件
        BankAccountModifyFilterEventArgs filterEvent = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        // The state filter is built from the filter event the helper raises and may be null, in
        // which case no state condition is added.
        QFilter stateFilter = BankAccountModifyHelper.getPayStateFilter(filterEvent);
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(10);
        if (stateFilter != null) {
            filterList.add(stateFilter);
        }
        // Besides excluding existing rows, only pay details with ismustbankcard true and
        // abandonedstatus false are offered.
        QFilter filter = new QFilter("id", "not in", ids);
        filter.and(new QFilter("ismustbankcard",QCP.equals,Boolean.TRUE));
        filter.and(new QFilter("abandonedstatus",QCP.equals,Boolean.FALSE));
        // A pay detail qualifies when its acctmodifybill is 0 or this bill's id, or when its
        // linked bill has status "E".
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "in", Arrays.asList(0L, this.getModel().getDataEntity().getLong("id")));
        modifyBillFilter.or(new QFilter("acctmodifybill.billstatus", QCP.equals, "E"));
        filter.and(modifyBillFilter);
        long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        String appId = "/UHMBBGZQ65X";
        String entityNum = "hsas_paydetail";
        List<QFilter> qFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(userId, appId, entityNum, permItemId);
        // A null rule list adds the always-false condition 1 != 1, so the list shows no records;
        // otherwise every rule is ANDed in.
        if(qFilterList == null){
            filter.and(new QFilter("1", "!=", 1));
        }else{
            for (QFilter qFilter : qFilterList) {
                filter.and(qFilter);
            }
        }
        // 添加默认过滤
        filterList.add(filter);
        // 如果为员工自行修改，只显示该名员工的工资条
        String modifyWay = dataEntity.getString("acctmodifyway");
        // Self-modify bills only list pay details of the employee cached by setEntModifyTypeData;
        // a bill that had no rows then has none cached, and its list is not limited to one employee.
        if ("1".equals(modifyWay)) {
            String employeeId = this.getPageCache().get("employeeId");
            if (employeeId != null) {
                filterList.add(new QFilter("salaryfilehis.employee.id", "=", Long.parseLong(employeeId)));
            }
        }
        ListFilterParameter listFilterParameter = para.getListFilterParameter();
        for (QFilter qFilter : filterList) {
            listFilterParameter.getQFilters().add(qFilter);
        }
        // This action id routes the selection to setRowValue in closedCallBack.
        para.setCloseCallBack(new CloseCallBack(this, "hsas_paydetail"));
        this.getView().showForm(para);
    }

    /**
     * Builds the bank card list parameters for a row and records which row the list was opened
     * for.
     */
    private Map<String, Object> cacheFirstBankInfoForCurrRow(int currentRowIndex) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        IPageCache pageCache = getView().getPageCache();
        // The row index is cached as a string under the card list's form id.
        pageCache.put("hsbs_perbankcard_f7add", currentRowIndex + "");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        long payDetailId = entryRowEntity.getLong("paydetail.id");
        customParams.put("paydetail", payDetailId);
        // The snapshot is keyed by pay detail, for example "first1001" for pay detail 1001. It is
        // built from the row's card the first time, and later openings reuse it even after the
        // row's card has been replaced.
        String firstCacheMark = "first" + payDetailId;
        String firstBankInfo = pageCache.get(firstCacheMark);
        if (firstBankInfo != null) {
            customParams.put("first", firstBankInfo);
        } else {
            // The snapshot keeps the holder name, account relation id, card number, bank branch id
            // and card id of the row's current card as a JSON string.
            JSONObject bankInfoJson = new JSONObject();
            bankInfoJson.put("receivername", entryRowEntity.getString("perbankcard.username"));
            bankInfoJson.put("payrollacrel", entryRowEntity.get("perbankcard.accountrelation.id"));
            bankInfoJson.put("bankaccount", entryRowEntity.getString("perbankcard.bankcardnum"));
            bankInfoJson.put("bebank", entryRowEntity.get("perbankcard.bankdeposit.id"));
            bankInfoJson.put("perbankcard", entryRowEntity.get("perbankcard.id"));
            firstBankInfo = bankInfoJson.toJSONString();
            pageCache.put(firstCacheMark, firstBankInfo);
            customParams.put("first", firstBankInfo);
        }
        // Duplicate checking is requested, and the current card id is passed as a string next to
        // the snapshot.
        customParams.put("isCheckDuplicate", Boolean.TRUE);
        customParams.put("perBankCardVId", entryRowEntity.getString("perbankcard.id"));
        return customParams;
    }
}
