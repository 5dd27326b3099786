/*
 * Builds a table, once when the class loads, from each invoice type code to the recognition-result
 * keys shown for that type and the page control each key fills. Every type starts from the same
 * common fields. Other invoices add the invoice code, the air and rail types add passenger fields,
 * and all electronic types add three file-url controls suffixed with the type code. It also masks
 * sensitive values when editing is not allowed.
 */
package kd.eafc.common.constant.collect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.eafc.common.enums.InputInvoiceTypeEnum;

/**
 * 发票采集字段：各发票类型展示的识别字段（识别结果的键，多个键以逗号分隔）与页面控件的对应
 */
public class InvoiceCollectField {

    /**
     * 金额类字段（识别结果的键）
     */
    private static final List<String> AMOUNT_FIELDS = Arrays.asList("total_amount", "amount", "total_tax_amount");

    /**
     * 需脱敏的控件
     */
    private static final List<String> ENCRYPT_FIELDS = Arrays.asList("eafc_buyer_tax_no", "eafc_passenger_id");

    /**
     * Keyed by InputInvoiceTypeEnum code; types not placed in the static block have no entry.
     */
    private static final Map<Long, Map<String, String>> FIELDS = new HashMap<>();

    static {
        Map<String, String> common = new LinkedHashMap<>();
        common.put("invoice_no", "eafc_invoice_no");
        common.put("invoice_date", "eafc_invoice_date");
        common.put("total_amount,amount", "eafc_total_amount");
        common.put("total_tax_amount", "eafc_total_tax_amount");
        common.put("saler_name,seller_name", "eafc_saler_name");
        common.put("buyer_name", "eafc_buyer_name");
        common.put("buyer_tax_no", "eafc_buyer_tax_no");
        // This is a copy of common, so adding invoice_code here leaves the electronic types
        // without it.
        Map<String, String> other = new LinkedHashMap<>(common);
        other.put("invoice_code", "eafc_invoice_code");
        FIELDS.put(InputInvoiceTypeEnum.OTHER_INVOICE.getCode(), other);
        for (InputInvoiceTypeEnum type : new InputInvoiceTypeEnum[]{InputInvoiceTypeEnum.ELECTRIC_ORDINARY,
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL, InputInvoiceTypeEnum.AIR_ELE_INVOICE, InputInvoiceTypeEnum.RAILWAY_ELE_INVOICE}) {
            Map<String, String> fields = new LinkedHashMap<>(common);
            if (type == InputInvoiceTypeEnum.AIR_ELE_INVOICE || type == InputInvoiceTypeEnum.RAILWAY_ELE_INVOICE) {
                fields.put("passenger_name", "eafc_passenger_name");
                fields.put("passenger_id", "eafc_passenger_id");
            }
            // 电子发票的版式文件
            for (String url : new String[]{"eafc_tax_pdf_url", "eafc_tax_ofd_url", "eafc_tax_xml_url"}) {
                // The key is the bare url control and the value carries the type code, so
                // eafc_tax_pdf_url maps to eafc_tax_pdf_url_26 for code 26.
                fields.put(url, url + "_" + type.getCode());
            }
            FIELDS.put(type.getCode(), fields);
        }
    }

    /**
     * 全部发票控件
     */
    public static Set<String> getAllInvoiceField() {
        Set<String> all = new LinkedHashSet<>();
        // FIELDS is a HashMap, so the order of types is not fixed; the set drops controls that
        // several types share.
        FIELDS.values().forEach(fields -> all.addAll(fields.values()));
        return all;
    }

    /**
     * 发票类型展示的字段：识别结果的键 -> 控件；未知类型为 null
     */
    public static Map<String, String> getInvoiceField(Long invoiceType) {
        // Returns the stored map itself, so a caller that modifies it changes what later calls
        // see.
        return FIELDS.get(invoiceType);
    }

    public static List<String> getAmountField() {
        return AMOUNT_FIELDS;
    }

    /**
     * 控件的值是否需脱敏：不可编辑时的敏感字段
     */
    public static Boolean encryptField(String controlKey, Boolean editAllowFlag) {
        // A null flag counts as not editable: encryptField("eafc_buyer_tax_no", null) is true,
        // while any key with TRUE gives false.
        return !Boolean.TRUE.equals(editAllowFlag) && ENCRYPT_FIELDS.contains(controlKey);
    }

    /**
     * 脱敏：保留前 3 位和后 4 位，中间以 * 代替；不长于 7 位时全部以 * 代替
     */
    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        int length = value.length();
        // For example, "1234567" becomes "*******".
        if (length <= 7) {
            return value.replaceAll(".", "*");
        }
        // Keeps the first three and last four characters, so the 11-character "13812345678"
        // becomes "138" + "****" + "5678".
        return value.substring(0, 3) + value.substring(3, length - 4).replaceAll(".", "*") + value.substring(length - 4);
    }
}
