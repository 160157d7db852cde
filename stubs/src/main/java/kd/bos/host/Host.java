// Host stand-in: the session of one run. It holds the ordered log of everything a user would
// see, the open views by page id, the current user, the permission table that a run seeds
// (everything is allowed unless the run denies it), and the reset hooks of other stand-ins.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
    private static final List<String> LOG = new ArrayList<>();
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final Set<String> DENIED = new HashSet<>();
    private static final List<Runnable> RESETS = new ArrayList<>();
    private static final AtomicLong PAGES = new AtomicLong();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
        "kd.bos.form.container.", "kd.bos.filter.", "kd.bos.report.", "kd.bos.ext.form.control.", "kd.bos.form.chart.",
        "kd.bos.form.cardentry.", "kd.bos.workflow.component."};
    private static final Map<String, Map<String, Object>> APP_CACHES = new LinkedHashMap<>();
    private static final Map<String, Task> TASKS = new LinkedHashMap<>();
    private static List<Long> permOrgs;
    private static final Map<String, java.util.Set<Long>> PERM_DATA = new LinkedHashMap<>();
    private static boolean superUser;
    private static long userId = 1L;
    private static long orgId = 100L;

    private Host() {
    }

    /** Clears the store, the log, the views, the permissions and every stand-in's state. */
    public static synchronized void reset() {
        LOG.clear();
        VIEWS.clear();
        DENIED.clear();
        PAGES.set(0);
        APP_CACHES.clear();
        TASKS.clear();
        permOrgs = null;
        PERM_DATA.clear();
        superUser = false;
        userId = 1L;
        orgId = 100L;
        Store.reset();
        for (Runnable r : new ArrayList<>(RESETS)) {
            r.run();
        }
    }

    /** A stand-in whose state lives in static fields registers how to clear it. */
    public static synchronized void onReset(Runnable reset) {
        RESETS.add(reset);
    }

    public static synchronized void log(String source, String event, Object detail) {
        LOG.add(line(source, event, detail));
    }

    /** One line as the log and the screen print it: source, event and detail (JSON unless text). */
    public static String line(String source, String event, Object detail) {
        String text = detail == null ? "" : " " + (detail instanceof String ? detail
            : JSON.toJSONString(plainRows(detail), SerializerFeature.WriteDateUseDateFormat));
        return source + ": " + event + text;
    }

    /** The views of the run that are still open, oldest first. */
    public static synchronized List<FormView> openViews() {
        List<FormView> open = new ArrayList<>();
        VIEWS.values().stream().filter(v -> !v.isClosed()).forEach(open::add);
        return open;
    }

    /** A value as a page shows it: base data by its name (else number, else id), numbers plainly. */
    public static Object shown(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            List<Object> out = new ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                out.add(shown(row.getDataEntityType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row));
            }
            return out;
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject d = (kd.bos.dataentity.entity.DynamicObject) v;
            String name = d.getDataEntityType().getProperty("name") != null ? d.getString("name") : null;
            String number = d.getDataEntityType().getProperty("number") != null ? d.getString("number") : null;
            return name != null && !name.isEmpty() ? name : number != null && !number.isEmpty() ? number : d.getPkValue();
        }
        if (v instanceof kd.bos.dataentity.entity.LocaleString) {
            return ((kd.bos.dataentity.entity.LocaleString) v).getLocaleValue();
        }
        return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v;
    }

    /** The log of this run, in order. */
    public static synchronized List<String> log() {
        return new ArrayList<>(LOG);
    }

    public static String newPageId() {
        return "page" + PAGES.incrementAndGet();
    }

    public static synchronized void register(FormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static synchronized FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** The most recently opened, still open view of a form (or of a list's bill form). */
    public static synchronized FormView latest(String formId) {
        List<FormView> views = new ArrayList<>(VIEWS.values());
        for (int i = views.size() - 1; i >= 0; i--) {
            FormView v = views.get(i);
            boolean match = formId.equals(v.getFormId()) || (v instanceof ListView && formId.equals(((ListView) v).getBillFormId()));
            if (match && !v.isClosed()) {
                return v;
            }
        }
        return null;
    }

    /** Creates the view of a shown form: a list view for a list, a bill view for a bill, a report view for a report, a form view otherwise. */
    public static FormView createView(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof ListShowParameter) {
            // A list form of its own (metadata of type "list") runs its list plug-ins on the bill form's rows.
            Metadata.FormMeta listForm = Metadata.form(parameter.getFormId());
            Metadata.FormMeta meta = listForm != null && listForm.isList() ? listForm
                : Metadata.form(((ListShowParameter) parameter).getBillFormId());
            return new ListView(parameter, meta, parent);
        }
        Metadata.FormMeta meta = Metadata.form(parameter.getFormId());
        if (meta != null && "bill".equals(meta.type)) {
            return new kd.bos.mvc.bill.BillView(parameter, meta, parent);
        }
        if ((meta != null && "report".equals(meta.type)) || parameter instanceof kd.bos.report.ReportShowParameter) {
            return new kd.bos.mvc.report.ReportView(parameter, meta, parent);
        }
        return new FormView(parameter, meta, parent);
    }

    /** Opens a form as the user would, from the launcher or a test. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = createView(parameter, null);
        view.open();
        return view;
    }

    /** A new object of a class that metadata or a scenario names; what says which kind, for the error. */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className, String what) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + what + " " + className, e);
        }
    }

    public static Control newControl(String kind) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + kind).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + kind, e);
            }
        }
        throw new IllegalStateException("no control class " + kind);
    }

    public static long userId() {
        return userId;
    }

    public static long orgId() {
        return orgId;
    }

    public static void setUser(long user, long org) {
        userId = user;
        orgId = org;
    }

    // Denies a permission, given as entity/permItem, entity/* (any item), a star then /permItem (any entity), or a star alone.
    public static synchronized void deny(String key) {
        DENIED.add(key);
    }

    /** Whether the current user holds a permission item on an entity. */
    public static synchronized boolean allowed(String entity, String permItem) {
        return !(DENIED.contains("*") || DENIED.contains(entity + "/" + permItem) || DENIED.contains(entity + "/*")
            || DENIED.contains("*/" + permItem));
    }

    /** The application cache of an app: values kept by key for the whole run. */
    public static synchronized Map<String, Object> appCache(String appId) {
        return APP_CACHES.computeIfAbsent(appId, k -> new LinkedHashMap<>());
    }

    /** A background task of the run, created on first use. */
    public static synchronized Task task(String taskId) {
        return TASKS.computeIfAbsent(taskId, Task::new);
    }

    /** A background task of the run, or null when there is none. */
    public static synchronized Task existingTask(String taskId) {
        return TASKS.get(taskId);
    }

    /** A background task: its progress, result data and state. */
    public static final class Task {
        public final String id;
        public int progress;
        public String desc;
        public Map<String, Object> customData;
        public String status = "RUNNING";
        public boolean end;
        public Map<String, Object> params = new LinkedHashMap<>();

        Task(String id) {
            this.id = id;
        }
    }

    /** The orgs the user may work in, or null for all orgs. */
    public static synchronized List<Long> permOrgs() {
        return permOrgs;
    }

    public static synchronized void setPermOrgs(List<Long> orgs) {
        permOrgs = orgs;
    }

    public static boolean isSuperUser() {
        return superUser;
    }

    public static void setSuperUser(boolean isSuper) {
        superUser = isSuper;
    }

    /** The operation object of a type: its own class (save gives Save, submit Submit...) or a plain FormOperate. */
    public static kd.bos.form.operate.FormOperate newOperate(String key, String type, kd.bos.dataentity.OperateOption option,
        kd.bos.form.IFormView view) {
        String name = type.isEmpty() ? type : Character.toUpperCase(type.charAt(0)) + type.substring(1);
        name = "saveandnew".equals(type) ? "SaveAndNew" : "unaudit".equals(type) ? "UnAudit" : name;
        try {
            return (kd.bos.form.operate.FormOperate) Class.forName("kd.bos.entity.operate." + name)
                .getConstructor(String.class, String.class, kd.bos.dataentity.OperateOption.class, kd.bos.form.IFormView.class)
                .newInstance(key, type, option, view);
        } catch (ClassNotFoundException e) {
            return new kd.bos.form.operate.FormOperate(key, type, option, view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The ids of one kind of data (payroll groups, scenes...) that the user may use, or null when
     * the run does not limit them. Seeded as "permData": {"payrollgroup": [1, 2]}.
     */
    public static synchronized java.util.Set<Long> permData(String kind, String entity, String permItem) {
        java.util.Set<Long> ids = PERM_DATA.get(kind);
        return ids == null ? null : new java.util.LinkedHashSet<>(ids);
    }

    public static synchronized void setPermData(String kind, java.util.Collection<Long> ids) {
        PERM_DATA.put(kind, new java.util.LinkedHashSet<>(ids));
    }

    /** Data entities in logged details are shown as their values, entries as arrays. */
    private static Object plainRows(Object detail) {
        if (detail instanceof kd.bos.dataentity.entity.DynamicObject) {
            return Store.toMap((kd.bos.dataentity.entity.DynamicObject) detail);
        }
        if (detail instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            ((Map<?, ?>) detail).forEach((k, v) -> out.put(k, plainRows(v)));
            return out;
        }
        if (detail instanceof java.util.Collection) {
            List<Object> out = new ArrayList<>();
            ((java.util.Collection<?>) detail).forEach(v -> out.add(plainRows(v)));
            return out;
        }
        return detail;
    }

    /** The base data service: base data an org may use is what that org created. */
    public static kd.bos.service.IBaseDataService baseDataService() {
        return (entity, orgId) -> new kd.bos.orm.query.QFilter("createorg.id", "=", orgId);
    }
}
