// Stand-in for the payroll library's entity helper: every field of an entity as a select list.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Store;

public final class SWCEntityServiceHelper {
    private SWCEntityServiceHelper() {
    }

    public static String getSelectProperties(String entity) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : Store.type(entity).getProperties()) {
            names.add(p.getName());
        }
        return String.join(",", names);
    }
}
