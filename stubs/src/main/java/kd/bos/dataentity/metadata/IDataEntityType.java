// Stand-in for the platform's entity type contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends java.io.Serializable {
    String getName();

    DataEntityPropertyCollection getProperties();

    /** A new empty data entity of this type. */
    Object createInstance();
}
