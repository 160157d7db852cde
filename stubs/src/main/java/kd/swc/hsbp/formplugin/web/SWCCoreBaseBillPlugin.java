// Stand-in for the payroll library's base bill plug-in.
package kd.swc.hsbp.formplugin.web;

public abstract class SWCCoreBaseBillPlugin extends SWCBaseFormPlugin {
}
