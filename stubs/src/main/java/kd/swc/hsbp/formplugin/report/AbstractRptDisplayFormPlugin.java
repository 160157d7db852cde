// Stand-in for the payroll library's base plug-in of the report display scheme forms.
package kd.swc.hsbp.formplugin.report;

import kd.bos.base.AbstractBasePlugIn;

public abstract class AbstractRptDisplayFormPlugin extends AbstractBasePlugIn {
}
