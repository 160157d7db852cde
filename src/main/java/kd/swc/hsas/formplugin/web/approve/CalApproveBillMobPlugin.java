/*
 * Builds the approval bill's overview panel on the mobile form once data is bound. If the bill
 * already holds overview rows, the DTO list is built from the bill and its template version.
 * Otherwise the figures are calculated afresh from the bill's calculation tasks and
 * calculation-person entries, using ApproveBillService and ApproveSettingHelper. Either way the
 * list goes to packageOverViewDataForMob, which hides "overallview" when nothing comes back or
 * swaps in a generated flex panel.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.common.dto.ApproveBillOverViewDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CalApproveBillMobPlugin extends AbstractMobFormPlugin {
	private static final Log log = LogFactory.getLog(CalApproveBillMobPlugin.class);

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		// The bill's own overview rows choose the path: when there are any, they are reused
		// together with the template; when there are none, the figures are computed from task
		// data.
		DynamicObjectCollection overViewEntryEntityColl = getView().getModel().getEntryEntity("overviewentryentity");
		if (!CollectionUtils.isEmpty(overViewEntryEntityColl)) {
			DynamicObject approveBillDy = getView().getModel().getDataEntity();
			DynamicObject apvSchemeDy = getView().getModel().getDataEntity().getDynamicObject("approvebilltplv");
			List<ApproveBillOverViewDTO> approveBillOverViewDTOList = ApproveSettingHelper.getOverViewDtoListByApproveBillAndTplDy(approveBillDy, apvSchemeDy);
			packageOverViewDataForMob(approveBillOverViewDTOList);
		} else {
			DynamicObject apvSchemeDy = getView().getModel().getDataEntity().getDynamicObject("approvebilltplv");
			// Without a template version there are no overview definitions to compute, so the
			// panel is left as it was bound.
			if (null == apvSchemeDy) {
				return;
			}
			List<Long> calTaskIds = getCalTaskId();
			SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
			DynamicObjectCollection tasks = taskHelper.queryOriginalCollection("id,calrulev.totalsalary.id,calrulev.netsalary.id", new QFilter("id", "in",
					calTaskIds).toArray());
			// These three maps start empty and are filled in place by
			// packageOverViewBeforeCalData, then read by calOverViewAndConvertToDTOList, so the
			// two calls must stay in this order.
			Map<Long, DataSet> taskDataMap = new HashMap<>(tasks.size());
			Map<Long, DynamicObject[]> taskPersonMap = new HashMap<>(tasks.size());
			List<Long> calPersonIds = getCalPersonIds();
			Map<Long, Map<String, String>> taskSelectFieldMap = new HashMap<>(16);
			DynamicObjectCollection tplOverViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");

			ApproveBillService approveBillService = new ApproveBillService();
			approveBillService.packageOverViewBeforeCalData(taskDataMap, taskPersonMap, calPersonIds, tplOverViewDyCollection, tasks, taskSelectFieldMap);

			List<ApproveBillOverViewDTO> approveBillOverViewDTOList = ApproveSettingHelper.calOverViewAndConvertToDTOList(getView(), tplOverViewDyCollection,
					taskDataMap, taskSelectFieldMap, taskPersonMap, calPersonIds);

			packageOverViewDataForMob(approveBillOverViewDTOList);
		}
	}

	/**
	 * A null or empty list hides the "overallview" control; otherwise the panel's control is
	 * created and its metadata replaces the control with the same key in the view.
	 */
	private void packageOverViewDataForMob(List<ApproveBillOverViewDTO> approveBillOverViewDTOList) {
		if (CollectionUtils.isEmpty(approveBillOverViewDTOList)) {
			getView().setVisible(Boolean.FALSE, "overallview");
		} else {
			FlexPanelAp panelAp = ApproveSettingHelper.cretePreviewFlexPanelByEntryData(approveBillOverViewDTOList);
			getView().updateControlMetadata(panelAp.getKey(), panelAp.createControl());
		}
	}

	/**
	 * Reads the base-data id of every row in the bill's "caltasks" field; a null data entity gives
	 * an empty list.
	 */
	private List<Long> getCalTaskId() {
		List<Long> calTaskIds = new ArrayList<>(10);
		DynamicObject dataEntity = getModel().getDataEntity();
		if (dataEntity != null) {
			DynamicObjectCollection caltasks = dataEntity.getDynamicObjectCollection("caltasks");
			for (DynamicObject caltask : caltasks) {
				calTaskIds.add(caltask.getLong("fbasedataid_id"));
			}
		}
		// Duplicates are dropped in first-seen order, e.g. [5, 5, 7] becomes [5, 7].
		calTaskIds = calTaskIds.stream().distinct().collect(Collectors.toList());
		return calTaskIds;
	}

	/**
	 * Collects calpersonid from every calculation entry row, including rows whose value is 0, then
	 * drops duplicates in first-seen order.
	 */
	private List<Long> getCalPersonIds() {
		List<Long> calpersonids = new ArrayList<>(10);
		DynamicObject dataEntity = getModel().getDataEntity();
		if (dataEntity != null) {
			DynamicObjectCollection calentryentity = dataEntity.getDynamicObjectCollection("calentryentity");
			for (DynamicObject calentry : calentryentity) {
				calpersonids.add(calentry.getLong("calpersonid"));
			}
		}
		calpersonids = calpersonids.stream().distinct().collect(Collectors.toList());
		return calpersonids;
	}

}
