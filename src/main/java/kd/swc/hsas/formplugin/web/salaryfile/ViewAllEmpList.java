/*
 * Plain employee list that changes only what is visible after the base class binds its data.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.util.EventObject;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class ViewAllEmpList extends SWCDataBaseList {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏确认按钮及面板
        this.getView().setVisible(Boolean.FALSE, "btnok", "hisflexpanelap");
    }

}
