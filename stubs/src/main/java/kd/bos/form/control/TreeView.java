// Stand-in for the platform's tree view: keeps the nodes the plug-in adds and the checked and
// focused node ids, logs them, and passes host node clicks to its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addNodes(List<TreeNode> roots) {
        nodes.addAll(roots);
        log("tree.nodes", roots.toString());
    }

    /** Host: the nodes added, as trees. */
    public List<TreeNode> getNodes() {
        return nodes;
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
}
