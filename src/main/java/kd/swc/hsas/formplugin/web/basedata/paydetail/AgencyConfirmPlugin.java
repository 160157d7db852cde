/*
 * Shows a confirmation dialog with two split options (by payroll group and by currency).
 * beforeBindData restores both choices from a per-user setting, and the OK button saves them back
 * and returns them to the parent form. The setting key agencyConfirmKey is written as JSON by
 * click and read by beforeBindData, so both methods must use the same field names.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.common.util.HRXKUtils;
import kd.swc.hsbp.common.enums.CashIntergrationNewEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 代理确认表单插件
 */
public final class AgencyConfirmPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnyes";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // MapUtils.getLong yields null when the parameter is absent, so the SKY comparison below
        // is then simply false.
        Long cashInterGrationId =
                MapUtils.getLong(this.getView().getFormShowParameter().getCustomParams(), "cashInterGrationId");
        // SKY 资金集成且非星空环境时不显示币种拆分
        if (CashIntergrationNewEnum.SKY.getId().equals(cashInterGrationId) && !HRXKUtils.isXKEnvironment()) {
            this.getView().setVisible(Boolean.FALSE, "issplitcur");
            // Returning here also skips restoring the saved choices, so the fields keep their form
            // defaults in this case.
            return;
        }

        String str = UserConfigServiceHelper.getSetting(
                RequestContext.get().getCurrUserId(), "agencyConfirmKey");
        // With no saved setting for this user, the form defaults stay as they are.
        if (SWCStringUtils.isEmpty(str)) {
            return;
        }

        // The stored JSON has the shape
        // {"result":true,"issplitpayrollgrp":false,"issplitcur":true}; the result key is ignored
        // here.
        Map<String, Boolean> confirmKey = (Map) JSON.parseObject(str, Map.class);
        this.getModel().setValue("issplitpayrollgrp", confirmKey.get("issplitpayrollgrp"));
        this.getModel().setValue("issplitcur", confirmKey.get("issplitcur"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // The same map is both returned to the parent and stored as the user's setting, so
                // the next opening restores these two choices.
                Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
                returnData.put("result", Boolean.TRUE);
                returnData.put("issplitpayrollgrp", dataEntity.getBoolean("issplitpayrollgrp"));
                returnData.put("issplitcur", dataEntity.getBoolean("issplitcur"));

                // The setting is saved before the dialog closes, so the next opening sees this
                // choice.
                UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
                        "agencyConfirmKey", JSON.toJSONString(returnData));
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;

            default:
                break;
        }
    }

}
