// Stand-in for the platform: product settings; the cloud black list is the comma-separated setting `cloudidblacklist`.
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

public class ProductSettingService {

    public List<String> getCloudIdBlackList() {
        List<String> ids = new ArrayList<>();
        String value = RequestContext.getSetting("cloudidblacklist");
        if (value != null) {
            for (String id : value.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }
}
