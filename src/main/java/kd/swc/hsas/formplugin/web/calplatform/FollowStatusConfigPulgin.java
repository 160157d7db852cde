/*
 * Lets the user choose which calculation states go into a follow list for one payroll group and
 * scene, using a two-tree picker. The left tree always lists every CalStateEnum value under an
 * "all" root and a calstatus group. The right tree holds the chosen states, loaded from the
 * taxopenfollstatus JSON of the matching hsas_calplatformcfg record. Both trees are kept as JSON
 * in the page cache, and each add, remove and check event reparses them, changes them and writes
 * them back. On OK the right tree's leaf ids are saved as a JSON array and the form closes.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class FollowStatusConfigPulgin extends AbstractFormPlugin implements TreeNodeCheckListener {

    private static final String KEY_LEFTTREE = "lefttree";
    private static final String KEY_RIGHTTREE = "righttree";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_REMOVE = "remove";
    private static final String KEY_ADD = "add";

    private static final String KEY_PAYROLLGROUP = "payrollgroup";
    private static final String KEY_PAYROLLSCENE = "payrollscene";

    private static final String KEY_CALSTATUS = "calstatus";

    /**
     * Labels that show the checked-leaf and total-leaf counts, as (selected/total), for the left
     * and right trees.
     */
    private static final String KEY_LEFTCHECKCOUNT = "labelap12";
    private static final String KEY_RIGHTCHECKCOUNT = "labelap121";

    @Override
    public void registerListener(EventObject e) {
        // Check events from either tree only refresh that tree's count label; nodes move only on
        // the add and remove clicks.
        this.addClickListeners(new String[] {KEY_BTNOK, KEY_ADD, KEY_REMOVE});
        TreeView leftTreeView = (TreeView) this.getView().getControl(KEY_LEFTTREE);
        TreeView rightTreeView = (TreeView) this.getView().getControl(KEY_RIGHTTREE);
        leftTreeView.addTreeNodeCheckListener(this);
        rightTreeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        TreeView leftTreeView = (TreeView) this.getView().getControl(KEY_LEFTTREE);
        TreeView rightTreeView = (TreeView) this.getView().getControl(KEY_RIGHTTREE);

        // Group and scene come from the parent form's data entity, so this form must be opened
        // from a parent that carries these fields.
        DynamicObject params = (DynamicObject) this.getView().getParentView().getModel().getDataEntity();
        Long payrollgroupId = params.getLong("payrollgroup.id");
        Long payrollSceneId = params.getLong("payrollscene.id");
        SWCDataServiceHelper configHelper = new SWCDataServiceHelper("hsas_calplatformcfg");
        DynamicObject cfg = configHelper.queryOne("taxopenfollstatus,taxclosefollstatus", new QFilter[] {
            new QFilter("payrollgroup.id", "=", payrollgroupId), new QFilter("payrollscene.id", "=", payrollSceneId)});
        // With no saved record or an empty string, the list stays empty and the right tree gets no
        // calstatus group.
        String followStatusJson = null;
        if (cfg != null) {
            followStatusJson = cfg.getString("taxopenfollstatus");
        }
        List<String> statusList = new ArrayList<String>(10);
        if (SWCStringUtils.isNotEmpty(followStatusJson)) {
            // The stored value is a JSON array of leaf keys of the form calstatus-<code>, the same
            // keys initRootNode builds, so saved keys match leaves on reload.
            statusList = JSON.parseArray(followStatusJson, String.class);
        }

        TreeNode leftRootNode = new TreeNode(null, "all",
            ResManager.loadKDString("全部", "FollowStatusConfigPulgin_0", "swc-hsas-formplugin", new Object[0]), true);
        TreeNode rightRootNode = new TreeNode(null, "all",
            ResManager.loadKDString("全部", "FollowStatusConfigPulgin_0", "swc-hsas-formplugin", new Object[0]), true);

        leftRootNode.setIsOpened(true);
        leftRootNode.setCheckable(true);

        rightRootNode.setIsOpened(true);
        rightRootNode.setCheckable(true);

        this.initRootNode(statusList, leftRootNode, rightRootNode);
        leftTreeView.addNode(leftRootNode);
        rightTreeView.addNode(rightRootNode);

        // The cache holds the only server-side copy of each tree; every later handler rebuilds its
        // TreeNode objects from these strings.
        getPageCache().put(KEY_LEFTTREE, JSON.toJSONString(leftRootNode));
        getPageCache().put(KEY_RIGHTTREE, JSON.toJSONString(rightRootNode));

        setLabelValue(leftTreeView, leftRootNode, KEY_LEFTCHECKCOUNT);
        setLabelValue(rightTreeView, rightRootNode, KEY_RIGHTCHECKCOUNT);

    }

    /**
     * Builds one calstatus group per tree: the left gets a leaf for every enum value, the right
     * only the leaves whose key is in statusList. A leaf is the same object in both groups, but
     * each tree is serialized into its own cache entry, so later edits act on separate copies.
     */
    private void initRootNode(final List<String> statusList, final TreeNode leftRootNode,
        final TreeNode rightRootNode) {
        String calName = ResManager.loadKDString("核算状态", "FollowStatusConfigPulgin_1", "swc-hsas-formplugin",
            new Object[0]);
        List<CalStateEnum> itemList = Arrays.asList(CalStateEnum.values());
        TreeNode leftParent = new TreeNode("all", KEY_CALSTATUS, calName, true);
        leftParent.setIsOpened(true);
        leftParent.setCheckable(true);
        TreeNode rightParent = new TreeNode("all", KEY_CALSTATUS, calName, true);
        rightParent.setIsOpened(true);

        for (CalStateEnum item : itemList) {
            String childKey = KEY_CALSTATUS + "-" + item.getCode();
            TreeNode treeNode = new TreeNode(KEY_CALSTATUS, childKey, item.getDesc());
            treeNode.setIsOpened(true);
            treeNode.setCheckable(true);
            leftParent.addChild(treeNode);
            // Example: with statusList [calstatus-X], only the leaf calstatus-X joins the right
            // group; list entries that match no enum code are ignored.
            if (statusList != null && statusList.contains(childKey)) {
                rightParent.addChild(treeNode);
            }
        }

        // A group with no leaves can't be checked.
        if (leftParent.getChildren().isEmpty()) {
            leftParent.setCheckable(false);
        }
        leftRootNode.addChild(leftParent);
        if (!rightParent.getChildren().isEmpty()) {
            rightRootNode.addChild(rightParent);
        }

    }

    @Override
    public void click(final EventObject evt) {
        Control control = (Control) evt.getSource();
        final String key = control.getKey();
        switch (key) {
            case KEY_BTNOK:
                // Collects the grandchildren of the cached right root, that is the leaves under
                // each group, so only leaf keys reach the saved array; an empty right tree saves
                // [].
                TreeNode returnNode = JSON.parseObject(getPageCache().get(KEY_RIGHTTREE), TreeNode.class);
                List<String> ids = new ArrayList<String>(10);
                for (TreeNode child : returnNode.getChildren()) {
                    child.getChildren().forEach(o -> ids.add(o.getId()));
                }
                String followstatus = JSON.toJSONString(ids);
                this.saveStatusConfig(followstatus);
                // The parent is updated and sent its form action before this form closes, so the
                // parent shows the change.
                this.getView().getParentView().updateView();
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
                break;
            case KEY_ADD:
                TreeView leftTreeView = (TreeView) this.getView().getControl(KEY_LEFTTREE);
                TreeView rightTreeView = (TreeView) this.getView().getControl(KEY_RIGHTTREE);

                TreeNode leftNode = JSON.parseObject(getPageCache().get(KEY_LEFTTREE), TreeNode.class);
                TreeNode rightNode = JSON.parseObject(getPageCache().get(KEY_RIGHTTREE), TreeNode.class);
                // Adding copies the checked left nodes into the right tree but only unchecks them
                // on the left, so the left tree always keeps the full list.
                this.moveTree(leftTreeView, leftNode, rightNode, false);
                this.dealEmptyCondition(leftTreeView, rightTreeView, leftNode, rightNode);
                break;
            case KEY_REMOVE:
                TreeView leftView = (TreeView) this.getView().getControl(KEY_LEFTTREE);
                TreeView rightView = (TreeView) this.getView().getControl(KEY_RIGHTTREE);

                TreeNode leftRootNode = JSON.parseObject(getPageCache().get(KEY_LEFTTREE), TreeNode.class);
                TreeNode rightRootNode = JSON.parseObject(getPageCache().get(KEY_RIGHTTREE), TreeNode.class);
                // Removing is the reverse with isDeleteOri true: checked right nodes are deleted
                // from the right tree and added to the left only where they are missing.
                this.moveTree(rightView, rightRootNode, leftRootNode, true);
                this.dealEmptyCondition(leftView, rightView, leftRootNode, rightRootNode);
                break;
            default:
                break;
        }
    }

    /**
     * Writes followStatus into taxopenfollstatus of the config record for the parent's payroll
     * group and scene, and creates the record if none exists; if either reference is empty,
     * nothing is saved.
     */
    private void saveStatusConfig(String followStatus) {
        DynamicObject params = (DynamicObject) this.getView().getParentView().getModel().getDataEntity();
        DynamicObject payrollGroupDy = params.getDynamicObject(KEY_PAYROLLGROUP);
        DynamicObject payrollSceneDy = params.getDynamicObject(KEY_PAYROLLSCENE);
        if (SWCObjectUtils.isEmpty(payrollGroupDy) || SWCObjectUtils.isEmpty(payrollSceneDy)) {
            return;
        }
        SWCDataServiceHelper configHelper = new SWCDataServiceHelper("hsas_calplatformcfg");
        DynamicObject cfg =
            configHelper.queryOne("taxopenfollstatus,taxclosefollstatus,creator,createtime,modifier,modifytime",
                new QFilter[] {new QFilter("payrollgroup.id", "=", payrollGroupDy.getLong("id")),
                    new QFilter("payrollscene.id", "=", payrollSceneDy.getLong("id"))});
        if (cfg != null) {
            cfg.set("taxopenfollstatus", followStatus);
            // An existing record passes true to setSystemFieldValue; a new one passes false.
            CalPlatformHelper.setSystemFieldValue(cfg, true);
        } else {
            cfg = configHelper.generateEmptyDynamicObject();
            cfg.set("payrollgroup", payrollGroupDy);
            cfg.set("payrollscene", payrollSceneDy);
            cfg.set("enable", "1");
            // A new record's number and name join the group's and the scene's values; for example,
            // group number G1 and scene number S1 give G1S1.
            cfg.set("number", payrollGroupDy.getString("number") + payrollSceneDy.getString("number"));
            cfg.set("name", payrollGroupDy.getString("name") + payrollSceneDy.get("name"));
            cfg.set("status", "A");
            cfg.set("taxopenfollstatus", followStatus);
            CalPlatformHelper.setSystemFieldValue(cfg, false);
        }
        configHelper.saveOne(cfg);
    }

    private void setTaxFollowStatus(final DynamicObject dynamicObject, final String followStatus) {
        dynamicObject.set("taxopenfollstatus", followStatus);
    }

    /**
     * Runs after every move to restore the tree rules: a left group is checkable only while it has
     * leaves, and a right group with no leaves is removed. Both controls are then cleared and
     * redrawn from the changed nodes, and the cache and count labels are rewritten, so view, cache
     * and labels agree.
     */
    private void dealEmptyCondition(final TreeView leftTreeView, final TreeView rightTreeView, final TreeNode leftNode,
        final TreeNode rightNode) {
        for (TreeNode child : leftNode.getChildren()) {
            child.setCheckable(!child.getChildren().isEmpty());
        }
        List<String> deleteIds = new ArrayList<String>(10);
        for (TreeNode child : rightNode.getChildren()) {
            if (child.getChildren().isEmpty()) {
                deleteIds.add(child.getId());
            }
        }
        // Ids are collected first and deleted afterwards, so the child list isn't changed while it
        // is being iterated.
        deleteIds.forEach(rightNode::deleteChildNode);
        leftTreeView.deleteAllNodes();
        leftTreeView.addNode(leftNode);
        rightTreeView.deleteAllNodes();
        rightTreeView.addNode(rightNode);
        getPageCache().put(KEY_LEFTTREE, JSON.toJSONString(leftNode));
        getPageCache().put(KEY_RIGHTTREE, JSON.toJSONString(rightNode));
        setLabelValue(leftTreeView, leftNode, KEY_LEFTCHECKCOUNT);
        setLabelValue(rightTreeView, rightNode, KEY_RIGHTCHECKCOUNT);
    }

    /**
     * The total is the number of leaves under the root's groups. The selected count covers checked
     * nodes in the control state whose isParent is false, so root and group checks are left out.
     * Example: three leaves, with one leaf and the group checked, show (1/3).
     */
    private void setLabelValue(final TreeView leftTreeView, final TreeNode leftNode, String keyCheckCount) {
        int count = 0;
        for (TreeNode child : leftNode.getChildren()) {
            count += child.getChildren().size();
        }
        int select = 0;
        for (Map<String, Object> selectedNode : leftTreeView.getTreeState().getSelectedNodes()) {
            Boolean isParent = (Boolean) selectedNode.get("isParent");
            if (!isParent) {
                select++;
            }
        }
        Label checkCountLabel = this.getControl(keyCheckCount);
        String msg = ResManager.loadKDString("({0}/{1})", "FollowStatusConfigPulgin_2", "swc-hsas-formplugin",
            new Object[] {select, count});
        checkCountLabel.setText(msg);
    }

    /**
     * Copies each checked node of oriTree into goalNode, creating its parent group first when
     * goalNode lacks it. Nodes that goalNode already holds are skipped, so adding twice makes no
     * duplicate. Each node is then deleted from oriNode when isDeleteOri is set, and otherwise
     * only unchecked in the control.
     */
    private void moveTree(final TreeView oriTree, final TreeNode oriNode, final TreeNode goalNode,
        final boolean isDeleteOri) {
        List<Map<String, Object>> checkedNodes = oriTree.getTreeState().getSelectedNodes();

        for (Map<String, Object> checkedNode : checkedNodes) {
            String parentid = (String) checkedNode.get("parentid");
            String id = (String) checkedNode.get("id");
            String text = (String) checkedNode.get("text");
            Boolean isParent = (Boolean) checkedNode.get("isParent");
            if (goalNode.getTreeNode(id, 2) == null) {
                if (goalNode.getTreeNode(parentid, 1) == null) {
                    TreeNode parentNode = oriNode.getTreeNode(parentid, 1);
                    // The new group copies its id, text and parent id from the origin tree's
                    // group, so the goal tree keeps the same all/calstatus shape.
                    TreeNode newParentNode =
                        new TreeNode(parentNode.getParentid(), parentNode.getId(), parentNode.getText(), true);
                    newParentNode.setIsOpened(true);
                    goalNode.addChild(newParentNode);
                }
                TreeNode treeNode = new TreeNode(parentid, id, text, isParent);
                treeNode.setIsOpened(true);
                goalNode.getTreeNode(parentid, 1).addChild(treeNode);
            }
            if (isDeleteOri) {
                oriNode.deleteChildNode(id);
            } else {
                oriTree.uncheckNode(id);
            }
        }
    }

    /**
     * Recounts only the tree the event came from, using that tree's cached nodes.
     */
    @Override
    public void treeNodeCheck(final TreeNodeCheckEvent event) {
        TreeView treeView = (TreeView) event.getSource();
        if (SWCStringUtils.equals(treeView.getKey(), KEY_LEFTTREE)) {
            TreeNode treeNode = JSON.parseObject(getPageCache().get(KEY_LEFTTREE), TreeNode.class);
            setLabelValue(treeView, treeNode, KEY_LEFTCHECKCOUNT);
        } else if (SWCStringUtils.equals(treeView.getKey(), KEY_RIGHTTREE)) {
            TreeNode treeNode = JSON.parseObject(getPageCache().get(KEY_RIGHTTREE), TreeNode.class);
            setLabelValue(treeView, treeNode, KEY_RIGHTCHECKCOUNT);
        }
    }
}
