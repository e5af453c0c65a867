// Stand-in for the platform: the default list data provider: the rows of its query, read from the store.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider implements IListDataProvider {
    private QueryBuilder queryBuilder;

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    @Override
    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The rows of the query from start; all of them when limit is negative. */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(queryBuilder.getEntityName(),
                queryBuilder.getSelectFields(), queryBuilder.getFilters());
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && (limit < 0 || rows.size() < limit); i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
