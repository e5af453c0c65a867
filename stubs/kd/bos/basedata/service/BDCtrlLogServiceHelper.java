// Stand-in for the platform: saves base-data control logs to the table t_bd_ctrllog.
package kd.bos.basedata.service;

import java.util.List;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BDCtrlLogServiceHelper {

    public static void saveLogBatch(List<BaseDataCtrlLog> logs) {
        for (BaseDataCtrlLog log : logs) {
            DB.execute(DBRoute.base, "insert into t_bd_ctrllog (fid, ftype, fentitynum, fopname, forgid, fdescription,"
                    + " fcreatetime) values (?, ?, ?, ?, ?, ?, current_timestamp)",
                    new Object[] {DB.genLongId("t_bd_ctrllog"), log.getType(), log.getEntity(), log.getOpName(),
                        log.getOrgId(), log.getDescription()});
        }
    }
}
