package kd.bos.form.plugin.bdctrl;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostTest;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** Base of the base-data control tests: the seed, pages opened as the program opens them, and reads of the store. */
abstract class BdCtrl extends HostTest {

    @Override
    protected String[] seeds() {
        return new String[] {"bdctrl/seed.sql"};
    }

    @BeforeEach
    void newSession() {
        SessionManager.reset();
    }

    /** The base-data list of the entity at the login org, which becomes that org first. */
    static ListView list(String entity, long org) {
        DB.execute(DBRoute.base, "update t_stub_setting set fvalue = ? where fkey = 'orgid'", new Object[] {org});
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return (ListView) FormRuntime.open(p);
    }

    /** The page opened last. */
    static BaseView latest() {
        return SessionManager.getCurrent().getViews().values().stream().reduce((a, b) -> b).get();
    }

    /** Opens the form (the record pk, or a new one) from the parent page, or alone, with these parameters. */
    static BaseView open(BaseView parent, String formId, Object pk, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setCustomParams(params);
        if (parent == null) {
            return FormRuntime.open(p);
        }
        parent.showForm(p);
        return SessionManager.getCurrent().getView(p.getPageId());
    }

    static BaseView open(String formId, Object pk) {
        return open(null, formId, pk, Collections.emptyMap());
    }

    static Object value(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> rs.next() ? rs.getObject(1) : null);
    }
}
