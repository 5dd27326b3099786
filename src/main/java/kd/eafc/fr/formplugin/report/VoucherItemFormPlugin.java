/*
 * Fills a form's entry grid with the lines of a voucher when the form opens. The voucher's id
 * arrives as a custom parameter.
 */
package kd.eafc.fr.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 凭证分录明细：按参数 voucherId 加载凭证，展示其分录行
 */
public class VoucherItemFormPlugin extends AbstractFormPlugin {

    /**
     * 分录行字段，即凭证检索明细列（_i）展示的字段
     */
    private static final String[] FIELDS = {"eafc_summary", "eafc_debit"};

    @Override
    public void afterCreateNewData(EventObject e) {
        Object voucherId = this.getView().getFormShowParameter().getCustomParam("voucherId");
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "eafc_voucher");
        // An unknown voucher leaves the grid empty.
        if (voucher == null) {
            return;
        }
        DynamicObjectCollection rows = voucher.getDynamicObjectCollection("eafc_entryentity");
        // All rows are created in one call, and the returned indexes place each voucher line, so
        // the grid keeps the voucher's row order.
        int[] indexs = this.getModel().batchCreateNewEntryRow("eafc_entryentity", rows.size());
        for (int i = 0; i < rows.size(); i++) {
            for (String field : FIELDS) {
                // Only the listed fields are copied, and each one must exist in both the voucher
                // lines and this form's entry.
                this.getModel().setValue(field, rows.get(i).get(field), indexs[i]);
            }
        }
    }
}
