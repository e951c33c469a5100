package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.ThreadUtilities;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Runs queued {@link DownloadImageTask}s a few at a time and tells its {@link Notify} when all are done.
 * It is started with the first task; more are added with {@link #addToPool(DownloadImageTask)} while it runs.
 * The same pool as ArticlesViewAdapter.TaskPool. Cancelling it cancels the running tasks.
 */
public class TaskPoolController extends AsyncTask<DownloadImageTask, Void, Void> {

    private static final String TAG = TaskPoolController.class.toString();
    private static final int MAXIMUM_NUMBER_OF_RUNNING_TASKS = 2;

    public interface Notify {
        /**
         * All queued tasks are done. Called on the UI thread.
         */
        void isDone();
    }

    private final Context context;
    private final SoftReference<Notify> notifySoftReference;
    private final List<DownloadImageTask> queue = new Vector<DownloadImageTask>();
    private final List<DownloadImageTask> runningTasks = new ArrayList<DownloadImageTask>(MAXIMUM_NUMBER_OF_RUNNING_TASKS);

    public TaskPoolController(Context context, Notify notify) {
        this.context = context;
        this.notifySoftReference = new SoftReference<Notify>(notify);
    }

    /**
     * Queues a task; called on the UI thread while the pool runs.
     */
    public void addToPool(DownloadImageTask task) {
        queue.add(task);
    }

    @Override
    protected Void doInBackground(DownloadImageTask... tasks) {
        queue.addAll(Arrays.asList(tasks));
        int sleepTime = context.getResources().getInteger(R.integer.thread_sleep_long);

        while (!isCancelled() && !(queue.isEmpty() && runningTasks.isEmpty())) {
            if (!queue.isEmpty() && runningTasks.size() < MAXIMUM_NUMBER_OF_RUNNING_TASKS) {
                DownloadImageTask task = queue.remove(0);
                Compatibility.get().startTask(task);
                runningTasks.add(task);
            }
            for (int i = runningTasks.size() - 1; i >= 0; i--) {
                if (runningTasks.get(i).getStatus() == Status.FINISHED) {
                    runningTasks.remove(i);
                }
            }
            ThreadUtilities.sleep(context, TAG, sleepTime);
        }

        for (DownloadImageTask task : runningTasks) {
            task.cancel(true);
        }
        runningTasks.clear();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Tasks added after the loop ended are started on their own
        for (DownloadImageTask task : queue) {
            Compatibility.get().startTask(task);
        }
        queue.clear();

        Notify notify = notifySoftReference.get();
        if (notify != null) {
            notify.isDone();
        }
    }
}
