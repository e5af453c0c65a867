// Stand-in for the platform: the default list data provider: the rows of its query, read from the store, and their count.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider implements IListDataProvider {
    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();

    @Override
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
                queryBuilder.getSelectFields(), queryBuilder.getFilters(), queryBuilder.getOrderBy());
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && (limit < 0 || rows.size() < limit); i++) {
            rows.add(all.get(i));
        }
        queryResult.setCollection(rows);
        queryResult.setDataCount(all.size());
        return rows;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    @Override
    public int getRealCount() {
        return CountQuery.getCount(queryBuilder);
    }

    @Override
    public int getMaxCount() {
        return getRealCount();
    }
}
