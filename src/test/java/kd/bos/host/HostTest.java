package kd.bos.host;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.db.DB;

/** Resets the stand-in's store to the schema and the test's seed files before each test. */
public abstract class HostTest {

    protected abstract String[] seeds();

    @BeforeEach
    void resetStore() {
        DB.reset();
        DB.runScript("schema.sql");
        for (String seed : seeds()) {
            DB.runScript(seed);
        }
    }
}
