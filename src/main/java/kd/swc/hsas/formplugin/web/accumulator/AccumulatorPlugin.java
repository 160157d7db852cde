/*
 * Checks and confirms operations on the accumulator edit form before they run. beforeDoOperation
 * dispatches on the operation key. It cancels the operation when the dimension or member entry
 * rows fail a check, and it replaces default row deletion, disabling and some saves with
 * confirmation dialogs. Each dialog carries a callback id, and confirmCallBack uses it to either
 * delete the selected rows or re-invoke the operation with an OperateOption variable set. That
 * variable lets the second pass skip the dialog, so the flag name must match on both sides. The
 * page cache remembers which save variant opened the save dialog.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import java.text.MessageFormat;
import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsas.common.constants.AccumulatorConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 累加器编辑插件
 */
public final class AccumulatorPlugin extends SWCDataBaseEdit {

    // 删除累加子维度分录
    private static final String DELETE_ACCDIM_ENTRY = "deleteAccDimEntry";
    // 删除累加成员分录
    private static final String DELETE_ACCMEM_ENTRY = "deleteAccMemEntry";
    // 保存确认框回调
    public static final String SAVE_ACC_MEM_ENTRY = "saveAccMemEntry";
    // 保存操作
    private static final String SAVE_OPKEY = "save";
    // 禁用累加器
    private static final String DISABLE_ACC = "disable_acc";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 如果是SaveAndNew，取原始操作标识
        if (operate instanceof SaveAndNew) {
            // For a save-and-new operation the key returned by getOriOperateKey drives the switch
            // below, and it is also the value later stored in the page cache for the save
            // confirmation.
            operateKey = ((SaveAndNew) operate).getOriOperateKey();
        }
        switch (operateKey) {
            case "newentry_accdimension":
                // 新增累加子维度前判断子维度数量
                checkAccDimensonCount(args);
                break;
            case "deleteentry_accdimension":
                // 删除累加子维度提示
                accDimDelEntryConfirm();
                // 取消默认的删除操作
                args.setCancel(true);
                break;
            case "deleteentry_accmember":
                // 删除累加成员提示
                accMumberDelEntryConfirm();
                // 取消默认的删除操作
                args.setCancel(true);
                break;
            case "save":
            case "saveandnew":
                // 保存累加子维度前验证并给予提示
                // 保存累加成员前验证并给予提示
                if (checkAccDimEntry() && checkAccMemEntry()) {
                    // Both checks passing does not guarantee the save runs; this call still
                    // cancels it when the member entry is empty.
                    saveAccumulatorConfirm(operate, args, operateKey);
                } else {
                    // 取消默认保存操作
                    args.setCancel(true);
                }
                break;
            case "submit":
                // 提交累加成员前验证并给予提示
                if (!checkAccDimEntry() || !checkAccMemEntry()) {
                    // 取消默认提交操作
                    args.setCancel(true);
                }
                break;
            case "audit":
                // 审核前校验累加成员分录
                auditAccumulatorConfirm(args);
                break;

            case "disable":
                // Cancels the first disable request and asks for confirmation; the re-invoked
                // disable carries a flag and passes through.
                disableConfirm(operate, args);
                break;
            case "delete":
                // Sets this option variable on the delete operation itself, so it goes only with
                // the current delete request.
                operate.getOption().setVariableValue("ignorerefentityids", "hsas_cumulaterecord");
                break;
            default:
                break;
        }
    }

    /**
     * 验证保存累加成员分录
     *
     * @return 是否通过校验
     */
    private boolean checkAccMemEntry() {
        // 获取累加成员分录，逐行校验成员项目是否为空
        DynamicObjectCollection dynamicObjects = this.getView().getModel().getEntryEntity("accmemberentry");
        // Blank rows are reported one by one rather than stopping at the first, so the flag
        // collects the overall result.
        boolean flag = true;
        if (dynamicObjects.isEmpty()) {
            // An empty member entry passes this check; the empty case is handled separately by the
            // save and audit paths.
            return flag;
        }
        for (int i = 0; i < dynamicObjects.size(); i++) {
            String memItem = dynamicObjects.get(i).getString("accmemberitem");
            if (SWCStringUtils.isEmpty(memItem)) {
                // The row number is the zero-based index plus one, so a blank name in the first
                // row is reported as row 1.
                String msg = MessageFormat.format(ResManager.loadKDString("第{0}行，累加成员项目名称不能为空。",
                    "AccumulatorPlugin_5", "swc-hsas-formplugin",
                    new Object[] {}), i + 1);
                getView().showTipNotification(msg);
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 验证保存累加子维度分录
     *
     * @return 是否通过校验
     */
    private boolean checkAccDimEntry() {
        // 获取累加子维度分录，逐行校验子维度项目是否为空
        DynamicObjectCollection accdimitementry = this.getView().getModel().getEntryEntity("accdimitementry");
        boolean flag = true;
        // An empty dimension entry is valid here, since dimensions are optional for this check.
        if (accdimitementry.isEmpty()) {
            return flag;
        }
        for (int i = 0; i < accdimitementry.size(); i++) {
            String dimItem = accdimitementry.get(i).getString("dimitem");
            // There is no break, so with rows 2 and 4 blank, two separate notifications appear and
            // the method returns false.
            if (SWCStringUtils.isEmpty(dimItem)) {
                getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("第{0}行，累加子维度项目名称不能为空。",
                    "AccumulatorPlugin_6", "swc-hsas-formplugin",
                    new Object[] {}), i + 1));
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 审核前校验累加成员分录不能为空
     *
     * @param args args
     */
    private void auditAccumulatorConfirm(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("accmemberentry");
        // Audit is blocked with no confirmation option whenever the member entry has no more rows
        // than ACCMEMCOUNT_0.
        if ((accMemberEntry.size() <= AccumulatorConstants.ACCMEMCOUNT_0)) {
            getView().showTipNotification(ResManager.loadKDString("非暂存状态下，累加成员分录不能为空。",
                "AccumulatorPlugin_4", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 禁用确认框
     *
     * @param operate 当前操作对象
     * @param args    BeforeDoOperationEventArgs
     */
    private void disableConfirm(final FormOperate operate, BeforeDoOperationEventArgs args) {
        RefObject<String> afterConfirm = new RefObject<>();
        // Only the presence of the variable matters, not its value. The first request lacks it and
        // is cancelled, and the confirmed re-invocation from confirmCallBack sets it, so the
        // dialog appears once per disable.
        if (!operate.getOption().tryGetVariableValue(DISABLE_ACC, afterConfirm)) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("禁用后，将导致累加器不可用。是否继续？",
                "AccumulatorPlugin_3", "swc-hsas-formplugin",
                new Object[] {});
            getView().showConfirm(MessageFormat.format(msg, 1), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DISABLE_ACC));
        }
    }

    /**
     * Acts only on the first pass, with no SAVE_ACC_MEM_ENTRY variable, and only when the member
     * entry is empty. In that case the save is always cancelled. A status other than "A" gets a
     * tip. Status "A" without audit configuration gets a different tip. Status "A" with audit
     * configuration gets a confirmation that can restart the save.
     */
    private void saveAccumulatorConfirm(final FormOperate operate, BeforeDoOperationEventArgs args, String operateKey) {
        RefObject<String> afterConfirm = new RefObject<>();
        if (!operate.getOption().tryGetVariableValue(SAVE_ACC_MEM_ENTRY, afterConfirm)) {
            DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("accmemberentry");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String status = dataEntity.getString("status");
            if ((accMemberEntry.size() <= AccumulatorConstants.ACCMEMCOUNT_0)) {
                args.setCancel(true);
                // Any status other than "A" stops here with the same message the audit check uses,
                // and no dialog is offered.
                if (!SWCStringUtils.equals("A", status)) {
                    getView().showTipNotification(ResManager.loadKDString("非暂存状态下，累加成员分录不能为空。",
                        "AccumulatorPlugin_4", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                // Whether an empty member entry may be saved depends on the audit setting read for
                // hsas_accumulator; when audit is off, the save is refused outright.
                boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_accumulator");
                if (!needAudit) {
                    getView().showTipNotification(ResManager.loadKDString("累加成员分录不能为空。",
                        "AccumulatorPlugin_7", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // Stored so the callback can re-run the same save variant; the callback removes it
                // after reading.
                getPageCache().put("_saveOperateKey", operateKey);
                String msg = ResManager.loadKDString("您未维护累加成员。是否继续？",
                    "AccumulatorPlugin_2", "swc-hsas-formplugin", new Object[0]);
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SAVE_ACC_MEM_ENTRY));
            }
        }
    }

    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // The callback ids match the listeners created in the confirm methods. Any result other
        // than Yes closes the dialog with no further action.
        switch (callBackId) {
            case DELETE_ACCDIM_ENTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    // 选择数据行
                    EntryGrid entryGrid = this.getControl("accdimitementry");
                    // The selection is read again when the dialog closes, so rows selected or
                    // deselected in the meantime are the ones deleted.
                    int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
                    // 删除分录数据行
                    this.getModel().deleteEntryRows("accdimitementry", selectedRows);
                }
                break;
            case DELETE_ACCMEM_ENTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    // 选择数据行
                    EntryGrid entryGrid = this.getControl("accmemberentry");
                    int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
                    // 删除分录数据行
                    this.getModel().deleteEntryRows("accmemberentry", selectedRows);
                }
                break;
            case SAVE_ACC_MEM_ENTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    DynamicObject obj = this.getModel().getDataEntity();
                    String status = obj.getString("status");
                    OperateOption operateOption = OperateOption.create();
                    // This variable makes saveAccumulatorConfirm skip its checks on the re-invoked
                    // save, so the empty member entry is saved this time.
                    operateOption.setVariableValue(SAVE_ACC_MEM_ENTRY, "true");
                    operateOption.setVariableValue("status", status);
                    // Removing the key right after reading keeps an old value from affecting a
                    // later confirmation. A missing key falls through to a plain save.
                    String saveOpKey = getPageCache().get("_saveOperateKey");
                    getPageCache().remove("_saveOperateKey");
                    if (SWCStringUtils.equals("saveandnew", saveOpKey)) {
                        this.getView().invokeOperation("saveandnew", operateOption);
                    } else {
                        this.getView().invokeOperation(SAVE_OPKEY, operateOption);
                    }
                }
                break;
            case DISABLE_ACC:
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    // The flag lets disableConfirm allow this second disable request without
                    // showing the dialog again.
                    operateOption.setVariableValue(DISABLE_ACC, "true");
                    this.getView().invokeOperation("disable", operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除累加成员确认提示
     */
    private void accMumberDelEntryConfirm() {
        // 选择数据行
        EntryGrid entryGrid = this.getControl("accmemberentry");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        // 确定框
        if (selectedRows.length > 0) {
            // The selected count fills %s; for example, 3 selected rows give "你已选择3条记录…".
            // Locale.ROOT keeps number formatting independent of the server locale.
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("你已选择%s条记录，删除后无法恢复，是否继续？",
                "AccumulatorPlugin_1", "swc-hsas-formplugin", new Object[] {}), selectedRows.length);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_ACCMEM_ENTRY));
        }
    }

    /**
     * 删除累加子维度确认提示
     */
    private void accDimDelEntryConfirm() {
        // 选择数据行
        EntryGrid entryGrid = this.getControl("accdimitementry");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        // 确定框
        if (selectedRows.length > 0) {
            // This builds the same message as the member entry version, but its listener id routes
            // the callback to the dimension grid.
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("你已选择%s条记录，删除后无法恢复，是否继续？",
                "AccumulatorPlugin_1", "swc-hsas-formplugin", new Object[] {}), selectedRows.length);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_ACCDIM_ENTRY));
        }
    }

    /**
     * 新增累加子维度前判断子维度数量
     *
     * @param args args
     */
    private void checkAccDimensonCount(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("accdimitementry");
        // Adding a row is blocked once the entry already holds ACCDIMCOUNT_5 rows or more. The
        // message text states the limit as 5.
        if (collection.size() >= AccumulatorConstants.ACCDIMCOUNT_5) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("已有5个累加维度，不允许再添加新累加维度。",
                "AccumulatorPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }
    }
}
