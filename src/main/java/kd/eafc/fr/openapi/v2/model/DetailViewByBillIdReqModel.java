/*
 * Request body for the OpenAPI call that fetches archive view links by bill unique ids. The
 * platform annotations describe its fields to that API.
 */
package kd.eafc.fr.openapi.v2.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 按单据唯一标识获取档案查看链接 - 请求参数模型
 */
@ApiModel
public class DetailViewByBillIdReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The business type is kept as text, so callers send "3" rather than 3.
     */
    @ApiParam(value = "业务类型：3单据，99发票，其他为凭证", example = "3")
    private String businessType;

    @ApiParam(value = "单据唯一标识列表", required = true)
    private List<String> billIds;

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public List<String> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<String> billIds) {
        this.billIds = billIds;
    }
}
