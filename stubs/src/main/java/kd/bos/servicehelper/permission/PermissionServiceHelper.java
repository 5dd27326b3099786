// Stand-in for the host platform (kd.bos): permissions, answered from the data file's context "permissions" list
// ({"user", "app", "entity", "item", "orgs"}); nothing is granted that the list does not grant.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static JSONArray grants() {
        JSONArray a = host.Store.get().context().getJSONArray("permissions");
        return a == null ? new JSONArray() : a;
    }

    /** Every organisation the user holds any permission on. */
    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return orgs(userId, null, null, null);
    }

    /** The organisations on which the user holds the permission item for the entity of the app. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        return orgs(userId, appId, entity, permItemId);
    }

    private static HasPermOrgResult orgs(Long userId, String appId, String entity, String permItemId) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (Object o : grants()) {
            JSONObject g = (JSONObject) o;
            if (userId != null && g.getLong("user") != null && !userId.equals(g.getLong("user"))) {
                continue;
            }
            if (!matches(g, "app", appId) || !matches(g, "entity", entity) || !matches(g, "item", permItemId)) {
                continue;
            }
            for (Object org : g.getJSONArray("orgs")) {
                orgs.add(((Number) org).longValue());
            }
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    private static boolean matches(JSONObject grant, String key, String wanted) {
        return wanted == null || !grant.containsKey(key) || wanted.equals(grant.getString(key));
    }
}
