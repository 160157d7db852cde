// Stand-in for the platform's entry grid: the rows the user selected in an entry of the form.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Host: the user selects rows by index. */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }
}
