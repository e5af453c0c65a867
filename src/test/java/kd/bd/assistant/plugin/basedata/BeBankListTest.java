/*
 * Drives the bd_bebank list through the form runtime. The update button asks for confirmation and
 * then imports from a local file server. A notice panel counts banks that lack a province or city
 * and opens them in a separate list. Each test starts a fresh session and checks the messages the
 * view has shown, the state of its controls and the rows in the bank table.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.host.BankDataServer;
import kd.bos.host.HostTest;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;

/** The bank list (bd_bebank) with BeBankNameListPlugin and BeBankNameErrListPlugin, through the form runtime. */
class BeBankListTest extends HostTest {
    /**
     * JUnit supplies a new temporary directory for each test, and the download file is written
     * there.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void newSession() {
        // A fresh session keeps pages from earlier tests out of the page ids and view counts
        // asserted below.
        SessionManager.reset();
    }

    @Override
    protected String[] seeds() {
        return new String[] {"bank-seed.sql", "bank-list-seed.sql"};
    }

    static ListView openBankList() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("bd_bebank");
        return (ListView) FormRuntime.open(p);
    }

    /** Runs the update operation and answers its confirm, the download served from the lines given. */
    ListView update(boolean yes, String... lines) throws Exception {
        // Written as GBK bytes; BankDataServer serves this file at the URL stored in the setting
        // below.
        Path file = Files.write(dir.resolve("banks.txt"), String.join("\n", lines).getBytes(Charset.forName("GBK")));
        BankDataServer server = new BankDataServer(file, 0);
        try {
            DB.execute(DBRoute.base, "merge into t_stub_setting key(fkey) values ('bebankloadurl', ?)", new Object[] {server.getUrl()});
            ListView view = openBankList();
            view.itemClick("tblupdate");
            // The update must ask for confirmation before it downloads; answering yes continues
            // and answering no cancels.
            assertTrue(view.getShown().contains("confirm: 在线更新数据量过大, 会耗费过长时间, 是否继续? [OKCancel]"));
            view.answer(yes);
            return view;
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    static int banks() {
        // Counts every bank row with no filter; the seeds hold four, as answerNoDoesNothing shows.
        return QueryServiceHelper.query("bd_bebank", "id", null).size();
    }

    @Test
    void updateAsksThenImportsAndRefreshes() throws Exception {
        ListView view = update(true, "\"联行号\"\t\"类别\"\t\"省\"\t\"市\"\t\"地址\"\t\"名称\"\t\"电话\"",
                "102100000201\t中国工商银行\t北京市\t北京市\t-\t工商银行北京分行\t-");
        List<String> shown = view.getShown();
        // The success message comes just before the list refresh, which then shows five rows: the
        // four seeded plus the one imported.
        assertEquals("success: 成功导入1条数据。", shown.get(shown.size() - 2));
        assertEquals("list billlistap: 5 rows", shown.get(shown.size() - 1));
        assertEquals(5, banks());
    }

    @Test
    void answerNoDoesNothing() throws Exception {
        ListView view = update(false, "102100000201\t中国工商银行\t北京市\t北京市\t-\t工商银行北京分行\t-");
        // Cancel is the last thing shown, and the bank count stays at the seeded four.
        assertEquals("answered Cancel", view.getShown().get(view.getShown().size() - 1));
        assertEquals(4, banks());
    }

    @Test
    void failedUpdateShowsItsError() throws Exception {
        // An empty file makes the update fail, and the list shows the failure title and its reason
        // in one message.
        ListView view = update(true);
        assertEquals("message: 在线更新失败 | 网址无效未能下载有效数据，请检查公共参数设置是否有误",
                view.getShown().get(view.getShown().size() - 1));
    }

    @Test
    void noticeCountsChineseBanksWithoutProvinceOrCity() {
        ListView view = openBankList();
        // The seeds hold two Chinese banks with no province or city, so the label reads 2 and the
        // panel is visible.
        assertEquals("2", view.<Label>getControl("clicktitle").getText());
        assertTrue(view.isVisible("notifyflexpanel"));
        // Moving the country from id 1 to id 3 in both tables keeps the count at 2, so the count
        // does not depend on that id value.
        DB.execute(DBRoute.basedata, "update t_bd_country set fid = 3 where fid = 1", new Object[0]);
        DB.execute(DBRoute.basedata, "update t_bd_bebank set fcountryid = 3 where fcountryid = 1", new Object[0]);
        assertEquals("2", openBankList().<Label>getControl("clicktitle").getText());
    }

    @Test
    void clickOpensThoseBanksInANewTab() {
        openBankList().click("clicktitle");
        // The bank list is the first page, and the list opened by the click is registered as p2.
        ListView list = (ListView) SessionManager.getCurrent().getView("p2");
        ListShowParameter p = (ListShowParameter) list.getFormShowParameter();
        assertEquals("bd_bebank_err", p.getBillFormId());
        // Opens as a new main tab listing exactly banks 102 and 103.
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        List<Object> ids = list.getBillList().getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(102L, 103L), ids);
    }

    @Test
    void withNoSuchBanksThePanelHidesAndNothingOpens() {
        // Giving every bank province 11 and city 12 leaves no bank to count.
        DB.execute(DBRoute.basedata, "update t_bd_bebank set fprovinceid = 11, fcityid = 12", new Object[0]);
        ListView view = openBankList();
        assertEquals("0", view.<Label>getControl("clicktitle").getText());
        assertFalse(view.isVisible("notifyflexpanel"));
        view.click("clicktitle");
        // Only the bank list is in the session, so the click opened nothing.
        assertEquals(1, SessionManager.getCurrent().getViews().size());
    }
}
