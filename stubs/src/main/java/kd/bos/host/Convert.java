// Host stand-in: the platform's conversion (push) of source rows into a target bill, as a
// conversion rule would do it: one new target bill whose entry gets one row per source row, with
// the mapped fields copied (target field to source field). The conversion plug-in's afterConvert
// runs on the new bill, which is then saved. A scenario asks for it with
// "convert": { "plugin", "source", "ids" (optional), "target", "entry", "fields" }.
package kd.bos.host;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;

public final class Convert {
    private Convert() {
    }

    public static DynamicObject run(JSONObject spec) {
        String source = spec.getString("source");
        String target = spec.getString("target");
        List<Object> ids = spec.getJSONArray("ids") == null ? null : spec.getJSONArray("ids").toJavaList(Object.class);
        List<DynamicObject> rows = Store.load(source, ids == null ? null : new QFilter("id", "in", ids));
        DynamicObject bill = new DynamicObject(Store.type(target));
        for (DynamicObject sourceRow : rows) {
            DynamicObject entryRow = bill.getDynamicObjectCollection(spec.getString("entry")).addNew();
            for (Map.Entry<String, Object> f : spec.getJSONObject("fields").entrySet()) {
                entryRow.set(f.getKey(), sourceRow.get(f.getValue().toString()));
            }
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.add(target, new ExtendedDataEntity(bill));
        AbstractConvertPlugIn plugin = Host.newInstance(spec.getString("plugin"), "conversion plug-in");
        plugin.setTgtMainType(EntityMetadataCache.getDataEntityType(target));
        plugin.afterConvert(new AfterConvertEventArgs(set));
        Host.log("convert", source + " -> " + target, rows.size() + " rows");
        Store.save(bill);
        return bill;
    }
}
