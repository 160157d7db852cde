/*
 * Drives a salary file detail page that hosts several embedded forms and offers submit, unsubmit,
 * audit, view-employee and refresh toolbar actions. Before binding, it loads the salary file by
 * the salaryfileId custom parameter, caches its status, adjusts the version id parameter and sets
 * button visibility by status. Each embedded form, as it opens, inherits the parent's custom
 * parameters, records its page id under "pageids" in the page cache and gains an anchor item.
 * After a toolbar operation, those cached page ids are resolved back to child views, checks run,
 * and the real operation is invoked on the embedded salary file view inside a transaction.
 */
package kd.swc.hsas.formplugin.web.file;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.salaryfile.SalaryFileDBHelper;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 说明：薪资档案详情查看界面插件
 */
public final class SalaryFileDetailViewPlugin extends SWCBaseFormPlugin implements EmbedFormListener {

	private static final Log log = LogFactory.getLog(SalaryFileDetailViewPlugin.class);
	/**
	 * 工具栏按钮
	 */
	private static final String BAR_SUBMIT = "bar_submit";
	private static final String BAR_UNSUBMIT = "bar_unsubmit";
	private static final String BAR_AUDIT = "bar_audit";
	private static final String BAR_VIEWEMPLOYEE = "bar_viewemployee";
	/**
	 * 操作
	 */
	private static final String OP_SUBMIT = "donothing_submit";
	private static final String OP_UNSUBMIT = "donothing_unsubmit";
	private static final String OP_AUDIT = "donothing_audit";
	private static final String OP_VIEWEMPLOYEE = "donothing_viewemployee";
	private static final String OP_REFRESH = "donothing_refresh";

	/**
	 * Form numbers that getChildFormView resolves through the "pageids" cache. Only these views
	 * are checked for unsaved edits, and "hsas_salaryfile" must resolve among them for submit,
	 * unsubmit and audit to go on.
	 */
	private static final String[] ALL_EDIT_PAGES = { "hsas_salaryfile", "hsas_paysetting", "hsas_onholdfile",
			"hsas_itemgrpcfg",
			"hsas_caltimerecord" };

	@Override
	public void beforeBindData(EventObject eventObject) {
		// When salaryfileId is missing, an error is shown but binding goes on: the salaryfile
		// field is set to null and getSalaryFileDyobj returns null, so no status, version or
		// button refresh happens.
		Object salaryFileId = getView().getFormShowParameter().getCustomParam("salaryfileId");
		if (salaryFileId == null) {
			getView().showErrorNotification("error: not find CustomParam salaryfileId!");
		}
		this.getModel().setValue("salaryfile", salaryFileId);
		DynamicObject salaryFileDyobj = getSalaryFileDyobj(salaryFileId);
		// Status is cached before anything else so that isAlreadyValidate later has a baseline to
		// compare the stored record against.
		if (null != salaryFileDyobj) {
			refreshSalaryFileShowParam(salaryFileDyobj);
			refreshSalaryFileVid(salaryFileDyobj);
			setFieldVisibleBaseOnStatus(salaryFileDyobj);

		}

	}

	/**
	 * 根据不同的单据状态，控制字段显隐
	 * 
	 * @param salaryFileDyobj 薪资档案单据
	 */
	private void setFieldVisibleBaseOnStatus(DynamicObject salaryFileDyobj) {
		// The parameter is compared with the string "true", so a Boolean true passed under
		// isOnlyView does not match and the status switch runs instead.
		if ("true".equals(getView().getFormShowParameter().getCustomParam("isOnlyView"))) {
			getView().setVisible(Boolean.FALSE, BAR_SUBMIT, BAR_UNSUBMIT, BAR_AUDIT);
		} else {
			// A shows only submit; B shows unsubmit and audit; C and E hide all three; any other
			// status leaves the buttons as the form already had them.
			switch (salaryFileDyobj.getString("status")) {
				case "A":
					getView().setVisible(Boolean.TRUE, BAR_SUBMIT);
					getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
					getView().setVisible(Boolean.FALSE, BAR_AUDIT);
					break;
				case "B":
					getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
					getView().setVisible(Boolean.TRUE, BAR_UNSUBMIT);
					getView().setVisible(Boolean.TRUE, BAR_AUDIT);
					break;
				case "C":
					getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
					getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
					getView().setVisible(Boolean.FALSE, BAR_AUDIT);
					break;
				case "E":
					getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
					getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
					getView().setVisible(Boolean.FALSE, BAR_AUDIT);
					break;

				default:
					break;
			}
		}
		// Applied whatever isOnlyView is: the view-employee button is hidden whenever the linked
		// employee is flagged deleted.
		if (salaryFileDyobj.getBoolean("employee.isdeleted")) {
			getView().setVisible(Boolean.FALSE, BAR_VIEWEMPLOYEE);
		}

	}

