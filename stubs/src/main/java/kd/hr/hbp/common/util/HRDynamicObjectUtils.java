// Stand-in for the HR library's data copier: every value except the primary key, entries row by row.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name)) {
                continue;
            }
            Object value = source.get(name);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection to = target.getDynamicObjectCollection(name);
                to.clear();
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        copy(row, to.addNew());
                    }
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
