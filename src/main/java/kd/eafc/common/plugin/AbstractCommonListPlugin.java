package kd.eafc.common.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表插件基类
 */
public abstract class AbstractCommonListPlugin extends AbstractListPlugin {
}
