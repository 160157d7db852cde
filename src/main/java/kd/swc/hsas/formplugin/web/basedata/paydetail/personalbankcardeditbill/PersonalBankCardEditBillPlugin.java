/*
 * Shows an employee self-service bank card change bill read-only, with a two-row before/after
 * display entry. The tab title is set from the bill number before binding. After binding, the view
 * is switched to view status and entryentityshow is rebuilt from the first row of entryentity. Any
 * failure message is then shown.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.personalbankcardeditbill;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * description:个人银行卡维护 员工自助变更单动态表单
 */
public final class PersonalBankCardEditBillPlugin extends SWCDataBaseEdit{

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        UpdateTabNameHelper.updateTabName(this.getView(),"billno");
    }
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        //重置操作状态为查看态
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        this.setEntryData();
        // 如果有失败信息
        final String failMsg = (String)this.getModel().getValue("failmsg");
        if (SWCStringUtils.isNotEmpty(failMsg)) {
            this.getView().showErrorNotification(failMsg);
        }
    }

    /**
     * description 处理分录数据，先处理没有值的情况
     */
    private void setEntryData() {
        final DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // With no entry row, no display rows are created here.
        if (CollectionUtils.isEmpty(entry)) {
            return;
        }
        final DynamicObject obj = entry.get(0);
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        final TableValueSetter setter = new TableValueSetter();
        model.beginInit();
        // The field order here fixes the column order of both addRow arrays below, seven values
        // each, and the two must stay aligned.
        setter.addField("changetype");
        setter.addField("bankaccount");
        setter.addField("bank");
        setter.addField("receivername");
        setter.addField("reltype");
        setter.addField("cardpurposemul");
        setter.addField("desc");
        // 变更前
        setter.addRow(new Object[] {"0",
                obj.getString("perbankcard.bankcardnum"),obj.getLong("perbankcard.bankdeposit.id"),obj.getString("perbankcard.username"),
                obj.getLong("perbankcard.accountrelation.id"),obj.getDynamicObjectCollection("perbankcard.cardpurpose"),obj.getString("perbankcard.description")});

        // 变更后
        setter.addRow(new Object[] {"1",
                obj.getString("modifybankaccount"),obj.getLong("modifybank.id"),obj.getString("modifyreceivername"),
                obj.getLong("modifyreltype.id"),obj.getDynamicObjectCollection("modifycardpurposemul"),obj.getString("description")});

        // Both rows are created in one batch inside beginInit/endInit. Row 0, with changetype 0,
        // holds the referenced bank card's current values. Row 1, with changetype 1, holds the
        // modify fields and the description of the same entry row.
        model.batchCreateNewEntryRow("entryentityshow", setter);
        model.endInit();
        this.getView().updateView("entryentityshow");
        // Clears the dirty flag so the generated display rows are not counted as user changes.
        this.getModel().setDataChanged(false);
    }

}
