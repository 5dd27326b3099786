/*
 * Names the cache region used for this module's entries.
 */
package kd.eafc.common.enumz;

/**
 * 缓存分区
 */
public enum CacheDbEnum {
    EAFC("eafc");

    private final String region;

    CacheDbEnum(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }
}
