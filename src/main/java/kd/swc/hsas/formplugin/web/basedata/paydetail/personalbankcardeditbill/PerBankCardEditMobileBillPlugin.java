/*
 * Shapes the mobile view of an employee self-service bank card change bill after its data is
 * bound. afterBindData loads the approval record and shows only the status block that matches the
 * bill status. For status D it hides the header unless the bill was opened with type handled. It
 * hides the new-card or the edit-card section according to edittype, and fills read-only before
 * labels from the card being changed. It then raises any failure message and binds the bill's
 * attachments. Each helper touches one control and returns quietly when that control or its data
 * is absent.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.personalbankcardeditbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * description: 员工自助变更移动端单据展示插件类
 */
public class PerBankCardEditMobileBillPlugin extends AbstractMobFormPlugin {

    private static final String KEY_EDITTYPE = "edittype";
    private static final String KEY_BILLSTATUS = "billstatus";
    private static final String KEY_FAILMSG = "failmsg";
    private static final String KEY_BANKCARDNUM = "bankcardnum";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_DESCRIPTION = "description";
    private static final String BEFORE = "before";
    private static final String KEY_ATTACHMENT = "attachment";
    private static final String KEY_APPROVALRECORD = "approvalrecord";
    private static final String KEY_CONTENTFLEX = "contentflex";
    private static final String KEY_NEWFLEX = "newflex";
    private static final String KEY_EDITFLEX = "editflex";
    private static final String KEY_HEADERFLEX = "headerflex";
    private static final String KEY_IMAGEFLEX = "imageflex";
    private static final String KEY_APPROVALFLEX = "approvalflex";

    /**
     * In afterBindData these codes, lowercased, serve as the keys of the status blocks.
     */
    private static final List<String> STATUS_LIST = Arrays.asList("D", "E", "C", "F");

    @Override
    public void afterBindData(final EventObject event) {
        final DynamicObject billData = this.getModel().getDataEntity();
        if (billData == null) {
            return;
        }
        final Long billId = billData.getLong("id");
        // 更新类型
        final String editType = billData.getString(KEY_EDITTYPE);
        // 设置审批记录
        this.setWfsRecord(String.valueOf(billId));
        final String billStatus = billData.getString(KEY_BILLSTATUS);
        // A copy is needed because Arrays.asList is fixed-size and remove would throw. Removing
        // the current status leaves the blocks to hide: status E hides d, c and f, while a status
        // not in the list hides all four.
        final List<String> statusList = new ArrayList<>(STATUS_LIST);
        statusList.remove(billStatus);
        this.getView().setVisible(Boolean.FALSE, statusList.stream().map(String::toLowerCase).toArray(String[]::new));
        //  状态 = “D” 且 type != “handled” 时隐藏标题
        final String type = (String) this.getView().getFormShowParameter().getCustomParams().getOrDefault("type",
                "other");
        // type defaults to other when the opener passes none, so by default status D hides these
        // blocks.
        if ("D".equals(billStatus) && !"handled".equals(type)) {
            this.getView().setVisible(Boolean.FALSE, KEY_HEADERFLEX, KEY_IMAGEFLEX, KEY_APPROVALFLEX);
        }
        // Any edittype other than 0 or 1, or 1 with no entry rows, hides neither section and
        // leaves the before labels unset.
        DynamicObjectCollection entryEntity = billData.getDynamicObjectCollection("entryentity");
        //   更新类型 = “新增银行卡”, 隐藏原银行卡 ； 更新类型 = “账号变更”, 隐藏新增银行卡
        if ("0".equals(editType)) {
            this.getView().setVisible(Boolean.FALSE, KEY_EDITFLEX);
        } else if ("1".equals(editType) && CollectionUtils.isNotEmpty(entryEntity)) {
            this.getView().setVisible(Boolean.FALSE, KEY_NEWFLEX);
            // Only the first entry row is used as the source of the before labels.
            this.setBeforeLabels(entryEntity.get(0));
        }
        // 如果有失败信息
        final String failMsg = billData.getString(KEY_FAILMSG);
        if (SWCStringUtils.isNotEmpty(failMsg)) {
            this.getView().showErrorNotification(failMsg);
        }
        // Refreshes the content container after the visibility and label metadata changes above.
        this.getView().updateView(KEY_CONTENTFLEX);
        // 添加附件面板
        this.setAttachment(billId);
    }


