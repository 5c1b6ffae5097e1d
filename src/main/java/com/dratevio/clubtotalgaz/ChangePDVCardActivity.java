/*
 * Lists the points of sale closest to the driver card passed in the launching intent, and replaces
 * a point's card through two barcode scans. init requests the list from UserService, and answers
 * come back as Otto bus events (registered in onResume, unregistered in onPause) that fill the
 * list view. Tapping an item starts a tag scan. onActivityResult checks it against the tapped
 * item's tag, then a dialog starts a card scan, and an accepted card leads to findByTag and then
 * to updateCardId online or a stored CardChangeRequest offline. A refresh polls location on a
 * timer until a fix is accurate or a minute has passed, and onPause/onResume together end the
 * session after five minutes away.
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
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import com.dratevio.clubtotalgaz.Model.CardChangeRequest;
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

@EActivity(R.layout.activity_change_pdvcard)
public class ChangePDVCardActivity extends AppCompatActivity {

    private Context appContext = this;
    @ViewById
    ListView PDVlistView;
    @ViewById
    Button backToMenuBtn;

    @Bean(UserRepository.class)
    IUserRepository userRepository;

    @Bean
    UserService userService;

    private String driverCardId;

    /**
     * Tag accepted in the first scan stage; the second stage reads it again once the card has been
     * scanned.
     */
    private String scannedTag = "";
    private String clickedItemTagValue = "";
    /**
     * These flags tell onActivityResult which stage a scan result belongs to; each is set just
     * before its scan is launched.
     */
    private boolean isTagScanning = false;
    private boolean isCardScanning = false;

    private static final int SCAN_TAG = 2;
    private static final int SCAN_CARD = 1;

    private final GPSTracker gps = new GPSTracker(appContext);
    private String newCardId = "";

    /**
     * Request codes are passed to UserService calls and read back from the events, so a handler
     * can tell which call an event answers.
     */
    public static final int FIND_BY_TAG = 6000;
    public static final int UPDATE_CARD_CODE = 5001;

    private FallbackLocationTracker locationProvider;
    private Handler handler;
    MyTimerTask myTimerTask;
    Timer timer;
    /**
     * Time of the last refresh click; the timer task relaxes its accuracy requirement once a
     * minute has passed since this moment.
     */
    private DateTime clickDatetime;

    private ChangePDVCardActivity currentActivity;
    ProgressDialog pDialog;

    @AfterViews
    void init() {
        this.currentActivity = this;
        this.clickDatetime = new DateTime();
        this.handler = new Handler();
        driverCardId = this.getIntent().getStringExtra("driverCardId");

        // The tracker is stopped in onDestroy or once a refresh has used its fix.
        this.locationProvider = new FallbackLocationTracker(this.appContext);

        this.locationProvider.start();

        // With no fix yet, the first request goes out with latitude and longitude both 0.
        double lat = 0;
        double lng = 0;

        if (this.locationProvider.hasPossiblyStaleLocation()) {
            lat = this.locationProvider.getPossiblyStaleLocation().getLatitude();
            lng = this.locationProvider.getPossiblyStaleLocation().getLongitude();
        }

        // This blocking dialog stays up until onUserListingEvent or onErrorEvent dismisses it.
        pDialog = ProgressDialog.show(appContext,
                getString(R.string.please_wait),
                getString(R.string.loading_data),
                true);

        userService.getClosestPdv(driverCardId, lat, lng, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh_back_out, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_back:
                backToMenu();
                break;
            case R.id.action_refresh:
                refreshListBtn();
                break;
            default:

                break;
        }
        // The back and refresh items are handled above, and the superclass result is still
        // returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.backToMenuBtn)
    void backToMenu() {
        this.finish();
    }

    @Click(R.id.refreshBtn)
    void refreshListBtn() {
        // Resetting the click time restarts the one-minute window that the timer task measures.
        this.clickDatetime = new DateTime();
        this.startTimer();
    }

    @ItemClick(R.id.PDVlistView)
    void pdvItemClicked(User clickedItem) {

        // The tapped item's tag is kept so the scanned tag can be compared with it when the scan
        // result arrives.
        this.clickedItemTagValue = clickedItem.getTagID();
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(getString(R.string.scan_ur_tag));
        this.isTagScanning = true;

        integrator.initiateScan();
    }

    private int getDepositIdfromPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);

        // Returns -1 when no deposit id has been stored.
        return prefs.getInt("Account_Deposit_Id", -1);
    }

    /**
     * Shows the accepted tag and waits for confirmation; OK closes the dialog and launches the
     * card scan with isCardScanning set, so the next result is read as a card.
     */
    private void setupDialog(String tag, String scannedTag) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.modify_pdv_dialog);
        dialog.setTitle(getString(R.string.modification_carte));

        TextView scannedTagValue = (TextView) dialog.findViewById(R.id.scannedTagValue);
        scannedTagValue.setText(scannedTag);

        Button dialogOK = (Button) dialog.findViewById(R.id.modifierPdvCard);
        Button dialogCancel = (Button) dialog.findViewById(R.id.cancelBtn);
        dialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Inside the listener, this is the listener itself, so the activity is taken from
                // currentActivity.
                IntentIntegrator integrator = new IntentIntegrator(currentActivity);
                integrator.setPrompt(getString(R.string.scan_ur_card));

                isCardScanning = true;

                integrator.initiateScan();
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            // SCAN_RESULT carries the text decoded by the barcode scanner.
            String contents = intent.getStringExtra("SCAN_RESULT");
            if (this.isTagScanning) {

                // Both flags are cleared first, so a later result is never credited to this stage
                // again.
                this.isTagScanning = false;
                this.isCardScanning = false;

                if (Validator.matchTag(contents)) {// validate tag format
                    this.scannedTag = contents;
                    Log.w("Clicked Item TAG", this.clickedItemTagValue);
                    // Only an exact string match is accepted: if the tapped item's tag is T1 and
                    // the scan reads T1, the confirmation dialog opens; any other value shows the
                    // mismatch alert.
                    if (this.clickedItemTagValue.equals(this.scannedTag)) { // Matched
                        setupDialog(this.clickedItemTagValue, this.scannedTag);
                    } else { // Did not match
                        showAlert(getString(R.string.scanned_value_doesnt_match_origin));
                    }
                } else {
                    showAlert(getString(R.string.unmatch_standart_format));
                }
            } else if (this.isCardScanning) {
                this.isTagScanning = false;
                this.isCardScanning = false;

                if (Validator.matchCard(contents)) {// validate card format

                    // scannedTag still holds the tag accepted in the previous stage.
                    updateUserNow(this.scannedTag, contents);

                } else {
                    showAlert(getString(R.string.unmatch_standart_format));
                }

            }
        }
    }

    private void updateUserNow(String tagId, String cardId) {
        // findByTag answers later through onUserFoundEvent, which reads the new card id from this
        // field.
        this.newCardId = cardId;
        userService.findByTag(tagId, FIND_BY_TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering stops bus events from reaching a paused screen; the pause time saved below
        // drives the session check in onResume.
        BusProvider.getInstance().unregister(this);
        long tStart = System.currentTimeMillis();
        SharedPreferences prfs = this.getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prfs.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location updates and the timer's checks would otherwise outlive the screen.
        locationProvider.stop();
        // Removing queued callbacks drops any timer runnable already posted to the handler.
        stopTimer();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // check our timer
        SharedPreferences prfs = this.getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
        // A value of 0 means no pause has been recorded, for example after the session preferences
        // were cleared.
        long tStart = prfs.getLong("tStart", 0);
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            // For example, paused at 1,000,000 ms and resumed at 1,301,000 ms gives 301 seconds,
            // which is over 300, so the session ends.
            double elapsedSeconds = tDelta / 1000.0;
            if (elapsedSeconds > 300) { // elapsedSeconds > 5 Minutes
                // remove session and redirect to login
                SharedPreferences prf1 = this.getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
                SharedPreferences prf2 = this.getSharedPreferences("CONNECTED_DRIVER", Context.MODE_PRIVATE);
                SharedPreferences prf3 = this.getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();

                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                // These flags clear the task so the user cannot navigate back into this screen.
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(appContext);
        builder1.setMessage(message);
        builder1.setCancelable(true);

        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        AlertDialog alert11 = builder1.create();

        alert11.show();
    }

    @Subscribe
    public void onSuccessEvent(SuccessEvent event) {
        // Only the card update's success shows a message; successes for other request codes are
        // ignored.
        if (event.getRequestCode() == UPDATE_CARD_CODE) {
            Toast.makeText(appContext, R.string.pdv_updated, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onUserListingEvent(UsersListingEvent event) {

        // Closes the loading dialog opened by init or refresh before the new list is shown.
        if (pDialog != null) {
            pDialog.dismiss();
        }

        List<User> closestPdv = event.getUsers();
        // Each listing builds a new adapter, so the list is replaced rather than appended to.
        PdvItemAdapter pdvAdapter = new PdvItemAdapter(
                appContext,
                R.layout.pdv_list_item2,
                closestPdv,
                false);
        PDVlistView.setAdapter(pdvAdapter);
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {
        int rCode = event.getRequestCode();
        User userToUpdate = event.getUser();

        if (pDialog != null) {
            pDialog.dismiss();
        }

        // Only the lookup started by updateUserNow continues here; found-user events with other
        // codes only close the dialog.
        if (rCode == FIND_BY_TAG) {
            // send request here to update Card Id
            if (this.hasActiveConnection()) {
                // The found user's current card id is sent as the card to replace, with the new
                // card id scanned in the second stage.
                userService.updateCardId(userToUpdate.getCardID(), newCardId, UPDATE_CARD_CODE);
            } else {
                // With no connection the old and new card ids are recorded through save(), and the
                // user is told with an alert.
                CardChangeRequest cardChangeRequest = new CardChangeRequest(userToUpdate.getCardID(), newCardId);
                cardChangeRequest.save();
                String message = getResources().getString(R.string.tag_change_request);

                showAlert(message);
            }

        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error) {

        if (pDialog != null) {
            pDialog.dismiss();
        }
        this.showAlert(error.getMessage());
    }

    private boolean hasActiveConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, which counts as
        // offline.
        return (ni == null) ? false : ni.isConnected();
    }

    /**
     * Runs on the Timer's thread and posts its work to handler, which was created in init, so
     * location reads and UI calls happen on that thread. Each tick first stops the timer, and only
     * the low-accuracy branch starts it again.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    stopTimer();
                    // With no location available, the timer stays stopped and the system location
                    // settings screen is opened.
                    if (locationProvider.hasPossiblyStaleLocation()) {
                        if (locationProvider.getPossiblyStaleLocation() != null) {
                            float accuracy = locationProvider.getPossiblyStaleLocation().getAccuracy();
                            double latitude = locationProvider.getPossiblyStaleLocation().getLatitude();
                            double longitude = locationProvider.getPossiblyStaleLocation().getLongitude();

                            DateTime current = new DateTime();
                            // Joda's comparator returns 1 when current is later than the click
                            // time plus one minute; after that point any available fix is used
                            // whatever its accuracy.
                            if (DateTimeComparator.getInstance().compare(current, clickDatetime.plusMinutes(1)) == 1) {
                                // more than a minute since the refresh click
                                if (locationProvider.hasPossiblyStaleLocation()) {
                                    refresh(latitude, longitude);
                                    locationProvider.stop();
                                } else {
                                    // get Settings intent ...
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            } else {
                                if (locationProvider.hasPossiblyStaleLocation()) {
                                    // Location accuracy is a radius in meters, and 0 means none is
                                    // known. A fix of 30 m refreshes the list, while 80 m
                                    // schedules a new check one second later.
                                    if (accuracy < 65 && accuracy > 0) {
                                        refresh(latitude, longitude);
                                        locationProvider.stop();
                                    } else {
                                        startTimer();
                                    }
                                } else {
                                    // get Settings intent ...
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        }
                    } else {
                        stopTimer();
                        // get Settings intent ...
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void startTimer() {
        // Cancelling any previous timer keeps at most one polling task alive; the first tick runs
        // after one second, then every five seconds until stopped.
        if (timer != null) timer.cancel();
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        timer.schedule(myTimerTask, 1000, 5000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            // Clearing the reference makes later stopTimer calls do nothing and lets startTimer
            // create a fresh Timer.
            timer = null;
        }
    }

    /**
     * Shows the loading dialog again and requests the closest points for the given fix; the answer
     * arrives through onUserListingEvent.
     */
    void refresh(double lat, double lng) {
        pDialog = ProgressDialog.show(appContext,
                getString(R.string.please_wait),
                getString(R.string.loading_data),
                true);

        userService.getClosestPdv(driverCardId, lat, lng, 0);
    }
}
