// Stand-in for the platform: a label; its text is recorded on the view.
package kd.bos.form.control;

import kd.bos.mvc.base.BaseView;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        ((BaseView) view).record("label " + key + ": " + text);
    }
}
