// Stand-in for the platform's design metadata of a decimal field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

public class DecimalField extends Field {
    private int scale;
    private int precision;
    private boolean zeroShow;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> map = super.createColumn();
        map.put("scale", scale);
        map.put("precision", precision);
        map.put("zeroShow", zeroShow);
        return map;
    }

    @Override
    public FieldEdit createEdit() {
        return new DecimalEdit();
    }
}
