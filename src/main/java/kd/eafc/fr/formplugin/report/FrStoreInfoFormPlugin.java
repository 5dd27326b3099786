/*
 * Fills a storage-info form for one eafc_base_bill record whose id arrives as the "billId" custom
 * parameter. Once the new data model exists, the bill's header fields are copied into the form.
 * The boxes holding the bill then fill main_entryentity, each row with its shelf location and
 * store name. Next, the ids of files linked to the bill are gathered from relation tables chosen
 * by its business type. The boxes of those linked files fill related_entryentity. If the bill has
 * no box (eafc_box is 0), a tip is shown and neither entry is filled.
 */
package kd.eafc.fr.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

public class FrStoreInfoFormPlugin extends AbstractFormPlugin {
    /**
     * Business-type numbers treated as voucher or bill; findBillRelationFile reads the
     * voucher-side or bill-side relation tables for them.
     */
    private static final List<String> voucherBillKeys = Arrays.asList("PZ", "DY");
    /**
     * Business-type numbers treated as bank receipt or invoice; any type in neither list yields no
     * related files.
     */
    private static final List<String> receiptInvoiceKeys = Arrays.asList("HD", "FP");

    @Override
    public void afterCreateNewData(EventObject e) {
        // Filling starts only after the framework has created the empty model, so every value set
        // below goes into the new data.
        super.afterCreateNewData(e);
        this.initPage();
    }

