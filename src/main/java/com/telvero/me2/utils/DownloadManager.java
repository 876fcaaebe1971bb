/*
 * Runs file downloads from HTTP URLs on AsyncTasks, at most limit at a time, and queues the rest.
 * push starts a Downloader when a slot is free. Each Downloader streams the response into a file
 * and reports progress and its end through the manager's internal listener. That listener forwards
 * every event to the order's own listener and, on ERROR or DONE, frees the slot and starts the
 * next queued order. count tracks taken slots, countInProcess tracks tasks that are actually
 * working, and running holds tasks between onPreExecute and onPostExecute so cancel can reach
 * them.
 */
package com.telvero.me2.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager {

    /**
     * Selectors for size: SIZE_QUEUE gives the number of waiting orders, and any other value gives
     * countInProcess.
     */
    public static final int SIZE_QUEUE = 0;
    public static final int SIZE_PROCESS = 1;

    private Context context;
    private int limit;
    /**
     * Slots taken, from a start in push or in the listener until that task's ERROR or DONE event;
     * kept at or below limit.
     */
    private int count;
    /**
     * Counts tasks from the start of doInBackground until onPostExecute, so it can lag count.
     * The worker and the UI thread both change it.
     */
    private AtomicInteger countInProcess = new AtomicInteger();
    /**
     * Holds at most 1000 waiting orders; offer leaves a full queue unchanged.
     */
    private Queue<Order> orders = new ArrayBlockingQueue<Order>(1000);
    private List<Downloader> running = new ArrayList<Downloader>();
    private StateListener listener;

    public DownloadManager(Context context, int limit) {
        this.context = context;
        this.count = 0;
        this.limit = limit;
        // Every Downloader reports to this listener rather than straight to the order's listener,
        // so the slot bookkeeping runs on each end event.
        this.listener = createListener();
    }

    public void push(Order order) {
        orders.offer(order);
        // The head is polled rather than the order just offered, so waiting orders start in
        // first-in, first-out order.
        if (count < limit) {
            count++;
            Order t = orders.poll();
            new Downloader(t, listener).execute();
        }
    }

    public void push(Object key, String url, Object path, StateListener listener) {
        Order o = new Order();
        o.key = key;
        o.url = url;
        o.path = path;
        o.listener = listener;

        push(o);
    }

    /**
     * Stops the orders that report to listener: waiting ones leave the queue, running ones are
     * cancelled and still report and free their slot.
     */
    public void cancel(StateListener listener) {
        // Waiting orders dropped here get no callback and never held a slot, so count is left as
        // it is.
        for (Iterator<Order> i = orders.iterator(); i.hasNext(); ) {
            if (i.next().listener == listener)
                i.remove();
        }
        for (Downloader d : running) {
            // cancel(false) does not interrupt the thread; the read loop checks isCancelled
            // between chunks.
            if (d.order.listener == listener)
                d.cancel(false);
        }
    }

    public int size(int type) {
        return type == SIZE_QUEUE ? orders.size() : countInProcess.get();
    }


    /**
     * A subclass can return another listener, and that listener then also takes over the slot
     * handling that InternalStateListener does.
     */
    protected StateListener createListener()
    {
        return new InternalStateListener();
    }



    //region Order

    public static class Order {

        Object key;
        String url;
        /**
         * Either a directory name as a String or a target File; doInBackground handles each case
         * differently.
         */
        Object path;
        StateListener listener = null;

        public Object getKey() {
            return key;
        }
    }

    //endregion // end order

    // region Downloader

    private class Downloader extends AsyncTask<Void, Integer, Object> {

        private final Order order;
        private final StateListener listener;
        private PowerManager.WakeLock mWakeLock;
        private boolean started;

        public Downloader(Order order, StateListener listener) {
            this.order = order;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU on while the download runs; onPostExecute releases
            // it.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            running.add(this);
        }

        @Override
        protected Object doInBackground(Void... params) {

            OutputStream output = null;
            InputStream input = null;

            HttpURLConnection connection = null;
            File file;
            long total = 0;

            int fileLength = 0;

            // close errors are only reported once the download has finished or failed
            boolean reportCloseError = false;

            // Records that this task counted itself, so onCancelled knows whether it must add the
            // missing increment.
            started = true;
            countInProcess.incrementAndGet();

            try {
                listener.onStateChanged(DownloadManager.State.PROGRESS, order, 0);

                URL url = new URL(order.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return connection.getResponseCode() + " " + connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length

                fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                byte data[] = new byte[4096];
                int count;

                if (order.path != null) {

                    if (order.path instanceof String) {
                        new File((String) order.path).mkdirs();
                        file = new File(order.path + "/" + order.url.substring(order.url.lastIndexOf('/')));
                    } else {
                        // A path of any other type fails this cast, and the catch below turns the
                        // ClassCastException into an error message.
                        file = (File) order.path;
                    }
                    output = new FileOutputStream(file);
                } else {
                    return "No store path defined";
                }

                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        // The part already written is dropped, so it never passes for the file.
                        // The output stream is still closed in finally. Close errors are not
                        // reported on this path.
                        file.delete();
                        return "Обрыв связи (скачано " + total + " из " + fileLength + " байт), путь: " + order.path;
                    }
                    total += count;

                    // publishing the progress....
                    if (fileLength > 0)
                    // only if total length is known
                    {
                        // The long arithmetic avoids overflow on large files: total 2048 of
                        // fileLength 8192 gives 25.
                        this.publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);
                }

                // Set only once the stream is fully read, so a close error can then replace the
                // success result.
                reportCloseError = true;
            } catch (Exception e) {
                reportCloseError = true;
                return "Ошибка при загрузке " + e.getMessage() + " (скачано " + total + " из " + fileLength + " байт), путь: " + order.path;

            } finally {
                String closeError = null;
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ioe) {
                    if (reportCloseError)
                        closeError = "Ошибка файловой системы: " + ioe.getMessage() + ", путь: " + order.path;
                }

                if (connection != null)
                    connection.disconnect();

                // A return in finally replaces the value returned by try or catch, so a close
                // error turns a null success result into ERROR.
                if (closeError != null)
                    return closeError;
            }

            // null means success, because onPostExecute maps any String result to ERROR and
            // anything else to DONE.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            listener.onStateChanged(DownloadManager.State.PROGRESS, order, progress[0]);
        }

        @Override
        protected void onCancelled(Object result) {
            // A task cancelled before it ran has not counted itself in process and has no result.
            if (!started)
                countInProcess.incrementAndGet();
            // AsyncTask calls onCancelled instead of onPostExecute, so onPostExecute is called
            // here to release the wake lock, free the slot and report ERROR. A message returned by
            // doInBackground is kept.
            onPostExecute(result != null ? result : "Загрузка отменена, путь: " + order.path);
        }

        @Override
        protected void onPostExecute(Object result) {
            mWakeLock.release();
            running.remove(this);
            // Balances the increment made in doInBackground or in onCancelled.
            countInProcess.decrementAndGet();

            if (result instanceof String) {
                Log.v("me2", (String) result);
            }

            // The event goes to the internal listener, which forwards it and then frees the slot.
            listener.onStateChanged(result instanceof String ? DownloadManager.State.ERROR : DownloadManager.State.DONE, order, result);
        }
    }

    //endregion

    //region StateListener implementation

    protected class InternalStateListener extends StateListener {

        @Override
        public void onStateChanged(int state, Order order, Object arg) {
            // Orders pushed without a listener still take and free a slot.
            if (order.listener != null) {
                order.listener.onStateChanged(state, order, arg);
            }

            if (state != DownloadManager.State.PROGRESS) {

                // PROGRESS events leave count alone; only ERROR and DONE free the slot.
                count--;

                if (count < limit) {
                    Order t = orders.poll();

                    if (t != null) {
                        count++;
                        // The manager's listener is passed, so the new task also reports here.
                        new Downloader(t, listener).execute();
                    }
                }
            }
        }
    }

    //endregion

    public abstract static class StateListener {
        public abstract void onStateChanged(int state, Order order, Object arg);
    }

    public static class State {
        public static final int ERROR = -1;
        public static final int PROGRESS = 0;
        public static final int DONE = 1;
    }

}
