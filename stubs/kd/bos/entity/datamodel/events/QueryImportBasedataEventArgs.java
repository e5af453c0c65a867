// Stand-in for the platform: raised with the records found for a row's reference values; a plug-in may change them.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class QueryImportBasedataEventArgs extends EventObject {
    private final Map<BasedataItem, List<Object>> searchResult;

    public QueryImportBasedataEventArgs(Object source, Map<BasedataItem, List<Object>> searchResult) {
        super(source);
        this.searchResult = searchResult;
    }

    /** Each reference value of the row to the ids found for it. */
    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
