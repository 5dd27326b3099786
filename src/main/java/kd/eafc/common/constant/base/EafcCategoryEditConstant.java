/*
 * Defines the codes of the paper management mode field in a category scheme's business-type rows,
 * each with a display name and a reverse lookup from code.
 */
package kd.eafc.common.constant.base;

/**
 * 分类方案（eafc_category_scheme）中业务类型的管理标准取值
 */
public class EafcCategoryEditConstant {

    /**
     * 纸质档案管理方式 eafc_paper_manage_mode：1 按件管理，2 按卷管理
     */
    public enum PaperManageMode {
        VAR_1("1", "按件管理"), VAR_2("2", "按卷管理");

        private final String value;
        private final String name;

        PaperManageMode(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * 未知的值为 null
         */
        public static PaperManageMode getEnumByValue(String value) {
            // Null or an unrecognised code such as "3" returns null instead of throwing.
            for (PaperManageMode mode : values()) {
                if (mode.value.equals(value)) {
                    return mode;
                }
            }
            return null;
        }
    }
}
