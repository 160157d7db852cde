// Stand-in for the platform's design metadata of an integer field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;

public class IntegerField extends Field {
    private int scale;

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> map = super.createColumn();
        map.put("scale", scale);
        return map;
    }

    @Override
    public FieldEdit createEdit() {
        return new IntegerEdit();
    }
}
