// Stand-in for the platform: business apps and clouds, read from the apps table t_meta_bizapp.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {

    public static List<String> getAppsIdByCloudId(String cloudId) {
        return DB.query(DBRoute.base, "select fid from t_meta_bizapp where fbizcloudid = ? order by fnumber",
                new Object[] {cloudId}, rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return DB.query(DBRoute.base, "select fid from t_meta_bizapp where fnumber = ?", new Object[] {appNumber},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
