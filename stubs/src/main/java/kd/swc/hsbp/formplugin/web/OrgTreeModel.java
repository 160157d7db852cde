// Stand-in for the payroll library's admin-org tree model of tree lists: whether it shows org versions.
package kd.swc.hsbp.formplugin.web;

public class OrgTreeModel {
    private Boolean hisTree = Boolean.FALSE;

    public Boolean getHisTree() {
        return hisTree;
    }

    public void setHisTree(Boolean hisTree) {
        this.hisTree = hisTree;
    }
}
