/*
 * Drives the list page for non-recurring business data: it narrows what the list and its filter
 * pickers show, and turns the reject, abandon and effective-date update buttons into a two-step
 * flow. Each of those operations is cancelled in beforeDoOperation, checked against the selected
 * rows, and replaced by a modal hsas_bizdataopconfirm form. When that form closes with "ok",
 * closedCallBack re-invokes the same operation with CALLBACK_INVOKE set, so beforeDoOperation lets
 * it run. An id list handed in by the opener is kept in the page cache by initialize, and
 * setFilter and the fast-filter defaults read it from there.
 */
package kd.swc.hsas.formplugin.web.bizdata.nonrecurbizdata;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * hsas_nonrecurbizdata 非循环性业务数据
 **/
public final class NonRecurBizDataListPlugin extends SWCDataBaseList {

    /**
     * Option variable key. closedCallBack sets it, and beforeDoOperation only checks whether it is
     * present, so any value marks a re-invoked operation that must not be intercepted again.
     */
    private static final String CALLBACK_INVOKE = "callback_invoke";
    private static final Log LOGGER = LogFactory.getLog(NonRecurBizDataListPlugin.class);
    /**
     * 更新生效日期
     */
    public static final String OPERATE_UPDATEBSED = "1";
    /**
     * Value for the modeltype field in the filters and custom params of both record lists opened
     * from this page.
     */
    public static final String MODELTYPE_1 = "1";

