/*
 * Report list control of the salary reports; the salary detail report puts it in place of the
 * form's own report list.
 */
package kd.swc.hsas.formplugin.web.control;

import kd.bos.report.ReportList;

public class SalaryRptList extends ReportList {
}
