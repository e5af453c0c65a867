// Stand-in for the platform: the base of tree-list plug-ins of tree base data (the list of a parent-based entity).
// Yes to its "disablebyall" confirm disables the selected records with all their descendants; before a delete the
// list selects what its delete hook (deleteOperation) returns.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateTreePlugin extends StandardTreeListPlugin {

    /** The tree list's delete hook: the records a delete removes, here the list's selection. */
    public ListSelectedRowCollection deleteOperation(BeforeDoOperationEventArgs args) {
        return args.getListSelectedData();
    }

    /** Before a delete, the list selects what the delete hook returns. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("delete".equals(((FormOperate) args.getSource()).getType())) {
            ((AbstractListView) getView()).select(deleteOperation(args).getPrimaryKeyValues());
        }
    }

    /** The selected rows and every record below them (by long number) become the selection of the list's disable. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!"disablebyall".equals(e.getCallBackId())) {
            super.confirmCallBack(e);
            return;
        }
        GroupProp prop = getTreeModel().getGroupProp();
        AbstractListView view = (AbstractListView) getView();
        if (e.getResult() != MessageBoxResult.Yes || !(prop instanceof ParentBasedataProp)
                || view.getSelectedRows().isEmpty()) {
            return;
        }
        String entity = prop.getBaseEntityId();
        String dlm = ((ParentBasedataProp) prop).getLongNumberDLM();
        Object[] selected = view.getSelectedRows().getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", selected);
        for (DynamicObject row : QueryServiceHelper.query(entity, "longnumber", new QFilter[] {filter})) {
            filter.or(new QFilter("longnumber", "like", row.getString("longnumber") + dlm + "%"));
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[] {filter}, "longnumber desc")) {
            ids.add(row.get("id"));
        }
        view.select(ids.toArray());
        view.invokeOperation("disable");
    }
}
