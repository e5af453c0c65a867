// Stand-in for the platform: an org field; its F7 button opens the list of orgs (bos_org) as shaped by its listeners.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private String orgFunc;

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
}
