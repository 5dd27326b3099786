/*
 * Carries the data attached to a node of the archive lookup tree, and rebuilds it from whatever
 * form that data takes after caching. parse accepts the object itself, a JSON string, or a value
 * fastjson can serialise. Fields are mapped by their bean property names, so renaming a getter or
 * setter changes what is read back.
 */
package kd.eafc.fr.dto;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * 调阅树节点的数据：节点对应的档案或文件主键、来源（构建节点的方法）、实物状态、发票类型、标签
 */
public class VoucherTreeNodeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 档案、发票或文件分录的主键
     */
    private Object pkId;
    /**
     * 关联 id
     */
    private Object relatedId;
    /**
     * 构建节点的方法
     */
    private String source;
    private String entityStatus;
    /**
     * 发票类型 id
     */
    private String invoiceType;
    /**
     * 标签 id
     */
    private List<String> sign;

    /**
     * fastjson needs this no-argument constructor to create instances while parsing.
     */
    public VoucherTreeNodeDto() {
    }

    public VoucherTreeNodeDto(Object pkId, Object relatedId, String source) {
        this.pkId = pkId;
        this.relatedId = relatedId;
        this.source = source;
    }

    /**
     * 节点数据：本类对象原样返回；树缓存为 JSON 后读回的数据按字段转换；空或无法转换时为 null
     */
    public static VoucherTreeNodeDto parse(Object data) {
        if (data == null || data instanceof VoucherTreeNodeDto) {
            // The same instance is returned, not a copy.
            return (VoucherTreeNodeDto) data;
        }
        try {
            // Non-string data such as a JSONObject read back from a cached tree is first written
            // to JSON text, then parsed.
            return JSON.parseObject(data instanceof String ? (String) data : JSON.toJSONString(data), VoucherTreeNodeDto.class);
        } catch (JSONException e) {
            // Text that cannot be parsed into this class gives null instead of an exception.
            return null;
        }
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(Object relatedId) {
        this.relatedId = relatedId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getEntityStatus() {
        return entityStatus;
    }

    public void setEntityStatus(String entityStatus) {
        this.entityStatus = entityStatus;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public List<String> getSign() {
        return sign;
    }

    public void setSign(List<String> sign) {
        this.sign = sign;
    }
}
