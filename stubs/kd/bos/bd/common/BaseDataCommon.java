// Stand-in for the platform: base-data constants.
package kd.bos.bd.common;

public class BaseDataCommon {

    /** The most nodes a tree search returns. */
    public static final int BATCH_MAX = 10000;
}
