// Stand-in for the platform: the data provider a list control is about to use (null: the default one).
package kd.bos.list.events;

import kd.bos.entity.list.IListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private IListDataProvider listDataProvider;

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
