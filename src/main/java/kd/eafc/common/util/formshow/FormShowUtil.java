/*
 * Opens archive-related forms from a plugin's view: a modal single-file viewer, a modal
 * storage-location form for an archive or its volume, and the batch archive viewer in a new main
 * tab. Modal forms are built by modal. The viewer is built by viewer, which passes the id as a
 * one-element list under voucherId. Lookups by invoice, unique id or volume query the database
 * first and choose what to open from the result. String ids are parsed with Long.valueOf, so
 * non-numeric text throws.
 */
package kd.eafc.common.util.formshow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打开档案相关页面：单文件查看、批量调阅（档案查看）、存放位置
 */
public class FormShowUtil {

    /**
     * 批量调阅页面
     */
    public static final String BATCH_VIEW_FORM = "eafc_voucher_details";
    /**
     * 单文件查看页面
     */
    public static final String SINGLE_FILE_FORM = "eafc_fr_file_view";
    /**
     * 档案存放位置页面
     */
    public static final String STORE_INFO_FORM = "eafc_fr_store_info";
    /**
     * 案卷存放位置页面
     */
    public static final String STORE_VOLUME_INFO_FORM = "eafc_fr_store_volume_info";

    /**
     * 按档案 id 查看单个文件
     */
    public static void showSingleFileOfBaseBillId(String caption, Long baseBillId, IFormView view) {
        FormShowParameter parameter = modal(SINGLE_FILE_FORM, caption);
        // The archive id goes under rowId, while the invoice variant passes a file link under file
        // instead.
        parameter.setCustomParam("rowId", baseBillId);
        view.showForm(parameter);
    }

    /**
     * 按发票 id 查看发票文件
     */
    public static void showSingleFileOfInvoiceId(String caption, Long invoiceId, IFormView view) {
        DynamicObject invoice = QueryServiceHelper.queryOne("eafc_invoice", "download_url",
                new QFilter[]{new QFilter("id", "=", invoiceId)});
        FormShowParameter parameter = modal(SINGLE_FILE_FORM, caption);
        // With no invoice row the form still opens, with a null file.
        parameter.setCustomParam("file", invoice == null ? null : invoice.getString("download_url"));
        view.showForm(parameter);
    }

    /**
     * 按档案 id 批量调阅
     */
    public static void showBatchViewByBillId(AbstractFormPlugin plugin, String billId) {
        showVoucherOfId(billId, plugin.getView());
    }

    /**
     * 按档案 id 查看存放位置（盒、库位、库房）
     */
    public static void showStoreManageByBillId(AbstractFormPlugin plugin, String billId) {
        FormShowParameter parameter = modal(STORE_INFO_FORM, null);
        parameter.setCustomParam("billId", Long.valueOf(billId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 档案的实体存放位置：已组卷的档案看案卷的位置，否则看档案自身的位置
     */
    public static void showFileLocation(AbstractFormPlugin plugin, String billId) {
        DynamicObject bill = QueryServiceHelper.queryOne("eafc_base_bill", "eafc_volume",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(billId))});
        // A missing archive row counts as volume 0, which opens the archive's own location.
        long volumeId = bill == null ? 0L : bill.getLong("eafc_volume");
        if (volumeId == 0L) {
            showStoreManageByBillId(plugin, billId);
            return;
        }
        FormShowParameter parameter = modal(STORE_VOLUME_INFO_FORM, null);
        parameter.setCustomParam("volumeId", volumeId);
        plugin.getView().showForm(parameter);
    }

    /**
     * 按档案 id 打开档案查看
     */
    public static void showVoucherOfId(String id, IFormView view) {
        view.showForm(viewer(Long.valueOf(id)));
    }

    /**
     * 按档案唯一标识打开档案查看；找不到档案时不打开
     */
    public static void showVoucherOfUuid(String uuid, IFormView view) {
        FormShowParameter parameter = formShowUtils(uuid);
        if (parameter != null) {
            view.showForm(parameter);
        }
    }

    /**
     * 按发票 id 打开档案查看（发票单独查看）
     */
    public static void showInvoiceOfId(String invoiceId, IFormView view) {
        FormShowParameter parameter = viewer(Long.valueOf(invoiceId));
        // The invoice id goes into the same voucherId list, with sourceType "3" set beside it.
        parameter.setCustomParam("sourceType", "3");
        view.showForm(parameter);
    }

    /**
     * 按档案唯一标识生成档案查看的打开参数；找不到档案时为 null
     */
    public static FormShowParameter formShowUtils(String uuid) {
        DynamicObject bill = QueryServiceHelper.queryOne("eafc_base_bill", "id",
                new QFilter[]{new QFilter("eafc_uniqueid", "=", uuid)});
        // If no archive has this unique id the result is null, and showVoucherOfUuid then opens
        // nothing.
        return bill == null ? null : viewer(bill.getLong("id"));
    }

    private static FormShowParameter viewer(Long id) {
        List<Object> ids = new ArrayList<>();
        ids.add(id);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BATCH_VIEW_FORM);
        // The viewer opens as a new tab in the main page, unlike the modal forms.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("voucherId", ids);
        return parameter;
    }

    private static FormShowParameter modal(String formId, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // A null caption leaves the form's own caption in place.
        if (caption != null) {
            parameter.setCaption(caption);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
