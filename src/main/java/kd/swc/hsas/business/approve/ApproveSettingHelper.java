// Helpers of the salary approval settings pages: field tree search, scheme trees and entries of
// special rules, and the overview figures of approval bills.
package kd.swc.hsas.business.approve;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.swc.hsbp.common.util.SWCStringUtils;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.entity.filter.SimpleFilterRow;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import com.alibaba.fastjson.JSON;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.swc.hsas.common.dto.ApproveBillOverViewDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;

public final class ApproveSettingHelper {
    private ApproveSettingHelper() {
    }

    /**
     * Focuses the first node of the page's field tree ("treeviewap", whose nodes the page keeps
     * Base64-serialized by id under "tree") whose text contains the search text; with onlyLeaf
     * group nodes are passed over. A blank text does nothing; no match shows a tip.
     */
    @SuppressWarnings("unchecked")
    public static void searchTreeNode(String searchText, IFormView view, boolean onlyLeaf) {
        String treeStr = view.getPageCache().get("tree");
        if (SWCStringUtils.isBlank(searchText) || SWCStringUtils.isEmpty(treeStr)) {
            return;
        }
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(treeStr);
        for (TreeNode node : nodeMap.values()) {
            if ((!onlyLeaf || node.isLeaf()) && node.getText() != null && node.getText().contains(searchText)) {
                TreeView treeView = view.getControl("treeviewap");
                treeView.focusNode(node);
                return;
            }
        }
        view.showTipNotification(ResManager.loadKDString("未找到匹配的字段。", "ApproveSettingHelper_0", "swc-hsas-business"));
    }

