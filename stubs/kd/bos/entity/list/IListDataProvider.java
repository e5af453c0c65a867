// Stand-in for the platform: what gives a list its rows and counts.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IListDataProvider {
    DynamicObjectCollection getData(int start, int limit);

    void setQueryBuilder(QueryBuilder queryBuilder);

    QueryBuilder getQueryBuilder();

    int getRealCount();

    int getMaxCount();
}
