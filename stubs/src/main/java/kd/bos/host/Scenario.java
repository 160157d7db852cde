// Host stand-in: runs one scenario, as the launcher and the tests do. A scenario seeds the store,
// the user, denied permissions, app caches and background tasks; opens a form, a list, a task or
// a task click; then plays the user's steps. The result holds the log and the changed rows.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Plays one scenario against the host. run resets the host, then seeds the user, permissions,
 * store rows, app caches (non-string values as JSON text), background-task state and uploaded
 * workbooks. It then clears the store's change list, so the result reports only what the scenario
 * changed. Integer ids in the parameters become longs. The first key found among form, list, task,
 * engine, convert, step, validate, import and taskClick decides what opens. Each step then acts on
 * that view or on the latest open view it names, and a business error is logged on the view
 * without ending the run.
 */
public final class Scenario {
    private Scenario() {
    }

    /** What a run left: the log, the changed rows, the view it opened and what the open views show at its end. */
    public static final class Result {
        public final List<String> log;
        public final List<String> changes;
        public final FormView view;
        public final List<String> screen = new ArrayList<>();

        Result(List<String> log, List<String> changes, FormView view) {
            this.log = log;
            this.changes = changes;
            this.view = view;
            Host.openViews().forEach(v -> screen.addAll(v.screen()));
        }

        /** Whether some log line contains the text. */
        public boolean logged(String text) {
            return log.stream().anyMatch(l -> l.contains(text));
        }

        /** Whether some line of what the open views show contains the text. */
        public boolean shown(String text) {
            return screen.stream().anyMatch(l -> l.contains(text));
        }

        @Override
        public String toString() {
            return String.join("\n", log) + "\nchanges:\n" + String.join("\n", changes);
        }
    }

