/*
 * Shows the hsas_temporarydata rows of one import task as a list whose columns follow the
 * migration template, with toolbar buttons chosen by guide tab, task status and lock state. The
 * hsas_temporarydata entity type is cloned at runtime and given one text or date property per
 * template item, and a custom BillList built on that clone replaces the billlistap control.
 * beforeCreateListColumns trims the default columns to the template and appends the item columns.
 * The data provider then fills those columns page by page from each row's itementry records. The
 * custom params importTaskId, migrationtplId, tabKey and isLocked drive this; verifyRecordId is
 * moved into the page cache on initialize and narrows the rows once in setFilter.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DateListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * description: 导入任务指导列表页面<br>
 *
 */
public final class ImportTaskGuideViewBillList extends SWCCoreBaseBillList {
	private static final Log logger = LogFactory.getLog(ImportTaskGuideViewBillList.class);
	private static final String KEY_BILL_LIST_AP = "billlistap";
	/**
	 * Each tab has a hide list and a show list of toolbar keys; beforeBindData applies the hide
	 * list first and the show list second.
	 */
	private static final String[] DATAIMPORT_HIDE = {"datapredeal", "check", "tblaudit", "tblwritein", "viewverifyreport"};
	private static final String[] DATAIMPORT_SHOW = {"import", "tbldel"};
	private static final String[] DEALANDCHECK_HIDE = {"import", "tbldel", "tblaudit", "tblwritein"};
	private static final String[] DEALANDCHECK_SHOW = {"datapredeal", "check", "viewverifyreport"};
	private static final String[] APPROVEANDWRITE_HIDE = {"import", "tbldel", "datapredeal", "check"};
	private static final String[] APPROVEANDWRITE_SHOW = {"tblaudit", "tblwritein", "viewverifyreport"};
	/**
	 * Hidden together when the task status is 7 or 8, including tblunaudit and tblunwritein, which
	 * no tab's show list contains.
	 */
	private static final String[] FIELD_UNVISIBLED = {"import", "tbldel", "datapredeal", "check", "tblaudit", "tblwritein", "tblunaudit", "tblunwritein", "viewverifyreport"};
	/**
	 * Enabled or disabled together by isLocked; it holds the same keys as FIELD_UNVISIBLED in a
	 * different order.
	 */
	private static final String[] FIELD_LOCKED_ARRAY = {"import", "tbldel", "datapredeal", "check", "tblaudit", "tblwritein", "viewverifyreport", "tblunaudit", "tblunwritein"};

	/**
	 * Built once per plugin instance; later requests for billlistap get this same control back.
	 */
	private ImportTaskGuideEntityTypeBillList billList;

	@Override
	public void initialize() {
		super.initialize();
		//初始化时将verifyRecordId参数转存到页面缓存，并清空该参数
		String verifyRecordId = (String) this.getView().getFormShowParameter().getCustomParam("verifyRecordId");
		// setFilter reads only the page cache copy and clears it after use, so the verify record
		// filter applies once.
		this.getView().getFormShowParameter().setCustomParam("verifyRecordId", null);
		this.getPageCache().put("verifyRecordId", verifyRecordId);
	}

	/**
	 * 界面绑定数据前事件
	 */
	@Override
	public void beforeBindData(EventObject arg) {
		// Without tabKey the method returns at once, so neither the button sets nor the status and
		// lock handling below are applied.
		String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabKey");
		Boolean isLocked = (Boolean) this.getView().getFormShowParameter().getCustomParam("isLocked");
		String[] showBtn = null;
		String[] hideBtn = null;
		if (tabKey == null) {
			return;
		}
		// For example, tabKey "dealandcheck" hides import, tbldel, tblaudit and tblwritein and
		// shows datapredeal, check and viewverifyreport.
		switch (tabKey) {
			case "dataimport":
				showBtn = DATAIMPORT_SHOW;
				hideBtn = DATAIMPORT_HIDE;
				break;
			case "dealandcheck":
				showBtn = DEALANDCHECK_SHOW;
				hideBtn = DEALANDCHECK_HIDE;
				break;
			case "approveandwrite":
				showBtn = APPROVEANDWRITE_SHOW;
				hideBtn = APPROVEANDWRITE_HIDE;
				break;
			default:
				break;
		}

		this.getView().setVisible(Boolean.FALSE, hideBtn);
		this.getView().setVisible(Boolean.TRUE, showBtn);

		// 任务状态为7或8时，按钮不显示
		Long importTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("importTaskId");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
		DynamicObject importTask = helper.queryOriginalOne("taskstatus",
				new QFilter[] {new QFilter("id", "=", importTaskId)});

		if (SWCStringUtils.equals("7", importTask.getString("taskstatus"))
				|| SWCStringUtils.equals("8", importTask.getString("taskstatus"))) {
			this.getView().setVisible(Boolean.FALSE, FIELD_UNVISIBLED);
		} else {
			// A missing isLocked param counts as unlocked.
			if (isLocked != null && isLocked) {
				// 锁定
				this.getView().setEnable(Boolean.FALSE, FIELD_LOCKED_ARRAY);
			} else {
				// 未锁定
				this.getView().setEnable(Boolean.TRUE, FIELD_LOCKED_ARRAY);
			}
		}

	}

