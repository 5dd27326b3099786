/*
 * Gives month-range dates and a save step that copies box fields from saved bills onto the archive
 * records that share their primary key.
 */
package kd.eafc.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 案卷相关工具
 */
public class VolumeUtil {

    /**
     * 档案的装盒字段
     */
    private static final String[] BOX_FIELDS = {"eafc_box", "eafc_box_no", "eafc_box_status", "fpy_box_user", "fpy_box_date", "fpy_box_serial"};

    /**
     * 日期所在月份的起止：[当月第一天 00:00:00.000, 当月最后一天 23:59:59.999]
     */
    public static Date[] getDateMonthStartAndEnd(Date date) {
        return EafcUtil.getStartAndEndDateByMonth(date);
    }

    /**
     * 保存单据，并把装盒字段同步到同 id 的档案（eafc_base_bill）
     */
    public static void syncBaseBillData(DynamicObject[] bills) {
        // Bills are saved first. Then each non-archive bill's box fields overwrite those of the
        // archive record with the same id, and bills with no such record are skipped.
        SaveServiceHelper.save(bills);
        for (DynamicObject bill : bills) {
            // An archive record would only copy its own fields onto itself, so it is skipped.
            if ("eafc_base_bill".equals(bill.getDataEntityType().getName())) {
                continue;
            }
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_base_bill");
            if (baseBill == null) {
                continue;
            }
            for (String field : BOX_FIELDS) {
                baseBill.set(field, bill.get(field));
            }
            SaveServiceHelper.update(baseBill);
        }
    }
}
