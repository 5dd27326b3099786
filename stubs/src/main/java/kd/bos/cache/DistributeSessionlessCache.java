// Stand-in for the host platform (kd.bos): a shared cache region, kept in memory for the run; entries may expire.
package kd.bos.cache;

import java.util.Map;

public class DistributeSessionlessCache {
    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    private Map<String, Object> data() {
        return host.Store.get().cache();
    }

    private String key(String key) {
        return region + "/" + key;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object v = data().get(key(key));
        if (v instanceof Object[]) {
            Object[] entry = (Object[]) v;
            if (System.currentTimeMillis() > (Long) entry[1]) {
                data().remove(key(key));
                return null;
            }
            return (T) entry[0];
        }
        return (T) v;
    }

    public void put(String key, String value) {
        data().put(key(key), value);
    }

    /** Keeps the value for the given number of seconds. */
    public void put(String key, String value, int timeoutSeconds) {
        data().put(key(key), new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void remove(String key) {
        data().remove(key(key));
    }
}
