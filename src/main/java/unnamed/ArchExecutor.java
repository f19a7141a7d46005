/*
 * An Executor whose type decides where a Runnable runs: posted to the main thread or queued on the
 * disk-IO executor, both through ArchTaskExecutor, or run at once.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;

public final class ArchExecutor implements Executor {
    public final int type;

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        switch (this.type) {
            case 0:
                ArchTaskExecutor.getInstance().postToMainThread(runnable);
                return;
            case 1:
                ArchTaskExecutor.getInstance().executeOnDiskIO(runnable);
                return;
            // Any type other than 0 or 1 runs the Runnable on the caller's thread, before execute
            // returns.
            default:
                runnable.run();
                return;
        }
    }

    public ArchExecutor(int type) {
        this.type = type;
    }
}
