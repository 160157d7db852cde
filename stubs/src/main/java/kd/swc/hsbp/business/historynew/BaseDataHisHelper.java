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

    /** Limits a query to the version rows of history records, not the records themselves. */
    public static void addHisVerFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", "0");
    }
}
