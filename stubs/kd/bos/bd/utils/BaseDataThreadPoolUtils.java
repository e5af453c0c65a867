// Stand-in for the platform: the base-data thread pool.
package kd.bos.bd.utils;

import kd.bos.threads.ThreadPool;

public class BaseDataThreadPoolUtils {

    public static ThreadPool getBdCommonThreadPool() {
        return new ThreadPool();
    }
}
