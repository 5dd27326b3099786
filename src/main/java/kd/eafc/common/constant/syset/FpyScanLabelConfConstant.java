/*
 * Holds the stored code for the enabled state of a scan label configuration.
 */
package kd.eafc.common.constant.syset;

/**
 * 扫描标签配置 fpy_scan_label_conf
 */
public class FpyScanLabelConfConstant {

    /**
     * 启用状态 enable：1 启用
     */
    public enum Enable {
        VAR_1("1");

        private final String value;

        Enable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
