// Stand-in for the platform: a date field.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public SimpleDateFormat getDateFormat() {
        String format = getMeta().getString("format");
        return new SimpleDateFormat(format == null ? "yyyy-MM-dd" : format);
    }
}
