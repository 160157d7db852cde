// Stand-in for the payroll library's start plug-in of a custom import form: once the
// save-and-import operation has run, it starts the import of the mapped sheet.
package kd.swc.hsbp.formplugin.web.customimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsbp.business.customimport.HeadDynImportEngine;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class BizDataImportStartPlugin extends SWCDataBaseEdit {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("donothing_save_and_import".equals(args.getOperateKey())
            && (args.getOperationResult() == null || args.getOperationResult().isSuccess())) {
            HeadDynImportEngine.run(getView());
        }
    }

    /** Whether a file is uploaded and a sheet of it chosen. */
    protected boolean isFileAndSheetReady() {
        DynamicObject dy = getModel().getDataEntity();
        String file = dy.getString("fileurl");
        String sheet = dy.getString("sheet");
        return file != null && !file.isEmpty() && sheet != null && !sheet.isEmpty();
    }
}
