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

    /** The primary key of the row in focus. */
    protected Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }
}
