// Stand-in for the payroll library's import value helper: sets a value on a property in the type
// the property holds (a base data id becomes a reference).
package kd.swc.hsbp.business.customimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;

public final class DynamicObjectValueHelper {
    private DynamicObjectValueHelper() {
    }

    public static void setPropertyValue(DynamicObject dy, IDataEntityProperty property, String fieldKey, Object value) {
        if (property instanceof BasedataProp && !(value instanceof DynamicObject)) {
            dy.set(fieldKey, value == null ? null : Store.reference(((BasedataProp) property).getBaseEntityId(), value));
        } else {
            dy.set(fieldKey, Store.convert(property, fieldKey, value));
        }
    }
}
