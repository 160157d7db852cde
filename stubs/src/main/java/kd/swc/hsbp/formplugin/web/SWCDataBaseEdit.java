// Stand-in for the payroll library's base edit plug-in of a data form.
package kd.swc.hsbp.formplugin.web;

public abstract class SWCDataBaseEdit extends SWCCoreBaseBillPlugin {
}
