// Stand-in for the payroll library's base list plug-in of core bills.
package kd.swc.hsbp.formplugin.web;

public abstract class SWCCoreBaseBillList extends SWCDataBaseList {
}
