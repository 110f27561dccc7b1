/*
 * Main screen that picks one weather file from the FTP server for each button and opens it in the
 * slave activity. onbtn maps a button to a file name or name prefix and a server directory.
 * getlast asks getlist for the sorted remote listing and keeps the last match, and startslave
 * passes that name on with the local directory, an image/text flag and the staleness limit. When
 * the server can't be reached, getlast falls back to the local file in DIR that sorts last.
 * readprefs loads DIR, the staleness limit and the two user-defined sources from shared
 * preferences, and onDestroy stores a counter one higher.
 */
package de.peldefen.dwddeutschland;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class dwddeutschland extends Activity {

	/**
	 * Public and static so that slave reads the same login and server.
	 */
	public static String username = "YOUR_FTP_USER";
	public static String password = "YOUR_FTP_PASSWORD";
	public static String server = "ftp-outgoing2.dwd.de";
	/**
	 * A single client for this activity; each getlist call connects and disconnects it again.
	 */
	public FTPClient f = new FTPClient();
	/**
	 * getlast sets this just before calling listFiles, so the anonymous filter can read the name
	 * it searches for.
	 */
	static String sttemp;
    
	/**
	 * This is the default working directory; readprefs replaces it with the stored "dir"
	 * preference when that preference is non-empty.
	 */
	private String DIR = Environment.getExternalStorageDirectory()+"/dwdwetter";	
    private int count=0;
    /**
     * The maximum age of a local copy, in milliseconds, taken from the "veraltung" preference,
     * which is given in seconds.
     */
    private long veraltung = 0;
    /**
     * Raw "prefix;directory" strings for the two user-defined buttons, filled in by readprefs.
     */
    private String s_frei1 = "";
    private String s_frei2 = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate( savedInstanceState );
        
        // permitAll lets the FTP listing in onbtn run on the main thread; violations are only
        // logged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
												        .penaltyLog()
												        .permitAll()
												        .build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
										        .penaltyLog()
										        .build());
        setContentView( R.layout.dwddeutschland );

        // This runs before readprefs, so it creates the default DIR, not a stored one; errors are
        // ignored.
        try {
        	// Anlegen des Arbeits-Verzeichnisses
        	new File(DIR).mkdirs();
        } catch (Exception e) {}
        // ".nomedia" is the Android marker that keeps the media scanner out of this directory;
        // errors are ignored.
        try {
        	// .nomedia-File erzeugen
        	new File(DIR+"/.nomedia").createNewFile();
        } catch (Exception e) {}
        
        // Must come after setContentView, because readprefs labels the two free buttons through
        // findViewById.
        readprefs();
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.menu, menu );
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle item selection
        switch( item.getItemId() ) {
            case R.id.action_settings:
            	einstellungen(null);
            	
                return true;
            case R.id.menu_about:
            	donate(null);
                return true;
        default:
            return super.onOptionsItemSelected( item );
        }
    }
   
	/**
	 * Also called from the menu with a null view, which it ignores.
	 */
	public void einstellungen (View v) {
		Intent ieinst = new Intent( this, de.peldefen.dwddeutschland.einstellungen.class );
		startActivity( ieinst ); 
    }

	public void donate (View v) {
		Intent ia = new Intent( this, de.peldefen.dwddeutschland.donate.class );
		startActivity( ia );  
    }

    /**
     * Click handler shared by all buttons. A name ending in "_" is a prefix that getlist lists
     * with a wildcard, while a ".jpg" name is requested exactly as given. The boolean tells slave
     * to show an image (true) or text (false).
     */
    public void onbtn ( View v ) {
    
        switch( v.getId() ) { 

            case R.id.b_aktuell:
                startslave(getlast("Deutschland_","gds/specials/observations/maps/germany"),true);
                break;

            case R.id.b_warnbild:
                startslave(getlast("SchilderD.jpg", "gds/specials/warnings/maps"),true);
                break;
            case R.id.b_warn:
                startslave(getlast("VHDL30_DWOG_","gds/specials/forecasts/text"),false);
                break;

            case R.id.b_webradar:
                startslave(getlast("Webradar_Deutschland_","gds/specials/radar"),true);
                break;
            case R.id.b_text:
                startslave(getlast("VHDL17_DWOG_","gds/specials/forecasts/text"),false);
                break;

            case R.id.b_1f:
                startslave(getlast("Deutschland_heute_frueh.jpg","gds/specials/forecasts/maps/germany"),true);
                break;
            case R.id.b_vhdl50:
                startslave(getlast("VHDL50_DWOG_","gds/specials/forecasts/text"),false);
                break;
            case R.id.b_1m:
                startslave(getlast("Deutschland_heute_mittag.jpg","gds/specials/forecasts/maps/germany"),true);
                break;
            case R.id.b_1a:
                startslave(getlast("Deutschland_heute_spaet.jpg","gds/specials/forecasts/maps/germany"),true);
                break;
            case R.id.b_1n:
                startslave(getlast("Deutschland_heute_nacht.jpg","gds/specials/forecasts/maps/germany"),true);
                break;

            case R.id.b_2f:
                startslave(getlast("Deutschland_morgen_frueh.jpg","gds/specials/forecasts/maps/germany"),true);
                break;
            case R.id.b_sxdl99:
            	startslave(getlast("SXDL99_DWAV_","gds/specials/observations/tables/germany"),false); 
            	break;
            case R.id.b_2a:
                startslave(getlast("Deutschland_morgen_spaet.jpg","gds/specials/forecasts/maps/germany"),true);
                break;
                
                
            case R.id.b_vhdl54:
                startslave(getlast("VHDL54_DWOG_","gds/specials/forecasts/text"),false);
                break;
            case R.id.b_3f:
                startslave(getlast("Deutschland_ueberm_frueh.jpg","gds/specials/forecasts/maps/germany"),true);
                break;
            case R.id.b_vhdl51:
                startslave(getlast("VHDL51_DWOG_","gds/specials/forecasts/text"),false);
                break;
            case R.id.b_3a:
                startslave(getlast("Deutschland_ueberm_spaet.jpg","gds/specials/forecasts/maps/germany"),true);
                break;

            case R.id.b_fpdl13:
                startslave(getlast("FPDL13_DWMZ_","gds/specials/forecasts/text"),false);
                break;
            case R.id.b_4f:
                startslave(getlast("Deutschland_tag4_frueh.jpg","gds/specials/forecasts/maps/germany"),true);
                break;
            case R.id.b_vhdl52:
                startslave(getlast("VHDL52_DWOG_","gds/specials/forecasts/text"),false);
                break;
            case R.id.b_4a:
                startslave(getlast("Deutschland_tag4_spaet.jpg","gds/specials/forecasts/maps/germany"),true);
                break;
             
            case R.id.b_vhdl53:
            	startslave(getlast("VHDL53_DWOG_","gds/specials/forecasts/text"),false);
            	break;
            	
            case R.id.b_nosee:
                startslave(getlast("FQEN50_EDZW_","gds/specials/maritime/german"),false);
                break;
            case R.id.b_dnosee:
                startslave(getlast("FQEN51_EDZW_","gds/specials/maritime/german"),false);
                break;
            case R.id.b_nomi:
                startslave(getlast("FXDL40_EDZW_","gds/specials/maritime/german"),false);
                break;
            case R.id.b_wodl:
                startslave(getlast("WODL45_EDZW_","gds/specials/maritime/german"),false);
                break;
                
        // readprefs runs first so that a source changed in settings takes effect; s_frei1 is shown
        // as text and s_frei2 below as an image.
        case R.id.b_freit:
            readprefs();
            startslave(getlast(frei(s_frei1,0),frei(s_frei1,1)),false);
            break;
        case R.id.b_freib:
            readprefs();
			startslave(getlast(frei(s_frei2,0),frei(s_frei2,1)),true);
            break;
        case R.id.b_daten_europa:
        	readprefs();
        	startslave(getlast("Daten_Europa_" , "gds/specials/observations/tables/world"),false);
        	break;
        default:
            break;
        }
    
    }
    
    /**
     * The value has the form "prefix;directory". For
     * "Daten_Europa_;gds/specials/observations/tables/world", p=0 gives "Daten_Europa_" and p=1
     * gives the directory. A part that is missing, e.g. without a ';', gives "".
     */
    public String frei(String s,int p) {
    	String t[] = s.split(";");
    	return (p < t.length) ? t[p] : "";
    }
    
    /**
     * The extra keys match those that slave reads in onCreate; veraltung is passed in
     * milliseconds.
     */
    public void startslave(String was, boolean bild) {
        
        Intent intent = new Intent( this, de.peldefen.dwddeutschland.slave.class );
        
    	intent.putExtra("dir",DIR);
        intent.putExtra("file",was);
        intent.putExtra("bild",bild);
    	intent.putExtra("veraltung",veraltung);
        this.startActivity( intent );
    }

    /**
     * Returns the listing entry containing what that sorts last, or "" if there is none. For
     * example, from [Deutschland_a, Deutschland_b] it returns Deutschland_b. A null listing means
     * there was no connection; the result is then a full local path rather than a server name.
     */
    public String getlast(String what, String dir) {

    	String merk = "";
    	
    	String liste[] = getlist(dir+"/"+what);
    	if ( liste != null) {
            for( int i= 0; i < liste.length; i++) {
                if (liste[i].contains(what)) {
                	merk = liste[i];
    		}
    	    }
    	}
    	else {
    		// keine Verbindung: neueste lokal gespeicherte Datei verwenden
    		sttemp = what;
		    File d = new File(DIR);
		    File [] dl = d.listFiles(new FileFilter() {
		    	public boolean accept(File f) {
		    		return f.getPath().contains(sttemp);
		    	}
		    });
		    // listFiles gives null when DIR is not a readable directory; merk then stays "".
		    if (dl != null && dl.length > 0) {
			    // Files compare by path, so the last element is the greatest path.
			    Arrays.sort(dl);
			    merk = dl[dl.length-1].getPath();
		    }
		}

   	    return merk;
    	
    } 
    
    /**
     * Returns null if connect fails. After a later IOException it disconnects and returns whatever
     * listNames had produced, possibly null.
     */
    public String[] getlist(String what) {

        String liste[] = null;

    	try {
    		f.connect(server);
    	}
    	catch (IOException e) {
    		return liste;
    	}

        try {
            f.login(username, password);
            f.enterLocalPassiveMode();
            f.setFileType(FTP.BINARY_FILE_TYPE);
            // For example, "gds/specials/radar/Webradar_Deutschland_" becomes
            // ".../Webradar_Deutschland_*" and matches every file with that prefix.
            liste = f.listNames( what+( (what.endsWith("_"))? "*" : "" ) );
    	    // Sorting is what makes getlast's last match the greatest name.
    	    if (liste != null && liste.length != 0) 
               Arrays.sort(liste);
            f.logout();
            f.disconnect();
        } 
        catch (IOException ei) {
            ei.printStackTrace();
            try { f.disconnect(); } catch (IOException e) {}
        }
    
        return liste;
    } 
    
    /**
     * Copies settings into fields and writes defaults back so that the settings screen shows them;
     * commit writes synchronously.
     */
    public void readprefs () {
     	
     	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
     	edit = sharedPref.edit();
     	String tDIR;
     	
     	tDIR = sharedPref.getString("dir","");
     	// On first run, stores the default DIR so the setting has a value.
     	if (tDIR.length() == 0) {
     	    edit.putString("dir",DIR);
     		edit.commit();
     	}
     	else DIR = tDIR;
 	
     	count = sharedPref.getInt("count",0);
  		
  		try {
  			String va;
     		// Stored as a string of seconds, so "3600" becomes 3 600 000 ms.
     		va = sharedPref.getString("veraltung","0");
    		veraltung = Long.valueOf(va) * 1000;
    	}
    	catch (Exception e) {
    	    edit.remove("veraltung");
    	    edit.commit();
    	    edit.putString("veraltung", String.valueOf(veraltung / 1000));
    	    edit.commit();
    	}
  		
  		s_frei1 = sharedPref.getString("frei1","Daten_Europa_;gds/specials/observations/tables/world");
  		edit.putString("frei1",s_frei1);
  		edit.commit();
  		// The button shows at most the first 6 characters.
  		Button b = findViewById(R.id.b_freit);
  		if (b!=null) 
  			b.setText(s_frei1.substring(0, Math.min(6, s_frei1.length())));
  		
  		s_frei2 = sharedPref.getString("frei2","Euro640_502_heute_;gds/specials/forecasts/maps/world");
  		edit.putString("frei2",s_frei2);
  		edit.commit();
  		b = findViewById(R.id.b_freib);
  		if (b!=null) 
  			b.setText(s_frei2.substring(0, Math.min(6, s_frei2.length())));
    }
    
    /**
     * Shared by readprefs and onDestroy; each fetches a fresh editor before using it.
     */
    private SharedPreferences.Editor edit;
    
    @Override
    public void onDestroy() {
        
     	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
     	edit = sharedPref.edit();
     	
     	// Stores one more than the count that readprefs loaded.
     	edit.putInt("count", ++count);
     	edit.commit();
    	
     	super.onDestroy();
    }
}
