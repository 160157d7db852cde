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
}
