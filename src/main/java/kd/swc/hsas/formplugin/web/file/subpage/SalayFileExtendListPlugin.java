/*
 * Intercepts hyperlink clicks in a salary-file list and opens the salary-file form for the focused
 * row instead. Only the number column is handled, and only when the list was not opened as a
 * lookup. The open path first cancels the default link action and then checks the current user's
 * view permission on hsas_salaryfile. Only after that does it read the focused row's key and pass
 * it to SWCSalaryFileServiceHelper with the current view. A missing permission stops the open with
 * a KDBizException.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class SalayFileExtendListPlugin extends SWCDataBaseList{
	private static final Log LOGGER = LogFactory.getLog(SalayFileExtendListPlugin.class);
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String colKey = args.getFieldName();
		// Clicks on any other column match no case, so their default hyperlink behaviour is left
		// untouched.
		switch (colKey) {
            case "number":
            	LOGGER.info("SalayFileExtendListPlugin：SalaryFileList.billListHyperLinkClick.NUMBER begin...1");
                ListShowParameter listShowParameter=(ListShowParameter)getView().getFormShowParameter();
                // In lookup mode nothing is done here, so the default hyperlink behaviour stays in
                // effect.
                if(!listShowParameter.isLookUp()){
                	 LOGGER.info("SalayFileExtendListPlugin：SalaryFileList.billListHyperLinkClick.NUMBER begin...2");
                    openSalaryFileFormView(args);
                }
                break;
        }

	}

    private void openSalaryFileFormView(HyperLinkClickArgs hyperLinkClickArgs) {
        // Cancelling comes first, so the default link action stays suppressed even when the
        // permission check below throws.
        hyperLinkClickArgs.setCancel(true);
        LOGGER.info("SalayFileExtendListPlugin：billListHyperLinkClick.NUMBER begin...3");
        //		判断是否有查看权限
        checkSalaryFilePerm();
        LOGGER.info("SalayFileExtendListPlugin：billListHyperLinkClick.NUMBER begin...4");
        BillList list = (BillList)hyperLinkClickArgs.getHyperLinkClickEvent().getSource();
        // The cast assumes the list's primary key is a Long.
        Long pkId = (Long)list.getFocusRowPkId();
        LOGGER.info("SalayFileExtendListPlugin：billListHyperLinkClick.NUMBER begin...5");
        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(pkId, getView(), "true");
    }
    private void checkSalaryFilePerm() {
//		如果没有“档案查看”的权限，不允许打开
        if (!this.checkPermission("47150e89000000ac", "hsas_salaryfile")) {
            // The tip is built around the localized "档案查看" label and surfaces to the user as the
            // exception message.
            String message = SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("档案查看", "SalaryFileList_2", "swc-hsas-formplugin"));
            throw new KDBizException(message);
        }
    }
    /**
     * Resolves the app id through getCheckRightAppId and asks SWCPermissionServiceHelper whether
     * the current user holds the given item on the entity.
     */
    private boolean checkPermission(String permItemId, String entityName) {
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), this.getCheckRightAppId("/UHMBBGZQ65X"), entityName, permItemId);
    }
}
