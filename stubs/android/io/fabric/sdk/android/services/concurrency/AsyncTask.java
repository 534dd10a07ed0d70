// Stand-in for Fabric's io.fabric.sdk.android.services.concurrency.AsyncTask (Fabric SDK, not
// served by any registry). The app uses only its THREAD_POOL_EXECUTOR: the platform's thread pool.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;

public final class AsyncTask {
    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;

    private AsyncTask() {
    }
}
