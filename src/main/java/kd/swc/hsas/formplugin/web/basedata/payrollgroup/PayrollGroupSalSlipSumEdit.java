/*
 * Manages the salary slip summary fields of a payroll group. payrollgrpmulsum is required exactly
 * while issalaryslipsum is true, and it is cleared when that flag turns false or the country
 * changes. Both it and salaryslipview get lookup lists limited to the chosen country and the
 * common filter from SWCPayRollSceneService. Opening either lookup with no country cancels it with
 * a tip.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 薪资核算组工资单汇总信息
 */
public final class PayrollGroupSalSlipSumEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Used both as a field key and as a switch case label in propertyChanged, so it must stay a
     * compile-time constant.
     */
    private static final String IS_SALARY_SLIP_SUM = "issalaryslipsum";

    /**
     * 绑定数据前,如果是否关联汇总薪资核算组为是，汇总薪资核算组为必录
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only turns must-input on; when the flag is false the control keeps the form's default
        // setting.
        boolean isSalarySlipSum = this.getModel().getDataEntity().getBoolean(IS_SALARY_SLIP_SUM);
        if(isSalarySlipSum){
            FieldEdit fieldEdit = (FieldEdit) this.getControl("payrollgrpmulsum");
            fieldEdit.setMustInput(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit salarySlipViewBasedata = (BasedataEdit) this.getView().getControl("salaryslipview");
        salarySlipViewBasedata.addBeforeF7SelectListener(this);
        BasedataEdit payRollGrpMulSumBasedata = (BasedataEdit) this.getView().getControl("payrollgrpmulsum");
        payRollGrpMulSumBasedata.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Uses only the first entry of the change set and takes its new value as the flag's state.
        ChangeData changeData = args.getChangeSet()[0];
        switch (name) {
            case IS_SALARY_SLIP_SUM:
                // 如果是否关联汇总薪资核算组为否，清空汇总薪资核算组
                if(!(boolean)changeData.getNewValue()){
                    clearPayRollGrpMulSum();
                }
                FieldEdit fieldEdit = (FieldEdit) this.getControl("payrollgrpmulsum");
                // Keeps the required flag in step with the checkbox: true makes payrollgrpmulsum
                // required, while false clears it first and then makes it optional.
                fieldEdit.setMustInput((boolean)changeData.getNewValue());
                break;
            case "country":
                // 修改国家/地区，清空汇总薪资核算组
                clearPayRollGrpMulSum();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 根据属性标识分别设置不同界面的过滤条件
        String propertyName = event.getProperty().getName();
        switch (propertyName) {
            // 工资单视图/汇总的薪资核算组
            case "salaryslipview":
            case "payrollgrpmulsum":
                long country = this.getModel().getDataEntity().getLong("country.id");
                // Both lookups depend on the country, so with id 0 the lookup is cancelled before
                // any filter is built.
                if(country == 0){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先维护国家/地区。", "PayRollSceneControlEdit_0", "swc-hsas-formplugin"));
                    event.setCancel(true);
                    break;
                }
                // The country filter is ANDed with the common filter built from the entity's org
                // and country for this property. For example, country 1001 lists only rows with
                // country 1001 that also pass that filter.
                QFilter qFilter = new QFilter("country", "=", country);
                QFilter commonQFilter = SWCPayRollSceneService.createInstance().
                    getCommonQFilter(this.getModel().getDataEntity(), "org", "country", propertyName);
                ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                param.getListFilterParameter().setFilter(qFilter.and(commonQFilter));
                break;
            default:
                break;
        }
    }

    /**
     * 清空汇总薪资核算组的值
     */
    private void clearPayRollGrpMulSum(){
        // Sets payrollgrpmulsum to null in the model; both the flag branch and the country branch
        // of propertyChanged use it.
        this.getModel().setValue("payrollgrpmulsum", null);
    }
}
