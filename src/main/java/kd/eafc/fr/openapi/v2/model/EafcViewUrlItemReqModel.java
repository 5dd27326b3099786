/*
 * Holds one item of a request for view links to electronic accounting archives, as a serializable
 * bean with a getter and setter per field and no logic of its own. The matching rules live only in
 * the ApiParam texts: an ID, when given, is matched directly; without one, the organization name
 * and the voucher or bill number are needed, and the period narrows the match to a month. Nothing
 * here validates or combines the fields, so whatever reads the item has to enforce those rules.
 */
package kd.eafc.fr.openapi.v2.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 电子会计档案查看链接 - 请求单据项
 */
@ApiModel
public class EafcViewUrlItemReqModel implements Serializable {

    /**
     * Fixed serial version, so serialized items stay readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Integer, so a missing value stays null; required=true is only metadata, and this class
     * never checks it.
     */
    @ApiParam(value = "业务类型：1凭证，3单据，同一请求须一致", required = true, example = "1")
    private Integer businessType;

    @ApiParam("凭证ID(档案唯一标识)，传入时按ID匹配")
    private String voucherId;

    @ApiParam("单据ID(档案唯一标识)，传入时按ID匹配")
    private String billId;

    @ApiParam("归档组织名称(模糊匹配)，未传ID时必填")
    private String orgName;

    @ApiParam("凭证号，未传voucherId时必填")
    private String voucherNum;

    @ApiParam("单据编号，未传billId时必填")
    private String billNo;

    /**
     * Kept as free text; nothing here parses it or checks the year-month form shown in the
     * example.
     */
    @ApiParam(value = "期间，匹配所在月份", example = "2024-01")
    private String period;

    @ApiParam("凭证字")
    private String voucherType;

    @ApiParam("单据类型")
    private String billType;

    public Integer getBusinessType() {
        return businessType;
    }

    public void setBusinessType(Integer businessType) {
        this.businessType = businessType;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getVoucherNum() {
        return voucherNum;
    }

    public void setVoucherNum(String voucherNum) {
        this.voucherNum = voucherNum;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, because string concatenation turns a null reference
        // into that text.
        return "{businessType=" + businessType + ", voucherId=" + voucherId + ", billId=" + billId
                + ", orgName=" + orgName + ", voucherNum=" + voucherNum + ", billNo=" + billNo
                + ", period=" + period + ", voucherType=" + voucherType + ", billType=" + billType + "}";
    }
}
