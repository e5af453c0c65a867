// Stand-in for the platform: loads whole records from the one store (there is no cache: the *FromCache
// forms read the store too).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /**
     * The fields argument is ignored here, so every property of each record is loaded, whereas the
     * platform's load reads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(entity), filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(type.getName());
        List<DynamicObject> list = OrmEngine.load(mainType, new QFilter[] {new QFilter("id", "in", pks)}, null);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return OrmEngine.loadById(EntityMetadataCache.getDataEntityType(entity), pk);
    }

    /**
     * The field list is dropped here and the full record comes back, whereas the platform's
     * loadSingle with a field list loads only those fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] list = load(entity, fields, filters);
        return list.length == 0 ? null : list[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(load(entity, fields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(load(entity, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, EntityMetadataCache.getDataEntityType(entity)));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : list) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
