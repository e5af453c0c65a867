// Stand-in for the platform: a base-data field's editor; its F7 button (a click) opens the referenced entity's lookup
// list, limited by the editor's filters and the filters its F7 listeners gave.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The field's property in the page's entity, or null. */
    public IDataEntityProperty getProperty() {
        return view.getModel() == null ? null : view.getModel().getDataEntityType().getProperty(key);
    }

    /** The entity the F7 lists: the one the field references. */
    protected String getLookupEntity() {
        return ((BasedataProp) getProperty()).getBaseEntityId();
    }

    @Override
    public void click() {
        showF7();
    }

    /** The lookup list (modal) of the F7 with the editor's filters. */
    protected ListShowParameter newLookup() {
        ListShowParameter f7 = new ListShowParameter();
        f7.setBillFormId(getLookupEntity());
        f7.setLookUp(true);
        f7.getOpenStyle().setShowType(ShowType.Modal);
        f7.getListFilterParameter().getQFilters().addAll(qFilters);
        return f7;
    }

    /** The user presses the F7 button: the lookup list opens unless a listener cancelled. */
    public void showF7() {
        ListShowParameter f7 = newLookup();
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, f7);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            f7.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            view.showForm(f7);
        }
    }
}
