/*
 * Fills a detail form with one aviation invoice record found by its serial number. When the form
 * is created, it reads serialNo and invoiceType from the caller's custom parameters. It then
 * builds a select list from the form's own model fields and loads one eafc_inv_aviation record
 * with those fields. Matching values are copied into the model; each entry collection is copied by
 * creating rows in one batch and recursing into every source row with its new row index.
 */
package kd.eafc.fr.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.StringUtil;

/**
 * 民航客票附件数据详情
 */
public class AirTransportDetailFormPlugin extends AbstractFormPlugin{

    private static final Log log = LogFactory.getLog(AirTransportDetailFormPlugin.class);

    /**
     * 航段信息字段
     */
    private static final List<String> keyList = Stream.of("air_time_i", "place_of_departure_i", "carrier_i", "flight_num_i",
            "seat_grade_i", "fare_basis_i", "free_baggage_allowance_i", "carrier_date_i", "destination_i").collect(Collectors.toList());

    @Override
    public void registerListener(EventObject e) {
        // 页面工具栏按钮
        this.addItemClickListeners("eafc_toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String serialNo = (String) params.get("serialNo");
        String invoiceType = (String) params.get("invoiceType");
        log.info("【查看详情页面】，发票流水号：{}", serialNo);
        // Both parameters must be non-empty or the form stays blank; invoiceType only gates the
        // load and is not part of the query.
        if(StringUtil.isNotEmpty(serialNo) && StringUtil.isNotEmpty(invoiceType)){
            // 获取民航客票附件数据
            QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
            this.getFiled();
            // The field names are joined with commas, so a list such as header field, entry.field
            // and entry becomes "header,entry.field,entry".
            String selectFields = StringUtil.join(this.getFiled(), ",");
            // At most one record matching the serial number is loaded, restricted to the fields
            // the form declares; the result is checked before use.
            DynamicObject invoiceInfo = BusinessDataServiceHelper.loadSingle("eafc_inv_aviation", selectFields, new QFilter[]{serialNoQf});
            // 展示信息
            if(StringUtil.isNotEmpty(invoiceInfo)){
                // Index 0 is used for the top-level record; entry rows receive their own indexes
                // in the recursive calls.
                this.showInvoiceInfo(invoiceInfo, 0);
            }
        }
    }

    /**
     * 获取发票实体的字段
     */
    private List<String> getFiled(){
        // The list comes from the form's own data entity, so only fields the form declares are
        // queried and later copied.
        List<String> result = new ArrayList<>();
        // 获取主表字段
        DataEntityPropertyCollection props = this.getModel().getDataEntity(true).getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : props) {
            String name = prop.getName();
            // For an entry property, each row field is added as "entryName.fieldName", skipping id
            // and seq; the entry name itself is still added after this branch.
            if(prop instanceof EntryProp){
                // 获取分录字段
                DataEntityPropertyCollection rowProps = this.getModel().getDataEntity(true).getDynamicObjectCollection(name).getDynamicObjectType().getProperties();
                for (IDataEntityProperty rowProp : rowProps) {
                    String rowName = rowProp.getName();
                    if(StringUtil.equals("id", rowName) || StringUtil.equals("seq", rowName)){
                        continue;
                    }
                    result.add(name + '.' + rowName);
                }
            }
            result.add(name);
        }
        return result;
    }

    /**
     * 展示发票信息
     * @param invoiceInfo
     * @param index
     */
    private void showInvoiceInfo(DynamicObject invoiceInfo, int index){
        // 获取发票实体的字段
        List<String> filed = this.getFiled();
        // 获取主表字段
        DataEntityPropertyCollection props = invoiceInfo.getDynamicObjectType().getProperties();
        // For an entry row this is the row type's name, which lets row fields match list items of
        // the form "name.field".
        String entityName = invoiceInfo.getDataEntityType().getName();
        for (IDataEntityProperty prop : props) {
            String name = prop.getName();
            // Properties the form does not declare are skipped.
            if(filed.contains(name) || filed.contains(entityName + '.' + name)){
                if(prop instanceof EntryProp){
                    DynamicObjectCollection rows = invoiceInfo.getDynamicObjectCollection(name);
                    // An empty collection creates no form rows.
                    if(rows.size() > 0){
                        // 批量新增分录
                        int[] indexs = this.getModel().batchCreateNewEntryRow(name, rows.size());
                        for (int i = 0; i < rows.size(); i++) {
                            this.showInvoiceInfo(rows.get(i), indexs[i]);
                        }
                    }
                } else {
                    // Plain values are written into the model at the given row index.
                    this.getModel().setValue(name, invoiceInfo.get(name), index);
                }
            }
        }
    }
}
