// Stand-in for the platform: the outcome of cancelling one record's assignment to one org (failed until set).
package kd.bos.entity.basedata;

public class CancelAssignResult extends BaseDataResponse {

    public CancelAssignResult() {
        setSuccess(false);
    }
}
