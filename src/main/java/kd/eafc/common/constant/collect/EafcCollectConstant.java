/*
 * Maps business-type codes to the entity that each code's archives are collected into, built once
 * when the class loads.
 */
package kd.eafc.common.constant.collect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 归集：业务类型编码与归集实体
 */
public class EafcCollectConstant {

    /**
     * The map keeps insertion order, so getEntityMap iterates PZ, DY, HD, FP in that order.
     */
    private static final Map<String, String> ENTITY_MAP = new LinkedHashMap<>();

    static {
        ENTITY_MAP.put("PZ", "eafc_voucher");
        ENTITY_MAP.put("DY", "eafc_bill");
        ENTITY_MAP.put("HD", "eafc_bank_receipt");
        ENTITY_MAP.put("FP", "eafc_invoice");
    }

    /**
     * 业务类型编码 → 归集实体
     */
    public static Map<String, String> getEntityMap() {
        // Read-only view over the live map; any write through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(ENTITY_MAP);
    }

    /**
     * 业务类型编码的归集实体，未知编码为 null
     */
    public static String getEntityMapByBusNum(String busNum) {
        return ENTITY_MAP.get(busNum);
    }
}
