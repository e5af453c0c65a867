// Stand-in for the platform: counts the rows of a list query.
package kd.bos.list.query.impl;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.servicehelper.QueryServiceHelper;

public class CountQuery {
    public static int getCount(QueryBuilder builder) {
        return QueryServiceHelper.query(builder.getEntityName(), "id", builder.getFilters()).size();
    }
}
