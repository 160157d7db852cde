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
        map.put("employee.empnumber", ResManager.loadKDString("工号", "ApproveSettingHelper_0", "swc-hsas-business"));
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
}
