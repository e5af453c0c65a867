// Stand-in for the platform: raised on list plug-ins before a list reads its rows; a plug-in may set the provider.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.list.IListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private IListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source, IListDataProvider listDataProvider) {
        super(source);
        this.listDataProvider = listDataProvider;
    }

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
