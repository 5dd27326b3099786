/*
 * Node of the category menu tree, fixed by its scheme row id and category code. Business fields
 * are set afterwards and children are appended in order.
 */
package kd.eafc.common.dto.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类菜单树的节点：分类（eafc_category）或业务类型（eafc_business_type）
 */
public class TidyMenuTreeMenuDto {

    /**
     * 分类方案分录行 id
     */
    private final String id;
    /**
     * 分类编码
     */
    private final String code;
    private String busType;
    private String title;
    private String busNum;
    private Long busId;
    private List<TidyMenuTreeMenuDto> children;

    public TidyMenuTreeMenuDto(String id, String code) {
        this.id = id;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBusNum() {
        return busNum;
    }

    public void setBusNum(String busNum) {
        this.busNum = busNum;
    }

    public Long getBusId() {
        return busId;
    }

    public void setBusId(Long busId) {
        this.busId = busId;
    }

    /**
     * 子节点，没有时为 null
     */
    public List<TidyMenuTreeMenuDto> getChildren() {
        return children;
    }

    public void addChild(TidyMenuTreeMenuDto child) {
        // The list is created on the first add, so a leaf reports null, not an empty list. Code
        // that walks the tree must check for null.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
