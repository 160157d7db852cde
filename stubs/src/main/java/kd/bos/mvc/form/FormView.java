// Stand-in for the platform's form view. It runs a form's plug-ins through the host lifecycle,
// keeps every user-visible effect in the host log (notifications, confirms, forms shown,
// visibility, values, returned data, closing), opens child views for shown forms that have
// metadata, and runs operations on the host store between the before and after events.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.HostModel;
import kd.bos.host.HostPageCache;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView, kd.bos.bill.IBillView, kd.bos.mvc.base.BaseView {
    protected final FormShowParameter showParameter;
    protected final Metadata.FormMeta meta;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final IPageCache pageCache = new HostPageCache();
    protected final List<FormView> children = new ArrayList<>();
    protected HostModel model;
    protected Object returnData;
    protected boolean opened;
    protected boolean closed;
    /** Host: a page in a container that a later page took the place of. */
    protected boolean replaced;
    protected OperationStatus status;
    protected ConfirmCallBackListener pendingConfirm;
    protected final Map<String, Boolean> visible = new LinkedHashMap<>();
    protected final Map<String, Boolean> enabled = new LinkedHashMap<>();

    public FormView(FormShowParameter showParameter, Metadata.FormMeta meta, FormView parent) {
        this.showParameter = showParameter;
        this.meta = meta;
        this.parent = parent;
        this.status = showParameter.getStatus();
        if (showParameter.getCaption() == null && meta != null) {
            showParameter.setCaption(meta.caption);
        }
        if (parent != null && showParameter.getParentPageId() == null) {
            showParameter.setParentPageId(parent.getPageId());
        }
        MainEntityType type = Store.type(getEntityId());
        if (meta != null && !meta.entity.equals(meta.id) && Metadata.form(meta.entity) == null) {
            Store.declare(type, meta);
        }
        Host.register(this);
        if (meta != null) {
            for (String name : pluginNames()) {
                plugins.add(newPlugin(name));
            }
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, type);
        each(p -> p.getEntityType(typeArgs));
        this.model = new HostModel(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : type);
        this.model.setChangeListener(this::firePropertyChanged);
        this.model.setRowListener((entryKey, rowIndexes) -> {
            kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs args =
                new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(model, entryKey, rowIndexes);
            each(p -> p.beforeDeleteRow(args));
            return !args.isCancel();
        });
    }

    protected List<String> pluginNames() {
        return meta.plugins;
    }

    private AbstractFormPlugin newPlugin(String name) {
        AbstractFormPlugin p = Host.newInstance(name, "plug-in");
        p.setView(this);
        p.setPluginName(name);
        return p;
    }

    /** Host: every plug-in of this view, in order. */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    protected void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Fires an event on the plug-ins in order until one cancels it; true when one did. */
    protected boolean cancelledBy(Consumer<AbstractFormPlugin> event, java.util.function.BooleanSupplier cancelled) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
            if (cancelled.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Host: opens this form, firing the lifecycle events; false when a plug-in cancelled it. */
    public boolean open() {
        EventObject e = new EventObject(this);
        each(AbstractFormPlugin::initialize);
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(showParameter);
        each(p -> p.loadCustomControlMetas(metas));
        if (!metas.getItems().isEmpty()) {
            log("customControls", metas.getItems());
        }
        each(p -> p.registerListener(e));
        if (!preOpen(new PreOpenFormEventArgs(showParameter, showParameter))) {
            return false;
        }
        loadData(e);
        // Values set while the page binds its data raise no change events.
        model.beginInit();
        each(p -> p.beforeBindData(e));
        model.endInit();
        each(p -> p.afterBindData(e));
        bindEmbeddedLists();
        opened = true;
        drawGrids();
        showEmbeds();
        return true;
    }

    /** Fires preOpenForm until a plug-in cancels; a cancelled page is logged and closed, and false is returned. */
    protected boolean preOpen(PreOpenFormEventArgs pre) {
        if (cancelledBy(p -> p.preOpenForm(pre), pre::isCancel)) {
            log("open.cancelled", pre.getCancelMessage());
            closed = true;
            return false;
        }
        return true;
    }

    protected void loadData(EventObject e) {
        Object pk = showParameter.getPkId();
        DynamicObject row = pk == null ? null : Store.find(getEntityId(), pk);
        if (row != null) {
            model.beginInit();
            model.createNewData(Store.copy(row));
            model.endInit();
            each(p -> p.afterLoadData(e));
        } else {
            kd.bos.entity.datamodel.events.BizDataEventArgs bizData = new kd.bos.entity.datamodel.events.BizDataEventArgs(this);
            each(p -> p.createNewData(bizData));
            model.beginInit();
            if (bizData.getDataEntity() instanceof DynamicObject) {
                model.createNewData((DynamicObject) bizData.getDataEntity());
            } else {
                model.createNewData();
            }
            model.endInit();
            each(p -> p.afterCreateNewData(e));
        }
        model.setDataChanged(false);
    }

    protected void firePropertyChanged(PropertyChangedArgs args) {
        each(p -> p.propertyChanged(args));
        Control c = controls.get(args.getProperty().getName());
        if (c instanceof kd.bos.form.field.MainOrgEdit) {
            ((kd.bos.form.field.MainOrgEdit) c).hostChanged(args.getChangeSet()[0].getOldValue(),
                args.getChangeSet()[0].getNewValue());
        }
    }

    public void log(String event, Object detail) {
        Host.log(logSource(), event, detail);
    }

    /** The name the log gives this view. */
    protected String logSource() {
        return getFormId();
    }

    /** Host: what the page shows, one line a row: its shown header field values, then each entry's rows. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        DynamicObject data = model.getDataEntity();
        if (replaced || data == null) {
            return lines;
        }
        Map<String, Object> header = shownValues(data);
        if (!header.isEmpty()) {
            lines.add(Host.line(logSource(), "fields", header));
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp && !hidden(p.getName())) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    lines.add(Host.line(logSource(), p.getName() + " row " + i, shownValues(rows.get(i))));
                }
            }
        }
        return lines;
    }

    /** The values of a data row that the page shows: those set and not hidden, but the id. */
    private Map<String, Object> shownValues(DynamicObject row) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            if (!"id".equals(p.getName()) && !(p instanceof kd.bos.entity.property.EntryProp) && !isEmpty(v)
                && !hidden(p.getName())) {
                out.put(p.getName(), Host.shown(v));
            }
        }
        return out;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta != null ? meta.entity : getFormId();
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                c.setKey(key);
                c.setView(this);
            }
            if (c instanceof kd.bos.form.container.Tab && meta != null && meta.raw.getJSONObject("currentTabs") != null) {
                // A tab control starts on the page its metadata names ("currentTabs").
                ((kd.bos.form.container.Tab) c).hostSetCurrentTab(meta.raw.getJSONObject("currentTabs").getString(key));
            }
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            each(p -> p.onGetControl(args));
            if (args.getControl() != c) {
                log("control " + key, args.getControl() == null ? null : args.getControl().getClass().getSimpleName());
            }
            c = args.getControl();
            if (c != null) {
                if (c.getKey() == null) {
                    c.setKey(key);
                }
                c.setView(this);
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        if (meta == null) {
            return null;
        }
        String kind = meta.controls.get(key);
        if (kind != null) {
            return Host.newControl(kind);
        }
        String field = meta.fieldType(key);
        Metadata.FormMeta entityMeta = meta.entity.equals(meta.id) ? null : Metadata.form(meta.entity);
        if (field == null && entityMeta != null) {
            // A form of an entity with its own metadata shows that entity's fields.
            field = entityMeta.fieldType(key);
        }
        if (field != null) {
            if (field.startsWith("basedata") || field.startsWith("mulbasedata")) {
                return new BasedataEdit();
            }
            if (field.startsWith("decimal") || field.startsWith("amount")) {
                return new kd.bos.form.field.DecimalEdit();
            }
            if (field.startsWith("date")) {
                return new kd.bos.form.field.DateEdit();
            }
            return field.startsWith("combo") ? new ComboEdit() : new FieldEdit();
        }
        if (meta.entries.containsKey(key) || (entityMeta != null && entityMeta.entries.containsKey(key))) {
            return Host.newControl("EntryGrid");
        }
        return null;
    }

    /** Host: the control with this key, or a plain button when the form does not declare one. */
    public Control controlOrButton(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Button();
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return c;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        // The client hands custom parameters to the page as JSON: a collection arrives as a JSON array.
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Collection
            && !(v instanceof com.alibaba.fastjson.JSONArray)
            ? new com.alibaba.fastjson.JSONArray(new ArrayList<Object>((java.util.Collection<?>) v)) : v);
        Map<String, Object> detail = new LinkedHashMap<>();
        if (parameter instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) parameter;
            detail.put("billFormId", lp.getBillFormId());
            if (!lp.getListFilterParameter().allFilters().isEmpty()) {
                detail.put("filters", lp.getListFilterParameter().toString());
            }
        }
        if (parameter.getPkId() != null) {
            detail.put("pkId", parameter.getPkId());
        }
        detail.put("showType", String.valueOf(parameter.getOpenStyle().getShowType()));
        if (!parameter.getCustomParams().isEmpty()) {
            detail.put("params", parameter.getCustomParams());
        }
        log("showForm " + parameter.getFormId(), detail);
        String target = parameter.getOpenStyle().getTargetKey();
        if (parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer && target != null) {
            // A page shown in a container takes the place of the page the container held: that one is no longer seen.
            children.stream().filter(c -> target.equals(c.showParameter.getOpenStyle().getTargetKey())).forEach(c -> c.replaced = true);
        }
        FormView child = Host.createView(parameter, this);
        children.add(child);
        // A pick list of base data opens on the entity's rows, with or without list metadata.
        if (child.meta != null || (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp())) {
            if (deferredOpens != null) {
                deferredOpens.add(child);
            } else {
                child.open();
            }
        }
    }

    /** Host: the views this one has shown, oldest first. */
    public List<FormView> getChildren() {
        return children;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
        log("visible " + String.join(",", keys), visible);
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        for (String k : keys) {
            this.enabled.put(k, enabled);
        }
        log("enable " + String.join(",", keys), enabled);
    }

    @Override
    public void setEnable(Boolean enabled, int rowIndex, String... keys) {
        for (String k : keys) {
            this.enabled.put(k + "#" + rowIndex, enabled);
        }
        log("enable " + String.join(",", keys) + " row " + rowIndex, enabled);
    }

    /** Host: whether a plug-in has hidden the key's control. */
    private boolean hidden(String key) {
        return Boolean.FALSE.equals(visible.get(key));
    }

    /** Host: the last visibility set for a key, or null. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Host: the last enabled state set for a key, or null. */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    @Override
    public void showErrorNotification(String message) {
        log("notification.error", message);
    }

    @Override
    public void showTipNotification(String message) {
        log("notification.tip", message);
    }

    /**
     * The delay is ignored in this stub, which logs only the message, unlike the platform, where
     * it sets how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("notification.success", message);
    }

    /**
     * The delay is ignored in this stub, which logs only the message, unlike the platform, where
     * it sets how long the success notice stays on screen.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        log("message", message);
    }

    /**
     * The message type is dropped in this stub, and only the text and the detail reach the log; on
     * the platform the type sets the kind of message box the client shows.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        log("message", detail == null ? message : message + " / " + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        pendingCustomValue = null;
        log("confirm" + (listener == null ? "" : " " + listener.getCallBackId()), message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + " / " + detail, options, listener);
    }

    /**
     * The button captions are ignored in this stub, unlike the platform, where they replace the
     * labels of the confirm's buttons.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        showConfirm(message, detail, options, types, listener);
    }

    /** Host: the user answers the open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            throw new IllegalStateException("no confirm is open on " + getFormId());
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        evt.setCustomVaule(pendingCustomValue);
        pendingCustomValue = null;
        IFormPlugin target = listener.getPlugin();
        each(p -> {
            if (target == null || target == p) {
                p.confirmCallBack(evt);
            }
        });
    }

    @Override
    public void showOperationResult(OperationResult result) {
        log("operationResult", result.toString());
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = meta != null && meta.operations.containsKey(operateKey) ? meta.operations.get(operateKey)
            : (operateKey.startsWith("donothing") ? "donothing" : operateKey);
        FormOperate operate = Host.newOperate(operateKey, type, option, this);
        prepare(operate);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        // Forms shown while the plug-ins check the operation open once the checks are done, as the
        // client opens them after the response: by then the plug-ins have kept what the forms read.
        List<FormView> outer = deferredOpens;
        deferredOpens = new ArrayList<>();
        try {
            if (cancelledBy(p -> p.beforeDoOperation(before), before::isCancel)) {
                log("operation " + operateKey, "cancelled");
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                return r;
            }
        } finally {
            List<FormView> shown = deferredOpens;
            deferredOpens = outer;
            shown.forEach(FormView::open);
        }
        OperationResult result = execute(operate);
        log("operation " + operateKey, result.toString());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    protected void prepare(FormOperate operate) {
    }

    /** Runs the operation's service plug-ins, if any, around the host's work on the form's data. */
    protected OperationResult execute(FormOperate operate) {
        String empty = "save".equals(operate.getType()) || "submit".equals(operate.getType()) ? emptyMustInput() : null;
        if (empty != null) {
            // The platform refuses to save or submit while a required field is empty, and names it.
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            refused.addErrorInfo(new kd.bos.entity.operate.result.OperateErrorInfo("", empty, model.getDataEntity().getPkValue()));
            return refused;
        }
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(model.getDataEntity()));
        return kd.bos.host.OpServices.run(getEntityId(), operate.getOperateKey(), rows, operate.getOption(),
            accepted -> accepted.isEmpty() ? new OperationResult() : executeOnStore(operate));
    }

    /** The first required field (its property's or its control's must-input) that the view shows left empty, named; null when none is. */
    private String emptyMustInput() {
        DynamicObject data = model.getDataEntity();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    for (kd.bos.dataentity.metadata.IDataEntityProperty f : rows.get(i).getDataEntityType().getProperties()) {
                        if (mustInput(f) && isEmpty(rows.get(i).get(f.getName()))) {
                            return "第" + (i + 1) + "行：请填写“" + f.getDisplayName().getLocaleValue() + "”。";
                        }
                    }
                }
            } else if (mustInput(p) && isEmpty(data.get(p.getName()))) {
                return "请填写“" + p.getDisplayName().getLocaleValue() + "”。";
            }
        }
        return null;
    }

    private boolean mustInput(kd.bos.dataentity.metadata.IDataEntityProperty p) {
        Control c = controls.get(p.getName());
        return !hidden(p.getName())
            && ((p instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) p).isMustInput())
            || (c instanceof FieldEdit && ((FieldEdit) c).isMustInput()));
    }

    private static boolean isEmpty(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty())
            || (v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty());
    }

    /** Runs an operation on the store: save, delete, submit, audit, unaudit, enable, disable, refresh. */
    private OperationResult executeOnStore(FormOperate operate) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        switch (operate.getType()) {
            case "save":
                result.getSuccessPkIds().add(Store.save(data));
                model.setDataChanged(false);
                break;
            case "delete":
                if (data.getPkValue() != null) {
                    Store.deleteIds(getEntityId(), Arrays.asList(data.getPkValue()));
                    result.getSuccessPkIds().add(data.getPkValue());
                }
                break;
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
            case "enable":
            case "disable":
                setState(data, operate.getType());
                result.getSuccessPkIds().add(Store.save(data));
                break;
            case "refresh":
                refresh();
                break;
            case "close":
                close();
                break;
            case "newentry":
                addEntryRow(operateEntry(operate));
                break;
            case "deleteentry":
                deleteEntryRows(operateEntry(operate));
                break;
            default:
                break;
        }
        result.setBillCount(result.getSuccessPkIds().size());
        return result;
    }

    /** The entry an entry operation works on: the option's "entryKey", else the form's first entry. */
    private String operateEntry(FormOperate operate) {
        String entry = operate.getOption().getVariableValue("entryKey", null);
        return entry != null ? entry : meta.entries.keySet().iterator().next();
    }

    /** Deletes the rows selected in the entry's grid, or its current row when none is selected. */
    private void deleteEntryRows(String entryKey) {
        Control c = getControl(entryKey);
        int[] rows = c instanceof kd.bos.form.control.EntryGrid ? ((kd.bos.form.control.EntryGrid) c).getSelectRows() : null;
        if (rows == null || rows.length == 0) {
            rows = new int[] {model.getEntryCurrentRowIndex(entryKey)};
        }
        model.deleteEntryRows(entryKey, rows);
        log("deleteEntry " + entryKey, rows);
        if (c instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) c).clearEntryState();
        }
        kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs deleted = new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(entryKey, rows);
        each(p -> p.afterDeleteRow(deleted));
    }

    /** Sets the status field that a state operation changes. */
    protected static void setState(DynamicObject row, String operation) {
        switch (operation) {
            case "enable":
            case "disable":
                row.set("enable", "enable".equals(operation) ? "1" : "0");
                return;
            default:
                String field = row.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
                row.set(field, "submit".equals(operation) ? "B" : "audit".equals(operation) ? "C" : "A");
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        log("returnData", data);
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent evt = new BeforeClosedEvent(this);
        if (cancelledBy(p -> p.beforeClosed(evt), evt::isCancel)) {
            log("close.cancelled", null);
            return;
        }
        closed = true;
        log("close", null);
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.fireClosedCallBack(cb, returnData);
        }
    }

    /** Host: whether this view has closed. */
    public boolean isClosed() {
        return closed;
    }

    protected void fireClosedCallBack(CloseCallBack cb, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), data);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (cb.getPlugin() == p || (cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName()))) {
                p.closedCallBack(evt);
            }
        }
    }

    /**
     * An empty body in this stub: on the platform this sends the given view's pending client
     * actions along with the current response, so changes made to another page reach the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateView() {
        log("updateView", null);
    }

    @Override
    public void updateView(String key) {
        packageGrid(key);
        reloadLists(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        packageGrid(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        log("controlMetadata " + key, metadata);
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        log("status", status);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) new kd.bos.host.HostClientProxy(this);
        }
        return null;
    }

    /**
     * An empty body in this stub: on the platform this stores the show parameter for the page, so
     * changes made to it, such as custom parameters, are seen by later requests.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void download(String url) {
        log("download", url);
    }

    @Override
    public void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject row = pk == null ? null : Store.find(getEntityId(), pk);
        EventObject e = new EventObject(this);
        if (row != null) {
            model.beginInit();
            model.createNewData(Store.copy(row));
            model.endInit();
            each(p -> p.afterLoadData(e));
        }
        log("refresh", null);
        // The platform loads the row again and binds it again.
        model.beginInit();
        each(p -> p.beforeBindData(e));
        model.endInit();
        each(p -> p.afterBindData(e));
    }

    @Override
    public void setFormTitle(LocaleString title) {
        log("title", title == null ? null : title.getLocaleValue());
    }

    /**
     * An empty body in this stub, which shows no loading mask and logs nothing, unlike the
     * platform, where the client shows the message until hideLoading.
     */
    @Override
    public void showLoading(LocaleString message) {
    }

    /**
     * An empty body in this stub, unlike the platform, where it removes the loading mask that
     * showLoading put up.
     */
    @Override
    public void hideLoading() {
    }

    /** Keys of the controls that plug-ins build themselves (onGetControl) rather than the metadata. */
    protected final java.util.Set<String> customControls = new java.util.HashSet<>();

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(java.util.Arrays.asList(keys));
    }

    @Override
    public kd.bos.form.container.FormRoot getRootControl() {
        if (root == null && meta != null && meta.raw.getJSONObject("containers") != null) {
            return buildRoot();
        }
        if (root == null) {
            root = new kd.bos.form.container.FormRoot();
            root.setKey(getFormId());
            root.setView(this);
            if (meta != null) {
                for (String key : meta.controls.keySet()) {
                    Control c = controls.containsKey(key) ? controls.get(key) : createControl(key);
                    c.setKey(key);
                    c.setView(this);
                    root.getItems().add(c);
                }
            }
        }
        return root;
    }

    @Override
    public void openUrl(String url) {
        log("openUrl", url);
    }

    /** Host: a user click on a control. */
    public void click(String key) {
        controlOrButton(key).click();
    }

    /** Host: a user click on a toolbar item; an item bound to an operation then runs it. */
    public void itemClick(String itemKey) {
        String op = meta == null ? null : meta.items.get(itemKey);
        java.util.Set<Object> heard = new java.util.HashSet<>();
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, op == null ? itemKey : op);
        each(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            log("itemClick " + itemKey, "cancelled");
            return;
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof Toolbar) {
                Toolbar bar = (Toolbar) c;
                kd.bos.form.control.events.ItemClickEvent evt = new kd.bos.form.control.events.ItemClickEvent(bar, itemKey,
                    op == null ? itemKey : op);
                for (kd.bos.form.control.events.ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
                    if (heard.add(l)) {
                        l.itemClick(evt);
                    }
                }
            }
        }
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** Host: one tick of every started progress bar. */
    public void tick() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof ProgressBar) {
                ((ProgressBar) c).tick();
            }
        }
        for (FormView child : new ArrayList<>(getChildren())) {
            if (!child.isClosed()) {
                child.tick();
            }
        }
    }

    @Override
    public String toString() {
        return getFormId() + "(" + getPageId() + ")";
    }

    /** Host: a custom control sends an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control grid = controlOrButton(key);
        if (grid instanceof kd.bos.form.control.EntryGrid && "setRowData".equals(eventName)) {
            ((kd.bos.form.control.EntryGrid) grid).hostSetRowData(eventArgs);
            return;
        }
        CustomEventArgs args = new CustomEventArgs(grid, key, eventName, eventArgs);
        each(p -> p.customEvent(args));
    }

    private kd.bos.form.container.FormRoot root;

    /** Host: a refreshed entry grid packages its rows again. */
    private void packageGrid(String key) {
        Control c = controls.get(key);
        if (c instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) c).hostPackage();
        }
    }

    /** The client calls the page back at once with this name. */
    @Override
    public void addClientCallBack(String name) {
        log("clientCallBack", name);
        kd.bos.form.events.ClientCallBackEvent evt = new kd.bos.form.events.ClientCallBackEvent(this, name);
        each(p -> p.clientCallBack(evt));
    }

    @Override
    public void scrollIntoView(String key) {
        log("scrollIntoView", key);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showFieldTip(kd.bos.form.FieldTip fieldTip) {
        log("fieldTip", fieldTip.toString());
    }

    /**
     * An empty body in this stub: the platform refreshes that one cell of the grid on the client,
     * while here nothing is repackaged or logged.
     */
    @Override
    public void updateView(String key, int rowIndex, int columnIndex) {
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    /** Sets the bill status of the page. */
    @Override
    public void setBillStatus(kd.bos.bill.BillOperationStatus status) {
        log("billStatus", String.valueOf(status));
    }

    private String pendingCustomValue;

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        showConfirm(message, detail, options, types, listener);
        pendingCustomValue = customValue;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, Map<String, Object> settings,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String... customValue) {
        showConfirm(message, detail, options, ConfirmTypes.Default, listener, buttonCaptions,
            customValue == null || customValue.length == 0 ? null : customValue[0]);
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        log("operationResult " + operateName, result.toString());
    }

    /** Loads another stored record into this page and binds it again. */
    @Override
    public void load(Object pkId) {
        showParameter.setPkId(pkId);
        log("load", pkId);
        EventObject e = new EventObject(this);
        loadData(e);
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
    }

    /**
     * Host: shows the embedded forms that the metadata names under "embeds" (control key to
     * {"form", "name", "join", "model", "status", "pkParam": custom param holding the record id}), each in its container, after the plug-ins that listen to
     * embedded forms have filled its show parameter.
     */
    protected void showEmbeds() {
        com.alibaba.fastjson.JSONObject embeds = meta == null ? null : meta.raw.getJSONObject("embeds");
        if (embeds == null) {
            return;
        }
        for (String key : embeds.keySet()) {
            com.alibaba.fastjson.JSONObject def = embeds.getJSONObject(key);
            kd.bos.form.control.embedform.EmbedForm embed = new kd.bos.form.control.embedform.EmbedForm();
            embed.setKey(key);
            embed.setView(this);
            embed.setRefFormNumber(def.getString("form"));
            embed.setRefModelType(def.getString("model"));
            embed.setJoinRightField(def.getString("join"));
            embed.setName(new LocaleString(def.getString("name") == null ? key : def.getString("name")));
            controls.put(key, embed);
            FormShowParameter p = new FormShowParameter();
            p.setFormId(def.getString("form"));
            p.setPageId(Host.newPageId());
            p.getOpenStyle().setShowType(kd.bos.form.ShowType.InContainer);
            p.getOpenStyle().setTargetKey(key);
            kd.bos.form.control.embedform.BeforeShowEmbedFormEvent evt = new kd.bos.form.control.embedform.BeforeShowEmbedFormEvent(embed, p);
            p.setStatus(def.getString("status") == null ? OperationStatus.VIEW : OperationStatus.valueOf(def.getString("status")));
            each(pl -> {
                if (pl instanceof kd.bos.form.control.embedform.EmbedFormListener) {
                    ((kd.bos.form.control.embedform.EmbedFormListener) pl).beforeShowEmbedForm(evt);
                }
            });
            if (def.getString("pkParam") != null && p.getCustomParam(def.getString("pkParam")) != null) {
                p.setPkId(Store.convert(null, "id", p.getCustomParam(def.getString("pkParam"))));
            }
            showForm(p);
        }
    }

    /** Host: draws every entry grid that has package-data listeners. */
    protected void drawGrids() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) c).hostPackage();
            }
        }
    }

    /** Adds a row to an entry as a user does: the grid selects it and the plug-ins hear afterAddRow. */
    private void addEntryRow(String entryKey) {
        int row = model.createNewEntryRow(entryKey);
        Control c = getControl(entryKey);
        if (c instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) c).selectRows(new int[] {row}, row);
        }
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs evt = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(this,
            (kd.bos.entity.property.EntryProp) model.getDataEntityType().getProperty(entryKey), row);
        each(p -> p.afterAddRow(evt));
    }

    /** Host: the user types a value; the plug-ins may refuse it before it reaches the model. */
    public void postBack(String key, Object value, int row) {
        kd.bos.form.events.BeforeFieldPostBackEvent evt = new kd.bos.form.events.BeforeFieldPostBackEvent(this, key, value);
        if (cancelledBy(p -> p.beforeFieldPostBack(evt), evt::isCancel)) {
            log("postBack " + key, "cancelled");
            return;
        }
        model.setValue(key, value, row);
    }

    /** Registers the given controls, and those inside containers among them, under their keys. */
    public void createControlIndex(List<Control> items) {
        for (Control c : items) {
            controls.put(c.getKey(), c);
            if (c instanceof kd.bos.form.container.Container) {
                createControlIndex(((kd.bos.form.container.Container) c).getItems());
            }
        }
    }

    /**
     * Host: the form's root, holding its declared controls; a container listed in the metadata's
     * "containers" (container key to item keys) holds its items instead of the root.
     */
    protected kd.bos.form.container.FormRoot buildRoot() {
        if (root != null) {
            return root;
        }
        root = new kd.bos.form.container.FormRoot();
        root.setKey(getFormId());
        root.setView(this);
        com.alibaba.fastjson.JSONObject containers = meta == null ? null : meta.raw.getJSONObject("containers");
        java.util.Set<String> inner = new java.util.HashSet<>();
        if (containers != null) {
            containers.values().forEach(v -> ((com.alibaba.fastjson.JSONArray) v).forEach(k -> inner.add(k.toString())));
        }
        List<String> keys = new ArrayList<>(meta == null ? new ArrayList<>() : meta.controls.keySet());
        if (containers != null) {
            for (String k : containers.keySet()) {
                if (!keys.contains(k)) {
                    keys.add(k);
                }
            }
        }
        for (String k : keys) {
            if (!inner.contains(k)) {
                root.getItems().add(rootItem(k, containers));
            }
        }
        return root;
    }

    private Control rootItem(String key, com.alibaba.fastjson.JSONObject containers) {
        if (containers == null || !containers.containsKey(key)) {
            return controlOrButton(key);
        }
        Control c = getControl(key);
        if (!(c instanceof kd.bos.form.container.Container)) {
            c = new kd.bos.form.container.Container();
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        for (Object item : containers.getJSONArray(key)) {
            ((kd.bos.form.container.Container) c).getItems().add(rootItem(item.toString(), containers));
        }
        return c;
    }

    /** Children shown while an operation is being checked, opened when the checks end. */
    private List<FormView> deferredOpens;

    /**
     * Host: the bill lists embedded in this form (metadata "billLists": control key to bill form id)
     * load their rows once the form is bound.
     */
    private void bindEmbeddedLists() {
        com.alibaba.fastjson.JSONObject lists = meta == null ? null : meta.raw.getJSONObject("billLists");
        if (lists != null) {
            for (String key : lists.keySet()) {
                kd.bos.list.BillList list = getControl(key);
                list.setBillFormId(lists.getString(key));
                list.hostBind();
            }
        }
    }

    /** Host: refreshing a bill list with rows of its own, or the container around it, reloads it. */
    private void reloadLists(String key) {
        Control c = controls.get(key);
        for (Control b : new ArrayList<>(controls.values())) {
            if (b instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) b).isOwnList()
                && (b == c || c instanceof kd.bos.form.container.Container)) {
                ((kd.bos.list.BillList) b).hostLoad();
            }
        }
    }
}
