/*
 * Embeds a multi-select list of unsolved approval scheme messages (hsas_approveschememsg) in the
 * panel flexpanelap and lets the user ignore or deal with the selected messages. Both list queries
 * and the update use the template filter built from getCheckRightAppId. The embedded list's page
 * id is kept in the page cache under "approveSchemeMsgPageId", which is how the operations read
 * its selection. Ignoring runs in two steps: a confirm box, then confirmCallBack marks the rows
 * solved. Dealing opens a modal form whose close callback drives a refresh. After either action
 * the view closes if no unsolved messages remain; otherwise the embedded list is shown again.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪酬审批单异动信息
 *
 */
public final class ApproveSchemeModifyListPlugin extends SWCDataBaseList {

    /**
     * Shows the embedded message list before the first data binding, so the page cache key used by
     * getListSelectedRows is set before any operation can run.
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        dealSchemeModify(getCheckRightAppId("/UHMBBGZQ65X"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate on the assumption that every operation on this list
        // comes from a form operation.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String appId = "/UHMBBGZQ65X";
        switch (operateKey) {
            case "ignoremodify":
                // Both operations require the same edit permission on hsas_approvebilltpl. On
                // failure the operation is cancelled, the message is shown both as a notification
                // and as the cancel message, and the break skips the action method.
                if (!SWCPermissionServiceHelper.hasPerm(getCheckRightAppId(appId), "hsas_approvebilltpl",
                        "4715a0df000000ac")) {
                    String msg = ResManager.loadKDString("无“薪资审批单模板”的“修改”权限，请联系管理员。", "CalApproveBillTplTips_57", "swc-hsas-formplugin");
                    getView().showErrorNotification(msg);
                    args.setCancel(true);
                    args.setCancelMessage(msg);
                    break;
                }
                // This only asks for confirmation; the actual update happens later in
                // confirmCallBack under the id "ignoreConfirm".
                this.ignoreModify();
                break;
            case "dealmodify":
                if (!SWCPermissionServiceHelper.hasPerm(getCheckRightAppId(appId), "hsas_approvebilltpl",
                        "4715a0df000000ac")) {
                    String msg = ResManager.loadKDString("无“薪资审批单模板”的“修改”权限，请联系管理员。", "CalApproveBillTplTips_57", "swc-hsas-formplugin");
                    getView().showErrorNotification(msg);
                    args.setCancel(true);
                    args.setCancelMessage(msg);
                    break;
                }
                // This opens a modal form; its result comes back through closedCallBack with the
                // action id "hsas_approveschememodify".
                this.dealModify();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The callback id matches the ConfirmCallBackListener registered in ignoreModify, and the
        // update runs only when the result is Yes.
        String key = event.getCallBackId();
        switch (key) {
            case "ignoreConfirm":
                if (event.getResult() == MessageBoxResult.Yes) {
                    this.ignoreConfirm();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Return data is assumed to be a string map; when the child form returns nothing, no
        // refresh or close happens.
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = event.getActionId();
        switch (actionId) {
            case "hsas_approveschememodify":
                this.dealModifyClose(returnData);
                break;
            default:
                break;
        }
    }

    private void dealModifyClose(Map<String, String> returnData) {
        // Only the exact string "true" continues; a missing key or any other value leaves the page
        // as it is.
        String dealModify = returnData.get("dealmodify");
        if (!"true".equals(dealModify)) {
            return;
        }
        String appId = "/UHMBBGZQ65X";
        String checkRightAppId = this.getCheckRightAppId(appId);
        // When no unsolved messages remain the view has already been closed, so the list must not
        // be shown again.
        if (this.isCloseCurrentPage(checkRightAppId)) {
            return;
        }
        this.dealSchemeModify(checkRightAppId);
    }

    /**
     * 忽略确认后的操作
     */
    private void ignoreConfirm() {
        // One timestamp is taken before the loop, so every row updated in this call gets the same
        // modifytime.
        Date modifyTime = new Date();
        String appId = "/UHMBBGZQ65X";
        String checkRightAppId = this.getCheckRightAppId(appId);
        ListSelectedRowCollection listSelectedRows = this.getListSelectedRows();
        List<Long> approveSchemeMsgIds = new ArrayList<>(10);
        for (ListSelectedRow selectedRow : listSelectedRows) {
            approveSchemeMsgIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        // 查出所选的方案消息，标记为已处理后更新
        SWCDataServiceHelper approveSchemeMsgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
        QFilter filter = new QFilter("id", QCP.in, approveSchemeMsgIds);
        // Reapplying the template filter means selected ids outside the current app's template
        // scope are neither loaded nor updated; only the fields being changed are queried.
        QFilter msgFilter = ApproveBillTplService.packageTplFilterForSchemeMsg(checkRightAppId);
        DynamicObject[] approveSchemeMsgArr = approveSchemeMsgHelper.query("id,issolved,modifytime",
                new QFilter[]{filter, msgFilter});
        for (DynamicObject approveSchemeMsgDy : approveSchemeMsgArr) {
            approveSchemeMsgDy.set("issolved", Boolean.TRUE);
            approveSchemeMsgDy.set("modifytime", modifyTime);
        }
        // All matched messages are saved in one update call; if nothing matched, the array is
        // empty.
        approveSchemeMsgHelper.update(approveSchemeMsgArr);

        // The check runs after the update, so the messages just marked solved no longer count.
        if (this.isCloseCurrentPage(checkRightAppId)) {
            return;
        }
        this.dealSchemeModify(checkRightAppId);
    }

    /**
     * 弹出异动详细信息列表
     *
     * @param appId
     */
    private void dealSchemeModify(String appId) {
        // Shows list form bos_listf7 over bill hsas_approveschememsg inside flexpanelap as a
        // non-lookup, multi-select list without a title, at 780px by 466px.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        listShowParameter.setBillFormId("hsas_approveschememsg");
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setLookUp(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        // The same unsolved and template filter pair is used in isCloseCurrentPage, so the page
        // closes exactly when this list would be empty.
        QFilter solvedFilter = new QFilter("issolved", QCP.equals, Boolean.FALSE);
        QFilter tplFilter = ApproveBillTplService.packageTplFilterForSchemeMsg(appId);
        listShowParameter.getListFilterParameter()
                .setQFilters(Lists.newArrayList(tplFilter, solvedFilter));
        // The page id is read from the parameter before showForm and cached. Each call overwrites
        // it, so getListSelectedRows always reads the most recently embedded list.
        String calTableApprovePageId = listShowParameter.getPageId();
        this.getView().getPageCache().put("approveSchemeMsgPageId", calTableApprovePageId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780px");
        styleCss.setHeight("466px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(listShowParameter);
    }

    /**
     * 没有未处理的消息时关闭当前页面
     *
     * @param appId
     * @return 是否已关闭
     */
    private boolean isCloseCurrentPage(String appId) {
        // Counts unsolved messages in the template scope of appId. If there are none, it closes
        // this view and returns true; callers must then stop and not show the list.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approveschememsg");
        QFilter solvedFilter = new QFilter("issolved", QCP.equals, Boolean.FALSE);
        QFilter tplFilter = ApproveBillTplService.packageTplFilterForSchemeMsg(appId);
        DynamicObject[] approveSchemeMsgArr = helper.query("id, issolved", new QFilter[]{solvedFilter, tplFilter});
        if (ArrayUtils.isEmpty(approveSchemeMsgArr)) {
            this.getView().close();
            return true;
        }
        return false;
    }

    /**
     * 忽略异动
     */
    private void ignoreModify() {
        ListSelectedRowCollection listSelectedRows = this.getListSelectedRows();
        // An empty selection gives a tip and no confirm box, so ignoreConfirm is never reached
        // without a selection.
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalApproveBillTplTips_46", "swc-hsas-formplugin"));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("忽略后，本次更新信息将不再出现在更新详情中。是否继续？", "CalApproveBillTplTips_45",
                "swc-hsas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ignoreConfirm"));
    }

    /**
     * 处理异动
     */
    private void dealModify() {
        ListSelectedRowCollection listSelectedRows = this.getListSelectedRows();
        // The selection is only checked for being empty here. The modal gets only a close
        // callback, whose action id sends its return data to dealModifyClose.
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalApproveBillTplTips_46", "swc-hsas-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_approvedealscheme");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_approveschememodify"));
        this.getView().showForm(showParameter);
    }

    /**
     * 获取方案消息的列表选中行
     *
     * @return selectedRows
     */
    private ListSelectedRowCollection getListSelectedRows() {
        // Finds the embedded list view through the cached page id and casts it to IListView. This
        // relies on dealSchemeModify having run earlier on this page.
        String approveSchemeMsgPageId = this.getView().getPageCache().get("approveSchemeMsgPageId");
        IFormView view = this.getView().getView(approveSchemeMsgPageId);
        IListView listView = (IListView) view;
        return listView.getSelectedRows();
    }
}
