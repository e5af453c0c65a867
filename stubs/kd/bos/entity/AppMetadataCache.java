// Stand-in for the platform: application metadata, read from the apps table t_meta_bizapp.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

    /** The app of that number (or id); throws when there is none, as callers expect. */
    public static AppInfo getAppInfo(String appNumber) {
        AppInfo info = DB.query(DBRoute.base, "select fid from t_meta_bizapp where fnumber = ? or fid = ?",
                new Object[] {appNumber, appNumber}, rs -> rs.next() ? new AppInfo(rs.getString(1)) : null);
        if (info == null) {
            throw new IllegalArgumentException("no app " + appNumber);
        }
        return info;
    }
}
