// Stand-in for the platform's date list column: its display format.
package kd.bos.list;

public class DateListColumn extends ListColumn {
    private String displayFormatString;

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }
}
