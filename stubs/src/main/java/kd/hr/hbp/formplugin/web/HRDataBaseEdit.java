// Stand-in for the HR library's base edit plug-in of HR base data.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;

public abstract class HRDataBaseEdit extends AbstractBasePlugIn {
    /** The host asks each plug-in for the entity type of its page before the model is made. */
    public void getEntityType(GetEntityTypeEventArgs e) {
    }
}
