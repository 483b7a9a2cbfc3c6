/*
 * Asks the update server for the latest version and, if it is newer, downloads the package to app
 * storage and opens the system installer for it. UpdateTask does the network work in
 * doInBackground and returns a code that onPostExecute turns into an action. Code 0 means
 * downloaded and install started, 1 server unreachable or a failing response, 2 an error
 * processing or saving, and 3 no newer version. A download notification is shown in onPreExecute
 * and removed in onPostExecute.
 */
package kz.quarador.manager.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import kz.quarador.manager.BaseApp;
import kz.quarador.manager.R;
import kz.quarador.manager.utils.AppSettings;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Проверка обновления на сервере
 */
public class UpdateChecker {

    private final Context context;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void checkForUpdate() {
        // Each call builds and runs a new task.
        new UpdateTask(context).execute();
    }


    /**
     * Задание на проверку версии на сервере и загрузку обновления
     */
    private class UpdateTask extends AsyncTask<Void, Integer, Integer> {

        private final Context context;
        /**
         * Set only on the download path; onPostExecute reads it for result 0.
         */
        private File apkFile;
        NotificationManager notificationManager;
        NotificationCompat.Builder builder;

        public UpdateTask(Context context) {
            this.context = context;
        }


        @Override
        protected Integer doInBackground(Void... voids) {
            // Version query URL made of the server base, a fixed path and this client's id.
            String urlVerGet = AppSettings.getUpdateServerUrl() + "apk/get_upd/" + BaseApp.getClientId();

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(urlVerGet)
                    .addHeader("Cache-Control", "no-cache")
                    .build();
            try {
                Response response = client.newCall(request).execute();
                // A failing status or missing body counts as a connection failure (code 1); the
                // response is closed because its body is not read.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    return 1;
                }

                // string() reads and closes the body. The JSON must carry an integer "ver" and,
                // when the version is newer, a "url" path relative to the server base.
                String jsonData = response.body().string();

                JSONObject version = new JSONObject(jsonData);
                // Only a strictly greater version downloads; an equal or lower one returns 3.
                if (version.getInt("ver") > BaseApp.getVersionCode()) {
                    String urlApkGet = AppSettings.getUpdateServerUrl() + version.getString("url");

                    Response apkResponse = client.newCall(new Request.Builder().url(urlApkGet).build()).execute();
                    if (!apkResponse.isSuccessful()) {
                        apkResponse.close();
                        return 1;
                    }

                    InputStream input = apkResponse.body().byteStream();


                    // Fixed name in the internal files directory; each download overwrites it,
                    // since append is false.
                    apkFile = new File(context.getFilesDir(), "manager.apk");

                    try (BufferedInputStream bs = new BufferedInputStream(input);
                         FileOutputStream fos = new FileOutputStream(apkFile, false)) {

                        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                        byte[] data = new byte[1024];
                        int count;
                        while ((count = bs.read(data)) != -1) {
                            fos.write(data, 0, count);
                        }

                        fos.flush();

                    } catch (Exception exp) {
                        Log.e("UpdateServiceTask", exp.getMessage());
                        ACRA.getErrorReporter().handleSilentException(exp);
                        // Any failure while writing the file yields code 2 and is reported
                        // silently through ACRA.
                        return 2;
                    }
                    return 0;
                } else {
                    return 3;
                }

            } catch (IOException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
                return 1;
            } catch (Exception exp) {
                Log.e("UpdateServiceTask", exp.getMessage());
                ACRA.getErrorReporter().handleSilentException(exp);
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Runs for every result code, not only after an install.
            AppSettings.setLastUpdateDate(new Date(0));

            // Id 0 matches the notification posted in onPreExecute.
            notificationManager.cancel(0);
            switch (result) {
                case 1:
                    Toast.makeText(context, context.getString(R.string.err_connect_server), Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    // The authority must match a FileProvider declared for the app that exposes
                    // the files directory; the content URI lets the installer read the private
                    // file.
                    Uri apkUri = FileProvider.getUriForFile(
                            context, "kz.quarador.manager",
                            apkFile);
                    // Grants the installer read access to the URI, and needs a new task because
                    // the start comes from the application context.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apkUri, "application/vnd.android.package-archive")
                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(intent);

                    break;
                case 2:
                    Toast.makeText(context, context.getString(R.string.err_save_apk), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(context, context.getString(R.string.no_update), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress is a percentage against a maximum of 100.
            builder.setProgress(100, values[0], false);
            notificationManager.notify(0,builder.build());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            builder = new NotificationCompat.Builder(context, "1");
            builder.setContentTitle("Update Download")
                    .setContentText("Download in progress")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(false);
            builder.setProgress(100, 0, false);
            notificationManager.notify(0, builder.build());
        }

    }

}
