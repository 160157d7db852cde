// Stand-in for the payroll library's base edit plug-in.
package kd.swc.hsbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public abstract class SWCDataBaseEdit extends AbstractBillPlugIn {
    /** The app whose rights this page checks. */
    protected String getCheckRightAppId(String defaultAppId) {
        return SWCPermissionServiceHelper.getCheckRightAppId(getView(), defaultAppId);
    }
}
