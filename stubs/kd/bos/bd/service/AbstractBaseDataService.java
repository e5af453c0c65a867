// Stand-in for the platform: the base of the base-data services.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public class AbstractBaseDataService {

    /** The id held by a property: the pk of a reference, a number, or 0 when the property is empty. */
    public static Long getLongPropertyFromDynamicObject(DynamicObject data, String property) {
        Object value = data == null ? null : data.get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) value).trim());
        }
        return 0L;
    }
}
