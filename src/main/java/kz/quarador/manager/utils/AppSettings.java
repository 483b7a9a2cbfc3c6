/*
 * Provides static getters and setters over two preference stores. A private store named after this
 * class holds server addresses, credentials, the current tab, menu flags and return reasons, and
 * is reached through getPreferences. The default shared preferences hold the values edited on the
 * settings screen: the exchange mode and the manager and update server addresses. getServerUrl
 * joins the two stores by reading the mode from the default store and then returning the internet
 * or local address from the private store. Every setter uses apply(), so the new value is visible
 * to getters at once while the disk write happens in the background.
 */
package kz.quarador.manager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import kz.quarador.manager.BaseApp;
import kz.quarador.manager.R;

import org.json.JSONArray;
import org.json.JSONException;

public class AppSettings {
    /**
     * Returns 0 until setCurrentTab has stored an index.
     */
    public static int getCurrentTab() {
        return getPreferences().getInt("CurrentTab", 0);
    }

    /**
     * All three conditions must hold: the enabled flag, a non-empty internet address, and a last
     * update less than a week before now. If setLastUpdateDate was never called, the stored time
     * defaults to 0 (the epoch), the difference is far above 604800000 ms (7 × 24 × 3600 × 1000),
     * and the menu is reported unavailable.
     */
    public static boolean isMenuAvailable() {
        SharedPreferences prefs = getPreferences();
        boolean menuEnabled = prefs.getBoolean("MenuEnable", false);
        String URL_INTERNET = prefs.getString("URL_INTERNET", "");
        Date currentDate = new Date(System.currentTimeMillis());
        Date lastUpdateDate = new Date(prefs.getLong("LastUpdateDate", 0));
        boolean isMenuDateUpdated = (currentDate.getTime() - lastUpdateDate.getTime()) < 604800000; // one week

        return isMenuDateUpdated && !URL_INTERNET.equals("") && menuEnabled;
    }

    /**
     * Every key in the private store goes through here, so the application instance must already
     * exist. The store's name comes from the class's simple name, so renaming the class would
     * switch to a new, empty store.
     */
    private static SharedPreferences getPreferences() {
        Context context = BaseApp.getInstance().getApplicationContext();
        return context.getSharedPreferences(
                AppSettings.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the reasons saved by setReturnReasons, in their stored order. The built-in list is
     * returned when nothing is stored or when the stored text does not parse as a JSON array, so
     * callers always get an array. The built-in list's first entry is blank.
     */
    public static String[] getReturnReasons() {
        String[] defaultReasons = {"", "КСР", "Возврат по претензии покупателя", "Вздутие", "Повреждение при транспортировке", "Несоответствие веса", "Качество маркировки", "Дефект шва", "Возврат с маршрута", "Прочие"};
        String jsonReasons = getPreferences().getString("returnReasons", "");
        if (jsonReasons.equals(""))
            return defaultReasons;

        try {
            JSONArray jArray = new JSONArray(jsonReasons);
            String[] reasons = new String[jArray.length()];
            for (int i = 0; i < jArray.length(); i++) {
                reasons[i] = jArray.getString(i);
            }
            return reasons;
        } catch (JSONException ex) {
            return defaultReasons;
        }
    }

    public static String getServerUrl() {
        Context context = BaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When the setting has never been saved, the mode read here is "internet".
        String serverDataExchange = prefs.getString("server_data_exchange", "internet");
        String[] dataExchanges = context.getResources().getStringArray(R.array.settings_server_data_exchange_value);

        // Only a match with the first value of the resource array selects the internet address.
        // Every other mode, including the default above if it differs from that first value, falls
        // through to the local address.
        if (serverDataExchange.equals(dataExchanges[0])) {
            return getInternetUrl();
        } else {
            return getLocalUrl();
        }
    }

    /**
     * Address of the manager server (socket.io), a setting of the Prefs screen.
     */
    public static String getManagerServerUrl() {
        Context context = BaseApp.getInstance().getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString("manager_server_url",
                context.getString(R.string.manager_server_url_default));
    }

    /**
     * Address of the update server, ending with a slash, a setting of the Prefs screen.
     */
    public static String getUpdateServerUrl() {
        Context context = BaseApp.getInstance().getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString("update_server_url",
                context.getString(R.string.update_server_url_default));
    }

    /**
     * Returns an empty string when no address is set, and isMenuAvailable treats an empty address
     * as unconfigured.
     */
    public static String getInternetUrl() {
        return getPreferences().getString("URL_INTERNET", "");
    }

    public static String getLocalUrl() {
        return getPreferences().getString("URL_LOCAL", "");
    }

    public static String getPassword() {
        return getPreferences().getString("PASSWORD", "");
    }

    public static String getUsername() {
        return getPreferences().getString("USERNAME", "");
    }

    public static void setCountDayOrder(int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("CountDayOrder", value);
        editor.apply();
    }

    public static void setCurrentTab(int index) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("CurrentTab", index);
        editor.apply();
    }

    /**
     * Stores milliseconds since the epoch, and isMenuAvailable measures its one-week window from
     * this value.
     */
    public static void setLastUpdateDate(Date date) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("LastUpdateDate", date.getTime());
        editor.apply();
    }

    public static void setMenuEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("MenuEnable", enabled);
        editor.apply();
    }


    /**
     * The array is stored as its JSON text and parsed back by getReturnReasons.
     */
    public static void setReturnReasons(JSONArray value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("returnReasons", value.toString());
        editor.apply();
    }

    /**
     * Both getServerUrl and isMenuAvailable read this value.
     */
    public static void setInternetUrl(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("URL_INTERNET", value);
        editor.apply();
    }

    public static void setLocalUrl(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("URL_LOCAL", value);
        editor.apply();
    }

    public static void setPassword(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("PASSWORD", value);
        editor.apply();
    }

    public static void setUsername(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("USERNAME", value);
        editor.apply();
    }

}
