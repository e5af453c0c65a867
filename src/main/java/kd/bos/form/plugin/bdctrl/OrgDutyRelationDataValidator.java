/*
 * Checks imported organization–duty bindings so that each organization is bound at most once per
 * duty group. initializeConfiguration must run before validate: it loads every stored
 * bos_org_dutyrelation record into groupOrgNumberDir, keyed by duty group number. In the "new"
 * import type, validate checks each row against that map and adds each accepted row to it and to
 * batchDutyNames. A later row in the same batch that repeats a group/org pair is therefore
 * rejected as well. Other import types get no checks.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织绑定职务导入校验器
 */
public class OrgDutyRelationDataValidator extends AbstractValidator {
    /**
     * Shared by both methods: first filled from stored relations, then extended by rows that
     * validate accepts.
     */
    private HashMap<String/*岗位分类编码*/, Set<String>/*组织编码*/> groupOrgNumberDir;
    /** Duty names given earlier in this batch, by duty group number and org number. */
    private final Map<String, String> batchDutyNames = new HashMap<>();
    private static final String NUMBER = "number";
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        DynamicObject[] orgDutyRelations = BusinessDataServiceHelper.load("bos_org_dutyrelation", "orgduty,org", null);
        groupOrgNumberDir = new HashMap<>(16);
        //健全数据目录 <岗位分类，<该岗位分类对应的组织>>
        for (int i = 0; i < orgDutyRelations.length; i++) {
            // The group number is read through the duty reference, so relations whose duties share
            // a group fall into one set.
            String group = orgDutyRelations[i].getDynamicObject("orgduty").getString("group.number");
            String orgNumber = orgDutyRelations[i].getDynamicObject("org").getString("number");
            // Get-or-create; the put below is what stores a newly created set.
            Set<String> set = groupOrgNumberDir.get(group);
            if (set == null) {
                set = new HashSet<>();
            }
            set.add(orgNumber);
            groupOrgNumberDir.put(group,set);
        }
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // Only the "new" import type is checked; any other value, or a missing one, adds no
        // errors.
        String importtype = (String) this.getOption().getVariables().get("importtype");
        if( "new".equals(importtype)){
            for (int i = 0; i < extendedDataEntities.length; i++) {
                DynamicObject org = extendedDataEntities[i].getDataEntity().getDynamicObject("org");
                DynamicObject orgDuty = extendedDataEntities[i].getDataEntity().getDynamicObject("orgduty");
                Long orgId = (Long) org.getPkValue();
                String orgNumber = org.getString("number");
                String groupNumber = orgDuty.getDynamicObject("group").getString("number");
                Long groupId = (Long) orgDuty.getDynamicObject("group").getPkValue();
                // A group with no bindings yet gets an empty set, so contains is false and the row
                // is accepted.
                Set<String> set = groupOrgNumberDir.get(groupNumber);
                if (set == null) {
                    set = new HashSet<>();
                }
                // Example: stored relation G1/O1; a row G1/O1 is rejected, a row G1/O2 is accepted
                // and O2 is added, so a second G1/O2 row later in the batch is rejected.
                if (set.contains(orgNumber)) {
                    orgNumber = "“" + orgNumber + "”";
                    String message1 = ResManager.loadKDString("已存在部门属性为","OrgDutyRelationDataValidator_0",
                            "bos-bd-formplugin", new Object[0]);
                    String message2 = ResManager.loadKDString("，不允许新增。","OrgDutyRelationDataValidator_1",
                            "bos-bd-formplugin", new Object[0]);
                    // Matches by org id and duty group id to find the bound duty whose name is
                    // quoted in the message.
                    QFilter orgdutyQFilter = new QFilter("org", "=", orgId);
                    orgdutyQFilter.and(new QFilter("orgduty.group", "=", groupId));
                    // Reads the duty name for the message from the stored relation that matches
                    // this org and group, else from the earlier row of this batch.
                    DynamicObject target = BusinessDataServiceHelper.loadSingleFromCache("bos_org_dutyrelation", "orgduty", new QFilter[]{orgdutyQFilter});
                    String orgduty = target != null ? target.getDynamicObject("orgduty").getString("name")
                            : batchDutyNames.get(groupNumber + "/" + org.getString(NUMBER));
                    orgduty = "“" + orgduty + "”";
                    // The message is the quoted org number, message1, the quoted duty name and
                    // message2.
                    String errorMsg = String.format("%s%s%s%s", orgNumber, message1, orgduty, message2);
                    addErrorMessage(extendedDataEntities[i], errorMsg);
                }else {
                    set.add(orgNumber);
                    groupOrgNumberDir.put(groupNumber,set);
                    // The key "group/org" must match the lookup in the reject branch; orgNumber is
                    // still unquoted here because only that branch adds the quotes.
                    batchDutyNames.put(groupNumber + "/" + orgNumber, orgDuty.getString("name"));
                }
            }
        }

    }
}