	/**
	 * 获取本单据的实体类型,可以是动态的
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs args) {
		super.getEntityType(args);
		// The superclass type is replaced by the clone carrying template item properties, so rows
		// and columns can use the item keys.
		args.setNewEntityType(this.getEntityType());
	}

	/**
	 * 克隆临时数据实体并添加模板中的项目字段
	 *
	 * @return
	 */
	private MainEntityType getEntityType() {
		// Properties are added only to the clone, leaving the cached metadata unchanged; each call
		// builds a fresh clone, both here and from createBillList.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_temporarydata");
		MainEntityType mainEntityType = null;
		try {
			mainEntityType = (MainEntityType) mainType.clone();
		} catch (CloneNotSupportedException e) {
			logger.error("getNewEntityType: ", e);
			throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
		}
		if (mainEntityType == null) {
			return mainType;
		}

		// With no template id this list is empty, and the clone stays identical to the base type.
		List<Map<String, String>> columnHeadList = this.getColumnHeadList();

		this.addItemProp(mainEntityType, columnHeadList);
		return mainEntityType;
	}

	/**
	 * 获取控件，使用billistAp控件替换
	 *
	 * @param args
	 */
	@Override
	public void onGetControl(OnGetControlArgs args) {
		super.onGetControl(args);
		String key = args.getKey();
		Control customControl = null;
		// Only billlistap is swapped; any other key keeps the control the superclass set.
		if (KEY_BILL_LIST_AP.equals(key)) {
			customControl = this.createBillList(key);
		}
		if (customControl != null) {
			args.setControl(customControl);
		}
	}

	/**
	 * 创建BillList
	 *
	 * @param key
	 * @return
	 */
	protected BillList createBillList(String key) {
		// Repeat calls return the cached control; only the first call builds it and splices it
		// into the form tree.
		if (billList != null) {
			return billList;
		}
		// The control is built on the extended type so that its columns can bind the template item
		// properties.
		billList = new ImportTaskGuideEntityTypeBillList(this.getEntityType());
		billList.setKey(key);
		billList.setEntityId("hsas_temporarydata");
		ListView listView = ((ListView) this.getView());
		billList.setBillFormId(listView.getBillFormId());
		billList.setView(listView);

		// The search starts at the root container and descends into nested containers until a
		// control with the same key is found.
		Container rootControl = (Container) this.getView().getRootControl();
		this.replaceBillList(rootControl.getItems(), billList);
		return billList;
	}

	/**
	 * 替换BillList控件
	 *
	 * @param items
	 * @param billList
	 */
	private void replaceBillList(List<Control> items, Control billList) {
		// A match returns only from the current level; after a match inside a nested container,
		// the enclosing loop keeps scanning the remaining siblings.
		for (int i = 0; i < items.size(); i++) {
			Control control = items.get(i);
			if (control.getKey().equals(billList.getKey())) {
				items.set(i, billList);
				return;
			}
			if (control instanceof Container) {
				this.replaceBillList(((Container) control).getItems(), billList);
			}
		}
	}

