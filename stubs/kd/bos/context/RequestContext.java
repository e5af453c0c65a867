// Stand-in for the platform: the request context; the login user and org come from the plain settings table.
package kd.bos.context;

import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    /**
     * One instance for all threads here; the platform keeps one per thread.
     */
    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    /** The value of a plain setting (table t_stub_setting), or null. */
    public static String getSetting(String key) {
        return DB.query(DBRoute.base, "select fvalue from t_stub_setting where fkey = ?", new Object[] {key},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public long getCurrUserId() {
        String userId = getSetting("userid");
        return userId == null ? 0L : Long.parseLong(userId.trim());
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        String orgId = getSetting("orgid");
        return orgId == null ? 0L : Long.parseLong(orgId.trim());
    }

    public String getClient() {
        String client = getSetting("client");
        return client == null ? "web" : client;
    }

    /**
     * Fixed here, as are the next four; the platform gives the session's values.
     */
    public String getAccountId() {
        return "0";
    }

    public String getTenantId() {
        return "0";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public Locale getLocale() {
        return Locale.SIMPLIFIED_CHINESE;
    }

    public enum Lang {
        zh_CN
    }
}
