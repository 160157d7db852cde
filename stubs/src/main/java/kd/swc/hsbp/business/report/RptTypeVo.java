// Stand-in for the payroll library's report type: the report's number, its query entity and the
// entity whose permissions it checks.
package kd.swc.hsbp.business.report;

public class RptTypeVo {
    private String number;
    private String queryEntityNum;
    private String permEntityNum;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getQueryEntityNum() {
        return queryEntityNum;
    }

    public void setQueryEntityNum(String queryEntityNum) {
        this.queryEntityNum = queryEntityNum;
    }

    public String getPermEntityNum() {
        return permEntityNum;
    }

    public void setPermEntityNum(String permEntityNum) {
        this.permEntityNum = permEntityNum;
    }
}
