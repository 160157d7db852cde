// Stand-in for the platform's number list column: its display format, zero display and summary.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private String displayFormatString;
    private boolean zeroShow;
    private int summary;

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    /** 0 for none, 1 for a sum. */
    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
