/*
 * Builds the item tree of formula and result template pages from the item data kept by category
 * (see FormulaDataServiceHelper): one root per category (FT fetch items by group, SL salary items
 * by statistics tag, BS business items by type, SP support items); node ids link a child to its
 * parent, joined with "_@_". Also finds the nodes to check and orders tag branches.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;

public final class FormulaItemOrFuncTreeHelper {

    private FormulaItemOrFuncTreeHelper() {
    }

    /** The nodes, at any depth, whose id is among the unique codes. */
    public static List<TreeNode> getCheckTreeNodeList(List<TreeNode> nodes, Set<String> uniqueCodes) {
        List<TreeNode> checked = new ArrayList<>();
        for (TreeNode node : nodes) {
            if (uniqueCodes.contains(node.getId())) {
                checked.add(node);
            }
            if (node.getChildren() != null) {
                checked.addAll(getCheckTreeNodeList(node.getChildren(), uniqueCodes));
            }
        }
        return checked;
    }

    /** The text of a salary item node: its name and, in brackets, its number. */
    public static String buildSLItemDisplayText(Map<String, Object> item) {
        Object number = item.get("number");
        return number == null ? (String) item.get("name") : item.get("name") + "(" + number + ")";
    }

    /** Orders nodes with deeper branches first; nodes of equal depth keep their order. */
    public static void sortByDepthDesc(List<TreeNode> nodes) {
        nodes.sort(Comparator.comparingInt(FormulaItemOrFuncTreeHelper::depth).reversed());
    }

    private static int depth(TreeNode node) {
        int max = 0;
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                max = Math.max(max, depth(child));
            }
            return max + 1;
        }
        return 0;
    }

    private static List<Map<String, Object>> items(String name, String category,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        return name == null || name.isEmpty() ? FormulaDataServiceHelper.mapToList(dataMap.get(category))
            : FormulaDataServiceHelper.findItemByName(name, category, dataMap);
    }

    private static List<TreeNode> root(String id, String text, List<TreeNode> children, boolean isExpend) {
        List<TreeNode> roots = new ArrayList<>(1);
        if (!children.isEmpty()) {
            TreeNode node = new TreeNode("", id, text);
            node.setChildren(children);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            roots.add(node);
        }
        return roots;
    }

    /** Groups items under a node per group number (group attribute keys given), the group under the root. */
    private static List<TreeNode> grouped(List<Map<String, Object>> items, String groupNumberKey, String groupNameKey,
        String suffix, String rootId, boolean isExpend) {
        Map<String, TreeNode> groups = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            String group = String.valueOf(item.get(groupNumberKey));
            TreeNode groupNode = groups.computeIfAbsent(group, g -> {
                TreeNode n = new TreeNode(rootId, g + "_@_" + suffix, (String) item.get(groupNameKey));
                n.setChildren(new ArrayList<>());
                n.setExpend(isExpend);
                n.setIsOpened(isExpend);
                return n;
            });
            groupNode.getChildren().add(new TreeNode(groupNode.getId(), String.valueOf(item.get("uniquecode")),
                (String) item.get("name")));
        }
        return new ArrayList<>(groups.values());
    }

    public static List<TreeNode> loadFTTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> groups = grouped(items(name, "ftitemkey", dataMap), "ftItemGroupNumber", "ftItemGroupName", "FT",
            "_@_FT", isExpend);
        return root("_@_FT", ResManager.loadKDString("取数项目-FT", "FormulaItemOrFuncTreeHelper_8", "swc-hsas-business"),
            groups, isExpend);
    }

    public static List<TreeNode> loadSLItemChildNode(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> items = items(name, "salaryitemkey", dataMap);
        List<TreeNode> children = new ArrayList<>();
        Map<String, TreeNode> tags = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            String tag = (String) item.get("statisticstag_number");
            if (tag == null || tag.isEmpty()) {
                children.add(new TreeNode("SL", String.valueOf(item.get("uniquecode")), buildSLItemDisplayText(item)));
                continue;
            }
            TreeNode tagNode = tags.computeIfAbsent(tag, t -> {
                TreeNode n = new TreeNode("SL", t + "_@_SL", (String) item.get("statisticstag_name"));
                n.setChildren(new ArrayList<>());
                n.setExpend(isExpend);
                n.setIsOpened(isExpend);
                return n;
            });
            tagNode.getChildren().add(new TreeNode(tagNode.getId(), String.valueOf(item.get("uniquecode")),
                buildSLItemDisplayText(item)));
        }
        List<TreeNode> roots = new ArrayList<>(tags.values());
        roots.addAll(children);
        sortByDepthDesc(roots);
        return root("SL", ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business"),
            roots, isExpend);
    }

    public static List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> types = grouped(items(name, "bsitemkey", dataMap), "bizTypeNumber", "bizTypeName", "BS", "_@_BS",
            isExpend);
        return root("_@_BS", ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"),
            types, isExpend);
    }

    public static List<TreeNode> loadSPTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> children = new ArrayList<>();
        for (Map<String, Object> item : items(name, "spitemkey", dataMap)) {
            children.add(new TreeNode("_@_SP", String.valueOf(item.get("uniquecode")), (String) item.get("name")));
        }
        return root("_@_SP", ResManager.loadKDString("支持项目-SP", "FormulaItemOrFuncTreeHelper_5", "swc-hsas-business"),
            children, isExpend);
    }
}
