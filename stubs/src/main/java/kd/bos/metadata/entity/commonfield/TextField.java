// Stand-in for the platform's text field metadata: a key and a maximum length.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class TextField extends Field {
    private int maxLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        if (maxLength > 0) {
            map.put("maxLength", maxLength);
        }
        return map;
    }
}
