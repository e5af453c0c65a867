// Stand-in for the platform: an org field; its F7 button opens the list of orgs (bos_org) with its filters, as shaped by its listeners.
package kd.bos.form.field;

import kd.bos.list.ListShowParameter;

public class OrgEdit extends BasedataEdit {
    private String orgFunc;

    /** The org function of the orgs the field offers (passed to the lookup list). */
    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    @Override
    protected String getLookupEntity() {
        return "bos_org";
    }

    @Override
    protected ListShowParameter newLookup() {
        ListShowParameter f7 = super.newLookup();
        if (orgFunc != null) {
            f7.setCustomParam("orgFunc", orgFunc);
        }
        return f7;
    }
}
