// Stand-in for the payroll library's base bill plug-in: a form plug-in of a bill page that checks
// rights against its app.
package kd.swc.hsbp.formplugin.web;

public abstract class SWCCoreBaseBillPlugin extends SWCBaseFormPlugin {
}
