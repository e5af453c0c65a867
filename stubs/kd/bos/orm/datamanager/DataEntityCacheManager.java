// Stand-in for the platform: the record cache of an entity; the store keeps no cache, so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public void removeByDt() {
    }
}
