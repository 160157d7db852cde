/*
 * Drives the flow that turns selected pay detail rows into agency pay bills, and opens the bills
 * linked to pay details. A create request first runs beforeCreateAgency, which checks that all
 * selected rows share one cash integration system, cancels the request and opens a confirm dialog.
 * The dialog's close callback re-invokes OP_CREATEAGENCY with a confirm flag and split options.
 * The second pass then runs in batches, and afterCreateAgency shows a result dialog. The page's
 * AppCache keys are cleared before a fresh batch, after the result dialog closes and on page
 * release.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.common.enums.ApproveBillOperationEnum;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 发放明细列表页面
 */
public final class SWCPayDetailAgencyList extends SWCDataBaseList {

    /** ----------CallBackId------------- **/
    private static final String CALLBACKID_AGBCREATERESULT = "callbackid_agbcreateresult";

    /** second time callbackid get into createAgency **/
    private static final String CALLBACKID_CONFIRM = "callbackid_confirm";

    /** ----------OperateNumberKey------------- **/
    private static final String CREATEAGENCY_BANKOFFER = "createagency_bankoffer";
    /**
     * Operation key that the confirm dialog re-invokes; only this key reaches afterCreateAgency's
     * result handling.
     */
    private static final String OP_CREATEAGENCY = "donothing_createagency";

