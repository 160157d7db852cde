// Stand-in for the HR export framework's event before referenced base data are looked up.
package kd.hr.expt.common.plugin;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {
    private String baseDataName;
    private QFilter[] filters;
    private String extParams;

    public BeforeQueryRefBdEventArgs(String baseDataName, QFilter[] filters, String extParams) {
        this.baseDataName = baseDataName;
        this.filters = filters;
        this.extParams = extParams;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getExtParams() {
        return extParams;
    }

    public BeforeQueryRefBdEventArgs(String baseDataName, QFilter[] filters) {
        this.baseDataName = baseDataName;
        this.filters = filters;
    }
}
