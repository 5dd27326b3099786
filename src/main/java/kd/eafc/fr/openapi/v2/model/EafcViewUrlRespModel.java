/*
 * Carries the result of a view-link request: the link, its expiry, counts of requested and matched
 * items, and the failures. Only failedItems has a default, an empty list. Its setter swaps null
 * for a new empty list, so getFailedItems never returns null. The other fields stay null until
 * set.
 */
package kd.eafc.fr.openapi.v2.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 电子会计档案查看链接 - 响应参数模型
 */
@ApiModel
public class EafcViewUrlRespModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("生成的查看链接，全部失败时为null")
    private String viewUrl;

    @ApiParam("链接失效时间(ISO-8601)，永久有效时为null")
    private String expireTime;

    @ApiParam("入参items总数")
    private Integer totalCount;

    /**
     * totalCount and successCount are separate fields. Nothing here ties them to each other or to
     * the size of failedItems, so whoever fills the model must keep them consistent.
     */
    @ApiParam("成功匹配的单据数")
    private Integer successCount;

    @ApiParam("失败项清单，无失败时为空数组")
    private List<EafcViewUrlFailedItemModel> failedItems = new ArrayList<>();

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    public List<EafcViewUrlFailedItemModel> getFailedItems() {
        return failedItems;
    }

    public void setFailedItems(List<EafcViewUrlFailedItemModel> failedItems) {
        this.failedItems = failedItems == null ? new ArrayList<>() : failedItems;
    }
}