    /**
     * 确认通过后标识
     */
    private static final String AFTERCONFIRM_CREATEAGENCY = "createagency_afterconfirm";

    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Both create keys share the same check. Started from this list, the bank-offer key is
        // always cancelled there, and the real run comes back as OP_CREATEAGENCY.
        switch (operateKey) {
            case CREATEAGENCY_BANKOFFER:
            case OP_CREATEAGENCY:
                beforeCreateAgency(args);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only OP_CREATEAGENCY gets a result dialog, because the first, unconfirmed pass of either
        // key is cancelled before it does any work.
        switch (operateKey) {
            case OP_CREATEAGENCY:
                afterCreateAgency(args);
                break;
            case "donothing_viewbill":
                viewAgencyPayBill();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // CALLBACKID_AGBCREATERESULT comes from the result dialog and CALLBACKID_CONFIRM from the
        // confirm dialog, so the two callbacks make up the create flow's second and final steps.
        switch (actionId) {
            case CALLBACKID_AGBCREATERESULT:
                resultCloseEvent(closedCallBackEvent);
                break;
            case CALLBACKID_CONFIRM:
                toCreatePayBillAfterSplit(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 列表控件单据超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        String key = evt.getFieldName();
        switch (key) {
            // Both field-name forms of the agency bill number open the bills linked to the focused
            // row. The default hyperlink handling is cancelled.
            case "agencypaybill.billno":
            case "agencypaybill_billno":
                evt.setCancel(true);
                viewAgencyPay();
                break;
            default:
        }
    }

    /**
     * 创建代发单前判断是否属于一个出纳系统
     */
    private void beforeCreateAgency(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        OperateOption option = formOperate.getOption();
        // On the first pass from a button this is false, so the request is checked and then
        // cancelled; toCreatePayBillAfterSplit sets the variable on the re-invoked run.
        boolean afterCounfirm = option.tryGetVariableValue(AFTERCONFIRM_CREATEAGENCY, new RefObject<>());
        if (!afterCounfirm) {
            ListSelectedRowCollection coll = args.getListSelectedData();
            Object[] ids = coll.getPrimaryKeyValues();
            Tuple<Boolean, Long> tuple = isOneCashInterGration(ids);
            // On a mix of systems nothing opens: the user gets an error and must split the
            // selection.
            if (tuple.item1) {
                openPromptConfirm(tuple.item2);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("支付主体的对接出纳系统不同，请分别操作“生成代发单”。",
                    "AgencyCreateResultPlugin_10", SWC_HSAS_FORMPLUGIN));
            }
            // The operation is cancelled in both branches, so no bills are created until the
            // confirm dialog runs it again.
            args.setCancel(true);
        } else {
            // The cache is cleared only when the batch has not yet been marked completed, so
            // cached split data is not wiped between batches of one run.
            boolean isCompleted = Boolean.parseBoolean(formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));
            if (!isCompleted) {
                clearCache();
            }
            // Sets a batch size of 500 and passes this page's id, which is the key of the AppCache
            // that afterCreateAgency and resultCloseEvent read "billIdSet" from.
            option.setVariableValue("batchop_batchsize", "500");
            option.setVariableValue("pageid", this.getView().getPageId());
        }
    }

    /**
     * 获取批量数据是否属于一个出纳系统
     */
    private Tuple<Boolean, Long> isOneCashInterGration(Object[] ids) {
        // Reads the cash integration system through each detail's pay subject history. A null or 0
        // id is skipped, so details without a system never cause a mismatch.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", ids);
        Long cashInterGrationId = 0L;
        boolean isOne = Boolean.TRUE;
        try (DataSet dataSet =
            helper.queryDataSet("queryCashInterGration", "paysubjecthis.cashintergrationsys.id", filter.toArray())) {
            for (Row row : dataSet) {
                Long sysId = row.getLong("paysubjecthis.cashintergrationsys.id");
                if (sysId == null || sysId == 0L) {
                    continue;
                }
                // The first non-zero id is remembered, and any later different one stops the loop.
                // For system ids [5, null, 7], the result is (false, 5); for [5, 0, 5] it is
                // (true, 5); if every id is empty, it is (true, 0).
                if (cashInterGrationId != 0L && !cashInterGrationId.equals(sysId)) {
                    isOne = Boolean.FALSE;
                    break;
                }
                cashInterGrationId = sysId;
            }
        }
        return new Tuple<>(isOne, cashInterGrationId);
    }

    /**
     * 关闭结果提示界面事件 true-查看代发单,false-直接刷新
     */
    private void resultCloseEvent(ClosedCallBackEvent e) {
        // Returning no data, or showBill false, just clears the cache and refreshes the list.
        Map<String, Boolean> returnData = (Map<String, Boolean>)e.getReturnData();
        if (returnData != null) {
            Boolean showBill = returnData.get("showBill");
            if (showBill != null && showBill) {
                String pageId = getView().getPageId();
                IAppCache cache = AppCache.get(pageId);
                Set<String> billIdSet = cache.get("billIdSet", Set.class);
                // An empty or missing bill id set means no bill to open. The cache is still
                // cleared and the list refreshed, which the early return would otherwise skip.
                if (billIdSet == null || billIdSet.isEmpty()) {
                    clearCache();
                    getView().invokeOperation("refresh");
                    return;
                }
                // After the bills open, control falls through to the same clear-and-refresh as
                // every other path.
                AgencyPayHelper.viewAgencyPayBill(getView(), AgencyPayHelper.stringToLong(billIdSet));
            }
        }
        clearCache();
        getView().invokeOperation("refresh");
    }

    private void viewAgencyPay() {
        ListView listView = (ListView)getView();
        Long detailId = (Long)listView.getFocusRowPkId();
        // 代发单id与单据状态
        Map<Long, String> agencyIdAndStatusMap = AgencyPayHelper.queryAgencyIdByDetailId(detailId);
        if (CollectionUtils.isEmpty(agencyIdAndStatusMap)) {
            return;
        }
        // A single bill opens directly as a form in a new tab; several open through the helper's
        // bill view.
        if (agencyIdAndStatusMap.size() == 1) {
            agencyIdAndStatusMap.entrySet().forEach(obj -> {
                long billId = obj.getKey();
                String status = obj.getValue();
                BaseShowParameter parameter = new BaseShowParameter();
                BillOperationStatus operationStatus = SWCShowFormServiceHelper.getBillOperationStatus(status);
                parameter.setFormId("hsas_agencypaybill");
                parameter.setPkId(billId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // A bill whose status is "A" opens in view mode; other statuses get only the bill
                // status from the helper.
                if (SWCStringUtils.equals(status, "A")) {
                    parameter.setStatus(OperationStatus.VIEW);
                }
                parameter.setBillStatus(operationStatus);
                getView().showForm(parameter);
            });
        } else {
            AgencyPayHelper.viewAgencyPayBill(getView(), agencyIdAndStatusMap.keySet());
        }
    }

    /** 跳转代发单列表 */
    private void viewAgencyPayBill() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // With no selection, the whole agency bill list opens unfiltered. With a selection, it is
        // filtered to the selected rows' bills.
        if (selectedRows == null || selectedRows.size() == 0) {
            ListShowParameter bill = new ListShowParameter();
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setBillFormId("hsas_agencypaybill");
            CalStepHelper.setPageDrawer(this.getView(), bill);
            getView().showForm(bill);
        } else {
            viewAgencyPayBillOfSelectedDetail();
        }
    }

    /** 查询和选中的发放明细关联的代发单 */
    private void viewAgencyPayBillOfSelectedDetail() {
        ListShowParameter bill = new ListShowParameter();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] payDetailIds = selectedRows.getPrimaryKeyValues();
        List<Long> payDetailIdList = Arrays.stream(payDetailIds)
            .map(payDetailId -> Long.parseLong(String.valueOf(payDetailId))).collect(Collectors.toList());
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter payDetailFilter = new QFilter("id", "in", payDetailIdList);
        DynamicObject[] payDetailQuerys = payDetailHelper.query("id,agencypaybill.id", new QFilter[] {payDetailFilter});
        // 筛选且去重所有代发单ID
        Set<Long> agencyPayBillIdSet = Arrays.stream(payDetailQuerys)
            .map(detail -> detail.getLong("agencypaybill.id")).collect(Collectors.toSet());
        Set<Long> newAgencyPayBillIdSet = getPermissionBillIdSet(agencyPayBillIdSet);
        int count = newAgencyPayBillIdSet.size();
        // Nothing to show when no permitted id is left, or when the only one is 0, meaning the
        // selected details have no bill.
        if (count == 0 || (count == 1 && newAgencyPayBillIdSet.contains(0L))) {
            String msg = ResManager.loadKDString("所选发放明细未生成代发单或无代发单权限，无对应可查询数据。",
                "SWCPayDetailAgencyList_11", SWC_HSAS_FORMPLUGIN);
            getView().showErrorNotification(msg);
        } else {
            QFilter newIdFilter = new QFilter("id", "in", newAgencyPayBillIdSet);
            ListFilterParameter filterParameter =
                new ListFilterParameter(Lists.newArrayList(new QFilter[] {newIdFilter}), null);
            bill.setListFilterParameter(filterParameter);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setBillFormId("hsas_agencypaybill");
            CalStepHelper.setPageDrawer(this.getView(), bill);
            getView().showForm(bill);
        }
    }

