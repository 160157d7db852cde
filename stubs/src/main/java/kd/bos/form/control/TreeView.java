// Stand-in for the platform's tree control: its nodes, the checked and selected state, and the
// listeners of clicks and checks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState state = new TreeState();
    private boolean multi;

    /** The checked and selected nodes of the tree. */
    public class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>();
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        /**
         * The nodes the user picked, as the page sends them: in a multi-select tree the checked
         * ones, else the clicked one; a copy, so unchecking nodes while reading it leaves it as it was.
         */
        public List<Map<String, Object>> getSelectedNodes() {
            return multi && !checkedNodeIds.isEmpty() ? getCheckedNodes() : new ArrayList<>(selectedNodes);
        }

        /** The checked nodes, as the client reports them: id, text and parent id. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (String id : checkedNodeIds) {
                TreeNode node = find(id);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                m.put("text", node == null ? null : node.getText());
                m.put("parentid", node == null ? null : node.getParentid());
                out.add(m);
            }
            return out;
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        log("tree.addNode", node.toString());
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
        log("tree.addNodes", list.toString());
    }

    public void deleteAllNodes() {
        nodes.clear();
        state.checkedNodeIds.clear();
        state.selectedNodes.clear();
    }

    /** Host: the nodes shown. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void checkNodes(List<TreeNode> list) {
        List<String> ids = new ArrayList<>();
        for (TreeNode n : list) {
            ids.add(n.getId());
            if (!state.checkedNodeIds.contains(n.getId())) {
                state.checkedNodeIds.add(n.getId());
            }
        }
        log("tree.check", ids.toString());
    }

    public void uncheckNodes(List<String> nodeIds) {
        state.checkedNodeIds.removeAll(nodeIds);
        log("tree.uncheck", nodeIds.toString());
    }

    public void uncheckNode(String nodeId) {
        state.checkedNodeIds.remove(nodeId);
        state.selectedNodes.removeIf(n -> nodeId.equals(n.get("id")));
    }

    public void focusNodeWithoutChildren(TreeNode node) {
        log("tree.focus", node.getId());
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRootVisible(boolean visible) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    private TreeNode find(String nodeId) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Host: the user selects a node, which the listeners hear as a click (or a double click). */
    public void click(String nodeId, boolean doubleClick) {
        TreeNode node = find(nodeId);
        String parent = node == null ? null : node.getParentid();
        state.selectedNodes.clear();
        Map<String, Object> selected = new LinkedHashMap<>();
        selected.put("id", nodeId);
        selected.put("parentid", parent);
        selected.put("text", node == null ? null : node.getText());
        state.selectedNodes.add(selected);
        TreeNodeEvent evt = new TreeNodeEvent(this, parent, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            if (doubleClick) {
                l.treeNodeDoubleClick(evt);
            } else {
                l.treeNodeClick(evt);
            }
        }
    }

    /** Host: the user checks or unchecks a node. */
    public void check(String nodeId, boolean checked) {
        TreeNode node = find(nodeId);
        if (checked) {
            checkNodes(java.util.Collections.singletonList(node == null ? new TreeNode(null, nodeId, null) : node));
        } else {
            uncheckNode(nodeId);
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
    }

    /** Host: a user click on a node. */
    public void clickNode(String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, null, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(evt);
        }
    }

    /** Scrolls to a node and selects it. */
    public void focusNode(TreeNode node) {
        log("tree.focus", node.getId());
    }

    private final List<kd.bos.form.control.events.TreeNodeQueryListener> queryListeners = new java.util.ArrayList<>();

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** Host: the user checks a node; it joins the checked nodes and the listeners are told. */
    public void checkNode(String nodeId) {
        TreeNode node = find(nodeId);
        if (node == null) {
            throw new IllegalStateException("no node " + nodeId + " in tree " + key);
        }
        Map<String, Object> checkedNode = new LinkedHashMap<>();
        checkedNode.put("id", node.getId());
        checkedNode.put("parentid", node.getParentid());
        checkedNode.put("text", node.getText());
        checkedNode.put("isParent", node.getIsParent());
        state.selectedNodes.add(checkedNode);
        if (!state.checkedNodeIds.contains(nodeId)) {
            state.checkedNodeIds.add(nodeId);
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, node.getParentid(), nodeId, true);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
    }
}
