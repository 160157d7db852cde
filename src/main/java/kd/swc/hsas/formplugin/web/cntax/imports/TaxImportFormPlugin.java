/*
 * Runs the tax data import dialog, where the user picks an import template and tax unit, uploads
 * Excel files and returns the selection to the parent page. Choosing a template fills the
 * unique-field display. Uploads are refused until a template is chosen. After each upload every
 * attached file is checked against the template, and failing or canceled files are removed from
 * the panel. The page cache carries state between events: "canceledUids" goes from uploadResult to
 * afterUpload, "cancelFiles" goes from afterUpload to the next uploadResult, and "fileRowCountMap"
 * is built during validation and sent back by clickOK.
 */
package kd.swc.hsas.formplugin.web.cntax.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipException;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.UploadResultEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.swc.hsas.business.cntax.imports.CnTaxImportHelper;
import kd.swc.hsas.business.cntax.taxdeduct.TaxDeductHelper;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;

/**
 * 个税数据导入插件
 */
public class TaxImportFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
		BeforeAttachmentUploadListener, UploadListener, AttachmentResultListener, Consumer<BeforeF7ViewDetailEvent> {
	/**
	 * Value of an upload result entry's "status" that marks a file whose upload was canceled on
	 * the client.
	 */
	private static final String STATUS_CANCELED = "canceled";

	/**
	 * Wires every handler in this class: clicks, both F7 fields, the template detail view (through
	 * accept, since this class is the Consumer) and the three attachment panel listeners; without
	 * these calls none of the handlers below would run.
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		this.addClickListeners(new String[] { "btnok", "btndownload", "taxtemplate" });
		BasedataEdit taxTemplate = this.getView().getControl("taxtemplate");
		BasedataEdit taxUnit = this.getView().getControl("taxunit");
		taxTemplate.addBeforeF7SelectListener(this);
		taxTemplate.addBeforeF7ViewDetailListener(this);
		taxUnit.addBeforeF7SelectListener(this);
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
		attachmentPanel.addUploadListener(this);
		attachmentPanel.addBeforeUploadListener(this);
		attachmentPanel.addResultListeners(this);
	}

	/**
	 * Cancels the default detail view of the template field and opens the template in the
	 * "hsas_taxtemplateview" form instead, read-only in a new main tab.
	 */
	@Override
	public void accept(BeforeF7ViewDetailEvent event) {
		event.setCancel(true);
		Long pkId = (Long) this.getModel().getDataEntity().getLong("taxtemplate.id");

		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("hsas_taxtemplateview");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setPkId(pkId);
		this.getView().showForm(showParameter);
	}

	/**
	 * For the template F7, limits the list to enabled templates with status "C" and the dialog's
	 * sceneType, plus taxgroup when given. For the tax unit F7, limits the list to ids allowed for
	 * the parent list's bill form; when the permission helper returns null, no filter is added.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		FormShowParameter params = this.getView().getFormShowParameter();
		ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
		switch (fieldKey) {
		case "taxtemplate": {
			String sceneType = (String) params.getCustomParam("sceneType");
			String taxGroup = (String) params.getCustomParam("taxgroup");
			QFilter qFilter = new QFilter("enable", "=", "1");
			if (!StringUtils.isEmpty(taxGroup)) {
				// Long.parseLong throws NumberFormatException if the taxgroup parameter is not
				// numeric.
				qFilter.and("taxgroup", "=", Long.parseLong(taxGroup));
			}
			qFilter.and("scenetype", "=", sceneType);
			qFilter.and("status", "=", "C");
			qFilter.and("enable", "=", "1");
			listShowParameter.getListFilterParameter().setFilter(qFilter);
			break;
		}
		case "taxunit": {
			// The cast requires this dialog to be opened from a list view.
			Set<Long> taxUnitIds = SWCPermissionServiceHelper.getTaxUnitSetByPermItem(getCheckRightAppId(),
					((ListView) this.getView().getParentViewNoPlugin()).getBillFormId(), "47150e89000000ac");
			if (taxUnitIds != null) {
				event.addCustomQFilter(new QFilter("id", "in", taxUnitIds));
			}
			break;
		}
		default:
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnok":
			this.clickOK();
			break;
		case "btndownload":
			this.downloadFileTemplate();
			break;
		default:
		}
	}

	/**
	 * Runs before first display: it applies an optional label text from the open parameters, then
	 * preselects a default template.
	 */
	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		String labelName = (String) this.getView().getFormShowParameter().getCustomParam("labelName");
		if (!StringUtils.isEmpty(labelName)) {
			Label labelAp = this.getControl("labelap");
			labelAp.setText(labelName);
		}
		this.setTemplate();
	}

	/**
	 * Takes the first template the helper returns for the dialog's sceneType and taxgroup and sets
	 * it together with its unique fields; when none is found, both fields keep their current
	 * values.
	 */
	private void setTemplate() {
		FormShowParameter params = this.getView().getFormShowParameter();
		String sceneType = (String) params.getCustomParam("sceneType");
		String taxGroup = (String) params.getCustomParam("taxgroup");
		DynamicObject[] templates = TaxImportExportTemplateHelper.getTaxTemplateBySceneTypeAndScene(sceneType,
				StringUtils.isEmpty(taxGroup) ? null : Long.parseLong(taxGroup), null, true, null);
		if (templates != null && templates.length > 0) {
			this.getModel().setValue("taxtemplate", templates[0].get("id"));
			this.setUniqueField(templates[0].getLong("id"));
		}
	}

	/**
	 * The template id is read on every property change, but only a change of taxtemplate refreshes
	 * the unique field.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String fieldKey = args.getProperty().getName();
		Long taxTemplateId = (Long) this.getModel().getDataEntity().getLong("taxtemplate.id");
		if (SWCStringUtils.equals(fieldKey, "taxtemplate")) {
			this.setUniqueField(taxTemplateId);
		}
	}

	/**
	 * Joins the import fields of the entries whose isunique is "1", using the locale comma.
	 * Example: entries A(1), B(0), C(1) give "A,C," and removing the last character leaves "A,C";
	 * this works because both commas are a single character. A null template or no unique entries
	 * clears the field.
	 */
	private void setUniqueField(Long taxTemplateId) {
		DynamicObject template = new TaxDeductHelper().getTaxTemplateById(taxTemplateId);

		String comma = this.getMultiLangCommaDelimiter();
		StringBuilder buffer = new StringBuilder();
		if (null != template) {
			DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("entryentity");
			for (DynamicObject dy : dynamicObjectCollection) {
				String isUnique = dy.getString("isunique");
				if (StringUtils.equals("1", isUnique)) {
					buffer.append(dy.getString("importfield")).append(comma);
				}
			}
		}

		if (buffer.length() != 0) {
			buffer.deleteCharAt(buffer.length() - 1);
			this.getModel().setValue("uniquefield", buffer.toString());
		} else {
			this.getModel().setValue("uniquefield", null);
		}
	}

	/**
	 * Validation needs the template's header row and fields, so without a template the whole batch
	 * of files is refused with a scene-specific message.
	 */
	@Override
	public void beforeAttachmentUpload(BeforeAttachmentUploadEvent event) {
		// 未选择导入方案时取消所有上传文件
		Long templateId = getModel().getDataEntity().getLong("taxtemplate.id");
		if (templateId == null || templateId.longValue() == 0L) {
			event.setCancel(true);
			event.getCancelAttachments().addAll(event.getSourceAttachments());
			event.setMsg(getNoTemplateMsg());
		}
	}

	/**
	 * 记录被取消上传的文件 uid，在 afterUpload 中同步删除
	 */
	@Override
	public void uploadResult(UploadResultEvent e) {
		// The canceled uids are stored as a JSON list only when this event has some, so a list
		// stored earlier stays in place until afterUpload removes it.
		AttachmentResultListener.super.uploadResult(e);
		List<Map<String, Object>> attachResultInfo = e.getAttachResultInfo();
		if (CollectionUtils.isEmpty(attachResultInfo)) {
			return;
		}
		List<String> canceledUids = new ArrayList<>();
		for (Map<String, Object> resultMap : attachResultInfo) {
			String status = (String) resultMap.get("status");
			if (STATUS_CANCELED.equals(status)) {
				Object uid = resultMap.get("uid");
				if (uid != null) {
					canceledUids.add(uid.toString());
				}
			}
		}
		if (!canceledUids.isEmpty()) {
			getView().getPageCache().put("canceledUids", JSON.toJSONString(canceledUids));
		}
		// 处理批量校验异常的取消上传附件
		String cancelFiles = getView().getPageCache().get("cancelFiles");
		if (!StringUtils.isEmpty(cancelFiles)) {
			List<Object> failedUidList = (List<Object>) SerializationUtils.deSerializeFromBase64(cancelFiles);
			if (!CollectionUtils.isEmpty(failedUidList)) {
				IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
				proxy.invokeControlMethod("attachmentpanelap", "cancelUploadAttachment",
						new Object[] { failedUidList });
			}
		}
	}

	/**
	 * Deliberately empty: per-file checks would run before the whole batch is present.
	 */
	@Override
	public void upload(UploadEvent evt) {
		// 校验在所有文件上传完成后于 afterUpload 中批量进行
	}

	/**
	 * Fires once files have been added to the panel and works on all current attachments, not just
	 * the new ones. It returns early when nothing failed and nothing was canceled, which leaves
	 * "cancelFiles" unchanged. Otherwise it removes each failing or canceled attachment, records
	 * their uids for client cancellation, and shows one message listing the failures.
	 */
	public void afterUpload(UploadEvent evt) {
		if (!(evt.getSource() instanceof AttachmentPanel)) {
			return;
		}
		AttachmentPanel attachmentPanel = (AttachmentPanel) evt.getSource();
		List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
		if (CollectionUtils.isEmpty(attachmentData)) {
			return;
		}
		Set<String> canceledUidSet = getCanceledUidsFromCache();
		// 一次性校验所有文件
		Map<Object, String> errorMap = batchValidateAttachments(attachmentData);
		if (errorMap.isEmpty() && canceledUidSet.isEmpty()) {
			return;
		}
		List<Object> failedUidList = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> att : attachmentData) {
			logger.info("TaxImportFormPlugin afterUpload attachmentData keys:{}, values:{}", att.keySet(), att);
			Object uid = att.get("uid");
			String errMsg = errorMap.get(uid);
			// errorMap is keyed by the raw uid object, but canceled uids are compared as strings
			// because they come back from JSON.
			boolean isCanceled = uid != null && canceledUidSet.contains(uid.toString());
			if (errMsg == null && !isCanceled) {
				continue;
			}
			// Canceled files are dropped silently; only files that failed validation add a line
			// such as "a.xlsx: message".
			failedUidList.add(uid);
			attachmentPanel.remove(att);
			if (errMsg != null) {
				sb.append(getAttachmentFileName(att)).append(": ").append(errMsg).append("\n");
			}
		}
		// 批量取消异常文件
		getView().getPageCache().put("cancelFiles", SerializationUtils.serializeToBase64(failedUidList));
		// 清除已处理的取消标识
		if (!canceledUidSet.isEmpty()) {
			getView().getPageCache().remove("canceledUids");
		}
		if (sb.length() > 0) {
			getView().showErrorNotification(sb.toString().trim());
		}
		getView().updateView("attachmentpanelap");
	}

	/**
	 * 从缓存中获取被取消上传的文件 uid 集合
	 *
	 * @return 被取消的文件 uid 集合
	 */
	private Set<String> getCanceledUidsFromCache() {
		String cachedCanceledUids = getView().getPageCache().get("canceledUids");
		if (StringUtils.isBlank(cachedCanceledUids)) {
			return Collections.emptySet();
		}
		List<String> uidList = JSON.parseArray(cachedCanceledUids, String.class);
		return new HashSet<>(uidList);
	}

	/**
	 * 批量校验所有附件的 Excel 数据
	 * 上传时校验表头与方案映射并记录行数
	 *
	 * @param attachmentData 附件数据列表
	 * @return 校验失败的文件 uid -> 错误信息
	 */
	private Map<Object, String> batchValidateAttachments(List<Map<String, Object>> attachmentData) {
		Map<Object, String> errorMap = new LinkedHashMap<>();
		// 从缓存读取上次校验的行数信息
		String cachedJson = getView().getPageCache().get("fileRowCountMap");
		Map<String, Integer> fileRowCountMap = StringUtils.isNotBlank(cachedJson)
				? JSON.parseObject(cachedJson, new TypeReference<Map<String, Integer>>() {
				})
				: new LinkedHashMap<>();
		// 预先查询导入方案薪酬项目启用状态
		DynamicObject templateDyn = getModel().getDataEntity().getDynamicObject("taxtemplate");
		String itemEnableError = checkItemEnable(templateDyn);
		if (StringUtils.isNotBlank(itemEnableError)) {
			// 薪酬项目未启用，所有文件都标记为错误
			for (Map<String, Object> attachment : attachmentData) {
				errorMap.put(attachment.get("uid"), itemEnableError);
			}
			return errorMap;
		}
		FileService service = FileServiceFactory.getAttachmentFileService();
		for (Map<String, Object> attachment : attachmentData) {
			String url = (String) attachment.get("url");
			if (StringUtils.isBlank(url)) {
				continue;
			}
			String fileError = validateImportFile(service, url, fileRowCountMap);
			if (StringUtils.isNotBlank(fileError)) {
				errorMap.put(attachment.get("uid"), fileError);
			}
		}
		// 将行数信息存入缓存
		if (!fileRowCountMap.isEmpty()) {
			getView().getPageCache().put("fileRowCountMap", JSON.toJSONString(fileRowCountMap));
		}
		return errorMap;
	}

	/**
	 * 获取附件名称，优先取 name 字段，为空时取 url 最后一部分
	 *
	 * @param attachment 附件数据
	 * @return 附件名称
	 */
	private String getAttachmentFileName(Map<String, Object> attachment) {
		String fileName = (String) attachment.get("name");
		if (StringUtils.isBlank(fileName)) {
			String url = (String) attachment.get("url");
			fileName = url != null ? url.substring(url.lastIndexOf('/') + 1) : "unknown";
		}
		return fileName;
	}

	/**
	 * 校验导入文件
	 *
	 * @param service        文件服务
	 * @param url            文件地址
	 * @param fileRowCountMap 用于记录每个文件的行数（key=url, value=行数）
	 * @return 校验失败时返回错误信息，校验通过返回 null
	 */
	private String validateImportFile(FileService service, String url, Map<String, Integer> fileRowCountMap) {
		logger.info("TaxImportFormPlugin validateImportFile url:{}", url);

		try {
			TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			try (InputStream in = tempFileCache.getInputStream(url)) {
				if (in == null) {
					logger.error("TaxImportFormPlugin validateImportFile inputStream is null, url:{}", url);
					return ResManager.loadKDString("文件读取失败，请重新上传。", "TaxImportFormPlugin_10",
							"swc-hsas-formplugin");
				}
				// One-element arrays let the anonymous handler write results, because it can only
				// capture effectively final locals.
				final String[] errorMsg = new String[] { null };
				final int[] rowCount = new int[] { 0 };
				new ExcelReader().read(in, new SheetHandler() {
					@Override
					public void handleRow(ParsedRow row) {
						// File's first line to verify
						validateTheFirstLineImportFile(row);
						rowCount[0] = this.getRowCount();
						// 第一行为表头，至少需要一行数据
						if (2 > rowCount[0]) {
							errorMsg[0] = ResManager.loadKDString("上传Excel中未包含任何有效数据，请检查文件内容是否正确后再试。",
									"TaxImportFormPlugin_2", "swc-hsas-formplugin");
						}
					}
				});
				fileRowCountMap.put(url, rowCount[0]);
				return errorMsg[0];
			}
		} catch (KDException e) {
			// KDException messages, such as the template mismatch raised by the header check, are
			// returned as they are.
			return e.getMessage();
		} catch (Exception e) {
			logger.error("TaxImportFormPlugin validateImportFile error:", e);
			// A non-OOXML file or a failed zip read means the upload is not xlsx; any other error
			// is reported as a mismatch with the chosen template.
			if (e instanceof NotOfficeXmlFileException || e.getCause() instanceof ZipException) {
				return ResManager.loadKDString("上传的文件不是有效的Excel文件，请上传xlsx格式的文件。",
						"TaxImportFormPlugin_9", "swc-hsas-formplugin");
			}
			return getErrTemplateMsg(this.getView());
		}
	}

	/**
	 * Static and given the view explicitly; the deduction import scene gets its own message, and
	 * every other sceneType gets the withholding message.
	 */
	private static String getErrTemplateMsg(IFormView view) {
		String sceneType = (String) view.getFormShowParameter().getCustomParam("sceneType");
		String msg;
		if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode(), sceneType)) {
			msg = ResManager.loadKDString("上传的文件格式与所选择的专项附加扣除数据导入方案不一致。", "TaxImportFormPlugin_1", "swc-hsas-formplugin");
		} else {
			msg = ResManager.loadKDString("上传的文件格式与所选择的个税扣缴数据导入方案不一致。", "TaxImportFormPlugin_7", "swc-hsas-formplugin");
		}
		return msg;
	}

	/**
	 * 检查上传文件的表头行，确保其包含模板的列头。
	 *
	 * @param row 本地文件的一行数据
	 */
	private void validateTheFirstLineImportFile(SheetHandler.ParsedRow row) {
		DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("taxtemplate");
		int hearRow = (Integer) dynamicObject.getInt("headerrownumber");
		// 只在模板配置的表头行进行匹配
		if (row.getRowNum() == hearRow && (row.isEmpty() || !checkTemplate(row, dynamicObject))) {
			throw new KDBizException(getErrTemplateMsg(this.getView()));
		}
	}

	/**
	 * Collects the salary item ids from the template entries and returns null when there are none.
	 * Otherwise it queries hsbs_salaryitem and lists the names of disabled items, joined with a
	 * full-width comma; for items X and Y this gives "X，Y" followed by the message, in HashSet
	 * order. Ids with no matching row are not reported.
	 */
	private String checkItemEnable(DynamicObject dynamicObject) {

		DynamicObjectCollection dys = dynamicObject.getDynamicObjectCollection("entryentity");
		Set<String> invalidItemSet = new HashSet<>(dys.size());
		Set<Long> itemIds = new HashSet<>(dys.size());
		for (DynamicObject dy : dys) {
			// 薪酬项目存在时才校验启用状态
			DynamicObject salaryitem = (DynamicObject) dy.get("salaryitem");
			if (null != salaryitem) {
				itemIds.add(salaryitem.getLong("id"));
			}
		}

		if (CollectionUtils.isEmpty(itemIds)) {
			return null;
		}

		String selectProperties = "id,name,enable";
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
		QFilter qFilter = new QFilter("id", "in", itemIds);
		QFilter[] qFilters = { qFilter };
		DynamicObject[] itemArr = helper.query(selectProperties, qFilters);

		for (DynamicObject dy : itemArr) {
			boolean enable = dy.getBoolean("enable");
			if (!enable) {
				invalidItemSet.add(dy.getString("name"));
			}
		}

		if (!CollectionUtils.isEmpty(invalidItemSet)) {
			String invalidNames = StringUtils.join(invalidItemSet.toArray(new String[] {}), "，");
			return MessageFormat.format(ResManager.loadKDString("{0}薪酬项目不是启用状态无法上传，如要上传需启用薪酬项目，如无需上传请修改导入导出方案配置模板。",
					"TaxImportFormPlugin_5", "swc-hsas-formplugin"), invalidNames);
		}
		return null;
	}

	/**
	 * 确保文件的表头行包含模板的所有导入字段
	 */
	private boolean checkTemplate(SheetHandler.ParsedRow row, DynamicObject dynamicObject) {
		// 获取导入切片的所有导入字段
		DynamicObjectCollection dys = dynamicObject.getDynamicObjectCollection("entryentity");
		Set<String> importFields = new HashSet<>(dys.size());
		for (DynamicObject dy : dys) {
			importFields.add(dy.getString("importfield"));
		}

		// 对本地文件中表头进行处理
		Map<Integer, String> data = row.getData();

		Set<String> headValueSet = new HashSet<>(data.size());
		for (String headValue : data.values()) {
			// 处理一下文件上是必填字段，之后去掉*号在进行匹配
			if (headValue.startsWith("*") || headValue.endsWith("*")) {
				headValue = headValue.replaceAll("\\*", "");
			}
			headValueSet.add(headValue);
		}

		// 导入切片的字段是否在表头中都存在
		for (String templateValue : importFields) {
			if (!headValueSet.contains(templateValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns "" after showing a notification when no template is chosen or the template has no
	 * file url; callers treat "" as a signal to stop.
	 */
	private String getFileUrlByTemplate() {

		Long templateId = this.getModel().getDataEntity().getLong("taxtemplate.id");
		if (templateId == 0L) {
			this.getView().showErrorNotification(getNoTemplateMsg());
			return "";
		}

		String fileUrl = CnTaxImportHelper.getFileUrlByTemplate(templateId);
		if (SWCStringUtils.isEmpty(fileUrl)) {
			this.getView().showErrorNotification(ResManager.loadKDString("数据导入方案不存在或者方案未配置映射关系。",
					"TaxImportFormPlugin_4", "swc-hsas-formplugin"));
			return "";
		}
		return fileUrl;
	}

	/**
	 * 下载模板并不保存
	 */
	private void downloadFileTemplate() {

		String downUrl = this.getFileUrlByTemplate();
		if (!StringUtils.isEmpty(downUrl)) {
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			clientViewProxy.addAction("download", downUrl);
		}
	}

	/**
	 * Requires a template and at least one attachment with a url. Blank urls are dropped, null
	 * names become "", and a repeated url keeps its last name, in panel order. It then returns
	 * taxUnitId, the Base64-serialized url-to-name map, the cached row counts (null if none were
	 * recorded) and templateId to the parent, and closes the dialog.
	 */
	private void clickOK() {
		DynamicObject dataEntity = getModel().getDataEntity();
		Long taxUnitId = dataEntity.getLong("taxunit.id");
		Long templateId = dataEntity.getLong("taxtemplate.id");
		if (templateId == null || templateId.longValue() == 0L) {
			this.getView().showTipNotification(getNoTemplateMsg());
			return;
		} else {
			AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
			List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
			if (CollectionUtils.isEmpty(attachmentData)) {
				this.getView().showTipNotification(ResManager.loadKDString("请上传本地数据文件。", "TaxImportFormPlugin_0",
						"swc-hsas-formplugin"));
				return;
			}

			// 构建 url -> fileName 映射
			Map<String, String> urlToFileNameMap = new LinkedHashMap<>();
			for (Map<String, Object> att : attachmentData) {
				String url = (String) att.get("url");
				String name = (String) att.get("name");
				if (StringUtils.isNotBlank(url)) {
					urlToFileNameMap.put(url, name != null ? name : "");
				}
			}

			if (urlToFileNameMap.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请上传本地数据文件。", "TaxImportFormPlugin_0",
						"swc-hsas-formplugin"));
				return;
			}

			Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
			map.put("taxUnitId", taxUnitId);
			map.put("urlToFileNameMap", SerializationUtils.serializeToBase64(urlToFileNameMap));
			// 从缓存读取行数信息，返回给父页面
			String fileRowCountJson = this.getView().getPageCache().get("fileRowCountMap");
			Map<String, Integer> cachedFileRowCountMap = StringUtils.isNotBlank(fileRowCountJson)
					? JSON.parseObject(fileRowCountJson, new TypeReference<Map<String, Integer>>() {
					})
					: null;
			map.put("fileRowCountMap", cachedFileRowCountMap);
			// 用户选择的导入切片的ID
			map.put("templateId", templateId);
			this.getView().returnDataToParent(map);
			this.getView().close();
			return;
		}
	}

	/**
	 * Picks the "choose a template" message by sceneType, in the same way as getErrTemplateMsg.
	 */
	private String getNoTemplateMsg() {
		String sceneType = (String) this.getView().getFormShowParameter().getCustomParam("sceneType");
		String msg;
		if (SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode(), sceneType)) {
			msg = ResManager.loadKDString("请选择专项附加扣除数据导入方案。", "TaxImportFormPlugin_6", "swc-hsas-formplugin");
		} else {
			msg = ResManager.loadKDString("请选择个税扣缴数据导入方案。", "TaxImportFormPlugin_8", "swc-hsas-formplugin");
		}
		return msg;
	}

	/**
	 * Full-width comma for Simplified and Traditional Chinese, ASCII comma for every other
	 * language; used to join the unique-field names.
	 */
	private String getMultiLangCommaDelimiter() {
		Lang lang = Lang.get();
		String comma;
		if (Lang.zh_CN != lang && Lang.zh_TW != lang) {
			comma = ",";
		} else {
			comma = "，";
		}
		return comma;
	}

	/**
	 * App id used by the tax unit F7 permission lookup, resolved from this view and a fixed
	 * identifier; protected so it can be overridden.
	 */
	protected String getCheckRightAppId() {
		return SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "/UHMBBGZQ65X");
	}

	private static final Log logger = LogFactory.getLog(TaxImportFormPlugin.class);
	private static final String CANCELED_UIDS_CACHE_KEY = "canceledUids";
}
