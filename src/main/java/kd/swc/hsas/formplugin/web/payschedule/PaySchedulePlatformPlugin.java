/*
 * Home page of pay scheduling that loads the salary calendar form into its calendar container as
 * soon as the page is created.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 排薪计划首页插件
 */
public final class PaySchedulePlatformPlugin extends AbstractFormPlugin {

    private static final String GANT_FLEX = "gantflex";
    private static final String CALENDAR_FLEX = "calendarflex";

    /**
     * afterCreateNewData runs when the page data is first created, so the calendar is shown every
     * time the page opens, with no click needed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认跳转到排薪日历
        showCalendarPage();
    }

    /**
     * 在排薪日历容器中显示排薪日历
     */
    private void showCalendarPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The calendar is embedded in the calendarflex container instead of opening in a new tab
        // or window.
        showParameter.getOpenStyle().setTargetKey(CALENDAR_FLEX);
        showParameter.setFormId("hsas_salarycalendar");
        this.getView().showForm(showParameter);
    }

}
