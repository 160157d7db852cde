// Stand-in for the platform's list view: it shows the stored rows of its bill form that pass the
// filters of its show parameter and of its plug-ins' setFilter, keeps the user's selection, and
// runs list operations on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private String orderBy;
    private final List<QFilter> filters = new ArrayList<>();

    public ListView(FormShowParameter showParameter, Metadata.FormMeta meta, FormView parent) {
        super(showParameter, meta, parent);
    }

    @Override
    protected List<String> pluginNames() {
        return meta.listPlugins;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return meta != null && meta.entity != null ? meta.entity : getBillFormId();
    }

    /** The log names a list after the bill form it shows. */
    @Override
    public void log(String event, Object detail) {
        Host.log(getBillFormId() + "[list]", event, detail);
    }

    @Override
    public boolean open() {
        EventObject e = new EventObject(this);
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(showParameter);
        each(p -> p.loadCustomControlMetas(metas));
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter, showParameter);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                log("open.cancelled", pre.getCancelMessage());
                closed = true;
                return false;
            }
        }
        Metadata.FormMeta bill = Metadata.form(getBillFormId());
        if (bill != null && bill.raw.getJSONArray("listColumns") != null) {
            for (Object key : bill.raw.getJSONArray("listColumns")) {
                columns.add(new ListColumn(key.toString()));
            }
        } else {
            for (IDataEntityProperty p : Store.type(getEntityId()).getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    columns.add(new ListColumn(p.getName()));
                }
            }
        }
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(this, columns);
        eachList(p -> p.beforeCreateListColumns(colArgs));
        kd.bos.form.events.FilterContainerInitArgs filterArgs = new kd.bos.form.events.FilterContainerInitArgs();
        if (bill != null && bill.raw.getJSONArray("filterColumns") != null) {
            for (Object key : bill.raw.getJSONArray("filterColumns")) {
                filterArgs.getCommonFilterColumns().add(new kd.bos.filter.CommonFilterColumn(key.toString()));
            }
        }
        eachList(p -> p.filterContainerInit(filterArgs));
        for (kd.bos.filter.FilterColumn fc : filterArgs.getCommonFilterColumns()) {
            if (fc.getDefaultValues() != null) {
                log("filterDefault " + fc.getFieldName(), java.util.Arrays.asList(fc.getDefaultValues()));
            }
        }
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        eachList(p -> p.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider();
        log("columns", columns.toString());
        refresh();
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        opened = true;
        return true;
    }

    private void eachList(java.util.function.Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    /** Host: the columns after the plug-ins changed them. */
    public List<IListColumn> getColumns() {
        return columns;
    }

    /** Host: the rows the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Host: the filters in force, from the show parameter and setFilter. */
    public List<QFilter> getFilters() {
        return filters;
    }

    @Override
    public void refresh() {
        ListShowParameter lp = (ListShowParameter) showParameter;
        List<QFilter> qFilters = new ArrayList<>(lp.getListFilterParameter().allFilters());
        SetFilterEvent evt = new SetFilterEvent(this, qFilters);
        evt.setOrderBy(lp.getListFilterParameter().getOrderBy());
        eachList(p -> p.setFilter(evt));
        qFilters.addAll(evt.getCustomQFilters());
        filters.clear();
        filters.addAll(qFilters);
        orderBy = evt.getOrderBy();
        rows.clear();
        if (provider != null) {
            provider.hostBind(this, qFilters);
            rows.addAll(provider.getData(0, Integer.MAX_VALUE));
        } else {
            rows.addAll(Store.load(getEntityId(), qFilters.toArray(new QFilter[0])));
            Store.sort(rows, orderBy);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : rows) {
            ids.add(r.getPkValue());
        }
        log("rows", ids);
        packageRows();
    }

    private ListDataProvider provider;

    /** Fires packageData for every cell shown; values a plug-in replaced are logged. */
    private void packageRows() {
        for (int r = 0; r < rows.size(); r++) {
            DynamicObject row = rows.get(r);
            for (IListColumn c : columns) {
                String key = c.getListFieldKey();
                Object value;
                try {
                    value = row.get(key);
                } catch (RuntimeException ex) {
                    value = null;
                }
                kd.bos.entity.datamodel.events.PackageDataEvent evt = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.AbstractColumnDesc(key), row, value);
                eachList(p -> p.packageData(evt));
                if (evt.isFormatted()) {
                    log("cell " + r + " " + key, evt.getFormatValue());
                }
            }
        }
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("toolbarap".equals(key)) {
            return new kd.bos.form.control.Toolbar();
        }
        return super.createControl(key);
    }

    /** Host: the user selects rows by id; the last one has the focus. */
    public void select(List<Object> ids) {
        selected.clear();
        selected.addAll(ids);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (Object id : selected) {
            out.add(selectedRow(id));
        }
        return out;
    }

    private ListSelectedRow selectedRow(Object id) {
        ListSelectedRow row = new ListSelectedRow(id);
        DynamicObject data = Store.find(getEntityId(), id);
        if (data != null) {
            row.setPrimaryKeyValue(data.getPkValue());
            row.setBillNo(data.getString("billno"));
            row.setNumber(data.getString("number"));
            row.setName(data.getString("name"));
        }
        row.setFormID(getBillFormId());
        return row;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selectedRow(selected.get(selected.size() - 1));
    }

    @Override
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    protected void prepare(FormOperate operate) {
        operate.setListSelectedData(getSelectedRows());
    }

    @Override
    protected OperationResult execute(FormOperate operate) {
        OperationResult result = new OperationResult();
        String entity = getEntityId();
        switch (operate.getType()) {
            case "delete":
                for (ListSelectedRow r : operate.getListSelectedData()) {
                    Store.deleteIds(entity, java.util.Collections.singletonList(r.getPrimaryKeyValue()));
                    result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                }
                break;
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
            case "enable":
            case "disable":
                for (ListSelectedRow r : operate.getListSelectedData()) {
                    DynamicObject row = Store.find(entity, r.getPrimaryKeyValue());
                    if (row != null) {
                        DynamicObject copy = Store.copy(row);
                        setState(copy, operate.getType());
                        result.getSuccessPkIds().add(Store.save(copy));
                    }
                }
                break;
            case "refresh":
                refresh();
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
        result.setBillCount(result.getSuccessPkIds().size());
        return result;
    }

    /** Host: the user clicks a hyperlink cell of a shown row. */
    public void hyperLink(String fieldName, int rowIndex) {
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            select(java.util.Collections.singletonList(rows.get(rowIndex).getPkValue()));
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName, rowIndex);
        eachList(p -> p.billListHyperLinkClick(args));
    }

    /** Host: the user opens the pick list of a filter panel field. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName);
        eachList(p -> p.filterContainerBeforeF7Select(evt));
        log("filterF7 " + fieldName, evt.getCustomQFilters().toString());
        return evt;
    }

    /** Host: the user opens the filter of a column. */
    public SetFilterEvent filterColumn(String fieldName) {
        SetFilterEvent evt = new SetFilterEvent(this, new ArrayList<>());
        evt.setFieldName(fieldName);
        eachList(p -> p.filterColumnSetFilter(evt));
        log("filterColumn " + fieldName, evt.getQFilters().toString());
        return evt;
    }

    /** Host: OK on a pick list returns the selected rows to the opener and closes the list. */
    @Override
    public void click(String key) {
        super.click(key);
        Control c = getControl(key);
        if ("btnok".equals(key) && ((ListShowParameter) showParameter).isLookUp() && !isClosed()
            && (c == null || !c.isLastClickCancelled())) {
            returnDataToParent(getSelectedRows());
            close();
        }
    }
}
