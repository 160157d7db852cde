/*
 * Drives the list page for recurring payroll business data ("hsas_recurbizdata"): it narrows the
 * list to ids handed in by a calling page, adds org permission filters to the filter panel, and
 * runs two dialog-based operations, abandon and updating start/end dates. A caller's
 * "filterIdList" is cached as JSON in initialize, then read by filterContainerInit to preset the
 * identifynumber fast filter and by setFilter, which applies it once and clears it. Abandon and
 * date update each take two passes: beforeDoOperation cancels the operation, checks the selection
 * and opens a modal, and closedCallBack handles the answer. For abandon it re-invokes the
 * operation with the CALLBACK_INVOKE flag so that beforeDoOperation lets it through. For dates it
 * saves the changed records itself in batches, and then refreshes the list.
 */
package kd.swc.hsas.formplugin.web.bizdata.recurbizdata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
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
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 经常性薪酬福利项目-生效数据功能实现
 */
public final class RecurBizDataListPlugin extends SWCDataBaseList {

    /** 反写标识*/
    private static final String CALLBACK_INVOKE = "callback_invoke";

    /**
     * Shared by all instances; the logged permission data helps trace why rows are hidden or an
     * update is refused.
     */
    private static final Log log = LogFactory.getLog(RecurBizDataListPlugin.class);

    /**
     * 批处理数量
     */
    private static final int BATCH_NUM = 500;

