/*
 * Drives the main map screen of a location game. onCreate checks reachability and login, and loads
 * user data, config and inventory with blocking AsyncTask.get() waits. It then opens the dead,
 * settings or house screen, or sets up the map and GPS updates. Each fix goes to
 * MyLocationListener, which starts a position upload and calls updateview; updateview redraws the
 * player, moves the camera and creates the hitmen and data refresh runnables once. Handlers repeat
 * the refreshes, and the lifecycle methods remove and re-post them. Marker taps are routed by
 * snippet to dialogs for attacks, houses, items and burglaries, and state is kept in public fields
 * and SharedPreferences.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Main-Screen, it shows if the user is alive and
 * switches to the death-screen otherwise.
 * Features: On this screen the player can view or manage the following:
 * Hitmen,SafeHouses,TeamSafeHouses,DropedItems,make the player visible or invisible.
 */
public class MainActivity extends Activity implements GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Earth radius in meters. convertMetersToPixels divides a distance by it to get an angle in
     * radians, so 6378.1 m becomes 0.001 rad.
     */
    public static final double EARTH_RADIUS = 6378100.0;

    /**
     * SharedPreferences file that serves as this activity's store. Besides settings and cached
     * user data, it carries request parameters (victim, itemid, nextslot, lookupname) that
     * background tasks read back, so each value must be committed before the task that needs it
     * starts.
     */
    public final static String PREFS_NAME = "AssassinPreferences";

    /**
     * Characters refused in house names typed into the add-house dialogs; filter tests whether the
     * inserted text occurs in this string.
     */
    private String blockCharacterSet = "~#^|$%&*!.:()[]{}?+-/\\;äöüß´`";
    /**
     * Each Handler is created on the main thread with the activity and drives one self-reposting
     * Runnable. The lifecycle methods remove and re-post those runnables by reference, so each
     * Runnable field must keep pointing at the instance that was posted.
     */
    public Handler refreshhitmen = new Handler();
    public Handler refreshconfig = new Handler();
    public Handler refreshdata = new Handler();
    public Handler refreshmsg = new Handler();

    /**
     * Static, so this list and the marker lists below belong to the class and outlive any single
     * activity instance. Several fetch methods add an "ERROR" Hitmen entry here when their fetch
     * returns null.
     */
    public static ArrayList<Hitmen> HitmenList = new ArrayList<Hitmen>();
    /**
     * Markers currently drawn for other players; delhitmenmarkers removes each from the map before
     * sethitmenmarkers adds the next round.
     */
    public static List<Marker> hitmanmarkers = new ArrayList<Marker>();
    public static List<Marker> burglarmarkers = new ArrayList<Marker>();
    public static List<Marker> droppeditemmarkers = new ArrayList<Marker>();
    public static ArrayList<Safehouse> SafehouselistList = new ArrayList<Safehouse>();
    /**
     * Green safehouse markers; each successful reload in creatListOfSafehouses removes them and
     * starts a new list.
     */
    public static List<Marker> safehousemarkers = new ArrayList<Marker>();
    public static List<Marker> teamsafehousemarkers = new ArrayList<Marker>();

    static final LatLng SAFE1 = new LatLng(0, 0);
    static final LatLng SAFE2 = new LatLng(0, 0);
    static final LatLng SAFE3 = new LatLng(0, 0);

    /**
     * Looping background track, created in onCreate only when the playBackgroundMusic preference
     * is true, so every use is guarded by a null check.
     */
    MediaPlayer backgroundPlayer;
    public boolean playBackgroundMusic = true;
    /**
     * Volume from 0 to 100, taken from preferences and divided by 100 for MediaPlayer.setVolume,
     * so 50 gives 0.5 on both channels.
     */
    public Integer backgroundVolume=50;

    /**
     * Seconds. updatePositionInDB multiplies these by 1000, giving a 5000 ms connect timeout and a
     * 3000 ms socket timeout for position uploads.
     */
    public int connectionTimeOutSec = 5;
    public int socketTimeoutSec = 3;
    /**
     * Set when a position upload times out or the device is offline; the next successful upload
     * sees it and shows a toast before clearing it.
     */
    public Boolean timedout = false;

    /**
     * True while a position upload is in flight, so onLocationChanged starts at most one at a
     * time. It is cleared by the task's onPostExecute, by its timeout handlers and by contimedout.
     */
    public Boolean dbupdaterunning = false;
    /**
     * Set when a fetch task starts so that a second one is not created; refreshHitmenRunnable
     * clears refhitmenrunning once the stored task is neither pending nor running.
     */
    public Boolean refhitmenrunning = false;
    public Boolean refburglarrunning = false;

    /**
     * Speeds in km/h checked by updateview while following. From 15 to 50 the camera turns with
     * the bearing at highzoom, above 50 it turns at smallzoom, and below 15 it stops turning.
     */
    public Float ThresholdToTurnMap = 15.0f;
    public Float ThresholdToReduceZoom = 50.0f;

    /**
     * Zoom used above ThresholdToReduceZoom; highzoom is used for slower movement and by
     * resetview.
     */
    public int smallzoom = 15;

    public int highzoom = 17;

    private InterstitialAd interstitial;

    /**
     * True at start and after a move above ThresholdToReduceZoom; moves at highzoom clear it.
     * Below the turn threshold, a set flag makes the next fix snap north-up at highzoom, and later
     * fixes only pan.
     */
    public Boolean isZoomedout = true;

    public Boolean mapturning = false;

    /**
     * Player values as strings straight from the server's JSON. Numeric ones are parsed with
     * Integer.parseInt only where the bars are drawn, so they must hold digits by then.
     */
    public String userid = "";
    public String playername = "";
    public String email = "";
    public String password = "";
    public String credits = "";
    public String player_health = "";
    public String experience = "";
    public String kills = "";
    public String death = "";
    public String level = "";

    /**
     * From the server's "visible" field: "0" gives false and any other value gives true. It is
     * stored to preferences with the rest of the user data.
     */
    public Boolean visibleonmap = true;

	/**
	 * Id of the house the player is inside, or "0" when outside; onCreate builds the map only when
	 * both this and in_teamhouse are "0".
	 */
	public String in_safehouse = "";

	public String in_teamhouse = "";

	/**
	 * "1" when the player is alive; any other value sends onCreate and refreshDataRunnable to
	 * DeadActivity.
	 */
	public String alive = "";

	public String last_death = "";

	public String last_login = "";

    /**
     * Item name per inventory slot. getInventory resets these to "empty", and acquireslotitem
     * treats both "empty" and "none" as a free slot.
     */
    public String slot1item = "empty";
    public String slot2item = "empty";
    public String slot3item = "empty";
    public String slot4item = "empty";

    /**
     * Current counter per slot, left blank unless the server sent a usable max; it is handed to
     * the profile dialog next to the item name.
     */
    public String slot1cur = "";
    public String slot2cur = "";
    public String slot3cur = "";
    public String slot4cur = "";

    /**
     * Maximum counter per slot, filled together with the matching cur value.
     */
    public String slot1max = "";
    public String slot2max = "";
    public String slot3max = "";
    public String slot4max = "";

    /**
     * One-time hints, loaded from preferences in onCreate and written back as false by updateview
     * once shown.
     */
    public Boolean showHouseInfo = true;

    public Boolean showDropInfo = true;

    /**
     * Set when a hint is shown and never cleared in this class, so at most one hint appears per
     * activity instance. The drop hint therefore waits for an instance in which the house hint was
     * not shown.
     */
    public Boolean infoshown = false;

    public int init = 0;

    /**
     * True while the incognito countdown is above zero; updatePositionInDB then sends visible "0"
     * with each position.
     */
    public Boolean incognito = false;

    /**
     * Countdown length in seconds, taken from config; 0 hides the incognito button in
     * activateconfigs.
     */
    public int incognitotime = 30;

    /**
     * Seconds left in the running incognito countdown, decremented once per tick.
     */
    public long time;

    /**
     * Name of the item chosen for dropping. The dropitem task sends it and then resets it to "",
     * and an empty value makes the task skip the request.
     */
    public String dropitem = "";

    public Boolean dropsuccessful = false;

    /**
     * Team id and team leader id as strings, where the text "NULL" means no team. MYTEAMLEAD is
     * compared with userid to pick the team leader's add-house menu.
     */
    public String MYTEAM = "NULL";
    public String MYTEAMLEAD = "NULL";
    public Bitmap teamlogo = null;

    /**
     * Size the downloaded team logo is scaled to. creatListOfTeamSafehouses overwrites both with
     * the blue house icon's size, so the logo replaces the icon at the same size.
     */
    public int iconheight = 64;
    public int iconwidth = 64;

    public LatLng TEAMSAFE = new LatLng(0, 0);

    /**
     * Whether the camera follows the player; persisted under "followme" and toggled by myposclick.
     */
    public Boolean followme = false;

    /**
     * Accuracy limit in meters. A fix reporting a larger accuracy radius only shows the
     * inaccurate-GPS overlay in updateview and skips all drawing and refresh setup.
     */
    public Integer gps_threshold = 100;

    /**
     * Distance in meters compared with Location.distanceTo. The check is strict, so a house
     * exactly 100 m away is still too far.
     */
    public Integer MaxDistanceToEnterHouse = 100;

    /**
     * Burglary range in meters, replaced from config by activateconfigs.
     */
    public Integer MaxDistanceForBurglar = 25;

    /**
     * Hours between burglaries; used only as the text put in place of "HOURS" in the limit
     * message.
     */
    public Integer MIN_H_BTW_BURGLAR = 24;

    /**
     * A value of 1 enables the burglar target fetch in refreshHitmenRunnable; any other value
     * leaves burglar markers untouched.
     */
    public Integer BURGLARY_ENABLED = 0;

    /**
     * Pickup range in meters for dropped items, checked strictly in droppeditem.
     */
    public Integer MaxDistanceToPickUpItem = 100;

    /**
     * Attack range, taken from the server's "maxrange". A value of 0 both hides the interaction
     * circle and makes the distance test in anotherhitman fail for every player.
     */
    public Integer MaxDistanceToInteract = 0;

    /**
     * Intervals in milliseconds: hitmen every 3 s, config every 5 min, user data every 10 s and
     * messages every 5 s.
     */
    public Integer refreshinterval = 3000;
    public Integer refreshconfiginterval = 300000;
    public Integer refreshdatainterval = 10000;
    public Integer refreshmsginterval = 5000;

    /**
     * Latest position from the GPS listener. It is also saved as raw long bits in preferences so
     * onCreate can center the map on the last location.
     */
    public Double longitude = 0.0;
    public Double latitude = 0.0;
    /**
     * Null until the first fix. updateview unboxes it in a comparison, which is why updateview is
     * only called from onLocationChanged after this is assigned.
     */
    public Float accuracy = null;

    public Boolean gps_enabled = false;

    /**
     * Speed in m/s from the fix; kmspeed holds the same speed multiplied by 3.6.
     */
    public Float speed = 0.0f;
    public double altitude = 0.0;
    public Float bearing = 0.0f;
    public Float kmspeed = 0.0f;

    /**
     * Becomes true after updateview's first accurate fix has called resetview, so the camera reset
     * happens once per instance.
     */
    public boolean set = false;

    /**
     * Player marker and interaction circle, removed and re-added on every accurate fix so that
     * only one of each is on the map.
     */
    public Marker currentmarker = null;
    public Circle actioncircle = null;
    /**
     * Filled triangle spanned by the three safehouses, replaced whenever a reload returns a third
     * house.
     */
    public Polygon actionpolygon = null;

    public Marker circlemarker = null;

    public Marker SAFE1marker = null;
    public Marker SAFE2marker = null;
    public Marker SAFE3marker = null;
    public Marker TeamSafeMarker = null;

    /**
     * Red marker placed by a long press and removed when the options menu closes; tmplatlng keeps
     * the pressed point for the add-house dialogs.
     */
    public Marker tmpmarker = null;

    Marker teamsafehousemarker = null;

    public LatLng tmplatlng = null;

    public LatLng currentlatlng;

    String promptresult = "";

    String newname = "";

    public boolean menurunner = false;

    /**
     * Makes the next onPrepareOptionsMenu build the add-house menu instead of the main menu;
     * cleared there.
     */
    public Boolean mapclick = false;

    public String hitmen_pos_str = "";

    /**
     * Number of safehouse markers after the last reload; the add-safehouse item is offered while
     * it is below 3.
     */
    public Integer occupiedhouses = 0;

    public Integer hitmenpresent = 0;

    /**
     * Set by getmessages when the unread count is not "0"; onCreate uses it to pick the message
     * icon.
     */
    public Boolean hasmessage = false;

    /**
     * Four weapon names for the attack dialog, with "none" in any entry that no usable weapon
     * filled.
     */
    public String[] attackweaponlist;

    public Integer myHealth;

    //user level stored values
    public String myLevelMaxHealth = "0";
    /**
     * Per-level caps for the health and experience bars, read from preferences with a default of
     * "1" in activateconfigs.
     */
    public String myLevelMaxExperience = "0";

    //config-stored values
    public Integer MIN_DAYS_TO_HOLD_HOUSE = 0;
    /**
     * Config values copied out of preferences by activateconfigs. MAXATTACKSPERHOUR bounds the
     * count from GetAttacksLastHour, and SAFEHOUSE_RENT fills the "CREDITS" placeholder.
     */
    public Integer MAXATTACKSPERHOUR = 0;
    public String SERVER_CHECKS_ACTIONAREA = "0";
    public String RESPAWN_HRS = "0";
    public String SAFEHOUSE_RENT;

    /**
     * The player's own profile dialog, set by me(); reportdrop dismisses it after a successful
     * drop.
     */
    public AlertDialog interactdialog;

    /**
     * Logo address built by creatListOfTeamSafehouses and read by getTeamLogoAsync on its worker
     * thread.
     */
    public URL teamlogourl;

    //some runnables
    public Runnable refreshConfigRunnable;
    /**
     * Repeating jobs posted on the matching Handlers; each reposts itself at the end of run().
     */
    public Runnable refreshDataRunnable;
    public Runnable refreshHitmenRunnable;
    public Runnable refreshMsgRunnable;
    /**
     * The last fetch tasks started; refreshHitmenRunnable reads the status of getlistofhitmen to
     * know when its guard may be released.
     */
    public AsyncTask<String, Void, JSONArray> getlistofhitmen;
    public AsyncTask<String, Void, JSONArray> getlistofburglars;
    /**
     * While refreshrunning is true, the hitmen runnable does not start another round;
     * sethitmenmarkers, setburglarmarkers or resetrunner clear it.
     */
    public Boolean refreshrunning = false;
    public Boolean refreshconfigrunning = false;
    public Boolean refreshdatarunning = false;
    public Boolean refreshmsgrunning = false;

    /**
     * Raw body of the unread-messages request; "0" means no unread messages.
     */
    public String unreadmsgs = "0";

    public Boolean conn_timedout = false;

    public Float tilt = 60.0f;

    /**
     * Last location read from preferences in onCreate and used for the first, wide camera
     * position.
     */
    public LatLng lastloc;
    /**
     * Staged values for the add-house push tasks, set in the dialog handlers just before the task
     * starts.
     */
    public Double lattostore;
    public Double lontostore;
    public String nametostore;

    LocationListener mlocListener;
    public Context mContext;
    /**
     * Credentials from string resources, joined as "token:key" and Base64-encoded into HTTP Basic
     * Authorization headers.
     */
    public String security_token;
    public String security_key;
    public String security;

    /**
     * Three corners for the action polygon. creatListOfSafehouses writes entry i for each returned
     * house, so the array has room for three.
     */
    public LatLng[] PolygonArray = new LatLng[]{
            new LatLng(0, 0), new LatLng(0, 0), new LatLng(0, 0)
    };

    public CameraPosition position;
    public Polygon Polygon;
    public Path path;
    LocationManager mlocManager;

    /**
     * Corners of the triangle tested by calculateifinarea; they stay at 0,0 until a reload returns
     * houses.
     */
    public LatLng[] HouseArray = new LatLng[]{
            new LatLng(0, 0), new LatLng(0, 0), new LatLng(0, 0)
    };

    LatLng tocalculate = new LatLng(0, 0);

    /**
     * Each flag becomes true once updateview has created the matching runnable, so later fixes do
     * not create and post a second copy.
     */
    public Boolean refreshDataRunnableexists = false;
    public Boolean refreshHitmenRunnableexists = false;
    public Boolean refreshBurglarRunnableexists = false;
    /**
     * Stats of the player last looked up by getAgentdetails, shown in the profile dialogs;
     * lookupid is the target passed to attacks and messages.
     */
    public String lookupkills;

    public String lookupdeath;

    public String lookuplevel;

    public String lookuphealth;

    public String lookupid;

    /**
     * Title and split snippet of the item marker tapped last, kept in fields so the dialog's click
     * listener can read them. A snippet "DroppedItem:42" splits into ["DroppedItem","42"].
     */
    public String markername;
    public String[] markersplit;

    //the google map
    private GoogleMap map;


    /**
     * Rejects an edit when the inserted text occurs in blockCharacterSet: typing "?" returns ""
     * and drops it, while returning null keeps the input. A pasted "a?" is not a substring of the
     * set, so it passes.
     */
    private InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };


    /**
     * Starts one unread-message check, whose onPostExecute swaps the message icon.
     * refreshMsgRunnable calls this every refreshmsginterval.
     */
    public void msgcheck() {
        getmessages dbmsg = new getmessages();
        String[] cmd_param = {""};
        dbmsg.execute(cmd_param);
    }

    /**
     * Click handler from the layout; hides the hint caption and text shown by updateview.
     */
    public void closeinfo(View v) {
        TextView InfoCaption = (TextView) findViewById(R.id.InfoCaption);
        TextView InfoText = (TextView) findViewById(R.id.InfoText);
        InfoCaption.setVisibility(View.INVISIBLE);
        InfoText.setVisibility(View.INVISIBLE);
    }

    /**
     * Click handler that requests one hitmen reload; the request is ignored while refhitmenrunning
     * is set.
     */
    public void testckick(View v) {
        creatListOfHitmen();
    }


    /**
     * Starts the config download without waiting for it; activateconfigs applies the stored
     * values.
     */
    private void getConfig() {
        new ParseConfig(this).execute();
    }

    /**
     * Copies config values from preferences into fields, each with a default for keys not yet
     * stored. It then shows the incognito button only when incognitotime is not 0.
     */
    void activateconfigs() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        myLevelMaxHealth = settings.getString("myLevelMaxHealth", "1");
        myLevelMaxExperience = settings.getString("myLevelMaxExperience", "1");
        RESPAWN_HRS = settings.getString("RESPAWN_HRS", "3");
        SERVER_CHECKS_ACTIONAREA = settings.getString("SERVER_CHECKS_ACTIONAREA", "0");
        MIN_DAYS_TO_HOLD_HOUSE = settings.getInt("MIN_DAYS_TO_HOLD_HOUSE", 7);
        MAXATTACKSPERHOUR = settings.getInt("MAXATTACKSPERHOUR", 4);
        incognitotime = settings.getInt("incognitotime", 0);
        SAFEHOUSE_RENT = settings.getString("SAFEHOUSE_RENT", "100");
        MaxDistanceForBurglar = settings.getInt("MAX_DISTANCE_FOR_BURGLAR",25);
        MIN_H_BTW_BURGLAR = settings.getInt("MIN_H_BTW_BURGLAR",25);
        BURGLARY_ENABLED = settings.getInt("BURGLARY_ENABLED",0);

        ImageView incognitoimg = (ImageView) findViewById(R.id.itimer);
        TextView incognitotext = (TextView) findViewById(R.id.ttimer);

        // With incognitotime at 0, the default above, the timer image and text stay hidden until
        // config stores a nonzero value.
        if (incognitotime==0) {
            incognitoimg.setVisibility(View.INVISIBLE);
            incognitotext.setVisibility(View.INVISIBLE);
        } else {
            incognitoimg.setVisibility(View.VISIBLE);
            incognitotext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the weapon choice dialog for attacking victim. The ids and distance go into
     * preferences first because GetAttacksLastHour reads them from there. Weapons and the hourly
     * attack count are both fetched synchronously, which blocks the main thread until each request
     * ends.
     */
    private void attackDialog(String victim, String victimid, Float distance) {
        final AttackAlertDialogBuilder attackalert = new AttackAlertDialogBuilder(this);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("agressor", userid);
        editor.putString("victim", victimid);
        editor.putString("attackdistance", Float.valueOf(distance).toString());
        editor.commit();
        // Must run before the setItem calls, which read all four entries of attackweaponlist.
        creatListOfValidWeapons();
        attackalert.setTitle(getString(R.string.title_attacking) + " " + victim);
        attackalert.setIcon(R.drawable.ic_agent_red);
        attackalert.setCancelable(false);
        attackalert.setMessage(getString(R.string.selection_weapon));
        attackalert.setItem1(attackweaponlist[0]);
        attackalert.setItem2(attackweaponlist[1]);
        attackalert.setItem3(attackweaponlist[2]);
        attackalert.setItem4(attackweaponlist[3]);


        GetAttacksLastHour getAttacksTask = new GetAttacksLastHour();
        String[] cmd_param = {""};
        getAttacksTask.execute(cmd_param);

        // Default kept when the wait is interrupted.
        String attacks = "10";
        try {
            attacks = getAttacksTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            attacks = "NOK";
            e.printStackTrace();
        }

        // Any non-numeric answer, including "NOK" or an empty body, parses to 10, so with
        // MAXATTACKSPERHOUR at 4 the dialog offers only the max-attacks button. An answer of "2"
        // allows the attack.
        int attackInt = 10;

        try {
            attackInt = Integer.parseInt(attacks);
        } catch (final NumberFormatException e) {
            attackInt = 10;
        }

        if (attackInt >= MAXATTACKSPERHOUR) {
            attackalert.setNegativeButton(getString(R.string.button_maxattacks), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        } else {
            // Weapons fill the list from index 0, so "none" in the first entry means there is no
            // usable weapon and only the no-weapon button is shown.
            if (!attackweaponlist[0].equals("none")) {
                attackalert.setPositiveButton(getString(R.string.button_attack), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((AlertDialog) dialog).getButton(whichButton).setEnabled(false);
                        ((AlertDialog) dialog).getButton(whichButton).setText(getText(R.string.attacking_block));
                        // Disabling the button before attack() keeps a second tap from sending
                        // another attack. The blocker overlay stays until showmsg's button hides
                        // it.
                        TextView blocker = (TextView) findViewById(R.id.blocker);
                        blocker.setText(getString(R.string.attacking_block));
                        blocker.setVisibility(View.VISIBLE);
                        attack();
                    }
                });

                attackalert.setNegativeButton(getString(R.string.button_abort), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
            } else {
                attackalert.setNegativeButton(getString(R.string.button_noweapon), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
            }
        }
        attackalert.show();
    }


    /**
     * Loads the inventory and waits for it. Every slot is reset before the response is applied, so
     * a slot absent from the answer reads "empty"; when the fetch returns null, the previous slots
     * stay. Item names are written to preferences afterwards in every case.
     */
    private void getInventory() {
        AsyncTask<String, Void, JSONArray> temp = new ParseInventory(this).execute();
        try {
            JSONArray ArrayInventory = temp.get();
            if (ArrayInventory != null) {
                try {
                    slot1item = "empty";
                    slot2item = "empty";
                    slot3item = "empty";
                    slot4item = "empty";

                    slot1cur = "";
                    slot1max = "";
                    slot2cur = "";
                    slot2max = "";
                    slot3cur = "";
                    slot3max = "";
                    slot4cur = "";
                    slot4max = "";

                    for (int i = 0; i < ArrayInventory.length(); i++) {
                        JSONObject jItem = ArrayInventory.getJSONObject(i);
                        String name = jItem.getString("name");
                        String slot = jItem.getString("slot");
                        String cur = jItem.getString("cur");
                        String max = jItem.getString("max");
                        Integer slotvalue = 0;

                        // Slot strings other than "1" to "4" leave slotvalue at 0, which no case
                        // matches, so such items are ignored.
                        if (slot.equals("1")) {
                            slotvalue = 1;
                        }
                        if (slot.equals("2")) {
                            slotvalue = 2;
                        }
                        if (slot.equals("3")) {
                            slotvalue = 3;
                        }
                        if (slot.equals("4")) {
                            slotvalue = 4;
                        }

                        switch (slotvalue) {
                            case 1:
                                slot1item = name;

                                // Counters are copied only when max is neither "NULL" nor "0" and
                                // cur is not "NULL". For example, cur "3" and max "5" shows 3 of
                                // 5, while max "0" leaves both blank.
                                if (!max.equals("NULL")&&!max.equals("0")&&!cur.equals("NULL")) {
                                    slot1cur = cur;
                                    slot1max = max;
                                }
                                break;
                            case 2:
                                slot2item = name;

                                if (!max.equals("NULL")&&!max.equals("0")&&!cur.equals("NULL")) {
                                    slot2cur = cur;
                                    slot2max = max;
                                }
                                break;
                            case 3:
                                slot3item = name;

                                if (!max.equals("NULL")&&!max.equals("0")&&!cur.equals("NULL")) {
                                    slot3cur = cur;
                                    slot3max = max;
                                }
                                break;
                            case 4:
                                slot4item = name;

                                if (!max.equals("NULL")&&!max.equals("0")&&!cur.equals("NULL")) {
                                    slot4cur = cur;
                                    slot4max = max;
                                }
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Runs outside the try blocks, so it also stores the unchanged names when the fetch
        // failed.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("slot1item", slot1item);
        editor.putString("slot2item", slot2item);
        editor.putString("slot3item", slot3item);
        editor.putString("slot4item", slot4item);

        editor.commit();
    }

    /**
     * Looks up another player by name. The name goes to the task through preferences as
     * "lookupname", and the call blocks on the result. When several rows come back, the last one
     * wins; a null result sets the stats to "0" but leaves lookupid at its previous value.
     */
    private void getAgentdetails(String lookupname) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("lookupname", lookupname);
        editor.commit();

        AsyncTask<String, Void, JSONArray> temp = new ParseUserdetails(this).execute();
        try {
            JSONArray ArrayUserdata = temp.get();
            if (ArrayUserdata != null) {
                try {
                    for (int i = 0; i < ArrayUserdata.length(); i++) {
                        JSONObject jUserdata = ArrayUserdata.getJSONObject(i);
                        lookupkills = jUserdata.getString("kills");
                        lookupdeath = jUserdata.getString("death");
                        lookuplevel = jUserdata.getString("level");
                        lookuphealth = jUserdata.getString("health");
                        lookupid = jUserdata.getString("id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                lookupkills = "0";
                lookupdeath = "0";
                lookuplevel = "0";
                lookuphealth = "0";
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking twin of setuserdata, used by onCreate, which needs alive, in_safehouse and level
     * before deciding which screen to show. Each row overwrites the fields and preferences, and a
     * changed level string opens the level-up dialog; a null result adds an "ERROR" entry to
     * HitmenList.
     */
    private void getUserdata_nonasync() {
        final String oldlevel;
        // Level before the update. onCreate seeds level from preferences, so a stored "3" followed
        // by a server "4" opens the level-up dialog.
        oldlevel = level;
        AsyncTask<String, Void, JSONArray> temp = new ParseUserdata(this).execute();
        try {
            JSONArray ArrayUserdata = temp.get();
            if (ArrayUserdata != null) {
                try {
                    for (int i = 0; i < ArrayUserdata.length(); i++) {
                        JSONObject jUserdata = ArrayUserdata.getJSONObject(i);
                        playername = jUserdata.getString("nick");
                        userid = jUserdata.getString("id");
                        email = jUserdata.getString("email");
                        credits = jUserdata.getString("credits");
                        player_health = jUserdata.getString("health");
                        experience = jUserdata.getString("experience");
                        kills = jUserdata.getString("kills");
                        death = jUserdata.getString("death");
                        level = jUserdata.getString("level");
                        alive = jUserdata.getString("alive");
                        last_death = jUserdata.getString("last_death");
                        last_login = jUserdata.getString("last_login");
                        in_safehouse = jUserdata.getString("in_safehouse");
                        in_teamhouse = jUserdata.getString("in_teamhouse");
                        String rangestring = jUserdata.getString("maxrange");
                        MYTEAM = jUserdata.getString("teamid");
                        MYTEAMLEAD = jUserdata.getString("teamlead");
                        try {
                            // A missing or non-numeric range becomes 0, which hides the
                            // interaction circle and puts every hitman out of range.
                            MaxDistanceToInteract = Integer.parseInt(rangestring);
                        } catch (final NumberFormatException e) {
                            MaxDistanceToInteract = 0;
                        }

                        String stringasboolean = jUserdata.getString("visible");

                        if (stringasboolean.equals("0")) {
                            visibleonmap = false;
                        } else {
                            visibleonmap = true;
                        }
                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("playername", playername); // value to store
                        editor.putString("userid", userid);
                        editor.putString("email", email);
                        editor.putString("credits", credits);
                        editor.putString("player_health", player_health);
                        editor.putString("experience", experience);
                        editor.putString("kills", kills);
                        editor.putString("death", death);
                        editor.putString("level", level);
                        editor.putString("alive", alive);
                        editor.putString("last_death", last_death);
                        editor.putString("last_login", last_login);
                        editor.putString("in_safehouse", in_safehouse);
                        editor.putString("in_teamhouse", in_teamhouse);
                        editor.putString("MYTEAM", MYTEAM);
                        editor.putString("MYTEAMLEAD", MYTEAMLEAD);
                        editor.putBoolean("visibleonmap", visibleonmap);
                        editor.commit();

                        if (!oldlevel.equals(level)) {
                            levelup();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                HitmenList.add(new Hitmen("ERROR", "0", "0", "1"));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }


    /**
     * Coin pickup. The item id is committed to preferences as "itemid" before ParsePickup starts,
     * since the task is given only this activity.
     */
    private void acquireitem(String itemid) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("itemid", itemid);
        editor.commit();

        new ParsePickup(this).execute();
    }

    /**
     * Picks up an item into the lowest free slot. The checks run from slot 4 down to slot 1 so the
     * last match wins: with slot 1 full, slot 2 "empty" and slot 4 "none", the result is "2". When
     * all four are taken, nextslot stays "0" and a no-slot dialog appears instead of a request.
     */
    private void acquireslotitem(String itemid) {
        String nextslot = "0";
        if (slot4item.equals("none") || slot4item.equals("empty")) {
            nextslot = "4";
        }
        if (slot3item.equals("none") || slot3item.equals("empty")) {
            nextslot = "3";
        }
        if (slot2item.equals("none") || slot2item.equals("empty")) {
            nextslot = "2";
        }
        if (slot1item.equals("none") || slot1item.equals("empty")) {
            nextslot = "1";
        }
        if (nextslot.equals("0")) {
            final AlertDialog.Builder noslot = new AlertDialog.Builder(this);
            noslot.setTitle(getString(R.string.noslot_title));
            noslot.setCancelable(false);
            noslot.setMessage(getString(R.string.noslot_text));
            noslot.setPositiveButton(getString(R.string.noslot_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            noslot.show();
        } else {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("itemid", itemid);
            editor.putString("nextslot", nextslot);
            editor.commit();
            new ParseItemPickup(this).execute();
        }
    }

    /**
     * Handles a pickup answer. postrun names what to reload ("userdata" or "inventory"), and the
     * dropped items are reloaded in every case. returncode selects the toast: "OK" once spaces are
     * removed, exactly "NOOWNMONEY", or the error text for anything else.
     */
    void itemacquired(String returncode, String postrun) {
        if (postrun.equals("userdata")) {
            getUserdata();
        }
        if (postrun.equals("inventory")) {
            getInventory();
        }
        creatListOfDroppeditems();
        if (returncode.replace(" ", "").equals("OK")) {
            String stringvalue = getResources().getString(R.string.item_OK);
            Toast.makeText(getApplicationContext(), stringvalue, Toast.LENGTH_SHORT).show();
        } else if (returncode.equals("NOOWNMONEY")) {
            String stringvalue = getResources().getString(R.string.item_NOOWNMONEY);
            Toast.makeText(getApplicationContext(), stringvalue, Toast.LENGTH_SHORT).show();
        } else {
            String stringvalue = getResources().getString(R.string.item_ERROR);
            Toast.makeText(getApplicationContext(), stringvalue, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Starts a user data reload without waiting; setuserdata takes the resulting array.
     */
    private void getUserdata() {
        new ParseUserdata(this).execute();
    }

    /**
     * Copies user data rows into fields and preferences, parsing "maxrange" with 0 as the
     * fallback. It opens the level-up dialog when the level string differs from the value held
     * before the call; with several rows, the last one wins.
     */
    void setuserdata(JSONArray userdataarray) {
        final String oldlevel;
        oldlevel = level;

        try {
            for (int i = 0; i < userdataarray.length(); i++) {
                JSONObject jUserdata = userdataarray.getJSONObject(i);
                playername = jUserdata.getString("nick");
                userid = jUserdata.getString("id");
                email = jUserdata.getString("email");
                credits = jUserdata.getString("credits");
                player_health = jUserdata.getString("health");
                experience = jUserdata.getString("experience");
                kills = jUserdata.getString("kills");
                death = jUserdata.getString("death");
                level = jUserdata.getString("level");
                alive = jUserdata.getString("alive");
                last_death = jUserdata.getString("last_death");
                last_login = jUserdata.getString("last_login");
                in_safehouse = jUserdata.getString("in_safehouse");
                in_teamhouse = jUserdata.getString("in_teamhouse");
                String rangestring = jUserdata.getString("maxrange");
                MYTEAM = jUserdata.getString("teamid");
                MYTEAMLEAD = jUserdata.getString("teamlead");
                try {
                    MaxDistanceToInteract = Integer.parseInt(rangestring);
                } catch (final NumberFormatException e) {
                    MaxDistanceToInteract = 0;
                }

                String stringasboolean = jUserdata.getString("visible");

                if (stringasboolean.equals("0")) {
                    visibleonmap = false;
                } else {
                    visibleonmap = true;
                }
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("playername", playername); // value to store
                editor.putString("userid", userid);
                editor.putString("email", email);
                editor.putString("credits", credits);
                editor.putString("player_health", player_health);
                editor.putString("experience", experience);
                editor.putString("kills", kills);
                editor.putString("death", death);
                editor.putString("level", level);
                editor.putString("alive", alive);
                editor.putString("last_death", last_death);
                editor.putString("last_login", last_login);
                editor.putString("in_safehouse", in_safehouse);
                editor.putString("in_teamhouse", in_teamhouse);
                editor.putString("MYTEAM", MYTEAM);
                editor.putString("MYTEAMLEAD", MYTEAMLEAD);
                editor.putBoolean("visibleonmap", visibleonmap);
                editor.commit();

                if (!oldlevel.equals(level)) {
                    levelup();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens settings and closes this screen. Calling onDestroy directly removes the handler
     * callbacks and location updates and stops the music before finish() runs.
     */
    private void gotosettings() {
        Intent intent1 = new Intent(this, SettingsActivity.class);
        this.startActivity(intent1);
        onDestroy();
        finish();
    }

    /**
     * Returns the MD5 digest of s as 32 lowercase hex digits, or "" when MD5 is unavailable;
     * checklogin sends this instead of the stored password. The bytes come from the platform
     * default charset.
     */
    public static final String md5(final String s) {

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();

            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, and the loop pads to two
                // digits, so byte 10 becomes "0a" and -1 becomes "ff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

        /**
         * Reloads the player's safehouses and waits for them. On success every old green marker is
         * removed and replaced, occupiedhouses follows the count, and once a third house is read
         * the triangle polygon is redrawn. A null result keeps the old markers and adds an "ERROR"
         * entry to HitmenList.
         */
        private void creatListOfSafehouses() {
        AsyncTask<String, Void, JSONArray> temp = new ParseSafehouses(this).execute();
        try {
            JSONArray ArraySafehouses = temp.get();
            if (ArraySafehouses != null) {
                try {
                    for (int i = 0; i < safehousemarkers.size(); i++) {
                        Marker currentMarker = safehousemarkers.get(i);
                        currentMarker.remove();
                    }
                    safehousemarkers = new ArrayList<Marker>();
                    PolygonOptions actionareaoptions = new PolygonOptions();

                    for (int i = 0; i < ArraySafehouses.length(); i++) {
                        JSONObject jHouse = ArraySafehouses.getJSONObject(i);
                        String name = jHouse.getString("name");
                        String lon = jHouse.getString("lon");
                        String lat = jHouse.getString("lat");
                        String id = jHouse.getString("id");
                        Double londbl = Double.valueOf(lon).doubleValue();
                        Double latdbl = Double.valueOf(lat).doubleValue();
                        LatLng houselatlng = new LatLng(londbl, latdbl);
                        Marker safehousemarker = map.addMarker(new MarkerOptions().position(houselatlng).title(name).snippet("SafeHouse").icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_green_house)));
                        safehousemarkers.add(safehousemarker);
                        // Updated after each add, so after the loop it equals the number of houses
                        // in a non-empty response.
                        occupiedhouses = safehousemarkers.size();
                        PolygonArray[i] = houselatlng;
                        actionareaoptions.add(PolygonArray[i]);
                        // A polygon needs all three corners, so it is built when index 2 is added.
                        // The previous polygon is removed first so reloads do not stack fills;
                        // with fewer than three houses, no new polygon is drawn.
                        if (i == 2) {
                            if (actionpolygon != null) {
                                actionpolygon.remove();
                            }
                            actionareaoptions.fillColor(getResources().getColor(R.color.actionfield));
                            actionareaoptions.strokeWidth(0);
                            actionareaoptions.geodesic(true);
                            actionpolygon = map.addPolygon(actionareaoptions);
                        }
                        HouseArray[i] = houselatlng;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                HitmenList.add(new Hitmen("ERROR", "0", "0", "1"));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads team safehouses and waits for them, replacing the blue markers. The last house read
     * becomes TeamSafeMarker and TEAMSAFE, and onOptionsItemSelected checks TeamSafeMarker to
     * allow only one team house. When the player has a team, the team logo is fetched
     * asynchronously for that marker.
     */
    private void creatListOfTeamSafehouses() {
        AsyncTask<String, Void, JSONArray> temp = new ParseTeamSafehouses(this).execute();
        try {
            JSONArray ArrayTeamSafehouses = temp.get();
            if (ArrayTeamSafehouses != null) {
                try {
                    for (int i = 0; i < teamsafehousemarkers.size(); i++) {
                        Marker currentMarker = teamsafehousemarkers.get(i);
                        currentMarker.remove();
                    }
                    teamsafehousemarkers = new ArrayList<Marker>();
                    PolygonOptions actionareaoptions = new PolygonOptions();

                    for (int i = 0; i < ArrayTeamSafehouses.length(); i++) {
                        JSONObject jHouse = ArrayTeamSafehouses.getJSONObject(i);
                        String name = jHouse.getString("name");
                        String lon = jHouse.getString("lon");
                        String lat = jHouse.getString("lat");
                        String id = jHouse.getString("id");
                        Double londbl = Double.valueOf(lon).doubleValue();
                        Double latdbl = Double.valueOf(lat).doubleValue();
                        LatLng houselatlng = new LatLng(londbl, latdbl);
                        teamsafehousemarker = map.addMarker(new MarkerOptions().position(houselatlng).title(name).snippet("TeamHouse").icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_blue_house)));
                        teamsafehousemarkers.add(teamsafehousemarker);
                        TeamSafeMarker = teamsafehousemarker;
                        TEAMSAFE = houselatlng;

                        // MYTEAM holds the text "NULL" when the player has no team; only a real
                        // team id builds the logo address.
                        if (MYTEAM != null && !MYTEAM.equals("NULL")) {
                            String urlstring = "http://" + getResources().getString(R.string.servername)+"/get_grouplogo.php?teamid=" + MYTEAM;
                            teamlogourl = new URL(urlstring);
                            // The icon's pixel size becomes the scale target, so the logo takes
                            // the house icon's place at the same size.
                            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_blue_house);
                            iconheight = bd.getBitmap().getHeight();
                            iconwidth = bd.getBitmap().getWidth();
                            getTeamLogoAsync getlogoasync = new getTeamLogoAsync();
                            String[] cmd_param = {""};
                            getlogoasync.execute(cmd_param);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e2) {
                    e2.printStackTrace();
                }
            } else {
                HitmenList.add(new Hitmen("ERROR", "0", "0", "1"));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the team logo on a worker thread and scales it to iconwidth by iconheight. Any
     * failure, whether in the network or in decoding, yields "ERROR" and leaves teamlogo as it
     * was.
     */
    private class getTeamLogoAsync extends AsyncTask<String, Void, String> {

        public String resultcode = "NOK";

        @Override
        protected String doInBackground(String... params) {
            try {
                Bitmap image = BitmapFactory.decodeStream(teamlogourl.openConnection().getInputStream());
                // Passing false scales without filtering; the result sits in the teamlogo field,
                // which setTeamLogo reads on the main thread.
                teamlogo = Bitmap.createScaledBitmap(image, iconwidth, iconheight, false);
                resultcode = "OK";
            } catch (Exception e) {
                resultcode = "ERROR";
            }

            return resultcode;
        }

        @Override
        protected void onPostExecute(String result) {
            // Passes the resultcode field, which holds the same value that doInBackground
            // returned.
            setTeamLogo(resultcode);
        }
    }

    /**
     * Swaps in the downloaded logo as the icon of the last team house marker created. This happens
     * only when the download reported "OK" and a bitmap exists.
     */
    void setTeamLogo(String result) {
        if (teamlogo != null && result.equals("OK")) {
            BitmapDescriptor teamicon = BitmapDescriptorFactory.fromBitmap(teamlogo);
            if (teamicon != null && teamsafehousemarker != null) {
                teamsafehousemarker.setIcon(teamicon);
            }
        }
    }

    /**
     * Fills attackweaponlist with up to four usable weapons, waiting for the server list. The
     * array is reset to four "none" entries before the wait, so a failed fetch leaves no weapons.
     */
    private void creatListOfValidWeapons() {
        AsyncTask<String, Void, JSONArray> temp = new ParseValidWeapons(this).execute();
        attackweaponlist = new String[]{"none", "none", "none", "none"};
        try {
            JSONArray ArrayValidWeapons = temp.get();
            if (ArrayValidWeapons != null) {
                try {

                    int n = 0;
                    // A weapon counts when it needs no ammo or has ammo. For example, knife
                    // (uses_ammo "0"), gun (uses "1", hasammo "0") and rifle (uses "1", hasammo
                    // "3") give ["knife","rifle","none","none"]. The n < 4 bound stops at the
                    // array size.
                    for (int i = 0; i < ArrayValidWeapons.length() && n < 4; i++) {
                        JSONObject jvalidWeapon = ArrayValidWeapons.getJSONObject(i);
                        String name = jvalidWeapon.getString("name");
                        String range = jvalidWeapon.getString("range_m");
                        String hasammo = jvalidWeapon.getString("hasammo");
                        String usesammo = jvalidWeapon.getString("uses_ammo");
                        if (usesammo.equals("0")) {
                            // n++ stores the name and then advances, so names fill the array in
                            // response order.
                            attackweaponlist[n++] = name;
                        } else {
                            if (hasammo.equals("0")) {
                                //do nothing
                            } else {
                                attackweaponlist[n++] = name;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a dropped item reload without waiting; setdroppeditems draws the result.
     */
    private void creatListOfDroppeditems() {
        new ParseDroppeditems(this).execute();
    }

    /**
     * The flag keeps a second burglar fetch from starting while one is marked as running.
     */
    private void creatListOfBurglars(){
        if (!refburglarrunning) {
            refburglarrunning = true;
            getlistofburglars = new ParseBurglars(this).execute();
        }
    }

    /**
     * Allows only one hitmen fetch at a time; refreshHitmenRunnable releases the flag once the
     * stored task has finished.
     */
    private void creatListOfHitmen() {
        if (!refhitmenrunning) {
            refhitmenrunning = true;
            getlistofhitmen = new ParseHitmen(this).execute();
        }
    }


    /**
     * Redraws dropped items. Old markers are removed from the map, then each row's type code is
     * mapped to a name and icon according to isweapon. A code with no case leaves the name empty,
     * and that row is skipped.
     */
    void setdroppeditems(JSONArray droppeditemsarray) {
        try {
            for (int i = 0; i < droppeditemmarkers.size(); i++) {
                Marker currentItemMarker = droppeditemmarkers.get(i);
                currentItemMarker.remove();
            }

            for (int i = 0; i < droppeditemsarray.length(); i++) {
                JSONObject jDropItem = droppeditemsarray.getJSONObject(i);

                String value = jDropItem.getString("value");
                String type = jDropItem.getString("type");
                String isweapon = jDropItem.getString("isweapon");
                String lon = jDropItem.getString("lon");
                String lat = jDropItem.getString("lat");
                String id = jDropItem.getString("id");
                Double londbl = Double.valueOf(lon).doubleValue();
                Double latdbl = Double.valueOf(lat).doubleValue();

                int typeint = 0;

                // A non-numeric type keeps the value 0, which for non-weapons means coins.
                try {
                    typeint = Integer.parseInt(type);
                } catch (NumberFormatException e) {
                }

                String typename = "";
                int iconvalue = R.drawable.drop_empty;

                // Non-weapon codes are 0 coins, 1 Kevlar Vest, 2 Injection and 8 Crowbar. Weapon
                // codes are 1 Knife, 2 Gun, 3 Rifle and 4 Sniping Rifle. isweapon "1" with type
                // "0" matches nothing and is not drawn.
                if (isweapon.equals("0")){
                    switch (typeint) {
                        case 0:
                            typename = "coins";
                            iconvalue = R.drawable.coin_32;
                            break;
                        case 1:
                            typename = "Kevlar Vest";
                            iconvalue = R.drawable.drop_kevlar_vest;
                            break;
                        case 2:
                            typename = "Injection";
                            iconvalue = R.drawable.drop_injection;
                            break;
                        case 8:
                            typename = "Crowbar";
                            iconvalue = R.drawable.drop_crowbar;
                            break;
                    }
                } else {
                    switch (typeint) {
                        case 1:
                            typename = "Knife";
                            iconvalue = R.drawable.drop_knife;
                            break;
                        case 2:
                            typename = "Gun";
                            iconvalue = R.drawable.drop_gun;
                            break;
                        case 3:
                            typename = "Rifle";
                            iconvalue = R.drawable.drop_rifle;
                            break;
                        case 4:
                            typename = "Sniping Rifle";
                            iconvalue = R.drawable.drop_sniping_rifle;
                            break;
                    }
                }

                if (!typename.equals("")) {
                    // Coins carry their amount in the title, so value "50" gives "50 coins", and
                    // droppeditem uses the second word of such a title to choose the coin pickup.
                    // The snippet "DroppedItem:<id>" routes taps and holds the id.
                    if (typename.equals("coins")) {
                        LatLng dropitemlatlng = new LatLng(londbl, latdbl);
                        Marker droppeditemmarker = map.addMarker(new MarkerOptions().position(dropitemlatlng).title(value + " " + typename).snippet("DroppedItem:" + id).icon(BitmapDescriptorFactory.fromResource(iconvalue)));
                        droppeditemmarkers.add(droppeditemmarker);
                    } else {
                        LatLng dropitemlatlng = new LatLng(londbl, latdbl);
                        Marker droppeditemmarker = map.addMarker(new MarkerOptions().position(dropitemlatlng).title(typename).snippet("DroppedItem:" + id).icon(BitmapDescriptorFactory.fromResource(iconvalue)));
                        droppeditemmarkers.add(droppeditemmarker);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets refreshHitmenRunnable start the next round.
     */
    void resetrunner() {
        refreshrunning = false;
    }

    /**
     * Removes each listed hitman marker from the map.
     */
    public void delhitmenmarkers() {
        for (int i = 0; i < hitmanmarkers.size(); i++) {
            Marker currentHitmanMarker = hitmanmarkers.get(i);
            currentHitmanMarker.remove();
        }
    }
    public void delburglarmarkers() {
        for (int i = 0; i < burglarmarkers.size(); i++) {
            Marker currentBurglarMarker = burglarmarkers.get(i);
            currentBurglarMarker.remove();
        }
    }

    /**
     * Redraws other players from the fetched array. Only rows with visible "1" get a marker. A
     * player in the same team gets the blue icon and the snippet "TEAMMATE", which onMarkerClick
     * routes to teammate() instead of the attack path. refreshrunning is cleared at the end
     * whether or not parsing failed.
     */
    void sethitmenmarkers(JSONArray hitmenarray) {
        delhitmenmarkers();
        try {
            for (int i = 0; i < hitmenarray.length(); i++) {
                JSONObject jHitman = hitmenarray.getJSONObject(i);
                String visible = jHitman.getString("visible");
                String name = jHitman.getString("name");
                String lon = jHitman.getString("lon");
                String lat = jHitman.getString("lat");
                String visible_disabled = jHitman.getString("visible");
                String team = jHitman.getString("teamid");
		        Double londbl = Double.valueOf(lon).doubleValue();
		        Double latdbl = Double.valueOf(lat).doubleValue();
                String snippet = "Hitman";

                if (visible_disabled.equals("1")) {
                    BitmapDescriptor icondesc = BitmapDescriptorFactory.fromResource(R.drawable.ic_agent_red);
                    // Both "NULL" and "null" are excluded so that two players without a team are
                    // not treated as teammates. With MYTEAM "7", team "7" gives blue, while team
                    // "NULL" stays red.
                    if (team.equals(MYTEAM) && !team.equals("NULL") && !team.equals("null")) {
                        icondesc = BitmapDescriptorFactory.fromResource(R.drawable.ic_agent_blue);
                        snippet = "TEAMMATE";
                    }
                    LatLng hitmanlatlng = new LatLng(londbl, latdbl);
                    Marker hitmanmarker = map.addMarker(new MarkerOptions().position(hitmanlatlng).title(name).snippet(snippet).icon(icondesc));
                    hitmanmarkers.add(hitmanmarker);
                }
            }
        } catch (JSONException e) {
            refreshrunning = false;
            e.printStackTrace();
        }
        refreshrunning = false;
    }

    /**
     * Draws burglary targets the way sethitmenmarkers draws players: only rows with visible "1",
     * titled with their id, with the snippet "Burglar" for onMarkerClick.
     */
    void setburglarmarkers(JSONArray burglararray) {
        delburglarmarkers();
        try {
            for (int i = 0; i < burglararray.length(); i++) {
                JSONObject jBurglar = burglararray.getJSONObject(i);

                String visible = jBurglar.getString("visible");
                String name = jBurglar.getString("id");
                String lon = jBurglar.getString("lon");
                String lat = jBurglar.getString("lat");
                String visible_disabled = jBurglar.getString("visible");
                Double londbl = Double.valueOf(lon).doubleValue();
                Double latdbl = Double.valueOf(lat).doubleValue();
                String snippet = "Burglar";

                if (visible_disabled.equals("1")) {
                    BitmapDescriptor icondesc = BitmapDescriptorFactory.fromResource(R.drawable.ic_orange_house);
                    LatLng burglarlatlng = new LatLng(londbl, latdbl);
                    Marker burglarmarker = map.addMarker(new MarkerOptions().position(burglarlatlng).title(name).snippet(snippet).icon(icondesc));
                    burglarmarkers.add(burglarmarker);
                }
            }
        } catch (JSONException e) {
            refreshrunning = false;
            e.printStackTrace();
        }
        refreshrunning = false;
    }

    /**
     * Starts the incognito countdown at incognitotime seconds, with one tick every 1000 ms. With
     * 30, the label shows 30, then 29 after one second with incognito set, and so on down to 0,
     * when incognito ends and the off icon is shown. The first second passes before incognito
     * becomes true.
     */
    public void incognitoclick(View v) {
        time = incognitotime;
        final TextView timertextview = (TextView) findViewById(R.id.ttimer);
        final ImageView timerimage = (ImageView) findViewById(R.id.itimer);
        timertextview.setText(String.valueOf(time));
        int colorresource = getResources().getColor(R.color.enabled);
        Drawable incognitodraw = getResources().getDrawable(R.drawable.incognito);
        final Handler timerHandler = new Handler();

        Runnable timerRunnable = new Runnable() {

            @Override
            public void run() {
                // Counts down first and then decides, so the tick that reaches 0 ends incognito
                // and does not repost.
                time -= 1;
                TextView timertextview = (TextView) findViewById(R.id.ttimer);
                ImageView timerimage = (ImageView) findViewById(R.id.itimer);
                timertextview.setText(String.valueOf(time));

                if (time > 0) {
                    incognito = true;
                    timerHandler.postDelayed(this, 1000);
                } else {
                    incognito = false;
                    int colorresource = getResources().getColor(R.color.disabled);
                    Drawable incognitodraw = getResources().getDrawable(R.drawable.incognito_off);
                    timertextview.setTextColor(colorresource);
                    timerimage.setImageDrawable(incognitodraw);
                    timertextview.setVisibility(View.INVISIBLE);
                }
            }
        };
        timertextview.setVisibility(View.VISIBLE);
        timertextview.setTextColor(colorresource);
        timerimage.setImageDrawable(incognitodraw);
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    /**
     * Shows or hides the connection warning and releases dbupdaterunning so the next fix may start
     * an upload.
     */
    public void contimedout(Boolean show) {
        TextView interrupt = (TextView) findViewById(R.id.conninterrupt);
        dbupdaterunning = false;
        if (show) {
            interrupt.setVisibility(View.VISIBLE);
        } else {
            interrupt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for a safehouse name. On OK, the name and pressed point are staged in fields for
     * pushSafehouseToDB, which reads them on its worker thread, and both house lists are reloaded.
     * Where execute() runs tasks one after another, those reloads run after the push.
     */
    public void addsavehouse(String title, String message) {
        final AlertDialog.Builder promptalert = new AlertDialog.Builder(this);
        promptalert.setTitle(title);
        promptalert.setCancelable(false);
        promptalert.setMessage(message);
        final EditText input1 = new EditText(this);
        input1.setFilters(new InputFilter[]{filter});

        promptalert.setView(input1);
        promptalert.setPositiveButton(getString(R.string.SetNewSafeHouse_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String input = input1.getText().toString();
                nametostore = input;
                lattostore = tmplatlng.longitude;
                lontostore = tmplatlng.latitude;
                pushSafehouseToDB pushhouse = new pushSafehouseToDB();
                String[] cmd_param = {""};
                pushhouse.execute(cmd_param);
                creatListOfSafehouses();
                creatListOfTeamSafehouses();
            }
        });
        promptalert.setNegativeButton(getString(R.string.SetNewSafeHouse_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        promptalert.show();
    }

    /**
     * Team variant of addsavehouse; only the team house list is reloaded after the push.
     */
    public void addteamsavehouse(String title, String message) {
        final AlertDialog.Builder promptalert = new AlertDialog.Builder(this);
        promptalert.setTitle(title);
        promptalert.setCancelable(false);
        promptalert.setMessage(message);
        final EditText input1 = new EditText(this);
        input1.setFilters(new InputFilter[]{filter});

        promptalert.setView(input1);
        promptalert.setPositiveButton(getString(R.string.SetNewTeamSafeHouse_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String input = input1.getText().toString();
                nametostore = input;
                lattostore = tmplatlng.longitude;
                lontostore = tmplatlng.latitude;
                pushTeamSafehouseToDB pushteamhouse = new pushTeamSafehouseToDB();
                String[] cmd_param = {""};
                pushteamhouse.execute(cmd_param);
                creatListOfTeamSafehouses();
            }
        });
        promptalert.setNegativeButton(getString(R.string.SetNewTeamSafeHouse_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        promptalert.show();
    }

    /**
     * Plain message dialog. Its button also hides the blocker overlay shown while an attack is
     * pending, so attack and burglary results end the block.
     */
    public void showmsg(String title, String message, String button) {
        AlertDialog.Builder msgalert = new AlertDialog.Builder(this);
        msgalert.setTitle(title);
        msgalert.setCancelable(false);
        msgalert.setMessage(message);

        msgalert.setPositiveButton(button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TextView blocker = (TextView) findViewById(R.id.blocker);
                blocker.setText(getString(R.string.attacking_block));
                blocker.setVisibility(View.INVISIBLE);
                dialog.dismiss();
            }
        });
        msgalert.show();
    }


    /**
     * Items are built in onPrepareOptionsMenu each time the menu opens; returning true lets the
     * menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Handles menu choices. The add-house items come from the long-press menu and use the point in
     * tmplatlng. After any choice, both house lists are reloaded synchronously.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.map_addsafehouse:
                // Allows up to three safehouses. "CREDITS" in the message is replaced by the rent,
                // so a rent of "100" reads as a price of 100.
                if (occupiedhouses < 3) {
                    String msgtmp = getString(R.string.SetNewSafeHouse_message);
                    String realmsg = msgtmp.replace("CREDITS",SAFEHOUSE_RENT);
                    addsavehouse(getString(R.string.SetNewSafeHouse_title), realmsg);
                    break;
                } else {
                    showmsg(getString(R.string.SetNewSafeHouseLimitExceeded), getString(R.string.SetNewSafeHouseMaxReached), getString(R.string.SetNewSafeHouse_OK));
                    break;
                }
            case R.id.map_addteamsafehouse:
                // A team house marker that is already present means the team's one house exists.
                if (TeamSafeMarker == null) {
                    String msg = getString(R.string.SetNewTeamSafeHouse_message);
                    addteamsavehouse(getString(R.string.SetNewTeamSafeHouse_title), msg);
                    break;
                } else {
                    showmsg(getString(R.string.SetNewTeamSafeHouseLimitExceeded), getString(R.string.SetNewTeamSafeHouseMaxReached), getString(R.string.SetNewTeamSafeHouse_OK));
                    break;
                }
            case R.id.ch_avatar:
                // Opens the server's web address in a browser and closes this screen the same way
                // as gotosettings.
                String uri = "http://" + getResources().getString(R.string.servername);
                Intent changeavatar = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(changeavatar);
                onDestroy();
                finish();
                break;
            case R.id.info:
                SpannableString s = new SpannableString(getResources().getString(R.string.GameInfoText));
                Linkify.addLinks(s, Linkify.ALL);
                AlertDialog adGameInfo = new AlertDialog.Builder(this)
                        .setPositiveButton(getResources().getString(R.string.GameInfoButton), null)
                        .setIcon(R.drawable.logo)
                        .setMessage(s).create();
                // The message TextView exists only after show(), so link clicks are enabled
                // afterwards.
                adGameInfo.show();
                // Making the link clickable
                ((TextView) adGameInfo.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case R.id.close:
                closeclick();
                break;
        }
        // Runs for every item, including close.
        creatListOfSafehouses();
        creatListOfTeamSafehouses();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the temporary long-press marker whether or not a house was added.
     */
    public void onOptionsMenuClosed(Menu menu) {
        if (tmpmarker != null) {
            tmpmarker.remove();
        }
    }

    /**
     * Sets the maximum before the progress, so a value above the old maximum is not clamped first.
     */
    public void setHealth(Integer maxhealth, Integer health) {
        ProgressBar health_progress = (ProgressBar) findViewById(R.id.healthBar);
        health_progress.setMax(maxhealth);
        health_progress.setProgress(health);
    }

    /**
     * Same order as setHealth: the maximum first, then the progress within it.
     */
    public void setExperience(Integer maxxp, Integer xp) {
        ProgressBar experience_progress = (ProgressBar) findViewById(R.id.experienceBar);
        experience_progress.setMax(maxxp);
        experience_progress.setProgress(xp);

    }

    @Override
    public void onStart() {
        // The analytics start report is paired with the stop report in onStop.
        super.onStart();

        // Start the analytics.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Entry point. Loads an ad, checks reachability and login with blocking waits, and loads user
     * data, config and inventory. It then either leaves for the settings, dead, safehouse or team
     * safehouse screen, or sets up music, the status bars, and the map with GPS updates. The
     * hitmen and data runnables are created later by updateview on the first accurate fix.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Enable Analytic tracking for MainActivity
        ((TrackerActivity) getApplication()).getTracker(TrackerActivity.TrackerName.APP_TRACKER);

        security_token = getString(R.string.auth_token);
        security_key = getString(R.string.auth_pass);

        // The "token:key" pair for Basic authentication used by every request.
        security = security_token + ":" + security_key;

        // Loading now gives the interstitial time to finish before closeclick calls ShowAd.
        LoadAd();

        Boolean online = false;
        final TextView view = (TextView) findViewById(R.id.conninterrupt);
        getonline getonline1 = new getonline();
        // Waits on the main thread for the reachability request; an execution failure counts as
        // offline.
        AsyncTask<String, Void, Boolean> temp = getonline1.execute("https://" + getResources().getString(R.string.servername) + "/Assassin/");
        try {
            online = temp.get();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        } catch (ExecutionException e1) {
            online = false;
            e1.printStackTrace();
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Seeds level from the stored value so that a level change from the server is noticed by
        // the level-up check.
        level = settings.getString("level", "1");
        mContext = getApplicationContext();
        SharedPreferences.Editor editor = settings.edit();

        // Stored so that tasks reading credentials from preferences, such as checklogin, find
        // them.
        editor.putString("security_token", security_token);
        editor.putString("security_key", security_key);

        editor.putString("servername", getResources().getString(R.string.servername));

        editor.commit();

        // A mock location setting other than "0" blocks the game, because the dialog's only button
        // finishes the activity.
        final String mockstatus = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);

        if (mockstatus != null && !mockstatus.equals("0")) {
            final AlertDialog.Builder mockalert = new AlertDialog.Builder(this);
            mockalert.setTitle(getString(R.string.MockDialogTitle));
            mockalert.setCancelable(false);
            mockalert.setMessage(getString(R.string.MockDialogMessage));
            mockalert.setPositiveButton(getString(R.string.MockDialogOK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            mockalert.show();
        } else {
            followme = settings.getBoolean("followme", true);

            playername = settings.getString("playername", "");
            userid = settings.getString("userid", "0");
            MYTEAM = settings.getString("MYTEAM", "0");
            showHouseInfo = settings.getBoolean("showHouseInfo", true);
            showDropInfo = settings.getBoolean("showDropInfo", true);
            // Without a stored player name, the settings screen opens instead.
            if (playername.equals("")) {
                gotosettings();
                onDestroy();
                finish();

            } else {
                checklogin checklogin1 = new checklogin();
                String[] cmd_param = {""};
                String login = "NOK";
                AsyncTask<String, Void, String> logintmp = checklogin1.execute(cmd_param);
                try {
                    login = logintmp.get();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (ExecutionException e1) {
                    login = "NOK";
                    e1.printStackTrace();
                }
                // Only the exact answer "NOK" counts as a failed login; the dialog lets the user
                // check settings or quit.
                if (login.equals("NOK")){
                    AlertDialog adlogin = new AlertDialog.Builder(this)
                            .create();
                    adlogin.setCancelable(false);
                    adlogin.setMessage(getString(R.string.loginfailed));

                    adlogin.setButton2(getString(R.string.button_check), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            gotosettings();
                            onStop();
                            finish();
                        }
                    });
                    adlogin.setButton3(getString(R.string.button_quit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    adlogin.show();

                }else {
                    // Message polling reposts itself every refreshmsginterval, and the flag
                    // prevents a second chain.
                    if (!refreshmsgrunning) {
                        refreshMsgRunnable = new Runnable() {
                            @Override
                            public void run() {
                                msgcheck();
                                refreshmsg.postDelayed(refreshMsgRunnable,refreshmsginterval);
                            }
                        };
                        refreshmsg.postDelayed(refreshMsgRunnable,refreshmsginterval);
                        refreshmsgrunning = true;
                    }

                    // User data must be loaded first, because alive, in_safehouse, in_teamhouse
                    // and userid decide the next screen and the avatar address below.
                    getUserdata_nonasync();
                    getConfig();
                    getInventory();

                    // The avatar address uses the userid just loaded by getUserdata_nonasync.
                    new DownloadImageTask((ImageView) findViewById(R.id.avatar)).execute("http://" + getResources().getString(R.string.servername) + "/get_avatar.php?userid=" + userid);

                    if (!alive.equals("1")) {
                        Intent run = new Intent(getApplicationContext(), DeadActivity.class);
                        startActivity(run);
                        finish();
                    } else {

                        ImageView msgindicator = (ImageView) findViewById(R.id.message);
                        Resources res = getResources();
                        int messageEnabled = res.getIdentifier("ic_message_enabled", "drawable", getPackageName());
                        int messageDisabled = res.getIdentifier("ic_message_disabled", "drawable", getPackageName());

                        playBackgroundMusic = settings.getBoolean("playBackgroundMusic",true);
                        backgroundVolume = settings.getInt("backgroundVolume",50);

                        // MediaPlayer.create returns a prepared player, so start() can follow at
                        // once; looping keeps the track playing until onPause or onDestroy.
                        if(playBackgroundMusic) {
                            backgroundPlayer = MediaPlayer.create(this, R.raw.excerpt_dark_1);
                            backgroundPlayer.setLooping(true);
                            backgroundPlayer.setVolume(backgroundVolume/100.0f, backgroundVolume/100.0f);
                            backgroundPlayer.start();
                        }

                        int realId = 0;
                        if (hasmessage) {
                            realId = messageEnabled;
                        } else {
                            realId = messageDisabled;
                        }

                        msgindicator.setImageDrawable(getResources().getDrawable(realId));

                        // The map is set up only when the player is in neither house; otherwise
                        // the matching house screen opens with the house id.
                        if (in_safehouse.equals("0") && in_teamhouse.equals("0")) {
                            TextView PlayerNameLabel = (TextView) findViewById(R.id.infoPlayerName);
                            PlayerNameLabel.setText(playername);

                            TextView PlayerLevel = (TextView) findViewById(R.id.infoPlayerLevel);
                            PlayerLevel.setText(getString(R.string.caption_level) + " " + level);

                            Integer maxhealth = 0;
                            Integer myHealth = 0;

                            // Both values must be numeric strings here, because Integer.parseInt
                            // throws on anything else.
                            maxhealth = Integer.parseInt(myLevelMaxHealth);
                            myHealth = Integer.parseInt(player_health);
                            setHealth(maxhealth, myHealth);

                            Integer maxexperience = 0;
                            Integer myExperience = 0;

                            maxexperience = Integer.parseInt(myLevelMaxExperience);
                            myExperience = Integer.parseInt(experience);
                            setExperience(maxexperience, myExperience);

                            TextView Credits = (TextView) findViewById(R.id.infoCredits);
                            Credits.setText(credits + " $");

                            ImageView locindicator = (ImageView) findViewById(R.id.location);
                            res = getResources();
                            int locationEnabled = res.getIdentifier("ic_location_enabled", "drawable", getPackageName());
                            int resID = 0;
                            if (followme) {
                                resID = res.getIdentifier("ic_location_enabled", "drawable", getPackageName());
                            } else {
                                resID = res.getIdentifier("ic_location_disabled", "drawable", getPackageName());
                            }

                            locindicator.setImageDrawable(getResources().getDrawable(resID));

                            //get last location
                            Double lastlat = Double.longBitsToDouble(settings.getLong("latitude", 0));
                            // Coordinates are stored as the raw bits of a double in a long; a
                            // missing key reads 0, which is 0.0.
                            Double lastlng = Double.longBitsToDouble(settings.getLong("longitude", 0));

                            lastloc = new LatLng(lastlat, lastlng);

                            //get absolute Map-Instance
                            map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                                    .getMap();

                            //UISettings
                            map.getUiSettings().setZoomControlsEnabled(false);
                            map.getUiSettings().setTiltGesturesEnabled(false);
                            map.setOnMapLongClickListener(this);
                            map.setOnMarkerClickListener(this);

                            longitude = Double.longBitsToDouble(settings.getLong("longitude", 0));
                            latitude = Double.longBitsToDouble(settings.getLong("latitude", 0));

                            mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                            mlocListener = new MyLocationListener();

                            // A minimum time and distance of 0 ask for every GPS fix, and each one
                            // runs onLocationChanged.
                            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);

                            // Zoom 4 shows a wide area around the last location until the first
                            // accurate fix lets resetview zoom in.
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastloc, 4));

                            // Houses are loaded after the map exists because their markers are
                            // added to it.
                            creatListOfSafehouses();

                            creatListOfTeamSafehouses();
                        } else {
                            if (!in_safehouse.equals("0")) {

                                Intent run = new Intent(getApplicationContext(), SafehouseActivity.class);
                                run.putExtra("houseid", in_safehouse);
                                startActivity(run);
                                finish();
                            }
                            // Both house checks run; each one starts its activity and calls
                            // finish().
                            if (!in_teamhouse.equals("0")) {
                                Intent run = new Intent(getApplicationContext(), TeamSafehouseActivity.class);
                                run.putExtra("houseid", in_teamhouse);
                                startActivity(run);
                                finish();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Centers the camera on the player at highzoom, tilt 60 and bearing 0. The my-location layer
     * is switched on just long enough to read the map's own fix; when that is null, the stored
     * latitude and longitude are used.
     */
    public void resetview() {
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                .getMap();
        LatLng currentlatlng = new LatLng(latitude, longitude);

        // getMyLocation returns a fix only while the layer is enabled; it is disabled again right
        // after so the map's own dot does not stay on screen.
        map.setMyLocationEnabled(true);

        Location myLocation = map.getMyLocation();

        map.setMyLocationEnabled(false);

        float tmpBearing = 0;

        if (myLocation != null) {
            LatLng newlatlng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

            CameraPosition cameraposition = new CameraPosition.Builder().target(newlatlng).zoom(highzoom).tilt(tilt).bearing(tmpBearing).build();
            CameraUpdate camera = CameraUpdateFactory.newCameraPosition(cameraposition);
            map.animateCamera(camera);

        } else if (currentlatlng != null) {
            CameraPosition cameraposition = new CameraPosition.Builder().target(currentlatlng).zoom(highzoom).tilt(tilt).bearing(tmpBearing).build();
            CameraUpdate camera = CameraUpdateFactory.newCameraPosition(cameraposition);
            map.animateCamera(camera);
        }
    }

    public void creatListOfHitmentest(View v) {
        creatListOfHitmen();
    }


    /**
     * Modal notice shown whenever an update finds a different level string.
     */
    public void levelup() {
        AlertDialog lvlupad = new AlertDialog.Builder(this)
                .create();
        lvlupad.setCancelable(false);
        lvlupad.setTitle(getString(R.string.lvluptitle));
        lvlupad.setMessage(getString(R.string.lvluptext));

        lvlupad.setButton2(getString(R.string.lvlupbtn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        lvlupad.show();
    }

    /**
     * Runs for each GPS fix. It saves the position and then either shows the inaccurate-GPS
     * overlay or does the following: shows at most one hint, creates the repeating hitmen and data
     * runnables once, resets the camera on the first accurate fix, redraws the player marker and
     * interaction circle, and moves the camera when following.
     */
    public void updateview() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Saved both as strings and as raw double bits; onCreate reads the bits back.
        editor.putString("mylongitude", String.valueOf(longitude));
        editor.putString("mylatitude", String.valueOf(latitude));
        editor.putLong("latitude", Double.doubleToLongBits(latitude));
        editor.putLong("longitude", Double.doubleToLongBits(longitude));
        editor.commit();

        LatLng currentlatlng = new LatLng(latitude, longitude);

        // With gps_threshold at 100, a fix reporting 120 m accuracy only shows the overlay, while
        // 40 m continues.
        if (accuracy > gps_threshold) {
            final TextView disabler = (TextView) findViewById(R.id.disable);
            disabler.setText(R.string.base_gps_inaccurate);
            disabler.setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.disable)).setVisibility(View.INVISIBLE);
            if (showHouseInfo) {
                TextView InfoCaption = (TextView) findViewById(R.id.InfoCaption);
                TextView InfoText = (TextView) findViewById(R.id.InfoText);
                InfoCaption.setVisibility(View.VISIBLE);
                String InfoTextContent = getResources().getString(R.string.HouseInfo);
                InfoText.setText(InfoTextContent);
                InfoText.setVisibility(View.VISIBLE);
                showHouseInfo = false;
                infoshown = true;
                editor.putBoolean("showHouseInfo", false);
                editor.commit();
            }

            if (showDropInfo && !infoshown) {
                TextView InfoCaption = (TextView) findViewById(R.id.InfoCaption);
                TextView InfoText = (TextView) findViewById(R.id.InfoText);
                InfoCaption.setVisibility(View.VISIBLE);
                String InfoTextContent = getResources().getString(R.string.DropInfo);
                InfoText.setText(InfoTextContent);
                InfoText.setVisibility(View.VISIBLE);
                showDropInfo = false;
                infoshown = true;
                editor.putBoolean("showDropInfo", false);
                editor.commit();
            }

            if (!refreshHitmenRunnableexists) {
                refreshHitmenRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A task that has finished releases both guards, so refreshing continues
                        // even when a fetch ended without clearing refreshrunning.
                        if (getlistofhitmen != null) {
                            if (getlistofhitmen.getStatus() != AsyncTask.Status.PENDING && getlistofhitmen.getStatus() != AsyncTask.Status.RUNNING) {
                                refreshrunning = false;
                                refhitmenrunning = false;
                            }
                        }
                        if (!refreshrunning) {
                            refreshrunning = true;
                            creatListOfHitmen();
                            creatListOfDroppeditems();
                            // Burglar targets are fetched only when config enables burglary.
                            if (BURGLARY_ENABLED == 1){
                                creatListOfBurglars();
                            }
                        }
                        refreshhitmen.postDelayed(this, refreshinterval);
                    }
                };
                refreshhitmen.postDelayed(refreshHitmenRunnable, refreshinterval);
                refreshHitmenRunnableexists = true;
            }

            // The data runnable is run once right away and then reposts itself every
            // refreshdatainterval.
            if (!refreshDataRunnableexists && !refreshdatarunning) {
                refreshDataRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final String oldlevel;
                        oldlevel = level;

                        // Both reloads are asynchronous, so the bars below are drawn from the
                        // fields as they stand when this runs.
                        getUserdata();
                        getConfig();
                        if (!oldlevel.equals(level)) {
                            levelup();
                        }
                        TextView PlayerLevel = (TextView) findViewById(R.id.infoPlayerLevel);
                        PlayerLevel.setText(getString(R.string.caption_level) + " " + level);

                        Integer maxhealth = 0;
                        Integer myHealth = 0;

                        maxhealth = Integer.parseInt(myLevelMaxHealth);
                        myHealth = Integer.parseInt(player_health);
                        setHealth(maxhealth, myHealth);

                        Integer maxexperience = 0;
                        Integer myExperience = 0;

                        maxexperience = Integer.parseInt(myLevelMaxExperience);
                        myExperience = Integer.parseInt(experience);
                        setExperience(maxexperience, myExperience);

                        TextView Credits = (TextView) findViewById(R.id.infoCredits);
                        Credits.setText(credits + " $");

                        maxhealth = Integer.parseInt(myLevelMaxHealth);
                        myHealth = Integer.parseInt(player_health);
                        setHealth(maxhealth, myHealth);

                        maxexperience = Integer.parseInt(myLevelMaxExperience);
                        myExperience = Integer.parseInt(experience);
                        setExperience(maxexperience, myExperience);

                        refreshdata.postDelayed(refreshDataRunnable, refreshdatainterval);
                        // A death noticed here leaves the map for DeadActivity.
                        if (!alive.equals("1")) {
                            Intent run = new Intent(getApplicationContext(), DeadActivity.class);
                            startActivity(run);
                            finish();
                        }
                    }
                };
                refreshDataRunnable.run();
                refreshdatarunning = true;
                refreshDataRunnableexists = true;
            }

            if (!set) {
                resetview();
                set = true;
            }


            // The old marker and circle are removed before new ones are added, so each fix leaves
            // one of each.
            if (currentmarker != null) {
                currentmarker.remove();
            }
            if (actioncircle != null) {
                actioncircle.remove();
            }
            currentmarker = map.addMarker(new MarkerOptions().position(currentlatlng).title(playername).snippet("Hitman").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_me)));
            Boolean drawcircle = true;
            if (drawcircle) {
                // With MaxDistanceToInteract at 0 no circle is drawn; at 50, a circle of 50 m
                // radius is drawn around the player.
                if (MaxDistanceToInteract > 0) {
                    CircleOptions circleoptions = new CircleOptions();
                    circleoptions.center(currentlatlng);
                    circleoptions.fillColor(getResources().getColor(R.color.circlefill));
                    circleoptions.strokeWidth(2);
                    circleoptions.strokeColor(getResources().getColor(R.color.circlestroke));
                    double circleradius = (double) MaxDistanceToInteract;
                    circleoptions.radius(circleradius);
                    actioncircle = map.addCircle(circleoptions);
                }
            }

            // While following: at 30 km/h the camera turns to the bearing at highzoom, and at 60
            // km/h it turns at smallzoom. Below 15 km/h it snaps north-up at highzoom only when
            // isZoomedout is set; otherwise it only pans, keeping zoom and bearing.
            if (followme) {
                if (kmspeed>=ThresholdToTurnMap){
                    if (kmspeed<=ThresholdToReduceZoom){
                        position = new CameraPosition(currentlatlng, highzoom, 60f, bearing);
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                        isZoomedout = false;
                    } else {
                        position = new CameraPosition(currentlatlng, smallzoom, 60f, bearing);
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                        isZoomedout = true;
                    }
                } else {
                    if (isZoomedout) {
                        position = new CameraPosition(currentlatlng, highzoom, 60f, 0);
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                        isZoomedout = false;
                    } else {
                        map.moveCamera(CameraUpdateFactory.newLatLng(currentlatlng));
                    }
                }
            }
        }
    }

    /**
     * Returns the screen width in pixels of a ground distance at a point. The meters become an
     * angle, with the longitude part divided by cos(lat) because meridians converge; both points
     * are projected and the x difference is returned. At latitude 0, 100 m gives 100 / 6378100 ≈
     * 1.57e-5 rad, about 0.0009 degrees.
     */
    private int convertMetersToPixels(double lat, double lng, double radiusInMeters) {
        double lat1 = radiusInMeters / EARTH_RADIUS;
        double lng1 = radiusInMeters / (EARTH_RADIUS * Math.cos((Math.PI * lat / 180.0)));

        double lat2 = lat + lat1 * 180.0 / Math.PI;
        double lng2 = lng + lng1 * 180.0 / Math.PI;

        Point p1 = map.getProjection().toScreenLocation(new LatLng(lat, lng));
        Point p2 = map.getProjection().toScreenLocation(new LatLng(lat2, lng2));

        return Math.abs(p1.x - p2.x);
    }

    /**
     * Draws a bitmap with a translucent blue disc, a blue outline and the player icon at its
     * center. The radius is the interaction range in pixels, at least half the icon width; offset
     * keeps the radius from before that floor.
     */
    private Bitmap getBitmap(LatLng point) {
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(0x110000FF);
        paint1.setStyle(Paint.Style.FILL);

        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.BLUE);
        paint2.setStyle(Paint.Style.STROKE);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.me);

        int radius = convertMetersToPixels(point.latitude, point.longitude, MaxDistanceToInteract);

        offset = radius;

        if (radius < icon.getWidth() / 2) {
            radius = icon.getWidth() / 2;
        }

        Bitmap b = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);

        c.drawCircle(radius, radius, radius, paint1);
        c.drawCircle(radius, radius, radius, paint2);
        c.drawBitmap(icon, radius - icon.getWidth() / 2, radius - icon.getHeight() / 2, new Paint());

        return b;
    }

    private int offset = 0;

    /**
     * Tapping the avatar opens the player's own profile.
     */
    public void avatarclick(View v){
        me();
    }

    /**
     * Toggles camera following, stores the choice and swaps the location icon; turning following
     * on also recenters with resetview.
     */
    public void myposclick(View view) {
        ImageView locindicator = (ImageView) findViewById(R.id.location);
        Resources res = getResources();
        int locationDisabled = res.getIdentifier("ic_location_disabled", "drawable", getPackageName());
        int resID = 0;

        if (followme) {
            followme = false;
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("followme", false);
            editor.commit();
            resID = res.getIdentifier("ic_location_disabled", "drawable", getPackageName());
        } else {
            resetview();
            followme = true;
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("followme", true);
            editor.commit();
            resID = res.getIdentifier("ic_location_enabled", "drawable", getPackageName());
        }
        locindicator.setImageDrawable(getResources().getDrawable(resID));
    }

    /**
     * Leaves for the messages screen. onPause and onDestroy are called directly so location
     * updates, handler callbacks and music stop before finish().
     */
    public void messageclick(View v) {
        Intent run = new Intent(getApplicationContext(), MessagesActivity.class);
        startActivity(run);
        onPause();
        onDestroy();
        finish();
    }

    /**
     * Same hand-off pattern, for the leaderboard.
     */
    public void trophyclick(View v) {
        Intent run = new Intent(getApplicationContext(), LeaderboardActivity.class);
        startActivity(run);
        onPause();
        onDestroy();
        finish();
    }

    /**
     * Reports whether a network is connected or connecting; any exception, such as having no
     * active network, gives false.
     */
    private boolean onlinestate() {
        boolean isconnected = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            isconnected = activeNetwork.isConnectedOrConnecting();
        } catch (Exception e) {
        }
        return isconnected;
    }

    // Checks with Heron's formula whether the position lies inside the triangle of the three safehouses
    public Boolean calculateifinarea(double lat, double lng) {
        // Each area comes from the three side lengths in meters. The two totals are compared after
        // integer division by 100000 m². A triangle of 250000 with sub-areas totalling 280000
        // gives 2 for both, so the point counts as inside; a total of 310000 gives 3, so it counts
        // as outside. The shield image shows the result.
        LatLng position = new LatLng(lat, lng);

        Location A = new Location("A");
        A.setLatitude(HouseArray[0].latitude);
        A.setLongitude(HouseArray[0].longitude);

        Location B = new Location("B");
        B.setLatitude(HouseArray[1].latitude);
        B.setLongitude(HouseArray[1].longitude);

        Location C = new Location("C");
        C.setLatitude(HouseArray[2].latitude);
        C.setLongitude(HouseArray[2].longitude);

        double a = A.distanceTo(B);
        double b = B.distanceTo(C);
        double c = C.distanceTo(A);

        double PolyS = (a + b + c) / 2;

        // Rounding can make the product slightly negative, and Math.sqrt then returns NaN, which
        // the int cast below turns into 0.
        double PolyArea = Math.sqrt(PolyS * (PolyS - a) * (PolyS - b) * (PolyS - c));

        Location P = new Location("P");
        P.setLatitude(position.latitude);
        P.setLongitude(position.longitude);

        double pa = P.distanceTo(A);
        double pb = P.distanceTo(B);
        double pc = P.distanceTo(C);

        double S1 = (pa + a + pb) / 2;
        double S2 = (pb + b + pc) / 2;
        double S3 = (pc + c + pa) / 2;

        double T1Area = Math.sqrt(S1 * (S1 - pa) * (S1 - a) * (S1 - pb));
        double T2Area = Math.sqrt(S2 * (S2 - pb) * (S2 - b) * (S2 - pc));
        double T3Area = Math.sqrt(S3 * (S3 - pc) * (S3 - c) * (S3 - pa));


        double sum = T1Area + T2Area + T3Area;

        int tmp = (int) (sum / 100000);
        int tmp1 = (int) (PolyArea / 100000);

        Double d = 10000.0 * sum / 10000;

        Long l = Math.round(10000 * PolyArea) / 10000;
        Boolean b1;
        ImageView shield = (ImageView) findViewById(R.id.shield);
        // Equal buckets mean the sub-triangles add up to the whole, so the point lies inside.
        if (tmp == tmp1) {
            shield.setVisibility(View.VISIBLE);
            b1 = true;
        } else {
            shield.setVisibility(View.INVISIBLE);
            b1 = false;
        }
        return b1;
    }


    /**
     * Routes a tap by the part of the snippet before ":", so "DroppedItem:42" gives "DroppedItem".
     * The player's own marker also has the snippet "Hitman" and is told apart by its title.
     * Returning true consumes the tap, so the map neither centers on the marker nor opens an info
     * window; unknown snippets do nothing.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        String check = marker.getSnippet();
        String[] tmp = marker.getSnippet().split(":");
        if (tmp.length >= 2) {
            check = tmp[0];
        }

        Integer markerswitch = 0;

        if (check.equals("Hitman")) {
            markerswitch = 1;
        }
        if (check.equals("SafeHouse")) {
            markerswitch = 2;
        }
        if (check.equals("DroppedItem")) {
            markerswitch = 3;
        }
        if (check.equals("TEAMMATE")) {
            markerswitch = 4;
        }
        if (check.equals("TeamHouse")) {
            markerswitch = 5;
        }
        if (check.equals("Burglar")) {
            markerswitch = 6;
        }

        // Each snippet maps to one value; an unmatched snippet keeps 0, which no case handles.
        switch (markerswitch) {
            case 1:
                //Hitman
                if (marker.getTitle().equals(playername)) {
                    me();
                } else {
                    anotherhitman(marker);
                }
                break;
            case 2:
                //SafeHouse
                usesafehouse(marker);
                break;
            case 3:
                //droppedItem
                droppeditem(marker);
                break;
            case 4:
                //teammate
                teammate(marker);
                break;
            case 5:
                //teamhouse
                useteamhouse(marker);
                break;
            case 6:
                //burglar
                burglar(marker);
                break;
        }

        return true;
    }

    /**
     * A long press drops a temporary red marker and keeps the point. It then opens the options
     * menu with mapclick set, so onPrepareOptionsMenu shows the add-house items.
     */
    @Override
    public void onMapLongClick(LatLng point) {
        String title = getString(R.string.mapinteractiontmpmarker);
        tmpmarker = map.addMarker(new MarkerOptions().position(point).title(title).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        tmplatlng = point;
        mapclick = true;
        menurunner = true;
        openOptionsMenu();
    }

    /**
     * Toasts the drop result. On success, interactdialog (the profile dialog from me()) is
     * dismissed, and the inventory is reloaded either way.
     */
    public void reportdrop(Boolean dropsuccessful){
        if (dropsuccessful){
            Toast.makeText(this, getResources().getString(R.string.dropsucceeded), Toast.LENGTH_SHORT).show();
            interactdialog.dismiss();
        } else {
            Toast.makeText(this, getResources().getString(R.string.dropfailed), Toast.LENGTH_SHORT).show();
        }
    getInventory();
    }

    /**
     * Confirms a drop of the item in dropitem. OK starts the dropitem task, whose onPostExecute
     * calls reportdrop.
     */
    public void dropcheck(){
        AlertDialog dropwarnd = new AlertDialog.Builder(this)
                .create();

        dropwarnd.setCancelable(false);
        dropwarnd.setTitle(dropitem);

        dropwarnd.setMessage(getString(R.string.dropad_message));

        dropwarnd.setButton2(getString(R.string.dropad_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dropitem dropitem=new dropitem();
                String[] cmd_param = {""};
                dropitem.execute(cmd_param);
            }
        });
        dropwarnd.setButton3(getString(R.string.dropad_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dropwarnd.show();
    }

    /**
     * Click handler for slot 1: selects the slot's item and resets dropsuccessful before asking
     * for confirmation; the other three slots follow the same pattern.
     */
    public void item1drop(View v){
        dropitem = slot1item;
        dropsuccessful = false;
        dropcheck();
    }

    public void item2drop(View v){
        dropitem = slot2item;
        dropsuccessful = false;
        dropcheck();
    }

    public void item3drop(View v){
        dropitem = slot3item;
        dropsuccessful = false;
        dropcheck();
    }

    public void item4drop(View v){
        dropitem = slot4item;
        dropsuccessful = false;
        dropcheck();
    }

    /**
     * Shows the player's own profile with stats and four slots. Item names are lowercased, with
     * spaces turned into underscores, so "Kevlar Vest" becomes "kevlar_vest". The dialog is kept
     * in interactdialog so that a drop can close it.
     */
    public void me(){
        // player_health must be numeric, because Integer.valueOf throws otherwise.
        String substr_health = Integer.valueOf(player_health).toString();
        String lvl = "9";
        String substr_kills = "0";
        String substr_deaths = "0";

        String stats = new StringBuilder()
                .append(getString(R.string.ProfilePreviewLevel)).append(" ")
                .append(lvl).append("\n")
                .append(getString(R.string.ProfilePreviewHealth)).append(" ")
                .append(substr_health).append("%")
                .append("\n")
                .append(getString(R.string.ProfilePreviewKills)).append(" ")
                .append(substr_kills).append("\n")
                .append(getString(R.string.ProfilePreviewDeath)).append(" ")
                .append(substr_deaths).toString();

        // ProfileAlertDialogBuilder is held as its base type, so each custom setter needs the
        // cast.
        AlertDialog.Builder mealert = new ProfileAlertDialogBuilder(this);
        mealert.setTitle(getString(R.string.ProfilePreviewOwn));
        mealert.setCancelable(false);
        mealert.setMessage(getString(R.string.hitman_stats));
        ((ProfileAlertDialogBuilder) mealert).setHealth(player_health);
        ((ProfileAlertDialogBuilder) mealert).setLevel(level);
        ((ProfileAlertDialogBuilder) mealert).setKills(kills);
        ((ProfileAlertDialogBuilder) mealert).setDeath(death);

        ((ProfileAlertDialogBuilder) mealert).setItem1(slot1item.toLowerCase().replace(" ", "_"), slot1cur, slot1max);
        ((ProfileAlertDialogBuilder) mealert).setItem2(slot2item.toLowerCase().replace(" ", "_"), slot2cur, slot2max);
        ((ProfileAlertDialogBuilder) mealert).setItem3(slot3item.toLowerCase().replace(" ", "_"), slot3cur, slot3max);
        ((ProfileAlertDialogBuilder) mealert).setItem4(slot4item.toLowerCase().replace(" ", "_"), slot4cur, slot4max);
        ((ProfileAlertDialogBuilder) mealert).setIcon(R.drawable.ic_agent);
        ((ProfileAlertDialogBuilder) mealert).setItemsClickable(true);
        mealert.setNegativeButton(getString(R.string.house_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        mealert.setPositiveButton(getString(R.string.ProfileSettings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                gotosettings();
                dialog.dismiss();
            }
        });
        interactdialog = mealert.show();
    }

    /**
     * Profile and action dialog for another player. Stats come from a blocking lookup by marker
     * title. The player may attack only when strictly closer than MaxDistanceToInteract, for
     * example 40 m with a range of 50. The message button opens the composer with lookupid and
     * closes this screen.
     */
    public void anotherhitman(final Marker marker) {

        getAgentdetails(marker.getTitle());

        Boolean interact = false;

        String message;
        Location locationA = new Location("point A");
        locationA.setLatitude(marker.getPosition().latitude);
        locationA.setLongitude(marker.getPosition().longitude);

        Location locationB = new Location("point B");
        locationB.setLatitude(latitude);
        locationB.setLongitude(longitude);

        final float distance = locationA.distanceTo(locationB);

        // Strict comparison: with a range of 0, no distance qualifies.
        if (distance < MaxDistanceToInteract) {
            message = getString(R.string.hitman_interact);
            interact = true;
        } else {
            message = getString(R.string.hitman_toofar);
        }

        AlertDialog.Builder hitmanalert = new ProfileAlertDialogBuilder(this);
        hitmanalert.setTitle(marker.getTitle());
        hitmanalert.setIcon(R.drawable.ic_agent_red);
        hitmanalert.setCancelable(false);
        hitmanalert.setMessage(message);
        ((ProfileAlertDialogBuilder) hitmanalert).setHealth(lookuphealth);
        ((ProfileAlertDialogBuilder) hitmanalert).setLevel(lookuplevel);
        ((ProfileAlertDialogBuilder) hitmanalert).setKills(lookupkills);
        ((ProfileAlertDialogBuilder) hitmanalert).setDeath(lookupdeath);

        ((ProfileAlertDialogBuilder) hitmanalert).setItemsClickable(false);
        if (interact) {
            hitmanalert.setPositiveButton(getString(R.string.hitman_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // lookupid is read when the button is pressed, so it holds the result of the
                    // lookup made for this marker.
                    attackDialog(marker.getTitle(), lookupid, distance);
                    dialog.dismiss();
                }
            });
            hitmanalert.setNeutralButton(getString(R.string.hitman_NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        } else {
            hitmanalert.setNeutralButton(getString(R.string.house_CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        }
        hitmanalert.setNegativeButton(getString(R.string.hitman_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent run = new Intent(getApplicationContext(), ComposeMessageActivity.class);
                run.putExtra("msgto_id", lookupid);
                run.putExtra("msgto_name", marker.getTitle());
                run.putExtra("returnto","MainActivity");

                startActivity(run);
                onPause();
                onDestroy();
                finish();
            }
        });
        hitmanalert.show();
    }

    /**
     * Burglary dialog for a target. The attempt is offered only when within MaxDistanceForBurglar,
     * when the blocking count request returns 0, and when a Crowbar is in a slot. The message
     * checks run in order and the last applicable one wins, so a missing Crowbar overrides the
     * range and limit texts.
     */
    public void burglar(final Marker marker) {
        Boolean interact = false;
        String message;
        Boolean OK;
        Location locationA = new Location("point A");
        locationA.setLatitude(marker.getPosition().latitude);
        locationA.setLongitude(marker.getPosition().longitude);

        Location locationB = new Location("point B");
        locationB.setLatitude(latitude);
        locationB.setLongitude(longitude);

        float distance = locationA.distanceTo(locationB);

        if (distance < MaxDistanceForBurglar){
            message = getString(R.string.burglar_interact);
            interact = true;
        } else {
            message = getString(R.string.burglar_toofar);
        }

        GetBurglars GetBurglarsTask = new GetBurglars();
        String burglars = "0";
        AsyncTask<String, Void, String> burglarstmp = GetBurglarsTask.execute("");
        try {
            burglars = burglarstmp.get();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        } catch (ExecutionException e1) {
            burglars = "NOK";
            e1.printStackTrace();
        }

        // Non-numeric answers, including "NOK", count as 1 and block the attempt when in range.
        int burglarInt = 1;
        try {
            burglarInt = Integer.parseInt(burglars);
        } catch (final NumberFormatException e) {
            burglarInt = 1;
        }

        OK = true;

        if (burglarInt > 0 && interact){
            String tmpstr = getString(R.string.burglar_limitexceeded);
            String replacer = String.valueOf(MIN_H_BTW_BURGLAR);
            message = tmpstr.replace("HOURS",replacer);
            OK = false;
        }

        String neededitem = "Crowbar";
        Boolean hasneededitem = false;

        // Any of the four slots may hold the Crowbar; names are compared exactly, including case.
        if (slot1item.equals(neededitem)||slot2item.equals(neededitem)||slot3item.equals(neededitem)||slot4item.equals(neededitem)){
            hasneededitem=true;
        } else {
            message = getString(R.string.burglar_nocrowbar);
        }

        AlertDialog.Builder burglaralert = new AlertDialog.Builder(this);
        burglaralert.setTitle(getString(R.string.burglar_title));
        burglaralert.setIcon(R.drawable.ic_orange_house);
        burglaralert.setCancelable(false);
        burglaralert.setMessage(message);

        if (interact && OK && hasneededitem) {
            burglaralert.setPositiveButton(getString(R.string.burglar_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    runburglary();
                    dialog.dismiss();
                }
            });
            burglaralert.setNeutralButton(getString(R.string.burglar_NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        } else {
            burglaralert.setNeutralButton(getString(R.string.burglar_CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        }
        burglaralert.show();
    }



    /**
     * Profile dialog for a team member: the same lookup as anotherhitman, with a blue icon, no
     * attack button and a message button.
     */
    public void teammate(final Marker marker) {

        getAgentdetails(marker.getTitle());

        String message;
        Location locationA = new Location("point A");
        locationA.setLatitude(marker.getPosition().latitude);
        locationA.setLongitude(marker.getPosition().longitude);

        Location locationB = new Location("point B");
        locationB.setLatitude(latitude);
        locationB.setLongitude(longitude);

        float distance = locationA.distanceTo(locationB);

        message = getString(R.string.teammate_text);

        AlertDialog.Builder hitmanalert = new ProfileAlertDialogBuilder(this);
        hitmanalert.setTitle(marker.getTitle());
        hitmanalert.setIcon(R.drawable.ic_agent_blue);
        hitmanalert.setCancelable(false);
        hitmanalert.setMessage(message);
        ((ProfileAlertDialogBuilder) hitmanalert).setHealth(lookuphealth);
        ((ProfileAlertDialogBuilder) hitmanalert).setLevel(lookuplevel);
        ((ProfileAlertDialogBuilder) hitmanalert).setKills(lookupkills);
        ((ProfileAlertDialogBuilder) hitmanalert).setDeath(lookupdeath);

        ((ProfileAlertDialogBuilder) hitmanalert).setItemsClickable(false);
        hitmanalert.setNeutralButton(getString(R.string.house_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        hitmanalert.setNegativeButton(getString(R.string.hitman_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent run = new Intent(getApplicationContext(), ComposeMessageActivity.class);
                run.putExtra("msgto_id", lookupid);
                run.putExtra("msgto_name", marker.getTitle());
                run.putExtra("returnto","MainActivity");

                startActivity(run);
                onPause();
                onDestroy();
                finish();
            }
        });
        hitmanalert.show();
    }


    /**
     * Offers to enter a safehouse when strictly within MaxDistanceToEnterHouse. Entering passes
     * the marker's name and coordinates to SafehouseActivity and closes this screen through the
     * same direct onPause and onDestroy calls.
     */
    public void usesafehouse(final Marker marker) {
        Boolean enter = false;
        String message;
        Location locationA = new Location("point A");
        locationA.setLatitude(marker.getPosition().latitude);
        locationA.setLongitude(marker.getPosition().longitude);

        Location locationB = new Location("point B");
        locationB.setLatitude(latitude);
        locationB.setLongitude(longitude);

        float distance = locationA.distanceTo(locationB);

        if (distance < MaxDistanceToEnterHouse) {
            message = getString(R.string.house_enter);
            enter = true;
        } else {
            message = getString(R.string.house_toofar);
        }


        AlertDialog.Builder housealert = new AlertDialog.Builder(this);
        housealert.setTitle(marker.getTitle());
        housealert.setIcon(R.drawable.ic_green_house);
        housealert.setCancelable(false);
        housealert.setMessage(message);
        if (enter) {
            housealert.setPositiveButton(getString(R.string.house_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    visibleonmap = false;

                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                    Intent run = new Intent(getApplicationContext(), SafehouseActivity.class);
                    run.putExtra("name", marker.getTitle());
                    run.putExtra("lon", marker.getPosition().longitude);
                    run.putExtra("lat", marker.getPosition().latitude);

                    startActivity(run);
                    onPause();
                    onDestroy();
                    finish();
                }
            });
            housealert.setNegativeButton(getString(R.string.house_NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        } else {
            housealert.setNegativeButton(getString(R.string.house_CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        }
        housealert.show();
    }

    /**
     * Team house twin of usesafehouse; it opens TeamSafehouseActivity.
     */
    public void useteamhouse(final Marker marker) {
        Boolean enter = false;
        String message;
        Location locationA = new Location("point A");
        locationA.setLatitude(marker.getPosition().latitude);
        locationA.setLongitude(marker.getPosition().longitude);

        Location locationB = new Location("point B");
        locationB.setLatitude(latitude);
        locationB.setLongitude(longitude);

        float distance = locationA.distanceTo(locationB);

        if (distance < MaxDistanceToEnterHouse) {
            message = getString(R.string.house_enter);
            enter = true;
        } else {
            message = getString(R.string.house_toofar);
        }

        AlertDialog.Builder housealert = new AlertDialog.Builder(this);
        housealert.setTitle(marker.getTitle());
        housealert.setIcon(R.drawable.ic_blue_house);
        housealert.setCancelable(false);
        housealert.setMessage(message);
        if (enter) {
            housealert.setPositiveButton(getString(R.string.house_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    visibleonmap = false;

                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                    Intent run = new Intent(getApplicationContext(), TeamSafehouseActivity.class);
                    run.putExtra("name", marker.getTitle());
                    run.putExtra("lon", marker.getPosition().longitude);
                    run.putExtra("lat", marker.getPosition().latitude);

                    startActivity(run);
                    onPause();
                    onDestroy();
                    finish();
                }
            });
            housealert.setNegativeButton(getString(R.string.house_NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        } else {
            housealert.setNegativeButton(getString(R.string.house_CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        }
        housealert.show();
    }


    /**
     * Pickup dialog for a dropped item, offered when strictly within MaxDistanceToPickUpItem. The
     * icon is looked up by a name built from the title, so "Sniping Rifle" gives
     * "ic_item_sniping_rifle"; getIdentifier returns 0 when no drawable has that name.
     */
    public void droppeditem(final Marker marker) {

        String message;

        Boolean enter = false;
        final int iconid;
        Location locationA = new Location("point A");
        locationA.setLatitude(marker.getPosition().latitude);
        locationA.setLongitude(marker.getPosition().longitude);

        Location locationB = new Location("point B");
        locationB.setLatitude(latitude);
        locationB.setLongitude(longitude);

        float distance = locationA.distanceTo(locationB);

        if (distance < MaxDistanceToPickUpItem) {
            message = getString(R.string.item_pickup);
            enter = true;
        } else {
            message = getString(R.string.item_toofar);
        }

        if (marker.getTitle().equals("coins")) {
            String iconname = "coin";
            Resources res = getResources();
            iconid = res.getIdentifier(iconname, "drawable", getPackageName());

        } else {
            String iconname = "ic_item_" + marker.getTitle().toLowerCase().replace(" ", "_");
            Resources res = getResources();
            iconid = res.getIdentifier(iconname, "drawable", getPackageName());
        }

        AlertDialog.Builder itemalert = new AlertDialog.Builder(this);

        markersplit = marker.getSnippet().split(":");
        markername = marker.getTitle();
        itemalert.setTitle(markername);
        itemalert.setIcon(iconid);
        itemalert.setCancelable(false);
        itemalert.setMessage(message);
        if (enter) {
            itemalert.setPositiveButton(getString(R.string.item_btn_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The second word of the title picks the path. "50 coins" gives "coins" and a
                    // coin pickup, "Kevlar Vest" gives "Vest" and a slot pickup, and a one-word
                    // title such as "Knife" is used whole. markersplit[1] is the item id from the
                    // snippet.
                    String[] namesplit = markername.split(" ");
                    String checkstring;
                    if (namesplit.length > 1) {
                        checkstring = namesplit[1];
                    } else checkstring = markername;
                    if (checkstring.equals("coins")) {
                        acquireitem(markersplit[1]);
                    } else {
                        acquireslotitem(markersplit[1]);
                    }
                }
            });
            itemalert.setNegativeButton(getString(R.string.house_NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        } else {
            itemalert.setNegativeButton(getString(R.string.house_CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        }
        itemalert.show();
    }

    /**
     * Close confirmation. OK stops GPS updates at once, shows the interstitial if one has loaded,
     * and finishes.
     */
    public void closeclick() {
        AlertDialog closewarnd = new AlertDialog.Builder(this)
                .create();

        closewarnd.setCancelable(false);
        closewarnd.setTitle(getString(R.string.closeapp_title));

        closewarnd.setMessage(getString(R.string.closeapp_message));

        closewarnd.setButton2(getString(R.string.closeapp_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mlocManager.removeUpdates(mlocListener);
                ShowAd();
                finish();
            }

        });
        closewarnd.setButton3(getString(R.string.closeapp_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        closewarnd.show();
    }


    /**
     * Shows the ad only once it has loaded; otherwise nothing happens.
     */
    public void ShowAd() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Requests one interstitial for the ad unit id from resources.
     */
    public void LoadAd() {
        String MY_AD_UNIT_ID = getResources().getString(R.string.AdID);
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(MY_AD_UNIT_ID);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    /**
     * Back opens the options menu instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        openOptionsMenu();
    }

    /**
     * Rebuilds the menu each time it opens. After a long press (mapclick), the add-house menu is
     * used, in its team-lead form when MYTEAMLEAD equals userid, and mapclick is cleared so the
     * next opening shows the main menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menurunner) {
            menurunner = false;
        }
        // Clearing first keeps items from earlier inflations from piling up.
        menu.clear();
        if (mapclick) {
            if (MYTEAMLEAD.equals(userid)) {
                mapclick = false;
                getMenuInflater().inflate(R.menu.addhouse_teamlead, menu);
            } else {
                mapclick = false;
                getMenuInflater().inflate(R.menu.addhouse, menu);
            }
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Stops GPS updates, removes every repeating runnable and pauses music while in the
     * background; the flags are cleared so the runnables may be posted again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mlocManager!=null){
            mlocManager.removeUpdates(mlocListener);
        }
        if (refreshhitmen != null) {
            refreshhitmen.removeCallbacks(refreshHitmenRunnable);
            refreshrunning = false;
        }
        if (refreshdata!=null){
            refreshdata.removeCallbacks(refreshDataRunnable);
            refreshdatarunning = false;
        }
        if (refreshconfig!=null) {
            refreshconfig.removeCallbacks(refreshConfigRunnable);
            refreshconfigrunning = false;
        }
        if (refreshmsg!=null) {
            refreshmsg.removeCallbacks(refreshMsgRunnable);
            refreshmsgrunning = false;
        }
        if(backgroundPlayer != null){
            backgroundPlayer.pause();
        }
    }

    /**
     * Same teardown as onPause, plus the analytics stop report.
     */
    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
        if (mlocManager!=null){
            mlocManager.removeUpdates(mlocListener);
        }
        if (refreshhitmen != null) {
            refreshhitmen.removeCallbacks(refreshHitmenRunnable);
            refreshrunning = false;
        }
        if (refreshconfig!=null) {
            refreshconfig.removeCallbacks(refreshConfigRunnable);
            refreshconfigrunning = false;
        }
        if (refreshdata!=null){
            refreshdata.removeCallbacks(refreshDataRunnable);
            refreshdatarunning = false;
        }
        if (refreshmsg!=null) {
            refreshmsg.removeCallbacks(refreshMsgRunnable);
            refreshmsgrunning = false;
        }
        if(backgroundPlayer != null){
            backgroundPlayer.pause();
        }
    }

    /**
     * Same teardown, except that the music is stopped rather than paused. Also reached through the
     * direct calls made before finish().
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mlocManager!=null){
            mlocManager.removeUpdates(mlocListener);
        }
        if (refreshhitmen != null) {
            refreshhitmen.removeCallbacks(refreshHitmenRunnable);
            refreshrunning = false;
        }
        if (refreshdata!=null){
            refreshdata.removeCallbacks(refreshDataRunnable);
            refreshdatarunning = false;
        }
        if (refreshconfig!=null) {
            refreshconfig.removeCallbacks(refreshConfigRunnable);
            refreshconfigrunning = false;
        }
        if (refreshmsg!=null) {
            refreshmsg.removeCallbacks(refreshMsgRunnable);
            refreshmsgrunning = false;
        }
        if(backgroundPlayer != null){
            backgroundPlayer.stop();
        }
    }

    /**
     * Restarts GPS updates and reposts each repeating runnable at its interval after onPause
     * removed them. The music volume is read again from preferences so that a change in settings
     * takes effect.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mlocManager!=null){
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
        }
        if (refreshhitmen != null) {
            refreshhitmen.postDelayed(refreshHitmenRunnable, refreshinterval);
        }
        if (refreshconfig!=null) {
            refreshconfig.postDelayed(refreshConfigRunnable, refreshconfiginterval);
        }
        if (refreshdata!=null){
            refreshdata.postDelayed(refreshDataRunnable, refreshdatainterval);
        }
        if (refreshmsg!=null){
            refreshmsg.postDelayed(refreshMsgRunnable, refreshmsginterval);
        }
        if(backgroundPlayer != null){
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            playBackgroundMusic = settings.getBoolean("playBackgroundMusic",true);
            backgroundVolume = settings.getInt("backgroundVolume",50);
            backgroundVolume = settings.getInt("backgroundVolume",50);
            backgroundPlayer.setVolume(backgroundVolume / 100.0f, backgroundVolume / 100.0f);
            backgroundPlayer.start();
        }
    }

    /**
     * Sends the attack chosen in the weapon dialog; postAttack shows the outcome.
     */
    public void attack(){
        new ParseAttack(this).execute();
    }

    /**
     * Starts the burglary request; postBurglary shows the outcome.
     */
    public void runburglary(){
        new ParseBurglary(this).execute();
    }

    /**
     * Shows a burglary result. Null counts as "0", which gives the crowbar-broke message and
     * reloads the inventory; any other text is the credits gained, and user data is reloaded. The
     * credits label shows the field as it stands at this moment.
     */
    void postBurglary(String BurglarResults){
        String gainedcredits;

        if (BurglarResults != null) {
            gainedcredits = BurglarResults;
        } else {
            gainedcredits = "0";
        }

        if (gainedcredits.equals("0")) {
            showmsg(getString(R.string.burglar_unsuccessful), getString(R.string.burglar_crowbarbroke), getString(R.string.result_btnOK));
            getInventory();
        } else {
            showmsg(getString(R.string.result_title), getString(R.string.result_msg_1) + " " + gainedcredits + " " + getString(R.string.result_msg_3), getString(R.string.result_btnOK));
            getUserdata();
        }
        TextView Credits = (TextView) findViewById(R.id.infoCredits);
        Credits.setText(credits + " $");
    }


    /**
     * Shows the attack outcome, reloads user data (asynchronously) and inventory (blocking), and
     * redraws level, bars and credits. With several result rows, the xp and credits of the last
     * one are shown; null shows 0 and 0.
     */
    void postAttack(JSONArray ArrayFightResults) {
        //parse resultarray
        String gainedxp = "0";
        String gainedcredits = "0";

        if (ArrayFightResults != null) {
            try {
                for (int i = 0; i < ArrayFightResults.length(); i++) {
                    JSONObject jAttack = ArrayFightResults.getJSONObject(i);
                    gainedxp = jAttack.getString("xp");
                    gainedcredits = jAttack.getString("credits");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            gainedxp = "0";
            gainedcredits = "0";
        }

        showmsg(getString(R.string.result_title), getString(R.string.result_msg_1) + " " + gainedxp + " " + getString(R.string.result_msg_2) + " " + gainedcredits + " " + getString(R.string.result_msg_3), getString(R.string.result_btnOK));

        getUserdata();
        getInventory();

        TextView PlayerLevel = (TextView) findViewById(R.id.infoPlayerLevel);
        PlayerLevel.setText(getString(R.string.caption_level) + " " + level);

        Integer maxhealth = 0;
        Integer myHealth = 0;

        maxhealth = Integer.parseInt(myLevelMaxHealth);
        myHealth = Integer.parseInt(player_health);
        setHealth(maxhealth, myHealth);

        Integer maxexperience = 0;
        Integer myExperience = 0;

        maxexperience = Integer.parseInt(myLevelMaxExperience);
        myExperience = Integer.parseInt(experience);
        setExperience(maxexperience, myExperience);

        TextView Credits = (TextView) findViewById(R.id.infoCredits);
        Credits.setText(credits + " $");

        maxhealth = Integer.parseInt(myLevelMaxHealth);
        myHealth = Integer.parseInt(player_health);
        setHealth(maxhealth, myHealth);

        maxexperience = Integer.parseInt(myLevelMaxExperience);
        myExperience = Integer.parseInt(experience);
        setExperience(maxexperience, myExperience);
    }

    /**
     * Loads the avatar from a URL on a worker thread; on any failure the image is set to null.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap avatar = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                avatar = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return avatar;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Posts userid to the unread-messages endpoint. onPostExecute reads the taskresult field,
     * which is set only from a response body, and only the exact body "0" shows the disabled icon.
     */
    private class getmessages extends AsyncTask<String, Void, String> {
        String taskresult = "";

        @Override
        protected String doInBackground(String... urls) {


            String contentstr = "";

            try {
                HttpClient client = new DefaultHttpClient();
                HttpParams httpParameters = client.getParams();

                HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/get_unreadmessages.php");
                StringBuilder builder = new StringBuilder();

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("userid", userid));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // NO_WRAP keeps Base64 from adding a line break, which would end the header value
                // early.
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                contentstr = client.execute(httppost, responseHandler);
                taskresult = contentstr;
            } catch (ConnectTimeoutException e) {
            } catch (SocketTimeoutException e2) {
            } catch (Exception e) {
                contentstr = "0 \n";
            }

            return contentstr;
        }

        protected void onPostExecute(String result) {
            unreadmsgs = taskresult;
            ImageView msgindicator = (ImageView) findViewById(R.id.message);
            Resources res = mContext.getResources();
            int messageEnabled = res.getIdentifier("ic_message_enabled", "drawable", mContext.getPackageName());
            int messageDisabled = res.getIdentifier("ic_message_disabled", "drawable", mContext.getPackageName());

            int realId = 0;
            if (!unreadmsgs.equals("0")) {
                realId = messageEnabled;
                hasmessage = true;
            } else {
                realId = messageDisabled;
                hasmessage = false;
            }

            msgindicator.setImageDrawable(mContext.getResources().getDrawable(realId));
        }
    }

    public class MyLocationListener implements android.location.LocationListener {

        /**
         * Each fix updates position, accuracy, speed, altitude and bearing, and shows speed and
         * altitude with two decimals (10 m/s times 3.6 reads "36.00"). It redraws through
         * updateview, then starts a position upload when none is running and a network is present;
         * when offline, the warning banner is shown.
         */
        @Override
        public void onLocationChanged(final Location loc) {
            longitude = loc.getLongitude();
            latitude = loc.getLatitude();

            accuracy = loc.getAccuracy();
            speed = loc.getSpeed();
            altitude = loc.getAltitude();
            bearing = loc.getBearing();

            final TextView speedview = (TextView) findViewById(R.id.speedView);
            TextView altview = (TextView) findViewById(R.id.AltView);

            Float conversion = 3.6f;
            // 1 m/s is 3600 m per hour, hence the factor 3.6 for km/h.
            kmspeed = speed * conversion;
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);

            String speetext = formatter.format(kmspeed);
            String alttext = formatter.format(altitude);

            speedview.setText(speetext + " " + getString(R.string.speedlabel));
            altview.setText(getString(R.string.altlabel) + " " + alttext + " m");

            updateview();


            // The area check runs only when the config value SERVER_CHECKS_ACTIONAREA is "1"; its
            // result sets the shield image.
            if (SERVER_CHECKS_ACTIONAREA.equals("1")) {
                Boolean playerinkalithical = calculateifinarea(latitude, longitude);
            }
            // Keeps uploads from overlapping when fixes arrive faster than the server answers.
            if (!dbupdaterunning) {
                dbupdaterunning = true;

                final TextView view = (TextView) findViewById(R.id.conninterrupt);

                if (onlinestate()) {
                    conn_timedout = false;
                    updatePositionInDB dbpush = new updatePositionInDB();
                    String[] cmd_param = {""};
                    dbpush.execute(cmd_param);
                } else {
                    // No task will clear the guard here, so it is released at once; timedout makes
                    // the next successful upload toast the reconnect.
                    timedout = true;
                    conn_timedout = true;
                    dbupdaterunning = false;
                }
                contimedout(conn_timedout);
            }
        }

        /**
         * Covers the screen with a GPS-disabled notice until the provider is enabled again.
         */
        @Override
        public void onProviderDisabled(String provider) {
            final TextView disabler = (TextView) findViewById(R.id.disable);
            disabler.setText(getString(R.string.base_gps_disabled));
            disabler.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProviderEnabled(String provider) {
            ((TextView) findViewById(R.id.disable)).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    private class getonline extends AsyncTask<String, Void, Boolean> {

        /**
         * Requests urls[0] with Basic authentication and a 5000 ms connect timeout, recomputing
         * the credential fields first. Only HTTP 200 counts as online; a malformed URL or any I/O
         * failure, including timeouts, gives false.
         */
        @Override
        protected Boolean doInBackground(String... urls) {

            Boolean online = true;
            URL url = null;

            try {
                security_token = getString(R.string.auth_token);
                security_key = getString(R.string.auth_pass);

                security = security_token + ":" + security_key;

                url = new URL(urls[0]);

                HttpURLConnection urlc;
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(5000);
                urlc.setRequestProperty("Authorization", "Basic " + (Base64.encodeToString(security.getBytes(), Base64.NO_WRAP)));
                urlc.connect();

                if (urlc.getResponseCode() == 200) {
                    online = true;
                } else {
                    online = false;
                }
            } catch (MalformedURLException e1) {
                online = false;
            } catch (IOException e) {
                online = false;
            }
            return online;
        }

        protected void onPostExecute(String result) {
        }
    }

    /**
     * Sends the drop of dropitem for the stored userid. It returns null without a request when no
     * item is selected, the body on HTTP 200, and "NOK" otherwise. dropitem is reset afterwards,
     * so a repeat needs a new selection.
     */
    private class dropitem extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            String resultsucc = null;

            if (dropitem.equals("")) {
                resultsucc = null;
            } else {
                resultsucc = "NOK";

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String userid = settings.getString("userid", "none");
                password = settings.getString("password", "none");

                String security_token = getString(R.string.auth_token);
                String security_key = getString(R.string.auth_pass);
                String security = security_token + ":" + security_key;

                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername)+"/Assassin/API/drop_item.php");

                    StringBuilder builder = new StringBuilder();
                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
							nameValuePairs.add(new BasicNameValuePair("userid", userid));
                        nameValuePairs.add(new BasicNameValuePair("item", dropitem));
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    } catch (Exception e) {
							resultsucc = "NOK" + e;
                    }

                    HttpResponse response = client.execute(httppost);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    // Non-200 answers leave "NOK" and skip reading the body.
                    if(statusCode == 200){
                        HttpEntity entity = response.getEntity();
                        InputStream content = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line;
                        while((line = reader.readLine()) != null){
                            builder.append(line);
                        }
                        resultsucc = builder.toString();
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                dropitem = "";
            }
            return resultsucc;
        }

        protected void onPostExecute(String result) {
            dropsuccessful=true;
            reportdrop(dropsuccessful);
        }
    }


    /**
     * Checks the stored credentials by posting the player name and the MD5 hex of the stored
     * password with Basic authentication. It returns the body on HTTP 200 and "NOK" otherwise; I/O
     * failures also leave "NOK".
     */
    private class checklogin extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... target) {
            String contentstr = "NOK";

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            String playername = settings.getString("playername", "none");
            String password = settings.getString("password", "none");
            String security_token = settings.getString("security_token", "");
            String security_key = settings.getString("security_key", "none");

            String security = security_token + ":" + security_key;

            HttpClient client = new DefaultHttpClient();
            HttpParams httpParameters = client.getParams();
            HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername)+"/Assassin/API/check_login.php");

            StringBuilder builder = new StringBuilder();

            try {
                //Add Parameters
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("playername", playername));
                // Only the hex digest of the stored password is sent, not the password itself.
                nameValuePairs.add(new BasicNameValuePair("password", md5(password)));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
            } catch (Exception e) {
                contentstr = "NOK" + e;
            }

            try {
                HttpResponse response = client.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    contentstr = builder.toString();
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return contentstr;
        }

        protected void onPostExecute(String result) {

        }

    }

    /**
     * Stores a new safehouse from the staged fields. BasicResponseHandler throws for statuses of
     * 300 and above, and any exception leaves "0 \n".
     */
    private class pushSafehouseToDB extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... target) {

            String contentstr = "0 \n";


            try {
                HttpClient client = new DefaultHttpClient();
                HttpParams httpParameters = client.getParams();

                HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/set_safehouse.php");

                StringBuilder builder = new StringBuilder();

                String latstr = "0";
                String lonstr = "0";

                latstr = Double.toString(lattostore.doubleValue());
                lonstr = Double.toString(lontostore.doubleValue());

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("userid", userid));
                nameValuePairs.add(new BasicNameValuePair("lat", latstr));
                nameValuePairs.add(new BasicNameValuePair("lon", lonstr));
		nameValuePairs.add(new BasicNameValuePair("name", nametostore));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Authorization", "Basic " + (Base64.encodeToString(security.getBytes(), Base64.NO_WRAP)));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                contentstr = client.execute(httppost, responseHandler);
            } catch (Exception e) {
            }
            return contentstr;

        }


        protected void onPostExecute(String result) {
        }
    }

    /**
     * Stores the team's safehouse under MYTEAM from the staged fields; failures leave "0 \n".
     */
    private class pushTeamSafehouseToDB extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... target) {

            String contentstr = "0 \n";


            try {
                HttpClient client = new DefaultHttpClient();
                HttpParams httpParameters = client.getParams();

                HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/set_team_safehouse.php");

                StringBuilder builder = new StringBuilder();

                String latstr = "0";
                String lonstr = "0";

                latstr = Double.toString(lattostore.doubleValue());
                lonstr = Double.toString(lontostore.doubleValue());

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("teamid", MYTEAM));
                nameValuePairs.add(new BasicNameValuePair("lat", latstr));
                nameValuePairs.add(new BasicNameValuePair("lon", lonstr));
                nameValuePairs.add(new BasicNameValuePair("name", nametostore));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Authorization", "Basic " + (Base64.encodeToString(security.getBytes(), Base64.NO_WRAP)));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                contentstr = client.execute(httppost, responseHandler);
            } catch (Exception e) {
            }
            return contentstr;

        }


        protected void onPostExecute(String result) {
        }
    }

    /**
     * Uploads the player's position with connect and socket timeouts, sending visibility "0" while
     * incognito. A timeout sets conn_timedout, and onPostExecute then releases dbupdaterunning and
     * shows or hides the warning based on it.
     */
    private class updatePositionInDB extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... target) {

            String contentstr = "";


            try {

                HttpClient client = new DefaultHttpClient();
                HttpParams httpParameters = client.getParams();

                //Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = connectionTimeOutSec * 1000;
                // Connect timeout of 5 s by default; the socket timeout that follows limits
                // waiting between incoming data to 3 s.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                //Set the default socket timeout (SO_TIMEOUT)
                int timeoutSocket = socketTimeoutSec * 1000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername) + "/Assassin/API/set_currentposition.php");
                StringBuilder builder = new StringBuilder();

                String latstr = "0";
                String lonstr = "0";
                String visibility = "1";

                latstr = Double.toString(latitude.doubleValue());
                lonstr = Double.toString(longitude.doubleValue());

                if(incognito){
                    visibility = "0";
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("hitman", userid));
                nameValuePairs.add(new BasicNameValuePair("lat", latstr));
                nameValuePairs.add(new BasicNameValuePair("lon", lonstr));
                nameValuePairs.add(new BasicNameValuePair("visible", visibility));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Authorization", "Basic " + (Base64.encodeToString(security.getBytes(), Base64.NO_WRAP)));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                contentstr = client.execute(httppost, responseHandler);
                if (timedout) {
                    Toast.makeText(getApplicationContext(), "Connection restored!", Toast.LENGTH_SHORT).show();
                }
                timedout = false;
                conn_timedout = false;
                final TextView view = (TextView) findViewById(R.id.conninterrupt);

            } catch (ConnectTimeoutException e) {
                conn_timedout = true;
                dbupdaterunning = false;
            } catch (SocketTimeoutException e2) {
                timedout = true;
                conn_timedout = true;
                dbupdaterunning = false;
            } catch (Exception e) {
                contentstr = "0 \n";
            }
            return contentstr;

        }


        protected void onPostExecute(String result) {
            // Runs on the main thread after the request, so the banner update is done here.
            dbupdaterunning = false;
            contimedout(conn_timedout);
        }
    }

    /**
     * Asks how many attacks agressor made on victim in the last hour. Both ids come from
     * preferences written by attackDialog before this task starts. It returns the body on HTTP 200
     * and "NOK" otherwise, which attackDialog treats as over the limit.
     */
    private class GetAttacksLastHour extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... target) {
            String contentstr = "NOK";

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            String attacker = settings.getString("agressor", "0");
            String victim = settings.getString("victim", "0");
            String security_token = settings.getString("security_token", "");
            String security_key = settings.getString("security_key", "none");

            String security = security_token + ":" + security_key;

            HttpClient client = new DefaultHttpClient();
            HttpParams httpParameters = client.getParams();
            HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername)+"/Assassin/API/get_attackslasthour.php");

            StringBuilder builder = new StringBuilder();

            try {
                //Add Parameters
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("attacker", attacker));
                nameValuePairs.add(new BasicNameValuePair("victim", victim));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
            } catch (Exception e) {
                contentstr = "NOK" + e;
            }

            try {
                HttpResponse response = client.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    contentstr = builder.toString();
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return contentstr;
        }

        protected void onPostExecute(String result) {

        }

    }

    /**
     * Asks for the burglary count of the stored userid; burglar() treats the body as a count and
     * any non-number as 1.
     */
    private class GetBurglars extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... target) {
            String contentstr = "NOK";

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            String attacker = settings.getString("userid", "0");
            String victim = settings.getString("victim", "0");
            String security_token = settings.getString("security_token", "");
            String security_key = settings.getString("security_key", "none");

            String security = security_token + ":" + security_key;

            HttpClient client = new DefaultHttpClient();
            HttpParams httpParameters = client.getParams();
            HttpPost httppost = new HttpPost("https://" + getResources().getString(R.string.servername)+"/Assassin/API/get_burglarcount.php");

            StringBuilder builder = new StringBuilder();

            try {
                //Add Parameters
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("attacker", attacker));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(security.getBytes(), Base64.NO_WRAP));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
            } catch (Exception e) {
                contentstr = "NOK" + e;
            }

            try {
                HttpResponse response = client.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    contentstr = builder.toString();
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return contentstr;
        }

        protected void onPostExecute(String result) {

        }

    }
}
