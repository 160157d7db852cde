// Stand-in for the payroll library's report node: a field of the report's query entity and the
// caption it has in the "more filter" panel.
package kd.swc.hsbp.business.report;

public class RptShowNodeVo {
    private String number;
    private String moreFilterName;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMoreFilterName() {
        return moreFilterName;
    }

    public void setMoreFilterName(String moreFilterName) {
        this.moreFilterName = moreFilterName;
    }
}