	/**
	 * 将薪资档案单据的状态存入缓存
	 * 
	 * @param salaryFileDyobj 薪资档案单据
	 */
	private void refreshSalaryFileShowParam(DynamicObject salaryFileDyobj) {
		// cacheFormShowParameter persists the changed parameter so later requests on this page,
		// such as isAlreadyValidate, read the same status.
		this.getView().getFormShowParameter().setCustomParam("status",
				salaryFileDyobj.getString("status"));
		getView().cacheFormShowParameter();

	}

	/**
	 * Decides which version id the page keeps in salaryFileVId. History pages switch to
	 * salaryFileVidNew only after a save or change when the current version's datastatus is "-2";
	 * other pages always take the record's sourcevid.
	 */
	private void refreshSalaryFileVid(DynamicObject salaryFileDyobj) {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String afterSaveOrChange = (String) formShowParameter.getCustomParam("afterSaveOrChange");
		// The afterSaveOrChange flag is consumed here: it is removed and cached straight away, so
		// it affects only this one bind while the local variable keeps its value.
		formShowParameter.getCustomParams().remove("afterSaveOrChange");
		getView().cacheFormShowParameter();
		Boolean isHisPage = (Boolean) formShowParameter.getCustomParam("ishispage");
		Object salaryFileId = formShowParameter.getCustomParam("salaryfileId");
		Object salaryFileVid = formShowParameter.getCustomParam("salaryFileVId");
		// 薪资档案还没有生效
		if (salaryFileVid instanceof Integer && ((Integer) salaryFileVid).intValue() == 0) {
			return;
		}
		String vidNew = (String) formShowParameter.getCustomParam("salaryFileVidNew");
		// salaryFileVidNew arrives as a String and is parsed, e.g. "123" becomes 123L; when absent
		// it stays 0L.
		Long salaryFileVidNew = 0L;
		if (vidNew != null) {
			salaryFileVidNew = Long.parseLong(vidNew);
		}
		log.info("refreshSalaryFileVid.isHisPage: {}", isHisPage);
		log.info("refreshSalaryFileVid.salaryFileId:{}", salaryFileId);
		log.info("refreshSalaryFileVid.salaryFileVid:{}", salaryFileVid);
		log.info("refreshSalaryFileVid.salaryFileVidNew:{}", salaryFileVidNew);
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		// Loads only the datastatus property of the version record identified by salaryFileVid.
		DynamicObject salaryFileVDy = serviceHelper.queryOne("datastatus", salaryFileVid);

		// All three must hold. For example isHisPage true, afterSaveOrChange present and
		// datastatus "-2" make salaryFileVId equal to salaryFileVidNew.
		if (null != isHisPage && isHisPage && afterSaveOrChange != null
				&& "-2".equals(salaryFileVDy.getString("datastatus"))) {
			formShowParameter.setCustomParam("salaryFileVId", salaryFileVidNew);
			getView().cacheFormShowParameter();
		}
		// A null or false ishispage takes this branch whether or not afterSaveOrChange was set.
		if (null == isHisPage || !isHisPage) {
			// 最大版本对应的版本信息应该使用源版本id，这个vid有可能是草稿版本
			formShowParameter.setCustomParam("salaryFileVId", salaryFileDyobj.getLong("sourcevid"));
			getView().cacheFormShowParameter();
		}

	}

