/*
 * Drives the cancel-assignment dialog: the user picks organizations in a list, and the base data
 * records passed in the form's custom parameters are unassigned from them. Pressing OK runs
 * function and data permission checks in beforeClick, then click hands the selected rows to
 * executeCancelAssign. Small jobs call the base data service directly and report at once. Large
 * jobs run in batches on a shared thread pool while the page polls every 500 ms through
 * clientCallBack. The worker and the poller share progress and accumulated failures through two
 * page-cache entries, with a reentrant distributed lock keyed by the page id.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.CancelAssignProgressInfo;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPool;

/**
 * 基础资料取消分配插件
 *
 */
public class BdOrgF7ViewListFormPlugin
        extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(BdOrgF7ViewListFormPlugin.class);
    /**
     * 按钮标识：确定
     */
    private static final String BTN_OK = "btnok";

    /**
     * 组织id
     */
    private static final String PARAM_USE_ORG_ID = "useOrgId";
    /**
     * 标准基础资料number
     */
    private static final String PARAM_BD_ENTITY = "entityNumber";
    /**
     * 取消分配数据
     */
    private static final String PARAM_CANCEL_DATA = "cancel_data";

    /**
     * 缓存key：进度
     */
    private static final String CACHE_KEY_PROGRESS = "cache_progress";
    /**
     * 缓存key：取消分配结果
     */
    private static final String CACHE_KEY_CANCEL_RS = "cache_cancel_rs";

    /**
     * 系统标识：基础平台元数据
     */
    private static final String BOS_BD_FORM_PLUGIN = "bos-bd-formplugin";

    /**
     * 批次 -- 最小数量限制
     */
    private static final int PRO_MIN_TOTAL_SIZE = 100_000;
    /**
     * 批次 -- 最小组织数量限制
     */
    private static final int PRO_MIN_ORG_SIZE = 100;
    /**
     * 每批次取消分配最大数据量：单据数*组织数
     */
    private static final int BATCH_MAX_TOTAL_SIZE = 10_000_000;
    /**
     * 回调方法name：call_back_cancel_assign
     */
    private static final String CALL_BACK_CANCEL_ASSIGN_NAME = "call_back_cancel_assign";

    /**
     * Registering the OK button makes it raise beforeClick, which can cancel the click, and then
     * click, which runs the unassignment.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 按钮事件监听
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The filter container title is replaced with the localized unassign caption and then
        // pushed to the client with updateView.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // 设置头部标题
        String title = ResManager.loadKDString("取消分配", "BdOrgF7ViewListFormPlugin_3",
                BOS_BD_FORM_PLUGIN, new Object[0]);
        filterContainer.setTitle(new LocaleString(title));
        this.getView().updateView("filtercontainerap");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Gate for the OK button: cancelling the event here keeps click from running, so no
        // unassignment starts unless both permission checks pass.
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }

        Button btnOk = (Button) source;
        if (!BTN_OK.equals(btnOk.getKey())) {
            return;
        }
        Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
        // 应用标识
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityNumber = (String) paramsMap.get(PARAM_BD_ENTITY);
        // Missing cancel data leaves an empty id list, and the data rule check below is called
        // with that empty list.
        Object param = paramsMap.get(PARAM_CANCEL_DATA);
        List<Long> dataIds = Collections.emptyList();
        if (null != param) {
            dataIds = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
        }

        // 取消使用组织的ID
        long createOrg = Long.parseLong(paramsMap.get(PARAM_USE_ORG_ID).toString());
        // 操作名称：取消分配
        String opName = ResManager.loadKDString("取消分配", "BdOrgF7ViewListFormPlugin_3",
                BOS_BD_FORM_PLUGIN, new Object[0]);
        // 操作代码：80513209000000ac
        boolean hasFuncPerm = PermissionValidatorHelper.checkFuncPerm(
                "DIM_ORG", createOrg, appId, entityNumber,
                "80513209000000ac", opName, this.getView());
        // Without function permission on the using org, the click is cancelled and this method
        // shows nothing further.
        if (!hasFuncPerm) {
            evt.setCancel(true);
            return;
        }

        // 校验数据权限
        Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId, entityNumber,
                "80513209000000ac", createOrg, opName, dataIds);
        // The data rule check reports refused records as message strings. When there are any, they
        // are shown in a separate form and the click is cancelled; otherwise the event goes on to
        // click.
        List<String> messages = (List<String>) map.get("messages");
        if (!messages.isEmpty()) {
            FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
            this.getView().showForm(parameter);
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        Button btnOk = (Button) source;
        if (!BTN_OK.equals(btnOk.getKey())) {
            return;
        }
        // Selected rows are organizations, and their primary keys are read as org ids.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要取消分配的组织。", "BdOrgF7ViewListFormPlugin_0",
                            BOS_BD_FORM_PLUGIN, new Object[0]));
            return;
        }
        executeCancelAssign(selectedRows);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Polling handler for background runs. Each call either reschedules itself 500 ms later
        // or, once the worker reports completion, shows the outcome and clears both cache entries.
        String name = e.getName();
        if (!CALL_BACK_CANCEL_ASSIGN_NAME.equals(name)) {
            return;
        }
        // This uses the same lock key as updateProgressInfo and executeCancelAssignError, so reads
        // here do not interleave with their locked read-modify-write of the progress entry.
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            IPageCache pageCache = this.getPageCache();
            String cache = pageCache.getBigObject(CACHE_KEY_PROGRESS);
            // 进度信息空值处理
            if (StringUtils.isBlank(cache)) {
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME, 500);
                return;
            }
            CancelAssignProgressInfo progressInfo = SerializationUtils.fromJsonString(cache,
                    CancelAssignProgressInfo.class);
            // 取消分配结束
            if (progressInfo.complete()) {
                // The worker stores only failures in the results entry. An absent entry therefore
                // means no failures, which executeCancelAssignResult reports as success. Both
                // entries are removed afterwards, so a later run starts from an empty cache.
                this.getView().hideLoading();
                String value = pageCache.getBigObject(CACHE_KEY_CANCEL_RS);
                List<CancelAssignResult> result = Collections.emptyList();
                if (StringUtils.isNotBlank(value)) {
                    result = SerializationUtils.fromJsonStringToList(value, CancelAssignResult.class);
                }
                executeCancelAssignResult(result);
                pageCache.removeBigObject(CACHE_KEY_CANCEL_RS);
                pageCache.removeBigObject(CACHE_KEY_PROGRESS);
            } else {
                // 判断是否需要更新进度信息到缓存
                boolean isIncr = progressInfo.incr();
                // The progress bar is refreshed on every poll. The progress object is written back
                // only when incr returns true.
                showProgressLoading(progressInfo.getCurrPercentage());
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME, 500);
                if (isIncr) {
                    pageCache.putBigObject(CACHE_KEY_PROGRESS,
                            SerializationUtils.toJsonString(progressInfo));
                }
            }
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * 执行取消分配
     *
     * @param orgRows 需要取消分配的组织
     */
    private void executeCancelAssign(ListSelectedRowCollection orgRows) {
        // Runs on the request thread. Any exception, including an unparsable org id parameter, is
        // logged and shown as a generic failure notice.
        try {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // 当前操作组织ID
            Long currentOrgId = Long.valueOf(showParameter.getCustomParam(PARAM_USE_ORG_ID).toString());
            // 校验是否存在取消自己的操作，取消自己时候：组织与当前操作组织必须相同
            if (1 == orgRows.size()) {
                // A single selection equal to the current org is refused with a notice naming its
                // number. When several rows are selected, the current org is instead dropped
                // silently in the loop below.
                ListSelectedRow org = orgRows.get(0);
                if (currentOrgId.equals(Long.valueOf(org.getPrimaryKeyValue().toString()))) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("%s：不可以取消自己的记录。",
                                    "BdOrgF7ViewListFormPlugin_2", BOS_BD_FORM_PLUGIN, new Object[0]),
                                    org.getNumber()));
                    return;
                }
            }

            // 取消分配的组织
            Set<Long> orgIds = new HashSet<>(orgRows.size());
            // 剔除取消分配的组织：自己（有可能多选，选了自己）
            for (ListSelectedRow row : orgRows) {
                // Duplicate keys collapse in the set and the current org is skipped. For example,
                // selecting orgs 5, 7 and 9 while the current org is 9 gives {5, 7}.
                Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
                if (!orgId.equals(currentOrgId)) {
                    orgIds.add(orgId);
                }
            }

            // 取消分配的基础资料
            Object param = showParameter.getCustomParam(PARAM_CANCEL_DATA);
            // Base data ids come from the same JSON parameter that beforeClick checked; a missing
            // parameter leaves the list empty.
            List<Long> dataIds = new ArrayList<>(0);
            if (null != param) {
                dataIds = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
            }
            String entity = (String) showParameter.getCustomParam(PARAM_BD_ENTITY);
            // 是否展示进度条
            boolean isShowProgressLoading = orgIds.size() > PRO_MIN_ORG_SIZE
                    || orgIds.size() * dataIds.size() > PRO_MIN_TOTAL_SIZE;
            // 取消分配
            if (isShowProgressLoading) {
                // 显示进度条
                showProgressLoading(0);
                // 设置callback回调
                this.getView().addClientCallBack(CALL_BACK_CANCEL_ASSIGN_NAME, 500);
                // The async path is taken when more than 100 orgs are selected, or when orgs times
                // records exceeds 100,000 (for example, 50 orgs by 3,000 records gives 150,000).
                // Either condition needs at least one org, so the batch-size division in the
                // worker never divides by zero. The list is copied to a final local so the lambda
                // can capture it.
                List<Long> finalDataIds = dataIds;
                // The progress bar and the first callback are set up before the task is submitted
                // together with the current RequestContext. The task's Boolean result is not
                // awaited here.
                ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
                pool.submit(() -> batchExecuteCancelAssign(orgIds, entity, finalDataIds),
                        RequestContext.get());
            } else {
                // Small jobs run synchronously and report in the same request; this path uses no
                // page cache.
                List<CancelAssignResult> results = BaseDataServiceHelper.cancelAssign(entity,
                        new HashSet<>(dataIds), orgIds);
                executeCancelAssignResult(results);
            }
        } catch (Exception e) {
            LOGGER.error("取消分配是失败", e);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1",
                            BOS_BD_FORM_PLUGIN, new Object[0]));
        }
    }

    /**
     * 批量取消分配
     *
     * @param orgIds  取消分配的组织ID
     * @param entity  取消分配的基础资料标识
     * @param dataIds 取消分配的基础资料ID
     */
    private Boolean batchExecuteCancelAssign(Set<Long> orgIds, String entity, List<Long> dataIds) {
        try {
            // 每批次取消分配的数量
            int pageSize = BATCH_MAX_TOTAL_SIZE / orgIds.size();
            // 树形基础资料取消分配逻辑与普通基础资料不同
            if (BaseDataCommonService.isTreeType(entity)) {
                // Tree records are batched by whole subtrees rather than by position in the id
                // list.
                batchExecuteCancelAssignTreeData(orgIds, entity, dataIds, pageSize);
            } else {
                // Example: 120,000 ids with pageSize 50,000 give totalPage 3, because the
                // remainder of 20,000 adds a page. The slices are [0,50000), [50000,100000) and
                // [100000,120000), which report 41, 83 and 100 percent, and segment is 50,000 /
                // 120,000, about 0.42.
                int size = dataIds.size();
                // 总批次数
                int totalPage = (size % pageSize > 0) ? (size / pageSize + 1) : (size / pageSize);
                // 进度比
                double segment = (double) pageSize / size;
                // 初始化进度信息
                this.getPageCache()
                        .putBigObject(CACHE_KEY_PROGRESS,
                                SerializationUtils.toJsonString(new CancelAssignProgressInfo(segment)));
                // The progress entry written just above is seeded before the first batch, so
                // polling sees an unfinished run. Each batch then stores its failures and advances
                // the progress, and only the last batch sets finish.
                for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
                    int fromIndex = (pageNo - 1) * pageSize;
                    int toIndex = Math.min(pageNo * pageSize, size);
                    Set<Long> values = new HashSet<>(dataIds.subList(fromIndex, toIndex));
                    List<CancelAssignResult> cancelAssignResults = BaseDataServiceHelper
                            .cancelAssign(entity, values, orgIds);
                    updateCancelAssignResult(cancelAssignResults);
                    updateProgressInfo(toIndex, size, pageNo, segment, totalPage == pageNo);
                }
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            // A failure in any batch stops the remaining batches. executeCancelAssignError marks
            // progress finished and stores one generic failure, replacing any failures already
            // collected, so the poller ends and shows that message.
            LOGGER.error("取消分配异常", e);
            executeCancelAssignError();
            this.getView().hideLoading();
            return Boolean.FALSE;
        }
    }

    /**
     * 批量取消分配：树形基础资料
     *
     * @param orgIds   取消分配的组织ID
     * @param entity   取消分配的基础资料标识
     * @param dataIds  取消分配的基础资料ID
     * @param pageSize 每批次取消分配的数量
     */
    private void batchExecuteCancelAssignTreeData(Set<Long> orgIds, String entity,
                                                  List<Long> dataIds, int pageSize) {
        // Only id and parent are loaded. Each record becomes a TreeNode keyed by its id string,
        // with its parent id as parentid, so links are resolved only among the selected records.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};
        DynamicObjectCollection collection = QueryServiceHelper
                .query(entity, "id, parent", filters);
        Map<String, TreeNode> nodeMap = new HashMap<>(collection.size());
        for (DynamicObject data : collection) {
            String dataId = data.getString("id");
            Long pid = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, "parent");
            TreeNode node = new TreeNode(pid.toString(), dataId, "");
            nodeMap.put(dataId, node);
        }
        List<TreeNode> nodes = new ArrayList<>(collection.size());
        // Each node is linked to its parent when that parent is among the selected records, and
        // the remaining nodes are collected as roots. For example, A, then B with parent A, then C
        // with parent B give the single root A holding B holding C.
        nodeMap.values().forEach(node -> eachFindParentNode(node, nodeMap, nodes));
        // 分批处理数据
        List<Set<Long>> batchDataIds = new ArrayList<>(10);
        Set<Long> pageDataIds = new HashSet<>(16);
        // Whole subtrees are added to the current batch, and the batch closes once it reaches
        // pageSize. A batch can therefore exceed pageSize, but a subtree is never split across
        // batches. With pageSize 3 and roots of sizes 2, 2 and 1, the batches hold 4 and 1 ids.
        for (TreeNode node : nodes) {
            collectCancelDataIds(node, pageDataIds);
            if (pageDataIds.size() >= pageSize) {
                batchDataIds.add(pageDataIds);
                pageDataIds = new HashSet<>(16);
            }
        }
        if (!pageDataIds.isEmpty()) {
            batchDataIds.add(pageDataIds);
        }
        // Progress here counts batches, not records. With 4 batches, segment is 0.25 and the
        // percentage steps through 25, 50, 75 and 100.
        int totalPage = batchDataIds.size();
        // 进度比
        double segment = 1.0 / totalPage;
        // 初始化进度信息
        this.getPageCache().putBigObject(CACHE_KEY_PROGRESS,
                SerializationUtils.toJsonString(new CancelAssignProgressInfo(segment)));
        for (int pageNo = 1; pageNo <= batchDataIds.size(); pageNo++) {
            Set<Long> values = batchDataIds.get(pageNo - 1);
            List<CancelAssignResult> cancelAssignResults = BaseDataServiceHelper
                    .cancelAssign(entity, values, orgIds);
            updateCancelAssignResult(cancelAssignResults);
            updateProgressInfo(pageNo, totalPage, pageNo, segment, totalPage == pageNo);
        }
    }

    /**
     * 获取取消分配数据IDS：收集子节点
     *
     * @param node   需要处理的节点
     * @param values 收集子节点容器
     */
    private void collectCancelDataIds(TreeNode node, Collection<Long> values) {
        // Depth-first walk that adds the node id and then every descendant id, skipping null
        // children.
        values.add(Long.valueOf(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode childNode : children) {
            if (null != childNode) {
                collectCancelDataIds(childNode, values);
            }
        }
    }

    /**
     * 查找父节点
     */
    private void eachFindParentNode(TreeNode node, Map<String, TreeNode> nodeMap,
                                    List<TreeNode> nodes) {
        // A node whose parent is not in the map is a root and is appended to nodes once, with the
        // expend flag serving as a visited mark. Otherwise the checkable flag marks a node already
        // attached to its parent. This way a node reached both from the forEach and from a child's
        // upward walk is attached only once, and the upward walk stops there.
        TreeNode parent = nodeMap.get(node.getParentid());
        // 无父节点
        if (null == parent) {
            // 未处理
            if (!node.isExpend()) {
                // 复用字段，标志已处理
                node.setExpend(true);
                nodes.add(node);
            }
            return;
        }
        // 已处理
        if (node.isCheckable()) {
            return;
        }
        parent.addChild(node);
        node.setCheckable(true);
        eachFindParentNode(parent, nodeMap, nodes);
    }

    /**
     * 更新取消分配进度信息
     */
    private void updateProgressInfo(int toIndex, int size, int pageNo, double segment, boolean finish) {
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            // The percentage is toIndex over size, truncated: 100,000 of 120,000 gives 83. The
            // cached entry is read, updated and written back under the page lock, and a missing
            // entry is recreated from segment.
            int currPercentage = (int) ((double) toIndex / size * 100.0);
            showProgressLoading(currPercentage);
            String value = this.getPageCache().getBigObject(CACHE_KEY_PROGRESS);
            CancelAssignProgressInfo progressInfo;
            if (StringUtils.isBlank(value)) {
                progressInfo = new CancelAssignProgressInfo(segment);
            } else {
                progressInfo = SerializationUtils.fromJsonString(value, CancelAssignProgressInfo.class);
            }
            progressInfo.setPageNo(pageNo);
            progressInfo.setFinish(finish);
            progressInfo.setCurrPercentage(currPercentage);
            this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(progressInfo));
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * 取消分配异常处理逻辑
     */
    private void executeCancelAssignError() {
        // Forces finish on the progress entry so the poller stops, and replaces the stored
        // failures with one generic failure result. A missing progress entry is created with the
        // no-argument constructor.
        DLock lock = DLock.createReentrant(this.getView().getPageId());
        lock.lock();
        try {
            String value = this.getPageCache().getBigObject(CACHE_KEY_PROGRESS);
            CancelAssignProgressInfo progressInfo;
            if (StringUtils.isBlank(value)) {
                progressInfo = new CancelAssignProgressInfo();
            } else {
                progressInfo = SerializationUtils.fromJsonString(value, CancelAssignProgressInfo.class);
            }
            progressInfo.setFinish(true);
            this.getPageCache().putBigObject(CACHE_KEY_PROGRESS, SerializationUtils.toJsonString(progressInfo));
            CancelAssignResult rs = new CancelAssignResult();
            rs.setSuccess(false);
            rs.setErrorMsg(
                    ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1",
                            BOS_BD_FORM_PLUGIN, new Object[0]));
            List<CancelAssignResult> error = new ArrayList<>(Collections.singletonList(rs));
            this.getPageCache().putBigObject(CACHE_KEY_CANCEL_RS, SerializationUtils.toJsonString(error));
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * 更新取消分配错误信息
     *
     * @param cancelAssignResults 当前批次的取消分配结果
     */
    private void updateCancelAssignResult(List<CancelAssignResult> cancelAssignResults) {
        // Only failures are kept. Successes are removed from the list the service returned, and
        // the rest are appended to the cached list, or stored directly when nothing is cached yet.
        if (CollectionUtils.isEmpty(cancelAssignResults)) {
            return;
        }
        cancelAssignResults.removeIf(CancelAssignResult::isSuccess);
        if (cancelAssignResults.isEmpty()) {
            return;
        }
        String value = this.getPageCache().getBigObject(CACHE_KEY_CANCEL_RS);
        List<CancelAssignResult> result;
        if (StringUtils.isBlank(value)) {
            result = cancelAssignResults;
        } else {
            result = SerializationUtils.fromJsonStringToList(value, CancelAssignResult.class);
            result.addAll(cancelAssignResults);
        }
        this.getPageCache().putBigObject(CACHE_KEY_CANCEL_RS, SerializationUtils.toJsonString(result));
    }

    /**
     * 处理取消分配结果：提示消息
     *
     * @param results 取消分配结果信息
     */
    private void executeCancelAssignResult(List<CancelAssignResult> results) {
        // Successes are removed in place. No remaining failures gives a success notice, one
        // failure shows its own message, and several are joined line by line under a generic
        // failure title.
        results.removeIf(CancelAssignResult::isSuccess);
        // 全部取消分配成功
        if (results.isEmpty()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消分配成功。", "BdOrgF7ViewListFormPlugin_4",
                            BOS_BD_FORM_PLUGIN, new Object[0]));
            return;
        }
        // 错误信息处理
        if (results.size() == 1) {
            this.getView().showErrorNotification(results.get(0).getErrorMsg());
        } else {
            StringBuilder errorMsgSbd = new StringBuilder();
            results.forEach(result -> errorMsgSbd.append(result.getErrorMsg()).append("\r\n"));
            this.getView().showMessage(
                    ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1",
                            BOS_BD_FORM_PLUGIN, new Object[0]), errorMsgSbd.toString(),
                    MessageTypes.Default);
        }
    }

    /**
     * 展示进度条
     */
    private void showProgressLoading(int currPercentage) {
        // Shows the localized processing text with the given percentage. It is called with 0
        // before the worker starts, then by the poller and by the worker after each batch.
        String msg = ResManager.loadKDString("正在处理中...", "BdOrgF7ViewListFormPlugin_5",
                BOS_BD_FORM_PLUGIN, new Object[0]);
        this.getView().showProgressLoading(new LocaleString(msg), currPercentage);
    }
}
