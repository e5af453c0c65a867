// Stand-in for the platform: the query of a list: entity, fields, filters and order.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private String entityName;
    private String selectFields;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;
    private boolean exceedMaxCount;

    public QueryBuilder() {
    }

    public QueryBuilder(String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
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
