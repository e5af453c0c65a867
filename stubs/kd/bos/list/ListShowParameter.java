// Stand-in for the platform: what a list is opened with (formId bos_list, the entity's form as billFormId).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean showTitle = true;
    private boolean multiSelect;
    private long useOrgId;
    private List<Long> useOrgIds = new ArrayList<>();
    private FilterParameter treeFilterParameter = new FilterParameter();

    /** A list opens in the list layout bos_list unless another form is set. */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The use org of an F7 lookup (0 when none). */
    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(List<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The filters a tree list's tree is opened with. */
    public FilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(FilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + " filter " + listFilterParameter
                + (treeFilterParameter.getQFilters().isEmpty() ? "" : " tree filter " + treeFilterParameter.getQFilters());
    }
}
