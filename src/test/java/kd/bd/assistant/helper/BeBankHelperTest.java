/*
 * Tests the bank-number download against a local HTTP source. The cases are an import followed by
 * a repeat that finds nothing new, a second call refused while one is running, and an empty
 * download that fails without writing. Each test points the bebankloadurl setting at its server,
 * calls BeBankHelper.downloadExecute and checks the returned pair. The pair's right side holds a
 * success flag and a message.
 */
package kd.bd.assistant.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.BankDataServer;
import kd.bos.host.HostTest;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BeBankHelperTest extends HostTest {

    /**
     * Header row of the tab-separated download; it is not counted, so header plus three banks
     * reports three imported.
     */
    static final String HEADER = "\"联行号\"\t\"类别\"\t\"省\"\t\"市\"\t\"地址\"\t\"名称\"\t\"电话\"";
    static final String BEIJING = "102100000001\t中国工商银行\t北京市\t北京市\t-\t工商银行北京分行\t-";
    static final String SHENZHEN = "102584000002\t中国工商银行\t广东省\t深圳市\t-\t工商银行深圳分行\t-";
    /**
     * Its province and city match no seeded region, which the first test expects to leave the bank
     * disabled with the raw text kept.
     */
    static final String UNKNOWN = "102999000003\t中国工商银行\t火星省\t火星市\t-\t工商银行火星分行\t-";

    @Override
    protected String[] seeds() {
        return new String[] {"bank-seed.sql"};
    }

    /** Serves the lines as a GBK file on 127.0.0.1 and runs the update against it. */
    static Pair<String, Pair<Boolean, String>> update(Path dir, String... lines) throws Exception {
        // Written as GBK bytes so the Chinese fields reach the helper in that encoding.
        Path file = Files.write(dir.resolve("banks.txt"), String.join("\n", lines).getBytes(Charset.forName("GBK")));
        BankDataServer server = new BankDataServer(file, 0);
        try {
            // Points the bebankloadurl setting at the local server, which is where the helper
            // downloads from.
            DB.execute(DBRoute.base, "merge into t_stub_setting key(fkey) values ('bebankloadurl', ?)", new Object[] {server.getUrl()});
            return BeBankHelper.downloadExecute();
        } finally {
            server.stop();
        }
    }

    @Test
    void updateSavesBanksThenFindsNothingNew(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Pair<String, Pair<Boolean, String>> first = update(dir, HEADER, BEIJING, SHENZHEN, UNKNOWN);
        assertEquals(Pair.of(Boolean.TRUE, "成功导入3条数据。"), first.getRight());

        // Loaded in number order, so index 0 is the 102100 bank and index 2 is the 102999 bank
        // with the unknown region.
        DynamicObject[] banks = BusinessDataServiceHelper.load("bd_bebank", "id", null, "number");
        assertEquals(3, banks.length);
        assertEquals("工商银行北京分行", banks[0].getString("name"));
        assertEquals(12L, banks[0].getDynamicObject("city").getPkValue());
        assertEquals(11L, banks[0].getDynamicObject("province").getPkValue());
        assertEquals("1", banks[0].getString("enable"));
        assertEquals("0", banks[2].getString("enable"));
        assertEquals("火星省", banks[2].getString("provincetxt"));
        assertEquals("火星市", banks[2].getString("citytxt"));

        // The same banks again without the unknown one: the flag turns false with the up-to-date
        // message instead of an import count.
        Pair<String, Pair<Boolean, String>> second = update(dir, HEADER, BEIJING, SHENZHEN);
        assertEquals(Pair.of(Boolean.FALSE, "当前已是最新数据。"), second.getRight());
    }

    @Test
    void secondUpdateIsRefusedWhileTheFirstRuns() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.countDown();
            try {
                // Holds the first download open until the test releases it, with a five-second
                // bound so the test cannot hang.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the 200 with no body, which the first update then reports as
            // failed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            DB.execute(DBRoute.base, "merge into t_stub_setting key(fkey) values ('bebankloadurl', ?)",
                    new Object[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/download"});
            CompletableFuture<Pair<String, Pair<Boolean, String>>> first = CompletableFuture.supplyAsync(BeBankHelper::downloadExecute);
            // Waits until the first download has reached the server, so the helper is still busy
            // when the second call runs.
            asked.await(5, TimeUnit.SECONDS);
            assertEquals("当前正在进行行名行号更新, 请稍后再试", BeBankHelper.downloadExecute().getLeft());
            answer.countDown();
            assertEquals(Pair.of(Boolean.FALSE, "在线更新失败"), first.get().getRight());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void emptyBodyFails(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // No lines gives an empty file to download.
        Pair<String, Pair<Boolean, String>> result = update(dir);
        assertEquals(Pair.of(Boolean.FALSE, "在线更新失败"), result.getRight());
        assertTrue(result.getLeft().contains("网址无效未能下载有效数据，请检查公共参数设置是否有误"));
        // -1 would mean the count query returned no row; 0 shows that the failed update wrote no
        // bank.
        long count = DB.query(DBRoute.basedata, "select count(*) from t_bd_bebank", rs -> rs.next() ? rs.getLong(1) : -1L);
        assertEquals(0L, count);
    }
}
