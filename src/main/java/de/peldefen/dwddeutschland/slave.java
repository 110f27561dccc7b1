/*
 * Shows one file from the FTP server either as an image or as scrollable text that can be read
 * aloud. onCreate takes the directory, file name, image flag and staleness limit from the intent
 * and starts a speech-data check. Download and display happen in onCreateOptionsMenu through
 * getfile and maketext. getfile reuses a local copy younger than the limit and otherwise downloads
 * into dir. onActivityResult creates the speech engine, onspeak queues the text, and wtTask resets
 * the play button once speech ends.
 */
package de.peldefen.dwddeutschland;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class slave extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Play/stop button created by maketext; onspeak and wtTask change its icon.
	 */
	ImageButton b;
	View v = null;
	public FTPClient f = new FTPClient();
	private String username = dwddeutschland.username;
	private String password = dwddeutschland.password;
	private String server = dwddeutschland.server;
	/**
	 * Maximum age of a local copy, in ms; getfile reuses any younger copy.
	 */
	private long veraltung = 0;

	private String dir;
	private String fname;
	private boolean bild;
	private TextToSpeech mTts = null;
	/**
	 * The text onspeak reads aloud; it is set only when a text file is displayed.
	 */
	String text;

	/**
	 * Static, so all slave instances share it; true while speech is queued.
	 */
	static boolean speaks = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		dir = intent.getStringExtra("dir");
		fname = intent.getStringExtra("file");
		bild = intent.getBooleanExtra("bild", true);
		veraltung = intent.getLongExtra("veraltung", 0);

		setContentView(R.layout.slave);

		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// onActivityResult matches this request code 121212, and the speech engine exists only
		// after that check passes.
		startActivityForResult(checkIntent, 121212);
	}

	/**
	 * Set when the download fails but an existing file is used; it adds a warning to the display.
	 */
	boolean veraltet = false;

	/**
	 * Download and display happen here, when the options menu is first built; no menu items are
	 * added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		NetworkInfo networkInfo;

		boolean isWifiConn = false;
		boolean isMobileConn = false;

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			Toast.makeText(this,
					"Kein Zugriff auf NetworkInfo m\u00f6glich! (evtl Rechte beschr\u00e4nkt?)",
					Toast.LENGTH_LONG).show();
		} else {
			networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWifiConn = networkInfo != null && networkInfo.isConnected();

			networkInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			isMobileConn = networkInfo != null && networkInfo.isConnected();
		}
		// Only a warning; getfile below is still attempted.
		if (!isWifiConn && !isMobileConn) {
			Toast.makeText(this, "Keine Datenverbindung...", Toast.LENGTH_SHORT)
					.show();
		}

		// A failed download is accepted only when fname itself is an existing path, as with the
		// local path getlast returns when offline.
		if (!getfile(dir, fname)) {
			if ((new File(fname)).exists()) 
				veraltet = true;
			else {
				maketext("\n\n\nKeine Datenverbindung ...\n\n\n ... und keine gespeicherten Daten vorhanden.",false);
				return true;
			}
		}
		if (fname.length() == 0) finish();

		if (bild) {
			// Reads the copy under dir by the last path component of fname, the name getfile saved
			// it under.
			Drawable drawable = Drawable.createFromPath(dir
					+ "/"
					+ (new File(fname)).getName());
			TouchImageView imageview = new TouchImageView(this);
			imageview.setImageDrawable(drawable);
			v = imageview;
			setContentView(v);
			if (veraltet)Toast.makeText(this, "Daten sind veraltet!" ,Toast.LENGTH_LONG).show();
		} else {

			try {
				File fi = new File(fname);
				FileInputStream fr = new FileInputStream(dir + "/"
						+ fi.getName());
				String finame = fi.getName();
				// Tabular files get monospace and horizontal scrolling so their columns stay
				// aligned.
				boolean hscroll = finame.startsWith("SXDL99_DWAV_") || finame.startsWith("Daten_"); 
				// A single read of at most 30000 bytes. For an empty file read returns -1,
				// substring throws, and the catch shows the message.
				byte[] t = new byte[30000];
				int len = fr.read(t);
				fr.close();
				// ISO-8859-1 maps each byte to one char, so len bytes give len characters.
				String st = new String(t, "ISO-8859-1");
				st = st.substring(0, len);
				
				// VHDL files lose their first four characters and the listed HTML tags.
				if (finame.startsWith("VHDL")) {
					st = st.substring(4);
					st = st.replaceAll("</h2>", ""); 
					st = st.replaceAll("<br>", "");
					st = st.replaceAll("</br>", "");
					st = st.replaceAll("<p>", "");
					st = st.replaceAll("</p>", "");
					st = st.replaceAll("<h2>", "");
					st = st.replaceAll("</h2>", "");
				}
				if (veraltet) {
					st = "\n\n!!!!!!!! VERALTET !!!!!!!!!!!!!\n\n" + st;
				}

				text = st;

				maketext(st,hscroll);

			} catch (Exception e) {
				Log.e("dwddeutschland", e.getLocalizedMessage());
				e.printStackTrace();
				maketext(e.getLocalizedMessage(), false);
			}
		}

		return true;
	}

	/**
	 * Polls every 250 ms until speech ends, then restores the play icon and clears speaks.
	 */
	class wtTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			while( mTts.isSpeaking() ) {
				try { Thread.sleep(250); } catch (Exception e) {}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			b.setImageResource(android.R.drawable.ic_media_play);
			speaks = false;
		}
	}

	/**
	 * Returns true when dir holds a copy that is fresh enough or was just downloaded. Returns
	 * false on connect failure, on a refused retrieve, or on an IOException; in the last case it
	 * also shows the error text.
	 */
	public boolean getfile(String dir, String fname) {

		FileOutputStream fo;
		GregorianCalendar cal = new GregorianCalendar();
		long lfile, ljetzt;
		String fn;
		boolean ret = true;

		try {
			f.connect(server);
		} catch (Exception e) {
			Log.e("dwddeutschland",e.getLocalizedMessage());
			return false;
		}

		try {
			f.login(username, password);
			f.enterLocalPassiveMode();
			f.setFileType(FTP.BINARY_FILE_TYPE);

			fn = (new File(fname)).getName();

			File fi = new File(dir + "/" + fn);
			// lokale Kopie ist noch aktuell genug
			if (fi.exists() && fi.length() > 0) {
				lfile = fi.lastModified();
				ljetzt = cal.getTimeInMillis();
				// For example, with veraltung at 3 600 000 and a copy modified 30 minutes ago,
				// lfile plus one hour is still after now, so nothing is downloaded. With 0, only a
				// modification time in the future skips the download.
				if (veraltung + lfile > ljetzt) {
					f.disconnect();
					return true;
				}
			}
			// Downloaded into memory first, so a failed download leaves the local copy intact.
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			if (f.retrieveFile(fname, bo) == false) {
				ret = false;

			} else {

				// Only the last component of fname is used, so server directories are not
				// recreated under dir.
				fo = new FileOutputStream(dir + "/" + fn);
				bo.writeTo(fo);
				fo.close();

			}
			f.logout();
			f.disconnect();
		} catch (IOException ei) {
			Log.e("dwddeutschland",ei.getLocalizedMessage());
			ei.printStackTrace();
			maketext(ei.getLocalizedMessage(),false);
			ret = false;
			try { f.disconnect(); } catch (IOException e) {}
		}
		return ret;
	}
	
	/**
	 * Replaces the content with scrolling text and a play button at the top right; hscroll nests a
	 * horizontal scroller. The parameter shadows the field text that onspeak reads, so text passed
	 * only here, such as an error, is not spoken.
	 */
	void maketext(String text, boolean hscroll) {
		ScrollView scrollview = new ScrollView(this);
		TextView textview = new TextView(this);
		HorizontalScrollView hscrollview = new HorizontalScrollView(this);
		
		if (hscroll) {
			scrollview.addView(hscrollview);
			hscrollview.addView(textview);
			
			textview.setTypeface(Typeface.MONOSPACE);
		} else {
			scrollview.addView(textview);
		}
		textview.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
		textview.setText(text);
		v = scrollview;
		
		RelativeLayout.LayoutParams params;

		RelativeLayout ll = new RelativeLayout(this);
		ll.addView(scrollview);
		
		b = new ImageButton(this);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                 RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		b.setLayoutParams(params);
		b.setImageResource(android.R.drawable.ic_media_play);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onspeak(v);
			}
		});
		ll.addView(b);
		setContentView(ll);
	}

	/**
	 * Toggles speech: one press queues the text and shows the silent icon, and the next stops the
	 * engine and restores the play icon. It does nothing until mTts and text are both set.
	 */
	public void onspeak(View v) {

		if (mTts != null && text != null) {
			String mytext = text.replaceAll("\r", "");

			if (speaks == false) {
				speaks = true;
				b.setImageResource(android.R.drawable.ic_lock_silent_mode);
				int p = 0;
				int l = 2048;
				int rlen;
				String tx;
				// Text in Stuecken von hoechstens 2048 Zeichen vorlesen
				do {
					// For example, 5000 characters are queued as 2048, 2048 and 904; QUEUE_ADD
					// keeps them in order.
					rlen = mytext.length() - p;
					if (rlen < l) {
						tx = mytext.substring(p);
						p += tx.length();
					} else {
						tx = mytext.substring(p, p + l);
						p += l;
					}
					mTts.speak(tx, TextToSpeech.QUEUE_ADD, null);

					// Starts one waiting task per chunk; each resets the icon and speaks once the
					// engine is idle.
					new wtTask().execute(); 

				} while (p < mytext.length());
			} else {
				mTts.stop();
				b.setImageResource(android.R.drawable.ic_media_play);
				speaks = false;
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 121212) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// this serves as both context and init listener, so onInit sets the language.
				mTts = new TextToSpeech(this, this);
			} else {
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}

	}

	@Override
	public void onInit(int status) {
		// The language can only be set once the engine is initialised.
		if (status == TextToSpeech.SUCCESS)
			mTts.setLanguage(Locale.GERMAN);
	}

	@Override
	public void onDestroy() {

		// mTts stays null when the data check did not pass.
		if (mTts != null)
			mTts.shutdown();

		super.onDestroy();
	}
}
