// Stand-in for the platform: a thread pool; the stand-in runs each task at once on the caller's thread, so its result is there when polled.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            future.complete(task.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
