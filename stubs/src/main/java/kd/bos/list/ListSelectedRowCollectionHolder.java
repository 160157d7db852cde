// Host stand-in: something that carries the rows a list operation works on.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface ListSelectedRowCollectionHolder {
    ListSelectedRowCollection getListSelectedData();
}