	/**
	 * 根据薪资档案Id将薪资档案单据信息取出
	 * 
	 * @param salaryFileId 薪资档案Id
	 * @return 薪资档案单据
	 */
	private DynamicObject getSalaryFileDyobj(Object salaryFileId) {
		// A null id returns null, which beforeBindData uses to skip all refresh steps.
		if (salaryFileId == null) {
			return null;
		}
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		return serviceHelper.queryOne(salaryFileId);
	}

	@Override
	public void afterBindData(EventObject e) {

	}

	/**
	 * Runs as each embedded form is about to open; it fills the child's show parameter from this
	 * page and registers the child for later lookup and anchoring.
	 */
	public void beforeShowEmbedForm(BeforeShowEmbedFormEvent event) {
		FormShowParameter parameter = event.getShowParameter();
		EmbedForm embedForm = (EmbedForm) event.getSource();
		String embedFormKey = embedForm.getKey();
		String refFormNumber = embedForm.getRefFormNumber();

		// Without a show parameter nothing is inherited, cached or anchored for this embedded
		// form.
		if (parameter == null) {
			return;
		}
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// 未传关联字段时补充关联字段
		if (!parameter.getCustomParams().containsKey("customerKeyProp")
				&& !parameter.getCustomParams().containsKey("customerKeyValue")
				&& !"DynamicFormModel".equals((embedForm.getRefModelType()))) {
			// 设置关联字段
			String mainPropKey = String.valueOf(embedForm.getJoinRightField()).replace(".id", "");
			parameter.getCustomParams().put("customerKeyProp", mainPropKey);
			// 设置字段对应值，目前只考虑计薪人员
			if (mainPropKey != null && mainPropKey.contains("employee")) {
				parameter.getCustomParams().put("customerKeyValue", customParams.get("employeeId"));
			}

		}

		// Parent parameters are copied only where the child has no such key, so values the child
		// already set win.
		for (Map.Entry<String, Object> customParam : customParams.entrySet()) {
			if (!parameter.getCustomParams().containsKey(customParam.getKey())) {
				parameter.getCustomParams().put(customParam.getKey(), customParam.getValue());
			}
		}

		// 记录各嵌入页面的pageId
		setEmbedFormPageIdToPageCache(refFormNumber, parameter.getPageId());

		addItemToAnchorctrol(refFormNumber, embedFormKey, embedForm.getName().getLocaleValue());

	}

	/**
	 * Read-modify-write of the cached map keyed by form number; opening the same form again
	 * overwrites its page id, and getChildFormView reads this map.
	 */
	private void setEmbedFormPageIdToPageCache(String pageNumber, String pageId) {
		SWCPageCache pageCache = new SWCPageCache(getView());
		Map<String, String> pageIds = pageCache.get("pageids", Map.class);
		if (pageIds == null) {
			pageIds = new HashMap<>();
		}
		pageIds.put(pageNumber, pageId);
		pageCache.put("pageids", pageIds);
	}

