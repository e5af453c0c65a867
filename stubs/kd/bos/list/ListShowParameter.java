// Stand-in for the platform: what a list is opened with (formId bos_list, the entity's form as billFormId).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private boolean showTitle = true;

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

    /** The filters of the list's tree (the stand-in applies them to the rows too). */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + " filter " + listFilterParameter.getQFilters()
                + (treeFilterParameter.getQFilters().isEmpty() ? "" : " tree filter " + treeFilterParameter.getQFilters());
    }
}
