/*
 * Shows the points of sale near the device and lets the operator re-assign a tag by scanning the
 * card of a tapped list item, then scanning a new tag. The list is loaded in init and reloaded
 * through the refresh timer, which waits for a usable location before calling refresh. Scanner
 * results arrive in onActivityResult, which routes them by the isCardScanning and isTagScanning
 * flags. Service replies are handled by the @Subscribe methods, which only receive bus events
 * between onResume and onPause. The card lookup's reply sends the tag update, or stores it when
 * offline, using newTag kept from the scan.
 */
package com.dratevio.clubtotalgaz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.SuccessEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Event.UsersListingEvent;
import com.dratevio.clubtotalgaz.Model.TagChangeRequest;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Utils.FallbackLocationTracker;
import com.dratevio.clubtotalgaz.Utils.GPSTracker;
import com.dratevio.clubtotalgaz.Validator.Validator;
import com.dratevio.clubtotalgaz.View.PdvItemAdapter;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

@EActivity(R.layout.activity_change_tag)
public class ChangeTagActivity extends AppCompatActivity {

    @ViewById
    ListView PDVlistView;
    @ViewById
    Button backToMenuBtn,refreshListBtn;
    /**
     * Used as the context for dialogs, toasts, the location tracker and the list adapter.
     */
    private Context appContext = this;
    private String scannedCard = "";
    private String oldTag = "";
    /**
     * Card ID of the list item last tapped; the scanned card must equal it, and it is the key for
     * the user lookup.
     */
    private String clickedItemCardId = "";
    /**
     * Holds the scanned tag between updateUserNow and onUserFoundEvent, so a second update started
     * before the lookup answers overwrites it.
     */
    private String newTag = "";
    /**
     * Taken from the "rootCardID" extra and passed to every getClosestPdv call.
     */
    private String rootLoginID = "";
    /**
     * Tells onActivityResult which scan is pending; both flags are cleared on any successful
     * result, and a result arriving with neither set is ignored.
     */
    private boolean isTagScanning = false;
    private boolean isCardScanning = false;
    private Handler handler;
    private ChangeTagActivity currentActivity;
    private final GPSTracker gps = new GPSTracker(appContext);
    /**
     * Start of the one-minute window after which MyTimerTask accepts a location regardless of its
     * accuracy.
     */
    private DateTime clickDatetime;
    private FallbackLocationTracker mLocationTracker;
    Timer timer;
    MyTimerTask myTimerTask;
    /**
     * Loading dialog shown by init and refresh and dismissed by whichever bus event arrives first.
     */
    ProgressDialog pDialog;

    @Bean
    UserService userService;
    @Bean(UserRepository.class)
    IUserRepository userRepository;

    private void turnOnWifi() {
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiMgr.setWifiEnabled(true);

    }
    public static final int SCAN_CARD = 0;
    public static final int SCAN_TAG = 1;
    /**
     * Request codes passed to the service calls so the event handlers can tell which request a
     * reply belongs to.
     */
    public static final int FIND_USER_CODE = 5001;
    public static final int UPDATE_TAG_CODE = 5000;
    public static final String DRIVER_ACTIVITY = "DRIVER";
    public static final String COMMERCIAL_ACTIVITY = "COMMERCIAL";

    /**
     * Loads the list once at start with whatever location the tracker already has; with no
     * location yet, the request goes out as getClosestPdv(rootLoginID, 0.0, 0.0, 0).
     */
    @AfterViews
    void init(){
        clickDatetime = new DateTime();
        handler = new Handler();
        currentActivity = this;
        turnOnWifi();
        rootLoginID = getIntent().getStringExtra("rootCardID");
        // start gps tracking here :
        mLocationTracker = new FallbackLocationTracker(appContext);
        mLocationTracker.start();
        double lat = 0f, lng = 0f;
        if (mLocationTracker.hasPossiblyStaleLocation()) {
            lat = mLocationTracker.getPossiblyStaleLocation().getLatitude();
            lng = mLocationTracker.getPossiblyStaleLocation().getLongitude();

        }
        // The dialog stays up until a success, listing, user-found or error event dismisses it.
        pDialog = ProgressDialog.show(appContext,getString(R.string.please_wait),getString(R.string.loading_data), true);
        userService.getClosestPdv(rootLoginID,lat,lng, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh_back_out, menu);
        return true;
    }


