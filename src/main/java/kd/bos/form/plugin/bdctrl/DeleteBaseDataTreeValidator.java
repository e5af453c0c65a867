/*
 * Checks which selected tree nodes of a base data entity may be deleted by the business org given
 * in the "createOrg" option. validate takes the entity type from the first entity and hands it to
 * deleteValidate. That method reorders the shared dataEntities array so deeper long numbers come
 * first, using quickSortInternally, partition and compare. It then checks each node's enabled
 * flag, creation org, assignment rows in the use-registration table, and references through one
 * BaseDataCheckRefrence. Any failure records the node's and its parent's long numbers in a set, so
 * ancestors visited later are refused as well.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * module:基础数据管理
 * description: 删除基础数据校验
 */
public class DeleteBaseDataTreeValidator extends AbstractValidator
{
  	/**
  	 * Suffix appended to the entity table alias to name its use-registration table; deleteValidate
  	 * builds the same name from a literal.
  	 */
  	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
  
  	/**
  	 * Field key read both on a node and on its parent ("parent.longnumber"); compare splits it on
  	 * the separator from getLongNumberDLM to measure depth.
  	 */
  	public static final String LONGNUMBER = "longnumber";
    private static final Log log = LogFactory.getLog(DeleteBaseDataTreeValidator.class);

    @Override
    public void validate()
    {
        // Also guards the dataEntities[0] access below.
        if (dataEntities == null || dataEntities.length <= 0)
        {
            return;
        }

        // One entity type, taken from the first entity, serves the whole batch.
        BasedataEntityType entityType = (BasedataEntityType) dataEntities[0].getDataEntity().getDataEntityType();
        deleteValidate(entityType);
    }

