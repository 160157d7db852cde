/*
 * Base edit plug-in of the payroll application's history base data (rules, templates,
 * accumulators): the summary header of the payroll library's history base data page, shared by
 * the application's own edit pages.
 */
package kd.swc.hsas.formplugin.web.basedata;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

public abstract class HisBaseDataSummaryEdit extends SWCHisBaseDataSummaryEdit {
}
