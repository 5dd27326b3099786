/*
 * Opens the storage location referenced by an archive bill as a modal, read-only bill form on top
 * of the calling plugin's view.
 */
package kd.eafc.common.service.impl;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.service.OpenCommonFormService;

/**
 * 打开档案相关的公共页面
 */
public class OpenCommonFormServiceImpl implements OpenCommonFormService {

    /**
     * 库位（eafc_floor_config_base）以查看状态弹出
     */
    @Override
    public void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject baseBill) {
        // The bill must carry this reference loaded: its primary key is read in the next steps
        // without a null check.
        DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eafc_floor_config_base");
        parameter.setPkId(location.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The form is shown through the calling plugin's view, so it opens as a modal child of the
        // current page.
        plugin.getView().showForm(parameter);
    }
}
