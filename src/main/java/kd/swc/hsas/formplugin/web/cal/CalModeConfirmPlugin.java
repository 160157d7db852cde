/*
 * Tunes the calculation-mode confirmation form after binding, using the first valid payroll task
 * from the inherited context. It sets to "0" and hides each state count field whose count is zero.
 * It hides the proration and tax withholding options according to the task's flags and the tax
 * direct-connection status. It also disables the result-check controls when the form was opened
 * with taskType "1". Visibility is only ever switched off here, so the later checks can hide what
 * earlier ones left visible.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.formplugin.web.guide.CalCalPersonFormPlugin;
import kd.swc.hsbp.business.taxservice.TaxDirectServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 确认计算方式页面插件
 *
 */
public final class CalModeConfirmPlugin extends CalCalPersonFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();

        // Only the first valid task is read, so the context must hold at least one.
        CalPayRollTask task = (CalPayRollTask) calPayRollTaskContext.getValidDatas().get(0);

        // 设置状态数量的隐藏
        Map<String, String> operationParam = task.getOperationParam();
        // Counts arrive as strings in the operation parameters; Integer.valueOf throws
        // NumberFormatException if a key is absent or not numeric.
        Integer unCalCount = Integer.valueOf(operationParam.get("uncalstate"));
        Integer partialCaledCount = Integer.valueOf(operationParam.get("partialcaledstate"));
        Integer errorCount = Integer.valueOf(operationParam.get("errorstate"));
        Integer caledCount = Integer.valueOf(operationParam.get("caledstate"));
        // Field names collect as a comma-separated list so they can be hidden in one call. For
        // example, zero uncal and zero caled counts give "uncalstate,caledstate,", which is
        // trimmed and split into two keys.
        StringBuilder fields = new StringBuilder();
        if (unCalCount == 0) {
            fields.append("uncalstate").append(',');
            this.getModel().setValue("uncalstate", "0");
        }
        if (partialCaledCount == 0) {
            fields.append("partialcaledstate").append(',');
            this.getModel().setValue("partialcaledstate", "0");
        }
        if (errorCount == 0) {
            fields.append("errorstate").append(',');
            this.getModel().setValue("errorstate", "0");
        }
        if (caledCount == 0) {
            fields.append("caledstate").append(',');
            this.getModel().setValue("caledstate", "0");
        }
        // The length check keeps substring(0, -1) from running on an empty builder.
        if (fields.length() > 0) {
            String[] fieldArray = fields.substring(0, fields.length() - 1).split(",");
            this.getView().setVisible(Boolean.FALSE, fieldArray);
        }
        // 不处理分摊时隐藏分摊选项
        if (SWCStringUtils.equals("0", task.getHandleProration())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"prorationevent"});
        }
        // 启用个税扣缴才显示缴纳个税
        if (!SWCStringUtils.equals("2", task.getOpenTaxCal())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"taxwithhold"});
        }
        // 启用个税直连且算税方式为"2"时隐藏分摊选项和缴纳个税
        if (TaxDirectServiceHelper.getTaxDirectEnableStatus() && "2".equals(task.getTrdTaxCalMethod())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"prorationevent", "taxwithhold"});
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String taskType = (String) parameter.getCustomParam("taskType");
        // With taskType "1", the result-check controls stay visible but are disabled.
        if (SWCStringUtils.equals("1", taskType)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"resultcheck", "labelap2", "labelap21"});
        }
    }
}
