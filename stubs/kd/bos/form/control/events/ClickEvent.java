// Stand-in for the platform: a click on a control (the source is the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ClickEvent extends EventObject {
    public ClickEvent(Object source) {
        super(source);
    }
}
