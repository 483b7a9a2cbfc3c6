/*
 * Application object that stores itself in a static so the static helpers can reach a Context,
 * opens the local database at startup and owns the single socket.io connection to the manager
 * server. At startup it subscribes to connectivity changes. Each time the observer reports state
 * 1, it connects the socket and sends a register event. The acknowledgement of that event carries
 * device settings, which are written into AppSettings. Every static helper goes through
 * getContext, so none of them works before onCreate has stored the instance.
 */
package kz.quarador.manager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.net.URISyntaxException;
import java.text.DateFormat;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import kz.quarador.manager.data.AmilDatabase;
import kz.quarador.manager.utils.AppSettings;
import kz.quarador.manager.utils.NetworkReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Приложение: база данных, сокет к серверу менеджера, регистрация устройства
 */
public class BaseApp extends Application {
    /**
     * Filled once in onCreate from the package info; it is null until then.
     */
    public static String versionName;
    private static BaseApp instance;
    private Socket socket;                                  // сокет для связи с сервером менеджера

    public static BaseApp getInstance() {
        return instance;
    }

    /**
     * Throws NullPointerException if called before onCreate has set instance.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * Follows the device's locale and user settings for the short date format.
     */
    public static DateFormat getDateFormat() {
        return android.text.format.DateFormat.getDateFormat(getContext());
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    /**
     * Идентификатор устройства, под которым оно известно серверам (имя getDeviceId занято
     * методом Context с API 34)
     */
    @SuppressLint("HardwareIds")
    public static String getClientId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Flag 0 asks for no extra package data; the lookup is for the app's own package, so
            // the checked exception is wrapped rather than declared.
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before getPackageInfo below, which reaches the context through instance.
        instance = this;
        versionName = getPackageInfo().versionName;
        AmilDatabase.initializeInstance(this);
        // при появлении сети подключаемся и регистрируемся снова
        NetworkReceiver.observer.addObserver((observable, state) -> {
            // The observable passes its state as an Object, so it is cast back to int; every other
            // state is ignored.
            if ((int) state == 1) {
                // Uses the same lazily created socket that getSocket hands out everywhere else.
                getSocket().connect();
                register();
            }
        });
        // Registered on the application, so the receiver is not tied to any one screen.
        registerReceiver(NetworkReceiver.instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Один сокет на приложение; адрес сервера берется из настроек при первом обращении
     */
    public synchronized Socket getSocket() {
        // Synchronized lazy creation gives concurrent callers one socket. The URL read here is
        // fixed for that socket's life, so a later change of the setting does not reach an
        // existing socket.
        if (socket == null) {
            try {
                socket = IO.socket(AppSettings.getManagerServerUrl());
            } catch (URISyntaxException e) {
                // A malformed URL in settings fails here instead of leaving socket null.
                throw new IllegalArgumentException(e);
            }
        }
        return socket;
    }

    public boolean isConnected() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Регистрация устройства на сервере менеджера; сервер отвечает настройками устройства
     */
    public void register() {
        try {
            JSONObject device = new JSONObject().put("id", getClientId()).put("version", getVersionCode());
            // The acknowledgement's first argument is taken as the settings object; the handler
            // runs on the socket's event thread, not the main thread.
            getSocket().emit("register", device, (Ack) args -> storeSettings((JSONObject) args[0]));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void storeSettings(JSONObject settings) {
        try {
            // Each getString throws on a missing key, so fields are stored in this order up to the
            // first absent one and the rest keep their old values; without "USERNAME", for
            // example, only the two URLs change.
            AppSettings.setInternetUrl(settings.getString("URL_INTERNET"));
            AppSettings.setLocalUrl(settings.getString("URL_LOCAL"));
            AppSettings.setUsername(settings.getString("USERNAME"));
            AppSettings.setPassword(settings.getString("PASSWORD"));
            AppSettings.setReturnReasons(settings.getJSONArray("returnReasons"));
            AppSettings.setCountDayOrder(settings.getInt("CountDayOrder"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
