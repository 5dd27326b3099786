/*
 * Finds a category scheme, either the one given by id or the one flagged as default, and looks up
 * how paper archives of a business type are managed in the default scheme. getPaperManageMode
 * chains the business-type lookup, the scheme load and the row search in CategoryScheme. When any
 * step finds nothing, it falls back to the by-item mode.
 */
package kd.eafc.common.category;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;

/**
 * 分类方案管理
 */
public class CategoryManagerHelper {

    /**
     * 指定的分类方案 id，为空时用默认方案
     */
    private final Object schemeId;

    public CategoryManagerHelper(Object schemeId, Object orgId) {
        this.schemeId = schemeId;
    }

    /**
     * 默认分类方案（eafc_default 为是）；指定了方案 id 时为该方案
     */
    public CategoryScheme defaultScheme() {
        QFilter filter = schemeId == null ? new QFilter("eafc_default", "=", true) : new QFilter("id", "=", schemeId);
        // If no scheme is found and null comes back, CategoryScheme treats it as a scheme with no
        // rows, so every later lookup returns null.
        return new CategoryScheme(BusinessDataServiceHelper.loadSingle("eafc_category_scheme", "id", new QFilter[]{filter}));
    }

    /**
     * 业务类型在默认分类方案中的纸质档案管理方式；方案中没有该业务类型时按件管理
     */
    public static String getPaperManageMode(String businessNumber) {
        DynamicObject businessType = BusinessDataServiceHelper.loadSingle("eafc_business_type", "id",
                new QFilter[]{new QFilter("number", "=", businessNumber)});
        // Two paths give null here: an unknown business number, or a type that has no row in the
        // default scheme.
        ManagementStandard standard = businessType == null ? null
                : new CategoryManagerHelper(null, null).defaultScheme().getManagementStandard(businessType.getLong("id"));
        // Both null paths end with VAR_1, the by-item code "1".
        return standard == null ? EafcCategoryEditConstant.PaperManageMode.VAR_1.getValue() : standard.getPaperManageMode();
    }
}