	/**
	 * 填充到锚点控件，并放入缓存
	 *
	 * @param formNumber 嵌入页面编码
	 * @param formKey    嵌入控件标识
	 * @param caption    锚点标题
	 */
	private void addItemToAnchorctrol(String formNumber, String formKey, String caption) {
		// The preview form never gets an anchor item.
		if ("hsas_personfile_preview".equals(formNumber)) {
			return;
		}
		// Anchor items live in the page cache as a JSON big object; an empty or absent value
		// starts a new list.
		String anchorCache = getPageCache().getBigObject("anchorctrol_items");

		List<AnchorItems> items = new ArrayList<>();
		if (HRStringUtils.isEmpty(anchorCache)) {
			items = new ArrayList<>(10);
		} else {
			items = SerializationUtils.fromJsonStringToList(anchorCache, AnchorItems.class);
		}

		// Items are deduplicated by target key; an existing target returns without touching the
		// control or the cache.
		boolean isExist = items.stream().anyMatch(item -> item.getTarget().equals(formKey));
		if (isExist) {
			return;
		}

		AnchorItems anchorItems = new AnchorItems();
		anchorItems.setTarget(formKey);
		anchorItems.setCaption(caption);
		items.add(anchorItems);

		AnchorControl anchorControl = (AnchorControl) getView().getControl("anchorcontrolap");
		if (anchorControl != null) {
			// The whole accumulated list is passed to the control each time, then written back to
			// the cache.
			anchorControl.addItems(items);
		}

		getPageCache().putBigObject("anchorctrol_items", SerializationUtils.toJsonString(items));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 判断当前薪资档案单据是否已被删除
		Object fileId = getModel().getDataEntity().get("salaryfile.id");
		SWCDataServiceHelper fileServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		if (!fileServiceHelper.isExists(fileId)) {
			getView().showTipNotification(
					ResManager.loadKDString("数据已不存在，请前往列表检查数据是否已被删除。", "SalaryFileDetailViewPlugin_1", "swc-hsas-formplugin"));
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String opKey = args.getOperateKey();
		// refresh goes on even when its result failed; every other key needs a successful result
		// to go further.
		if (!"refresh".equals(opKey) && !args.getOperationResult().isSuccess()) {
			return;
		}
		// 获取所有子页面
		Map<String, IFormView> childViewMap = getChildFormView();

		switch (opKey) {
			case OP_SUBMIT:
				// Existence is checked first, so a missing salary file view reports the data-rule
				// message instead of the permission or unsaved checks.
				if (!checkSalaryFileExists(childViewMap, opKey)) {
					return;
				}
				if (!commonCheck(childViewMap, opKey)) {
					return;
				}
				// The toolbar op keys only trigger this plugin; the real submit, unsubmit or audit
				// runs on the embedded salary file view.
				invokeSalaryFileOp(childViewMap, "submit");
				break;
			case OP_UNSUBMIT:
				if (!checkSalaryFileExists(childViewMap, opKey)) {
					return;
				}
				if (!commonCheck(childViewMap, opKey)) {
					return;
				}
				invokeSalaryFileOp(childViewMap, "unsubmit");
				break;
			case OP_AUDIT:
				if (!checkSalaryFileExists(childViewMap, opKey)) {
					return;
				}
				if (!commonCheck(childViewMap, opKey)) {
					return;
				}
				invokeSalaryFileOp(childViewMap, "audit");
				break;
			case OP_VIEWEMPLOYEE:
				// Viewing the employee needs only the permission check, not the child views.
				if (!validatePerm(opKey)) {
					return;
				}
				viewEmployee();
				break;
			case OP_REFRESH:
				// Invokes the standard refresh operation, which reaches this method again with key
				// "refresh" and takes the default branch.
				getView().invokeOperation("refresh");
				break;
			default:
				break;
		}
	}

	/**
	 * 打开计薪人员页面
	 */
	private void viewEmployee() {
		Object employeeId = getModel().getDataEntity().get("salaryfile.employee.id");
		Object employeeName = getModel().getDataEntity().get("salaryfile.employee.name");

		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("hsbs_employee");
		showParameter.setPkId(employeeId);
		showParameter.setHasRight(true);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setCaption(String.format(Locale.ROOT,
				ResManager.loadKDString("计薪人员 - %s", "AssignmentQueryList_0", "swc-hsbs-formplugin"), employeeName));
		// pageId定为父页面的pageId+人员ID，这样保证每个详情只唯一对应一个人的信息
		String pageId = getView().getPageId() + employeeId;
		showParameter.setPageId(pageId);
		CalStepHelper.setPageDrawer(getView(), showParameter);
		getView().showForm(showParameter);
	}

	/**
	 * 检查当前薪资档案页面是否渲染成功
	 * 
	 * @param childViewMap 子页面集合
	 * @param operateKey   单据操作key
	 * @return true: 存在，false: 不存在
	 */
	private boolean checkSalaryFileExists(Map<String, IFormView> childViewMap, String operateKey) {
		// A missing entry means the embedded salary file view was not resolved from the page-id
		// cache, reported to the user as a missing data-rule permission.
		if (childViewMap.containsKey("hsas_salaryfile")) {
			return true;
		} else {
			getView().showErrorNotification(
					ResManager.loadKDString("您没有“{0}”“薪资档案”的数据规则权限，请联系管理员。", "SingleAddPersonFilePlugin_12", "swc-hsas-formplugin",
							getOpName(operateKey)));
			return false;
		}
	}

	/**
	 * 获取所有子单据页面
	 * 
	 * @return 所有子单据页面
	 * @see #ALL_EDIT_PAGES
	 */
	private Map<String, IFormView> getChildFormView() {
		// Only page ids that resolve to a non-null view are kept, so the result holds just the
		// embedded forms this page can still reach.
		SWCPageCache pageCache = new SWCPageCache(getView());
		Map<String, String> pageIdMap = pageCache.get("pageids", Map.class);
		Map<String, IFormView> childViewMap = new HashMap<>();
		for (String pageNumber : ALL_EDIT_PAGES) {
			IFormView baseView = getView().getView(pageIdMap.get(pageNumber));

			if (baseView != null) {
				childViewMap.put(pageNumber, baseView);
			}
		}
		return childViewMap;
	}

	/**
	 * 校验用户权限
	 * 
	 * @param permItemId 权限标识
	 * @param entityName 实体编码
	 * @return true: 有权限，false: 无权限
	 */
	private boolean checkPermission(String permItemId, String entityName) {
		// Checks the current user against hsas_salaryfile, using the app id that
		// getCheckRightAppId derives from the fixed argument.
		Long userId = RequestContext.get().getCurrUserId();
		boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, getCheckRightAppId("/UHMBBGZQ65X"),
				entityName, permItemId);
		return hasPerm;
	}

