// Stand-in for the platform: writes records.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    /**
     * The type is ignored here; the platform writes by it.
     */
    public static void update(DynamicObjectType type, DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }
}
