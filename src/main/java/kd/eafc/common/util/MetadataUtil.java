/*
 * Looks up the main entity type of a form in the platform's entity metadata cache, keyed by form
 * id.
 */
package kd.eafc.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 元数据工具
 */
public class MetadataUtil {

    /**
     * 表单的实体元数据
     */
    public static MainEntityType getFormEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }
}
