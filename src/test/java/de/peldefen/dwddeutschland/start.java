/*
 * Der Start, kein Test: die App braucht einen Wirt, und der ist hier Robolectric. Startet den
 * Stand-in-Server (stubs/dwdserver) auf stubs/ftp, richtet dwddeutschland.server auf localhost,
 * startet dwddeutschland, drückt die Knöpfe, die -Dknoepfe nennt (ids, durch Komma getrennt),
 * reicht jeden gestarteten Intent wie Android an slave weiter, beantwortet dessen Prüfung der
 * Sprachdaten wie die Sprachausgabe und druckt, was slave zeigt.
 */
package de.peldefen.dwddeutschland;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class start {

	@Test
	public void start() throws Exception {
		FtpServer server = dwdserver.starte("stubs/ftp");
		dwddeutschland.server = "localhost";
		dwddeutschland main = Robolectric.setupActivity(dwddeutschland.class);
		for (String knopf : System.getProperty("knoepfe").split(",")) {
			int id = main.getResources().getIdentifier(knopf, "id", main.getPackageName());
			System.out.println(knopf + ": " + zeige(drueck(main, id)));
		}
		server.stop();
	}

	static slave drueck(dwddeutschland main, int id) {
		main.findViewById(id).performClick();
		slave s = Robolectric.buildActivity(slave.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowActivity schatten = shadowOf(s);
		schatten.receiveResult(schatten.getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		return s;
	}

	static String zeige(slave s) {
		if (s.v instanceof ImageView) {
			Drawable d = ((ImageView) s.v).getDrawable();
			return "Bild " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
		}
		View t = ((ViewGroup) s.v).getChildAt(0);
		if (t instanceof HorizontalScrollView) t = ((ViewGroup) t).getChildAt(0);
		return ((TextView) t).getText().toString();
	}
}
