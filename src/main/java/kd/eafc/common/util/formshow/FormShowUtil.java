package kd.eafc.common.util.formshow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开档案相关页面：单文件查看、批量调阅、存放位置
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
     * 按档案 id 查看单个文件
     */
    public static void showSingleFileOfBaseBillId(String caption, Long baseBillId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SINGLE_FILE_FORM);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("rowId", baseBillId);
        view.showForm(parameter);
    }

    /**
     * 按档案 id 批量调阅
     */
    public static void showBatchViewByBillId(AbstractFormPlugin plugin, String billId) {
        List<Object> ids = new ArrayList<>();
        ids.add(Long.valueOf(billId));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BATCH_VIEW_FORM);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("voucherId", ids);
        plugin.getView().showForm(parameter);
    }

    /**
     * 按档案 id 查看库位（盒、库位、库房）
     */
    public static void showStoreManageByBillId(AbstractFormPlugin plugin, String billId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(STORE_INFO_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billId", Long.valueOf(billId));
        plugin.getView().showForm(parameter);
    }
}