    public static Result run(String json) {
        return run(JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField));
    }

    @SuppressWarnings("unchecked")
    public static Result run(JSONObject sc) {
        Host.reset();
        JSONObject user = sc.getJSONObject("user");
        if (user != null) {
            Host.setUser(user.getLongValue("id"), user.getLongValue("org"));
            Host.setSuperUser(user.getBooleanValue("super"));
        }
        JSONArray deny = sc.getJSONArray("deny");
        if (deny != null) {
            deny.forEach(d -> Host.deny(d.toString()));
        }
        JSONArray orgs = sc.getJSONArray("permOrgs");
        if (orgs != null) {
            Host.setPermOrgs(orgs.toJavaList(Long.class));
        }
        JSONObject permData = sc.getJSONObject("permData");
        if (permData != null) {
            permData.keySet().forEach(k -> Host.setPermData(k, permData.getJSONArray(k).toJavaList(Long.class)));
        }
        JSONObject data = sc.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    Store.insert(entity, (Map<String, Object>) row);
                }
            }
        }
        JSONObject caches = sc.getJSONObject("appCache");
        if (caches != null) {
            for (String app : caches.keySet()) {
                JSONObject values = caches.getJSONObject(app);
                for (String key : values.keySet()) {
                    Object v = values.get(key);
                    Host.appCache(app).put(key, v instanceof String ? v : JSON.toJSONString(v));
                }
            }
        }
        JSONObject tasks = sc.getJSONObject("bgTasks");
        if (tasks != null) {
            for (String id : tasks.keySet()) {
                JSONObject t = tasks.getJSONObject(id);
                Host.Task task = Host.task(id);
                task.progress = t.getIntValue("progress");
                task.end = t.getBooleanValue("end");
                task.status = t.getString("status") != null ? t.getString("status") : task.status;
                task.customData = t.getJSONObject("customData") == null ? null
                    : new LinkedHashMap<>(t.getJSONObject("customData"));
            }
        }
        JSONObject files = sc.getJSONObject("files");
        if (files != null) {
            for (String url : files.keySet()) {
                kd.bos.cache.TempFileCache.put(url, xlsx(files.getJSONArray(url)));
            }
        }
        Store.clearChanges();
        Map<String, Object> params = sc.getJSONObject("params") == null ? new LinkedHashMap<>()
            : new LinkedHashMap<>(sc.getJSONObject("params"));
        params.replaceAll((k, v) -> v instanceof Integer && k.toLowerCase().endsWith("id") ? ((Integer) v).longValue() : v);
        params.replaceAll((k, v) -> v instanceof List && k.toLowerCase().endsWith("ids") ? longs((List<Object>) v) : v);
        params.replaceAll((k, v) -> v instanceof Map ? idLists((Map<String, Object>) v) : v);
        FormView view = null;
        if (sc.getString("form") != null) {
            Metadata.FormMeta formMeta = Metadata.form(sc.getString("form"));
            FormShowParameter p = formMeta != null && "bill".equals(formMeta.type) ? billParameter(sc) : new FormShowParameter();
            p.setFormId(sc.getString("form"));
            p.setCustomParams(params);
            p.setPkId(Store.convert(null, "id", sc.get("pkId")));
            if (sc.getString("status") != null) {
                p.setStatus(kd.bos.bill.OperationStatus.valueOf(sc.getString("status")));
            }
            if (sc.get("parent") != null) {
                p.setParentPageId(parentPage(sc.get("parent"), sc.get("parentPkId")).getPageId());
                JSONObject parentCache = sc.getJSONObject("parentCache");
                if (parentCache != null) {
                    parentCache.forEach((k, v) -> Host.view(p.getParentPageId()).getPageCache()
                        .put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
                }
            }
            view = Host.createView(p, sc.get("parent") == null ? null : Host.view(p.getParentPageId()));
            view.open();
        } else if (sc.getString("list") != null) {
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId(sc.getString("list"));
            if (sc.getString("listForm") != null) {
                p.setFormId(sc.getString("listForm"));
            }
            p.setCustomParams(params);
            p.setLookUp(sc.getBooleanValue("lookUp"));
            FormView listParent = sc.get("parent") == null ? null : parentPage(sc.get("parent"), null);
            if (listParent != null) {
                p.setParentPageId(listParent.getPageId());
                p.setParentFormId(listParent.getFormId());
            }
            view = Host.createView(p, listParent);
            view.open();
        } else if (sc.getString("task") != null) {
            runTask(sc.getString("task"), sc.getString("taskId"), params);
        } else if (sc.getString("engine") != null) {
            runEngine(sc);
        } else if (sc.getJSONObject("convert") != null) {
            Convert.run(sc.getJSONObject("convert"));
        } else if (sc.getString("step") != null) {
            view = CalStepHost.openStep(sc.getString("step"), (Long) params.get("calTaskId"), sc.getJSONObject("page"));
        } else if (sc.getString("validate") != null) {
            ImportHost.validate(sc.getString("validate"), sc.getString("entity"), sc.getJSONArray("rows").toJavaList(JSONObject.class));
        } else if (sc.getString("import") != null) {
            ImportHost.run(sc.getString("import"), sc.getString("entity"), sc.getJSONObject("refs").toJavaObject(Map.class),
                sc.getJSONArray("rows").toJavaList(JSONObject.class));
        } else if (sc.getString("taskClick") != null) {
            view = parentView("bos_portal_main");
            clickTask(sc.getString("taskClick"), sc.getString("taskId"), sc.getString("appId"), params, view);
        }
        JSONArray steps = sc.getJSONArray("steps");
        if (steps != null) {
            for (Object s : steps) {
                step(view, (JSONObject) s);
            }
        }
        return new Result(Host.log(), Store.changes(), view);
    }

    /** A plain parent page: the form's view without its plug-ins, so only its children's effects show. */
    private static FormView parentView(String formId) {
        return parentView(formId, null);
    }

    private static void runTask(String className, String taskId, Map<String, Object> params) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            String id = taskId == null ? "task1" : taskId;
            task.setTaskId(id);
            Host.task(id).params = params;
            Host.log("task " + id, "start " + className, params);
            task.execute(RequestContext.get(), params);
            Host.log("task " + id, "done", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start task " + className, e);
        }
    }

    private static void clickTask(String className, String taskId, String appId, Map<String, Object> params,
        FormView main) {
        AbstractTaskClick click = Host.newInstance(className, "task click");
        JobFormInfo info = new JobFormInfo();
        info.setParams(params);
        info.getJobInfo().setAppId(appId);
        info.setParentPageId(main.getPageId());
        click.hostSetup(info, taskId == null ? "task1" : taskId, main, null);
        click.click(new ClickEventArgs(click));
        Host.log("task " + click.getTaskId(), "release", click.release());
    }

    private static void step(FormView root, JSONObject s) {
        FormView view = s.getString("view") != null ? Host.latest(s.getString("view")) : root;
        if (view == null) {
            // A step on a page that is not open (a dialog that a check refused to show) can't be done.
            Host.log("scenario", "step skipped, " + s.getString("view") + " is not open:", s.toJSONString());
            return;
        }
        try {
            act(view, s);
        } catch (kd.bos.exception.KDBizException e) {
            // The platform shows a business error's message to the user: the step stops, the page stays.
            view.log("error", e.getMessage());
        }
    }

    private static void act(FormView view, JSONObject s) {
        if (s.containsKey("click")) {
            view.click(s.getString("click"));
        } else if (s.containsKey("itemClick")) {
            view.itemClick(s.getString("itemClick"));
        } else if (s.containsKey("set")) {
            JSONObject set = s.getJSONObject("set");
            Object value = set.get("value");
            if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")
                && view.getModel().getDataEntityType().getProperty(set.getString("field")) == null) {
                value = Store.date((String) value);
            }
            if (set.containsKey("row")) {
                String entry = Metadata.entryOf(view.getFormId(), set.getString("field"));
                if (entry != null) {
                    view.getModel().setEntryCurrentRowIndex(entry, set.getIntValue("row"));
                }
            }
            view.getModel().setValue(set.getString("field"), value, set.containsKey("row") ? set.getIntValue("row") : -1);
        } else if (s.containsKey("operation")) {
            kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
            JSONObject vars = s.getJSONObject("option");
            if (vars != null) {
                vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
            }
            view.invokeOperation(s.getString("operation"), option);
        } else if (s.containsKey("select")) {
            ((ListView) view).select(pkIds(s.getJSONArray("select")));
        } else if (s.containsKey("confirm")) {
            view.answerConfirm(MessageBoxResult.valueOf(s.getString("confirm")));
        } else if (s.containsKey("closeChild")) {
            FormView child = lastOpenChild(view);
            JSONObject c = s.getJSONObject("closeChild");
            if (c != null && c.containsKey("returnData")) {
                Object data = c.get("returnData");
                if (data instanceof JSONObject) {
                    ((JSONObject) data).replaceAll((k, v) -> v instanceof Integer && k.toLowerCase().endsWith("id")
                        ? ((Integer) v).longValue() : v);
                }
                child.returnDataToParent(hostValue(data));
            }
            if (c != null && c.containsKey("selected") && child instanceof ListView) {
                ((ListView) child).select(pkIds(c.getJSONArray("selected")));
                child.returnDataToParent(((ListView) child).getSelectedRows());
            }
            if (c != null && c.containsKey("selectRows")) {
                kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                for (Object id : c.getJSONArray("selectRows")) {
                    rows.add(new kd.bos.entity.datamodel.ListSelectedRow(Store.convert(null, "id", id)));
                }
                child.returnDataToParent(rows);
            }
            if (c != null && c.containsKey("returnArray")) {
                child.returnDataToParent(c.getJSONArray("returnArray").toArray());
            }
            child.close();
        } else if (s.containsKey("close")) {
            view.close();
        } else if (s.containsKey("hyperlink")) {
            JSONObject h = s.getJSONObject("hyperlink");
            if (h.getString("entry") != null) {
                ((kd.bos.form.control.EntryGrid) view.getControl(h.getString("entry"))).hyperLinkClick(h.getString("field"),
                    h.getIntValue("row"));
            } else {
                ((ListView) view).hyperLink(h.getString("field"), h.getIntValue("row"));
            }
        } else if (s.containsKey("filterF7")) {
            ((ListView) view).filterF7(s.getString("filterF7"));
        } else if (s.containsKey("filterColumn")) {
            ((ListView) view).filterColumn(s.getString("filterColumn"));
        } else if (s.containsKey("f7")) {
            JSONObject f = s.getJSONObject("f7");
            kd.bos.form.field.BasedataEdit edit = view.getControl(f.getString("field"));
            edit.openF7(f.containsKey("row") ? f.getIntValue("row") : -1);
        } else if (s.containsKey("tree")) {
            JSONObject t = s.getJSONObject("tree");
            kd.bos.form.control.TreeView tree = view.getControl(t.getString("key"));
            if (t.containsKey("click")) {
                tree.click(t.getString("click"), false);
            } else if (t.containsKey("dblclick")) {
                tree.click(t.getString("dblclick"), true);
            } else if (t.containsKey("check")) {
                tree.check(t.getString("check"), true);
            } else {
                tree.check(t.getString("uncheck"), false);
            }
        } else if (s.containsKey("search")) {
            JSONObject t = s.getJSONObject("search");
            String key = t.getString("key") != null ? t.getString("key") : t.getString("control");
            kd.bos.form.control.Control searched = view.getControl(key);
            if (searched instanceof kd.bos.filter.FilterContainer) {
                ((kd.bos.filter.FilterContainer) searched).search(t.getString("text"));
            } else {
                ((kd.bos.form.control.Search) searched).enter(t.getString("text"));
            }
        } else if (s.containsKey("entryHyperlink")) {
            JSONObject h = s.getJSONObject("entryHyperlink");
            kd.bos.form.control.EntryGrid grid = view.getControl(h.getString("entry"));
            grid.hyperLinkClick(h.getString("field"), h.getIntValue("row"));
        } else if (s.containsKey("check")) {
            JSONObject c = s.getJSONObject("check");
            kd.bos.form.control.TreeView tree = view.getControl(c.getString("tree"));
            tree.checkNode(c.getString("node"));
        } else if (s.get("rowClick") instanceof JSONArray) {
            ((ListView) view).rowClick(pkIds(s.getJSONArray("rowClick")));
        } else if (s.get("upload") instanceof JSONArray) {
            kd.bos.form.control.Toolbar toolbar = view.getControl("toolbarap");
            toolbar.upload(s.getJSONArray("upload").toJavaList(JSONObject.class).stream()
                .map(o -> (Map<String, Object>) o).collect(java.util.stream.Collectors.toList()));
        } else if (s.containsKey("rowClick")) {
            JSONObject t = s.getJSONObject("rowClick");
            ((kd.bos.form.control.EntryGrid) view.getControl(t.getString("entry"))).rowClick(t.getIntValue("row"),
                t.getBooleanValue("double"));
        } else if (s.containsKey("selectRows")) {
            JSONObject t = s.getJSONObject("selectRows");
            int[] rows = t.getJSONArray("rows").stream().mapToInt(o -> ((Number) o).intValue()).toArray();
            String entry = t.getString("entry") != null ? t.getString("entry") : t.getString("grid");
            kd.bos.form.control.EntryGrid grid = view.getControl(entry);
            grid.getEntryState().setSelectedRows(rows);
            if (rows.length > 0) {
                view.getModel().setEntryCurrentRowIndex(entry, rows[rows.length - 1]);
            }
        } else if (s.containsKey("gridF7")) {
            JSONObject g = s.getJSONObject("gridF7");
            kd.bos.form.control.FilterGrid grid = view.getControl(g.getString("grid"));
            grid.beforeF7Select(g.getString("field"));
        } else if (s.containsKey("custom")) {
            JSONObject t = s.getJSONObject("custom");
            view.customEvent(t.getString("key"), t.getString("event"), t.getString("args"));
        } else if (s.containsKey("postBack")) {
            JSONObject t = s.getJSONObject("postBack");
            view.postBack(t.getString("field"), t.get("value"), t.containsKey("row") ? t.getIntValue("row") : -1);
        } else if (s.containsKey("gridPage")) {
            JSONObject t = s.getJSONObject("gridPage");
            ((kd.bos.form.control.EntryGrid) view.getControl(t.getString("entry"))).fetchPage(t.getIntValue("page"));
        } else if (s.containsKey("tick")) {
            for (int i = 0; i < Math.max(1, s.getIntValue("tick")); i++) {
                view.tick();
            }
        } else if (s.containsKey("tab")) {
            JSONObject t = s.getJSONObject("tab");
            ((kd.bos.form.container.Tab) view.getControl(t.getString("control"))).select(t.getString("key"));
        } else if (s.containsKey("upload")) {
            JSONObject u = s.getJSONObject("upload");
            kd.bos.form.control.Control c = view.getControl(u.getString("control"));
            List<Map<String, Object>> files = new ArrayList<>();
            for (Object f : u.getJSONArray("files")) {
                files.add(new LinkedHashMap<>((JSONObject) f));
            }
            if (c instanceof kd.bos.form.control.AttachmentPanel) {
                ((kd.bos.form.control.AttachmentPanel) c).upload(files);
            } else if (c instanceof kd.bos.form.control.Image) {
                ((kd.bos.form.control.Image) c).upload(files.stream().map(f -> f.get("url")).toArray());
            } else {
                ((kd.bos.form.control.Button) c).upload(files.stream().map(f -> f.get("url")).toArray());
            }
        } else if (s.containsKey("fieldLink")) {
            JSONObject f = s.getJSONObject("fieldLink");
            ((kd.bos.form.field.TextEdit) view.getControl(f.getString("field"))).hyperLinkClick(f.getIntValue("row"));
        } else if (s.containsKey("viewDetail")) {
            ((kd.bos.form.field.BasedataEdit) view.getControl(s.getString("viewDetail"))).viewDetail();
        } else if (s.containsKey("treeCheck")) {
            JSONObject t = s.getJSONObject("treeCheck");
            kd.bos.form.control.TreeView tree = view.getControl(t.getString("control"));
            for (String id : t.getJSONArray("nodes").toJavaList(String.class)) {
                tree.check(id, true);
            }
        } else if (s.containsKey("gridSelect")) {
            JSONObject t = s.getJSONObject("gridSelect");
            ((kd.bos.form.control.EntryGrid) view.getControl(t.getString("control")))
                .selectRows(t.getJSONArray("rows").toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray(), -1);
        } else if (s.containsKey("filterGridF7")) {
            JSONObject t = s.getJSONObject("filterGridF7");
            kd.bos.form.field.events.BeforeFilterF7SelectEvent evt = ((kd.bos.form.control.FilterGrid) view
                .getControl(t.getString("control"))).openF7(t.getString("field"));
            view.log("filterGridF7 " + t.getString("field"), evt.getCustomQFilters().toString());
        } else if (s.containsKey("treeNodeClick")) {
            JSONObject t = s.getJSONObject("treeNodeClick");
            ((kd.bos.form.control.TreeView) view.getControl(t.getString("control"))).clickNode(t.getString("node"));
        } else {
            throw new IllegalArgumentException("unknown step " + s);
        }
    }

    /** Scenario ids as the store holds them (integers as longs). */
    private static List<Object> pkIds(JSONArray ids) {
        List<Object> out = new ArrayList<>();
        for (Object id : ids) {
            out.add(Store.convert(null, "id", id));
        }
        return out;
    }

    private static FormView lastOpenChild(FormView view) {
        List<FormView> children = view.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).isClosed()) {
                return children.get(i);
            }
        }
        throw new IllegalStateException("no open child of " + view.getFormId());
    }

    /**
     * A value as a page hands it on: {"$set": [...]} becomes a set (integers as longs), in maps too;
     * {"$rows": [{...}]} becomes a collection of data rows, as a page returns its entry rows.
     */
    @SuppressWarnings("unchecked")
    private static Object hostValue(Object v) {
        if (v instanceof Map && ((Map<String, Object>) v).containsKey("$rows")) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("rows");
            kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(type, null);
            for (Object o : (List<Object>) ((Map<String, Object>) v).get("$rows")) {
                kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(type);
                ((Map<String, Object>) o).forEach(row::set);
                rows.add(row);
            }
            return rows;
        }
        if (v instanceof Map && ((Map<String, Object>) v).containsKey("$set")) {
            return new java.util.LinkedHashSet<>(longs((List<Object>) ((Map<String, Object>) v).get("$set")));
        }
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> out.put(k, hostValue(x)));
            return out;
        }
        return v;
    }

    /** A list of ids as a page holds them: integers become longs. */
    private static List<Object> longs(List<Object> ids) {
        List<Object> out = new ArrayList<>();
        ids.forEach(o -> out.add(o instanceof Integer ? Long.valueOf((Integer) o) : o));
        return out;
    }

    /** An uploaded Excel file of a scenario: rows of cell texts, the first row at row 0. */
    private static byte[] xlsx(JSONArray rows) {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(i);
                JSONArray cells = rows.getJSONArray(i);
                for (int j = 0; j < cells.size(); j++) {
                    row.createCell(j).setCellValue(cells.getString(j));
                }
            }
            book.write(out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain parent page on its stored row pkId: no plug-ins run, so only its children's effects show. */
    private static FormView parentView(String formId, Object pkId) {
        Metadata.FormMeta meta = Metadata.form(formId);
        FormShowParameter p = meta != null && "bill".equals(meta.type) ? new kd.bos.bill.BillShowParameter() : new FormShowParameter();
        p.setPkId(Store.convert(null, "id", pkId));
        p.setFormId(formId);
        FormView v = Host.createView(p, null);
        v.getPlugins().clear();
        v.open();
        return v;
    }

    /** A bill opens with a bill show parameter: in the scenario's "billStatus", else EDIT when it opens a row. */
    private static FormShowParameter billParameter(JSONObject sc) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        String status = sc.getString("billStatus");
        p.setBillStatus(status != null ? kd.bos.bill.BillOperationStatus.valueOf(status)
            : sc.get("pkId") != null ? kd.bos.bill.BillOperationStatus.EDIT : kd.bos.bill.BillOperationStatus.ADDNEW);
        return p;
    }

    /** Runs a host program (import, export, history effect) that starts a plug-in: "engine" names its class. */
    private static void runEngine(JSONObject sc) {
        try {
            Class.forName(sc.getString("engine")).getMethod("run", JSONObject.class).invoke(null, sc);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run engine " + sc.getString("engine"), e);
        }
    }

    /**
     * A parent page: a form id (a plain page on the stored row pkId), or { "form", "pkId", "parent" }
     * for a page that shows a stored row inside its own parent.
     */
    private static FormView parentPage(Object spec, Object pkId) {
        if (!(spec instanceof JSONObject)) {
            return parentView(spec.toString(), pkId);
        }
        JSONObject o = (JSONObject) spec;
        FormView outer = o.get("parent") == null ? null : parentPage(o.get("parent"), null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(o.getString("form"));
        p.setPkId(Store.convert(null, "id", o.get("pkId")));
        FormView v = Host.createView(p, outer);
        v.open();
        return v;
    }

    /** A map parameter whose lists under keys ending in "ids" hold longs, as a page hands them on. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> idLists(Map<String, Object> map) {
        Map<String, Object> out = new LinkedHashMap<>(map);
        out.replaceAll((k, v) -> v instanceof List && k.toLowerCase().endsWith("ids") ? longs((List<Object>) v) : v);
        return out;
    }
}
