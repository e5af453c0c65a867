// Stand-in for the platform: an org field's editor; a click opens its F7, the org list limited by the editor's filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OrgEdit extends Control {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private String orgFunc;

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user opens the F7: the org list (bos_org) with the editor's filters, after the listeners saw it. */
    @Override
    public void click() {
        ListShowParameter f7 = new ListShowParameter();
        f7.setFormId("bos_list");
        f7.setBillFormId("bos_org");
        f7.getListFilterParameter().getQFilters().addAll(qFilters);
        if (orgFunc != null) {
            f7.setCustomParam("orgFunc", orgFunc);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, f7);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            view.showForm(f7);
        }
    }
}
