/*
 * Stores and reads string values in the distributed sessionless cache of the region named by the
 * given enum constant.
 */
package kd.eafc.common.util;

import kd.bos.cache.CacheFactory;
import kd.eafc.common.enumz.CacheDbEnum;

/**
 * 分布式缓存读写
 */
public class CacheHelper {

    /**
     * 写入缓存，ttlSeconds 秒后失效
     */
    public static void put(CacheDbEnum db, String key, String value, int ttlSeconds) {
        // The time to live is passed straight through in seconds.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(db.getRegion()).put(key, value, ttlSeconds);
    }

    /**
     * 读取缓存，不存在或已失效时为 null
     */
    public static String get(CacheDbEnum db, String key) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(db.getRegion()).get(key);
    }
}
