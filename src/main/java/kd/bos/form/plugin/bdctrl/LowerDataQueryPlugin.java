/*
 * List plugin that shows records of the entity named by "entityNumber" that are usable by the org
 * in "useOrgId" or by any of its subordinate orgs under the entity's control view. getOrgIds
 * computes that org set once and keeps it in orgIds. getCommonFilter turns it into a visibility
 * filter: for new-model entities it uses use-bit indexes plus globally shared rows, and otherwise
 * it uses ids from a SQL query on the entity table and its UseReg table. search ANDs this filter
 * with LIKE conditions built from the search box and stores those fields in the page cache. The
 * nested LowerDataQueryProvider rebuilds both filters from there when it counts rows. The provider
 * is installed from initialize, registerListener and afterCreateNewData.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * module:基础数据管理
 * description: 下级组织数据查询列表插件
 */
public class LowerDataQueryPlugin extends AbstractListPlugin implements SearchEnterListener
{
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String USEORGID = "useOrgId";
    /**
     * Page-cache key holding the JSON of the last search fields; getSearchFilter(String) reads it
     * back for counting.
     */
    private static final String KEY_SEARCH_FIELD = "search_filed";
    public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    /**
     * Stays null until getOrgIds first runs and is never reset, so the first org set serves the
     * whole form.
     */
    private Set<Long> orgIds = null;

