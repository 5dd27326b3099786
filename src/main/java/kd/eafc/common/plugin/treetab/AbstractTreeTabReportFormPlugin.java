/*
 * Shows a category menu tree in a custom control beside tab containers that appear only once a
 * tree node is selected. After data binding, the tree from createMenuTree is pushed to the control
 * as {"menus": ...}, and updateShowForm sets the first visibility. When the control raises
 * getSelectedId, the node id goes into the page cache and visibility is recomputed.
 * getSelectMenuDto turns the cached id back into a node by searching a newly built tree, so
 * createMenuTree must return the same ids on every call. Subclasses supply the tree and the tab
 * containers.
 */
package kd.eafc.common.plugin.treetab;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 左侧分类菜单树、右侧 Tab 页的动态表单插件基类。
 * 菜单树交给自定义控件 eafc_menutreeap 展示，选中节点时控件发出 getSelectedId 事件（参数为节点 id），随后打开该节点的 Tab 子页面
 */
public abstract class AbstractTreeTabReportFormPlugin extends AbstractFormPlugin {

    /**
     * 展示菜单树的自定义控件
     */
    protected static final String MENU_TREE_AP = "eafc_menutreeap";
    /**
     * Tab 子页面的容器
     */
    protected static final String EafcTaFlexAp = TidyMenuTreeCategoryHelper.FR_REPORT_DY_FORM_TAB_KEY;
    protected static final String TAB_PAGEAP1 = "eafc_tabpageap1";
    protected static final String TAB_PAGEAP2 = "eafc_tabpageap2";
    protected static final String TAB_PAGEAP3 = "eafc_tabpageap3";
    protected static final String TAB_PAGEAP4 = "eafc_tabpageap4";
    protected static final String TAB_PAGEAP5 = "eafc_tabpageap5";
    /**
     * 当前选中的菜单节点 id
     */
    private static final String SELECT_MENU_CACHE = "SELECT_MENU_ID_CACHE";

    /**
     * 菜单树
     */
    protected abstract List<TidyMenuTreeMenuDto> createMenuTree();

    /**
     * 当前菜单的 Tab 容器
     */
    protected abstract List<Container> getCurrentTabsByMenu();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        JSONObject data = new JSONObject();
        data.put("menus", this.createMenuTree());
        CustomControl menuTree = this.getControl(MENU_TREE_AP);
        menuTree.setData(data);
        // Runs after the tree is set, so it uses whatever selection is already cached; on a first
        // load the cache is empty and every container is hidden.
        this.updateShowForm();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("getSelectedId".equals(e.getEventName())) {
            // The raw event argument is stored as the node id and replaces any earlier selection.
            this.getPageCache().put(SELECT_MENU_CACHE, e.getEventArgs());
            this.updateShowForm();
        }
    }

    /**
     * 选中菜单后刷新页面：有选中节点时显示 Tab 容器
     */
    protected void updateShowForm() {
        boolean selected = this.getSelectMenuDto() != null;
        for (Container tab : this.getCurrentTabsByMenu()) {
            // Every container gets the same flag: all are shown or all are hidden together.
            this.getView().setVisible(selected, tab.getKey());
        }
    }

    public void tabSelected(TabSelectEvent evt) {
        // Keeps the last selected tab key under its own cache key, separate from the menu
        // selection.
        this.getPageCache().put("PREV_TAB_KEY_CACHE", evt.getTabKey());
    }

    /**
     * 当前选中的菜单节点，未选中或节点已不在树中时为 null
     */
    protected TidyMenuTreeMenuDto getSelectMenuDto() {
        String id = this.getPageCache().get(SELECT_MENU_CACHE);
        // A blank id returns null without building the tree; otherwise the tree is rebuilt and
        // searched, so an id no longer in the tree also gives null.
        return StringUtils.isBlank(id) ? null : find(this.createMenuTree(), id);
    }

    private static TidyMenuTreeMenuDto find(List<TidyMenuTreeMenuDto> menus, String id) {
        if (menus == null) {
            return null;
        }
        for (TidyMenuTreeMenuDto menu : menus) {
            // Depth-first, checking a node before its children; if ids repeat, the first match in
            // that order wins, and null child lists end the branch through the check above.
            TidyMenuTreeMenuDto found = id.equals(menu.getId()) ? menu : find(menu.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 子页面的标识：业务类型与 Tab 各一个子页面
     */
    protected String getChildPageKey(String busNum, String tabKey) {
        // For example, busNum "B01" and tab "eafc_tabpageap1" give "B01_eafc_tabpageap1".
        return busNum + "_" + tabKey;
    }

    /**
     * 默认分类方案
     */
    protected CategoryScheme getCategorySchemeCache() {
        // A new helper with both arguments null is built on every call, so nothing is kept between
        // calls.
        return new CategoryManagerHelper(null, null).defaultScheme();
    }

    /**
     * 业务类型，按编码
     */
    protected Map<String, DynamicObject> getCurrentBusinessMap() {
        Map<String, DynamicObject> businessMap = new LinkedHashMap<>();
        // A null filter loads every business type; the LinkedHashMap keeps query order, and a
        // repeated number keeps only the later row.
        for (DynamicObject businessType : QueryServiceHelper.query("eafc_business_type", "id,number,name", null)) {
            businessMap.put(businessType.getString("number"), businessType);
        }
        return businessMap;
    }
}