	/**
	 * 获取多语言操作名称
	 * 
	 * @param operateKey 操作Key
	 * @return 操作名称
	 */
	private String getOpName(String operateKey) {
		// Keys other than the four listed yield null.
		String opName = null;
		switch (operateKey) {
			case OP_SUBMIT:
				opName = ResManager.loadKDString("提交", "SingleAddPersonFilePlugin_8", "swc-hsas-formplugin");
				break;
			case OP_UNSUBMIT:
				opName = ResManager.loadKDString("撤销", "SingleAddPersonFilePlugin_11", "swc-hsas-formplugin");
				break;
			case OP_AUDIT:
				opName = ResManager.loadKDString("审核", "SingleAddPersonFilePlugin_1", "swc-hsas-formplugin");
				break;
			case OP_VIEWEMPLOYEE:
				opName = ResManager.loadKDString("查看计薪人员", "SalaryFileDetailViewPlugin_0",
						"swc-hsas-formplugin");
				break;
			default:
				break;
		}
		return opName;
	}

	/**
	 * 校验权限操作
	 * 
	 * @param operateKey 操作Key
	 * @return true: 有权限，false: 无权限
	 */
	private boolean validatePerm(String operateKey) {

		// OP_REFRESH passes at once; an unlisted key reaches checkPermission with a null
		// permission item.
		String permItemId = null;
		switch (operateKey) {
			case OP_SUBMIT:
				permItemId = "804f6478000000ac";
				break;
			case OP_UNSUBMIT:
				permItemId = "80513207000000ac";
				break;
			case OP_AUDIT:
				permItemId = "47162f66000000ac";
				break;
			case OP_VIEWEMPLOYEE:
				permItemId = "5/EZ/1AEPML4";
				break;
			case OP_REFRESH:
				return true;
			default:
				break;
		}
		// 检查是否有权限可进行操作
		boolean hasValidatePerm = checkPermission(permItemId, "hsas_salaryfile");
		if (!hasValidatePerm) {
			getView().showErrorNotification(
					SWCPermissionServiceHelper.getNoPermTips(getOpName(operateKey)));
			return false;
		}
		return true;
	}

