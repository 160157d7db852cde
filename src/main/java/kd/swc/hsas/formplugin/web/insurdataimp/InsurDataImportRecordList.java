/*
 * Runs the viewsource and viewerror operations through their own handlers once the operation is
 * done, and passes every other operation to the parent.
 */
package kd.swc.hsas.formplugin.web.insurdataimp;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 保险资料导入记录列表
 */
public class InsurDataImportRecordList extends SWCDataBaseEdit {

    private static final Log log = LogFactory.getLog(InsurDataImportRecordList.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only these two operations skip super.afterDoOperation; all others reach it unchanged.
        switch (args.getOperateKey()) {
            case "viewsource":
                viewSourceFile();
                break;
            case "viewerror":
                viewErrorReport();
                break;
            default:
                super.afterDoOperation(args);
        }
    }

    private void viewSourceFile() {
    }

    private void viewErrorReport() {
    }
}
