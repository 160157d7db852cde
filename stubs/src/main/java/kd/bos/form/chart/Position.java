// Stand-in for the platform chart option Position.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
