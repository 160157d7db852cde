/*
 * Lists the generation log records of one pay schedule template and lets a click on a log row open
 * the pay schedules produced by that run. setFilter narrows the list to the template id passed in
 * the paySchTplId show parameter. billListHyperLinkClick reloads the clicked log to read its
 * generation batch and uses that batch to filter a new schedule list tab.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 生成排薪计划模板记录表单 hsas_payschtpllog
 */
public final class PaySchTplLogList extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The id comes from whichever form opened this list, and the filter below is added on top
        // of the base filters set by super.
        Long paySchTplId = (Long) listShowParameter.getCustomParam("paySchTplId");
        QFilter qFilter = new QFilter("payschtpl", "=", paySchTplId);
        e.addCustomQFilter(qFilter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled so that the click opens the related schedules
        // instead of the log record.
        args.setCancel(true);
        ListSelectedRowCollection currentListAllRowCollection = this.getCurrentListAllRowCollection();
        // The row index from the click event picks the primary key from all rows of the current
        // list.
        Object primaryKeyValue = currentListAllRowCollection.get(args.getRowIndex()).getPrimaryKeyValue();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschtpllog");
        DynamicObject logDy = helper.queryOne(primaryKeyValue);

        // 跳转到对应的排薪计划列表页面
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_payschedule");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        String generateBatch = logDy.getString("generatebatch");
        if (StringUtils.isNotEmpty(generateBatch)) {
            listFilterParameter.setFilter(new QFilter("generatebatch", "=", generateBatch));
        } else {
            // When no batch is recorded, an always-false condition opens the schedule list empty
            // rather than unfiltered.
            listFilterParameter.setFilter(QFilter.of("1 != 1"));
        }
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }
}
