// Stand-in for the payroll library's calculation item helper: the combo fields of an entity, with
// the items its metadata file lists under "comboItems" (field to value to caption).
package kd.swc.hsbp.business.cal.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.host.Metadata;

public final class CalItemHelper {
    private CalItemHelper() {
    }

    public static Map<String, ComboProp> getComboItemDataByEntityNumber(String entity) {
        Map<String, ComboProp> result = new HashMap<>(8);
        Metadata.FormMeta meta = Metadata.form(entity);
        if (meta == null) {
            return result;
        }
        JSONObject combos = meta.raw.getJSONObject("comboItems");
        for (Map.Entry<String, String> field : meta.fields.entrySet()) {
            if (!field.getValue().startsWith("combo")) {
                continue;
            }
            ComboProp prop = new ComboProp(field.getKey());
            JSONObject items = combos == null ? null : combos.getJSONObject(field.getKey());
            List<ValueMapItem> list = new ArrayList<>();
            if (items != null) {
                items.forEach((value, caption) -> list.add(new ValueMapItem(null, value, new LocaleString(String.valueOf(caption)))));
            }
            prop.setComboItems(list);
            result.put(field.getKey(), prop);
        }
        return result;
    }
}
