// Stand-in for the platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The column of the property. */
    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    /** Whether the property has no column in the store. */
    boolean isDbIgnore();
}
