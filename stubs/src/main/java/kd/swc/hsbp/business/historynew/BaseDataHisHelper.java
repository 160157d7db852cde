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

    /** A list opened as the version list of one record (custom parameter hisPage). */
    public static boolean isHisList(kd.bos.form.IFormView view) {
        return kd.hr.hbp.common.constants.history.HisPageEnum.VERSION_LIST_PAGE.getPage()
            .equals(view.getFormShowParameter().getCustomParam("hisPage"));
    }

    /** A list of the current versions: any list not opened as a version list. */
    public static boolean isCurrList(kd.bos.form.IFormView view) {
        return !isHisList(view);
    }

    /** Narrows the filter to history versions (rows that are not the current record). */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "0"));
    }

    /** Narrows the filter to current versions. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }

    /** Drops the current-version condition the platform adds to HR base-data lists. */
    public static void removeDefaultHRQFilter(kd.bos.form.IFormView view, java.util.List<QFilter> filters) {
        filters.removeIf(f -> f != null && "iscurrentversion".equals(f.getProperty()));
    }
    /** Whether another user holds the modify lock of the record; if so the user is told. */
    public static boolean checkMutexLock(kd.bos.form.IFormView view, String entity, String pkId) {
        java.util.Map<String, String> info = kd.bos.mutex.DataMutex.create().getLockInfo(pkId, "default_netctrl", entity);
        if (info == null || String.valueOf(kd.bos.host.Host.userId()).equals(info.get("userid"))) {
            return false;
        }
        view.showTipNotification("该记录正在被其他用户编辑，请稍后再试。");
        return true;
    }

    /** Whether the page shows a history version (custom parameter "ishispage"). */
    public static boolean isHisPage(kd.bos.form.IFormView view) {
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("ishispage"));
    }

    /** The version list of an entity, opened from a page. */
    public static kd.bos.list.ListShowParameter getOpenHisListPageParam(kd.bos.form.IFormView view, String entity,
        Object boId, boolean isMainTab, String caption) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setCaption(caption);
        parameter.setCustomParam("hisPage", kd.hr.hbp.common.constants.history.HisPageEnum.VERSION_LIST_PAGE.getPage());
        if (boId != null) {
            parameter.setCustomParam("boid", boId);
        }
        parameter.getOpenStyle().setShowType(isMainTab ? kd.bos.form.ShowType.MainNewTabPage : kd.bos.form.ShowType.Modal);
        return parameter;
    }

    /** Whether the page shows the current record, not one of its history versions. */
    public static boolean isCurrPage(kd.bos.form.IFormView view) {
        return !isHisPage(view);
    }
}
