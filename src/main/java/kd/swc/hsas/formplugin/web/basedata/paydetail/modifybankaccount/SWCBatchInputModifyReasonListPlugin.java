/*
 * Checks a batch-entry dialog and hands the chosen values back to the page that opened it.
 * Clicking btnok collects three values from the data entity and skips any that are empty: the
 * modify reason id, the modify way text and the auditor id. If any value was found, the map is
 * tagged with status B, returned to the parent, and the dialog closes. Otherwise a three-second
 * tip asks for at least one value.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.modifybankaccount;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.swc.hsas.business.modifybankaccount.view.SetCommonViewProperties;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 打开批量录入变更原因页面，选择变更原因和变更信息字段后，操作返回
 *
 */
public final class SWCBatchInputModifyReasonListPlugin extends SWCDataBaseList implements SetCommonViewProperties {
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the btnok event.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String clkKey = control.getKey();
        if ("btnok".equals(clkKey)) {
            this.checkModelValueValidAndReturnData();
        }
    }

    /**
     * 检验model字段有效性，并判断是否允许返回data
     */
    private void checkModelValueValidAndReturnData() {
        final Map<String, Object> returnData = this.initReturnDataMap();
        // 至少填写一项即允许返回页面
        if (returnData.size() > 0) {
            // status is added only after the size check, so it never counts as a filled field; for
            // example, only auditor id 100 set gives {auditor=100, status=B}.
            returnData.put("status", "B");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else {
            // “请至少填写一项。”
            final String tipMsg = ResManager.loadKDString("请至少填写一项。", "SWCBatchInputModifyReasonListPlugin_0",
                "swc-hsas-formplugin", new Object[0]);
            this.getView().showTipNotification(tipMsg, 3000);
        }
    }

    /**
     * 初始化返回数据
     */
    private Map<String, Object> initReturnDataMap() {
        // key：field key，value：value
        final Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(8);
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        this.setReturnData(returnData, dataEntity, "acctmodifyreason");
        // acctmodifyway is read as plain text, not as an id; null and empty strings are both
        // skipped.
        Optional.ofNullable(dataEntity.getString("acctmodifyway")).filter(SWCStringUtils::isNotEmpty)
            .ifPresent(modifyWay -> returnData.put("acctmodifyway", modifyWay));
        this.setReturnData(returnData, dataEntity, "auditor");
        return returnData;
    }

    /**
     * 设置返回数据
     */
    private void setReturnData(final Map<String, Object> returnData, final DynamicObject dataEntity,
            final String fieldKey) {
        // Reads the referenced record's id through the fieldKey.id path; only a non-null id is
        // stored, under the bare field key.
        Optional.ofNullable(dataEntity.get(fieldKey + ".id"))
            .ifPresent(primaryKeyId -> returnData.put(fieldKey, primaryKeyId));
    }

}
