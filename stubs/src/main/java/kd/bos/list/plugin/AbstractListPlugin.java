// Stand-in for the platform's base list plug-in: the list events as empty methods.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void sumDataLoadOnFirstSet(kd.bos.form.events.SumDataLoadOnFirstSetEvent args) {
    }

    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }

    public void listRowClick(kd.bos.list.events.ListRowClickEvent evt) {
    }

    /** The primary key of the list's focused row. */
    public Object getFocusRowPkId() {
        return ((kd.bos.list.IListView) getView()).getFocusRowPkId();
    }

    /** Every row the list shows, as selected-row entries. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        kd.bos.entity.datamodel.ListSelectedRowCollection all = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (kd.bos.dataentity.entity.DynamicObject row : ((kd.bos.mvc.list.ListView) getView()).getRows()) {
            all.add(new kd.bos.entity.datamodel.ListSelectedRow(row.getPkValue()));
        }
        return all;
    }
    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }

    public void beforeQueryOfExport(kd.bos.form.events.BeforeQueryOfExportEvent e) {
    }
}
