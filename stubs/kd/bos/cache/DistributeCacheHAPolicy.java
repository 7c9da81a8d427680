/*
 * Stand-in for the platform's DistributeCacheHAPolicy; the in-memory region has nothing to tune.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
