/*
 * Reads management-standard fields from one business-type row of a category scheme, and defaults
 * the paper management mode when it is blank.
 */
package kd.eafc.common.category;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务类型在分类方案中的管理标准（分类方案分录中业务类型的一行）
 */
public class ManagementStandard {

    private final DynamicObject row;

    public ManagementStandard(DynamicObject row) {
        this.row = row;
    }

    /**
     * 汇总层级
     */
    public String getAggregLevel() {
        return row.getString("eafc_aggregation_level");
    }

    /**
     * 纸质档案管理方式，未设置时按件管理
     */
    public String getPaperManageMode() {
        String mode = row.getString("eafc_paper_manage_mode");
        // Null, empty or whitespace-only values fall back to VAR_1, so " " gives "1" while "2"
        // stays "2".
        return StringUtils.isBlank(mode) ? EafcCategoryEditConstant.PaperManageMode.VAR_1.getValue() : mode;
    }
}
