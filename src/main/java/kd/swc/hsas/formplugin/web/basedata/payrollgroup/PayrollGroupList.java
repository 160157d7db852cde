/*
 * Payroll group list plugin. It turns off the parent's filter-container F7 handling and
 * column-filter handling by overriding them with empty bodies, and it hides the export button when
 * the view is a history list.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 薪资核算组
 */
public final class PayrollGroupList extends SWCDataBaseList {
    // 覆盖父类逻辑，不做处理
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

    }

    // 覆盖父类逻辑，不做处理
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Checked while list columns are being built, so export is hidden before the history list
        // appears.
        boolean isHisList = BaseDataHisHelper.isHisList(this.getView());
        if(isHisList){
            this.getView().setVisible(false, new String[] {"btnexport"});
        }
    }
}
