// Stand-in for the payroll library's history-version helper.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {
    private BaseDataHisHelper() {
    }

    /** Rows that are the current version of their record. */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }
}
