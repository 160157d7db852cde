/*
 * Field-picker dialog for bank offer export settings. When new data is created it builds a tree
 * from the query entity metadata of hsas_bankofferexport and hsas_bankofferexport_employee, with
 * one top-level node for each, join entities as group nodes and select fields as leaves. It caches
 * the id-to-node map and the root list in the page cache as Base64 strings. Clicking a leaf stores
 * it under selectField, and OK returns its id, text and top-level ancestor id to the parent.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 下拉配置
 */
public final class BankOfferDSelectConPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 字段树搜索框事件
        Search treeColumnSearch = (Search) this.getView().getControl("treesearchap");
        treeColumnSearch.addEnterListener(this);
        // 添加字段TreeView注册事件监听
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        treeView.addTreeNodeCheckListener(this);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {//控件数据填充
        // 添加字段数据
        buildSelectValueTree();
    }

    @Override
    public void click(EventObject evt) {//控件点击事件
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        switch (sControl.getKey()) {
            case "btnok":
                // 已选中的字段节点
                String nodeStr = this.getView().getPageCache().get("selectField");
                // Nothing stored means no leaf was clicked, or the last click was on a group node,
                // so the dialog closes without returning anything.
                if (StringUtils.isBlank(nodeStr)) {
                    this.getView().close();
                    return;
                }
                TreeNode node = (TreeNode) SerializationUtils.deSerializeFromBase64(nodeStr);
                TreeNode rootNode = getSelectRootNode(node);
                Map<String, String> selectMap = new HashMap<>(16);
                selectMap.put("fieldselect", node.getId());
                selectMap.put("fieldvalue", node.getText());
                // fieldquerytable carries the id of the top-level ancestor, which is the query
                // entity name, or an empty string when no ancestor is found.
                selectMap.put("fieldquerytable", rootNode == null ? "" : rootNode.getId());
                this.getView().returnDataToParent(selectMap);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void buildSelectValueTree() {
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        buildApproveTreeNodes(treeView);
        // Resets the data-changed flag after the tree is filled, so the freshly opened form is
        // marked as unchanged.
        getModel().setDataChanged(false);
    }

    private void buildApproveTreeNodes(TreeView treeView) {
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_bankofferexport");
        List<TreeNode> treeNodes = new ArrayList<>(10);
        // 构建发放明细树节点
        TreeNode payDetailNode = new TreeNode("", queryEntityType.getName(), ResManager.loadKDString("发放明细", "BankOfferTpl_13", "swc-hsas-formplugin"));
        payDetailNode.setIsOpened(true);
        treeNodes.add(payDetailNode);
        treeNodes.addAll(assemblePayDetailTreeNodeText(queryEntityType, payDetailNode));
        // 构建人员信息树节点
        QueryEntityType personEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_bankofferexport_employee");
        TreeNode personNode = new TreeNode("", personEntityType.getName(), ResManager.loadKDString("人员信息", "BankOfferTpl_24", "swc-hsas-formplugin"));
        personNode.setIsOpened(true);
        treeNodes.add(personNode);
        treeNodes.addAll(assemblePayDetailTreeNodeText(personEntityType, personNode));
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Nodes are keyed by id; when two share an id, the merge function keeps the later one
        // instead of letting Collectors.toMap throw IllegalStateException, e.g. a join entity name
        // that appears in both query entities.
        Map<String, TreeNode> treeNodeMap = treeNodes.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
        // The map is serialized before buildTreeHierarchy links children, so the cached copies
        // hold no child links; treeNodeClick and getSelectRootNode use them only for id, parent id
        // and leaf flag.
        pageCache.put("tree", SerializationUtils.serializeToBase64(treeNodeMap));
        List<TreeNode> rootNodes = buildTreeHierarchy(treeNodes, treeNodeMap);
        treeView.addNodes(rootNodes);
        pageCache.put("rootnode", SerializationUtils.serializeToBase64(rootNodes));
    }

    /**
     * Returns a flat list. Each join entity becomes a group node under parentNode, and each select
     * field becomes a leaf whose parent is the first join entity name its alias starts with, or
     * parentNode when none matches. The match is a plain prefix test, so with join entities ab and
     * abc in that order, the alias abcname goes under ab.
     */
    private List<TreeNode> assemblePayDetailTreeNodeText(QueryEntityType queryEntityType, TreeNode parentNode) {
        List<TreeNode> treeNodes = new ArrayList<>(10);
        List<JoinEntity> joinEntity = queryEntityType.getJoinEntitys();
        //关联实体名
        List<String> entityList = new ArrayList<>(10);
        for (JoinEntity entity : joinEntity) {
            TreeNode node = new TreeNode(parentNode.getId(), entity.getEntityName(), entity.getDisplayName());
            treeNodes.add(node);
            entityList.add(entity.getEntityName());
        }
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        for (QuerySelectField selectField : selectFields) {
            String alias = selectField.getAlias();
            String key = entityList.stream().filter(alias::startsWith).findFirst().orElseGet(parentNode::getId);
            TreeNode node = new TreeNode(key, alias, selectField.getDisplayName());
            node.setLeaf(true);
            treeNodes.add(node);
        }
        return treeNodes;
    }

    /**
     * Links the flat list into a tree through nodeMap. A node whose parent id is not a key becomes
     * a root with its parent id reset to an empty string, and every other node is added as a child
     * of its parent.
     */
    private List<TreeNode> buildTreeHierarchy(List<TreeNode> treeNodes, Map<String, TreeNode> nodeMap) {
        List<TreeNode> rootNodes = new ArrayList<>(10);
        TreeNode rootNode = new TreeNode();
        rootNode.setIsOpened(true);
        treeNodes.forEach(treeNode -> {
            TreeNode parentNode = nodeMap.get(treeNode.getParentid());
            if (parentNode == null) {
                treeNode.setParentid("");
                rootNodes.add(treeNode);
            } else {
                parentNode.addChild(treeNode);
            }
        });
        return rootNodes;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {//树节点点击事件，叶子节点记为选中字段
        String nodeId = (String) evt.getNodeId();
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        String allTreeNodeStr = (String) swcPageCache.get("tree", String.class);
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(allTreeNodeStr);
        // Without a cached map the click is ignored and any earlier selection stays in place.
        if (nodeMap == null || nodeMap.isEmpty()) {
            return;
        }
        TreeNode treeNode = nodeMap.get(nodeId);
        // Only leaves can be chosen; a click on a group node clears selectField so that OK closes
        // without a result.
        if (treeNode.isLeaf()) {
            getView().getPageCache().put("selectField", SerializationUtils.serializeToBase64(treeNode));
        } else {
            getView().getPageCache().put("selectField", null);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // ignore
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 搜索条件
        String searchText = searchEnterEvent.getText();
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        if ("treesearchap".equals(key)) {
            ApproveSettingHelper.searchTreeNode(searchText, this.getView(), true);
        }
    }

    /**
     * Walks up parent ids until it reaches a node whose own parent id is empty, and returns that
     * node. Trace: a leaf under join entity J, which sits under root R, first finds J. J's parent
     * id is R, so the loop steps up, finds R with an empty parent id and returns R. A leaf
     * directly under R returns R at once, and a node whose parent id is not in the map returns
     * null.
     */
    private TreeNode getSelectRootNode (TreeNode node) {//查找此树节点的根节点数据
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        String allTreeNodeStr = swcPageCache.get("tree", String.class);
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(allTreeNodeStr);
        TreeNode treeNode = node;
        TreeNode isOkNode = nodeMap.get(treeNode.getParentid());
        while (isOkNode != null && SWCStringUtils.isNotEmpty(isOkNode.getParentid())) {
            treeNode = nodeMap.get(treeNode.getParentid());
            isOkNode = nodeMap.get(treeNode.getParentid());
        }
        return isOkNode;
    }

}
