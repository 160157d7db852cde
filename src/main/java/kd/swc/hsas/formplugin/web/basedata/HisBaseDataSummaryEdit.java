/*
 * Summary edit plug-in of this product's history base data (accumulators, calculation rules,
 * result templates): the payroll library's summary edit, which fills the summary header once the
 * data is bound.
 */
package kd.swc.hsas.formplugin.web.basedata;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

public abstract class HisBaseDataSummaryEdit extends SWCHisBaseDataSummaryEdit {
}
