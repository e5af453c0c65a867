// Stand-in for the platform: what gives a list control its rows and counts.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IListDataProvider {
    DynamicObjectCollection getData(int start, int limit);

    int getRealCount();

    int getMaxCount();

    QueryBuilder getQueryBuilder();

    void setQueryBuilder(QueryBuilder queryBuilder);
}
