// Stand-in for the platform: the default data provider of a list: it runs the list's query.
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

    public ListDataProvider() {
    }

    /** The rows from start on, at most limit of them (limit below 1: all). */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(queryBuilder.getEntityName(),
                queryBuilder.getSelectFields(), queryBuilder.getFilters(), queryBuilder.getOrderBy());
        int end = limit < 1 ? all.size() : Math.min(all.size(), start + limit);
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.min(start, end); i < end; i++) {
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
    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    @Override
    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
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
