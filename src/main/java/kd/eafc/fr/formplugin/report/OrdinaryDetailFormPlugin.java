/*
 * Fills a detail form with one invoice record looked up by the serial number and invoice type
 * passed in the form's custom parameters. When new data is created, getCurrentField lists the
 * form's own field names, with entry sub-fields written as entry.field. That list is used twice:
 * as the field selection for the load and as the filter for what gets copied back. getEntityName
 * picks the entity to load from the invoice type code, and refreshInvoiceInfo writes the loaded
 * values into the model, recursing into entry rows.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 发票详情页面，按发票流水号加载发票信息
 */
public class OrdinaryDetailFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(OrdinaryDetailFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Item clicks are received only from the eafc_toolbarap toolbar.
        addItemClickListeners("eafc_toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "eafc_view":
                Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
                String serialNo = (String) params.get("serialNo");
                break;
            default:

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据发票流水号刷新单据信息
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String serialNo = (String) params.get("serialNo");
        String invoiceType = (String) params.get("invoiceType");
        log.info("【查看详情页面】，发票流水号：{}", serialNo);
        // Both parameters must be non-blank; otherwise nothing is loaded and the form stays as
        // newly created.
        if (StringUtils.isNotBlank(serialNo) && StringUtils.isNotBlank(invoiceType)) {
            QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
            // Selecting only the form's own fields keeps the loaded object's properties aligned
            // with what refreshInvoiceInfo can write back into the model.
            String selectFields = StringUtils.join(getCurrentField(), ",");
            // The single record is looked up by serial_no in the entity chosen from the invoice
            // type; when nothing matches the result is null and the form is left empty.
            DynamicObject invoiceInfo = BusinessDataServiceHelper.loadSingle(getEntityName(invoiceType), selectFields, new QFilter[]{serialNoQf});
            if (invoiceInfo != null) {
                // Row index 0 is passed for header fields; entry rows get their own indexes inside
                // the recursion.
                refreshInvoiceInfo(invoiceInfo, 0);
            }
        }
    }

    /**
     * Copies each property of the given object whose name is a form field, given either as a plain
     * name or as typeName.name, into the model at the given row index. Entry properties are not
     * copied directly. An entry with 3 loaded rows gets 3 new model rows from
     * batchCreateNewEntryRow, and each loaded row is recursed into with the index returned for it,
     * so its fields land in the matching model row.
     */
    private void refreshInvoiceInfo(DynamicObject invoiceInfo, int index) {
        List<String> currentField = getCurrentField();
        DataEntityPropertyCollection props = invoiceInfo.getDynamicObjectType().getProperties();
        String pName = invoiceInfo.getDataEntityType().getName();
        for (IDataEntityProperty prop : props) {
            String name = prop.getName();
            // 字段类型为字段明细和若分录明细字段则递归处理
            if (currentField.contains(name) || currentField.contains(pName + "." + name)) {
                // The dotted form matches the entry.field names built by getCurrentField; that is
                // how fields of entry rows pass this check during recursion.
                if (prop instanceof EntryProp) {
                    DynamicObjectCollection rows = invoiceInfo.getDynamicObjectCollection(name);
                    // An empty entry creates no model rows.
                    if (rows.size() > 0) {
                        int[] indexs = getModel().batchCreateNewEntryRow(name, rows.size());
                        for (int i = 0; i < rows.size(); i++) {
                            refreshInvoiceInfo(rows.get(i), indexs[i]);
                        }
                    }
                } else {
                    getModel().setValue(name, invoiceInfo.get(name), index);
                }
            }
        }
    }


    /**
     * Builds the field list from the form model's own data entity. For an entry named items with
     * properties id, seq and amount, it adds items.amount and then items: id and seq are skipped,
     * and every top-level property name is added as it stands.
     */
    private List<String> getCurrentField() {
        ArrayList<String> result = Lists.newArrayList();
        DataEntityPropertyCollection props = getModel().getDataEntity(true).getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : props) {
            String name = prop.getName();
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection rowProps = getModel().getDataEntity(true).getDynamicObjectCollection(name).getDynamicObjectType().getProperties();
                for (IDataEntityProperty rowProp : rowProps) {
                    String rowName = rowProp.getName();
                    if(!StringUtils.equals("id",rowName) && !StringUtils.equals("seq",rowName)){
                        result.add(name + "." + rowName);
                    }
                }
            }
            result.add(name);
        }
        return result;
    }

    /**
     * Maps the invoice type code to the entity to load. Several codes can share one entity: 1, 3
     * and 5 all give eafc_inv_ordinary, and any code not listed falls through to eafc_inv_other.
     */
    private String getEntityName(String invoiceType) {
        switch (invoiceType) {
            case "1":
            case "3":
            case "5":
                return "eafc_inv_ordinary";
            case "2":
            case "4":
                return "eafc_inv_special";
            case "26":
            case "27":
                return "eafc_inv_electric";
            case "15":
                return "eafc_inv_toll";
            case "7":
            case "23":
            case "17":
                return "eafc_inv_general";
            case "12":
                return "eafc_inv_motor";
            case "13":
                return "eafc_inv_usedcar";
            case "9":
                return "eafc_inv_train";
            case "10":
                return "eafc_inv_air";
            case "16":
            case "20":
                return "eafc_inv_transport";
            case "8":
                return "eafc_inv_taxi";
            case "14":
                return "eafc_inv_quota";
            case "19":
                return "eafc_inv_tax_proof";
            case "21":
                return "eafc_inv_custom";
            case "24":
                return "eafc_inv_train_refund";
            case "25":
                return "eafc_inv_financial";
            case "30":
                return "eafc_rec_overseas";
            case "47":
                return "eafc_cert_vatpay";
            case "72":
                return "eafc_inv_toll_dsei";
            case "83":
                return "eafc_inv_veh_dsei";
            case "84":
                return "eafc_inv_usedveh_dsei";
            default:
                return "eafc_inv_other";
        }
    }


}
