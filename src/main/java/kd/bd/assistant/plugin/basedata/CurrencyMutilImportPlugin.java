/*
 * Checks each row of an import of the organisation base currency entity against the orgs of the
 * accounting org view and the user's permissions. initImportData must run first. It fills every
 * set the row check reads: the numbers of all accounting-view orgs, the org numbers the user may
 * add or modify for, and the org numbers that already have a record. beforeImportData reads the
 * row's baseacctorg number. It cancels the row with a formatted message when the org is not in the
 * view or the permission that the import type needs is missing. For "overridenew" the required
 * permission depends on whether that org already has a record.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 导入组织本位币插件，校验导入数据权限
 */
public class CurrencyMutilImportPlugin extends AbstractFormPlugin {


    private static final String NEW_PERMID = "47156aff000000ac";//组织本位币(数据平台) 新增权限
    private static final String MODIFY_PERMID = "4715a0df000000ac";//组织本位币(数据平台) 修改权限
    public static final String ACCOUNTING = "10";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    /**
     * Joins a localised prefix, the row's org number and a localised suffix into one cancel
     * message.
     */
    private static final String ERRMSG = "%s%s%s";
    private static final String BOS = "bos-bd-formplugin";
    private static final String CURRENCYMIP5 = "CurrencyMutilImportPlugin_5";
    private List<Long> hasNewPerOrgs = null;//某个组织有对应主数据的新增权限
    private Collection<String> hasNewPerOrgsSet=null;
    private List<Long> hasModifyPerOrgs = null;//某个组织有对应主数据的修改权限
    private Collection<String> hasModifyPerOrgsSet=null;
    private List<Long> allOrgs=null;
    /**
     * Keys are org ids as returned from the loaded bos_org objects, and values are org numbers.
     * Permission ids are turned into numbers through this map, so an id missing from it adds null
     * to a set.
     */
    private Map<Object,String> allNumberOrgMap=null;
    /**
     * Holds the map's values() view, not a copy. A contains check on it scans the values one by
     * one.
     */
    private Collection<String> allNumberOrgSet = null;
    private Collection<String> existsNumberOrgSet = null;

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        String entity = this.getView().getEntityId();
        // appid stays null when the form has no app number. If the app lookup throws, the entity
        // metadata's app id is used instead.
        String appid = null;
        String appNumber = this.getView().getFormShowParameter().getAppId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        // 获取主数据的appId
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }

        // 获取核算视图下的全部组织
        allOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.parseLong(ACCOUNTING), false);
        // Only the number field is loaded; the id is read from each object alongside it to build
        // the id-to-number map.
        DynamicObject[] all = BusinessDataServiceHelper.load("bos_org", NUMBER, new QFilter[]{new QFilter(ID, "in", allOrgs)});
        allNumberOrgMap = new HashMap<>(all.length);
        for (DynamicObject obj : all) {
            String number = (String) obj.get(NUMBER);
            allNumberOrgMap.put(obj.get(ID),number);
        }
        allNumberOrgSet = allNumberOrgMap.values();

        // 先查用户是否有对应的主数据的新增权限
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entity, NEW_PERMID);
        // With all-org permission, the full accounting-view org list is fetched again and used in
        // place of the permission result's own list.
        if (result.hasAllOrgPerm()) {
            hasNewPerOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.parseLong(ACCOUNTING), false);
        } else {
            hasNewPerOrgs = result.getHasPermOrgs();
        }
        // A LinkedHashSet drops repeated numbers. Lookups then compare org numbers, because import
        // rows carry numbers, not ids.
        hasNewPerOrgsSet = new LinkedHashSet<>(hasNewPerOrgs.size());
        for (int j = 0 ; j< hasNewPerOrgs.size() ;j++) {
            hasNewPerOrgsSet.add(allNumberOrgMap.get(hasNewPerOrgs.get(j)));
        }

        HasPermOrgResult modifyPermResult = PermissionServiceHelper.getAllPermOrgs(userId, appid, entity, MODIFY_PERMID);
        if (modifyPermResult.hasAllOrgPerm()) {
            hasModifyPerOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.parseLong(ACCOUNTING), false);
        } else {
            hasModifyPerOrgs = modifyPermResult.getHasPermOrgs();
        }
        hasModifyPerOrgsSet = new LinkedHashSet<>(hasModifyPerOrgs.size());
        for (int i = 0 ; i < hasModifyPerOrgs.size() ; i++ ) {
            hasModifyPerOrgsSet.add(allNumberOrgMap.get(hasModifyPerOrgs.get(i)));
        }
        // 该主数据已经存在的组织
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "baseacctorg.id,baseacctorg.number", null);
        existsNumberOrgSet = new LinkedHashSet<>(collection.size());
        for (int i = 0 ; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            existsNumberOrgSet.add(dynamicObject.getString("baseacctorg.number"));
        }

    }


    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // The org arrives as a JSON object in the source row, and only its number is compared with
        // the sets built at init.
        String orgNumber = ((JSONObject) sourceData.get("baseacctorg")).getString("number");
        String importtype = e.getOption().get("importtype").toString();

        // 组织不是可用的核算组织时取消导入
        if (!allNumberOrgSet.contains(orgNumber)) {
            e.setCancel(true);
            String message1 = ResManager.loadKDString("请检查", "CurrencyMutilImportPlugin_3", BOS, new Object[0]);
            String message2 = ResManager.loadKDString("为可用的核算组织", "CurrencyMutilImportPlugin_4", BOS, new Object[0]);
            String errorMsg = String.format(ERRMSG, message1, orgNumber, message2);
            e.setCancelMessage(errorMsg);
            return;
        }

        // 判断是否有新增权限
        if ("new".equals(importtype) && !hasNewPerOrgsSet.contains(orgNumber)) {
            e.setCancel(true);
            String message1 = ResManager.loadKDString("您没有", CURRENCYMIP5, BOS, new Object[0]);
            String message2 = ResManager.loadKDString("的“核算组织本位币设置”的“新增”权限。", "CurrencyMutilImportPlugin_6", BOS, new Object[0]);
            String errorMsg = String.format(ERRMSG, message1, orgNumber, message2);
            e.setCancelMessage(errorMsg);
            return;
        }
        // 判断是否有修改权限
        if ("override".equals(importtype) && !hasModifyPerOrgsSet.contains(orgNumber)) {
            e.setCancel(true);
            e.setCancel(true);
            String message1 = ResManager.loadKDString("您没有", CURRENCYMIP5, BOS, new Object[0]);
            String message2 = ResManager.loadKDString("的“核算组织本位币设置”的“修改”权限", "CurrencyMutilImportPlugin_7", BOS, new Object[0]);
            String errorMsg = String.format(ERRMSG, message1, orgNumber, message2);
            e.setCancelMessage(errorMsg);
            return;
        }
        // If an org already has a record, the row counts as a modification and needs modify
        // permission. Otherwise it counts as new and needs add permission. A user with only add
        // permission can therefore bring in new orgs, but rows for existing orgs are cancelled.
        if ("overridenew".equals(importtype)) {

           if (existsNumberOrgSet.contains(orgNumber)) {
                // 判断是否有修改权限
                if (!hasModifyPerOrgsSet.contains(orgNumber)) {
                    e.setCancel(true);
                    String message1 = ResManager.loadKDString("您没有", CURRENCYMIP5, BOS, new Object[0]);
                    String message2 = ResManager.loadKDString("的“核算组织本位币设置”的“修改”权限", "CurrencyMutilImportPlugin_7", BOS, new Object[0]);
                    String errorMsg = String.format(ERRMSG, message1, orgNumber, message2);
                    e.setCancelMessage(errorMsg);
                    return;
                }
            } else {
               if (!hasNewPerOrgsSet.contains(orgNumber)) {
                   e.setCancel(true);
                   String message1 = ResManager.loadKDString("您没有", CURRENCYMIP5, BOS, new Object[0]);
                   String message2 = ResManager.loadKDString("的“核算组织本位币设置”的“新增”权限。", "CurrencyMutilImportPlugin_6", BOS, new Object[0]);
                   String errorMsg = String.format(ERRMSG, message1, orgNumber, message2);
                   e.setCancelMessage(errorMsg);
                   return;
               }
           }
        }
    }

}