    /**
     * Runs before the filters are built, so the id list has to be in the page cache by then for
     * filterContainerInit and setFilter to read it.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 获取到外层包过来的参数
        List<Long> filterIdList = (List<Long>) getView().getFormShowParameter().getCustomParam("filterIdList");
        if (filterIdList != null) {
            try {
                // The page cache holds strings, so the id list is stored as JSON and parsed back
                // with JSONUtils.cast where it is read.
                this.getPageCache().put("filterIdList", JSONUtils.toString(filterIdList));
            } catch (IOException e) {
                log.error("filterIdList trans fail{}", e.getMessage(), e);
                // A serialization failure stops page setup with a business exception whose message
                // is the full stack trace, rather than opening an unfiltered list.
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        }
        // 检查后设置回null，防止执行刷新动作参数仍然存在
        getView().getFormShowParameter().setCustomParam("filterIdList",null);
    }

    /**
     * 在操作之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key picks the branch below; keys not listed here pass through untouched.
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // 如果是反写过来的不进行后续逻辑处理
        if (source.getOption().tryGetVariableValue(CALLBACK_INVOKE, new RefObject<>())) {
            // Operations re-invoked from closedCallBack carry CALLBACK_INVOKE, so they run for
            // real here. Without this early return the confirmed abandon would be cancelled again
            // and would open a second confirmation dialog.
            return;
        }
        switch (operateKey) {
            // 修改生效及失效日期
            case "donothing_updatebsedbsled":
                // Cancelling stops the operation from running on this click; whether it runs at
                // all is decided by the dialog that doUpdateBsedBsled opens.
                args.setCancel(true);
                doUpdateBsedBsled();
                break;
            // 废弃
            case "donothing_abandon":
                // As with the date update, the real abandon only runs later, from closedCallBack,
                // after the user confirms.
                args.setCancel(true);
                doAbandon();
                break;
            default:break;
        }
    }

    /**
     * 操作之后的额外处理
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        // The base handling runs first; failed or missing results end processing before any record
        // view opens or the refresh flag changes.
        super.afterDoOperation(args);
        // 操作失败则直接返回
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        // 获取实体操作对象
        String operateKey = args.getOperateKey();
        FormOperate op = (FormOperate)args.getSource();
        // Abandon and date update fall through to one branch that clears the cancel-refresh flag,
        // so the list reloads after a successful re-invoked run.
        switch (operateKey) {
            case "donothing_viewmodifyrecord":
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // Uses every selected row's primary key; an empty selection reaches
                // viewBizDataModifyRecord as an empty list, which opens the records without a
                // dataid restriction.
                List<Object> primaryKeyValues = Arrays.asList(selectedRows.getPrimaryKeyValues());// 主键Id数组集合
                viewBizDataModifyRecord(primaryKeyValues);
                break;
            case "donothing_viewmodifyrecordcol":
                // The column variant uses only the focused row's id, whatever else is selected.
                List<Object> focusRows = new ArrayList<>(1);
                focusRows.add(this.getFocusRowPkId());
                viewBizDataModifyRecord(focusRows);
                break;
            // 废弃
            case "donothing_abandon":
            // 修改生效及失效日期
            case "donothing_updatebsedbsled":
                // 不取消刷新
                ((IEntityOperate)op).setCancelRefresh(false);
                break;
            default:
                break;
        }
    }

    /**
     * 查看修改记录
     *
     * @param selectIds 选择Id集合
     */
    private void viewBizDataModifyRecord(List<Object> selectIds) {
        // The modeltype and bizitem.cycle conditions always apply; the dataid restriction and the
        // "dataids" custom parameter are added only when ids are given.
        QFilter filter = new QFilter("modeltype", "=", "1");
        filter.and("bizitem.cycle", QCP.equals, "1");
        if (!CollectionUtils.isEmpty(selectIds)) {
            filter.and("dataid", QCP.in, selectIds);
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_bizdatamodifyrecord");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        if (!CollectionUtils.isEmpty(selectIds)) {
            showParameter.setCustomParam("dataids", selectIds);
        }
        // The filter is set on the list parameter, so the record list opens already limited to the
        // chosen business data.
        ListFilterParameter filterParams = showParameter.getListFilterParameter();
        filterParams.setQFilters(Collections.singletonList(filter));
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 过滤面板列表的薪资核算组织权限过滤
     *
     * @param args 事件参数
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // The base class filters first; only the two payroll group columns get the extra org
        // condition.
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            // 薪资核算组织权限过滤
            case "payrollgroup.id":
            // Both the id and the name column of payroll group get the same org permission filter.
            case "payrollgroup.name":
                setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    /**
     * 过滤面板F7选择前添加过滤条件
     *
     * @param args 事件参数
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The base handling runs first, then field-specific conditions are appended to the F7
        // lookup filters.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            // 薪资核算组织权限过滤
            case "payrollgroup.id":
            case "payrollgroup.name":
                setOrgAuthorFilter(filters);
                break;
            // 薪酬项目编码或者薪酬项目名称
            case "bizitem.name":
            case "bizitem.number":
                // The business item lookup is narrowed by the classification filter that
                // BizDataHelper supplies.
                filters.add(BizDataHelper.getClassificationFilter());
                break;
            default:
                break;
        }
    }

    /**
     * 只过滤薪资核算（组织）的权限
     *
     * @param qFilters 事件过滤条件
     */
    public void setOrgAuthorFilter(List<QFilter> qFilters) {
        // Asks for the orgs the user holds for this entity and permission item. A null result or
        // all-org access adds nothing, so the lookup stays unrestricted.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                "hsas_recurbizdata", "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            log.info("RecurbizDataListPlugin.setOrgAuthorFilter: hasPermOrgs is {}", hasPermOrgs);
            // The condition is placed on the "org" property and appended to the caller's list, so
            // it is ANDed with the filters already in it.
            QFilter permFilter = new QFilter("org", QCP.in, hasPermOrgs);
            qFilters.add(permFilter);
        }
    }

