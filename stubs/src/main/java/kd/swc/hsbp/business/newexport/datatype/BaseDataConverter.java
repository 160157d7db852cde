// Stand-in for the payroll library's value converter: numbers and text into the asked type.
package kd.swc.hsbp.business.newexport.datatype;

import kd.bos.dataentity.entity.ObjectConverter;

public final class BaseDataConverter {
    private BaseDataConverter() {
    }

    public static Object convert(Object value, Class<?> type) {
        return ObjectConverter.convert(value, type, true);
    }

    public static Object convert(Object value, Class<?> type, Object defaultValue) {
        Object converted = ObjectConverter.convert(value, type, true);
        return converted == null ? defaultValue : converted;
    }
}
