// Stand-in for the platform: the filter panel of a list.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.mvc.base.BaseView;

public class FilterContainer extends Control {
    private LocaleString title;

    public void setTitle(LocaleString title) {
        this.title = title;
        ((BaseView) view).record("title " + key + ": " + title.getLocaleValue());
    }

    public LocaleString getTitle() {
        return title;
    }
}