    /**
     * 获取有权限的代发单Id
     */
    private Set<Long> getPermissionBillIdSet(Set<Long> agencyPayBillIdSet) {
        // The helper checks the query permission item on each bill id for the app id got from
        // getCheckRightAppId.
        Map<Long, Boolean> approveBillGrpPermMaps = AgencyPayHelper.validateGrpPerm(getCheckRightAppId("/UHMBBGZQ65X"),
            ApproveBillOperationEnum.QUERY.getPermItemId(), new ArrayList<>(agencyPayBillIdSet));
        // A null map is taken as no restriction, and every id is kept.
        if (approveBillGrpPermMaps == null) {
            return agencyPayBillIdSet;
        }
        // Ids missing from the map count as not permitted and are dropped.
        return agencyPayBillIdSet.stream()
            .filter(billId -> approveBillGrpPermMaps.getOrDefault(billId, Boolean.FALSE)).collect(Collectors.toSet());
    }

    /**
     * 生成代发单后操作
     */
    private void afterCreateAgency(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateName = formOperate.getOperateName().getLocaleValue();
        List<String> failList = new ArrayList<>(10);
        List<IOperateInfo> errorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        Map<Object, String> billNos = operationResult.getBillNos();
        // With exactly one bill number and one error or validation message, the platform's own
        // message is left to show, and no result dialog opens.
        if (billNos != null && billNos.size() == 1 && errorOrValidateInfo.size() == 1) {
            return;
        }
        for (IOperateInfo errorInfo : errorOrValidateInfo) {
            failList.add(errorInfo.getMessage());
        }
        // The default operation message is turned off because the result dialog replaces it.
        operationResult.setShowMessage(false);
        String pageId = this.getView().getPageId();
        IAppCache appCache = AppCache.get(pageId);
        // The bill count comes from the page's "billIdSet" cache entry, so a missing entry counts
        // as zero bills.
        Set<String> billIdSet = appCache.get("billIdSet", Set.class);
        int billCount = 0;
        if (null != billIdSet) {
            billCount = billIdSet.size();
        }
        List<Object> successDetailId = operationResult.getSuccessPkIds();
        int successCount = successDetailId.size();
        showAgencyCreateResult(operateName, billCount, successCount, failList);
    }

