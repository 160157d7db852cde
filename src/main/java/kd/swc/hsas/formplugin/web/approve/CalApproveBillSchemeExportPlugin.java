/*
 * A dialog that lists the scheme names kept by the parent page and returns the user's choice.
 * Before binding, init reads the "schemeView" map from the parent's page cache, orders the names
 * by their integer values and creates one "schemeentryentity" row per name. Clicking "btnok"
 * collects the selected rows' names and row indexes, returns them to the parent under
 * "exportSchemes" and "exportSeq", and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.cache.SWCPageCache;

public final class CalApproveBillSchemeExportPlugin extends AbstractFormPlugin {

	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		init();
	}

	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		addClickListeners(new String[] {"btnok"});
	}

	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnok":
			confirmExport();
			break;
		default:
		}

	}

	private void confirmExport() {
		EntryGrid schemeEntryGrid = (EntryGrid) getView().getControl("schemeentryentity");
		int[] schemeSelectRows = schemeEntryGrid.getSelectRows();
		// With nothing selected, a tip asks for one record and the dialog stays open.
		if (null == schemeSelectRows || 0 == schemeSelectRows.length) {
			getView().showTipNotification(ResManager.loadKDString("请选中一条记录。", "CalManageViewListPlugin_1",
					"swc-hsas-formplugin", new Object[0]));
		} else {
			List<String> seqList = new ArrayList<>(10);
			DynamicObjectCollection schemeEntryEntity = getView().getModel().getEntryEntity("schemeentryentity");
			if (CollectionUtils.isEmpty(schemeEntryEntity)) {
				return;
			}
			List<String> seqNumList = new ArrayList<>(10);
			// Names and indexes are added in the order getSelectRows gives them, so both lists
			// line up position by position; e.g. selecting rows 0 and 2 gives exportSeq ["0", "2"]
			// beside those rows' names.
			for (int row : schemeSelectRows) {
				String schemeId = ((DynamicObject) schemeEntryEntity.get(row)).getString("schemename");
				seqList.add(schemeId);
				seqNumList.add(String.valueOf(row));
			}
			Map<String, Object> returnData = new HashMap<>();
			returnData.put("exportSchemes", seqList);
			returnData.put("exportSeq", seqNumList);
			getView().returnDataToParent(returnData);
			getView().close();
		}

	}

	private void init() {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// The setter has one field, schemename, so each addRow value fills that field for one new
		// row.
		TableValueSetter schemeSetter = new TableValueSetter(new String[0]);
		schemeSetter.addField("schemename", new Object[0]);
		SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
		Map<String, Integer> schemeViewMap = (Map) pageCache.get("schemeView", Map.class);
		// Without cached schemes the grid stays empty.
		if (null == schemeViewMap || schemeViewMap.isEmpty()) {
			return;
		}
		List<String> schemeNameList = new ArrayList<>(schemeViewMap.size());
		// the map values hold each scheme's position; the map itself is unordered
		List<Map.Entry<String, Integer>> schemeEntries = new ArrayList<>(schemeViewMap.entrySet());
		// Sorting by value fixes the row order, e.g. {"B": 2, "A": 1} yields rows A then B; equal
		// values keep the map's own iteration order.
		schemeEntries.sort(Map.Entry.comparingByValue());
		for (Map.Entry<String, Integer> entry : schemeEntries) {
			schemeNameList.add(entry.getKey());
		}
		for (String schemeName : schemeNameList) {
			schemeSetter.addRow(new Object[] {schemeName});
		}
		// Rows are created in one batch between beginInit and endInit, as part of the model's
		// initialization before binding.
		model.beginInit();
		model.batchCreateNewEntryRow("schemeentryentity", schemeSetter);
		model.endInit();
	}
}
