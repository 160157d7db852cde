// Stand-in for the platform's operation column of an entry grid: a cell of links, one per
// operation. Its items come from the form metadata's "operationItems" entry for the column key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Metadata;

public class OperationColumn extends Control {
    /** Host: fresh items of this column, all visible, as a grid cell starts with. */
    public List<OperationColItem> hostItems() {
        List<OperationColItem> items = new ArrayList<>();
        Metadata.FormMeta meta = view == null ? null : Metadata.form(view.getFormId());
        JSONObject all = meta == null ? null : meta.raw.getJSONObject("operationItems");
        if (all != null && all.getJSONArray(key) != null) {
            for (Object op : all.getJSONArray(key)) {
                OperationColItem item = new OperationColItem();
                item.setOperationKey(op.toString());
                items.add(item);
            }
        }
        return items;
    }
}
