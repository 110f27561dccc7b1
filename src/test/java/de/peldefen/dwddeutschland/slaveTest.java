package de.peldefen.dwddeutschland;

import static de.peldefen.dwddeutschland.start.drueck;
import static de.peldefen.dwddeutschland.start.zeige;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class slaveTest {

	/**
	 * Map stubs under the server root, copied into dir as local copies.
	 */
	static final String KARTEN = "stubs/ftp/gds/specials/observations/maps/germany/";
	FtpServer server;
	SharedPreferences prefs;
	dwddeutschland main;
	String dir;

	@Before
	public void vorher() throws Exception {
		server = dwdserver.starte("stubs/ftp");
		dwddeutschland.server = "localhost";
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		main = Robolectric.setupActivity(dwddeutschland.class);
		dir = prefs.getString("dir", "");
	}

	@After
	public void nachher() {
		// Frees port 21, which the next test's starte binds again.
		server.stop();
	}

	@Test
	public void bildknopfLaedtDieNeuesteKarte() {
		slave s = drueck(main, R.id.b_aktuell);
		assertTrue(s.v instanceof TouchImageView);
		assertEquals("Bild 16x12", zeige(s));
		// Only the newest listed map, 1200, is expected to be stored.
		assertTrue(new File(dir, "Deutschland_201612161200.jpg").exists());
		assertFalse(new File(dir, "Deutschland_201612161100.jpg").exists());

		// ohne Mobilfunk, etwa ein Tablet nur mit WLAN
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals("Bild 16x12", zeige(drueck(main, R.id.b_aktuell)));
	}

	@Test
	public void textknopfOhneTagsUndTabellenInMonospace() {
		String text = zeige(drueck(main, R.id.b_warn));
		assertTrue(text.contains("Warnlagebericht für Deutschland\nDeutscher Wetterdienst"));
		assertFalse(text.contains("<"));

		slave s = drueck(main, R.id.b_sxdl99);
		// Table text is expected as a monospace TextView inside a HorizontalScrollView.
		TextView t = (TextView) ((HorizontalScrollView) ((ViewGroup) s.v).getChildAt(0)).getChildAt(0);
		assertEquals(Typeface.MONOSPACE, t.getTypeface());
		assertTrue(t.getText().toString().startsWith("Station        Höhe"));
	}

	@Test
	public void freieKnoepfeFolgenDenEinstellungen() {
		prefs.edit().putString("frei1", "VHDL50_DWOG_;gds/specials/forecasts/text")
				.putString("frei2", "Deutschland_;gds/specials/observations/maps/germany").commit();
		// Each value is a name prefix, then ';' and a folder under the server root; no readprefs
		// call comes first, yet the new values are expected to apply.
		assertTrue(zeige(drueck(main, R.id.b_freit)).contains("Vorhersage für heute"));
		assertEquals("Bild 16x12", zeige(drueck(main, R.id.b_freib)));

		// kürzer als 6 Zeichen und ohne ';'
		prefs.edit().putString("frei1", "abc").commit();
		// Under six characters and without ';', nothing is found, and the label is the whole
		// value.
		assertTrue(zeige(drueck(main, R.id.b_freit)).contains("keine gespeicherten Daten"));
		assertEquals("abc", ((Button) main.findViewById(R.id.b_freit)).getText().toString());
	}

	@Test
	public void ohneVerbindungVeralteteKopieOderMeldung() throws Exception {
		server.stop();
		assertTrue(zeige(drueck(main, R.id.b_warn)).contains("Keine Datenverbindung ..."));

		File texte = new File("stubs/ftp/gds/specials/forecasts/text");
		Files.copy(new File(texte, "VHDL30_DWOG_201612161030").toPath(), new File(dir, "VHDL30_DWOG_201612161030").toPath());
		Files.write(new File(dir, "VHDL30_DWOG_201612150930").toPath(), "alt".getBytes());
		// Of the two copies, the one with the later stamp in its name is shown under the VERALTET
		// banner, not the one holding alt.
		String text = zeige(drueck(main, R.id.b_warn));
		assertTrue(text.startsWith("\n\n!!!!!!!! VERALTET !!!!!!!!!!!!!\n\n"));
		assertTrue(text.contains("Im Bergland"));

		Files.copy(new File(KARTEN + "Deutschland_201612161100.jpg").toPath(), new File(dir, "Deutschland_201612161100.jpg").toPath());
		assertEquals("Bild 8x6", zeige(drueck(main, R.id.b_aktuell)));
		// A stale map is still shown, together with a toast.
		assertEquals("Daten sind veraltet!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void frischeKopieOhneDownload() throws Exception {
		prefs.edit().putString("veraltung", "3600").commit();
		main.readprefs();
		File kopie = new File(dir, "Deutschland_201612161200.jpg");
		// The 8x6 map sits under the 1200 name, which the server has as 16x12; seeing 8x6 shows
		// the fresh copy was used without a download.
		Files.copy(new File(KARTEN + "Deutschland_201612161100.jpg").toPath(), kopie.toPath());
		assertEquals("Bild 8x6", zeige(drueck(main, R.id.b_aktuell)));

		// veraltete Kopie, deren Download fehlschlägt, bleibt erhalten
		kopie = new File(dir, "Deutschland_201612151200.jpg");
		Files.write(kopie.toPath(), "alt".getBytes());
		// Modification time 0 makes this copy stale; its 3 bytes of alt remaining show that the
		// failed download left it intact.
		kopie.setLastModified(0);
		main.startslave("gds/specials/observations/maps/germany/" + kopie.getName(), true);
		Robolectric.buildActivity(slave.class, shadowOf(main).getNextStartedActivity()).setup();
		assertEquals(3, kopie.length());
	}

	@Test
	public void vorlesenInStueckenUndStoppen() throws Exception {
		server.stop();
		StringBuilder lang = new StringBuilder("xxxx");
		while (lang.length() < 5000) lang.append("Regen und Wind.\r\n");
		// Writes 4 + 294 * 17 = 5002 characters with CRLF line ends.
		Files.write(new File(dir, "VHDL17_DWOG_201612161000").toPath(), lang.toString().getBytes("ISO-8859-1"));
		slave s = drueck(main, R.id.b_text);
		s.b.performClick();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		List<String> stuecke = tts.getSpokenTextList();
		// Three pieces, the first two of 2048 characters, which together give the shown text
		// without carriage returns.
		assertEquals(3, stuecke.size());
		assertEquals(2048, stuecke.get(0).length());
		assertEquals(2048, stuecke.get(1).length());
		assertEquals(s.text.replaceAll("\r", ""), String.join("", stuecke));
		// A second click on the same button stops the speech.
		s.b.performClick();
		assertTrue(tts.isStopped());
	}
}
