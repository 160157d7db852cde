// Host stand-in for the calculation application's calculation person service (hscs
// ICalPersonService), which the person list calls: it works on the store at once and records its
// progress as finished in the app caches the list polls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

public final class CalPersonServiceHost {
    private CalPersonServiceHost() {
    }

    /** Answers one call of the service; null for a call it does not know. */
    @SuppressWarnings("unchecked")
    public static Object invoke(String method, Object[] args) {
        switch (method) {
            case "updateCalPerson":
                addPersons((Long) args[0], (Collection<Long>) args[1]);
                deletePersons((Long) args[0], (Collection<Long>) args[2]);
                return null;
            case "addCalPersonForPrePeriodCompare":
                addPersons((Long) args[0], (Collection<Long>) args[1]);
                return null;
            case "getCalRefreshList":
                return refreshList((Long) args[0]);
            case "compareCurrentPeriodDiff":
                return comparePeriods((Long) args[0], (String) args[1]);
            default:
                return null;
        }
    }

    /** Each salary file (version) becomes an uncalculated person of the task. */
    private static void addPersons(Long calTaskId, Collection<Long> fileIds) {
        for (Long fileId : fileIds) {
            DynamicObject file = Store.find("hsas_salaryfile", fileId);
            DynamicObject person = new DynamicObject(Store.type("hsas_calperson"));
            person.set("caltask", Store.reference("hsas_calpayrolltask", calTaskId));
            person.set("salaryfile", Store.reference("hsas_salaryfile", fileId));
            person.set("salaryfilev", Store.reference("hsas_salaryfile", fileId));
            person.set("filenumber", file == null ? null : file.getString("number"));
            person.set("name", file == null ? null : file.getString("name"));
            person.set("calstatus", "1");
            Store.save(person);
        }
    }

    private static void deletePersons(Long calTaskId, Collection<Long> fileVersionIds) {
        if (!fileVersionIds.isEmpty()) {
            Store.delete("hsas_calperson", new QFilter("caltask.id", "=", calTaskId),
                new QFilter("salaryfilev.id", "in", new ArrayList<>(fileVersionIds)));
        }
    }

    private static Set<Long> fileIdsOf(Long calTaskId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject person : Store.load("hsas_calperson", new QFilter("caltask.id", "=", calTaskId))) {
            ids.add(person.getLong("salaryfile.id"));
        }
        return ids;
    }

    /**
     * The task's pending persons: salary files of its payroll group not in the task are to add,
     * persons whose file left the group are to delete; written to hsas_caltaskexc.
     */
    private static String refreshList(Long calTaskId) {
        DynamicObject task = Store.find("hsas_calpayrolltask", calTaskId);
        Object group = task == null ? null : task.get("payrollgroup");
        Set<Long> inTask = fileIdsOf(calTaskId);
        List<Object[]> entries = new ArrayList<>();
        Set<Long> inGroup = new LinkedHashSet<>();
        if (group instanceof DynamicObject) {
            for (DynamicObject file : Store.load("hsas_salaryfile",
                new QFilter("payrollgroup.id", "=", ((DynamicObject) group).getPkValue()))) {
                inGroup.add(file.getLong("id"));
                if (!inTask.contains(file.getLong("id"))) {
                    entries.add(new Object[] {file.getLong("id"), "1"});
                }
            }
        }
        int toAdd = entries.size();
        for (Long fileId : inTask) {
            if (!inGroup.contains(fileId)) {
                entries.add(new Object[] {fileId, "2"});
            }
        }
        writeResult("hsas_caltaskexc", calTaskId, entries, new Object[] {"tobeadd", toAdd, "tobedel", entries.size() - toAdd,
            "tobeupdate", 0});
        progress("cachekey_hsas_calperson_refresh", CalPersonHelper.getRefreshPersonProgresKey(calTaskId));
        return null;
    }

    /**
     * Compares the task's persons with those of the last task of the same scene that started
     * before it; written to hsas_calpersondiff. Answers the key of the comparison's progress.
     */
    private static String comparePeriods(Long calTaskId, String operationKey) {
        DynamicObject task = Store.find("hsas_calpayrolltask", calTaskId);
        DynamicObject previous = null;
        Object scene = task == null ? null : task.get("payrollscenev");
        if (scene instanceof DynamicObject && task.getDate("startdate") != null) {
            for (DynamicObject other : Store.load("hsas_calpayrolltask",
                new QFilter("payrollscenev.id", "=", ((DynamicObject) scene).getPkValue()),
                new QFilter("startdate", "<", task.getDate("startdate")))) {
                if (previous == null || other.getDate("startdate").after(previous.getDate("startdate"))) {
                    previous = other;
                }
            }
        }
        Set<Long> current = fileIdsOf(calTaskId);
        Set<Long> before = previous == null ? new LinkedHashSet<>() : fileIdsOf(previous.getLong("id"));
        List<Object[]> entries = new ArrayList<>();
        current.stream().filter(id -> !before.contains(id)).forEach(id -> entries.add(new Object[] {id, "add"}));
        int added = entries.size();
        before.stream().filter(id -> !current.contains(id)).forEach(id -> entries.add(new Object[] {id, "reduce"}));
        writeResult("hsas_calpersondiff", calTaskId, entries, new Object[] {"currperiodadd", added,
            "currperiodredu", entries.size() - added, "preperiodcount", before.size(), "curperiodcount", current.size()});
        String progressKey = calTaskId + "_" + operationKey;
        progress("cachekey_hsas_calperson_diff", CalPersonHelper.getCalPersonDiffProgresKey(progressKey));
        return progressKey;
    }

    /** Replaces the task's row of the entity with the counts and one entry row per salary file. */
    private static void writeResult(String entity, Long calTaskId, List<Object[]> entries, Object[] counts) {
        Store.delete(entity, new QFilter("caltask.id", "=", calTaskId));
        Map<String, Object> row = new java.util.LinkedHashMap<>();
        row.put("caltask", calTaskId);
        for (int i = 0; i < counts.length; i += 2) {
            row.put((String) counts[i], counts[i + 1]);
        }
        List<Object> rows = new ArrayList<>();
        for (Object[] e : entries) {
            Map<String, Object> r = new java.util.LinkedHashMap<>();
            r.put("salaryfileid", e[0]);
            r.put("type", e[1]);
            rows.add(r);
        }
        row.put("entryentity", rows);
        Store.save(Store.build(entity, row));
    }

    private static void progress(String cache, String key) {
        CalPersonRefreshProgressInfo info = new CalPersonRefreshProgressInfo();
        info.setProgress(100);
        SWCAppCache.get(cache).put(key, info);
    }
}