	/**
	 * 单据控件操作的常规校验，包括
	 * 
	 * 1.操作权限校验
	 * 2.子页面是否已保存
	 * 3.单据数据是否有互斥锁
	 * 4.单据状态是否已变化
	 * 
	 * @param childViewMap 子页面
	 * @param operateKey   操作Key
	 * @return true: 校验通过（可继续）
	 *         false: 校验不通过（不可继续）
	 */
	@SuppressWarnings("squid:S2223")
	private boolean commonCheck(Map<String, IFormView> childViewMap, String operateKey) {

		// Checks run in a fixed order and the first failure stops the rest; a stale status
		// triggers refresh instead of a message, so the page reloads with the new status.
		if (!validatePerm(operateKey)) {
			return false;
		}
		// 检查各个单据是否已保存
		boolean isExistUnsavePage = isExistUnsavedPage(childViewMap, operateKey);
		if (isExistUnsavePage) {
			return false;
		}
		// 检查所有关联单据的互斥锁
		boolean isExistMutexLock = isExistMutexLock();
		if (isExistMutexLock) {
			getView().showErrorNotification(
					ResManager.loadKDString("该档案正在被编辑中，请等待编辑完成后再继续操作。", "SingleAddPersonFilePlugin_5", "swc-hsas-formplugin"));
			return false;

		}

		boolean isValidatePass = isAlreadyValidate();
		if (!isValidatePass) {
			getView().invokeOperation("refresh");
			return false;
		}

		return true;

	}

	/**
	 * 检查各个子单据页面是否处于编辑状态
	 * 
	 * @param childViewMap 子页面
	 * @param operateKey   操作Key
	 * @return true: 存在未保存单据，false: 都保存
	 */
	private boolean isExistUnsavedPage(Map<String, IFormView> childViewMap, String operateKey) {
		boolean isExist = false;
		List<String> unsavedPages = new ArrayList<>();

		// A child counts as unsaved when its show parameter status is EDIT.
		childViewMap.forEach((pageNumber, view) -> {
			OperationStatus viewStatus = view.getFormShowParameter().getStatus();
			if (viewStatus.compareTo(OperationStatus.EDIT) == 0) {
				unsavedPages.add(pageNumber);
			}
		});

		List<String> unsavedPageName = unsavedPages.stream().map(SalaryFileUtils::getPageNameByPageNumber)
				.collect(Collectors.toList());
		// Page names are joined with "、", e.g. two unsaved pages A and B give "A、B" in the
		// message; the message is built every time but shown only when the list is not empty.
		String notification = String.join("、", unsavedPageName);
		notification = MessageFormat.format(
				ResManager.loadKDString("{0}：页面没有保存，不能进行{1}操作。", "SingleAddPersonFilePlugin_4", "swc-hsas-formplugin"), notification,
				getOpName(operateKey));
		if (unsavedPageName.size() > 0) {
			getView().showErrorNotification(notification);
			isExist = true;
		}
		return isExist;
	}

	/**
	 * 后台执行薪资档案单据的操作（提交，撤销，审核）
	 * 
	 * @param childViewMap 子页面
	 * @param opName       操作名称
	 */
	private void invokeSalaryFileOp(Map<String, IFormView> childViewMap, String opName) {
		IFormView salaryFileView = childViewMap.get("hsas_salaryfile");
		if (null == salaryFileView) {
			return;
		}
		boolean isValidateSucess = true;
		// The operation runs in a required transaction. Any failure marks it for rollback, and the
		// finally block, which runs after the handle closes, refreshes the page only when the
		// operation succeeded.
		try (TXHandle txHandle = TX.required()) {
			try {
				// 执行
				OperationResult operationResult = salaryFileView.invokeOperation(opName);
				if (!operationResult.isSuccess()) {
					isValidateSucess = false;
					txHandle.markRollback();
					getView().showOperationResult(operationResult);
				} else {
					// On success a result is shown only when it asks to show a message and carries
					// one.
					if (operationResult.isShowMessage() && operationResult.getMessage() != null) {
						getView().showOperationResult(operationResult);
					}
					// 审核时，校验证照信息
					if ("audit".equals(opName)) {
						// After a successful audit, certificate information is checked and
						// warnings or errors are shown on this view.
						SWCCertCommonHelper.showWarningOrErrorTip("/UHMBBGZQ65X",
								"hsas_salaryfile", getView());
					}
				}
			} catch (Exception e1) {
				log.info("failure of submit file -> error message : {}", e1);
				isValidateSucess = false;
				// 手动回滚
				txHandle.markRollback();
				// The exception is rethrown as a business exception whose message is the full
				// stack trace; no refresh follows.
				throw new KDBizException(ExceptionUtils.getFullStackTrace(e1));
			}
		} finally {
			if (isValidateSucess) {
				getView().invokeOperation("refresh");
			}
		}

	}

