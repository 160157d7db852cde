// Host stand-in: the concrete data model that a host view creates.
package kd.bos.host;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class HostModel extends AbstractFormDataModel {
    public HostModel(MainEntityType type) {
        super(type);
    }
}
