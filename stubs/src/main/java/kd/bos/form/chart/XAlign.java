// Stand-in for the platform chart option XAlign.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