    /**
     * 弹窗之后回调事件
     *
     * @param closedCallBackEvent 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is the one given to CloseCallBack when the dialog opened, and it matches
        // the operation key that opened that dialog.
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> rsMap = (Map<String, Object>)closedCallBackEvent.getReturnData();
        // Anything but a map whose "operate" is "ok", such as closing or cancelling the dialog,
        // leaves data and list untouched.
        if (rsMap != null && "ok".equals(rsMap.get("operate"))) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("userId", String.valueOf(RequestContext.get().getCurrUserId()));
            option.setVariableValue("pageId", this.getView().getPageId());
            option.setVariableValue("isRecur", "Y");
            // This flag makes beforeDoOperation skip its dialog logic when the operation below is
            // re-invoked.
            option.setVariableValue(CALLBACK_INVOKE, "true");
            if (SWCStringUtils.equals(actionId, "donothing_abandon")) {
                // 设置操作原因
                option.setVariableValue("opreason", (String)rsMap.get("opreason"));
                // Re-runs the abandon operation through the view, now with the reason from the
                // dialog; success shows a notification and failures show nothing here.
                OperationResult operationResult = getView().invokeOperation("donothing_abandon", option);
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("废弃成功。", "RecurBizDataListPlugin_24",
                                    "swc-hsas-formplugin", new Object[0]));
                }
            } else if (SWCStringUtils.equals(actionId, "donothing_updatebsedbsled")) {
                // The date update does not go back through the operation; it loads and saves the
                // records directly.
                doUpdateBsedBsledEvent(rsMap);
            }
            // Refresh runs after either branch, whether or not the work succeeded, so the list
            // shows current data.
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 修改生效及失效日期事件
     */
    private void doUpdateBsedBsledEvent(Map<String, Object> rsMap) {
        // Reads the current list selection again. It relies on the rows chosen before the dialog
        // opened still being selected when the dialog closes.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long)row.getPrimaryKeyValue());
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        // 存放修改前的生效/失效日期
        Map<Long, Map<String, Date>> oldBsedBsledMap = new HashMap<>(16);
        // Splits the ids into groups of BATCH_NUM; for example 1200 ids become batches of 500, 500
        // and 200, each loaded, saved and reported on its own.
        List<List<Long>> batchBizDataIdList = SWCListUtils.split(bizDataIdList, BATCH_NUM);
        // 分批查询处理
        for (List<Long> subBizDataIdList : batchBizDataIdList) {
            QFilter filter = new QFilter("id", QCP.in, subBizDataIdList);
            DynamicObject[] recurBizDataColl = serviceHelper.loadDynamicObjectArray(new QFilter[] {filter});
            // A batch that loads no records is skipped without a notification.
            if (recurBizDataColl == null || recurBizDataColl.length == 0) {
                continue;
            }
            // 生效日期
            Date startDate = (Date)rsMap.get("startDate");
            // 失效日期
            Date endDate = (Date)rsMap.get("endDate");
            // 修改原因
            String updateMsg = (String)rsMap.get("updateMsg");
            String operateType = (String)rsMap.get("operateType");
            for (DynamicObject recurBizData : recurBizDataColl) {
                Map<String, Date> dataMap = new HashMap<>(16);
                // 生效日期用于比较若相同则无需更新
                Date queryStartDate = recurBizData.getDate("startdate");
                // A date changes only when both the dialog value and the stored value exist and
                // differ. A null on either side, or an equal date, leaves the field and the
                // old-value map unchanged.
                if (startDate != null && queryStartDate != null && !queryStartDate.equals(startDate)) {
                    recurBizData.set("startdate", startDate);
                    dataMap.put("oldbsed", queryStartDate);
                }
                // 失效日期用于比较若相同则无需更新
                Date queryEndDate = recurBizData.getDate("enddate");
                // The end date follows the same rule as the start date, on its own, so a record
                // may get only one of the two entries.
                if (endDate != null && queryEndDate != null && !queryEndDate.equals(endDate)) {
                    recurBizData.set("enddate", endDate);
                    dataMap.put("oldbsled", queryEndDate);
                }
                // 避免无用修改记录保存
                if (dataMap.size() > 0) {
                    // Records with neither date changed get no entry, though they are still passed
                    // to the save below.
                    oldBsedBsledMap.put(recurBizData.getLong("id"), dataMap);
                }
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("operateType", operateType);
            operateOption.setVariableValue("updateMsg", updateMsg);
            // The old values travel to the save operation as a Base64-serialized map in an
            // operation variable.
            operateOption.setVariableValue("oldBsedBsledMap", SerializationUtils.serializeToBase64(oldBsedBsledMap));
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // Saves the whole loaded batch locally with the operation type and reason from the
            // dialog.
            OperationResult operationResult = opImpl.localInvokeOperation("save", recurBizDataColl, operateOption);
            boolean isSuccess = operationResult.isSuccess();
            // Each batch shows its own notification, so a multi-batch update can show several
            // successes and failures.
            if (isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("更新生/失效日期成功。",
                        "RecurBizDataListPlugin_23", "swc-hsas-formplugin", new Object[0]));
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * 初始化快捷过滤项的默认值
     *
     * @param args 参数包
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Presets the fast filter from the caller's ids once the base initialization is done.
        setFastFilterDefautValue(args);
    }

    /**
     * 设置快速过滤项的默认值
     *
     * @param args 参数包
     */
    private void setFastFilterDefautValue(FilterContainerInitArgs args) {
        // Reads the same cache entry that setFilter clears, so it only sees the ids while that
        // entry is still there.
        String filterIdListStr = this.getView().getPageCache().get("filterIdList");
        if (SWCStringUtils.isEmpty(filterIdListStr)) {
            return;
        }
        // 获取快速过滤默认值
        List<Long> filterIdList = null;
        try {
            // The cached JSON is parsed back into a list; a parse error stops page setup with a
            // business exception.
            filterIdList = (List<Long>)JSONUtils.cast(filterIdListStr, List.class);
        } catch (IOException ioException) {
            log.error("filterIdList反序列化失败", ioException);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ioException));
        }
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        QFilter filter = new QFilter("id", QCP.in, filterIdList);
        // Only identifynumber is queried. Ids that no longer match any record add nothing, and no
        // match at all leaves the fast filter without defaults.
        DynamicObjectCollection bizDataColl = dataHelper.queryOriginalCollection("identifynumber", new QFilter[] {filter});
        if (null == bizDataColl || bizDataColl.size() == 0) {
            return;
        }
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        // Collecting into a set removes duplicates when several records share an identification
        // number.
        Set<String> identifyNumSet = bizDataColl.stream().map(item -> item.getString("identifynumber")).collect(Collectors.toSet());
        for (FilterColumn filterColumn : fastFilterColumns) {
            // Only the fast filter column on identifynumber gets the defaults; other columns keep
            // their configured values.
            if ("identifynumber".equals(filterColumn.getFieldName())) {
                filterColumn.setDefaultValues(identifyNumSet.toArray());
            }
        }
    }

