// Stand-in for the platform: personalisation facts of base data (who holds lower-level or personalised records).
package kd.bos.bd.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bd.engine.BaseDataUseRange;
import kd.bos.bd.engine.BaseDataUseRange.Rec;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseDataCustomService {

    private final String entity;

    public BaseDataCustomService(String entity) {
        this.entity = entity;
    }

    /** Org id to org name of the orgs other than the use org that created child records or personalised copies of the record. */
    public Map<Long, String> getCustomOrgInfo(DynamicObject data, Long useOrgId) {
        Map<Long, String> orgs = new LinkedHashMap<>();
        if (data == null) {
            return orgs;
        }
        long id = (Long) data.getPkValue();
        long master = AbstractBaseDataService.getLongPropertyFromDynamicObject(data,
                BaseDataUseRange.meta(entity).getString("masterId"));
        for (Rec rec : BaseDataUseRange.records(entity, null).values()) {
            boolean child = rec.parentId == id;
            boolean copy = rec.id != id && rec.masterId == (master == 0L ? id : master) && rec.masterId != rec.id;
            if ((child || copy) && rec.createOrg != 0L && !Long.valueOf(rec.createOrg).equals(useOrgId)) {
                orgs.put(rec.createOrg, DB.query(DBRoute.base, "select fname from t_org_org where fid = ?",
                        new Object[] {rec.createOrg}, rs -> rs.next() ? rs.getString(1) : null));
            }
        }
        return orgs;
    }
}
