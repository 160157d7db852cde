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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Root ids are _@_FT, _@_BS, _@_SD, _@_AC, _@_FC, _@_DM and _@_SP, except the salary root, which
 * is plain SL; every root has the empty string as its parent. Group ids are <group>_@_<suffix>,
 * and item ids are the item's uniquecode.
 */
public final class FormulaItemOrFuncTreeHelper {

    private FormulaItemOrFuncTreeHelper() {
    }

    /** The nodes, at any depth, whose id is among the unique codes. */
    public static List<TreeNode> getCheckTreeNodeList(List<TreeNode> nodes, Set<String> uniqueCodes) {
        // The search is depth-first: a matching node is added before its descendants, and its
        // children are still searched. Duplicate ids therefore yield every node that carries them.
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
        // Only a null number drops the brackets; for example, name Base with number S001 gives
        // Base(S001).
        return number == null ? (String) item.get("name") : item.get("name") + "(" + number + ")";
    }

    /** Orders nodes with deeper branches first; nodes of equal depth keep their order. */
    public static void sortByDepthDesc(List<TreeNode> nodes) {
        // Depth comes from depth(). In the salary branch, tag nodes (depth 1) therefore come
        // before untagged items (depth 0).
        nodes.sort(Comparator.comparingInt(FormulaItemOrFuncTreeHelper::depth).reversed());
    }

