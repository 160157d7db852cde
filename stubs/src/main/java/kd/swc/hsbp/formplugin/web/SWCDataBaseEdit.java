// Stand-in for the payroll library's base edit plug-in of base data and bills.
package kd.swc.hsbp.formplugin.web;

public abstract class SWCDataBaseEdit extends SWCBaseFormPlugin {
}