    /**
     * 删除校验
     *
     * @param entityType
     */
    public void deleteValidate(BasedataEntityType entityType)
    {
        // Name of the number property, used only to fill in the reference error text.
        String number = entityType.getNumberProperty();
        // Long numbers of failed nodes and their parents; blank entries, such as a root's missing
        // parent long number, are skipped by the lookup below.
        Set<String> failSet = new HashSet<>();
        // A single checker serves every node, and addIgnoreRefEntityIds adds the option entity ids
        // to it on each pass.
        BaseDataCheckRefrence check = new BaseDataCheckRefrence();
        String primaryKey = entityType.getPrimaryKey().getName();
        String useOrgIDStr = null;
        try {
            useOrgIDStr = this.getOption().getVariableValue("createOrg");
        } catch (Exception e) {
            // A failed option read is only logged and then treated as a missing option.
            log.error(e.getMessage());
        }

        // Without a creation org the method returns early, so no node gets an error.
        if (StringUtils.isEmpty(useOrgIDStr)) {
            return;
        }

        // The option must hold a decimal long; otherwise parseLong throws NumberFormatException.
        Long useOrgID = Long.parseLong(useOrgIDStr);
        DynamicObject dynamicObject = null;
        DynamicObject createorg = null;

        // 按长编码层级从深到浅排序，使下级节点先于上级节点校验，
        // 下级节点校验失败时，其上级节点也随之不允许删除
        quickSortInternally(dataEntities, 0,dataEntities.length-1, entityType);
        // Separator used in the prefix test below; it is looked up once for the loop.
        String longNumberDLM = getLongNumberDLM(entityType);
        String baseDataTableName = null;
        for (int i = 0; i < dataEntities.length; i++)
        {
            // 获得当前节点及其父节点的长编号
            dynamicObject = dataEntities[i].getDataEntity();
            String longNumber = dynamicObject.getString(DeleteBaseDataTreeValidator.LONGNUMBER);
            String parentLongNumber = dynamicObject.getString("parent."+DeleteBaseDataTreeValidator.LONGNUMBER);
            boolean enable = dynamicObject.getBoolean("enable");
            boolean subtreeFailed = false;
            //如果之前校验失败的长编号是当前节点或其下级节点的长编号，代表此节点也不满足删除条件
            for(String failedNumber : failSet){
              if(StringUtils.isBlank(failedNumber)){
                continue;
              }
              // With separator ".", failed "01.02.03" and current "01.02" gives
              // startsWith("01.02.") true, so "01.02" is refused; appending the separator keeps
              // "01.020" from counting as a descendant of "01.02".
              if(failedNumber.equals(longNumber) || failedNumber.startsWith(longNumber + longNumberDLM)){
                subtreeFailed = true;
                break;
              }
            }

            if (subtreeFailed)
            {
                // Recording this node's own long number carries the failure further up to
                // ancestors that come later in the depth order.
                failSet.add(longNumber);
                addErrorMessage(dataEntities[i],
                        ResManager.loadKDString("子节点未能删除。",
                                "DeleteBaseDataTreeValidator_0", "bos-form-business", new Object[0]));
                dataEntities[i] = null;
            }
            else
            {
                // Loads the option entity ids into the checker before checkRef runs for this node.
                addIgnoreRefEntityIds(check);
                // 如果所选中的节点集合存在禁用的节点，无法进行删除
                if (!enable)
                {
                    // A disabled node marks itself and its parent as failed but gets no message
                    // here, and it still goes through the checks below.
                    failSet.add(longNumber);
                    failSet.add(parentLongNumber);
                }
                createorg = dynamicObject.getDynamicObject("createorg");
                // 创建组织切换后与基础数据中的创建组织不同，不允许删除
                // The comparison is Long.equals, so it matches only when the primary key value is
                // a Long with the same value. A node without a creation org goes on to the
                // assignment and reference checks.
                if (createorg != null && !useOrgID.equals(createorg.getPkValue()))
                {
                    failSet.add(longNumber);
                    failSet.add(parentLongNumber);
                    addErrorMessage(dataEntities[i],
                            ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。",
                                    "DeleteBaseDataTreeValidator_1", "bos-form-business", new Object[0]));
                    dataEntities[i] = null;
                }
                else
                {
                  //ID查询对应的动态对象的reg动态对象
                 String dataTableUseName = null;
                  // The table alias is read from the first node that gets this far and is reused
                  // for the rest.
                  if(baseDataTableName == null){
                    baseDataTableName = dynamicObject.getDataEntityType().getAlias();
                  }
                 // The use-registration table name is the alias followed by "UseReg".
                 dataTableUseName = baseDataTableName  + "UseReg";
                  //获取实体的数据库路由
                  String dbRouteKey = dynamicObject.getDataEntityType().getDBRouteKey();
                  // The query runs on the entity's own database route.
                  DBRoute dbRoute = DBRoute.of(dbRouteKey);
                  // The cast needs the primary key value to be a Long.
                  Long dataId = (Long)dynamicObject.getPkValue();
                  // Picks the use orgs this record is assigned to (FisAssign '1'); only whether
                  // any row exists is used.
                  String sql = " SELECT  mu.fuseorgid uoid from " + dataTableUseName
                      + " mu  where mu.fdataid = " + dataId + " and mu.FisAssign = '1' ";
                  List<String> AssignResult = DB.query(dbRoute, sql, null, new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws Exception {
                      List<String> list = new ArrayList<>(8);
                      while (rs.next()) {
                        list.add(rs.getString(1));
                      }
                      return list;
                    }
                  });
                  // An assigned node gets an error and, like the other failures, holds back its
                  // ancestors; it keeps its array slot.
                  if(AssignResult != null && AssignResult.size() > 0 ){
                        failSet.add(longNumber);
                        failSet.add(parentLongNumber);
                        addErrorMessage(dataEntities[i], ResManager.loadKDString("当前数据已被分配，不允许删除。",
                            "DeleteBaseDataTreeValidator_2", "bos-bd-formplugin",
                            new Object[0]));
                  }else{
                    // The reference check is keyed by the value of the entity's primary key
                    // property.
                    BaseDataCheckRefrenceResult result = check.checkRef(entityType,
                          dynamicObject.get(primaryKey));
                    // A non-null reference key means some other data refers to this record.
                    if (result.getRefenceKey() != null) {
                      failSet.add(longNumber);
                      failSet.add(parentLongNumber);
                      addErrorMessage(dataEntities[i],
                          String.format(ResManager.loadKDString("%s:存在引用不允许删除。",
                                  "DeleteBaseDataTreeValidator_3", "bos-bd-formplugin",
                                  new Object[0]),
                              dynamicObject.get(number)));
                      dataEntities[i] = null;
                    }
                  }
                }
            }
        }
    }

  	/**
  	* 按长编码层级对基础资料进行快速排序，以最后一个元素为主元，层级比主元深的数据排在数组前方
  	* @param entities
  	* @param low   最小指标
  	* @param high  最大指标
  	* @param entityType   实体类
  	*/
  	private void quickSortInternally(ExtendedDataEntity[] entities, int low , int high, BasedataEntityType entityType) {
      // A range of zero or one element is already in order.
      if (low >= high) {
        return;
      }
      // 一趟排序之后分隔两个数组的下标
      int partitionIndex = partition(entities, low, high, entityType);
      // 递归处理左侧的数组
      quickSortInternally(entities, low, partitionIndex - 1, entityType);
      // 递归处理右侧的数组
      quickSortInternally(entities, partitionIndex + 1, high, entityType);
    }
  
  	/**
  	* 比较longnumber的层级
  	* @param entitie1
  	* @param entitie2
  	* @param entityType
  	* @return               1 表示 entitie1 的层级比 entitie2 深
  	* 						-1 表示 entitie1 的层级不比 entitie2 深
  	*/
    public int compare(ExtendedDataEntity entitie1,ExtendedDataEntity entitie2, BasedataEntityType entityType){
      DynamicObject dynamicObject1 = entitie1.getDataEntity();
      DynamicObject dynamicObject2 = entitie2.getDataEntity();
      String longNumberDLM = getLongNumberDLM(entityType);

      // Depth is the number of segments, and the separator is escaped with a backslash so "." is
      // matched literally: "01.02.03" has 3 segments and "01.02" has 2, which returns 1. Equal
      // depths return -1, never 0.
      if (dynamicObject1.getString(DeleteBaseDataTreeValidator.LONGNUMBER).split("\\" + longNumberDLM).length > dynamicObject2.getString(DeleteBaseDataTreeValidator.LONGNUMBER).split("\\" + longNumberDLM).length){
        return 1;
      } else{
        return -1;
      }
    }

    private static String getLongNumberDLM(BasedataEntityType entityType) {
      String longNumberDLM = ".";
      for (IDataEntityProperty property : entityType.getProperties()) {
        // The separator from the last ParentBasedataProp found wins; "." is kept when the type has
        // none.
        if (property instanceof ParentBasedataProp) {
          longNumberDLM  = ( (ParentBasedataProp) property).getLongNumberDLM();
        }
      }
      return longNumberDLM;
    }

  	/**
  	* 快速排序的一趟划分，以最后一个元素为主元，层级比主元深的数据排在数组前方，其余排在后方
  	* @param entities
  	* @param low   最小指标
  	* @param high  最大指标
  	* @param entityType   实体类
  	* @return    主元所在的分隔下标
  	*/
    private int partition(ExtendedDataEntity[] entities, int low, int high, BasedataEntityType entityType) {
      // 以最后一个元素作为分隔值指标
      ExtendedDataEntity mainPointData = entities[high];
      // 定义i表示层级比分隔指标深的最后一个元素
      int i = low - 1;
      // 遍历数组,i及其前面元素的长编码层级比主指针深
      for (int j = low; j < high; j++) {
        // Only strictly deeper entries move left, and equal depths stay right. Trace for depths
        // [2,3,1] with pivot 1: both 2 and 3 are deeper, i reaches 1, and the pivot stays at index
        // 2.
        if (compare(entities[j], mainPointData, entityType) > 0) {
          ++i;
          // Skips swapping an entry with itself while every entry so far is deeper.
          if (i == j) {
            continue;
          }
          ExtendedDataEntity tmp = entities[i];
          entities[i] = entities[j];
          entities[j] = tmp;
        }
      }
      // 当前i指向最后一个层级比主指针深的元素，将其后一个元素与分隔指标交换
      ExtendedDataEntity tmp = entities[i + 1];
      // Puts the pivot just after the last deeper entry, so deeper entries lie left of the
      // returned index and the rest lie right.
      entities[i + 1] = entities[high];
      entities[high] = tmp;
      return i + 1;
    }

    /**
     * Both options are comma-separated entity id lists, and blank pieces are skipped; "a, ,b" adds
     * a and b.
     */
    private void addIgnoreRefEntityIds(BaseDataCheckRefrence checker) {
        RefObject<String> opValue = new RefObject();//IgnoreRefEntityIds
        // tryGetVariableValue reports whether the option exists and fills opValue when it does.
        if (getOption().tryGetVariableValue("ignorerefentityids", opValue)
                && StringUtils.isNotBlank((CharSequence) opValue.getValue())) {
            String[] entityIds = StringUtils.split(opValue.getValue(), ",");
            for (String entityId : entityIds) {
                if (StringUtils.isNotBlank(entityId)) {
                    checker.getIgnoreRefEntityIds().add(entityId);
                }
            }
        }
        //如果参数中给定了checkrefentityids，则将其作为需要做引用校验的实体id
        opValue = new RefObject();
        // A fresh holder keeps the ignore list from being read again as the check list.
        if (getOption().tryGetVariableValue("checkrefentityids", opValue)
            && StringUtils.isNotBlank((CharSequence) opValue.getValue())) {
          String[] entityIds = StringUtils.split(opValue.getValue(), ",");
          for (String entityId : entityIds) {
            if (StringUtils.isNotBlank(entityId)) {
              checker.getCheckRefEntityIds().add(entityId);
            }
          }
        }
    }
}
