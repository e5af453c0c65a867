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

/** Issue 7's tests: the seed, pages opened as the program opens them, and reads of the store. */
abstract class BdCtrl extends HostTest {

    @Override
    protected String[] seeds() {
        return new String[] {"bdctrl/seed.sql"};
    }

    @BeforeEach
    void newSession() {
        SessionManager.reset();
    }

    /** A list page whose cached org is that org, as the base-data list keeps it. */
    static BaseView list(String entity, String createOrg) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        BaseView list = FormRuntime.open(p);
        list.getPageCache().put("createOrg", createOrg);
        return list;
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
