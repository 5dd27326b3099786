/*
 * Clears box numbers in two passes: first the boxes themselves, then every archive bill whose
 * eafc_box refers to one of those boxes. Each pass loads only the id and number fields, sets the
 * number to an empty string and saves the whole batch.
 */
package kd.eafc.common.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.service.ICustomArcMetaGen;

/**
 * 档案元数据（档号、盒号）生成
 */
public class CustomArcMetaGenImpl implements ICustomArcMetaGen {

    @Override
    public void removeArchiveBoxNums(List<Long> boxIds) {
        DynamicObject[] boxes = BusinessDataServiceHelper.load("eafc_voucher_soft_box", "id,eafc_box_num",
                new QFilter[]{new QFilter("id", "in", boxIds)});
        for (DynamicObject box : boxes) {
            box.set("eafc_box_num", "");
        }
        SaveServiceHelper.save(boxes);
        // Bills are matched by their reference to the box, not by the number text, so a bill's
        // number is cleared whatever value it held.
        DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_box_no",
                new QFilter[]{new QFilter("eafc_box", "in", boxIds)});
        for (DynamicObject bill : bills) {
            bill.set("eafc_box_no", "");
        }
        SaveServiceHelper.save(bills);
    }
}
