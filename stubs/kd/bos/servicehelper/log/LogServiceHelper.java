// Stand-in for the platform: the application's operation log, kept in the log table t_bd_ctrllog (type "applog").
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo log : logs) {
            DB.execute(DBRoute.base, "insert into t_bd_ctrllog (fid, ftype, fentitynum, fopname, forgid, fdescription,"
                    + " fcreatetime) values (?, 'applog', ?, ?, ?, ?, current_timestamp)",
                    new Object[] {DB.genLongId("t_bd_ctrllog"), log.getBizObjID(), log.getOpName(), log.getOrgID(),
                        log.getOpDescription()});
        }
    }
}