	/**
	 * 设置字段集合
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		List<Map<String, String>> columnHeadList = this.getColumnHeadList();
		// With no template, the default columns are left as they are.
		if (SWCListUtils.isEmpty(columnHeadList)) {
			return;
		}
		Set<String> templateNumberSet = new HashSet<>(columnHeadList.size());
		for (Map<String, String> tempMap : columnHeadList) {
			templateNumberSet.add(tempMap.get("number"));
		}

		List<IListColumn> columnList = args.getListColumns();
		Iterator<IListColumn> iterator = columnList.iterator();
		while (iterator.hasNext()) {
			IListColumn col = iterator.next();
			String fieldKey = col.getListFieldKey();
			// 隐藏&不属于模版的字段除掉
			if (!"fseq".equals(fieldKey) && !"datastatus".equals(fieldKey) && !templateNumberSet.contains(fieldKey)) {
				String mainKey = fieldKey.contains(".") ? fieldKey.substring(0, fieldKey.indexOf('.')) : fieldKey;
				if (!templateNumberSet.contains(mainKey)) {
					iterator.remove();
				}
			}
		}

		// Item columns are numbered after the kept columns: with 3 columns kept, the first item
		// column gets seq 4.
		int seq = columnList.size() + 1;
		for (Map<String, String> tempMap : columnHeadList) {
			String itemType = tempMap.get("itemType");
			// Items of type "0" get no column, just as addItemProp adds no property for them.
			if ("0".equals(itemType)) {
				continue;
			}
			Long dataTypeId = Long.valueOf(tempMap.get("datatypeid"));
			String name = tempMap.get("name");
			String key = tempMap.get("key");
			// Data type 1050 gets a date column shown as yyyy-MM-dd; every other type gets a plain
			// column.
			if (1050L == dataTypeId) {
				DateListColumn dateListColumn = new DateListColumn();
				dateListColumn.setDisplayFormatString("yyyy-MM-dd");
				dateListColumn.setCaption(new LocaleString(name));
				dateListColumn.setKey(key);
				dateListColumn.setListFieldKey(key);
				dateListColumn.setSeq(seq);
				columnList.add(dateListColumn);
			} else {
				ListColumn column = new ListColumn();
				column.setCaption(new LocaleString(name));
				column.setKey(key);
				column.setListFieldKey(key);
				column.setSeq(seq);
				columnList.add(column);
			}
			seq++;
		}
	}

	/**
	 * 获取字段头集合
	 *
	 * @return
	 */
	private List<Map<String, String>> getColumnHeadList() {
		List<Map<String, String>> columnHeadList = new ArrayList<>(10);
		Long migrationtplId = (Long) this.getView().getFormShowParameter().getCustomParam("migrationtplId");
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// A missing or zero migrationtplId yields an empty list, which callers treat as having no
		// template. The list is rebuilt on every call: while building the entity type, while
		// creating columns and for every data page.
		if (migrationtplId == null || migrationtplId == 0L) {
			return columnHeadList;
		}
		return ImportTaskUtils.getColumnHeadList(migrationtplId, (Long) parameter.getCustomParam("importTaskId"));
	}

	/**
	 * 设置数据集合
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Swaps in the provider below so that each page gets its item values merged into the rows.
		args.setListDataProvider(new ImportItemDataResultImpl());
	}

	/**
	 * 重写getData
	 */
	public class ImportItemDataResultImpl extends ListDataProvider {
		/**
		 * Loads a page through the normal query, then adds the item properties to the page's row
		 * type and copies each row's item values into the keys that getColumnKey builds.
		 */
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// 执行前分页获取当前DataBase的列表数据
			DynamicObjectCollection list = super.getData(start, limit);
			// 全选后单据数据量大，不进行处理
			if (this.getQueryBuilder().isSelectedAllRows()) {
				return list;
			}
			List<Map<String, String>> columnHeadList = getColumnHeadList();
			if (SWCListUtils.isEmpty(columnHeadList)) {
				return list;
			}
			// The row type needs the item properties before obj.set can write to the item keys.
			addItemProp(list.getDynamicObjectType(), columnHeadList);

			List<Long> idList = list.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

			Map<Long, Map<String, Object>> itemDataMap = getItemDataMap(idList);
			if (itemDataMap.size() == 0) {
				return list;
			}

			Map<String, Object> tempMap;
			for (DynamicObject obj : list) {
				// Rows with no item entries keep only their values from the base query.
				tempMap = itemDataMap.get(obj.getLong("id"));
				if (tempMap == null || tempMap.size() == 0) {
					continue;
				}
				for (Map.Entry<String, Object> entry : tempMap.entrySet()) {
					obj.set(entry.getKey(), entry.getValue());
				}
			}
			return list;
		}

		/**
		 * The itementry fields come back flattened, one result row per entry, so the same id
		 * repeats; the entries are grouped into one inner map per id.
		 */
		private Map<Long, Map<String, Object>> getItemDataMap(List<Long> idList) {
			Map<Long, Map<String, Object>> itemDataMap = new HashMap<>(16);
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
			String fields = "id,itementry.itemtype,itementry.itemid,itementry.datatype,itementry.itemvalue";

			QFilter qFilter = new QFilter("id", "in", idList);
			DynamicObjectCollection itemData = helper.queryOriginalCollection(fields, new QFilter[] {qFilter});
			if (itemData.size() == 0) {
				return itemDataMap;
			}
			Map<String, Object> tempMap = null;
			long dataTypeId = 0;
			String itemValue = null;
			String columnKey = null;
			for (DynamicObject obj : itemData) {
				tempMap = itemDataMap.get(obj.getLong("id"));
				if (tempMap == null) {
					tempMap = new HashMap<>(16);
					itemDataMap.put(obj.getLong("id"), tempMap);
				}

				dataTypeId = obj.getLong("itementry.datatype");
				itemValue = obj.getString("itementry.itemvalue");
				// An entry with a null value is skipped after its row's map exists, so a row whose
				// values are all null ends with an empty map, and getData skips it.
				if (itemValue == null) {
					continue;
				}
				columnKey = this.getColumnKey(obj.getString("itementry.itemtype"), obj.getLong("itementry.itemid"));
				// Types 1010 and 1020 are stored as BigDecimal, so text that is not a number makes
				// the constructor throw. Type 1050 is parsed as a yyyy-MM-dd date, and a parse
				// failure aborts the whole page with KDBizException.
				if (1020L == dataTypeId || 1010L == dataTypeId) {
					tempMap.put(columnKey, new BigDecimal(itemValue));
				} else if (1050L == dataTypeId) {
					try {
						tempMap.put(columnKey, SWCDateTimeUtils.parseDate(itemValue, "yyyy-MM-dd"));
					} catch (ParseException e) {
						logger.error("parse itemValue error", e);
						throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
					}
				} else {
					tempMap.put(columnKey, itemValue);
				}
			}
			return itemDataMap;
		}

