/*
 * Before data binding, shows only those base-info fields that archive metadata lists for the bill
 * type named in the viewbill custom parameter. That name resolves through FileViewTreeEnum to a
 * table name, which finds a business type. The eafc_archive_metadata rows for that type supply
 * eafc_sign keys. Each child of fs_baseinfo stays visible only if its key is among them, and
 * several attachment and panel controls are then hidden.
 */
package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonBillPlugin;
import kd.eafc.fr.common.constant.FileViewTreeEnum;

/**
 * @title: BatchViewPlugin 选择的列表视图
 */

public class BatchViewPlugin extends AbstractCommonBillPlugin {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // With no viewbill parameter, nothing below runs and the form keeps its designed layout.
        Object viewbill = formShowParameter.getCustomParam("viewbill");
        if(null == viewbill){
            return;
        }
        String name =  (String)viewbill;
        FileViewTreeEnum byName = FileViewTreeEnum.getByName(name);

        Container fsBaseinfo = this.getControl("fs_baseinfo");
        List<Control> fsBaseinfoItems = fsBaseinfo.getItems();
        // The child keys are collected up front so each one can be matched against the metadata
        // signs later.
        List<String> itemKeys = fsBaseinfoItems.stream().map(x -> x.getKey()).collect(Collectors.toList());


        // The enum's table name is matched against eafc_billid to find one business type. That
        // type's id then selects the archive metadata rows whose eafc_sign values name the fields
        // to show. Without such a business type the form keeps its default field visibility.
        QFilter billIdFilter = new QFilter("eafc_billid", "=", byName.getTableName());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_business_type", "id", new QFilter[]{billIdFilter});
        if(null == dynamicObject){
            return;
        }
        Object pkId = dynamicObject.get("id");

        QFilter businessTypeFilter = new QFilter("eafc_business_type", "=", pkId);
        DynamicObject[] metadataRows = BusinessDataServiceHelper.load("eafc_archive_metadata", "eafc_sign", new QFilter[]{businessTypeFilter});
        List<String> signs = new ArrayList<>(metadataRows.length);
        for (DynamicObject object : metadataRows) {
            signs.add(object.getString("eafc_sign"));
        }

        // A key missing from signs is hidden, so an empty metadata result hides every fs_baseinfo
        // item. For example, signs [a, b] with items a and c shows a and hides c.
        for (String s : itemKeys) {
            getView().setVisible(signs.contains(s),s);
        }

        // These panels are hidden only when a business type was found, because the early returns
        // leave them as designed.
        getView().setVisible(false,"attachmentpanel","eafc_file","eafc_eafc_advconap","titlepanelflex","eafc_advconap","eafc_eafc_advconap1");

    }

    /**
     * Returns a new empty list on every call, so this plugin declares no custom listener keys of
     * its own.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }
}
