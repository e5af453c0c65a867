// Stand-in for the platform: the permission service (data rules).
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    /** The data rule of the user on the entity's permission item, or null when no rule is set. */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItemId, List<Long> orgIds);
}
