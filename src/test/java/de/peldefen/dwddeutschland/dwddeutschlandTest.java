/*
 * Robolectric tests of the main screen, its menu, how readprefs handles settings, and
 * TouchImageView's gestures. Every test shares the default SharedPreferences fetched in vorher.
 * The image test sends touch events built by finger and reads the image matrix back through werte.
 */
package de.peldefen.dwddeutschland;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class dwddeutschlandTest {

	SharedPreferences prefs;

	@Before
	public void vorher() {
		// Points the app's host at localhost; this class starts no FTP server.
		dwddeutschland.server = "localhost";
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void hauptschirmOeffnet() {
		dwddeutschland main = Robolectric.setupActivity(dwddeutschland.class);
		String dir = Environment.getExternalStorageDirectory() + "/dwdwetter";
		// The folder preference is expected to default to dwdwetter on external storage, with a
		// .nomedia file created in it.
		assertEquals(dir, prefs.getString("dir", ""));
		assertTrue(new File(dir, ".nomedia").exists());
		assertEquals("Daten_", ((Button) main.findViewById(R.id.b_freit)).getText().toString());
		assertEquals("Euro64", ((Button) main.findViewById(R.id.b_freib)).getText().toString());
	}

	@Test
	public void menueOeffnetEinstellungenUndDonate() {
		dwddeutschland main = Robolectric.setupActivity(dwddeutschland.class);
		// clickMenuItem returns true only if the activity handled the item; the Intent it started
		// is then launched by hand.
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(einstellungen.class.getName(), i.getComponent().getClassName());
		einstellungen e = Robolectric.buildActivity(einstellungen.class, i).setup().get();
		for (String key : new String[] { "dir", "veraltung", "frei1", "frei2" })
			assertNotNull(key, e.findPreference(key));

		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_about));
		i = shadowOf(main).getNextStartedActivity();
		donate d = Robolectric.buildActivity(donate.class, i).setup().get();
		TextView t = (TextView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(t.getText().toString().contains("Deutschen Wetterdienst"));
	}

	@Test
	public void readprefsErsetztVeraltungUndBeschriftet() {
		prefs.edit().putString("veraltung", "60").commit();
		dwddeutschland main = Robolectric.setupActivity(dwddeutschland.class);
		// bald is not a number, so after readprefs the asserts expect the start-up value 60 to be
		// written back, and the label VHDL50, the first six characters of frei1.
		prefs.edit().putString("veraltung", "bald").putString("frei1", "VHDL50_DWOG_;gds/specials/forecasts/text").commit();
		main.readprefs();
		assertEquals("60", prefs.getString("veraltung", ""));
		assertEquals("VHDL50", ((Button) main.findViewById(R.id.b_freit)).getText().toString());
	}

	@Test
	public void bildPasstZiehtUndZoomt() {
		TouchImageView bild = new TouchImageView(RuntimeEnvironment.getApplication());
		bild.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
		// layout to 100x100 runs onSizeChanged on the 20x10 bitmap: scale min(100/20, 100/10) = 5
		// gives 100x50, centred with y offset (100 - 50) / 2 = 25.
		bild.layout(0, 0, 100, 100);
		assertArrayEquals(new float[] { 5, 0, 0, 0, 5, 25 }, werte(bild), 0.01f);

		bild.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, 10, 10));
		// The drag of (+20, +30) moves the translation from (0, 25) to (20, 55).
		bild.dispatchTouchEvent(finger(MotionEvent.ACTION_MOVE, 30, 40));
		assertArrayEquals(new float[] { 5, 0, 20, 0, 5, 55 }, werte(bild), 0.01f);

		// Action index 1 marks the second finger going down; fingers at x 40 and 60 set the start
		// distance to 20.
		bild.dispatchTouchEvent(finger(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 50, 60, 50));
		// The distance doubles to 40, so the matrix scales by 2 about (50, 50): scale 10, x 2 *
		// (20 - 50) + 50 = -10, y 2 * (55 - 50) + 50 = 60.
		bild.dispatchTouchEvent(finger(MotionEvent.ACTION_MOVE, 30, 50, 70, 50));
		assertArrayEquals(new float[] { 10, 0, -10, 0, 10, 60 }, werte(bild), 0.01f);
	}

	/**
	 * Returns the six affine entries and leaves out the perspective row.
	 */
	static float[] werte(TouchImageView bild) {
		float[] m = new float[9];
		bild.getImageMatrix().getValues(m);
		return new float[] { m[Matrix.MSCALE_X], m[Matrix.MSKEW_X], m[Matrix.MTRANS_X], m[Matrix.MSKEW_Y], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_Y] };
	}

	/**
	 * Reads x,y pairs, one per pointer, with ids 0, 1 and so on; an odd last value is dropped.
	 */
	static MotionEvent finger(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
