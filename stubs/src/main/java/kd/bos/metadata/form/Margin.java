// Stand-in for the platform's margin style of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private String left;
    private String top;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    private String right;

    private String bottom;

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    /** The sides that are set, as the client reads them. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("l", left);
        map.put("t", top);
        map.put("r", right);
        map.put("b", bottom);
        map.values().removeIf(v -> v == null);
        return map;
    }
}
