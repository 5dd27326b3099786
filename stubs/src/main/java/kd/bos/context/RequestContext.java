// Stand-in for the host platform (kd.bos): who runs the request, read from the data file's "context" part.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;

/**
 * Reads the user, organization, account, tenant and client URL from the store's context, with
 * fixed defaults where a value is missing; getLang always gives zh_CN here, while the platform's
 * request context gives the language of the request.
 */
public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    private static JSONObject c() {
        return host.Store.get().context();
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getCurrUserId() {
        Long id = c().getLong("userId");
        return id == null ? 1L : id;
    }

    public long getOrgId() {
        Long id = c().getLong("orgId");
        return id == null ? 0L : id;
    }

    public String getAccountId() {
        return c().getString("accountId");
    }

    public String getTenantId() {
        return c().getString("tenantId");
    }

    public String getTenantCode() {
        return c().getString("tenantCode");
    }

    public String getClientFullContextPath() {
        String url = c().getString("clientUrl");
        return url == null ? "http://localhost/erp/" : url;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
