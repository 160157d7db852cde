// Stand-in for the platform's list show parameter: the bill form whose rows a list shows, and
// the filters it opens with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
    private kd.bos.base.BaseShowParameter showParameter;

    /** The show parameter with which the list opens its rows. */
    public kd.bos.form.FormShowParameter getShowParameter() {
        if (showParameter == null) {
            showParameter = new kd.bos.base.BaseShowParameter();
        }
        return showParameter;
    }

    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    /** Adds a plug-in that the shown list runs besides its own. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }
    private Object selectedRow;

    /** The row the list opens with selected. */
    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    private boolean showUsed;

    /** Whether the list shows only data in use. */
    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isShowUsed() {
        return showUsed;
    }
}
