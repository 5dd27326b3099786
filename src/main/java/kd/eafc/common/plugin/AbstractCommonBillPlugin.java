package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 单据表单插件基类：为子类给出的控件注册点击监听
 */
public abstract class AbstractCommonBillPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(this.getListenerCustomKeys().toArray(new String[0]));
    }

    /**
     * 需要注册点击监听的控件标识，默认没有
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }
}
