// Stand-in for the platform chart option ChartType.
package kd.bos.form.chart;

public enum ChartType {
    bar, line, pie, scatter
}
