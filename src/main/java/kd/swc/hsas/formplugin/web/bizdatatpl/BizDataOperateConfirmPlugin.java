/*
 * A confirmation dialog whose behaviour is chosen by the "operate" custom parameter the parent
 * passes when it opens the form. When data is bound, afterBindData shows or hides the panels
 * flexpanelap, flexpanelap1, flexpanelap2 and the opreason field. For reject, abandon and
 * updateBsledConfirm it also writes an HTML summary into the msg control, built from counts the
 * parent supplies as custom parameters. When the donothing_ok operation runs, afterDoOperation
 * checks the fields that belong to the same operate value. If a field is missing or too long, it
 * shows a tip and keeps the dialog open; otherwise it returns a string map with "operate" set to
 * "ok" to the parent and closes. Any other operation closes the dialog and returns an empty map.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Holds no fields. All state comes from the form show parameter and the model, so both event
 * handlers read the operate parameter again for themselves.
 */
public final class BizDataOperateConfirmPlugin extends SWCDataBaseEdit {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // Runs the salary security flag check on the open event before the base class processes
        // it.
        SWCSecurityServiceHelper.checkSwcSecurityFlag(args);
        super.preOpenForm(args);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Operate values are compared exactly, so case matters: updatebsled, updateBsledConfirm
        // and updateBsed are three separate branches here and in afterDoOperation.
        String operate = (String) parameter.getCustomParam("operate");
        // flexpanelap2 starts hidden for every operate value; only the updateBsed branch shows it
        // again.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
        // 更新失效时
        if (SWCStringUtils.equals("updatebsled", operate)) {
            // The early return skips hiding flexpanelap1 and never sets the msg content. This
            // leaves flexpanelap1 as the input area for the effective end date and description
            // that afterDoOperation reads.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            return;
        }
        // Every other operate value hides flexpanelap1, so the message panel flexpanelap stays
        // visible unless updateBsed hides it below.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        // The parent must pass totalCount as an Integer whenever a summary is built, because each
        // branch subtracts from it and that unboxes the value.
        Integer totalCount = ((Integer) parameter.getCustomParam("totalCount"));
        Integer hpdiCount = ((Integer) parameter.getCustomParam("hpdiCount"));
        Html html = (Html) this.getView().getControl("msg");
        StringBuilder desc = new StringBuilder();
        if (SWCStringUtils.equals(operate, "reject")) {
            // Only reject makes opreason visible explicitly. Abandon keeps whatever visibility the
            // form defines, and updateBsledConfirm hides the field.
            this.getView().setVisible(Boolean.TRUE, new String[]{"opreason"});
            TextEdit opreasonEdit = (TextEdit) this.getControl("opreason");
            opreasonEdit.setCaption(new LocaleString(ResManager
                    .loadKDString("驳回说明", "BizDataOperateConfirmPlugin_22", "swc-hsas-formplugin", new Object[0])));
            // Unlike abandonCount, rejectCount gets no null default, so the subtraction further
            // down needs it to be supplied.
            Integer rejectCount = ((Integer) parameter.getCustomParam("rejectCount"));
            StringBuilder msgBulider = new StringBuilder();
            msgBulider.append("<div style='margin-top:22px;'>");
            msgBulider.append("<span style='font-size:12px;color:#666666;'>");
            msgBulider.append(ResManager.loadKDString("共选择", "BizDataOperateConfirmPlugin_14", "swc-hsas-formplugin",
                    new Object[0]));
            msgBulider.append("<span style='font-size:12px;color:#666666;font-weight:bold;margin-left:2px;margin-right:2px;'>");
            msgBulider.append(totalCount);
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:12px;color:#666666;'>");
            msgBulider.append(ResManager.loadKDString("条业务数据操作驳回，其中：",
                    "BizDataOperateConfirmPlugin_6", "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span><br/><br/>");
            msgBulider.append("<span style='font-size:14px;color:#1BA854;font-weight:bold;margin-right:2px;'>");
            msgBulider.append(rejectCount);
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:14px;color:#212121;'>");
            msgBulider.append(ResManager.loadKDString("条可操作驳回",
                    "BizDataOperateConfirmPlugin_7", "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span><br/><br/>");
            msgBulider.append("<div>");
            msgBulider.append("<span style='font-size:14px;color:#FB2323;font-weight:bold;margin-right:2px;'>");
            // The red count is everything selected that cannot be rejected. For example,
            // totalCount 10 and rejectCount 7 show 7 in green and 3 in red.
            msgBulider.append(totalCount - rejectCount);
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:14px;color:#212121;'>");
            msgBulider.append(ResManager
                    .loadKDString("条不可驳回（数据来源≠“前端提报”，或使用次数>0，或数据状态=废弃，不可驳回）",
                            "BizDataOperateConfirmPlugin_8", "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span><br/>");
            msgBulider.append("</div>");
            msgBulider.append(
                    "<div style='border-top-width:1px;border-top-color:#D9D9D9;border-top-style:dashed;margin-top:15px;'>");
            msgBulider.append("<br/>");
            msgBulider.append("<span style='font-size:14px;color:#212121;'>");
            msgBulider.append(ResManager.loadKDString("确定继续吗？", "BizDataOperateConfirmPlugin_17",
                    "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span>");
            msgBulider.append("</div>");
            msgBulider.append("</div>");
            desc.append(msgBulider);
        } else if (SWCStringUtils.equals(operate, "abandon")) {
            TextEdit opreasonEdit = (TextEdit) this.getControl("opreason");
            opreasonEdit.setCaption(new LocaleString(ResManager
                    .loadKDString("废弃说明", "BizDataOperateConfirmPlugin_23", "swc-hsas-formplugin", new Object[0])));
            Integer abandonCount = (Integer) parameter.getCustomParam("abandonCount");
            // A missing abandonCount is treated as zero so the subtraction below cannot fail on
            // null. For example, totalCount 5 with no abandonCount shows 0 in green and 5 in red.
            if (abandonCount == null) {
                abandonCount = 0;
            }
            StringBuilder msgBulider = new StringBuilder();
            msgBulider.append("<div style='margin-top:22px;'>");
            msgBulider.append("<span style='font-size:12px;color:#666666;'>");
            msgBulider.append(ResManager.loadKDString("共选择", "BizDataOperateConfirmPlugin_14", "swc-hsas-formplugin",
                    new Object[0]));
            msgBulider.append("<span style='font-size:12px;color:#666666;font-weight:bold;margin-left:2px;margin-right:2px;'>");
            msgBulider.append(totalCount);
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:12px;color:#666666;'>");
            msgBulider.append(ResManager.loadKDString("条业务数据操作废弃，其中：",
                    "BizDataOperateConfirmPlugin_10", "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span><br/><br/>");
            msgBulider.append("<span style='font-size:14px;color:#1BA854;font-weight:bold;margin-right:2px;'>");
            msgBulider.append(abandonCount);
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:14px;color:#212121;'>");
            msgBulider.append(ResManager.loadKDString("条可操作废弃",
                    "BizDataOperateConfirmPlugin_11", "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span><br/><br/>");
            msgBulider.append("<div>");
            msgBulider.append("<span style='font-size:14px;color:#FB2323;font-weight:bold;margin-right:2px;'>");
            msgBulider.append(totalCount - abandonCount);
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:14px;color:#212121;'>");
            msgBulider.append(
                    ResManager.loadKDString("条不可废弃（数据状态≠可用，不可废弃）", "BizDataOperateConfirmPlugin_12",
                            "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span><br/>");
            msgBulider.append("</div>");
            msgBulider.append(
                    "<div style='border-top-width:1px;border-top-color:#D9D9D9;border-top-style:dashed;margin-top:15px;'>");
            msgBulider.append("<br/>");
            msgBulider.append("<span style='font-size:14px;color:#212121;'>");
            // A positive hpdiCount swaps the generic question for a warning that abandoning also
            // abandons the matching submitted data. A null or zero hpdiCount keeps the generic
            // question.
            if (hpdiCount != null && hpdiCount > 0) {
                msgBulider.append(ResManager.loadKDString("若是前端提报的业务数据，操作废弃会同步废弃提报侧的业务数据，是否继续？",
                        "BizDataOperateConfirmPlugin_27", "swc-hsas-formplugin", new Object[0]));
            } else {
                msgBulider.append(ResManager.loadKDString("确定继续吗？", "BizDataOperateConfirmPlugin_17",
                        "swc-hsas-formplugin", new Object[0]));
            }
            msgBulider.append("</span>");
            msgBulider.append("</div>");
            msgBulider.append("</div>");
            desc.append(msgBulider);
        } else if (SWCStringUtils.equals(operate, "updateBsledConfirm")) {
            // The update confirmation takes no reason text, so opreason is hidden and
            // afterDoOperation only returns "ok" for this value.
            this.getView().setVisible(Boolean.FALSE, new String[]{"opreason"});
            // updateCount is unboxed in the subtraction below, so the parent must supply it.
            Integer updateCount = (Integer) parameter.getCustomParam("updateCount");
            StringBuilder msgBulider = new StringBuilder();
            msgBulider.append("<div style='margin-top:20px;'>");
            msgBulider.append("<span style='font-size:12px;color:#666666;'>");
            msgBulider.append(ResManager.loadKDString("共选择", "BizDataOperateConfirmPlugin_14", "swc-hsas-formplugin",
                    new Object[0]));
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:12px;color:#666666;font-weight:bold;margin-left:2px;margin-right:2px;'>");
            msgBulider.append(totalCount);
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:12px;color:#666666;'>");
            msgBulider.append(ResManager.loadKDString("条业务数据操作更新失效日期，其中：",
                    "BizDataOperateConfirmPlugin_21", "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span><br/><br/>");
            msgBulider.append("<span style='font-size:14px;color:#1BA854;font-weight:bold;margin-right:2px;'>");
            msgBulider.append(updateCount);
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:14px;color:#212121;'>");
            msgBulider.append(ResManager.loadKDString("条可更新",
                    "BizDataOperateConfirmPlugin_15", "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span><br/><br/>");
            msgBulider.append("<div>");
            msgBulider.append("<span style='font-size:14px;color:#FB2323;font-weight:bold;margin-right:2px;'>");
            msgBulider.append(totalCount - updateCount);
            msgBulider.append("</span>");
            msgBulider.append("<span style='font-size:14px;color:#212121;'>");
            msgBulider.append(
                    ResManager.loadKDString("条不可更新（失效日期早于生效日期 或 更新后与已有数据重叠，不可更新）",
                            "BizDataOperateConfirmPlugin_16", "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span><br/>");
            msgBulider.append("</div>");
            msgBulider.append(
                    "<div style='border-top-width:1px;border-top-color:#D9D9D9;border-top-style:dashed;margin-top:15px;'>");
            msgBulider.append("<br/>");
            msgBulider.append("<span style='font-size:14px;color:#212121;'>");
            msgBulider.append(ResManager.loadKDString("确定继续吗？", "BizDataOperateConfirmPlugin_17",
                    "swc-hsas-formplugin", new Object[0]));
            msgBulider.append("</span>");
            msgBulider.append("</div>");
            msgBulider.append("</div>");
            desc.append(msgBulider);
        } else if (SWCStringUtils.equals(operate, "updateBsed")) {
            // Shows only flexpanelap2, which holds the fields afterDoOperation reads for this
            // value. desc stays empty, so msg is set to an empty string.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2"});
        }
        // Every branch except updatebsled reaches this line, so an unrecognised operate value also
        // leaves msg empty.
        html.setConent(desc.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Read again from the show parameter so the validation below matches the layout
        // afterBindData chose.
        String operate = (String) parameter.getCustomParam("operate");
        // Stays empty unless donothing_ok passes validation, so other operations hand an empty map
        // back to the parent.
        Map<String, String> resultMap = new HashMap<>(2);
        // Only the confirm operation validates. Each failed check shows a tip and returns before
        // returnDataToParent and close, so the dialog stays open for correction.
        if ("donothing_ok".equals(operateKey)) {
            if (SWCStringUtils.equals("updatebsled", operate)) {
                Date updatebsled = (Date) getModel().getValue("updatebsled");
                if (SWCObjectUtils.isEmpty(updatebsled)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“更新失效日期”。", "BizDataOperateConfirmPlugin_3",
                            "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                String descriptionbsled = (String) getModel().getValue("descriptionbsled");
                if (SWCStringUtils.isEmpty(descriptionbsled)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“更新说明”。",
                            "BizDataOperateConfirmPlugin_25", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // length counts UTF-16 chars, so 800 is accepted and 801 is refused.
                if (descriptionbsled.length() > 800) {
                    this.getView().showTipNotification(ResManager.loadKDString("更新说明不能超过800字符。",
                            "BizDataOperateConfirmPlugin_26", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                resultMap.put("operate", "ok");
                // The date goes back as a yyyy-MM-dd string, not a Date object, so the parent must
                // parse it.
                resultMap.put("updatebsled", SWCDateTimeUtils.format(updatebsled, "yyyy-MM-dd"));
                resultMap.put("descriptionbsled", descriptionbsled);
            } else if (SWCStringUtils.equals("updateBsledConfirm", operate)) {
                // Nothing is entered on this path, so confirming only signals "ok".
                resultMap.put("operate", "ok");
            } else if (SWCStringUtils.equals("updateBsed", operate)) {
                // This branch reads the updatebsed and description fields, not updatebsled and
                // descriptionbsled. Apart from that its checks mirror the updatebsled branch.
                Date updateBsed = (Date) getModel().getValue("updatebsed");
                if (SWCObjectUtils.isEmpty(updateBsed)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“更新生效日期”。",
                            "BizDataOperateConfirmPlugin_24", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                String description = (String) getModel().getValue("description");
                if (SWCStringUtils.isEmpty(description)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“更新说明”。",
                            "BizDataOperateConfirmPlugin_25", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                if (description.length() > 800) {
                    this.getView().showTipNotification(ResManager.loadKDString("更新说明不能超过800字符。",
                            "BizDataOperateConfirmPlugin_26", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                resultMap.put("operate", "ok");
                resultMap.put("updatebsed", SWCDateTimeUtils.format(updateBsed, "yyyy-MM-dd"));
                resultMap.put("description", description);
            } else {
                // The abandon, reject and fallback branches all require opreason, with at most 800
                // characters, and return it under the same key. They differ only in the tip text.
                // The fallback also covers a null operate.
                if (SWCStringUtils.equals("abandon", operate)) {
                    String opreason = (String) getModel().getValue("opreason");
                    // The map is filled before validation. A failed check returns before the map
                    // is sent, so the partly filled map is discarded.
                    resultMap.put("operate", "ok");
                    resultMap.put("opreason", opreason);
                    if (SWCStringUtils.isEmpty(opreason)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写废弃说明。",
                                "BizDataOperateConfirmPlugin_28", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    if (opreason.length() > 800) {
                        this.getView().showTipNotification(ResManager.loadKDString("废弃说明不能超过800字符。",
                                "BizDataOperateConfirmPlugin_29", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                } else if (SWCStringUtils.equals("reject", operate)) {
                    String opreason = (String) getModel().getValue("opreason");
                    resultMap.put("operate", "ok");
                    resultMap.put("opreason", opreason);
                    if (SWCStringUtils.isEmpty(opreason)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写驳回说明。",
                                "BizDataOperateConfirmPlugin_30", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    if (opreason.length() > 800) {
                        this.getView().showTipNotification(ResManager.loadKDString("驳回说明不能超过800字符。",
                                "BizDataOperateConfirmPlugin_31", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    // Any operate value not matched above ends up here and is still validated as a
                    // required reason.
                    String opreason = (String) getModel().getValue("opreason");
                    resultMap.put("operate", "ok");
                    resultMap.put("opreason", opreason);
                    if (SWCStringUtils.isEmpty(opreason)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写异常说明。",
                                "BizDataOperateConfirmPlugin_4", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    if (opreason.length() > 800) {
                        this.getView().showTipNotification(ResManager.loadKDString("异常说明不能超过800字符。",
                                "BizDataOperateConfirmPlugin_5", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
        // The result map is returned before the view closes, so the parent receives it when the
        // dialog closes.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }
}
