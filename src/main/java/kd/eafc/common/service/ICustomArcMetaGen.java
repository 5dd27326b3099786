package kd.eafc.common.service;

import java.util.List;

/**
 * 档案元数据（档号、盒号）生成
 */
public interface ICustomArcMetaGen {

    /**
     * 取消档案盒的盒号：盒子与盒内档案都不再占用该盒号
     *
     * @param boxIds 档案盒（eafc_voucher_soft_box）id
     */
    void removeArchiveBoxNums(List<Long> boxIds);
}
