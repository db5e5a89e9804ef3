// Stand-in for the Alfresco host: runs work in a transaction; behaviours bound for the commit run when the outermost one ends.
package org.alfresco.repo.transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RetryingTransactionHelper {
    private static final ThreadLocal<Map<Object, Runnable>> COMMIT_WORK = new ThreadLocal<>();

    public interface RetryingTransactionCallback<Result> {
        Result execute() throws Throwable;
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> cb) {
        return doInTransaction(cb, false, false);
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> cb, boolean readOnly) {
        return doInTransaction(cb, readOnly, false);
    }

    /** A nested call joins the transaction in progress (there is no rollback in this host). */
    public <R> R doInTransaction(RetryingTransactionCallback<R> cb, boolean readOnly, boolean requiresNew) {
        boolean outermost = COMMIT_WORK.get() == null;
        if (outermost) {
            COMMIT_WORK.set(new LinkedHashMap<>());
        }
        try {
            R result = cb.execute();
            if (outermost) {
                runCommitWork();
            }
            return result;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            if (outermost) {
                COMMIT_WORK.remove();
            }
        }
    }

    /** Runs the work when the current transaction commits, at once when there is none; the same key runs once. */
    public static void runAtCommit(Object key, Runnable work) {
        Map<Object, Runnable> pending = COMMIT_WORK.get();
        if (pending == null) {
            work.run();
        } else {
            pending.putIfAbsent(key, work);
        }
    }

    private static void runCommitWork() {
        Map<Object, Runnable> pending = COMMIT_WORK.get();
        // Work may queue more work while it runs.
        while (!pending.isEmpty()) {
            List<Runnable> work = new ArrayList<>(pending.values());
            pending.clear();
            for (Runnable r : work) {
                r.run();
            }
        }
    }
}
