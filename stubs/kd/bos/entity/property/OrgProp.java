// Stand-in for the platform: a reference to an org (bos_org).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    @Override
    public String getBaseEntityId() {
        String entity = getMeta().getString("entity");
        return entity == null ? "bos_org" : entity;
    }

    public String getOrgFunc() {
        return getMeta().getString("orgFunc");
    }

    public void setOrgFunc(String orgFunc) {
        getMeta().put("orgFunc", orgFunc);
    }
}
