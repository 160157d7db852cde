// Stand-in for the platform chart's series: name, chart type, colour, axis and values.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LineSeries {
    private final String name;
    private ChartType type = ChartType.line;
    private String itemColor;
    private int yAxisIndex;
    private List<Number> data = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public LineSeries(String name) {
        this.name = name;
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public void setYAxisIndex(int yAxisIndex) {
        this.yAxisIndex = yAxisIndex;
    }

    public void setData(Number[] data) {
        this.data = new ArrayList<>(Arrays.asList(data));
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    /** Host: what the page would draw for this series. */
    public Map<String, Object> describe() {
        // Leaves out what setPropValue stored, which the platform sends with the series to the
        // page.
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("name", name);
        d.put("type", type.name());
        d.put("yAxisIndex", yAxisIndex);
        d.put("color", itemColor);
        d.put("data", data);
        return d;
    }
}
