/*
 * Adds no behaviour; everything comes from SWCCoreBaseBillPlugin, and final blocks subclasses.
 */
package kd.swc.hsas.formplugin.web.report;

import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillPlugin;

public final class SalaryRptAdminOrgF7BillPlugin extends SWCCoreBaseBillPlugin {

}
