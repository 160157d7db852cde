/*
 * Drives the form for entering a new version of an item group setting. The "type" field decides
 * whether the "itemgrp" base-data field is shown and required. The "bsed" effective date clears a
 * chosen group that takes effect later than it, and it also limits which groups the F7 lookup
 * offers. changeItemGroupType runs before data binding and again on every type change, so
 * visibility and the mandatory flag always follow the current type. After binding, status is set
 * to "A" and the bill is put in edit mode without leaving the form dirty, and closing the form
 * makes the parent view refresh.
 */
package kd.swc.hsas.formplugin.web.basedata.itemgroup;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 薪资核算项目组（新增版本）表单插件
 * 
 *
 */
public final class ItemGroupSettingVersionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
    /**不限制项目组*/
    private static final String ITEMGROUP_NOLIMIT= "0";

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // 注册
        addItemClickListeners("type", "bsed");
        // The plugin registers itself as the F7 listener on itemgrp, so beforeF7Select receives
        // the lookup event and can attach its filter before the list opens.
        BasedataEdit itemGroup = (BasedataEdit) this.getView().getControl("itemgrp");
        itemGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        changeItemGroupType();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent args) {
        super.beforeClosed(args);
        // The parent is asked to run its refresh operation, and the pending actions are then
        // pushed to it with sendFormAction, so the parent list reflects this form without a manual
        // reload.
        IFormView parentView = getView().getParentView();
        parentView.invokeOperation("refresh");
        this.getView().sendFormAction(parentView);
    }

    /* (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case "type":
                changeItemGroupType();
                break;
            case "bsed":
                // Only the first change-set entry is read; its new value is the date just entered.
                Date newValue = (Date) args.getChangeSet()[0].getNewValue();
                //如果生效日期小于项目组生效日期, 则清空项目组
                Date bsed = this.getModel().getDataEntity().getDate("itemgrp.firstbsed");
                // When dayBefore reports the new date as earlier than the group's firstbsed, the
                // group is dropped, so the form never keeps a group that has not yet taken effect.
                // A group without firstbsed, or no group at all, is left alone.
                if(bsed != null && SWCDateTimeUtils.dayBefore(newValue, bsed)){
                    this.getModel().setValue("itemgrp", null);
                    this.getView().updateView("itemgrp");
                }
                break;
            default :
                break;
        }
    }
    
    /**
     * 数据绑定完成
     * 
     * @param args
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterBindData(java.util.EventObject)
     */
    @Override
    public void afterBindData(final EventObject args) {
        super.afterBindData(args);
        // Status is defaulted in init mode, and the dirty flag is reset before endInit, so opening
        // the form does not count as an unsaved change.
        getView().getModel().beginInit();
        this.getModel().setValue("status", "A");
        ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
        getView().getModel().setDataChanged(false);
        getView().getModel().endInit();
    }

    /**
     * 切换薪资核算项目组类型
     */
    private void changeItemGroupType() {
        String selectType = this.getModel().getDataEntity().getString("type");
        FieldEdit control = (FieldEdit)this.getControl("itemgrp");
        // For the no-limit type the field is hidden, made optional and cleared, so a stale hidden
        // group cannot be saved with the record. Any other type shows the field and makes it
        // required.
        if(SWCStringUtils.equals(selectType, ITEMGROUP_NOLIMIT)){
            this.getView().setVisible(Boolean.FALSE, "itemgrp");
            control.setMustInput(false);
            this.getView().getModel().setValue("itemgrp", null);
        } else {
            this.getView().setVisible(Boolean.TRUE, "itemgrp");
            control.setMustInput(true);
        }
    }

    /**
     *
     * @param event
     * @see kd.bos.form.field.events.BeforeF7SelectListener#beforeF7Select(kd.bos.form.field.events.BeforeF7SelectEvent)
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch (key) {
            case "itemgrp":
                // 设置关联项目组的F7参照过滤
                setItemGroupF7(event);
                break;
            default:
        }

    }

    /**
     * 设置关联项目组的F7参照过滤
     * 生效日期早于等于薪资核算主档的生效日期
     * 同一个住家属地
     * 同一个业务实体
     */
    private void setItemGroupF7(BeforeF7SelectEvent event) {
        // 生效日期
        Date bsed = this.getModel().getDataEntity().getDate("bsed");
        // Groups are offered only if their firstbsed is on or before this form's bsed. With a null
        // bsed the comparison is built against null.
        QFilter qFilter = new QFilter("firstbsed", "<=", bsed);
        // 取同一个住家属地及公共属地的
        long payRollRegion = this.getModel().getDataEntity().getLong("salaryfile.payrollregion.id");
        // Groups with country id 0 are always offered. When the salary file has a payroll region,
        // that region's groups are added with OR, and the combined region condition is then ANDed
        // onto the date filter.
        QFilter areaTypeFilter = new QFilter("country.id", "=", 0L);
        if (payRollRegion != 0L) {
            areaTypeFilter.or(new QFilter("country.id", "=", payRollRegion));
        }
        qFilter.and(areaTypeFilter);
        // 业务实体
        long orgId = this.getModel().getDataEntity().getLong("salaryfile.org.id");
        // An org id of 0 means the salary file has no org, and then no org restriction is added.
        if (orgId != 0L) {
            qFilter.and(new QFilter("org.id", "=", orgId));
        }
        ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
        // The filter is set on the F7 list's filter parameter, which limits the rows the lookup
        // shows.
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }
}
