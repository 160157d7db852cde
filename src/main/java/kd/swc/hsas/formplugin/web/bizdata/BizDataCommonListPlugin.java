/*
 * Customises the business data list: it freezes the sequence and employee columns, turns the
 * usage-count-option condition into real query conditions, sorts by newest id by default, limits
 * the business item and access template pickers to the user's permitted orgs, and opens
 * usage-detail lists from the usage count and no-count columns. The payroll group update runs in
 * two passes under the one operation key donothing_grpupdate. On the first click,
 * beforeDoOperation cancels the operation, checks the selection and opens a modal dialog. When the
 * dialog closes, closedCallBack re-invokes the same operation carrying the dialog's values and the
 * CALLBACK_INVOKE marker. beforeDoOperation lets that marked call run, and afterDoOperation then
 * reports success and refreshes.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.formplugin.web.bizdatatpl.BizCalTaskCalPeriodRel;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;

/**
 * 非周期业务数据 ｜ 周期业务数据 列表共有的插件
 *
 */
public final class BizDataCommonListPlugin extends SWCDataBaseList {

    /**
     * List field keys that stay pinned while the grid scrolls; every other column is explicitly
     * set unfixed in beforeCreateListColumns.
     */
    private static final String[] FREEZON_COLUMNS = {"fseq", "employee.empnumber", "employee.name"};

    /**
     * Field key of the no-count-times column; a hyperlink click on it opens the no-count usage
     * detail list.
     */
    public static final String NOCOUNTTIMES = "nocounttimes";

    /**
     * Option variable set only by closedCallBack; its presence tells beforeDoOperation the call is
     * the second pass and must run rather than open the dialog again.
     */
    private static final String CALLBACK_INVOKE = "callback_invoke";

    // 批量更新薪资核算组时每批处理的数据量
    private static final int BATCH_TRANS_PAYROLLGRP_NUM = 500;

    /**
     * Columns are matched by list field key, so a key such as "employee.name" must match
     * FREEZON_COLUMNS exactly to be pinned.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        Set<String> freezonSet = new HashSet<>(Arrays.asList(FREEZON_COLUMNS));
        for (IListColumn ic : columns){
            String columnName = ic.getListFieldKey();
            if (freezonSet.contains(columnName)){
                ic.setFixed(true);
                continue;
            }
            ic.setFixed(false);
        }
    }
    /**
     * 列表超链接点击
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "usagecount":
                // Cancelling stops the default hyperlink behaviour so only the usage detail list
                // opens.
                args.setCancel(true);
                Long focusRowPkId = (Long)this.getFocusRowPkId();
                openCalTaskAndCalPeriodRel(focusRowPkId);
                break;
            case NOCOUNTTIMES:
                args.setCancel(true);
                Long pkId = (Long)this.getFocusRowPkId();
                openCalTaskAndCalPeriodNoCntRel(pkId);
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(final SetFilterEvent event) {
        List<QFilter> qFilterList = event.getQFilters();
        // With no filters at all the method returns here, so the default "id desc" ordering is
        // only applied when at least one filter exists.
        if (qFilterList == null || qFilterList.size() == 0) {
            return;
        }

        this.replaceUsageCountAndMonthFilter(qFilterList);

        String orderBy = event.getOrderBy();
        if (SWCStringUtils.isEmpty(orderBy)) {
            event.setOrderBy("id desc");
        }
    }

    /**
     * Walks each top-level filter and its nested filters, because the usagecountoption condition
     * can sit at either level.
     */
    private void replaceUsageCountAndMonthFilter(List<QFilter> filterList) {
        if (CollectionUtils.isEmpty(filterList)) {
            return;
        }

        BizDataHelper helper = new BizDataHelper();
        for (QFilter filter : filterList) {
            this.doReplaceUsageCountAndMonthFilter(helper, filter);

            List<QFilter.QFilterNest> filterNestList = filter.getNests(true);
            for (QFilter.QFilterNest filterNest : filterNestList) {
                this.doReplaceUsageCountAndMonthFilter(helper, filterNest.getFilter());
            }
        }
    }

