package de.peldefen.dwddeutschland;

import android.app.Activity;
import android.os.Bundle;

/**
 * Zeigt einen kurzen Text über die App, die Herkunft der Daten und die Bitte um eine Spende.
 */
public class donate extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate);
    }
}
