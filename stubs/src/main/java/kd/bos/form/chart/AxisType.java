// Stand-in for the platform chart option AxisType.
package kd.bos.form.chart;

public enum AxisType {
    category, value, time, log
}
