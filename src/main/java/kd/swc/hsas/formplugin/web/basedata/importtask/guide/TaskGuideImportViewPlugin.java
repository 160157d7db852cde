/*
 * Runs the upload dialog of the import task guide, where the user uploads one file, resets it,
 * downloads a template or confirms the import. Every button click first checks the import
 * permission on hsas_importtask, and a missing permission stops it with an error notification.
 * Confirming hands the stored file path and the opener's custom params to
 * ImportTaskGuideImportService. On success, the total count and cache key are returned to the
 * parent view and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.url.UrlService;
import kd.swc.hsas.business.importtaskguide.ImportTaskGuideExportService;
import kd.swc.hsas.business.importtaskguide.ImportTaskGuideImportService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

/**
 * description: 导入窗口界面插件<br>
 *
 */
public final class TaskGuideImportViewPlugin extends SWCBaseFormPlugin implements UploadListener{

	private static final String KEY_BTN_OK = "btnok";
	private static final String KEY_BTN_DOWNLOAD = "btndownload";
	private static final String KEY_BTN_RESETFILE = "btnresetfile";
	private static final String KEY_BTN_UPLOAD = "btnupload";

	@Override
	public void initialize() {
		// btnupload is an Image that raises upload events rather than clicks, so it gets an upload
		// listener instead of a click listener.
		this.addClickListeners(new String[]{KEY_BTN_OK, KEY_BTN_DOWNLOAD, KEY_BTN_RESETFILE});
		Image label = (Image) this.getControl(KEY_BTN_UPLOAD);
		label.addUploadListener(this);
	}
	@Override
	public void afterCreateNewData(EventObject eventObject) {
		//设置默认值
		this.getView().setVisible(Boolean.FALSE, new String[] {"filepanel"});
		this.getView().setEnable(Boolean.FALSE, new String[] {"keyfields"});
		Label title = getControl("title");
		title.setText(ResManager.loadKDString("导入任务", "TaskGuideImportViewPlugin_0", "swc-hsas-formplugin"));
	}

	@Override
	public void click(EventObject evt) {
		// The permission check runs before the switch, so template download and file reset also
		// need the import permission.
		String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
		boolean permission = SWCPermissionServiceHelper.hasPerm(checkRightAppId,"hsas_importtask","2PAWH9DYXXLZ");
		if(!permission){
			this.getView().showErrorNotification(ResManager.loadKDString("无“导入任务”的“导入”权限，请联系管理员。", "TaskGuideImportViewPlugin_1", "swc-hsas-formplugin"));
			return;
		}
		switch(((Control)evt.getSource()).getKey()) {
		case KEY_BTN_OK:
			this.importData(checkRightAppId);
			break;
		case KEY_BTN_DOWNLOAD:
			ImportTaskGuideExportService exportService = new ImportTaskGuideExportService();
			exportService.exportExcelTemplate(this.getView());
			break;
		case KEY_BTN_RESETFILE:
			this.resetFileInfo();
			break;
		default:break;
		}
	}
	
	@Override
	public void upload(UploadEvent evt) {
		// Only the first url is used. The file name is the text after the last slash, so
		// "/a/b/data.xlsx" gives "data.xlsx", and filepath keeps the url that importData reads.
		Object[] urls = evt.getUrls();
		if (urls.length > 0) {
			IFormView view = this.getView();
			String url = (String) urls[0];
			view.setVisible(Boolean.TRUE, new String[] {"filepanel"});
			view.setVisible(Boolean.FALSE, new String[] {"uploadpanel"});
			IDataModel model = this.getModel();
			model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
			String fullUrl = UrlService.getAttachmentFullUrl(url);
			model.setValue("filepath", url);
			model.setValue("fullpath", fullUrl);
		}
	}

	private void resetFileInfo() {
		// fullpath is not cleared here, but importData reads only filepath, so a reset blocks the
		// import until a new upload.
		this.getModel().setValue("filename","");
		this.getModel().setValue("filepath","");
		this.getView().setVisible(Boolean.FALSE, new String[] {"filepanel"});
		this.getView().setVisible(Boolean.TRUE, new String[] {"uploadpanel"});
	}
	
	private void importData(String appId) {
		String url = this.getModel().getDataEntity().getString("filepath");
		// A blank filepath means nothing has been uploaded since the dialog opened or since the
		// last reset.
		if (StringUtils.isBlank(url)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先上传数据文件后操作。", "HSASCalTableImportStartPlugin_1",
					"swc-hsas-formplugin", new Object[0]));
			return;
		}
		FormShowParameter params = this.getView().getFormShowParameter();
		Long importTaskId = (Long) params.getCustomParam("importTaskId");
		Long migrationtplId = (Long) params.getCustomParam("migrationtplId");
		String writeTaskType = (String) params.getCustomParam("writetasktype");
		// orgId is converted through its string form, so any param type that prints as a number is
		// accepted.
		Long orgId = Long.valueOf(params.getCustomParam("orgId").toString());
		String importTaskName= (String) params.getCustomParam("importTaskName");
		String pageId = this.getView().getParentView().getPageId();
		ImportTaskGuideImportService importService = new ImportTaskGuideImportService(url, importTaskId, migrationtplId);
		try {
			Map<String,String> result = importService.parseAndCheckExcelData(writeTaskType,orgId,pageId,importTaskName,appId);
			String errorMsg = result.get("errorMsg");
			// A non-empty errorMsg keeps the dialog open, so the user can reset and upload another
			// file.
			if (!SWCStringUtils.isEmpty(errorMsg)) {
				this.getView().showErrorNotification(errorMsg);
			}else {
				Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
				returnData.put("isOk",Boolean.TRUE);
				returnData.put("totalCount", result.get("totalCount"));
				returnData.put("cacheKey", result.get("cacheKey"));
				returnData.put("importTaskId", importTaskId);
				returnData.put("migrationtplId", migrationtplId);
				this.getView().returnDataToParent(returnData);
				this.getView().close();
			}
		} catch (Exception ex) {
			// Any exception from parsing is shown as a message and also leaves the dialog open.
			getView().showMessage(ImportConstants.IMPORT_TEMPLATE_ERROR(), ex.getMessage(), MessageTypes.Default);
		}
	}
}