	/**
	 * 检查当前打开的薪资档案状态是否已被其他操作改变
	 *
	 * @return true: 校验通过，false: 校验不通过
	 */
	private boolean isAlreadyValidate() {
		// Compares the stored status with the one cached by refreshSalaryFileShowParam; a record
		// that cannot be found counts as a pass.
		boolean isValidatePass = true;

		String salaryFileId = (String) getView().getFormShowParameter().getCustomParam("salaryfileId");
		String status = (String) getView().getFormShowParameter().getCustomParam("status");
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObject salaryFileDyobj = serviceHelper.queryOne(salaryFileId);

		if (null != salaryFileDyobj) {
			if (!SWCStringUtils.equals(salaryFileDyobj.getString("status"), status)) {
				isValidatePass = false;
			}
		}
		return isValidatePass;
	}

	/**
	 * 检查所有与本次操作相关的单据在互斥单中是否存在数据锁记录
	 * 
	 * @return true: 存在数据锁记录，false: 不存在数据锁记录
	 */
	private boolean isExistMutexLock() {
		boolean isMutexLock = false;
		// The cached id is parsed as a Long; 0 skips every lookup and reports no lock.
		Long salaryFileId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("salaryfileId"));
		if (salaryFileId != 0) {
			// 获取当前薪资档案关联的所有单据
			Map<String, Long> multiEntityPkIds = SalaryFileDBHelper.getInstance().queryAllSalaryFileRelatedPkId(salaryFileId);
			// 把SalaryFile自己加入Entity集合
			multiEntityPkIds.put("hsas_salaryfile", salaryFileId);
			// 遍历所有单据，找到数据id是互斥锁的记录
			if (!multiEntityPkIds.isEmpty()) {
				for (Map.Entry<String, Long> multiEntityPkEntrySet : multiEntityPkIds.entrySet()) {
					// A found lock stops the loop at the next pass; the last entry's result is
					// returned below.
					if (isMutexLock) {
						return isMutexLock;
					}
					isMutexLock = validateChildViewMutexLock(multiEntityPkEntrySet.getKey(), multiEntityPkEntrySet.getValue());
				}
			}
		}
		return isMutexLock;

	}

	/**
	 * 检查单一表单数据是否有【修改】操作互斥锁
	 * 
	 * @param entityId 表单标识
	 * @param pkId     当前表单数据唯一主键
	 * @return true: 存在互斥锁，false: 没有互斥锁
	 */
	private boolean validateChildViewMutexLock(String entityId, Long pkId) {
		boolean isMutexLock = false;
		// Looks up the lock held in the entity's "modify" mutex group for this primary key; any
		// non-empty lock info counts as locked.
		String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
		DataMutex dataMutex = DataMutex.create();
		try {
			Map<String, String> mutex = dataMutex.getLockInfo(String.valueOf(pkId), groupId, entityId);

			if (null != mutex && !mutex.isEmpty()) {
				isMutexLock = true;
			}

		} finally {
			try {
				// A failure on close is logged and swallowed, so the lock result is still
				// returned.
				dataMutex.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		return isMutexLock;
	}

}