    @Override
    public void initialize()
    {
        BillList billList = this.getControl("billlistap");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        billList.setBillFormId(entityNumber);

        billList.addCreateListDataProviderListener(args -> {
            // Every list data request goes through LowerDataQueryProvider so the row counts follow
            // the same filters.
            args.setListDataProvider(new LowerDataQueryProvider(entityNumber));
        });

        //根据基础资料的主数据类型，隐藏不使用的编码、名称列
        billList.addCreateListColumnsListener(beforeCreateListColumnsArgs -> {
            // Other-master-id entities show masterid.name and masterid.number, so their plain name
            // and number columns are hidden; other entities hide the masterid columns instead.
            if (BaseDataCommonService.isOtherMasterIdType(entityNumber)) {
                beforeCreateListColumnsArgs.getListColumn("name").setVisible(0);
                beforeCreateListColumnsArgs.getListColumn("number").setVisible(0);
            } else {
                beforeCreateListColumnsArgs.getListColumn("masterid.name").setVisible(0);
                beforeCreateListColumnsArgs.getListColumn("masterid.number").setVisible(0);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object org = parameter.getCustomParam(USEORGID);
        String entity = (String)parameter.getCustomParam(ENTITYNUMBER);
        // Without a use org the list gets no visibility filter, and only the error notification is
        // shown.
        if(StringUtils.isBlank(org)){
            this.getView().showErrorNotification(ResManager.loadKDString("业务组织类型异常",
                    "LowerDataQueryPlugin_0", "bos-bd-formplugin", new Object[0]));
            return;
        }
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(args -> {
            args.setListDataProvider(new LowerDataQueryProvider(entity));
        });
        QFilter commonFilter = getCommonFilter(entity);
        // Added to the list's filter parameter so the first load already respects the org scope.
        billList.getFilterParameter().getQFilters().add(commonFilter);
        billList.clearSelection();
    }

    private Set<Long> getOrgIds() {
        if (orgIds == null) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Object org = parameter.getCustomParam(USEORGID);
            String entity = (String)parameter.getCustomParam(ENTITYNUMBER);
            // Expects useOrgId to be present and to print as a long.
            orgIds = getAllCuSubordinateOrgIds(Long.valueOf(org.toString()),entity);
        }
        return orgIds;
    }

    @Override
    public void registerListener(EventObject e)
    {
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        String entity = (String)this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(args -> {
            args.setListDataProvider(new LowerDataQueryProvider(entity));
        });
    }

    @Override
    public void search(SearchEnterEvent event)
    {
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        Set<Long> orgIds = getOrgIds();
        // A search with no orgs leaves the list as it was.
        if(CollectionUtils.isEmpty(orgIds)){
            return;
        }
        BillList billList = this.getControl("billlistap");
        billList.setBillFormId(entityNumber);

        QFilter commonFilter = getCommonFilter(entityNumber);

        //保存搜索框查询条件数据
        List<Map<String, Object>> searchFields = event.getSearchFields();
        if (null != searchFields && !searchFields.isEmpty()) {
            // Stored so the count provider, which never sees the search event, can rebuild the
            // same search filter.
            this.getPageCache().put(KEY_SEARCH_FIELD, SerializationUtils.toJsonString(searchFields));
        } else {
            this.getPageCache().remove(KEY_SEARCH_FIELD);
        }

        QFilter orFilter = getSearchFilter(entityNumber, event.getSearchFields());
        if (null != orFilter) {
            // The search conditions narrow the org visibility filter and never widen it.
            billList.setFilter(commonFilter.and(orFilter));
        } else {
            billList.setFilter(commonFilter);
        }
        billList.clearSelection();
        billList.refresh();
    }

    /**根据是否新模式返回不同过滤条件
     * @param entity
     * @return
     */
    private QFilter getCommonFilter(String entity){
        Set<Long> orgIds = getOrgIds();
        if (BaseDataCommonService.isNewModel(entity)) {
            //通过useOrgids获取并集使用位
            Set<Integer> bitIndexes = BaseDataUseRelQueryEngine.getAllUseBitByOrgIds(orgIds, entity);
            BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
            String billStatusKey = dt.getBillStatus();
            // The status condition is dropped when the entity has no bill status field or that
            // field is not stored in the database.
            boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            QFilter commonFilter = new QFilter("bitindex", "in", bitIndexes);
            QFilter globalShareFilter = new QFilter("ctrlstrategy", "=", "5");
            if (!isIgnoreStatus) {
                QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
                commonFilter = commonFilter.and(statusFilter);
                globalShareFilter = globalShareFilter.and(statusFilter);
            }
            // Result: (bitindex in indexes AND status = C) OR (ctrlstrategy = 5 AND status = C),
            // with the status parts present only when the status field exists.
            return commonFilter.or(globalShareFilter);
        }
        //老模式通过useorgids获取所有数据的id，再通过id过滤
        Set<Long> ids = getIdsByEntityNumberAndUseOrgId(entity, orgIds);
        // Old-model entities are narrowed to the exact id set returned by the SQL below.
        return new QFilter("id", "in", ids);
    }

    /**获取搜索条件
     * @param entityNumber
     * @param searchFields
     * @return
     */
    private QFilter getSearchFilter(String entityNumber, List<Map<String, Object>> searchFields){
        if (null != searchFields && !searchFields.isEmpty()) {
            QFilter orFilter = null;
            //是否其他主数据类型
            boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityNumber);
            for (Map<String, Object> map : searchFields) {
                // Each search map carries parallel lists of field names and search texts.
                List<String> filedList = (List<String>) map.get("fieldName");
                List<String> textList = (List<String>) map.get("value");

                String filelistStr= SerializationUtils.toJsonString(filedList);
                String textlistStr = SerializationUtils.toJsonString(textList);

                // Overwritten for each map, so after the loop these keys hold the last map's
                // lists.
                this.getPageCache().put("filedList",filelistStr);
                this.getPageCache().put("searchfiled",textlistStr);
                for (String filed : filedList) {
                    //其他主数据类型的编码和名称用masterid.number,masterid.name
                    if (isOtherMasterIdType) {
                        if("number".equals(filed)){
                            filed = "masterid.number";
                        }if("name".equals(filed)){
                            filed = "masterid.name";
                        }
                    }
                    // Every field is paired with every text and the results are ORed; fields
                    // [number, name] with text "ab" match number LIKE %ab% or name LIKE %ab%.
                    for (String s : textList) {
                        if (null == orFilter) {
                            orFilter = new QFilter(filed, "like", "%" + s + "%");
                        }
                        QFilter filter = new QFilter(filed, "like", "%" + s + "%");
                        orFilter = QFilter.or(orFilter, filter);
                    }
                }
            }
            return orFilter;
        }
        return null;

    }

    /**根据基础资料编码和可用业务组织获取所有数据的id（老模式）
     * @param entityNumber
     * @param useOrgIds
     * @return
     */
    private Set<Long> getIdsByEntityNumberAndUseOrgId(String entityNumber, Set<Long> useOrgIds) {
        IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
        String tableName = dt.getAlias();
        String useRegTableName = tableName + LowerDataQueryPlugin.BASEDATAUSEREGSUFFIX;
        StringBuilder sb = new StringBuilder();
        // First part: audited rows whose control strategy is 5, which is the same code
        // getCommonFilter treats as global sharing.
        sb.append(" select c.fid fdataid from ").append(tableName)
                .append(" c  where c.fstatus ='C' and c.FCTRLSTRATEGY ='5'");
        sb.append(" union");
        // Second part: audited rows registered in the UseReg table for any of the orgs.
        sb.append(" select t.fdataid from ").append(useRegTableName).append(" t");
        sb.append(" inner join ").append(tableName).append(" c on t.fdataid =c.fid")
                .append(" where c.fstatus ='C'");
        sb.append(" and t.fuseorgid in ").append("(");
        for (Long useId : useOrgIds) {
            sb.append(useId).append(",");
        }
        // Drops the trailing comma, so ids {1, 2} become "(1,2)".
        sb.deleteCharAt(sb.lastIndexOf(",")).append(")");
        sb.append(" union");
        // Third part: audited rows with control strategy 6 whose creation org is one of the orgs.
        sb.append(" select e.fid fdataid from ").append(tableName)
                .append(" e where e.fstatus ='C' and e.FCTRLSTRATEGY ='6'");
        sb.append(" and e.fcreateorgid in ").append("(");
        for (Long useId : useOrgIds) {
            sb.append(useId).append(",");
        }
        sb.deleteCharAt(sb.lastIndexOf(",")).append(")");
        // UNION removes duplicate ids across the three parts, and the set collects what is left.
        return DB.query(DBRoute.of(dt.getDBRouteKey()),sb.toString(),rs -> {
            Set<Long> set = new HashSet<>(16);
            while (rs.next()) {
                set.add(rs.getLong(1));
            }
            return set;
        });
    }

    /**通过businessOrgId获取可用的所有下属业务组织Ids
     * @param currentOrgId
     * @return
     */
    private Set<Long> getAllCuSubordinateOrgIds(Long currentOrgId,String entity){
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        AssignQueryService service = new AssignQueryService();
        // Subordinates are resolved within the entity's control view, and the current org is then
        // added to the set.
        Set<Long> result = service.getAllCuSubordinateOrgIds((Long)ctrlView.getPkValue(), currentOrgId);
        result.add(currentOrgId);
        return result;
    }

    /**
     * 根据页面缓存中保存的搜索框条件获取搜索条件
     */
    private QFilter getSearchFilter(String entity) {
        String value = this.getPageCache().get(KEY_SEARCH_FIELD);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Turns the cached JSON back into search maps, which feed the same builder that search
        // uses.
        List<Map<String, Object>> searchFields = SerializationUtils.fromJsonStringToList(value, Map.class);
        return getSearchFilter(entity, searchFields);
    }

    private class LowerDataQueryProvider extends ListDataProvider {

        private String entity;
        LowerDataQueryProvider(String entity) {
            this.entity = entity;
        }

        @Override
        public int getRealCount() {
            // The real count and the max count both come from getCount, so the list total follows
            // the org filter.
            return getCount();
        }

        @Override
        public void setQueryBuilder(QueryBuilder queryBuilder){
            // Turns off the query builder's exceeded-max-count setting before passing it to the
            // parent provider.
            queryBuilder.setExceedMaxCount(false);
            super.setQueryBuilder(queryBuilder);
        }

        @Override
        public int getMaxCount() {
            return getCount();
        }

        private int getCount() {
            QueryBuilder queryBuilder = getQueryBuilder();
            // Copied into an ArrayList because the list from Arrays.asList cannot grow.
            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
            QFilter commonFilter = getCommonFilter(this.entity);
            QFilter orFilter = getSearchFilter(this.entity);
            if (null != orFilter) {
                commonFilter.and(orFilter);
            }
            filters.add(commonFilter);
            queryBuilder.setFilters(filters.toArray(new QFilter[0]));
            // Counts rows with the query builder's filters plus the org visibility filter.
            return CountQuery.getCount(queryBuilder);
        }
    }
}