    /**
     * 若要进入列表页的标识参数，则需要获取到标识参数作过滤，否则则是按照列表页面配置的过滤条件过滤数据
     *
     * @param event 参数包
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // When a caller passed ids, they replace every filter for this pass instead of being added
        // to the configured ones.
        String filterIdListStr = this.getView().getPageCache().get("filterIdList");
        if (SWCStringUtils.isNotEmpty(filterIdListStr)) {
            // 清除默认附带的过滤条件
            event.getQFilters().clear();
            // Clearing the cached entry means only this filter pass is narrowed to the caller's
            // ids.
            this.getPageCache().put("filterIdList", null);
            List<Long> filterIdList;
            try {
                filterIdList = (List<Long>)JSONUtils.cast(filterIdListStr, List.class);
            } catch (IOException ioException) {
                log.error("filterIdList setFilter fail {}", ioException.getMessage(), ioException);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(ioException));
            }
            // A cached empty list, such as "[]", leaves the filters cleared with no id condition,
            // so the list is not filtered at all.
            if (CollectionUtils.isNotEmpty(filterIdList)) {
                event.getQFilters().add(new QFilter("id", QCP.in, filterIdList));
            }
            // Returning here skips removeDefaultHRQFilter, which only runs when no caller ids were
            // given.
            return;
        }
        List<QFilter> qFilterList = event.getQFilters();
        // Without caller ids, the configured filters stay except for the default isdeleted
        // condition.
        removeDefaultHRQFilter(qFilterList);
    }

    /**
     * 删除默认的isDeleted过滤条件
     *
     * @param qFilters 过滤条件
     */
    private void removeDefaultHRQFilter(List<QFilter> qFilters) {
        // Removes a filter only if it is on isdeleted, uses "=" and compares with Boolean false or
        // the string "0"; any other isdeleted condition stays.
        qFilters.removeIf(filter -> {
            if ("isdeleted".equals(filter.getProperty()) && "=".equals(filter.getCP())
                    && (Boolean.FALSE.equals(filter.getValue()) || "0".equals(filter.getValue()))) {
                return true;
            }
            return false;
        });
    }

