/*
 * Lists the behavior codes recorded in the archive behavior log, each with a display name and a
 * lookup from the stored code back to the constant.
 */
package kd.eafc.common.constant.fm;

/**
 * 档案行为日志 fpy_behavior_log
 */
public class FpyBehaviorLogConstant {

    /**
     * 行为 eafc_behavior
     */
    public enum Behavior {
        VAR_1("1", "归档"),
        VAR_2("2", "调阅"),
        VAR_3("3", "借阅"),
        VAR_4("4", "下载"),
        VAR_5("5", "打印"),
        VAR_6("6", "移交"),
        VAR_7("7", "销毁");

        private final String value;
        private final String name;

        Behavior(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * 未知的值为 null
         */
        public static Behavior getEnumByValue(String value) {
            // Linear search; null or a code outside 1 to 7 returns null.
            for (Behavior behavior : values()) {
                if (behavior.value.equals(value)) {
                    return behavior;
                }
            }
            return null;
        }
    }
}
