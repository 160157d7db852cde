// Stand-in for the platform's data reader. Base data references of host rows resolve from the
// store when read, so loading them ahead is already done.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
