/*
 * Fills a storage-info form for one eafc_volume record whose id comes as the "volumeId" custom
 * parameter. After the new data model is created, the volume's fields are copied into the header.
 * A manage mode derived from its entity status is also set there. The volume's single box then
 * fills row 0 of main_entryentity with box number, name, shelf location and store name. A zero box
 * id shows a tip and leaves the entry empty.
 */
package kd.eafc.fr.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

public class FrStoreVolumeInfoFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initPage();
    }

    private void initPage() {
        Object volumeId = this.getView().getFormShowParameter().getCustomParam("volumeId");
        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
        this.getModel().setValue("eafc_business", volume.getString("eafc_eafc_business.name"));
        this.getModel().setValue("eafc_eafc_volume", volume.getString("eafc_eafc_volume"));
        this.getModel().setValue("eafc_volume_name", volume.getString("eafc_volume_name"));
        this.getModel().setValue("eafc_filecount", volume.getString("eafc_filecount"));

        String entityStatus = volume.getString("eafc_eafc_eafc_entity_status");
        // Status "1" shows fixed no-physical-item text. "2" and "3" use the business type's paper
        // manage mode. Any other value leaves the field unset.
        if ("1".equals(entityStatus)) {
            this.getModel().setValue("eafc_manage_mode", "无实物");
        } else if ("2".equals(entityStatus) || "3".equals(entityStatus)) {
            String paperMode = CategoryManagerHelper.getPaperManageMode(volume.getString("eafc_eafc_business.number"));
            this.getModel().setValue("eafc_manage_mode", EafcCategoryEditConstant.PaperManageMode.getEnumByValue(paperMode).getName());

        }
        Long boxId = volume.getLong("eafc_box");
        if (boxId == 0) {
            // The tip reuses the FrStoreInfoFormPlugin_0 resource key, so both forms show the same
            // text.
            this.getView().showTipNotification(ResManager.loadKDString("盒子信息不存在", "FrStoreInfoFormPlugin_0", "eafc-fr"));
            return;
        }
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");

        this.initStoreInfo(boxObj);
    }

    private void initStoreInfo(final DynamicObject boxObj) {

        // Exactly one row is created, so every value below is written to index 0.
        this.getModel().createNewEntryRow("main_entryentity");
        this.getModel().setValue("eafc_box_no", boxObj.getString("eafc_box_num"), 0);
        this.getModel().setValue("eafc_box_name", boxObj.getString("eafc_box_name"), 0);
        Long locationId = boxObj.getLong("eafc_shelf_location_obj.id");
        // Shelf and store are written only when the box has a shelf location id; the store name is
        // the first result of queryStoreInfo.
        if (!StringUtil.isEmpty(locationId)) {
            this.getModel().setValue("eafc_shelf_location_obj", boxObj.getString("eafc_shelf_location_obj.name"), 0);
            DynamicObject shelfObj = BusinessDataServiceHelper.loadSingle(locationId, "eafc_floor_config_base");
            DynamicObject[] store = QueryUtil.queryStoreInfo(shelfObj);
            this.getModel().setValue("eafc_store_name", store[0].getString("name"), 0);
        }
    }
}
