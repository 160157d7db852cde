/*
 * Import logs of calculation tables (hsas_caltableimportlog): one log bill per import, numbered by
 * the importing page, with the task, the cover type, the row count and the current user as
 * creator; the person list's "view import data" lists them.
 */
package kd.swc.hsas.business.cal.impt;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class HSASCalTableImportLogHelper {

    public static final String ENTITY = "hsas_caltableimportlog";

    private HSASCalTableImportLogHelper() {
    }

    public static Object create(String billNo, String billFormName, Long calTaskId, String coverType, int total) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("billno", billNo);
        log.set("billformname", billFormName);
        log.set("caltask", calTaskId);
        log.set("covertype", coverType);
        log.set("totalcount", total);
        log.set("successcount", 0);
        log.set("failcount", 0);
        log.set("status", "1");
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        return new SWCDataServiceHelper(ENTITY).saveOne(log);
    }

    /** Ends the import's log with its counts and the error file, when there is one. */
    public static void finish(Object logId, int successCount, int failCount, String errFileUrl) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject log = helper.queryOne(logId);
        if (log == null) {
            return;
        }
        log.set("successcount", successCount);
        log.set("failcount", failCount);
        log.set("errfileurl", errFileUrl);
        log.set("status", failCount > 0 ? "3" : "2");
        helper.saveOne(log);
    }
}
