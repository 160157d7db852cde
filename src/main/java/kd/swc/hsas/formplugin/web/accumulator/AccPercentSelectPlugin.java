/*
 * Runs a small dialog that collects the percentage setting for one accumulator row and hands it
 * back to the form that opened it. The caller passes accPercentType and rowIndex as custom
 * parameters. beforeBindData shows either the fixparam combo (type "3") or the percentfixval field
 * (any other type). Clicking btnok validates the entry and stores a map of strings as return data,
 * and beforeClosed forwards that map to the parent when the dialog closes.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 百分比累加器适用范围选项
 *
 */
public class AccPercentSelectPlugin extends AbstractFormPlugin {
    private static final String BTN_OK  = "btnok";
    @Override
    public void registerListener(EventObject eventObject) {
        // Only the OK button is listened to, and only its handler sets return data.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 类型为3时显示参数，否则显示固定值
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String accPercentType = (String) parameter.getCustomParam("accPercentType");
        // Any type other than "3", including a missing parameter, shows the fixed value field
        // instead.
        if ("3".equals(accPercentType)) {
            this.getView().setVisible(Boolean.TRUE, "fixparam");
            this.getView().setVisible(Boolean.FALSE, "percentfixval");
        } else {
            this.getView().setVisible(Boolean.TRUE, "percentfixval");
            this.getView().setVisible(Boolean.FALSE, "fixparam");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        Map<String, String> returnData = new HashMap<>(16);
        // 确定
        if (!BTN_OK.equals(clkKey)) {
            return;
        }
        // 校验
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String accPercentType = (String) parameter.getCustomParam("accPercentType");
        Integer rowIndex = (Integer) parameter.getCustomParam("rowIndex");

        DynamicObject data = this.getModel().getDataEntity();
        String fixParam = data.getString("fixparam");
        BigDecimal percentFixVal = data.getBigDecimal("percentfixval");
        // Validation depends on the type: "3" requires a parameter, "1" requires a fixed value,
        // and any other type passes without either check.
        if ("3".equals(accPercentType) && SWCStringUtils.isEmpty(fixParam)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写累加百分比参数。", "AccPercentSelectPlugin_0", "swc-hsas-formplugin"));
            return;
        }

        if ("1".equals(accPercentType) && percentFixVal == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写累加百分比固定值。", "AccPercentSelectPlugin_1", "swc-hsas-formplugin"));
            return;
        }

        returnData.put("accPercentType",accPercentType);
        // rowIndex is sent back as text, so the whole return value stays a Map of strings.
        returnData.put("rowIndex", String.valueOf(rowIndex));

        // 返回参数及其下拉显示名称
        if (SWCStringUtils.isNotEmpty(fixParam)) {
            returnData.put("fixParam", fixParam);
            MainEntityType mainType = this.getModel().getDataEntityType();
            ComboProp comboProp = (ComboProp) mainType.getProperties().get("fixparam");
            List<ValueMapItem>  fixParamList = comboProp.getComboItems();
            // The combo items become a map from stored value to display name in the current
            // locale, so fixParamName is the label shown for the selected value.
            Map<String,String> fixParamMap = fixParamList.stream()
                    .collect(Collectors.toMap(obj -> obj.getValue(),obj -> obj.getName().getLocaleValue()));
            returnData.put("fixParamName", fixParamMap.get(fixParam));
        }

        if (percentFixVal != null) {
            // toPlainString avoids exponent notation, so a value of 1E+1 is sent as 10.
            returnData.put("percentFixVal", percentFixVal.toPlainString());
        }
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            // Only non-null return data is forwarded, so the parent receives nothing when the
            // dialog closes without a successful OK.
            this.getView().returnDataToParent(returnData);
        }
    }
}
