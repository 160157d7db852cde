/*
 * Handles the quick-create button on the panel embedded in the task card list. A click checks the
 * quick-create permission and, if granted, opens the task creation form modally with the platform
 * flag and a close callback. When that dialog closes and returns the same flag string, the parent
 * view is updated and the queued form action is sent, so the card list around this panel reloads.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

public final class CalTaskQuickCreatPlugin extends SWCBaseFormPlugin {
    /**
     * 薪资核算任务的快速创建权限项
     */
    private static final String QXX_QUICKCREATE_PERM = "2B+P=Q5GPS2Z";

    /**
     * 快速创建核算任务
     */
    private static final String KEY_QUICKCREATETASK="quickcreatetask";
    /**
     * 核算平台标识
     */
    private static final String KEY_CALPATFLAG="calplatformflag";

    /**
     * 快速创建关闭标识
     */
    public static final String CLOSE_CALLBACK_CREATETASK_ID = "closebackcreatetask";



    /**
     * 注册监听事件
     * @param e java事件类
     */
    @Override
    public void registerListener (EventObject e) {
        // Only the quick-create button is registered, so click sees no other control keys.
        this.addClickListeners(new String[]{ KEY_QUICKCREATETASK});
    }




    /**
     * 按钮点击事件
     * @param evt java button click类
     */
    @Override
    public void click (EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case KEY_QUICKCREATETASK:
                this.openCreateTaskFormPage("hsas_createcalpayrolltask");
                break;
            default:
                break;
        }
    }


    /**
     * 薪资核算任务的快速创建
     * @param pageId 页面ID
     */
    private void openCreateTaskFormPage(String pageId) {
        if(this.isHasPerm()){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(pageId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam(KEY_CALPATFLAG, KEY_CALPATFLAG);
            // The callback id routes the dialog's close event back to closedCallBack; without it
            // the parent would not refresh after a task is created.
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_CREATETASK_ID));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 是否有薪资核算任务的快速创建权限，无权限时提示并记录操作日志
     *
     * @return 是否有权限
     */
    private boolean isHasPerm(){
        String appId = this.getCheckRightAppId("/UHMBBGZQ65X");
        // The permission item is checked on the task entity; on failure an error notification and
        // an operation-log entry are produced, and false is returned.
        if (!SWCPermissionServiceHelper.hasPerm(appId, "hsas_calpayrolltask", QXX_QUICKCREATE_PERM)){
            this.getView().showErrorNotification(ResManager.loadKDString("无薪资核算任务的快速创建权限。","CalTaskCardListPlugin_3", "swc-hsas-formplugin", new Object[0]));
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("新增失败。",
                    "CalTaskCardListPlugin_4", "swc-hsas-formplugin");
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("新增",
                    "CalTaskCardListPlugin_5", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "quickcreatetask", opNameBridge, null, opDescBridge,new String[0]);
            return false;
        }
        return true;
    }


    /**
     * 快速创建页面关闭后刷新父页面
     * @param closedCallBackEvent 关闭事件类
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actId, CLOSE_CALLBACK_CREATETASK_ID)){
            // String.valueOf turns a null return into the text null, which never equals the flag,
            // so closing without creating a task skips the refresh.
            String returnData =String.valueOf(closedCallBackEvent.getReturnData());
            if(KEY_CALPATFLAG.equals(returnData)){
                // The parent view is updated, and sendFormAction forwards the parent's pending
                // updates through this view.
                getView().getParentView().updateView();
                getView().sendFormAction(getView().getParentView());
            }
        }
    }
}