    private void setBeforeLabels(DynamicObject billDataEntry) {
        // With no referenced bank card, the before labels are left untouched.
        final DynamicObject bankCard = billDataEntry.getDynamicObject("perbankcard");
        if (bankCard == null) {
            return;
        }
        // Each label key is the field name plus before, for example bankcardnumbefore.
        this.setLabel(KEY_BANKCARDNUM + BEFORE, bankCard.getString(KEY_BANKCARDNUM));
        this.setLabel("bankdeposit" + BEFORE, bankCard.getString("bankdeposit.name"));
        this.setLabel(KEY_USERNAME + BEFORE, bankCard.getString(KEY_USERNAME));
        this.setLabel("accountrelation" + BEFORE,
                bankCard.getString("accountrelation.name"));
        DynamicObjectCollection cardpurposeCol = bankCard.getDynamicObjectCollection("cardpurpose");
        // Card purposes are a multi-value collection whose names are joined: purposes A and B give
        // "A ; B", and an empty collection gives an empty string that setLabel shows as -.
        List<String> cardNameList = cardpurposeCol.stream()
                .map(data -> data.getString("fbasedataid.name"))
                .collect(Collectors.toList());
        this.setLabel("cardpurpose" + BEFORE,
                String.join(" ; ", cardNameList));
        this.setLabel(KEY_DESCRIPTION + BEFORE, bankCard.getString(KEY_DESCRIPTION));
    }

    private void setAttachment(Long billId) {
        // Loads the files in the bill's attachmentpanel field of hsas_perbceditbill; they are
        // bound only when the attachment control exists.
        List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments("hsas_perbceditbill", billId,
                "attachmentpanel");
        AttachmentPanel attachment = this.getView().getControl(KEY_ATTACHMENT);
        if (attachment != null) {
            attachment.bindData(attachmentData);
        }
    }

    private void setWfsRecord(String billId) {
        // 设置审批记录
        ApprovalRecord approvalRecord = this.getControl(KEY_APPROVALRECORD);
        // Fetches every approval record group of the bill by its id.
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(billId);
        if (approvalRecord != null) {
            // Display options are fixed here and passed to the control before its record data is
            // set.
            Map<String, Object> parameters = new HashMap<>(16);
            parameters.put("hideMoreChat", Boolean.TRUE);
            parameters.put("hideChat", "");
            parameters.put("isPC", "true");
            parameters.put("approvalIsNew", Boolean.FALSE);
            approvalRecord.setParameters(parameters);
            approvalRecord.setArData(allApprovalRecord);
        }

    }

    private void setLabel(String key, String content) {
        // Builds fresh label metadata rather than setting a value, so font size and colour are
        // fixed on every call.
        final LabelAp label = new SWCLabelAp.Builder(key).setFontSize(14).build();
        label.setForeColor("#212121");
        // Empty or null content shows -, so the field never appears blank.
        label.setName(SWCStringUtils.isNotEmpty(content) ? new LocaleString(content) : new LocaleString("-"));
        // Pushes the rebuilt control under the same key so that it replaces the existing one.
        this.getView().updateControlMetadata(label.getKey(), label.createControl());
    }

    private String formatBankCardNum(String bankCardNum) {
        if (SWCStringUtils.isEmpty(bankCardNum)) {
            return "";
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < bankCardNum.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                formatted.append(' ');
            }
            formatted.append(bankCardNum.charAt(i));
        }
        return formatted.toString();
    }
}
