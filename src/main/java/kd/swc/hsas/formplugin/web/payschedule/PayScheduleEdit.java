/*
 * Drives the pay schedule edit form. On load it sets the record to status "C" when the user lacks
 * the checked permission, then sets the reminder label text from the status. Clicking that label
 * checks the trackers and opens a message configuration dialog through PayScheduleHelper. When
 * that dialog closes with action_msgcfg, the rows it returns replace the entryentity rows.
 * Changing the tracker field resets the reminder entries so they have to be configured again.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 排薪计划表单
 */
public class PayScheduleEdit extends SWCDataBaseEdit {

    /**
     * Key of the label control that is both a click target and the text that refreshLabelConfig
     * updates.
     */
    private static final String KEY_LABELCONFIG = "labelconfig";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{KEY_LABELCONFIG});
    }

    @Override
    public void beforeBindData(EventObject e) {
        long currUserId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();
        // Permission is checked for the current user in the current org against this entity, and
        // without it the form treats the record as status "C".
        if (!SWCPermissionServiceHelper.hasPermission(currUserId, orgId, getCheckRightAppId("/UHMBBGZQ65X"), "hsas_payschedule",
                "4715a0df000000ac")) {
            getModel().setValue("status", "C");
            // Clears the dirty flag so the forced status value does not count as a user change
            // when the form is closed.
            getModel().setDataChanged(false);
        }
        // 刷新消息提醒标签的显示文字
        refreshLabelConfig();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // 协作人字段改变需要将消息提醒置为未选中状态
            case "tracker":
                // Only the tracker field triggers this reset, and the false argument and entry
                // name are passed straight to the helper.
                PayScheduleHelper.setEntryByTrackersChanged(this.getView(), false, "entryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case KEY_LABELCONFIG:
                // 获取协作人
                DynamicObjectCollection dyColl = this.getModel().getDataEntity()
                        .getDynamicObjectCollection("tracker");
                // 获取排薪计划当前状态
                String status = this.getModel().getDataEntity().getString("status");
                // An empty tracker list is rejected only while the status is "A"; in any other
                // status the dialog still opens, with an empty id list.
                if (dyColl.isEmpty() && "A".equals(status)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先填写需要通知的“协作人”。",
                                    "PayScheduleEdit_0", "swc-hsas-formplugin", new Object[] {}));
                    return;
                }
                // 获取消息配置信息
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                List<Long> trackerIds = new ArrayList<>(dyColl.size());
                for (DynamicObject dyObj : dyColl) {
                    // Trackers are a multi-select field, so each row holds the referenced tracker
                    // under fbasedataid.
                    trackerIds.add(dyObj.getLong("fbasedataid.id"));
                }
                // 打开消息配置模态框
                PayScheduleHelper.showMsgCfg(entryentity, trackerIds, status, this.getView(),
                        this.getPluginName());
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        switch (actionId) {
            case "action_msgcfg":
                // 消息提醒的标签关闭事件
                Object returnData = event.getReturnData();
                // Return data that is not a map leaves the entries untouched.
                if (returnData instanceof Map) {
                    this.packageEntryData((Map<String, Object>) returnData);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置消息配置数据
     * @param returnData 关闭回传的消息配置
     */
    private void packageEntryData(Map<String, Object> returnData) {
        Object entryData = returnData.get("entry_data");
        if ((entryData instanceof DynamicObjectCollection)) {
            // All existing rows are removed first, so the rebuilt rows start at index 0 and index
            // always matches the row just created in the loop.
            this.getModel().deleteEntryData("entryentity");
            int index = 0;
            // 根据回传数据重建消息配置分录
            for (DynamicObject dyObj : (DynamicObjectCollection) entryData) {
                this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("isenable", dyObj.get("isenable"), index);
                this.getModel().setValue("receiver", dyObj.get("receiver"), index);
                // The template is set by its id, read from the msgtpl reference of the returned
                // row.
                this.getModel().setValue("msgtpl", dyObj.get("msgtpl.id"), index);
                this.getModel().setValue("msgpushstep", dyObj.get("msgpushstep"), index);
                this.getModel().setValue("msgpushnum", dyObj.get("msgpushnum"), index);
                this.getModel().setValue("msgpushdaytype", dyObj.get("msgpushdaytype"), index);
                this.getModel().setValue("msgpushtime", dyObj.get("msgpushtime"), index);
                index++;
            }
        }
    }

    /**
     * 刷新消息提醒的标签的显示文字
     */
    protected void refreshLabelConfig() {
        Label notifyConfig = (Label) this.getControl(KEY_LABELCONFIG);
        // Status "A" shows the configure caption and any other status shows the view caption, and
        // click passes the same status to the dialog.
        if ("A".equals(this.getModel().getValue("status"))) {
            notifyConfig.setText(ResManager.loadKDString("配置", "PayScheduleEdit_1",
                    "swc-hsas-formplugin", new Object[] { 3000 }));
        } else {
            notifyConfig.setText(ResManager.loadKDString("查看", "PayScheduleEdit_2",
                    "swc-hsas-formplugin", new Object[] { 3000 }));
        }
    }

}
