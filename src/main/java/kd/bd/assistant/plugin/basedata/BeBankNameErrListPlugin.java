/*
 * Counts the bank records for the country looked up at construction whose province or city is null
 * or zero, and shows that count on the click label. The panel is shown only when the count is
 * above zero. afterBindData refreshes the count on each bind. A click re-runs the same query and,
 * if any records match, opens a list of the error entity filtered to their ids in a new main tab.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BeBankNameErrListPlugin extends AbstractListPlugin {
    private static final String ENTITY_BEBANK = "bd_bebank";
    /**
     * 服务信息点击
     */
    private static final String CLICKTITLE = "clicktitle";
    /**
     * 服务信息面板
     */
    private static final String NOTIFYFLEXPANEL = "notifyflexpanel";
    /**
     * 国家银行异常列表
     */
    private static final String ENTITY_BEBANK_ERR = "bd_bebank_err";
    /**
     * Looked up when the plugin is created for its page, so each page reads its own account's
     * country. The error query below filters on its id.
     */
    private final DynamicObject country = QueryServiceHelper.queryOne("bd_country", "id", CountryHelper.getChinaFilter().toArray());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CLICKTITLE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateNotifyFlexPanel();
    }

     /**
      * The query runs again on each call rather than being cached, so the label and panel always
      * reflect current data. It returns the collection so click can reuse the same ids without
      * querying a second time.
      */
     private DynamicObjectCollection updateNotifyFlexPanel() {
        int errCount = 0;
         // 查询省份或城市缺失的中国行名行号
         DynamicObjectCollection beBankErr = QueryServiceHelper.query(ENTITY_BEBANK,"id",
                 new QFilter("country", "=", country.get("id"))
                         .and(QFilter.isNull("province").or("province","=", 0).or(QFilter.isNull("city")).or("city","=",0)).toArray());
        // A null result is treated like an empty one: the count stays 0, the label shows "0" and
        // the panel is hidden.
        if(null != beBankErr){
            errCount=beBankErr.size();
        }
        Label clickTitleLabe = this.getControl(CLICKTITLE);
        clickTitleLabe.setText(String.valueOf(errCount));
        getView().setVisible(errCount > 0, new String[]{NOTIFYFLEXPANEL});
         return beBankErr;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt instanceof ClickEvent){
            // This refresh happens on every click event before the source is checked. The count
            // shown and the ids opened below therefore come from the same query.
            DynamicObjectCollection beBankErr = updateNotifyFlexPanel();
            Control source = (Control) evt.getSource();
            if (BeBankNameErrListPlugin.CLICKTITLE.equals(source.getKey())) {
                // With no matching records nothing opens, so a click on a label reading "0" does
                // nothing beyond the refresh.
                if(beBankErr != null && beBankErr.size()>0){
                    ListShowParameter param = new ListShowParameter();
                    param.setFormId("bos_list");
                    param.setBillFormId(ENTITY_BEBANK_ERR);
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The ids come from the bank entity query and are used as an "in" filter on
                    // the error entity's list. For example, three incomplete banks give a list
                    // filtered to those three ids.
                    List<Object> idList = beBankErr.stream().map(o -> o.get("id")).collect(Collectors.toList());
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in",idList));
                    this.getView().showForm(param);
                }
            }
        }
    }
}
