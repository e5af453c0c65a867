// Stand-in for the platform: checks a transfer of the managing org (管理权转让) of the view's records; shows its message on the view.
package kd.bos.bd.validator;

import java.util.List;
import java.util.Map;

import kd.bos.bd.engine.BaseDataUseRange;
import kd.bos.bd.engine.BaseDataUseRange.Rec;
import kd.bos.form.IFormView;

public class BaseDataChangeOrgValidator {

    private final IFormView view;

    public BaseDataChangeOrgValidator(IFormView view) {
        this.view = view;
    }

    /** Every record must exist, be created by the use org and be no personalised copy. */
    public boolean validate(List<Long> ids, long useOrgId) {
        if (ids == null || ids.isEmpty()) {
            view.showTipNotification("请选择要转让管理权的数据。");
            return false;
        }
        String entity = view.getEntityId();
        Map<Long, Rec> recs = BaseDataUseRange.records(entity, ids);
        for (Long id : ids) {
            Rec rec = recs.get(id);
            if (rec == null) {
                view.showTipNotification(String.format("数据%s不存在。", id));
                return false;
            }
            if (rec.createOrg != useOrgId) {
                view.showTipNotification("只能转让当前组织创建的数据的管理权。");
                return false;
            }
            if (rec.masterId != 0L && rec.masterId != rec.id) {
                view.showTipNotification("个性化数据不能转让管理权。");
                return false;
            }
        }
        return true;
    }
}
