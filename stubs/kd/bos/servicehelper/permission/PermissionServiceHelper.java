// Stand-in for the platform: function permissions, answered from the grants table t_perm_grant and the data rules of t_perm_datarule.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * A grant row (fuserid, forgid, fappid, fentitynum, fpermitemid) gives the user the permission item
 * on the entity in the org. forgid 0 means every org; a null app, entity or item matches any. The
 * app is matched by id or by number (t_meta_bizapp), since callers pass either.
 */
public class PermissionServiceHelper {

    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entity,
            String permItemId) {
        // This stub ignores dimType and reads every grant as an org grant, whereas the platform's
        // check is scoped to the dimension type passed in.
        List<Long> orgs = grantedOrgs(userId, appId, entity, permItemId);
        return orgs.contains(0L) || orgs.contains(orgId) ? 1 : 0;
    }

    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItemId) {
        return checkPermission(userId == null ? 0L : userId, "DIM_ORG", orgId == null ? 0L : orgId, appId, entity,
                permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        List<Long> orgs = grantedOrgs(userId, appId, entity, permItemId);
        if (orgs.contains(0L)) {
            List<Long> all = DB.query(DBRoute.base, "select fid from t_org_org where fenable = '1' order by fid", rs -> {
                List<Long> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getLong(1));
                }
                return list;
            });
            return new HasPermOrgResult(true, all);
        }
        return new HasPermOrgResult(false, orgs);
    }

    private static List<Long> grantedOrgs(long userId, String appId, String entity, String permItemId) {
        List<Object> params = new ArrayList<>();
        String sql = "select distinct forgid from t_perm_grant where fuserid = ?"
                + match(params, userId, appId, entity, permItemId);
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }

    static String match(List<Object> params, long userId, String appId, String entity, String permItemId) {
        params.add(userId);
        StringBuilder sql = new StringBuilder();
        if (entity != null) {
            sql.append(" and (fentitynum is null or lower(fentitynum) = lower(?))");
            params.add(entity);
        }
        if (permItemId != null) {
            sql.append(" and (fpermitemid is null or fpermitemid = ?)");
            params.add(permItemId);
        }
        if (appId != null) {
            Set<String> apps = new LinkedHashSet<>();
            apps.add(appId);
            DB.query(DBRoute.base, "select fid, fnumber from t_meta_bizapp where fid = ? or fnumber = ?",
                    new Object[] {appId, appId}, rs -> {
                        while (rs.next()) {
                            apps.add(rs.getString(1));
                            apps.add(rs.getString(2));
                        }
                        return null;
                    });
            sql.append(" and (fappid is null");
            for (String app : apps) {
                sql.append(" or fappid = ?");
                params.add(app);
            }
            sql.append(')');
        }
        return sql.toString();
    }
}
