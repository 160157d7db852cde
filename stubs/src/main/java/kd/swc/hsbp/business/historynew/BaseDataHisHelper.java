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
    /** Narrows the filter to history versions (rows that are not the current record). */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "0"));
    }

    /** Narrows the filter to current versions. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }

    /** Whether the view is the history (version) list of its entity. */
    public static boolean isHisList(kd.bos.form.IFormView view) {
        Object page = view.getFormShowParameter().getCustomParam("hisPage");
        return kd.hr.hbp.common.constants.history.HisPageEnum.VERSION_LIST_PAGE.getPage().equals(page);
    }

    /** Drops the current-version condition the platform adds to HR base-data lists. */
    public static void removeDefaultHRQFilter(kd.bos.form.IFormView view, java.util.List<QFilter> filters) {
        filters.removeIf(f -> f != null && "iscurrentversion".equals(f.getProperty()));
    }
}
