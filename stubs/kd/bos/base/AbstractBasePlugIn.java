// Stand-in for the platform: the base of base-data edit-form plug-ins (the form plug-in hooks of AbstractFormPlugin).
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
