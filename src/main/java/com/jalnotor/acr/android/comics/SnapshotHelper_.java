package com.jalnotor.acr.android.comics;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalnotor.acr.android.models.Comic;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Supplies the single instance and runs the background methods on BackgroundExecutor.
 */
public final class SnapshotHelper_
    extends SnapshotHelper
{

    private static SnapshotHelper_ instance_;
    private Context context_;

    private SnapshotHelper_(Context context) {
        context_ = context;
    }

    /**
     * Built on first call and reused. Only the application context is kept, so the instance holds
     * no activity.
     */
    public static SnapshotHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared while the bean is built and restored afterwards, so
            // construction does not register with whatever notifier is active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SnapshotHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Fills the root context that the preferences access relies on.
        rootContext = context_;
    }

    @Override
    public void publishSnapshot(final ISnapshotListener listener, final Comic comic, final Bitmap bitmap, final String description) {
        // Queued with zero delay; the call returns before the snapshot is written.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


                                       @Override
                                       public void execute() {
                                           try {
                                               SnapshotHelper_.super.publishSnapshot(listener, comic, bitmap, description);
                                           } catch (Throwable e) {
                                               // Errors go to the default uncaught handler instead
                                               // of being lost inside the executor.
                                               Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                                           }
                                       }

                                   }
        );
    }

    @Override
    public void saveBookSnapshot(final ISnapshotListener listener, final String bookPath, final int page, final String paragraph, final String description) {
        // Dispatched the same way as publishSnapshot.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


                                       @Override
                                       public void execute() {
                                           try {
                                               SnapshotHelper_.super.saveBookSnapshot(listener, bookPath, page, paragraph, description);
                                           } catch (Throwable e) {
                                               Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                                           }
                                       }

                                   }
        );
    }

}
