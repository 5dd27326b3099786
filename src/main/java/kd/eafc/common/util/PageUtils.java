package kd.eafc.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 页面与权限工具
 */
public class PageUtils {

    /**
     * 当前用户在应用下各表单上拥有该权限项的组织，键为表单（实体）标识，每个表单都有列表（无权限时为空）
     */
    public static Map<String, List<Long>> getPermOrgIdByFormIds(String appId, String[] formIds, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        Map<String, List<Long>> permOrgMap = new HashMap<>(formIds.length);
        for (String formId : formIds) {
            permOrgMap.put(formId, PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItemId).getHasPermOrgs());
        }
        return permOrgMap;
    }
}
