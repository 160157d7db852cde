// Stand-in for the platform's collection helpers: the same checks as kd.bos.orm.util.CollectionUtils.
package kd.bos.util;

public final class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
    private CollectionUtils() {
    }
}
