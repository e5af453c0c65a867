// Stand-in for the platform: the plug-in of the import dialog; its defaults are applied when the dialog opens.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;

public class BatchImportPlugin extends AbstractFormPlugin {
    /** Page-cache key of the import type the dialog has chosen. */
    public static final String IMPORT_TYPE = "importtype";

    /** The import type chosen when the dialog opens; null leaves the choice to the user. */
    public String getDefaultImportType() {
        return null;
    }

    /** The dialog's controls the user may not change. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String importType = getDefaultImportType();
        if (importType != null) {
            getPageCache().put(IMPORT_TYPE, importType);
            ((BaseView) getView()).record("import type: " + importType);
        }
        List<String> locks = getDefaultLockUIs();
        if (locks != null && !locks.isEmpty()) {
            getView().setEnable(Boolean.FALSE, locks.toArray(new String[0]));
        }
    }
}
