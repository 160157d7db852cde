// Stand-in for the HR library's export column: the key of its value in each row, and its title.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private String columnId;
    private String columnAlias;

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
}
