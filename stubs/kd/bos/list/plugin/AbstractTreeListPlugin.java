// Stand-in for the platform: the base of plug-ins of a page with an org or group tree beside its list; it hears the list's search box.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.SetFilterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {

    /** The list's search box ("searchap") is routed to the plug-in. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control search = getControl("searchap");
        if (search instanceof Search) {
            ((Search) search).addEnterListener(this);
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }
}
