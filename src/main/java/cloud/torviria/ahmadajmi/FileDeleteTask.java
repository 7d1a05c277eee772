/*
 * Deletes the given paths on a new background thread, then reports one combined result on the main
 * thread through the callback given at construction.
 */
package cloud.torviria.ahmadajmi;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether all of
 * them went.
 */
public class FileDeleteTask {

    public interface DeleteCallback {
        void onDeleted(boolean status);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String... paths) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleted = true;
                for (String path : paths) {
                    // The &= still runs every delete after a failure, so one missing file makes
                    // the status false while the other files are still tried. With no paths the
                    // status stays true.
                    deleted &= new File(path).delete();
                }
                final boolean status = deleted;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleted(status);
                    }
                });
            }
        }, "FileDeleteTask").start();
    }
}
