// Stand-in for the platform: data locks of base-data operations, held in the table t_bd_datamutex.
package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.operation.validate.DataMutexResult;

/** A row (fentitynum, fdataid, fopkey, fuserid) holds a record's lock; a lock held by another user or operation fails. */
public class BaseDataMutexUtils {

    /** Locks the records for the operation; the answer lists the records that were locked elsewhere. */
    public static List<DataMutexResult> batchRequireAndReturnFailMutex(String entity, Set<Long> ids, String opKey) {
        long userId = RequestContext.get().getCurrUserId();
        List<DataMutexResult> failed = new ArrayList<>();
        for (Long id : ids) {
            String holder = DB.query(DBRoute.base, "select fopkey, fuserid from t_bd_datamutex where fentitynum = ? and fdataid = ?",
                    new Object[] {entity, id}, rs -> rs.next() ? rs.getString(1) + "/" + rs.getLong(2) : null);
            if (holder == null) {
                DB.execute(DBRoute.base, "insert into t_bd_datamutex (fentitynum, fdataid, fopkey, fuserid) values (?, ?, ?, ?)",
                        new Object[] {entity, id, opKey, userId});
            } else if (!holder.equals(opKey + "/" + userId)) {
                failed.add(new DataMutexResult(String.valueOf(id),
                        String.format("数据正被其他用户的“%s”操作锁定。", holder.substring(0, holder.indexOf('/')))));
            }
        }
        return failed;
    }

    public static void batchRelease(String entity, String opKey, Collection<Long> ids) {
        for (Long id : ids) {
            DB.execute(DBRoute.base, "delete from t_bd_datamutex where fentitynum = ? and fdataid = ? and fopkey = ?",
                    new Object[] {entity, id, opKey});
        }
    }
}
