// Stand-in for the platform: a list page.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void refresh();

    ListSelectedRowCollection getSelectedRows();

    /** The values chosen in the list's filter fields. */
    ControlFilters getControlFilters();
}
