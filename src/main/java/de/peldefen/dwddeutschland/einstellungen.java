/*
 * Settings screen built from the einstellungen resource; the main activity reads the values back
 * in readprefs.
 */
package de.peldefen.dwddeutschland;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class einstellungen extends PreferenceActivity {

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.einstellungen);
    }
}
