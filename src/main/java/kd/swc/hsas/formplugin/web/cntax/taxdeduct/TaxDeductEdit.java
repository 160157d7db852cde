/*
 * Edits one tax deduction record: the page always opens read-only and allows the modify operation
 * only when the record is not marked as used. Entry amounts are shown in the text field valueview,
 * rounded to the CNY currency precision when loaded, and any edit is checked as numeric text
 * before being copied into value. The usedetail field acts as a hyperlink that opens, in a modal
 * list, the usage records that point at this record.
 */
package kd.swc.hsas.formplugin.web.cntax.taxdeduct;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cntax.taxdeduct.TaxDeductHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 个税扣除数据编辑页面插件
 *
 */
public class TaxDeductEdit extends SWCDataBaseEdit implements HyperLinkClickListener {

    /**
     * 判断数值正则表达式
     */
    private static final String NUMBER_REGEX = "^[+-]?(\\d+\\.?\\d*|\\.\\d+)$";
    /**
     * Accepts an optional sign followed either by digits with an optional decimal part or by a
     * leading-point decimal: "-12.5", "3." and ".5" match, while "1e3", "1,000" and " 5" do not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(NUMBER_REGEX);

    private boolean blankingValueView = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit textEdit = (TextEdit) this.getView().getControl("usedetail");
        // Clicks on the link go to hyperLinkClick.
        textEdit.addHyperClickListener(this);

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        this.getModel().setValue("usedetail", "查看");
        // Filling the link label is not a user edit, so the record is marked clean again; the page
        // then starts in view mode.
        this.getModel().setDataChanged(false);
        this.getView().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        // Rounding runs after load so valueview reflects the stored values.
        setEntryItemValueScale();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if(SWCStringUtils.equals(optKey,"modify")){
            String isused = this.getModel().getDataEntity().getString("isused");
            // A record whose isused is "1" stays read-only; otherwise the page switches to edit so
            // fields accept input.
            if(SWCStringUtils.equals("1", isused)){
                this.getView().showErrorNotification(ResManager.loadKDString("数据已被使用，不允许修改。", "TaxDeductEdit_0", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
            }else{
                this.getView().setStatus(OperationStatus.EDIT);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String optKey = args.getOperateKey();
        // 保存后刷新页面
        if (SWCStringUtils.equalsIgnoreCase(optKey,"save")) {
            // 操作成功后
            if (args.getOperationResult().isSuccess()) {
                // 刷新
                this.getView().invokeOperation("refresh");
                // Only a successful save refreshes and returns to view mode; a failed save leaves
                // the page in edit mode.
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The primary key becomes the Long that the usage records hold in taxdeductid.
        Long id = (Long) ObjectConverter.convert(this.getModel().getDataEntity().getPkValue(), Long.class, false);
        QFilter filter = new QFilter("taxdeductid", "=", id);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_taxdatauserecord");
        showParameter.setFormId("hsas_taxdeductusedetail");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The list opens showing only the rows that reference this record.
        showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(filter), null));
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // 校验输入为数值，并同步到value字段
        if (SWCStringUtils.equals("valueview", fieldKey)) {
            if (blankingValueView) {
                return;
            }
            ChangeData data = args.getChangeSet()[0];
            int index = data.getRowIndex();
            String newValue = (String) data.getNewValue();
            // Empty text passes the check, so clearing valueview also clears value; non-numeric
            // text is blanked, and value is left unchanged by this call.
            if(SWCStringUtils.isNotEmpty(newValue) && !NUMBER_PATTERN.matcher(newValue).matches()){
                blankingValueView = true;
                try {
                    this.getModel().setValue("valueview", null, index);
                } finally {
                    blankingValueView = false;
                }
                this.getView().showTipNotification(ResManager.loadKDString("请输入数值。", "TaxDeductEdit_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // The accepted text is passed on as it was entered.
            this.getModel().setValue("value", data.getNewValue(),index);
        }
    }

    private void setEntryItemValueScale() {
        DynamicObject cnyObj = new TaxDeductHelper().getCNYCurrency();
        DynamicObjectCollection itemEntry = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        if (!SWCListUtils.isEmpty(itemEntry)) {
            for (int i = 0; i < itemEntry.size(); i++) {
                BigDecimal value = itemEntry.get(i).getBigDecimal("value");
                // Each row's rounding mode comes from its salary item's dataround setting.
                Long dataRoundId = itemEntry.get(i).getLong("salaryitem.dataround.id");
                // Rows with no stored value keep an empty valueview.
                if (value != null) {
                    // Example: value 12.345 with amtprecision 2 and a half-up mode gives 12.35; a
                    // half-down mode would give 12.34.
                    BigDecimal tempValue = value.setScale(cnyObj.getInt("amtprecision"), ItemDataUtils.getRoundingMode(dataRoundId));
                    getModel().setValue("valueview", tempValue, i);
                }
            }
        }

    }
}
