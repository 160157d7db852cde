// Stand-in for the payroll library's base edit plug-in.
package kd.swc.hsbp.formplugin.web;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public abstract class SWCDataBaseEdit extends HRDataBaseEdit {
    /** The app whose rights this page checks. */
    protected String getCheckRightAppId(String defaultAppId) {
        return SWCPermissionServiceHelper.getCheckRightAppId(getView(), defaultAppId);
    }
}
