// Stand-in for the platform's decimal field metadata: precision, scale and whether zero shows.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends Field {
    private int precision;
    private int scale;
    private boolean zeroShow;

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("precision", precision);
        map.put("scale", scale);
        map.put("zeroShow", zeroShow);
        return map;
    }
}
