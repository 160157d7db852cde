// Stand-in for the platform's date range field: a start and an end date edited together.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
}
