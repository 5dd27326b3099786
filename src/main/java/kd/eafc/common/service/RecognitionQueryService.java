/*
 * Flattens a loaded invoice into a JSON map from property name to value, for callers that need the
 * recognized fields as plain data.
 */
package kd.eafc.common.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票识别结果查询
 */
public class RecognitionQueryService {

    /**
     * 发票 eafc_invoice 的识别结果：字段名 -> 值，基础资料取其主键（如 invoice_type 为发票类型编码）；发票不存在时为 null
     */
    public JSONObject queryInvoiceById(Long invoiceId) {
        // Loads the whole invoice by primary key; an unknown id gives null.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
        if (invoice == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        // Entry collections are skipped, and a referenced base-data object is reduced to its
        // primary key, so the map holds only scalar values and keys.
        for (IDataEntityProperty property : invoice.getDynamicObjectType().getProperties()) {
            Object value = invoice.get(property);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            json.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return json;
    }
}
