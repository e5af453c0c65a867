// Stand-in for the platform: a base-data list or F7 lookup builds its core filter; the controller changes its filters.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters;

    /** The source is the page's tree plug-in (TemplateTreePlugin) on a tree list, else the list page. */
    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter, List<QFilter> qfilters) {
        super(source);
        this.listShowParameter = listShowParameter;
        this.qfilters = qfilters;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    /** The core filters (live). */
    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addQFilter(QFilter filter) {
        qfilters.add(filter);
    }

    @Override
    public String toString() {
        return "core filters " + qfilters;
    }
}
