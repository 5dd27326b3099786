/*
 * Plain bean for what an archive view link stores in the cache: a business type code and the
 * archive ids as strings.
 */
package kd.eafc.common.dto.formrep;

import java.util.List;

/**
 * 档案查看链接缓存的内容：业务类型与档案 id
 */
public class DetailViewDto {

    /**
     * 业务类型：2 凭证，3 单据，99 发票
     */
    private String businessType;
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
