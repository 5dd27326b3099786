package kd.eafc.common.plugin;

/**
 * 单据表单插件基类：与动态表单插件基类相同，为子类给出的控件注册点击监听
 */
public abstract class AbstractCommonBillPlugin extends AbstractCommonFormPlugin {
}
