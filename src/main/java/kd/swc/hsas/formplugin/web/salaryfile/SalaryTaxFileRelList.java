/*
 * Lists salary-to-tax-file relations and opens a preview of the linked tax file from a row's
 * hyperlink. Only rows that have a tax file number are shown, one row can be selected at a time,
 * and rows whose tax status is "0" are hidden unless the "isShowStopTax" custom param is true.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资个税关系列表插件
 */
public final class SalaryTaxFileRelList extends HRDataBaseList {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) args.getSource();
        // 只显示有关联个税档案的数据
        QFilter idFilter = new QFilter("taxfile.number", "is not null", null);
        listShowParameter.getListFilterParameter().setFilter(idFilter);

        // Single selection matches the hyperlink handler, which acts only on the focused row.
        listShowParameter.setMultiSelect(false);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled so that only the checks and preview below run.
        args.setCancel(true);
        ListView listView = (ListView) this.getView();

        if (!SalaryTaxFileRelViewHelper.hasTaxFileQueryPerm()) {
            listView.getParentView().showErrorNotification(
                    ResManager.loadKDString("您没有“个税档案”的“查询”权限。", "TaxFileEdit_1",
                            "swc-hsas-formplugin", new Object[0]));
            // Errors are shown on the parent view, so its pending actions are sent for the message
            // to appear.
            listView.sendFormAction(listView.getParentView());
            return;
        }
        // The relation is reloaded by id rather than read from the list row, so one deleted in the
        // meantime is caught below.
        Long pkId = (Long) ObjectConverter.convert(listView.getFocusRowPkId(), Long.class, true);
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        DynamicObject dynamicObject = dataServiceHelper.queryOne("id,taxfile,salaryfile.payrollregion", pkId);
        // A missing row and a relation without a tax file both give 0 and the same error.
        long taxFileId = dynamicObject == null ? 0L : dynamicObject.getLong("taxfile.id");
        if (taxFileId == 0) {
            listView.getParentView().showErrorNotification(
                    ResManager.loadKDString("关联关系已被删除。", "TaxFileEdit_2",
                            "swc-hsas-formplugin", new Object[0]));
            listView.sendFormAction(listView.getParentView());
            return;
        }
        SalaryTaxFileRelViewHelper.showTaxFilePreview(taxFileId, dynamicObject.getLong("salaryfile.payrollregion.id"),
                0, listView, false);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        if (qFilters == null) {
            return;
        }

        //不显示已终止纳税的关联关系
        Object isShowStopTax = this.getView().getFormShowParameter().getCustomParam("isShowStopTax");
        // Example: "true" shows stopped relations too. A missing param, "false" or any other text
        // adds the tax status filter.
        if (isShowStopTax == null || !Boolean.parseBoolean(String.valueOf(isShowStopTax))) {
            QFilter qFilterStatus = new QFilter("taxfile.taxstatus", "!=", "0");
            qFilters.add(qFilterStatus);
        }
    }

}
