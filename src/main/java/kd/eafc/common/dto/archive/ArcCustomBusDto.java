/*
 * Archive reference for a custom business type, whose entity and business-type code both come from
 * the caller.
 */
package kd.eafc.common.dto.archive;

/**
 * 自定义业务档案：所属业务类型编码及其业务对象
 */
public class ArcCustomBusDto extends ArcBaseDto {

    private static final long serialVersionUID = 1L;

    private final String businessType;

    public ArcCustomBusDto(Long id, String businessType, String entityName) {
        super(id, entityName);
        this.businessType = businessType;
    }

    /**
     * 业务类型编码
     */
    public String getBusinessType() {
        return businessType;
    }
}
