// Stand-in for the platform: public parameters, read from the plain settings table.
package kd.bos.servicehelper.parameter;

import kd.bos.context.RequestContext;

public class SystemParamServiceHelper {

    public static Object getPublicParameter(String key) {
        return RequestContext.getSetting(key);
    }
}
