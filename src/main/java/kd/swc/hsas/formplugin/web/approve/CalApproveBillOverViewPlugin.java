/*
 * Fills the overview sub-page of the approval bill on a worker thread and reveals it through
 * progress bar events. afterBindData shows a loading mask, starts the bar and hands the work to a
 * thread pool. The worker reads the parent page's cache to decide whether stored overview rows can
 * be reused or the figures must be recalculated from the parent's tasks and persons. A
 * recalculated panel is pushed to the view and also kept as JSON in this page's cache under
 * "flexPanelAp". onProgress, fired by the bar, applies that JSON to "flexpanelap_text", hides the
 * mask and completes the bar; until the JSON exists it does nothing.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.common.dto.ApproveBillOverViewDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public final class CalApproveBillOverViewPlugin extends AbstractFormPlugin implements ProgresssListener {
	protected static final Log logger = LogFactory.getLog(CalApproveBillOverViewPlugin.class);

	@Override
	public void initialize() {
		// Registering here lets onProgress receive the bar's events; if the form has no
		// "progressbarap" control, no listener is added.
		ProgressBar progressBar = (ProgressBar) getView().getControl("progressbarap");
		if (null != progressBar) {
			progressBar.addProgressListener(this);
		}
	}

	public void afterBindData(EventObject e) {
		getView().showLoading(
				ResManager.getLocaleString("数据加载中，请稍候。", "CalApproveBillOverViewPlugin_0", "swc-hsas-formplugin"));
		ProgressBar progressBarAp = (ProgressBar) getControl("progressbarap");
		if (progressBarAp != null) {
			progressBarAp.start();
		}
		// The request context is captured on the calling thread and installed in the worker with
		// copyAndSet before any view or data call is made there.
		RequestContext ctx = RequestContext.get();
		ThreadPools.executeOnce("LOADAPPROVEOVERDATA_POOL_ASYNC", () -> {
			RequestContext.copyAndSet(ctx);
			IFormView parentView = getView().getParentView();
			// All inputs come from the parent view, so without one the task ends and nothing is
			// loaded.
			if (parentView != null) {
				SWCPageCache pageCache = new SWCPageCache(parentView);
				List<Long> allAddCalPersons = (List) pageCache.get("allAddCalPersons", List.class);
				Map<String, Integer> deleteCalPersonMap = (Map) pageCache.get("deleteCalTableIds",
						Map.class);
				String changeTpl = (String) pageCache.get("changeTpl", String.class);
				// isNotModify receives the added persons, the deleted rows and the template-change
				// flag from the parent's cache; stored overview rows are reused only when it
				// returns true and the parent actually has such rows.
				if (ApproveSettingHelper.isNotModify(allAddCalPersons, deleteCalPersonMap, changeTpl)) {
					DynamicObjectCollection overViewEntryEntity = parentView.getModel()
						.getEntryEntity("overviewentryentity");
					if (!CollectionUtils.isEmpty(overViewEntryEntity)) {
						ApproveSettingHelper.getOverViewInfoFromEntryToOverView(getView());
					} else {
						getOverViewInfoFromCal();
					}
				} else {
					getOverViewInfoFromCal();
				}
			}
		});
	}

	/**
	 * Takes the template's overview definitions, gathers the task and person data for them,
	 * computes the DTO list and builds the flex panel from it.
	 */
	private void getOverViewInfoFromCal() {
		try {
			String isPreview = (String) getView().getParentView().getFormShowParameter()
					.getCustomParam("ispreview");
			DynamicObjectCollection tplOverViewDyCollection;
			// Any non-empty "ispreview" parameter selects preview mode: the parent's show
			// parameter is cast to BillShowParameter, and its pk id is used to load the template
			// from storage rather than from the bound model.
			if (StringUtils.isNotEmpty(isPreview)) {
				BillShowParameter billShowParameter = (BillShowParameter) getView().getParentView()
						.getFormShowParameter();
				Long pkId = (Long) billShowParameter.getPkId();
				tplOverViewDyCollection = getTplOverViewDyCollection(pkId);
			} else {
				DynamicObject apvSchemeDy = getView().getParentView().getModel().getDataEntity()
						.getDynamicObject("approvebilltplv");
				// Outside preview mode, a missing template version caches an empty panel and ends
				// the method.
				if (null == apvSchemeDy) {
					FlexPanelAp emptyPanelAp = ApproveSettingHelper
							.cretePreviewFlexPanelByEntryData(new ArrayList<>());
					getPageCache().put("flexPanelAp", JSON.toJSONString(emptyPanelAp.createControl()));
					return;
				}
				tplOverViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
			}
			List<Long> calTaskIds = getCalTaskId();
			SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
			DynamicObjectCollection tasks = taskHelper.queryOriginalCollection(
					"id,calrulev.totalsalary.id,calrulev.netsalary.id",
					new QFilter("id", "in", calTaskIds).toArray());
			Map<Long, DataSet> taskDataMap = new HashMap<>(tasks.size());
			Map<Long, DynamicObject[]> taskPersonMap = new HashMap<>(tasks.size());
			List<Long> calPersonIds = getCalPersonIds();
			Map<Long, Map<String, String>> taskSelectFieldMap = new HashMap<>(16);

			ApproveBillService approveBillService = new ApproveBillService();
			// Fills the three maps in place; calOverViewAndConvertToDTOList reads them next, so
			// this call must come first.
			approveBillService.packageOverViewBeforeCalData(taskDataMap, taskPersonMap, calPersonIds,
					tplOverViewDyCollection, tasks, taskSelectFieldMap);

			List<ApproveBillOverViewDTO> approveBillOverViewDTOList = ApproveSettingHelper
					.calOverViewAndConvertToDTOList(getView(), tplOverViewDyCollection, taskDataMap, taskSelectFieldMap,
							taskPersonMap, calPersonIds);

			FlexPanelAp flexPanelAp = ApproveSettingHelper
					.cretePreviewFlexPanelByEntryData(approveBillOverViewDTOList);
			getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
			ApproveSettingHelper.cacheApproveBillOverViewList(getView(), approveBillOverViewDTOList);
			// createControl is called again to get a map that is stored as a JSON string for
			// onProgress to apply later.
			Map<String, Object> crt = flexPanelAp.createControl();
			getPageCache().put("flexPanelAp", JSON.toJSONString(crt));
			return;
		} catch (Exception exception) {
			logger.error("加载概览报错:", exception);
			throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
		}
	}

	/**
	 * Reads the approvebilltpl reference of the saved bill with the given id, loads that template
	 * in full and returns its overview entries.
	 */
	private static DynamicObjectCollection getTplOverViewDyCollection(Long pkId) {
		SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");
		QFilter filter = new QFilter("id", "=", pkId);
		DynamicObject approveBill = approveBillHelper.queryOne("id, approvebilltpl", new QFilter[] {filter});
		Long approveBillTplId = approveBill.getLong("approvebilltpl.id");
		SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
		DynamicObject apvSchemeDy = apvSchemeHelper.loadSingle(approveBillTplId);
		DynamicObjectCollection overViewDyCollection = apvSchemeDy
				.getDynamicObjectCollection("overviewentryentity");
		return overViewDyCollection;
	}

	/**
	 * Events from other controls are ignored; for the bar, each event checks whether the worker
	 * has cached the panel JSON yet, and setting progress to 100 finishes the bar once it has.
	 */
	public void onProgress(ProgressEvent progressEvent) {
		Control control = (Control) progressEvent.getSource();
		String progressKey = control.getKey();
		if (SWCStringUtils.equals(progressKey, "progressbarap")) {
			String ctlStr = (String) getPageCache().get("flexPanelAp");
			if (SWCStringUtils.isNotEmpty(ctlStr)) {
				Map<String, Object> ctl = (Map) JSON.parseObject(ctlStr,
					new TypeReference<Map<String, Object>>() {
				}, new Feature[0]);
				getView().updateControlMetadata("flexpanelap_text", ctl);
				getView().hideLoading();
				progressEvent.setProgress(100);
			}
		}
	}

	/**
	 * The source of person ids depends on the parent cache: when both "entryCalTableIds" and
	 * "deleteCalTableIds" are empty, ids come from the parent's calculation rows; when the entry
	 * map has keys, those keys are parsed; when only the delete map has entries, the list stays
	 * empty.
	 */
	private List<Long> getCalPersonIds() {
		List<Long> calPersonIds = new ArrayList<>(10);
		SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
		Map<String, Integer> map = (Map) pageCache.get("entryCalTableIds", Map.class);
		Map<String, Integer> deleteMap = (Map) pageCache.get("deleteCalTableIds", Map.class);
		// !isNotEmpty means null or empty, so this branch runs only when neither cached map holds
		// anything.
		if (!MapUtils.isNotEmpty(map) && !MapUtils.isNotEmpty(deleteMap)) {
			DynamicObjectCollection calEntryEntity = getView().getParentView().getModel()
					.getEntryEntity("calentryentity");
			for (DynamicObject calDy : calEntryEntity) {
				long calPersonId = calDy.getLong("calpersonid");
				if (0L == calPersonId) {
					continue;
				}
				calPersonIds.add(calPersonId);
			}
		} else if (MapUtils.isNotEmpty(map)) {
			Set<String> ids = map.keySet();
			// Blank keys and "0" are skipped, e.g. keys {"12", "0", " "} give [12]; a key that is
			// not numeric makes Long.valueOf throw.
			for (String calPersonIdStr : ids) {
				if (StringUtils.isNotBlank(calPersonIdStr)) {
					if (!"0".equals(calPersonIdStr))
						calPersonIds.add(Long.valueOf(calPersonIdStr));
				}
			}
		}
		return calPersonIds;
	}

	/**
	 * Same as the mobile form's version, but reads the parent view's bound entity and drops
	 * duplicate task ids in first-seen order.
	 */
	private List<Long> getCalTaskId() {
		List<Long> calTaskIds = new ArrayList<>(10);
		DynamicObject dataEntity = getView().getParentView().getModel().getDataEntity();
		if (dataEntity != null) {
			DynamicObjectCollection caltasks = dataEntity.getDynamicObjectCollection("caltasks");
			for (DynamicObject caltask : caltasks) {
				calTaskIds.add(caltask.getLong("fbasedataid_id"));
			}
		}
		calTaskIds = calTaskIds.stream().distinct().collect(Collectors.toList());
		return calTaskIds;
	}
}