    /**
     * 修改生效及失效日期
     */
    private void doUpdateBsedBsled() {
        // The primary keys are cast to Long, so the selection must hold Long ids.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long)row.getPrimaryKeyValue());
        }
        // 数据权限校验
        List<QFilter> authQFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_recurbizdata", "47150e89000000ac");
        log.info("RecurBizDataListPlugin.doUpdateBsedBsledEvent: authQFilterList is {}", authQFilterList);
        // Super users, and callers for whom no rule filter list comes back, skip this check.
        if (!SWCPermissionServiceHelper.isSuperUser() && authQFilterList != null) {
            String errorMsg = ResManager.loadKDString("不能更新生/失效日期。您没有【前端业务数据（纵表）_循环】"
                    + "【更新生/失效日期】的数据规则权限，请联系管理员。", "RecurBizDataListPlugin_25",
                    "swc-hsas-formplugin", new Object[0]);
            // An empty rule list is treated as having no rule permission at all.
            if (authQFilterList.size() == 0) {
                getView().showErrorNotification(errorMsg);
                return;
            }
            QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
            for (QFilter qFilter : authQFilterList) {
                filter.and(qFilter);
            }
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
            // Counts the selected ids that pass every rule; for example 10 selected with 9 passing
            // gives 9 ≠ 10, so the update is refused for all of them.
            int queryCount = serviceHelper.count(new QFilter[] {filter});
            if (queryCount != bizDataIdList.size()) {
                getView().showErrorNotification(errorMsg);
                return;
            }
        }
        // All selected rows must be in the available status. Unlike abandon, a partly valid
        // selection is refused.
        List<Long> updateIdList = filterAbandonIdList(selectedRows);
        if (updateIdList.size() != selectedRows.size()) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据状态为“可用”的数据。",
                    "RecurBizDataListPlugin_22", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 弹出修改生效/失效日期面板
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_updatebsedbsled");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("750px");
        css.setHeight("480px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(ResManager.loadKDString("更新生/失效日期", "RecurBizDataListPlugin_21",
                "swc-hsas-formplugin", new Object[0]));
        // The action id equals the operation key, which is how closedCallBack sends the result to
        // doUpdateBsedBsledEvent.
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_updatebsedbsled"));
        this.getView().showForm(showParameter);
    }

    /**
     * 废弃事件
     */
    private void doAbandon() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Abandon accepts a mixed selection and works only on the available rows, and stops only
        // when none of them are available.
        List<Long> abandonIdList = filterAbandonIdList(selectedRows);
        if (abandonIdList.size() == 0 || abandonIdList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据状态为“可用”的数据。",
                    "RecurBizDataListPlugin_22", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 将废弃ID集合放入pageCache，后面确认步骤使用
        SWCPageCache cache = new SWCPageCache(this.getView());
        // The available ids are kept in the page cache for the confirmation step, which runs after
        // this method has returned.
        cache.put("abandonIdList", abandonIdList);
        int abandonCount = abandonIdList.size();
        // 统计数据来源为3的数据
        QFilter filter = new QFilter("id", QCP.in, abandonIdList);
        filter.and("datasources", QCP.equals, "3");
        SWCDataServiceHelper recurBizHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        // Only ids are queried; the number returned is passed to the dialog as hpdiCount.
        DynamicObject[] recurbizDatas = recurBizHelper.query("id", new QFilter[] {filter});
        // 打开确认界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Example counts: 5 rows selected, 3 available and 1 of those with datasources "3" give
        // abandonCount 3, totalCount 5 and hpdiCount 1.
        showParameter.setCustomParam("abandonCount", abandonCount);
        showParameter.setCustomParam("totalCount", selectedRows.size());
        showParameter.setCustomParam("hpdiCount", recurbizDatas.length);
        showParameter.setCustomParam("operate", "abandon");
        StyleCss css = new StyleCss();
        css.setWidth("870px");
        css.setHeight("534px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(ResManager.loadKDString("操作确认", "RecurBizDataListPlugin_2", "swc-hsas-formplugin",
                new Object[0]));
        // The action id matches the operation key so closedCallBack re-invokes abandon with the
        // user's reason.
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_abandon"));
        this.getView().showForm(showParameter);
    }

    /**
     * 查询状态过滤出可废弃的Id
     *
     * @param selectedRows 选择集合
     * @return 废弃的Id集合
     */
    private List<Long> filterAbandonIdList(ListSelectedRowCollection selectedRows) {
        // Collects the selected primary keys in selection order, assuming they are Long values.
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long)row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
        // Keeps only ids whose status equals the available code, so both abandon and the date
        // update ignore rows in any other status.
        filter.and("status", QCP.equals, BizDataNewStatusEnum.AVAILABLE.getCode());
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        BizDataHelper bizDataHelper = new BizDataHelper();
        // BizDataHelper runs the filtered query and returns the matching ids; the callers compare
        // their count with the selection size.
        List<Long> abandonIdList = bizDataHelper.getBizDataIdList(recurHelper, filter);
        return abandonIdList;
    }

    /**
     * When the page is torn down the base cleanup runs first and GlobalParam is cleared after it.
     */
    @Override
    public void destory() {
        super.destory();
        // 移除计算参数
        GlobalParam.remove();
    }

}
