// Stand-in for the platform: listens to a list control choosing its data provider.
package kd.bos.list.events;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
