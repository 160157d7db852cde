/*
 * Fills a two-row comparison entry that shows bank account data before and after a change, taken
 * from the opener's custom parameters. afterCreateNewData goes on only when the parameters hold
 * exactly the keys first and last. Each value is a JSON object string whose keys become the column
 * values of one row. The rows are then created in one batch inside beginInit/endInit, and the
 * comparison view is refreshed.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.modifybankaccount;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.swc.hsas.business.modifybankaccount.view.SetCommonViewProperties;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 变更前、变更后银行账号信息对比视图列表插件
 */
public final class SWCCompareBankAccountInfoListPlugin extends SWCDataBaseList implements SetCommonViewProperties {

    @Override
    public void afterCreateNewData(final EventObject e) {
        final Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // Any extra, missing or differently named parameter leaves the entry without rows.
        if (customParam.size() != 2 || !customParam.containsKey("first")
            || !customParam.containsKey("last")) {
            return;
        }
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        this.initBankAccountEntity(customParam);
        model.endInit();
        this.getView().updateView("hsas_bankacctinfocompare");
    }

    /**
     * 初始化银行账号信息对比分录
     *
     * @param customParam 变更前、变更后的银行账号信息
     */
    private void initBankAccountEntity(final Map<String, Object> customParam) {
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        final TableValueSetter vs = new TableValueSetter();
        // 变更前、变更后字符串
        for (final Map.Entry<String, Object> entity : customParam.entrySet()) {
            final String jsonStr = (String) entity.getValue();
            final JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            // first maps to row 0; the other key, which the guard above forces to be last, maps to
            // row 1.
            final int rowIndex = "first".equals(entity.getKey()) ? 0 : 1;
            // Every JSON key is written as a column of this row; for example, {"bankcardnum":"x"}
            // under last sets bankcardnum at row 1.
            jsonObject.forEach((key, val) -> vs.set(key, val, rowIndex));
            if (rowIndex == 1) {
                // 变更后
                final String tipMsg = ResManager.loadKDString("变更后", "SWCCompareBankAccountInfoListPlugin_0",
                    "swc-hsas-formplugin", new Object[0]);
                // Set after the JSON values, so this label replaces any modifytime carried in the
                // JSON.
                vs.set("modifytime", tipMsg, rowIndex);
                // setCurrIndexValColor is applied to row 1 only.
                this.setCurrIndexValColor(this.getView(), rowIndex);
            } else {
                // 变更前
                final String tipMsg = ResManager.loadKDString("变更前", "SWCCompareBankAccountInfoListPlugin_1",
                    "swc-hsas-formplugin", new Object[0]);
                vs.set("modifytime", tipMsg, rowIndex);
            }
        }
        // 处理数据
        model.batchCreateNewEntryRow("entryentity", vs);
    }
}
