// Stand-in for the platform's property list: an ordered list of properties that can be looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public boolean tryGetValue(String name, kd.bos.dataentity.RefObject<IDataEntityProperty> value) {
        IDataEntityProperty p = get(name);
        if (value != null) {
            value.setValue(p);
        }
        return p != null;
    }
}
