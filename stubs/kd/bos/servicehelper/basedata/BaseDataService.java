// Stand-in for the platform: base-data service; the stand-in keeps no filter cache, so clearing it records the call.
package kd.bos.servicehelper.basedata;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;

public class BaseDataService {

    public void clearBaseDataFilterCache(String entity, long orgId) {
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), new String[] {entity + "_" + orgId});
    }
}
