// Stand-in for the platform: new-model use relations; a record's use bit is its `bitindex`.
package kd.bos.bd.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataUseRelQueryEngine {

    /** The use bits of the records the orgs use. */
    public static Set<Integer> getAllUseBitByOrgIds(Set<Long> orgIds, String entity) {
        Set<Integer> bits = new LinkedHashSet<>();
        Set<Long> ids = BaseDataUseRange.usableIds(entity, orgIds, false);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,bitindex",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(ids))})) {
            bits.add(row.getInt("bitindex"));
        }
        return bits;
    }
}
