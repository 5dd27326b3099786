/*
 * Wraps the entry rows of one category scheme and searches them for the row of a given business
 * type.
 */
package kd.eafc.common.category;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 分类方案（eafc_category_scheme）：分录 eafc_entryentity 是分类树，每行 id、pid（根为 0）、
 * eafc_category_type（eafc_category 分类 / eafc_business_type 业务类型）、eafc_category（分类或业务类型）及管理标准字段
 */
public class CategoryScheme {

    private final DynamicObjectCollection rows;

    public CategoryScheme(DynamicObject scheme) {
        // A null scheme becomes an empty collection, so a missing scheme behaves like one with no
        // rows.
        this.rows = scheme == null ? new DynamicObjectCollection() : scheme.getDynamicObjectCollection("eafc_entryentity");
    }

    /**
     * 分类树各行，按方案中的顺序（父行在子行之前）
     */
    public DynamicObjectCollection getSortDynamicObjectCollection() {
        // Returns the stored collection itself, without reordering it.
        return rows;
    }

    /**
     * 业务类型的管理标准，方案中没有该业务类型时为 null
     */
    public ManagementStandard getManagementStandard(Long businessTypeId) {
        // Linear scan in which the first business-type row whose eafc_category id equals
        // businessTypeId wins, so a repeated type resolves to its earlier row. A null id matches
        // nothing.
        for (DynamicObject row : rows) {
            if ("eafc_business_type".equals(row.getString("eafc_category_type"))
                    && businessTypeId != null && businessTypeId == row.getLong("eafc_category.id")) {
                return new ManagementStandard(row);
            }
        }
        return null;
    }
}
