// Stand-in for the HR library's list data provider of a query list: the platform provider, tied to
// the list view and its query configuration.
package kd.hr.hbp.business.service.query.ksql;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;

public class KsqlListDataProvider extends ListDataProvider {
    private final IFormView formView;
    private final IKsqlConfig ksqlConfig;

    public KsqlListDataProvider(IFormView formView, IKsqlConfig ksqlConfig) {
        this.formView = formView;
        this.ksqlConfig = ksqlConfig;
    }

    public IFormView getFormView() {
        return formView;
    }

    public IKsqlConfig getKsqlConfig() {
        return ksqlConfig;
    }
}
