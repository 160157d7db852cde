/*
 * List plugin for agency pay bills. It limits the rows, the payroll group quick filters and the F7
 * picker to orgs the user has permission on, and hides buttons the caller names. The "new pay
 * bill" operation becomes a two-step flow: beforeDoOperation cancels it and shows a Yes/No box,
 * and confirmCallBack opens the pay detail list in a new tab when the user agrees. Clicking a bill
 * number first checks payroll group permission and blocks the click when the user's permission on
 * that bill is only partial.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * kd.swc.hsas.formplugin.web.agencypay.AgencyPayBillList.
 * <p>
 * Description: 算发薪
 */
public final class AgencyPayBillList extends SWCDataBaseList {
    /**
     * The confirm box in newPayBillConfirm and the branch in confirmCallBack must both use this
     * id, or the Yes answer is never handled.
     */
    private static final String CONFIRM_CALBACKID_NEWPAYBILL = "ConfirmCallBackId_NewPayBill";
    private static final Log logger = LogFactory.getLog(AgencyPayBillList.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        // 权限过滤
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                "hsas_agencypaybill", "47150e89000000ac");
        // With permission on all orgs no filter is added, so every org's bills are listed.
        if (permOrgs.hasAllOrgPerm()) {
            logger.info("拥有所有算发薪管理组织权限");
            return;
        }
        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        // Whenever permission is not all-org, an org "in" filter is added using the permitted org
        // ids.
        QFilter qFilter = new QFilter("org", "in", hasPermOrgs);
        if (hasPermOrgs != null) {
            logger.info("有权限的算发薪管理组织：{}", hasPermOrgs);
        }
        event.getQFilters().add(qFilter);
    }

    /**
     * 以下代码为隐藏指定按钮
     *
     * @param event
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        if (params == null || params.isEmpty()) {
            return;
        }
        // hiddenList is a JSON string array of control keys. It is deserialized and all of those
        // controls are hidden in one call.
        String hiddenListStr = (String) params.get("hiddenList");
        if (SWCStringUtils.isNotEmpty(hiddenListStr)) {
            String[] hiddenList = SerializationUtils.fromJsonString(hiddenListStr, String[].class);
            this.getView().setVisible(false, hiddenList);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // After donothing_submitfi completes, the list is refreshed so it reloads its rows.
        if (key.equals("donothing_submitfi")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oper = (FormOperate) args.getSource();
        String key = oper.getOperateKey();
        switch (key) {
            case "donothing_newpaybill":
                newPayBillConfirm(args);
                break;
            default:
                break;
        }
    }

    private void newPayBillConfirm(BeforeDoOperationEventArgs args) {
        // Cancelling stops the original operation here. The real action runs later in
        // confirmCallBack, and only if the user answers Yes.
        args.setCancel(true);
        String msg = ResManager.loadKDString("即将跳转发放明细列表新增代发单，是否继续？", "AgencyPayBillList_2", "swc-hsas-formplugin", new Object[0]);
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CONFIRM_CALBACKID_NEWPAYBILL);
        this.getView().showConfirm(msg, options, callBackListener);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALBACKID_NEWPAYBILL:
                // Both Yes and OK open the pay detail list. Any other result, such as No, leaves
                // the page unchanged.
                if (MessageBoxResult.Yes.equals(event.getResult()) || MessageBoxResult.OK.equals(event.getResult())) {
                    openPayDetailList();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
        fastFilterColumns.forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            // For the org name quick filter the default value is cleared, so the filter starts
            // empty rather than preselected.
            if (SWCStringUtils.equals(fieldName, "org.name")) {
                // 默认值处理
                filterColumn.setDefaultValue(null);
            }
        });
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            // The payroll group id and name columns get the same org permission filter as the F7
            // picker below. This way quick filtering and selection offer the same groups.
            case "payrollgrpmul.fbasedataid.id":
            case "payrollgrpmul.fbasedataid.name":
                addPermFilter(filters);
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "payrollgrpmul.fbasedataid.name":
            case "payrollgrpmul.fbasedataid.id":
                addPermFilter(filters);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String key = args.getFieldName();
        switch (key) {
            case "billno":
                IListView listview = (IListView) this.getView();
                // The focused row's primary key is taken as the Long id of the clicked bill.
                Long billId = (Long) listview.getFocusRowPkId();
                List<Long> billIds = new ArrayList<>(10);
                billIds.add(billId);
                // validateGrpPerm returns a permission flag per bill id. A bill missing from the
                // map counts as no permission because getOrDefault yields FALSE, while a null map
                // skips the check entirely.
                Map<Long, Boolean> agencyBillGrpPermMaps = AgencyPayHelper.validateGrpPerm(getCheckRightAppId("/UHMBBGZQ65X"), "47150e89000000ac", billIds);
                if (agencyBillGrpPermMaps != null && !agencyBillGrpPermMaps.getOrDefault(billId, Boolean.FALSE)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您仅有代发单的部分数据权限，无法操作。", "AgencyPayBillList_0", "swc-hsas-formplugin", new Object[0]));
                    // Cancelling here stops the hyperlink from opening the bill after the error
                    // notification is shown.
                    args.setCancel(true);
                    return;
                }
            default:
                break;
        }
    }

    private void addPermFilter(List<QFilter> filters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper
                .getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_agencypaybill",
                        "47150e89000000ac");
        // A null result or all-org permission leaves the filters unchanged. Otherwise the query is
        // limited to the permitted org.id values.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    private void openPayDetailList() {
        ListShowParameter show = new ListShowParameter();
        // The pay detail list is opened in a new main tab, with the page drawer set on the
        // parameter before showForm is called.
        show.setBillFormId("hsas_paydetail");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CalStepHelper.setPageDrawer(this.getView(), show);
        this.getView().showForm(show);
    }
}
