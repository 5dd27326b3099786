/*
 * Builds a report page whose left menu tree comes from the category scheme and whose tab container
 * holds one embedded report per tab of the selected menu node. createMenuTree reads the sorted
 * scheme, drops nodes with hidden tabs or without permitted organizations, links children to
 * parents seen earlier, then prunes empty categories. When the form updates, updateShowForm opens
 * each tab's report once and caches its page id per busNum and tab key. The page cache carries
 * state between calls: a child page's filter values are saved under a per-busNum key on the
 * getSelectedId event and handed to report pages opened later for that busNum.
 */
package kd.eafc.fr.formplugin.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.treetab.AbstractTreeTabReportFormPlugin;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表动态表单插件，按分类树展示报表Tab页
 */
public class FrReportDyFormPlugin extends AbstractTreeTabReportFormPlugin {

    /**
     * Prefix of the parent page cache key holding a saved filter; the full key is this prefix plus
     * the menu node's busNum, written in saveCurrentChildPageFilters and read in getCachePageId.
     */
    private static final String FILTER_CACHE_PREFIX = "CATEGORY_FILTER_CACHE_";

    @Override
    public void customEvent(CustomEventArgs e) {

        // The filter is saved before the event goes on to the superclass, so the values of the
        // currently shown child page are kept.
        if ("getSelectedId".equals(e.getEventName())) { //$NON-NLS-1$
            //记录当前的的动态子页面的过滤条件
            saveCurrentChildPageFilters();
        }

        super.customEvent(e);
    }

    /**
     * 保存当前的子页面的过滤条件
     */
    private void saveCurrentChildPageFilters() {
        TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
        if (menuDto == null) {
            return;
        }
        String busNum = menuDto.getBusNum();
        // The page key uses the EafcTaFlexAp tab key, so only the child page opened under that tab
        // is read here.
        String pageKey = this.getChildPageKey(busNum, EafcTaFlexAp);
        //获取子页面
        IFormView childView = PageUtils.getChildView(getView(), pageKey);
        if (childView != null) {
            String cachedFilter = childView.getPageCache().get("filtercontainerap_cachedFilterValues");
            // A blank value leaves any earlier saved filter for this busNum in place rather than
            // clearing it.
            if (StringUtils.isNotBlank(cachedFilter)) {
                getView().getPageCache().put(FILTER_CACHE_PREFIX + busNum, cachedFilter);
            }
        }
    }

    /**
     * 打开当前菜单对应的Tab子页面，并在上次选中的Tab不存在时记录最后一个Tab
     */
    @Override
    protected void updateShowForm() {
        super.updateShowForm();

        TidyMenuTreeMenuDto currentMenuDto = getSelectMenuDto();
        List<TidyMenuTreeCategoryDto> tabs = getCurrentSelectMenuEnum();
        //未缓存的Tab子页面在此打开
        for (int i = 0; i < tabs.size(); i++) {
            TidyMenuTreeCategoryDto tab = tabs.get(i);
            // getCachePageId opens a report only when no page id is cached for this busNum and tab
            // key, so calling it for every tab on each update does not open duplicates.
            getCachePageId(tab, currentMenuDto);
        }

        String prevTabKey = getView().getPageCache().get("PREV_TAB_KEY_CACHE");
        // When no previous key is stored, anyMatch finds nothing and the last tab becomes the
        // stored key; an empty tab list leaves the cache untouched.
        if (!tabs.isEmpty() && !tabs.stream().anyMatch(item -> item.getTabKey().equals(prevTabKey))) {
            TidyMenuTreeCategoryDto lastTab = tabs.get(tabs.size() - 1);
            getView().getPageCache().put("PREV_TAB_KEY_CACHE", lastTab.getTabKey());
        }
    }