    private void initPage() {
        Object billId = this.getView().getFormShowParameter().getCustomParam("billId");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "eafc_base_bill");
        // The paper manage mode is looked up by the business type number and shown as the enum's
        // display name, not its stored value.
        String paperMode = CategoryManagerHelper.getPaperManageMode(bill.getString("eafc_business.number"));
        this.getModel().setValue("eafc_manage_mode", EafcCategoryEditConstant.PaperManageMode.getEnumByValue(paperMode).getName());
        this.getModel().setValue("eafc_business", bill.getString("eafc_business.name"));
        this.getModel().setValue("eafc_file_code", bill.getString("eafc_file_code"));
        this.getModel().setValue("eafc_file_sign", bill.getString("eafc_file_sign"));
        EafcBaseBillConstant.BoxStatus enumValue = EafcBaseBillConstant.BoxStatus.getEnumByValue(bill.getString("eafc_box_status"));
        // getEnumByValue can give null for an unknown or empty status, so the name falls back to
        // VAR_1 instead of throwing.
        String name = Optional.ofNullable(enumValue).map(EafcBaseBillConstant.BoxStatus::getName).orElse(EafcBaseBillConstant.BoxStatus.VAR_1.getName());
        this.getModel().setValue("eafc_box_status", name);
        Long boxId = bill.getLong("eafc_box");
        // An empty box reference reads as 0. The method then stops after the tip, so the related
        // entry stays empty even when linked files exist.
        if (boxId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("盒子信息不存在", "FrStoreInfoFormPlugin_0", "eafc-fr"));
            return;
        }
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        this.initMainFileCollection(bill, boxObj);

        initRelatedFileCollection(bill);
    }

    /**
     * Boxes come from eafc_bill_box rows whose eafc_billid equals this bill's id. The rows are
     * created in one batch, and index[i] is the entry row for query row i.
     */
    private void initMainFileCollection(DynamicObject bill, DynamicObject boxObj) {
        QFilter qFilter = new QFilter("eafc_billid", "=", bill.getLong("id"));
        DynamicObjectCollection eafcBillBox = QueryServiceHelper.query("eafc_bill_box", "" +
                "eafc_billid," +
                "eafc_box_num," +
                "eafc_box_name," +
                "eafc_box_serialno," +
                "eafc_shelf_location_obj", qFilter.toArray());
        int[] index = this.getModel().batchCreateNewEntryRow("main_entryentity", eafcBillBox.size());
        for (int i = 0; i < eafcBillBox.size(); i++) {
            this.getModel().setValue("eafc_box_no", eafcBillBox.get(i).getString("eafc_box_num"), index[i]);
            this.getModel().setValue("eafc_box_name", eafcBillBox.get(i).getString("eafc_box_name"), index[i]);
            this.getModel().setValue("fpy_box_serial", eafcBillBox.get(i).getString("eafc_box_serialno"), index[i]);
            this.getModel().setValue("eafc_box_no", eafcBillBox.get(i).getString("eafc_box_num"), index[i]);
            // 存位
            long locationId = eafcBillBox.get(i).getLong("eafc_shelf_location_obj");
            // A zero location means the box has no shelf, so the store and shelf cells of that row
            // stay blank.
            if (locationId != 0) {
                DynamicObject shelfConfig = BusinessDataServiceHelper.loadSingle(locationId, "eafc_floor_config_base");
                DynamicObject[] store = QueryUtil.queryStoreInfo(shelfConfig);
                // queryStoreInfo resolves the store that owns the shelf config; only the first
                // store's name is shown.
                this.getModel().setValue("eafc_store_name",store[0].getString("name"), index[i]);
                this.getModel().setValue("eafc_shelf_location_obj", shelfConfig.getString("name"), index[i]);
            }

        }
    }

    /**
     * Writes one related_entryentity row per eafc_bill_box record of any linked file. A file
     * stored in two boxes gives two rows, and a file with no box gives none.
     */
    private void initRelatedFileCollection(final DynamicObject bill) {
        List<Long> billIds = findBillRelationFile(bill);
        if (billIds.isEmpty()) {
            return;
        }
        // An "in" filter over all linked ids. An id listed twice still matches its rows only once,
        // since each row is matched by value.
        QFilter qFilter = new QFilter("eafc_billid", "in", billIds.toArray());
        DynamicObject[] relatedBills = BusinessDataServiceHelper.load("eafc_bill_box", "" +
                "eafc_billid," +
                "eafc_business," +
                "eafc_boxid," +
                "eafc_box_num," +
                "eafc_box_name," +
                "eafc_box_serialno," +
                "eafc_shelf_location_obj", qFilter.toArray());
        if (relatedBills == null || relatedBills.length == 0) {
            return;
        }
        // The batch of writes runs between beginInit and endInit so it happens in the model's init
        // mode; endInit below must close it.
        this.getModel().beginInit();
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("related_entryentity", relatedBills.length);
        int i = 0;
        for (DynamicObject rel : relatedBills) {
            // Each related row loads its own base bill for file code, file sign and paper mode, so
            // this costs one load per row.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(rel.getLong("eafc_billid"), "eafc_base_bill");
            String paperMode = CategoryManagerHelper.getPaperManageMode(baseBill.getString("eafc_business.number"));
            this.getModel().setValue("relation_shelf_location", rel.getString("eafc_shelf_location_obj.name"), rowIndex[i]);
            DynamicObject shelfLocation = rel.getDynamicObject("eafc_shelf_location_obj");
            Long locationId = shelfLocation == null ? null : shelfLocation.getLong("id");
            // Store name is looked up only when the shelf reference and its id are present;
            // otherwise that cell stays blank.
            if (shelfLocation != null && !StringUtil.isEmpty(locationId)) {
                DynamicObject shelfObj = BusinessDataServiceHelper.loadSingle(locationId, "eafc_floor_config_base");
                DynamicObject[] store = QueryUtil.queryStoreInfo(shelfObj);
                this.getModel().setValue("relation_store_name", store[0].getString("name"), rowIndex[i]);
            }
            this.getModel().setValue("relation_business", rel.getString("eafc_business.name"), rowIndex[i]);
            this.getModel().setValue("relation_file_code", baseBill.getString("eafc_file_code"), rowIndex[i]);
            this.getModel().setValue("relation_file_sign", baseBill.getString("eafc_file_sign"), rowIndex[i]);
            this.getModel().setValue("relation_manage_mode", EafcCategoryEditConstant.PaperManageMode.getEnumByValue(paperMode).getName(), rowIndex[i]);
            this.getModel().setValue("relation_box_no", rel.getString("eafc_box_num"), rowIndex[i]);
            this.getModel().setValue("relation_box_name", rel.getString("eafc_box_name"), rowIndex[i]);
            this.getModel().setValue("relation_box_serial", rel.getString("eafc_box_serialno"), rowIndex[i]);
            // The counter keeps rowIndex aligned with the order of relatedBills.
            i++;
        }

        this.getModel().endInit();

    }


    /**
     * Returns ids of files linked to the bill, concatenated in table order without removing
     * duplicates. Example: a DY bill with id 100, linked to voucher 7 and invoice 9, returns [7,
     * 9]. Any business type outside both key lists, including null, returns an empty list.
     */
    private static List<Long> findBillRelationFile(final DynamicObject bill) {

        Long billId = bill.getLong("id");
        String businessType = bill.getString("eafc_business.number");
        List<Long> allIds;
        if (voucherBillKeys.contains(businessType)) {// 处理 PZ 和 DY 类型的 bill
            // 如果是PZ凭证关系表：eafc_voucher_bill（凭证单据关联关系表）、eafc_voucher_bank_receipt（凭证银行回单关联关系表）、eafc_voucher_invoice（凭证发票关联关系表）
            if ("PZ".equals(businessType)) {
                // For PZ the bill is the voucher, so each table is filtered on eafc_voucherid and
                // the other side's id is collected.
                List<Long> voucherBills = queryRelatedIds("eafc_voucher_bill", "eafc_billid", "eafc_voucherid", billId);
                List<Long> voucherBank = queryRelatedIds("eafc_voucher_bank_receipt", "eafc_bankreceiptid", "eafc_voucherid", billId);
                List<Long> voucherInvoice = queryRelatedIds("eafc_voucher_invoice", "eafc_invoiceid", "eafc_voucherid", billId);
                allIds = new ArrayList<>();
                allIds.addAll(voucherBills);
                allIds.addAll(voucherBank);
                allIds.addAll(voucherInvoice);
            } else {// 如果是单据 ，单据关联关系表 eafc_bill_bank_receipt 单据银行回单关联表、eafc_bill_invoice 单据与发票关联关系表、eafc_voucher_bill 单据关联关系表
                // For DY the direction is reversed: eafc_voucher_bill is filtered on eafc_billid
                // and yields voucher ids.
                List<Long> billVouchers = queryRelatedIds("eafc_voucher_bill", "eafc_voucherid", "eafc_billid", billId);
                List<Long> billBanks = queryRelatedIds("eafc_bill_bank_receipt", "eafc_bankreceiptid", "eafc_billid", billId);
                List<Long> billInvoices = queryRelatedIds("eafc_bill_invoice", "eafc_invoiceid", "eafc_billid", billId);
                allIds = new ArrayList<>();
                allIds.addAll(billVouchers);
                allIds.addAll(billBanks);
                allIds.addAll(billInvoices);
            }

        } else if (receiptInvoiceKeys.contains(bill.getString("eafc_business.number"))) {
            // 如果是银行回单：eafc_voucher_bank_receipt（凭证银行回单关联关系表）、eafc_bill_bank_receipt（单据银行回单关联表）
            if ("HD".equals(bill.getString("eafc_business.number"))) {
                // For HD the bill is the bank receipt, so both tables are filtered on
                // eafc_bankreceiptid.
                List<Long> bankVoucher = queryRelatedIds("eafc_voucher_bank_receipt", "eafc_voucherid", "eafc_bankreceiptid", billId);
                List<Long> bankBill = queryRelatedIds("eafc_bill_bank_receipt", "eafc_billid", "eafc_bankreceiptid", billId);
                allIds = new ArrayList<>();
                allIds.addAll(bankVoucher);
                allIds.addAll(bankBill);
            } else {// 发票：eafc_voucher_invoice（凭证发票关联关系表）、eafc_bill_invoice（单据与发票关联关系表）
                // This branch is reached only for FP, the one remaining key in receiptInvoiceKeys.
                List<Long> invoiceVoucher = queryRelatedIds("eafc_voucher_invoice", "eafc_voucherid", "eafc_invoiceid", billId);
                List<Long> invoiceBill = queryRelatedIds("eafc_bill_invoice", "eafc_billid", "eafc_invoiceid", billId);
                allIds = new ArrayList<>();
                allIds.addAll(invoiceVoucher);
                allIds.addAll(invoiceBill);
            }
        } else {
            return Collections.emptyList();
        }

        return allIds;
    }

    /**
     * @param entityName  实体编码
     * @param queryField  查询字段
     * @param filterField 过滤字段
     * @param billId      单据ID
     * @return 关联单据ID列表
     */
    private static List<Long> queryRelatedIds(final String entityName, final String queryField,
                                              final String filterField, final Long billId) {
        // Loads only queryField from entityName where filterField equals billId and returns each
        // row's value as a Long. A table with no match gives an empty list, so callers can add the
        // lists together unchecked.
        QFilter qFilter = new QFilter(filterField, "=", billId);
        DynamicObject[] result = BusinessDataServiceHelper.load(entityName, queryField, qFilter.toArray());
        return Arrays.stream(result).map(item -> item.getLong(queryField)).collect(Collectors.toList());
    }
}
