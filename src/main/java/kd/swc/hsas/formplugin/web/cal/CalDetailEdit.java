/*
 * Builds the read-only view of one calculation record. After load, it writes the version number
 * into a clickable label and fills an HTML control with two lines. The first line shows the
 * record's total, success and fail counts. The second shows the per-stage failure counts that
 * CalDetailHelper returns for the record's id. The embedded bill list shows only this record's
 * failed rows: getFilter supplies one condition, used both when the list first binds and whenever
 * the list asks for filters again. Clicking the version label opens the version list in a new main
 * tab and passes the version number along.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 核算流水
 * 
 */
public final class CalDetailEdit extends SWCDataBaseEdit implements SetFilterListener {

    private static final String CALDETAILLIST = "caldetaillist";

    private static final String CALVERSIONNO = "calversionno";

    /**
     * Key of the label control that displays the version number and takes clicks; it is separate
     * from CALVERSIONNO, the model field holding the value.
     */
    private static final String CALVERSIONNOL = "calversionnol";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BillList billlistap = this.getView().getControl(CALDETAILLIST);
        Label textEdit = this.getView().getControl(CALVERSIONNOL);
        // Registering this form as both the list's filter listener and the label's click listener
        // is what makes setFilter and click run at all.
        billlistap.addSetFilterListener(this);
        textEdit.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        BillList billlistap = this.getView().getControl(CALDETAILLIST);
        // Adding the condition before the first bind means the list's first load is already
        // limited; setFilter covers the list's later queries.
        billlistap.getFilterParameter().getQFilters().add(getFilter());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        // The value is read on every click but used only when the version label was clicked.
        String calversionno = (String) this.getModel().getValue(CALVERSIONNO);

        if (SWCStringUtils.equals(CALVERSIONNOL, key)) {
            FormShowParameter show = new FormShowParameter();
            show.setFormId("hsas_calversionlist");
            show.setCaption(ResManager.loadKDString("查看核算工具版本", "CalDetailEdit_2",
                "swc-hsas-formplugin", new Object[0]));
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The version number goes to the opened form as a custom parameter under the same key
            // as the model field.
            show.setCustomParam(CALVERSIONNO, calversionno);
            this.getView().showForm(show);
        }

    }

    private QFilter getFilter() {
        Long recordId = (Long) this.getModel().getValue("id");
        // The filter keeps rows whose record equals this form's id and whose calstatus is the FAIL
        // code.
        QFilter qFilter = new QFilter("record", "=", recordId);
        qFilter.and(new QFilter("calstatus", "=", CalStatusEnum.FAIL.getCode()));
        return qFilter;
    }

    private static String escapeHtml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public void afterLoadData(EventObject eventObject) {

        this.showCalReportDetail();
    }

    private void showCalReportDetail() {

        IDataModel model = this.getModel();
        DynamicObject obj = model.getDataEntity();

        String calVersionNo = (String) this.getModel().getValue(CALVERSIONNO);
        Label label = (Label) this.getControl(CALVERSIONNOL);
        label.setText(calVersionNo);

        CalDetailHelper helper = new CalDetailHelper();
        // The map keys "1" to "4" fill, in that order, the parse, data fetch, calculation and save
        // failure slots of the second message.
        Map<String, Integer> rsMap = helper.queryCalDetail(obj.getLong("id"));

        Html html = this.getView().getControl("htmlap");
        // In this template, {0} opens a div and span containing the task number and name, {1} to
        // {3} are the coloured counts, and {4} closes the span and div.
        String msg1 = ResManager.loadKDString(
                "{0}：共计算{1}条核算记录，成功{2}条 ，失败{3}条{4}。",
                // CHECKSTYLE:OFF
                "CalDetailEdit_0", "swc-hsas-formplugin", new Object[0]);
        // CHECKSTYLE:ON
        String headStr1 =
                // CHECKSTYLE:OFF
                new StringBuffer("<div><span style='font-size:12px;'>").append(escapeHtml(obj.get("caltask.number")))
                        .append(escapeHtml(obj.get("caltask.name"))).toString();
        // A null count is shown as "0", so the text never reads "null".
        String totalStr =
                new StringBuffer("<span style = 'color:#007fff'>")
                        .append(obj.get("totalcount") == null ? "0" : obj.get("totalcount")).append("</span>")
                        .toString();
        String suiccessStr =
                new StringBuffer("<span style = 'color:#00bf00'>")
                        .append(obj.get("sucesscount") == null ? "0" : obj.get("sucesscount")).append("</span>")
                        .toString();
        String failStr =
                new StringBuffer("<span style = 'color:#ff0000'>")
                        .append(obj.get("failcount") == null ? "0" : obj.get("failcount")).append("</span>")
                        .toString();
        String tailStr = "</span></div>";

        String headStr2 = "<div style='margin-top:10px;margin-bottom:10px;'> <span style='font-size:12px;'>";
        String msg2 = ResManager.loadKDString(
                "{0}：解析失败：{1}条，取数失败：{2}条，计算失败：{3}条，保存失败：{4}条。",
                // CHECKSTYLE:OFF
                "CalDetailEdit_1", "swc-hsas-formplugin", new Object[0]);

        // A stage missing from the map counts as 0; with the map {"3"=2}, the line reads 0, 0, 2,
        // 0.
        String parseFailStr =
                new StringBuffer("<span style = 'color:#ff0000'>")
                        .append(rsMap.get("1") == null ? "0"
                                : rsMap.get("1"))
                        .append("</span>").toString();
        String fetchDataFailStr =
                new StringBuffer("<span style = 'color:#ff0000'>")
                        .append(rsMap.get("2") == null
                                ? "0"
                                : rsMap.get("2"))
                        .append("</span>").toString();
        String calFailStr =
                new StringBuffer("<span style = 'color:#ff0000'>")
                        .append(rsMap.get("3") == null ? "0"
                                : rsMap.get("3"))
                        .append("</span>").toString();
        String saveFailStr =
                new StringBuffer("<span style = 'color:#ff0000'>")
                        .append(rsMap.get("4") == null ? "0"
                                : rsMap.get("4"))
                        .append("</span>").toString();
        // CHECKSTYLE:ON
        String str1 = MessageFormat.format(msg1, headStr1, totalStr, suiccessStr, failStr, tailStr);
        // The arguments are already strings, so MessageFormat adds no digit grouping: a count of
        // 1234 stays "1234". Its single-quote rules apply only to the pattern, not to arguments,
        // so the quoted style attributes pass through unchanged.
        String str2 = MessageFormat.format(msg2, headStr2, parseFailStr, fetchDataFailStr, calFailStr,
                saveFailStr);
        // CHECKSTYLE:ON
        StringBuilder desc = new StringBuilder();
        desc.append(str1);
        desc.append(str2);
        // The summary line comes first and the failure breakdown second, in one content string.
        html.setConent(desc.toString());
    }

    @Override
    public void setFilter(SetFilterEvent args) {
        // The same condition is added to every list query, so paging or refreshing cannot widen it
        // to other records or statuses.
        args.getQFilters().add(getFilter());
    }
}
