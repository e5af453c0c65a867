// Stand-in for the platform: the data model of a form over its entity; setValue raises propertyChanged.
package kd.bos.mvc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
    private final BaseView view;
    private final MainEntityType type;
    private DynamicObject data;
    private boolean dataChanged;

    public FormDataModel(BaseView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        data.set(name, value);
        dataChanged = true;
        Object shown = data.get(name);
        view.record("value " + name + ": " + (shown instanceof DynamicObject ? ((DynamicObject) shown).getPkValue() : shown));
        PropertyChangedArgs e = new PropertyChangedArgs(type.getProperty(name));
        view.fire(p -> p.propertyChanged(e));
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object value = p instanceof DynamicProperty
                    ? ((DynamicProperty) p).getDefaultValue() : null;
            if (value != null) {
                data.set(p.getName(), value);
            }
        }
        dataChanged = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    /** Replaces the page's record (a copy, an imported row). */
    public void setData(DynamicObject data) {
        this.data = data;
        dataChanged = true;
    }

    public void load(Object pk) {
        data = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        dataChanged = false;
    }
}
