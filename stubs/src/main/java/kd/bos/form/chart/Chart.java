// Stand-in for the platform's chart control: it collects axes, series and options, and on
// refresh logs what the page would draw, then starts the next drawing afresh.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<String, Object> tooltip = new LinkedHashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();
    private boolean merge = true;
    private boolean showTooltip;
    private boolean showLegend;

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public void addTooltip(String key, Object value) {
        tooltip.put(key, value);
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    /**
     * Empty in this stub, so the legend alignment is dropped; the platform passes it on to the
     * chart drawn on the page.
     */
    public void setLegendAlign(XAlign x, YAlign y) {
    }

    /**
     * Also empty here: the margin is ignored, unlike on the platform.
     */
    public void setMargin(Position position, String value) {
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    /** Host: the tooltip options set so far. */
    public Map<String, Object> getTooltip() {
        return tooltip;
    }

    public void refresh() {
        Map<String, Object> drawn = new LinkedHashMap<>();
        List<Object> x = new ArrayList<>();
        xAxes.forEach(a -> x.add(a.getName() + " " + a.getCategorys()));
        List<Object> y = new ArrayList<>();
        yAxes.forEach(a -> y.add(a.getName() + " " + a.getProps().get("min") + ".." + a.getProps().get("max")));
        List<Object> s = new ArrayList<>();
        series.forEach(l -> s.add(l.describe()));
        drawn.put("x", x);
        drawn.put("y", y);
        drawn.put("series", s);
        log("chart", drawn);
        if (!merge) {
            xAxes.clear();
            yAxes.clear();
            series.clear();
        }
    }
}
