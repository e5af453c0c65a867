// Stand-in for the platform: string checks (same as the data-entity ones).
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