    private void doReplaceUsageCountAndMonthFilter(BizDataHelper helper, QFilter filter) {
        String propertyName = filter.getProperty();
        if (propertyName == null) {
            return;
        }

        // usagecountoption is not a stored column, so its value is turned into real conditions by
        // BizDataHelper; the original condition is masked and the built filter is ANDed onto the
        // same filter object in place.
        if (SWCStringUtils.equals("usagecountoption", propertyName)) {
            QFilter newFilter = helper.buildUsageCountOptionFilter(filter.getValue());
            filter.maskCurrent();
            filter.and(newFilter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = this.getView().getParentView();
        // Closing this list also closes its parent form, except when there is no parent or the
        // parent is hsas_caltabledetailresult, which stays open.
        if (parentView == null ||
            SWCStringUtils.equals(parentView.getEntityId(), "hsas_caltabledetailresult")) {
            return;
        }
        parentView.invokeOperation("close");
        // Sends the queued close action of the parent view to the client so it takes effect
        // together with this close.
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Adds an org-permission filter to the filter panel pickers for access template and
        // business item so the user only sees records from permitted orgs.
        switch (fieldName) {
            case "bizdataaccesstpl.name":
                QFilter filter = this.bizDataAccessTplFilter();
                filters.add(filter);
                break;
            case "bizitem.name":
                filters.add(this.bizDataBizItemFilter());
                break;
            default:
                break;
        }
    }

    /**
     * 在用户点击操作之前产生后续的操作
     *
     * @param args The arguments of the event.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        // 如果是弹框回调，直接执行操作
        OperateOption option = source.getOption();
        // Only the presence of the variable is tested, not its value; closedCallBack sets it, so
        // the re-invoked operation goes on to real execution.
        if (option.tryGetVariableValue(CALLBACK_INVOKE, new RefObject<>())) {
            return;
        }

        switch (operateKey) {
            // 更新薪资核算组
            case "donothing_grpupdate":
                args.setCancel(true);
                // 弹出更新薪资核算组页面（要保证使用次数为0）
                this.doPayRollGrpUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * 操作之后的事件
     *
     * @param args The arguments of the event.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case "donothing_grpupdate":
                // 根据运行结果提示
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("更新薪资核算组成功。", "BizDataCommonListPlugin_0", "swc-hsas-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without confirming returns null, and nothing more happens.
        if (returnData == null) {
            return;
        }

        if (SWCStringUtils.equals(actionId, "donothing_grpupdate")) {
            Map<String, Object> rsMap = (Map)returnData;
            if (rsMap == null || rsMap.isEmpty()) {
                return;
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("payRollGroupId", MapUtils.getString(rsMap, "payRollGroupId"));
            option.setVariableValue("payRollGroupNumber", MapUtils.getString(rsMap, "payRollGroupNumber"));
            option.setVariableValue("updateMsg", MapUtils.getString(rsMap, "updateMsg"));
            option.setVariableValue(CALLBACK_INVOKE, "true");
            // Passed as a string; it asks the operation to process the selected rows in batches of
            // 500.
            option.setVariableValue("batchop_batchsize", String.valueOf(BATCH_TRANS_PAYROLLGRP_NUM));

            // 以回调标识分批重新执行操作
            this.getView().invokeOperation("donothing_grpupdate", option);
        }
    }

    // region donothing_grpupdate

    private void doPayRollGrpUpdate() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> payRollGrpTransIdList = this.filterPayRollGrpUpdateIdList(selectedRows);
        // A size mismatch means at least one selected row failed the status or usage count check.
        // For example, with 3 rows selected and one already used twice, 2 ids come back and the
        // dialog is not opened.
        if (payRollGrpTransIdList.size() != selectedRows.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持数据状态为“可用”，且使用次数为0的数据更新薪资核算组。", "NonRecurBizDataListPlugin_09", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_updatepayrollgroup");
        // 设置安全标识
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Close callback id equals the operation key so closedCallBack can recognise the dialog's
        // result.
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_grpupdate"));
        this.getView().showForm(showParameter);
    }

    /**
     * Re-queries the selected ids against storage and returns only those whose status is "C" and
     * whose usagecount is 0, so stale grid values cannot pass the check.
     */
    private List<Long> filterPayRollGrpUpdateIdList(ListSelectedRowCollection selectedRows) {
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long)row.getPrimaryKeyValue());
        }