    /**
     * Both handled items still fall through to the superclass call, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id){
            case R.id.action_back:
                backToMenu();
                break;
            case R.id.action_refresh:
                refreshListBtn();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses the tag dialog layout relabelled for a card: it shows the scanned card, and its
     * confirm button starts the tag scan only when that card equals the tapped item's card.
     */
    private void setupDialog(String itemCard, final String scannedCard) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.modify_pdv_dialog);
        dialog.setTitle(R.string.change_tag);
        TextView scannedTagValue = (TextView) dialog.findViewById(R.id.scannedTagValue);
        TextView tagScannedLabel = (TextView) dialog.findViewById(R.id.tagScannedTV);
        Button modifierPdvCardButton = (Button) dialog.findViewById(R.id.modifierPdvCard);
        tagScannedLabel.setText(R.string.card_scanned_number);
        modifierPdvCardButton.setText(R.string.scanner_tag);
        scannedTagValue.setText(scannedCard);
        // This is the same view as modifierPdvCardButton, looked up a second time.
        Button dialogOK = (Button) dialog.findViewById(R.id.modifierPdvCard);
        Button dialogCancel = (Button) dialog.findViewById(R.id.cancelBtn);
        dialogOK.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain string equality, so any difference in case or spacing counts as a
                // mismatch.
                if (scannedCard.equals(itemCard)) {
                    dialog.dismiss();
                    // Set before the scanner opens, so that its result is treated as a tag in
                    // onActivityResult.
                    isTagScanning = true;
                    IntentIntegrator integrator = new IntentIntegrator(currentActivity);
                    integrator.setPrompt(getString(R.string.scan_ur_tag));
                    integrator.initiateScan();
                } else {
                    showAlert(getString(R.string.scanned_value_doesnt_match_origin));
                }
            }
        });
        dialogCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Click(R.id.backToMenuBtn)
    void backToMenu(){
        finish();
    }

    @Click(R.id.refreshListBtn)
    void refreshListBtn(){
        clickDatetime = new DateTime();
        // No request is made right away. The timer waits for a usable location, and resetting
        // clickDatetime restarts the one-minute window.
        startTimer();
    }
    /**
     * Remembers the tapped item's card and opens the scanner with the card flag set; the tag can
     * only be changed after this card scan matches.
     */
    @ItemClick(R.id.PDVlistView)
    void pdvItemClicked(User clickedItem){
        // scan the card before the tag can be changed
        clickedItemCardId = clickedItem.getCardID();
        isCardScanning = true;
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(getString(R.string.scan_ur_card));
        integrator.initiateScan();

    }

    /**
     * The request code is not checked; routing relies only on the two flags, and cancelled or
     * failed scans are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            // Key under which the ZXing scanner app returns the decoded text.
            String contents = intent.getStringExtra("SCAN_RESULT");
            if (isCardScanning) {
                isTagScanning = false;
                isCardScanning = false;
                //verify regex to accept card
                if (Validator.matchCard(contents)) {
                    scannedCard = contents;
                    setupDialog(clickedItemCardId, scannedCard);
                } else {
                    showAlert(getString(R.string.unmatch_standart_format));
                }
            } else if (isTagScanning){
                isTagScanning = false;
                isCardScanning = false;
                //verify regex to accept tag
                if (Validator.matchTag(contents)) {
                    // Only a tag that passes the format check starts the lookup and update.
                    updateUserNow(clickedItemCardId, contents);
                }
                else {
                    showAlert(getString(R.string.unmatch_standart_format));
                }
            }

        }
    }
    /**
     * Stores the tag first, because the lookup reply handled in onUserFoundEvent reads newTag.
     */
    private void updateUserNow(String cardId, String newTagId) {
        newTag = newTagId;
        userService.findByCard(cardId, FIND_USER_CODE);
    }

    /**
     * Stops event delivery while hidden and records the pause time that onResume measures the
     * session gap from.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        //SESSION START = last time app changed state to onPause
        long tStart = System.currentTimeMillis();
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();

    }

    /**
     * Removing every pending handler message keeps a timer runnable that was already posted from
     * running after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location updates and the timer's checks would otherwise outlive the screen.
        mLocationTracker.stop();
        stopTimer();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Example: paused at time t and resumed 301 s later gives elapsedSeconds 301, which is over
     * 300, so the three preference files are cleared and the login screen opens as a new task.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        long tStart = preferences.getLong("tStart", 0);
        // A missing or cleared start time reads as 0 and skips the expiry check; clearing
        // SESSION_DETAILS on expiry resets it this way.
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            //300 sec = 5 min
            if (elapsedSeconds > 300) {
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", Context.MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * Builds a cancelable one-button dialog; pressing Ok only closes it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(appContext);
        builder1.setMessage(message);
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Get the AlertDialog from create()
        AlertDialog alert11 = builder1.create();
        alert11.show();

    }

    /**
     * Every success closes the loading dialog, but only the tag update's code shows the
     * confirmation.
     */
    @Subscribe
    public void onSuccessEvent(SuccessEvent event) {
        int rCode = event.getRequestCode();
        if (pDialog != null)
            pDialog.dismiss();
        if (rCode == UPDATE_TAG_CODE)
            showAlert(getString(R.string.tag_updated));
    }

    /**
     * Replaces the adapter with a new one on each listing, so earlier rows are discarded.
     */
    @Subscribe
    public void onUserListingEvent(UsersListingEvent event) {
        if (pDialog != null)
            pDialog.dismiss();
        List<User> closestPdv = event.getUsers();
        PdvItemAdapter pdvAdapter = new PdvItemAdapter(appContext,R.layout.pdv_list_item2,closestPdv,true);
        PDVlistView.setAdapter(pdvAdapter);
    }

    /**
     * The found user's current tag ID identifies the record to change; the new value comes from
     * newTag.
     */
    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {
        int rCode = event.getRequestCode();
        User userToUpdate = event.getUser();
        if (pDialog != null)
            pDialog.dismiss();
        if (rCode == FIND_USER_CODE) {
            // Offline, the old and new tag pair is saved as a TagChangeRequest instead of being
            // sent, and the user is told so.
            if(hasActiveConnection()) {
                userService.updateTag(userToUpdate.getTagID(), newTag, UPDATE_TAG_CODE);
            }
            else
            {
                // offline: keep the request to send it later
                TagChangeRequest tagChangeRequest=new TagChangeRequest(userToUpdate.getTagID(),newTag);
                tagChangeRequest.save();
                String message= getResources().getString(R.string.tag_change_request);
                showAlert(message);
            }
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        if (pDialog != null)
            pDialog.dismiss();
        showAlert(error.getMessage());
    }

    /**
     * A missing active network counts as no connection.
     */
    private boolean hasActiveConnection() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork == null ? false : activeNetwork.isConnected();
    }
    /**
     * Cancels any earlier timer so that only one runs; the task first fires after 1 s.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        myTimerTask = new MyTimerTask();

        // The 5 s period is never reached, because each run calls stopTimer first and re-arms
        // through startTimer when it needs to retry.
        timer.schedule(myTimerTask, 1000, 5000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * Shows the loading dialog and asks for the closest points of sale at the given coordinates;
     * the list is filled when the listing event arrives.
     */
    void refresh(double lat,double lng) {
        pDialog = ProgressDialog.show(appContext,getString(R.string.please_wait),getString(R.string.loading_data), true);
        userService.getClosestPdv(rootLoginID,lat,lng, 0);

    }

    /**
     * Runs on the Timer's background thread and posts its work to the handler created in init,
     * because it shows dialogs and starts activities.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    // Cancels the timer before deciding, so each decision below either ends the
                    // wait or explicitly starts a new timer.
                    stopTimer();

                    if (mLocationTracker.hasPossiblyStaleLocation()) {
                        double lat = 0f, lng = 0f;
                        if (mLocationTracker.getPossiblyStaleLocation() != null) {

                            float accuracy = mLocationTracker.getPossiblyStaleLocation().getAccuracy();
                            lat = mLocationTracker.getPossiblyStaleLocation().getLatitude();
                            lng = mLocationTracker.getPossiblyStaleLocation().getLongitude();

                            // after one minute, take whatever location is available
                            DateTime current = new DateTime();
                            // The deadline is one minute after the last refresh click. The
                            // comparator returns 1 only when the current time is strictly later
                            // than that deadline.
                            if (DateTimeComparator.getInstance().compare(current, clickDatetime.plusMinutes(1)) == 1) {

                                if (mLocationTracker.hasPossiblyStaleLocation()) {
                                    refresh(lat, lng);
                                    // Location updates stop once a request is made with the chosen
                                    // coordinates.
                                    mLocationTracker.stop();
                                } else {

                                    // With no location at all, the device's location settings
                                    // screen is opened.
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }

                            } else {
                                if (mLocationTracker.hasPossiblyStaleLocation()) {
                                    // Accepts only a fix with a reported accuracy strictly between
                                    // 0 and 65. Example: 30 refreshes the list, while 80 or 0
                                    // starts a new timer that checks again 1 s later.
                                    if (accuracy < 65 && accuracy > 0) {
                                        refresh(lat, lng);
                                        mLocationTracker.stop();

                                    } else {

                                        startTimer();

                                    }
                                } else {

                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        }
                    } else {
                        // No location at all: the timer is stopped and the location settings
                        // screen opens.
                        stopTimer();
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);

                    }
                }
            });
        }
    }
}
