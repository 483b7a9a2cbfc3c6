/*
 * Sends each document from DocumentProcessor in one background pass, with a progress notification
 * while it runs. When done, it shows a toast with the outcome and calls the caller's SendListener.
 * send() starts a fresh SendTask, whose onPreExecute loads the list, total and notification on the
 * main thread before doInBackground uses them. onProgressUpdate advances the notification and
 * onPostExecute removes it. The list is held in a static field shared by the task's steps.
 */
package kz.quarador.manager.tasks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import kz.quarador.manager.R;
import kz.quarador.manager.data.ItemList;
import kz.quarador.manager.utils.DocumentProcessor;

/**
 * Логика отправки документов
 */
public class DocumentSender {

    private Context context;
    private SendListener listener;

    /**
     * Static, so each task's onPreExecute replaces it; onPostExecute reads the outcome from its
     * counter.
     */
    private static ItemList documents;

    public DocumentSender(Context context, SendListener listener) {

        this.context = context;
        this.listener = listener;
    }

    public void send() {
        // A new task on each call, since an AsyncTask instance can run only once.
        new SendTask(context).execute();
    }


    /**
     * Интерфейс слушателя отправки документов
     */
    public interface SendListener {
        void onSendFinished();
    }

    /**
     * Отправка документов. Запускается в отдельном потоке, с оповещением через нотификейшн
     */
    private class SendTask extends AsyncTask<Void, Integer, Void> {
        private final Context context;
        /**
         * Show, update and cancel use the same id, so all of them act on one notification.
         */
        private final int notificationId = 100;
        DocumentProcessor exporter;
        private int total;
        private NotificationManager notificationManager;
        private NotificationCompat.Builder builder;

        public SendTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Sends in list order and publishes i+1, the number done; for example, after the
                // third of five the bar shows 3 of 5. An exception ends the loop, so later
                // documents are not attempted in this pass.
                for (int i = 0; i<total;i++) {

                    ItemList.ItemLine doc = documents.getItem(i);
                    // orders go without prices
                    if (doc.docType == 0) {
                        documents.incrementCounter( exporter.sendWithoutPrice(doc) );
                    } else {
                        documents.incrementCounter( exporter.sendWithPrice(doc) );
                    }

                    publishProgress(i+1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // counted as a document not sent, so the error is shown
                documents.incrementCounter(false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only a zero counter is reported as success; any other value shows the error toast.
            if (documents.getCounter() == 0)
                Toast.makeText(context, R.string.result_send_ok, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, R.string.error_send_docs, Toast.LENGTH_LONG).show();

            // Removes the ongoing progress notification before the listener is told.
            notificationManager.cancel(notificationId);
            builder = null;
            listener.onSendFinished();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Runs on the main thread with values[0] from publishProgress, measured against the
            // total set in onPreExecute.
            builder.setProgress(total, values[0], false);
            notificationManager.notify(notificationId, builder.build());
        }

        @Override
        protected void onPreExecute() {

            // Must run before doInBackground, which reads exporter, documents and total without
            // setting them.
            exporter = new DocumentProcessor();
            documents = exporter.getItemList();
            total = documents.getItemCount();

            // setup the notification manager
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
// Create a notification and set the notification channel.
            builder = new NotificationCompat.Builder(context, "Manager")
                    .setContentTitle("отправка документов...")
                    .setContentText("")
                    .setOngoing(true)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setProgress(total, 0, false)
                    .setAutoCancel(false)
            ;
            // Notification channels exist from Android 8.0, and there the channel id the builder
            // uses must be registered before notifying.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Manager",
                        "Manager", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId("Manager");
            }
            // Show the notification
            notificationManager.notify(notificationId, builder.build());
        }

    }

}
