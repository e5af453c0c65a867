// Stand-in for the platform: the group reference of an entity listed in a tree of groups.
package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;

public class GroupProp extends BasedataProp {

    /** The type of the grouping entity. */
    public BasedataEntityType getEntityType() {
        return (BasedataEntityType) getDynamicComplexPropertyType();
    }

    public boolean isNeedRefreshTree() {
        return getMeta().getBooleanValue("needRefreshTree");
    }
}
