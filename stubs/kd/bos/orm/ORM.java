// Stand-in for the platform: the ORM facade over the one store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return OrmEngine.query(entity, fields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return OrmEngine.query(entity, fields, filters, orderBy, -1);
    }

    /** Full records, with all their entries, that pass the filters (a filter may reach into an entry). */
    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        MainEntityType type = getDataEntityType(entity);
        // This stub loads every record of the entity and keeps those that pass the filters in
        // Java, whereas the platform's ORM turns the filters into a SQL query.
        return new DynamicObjectCollection(type, null, OrmEngine.load(type, filters, null));
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmEngine.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !OrmEngine.query(entity, "id", filters, null, 1).isEmpty();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        // Here the data set is built in memory from the complete result, not read from the
        // database row by row as the platform's data sets are.
        return toDataSet(OrmEngine.query(entity, fields, filters, orderBy, top));
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top,
            WithEntityEntryDistinctable distinctable) {
        // The algoKey and distinctable arguments are ignored in this stub, while the platform
        // passes algoKey on as the query's trace key.
        return queryDataSet(algoKey, entity, fields, filters, orderBy, top);
    }

    /** A data set of flat query rows (field names as selected). */
    public static DataSet toDataSet(DynamicObjectCollection rows) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            fields.add(p.getName());
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[fields.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(fields.get(i));
            }
            values.add(v);
        }
        return new ListDataSet(fields, values);
    }
}
