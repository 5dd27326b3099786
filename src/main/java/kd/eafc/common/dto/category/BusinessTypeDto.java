/*
 * Mutable, serializable bean describing one business type, filled by BusinessTypeConfig and passed
 * around by the archive code.
 */
package kd.eafc.common.dto.category;

import java.io.Serializable;
import java.util.List;

/**
 * 业务类型（档案分类）：编码、名称、业务对象及关联
 */
public class BusinessTypeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * number is the business-type code that BusinessTypeConfig uses as its map key and that is
     * compared against codes such as DY.
     */
    private String number;
    private String name;
    /**
     * 业务对象（实体）标识
     */
    private String formId;
    /**
     * 是否关联凭证
     */
    private boolean relVoucher;
    /**
     * 关联的业务类型编码
     */
    private List<String> relationBusNums;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public boolean isRelVoucher() {
        return relVoucher;
    }

    public void setRelVoucher(boolean relVoucher) {
        this.relVoucher = relVoucher;
    }

    /**
     * Null when the type lists no related codes, because BusinessTypeConfig sets it that way for a
     * blank value.
     */
    public List<String> getRelationBusNums() {
        return relationBusNums;
    }

    public void setRelationBusNums(List<String> relationBusNums) {
        this.relationBusNums = relationBusNums;
    }
}
