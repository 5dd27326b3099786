package kd.eafc.common.constant.custom.cache;

/**
 * 缓存键前缀
 */
public class CacheTypeConstant {

    /**
     * 档案查看链接：缓存查看的档案，键为 前缀_链接标识
     */
    public static final String CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY = "eafc_detail_view_login_watch";
}
