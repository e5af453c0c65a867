// Stand-in for the platform: an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    /** The table of the type. */
    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();
}
