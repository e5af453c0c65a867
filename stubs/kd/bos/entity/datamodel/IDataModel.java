// Stand-in for the platform: the data of a page, over the form's entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    void createNewData();

    void setDataChanged(boolean changed);

    boolean isDataChanged();
}
