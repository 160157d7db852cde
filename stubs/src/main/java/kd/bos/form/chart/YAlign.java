// Stand-in for the platform chart option YAlign.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
