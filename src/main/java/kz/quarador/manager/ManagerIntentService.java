/*
 * Turns an incoming server message intent into a notification; tapping it opens the main screen
 * with the notification id as an extra. IntentService runs onHandleIntent on its own worker
 * thread, one intent at a time.
 */
package kz.quarador.manager;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kz.quarador.manager.activity.MainActivity;

/**
 * Сообщение от сервера менеджера: уведомление, открывающее главное окно. Уведомление
 * с командой обновления имеет id 112, по нему главное окно проверяет обновление.
 */
public class ManagerIntentService extends IntentService {

    public ManagerIntentService() {
        super("ManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String command = intent.getStringExtra("command");
        // All update commands share the fixed id, so a new one replaces the previous update
        // notification. Other messages take an id from their message id, so repeats of the same
        // message replace each other.
        int notificationId = "update".equals(command) ? 112 : intent.getStringExtra("msg_id").hashCode();
        Intent mainIntent = new Intent(this, MainActivity.class)
                .putExtra("notificationId", notificationId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, so each distinct message gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when an id is reused, and
        // FLAG_IMMUTABLE is required on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8 on; creating a channel whose id already exists leaves
            // it unchanged, so this can run for every message.
            notificationManager.createNotificationChannel(new NotificationChannel("Manager",
                    "Manager", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(notificationId, new NotificationCompat.Builder(this, "Manager")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(intent.getStringExtra("message"))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
