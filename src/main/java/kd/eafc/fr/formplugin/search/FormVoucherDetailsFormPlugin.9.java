package kd.eafc.fr.formplugin.search;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin that fills a single-row card entry with the details of a bank receipt or an invoice,
 * and shows the related upstream and downstream bills.
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener
        , AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener, UploadListener, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);
    // 影像采集系统类型
    private static final List<String> imageSysList = Arrays.asList("1", "2");

    /**
     * Shows one bank receipt in the card entry, reading every property of the record from the
     * entity given by byTableName.
     */
    private void showBankReceiptInfo(Object pkValue, FileViewTreeEnum byTableName) {
        // Each call clears the entry and creates one fresh row, so the card always shows a single
        // record.
        CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
        int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");

        Long bankReceiptId = null;
        // An empty or "null" key leaves the id null, and the card is then filled from an empty
        // JSON, so every field gets null.
        if (pkValue.toString() != null && !"".equals(pkValue.toString()) && !"null".equals(pkValue.toString())) {
            bankReceiptId = Long.valueOf(pkValue.toString());
        }
        JSONObject fileJson = new JSONObject();
        // An id of 0 is treated the same as no id: no query runs.
        if (bankReceiptId != null && bankReceiptId != 0) {
            String entityName = byTableName.getTableName();
            String property = getProperty(entityName);
            QFilter[] bankFileFilter = {new QFilter("id", "=", bankReceiptId)};
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, property, bankFileFilter);
            if (dynamicObject == null) {
                logger.info("回单查询结果为空");
                // Returning here leaves the blank row created above, with no type or values set.
                return;
            }
            // 回单所有属性写入 JSON
            DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
            // Every queried column is copied under its property name, so the getString calls below
            // get null for fields the query did not return.
            properties.forEach(prop -> fileJson.put(prop.getName(), dynamicObject.get(prop)));
        }
        // The invoice card is hidden so only the bank receipt card is visible in this row.
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "eafc_invoice_card");
        getModel().setValue("eafc_combofield", byTableName.getType(), index);
        // Status is set only when present, otherwise the new row keeps its default.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
            getModel().setValue("eafc_eafc_entity_status", fileJson.getIntValue("eafc_entity_status"), index);
        }
        getModel().setValue("eafc_eafc_tradetype", fileJson.getString("eafc_tradetype"), index);
        getModel().setValue("eafc_eafc_tradeid", fileJson.getString("eafc_tradeid"), index);
        getModel().setValue("eafc_eafc_amount", fileJson.getString("eafc_amount"), index);
        getModel().setValue("eafc_eafc_tradedate", fileJson.getString("eafc_tradedate"), index);
        getModel().setValue("eafc_eafc_paymentbank", fileJson.getString("eafc_paymentbank"), index);
        getModel().setValue("eafc_eafc_paymentname", fileJson.getString("eafc_paymentname"), index);
        getModel().setValue("eafc_eafc_paymentaccount", fileJson.getString("eafc_paymentaccount"), index);
        getModel().setValue("eafc_eafc_payeebank", fileJson.getString("eafc_payeebank"), index);
        getModel().setValue("eafc_eafc_payeename", fileJson.getString("eafc_payeename"), index);
        getModel().setValue("eafc_eafc_payeeaccount", fileJson.getString("eafc_payeeaccount"), index);
        getModel().setValue("eafc_bank_no", fileJson.getString("eafc_bank_no"), index);
    }

    /**
     * Shows one invoice in the card entry, with the visible fields chosen by its invoice type.
     */
    private void showInvoiceInfo(Object pkValue, FileViewTreeEnum byTableName) {
        Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();

        CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
        int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");
        JSONArray fileJsonArray = new JSONArray();

        this.getView().getModel().setEntryCurrentRowIndex("eafc_eafc_entryentity", index);
        // Hide every invoice field, the bank card and all four type labels first. The loop below
        // re-shows only the fields mapped for this invoice type, so nothing from an earlier record
        // stays visible.
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, allInvoiceField.toArray(new String[allInvoiceField.size()]));
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "eafc_bank_receipt_card");
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "fpy_labelap_26", "fpy_labelap_27", "fpy_labelap_28","fpy_labelap_29");

        Long invoiceFid = null;
        if (pkValue.toString() != null && !"".equals(pkValue.toString()) && !"null".equals(pkValue.toString())) {
            invoiceFid = Long.valueOf(pkValue.toString());
        }
        JSONObject fileJson = new JSONObject();
        if (invoiceFid != null && invoiceFid != 0) {

            RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
            fileJson = recognitionQueryService.queryInvoiceById(invoiceFid);
        }
        // Falls back to the other-invoice type when no record was read or it has no invoice_type.
        // The fallback is also written into fileJson so later reads see the same type.
        Long invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
        if (fileJson != null && fileJson.getLong("invoice_type") != null) {
            invoiceType = fileJson.getLong("invoice_type");
        } else {
            if (fileJson == null) {
                fileJson = new JSONObject();
            }
            fileJson.put("invoice_type", invoiceType);
        }
        fileJsonArray.add(fileJson);
        getModel().setValue("eafc_combofield", byTableName.getType(), index);
        getModel().setValue("eafc_invoice_type_combo", invoiceType, index);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
            getModel().setValue("eafc_eafc_entity_status", fileJson.getString("eafc_entity_status"), index);
        }
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        Boolean editAllowFlag = false;
        if (invoiceFieldMap != null) {
            List<String> amountField = InvoiceCollectField.getAmountField();

            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                // Mapping entries whose control is not on this form are skipped, so the map may
                // list more fields than the page has.
                if (null == this.getControl(invoiceField.getValue())) {
                    // 页面中无此控件不展示
                    continue;
                }
                // 展示对应的字段
                invoiceCardEntry.setChildVisible(Boolean.TRUE, index, invoiceField.getValue());
                // editAllowFlag is always false here, so masking depends only on the field itself.
                // Masked values are passed through InvoiceCollectField.encrypt before display.
                Boolean encyFlag = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
                if (invoiceField.getKey().contains(",")) {
                    String[] key = invoiceField.getKey().split(",");
                    for (String s : key) {
                        String value = fileJson.getString(s);
                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(value)) {
                            if (amountField.contains(s)) {
                                value = BigDecimalUtil.transToPoint(value, 2);
                            }
                            // Each comma-separated key writes into the same control, so when
                            // several keys hold values the last non-empty one in the list is what
                            // stays on the form.
                            getModel().setValue(invoiceField.getValue(), encyFlag ? InvoiceCollectField.encrypt(value) : value, index);
                        }
                    }
                } else {
                    String value = fileJson.getString(invoiceField.getKey());
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(value) && amountField.contains(invoiceField.getKey())) {
                        value = BigDecimalUtil.transToPoint(value, 2);
                    }
                    Control control = this.getControl(invoiceField.getValue());
                    // Date controls take the parsed date from the JSON instead of the string, and
                    // are never masked.
                    if (control instanceof DateEdit) {
                        getModel().setValue(invoiceField.getValue(), fileJson.getDate(invoiceField.getKey()), index);
                    } else {
                        getModel().setValue(invoiceField.getValue(), encyFlag ? InvoiceCollectField.encrypt(value) : value, index);
                    }
                }
            }
        }
        // 按发票类型显示对应标签
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_26");
        } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_27");
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_28");
        } else if (InputInvoiceTypeEnum.RAILWAY_ELE_INVOICE.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "fpy_labelap_29");
        }

        //影像采集节点展示
        boolean isImageFile = false;
        String collectNodeValue = "";
        if (invoiceFid != null && invoiceFid != 0) {
            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceFid, "eafc_invoice");
            if (invoiceObj != null) {
                String fileSource = invoiceObj.getString("eafc_file_source");
                // The collect node is shown only for invoices whose eafc_file_source is in
                // imageSysList. For every other source, including a missing record, the field is
                // hidden.
                if (imageSysList.contains(fileSource)) {
                    isImageFile = true;
                    collectNodeValue = invoiceObj.getString("eafc_collect_node");
                }
            }
        }
        if (isImageFile) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, "eafc_collect_node1");
            getModel().setValue("eafc_collect_node1", collectNodeValue, index);
        } else {
            invoiceCardEntry.setChildVisible(Boolean.FALSE, index, "eafc_collect_node1");
        }

    }

    /**
     * Builds the select field list for an entity from its property metadata.
     */
    private String getProperty(String entityName) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        ArrayList<Object> objects = new ArrayList<>();
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();

        List<String> noAliasBaseDataIds = EafcUtil.getNoAliasBaseDataIds(properties);
        for (IMetadata metadata : properties) {
            // Properties without an alias are left out of the select list.
            if (StringUtils.isEmpty(metadata.getAlias())) {
                continue;
            }
            String propertyName = metadata.getName();
            if (propertyName.contains("_id")) {
                // Takes the text before the first "_id", e.g. "eafc_org_id" gives "eafc_org". The
                // id column is skipped when that base name is in the no-alias list.
                String target = propertyName.split("_id")[0];
                if (!StringUtils.isEmpty(target) && noAliasBaseDataIds.contains(target)) {
                    continue;
                }
            }
            objects.add(metadata.getName());
        }
        // Returns a comma-joined field list for QueryServiceHelper.queryOne. It is empty when no
        // property has an alias.
        return StringUtils.join(objects, ",");
    }

    private void showRelation(Object pkValue, FileViewTreeEnum byTableName) {
        // pkValue must be a numeric id string; Long.valueOf throws for anything else.
        Map<String, DynamicObject> relation = this.getRelation(Long.valueOf(pkValue.toString()), byTableName.getTableName());
        // Both panels are hidden before the lookup result decides which to show, so panels from a
        // previously shown bill do not linger.
        this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap3", "eafc_flexpanelap4");
        DynamicObject upper = relation.get("upper");
        DynamicObject down = relation.get("down");
        if (null != upper) {
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap3");
            Label label = this.getControl("eafc_labelap6");
            // The label shows eafc_sign of the first file with eafc_filetype 1, or null when there
            // is none.
            String text = upper.getDynamicObjectCollection("eafc_entryfile").stream().filter(file -> file.getInt("eafc_filetype") == 1).findFirst().map(file -> file.getString("eafc_sign")).orElse(null);
            getModel().setValue("eafc_upper_fid", upper.getLong("id"));
            label.setText(text);
        }
        if (null != down) {
            // The extra label eafc_eafc_labelap5 is shown only together with the downstream panel.
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap4", "eafc_eafc_labelap5");
            Label label = this.getControl("eafc_labelap7");
            String text = down.getDynamicObjectCollection("eafc_entryfile").stream().filter(file -> file.getInt("eafc_filetype") == 1).findFirst().map(file -> file.getString("eafc_sign")).orElse(null);
            getModel().setValue("eafc_down_fid", down.getLong("id"));
            label.setText(text);
        }
    }

    /**
     * 单据覆盖流程、单据自定义流程、表单自定义流程
     *
     * @param pkValue      主键ID
     * @param byTableName 文件视图类型
     */
    private void showRelationEx(Object pkValue, FileViewTreeEnum byTableName) {
        // pkValue must be a numeric id string here as well.
        Long billId = Long.valueOf(pkValue.toString());

        // 上游关联和下游关联
        Map<String, List<DynamicObject>> relation = new HashMap<>();
        relation.put("upper", new ArrayList<>());
        relation.put("down", new ArrayList<>());

        // View types other than these three leave both lists empty, so both panels end up hidden.
        if (FileViewTreeEnum.BILL_COVER == byTableName) {
            //
            // 单据覆盖流程
            // eafc_bill_relation(单据关系表)
            //
            // eafc_billid , 单据FID（下游）
            // eafc_upper_billid , 单据FID（上游）
            //
            QFilter qFilter = new QFilter("eafc_billid", "=", billId).or("eafc_upper_billid", "=", billId);
            // Bill-relation partners are loaded from the entity of the current view type, while
            // the custom-flow partners below always come from eafc_base_bill.
            DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
                    "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());

            for (DynamicObject billRelation : billRelations) {
                // A relation row whose upstream and downstream ids are both this bill matches the
                // first branch only, so it is counted as upstream. Rows with a zero id on the
                // other side are ignored.
                if (billId.equals(billRelation.getLong("eafc_billid"))
                        && 0L != billRelation.getLong("eafc_upper_billid")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                            billRelation.getLong("eafc_upper_billid"), byTableName.getTableName());
                    if (dynamicObject != null) {
                        relation.get("upper").add(dynamicObject);
                    }
                } else if (billId.equals(billRelation.getLong("eafc_upper_billid"))
                        && 0L != billRelation.getLong("eafc_billid")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                            billRelation.getLong("eafc_billid"), byTableName.getTableName());
                    if (dynamicObject != null) {
                        relation.get("down").add(dynamicObject);
                    }
                }
            }

            // 单据自定义流程
            QFilter billCustomFilter = new QFilter("eafc_billid", "=", billId).or("eafc_upper_billid", "=", billId);
            DynamicObject[] billCustoms = BusinessDataServiceHelper.load("eafc_bill_custom",
                    "id,eafc_billid,eafc_upper_billid", billCustomFilter.toArray());
            for (DynamicObject billCustom : billCustoms) {
                if (billId.equals(billCustom.getLong("eafc_billid"))
                        && 0L != billCustom.getLong("eafc_upper_billid")) {
                    DynamicObject upperObj = BusinessDataServiceHelper.loadSingle(
                            billCustom.getLong("eafc_upper_billid"), "eafc_base_bill");
                    if (upperObj != null) {
                        relation.get("upper").add(upperObj);
                    }
                } else if (billId.equals(billCustom.getLong("eafc_upper_billid"))
                        && 0L != billCustom.getLong("eafc_billid")) {
                    DynamicObject downObj = BusinessDataServiceHelper.loadSingle(
                            billCustom.getLong("eafc_billid"), "eafc_base_bill");
                    if (downObj != null) {
                        relation.get("down").add(downObj);
                    }
                }
            }
        } else if (FileViewTreeEnum.VOUCHER_CUSBUS == byTableName
                || FileViewTreeEnum.CUSBUS == byTableName) {
            // 单据自定义流程
            QFilter billCustomFilter = new QFilter("eafc_billid", "=", billId).or("eafc_upper_billid", "=", billId);
            DynamicObject[] billCustoms = BusinessDataServiceHelper.load("eafc_bill_custom",
                    "id,eafc_billid,eafc_upper_billid", billCustomFilter.toArray());
            for (DynamicObject billCustom : billCustoms) {
                if (billId.equals(billCustom.getLong("eafc_billid"))
                        && 0L != billCustom.getLong("eafc_upper_billid")) {
                    DynamicObject upperObj = BusinessDataServiceHelper.loadSingle(
                            billCustom.getLong("eafc_upper_billid"), "eafc_base_bill");
                    if (upperObj != null) {
                        relation.get("upper").add(upperObj);
                    }
                } else if (billId.equals(billCustom.getLong("eafc_upper_billid"))
                        && 0L != billCustom.getLong("eafc_billid")) {
                    DynamicObject downObj = BusinessDataServiceHelper.loadSingle(
                            billCustom.getLong("eafc_billid"), "eafc_base_bill");
                    if (downObj != null) {
                        relation.get("down").add(downObj);
                    }
                }
            }

            // 表单自定义流程(自定义)
            QFilter customCustomFilter = new QFilter("eafc_cusbillid", "=", billId).or("eafc_upper_cusbillid", "=", billId);
            DynamicObject[] customCustoms = BusinessDataServiceHelper.load("eafc_custom_custom",
                    "id,eafc_cusbillid,eafc_upper_cusbillid", customCustomFilter.toArray());
            for (DynamicObject customCustom : customCustoms) {
                if (billId.equals(customCustom.getLong("eafc_cusbillid"))
                        && 0L != customCustom.getLong("eafc_upper_cusbillid")) {
                    DynamicObject upperObj = BusinessDataServiceHelper.loadSingle(
                            customCustom.getLong("eafc_upper_cusbillid"), "eafc_base_bill");
                    if (upperObj != null) {
                        relation.get("upper").add(upperObj);
                    }
                } else if (billId.equals(customCustom.getLong("eafc_upper_cusbillid"))
                        && 0L != customCustom.getLong("eafc_cusbillid")) {
                    DynamicObject downObj = BusinessDataServiceHelper.loadSingle(
                            customCustom.getLong("eafc_cusbillid"), "eafc_base_bill");
                    if (downObj != null) {
                        relation.get("down").add(downObj);
                    }
                }
            }
        }

        // Panels are reset before showing, matching showRelation.
        this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap3", "eafc_flexpanelap4");
        List<DynamicObject> uppers = relation.get("upper");
        List<DynamicObject> downs = relation.get("down");
        if (!uppers.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap3");
            Label label = this.getControl("eafc_labelap6");
            // Only the first collected bill is shown. In the bill-cover case, bill-relation
            // results are added before custom-flow results, so they take precedence.
            String text = uppers.get(0).getDynamicObjectCollection("eafc_entryfile").stream()
                    .filter(file -> file.getInt("eafc_filetype") == 1).findFirst()
                    .map(file -> file.getString("eafc_sign")).orElse(null);
            getModel().setValue("eafc_upper_fid", uppers.get(0).getLong("id"));
            label.setText(text);
        }
        if (!downs.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap4", "eafc_eafc_labelap5");
            Label label = this.getControl("eafc_labelap7");
            String text = downs.get(0).getDynamicObjectCollection("eafc_entryfile").stream()
                    .filter(file -> file.getInt("eafc_filetype") == 1).findFirst()
                    .map(file -> file.getString("eafc_sign")).orElse(null);
            getModel().setValue("eafc_down_fid", downs.get(0).getLong("id"));
            label.setText(text);
        }
    }

    /**
     * 关联关系
     *
     * @param billid    单据FID
     * @param tableName 关联单据的实体名
     * @return 上游（upper）和下游（down）单据
     */
    private Map<String, DynamicObject> getRelation(Long billid, String tableName) {
        // The map holds at most one bill per key: "upper" and "down". A key is absent when nothing
        // was found.
        Map<String, DynamicObject> res = new HashMap<>();
        //上游eafc_upper_billid
        //下游eafc_billid
        QFilter qFilter = new QFilter("eafc_billid", "=", billid).or("eafc_upper_billid", "=", billid);
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation", "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
        if (billRelations.length > 0) {
            for (DynamicObject billRelation : billRelations) {
                if (billid.equals(billRelation.getLong("eafc_billid")) && 0L != billRelation.getLong("eafc_upper_billid")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_upper_billid"), tableName);
                    if (null != dynamicObject) {
                        // When several relation rows point the same way, each put replaces the
                        // previous one, so the last loaded row decides what is shown.
                        res.put("upper", dynamicObject);
                    }
                } else if (billid.equals(billRelation.getLong("eafc_upper_billid")) && 0L != billRelation.getLong("eafc_billid")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_billid"), tableName);
                    if (null != dynamicObject) {
                        res.put("down", dynamicObject);
                    }
                }
            }
        }
        return res;
    }

}