    /**
     * The depth counts levels down to the deepest leaf: null children give 0, and any non-null
     * children list, even an empty one, counts at least 1.
     */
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
        // A null or empty name gives every item of the category, through mapToList; otherwise the
        // list comes from findItemByName. loadBSTreeNodeList appends to the returned list, so it
        // must be modifiable.
        return name == null || name.isEmpty() ? FormulaDataServiceHelper.mapToList(dataMap.get(category))
            : FormulaDataServiceHelper.findItemByName(name, category, dataMap);
    }

    /**
     * A category with no children gets no root, so a search with no hits leaves the category out
     * of the tree entirely instead of showing an empty branch.
     */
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
        // The LinkedHashMap keeps groups in the order their first item appears, and the group name
        // is taken from that first item. A missing group number becomes the string null, so all
        // such items share one group.
        Map<String, TreeNode> groups = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            String group = String.valueOf(item.get(groupNumberKey));
            TreeNode groupNode = groups.computeIfAbsent(group, g -> {
                // The id is the group number, _@_ and the suffix; for example, group G01 with
                // suffix FT gives G01_@_FT, whose parent is the root id _@_FT.
                TreeNode n = new TreeNode(rootId, g + "_@_" + suffix, (String) item.get(groupNameKey));
                n.setChildren(new ArrayList<>());
                n.setExpend(isExpend);
                n.setIsOpened(isExpend);
                return n;
            });
            // An item node's parent is its group's id, and its own id is the item's uniquecode,
            // which is the id that getCheckTreeNodeList matches.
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
            // Items with no statistics tag hang directly under the SL root. Tagged items go under
            // one node per tag, with id <tag>_@_SL.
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
        // Tag branches are listed before untagged items, and the depth sort keeps the branches
        // with children ahead of plain items.
        List<TreeNode> roots = new ArrayList<>(tags.values());
        roots.addAll(children);
        sortByDepthDesc(roots);
        return root("SL", ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business"),
            roots, isExpend);
    }

    public static List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> items = items(name, "bsitemkey", dataMap);
        // Items of the bsattitemkey category are merged into the same type groups as the bsitemkey
        // items.
        items.addAll(items(name, "bsattitemkey", dataMap));
        List<TreeNode> types = grouped(items, "bizTypeNumber", "bizTypeName", "BS", "_@_BS", isExpend);
        // Type node ids are not item codes, so addPropNodes descends from each type node to its
        // item nodes. The joiner "" makes each property node's id the property's own uniquecode.
        addPropNodes(types, items, "");
        return root("_@_BS", ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"),
            types, isExpend);
    }

    public static List<TreeNode> loadSPTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> children = new ArrayList<>();
        for (Map<String, Object> item : items(name, "spitemkey", dataMap)) {
            // Support items form a flat list under _@_SP, with no grouping and no property nodes.
            children.add(new TreeNode("_@_SP", String.valueOf(item.get("uniquecode")), (String) item.get("name")));
        }
        return root("_@_SP", ResManager.loadKDString("支持项目-SP", "FormulaItemOrFuncTreeHelper_5", "swc-hsas-business"),
            children, isExpend);
    }

    /*
     * The formula page's other branches: business items without attendance business items,
     * standard items (SD) with their adjustment properties, accumulators (AC), functions by type
     * and data grades (DM) with their results. Property nodes hang under their item: business
     * item properties by their own code, standard item properties as "<item>.<property>".
     */
    public static List<TreeNode> loadBSTreeNodeListWithoutAttBizItem(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Unlike loadBSTreeNodeList, this branch adds no property nodes under its items.
        List<TreeNode> types = grouped(items(name, "bsitemkey", dataMap), "bizTypeNumber", "bizTypeName", "BS", "_@_BS",
            isExpend);
        return root("_@_BS", ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"),
            types, isExpend);
    }

    public static List<TreeNode> loadSDTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> items = items(name, "sditemkey", dataMap);
        List<TreeNode> children = flat(items, "_@_SD");
        // With the joiner "." a property id is the item code, a dot and the property code; for
        // example, item SD001 with property P1 gives SD001.P1.
        addPropNodes(children, items, ".");
        return root("_@_SD", ResManager.loadKDString("定调薪项目-SD", "FormulaItemOrFuncTreeHelper_6", "swc-hsas-business"),
            children, isExpend);
    }

    public static List<TreeNode> loadACTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Accumulators are listed flat under _@_AC, without property nodes.
        return root("_@_AC", ResManager.loadKDString("累计器-AC", "FormulaItemOrFuncTreeHelper_7", "swc-hsas-business"),
            flat(items(name, "ackey", dataMap), "_@_AC"), isExpend);
    }

    public static List<TreeNode> queryFuncDefineList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Functions are grouped by function type; group ids are <type>_@_FC under the root _@_FC.
        List<TreeNode> types = grouped(items(name, "funckey", dataMap), "funcTypeNumber", "funcTypeName", "FC", "_@_FC",
            isExpend);
        return root("_@_FC", ResManager.loadKDString("函数", "FormulaItemOrFuncTreeHelper_9", "swc-hsas-business"), types,
            isExpend);
    }

    public static List<TreeNode> queryDataGradeDefineList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> items = items(name, "dmkey", dataMap);
        List<TreeNode> children = flat(items, "_@_DM");
        // Data grades get their results as property nodes, built the same way as standard items,
        // with the item code and a dot.
        addPropNodes(children, items, ".");
        return root("_@_DM", ResManager.loadKDString("数据分级-DM", "FormulaItemOrFuncTreeHelper_10", "swc-hsas-business"),
            children, isExpend);
    }

    /**
     * Nodes are created with no children list, so they have depth 0 until addPropNodes gives them
     * properties.
     */
    private static List<TreeNode> flat(List<Map<String, Object>> items, String parentId) {
        List<TreeNode> nodes = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            nodes.add(new TreeNode(parentId, String.valueOf(item.get("uniquecode")), (String) item.get("name")));
        }
        return nodes;
    }

    /** Hangs each item's properties under its node, at any depth; joiner "" keeps the property's own code. */
    private static void addPropNodes(List<TreeNode> nodes, List<Map<String, Object>> items, String joiner) {
        // When two items share a uniquecode, the later one wins, so only its properties are
        // attached.
        Map<String, Map<String, Object>> byCode = new LinkedHashMap<>();
        items.forEach(item -> byCode.put(String.valueOf(item.get("uniquecode")), item));
        for (TreeNode node : nodes) {
            Map<String, Object> item = byCode.get(node.getId());
            // An item node that has properties gets its children replaced by property nodes. Any
            // other node with children is searched recursively, which is how type or group levels
            // are passed through.
            if (item != null && !FormulaDataServiceHelper.propsOf(item).isEmpty()) {
                List<TreeNode> props = new ArrayList<>();
                for (Map<String, Object> prop : FormulaDataServiceHelper.propsOf(item)) {
                    // With the joiner "", two items holding the same property get property nodes
                    // with equal ids; with ".", the item code keeps them apart.
                    String id = joiner.isEmpty() ? String.valueOf(prop.get("uniquecode")) : node.getId() + joiner + prop.get("uniquecode");
                    props.add(new TreeNode(node.getId(), id, (String) prop.get("name")));
                }
                node.setChildren(props);
            } else if (node.getChildren() != null) {
                addPropNodes(node.getChildren(), items, joiner);
            }
        }
    }

    /** Opens a page that shows a formula text, handed to it as the custom parameter "content". */
    public static void openFormulaExamplePage(IFormView view, String formId, ShowType showType, String content) {
        // The form id and show type decide which page opens and how, and the content travels as a
        // custom parameter, not as page data.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParam("content", content);
        view.showForm(parameter);
    }

    /** The text of the first sample formula. */
    public static String getFormulaExample() {
        List<Map<String, String>> examples = FormulaExampleHelper.getAllFormulaExample();
        // An empty sample list gives "". A first sample without formulacontent gives null.
        return examples.isEmpty() ? "" : examples.get(0).get("formulacontent");
    }
}
