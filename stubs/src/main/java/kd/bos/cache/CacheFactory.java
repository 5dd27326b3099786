// Stand-in for the host platform (kd.bos): the shared caches.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(region);
    }
}
