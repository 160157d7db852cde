/*
 * Copies header fields of an agency pay bill into a summary header view. The bill number is copied
 * into a summary field and also set as the QR code content. The name and create time go into
 * summary fields, and the org and creator names go into labels. This runs after data binding and
 * again after a successful save, submit, audit or their reversals, so the header matches the
 * bill's current values.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillPlugin;

/**
 * kd.swc.hsas.formplugin.web.agencypay.AgencyPaySummaryBillPlugin.
 * <p>
 * Description:代发汇总视图
 */
public final class AgencyPaySummaryBillPlugin extends SWCCoreBaseBillPlugin {
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        updateSummary();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "audit":
            case "save":
            case "saveandnew":
            case "submit":
            case "unsubmit":
            case "unaudit":
                // A failed or missing operation result leaves the summary header unchanged.
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    updateSummary();
                }
                break;
            default:
                break;
        }
    }

    private void updateSummary() {
        IDataModel model = this.getModel();
        Object summaryName = model.getValue("billname");
        Object summaryBillNo = model.getValue("billno");
        DynamicObject summaryOrg = (DynamicObject) model.getValue("org");
        DynamicObject summaryCreator = (DynamicObject) model.getValue("creator");
        Object summaryCreatetime = model.getValue("createtime");

        // The summary values are set between beginInit and endInit, so they are written as
        // initialization rather than as user edits.
        model.beginInit();
        QRCode qrCode = this.getControl("qrcodeap");
        qrCode.setUrl((String) summaryBillNo);
        model.setValue("summarybillno", summaryBillNo);
        model.setValue("summaryname", summaryName);
        model.setValue("summarycreatetime", summaryCreatetime);
        model.endInit();

        Label label = this.getControl("summaryorg");
        // An empty org shows as "-" instead of a blank label; the creator label below follows the
        // same rule.
        label.setText(summaryOrg == null ? "-" : summaryOrg.getString("name"));
        label = this.getControl("summarycreator");
        label.setText(summaryCreator == null ? "-" : summaryCreator.getString("name"));
        // headpanelview is refreshed so the new label texts reach the client.
        this.getView().updateView("headpanelview");
        // The model is marked unchanged so that copying the summary values does not leave the bill
        // flagged as modified.
        model.setDataChanged(false);
    }
}
