// Stand-in for the payroll library's base form plug-in.
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public abstract class SWCBaseFormPlugin extends AbstractFormPlugin {
    /** The app whose rights this page checks. */
    protected String getCheckRightAppId(String defaultAppId) {
        return SWCPermissionServiceHelper.getCheckRightAppId(getView(), defaultAppId);
    }
}