    /**
     * Fields of the salary file that a special rule of a salary-payment account configuration may
     * test, with their captions.
     */
    public static Map<String, String> getPaySalaryAccountSpRuleMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("employee.empnumber", ResManager.loadKDString("工号", "ApproveSettingHelper_6", "swc-hsas-business"));
        map.put("employee.name", ResManager.loadKDString("姓名", "ApproveSettingHelper_1", "swc-hsas-business"));
        map.put("payrollgroup.name", ResManager.loadKDString("薪资核算组", "ApproveSettingHelper_2", "swc-hsas-business"));
        map.put("adminorg.name", ResManager.loadKDString("行政组织", "ApproveSettingHelper_3", "swc-hsas-business"));
        map.put("empgroup.name", ResManager.loadKDString("人员范围", "ApproveSettingHelper_4", "swc-hsas-business"));
        return map;
    }

    /**
     * Readable text of a condition, its rows joined by "且" (and), e.g. "工号 67 1001,1002 且 姓名 67 张三"
     * with each row's compare type and values. A field missing from fieldNameMap is shown by its own
     * name.
     */
    public static String getConditionTxt(List<SimpleFilterRow> filterRows, Map<String, String> fieldNameMap) {
        if (filterRows == null) {
            return "";
        }
        return filterRows.stream()
                .map(row -> fieldNameMap.getOrDefault(row.getFieldName(), row.getFieldName()) + " "
                        + row.getCompareType() + " "
                        + row.getValue().stream().map(String::valueOf).collect(Collectors.joining(",")))
                .collect(Collectors.joining(ResManager.loadKDString(" 且 ", "ApproveSettingHelper_5",
                        "swc-hsas-business")));
    }

    /** Key of the generated overview panel, which the overview page shows. */
    public static final String OVERVIEW_PANEL = "flexpanelap_text";

    /**
     * The bill's stored overview figures, each with the name of the template overview row it was
     * computed for; rows whose template row is gone or disabled are left out.
     */
    public static List<ApproveBillOverViewDTO> getOverViewDtoListByApproveBillAndTplDy(DynamicObject approveBill,
            DynamicObject approveBillTpl) {
        List<ApproveBillOverViewDTO> dtos = new ArrayList<>(10);
        if (approveBillTpl == null) {
            return dtos;
        }
        Map<Long, DynamicObject> tplRows = new LinkedHashMap<>(16);
        for (DynamicObject tplRow : approveBillTpl.getDynamicObjectCollection("overviewentryentity")) {
            tplRows.put(tplRow.getLong("id"), tplRow);
        }
        for (DynamicObject row : approveBill.getDynamicObjectCollection("overviewentryentity")) {
            DynamicObject tplRow = tplRows.get(row.getLong("tploverviewid"));
            if (tplRow != null && tplRow.getBoolean("isenable")) {
                dtos.add(new ApproveBillOverViewDTO(row.getInt("seq"), tplRow.getLong("id"), tplRow.getString("overviewname"),
                        row.getBigDecimal("overviewvalue"), row.getLong("currency.id")));
            }
        }
        return dtos;
    }

    /**
     * Computes each enabled overview row of the template, indexed by its position: the number of
     * distinct employees among the tasks' persons, or the sum over the tasks of the item the
     * task's rule totals (or nets) salary with, in the persons' calculation results.
     */
    public static List<ApproveBillOverViewDTO> calOverViewAndConvertToDTOList(IFormView view, DynamicObjectCollection tplOverViews,
            Map<Long, DataSet> taskDataMap, Map<Long, Map<String, String>> taskSelectFieldMap,
            Map<Long, DynamicObject[]> taskPersonMap, List<Long> calPersonIds) {
        List<ApproveBillOverViewDTO> dtos = new ArrayList<>(tplOverViews.size());
        for (int i = 0; i < tplOverViews.size(); i++) {
            DynamicObject tplRow = tplOverViews.get(i);
            if (!tplRow.getBoolean("isenable")) {
                continue;
            }
            String kind = tplRow.getString("overviewtype");
            BigDecimal value = BigDecimal.ZERO;
            if (ApproveBillService.OVERVIEW_PERSON_COUNT.equals(kind)) {
                Set<Long> employees = new HashSet<>(16);
                taskPersonMap.values().forEach(persons -> Arrays.stream(persons).forEach(p -> employees.add(p.getLong("employee.id"))));
                value = BigDecimal.valueOf(employees.size());
            } else {
                for (Map.Entry<Long, DataSet> task : taskDataMap.entrySet()) {
                    String itemId = taskSelectFieldMap.getOrDefault(task.getKey(), new LinkedHashMap<>()).get(kind);
                    DataSet copy = task.getValue().copy();
                    try {
                        for (Row row : copy) {
                            BigDecimal amount = row.getBigDecimal("amount");
                            if (itemId != null && itemId.equals(row.getString("itemid")) && amount != null) {
                                value = value.add(amount);
                            }
                        }
                    } finally {
                        copy.close();
                    }
                }
            }
            dtos.add(new ApproveBillOverViewDTO(i, tplRow.getLong("id"), tplRow.getString("overviewname"), value,
                    tplRow.getLong("currency.id")));
        }
        return dtos;
    }

    /** A panel that shows one label per overview figure, "name: value". */
    public static FlexPanelAp cretePreviewFlexPanelByEntryData(List<ApproveBillOverViewDTO> dtos) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(OVERVIEW_PANEL);
        for (ApproveBillOverViewDTO dto : dtos) {
            LabelAp label = new LabelAp();
            label.setKey("overview_" + dto.getIndex());
            BigDecimal value = dto.getOverViewValue() == null ? BigDecimal.ZERO : dto.getOverViewValue();
            label.setName(new LocaleString(dto.getName() + "：" + value.stripTrailingZeros().toPlainString()));
            panel.getItems().add(label);
        }
        return panel;
    }

    /**
     * Shows on the overview page the figures its parent bill holds, and keeps the panel in the
     * page's cache under "flexPanelAp" for the progress bar to finish with.
     */
    public static void getOverViewInfoFromEntryToOverView(IFormView view) {
        IFormView billView = view.getParentView();
        DynamicObject bill = billView.getModel().getDataEntity();
        List<ApproveBillOverViewDTO> dtos = getOverViewDtoListByApproveBillAndTplDy(bill, bill.getDynamicObject("approvebilltplv"));
        Map<String, Object> control = cretePreviewFlexPanelByEntryData(dtos).createControl();
        view.updateControlMetadata(OVERVIEW_PANEL, control);
        view.getPageCache().put("flexPanelAp", JSON.toJSONString(control));
    }

    /** Keeps the computed figures, Base64-serialized, in the bill page's cache for its save. */
    public static void cacheApproveBillOverViewList(IFormView view, List<ApproveBillOverViewDTO> dtos) {
        new SWCPageCache(view.getParentView()).put("approveBillOverViewList", SerializationUtils.serializeToBase64(new ArrayList<>(dtos)));
    }

    /** Whether the bill's persons and template are as they were: nothing added, removed or switched. */
    public static boolean isNotModify(Collection<Long> addedCalPersons, Map<String, Integer> deletedCalPersons, String changeTpl) {
        return (addedCalPersons == null || addedCalPersons.isEmpty()) && (deletedCalPersons == null || deletedCalPersons.isEmpty())
                && SWCStringUtils.isEmpty(changeTpl);
    }

    /** One node per scheme of the template (its entry id, its name), added to the tree and the list. */
    public static void buildLeftTree(List<TreeNode> nodes, DynamicObjectCollection schemeEntries, TreeView treeView) {
        for (DynamicObject scheme : schemeEntries) {
            TreeNode node = new TreeNode("", scheme.getString("id"), scheme.getString("schemename"));
            node.setLeaf(true);
            nodes.add(node);
        }
        treeView.addNodes(nodes);
    }

    public static TableValueSetter createApvSpecialEntryTableSetter(TableValueSetter setter) {
        return setter.addField("apvspecialschename").addField("apvspecialschentry");
    }

    public static TableValueSetter createAgeSpecialEntryTableSetter(TableValueSetter setter) {
        return setter.addField("agespecialschename").addField("agespecialschentry");
    }

    /** Checks the tree nodes of the schemes the entry's rows show. */
    public static void showColumn(TreeView treeView, DynamicObjectCollection rows, Map<String, TreeNode> nodeMap, String entryKey) {
        List<TreeNode> nodes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String id = row.getString(fieldPrefix(entryKey) + "specialschentry");
            if (nodeMap.containsKey(id)) {
                nodes.add(nodeMap.get(id));
            }
        }
        treeView.checkNodes(nodes);
    }

    /** Adds an entry row for each checked scheme the entry does not show yet. */
    public static void addShowColumn(IFormView view, TreeView treeView, String entryKey) {
        IDataModel model = view.getModel();
        String prefix = fieldPrefix(entryKey);
        Set<String> shown = new HashSet<>(16);
        model.getEntryEntity(entryKey).forEach(row -> shown.add(row.getString(prefix + "specialschentry")));
        for (Map<String, Object> node : treeView.getTreeState().getCheckedNodes()) {
            String id = String.valueOf(node.get("id"));
            if (shown.add(id)) {
                int row = model.createNewEntryRow(entryKey);
                model.setValue(prefix + "specialschename", node.get("text"), row);
                model.setValue(prefix + "specialschentry", id, row);
            }
        }
        view.updateView(entryKey);
    }

    /** Removes the given rows from the entry and unchecks their schemes in the tree. */
    public static void removeShowColumn(TreeView treeView, List<DynamicObject> rows, String entryKey) {
        IDataModel model = treeView.getView().getModel();
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        List<String> ids = new ArrayList<>(rows.size());
        int[] indexes = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            indexes[i] = entry.indexOf(rows.get(i));
            ids.add(rows.get(i).getString(fieldPrefix(entryKey) + "specialschentry"));
        }
        model.deleteEntryRows(entryKey, indexes);
        treeView.uncheckNodes(ids);
        treeView.getView().updateView(entryKey);
    }

    /** Moves the rows selected in the entry's grid to its top, keeping their order. */
    public static void moveEntryTop(IFormView view, DynamicObjectCollection rows, String entryKey) {
        List<DynamicObject> moved = selected(view, rows, entryKey);
        rows.removeAll(moved);
        rows.addAll(0, moved);
    }

    /** Moves the rows selected in the entry's grid to its bottom, keeping their order. */
    public static void moveEntryDown(IFormView view, DynamicObjectCollection rows, String entryKey) {
        List<DynamicObject> moved = selected(view, rows, entryKey);
        rows.removeAll(moved);
        rows.addAll(moved);
    }

    private static List<DynamicObject> selected(IFormView view, DynamicObjectCollection rows, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        List<DynamicObject> moved = new ArrayList<>(10);
        for (int i : grid.getSelectRows()) {
            moved.add(rows.get(i));
        }
        return moved;
    }

    /** The fields of hsas_approvespclrlquery that a special rule may filter on, with their captions. */
    public static Map<String, String> getApproveSpRuleMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("adminorg.name", ResManager.loadKDString("行政组织", "ApproveSettingHelper_7", "swc-hsas-business"));
        map.put("position.name", ResManager.loadKDString("岗位", "ApproveSettingHelper_8", "swc-hsas-business"));
        map.put("hrpi_empjobrel.joblevel.name", ResManager.loadKDString("职级", "ApproveSettingHelper_9", "swc-hsas-business"));
        map.put("hrpi_empjobrel.jobgrade.name", ResManager.loadKDString("职等", "ApproveSettingHelper_10", "swc-hsas-business"));
        return map;
    }

    private static String fieldPrefix(String entryKey) {
        return "agentspecialruleentity".equals(entryKey) ? "age" : "apv";
    }
}
