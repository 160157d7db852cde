/*
 * Drives a mobile bank-account change bill whose entry rows are shown as cards. Each card holds a
 * salary-file history and a personal bank card. The plugin copies that card's fields and
 * attachments into the row, lets the user edit them, and writes them back as a new or changed bank
 * card. On load, afterBindData fills every card and then queues a client callback that puts all
 * rows into edit mode. After that, the select, modify, cancel and save clicks act on the entry's
 * current row. A save looks the card up by employee and number. If it is found it is changed at
 * once; if not, a confirm dialog is shown and its Yes reply re-enters the save with no existing
 * card. setEditState keeps editStateMap in step with each row's visible mode.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankaccountmodifybill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyMobileHelper;
import kd.swc.hsas.common.constants.BankAccountModifyMobileConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 银行账号修改变更申请单-移动端表单插件
 * 处理卡片式entryentity的交互逻辑
 */
public class BankAccountModifyMobilePlugin extends AbstractMobFormPlugin implements BankAccountModifyMobileConstants, BeforeF7SelectListener {

    /**
     * Records the last edit flag applied to each card, keyed by row index; setEditState writes it
     * on every mode switch.
     */
    private final Map<Integer, Boolean> editStateMap = new HashMap<>(16);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 注册展开/收起面板事件
        this.addClickListeners(new String[]{"expandflex", "hideflex"});
        // 注册卡片操作按钮事件
        this.addClickListeners(new String[]{"select", "modify", "cancel", "save"});
        // 注册人员银行卡F7过滤
        BasedataEdit modifyBankCardEdit = this.getView().getControl("modifyperbankcard");
        // The control may be absent from this layout. When it is present, registering this plugin
        // sends its picker through beforeF7Select.
        if (modifyBankCardEdit != null) {
            modifyBankCardEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 默认收起人员信息面板
        this.getView().setVisible(Boolean.FALSE, new String[]{"personflex", "hideflex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"expandflex"});
        DynamicObject billData = (DynamicObject) this.getModel().getDataEntity();
        // Without a data entity, no cards are initialised and no edit-state callback is queued.
        if (billData == null) {
            return;
        }
        // 仅驳回状态显示按钮区域
        String billStatus = billData.getString("billstatus");
        // Any other status, including null, hides the button area.
        boolean isRejected = "G".equals(billStatus);
        this.getView().setVisible(Boolean.valueOf(isRejected), new String[]{"btnflex"});
        // 初始化卡片数据
        this.initEntryCards(billData);
        // Refreshes the entry so the per-row values written during card initialisation reach the
        // client.
        this.getView().updateView("entryentity");
        // 通过clientCallBack设置卡片初始编辑状态
        this.getView().addClientCallBack("initEditState");
    }

    @Override
    public void click(EventObject event) {
        super.click(event);
        Object source = event.getSource();
        String key = null;
        // Events from anything other than a Control leave key null and are ignored.
        if (source instanceof Control) {
            key = ((Control) source).getKey();
        }
        if (key == null) {
            return;
        }
        switch (key) {
            case "expandflex":
                this.getView().setVisible(Boolean.TRUE, new String[]{"personflex", "hideflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"expandflex"});
                break;
            case "hideflex":
                this.getView().setVisible(Boolean.TRUE, new String[]{"expandflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"personflex", "hideflex"});
                break;
            case "select":
                this.doSelectBankCard();
                break;
            case "save":
                // Save, cancel and modify all act on the entry's current row, the card last
                // focused. When that index is out of range, save finds no row and does nothing.
                this.doSaveEntry(this.getCardEntryCurrentRowIndex());
                break;
            case "cancel":
                this.doCancelEntry(this.getCardEntryCurrentRowIndex());
                break;
            case "modify":
                this.doModifyEntry(this.getCardEntryCurrentRowIndex());
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String fieldName = event.getProperty().getName();
        if ("modifyperbankcard".equals(fieldName)) {
            // Only the first change in the set is used. Picking a card reloads that row's fields
            // and attachments from it.
            this.fillBankCardInfo(event.getChangeSet()[0].getRowIndex());
        } else if ("bankcardnum".equals(fieldName)) {
            int rowIndex = event.getChangeSet()[0].getRowIndex();
            String value = (String)event.getChangeSet()[0].getNewValue();
            if (SWCStringUtils.isNotEmpty(value)) {
                // Every non-digit is stripped, so "6222 0201-88" becomes "6222020188". The value
                // is written back only when it differs, so the propertyChanged raised by that
                // write sees an equal string and stops.
                String numOnly = value.replaceAll("[^0-9]", "");
                if (!numOnly.equals(value)) {
                    this.getModel().setValue("bankcardnum", numOnly, rowIndex);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (!"modifyperbankcard".equals(event.getProperty().getName())) {
            return;
        }
        // The employee filter comes from the current row's salary file. With no current row the
        // method returns before adding any filter, including the isdelete one.
        DynamicObject entry = this.getEntryRow(this.getCardEntryCurrentRowIndex());
        if (entry == null) {
            return;
        }
        DynamicObject salaryFileHis = entry.getDynamicObject("salaryfilehis");
        if (salaryFileHis != null) {
            Long employeeId = salaryFileHis.getLong("employee.id");
            // A null or zero employee id skips the employee filter, but the isdelete filter below
            // still applies.
            if (employeeId != null && employeeId != 0L) {
                event.addCustomQFilter(new QFilter("employee.id", "=", employeeId));
            }
        }
        event.addCustomQFilter(new QFilter("isdelete", "=", "0"));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        super.clientCallBack(event);
        // Every existing row is switched to edit mode, so the bill opens with all cards editable
        // and no cancel button.
        if ("initEditState".equals(event.getName())) {
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entries)) {
                for (int i = 0; i < entries.size(); i++) {
                    this.setEditState(i, true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes reply continues. The fields are re-read from the current row at callback
        // time, and the null card tells the save to create a new bank card.
        if ("confirmCreateBankCard".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            int rowIndex = this.getCardEntryCurrentRowIndex();
            Map<String, Object> fieldValues = this.collectBankCardFields(rowIndex);
            this.doSaveEntryWithBankCard(null, rowIndex, fieldValues);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        // 提交成功后重置数据变更标记
        if ("submit".equals(operateKey) && event.getOperationResult().isSuccess()) {
            // The change flag is cleared only when submit succeeds; a failed submit leaves it set.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 初始化卡片数据
     */
    private void initEntryCards(DynamicObject billData) {
        DynamicObjectCollection entries = billData.getDynamicObjectCollection("entryentity");
        // An empty entry also skips the phone visibility setting below.
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        // 根据账户修改方式动态显示手机号码字段
        String acctModifyWay = billData.getString("acctmodifyway");
        this.setPhoneVisible(acctModifyWay);
        // 批量加载薪酬档案历史，设置卡片标题
        Map<Long, DynamicObject> hisMap = BankAccountModifyMobileHelper.querySalaryFileHis(entries);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            Long hisId = entry.getLong("salaryfilehis_id");
            if (hisMap.containsKey(hisId)) {
                this.getModel().setValue("salaryfilehis", hisId, i);
            }
            // 设置卡片标题
            this.setCardTitle(entry, i);
            // 填充银行卡信息
            this.fillBankCardInfo(i);
        }
    }

    /**
     * 设置卡片标题：员工姓名（工号）
     */
    private void setCardTitle(DynamicObject entry, int rowIndex) {
        DynamicObject salaryFileHis = entry.getDynamicObject("salaryfilehis");
        if (salaryFileHis == null) {
            return;
        }
        String name = salaryFileHis.getString("employee.name");
        String empNumber = salaryFileHis.getString("employee.empnumber");
        // For name "A" and number "1001" the title is "A（1001）" with full-width parentheses. An
        // empty number gives just the name.
        String title = SWCStringUtils.isNotEmpty(empNumber) ? name + "（" + empNumber + "）" : name;
        CardEntry cardEntry = this.getView().getControl("entryentity");
        if (cardEntry != null) {
            Map<String, Object> textMap = new HashMap<>(4);
            textMap.put("title", title);
            Map<String, Object> map = new HashMap<>(4);
            map.put("cardentrycontentpanel", textMap);
            // The title is set as a custom property of the cardentrycontentpanel of this row only.
            cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, map);
        }
    }

    /**
     * 根据账户修改方式控制手机号码字段可见性
     */
    private void setPhoneVisible(String acctModifyWay) {
        // The phone field shows only when acctmodifyway equals "specify"; null or any other value
        // hides it.
        this.getView().setVisible("specify".equals(acctModifyWay), new String[]{"phone1"});
    }

    /**
     * 设置卡片编辑状态
     * @param rowIndex 行号
     * @param isEdit   true=编辑状态（显示保存+选择+输入框激活，隐藏修改按钮）
     *                 false=只读状态（显示修改按钮，隐藏保存/取消按钮，输入框禁用）
     */
    private void setEditState(int rowIndex, boolean isEdit) {
        this.editStateMap.put(rowIndex, isEdit);
        CardEntry cardEntry = this.getView().getControl("entryentity");
        if (cardEntry != null) {
            // 选择、按钮面板、保存随编辑状态显示，修改按钮与之相反
            cardEntry.setChildVisible(isEdit, rowIndex, new String[]{"select", "btnpanelap", "save"});
            cardEntry.setChildVisible(!isEdit, rowIndex, new String[]{"modify"});
            // 默认隐藏取消按钮，由 doModifyEntry 单独显示
            cardEntry.setChildVisible(false, rowIndex, new String[]{"cancel"});
        }
        // 设置卡片内输入框的可编辑状态
        this.getView().setEnable(Boolean.valueOf(isEdit), rowIndex, new String[]{
            "bankcardnum", "bankdeposit", "username",
            "accountrelation", "cardpurpose", "description", "bcattachment"});
    }

    /**
     * 选择银行卡
     */
    private void doSelectBankCard() {
        BasedataEdit basedataEdit = this.getView().getControl("modifyperbankcard");
        if (basedataEdit != null) {
            // Opens the picker as if it had been clicked. It passes through beforeF7Select, and a
            // choice then arrives in propertyChanged.
            basedataEdit.click();
        }
    }

    /**
     * 保存卡片
     */
    private void doSaveEntry(int rowIndex) {
        DynamicObject entry = this.getEntryRow(rowIndex);
        if (entry == null) {
            return;
        }
        String bankCardNum = (String) this.getModel().getValue("bankcardnum", rowIndex);
        // An empty number stops the save before any lookup.
        if (SWCStringUtils.isEmpty(bankCardNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写银行账号", "BankAccountModifyMobilePlugin_0", "swc-hsas-formplugin"));
            return;
        }
        DynamicObject salaryFileHis = entry.getDynamicObject("salaryfilehis");
        if (salaryFileHis == null) {
            // With no salary file the employee is unknown, so the save ends silently.
            return;
        }
        Long employeeId = salaryFileHis.getLong("employee.id");
        Map<String, Object> fieldValues = this.collectBankCardFields(rowIndex);
        // 查询是否已存在该银行卡
        DynamicObject existBankCard = BankAccountModifyMobileHelper.queryExistBankCard(employeeId, bankCardNum);
        if (existBankCard == null) {
            // 不存在时弹窗确认是否新增
            this.getView().showConfirm(
                ResManager.loadKDString("新增银行卡确认", "BankAccountModifyMobilePlugin_4", "swc-hsas-formplugin"),
                ResManager.loadKDString("员工不存在该银行账号的银行卡信息，将为员工新增银行卡，请确认。", "BankAccountModifyMobilePlugin_3", "swc-hsas-formplugin"),
                MessageBoxOptions.OKCancel,
                ConfirmTypes.Default,
                new ConfirmCallBackListener("confirmCreateBankCard")
            );
            // The save ends here for now and resumes in confirmCallBack only if the user answers
            // Yes.
            return;
        }
        // 存在时直接保存
        this.doSaveEntryWithBankCard(existBankCard, rowIndex, fieldValues);
    }

    /**
     * 保存卡片（银行卡已存在或用户确认新增后）
     */
    private void doSaveEntryWithBankCard(DynamicObject existBankCard, int rowIndex,
                                          Map<String, Object> fieldValues) {
        // The row is fetched again because this method is also reached later from confirmCallBack.
        DynamicObject entry = this.getEntryRow(rowIndex);
        if (entry == null) {
            return;
        }
        Long employeeId = entry.getDynamicObject("salaryfilehis").getLong("employee.id");
        OperationResult result;
        if (existBankCard == null) {
            // 不存在时新增
            result = BankAccountModifyMobileHelper.createBankCard(employeeId, fieldValues);
        } else {
            // 存在时修改
            result = BankAccountModifyMobileHelper.changeBankCard(existBankCard, fieldValues);
        }
        // On failure the row stays in edit mode and no field is changed.
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(result.getMessage());
            return;
        }
        // 获取保存后的银行卡ID
        Long bankCardId;
        if (existBankCard == null) {
            // A new card takes the first primary key returned, or null if none is returned. An
            // existing card takes its boid field instead.
            bankCardId = result.getSuccessPkIds().isEmpty() ? null : (Long) result.getSuccessPkIds().get(0);
        } else {
            bankCardId = existBankCard.getLong("boid");
        }
        // 收集附件字段中的附件信息
        List<Map<String, Object>> bcAttachments = this.getEntryBcAttachments(rowIndex);
        // 保存银行卡的BID到单据的人员银行卡字段
        if (bankCardId != null) {
            // Setting this field raises propertyChanged, which reloads the row's fields and
            // attachments from the saved card, so the row's own attachments are collected first.
            this.getModel().setValue("modifyperbankcard", bankCardId, rowIndex);
        }
        // 保存银行卡关联的附件
        DynamicObject updatedEntry = this.getEntryRow(rowIndex);
        if (updatedEntry != null && bankCardId != null) {
            Long entryId = updatedEntry.getLong("id");
            // The attachments are written to the card before the card id is persisted on the row.
            // A failure in either keeps the row in edit mode, although the card itself is already
            // saved.
            try {
                BankAccountModifyMobileHelper.updateBankCardAttachment(bankCardId, bcAttachments);
                // 持久化银行卡ID到分录行
                BankAccountModifyMobileHelper.updateEntryModifyBankCard(entryId, bankCardId);
            } catch (Exception event) {
                this.getView().showErrorNotification(ResManager.loadKDString("银行卡已保存，但附件或分录更新失败，请重试", "BankAccountModifyMobilePlugin_1", "swc-hsas-formplugin"));
                return;
            }
        }
        // 切换为只读状态
        this.setEditState(rowIndex, false);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BankAccountModifyMobilePlugin_2", "swc-hsas-formplugin"));
    }

    /**
     * 取消编辑
     */
    private void doCancelEntry(int rowIndex) {
        DynamicObject entry = this.getEntryRow(rowIndex);
        if (entry != null) {
            Long entryId = entry.getLong("id");
            // 从数据库读取银行卡ID，恢复银行卡字段
            Long bankCardId = BankAccountModifyMobileHelper.queryEntryModifyBankCardId(entryId);
            if (bankCardId != null && bankCardId != 0L) {
                // 有银行卡信息，恢复所有字段
                this.fillBankCardInfoById(bankCardId, rowIndex);
            }
        }
        this.setEditState(rowIndex, false);
    }

    /**
     * 修改
     */
    private void doModifyEntry(int rowIndex) {
        // 控制字段可编辑状态
        this.setEditState(rowIndex, true);
        // 显示取消按钮，允许取消修改
        CardEntry cardEntry = this.getView().getControl("entryentity");
        if (cardEntry != null) {
            // setEditState always hides cancel, so it must be shown after that call.
            cardEntry.setChildVisible(true, rowIndex, new String[]{"cancel"});
        }
    }

    /**
     * 填充银行卡信息到卡片
     */
    private void fillBankCardInfo(int rowIndex) {
        DynamicObject entry = this.getEntryRow(rowIndex);
        if (entry == null) {
            return;
        }
        // A null or zero stored id clears the card fields.
        this.fillBankCardInfoById(entry.getLong("modifyperbankcard_id"), rowIndex);
    }

    /**
     * 根据银行卡ID填充银行卡信息到卡片
     */
    private void fillBankCardInfoById(Long bankCardId, int rowIndex) {
        // Attachments are copied only when the card fields loaded. When they were cleared instead,
        // the attachment field is left untouched.
        if (!this.fillBankCardFields(bankCardId, rowIndex)) {
            return;
        }
        this.fillBankCardAttachment(bankCardId, rowIndex);
    }

    /**
     * 填充银行卡字段数据（不涉及附件）
     */
    private boolean fillBankCardFields(Long bankCardId, int rowIndex) {
        if (bankCardId == null || bankCardId == 0L) {
            this.clearBankCardFields(rowIndex);
            return false;
        }
        DynamicObject bankCard = BankAccountModifyMobileHelper.queryBankCardById(bankCardId);
        if (bankCard == null) {
            this.clearBankCardFields(rowIndex);
            return false;
        }
        this.getModel().setValue("bankcardnum", bankCard.getString("bankcardnum"), rowIndex);
        // Bank, relation and purpose are copied as raw objects rather than strings.
        this.getModel().setValue("bankdeposit", bankCard.get("bankdeposit"), rowIndex);
        this.getModel().setValue("username", bankCard.getString("username"), rowIndex);
        this.getModel().setValue("accountrelation", bankCard.get("accountrelation"), rowIndex);
        this.getModel().setValue("cardpurpose", bankCard.get("cardpurpose"), rowIndex);
        this.getModel().setValue("description", bankCard.getString("description"), rowIndex);
        return true;
    }

    /**
     * 填充银行卡附件到附件字段
     */
    private void fillBankCardAttachment(Long bankCardId, int rowIndex) {
        List<Map<String, Object>> sourceAttachments =
                AttachmentServiceHelper.getAttachments("hsbs_perbankcard", bankCardId, "attachmentpanel");
        // With no source attachments, the current attachment field value is kept.
        if (CollectionUtils.isEmpty(sourceAttachments)) {
            return;
        }
        String entityNumber = "hsas_acctmodifybill";
        List<Map<String, Object>> attachmentList = new ArrayList<>(sourceAttachments.size());
        for (int index = 0; index < sourceAttachments.size(); index++) {
            Map<String, Object> source = sourceAttachments.get(index);
            Map<String, Object> attachment = new HashMap<>(16);
            attachment.put("name", source.get("name"));
            attachment.put("size", source.get("size"));
            attachment.put("url", BankAccountModifyMobileHelper.extractFilePath(String.valueOf(source.get("url"))));
            String uid = UUID.randomUUID().toString().replace("-", "");
            // The UUID has 32 hex digits without dashes and is cut to 30. The index is then
            // appended, so the first attachment gets a uid of those 30 digits followed by "-0",
            // which keeps uids distinct within the list.
            uid = uid.length() > 30 ? uid.substring(0, 30) : uid;
            attachment.put("uid", uid + "-" + index);
            attachment.put("status", "success");
            // The entity, key and client values point each copy at this bill's attachment field.
            attachment.put("entityNum", entityNumber);
            attachment.put("attKey", "bcattachment");
            attachment.put("client", "web");
            attachmentList.add(attachment);
        }
        List<DynamicObject> attaList =
                AttachmentFieldServiceHelper.saveAttachments(entityNumber, this.getView().getPageId(), attachmentList);
        if (CollectionUtils.isEmpty(attaList)) {
            return;
        }
        List<Object> attIdList = new ArrayList<>(attaList.size());
        for (DynamicObject attaObj : attaList) {
            attIdList.add(attaObj.getPkValue());
        }
        // The field is given the array of saved attachment keys.
        this.getModel().setValue("bcattachment", attIdList.toArray(new Object[0]), rowIndex);
    }

    /**
     * 清空银行卡字段
     */
    private void clearBankCardFields(int rowIndex) {
        // The attachment field is not cleared here.
        this.getModel().setValue("bankcardnum", null, rowIndex);
        this.getModel().setValue("bankdeposit", null, rowIndex);
        this.getModel().setValue("username", null, rowIndex);
        this.getModel().setValue("accountrelation", null, rowIndex);
        this.getModel().setValue("cardpurpose", null, rowIndex);
        this.getModel().setValue("description", null, rowIndex);
    }

    /**
     * 收集银行卡字段值
     */
    private Map<String, Object> collectBankCardFields(int rowIndex) {
        // The keys match the model field names, and the values are passed through unconverted.
        Map<String, Object> fields = new HashMap<>(16);
        fields.put("bankcardnum", this.getModel().getValue("bankcardnum", rowIndex));
        fields.put("bankdeposit", this.getModel().getValue("bankdeposit", rowIndex));
        fields.put("username", this.getModel().getValue("username", rowIndex));
        fields.put("accountrelation", this.getModel().getValue("accountrelation", rowIndex));
        fields.put("cardpurpose", this.getModel().getValue("cardpurpose", rowIndex));
        fields.put("description", this.getModel().getValue("description", rowIndex));
        return fields;
    }

    /**
     * 获取指定行的分录数据
     */
    private DynamicObject getEntryRow(int rowIndex) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        // An index of -1 or past the end gives null, and callers then stop.
        if (entries == null || rowIndex < 0 || rowIndex >= entries.size()) {
            return null;
        }
        return entries.get(rowIndex);
    }

    /**
     * 获取当前卡片行号
     */
    private int getCardEntryCurrentRowIndex() {
        // Gives -1 when no row is current, which getEntryRow turns into null.
        return this.getModel().getEntryCurrentRowIndex("entryentity");
    }

    /**
     * 获取分录行中的银行卡附件信息
     */
    private List<Map<String, Object>> getEntryBcAttachments(int rowIndex) {
        Object value = this.getModel().getValue("bcattachment", rowIndex);
        if (value == null) {
            return Collections.emptyList();
        }
        // Only a collection value is read; any other type gives an empty list.
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection attCol = (DynamicObjectCollection) value;
            if (attCol.isEmpty()) {
                return Collections.emptyList();
            }
            List<Long> attIds = new ArrayList<>(attCol.size());
            for (DynamicObject att : attCol) {
                DynamicObject basedata = att.getDynamicObject("fbasedataid");
                // Rows without a referenced attachment are skipped, so the id list can be shorter
                // than the collection.
                if (basedata != null) {
                    attIds.add(basedata.getLong("id"));
                }
            }
            return BankAccountModifyMobileHelper.queryAttachmentsByIds(attIds);
        }
        return Collections.emptyList();
    }
}
