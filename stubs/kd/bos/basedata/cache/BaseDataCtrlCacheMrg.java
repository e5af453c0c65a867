// Stand-in for the platform: base-data control caches; the stand-in keeps none, so clearing logs the keys given.
package kd.bos.basedata.cache;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaseDataCtrlCacheMrg {

    private static final Log LOG = LogFactory.getLog(BaseDataCtrlCacheMrg.class);

    public static String getType4BaseDataFilter() {
        return "BaseDataFilter";
    }

    public static void clearCache(String type, String[] keys) {
        LOG.info("clearCache " + type + " " + Arrays.toString(keys));
    }
}