    /**
     * 初始化菜单树
     *
     * @return
     */
    protected List<TidyMenuTreeMenuDto> createMenuTree() {
        getCurrentBusinessMap();
        CategoryScheme categoryScheme = getCategorySchemeCache();
        // The collection is sorted, so the parent lookup below only finds parents that appear
        // before their children.
        DynamicObjectCollection categoryCollection = categoryScheme.getSortDynamicObjectCollection();
        List<TidyMenuTreeMenuDto> menuDtoList = new ArrayList<>();
        List<TidyMenuTreeMenuDto> tempList = new ArrayList<>();

        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{TidyMenuTreeCategoryHelper.FR_REPORT_DY_FORM});
        for (int i = 0; i < categoryCollection.size(); i++) {
            DynamicObject categoryObj = categoryCollection.get(i);
            String pid = categoryObj.getString("pid");
            Long.valueOf(categoryObj.getLong("eafc_category.id"));
            String categoryType = categoryObj.getString("eafc_category_type");
            String categoryCode = categoryObj.getString("eafc_category_code");
            String id = categoryObj.getString("id");
            categoryObj.getString("eafc_aggregation_level");
            categoryObj.getString("eafc_is_manager");
            String title = null;
            TidyMenuTreeMenuDto treeMenuDto = new TidyMenuTreeMenuDto(id, categoryCode);
            treeMenuDto.setBusType(categoryType);
            // A blank category description falls back to the category name as the node title.
            if (StringUtil.isBlank(categoryObj.getString("eafc_category_description"))) {
                title = categoryObj.getString("eafc_category.name");
            } else {
                title = categoryObj.getString("eafc_category_description");
            }
            treeMenuDto.setTitle(title);
            treeMenuDto.setBusNum(categoryObj.getString("eafc_category.number"));
            treeMenuDto.setBusId(categoryObj.getLong("eafc_category.id"));
            ManagementStandard managementStandard = categoryScheme.getManagementStandard(treeMenuDto.getBusId());
            // Nodes whose busId has no management standard skip both checks below and are always
            // added.
            if (managementStandard != null) {
                List<TidyMenuTreeCategoryDto> tabs = helper.getFrReportDyFormEnumByBusNum(treeMenuDto.getBusNum());
                // 有不可见的Tab则不显示该节点
                if (!tabs.stream().allMatch(item -> item.isVisible())) {
                    continue;
                }
                // 没有查看权限的组织则不显示该业务类型节点
                if ("eafc_business_type".equals(treeMenuDto.getBusType()) && !tabs.isEmpty()) {
                    // Only the first tab's bill entity is checked, with the permission item passed
                    // as the last argument.
                    Map<String, List<Long>> collectPermMap = PageUtils.getPermOrgIdByFormIds("efr", new String[]{tabs.get(0).getBillEntityId()}, "47150e89000000ac");
                    if (collectPermMap.get(tabs.get(0).getBillEntityId()).isEmpty()) {
                        continue;
                    }
                }
            }
            // Skipped nodes never reach tempList, so any child naming them as pid finds no parent
            // and is left out of the tree.
            tempList.add(treeMenuDto);
            // A blank pid or "0" marks a root node; any other pid attaches the node to the first
            // earlier node with that id, and a node whose parent is missing is dropped.
            if (StringUtils.isNotBlank(pid) && !"0".equals(pid)) {
                //挂到已加入的父节点下
                tempList.stream().filter(item -> item.getId().equals(pid))
                        .findFirst().ifPresent(item -> {
                            item.addChild(treeMenuDto);
                        });
            } else {
                menuDtoList.add(treeMenuDto);
            }
        }
        // The tree is fully linked before these passes run; pruning comes last so it sees the
        // final child lists.
        dealMenuDtoList(helper, menuDtoList, null, 0);
        removeIfNoChildren(menuDtoList, 0);
        return menuDtoList;
    }

    /**
     * 如果分类节点下什么都没有，则删除该节点
     *
     * @param menuDtoList
     * @param depth
     */
    private void removeIfNoChildren(List<TidyMenuTreeMenuDto> menuDtoList, int depth) {
        // Only roots (depth 0) and their direct children (depth 1) are pruned; deeper empty
        // categories stay.
        if (depth > 1) {
            return;
        }
        Iterator<TidyMenuTreeMenuDto> iterator = menuDtoList.iterator();
        while (iterator.hasNext()) {
            TidyMenuTreeMenuDto treeMenuDto = iterator.next();
            // A category is checked before its children are pruned, so a root whose only children
            // are empty categories keeps an empty child list and is still shown.
            if ("eafc_category".equals(treeMenuDto.getBusType()) && CollectionUtils.isEmpty(treeMenuDto.getChildren())) {
                iterator.remove();
                continue;
            }
            List<TidyMenuTreeMenuDto> children = treeMenuDto.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                removeIfNoChildren(children, depth + 1);
            }
        }
    }

    /**
     * 递归处理菜单列表，为业务类型节点组装权限过滤条件
     *
     * @param helper
     * @param menuDtoList
     * @param depth        递归的深度
     */
    protected void dealMenuDtoList(TidyMenuTreeCategoryHelper helper, List<TidyMenuTreeMenuDto> menuDtoList,
                                   TidyMenuTreeMenuDto parent, int depth) {
        // Recursion stops below depth 5, so nodes deeper than six levels are not visited.
        if (depth > 5) {
            return;
        }

        for (int i = 0; i < menuDtoList.size(); i++) {
            TidyMenuTreeMenuDto treeMenuDto = menuDtoList.get(i);
            String busNum = treeMenuDto.getBusNum();
            String busType = treeMenuDto.getBusType();

            if ("eafc_business_type".equals(busType)) {
                // The tab is looked up under the EafcTaFlexAp key for the node's busNum.
                TidyMenuTreeCategoryDto tab = helper.getFrReportDyFormEnumByTabKeyBusNum(EafcTaFlexAp, busNum);
                String entityId = EafcCollectConstant.getEntityMapByBusNum(tab.getBusNum());
                HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds(getView().getFormShowParameter().getAppId(), entityId, "47150e89000000ac");
                List<Long> hasPermOrgIds = permOrgResult.getHasPermOrgs();
                MetadataUtil.getFormEntityType(tab.getBillEntityId());
                QFilter[] commonFilter = tab.getQfilter();
                QFilter[] filters = null;
                // With permitted organizations, the tab's own filters get an extra eafc_arcorg
                // in-list filter appended; with none, the tab filters are used as they are.
                if (hasPermOrgIds != null && !hasPermOrgIds.isEmpty()) {
                    QFilter permFilter = new QFilter("eafc_arcorg", "in", hasPermOrgIds);
                    filters = (QFilter[]) ArrayUtils.addAll(commonFilter, new QFilter[]{permFilter});
                } else {
                    filters = commonFilter;
                }
            }
            List<TidyMenuTreeMenuDto> children = treeMenuDto.getChildren();
            if (children != null && !children.isEmpty()) {
                this.dealMenuDtoList(helper, children, treeMenuDto, depth + 1);
            }
        }
    }

    public void tabSelected(TabSelectEvent evt) {
        super.tabSelected(evt);
    }

    /**
     * Returns the tabs of the selected node, or a new empty list when nothing is selected or no
     * business type has the node's busNum as number.
     */
    public List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum() {
        TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
        if (menuDto == null) {
            return new ArrayList<>();
        }
        String busNum = menuDto.getBusNum();
        // At most 10 primary keys are fetched, and only the first is used below.
        List<Object> busIds = QueryServiceHelper.queryPrimaryKeys("eafc_business_type",
                new QFilter("number", "=", busNum).toArray(), null, 10);
        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{TidyMenuTreeCategoryHelper.FR_REPORT_DY_FORM});
        CategoryScheme categoryScheme = cateHelper.defaultScheme();
        if (busIds != null && !busIds.isEmpty()) {
            // The cast assumes the business type primary key is a Long. A business type outside
            // the scheme has no management standard.
            ManagementStandard manaStand = categoryScheme.getManagementStandard((Long) busIds.get(0));
            if (manaStand != null) {
                manaStand.getAggregLevel();
            }
            return helper.getFrReportDyFormEnumByBusNum(busNum);
        }
        return new ArrayList<>();
    }

    /**
     * 只使用一个Tab容器
     *
     * @return
     */
    protected List<Container> getCurrentTabsByMenu() {
        // Every menu node shares the single EafcTaFlexAp container.
        return Collections.singletonList(this.getControl(EafcTaFlexAp));
    }

    /**
     * Opens the report for one tab as an embedded page when none is cached and returns the id
     * found in the cache before opening, which is blank whenever a new page was opened.
     */
    public String getCachePageId(TidyMenuTreeCategoryDto tab, TidyMenuTreeMenuDto currentMenuDto) {
        String busNum = tab.getBusNum();
        String tabKey = tab.getTabKey();

        // The key combines busNum and tab key, so the same tab under different menu nodes gets
        // separate child pages.
        String pageKey = getChildPageKey(busNum, tab.getTabKey());
        String pageId = PageUtils.getChildPageIdCacheIfExist(getView(), pageKey);
        currentMenuDto.getTitle();
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{TidyMenuTreeCategoryHelper.FR_REPORT_DY_FORM});
        if (StringUtils.isBlank(pageId)) {
            ReportShowParameter lsp = new ReportShowParameter();
            // Closing the child page calls back to this plugin with the action id
            // Tab_Call_Back_KEY.
            lsp.setCloseCallBack(new CloseCallBack(this, "Tab_Call_Back_KEY"));
            StyleCss css = new StyleCss();
            // The negative left and right margins widen the embedded report by 10px on each side
            // inside its container.
            css.setMarginLeft("-10px");
            css.setMarginRight("-10px");
            lsp.getOpenStyle().setInlineStyleCss(css);
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            TidyMenuTreeCategoryDto matchedTab = helper.getFrReportDyFormEnumByTabKeyBusNum(tabKey, busNum);
            String billEntityId = matchedTab.getBillEntityId();
            lsp.setFormId(billEntityId);
            lsp.setShowTitle(false);
            //把类型传进去
            Map<String, Object> params = new HashMap<>();
            params.put("FILTER_UNIQUE_ID_CACHE", tab.getName());
            params.put("CUS_TYPE", BillTypeEnum.VoucherTidyDyForm.getName());
            params.put("CUS_TYPE_1", "fpy_fr_report_dy_form");
            //获取当前选中的表头缓存到子页面
            String cachedFilter = getView().getPageCache().get(FILTER_CACHE_PREFIX + busNum);
            if (StringUtils.isNotBlank(cachedFilter)) {
                // 将用户的选择放到缓存过滤当中
                params.put("filter", cachedFilter);
            }
            lsp.setCustomParams(params);
            // The report is shown inside the tab whose key matches this tab.
            lsp.getOpenStyle().setTargetKey(tabKey);
            getView().showForm(lsp);
            // The new page id is cached under the page key before returning, so the next
            // updateShowForm finds it and does not open the report again.
            PageUtils.putChildPageIdCache(getView(), lsp.getPageId(), pageKey);
        }
        return pageId;
    }

    /**
     * Returns the localized title for a tab key, or an empty string for any other key; TAB_PAGEAP3
     * and TAB_PAGEAP5 share one resource entry and so get the same text.
     */
    protected String getTabNameByKey(String tabKey) {
        String tabName = "";
        if (TAB_PAGEAP1.equals(tabKey)) {
            tabName = ResManager.loadKDString("预处理(%s)", "FrReportDyFormPlugin_0", "eafc-fr", new Object[0]);
        } else if (TAB_PAGEAP2.equals(tabKey)) {
            tabName = ResManager.loadKDString("预归档(%s)", "FrReportDyFormPlugin_1", "eafc-fr", new Object[0]);
        } else if (TAB_PAGEAP3.equals(tabKey)) {
            tabName = ResManager.loadKDString("已归档(%s)", "FrReportDyFormPlugin_2", "eafc-fr", new Object[0]);
        } else if (TAB_PAGEAP4.equals(tabKey)) {
            tabName = ResManager.loadKDString("待归档(%s)", "FrReportDyFormPlugin_3", "eafc-fr", new Object[0]);
        } else if (TAB_PAGEAP5.equals(tabKey)) {
            tabName = ResManager.loadKDString("已归档(%s)", "FrReportDyFormPlugin_2", "eafc-fr", new Object[0]);
        }
        return tabName;
    }
}
