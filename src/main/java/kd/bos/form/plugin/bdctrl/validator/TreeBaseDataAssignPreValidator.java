/*
 * Checks that tree-structured base data chosen for assignment can be assigned to the current org.
 * Once the parent validator's checks pass, otherBusinessValidate collects each selected leaf's
 * long number along with every ancestor prefix. It then asks BaseDataAssignService for the
 * integrity node tree and rejects any selected id missing from that tree. Finally, every
 * descendant's node text, used as its control strategy, must equal its top-level node's text.
 * getSelectFields adds the leaf flag and long number that this logic reads, and integrityValidate
 * loads rows itself and uses the org fixed at construction.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.util.CollectionUtils;

/**
 * 树形资料分配前置校验器<br/>
 *
 */
public class TreeBaseDataAssignPreValidator extends BaseDataAssignPreValidator {
    /**
     * 是否明细节点的标识
     **/
    private static final String KEY_IS_LEAF = "isleaf";
    private static final String KEY_LONG_NUMBER = "longnumber";
    private static final String KEY_PARENT = "parent";
    /**
     * 分配时，当前操作关联的组织
     */
    private Long currentOrgId;

    /**
     * Stores the org that integrityValidate passes on. A direct call to otherBusinessValidate uses
     * its own parameter instead.
     */
    public TreeBaseDataAssignPreValidator(IFormView view, String entity, String type, Long currentOrgId) {
        super(view, entity, type);
        this.currentOrgId = currentOrgId;
    }

    @Override
    Set<String> getSelectFields() {
        // Extends the parent's field set so that loaded rows carry the leaf flag and long number
        // read in otherBusinessValidate.
        Set<String> selectFields = super.getSelectFields();
        selectFields.addAll(Arrays.asList(KEY_IS_LEAF, KEY_LONG_NUMBER));
        return selectFields;
    }

    public boolean integrityValidate(List<Long> dataIds, Collection<String> fields){
        DynamicObjectCollection collection = getDataCollectionByDataIds(dataIds, fields);
        return otherBusinessValidate(currentOrgId, collection, dataIds);
    }

    /**
     * 树形资料分配完整性校验
     *
     * @return 校验结果
     */
    @Override
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        // The parent's checks come first, and a failure there returns before any tree query runs.
        if (!super.otherBusinessValidate(currentOrgId, collection, dataIds)) {
            return false;
        }
        //选中节点
        Map<Long, String> selectNodeMap = new HashMap<>(dataIds.size());
        Set<Long> leafNodeIds = new HashSet<>(collection.size());
        List<String> longNumberList = new ArrayList<>(10);
        String dlm = BaseDataCommonService.getLongNumberDLM(entity);
        // Only leaf rows contribute long numbers. A leaf with a blank long number is still
        // recorded as a leaf id. A non-leaf selected row passes only if its id appears in the
        // returned tree.
        for (DynamicObject data : collection) {
            Long id = data.getLong("id");
            selectNodeMap.put(id, data.getString("number"));
            if (data.getBoolean(KEY_IS_LEAF)) {
                leafNodeIds.add(id);
                String longNumber = data.getString(KEY_LONG_NUMBER);
                if (StringUtils.isBlank(longNumber)) {
                    continue;
                }
                longNumberList.add(longNumber);
                //取出所有上级long_number
                if (longNumber.contains(dlm)) {
                    this.getLongNumbers(longNumberList, longNumber, dlm);
                }
            }
        }
        BaseDataAssignService service = new BaseDataAssignService(entity);
        // The service builds the tree at currentOrgId from these long numbers and leaf ids, and
        // collectDataId flattens the ids from every depth.
        List<TreeNode> nodes = service.getIntegrityNodes(longNumberList, leafNodeIds, currentOrgId);
        Set<Long> integrityDataIds = new HashSet<>(16);
        collectDataId(nodes, integrityDataIds);
        //超出分配范围
        for (Long id : dataIds) {
            if (integrityDataIds.contains(id)) {
                selectNodeMap.remove(id);
            }
        }
        if (!CollectionUtils.isEmpty(selectNodeMap)) {
            StringJoiner joiner = new StringJoiner("\r\n");
            // 未通过完整性校验的节点
            selectNodeMap.forEach((k, v) ->
                    joiner.add(String.format(ResManager.loadKDString(
                                    "%1$s：分配时必须包含明细资料才能分配。", "TreeBaseDataAssignPreValidator_1",
                                    "bos-bd-formplugin", new Object[]{}),
                            v)));
            // A single failure shows a tip. Several failures open a message whose header gives the
            // count of passed ids and the count of failures, for example 5 and 2.
            if (selectNodeMap.size() == 1) {
                this.getView().showTipNotification(joiner.toString());
            } else {
                String msg = ResManager.loadKDString("共%1$s条数据，校验失败%2$s条", "TreeBaseDataAssignPreValidator_2",
                        "bos-bd-formplugin", new Object[0]);
                this.getView().showMessage(
                        String.format(msg, dataIds.size(), selectNodeMap.size()),
                        joiner.toString(), MessageTypes.Default);
            }
            return false;
        }
        // Reached only when every selected id passed the integrity check.
        if (!checkCtrlStrategy(nodes)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("上下级资料控制策略不一致，不允许分配。", "TreeBaseDataAssignPreValidator_0",
                            "bos-bd-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    private void collectDataId(List<TreeNode> nodes, Set<Long> dataIds) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        for (TreeNode node : nodes) {
            dataIds.add(Long.valueOf(node.getId()));
            List<TreeNode> children = node.getChildren();
            this.collectDataId(children, dataIds);
        }
    }

    /**
     * 判断树形资料上下级ctrlstrategy是否一致
     */
    private boolean checkCtrlStrategy(List<TreeNode> nodes) {
        if (CollectionUtils.isEmpty(nodes)) {
            return true;
        }
        for (TreeNode node : nodes) {
            String strategy = node.getText();
            List<TreeNode> children = node.getChildren();
            if (!validateChildrenStrategy(children, strategy)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: a root "1" with a child "1" and a grandchild "2" fails at the grandchild, because
     * the root's strategy is passed down rather than the parent's. A child with empty text always
     * fails.
     */
    private boolean validateChildrenStrategy(List<TreeNode> children, String strategy) {
        if (CollectionUtils.isEmpty(children)) {
            return true;
        }
        for (TreeNode node : children) {
            String childStrategy = node.getText();
            if (StringUtils.isEmpty(childStrategy) || !childStrategy.equals(strategy)) {
                return false;
            }
            boolean sameStrategy = validateChildrenStrategy(node.getChildren(), strategy);
            if (!sameStrategy) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取longnumber所有上级
     */
    private void getLongNumbers(List<String> numberList, String longNumber, String dlm) {
        // Strips the last segment and recurses until no delimiter remains, adding each prefix. It
        // is called only when longNumber contains the delimiter, so lastIndex is never -1.
        int lastIndex = longNumber.lastIndexOf(dlm);
        String number = longNumber.substring(0, lastIndex);
        numberList.add(number);
        if (number.contains(dlm)) {
            this.getLongNumbers(numberList, number, dlm);
        }
    }
}
