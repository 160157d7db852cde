// Stand-in for the payroll library's base plug-in of the report display scheme forms: the page's
// left tree (tree control "treeviewap") offers the report's columns, a new scheme starts with the
// report's default columns, a save is refused when beforeDoSaveOperation says no, and a deleted
// scheme is handed to afterDeleteDisplaySchema. A report's own plug-in overrides the four hooks.
package kd.swc.hsbp.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

public abstract class AbstractRptDisplayFormPlugin extends AbstractBasePlugIn {
    /** The columns the left tree offers. */
    protected List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return new ArrayList<>();
    }

    /** The columns a new scheme starts with. */
    protected List<RptDisplayColumnEntity> getDefaultColumns() {
        return new ArrayList<>();
    }

    /** Whether the scheme may be saved. */
    protected boolean beforeDoSaveOperation() {
        return true;
    }

    protected void afterDeleteDisplaySchema(String schemaId) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        for (RptDisplayColumnEntity column : getDefaultColumns()) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("fieldvalue", column.getFieldValue(), row);
            getModel().setValue("fieldname", column.getFieldName(), row);
            getModel().setValue("fieldalias", column.getFieldAlias(), row);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        TreeView tree = getView().getControl("treeviewap");
        if (tree != null) {
            tree.deleteAllNodes();
            tree.addNodes(nodes("0", getLeftTreeDataList()));
        }
    }

    private static List<TreeNode> nodes(String parentId, List<RptDisplayColumnEntity> columns) {
        List<TreeNode> nodes = new ArrayList<>();
        for (RptDisplayColumnEntity column : columns) {
            TreeNode node = new TreeNode(parentId, column.getFieldValue(), column.getFieldName());
            if (column.getChildren() != null && !column.getChildren().isEmpty()) {
                node.addChildren(nodes(column.getFieldValue(), column.getChildren()));
            }
            nodes.add(node);
        }
        return nodes;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if ("save".equals(args.getOperateKey()) && !beforeDoSaveOperation()) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("delete".equals(args.getOperateKey()) && args.getOperationResult() != null
            && args.getOperationResult().isSuccess()) {
            afterDeleteDisplaySchema(String.valueOf(getModel().getDataEntity().getPkValue()));
        }
    }
}
