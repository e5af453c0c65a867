// Stand-in for the platform: an org field's editor; its F7 lists orgs (bos_org) of the editor's org function (view).
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private String orgFunc;

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