    /**
     * 显示代发单生成结果提示
     */
    private void showAgencyCreateResult(String operateName, int billCount, int successCount, List<String> failList) {
        IListView listView = (IListView)getView();
        // The total is the current list selection, so failures are derived as total minus success.
        // For 8 selected and 5 successes, 3 failures are reported.
        int totalCount = listView.getSelectedRows().size();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agbcreateresult");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        // With 8 selected, 5 successes and 2 bills, placeholders {0}..{3} become 8, 5, 2 and 3.
        String title = buildMsg(totalCount, successCount, totalCount - successCount, billCount);
        para.setCustomParam("title", title);
        para.setCustomParam("operateName", operateName);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = failList.size();
        // Only the first five messages go into the HTML error text, one per line. The full list is
        // passed separately as "failList".
        for (int index = 0; index < 5 && index < len; ++index) {
            buf.append(failList.get(index)).append("<br/>");
        }
        // hasMore is set when there are more than five messages, that is, when some were left out
        // of the error text.
        para.setCustomParam("hasMore", failList.size() > 5);
        para.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        para.setCustomParam("failList", failList);
        para.setCustomParam("successCount", successCount);
        // Closing this dialog returns to resultCloseEvent, which may open the created bills and
        // always refreshes the list.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_AGBCREATERESULT);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    /**
     * 结果消息
     *
     * @param totalCount 总数
     * @param successCount 成功数
     * @param failCount 失败数
     */
    private String buildMsg(Integer totalCount, Integer successCount, Integer failCount, Integer billCount) {
        StringBuilder sb = new StringBuilder();
        String main = ResManager.loadKDString("共选择{0}条发放明细，{1}条符合条件，成功生成{2}张代发单。",
            "AgencyCreateResultPlugin_0", SWC_HSAS_FORMPLUGIN);
        String err = ResManager.loadKDString("{3}条失败。", "AgencyCreateResultPlugin_1", SWC_HSAS_FORMPLUGIN);
        String format = null;
        // The failure sentence, with placeholder {3}, is appended only when failCount is above
        // zero, so a run with no failures formats just three arguments.
        if (failCount != null && failCount > 0) {
            format = sb.append(main).append(err).toString();
            return MessageFormat.format(format, totalCount, successCount, billCount, failCount);
        } else {
            format = sb.append(main).toString();
            return MessageFormat.format(format, totalCount, successCount, billCount);
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // All three keys live in the AppCache named by this page's id, the same store that the
        // create run's results are read from.
        String pageId = getView().getPageId();
        IAppCache cache = AppCache.get(pageId);
        cache.remove("paySubjectAndHisMap");
        cache.remove("splitTable");
        cache.remove("billIdSet");
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Clears the page's cached create data when the page is released, so it does not outlive
        // the page.
        clearCache();
    }

    /**
     * 打开生成代发单确认界面
     */
    private void openPromptConfirm(Long cashInterGrationId) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencyopconfrim");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_CONFIRM);
        para.setCloseCallBack(closeCallBack);
        // Passes the single system id found by isOneCashInterGration. It is 0 when no selected
        // detail has a system.
        para.setCustomParam("cashInterGrationId", cashInterGrationId);
        getView().showForm(para);
    }

    /**
     * 确认后按拆分选项执行生成代发单
     */
    private void toCreatePayBillAfterSplit(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        // A dialog closed without return data does nothing.
        if (returnData == null) {
            return;
        }
        Boolean result = (Boolean)returnData.get("result");
        OperateOption option = OperateOption.create();
        // This flag makes beforeCreateAgency skip the check and let the re-invoked run go ahead.
        option.setVariableValue(AFTERCONFIRM_CREATEAGENCY, "true");
        // The operation runs only when the dialog reports a true result. Missing split choices
        // default to "false".
        if (result != null && result) {
            Boolean isSplitCur = (Boolean)returnData.getOrDefault("issplitcur", Boolean.FALSE);
            option.setVariableValue("issplitcur", isSplitCur.toString());
            Boolean isSplitPayRoll = (Boolean)returnData.getOrDefault("issplitpayrollgrp", Boolean.FALSE);
            option.setVariableValue("issplitpayrollgrp", isSplitPayRoll.toString());
            getView().invokeOperation(OP_CREATEAGENCY, option);
        }
    }
}
