// Stand-in for the platform's helper that builds the show parameter of a pick list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A modal look-up list of the bill form, single or multi select. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** A pick list of base data; the org id (0: none) and the tree flag change nothing here. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Type, boolean isShowUsed) {
        return createShowListForm(billFormId, isMultiSelect);
    }
}
