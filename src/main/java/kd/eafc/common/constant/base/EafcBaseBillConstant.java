/*
 * Holds the stored codes for status fields of the eafc_base_bill table, plus the route key of the
 * database that holds it. Each enum keeps the code string that is written to or compared with its
 * field. BoxStatus also carries a display name and a reverse lookup from code.
 */
package kd.eafc.common.constant.base;

/**
 * 档案基础表 eafc_base_bill 的字段取值
 */
public class EafcBaseBillConstant {

    /**
     * 原生表所在库
     */
    public static final DbRoute DT = new DbRoute("eafc");

    /**
     * 实物状态 eafc_entity_status：1 无实物，2 有实物
     */
    public enum EntityStatus {
        VAR_1("1"), VAR_2("2");

        private final String value;

        EntityStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 数据状态 eafc_data_stauts：5 已归档，9 已移除
     */
    public enum DataStauts {
        VAR_5("5"), VAR_9("9");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 装盒状态 eafc_box_status
     */
    public enum BoxStatus {
        VAR_1("1", "未装盒"), VAR_2("2", "已装盒");

        private final String value;
        private final String name;

        BoxStatus(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * 未知的值为 null
         */
        public static BoxStatus getEnumByValue(String value) {
            // Linear search over values(). Null or an unknown code returns null rather than
            // throwing, because equals is called on the constant's value, not on the argument.
            for (BoxStatus status : values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * 数据库路由
     */
    public static class DbRoute {
        private final String routeKey;

        /**
         * The constructor is package-private, so routes can only be created within this package,
         * such as DT.
         */
        DbRoute(String routeKey) {
            this.routeKey = routeKey;
        }

        public String getDBRouteKey() {
            return routeKey;
        }
    }
}
