/*
 * Shows a confirmation grid of pay settings generated from a pay rule. beforeBindData parses the
 * "data" custom parameter, a JSON array of PaySettingDTO, and fills entryentity with the eight
 * base fields plus any extension columns. On the "donothing_ok" operation, beforeDoOperation
 * returns isOk, the same data string and payRuleId to the parent view. afterDoOperation then
 * closes the page, so the returned data is set before the view closes.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.dto.PaySettingDTO;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Description: 根据发薪规则，组装发薪规则数据
 *
 */
public final class SalaryPaySettingByPayRuleConfirmEdit extends SWCDataBaseEdit {
    private Log log = LogFactory.getLog(SalaryPaySettingByPayRuleConfirmEdit.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取页面参数中构建好的数据
        FormShowParameter paySettingShowParameter = this.getView().getFormShowParameter();
        List<PaySettingDTO> dataList = JSON.parseArray((String) paySettingShowParameter.getCustomParam("data"), PaySettingDTO.class);
        // 生成表格数据
        createTableData(dataList);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 操作回调
        Map<String, Object> returnData = new HashMap<>(16);
        switch (operateKey) {
            case "donothing_ok":
                returnData.put("isOk", Boolean.TRUE);
                // The parent receives the JSON string this page was opened with, not values read
                // back from the grid.
                returnData.put("data", this.getView().getFormShowParameter().getCustomParam("data"));
                returnData.put("payRuleId", this.getView().getFormShowParameter().getCustomParam("payRuleId"));
                this.getView().returnDataToParent(returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_ok":
                this.getView().invokeOperation("close");
                break;
            default:
        }
    }

    /**
     * Column order drives everything here: createTableSetter fixes the eight base columns,
     * addExtFieldColumns appends the extension columns, and each row must add its values in
     * exactly that order.
     */
    private void createTableData(List<PaySettingDTO> dataList) {
        TableValueSetter vs = new TableValueSetter();
        // 基本的数据库映射字段
        createTableSetter(vs);
        // 扩展字段
        Map<String, Object> sampleExtFields = (!dataList.isEmpty() && dataList.get(0).getExtFields() != null)
                ? dataList.get(0).getExtFields() : Collections.emptyMap();
        List<String> extFieldNames = new ArrayList<>(sampleExtFields.keySet());
        // 处理扩展字段
        DynamicObjectType entryType = PaySalarySettingHelper.getEntryDynamicObjectType(
            this.getView().getEntityId(), "entryentity");
        PaySalarySettingHelper.addExtFieldColumns(vs, extFieldNames, entryType);
        // 组装数据
        for (PaySettingDTO data : dataList) {
            List<Object> rowValues = new ArrayList<>();
            // 薪酬项目
            rowValues.add(PaySalarySettingHelper.getSalaryItem(data.getSalaryName()));
            // 币别
            rowValues.add(data.getPayCurrencyId());
            // 支付方式
            rowValues.add(data.getPaymentWay());
            // 支付比例
            rowValues.add(data.getPayScale());
            // 支付金额
            rowValues.add(data.getPayAmount());
            // 付款单位
            rowValues.add(data.getPaySubjectId());
            // 支付类型
            rowValues.add(data.getPayType());
            // 个人银行卡
            rowValues.add(data.getPerBankCardId());
            // 扩展字段
            PaySalarySettingHelper.addExtFieldRowValues(rowValues, data.getExtFields(), extFieldNames, entryType);
            // rowValues holds the eight base values followed by one value per name in
            // extFieldNames, matching the fields added to vs.
            vs.addRow(rowValues.toArray());
        }
        // 添加行
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All rows are created in one batch between beginInit and endInit. updateView then redraws
        // the entry so the new rows appear.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }
    /**
     * The order of these fields sets the column positions that each row in createTableData must
     * follow.
     */
    private void createTableSetter(TableValueSetter setter) {
        setter.addField("salaryitem");
        setter.addField("currency");
        setter.addField("paymentway");
        setter.addField("payrate");
        setter.addField("payamount");
        setter.addField("paysubject");
        setter.addField("paytype");
        setter.addField("perbankcard");
    }
}