		/**
		 * The prefix follows the item type: "1" gives sl, "2" sp, "3" bs and "4" ft, followed by
		 * the id. For example, type "3" with id 1001 gives "bs1001"; any other type gives an empty
		 * string.
		 */
		private String getColumnKey(String itemType, long itemId) {
			String columnKey = "";
			if ("4".equals(itemType)) {
				columnKey = "ft" + itemId;
			} else if ("1".equals(itemType)) {
				columnKey = "sl" + itemId;
			} else if ("3".equals(itemType)) {
				columnKey = "bs" + itemId;
			} else if ("2".equals(itemType)) {
				columnKey = "sp" + itemId;
			}
			return columnKey;
		}

	}

	/**
	 * Adds a property named by each item's key. Data types 1010, 1020 and 1030 become text
	 * properties with max length 200, and 1050 becomes a date property; item type "0" and any
	 * other data type add nothing. It is used on the cloned entity type and on each data page's
	 * row type.
	 */
	private void addItemProp(DynamicObjectType mainEntityType, List<Map<String, String>> columnHeadList) {
		String key = null;
		Long dataTypeId = null;
		String name = null;
		String itemType = null;
		for (Map<String, String> temMap : columnHeadList) {
			key = temMap.get("key");
			itemType = temMap.get("itemType");
			if ("0".equals(itemType)) {
				continue;
			}
			dataTypeId = Long.valueOf(temMap.get("datatypeid"));
			name = temMap.get("name");
			if (1030L == dataTypeId || 1010L == dataTypeId || 1020L == dataTypeId) {
				TextProp property = new TextProp();
				property.setName(key);
				property.setDisplayName(new LocaleString(name));
				property.setMaxLenth(200);
				mainEntityType.addProperty(property);
			} else if (1050L == dataTypeId) {
				DateProp property = new DateProp();
				property.setName(key);
				property.setDisplayName(new LocaleString(name));
				mainEntityType.addProperty(property);
			}
		}
	}

	/**
	 * 关闭数据指导界面时，也关闭导入任务界面
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent arg) {
		// Closing this view also runs close on the parent and sends that action to the client;
		// with no parent, nothing else happens.
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			parentView.invokeOperation("close");
			this.getView().sendFormAction(parentView);
		}
	}

	@Override
	public void setFilter(SetFilterEvent event) {
		String verifyRecordId = this.getPageCache().get("verifyRecordId");
		if (SWCStringUtils.isEmpty(verifyRecordId)) {
			// 非核验记录查看入口，不过滤行
			return;
		}
		// Adding to the existing filters narrows the list to the rows that the verify record
		// references.
		event.getQFilters().add(this.getVerifyRecordFilter(Long.valueOf(verifyRecordId)));
		// 核验记录过滤只执行一次，执行后清除缓存
		this.getPageCache().put("verifyRecordId", null);
	}

	/**
	 * 获取核验记录的行过滤条件
	 */
	private QFilter getVerifyRecordFilter(Long verifyRecordId) {
		// Collects the temporarydata ids of every hsas_verifydetail row that belongs to the
		// record; duplicate ids go into the in list unchanged.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifydetail");
		//获取该核验记录的所有临时表数据
		DynamicObjectCollection verifyDetails = helper.queryOriginalCollection("temporarydata",
				new QFilter[] {new QFilter("verifyrecord", "=", verifyRecordId)});
		if (CollectionUtils.isEmpty(verifyDetails)) {
			// 增加一个永久false过滤，用于提供空界面
			return new QFilter("1", "=", 2);
		}
		List<Long> temporaryDataIdList = verifyDetails.stream().map(verifyDetail -> verifyDetail.getLong("temporarydata")).collect(Collectors.toList());
		// 对临时表的主键过滤
		return new QFilter("id", "in", temporaryDataIdList);
	}

}
