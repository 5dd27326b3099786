/*
 * Carries the body of the view-link request: the bills to look up and how long the link should
 * stay valid. The limit of 50 items and the default of 30 minutes appear only in the annotations.
 * Nothing in this class checks or fills them, so items and expireMinutes stay null when omitted.
 */
package kd.eafc.fr.openapi.v2.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 电子会计档案查看链接 - 请求参数模型
 */
@ApiModel
public class EafcViewUrlReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "需要查看的单据列表，最多50条", required = true)
    private List<EafcViewUrlItemReqModel> items;

    @ApiParam(value = "链接有效期(分钟)，默认30，0表示永久有效", example = "30")
    private Integer expireMinutes;

    public List<EafcViewUrlItemReqModel> getItems() {
        return items;
    }

    public void setItems(List<EafcViewUrlItemReqModel> items) {
        this.items = items;
    }

    public Integer getExpireMinutes() {
        return expireMinutes;
    }

    public void setExpireMinutes(Integer expireMinutes) {
        this.expireMinutes = expireMinutes;
    }
}
