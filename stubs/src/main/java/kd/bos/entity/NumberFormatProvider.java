// Stand-in for the platform's number format settings handed to report exports.
package kd.bos.entity;

public class NumberFormatProvider {
}
