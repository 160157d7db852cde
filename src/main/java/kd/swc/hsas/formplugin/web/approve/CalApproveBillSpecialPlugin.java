/*
 * Runs a two-page dialog that sets up special approval rules. Page one edits a filter over the
 * query entity hsas_approvespclrlquery, and its conditions are limited to IN and NOT IN. Page two
 * shows an approver tree and entry and an agent tree and entry, both built from the parent view's
 * schemeentryentity rows. Binding first runs init, which sets up the filter grid and shows page
 * one. The next and previous page operations then move between tabs through toPage, and saveselect
 * validates the data, returns it to the parent view and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialEntryDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialEntryDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * desc: 薪酬福利审批流程-特殊审批-编辑页面插件
 */
public final class CalApproveBillSpecialPlugin extends AbstractFormPlugin
		implements TreeNodeClickListener, BeforeFilterF7SelectListener {

	private static Log logger = LogFactory.getLog(CalApproveBillSpecialPlugin.class);

	/**
	 * Approver-tree nodes of this plugin instance; initApproveView replaces the list each time
	 * page two is first built.
	 */
	private List<TreeNode> apvSchemeNodes = new ArrayList<>(10);

	/**
	 * Agent-tree nodes of this plugin instance; initAgentView replaces the list and keeps their ids
	 * in the page cache, which propertyChanged reads to uncheck every agent node when "1" is chosen.
	 */
	private List<TreeNode> ageSchemeNodes = new ArrayList<>(10);

	/**
	 * The radio group takes "1" to hide the agent panel and clear its rows, and "2" to require at
	 * least one agent row on save.
	 */
	private static final String KEY_RADIOGROUPFIELD = "radiogroupfield";
	/**
	 * Panel holding the agent tree and entry; it is visible only while the radio group is not "1".
	 */
	private static final String FLEX_AGE = "ageflexpanelap";

	/**
	 * Maps a page number to its tab key, and its size (2) is the upper bound used by toPage.
	 */
	private static final Map<Integer, String> PAGE_MAP = ImmutableMap.<Integer, String> builder().put(1, "firstpage")
			.put(2, "secondpage").build();

	/**
	 * 可以取到的过滤字段的compareTypes
	 */
	private static final Set<String> COMPARETYPES = ImmutableSetUtil.of(CompareTypeEnum.IN.getId(),
			CompareTypeEnum.NOTIN.getId());

	/**
	 * Registers button clicks, node clicks on both trees and the F7 hook of the filter grid, so
	 * click, beforeF7Select and the tree listener receive events from this view.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
		TreeView ageTreeView = this.getView().getControl("agetreeviewap");
		this.addClickListeners("btn_apv_add");
		this.addClickListeners("btn_apv_remove");
		this.addClickListeners("btn_age_add");
		this.addClickListeners("btn_age_remove");
		apvTreeView.addTreeNodeClickListener(this);
		ageTreeView.addTreeNodeClickListener(this);
		// 监听filterGrid F7字段的选单
		FilterGrid filterGrid = getView().getControl("filtergridap");
		filterGrid.addBeforeF7SelectListener(this);
	}

	/**
	 * Runs before data binding, so the filter columns are set up and page one is shown before
	 * afterBindData restores any saved condition.
	 */
	@Override
	public void beforeBindData(EventObject eventObject) {
		this.init();
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// A condition passed by the caller is a JSON FilterCondition; it is restored only after
		// initFilterCondition has already cleared the grid's rows.
		String condition = (String) showParameter.getCustomParam("condition");
		if (StringUtils.isNotBlank(condition)) {
			setDataFilter(condition);
		}
		// 设置可以选的字段
		FilterGrid filterGrid = getView().getControl("filtergridap");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		// Each column keeps only its IN and NOT IN compare types, so a column that offered equals,
		// IN and NOT IN is left with IN and NOT IN.
		for (Map<String, Object> column : filterColumns) {
			List<CompareTypeDto> list = (List<CompareTypeDto>) column.get("compareTypes");
			column.put("compareTypes",
					list.stream().filter(typeDto -> COMPARETYPES.contains(typeDto.getId())).collect(Collectors.toList()));
		}
		this.getView().updateView("filtergridap");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String fieldKey = args.getProperty().getName();
		if (StringUtils.equals(KEY_RADIOGROUPFIELD, fieldKey)) {
			ChangeData[] changeData = args.getChangeSet();
			// Only the first change entry is read, which is the new radio value.
			String newValue = (String) changeData[0].getNewValue();
			// 选择了无
			if ("1".equals(newValue)) {
				this.getView().setVisible(Boolean.FALSE, FLEX_AGE);
				// Collects the ids of all agent nodes from the page cache so the tree can be
				// unchecked in one call before the agent rows are deleted.
				List<String> nodeIdList = new ArrayList<>(10);
				String ageNodeIds = this.getView().getPageCache().get("ageNodeIds");
				if (ageNodeIds != null) {
					nodeIdList.addAll(SerializationUtils.fromJsonString(ageNodeIds, List.class));
				}
				TreeView ageTreeView = (TreeView) this.getView().getControl("agetreeviewap");
				ageTreeView.uncheckNodes(nodeIdList);
				this.getModel().deleteEntryData("agentspecialruleentity");
				// 选择了部分或者 同上
			} else {
				this.getView().setVisible(Boolean.TRUE, FLEX_AGE);
			}
		}
	}

	/**
	 * Handles row moves, row removal, saving and the check before moving to the next page, picking
	 * the branch by operate key; both entry collections are read before the switch.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IFormView view = this.getView();
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		EntryGrid apvEntryGrid = view.getControl("approvespecialruleentity");
		EntryGrid ageEntryGrid = view.getControl("agentspecialruleentity");
		TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
		TreeView ageTreeView = this.getView().getControl("agetreeviewap");
		DynamicObjectCollection apvEntryEntity = this.getModel().getEntryEntity("approvespecialruleentity");
		DynamicObjectCollection ageEntryEntity = this.getModel().getEntryEntity("agentspecialruleentity");
		switch (key) {
		case "apvtotop":
			ApproveSettingHelper.moveEntryTop(view, apvEntryEntity, "approvespecialruleentity");
			// 更新视图
			this.getView().updateView("approvespecialruleentity");
			break;
		case "apvtodown":
			ApproveSettingHelper.moveEntryDown(view, apvEntryEntity, "approvespecialruleentity");
			// 更新视图
			this.getView().updateView("approvespecialruleentity");
			break;
		case "agetotop":
			ApproveSettingHelper.moveEntryTop(view, ageEntryEntity, "agentspecialruleentity");
			// 更新视图
			this.getView().updateView("agentspecialruleentity");
			break;
		case "agetodown":
			ApproveSettingHelper.moveEntryDown(view, ageEntryEntity, "agentspecialruleentity");
			// 更新视图
			this.getView().updateView("agentspecialruleentity");
			break;
		case "deletapveentry":
			// The selected grid indexes are turned into their row objects, which are handed with
			// the approver tree to removeShowColumn.
			int[] apvSelectRows = apvEntryGrid.getSelectRows();
			// 获取已选中的实体数据
			List<DynamicObject> apvSelectedEntryEntity = new ArrayList<>(10);
			for (int row : apvSelectRows) {
				apvSelectedEntryEntity.add(apvEntryEntity.get(row));
			}
			ApproveSettingHelper.removeShowColumn(apvTreeView, apvSelectedEntryEntity, "approvespecialruleentity");
			break;
		case "deleteageentry":
			int[] ageSelectRows = ageEntryGrid.getSelectRows();
			List<DynamicObject> ageSelectedEntryEntity = new ArrayList<>(10);
			for (int row : ageSelectRows) {
				ageSelectedEntryEntity.add(ageEntryEntity.get(row));
			}
			ApproveSettingHelper.removeShowColumn(ageTreeView, ageSelectedEntryEntity, "agentspecialruleentity");
			break;
		case "saveselect":
			this.getDataSelect();
			break;
		case "donothing_nextpage":
			// 先校验
			FilterGrid filterGrid = this.getControl("filtergridap");
			FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
			// validateFilter returns true when no filter rows exist, and in that case the
			// operation is cancelled with an error shown.
			if (validateFilter(filterCondition)) {
				args.setCancel(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Page moves happen after the operation runs; the next-page move comes after the filter check
	 * in beforeDoOperation.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		switch (key) {
		case "donothing_lastpage":
			this.toLastPage();
			break;
		case "donothing_nextpage":
			this.toNextPage();
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
		TreeView ageTreeView = this.getView().getControl("agetreeviewap");
		IFormView view = this.getView();
		switch (key) {
		case "btn_apv_add":
			ApproveSettingHelper.addShowColumn(view, apvTreeView, "approvespecialruleentity");
			break;
		case "btn_age_add":
			ApproveSettingHelper.addShowColumn(view, ageTreeView, "agentspecialruleentity");
			break;
		default:
			break;
		}
	}

	/**
	 * Limits the job level and job grade F7 lists in the filter grid to rows whose scheme is the
	 * current version; other fields are left as they are.
	 */
	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
		String fieldName = beforeFilterF7SelectEvent.getFieldName();
		switch (fieldName) {
		case "hrpi_empjobrel.joblevel.name":
			beforeFilterF7SelectEvent.addCustomQFilter(new QFilter("joblevelscm.iscurrentversion", "=", "1"));
			break;
		case "hrpi_empjobrel.jobgrade.name":
			beforeFilterF7SelectEvent.addCustomQFilter(new QFilter("jobgradescm.iscurrentversion", "=", "1"));
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// filter init
		initFilterCondition();
		// default show the first tab
		setTab(1);
	}

	/**
	 * 初始化审批人属性
	 */
	private void initApproveView(DynamicObjectCollection entryEntity) {
		// Builds the approver tree from the parent's scheme entries, fills the approver entry from
		// the JSON custom parameter, then shows the columns that match the rows.
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
		apvSchemeNodes = new ArrayList<>(10);
		// 动态构建左边的方案折叠列表
		ApproveSettingHelper.buildLeftTree(apvSchemeNodes, entryEntity, apvTreeView);
		String apv = (String) showParameter.getCustomParam("approvespecialruleentity");
		TableValueSetter apvSpecialSetter = new TableValueSetter();
		// When no JSON is passed, the setter stays empty and batchCreateNewEntryRow adds no rows.
		if (null != apv) {
			ApvSpecialEntryDTO apvSpecialEntryDTO = SerializationUtils.fromJsonString(apv, ApvSpecialEntryDTO.class);
			apvSpecialSetter = ApproveSettingHelper.createApvSpecialEntryTableSetter(apvSpecialSetter);
			for (ApvSpecialDTO apvSpecialDTO : apvSpecialEntryDTO.getApvSpecialDTOList()) {
				apvSpecialSetter.addRow(
						new Object[] { apvSpecialDTO.getApvspecialschename(), apvSpecialDTO.getApvspecialschentry() });
			}
		}
		// Rows are created between beginInit and endInit so they are loaded as initial data, not
		// as user edits.
		model.beginInit();
		model.batchCreateNewEntryRow("approvespecialruleentity", apvSpecialSetter);
		model.endInit();
		this.getView().updateView("approvespecialruleentity");
		this.getView().updateView("agentspecialruleentity");
		DynamicObjectCollection apvEntryEntity = this.getModel().getEntryEntity("approvespecialruleentity");
		// Node ids map to their nodes, and a duplicate id keeps the first node, so toMap never
		// throws.
		Map<String, TreeNode> apvTreeNodeMap = apvSchemeNodes.stream()
				.collect(Collectors.toMap(TreeNode::getId, treeNode -> treeNode, (o1, o2) -> o1));
		ApproveSettingHelper.showColumn(apvTreeView, apvEntryEntity, apvTreeNodeMap, "approvespecialruleentity");

	}

	/**
	 * 初始化代办人属性
	 */
	private void initAgentView(DynamicObjectCollection entryEntity) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TreeView ageTreeView = this.getView().getControl("agetreeviewap");
		// The visibility set here may be changed below: an empty agent DTO forces the radio to "1"
		// and hides the panel again.
		ageSchemeNodes = new ArrayList<>(10);
		// 动态构建左边的方案折叠列表
		ApproveSettingHelper.buildLeftTree(ageSchemeNodes, entryEntity, ageTreeView);
		this.getView().getPageCache().put("ageNodeIds", SerializationUtils.toJsonString(
				ageSchemeNodes.stream().map(TreeNode::getId).collect(Collectors.toList())));
		String age = (String) showParameter.getCustomParam("agentspecialruleentity");
		Boolean isSame = (Boolean) showParameter.getCustomParam("issame");
		// Only an explicit FALSE for issame selects "2"; null or TRUE leaves the radio value as it
		// is and hides the panel.
		if (Boolean.FALSE.equals(isSame)) {
			this.getModel().setValue("radiogroupfield", "2");
			this.getView().setVisible(Boolean.TRUE, FLEX_AGE);
		} else {
			this.getView().setVisible(Boolean.FALSE, FLEX_AGE);
		}
		TableValueSetter ageSpecialSetter = new TableValueSetter();
		if (null != age) {
			AgeSpecialEntryDTO ageSpecialEntryDTO = SerializationUtils.fromJsonString(age, AgeSpecialEntryDTO.class);
			// 上个选项是否校验通过了DTO都应该是不空的
			if (null != ageSpecialEntryDTO && !CollectionUtils.isEmpty(ageSpecialEntryDTO.getAgeSpecialDTOList())) {
				ageSpecialSetter = ApproveSettingHelper.createAgeSpecialEntryTableSetter(ageSpecialSetter);
				for (AgeSpecialDTO ageSpecialDTO : ageSpecialEntryDTO.getAgeSpecialDTOList()) {
					ageSpecialSetter.addRow(new Object[] {ageSpecialDTO.getAgespecialschename(),
							ageSpecialDTO.getAgespecialschentry()});
				}
			} else {
				this.getModel().setValue("radiogroupfield", "1");
				this.getView().setVisible(Boolean.FALSE, FLEX_AGE);
			}
		}
		model.beginInit();
		model.batchCreateNewEntryRow("agentspecialruleentity", ageSpecialSetter);
		model.endInit();
		// The radio group is refreshed too, because its value may have been set above while the
		// view was not yet updated.
		this.getView().updateView(KEY_RADIOGROUPFIELD);
		this.getView().updateView("agentspecialruleentity");
		DynamicObjectCollection ageEntryEntity = this.getModel().getEntryEntity("agentspecialruleentity");
		Map<String, TreeNode> ageTreeNodeMap = ageSchemeNodes.stream()
				.collect(Collectors.toMap(TreeNode::getId, treeNode -> treeNode, (o1, o2) -> o1));
		ApproveSettingHelper.showColumn(ageTreeView, ageEntryEntity, ageTreeNodeMap, "agentspecialruleentity");
	}

	/**
	 * 初始化filter过滤条件
	 */
	private void initFilterCondition() {
		// Clears any existing rows, then builds the filter columns from the query entity, keeping
		// only fields listed by getApproveSpRuleMap and ordering them by the entity's select
		// fields.
		FilterGrid filterGrid = this.getView().getControl("filtergridap");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		filterCondition.getFilterRow().clear();
		// 获取多实体字段
		EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
		// 多实体查询实体
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_approvespclrlquery");
		List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(queryEntityType);

		// 抽象出的子集name & alis,主实体 = null
		List<JoinEntity> childEntities = queryEntityType.getJoinEntitys();
		// Join alias to display name; only the keys are used, to spot each join entity's own
		// number and name fields.
		Map<String, String> fieldMap = new HashMap<>(16);
		for (JoinEntity joinEntity : childEntities) {
			fieldMap.put(joinEntity.getAlias(), joinEntity.getDisplayName());
		}
		// 过滤掉拼前缀的,其他的特殊处理
		final Map<String, String> filedNameLangMap = ApproveSettingHelper.getApproveSpRuleMap();
		List<Map<String, Object>> filterList = new ArrayList<>(10);
		for (Map<String, Object> map : filterColumns) {
			String fieldName = (String) map.get("fieldName");
			// 过滤出特殊字段,并设置多语言下显示名称
			String name = filedNameLangMap.get(fieldName);
			// 非审批单过滤字段
			if (SWCStringUtils.isEmpty(name)) {
				continue;
			}
			// A field is dropped when it equals alias + ".number" or alias + ".name" for any join
			// alias, and each such drop is logged.
			boolean filterTag = false;
			for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
				if (fieldName.equals(entry.getKey() + ".number") || fieldName.equals(entry.getKey() + ".name")) {
					filterTag = true;
				}
				// The localized caption is set inside the alias loop, so it is applied only when
				// the query entity has at least one join entity.
				map.put("fieldCaption", name);
			}
			if (!filterTag) {
				filterList.add(map);
			} else {
				logger.info(ResManager.loadKDString("排除过滤字段:%s", "CalApproveBillTplEdit_25", "swc-hsas-formplugin",
						map.get("fieldCaption")));
			}
		}

		// Columns are reordered by the select-field alias order, and a kept column whose fieldName
		// matches no select alias does not appear in the grid.
		List<Map<String, Object>> sortFilterList = new ArrayList<>(filterList.size());
		List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
		for (QuerySelectField selectField : selectFields) {
			String alias = selectField.getAlias();
			for (Map<String, Object> filter : filterList) {
				if (alias.equals(filter.get("fieldName"))) {
					sortFilterList.add(filter);
				}
			}
		}
		filterGrid.setFilterColumns(sortFilterList);
		filterGrid.setEntityNumber("hsas_approvespclrlquery");
		// The grid gets back the condition it held, whose rows were cleared above, so it starts
		// empty.
		filterGrid.SetValue(filterCondition);
		this.getView().updateView("filtergridap");
	}

	/**
	 * 获取被选择到的数据
	 */
	private void getDataSelect() {
		// Returns the serialized filter and both entry collections to the parent, and stops with
		// an error at the first failed check without closing the dialog.
		Map<String, Object> data = new HashMap<>();
		FilterGrid filterGrid = getControl("filtergridap");
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		// 校验过滤条件
		if (validateFilter(filterCondition)) {
			return;
		}
		// The filter is serialized before the entry checks, but data is sent only when every check
		// passes.
		String filterJson = SerializationUtils.toJsonString(filterCondition);
		data.put("datafilter", filterJson);
		DynamicObjectCollection apvEntryEntity = this.getModel().getEntryEntity("approvespecialruleentity");
		if (apvEntryEntity.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择需要显示的审批人视图。", "CalApproveBillTplTips_26",
					"swc-hsas-formplugin"));
			return;
		}
		DynamicObjectCollection ageEntryEntity = this.getModel().getEntryEntity("agentspecialruleentity");
		String groupChoose = this.getModel().getDataEntity().getString(KEY_RADIOGROUPFIELD);
		// With "1" an empty agent entry is allowed; with "2" at least one agent row is required.
		if (StringUtils.equals(groupChoose, "2") && ageEntryEntity.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择代办人审批时需要显示的视图。", "CalApproveBillTplTips_27",
					"swc-hsas-formplugin"));
			return;
		}
		data.put("approvespecialruleentity", apvEntryEntity);
		data.put("agentspecialruleentity", ageEntryEntity);
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	/**
	 * The result is inverted: true means the condition has no rows (null or empty) and an error is
	 * already shown, false means it may be used.
	 */
	private boolean validateFilter(FilterCondition filterCondition) {
		List<SimpleFilterRow> filterList = filterCondition.getFilterRow();

		if (null == filterList || filterList.isEmpty()) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先设置条件。", "CalApproveBillTplTips_25", "swc-hsas-formplugin"));
			return true;
		}
		return false;
	}

	/**
	 * Sets the deserialized condition both as the grid value and as the grid state, so the grid
	 * shows the restored rows.
	 */
	private void setDataFilter(String dataFilter) {
		FilterCondition filterCondition = SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
		FilterGrid filterGrid = getControl("filtergridap");
		filterGrid.SetValue(filterCondition);
		filterGrid.getFilterGridState().setState(filterCondition);
		this.getView().updateView("filtergridap");
	}

	/**
	 * 点击上一页
	 */
	private void toLastPage() {
		int curPage = this.getModel().getDataEntity().getInt("curpage");
		// From page 1 this asks for page 0, which toPage ignores, so the dialog stays on page 1.
		this.toPage(curPage - 1);
	}

	/**
	 * 点击下一页
	 */
	private void toNextPage() {
		int curPage = this.getModel().getDataEntity().getInt("curpage");
		this.toPage(curPage + 1);
	}

	/**
	 * Pages outside 1 to PAGE_MAP.size() are ignored, so from page 2 the next page (3) does
	 * nothing.
	 */
	private void toPage(int page) {
		int minPage = 1;
		int maxPage = PAGE_MAP.size();
		if (page <= maxPage && page >= minPage) {
			this.setTab(page);
		}
	}

	/**
	 * Switches the visible controls first, then opens the matching tab; a page with no entry in
	 * PAGE_MAP changes no tab.
	 */
	private void setTab(int toPage) {
		switch (toPage) {
		case 1:
			this.showPageOne();
			break;
		case 2:
			this.showPageTwo();
			break;
		default:
			break;
		}
		String tabKey = PAGE_MAP.get(toPage);
		Tab tab = this.getControl("tabap");
		if (SWCStringUtils.isNotEmpty(tabKey)) {
			tab.activeTab(tabKey);
		}
	}

	/**
	 * Shows the filter controls and the next button, hides page two with its previous and OK
	 * buttons, and stores 1 in curpage for later moves.
	 */
	private void showPageOne() {
		this.getView().setVisible(Boolean.TRUE, "labelap", "filtergridap", "nextpage");
		this.getView().setVisible(Boolean.FALSE, "pagetwo", "lastpage", "btnok");
		this.getModel().setValue("curpage", 1);
	}

	/**
	 * Hides the filter controls, shows page two and stores 2 in curpage; the trees and entries are
	 * built only on the first visit.
	 */
	private void showPageTwo() {
		this.getView().setVisible(Boolean.FALSE, "labelap", "filtergridap", "nextpage");
		this.getView().setVisible(Boolean.TRUE, "pagetwo", "lastpage", "btnok");
		// The page cache flag "init" keeps later visits from rebuilding the trees and adding the
		// entry rows again.
		String init = this.getView().getPageCache().get("init");
		if (!StringUtils.equals(init, "true")) {
			// Needs a parent view whose model has schemeentryentity, which both the approver tree
			// and the agent tree are built from.
			DynamicObjectCollection schemeEntryEntity = this.getView().getParentView().getModel()
					.getEntryEntity("schemeentryentity");
			this.initApproveView(schemeEntryEntity);
			this.initAgentView(schemeEntryEntity);
			this.getView().getPageCache().put("init", "true");
		}
		this.getModel().setValue("curpage", 2);
	}
}
