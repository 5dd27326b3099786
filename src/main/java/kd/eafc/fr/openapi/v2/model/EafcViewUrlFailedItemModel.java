/*
 * Describes one item that failed while view links were built. It repeats the identifying fields of
 * the request item and adds a failure status and message. Only of fills instances, since the
 * fields have getters but no setters, and the platform annotations expose them in the API model.
 */
package kd.eafc.fr.openapi.v2.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 电子会计档案查看链接 - 失败项
 */
@ApiModel
public class EafcViewUrlFailedItemModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Integer here, unlike the text business type in the by-bill request model.
     */
    @ApiParam("业务类型")
    private Integer businessType;

    @ApiParam("凭证ID")
    private String voucherId;

    @ApiParam("单据ID")
    private String billId;

    @ApiParam("归档组织名称")
    private String orgName;

    @ApiParam("凭证号")
    private String voucherNum;

    @ApiParam("单据编号")
    private String billNo;

    @ApiParam("期间")
    private String period;

    @ApiParam("失败状态：not_found、no_permission、archived_expired")
    private String status;

    @ApiParam("失败原因")
    private String message;

    /**
     * 由请求单据项生成失败项，带回定位该项的字段
     */
    public static EafcViewUrlFailedItemModel of(EafcViewUrlItemReqModel item, String status, String message) {
        // Each locating field is copied from the request item so a failed item can be matched to
        // its request. item must not be null.
        EafcViewUrlFailedItemModel failed = new EafcViewUrlFailedItemModel();
        failed.businessType = item.getBusinessType();
        failed.voucherId = item.getVoucherId();
        failed.billId = item.getBillId();
        failed.orgName = item.getOrgName();
        failed.voucherNum = item.getVoucherNum();
        failed.billNo = item.getBillNo();
        failed.period = item.getPeriod();
        // status and message are stored as given; status is not checked against the values listed
        // in its annotation.
        failed.status = status;
        failed.message = message;
        return failed;
    }

    public Integer getBusinessType() {
        return businessType;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public String getBillId() {
        return billId;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getVoucherNum() {
        return voucherNum;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getPeriod() {
        return period;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
