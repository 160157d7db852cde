// Stand-in for the platform's list query description.
package kd.bos.entity.list;

public class QueryBuilder {
    private boolean selectedAllRows;

    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }

    public void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }
}