        QFilter filter = new QFilter("id", "in", bizDataIdList);
        // !!!对数据状态和使用次数进行过滤
        filter.and("status", "=", "C");
        filter.and("usagecount", "=", 0);

        // Queries the entity the list is showing, so the same check serves both the recurring and
        // non-recurring lists.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId());
        BizDataHelper bizDataHelper = new BizDataHelper();
        List<Long> transIdList = bizDataHelper.getBizDataIdList(helper, filter);
        return transIdList;
    }

    // endregion donothing_grpupdate
    private QFilter bizDataBizItemFilter() {
        String entityName = ((IListView)this.getView()).getBillFormId();
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"), entityName, "47150e89000000ac");
        // Users with permission on all orgs get an always-true condition, so the picker is not
        // narrowed.
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
        // Otherwise business item base data is limited to the orgs the user holds permission for.
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", allOrgList, true);
        return orgFilter;
    }

    private QFilter bizDataAccessTplFilter() {
        String entityName = ((IListView)this.getView()).getBillFormId();
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"), entityName,
            "47150e89000000ac");
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
        // Same permission logic as bizDataBizItemFilter, but applied to hsbs_bizitemgroup base
        // data for the access template picker.
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemgroup", allOrgList, true);
        return orgFilter;
    }

    /**
     * 不计次数列打开使用详情
     *
     * @param pkId 业务数据id
     */
    private void openCalTaskAndCalPeriodNoCntRel(Long pkId) {
        // 过滤业务数据id
        QFilter filter = new QFilter("bizdataid", "=", pkId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        // 根据是否周期业务项目选择打开的列表
        if (!this.isCycleBizItem(pkId)) {
            showParameter.setBillFormId("hsas_noncalbsnocntrel");
        } else {
            showParameter.setBillFormId("hsas_calbsnocntrel");
        }
        showParameter.setHasRight(true);
        // Shown through the bos_listf7 lookup list form as a modal, single-select, untitled list
        // filtered to this business data id, with BizCalTaskCalPeriodRel attached.
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter
            .setCaption(ResManager.loadKDString("使用详情", "BizDataTplListPlugin_7", "swc-hsas-formplugin", new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.addCustPlugin(BizCalTaskCalPeriodRel.class.getName());
        // 设置页面抽屉
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        getView().showForm(showParameter);
    }

    /**
     * 使用次数列打开使用详情
     *
     * @param primaryKeyValue 业务数据id
     */
    private void openCalTaskAndCalPeriodRel(Long primaryKeyValue) {
        // 过滤业务数据id
        QFilter filter = new QFilter("bizdataid", "=", primaryKeyValue);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        // 判断属于周期还是非周期业务项目
        if (!this.isCycleBizItem(primaryKeyValue)) {
            showParameter.setBillFormId("hsas_calnonbizdatarel");
        } else {
            showParameter.setBillFormId("hsas_calbizdatarel");
        }
        showParameter.setHasRight(true);
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter
            .setCaption(ResManager.loadKDString("使用详情", "BizDataTplListPlugin_7", "swc-hsas-formplugin", new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.addCustPlugin(BizCalTaskCalPeriodRel.class.getName());
        // 设置页面抽屉
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        getView().showForm(showParameter);

    }

    /**
     * 判断属于周期还是非周期业务项目
     * 
     * @param bizDataId 业务数据id
     * @return 是否周期业务项目，查不到数据时为true
     */
    private boolean isCycleBizItem(Long bizDataId) {
        // Looks first in non-recurring data, then in recurring data, reading the cycle flag of the
        // linked business item from whichever record is found.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("id", "=", bizDataId);
        DynamicObject bizDataObj = helper.queryOne("id,bizitem.cycle", new QFilter[] {filter});
        if (SWCObjectUtils.isEmpty(bizDataObj)) {
            helper = new SWCDataServiceHelper("hsas_recurbizdata");
            bizDataObj = helper.queryOne("id,bizitem.cycle", new QFilter[] {filter});
            if (SWCObjectUtils.isEmpty(bizDataObj)) {
                // Id present in neither entity, so the cycle-based default applies.
                return true;
            } else {
                return bizDataObj.getBoolean("bizitem.cycle");
            }
        } else {
            return bizDataObj.getBoolean("bizitem.cycle");
        }
    }

}