    /**
     * Moves the opener's "filterIdList" custom param into the page cache as JSON text. If
     * serialization fails, the error is logged and rethrown as KDBizException carrying the full
     * stack trace.
     */
    @Override
    public void initialize() {
        super.initialize();
        //筛选数据id列表
        @SuppressWarnings("unchecked")
        List<Long> filterIdList = (List<Long>)getView().getFormShowParameter().getCustomParam("filterIdList");
        if (filterIdList != null) {
            try {
                getPageCache().put("filterIdList", JSONUtils.toString(filterIdList));
            } catch (IOException e) {
                LOGGER.error("filterIdList序列化失败", e);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        }
        // The param is cleared whether or not it was present, so from here on the page cache is
        // the only place the id list lives.
        getView().getFormShowParameter().setCustomParam("filterIdList", null);
    }

    /**
     * Intercepts the reject, abandon and update-effective-date operations so they open a
     * confirmation dialog instead of running directly.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // tryGetVariableValue is true only when closedCallBack put CALLBACK_INVOKE into the
        // option. Returning here lets the confirmed operation run; without this check, the
        // re-invoked operation would be cancelled and the dialog would open again in a loop.
        if (source.getOption().tryGetVariableValue(CALLBACK_INVOKE, new RefObject<>())) {
            return;
        }
        switch (operateKey) {
            case "donothing_reject":
                // Cancelling before doReject is needed, otherwise the real operation would run on
                // the raw selection without the eligibility check or the reason dialog.
                args.setCancel(true);
                doReject();
                break;
            case "donothing_abandon":
                args.setCancel(true);
                doAbandon();
                break;
            case "save":
                // A save started from this list always carries isImport as the string "false".
                source.getOption().setVariableValue("isImport", Boolean.FALSE.toString());
                break;
            case "donothing_updatebsed":
                args.setCancel(true);
                updateBsedConfirm();
                break;
            default:
                break;
        }
    }


    /* (non-Javadoc)
     * @see kd.swc.hsbp.formplugin.web.SWCDataBaseList#filterColumnSetFilter(kd.bos.form.events.SetFilterEvent)
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Runs after the base class filters. The cases below must stay in step with
        // filterContainerBeforeF7Select, so the filter column and its picker offer the same rows.
        super.filterColumnSetFilter(args);

        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Payroll group columns are limited to organizations the user has permission on. Employee
        // group columns are limited to the groups the permission service returns for app number
        // "hsas".
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
                setOrgAuthorFilter(filters);
                break;
            case "empgroup.name":
                QFilter empGroupFilter = new QFilter("id", QCP.in, SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;

            default:
                break;
        }

    }

    /* (non-Javadoc)
     * @see kd.swc.hsbp.formplugin.web.SWCDataBaseList#filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent)
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Applies the same payroll-group and employee-group restrictions to the filter container's
        // F7 pickers. Business item pickers are additionally narrowed by BizDataHelper's
        // classification filter.
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
                setOrgAuthorFilter(filters);
                break;
            case "empgroup.name":
                QFilter empGroupFilter = new QFilter("id", QCP.in, SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "bizitem.name":
            case "bizitem.number":
                filters.add(BizDataHelper.getClassificationFilter());
                break;
            default:
                break;
        }

    }


    /**
     * Handles what happens after an operation: the list reloads after reject, abandon or
     * effective-date updates, and the modify-record lists open for the selected rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate op = (FormOperate) args.getSource();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Primary keys are read for every operation, but only the record-viewing cases use them.
        List<Object> primaryKeyValues = Arrays.asList(selectedRows.getPrimaryKeyValues());
        switch (operateKey) {
            case "donothing_abandon":
            case "donothing_reject":
            case "donothing_updatebsled":
            case "donothing_updatebsed":
                // A null result or an empty success list leaves the refresh setting untouched.
                // Otherwise setCancelRefresh(false) makes the list reload, so rows whose status
                // changed show their new values.
                if (args.getOperationResult() == null) {
                    return;
                }
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                ((IEntityOperate) op).setCancelRefresh(false);
                break;
            case "donothing_bsedupdaterecord": {
                viewBsedUpdateRecord(primaryKeyValues);
                break;
            }
            case "donothing_viewmodifyrecord": {
                viewBizDataModifyRecord(primaryKeyValues);
                break;
            }
            case "donothing_viewmodifyrecordcol": {
                // The column hyperlink variant uses only the focused row, not the whole selection.
                List<Object> focusRows = new ArrayList<>(1);
                focusRows.add(this.getFocusRowPkId());
                viewBizDataModifyRecord(focusRows);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 查看修改记录
     *
     * @param primaryKeyValues 主键值
     */
    private void viewBizDataModifyRecord(List<Object> primaryKeyValues) {
        // Opens the hsas_bizdatamodifyrecord list in a new main tab, filtered to modeltype "1" and
        // bizitem.cycle "0". If the id list is null or empty, no dataid condition is added, so
        // every matching record shows.
        QFilter filter = new QFilter("modeltype", QCP.equals, MODELTYPE_1);
        filter.and("bizitem.cycle", QCP.equals, "0");
        if (!CollectionUtils.isEmpty(primaryKeyValues)) {
            filter.and("dataid", QCP.in, primaryKeyValues);
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_bizdatamodifyrecord");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        // The ids are also passed as the "dataids" custom param, but only when there are some.
        if (!CollectionUtils.isEmpty(primaryKeyValues)) {
            showParameter.setCustomParam("dataids", primaryKeyValues);
        }
        ListFilterParameter filterParams = showParameter.getListFilterParameter();
        filterParams.setQFilters(Collections.singletonList(filter));
        // The page-drawer setup is applied to the show parameter before showForm, so it takes
        // effect on the opened list.
        CalStepHelper.setPageDrawer(getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the large-selection prompt raised by updateBsedConfirm uses callback id
        // "updateBsedConfirm". On OK (or Yes) it continues to the eligibility check and the date
        // dialog; Cancel stops there.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (SWCStringUtils.equals(callBackId, "updateBsedConfirm")
            && (MessageBoxResult.Yes.equals(result) || MessageBoxResult.OK.equals(result))) {
            doUpdateBsedPop();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is the one each dialog was opened with through CloseCallBack. It selects
        // which operation is re-invoked.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, String> rsMap = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (rsMap == null) {
            return;
        }
        // Only a return map whose "operate" value is "ok" continues. Any other return ends the
        // flow without running the operation.
        if (!"ok".equals(rsMap.get("operate"))) {
            return;
        }
        // Builds the option the re-invoked operation receives: current user id, page id, isRecur
        // "N", and CALLBACK_INVOKE so beforeDoOperation lets it through. For example, rejecting
        // three rows returns {"operate":"ok","opreason":…}; this branch invokes
        // "donothing_reject", and afterDoOperation reloads the list if any ids succeed.
        OperateOption option = OperateOption.create();
        option.setVariableValue("userId", String.valueOf(RequestContext.get().getCurrUserId()));
        option.setVariableValue("pageId", getView().getPageId());
        option.setVariableValue("isRecur", "N");
        option.setVariableValue(CALLBACK_INVOKE, "true");
        if (SWCStringUtils.equals(actionId, "donothing_reject")) {
            // Reject and abandon pass the dialog's "opreason" value. The date update passes
            // "description" and "updatebsed" instead.
            option.setVariableValue("opreason", rsMap.get("opreason"));
            option.setVariableValue("pageId", getView().getPageId());
            getView().invokeOperation("donothing_reject", option);
        } else if (SWCStringUtils.equals(actionId, "donothing_abandon")) {
            option.setVariableValue("opreason", rsMap.get("opreason"));
            getView().invokeOperation("donothing_abandon", option);
        } else if (SWCStringUtils.equals(actionId, "donothing_updatebsed")) {
            option.setVariableValue("description", rsMap.get("description"));
            option.setVariableValue("updatebsed", rsMap.get("updatebsed"));
            getView().invokeOperation("donothing_updatebsed", option);
        }
    }

    /**
     * Clears the default of the "org.name" common filter by setting it to "", then fills in the
     * fast-filter and common-filter defaults. The cast assumes that column is a
     * CommonBaseDataFilterColumn.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        if (commonFilterColumns != null && !commonFilterColumns.isEmpty()) {
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                if (commonFilterColumn.getFieldName().equals("org.name")) {
                    CommonBaseDataFilterColumn filterColumn = (CommonBaseDataFilterColumn) commonFilterColumn;
                    filterColumn.setDefaultValue("");
                }
            }

        }
        setFastFilterDefautValue(args);
        setCommonFilterDefaultValue(args);
    }

    private void setCommonFilterDefaultValue(FilterContainerInitArgs args) {
        // The "startDate" common filter gets the pair [startDate, endDate] as its default values.
        // If either custom param is empty, nothing changes.
        String startData = (String) this.getView().getFormShowParameter().getCustomParam("startDate");
        String endDate = (String) this.getView().getFormShowParameter().getCustomParam("endDate");
        if (SWCStringUtils.isEmpty(startData)||SWCStringUtils.isEmpty(endDate)) {
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        if (commonFilterColumns != null && !commonFilterColumns.isEmpty()) {
            List<Object> dateList = new ArrayList<>(2);
            dateList.add(startData);
            dateList.add(endDate);
            for (FilterColumn filterColumn : commonFilterColumns) {
                if (filterColumn.getFieldName().equals("startDate")) {
                    filterColumn.setDefaultValues(dateList);
                }
            }
        }
    }

    private void setFastFilterDefautValue(FilterContainerInitArgs args) {
        // Pre-fills the "identifynumber" fast filter from the cached id list. The ids are queried
        // for their identify numbers, and the distinct numbers become the defaults.
        String filterIdListStr = this.getView().getPageCache().get("filterIdList");
        if (SWCStringUtils.isEmpty(filterIdListStr)) {
            return;
        }
        List<Long> filterIdList = null;
        try {
            filterIdList = JSONUtils.cast(filterIdListStr, List.class);
        } catch (IOException ioException) {
            LOGGER.error("filterIdList反序列化失败", ioException);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ioException));
        }

        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("id", QCP.in, filterIdList);
        DynamicObjectCollection bizDataColl =
            dataHelper.queryOriginalCollection("identifynumber", new QFilter[] {filter});
        // If no records match the cached ids, the fast filter keeps whatever default it already
        // had.
        if (bizDataColl == null || bizDataColl.size() == 0) {
            return;
        }
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        // Collecting into a set removes duplicate numbers. For example, ids 101, 102 and 103 with
        // numbers A, A and B give the defaults {A, B}.
        Set<String> identifyNumSet = bizDataColl.stream()
            .map((obj) -> (obj.getString("identifynumber")))
            .collect(Collectors.toSet());
        for (FilterColumn filterColumn : fastFilterColumns) {
            if ("identifynumber".equals(filterColumn.getFieldName())) {
                filterColumn.setDefaultValues(identifyNumSet.toArray());
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // When the page was opened with an id list, every filter already on the event is discarded
        // and replaced by an id condition. An empty list adds no id condition.
        String filterIdListStr = this.getView().getPageCache().get("filterIdList");
        if (SWCStringUtils.isNotEmpty(filterIdListStr)) {
            event.getQFilters().clear();
            List<Long> filterIdList = null;
            try {
                filterIdList = JSONUtils.cast(filterIdListStr, List.class);
            } catch (IOException ioException) {
                LOGGER.error("filterIdList反序列化失败", ioException);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(ioException));
            }
            if (CollectionUtils.isNotEmpty(filterIdList)) {
                event.getQFilters().add(new QFilter("id", QCP.in, filterIdList));
            }
            // Both branches keep only rows whose bizdatarecord is 0 or less. Anyone changing the
            // early-return branch must keep this condition in it.
            QFilter filter = new QFilter("bizdatarecord", "<=", 0);
            event.getQFilters().add(filter);
            return;
        }
        List<QFilter> qFilterList = event.getQFilters();
        QFilter filter = new QFilter("bizdatarecord", "<=", 0);
        qFilterList.add(filter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Intercepts the "updatetimes" hyperlink and opens the effective-date update records for
        // the focused row instead of the default link action.
        String fieldName = args.getFieldName();
        switch(fieldName) {
            case "updatetimes": {
                args.setCancel(true);
                long userId = RequestContext.get().getCurrUserId();
                // Checks the current user's permission on the hsas_nonrecurbizdata entity for the
                // app id from getCheckRightAppId and the given permission item. Without it, an
                // error notice shows and nothing opens.
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId,
                        this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_nonrecurbizdata", "3PLJZFCY0TLG");
                if (!permFlag) {
                    String errorTips = ResManager.loadKDString("无“前端业务数据（纵表）_非循环”的“生效日期更新记录”查看权限，请联系管理员。", "NonRecurBizDataListPlugin_05", "swc-hsas-formplugin");
                    getView().showErrorNotification(errorTips);
                    break;
                }
                // The cast assumes the list's primary key is a Long.
                Long focusRowPkId = (Long) this.getFocusRowPkId();
                List<Object> idList = new ArrayList<Object>(10);
                idList.add(focusRowPkId);
                viewBsedUpdateRecord(idList);
                break;
            }
            default:break;
        }
    }

    @Override
    public void destory() {
        // After the base cleanup, GlobalParam.remove() is called when the page is destroyed.
        super.destory();
        GlobalParam.remove();
    }

    /**
     * 驳回
     *
     */
    private void doReject() {
        // BizDataHelper.filterRejectIdList decides which selected rows can be rejected. The tip
        // below states the criteria to the user: submitted from the front end, usage count 0,
        // status available.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        SWCDataServiceHelper nonRecurHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        BizDataHelper helper = new BizDataHelper();
        List<Long> rejectIdList = helper.filterRejectIdList(selectedRows, nonRecurHelper);
        if (rejectIdList.size() == 0 || rejectIdList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString(
                "请选择数据来源为“前端提报”，使用次数为0，数据状态为“可用”的数据。",
                "NonRecurBizDataListPlugin_0", "swc-hsas-formplugin"));
            return;
        }
        // The dialog gets both the eligible count and the selection size, so it can show, for
        // example, 3 of 5 rows being rejected.
        int rejectCount = rejectIdList.size();
        // 调取确认框
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("rejectCount", rejectCount);
        showParameter.setCustomParam("totalCount", selectedRows.size());
        showParameter.setCustomParam("operate", "reject");
        StyleCss css = new StyleCss();
        css.setWidth("870px");
        css.setHeight("534px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(
            ResManager.loadKDString("驳回确认", "BizDataTplListPlugin_1", "swc-hsas-formplugin"));
        // Action id "donothing_reject" sends the dialog's result to closedCallBack, which
        // re-invokes the operation.
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_reject"));
        getView().showForm(showParameter);
    }

    /**
     * 废弃
     */
    private void doAbandon() {
        // Rows are eligible for abandoning when their status is "C".
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> abandonIdList = filterAbandonIdList(selectedRows);
        if (abandonIdList.size() == 0 || abandonIdList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据状态为“可用”的数据。",
                "NonRecurBizDataListPlugin_1", "swc-hsas-formplugin"));
            return;
        }
        int abandonCount = abandonIdList.size();
        // Among the eligible ids, the rows with datasources "3" are counted and passed as
        // hpdiCount. For example, 5 selected, 4 with status "C", and 1 of those with source "3"
        // gives abandonCount 4, totalCount 5 and hpdiCount 1.
        QFilter filter = new QFilter("id", QCP.in, abandonIdList);
        filter.and("datasources", QCP.equals, "3");
        SWCDataServiceHelper nonRecurBizHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        DynamicObject[] nonRecurbizDatas = nonRecurBizHelper.query("id", new QFilter[] {filter});
        // 调取确认框
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("abandonCount", abandonCount);
        showParameter.setCustomParam("totalCount", selectedRows.size());
        showParameter.setCustomParam("hpdiCount", nonRecurbizDatas.length);
        showParameter.setCustomParam("operate", "abandon");
        StyleCss css = new StyleCss();
        css.setWidth("870px");
        css.setHeight("534px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(
            ResManager.loadKDString("废弃确认", "BizDataTplListPlugin_4", "swc-hsas-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_abandon"));
        getView().showForm(showParameter);
    }

    /**
     * 查找废弃的ID列表
     */
    private List<Long> filterAbandonIdList(ListSelectedRowCollection selectedRows) {
        // Reads each selected row's primary key as a Long, then asks BizDataHelper for the ids of
        // rows with status "C".
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
        filter.and("status", QCP.equals, "C");
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        BizDataHelper bizDataHelper = new BizDataHelper();
        List<Long> abandonIdList = bizDataHelper.getBizDataIdList(recurHelper, filter);
        return abandonIdList;
    }

    /**
     * 更新生效日期
     */
    private void updateBsedConfirm() {
        // Selections over 10000 rows first need confirmation, and confirmCallBack continues the
        // flow. For example, 10001 rows trigger the prompt, while 10000 go straight to
        // doUpdateBsedPop.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows.size() > 10000) {
            String showMsg = ResManager.loadKDString("选择数据超过1w条，数据量大，操作时间可能较长，确认继续？",
                "NonRecurBizDataListPlugin_06", "swc-hsas-formplugin");
            getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("updateBsedConfirm"));
        } else {
            doUpdateBsedPop();
        }

    }

    /**
     * 更新生效日期弹窗
     */
    private void doUpdateBsedPop() {
        // The check is all-or-nothing: if any selected row fails it, an error shows and the date
        // dialog does not open.
        if (!updateBsed()) {
            getView().showErrorNotification(ResManager.loadKDString("仅支持数据状态为“可用”，且使用次数为0的数据更新生效日期。",
                "NonRecurBizDataListPlugin_08", "swc-hsas-formplugin"));
            return;
        }
        // 调取生效日期弹窗
        openUpdateBsedPop();

    }

    /**
     * 是否可以更新生效日期
     */
    private boolean updateBsed() {
        // Counts the selected rows that have status "C" and usage count 0. It returns true only
        // when that count equals the number of selected ids. For example, 4 selected with 3
        // matching returns false.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Object> bizDataIdList = Arrays.asList(selectedRows.getPrimaryKeyValues());
        QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
        filter.and("status", QCP.equals, "C");
        filter.and("usagecount", QCP.equals, BigDecimal.ZERO);
        SWCDataServiceHelper nonRecurHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        BizDataHelper bizDataHelper = new BizDataHelper();
        DynamicObject[] bizDataColl = bizDataHelper.getBizDataColl(nonRecurHelper, filter);
        if (bizDataIdList.size() != bizDataColl.length) {
            return false;
        }
        return true;
    }

    /**
     * 打开更新生效日期弹窗
     */
    private void openUpdateBsedPop() {
        // Opens the same confirmation form in "updateBsed" mode at a smaller size and without
        // counts. On close, closedCallBack receives "description" and "updatebsed" under action id
        // "donothing_updatebsed".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("operate", "updateBsed");
        StyleCss css = new StyleCss();
        css.setWidth("460px");
        css.setHeight("310px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(
            ResManager.loadKDString("请选择生效日期", "NonRecurBizDataListPlugin_02", "swc-hsas-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_updatebsed"));
        getView().showForm(showParameter);
    }

    /**
     * @description 查看更新生效日期记录
     */
    private void viewBsedUpdateRecord(List<Object> primaryKeyValues) {
        // Lists hsas_bizdatamodify_vbsed records with operate "1", the same value as
        // OPERATE_UPDATEBSED, and modeltype "1". A dataid condition is added only for a non-empty
        // id list, and modeltype is also passed as a custom param.
        QFilter filter = new QFilter("operate", QCP.equals, "1");
        filter.and("modeltype", QCP.equals, MODELTYPE_1);
        if (!CollectionUtils.isEmpty(primaryKeyValues)) {
            filter.and("dataid", QCP.in, primaryKeyValues);
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_bizdatamodify_vbsed");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        showParameter.setCustomParam("modeltype", MODELTYPE_1);
        showParameter.setCaption(
            ResManager.loadKDString("生效日期更新记录", "NonRecurBizDataListPlugin_03", "swc-hsas-formplugin"));
        ListFilterParameter filterParams = showParameter.getListFilterParameter();
        filterParams.setQFilters(Collections.singletonList(filter));
        CalStepHelper.setPageDrawer(getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 设置发薪组织权限
     */
    public void setOrgAuthorFilter(List<QFilter> qFilters) {
        // 获取有权限的组织
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
            this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_nonrecurbizdata", "47150e89000000ac");
        // No filter is added when the permission result is null or the user has permission on all
        // organizations. Otherwise rows are limited to the organizations in the returned list. The
        // permission item here differs from the one checked for the hyperlink.
        if ((permOrgs != null) && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            LOGGER.info("NonRecurbizDataListPlugin.setOrgAuthorFilter: hasPermOrgs is {}", hasPermOrgs);
            QFilter permFilter = new QFilter("org", QCP.in, hasPermOrgs);
            qFilters.add(permFilter);
        }
    }
}
