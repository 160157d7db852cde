// Stand-in for the platform chart's axis: name, type, categories and drawing properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = new ArrayList<>(Arrays.asList(categorys));
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
