// Stand-in for the calculation service application's (hscs) import task service, which checks,
// writes and reverses the temporary data (hsas_temporarydata) of a history data migration task.
// It works on the host store: checked rows become "3" (failed ones stay and get a verify detail,
// hsas_verifydetail), written rows go from "4" to "5" and reversed ones back to "4". The counts go
// to the progress cache of the verify record, which is then closed with them, and the import task is freed.
package kd.swc.hscs.mservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public final class ImportTaskService {
    private ImportTaskService() {
    }

    public static Object invoke(String method, Object[] args) {
        switch (method) {
            case "hisDataCheck":
                check((Long) args[0], (Long) args[1]);
                return null;
            case "writeIn":
                move((Long) args[0], (Long) args[1], "4", "5", rows((Long) args[0], "4"),
                    MessageFormat.format("dataWriteIn_progress_{0}", String.valueOf(args[1])), "1");
                return null;
            case "unWriteIn":
                String key = MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(args[1]));
                move((Long) args[0], (Long) args[1], "5", "4", cachedRows((Long) args[1], SWCAppCache.get(key)), key,
                    SWCAppCache.get(key).get("preTaskStatus", String.class));
                return null;
            default:
                throw new UnsupportedOperationException("hscs.IImportTaskService." + method);
        }
    }

    /** Checks the preprocessed rows: those preprocessed well pass, the others get a verify detail. */
    private static void check(Long verifyId, Long importTaskId) {
        ISWCAppCache progress = SWCAppCache.get(String.format(Locale.ROOT, "dataCheck_progress_%s", verifyId));
        int success = 0;
        int fail = 0;
        for (DynamicObject row : Store.load("hsas_temporarydata", new QFilter("importtask", "=", importTaskId),
            new QFilter("datastatus", "in", Arrays.asList("1", "2")))) {
            if ("1".equals(row.getString("datastatus"))) {
                row.set("datastatus", "3");
                Store.save(row);
                success++;
            } else {
                DynamicObject detail = new DynamicObject(Store.type("hsas_verifydetail"));
                detail.set("verifyrecord", verifyId);
                detail.set("temporarydata", row.getPkValue());
                detail.set("message", row.getString("errormsg"));
                Store.save(detail);
                fail++;
            }
        }
        close(verifyId, importTaskId, "1", progress, success, fail);
    }

    private static List<DynamicObject> rows(Long importTaskId, String status) {
        return Store.load("hsas_temporarydata", new QFilter("importtask", "=", importTaskId),
            new QFilter("datastatus", "=", status));
    }

    /** The rows whose ids the reverse write left in the cache, batch by batch, for each calculation task. */
    private static List<DynamicObject> cachedRows(Long verifyId, ISWCAppCache cache) {
        List<Long> ids = new ArrayList<>();
        String v = String.valueOf(verifyId);
        for (Object calTask : JSON.parseArray(cache.get(MessageFormat.format("unwrite_param_caltask_{0}", v), String.class))) {
            String batches = cache.get(MessageFormat.format("unwrite_param_temporary_batch_{0}_{1}", v, String.valueOf(calTask)), String.class);
            for (Object batch : JSON.parseArray(batches)) {
                String part = cache.get(MessageFormat.format("unwrite_param_temporaryid_{0}_{1}", v, String.valueOf(batch)), String.class);
                ids.addAll(JSON.parseArray(part, Long.class));
            }
        }
        return Store.load("hsas_temporarydata", new QFilter("id", "in", ids));
    }

    private static void move(Long importTaskId, Long verifyId, String from, String to, List<DynamicObject> rows,
        String progressKey, String taskStatus) {
        int success = 0;
        for (DynamicObject row : rows) {
            if (from.equals(row.getString("datastatus"))) {
                row.set("datastatus", to);
                Store.save(row);
                success++;
            }
        }
        close(verifyId, importTaskId, taskStatus, SWCAppCache.get(progressKey), success, rows.size() - success);
    }

    /** Puts the counts in the progress cache and closes the verify record with them; the import task is freed. */
    private static void close(Long verifyId, Long importTaskId, String taskStatus, ISWCAppCache progress, int success, int fail) {
        progress.put("successCount", success);
        progress.put("failCount", fail);
        DynamicObject verify = Store.find("hsas_verifyrecord", verifyId);
        if (verify != null) {
            DynamicObject copy = Store.copy(verify);
            copy.set("status", "2");
            copy.set("successcount", success);
            copy.set("failcount", fail);
            copy.set("endtime", new Date());
            Store.save(copy);
        }
        DynamicObject task = Store.find("hsas_importtask", importTaskId);
        if (task != null) {
            DynamicObject copy = Store.copy(task);
            copy.set("taskstatus", taskStatus == null ? "1" : taskStatus);
            Store.save(copy);
        }
    }
}
