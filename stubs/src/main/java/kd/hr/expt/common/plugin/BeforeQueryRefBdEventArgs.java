// Stand-in for the HR export framework's event before referenced base data are looked up: the same
// event as the import framework's, under the export framework's name.
package kd.hr.expt.common.plugin;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs extends kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs {

    public BeforeQueryRefBdEventArgs(String baseDataName, QFilter[] filters, String extParams) {
        super(baseDataName, filters, extParams);
    }

    public BeforeQueryRefBdEventArgs(String baseDataName, QFilter[] filters) {
        super(baseDataName, filters, null);
    }
}
