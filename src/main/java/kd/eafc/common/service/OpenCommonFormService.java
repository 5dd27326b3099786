package kd.eafc.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开档案相关的公共页面
 */
public interface OpenCommonFormService {

    /**
     * 打开档案所在的库位
     *
     * @param plugin   当前页面插件
     * @param baseBill 档案（eafc_base_bill）
     */
    void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject baseBill);
}
