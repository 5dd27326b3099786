/*
 * Reads settings from the global parameter table by finding the row whose key column equals the
 * given key and returning that row's value column. getValue is the only query, and the other two
 * methods add a default value or parse an on/off switch on top of it. Each call runs one database
 * query, and nothing is cached.
 */
package kd.eafc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案参数：读取全局参数表 eafc_global_params（eafc_configkey → eafc_configvalue）
 */
public class ConfigHelper {

    private static final String GLOBAL_PARAMS = "eafc_global_params";

    /**
     * 参数值，未配置时为 null
     */
    public static String getValue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne(GLOBAL_PARAMS, "eafc_configvalue",
                new QFilter[]{new QFilter("eafc_configkey", "=", key)});
        return param == null ? null : param.getString("eafc_configvalue");
    }

    /**
     * 参数值，未配置或为空时取默认值
     */
    public static String getValueIfEmpty(String key, String defaultValue) {
        String value = getValue(key);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * 系统开关："1" 或 "true" 为开启
     */
    public static boolean getSysConfig(String key) {
        String value = getValue(key);
        // The "1" check is exact and the "true" check ignores case, so "TRUE" gives true. A
        // missing key (null), "yes" or "0" gives false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
