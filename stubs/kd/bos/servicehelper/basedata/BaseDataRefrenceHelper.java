// Stand-in for the platform: whether a base-data record is referenced by other data.
package kd.bos.servicehelper.basedata;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.entity.BasedataEntityType;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(BasedataEntityType dt, Object pk) {
        return new BaseDataCheckRefrence().checkRef(dt, pk).getRefenceKey() != null;
    }
}
