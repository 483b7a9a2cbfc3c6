package kz.quarador.manager.utils;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import kz.quarador.manager.R;

/**
 * Окно настроек: обмен данными (интернет / локальная сеть) и адреса серверов
 */
public class Prefs extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
