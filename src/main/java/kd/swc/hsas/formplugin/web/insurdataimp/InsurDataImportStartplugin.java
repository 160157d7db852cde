/*
 * Guards the save-and-import operation of the social insurance data import form, on top of the
 * generic business import start plugin. Before the operation runs, it cancels it unless a file and
 * sheet are chosen and a header mapping control can be loaded, and it checks for repeated headers.
 * After a successful operation, it hides the success message. It then checks that every required
 * withholding field is either mapped from an import column or filled on the form. Any gap stops
 * the parent's after-operation handling.
 */
package kd.swc.hsas.formplugin.web.insurdataimp;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.insurdataimp.InsurDataImportHelper;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingControl;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingHelper;
import kd.swc.hsbp.formplugin.web.customimport.BizDataImportStartPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 社保数据导入编辑页，继承自通用导入插件
 */
public class InsurDataImportStartplugin extends BizDataImportStartPlugin {

    private static final String MODULE_FORMPLUGIN = "swc-hsas-formplugin";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent's checks run first, so its cancellations and messages come before the ones
        // added here.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the save-and-import operation gets these extra checks; every other operation key
        // goes only through the parent.
        if ("donothing_save_and_import".equals(operateKey)) {
            if (!isFileAndSheetReady()) {
                // 校验文件和sheet
                this.getView().showErrorNotification(ResManager.loadKDString("请上传文件并指定sheet页。", "CustomImportStartPlugin_2", "swc-hsbp-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }

            // A null control means no header mapping is available, and the import cannot continue
            // without one.
            HeadDynMappingControl control = HeadDynMappingHelper.loadHeadDynMappingControl(this.getView());
            if (control == null) {
                args.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择模板并填写代扣信息。", "InsurDataImportStartplugin_0",
                                MODULE_FORMPLUGIN, new Object[0]));
                return;
            }

            // 校验重复表头
            String repeatTip = HeadDynMappingHelper.validateRepeatHead(control);
            // A non-empty result from validateRepeatHead means the mapping contains repeated
            // headers; it is shown as a tip notification.
            if (!StringUtils.isEmpty(repeatTip)) {
                this.getView().showTipNotification(repeatTip);
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A failed result returns before super.afterDoOperation, so the parent's after-operation
        // handling never runs for failed operations. A null result falls through to the parent.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "donothing_save_and_import":
                if (operationResult != null && operationResult.isSuccess()) {
                    // 抑制成功后的消息
                    operationResult.setShowMessage(false);
                    // 校验必录字段
                    String withholdMsg = validateWithholdMustFields();
                    if (StringUtils.isNotEmpty(withholdMsg)) {
                        // Returning here skips super.afterDoOperation, so the parent's post-save
                        // handling does not run while a required withholding field is blank.
                        this.getView().showErrorNotification(withholdMsg);
                        return;
                    }
                }
                break;
            default:
                break;
        }

        super.afterDoOperation(args);
    }

    /**
     * 校验代扣信息
     *
     * @return java.lang.String
     */
    protected String validateWithholdMustFields() {
        HeadDynMappingControl control = HeadDynMappingHelper.loadHeadDynMappingControl(this.getView());
        // Fields already mapped to import columns take their values from the file and are exempt
        // from the form check. With no control, the set is empty and every required field is
        // checked on the form.
        Set<String> hasMappedImpFields = control == null ? Sets.newHashSetWithExpectedSize(0) : control.getHasMappedImpFields();

        List<String> withholdFields = InsurDataImportHelper.getWithholdMustFields();
        // A null or empty list of required fields means nothing to check, and null signals no
        // error to the caller.
        if (withholdFields == null || withholdFields.isEmpty()) {
            return null;
        }

        DynamicObject dy = this.getModel().getDataEntity();
        List<String> emptyFieldNames = new ArrayList<>();
        for (String fieldKey : withholdFields) {
            if (hasMappedImpFields.contains(fieldKey)) {
                continue;
            }

            // Required fields without a control on this form are skipped rather than reported.
            FieldEdit fieldEdit = (FieldEdit) this.getControl(fieldKey);
            if (fieldEdit == null) {
                continue;
            }

            String value = dy.getString(fieldKey);
            // Only empty strings count as missing. The label added is the field's display name in
            // the current locale.
            if (StringUtils.isEmpty(value)) {
                emptyFieldNames.add(fieldEdit.getProperty().getDisplayName().getLocaleValue());
            }
        }

        if (emptyFieldNames.isEmpty()) {
            return null;
        }

        // For example, if two fields with display names A and B are blank, the message argument
        // becomes "A、B".
        String joinedNames = StringUtils.join(emptyFieldNames, "、");
        return ResManager.loadKDString("请填写\"{0}\"。", "CustomImportStartPlugin_3", "swc-hsbp-formplugin",
                new Object[]{joinedNames});
    }
}
