// Stand-in for the platform: org helper; an org function maps to the boolean property of bos_org that marks it (table t_org_func).
package kd.bos.servicehelper.org;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgServiceHelper {

    /** The bos_org property that marks orgs of this function (number), or null when the function is unknown. */
    public static String getOrgBizPro(String orgFunc) {
        return DB.query(DBRoute.base, "select fbizprop from t_org_func where fnumber = ?", new Object[] {orgFunc},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
