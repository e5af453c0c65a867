// Stand-in for the platform: a reference to a record of another entity (its id is the column value).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {

    public String getBaseEntityId() {
        String entity = getMeta().getString("entity");
        return entity == null && "user".equals(getType()) ? "bos_user" : entity;
    }

    public MainEntityType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }

    public MainEntityType getComplexType() {
        return getDynamicComplexPropertyType();
    }
}
