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
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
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
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;

public class ListView extends AbstractListView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private String orderBy;
    private final List<QFilter> filters = new ArrayList<>();
    private final List<java.util.Map<String, Object>> shownRows = new ArrayList<>();
    /** The filter panel's values, from the defaults its columns were given when it was set up. */
    private final List<QFilter> panelFilters = new ArrayList<>();

    public ListView(FormShowParameter showParameter, Metadata.FormMeta meta, FormView parent) {
        super(showParameter, meta, parent);
    }

    @Override
    protected List<String> pluginNames() {
        List<String> names = new ArrayList<>(meta.listPlugins);
        names.addAll(((ListShowParameter) showParameter).getCustPlugins());
        return names;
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
    protected String logSource() {
        return getBillFormId() + "[list]";
    }

    /** Host: the rows the list shows, one line a row: its shown columns as the plug-ins packaged them. */
    @Override
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.size() && i < shownRows.size() && !replaced; i++) {
            lines.add(Host.line(logSource(), "row " + rows.get(i).getPkValue(), shownRows.get(i)));
        }
        return lines;
    }

    @Override
    public boolean open() {
        EventObject e = new EventObject(this);
        each(AbstractFormPlugin::initialize);
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(showParameter);
        each(p -> p.loadCustomControlMetas(metas));
        each(p -> p.registerListener(e));
        if (!preOpen(new PreOpenFormEventArgs(this, showParameter))) {
            return false;
        }
        buildColumns();
        Metadata.FormMeta bill = Metadata.form(getBillFormId());
        initFilterContainer(meta != null && meta.raw.getJSONObject("filterColumns") != null ? meta : bill);
        refresh();
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        loadOwnLists();
        opened = true;
        return true;
    }

    /** The columns of the metadata, then as the plug-ins' getEntityType and beforeCreateListColumns change them. */
    private void buildColumns() {
        columns.clear();
        Metadata.FormMeta bill = Metadata.form(getBillFormId());
        Metadata.FormMeta columnForm = meta != null && meta.raw.getJSONArray("listColumns") != null ? meta : bill;
        if (columnForm != null && columnForm.raw.getJSONArray("listColumns") != null) {
            for (Object key : columnForm.raw.getJSONArray("listColumns")) {
                columns.add(listColumn(columnForm, key.toString()));
            }
        } else {
            for (IDataEntityProperty p : Store.type(getEntityId()).getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    columns.add(new ListColumn(p.getName()));
                }
            }
        }
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
            new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(Store.type(getEntityId()));
        each(p -> p.getEntityType(typeArgs));
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(this, columns);
        eachList(p -> p.beforeCreateListColumns(colArgs));
        log("columns", columns.toString());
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
        qFilters.addAll(panelFilters);
        Control listControl = getControl("billlistap");
        SetFilterEvent evt = new SetFilterEvent(listControl instanceof BillList ? listControl : this, qFilters);
        evt.setOrderBy(lp.getListFilterParameter().getOrderBy());
        eachList(p -> p.setFilter(evt));
        qFilters = evt.getQFilters();
        qFilters.addAll(evt.getCustomQFilters());
        filters.clear();
        filters.addAll(qFilters);
        orderBy = evt.getOrderBy();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        eachList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
            : providerArgs.getListDataProvider();
        provider.hostSetup(rowEntity(), qFilters, orderBy);
        provider.hostFields(pageFields());
        rows.clear();
        rows.addAll(provider.getData(0, -1));
        logNumberFormats(provider);
        packageRows();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : rows) {
            ids.add(r.get("id"));
        }
        log("rows", ids);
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
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList) {
                ((BillList) c).hostSelectionChanged();
            }
        }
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
        DynamicObject data = Store.find(rowEntity(), id);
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

    /** Runs the operation's service plug-ins, if any, on the selected rows; the host's work then covers the accepted ones. */
    @Override
    protected OperationResult execute(FormOperate operate) {
        List<DynamicObject> rows = kd.bos.host.OpServices.load(getEntityId(), operate.getListSelectedData().getPrimaryKeyValues());
        return kd.bos.host.OpServices.run(getEntityId(), operate.getOperateKey(), rows, operate.getOption(), accepted -> {
            if (accepted.size() < rows.size()) {
                List<Object> ids = new ArrayList<>();
                accepted.forEach(r -> ids.add(r.getPkValue()));
                operate.getListSelectedData().removeIf(r -> !ids.contains(r.getPrimaryKeyValue()));
            }
            return executeOnStore(operate);
        });
    }

    private OperationResult executeOnStore(FormOperate operate) {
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
                // A bill list that a plug-in builds (a custom control) is built anew, with its columns.
                if (customControls.contains("billlistap")) {
                    buildColumns();
                }
                refresh();
                break;
            case "close":
                close();
                break;
            case "new":
            case "modify":
            case "view":
            case "copy":
                showBill(operate.getType());
                break;
            case "hrexport":
                kd.hr.expt.common.plugin.HRExportHost.confirmExport(this, Metadata.form(getBillFormId()));
                break;
            case "batch":
                for (ListSelectedRow r : operate.getListSelectedData()) {
                    result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                }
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
            select(java.util.Collections.singletonList(rows.get(rowIndex).get("id")));
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName, rowIndex);
        eachList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel() && rowIndex >= 0 && rowIndex < rows.size()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(rows.get(rowIndex).get("id"));
            bill.setStatus(OperationStatus.EDIT);
            showBillForm(bill);
        }
    }

    /** Host: the user opens the pick list of a filter panel field. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName);
        eachList(p -> p.filterContainerBeforeF7Select(evt));
        List<QFilter> all = new ArrayList<>(evt.getQfilters());
        all.addAll(evt.getCustomQFilters());
        log("filterF7 " + fieldName, all.toString());
        return evt;
    }

    /** Host: the user opens the filter of a column. */
    public SetFilterEvent filterColumn(String fieldName) {
        SetFilterEvent evt = new SetFilterEvent(this, new ArrayList<>());
        evt.setFieldName(fieldName);
        eachList(p -> p.filterColumnSetFilter(evt));
        List<QFilter> all = new ArrayList<>(evt.getQFilters());
        all.addAll(evt.getCustomQFilters());
        log("filterColumn " + fieldName, all.toString());
        return evt;
    }

    /**
     * Host: the plug-ins hear beforePackageData once for the page, then every shown cell passes
     * through their packageData; a cell whose shown value a plug-in changed is logged with its
     * column and row id.
     */
    private void packageRows() {
        kd.bos.dataentity.entity.DynamicObjectCollection page = new kd.bos.dataentity.entity.DynamicObjectCollection(
            rows.isEmpty() ? Store.type(getEntityId()) : rows.get(0).getDynamicObjectType(), null);
        page.addAll(rows);
        kd.bos.entity.datamodel.events.BeforePackageDataEvent beforeEvt =
            new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, page);
        eachList(p -> p.beforePackageData(beforeEvt));
        Metadata.FormMeta bill = Metadata.form(getBillFormId());
        com.alibaba.fastjson.JSONObject operationColumns = bill == null ? null : bill.raw.getJSONObject("operationColumns");
        shownRows.clear();
        for (DynamicObject row : rows) {
            java.util.Map<String, Object> shown = new java.util.LinkedHashMap<>();
            shownRows.add(shown);
            for (IListColumn column : columns) {
                // An operation column shows its operations, not a store value.
                boolean opColumn = column instanceof kd.bos.list.ListOperationColumn;
                String key = opColumn ? column.getKey() : column.getListFieldKey();
                Object raw = opColumn ? new ArrayList<>(((kd.bos.list.ListOperationColumn) column).getOperationColItems()) : row.get(key);
                if (operationColumns != null && operationColumns.containsKey(key)) {
                    List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                    operationColumns.getJSONArray(key).forEach(op -> items.add(new kd.bos.form.operatecol.OperationColItem(op.toString())));
                    raw = items;
                    opColumn = true;
                }
                String before = String.valueOf(raw);
                PackageDataEvent evt = new PackageDataEvent(opColumn
                    ? new kd.bos.list.column.ListOperationColumnDesc(key) : new ColumnDesc(key), row, raw);
                eachList(p -> p.packageData(evt));
                if (!before.equals(String.valueOf(evt.getFormatValue()))) {
                    log("cell " + key + " " + row.getPkValue(), String.valueOf(evt.getFormatValue()));
                }
                if (operationColumns == null || !operationColumns.containsKey(key)) {
                    shown.put(key, Host.shown(evt.getFormatValue()));
                }
            }
        }
    }

    /**
     * Host: the filter panel of a bill whose metadata lists "filterColumns" (field to default
     * value) is built before the first load; the defaults the plug-ins leave are logged and filter the list.
     */
    private void initFilterContainer(Metadata.FormMeta bill) {
        if (bill == null || bill.raw.getJSONObject("filterColumns") == null) {
            return;
        }
        List<FilterColumn> filterColumns = new ArrayList<>();
        bill.raw.getJSONObject("filterColumns").forEach((k, v) -> filterColumns.add(FilterColumn.of(k, v, Store.type(getEntityId()))));
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        com.alibaba.fastjson.JSONObject fast = bill.raw.getJSONObject("fastFilterColumns");
        if (fast != null) {
            fast.forEach((k, v) -> args.getFastFilterColumns().add(FilterColumn.of(k, v, Store.type(getEntityId()))));
        }
        eachList(p -> p.filterContainerInit(args));
        initFilterPanel(bill, filterColumns);
        List<FilterColumn> shown = new ArrayList<>(filterColumns);
        shown.addAll(args.getFastFilterColumns());
        for (FilterColumn c : shown) {
            Object value = c.getDefaultValue();
            log("filter " + c.getFieldName() + " default", value == null ? "null" : value);
            // a base data column ("org.name") holds the ids of its rows
            String field = c instanceof kd.bos.filter.CommonBaseDataFilterColumn && c.getFieldName().contains(".")
                ? c.getFieldName().substring(0, c.getFieldName().lastIndexOf('.')) + ".id" : c.getFieldName();
            List<Object> values = new ArrayList<>(value instanceof java.util.Collection ? (java.util.Collection<?>) value
                : java.util.Collections.singletonList(value));
            values.removeIf(v -> v == null || "".equals(v));
            if ("lastmonth".equals(value) && Store.type(getEntityId()).getProperty(field) instanceof kd.bos.entity.property.DateProp) {
                // a date column's period default: from one month before today up to today
                java.time.LocalDate today = java.time.LocalDate.now();
                panelFilters.add(new QFilter(field, ">=", java.sql.Date.valueOf(today.minusMonths(1))));
                panelFilters.add(new QFilter(field, "<", java.sql.Date.valueOf(today.plusDays(1))));
            } else if (!values.isEmpty()) {
                panelFilters.add(values.size() == 1 ? new QFilter(field, "=", values.get(0)) : new QFilter(field, "in", values));
            }
        }
    }

    /** The fields a provider's page rows hold: the id, the list's columns and the ids they pass through. */
    private String pageFields() {
        java.util.Set<String> fields = new java.util.LinkedHashSet<>();
        fields.add("id");
        for (IListColumn c : columns) {
            String key = c.getListFieldKey();
            if (key != null && Store.type(getEntityId()).getProperty(key.contains(".") ? key.substring(0, key.indexOf('.')) : key) != null) {
                fields.add(key);
                if (key.contains(".")) {
                    fields.add(key.substring(0, key.indexOf('.')) + ".id");
                }
            }
        }
        return String.join(",", fields);
    }

    /** Opens the list's bill form on the focused row (or on a new row) after the plug-ins' beforeShowBill. */
    private void showBill(String operation) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(getBillFormId());
        boolean isNew = "new".equals(operation) || "copy".equals(operation);
        parameter.setStatus(isNew ? kd.bos.bill.OperationStatus.ADDNEW
            : "view".equals(operation) ? kd.bos.bill.OperationStatus.VIEW : kd.bos.bill.OperationStatus.EDIT);
        if (!"new".equals(operation)) {
            parameter.setPkId(getFocusRowPkId());
        }
        showBillForm(parameter);
    }

    /** Shows a bill form unless a plug-in's beforeShowBill cancels it. */
    private void showBillForm(BillShowParameter parameter) {
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, parameter);
        eachList(p -> p.beforeShowBill(evt));
        if (!evt.isCancel()) {
            showForm(parameter);
        }
    }

    /** Host: the order in force, from the show parameter and setFilter. */
    public String getOrderBy() {
        return orderBy;
    }

    /** Host: OK on a pick list returns the selected rows to the opener and closes the list. */
    @Override
    public void click(String key) {
        kd.bos.form.ConfirmCallBackListener asked = pendingConfirm;
        super.click(key);
        Control c = getControl(key);
        // A plug-in that asks the user something on OK keeps the list open for the answer.
        if ("btnok".equals(key) && ((ListShowParameter) showParameter).isLookUp() && !isClosed()
            && (c == null || !c.isLastClickCancelled()) && (pendingConfirm == null || pendingConfirm == asked)) {
            returnDataToParent(getSelectedRows());
            close();
        }
    }

    /** The list's model: the type of the entity it shows. */
    public kd.bos.entity.datamodel.IListModel getListModel() {
        return () -> Store.type(getEntityId());
    }

    /** The grid's state: one page holding every row, with the selected rows' indexes. */
    public kd.bos.form.control.AbstractGrid.GridState getGridState() {
        kd.bos.form.control.AbstractGrid.GridState state = new kd.bos.form.control.AbstractGrid.GridState();
        state.setPageRows(Math.max(1, rows.size()));
        java.util.List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            for (Object id : selected) {
                if (String.valueOf(id).equals(String.valueOf(rows.get(i).getPkValue()))) {
                    indexes.add(i);
                }
            }
        }
        state.setSelectedRows(indexes.stream().mapToInt(Integer::intValue).toArray());
        return state;
    }

    /** Redraws the list: its rows are loaded again under the current filters. */
    @Override
    public void updateView() {
        refresh();
    }

    /** Host: the entity whose rows the list shows: the one a plug-in's bill list names, else the list's own. */
    protected String rowEntity() {
        Control c = getControl("billlistap");
        String own = c instanceof BillList ? ((BillList) c).hostOwnEntityId() : null;
        return own != null ? own : getEntityId();
    }

    /** Host: the user clicks rows of the list; the rows then carry the bill numbers the plug-ins set. */
    public void rowClick(List<Object> ids) {
        select(ids);
        ListSelectedRowCollection clicked = getSelectedRows();
        kd.bos.list.events.ListRowClickEvent evt = new kd.bos.list.events.ListRowClickEvent(this, clicked);
        eachList(p -> p.listRowClick(evt));
        List<String> billNos = new ArrayList<>();
        for (ListSelectedRow r : clicked) {
            billNos.add(r.getBillNo());
        }
        log("rowClick", billNos);
    }

    /** Host: the decimal fields the list formats, when a plug-in's provider adds to the entity's own. */
    private void logNumberFormats(ListDataProvider provider) {
        kd.bos.entity.list.QueryResult result = provider.getQueryResult();
        if (result.getNumberFormatProvider() == null) {
            return;
        }
        List<String> keys = new ArrayList<>();
        for (kd.bos.entity.datamodel.FmtField f : result.getNumberFormatProvider().getFmtFields()) {
            if (Store.type(getEntityId()).getProperty(f.getFieldKey()) == null) {
                keys.add(f.getFieldKey());
            }
        }
        if (!keys.isEmpty()) {
            log("numberFormats", keys);
        }
    }

    /**
     * Host: the filter panel control's own listeners trim its common columns and the filter scheme
     * columns ("schemeFilterColumns" of the form); the scheme columns left are logged.
     */
    private void initFilterPanel(Metadata.FormMeta form, List<FilterColumn> commonColumns) {
        Control panel = getControl("filtercontainerap");
        if (!(panel instanceof kd.bos.filter.FilterContainer)) {
            return;
        }
        List<FilterColumn> schemeColumns = new ArrayList<>();
        com.alibaba.fastjson.JSONArray scheme = form.raw.getJSONArray("schemeFilterColumns");
        if (scheme != null) {
            scheme.forEach(k -> schemeColumns.add(new kd.bos.filter.SchemeFilterColumn(k.toString(), null)));
        }
        ((kd.bos.filter.FilterContainer) panel).init(commonColumns, schemeColumns);
        List<String> kept = new ArrayList<>();
        schemeColumns.forEach(c -> kept.add(c.getFieldName()));
        log("filter scheme", kept);
    }

    /** Host: a bill list control of the page with rows of its own loads them once the page is bound. */
    protected void loadOwnLists() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList && ((BillList) c).isOwnList() && !((BillList) c).isLoaded()) {
                ((BillList) c).hostLoad();
            }
        }
    }

    /** A list column; one that the metadata's "operationItems" names is an operation column with those links. */
    private static ListColumn listColumn(Metadata.FormMeta bill, String key) {
        com.alibaba.fastjson.JSONObject ops = bill.raw.getJSONObject("operationItems");
        if (ops == null || ops.getJSONArray(key) == null) {
            return new ListColumn(key);
        }
        kd.bos.list.ListOperationColumn column = new kd.bos.list.ListOperationColumn();
        column.setKey(key);
        column.setListFieldKey(key);
        for (Object op : ops.getJSONArray(key)) {
            kd.bos.form.operatecol.OperationColItem item = new kd.bos.form.operatecol.OperationColItem();
            item.setOperationKey(op.toString());
            column.getOperationColItems().add(item);
        }
        return column;
    }
}
