// Stand-in for the platform's grid view of a bill list.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
    private Control parent;

    public Control getParent() {
        return parent;
    }

    public void setParent(Control parent) {
        this.parent = parent;
    }

    private boolean paginationHide;

    public void setPaginationHide(boolean paginationHide) {
        this.paginationHide = paginationHide;
    }

    /** The grid's columns, as the form's metadata lists them under "gridViews" (field key and caption). */
    public java.util.List<Control> getItems() {
        java.util.List<Control> items = new java.util.ArrayList<>();
        com.alibaba.fastjson.JSONObject grids = BillList.gridViews(view);
        com.alibaba.fastjson.JSONObject grid = grids == null ? null : grids.getJSONObject(key);
        if (grid != null && grid.getJSONArray("columns") != null) {
            for (Object c : grid.getJSONArray("columns")) {
                com.alibaba.fastjson.JSONArray pair = (com.alibaba.fastjson.JSONArray) c;
                ListColumn column = new ListColumn(pair.getString(0));
                column.setCaption(new kd.bos.dataentity.entity.LocaleString(pair.getString(1)));
                items.add(column);
            }
        }
        return items;
    }
}
