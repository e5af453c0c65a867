// Stand-in for the platform: an org field; its F7 button opens the list of orgs (bos_org) with its filters, as shaped by its listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OrgEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orgFunc;

    /** The filters of the orgs the field offers. */
    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The org function of the orgs the field offers (passed to the lookup list). */
    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user presses the F7 button: the lookup list of orgs opens with the filters the listeners gave. */
    public void showF7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("bos_org");
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().getQFilters().addAll(qFilters);
        if (orgFunc != null) {
            parameter.setCustomParam("orgFunc", orgFunc);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            parameter.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            view.showForm(parameter);
        }
    }
}
