// Stand-in for the platform: the list data provider of base data, which shows the rows for one use org.
package kd.bos.bd.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;

public class BaseDataListProvider extends ListDataProvider {

    private Long orgId;

    public BaseDataListProvider(String entity, Long orgId, IFormView view) {
        this.orgId = orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** The rows of the list; a row with a use-org field shows the provider's org there. */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (orgId != null) {
            for (DynamicObject row : rows) {
                if (row.containsProperty("useorg")) {
                    row.set("useorg", orgId);
                }
            }
        }
        return rows;
    }
}
