// Stand-in for the platform: the query of a list (entity, selected fields, filters, order).
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final String entityName;
    private final String selectFields;
    private QFilter[] filters;
    private String orderBy;
    private boolean exceedMaxCount;

    public QueryBuilder(String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isExceedMaxCount() {
        return exceedMaxCount;
    }

    public void setExceedMaxCount(boolean exceedMaxCount) {
        this.exceedMaxCount = exceedMaxCount;
    }

    public DynamicObjectType getReturnEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
