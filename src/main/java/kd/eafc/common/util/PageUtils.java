/*
 * Helpers for form plugins that cover three things: the organizations where the current user holds
 * a permission item, a record of child page ids kept in the parent page's cache, and the
 * organization a page is filtered on. The permission lookups read the user from the request
 * context, so they must run inside a request. A child page is recorded with putChildPageIdCache
 * and found later through getChildPageIdCacheIfExist or getChildView. Both of these check that the
 * parent can still resolve the stored id.
 */
package kd.eafc.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 页面与权限工具
 */
public class PageUtils {

    /**
     * 当前用户在应用下各表单上拥有该权限项的组织，键为表单（实体）标识，每个表单都有列表（无权限时为空）
     */
    public static Map<String, List<Long>> getPermOrgIdByFormIds(String appId, String[] formIds, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        // The map is sized to the number of form ids. A repeated form id overwrites its earlier
        // entry with the same query result.
        Map<String, List<Long>> permOrgMap = new HashMap<>(formIds.length);
        for (String formId : formIds) {
            permOrgMap.put(formId, PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItemId).getHasPermOrgs());
        }
        return permOrgMap;
    }

    /**
     * 当前用户在应用下该实体上拥有该权限项的组织
     */
    public static HasEafcPermOrgResult hasPermOrgIds(String appId, String entityId, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        return new HasEafcPermOrgResult(PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId).getHasPermOrgs());
    }

    /**
     * 父页面缓存中子页面的页面 id 所用的键
     */
    private static String childPageCacheKey(String pageKey) {
        // Prefixing the page key keeps these entries apart from other values in the same page
        // cache.
        return "CHILD_PAGE_ID_" + pageKey;
    }

    /**
     * 记录父页面打开的子页面
     */
    public static void putChildPageIdCache(IFormView parent, String pageId, String pageKey) {
        parent.getPageCache().put(childPageCacheKey(pageKey), pageId);
    }

    /**
     * 子页面仍打开时返回其页面 id，否则为 null
     */
    public static String getChildPageIdCacheIfExist(IFormView parent, String pageKey) {
        String pageId = parent.getPageCache().get(childPageCacheKey(pageKey));
        // A cached id can outlive the page it names, so the id is returned only while the parent
        // can still resolve that view.
        if (StringUtils.isBlank(pageId) || parent.getView(pageId) == null) {
            return null;
        }
        return pageId;
    }

    /**
     * 仍打开的子页面，否则为 null
     */
    public static IFormView getChildView(IFormView parent, String pageKey) {
        String pageId = getChildPageIdCacheIfExist(parent, pageKey);
        return pageId == null ? null : parent.getView(pageId);
    }

    /**
     * 按当前过滤条件重新加载列表
     */
    public static void refreshList(IListView listView) {
        listView.refresh();
    }

    /**
     * 页面当前的组织：页面字段 eafc_org 的值，未选时为当前组织
     */
    public static Long getViewFilterOrgId(IFormView view) {
        Object org = view.getModel().getValue("eafc_org");
        if (org instanceof DynamicObject) {
            org = ((DynamicObject) org).getPkValue();
        }
        // An empty selection falls back to the request's organization. Otherwise the primary key
        // text is parsed, so a key of 100 gives 100L, and non-numeric text throws
        // NumberFormatException.
        return org == null || "".equals(org.toString()) ? RequestContext.get().getOrgId() : Long.valueOf(org.toString());
    }
}
