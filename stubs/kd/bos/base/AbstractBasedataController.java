// Stand-in for the platform: the base of base-data filter controllers, named by a form's or an entity's metadata
// ("controller"); a base-data list or F7 lookup asks it for its core filter.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
