// Host stand-in: the concrete data model that a host view creates.
package kd.bos.host;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class HostModel extends AbstractFormDataModel {
    public HostModel(MainEntityType type) {
        super(type);
    }

    /** The model's services: the base data service answers with the data created by the org. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.service.IBaseDataService.class) {
            return (T) (kd.bos.service.IBaseDataService) (entity, org) -> new kd.bos.orm.query.QFilter("createorg.id", "=", org);
        }
        return super.getService(type);
    }
}
