// Stand-in for the platform: the parent reference of a tree entity.
package kd.bos.entity.property;

import kd.bos.entity.EntityMetadataCache;

public class ParentBasedataProp extends GroupProp {

    @Override
    public String getBaseEntityId() {
        String entity = getMeta().getString("entity");
        return entity == null ? getParent().getName() : entity;
    }

    public String getNumberProp() {
        return getEntityType().getNumberProperty();
    }

    public String getLongNumberDLM() {
        String dlm = EntityMetadataCache.getDataEntityType(getBaseEntityId()).getMeta().getString("longNumberDLM");
        return dlm == null ? "." : dlm;
    }
}
