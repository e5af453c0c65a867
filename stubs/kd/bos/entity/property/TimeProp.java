// Stand-in for the platform: a time-of-day field (seconds since midnight).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {

    /** Seconds since midnight of "HH:mm[:ss]". */
    public static int timeToSecond(String value, String field) {
        String[] parts = value.trim().split(":");
        int seconds = 0;
        for (int i = 0; i < 3; i++) {
            seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        }
        return seconds;
    }
}
