// Stand-in for the payroll library's constants of payroll calculation tasks: the check keys of a task's calculation list view against its payroll group and its scene.
package kd.swc.hsbp.common.constants;

public final class CalPayrollTaskConstants {
    public static final String CAL_LIST_VIEW_IN_GROUP = "callistview_in_group";
    public static final String CAL_LIST_VIEW_IN_SCENE = "callistview_in_scene";

    private CalPayrollTaskConstants() {
    }
}
