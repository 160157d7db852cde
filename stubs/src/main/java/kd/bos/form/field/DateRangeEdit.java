// Stand-in for the platform's date range field: a start and an end date edited together.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    private java.util.Date maxDate;

    /** The latest date the picker offers; logged when set. */
    public void setMaxDate(java.util.Date maxDate) {
        this.maxDate = maxDate;
        log("maxDate", maxDate);
    }

    public java.util.Date getMaxDate() {
        return maxDate;
    }
}
