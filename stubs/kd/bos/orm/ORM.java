// Stand-in for the platform: the ORM facade over the one store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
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

    /**
     * Full records (with their entries) that pass the filters; where a filter reaches into an entry (or a sub-entry
     * of it), only the entry rows that meet the filters are kept, as a join would give them.
     */
    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        MainEntityType type = getDataEntityType(entity);
        List<DynamicObject> objs = OrmEngine.load(type, filters, null);
        String path = null;
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            String[] segs = f == null || f.getProperty() == null ? new String[0] : f.getProperty().split("\\.");
            if (segs.length > 1 && type.getProperty(segs[0]) instanceof EntryProp) {
                IDataEntityProperty sub = ((EntryProp) type.getProperty(segs[0])).getDynamicCollectionItemPropertyType()
                        .getProperty(segs[1]);
                String at = segs.length > 2 && sub instanceof EntryProp ? segs[0] + "." + segs[1] : segs[0];
                path = path == null || at.length() > path.length() ? at : path;
            }
        }
        if (path != null) {
            Set<Object> keep = new HashSet<>();
            for (DynamicObject row : OrmEngine.query(entity, path + ".id", filters, null, -1)) {
                keep.add(row.get(path + ".id"));
            }
            String[] at = path.split("\\.");
            for (DynamicObject obj : objs) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(at[0]);
                if (at.length == 2) {
                    rows.forEach(r -> r.getDynamicObjectCollection(at[1]).removeIf(x -> !keep.contains(x.getPkValue())));
                    rows.removeIf(r -> r.getDynamicObjectCollection(at[1]).isEmpty());
                } else {
                    rows.removeIf(r -> !keep.contains(r.getPkValue()));
                }
            }
        }
        return new DynamicObjectCollection(type, null, objs);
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
        return toDataSet(OrmEngine.query(entity, fields, filters, orderBy, top));
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top,
            WithEntityEntryDistinctable distinctable) {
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
