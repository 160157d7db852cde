// Stand-in for the payroll library's base list plug-in.
package kd.swc.hsbp.formplugin.web;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public abstract class SWCDataBaseList extends AbstractListPlugin {
    /** The app whose rights this list checks. */
    protected String getCheckRightAppId(String defaultAppId) {
        return SWCPermissionServiceHelper.getCheckRightAppId(getView(), defaultAppId);
    }

    /** The rows selected in this list. */
    protected ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The bill list control to use instead of the default one; null keeps the default. */
    protected kd.bos.list.BillList createBillList(String key) {
        return null;
    }

    /** Hands in the list's own bill list control for "billlistap" when createBillList builds one. */
    @Override
    public void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
        if ("billlistap".equals(e.getKey())) {
            kd.bos.list.BillList billList = createBillList(e.getKey());
            if (billList != null) {
                e.setControl(billList);
            }
        }
    }
}
