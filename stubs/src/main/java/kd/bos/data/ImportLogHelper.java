// Stand-in for the platform's import log: one bos_importlog row per import, with its totals and result text.
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class ImportLogHelper {
    private ImportLogHelper() {
    }

    /** Creates the log row of an import and gives its id. */
    public static Object create(String billNo, String name) {
        DynamicObject log = new DynamicObject(Store.type("bos_importlog"));
        log.set("billno", billNo);
        log.set("name", name);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        return Store.save(log);
    }

    /** Records the result text and totals on the log row. */
    public static void logAll(Object pkId, String data, int total, int failed) {
        DynamicObject log = Store.copy(Store.find("bos_importlog", pkId));
        log.set("data", data);
        log.set("total", total);
        log.set("failed", failed);
        Store.save(log);
    }
}
