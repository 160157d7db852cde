// Stand-in for the platform's shared cache policy.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean local, boolean sync) {
    }
}
