// Stand-in for the platform: one base-data control log entry.
package kd.bos.basedata.common;

public class BaseDataCtrlLog {

    private final String type;
    private final String entity;
    private final String opName;
    private final Long orgId;
    private final String description;

    public BaseDataCtrlLog(String type, String entity, String opName, Long orgId, String description) {
        this.type = type;
        this.entity = entity;
        this.opName = opName;
        this.orgId = orgId;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public String getEntity() {
        return entity;
    }

    public String getOpName() {
        return opName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getDescription() {
        return description;
    }
}
