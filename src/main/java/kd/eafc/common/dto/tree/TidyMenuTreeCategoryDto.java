/*
 * Immutable description of one tab under a category menu node: business code, tab key, report
 * form, unique name, shared filters and whether the tab is shown.
 */
package kd.eafc.common.dto.tree;

import kd.bos.orm.query.QFilter;

/**
 * 分类菜单节点的一个 Tab 页：页签、打开的报表及其公共过滤条件
 */
public class TidyMenuTreeCategoryDto {

    private final String busNum;
    private final String tabKey;
    private final String billEntityId;
    private final String name;
    private final QFilter[] qfilter;
    private final boolean visible;

    public TidyMenuTreeCategoryDto(String busNum, String tabKey, String billEntityId, String name, QFilter[] qfilter, boolean visible) {
        this.busNum = busNum;
        this.tabKey = tabKey;
        this.billEntityId = billEntityId;
        this.name = name;
        this.qfilter = qfilter;
        this.visible = visible;
    }

    public String getBusNum() {
        return busNum;
    }

    public String getTabKey() {
        return tabKey;
    }

    /**
     * Tab 中打开的报表表单
     */
    public String getBillEntityId() {
        return billEntityId;
    }

    /**
     * Tab 的唯一名称
     */
    public String getName() {
        return name;
    }

    public QFilter[] getQfilter() {
        // Returns the stored array itself, so changing an element changes the filters that every
        // later reader sees.
        return qfilter;
    }

    public boolean isVisible() {
        return visible;
    }
}
