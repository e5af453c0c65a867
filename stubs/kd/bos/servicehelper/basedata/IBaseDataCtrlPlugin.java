// Stand-in for the platform: an entity's base-data control plug-in (named by the metadata key `ctrlPlugin`).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {

    default QFilter getExtendOrgQFilter() {
        return null;
    }

    /** Pairs {data id, org id, message} that may not be unassigned. */
    default List<Object[]> unAssignCheckWitchDetail(List<Long[]> dataOrgPairs) {
        return new ArrayList<>();
    }

    /** Pairs {data id, org id} that may not be unassigned. */
    default List<Long[]> unAssignCheck(List<Long[]> dataOrgPairs) {
        return new ArrayList<>();
    }

    default Map<Long, String> checkBeforeAddSubData(String entity, List<Long> parentIds) {
        return new HashMap<>();
    }

    default Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject targetOrg) {
        return new HashMap<>();
    }

    default void afterPermChangeCheck(List<Long> ids) {
    }
}
