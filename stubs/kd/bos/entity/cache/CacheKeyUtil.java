/*
 * Stand-in for the platform's CacheKeyUtil: the current request's account id.
 */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        return RequestContext.getOrCreate().getAccountId();
    }
}
