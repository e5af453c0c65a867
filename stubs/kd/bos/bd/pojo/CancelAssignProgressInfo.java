// Stand-in for the platform: the progress of a background cancel-assignment (a JSON bean kept in the page cache).
package kd.bos.bd.pojo;

public class CancelAssignProgressInfo {

    private double segment;
    private int pageNo;
    private boolean finish;
    private int currPercentage;

    public CancelAssignProgressInfo() {
    }

    /** segment: the percentage one batch stands for. */
    public CancelAssignProgressInfo(double segment) {
        this.segment = segment;
    }

    public boolean complete() {
        return finish;
    }

    /** Moves the shown percentage one step on, within the batch in progress; whether it moved. */
    public boolean incr() {
        int limit = (int) Math.min(99, (pageNo + 1) * segment);
        if (currPercentage < limit) {
            currPercentage++;
            return true;
        }
        return false;
    }

    public double getSegment() {
        return segment;
    }

    public void setSegment(double segment) {
        this.segment = segment;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public int getCurrPercentage() {
        return currPercentage;
    }

    public void setCurrPercentage(int currPercentage) {
        this.currPercentage = currPercentage;
    }
}
