/*
 * Lists the points of sale closest to the driver and lets the driver start a sale or record a
 * visit at one of them. init turns Wi-Fi on, starts a fallback location tracker and asks
 * UserService for the nearest points, using the last known position or 0,0. The reply comes back
 * on the Otto bus as a UsersListingEvent and fills the list. Tapping an entry starts a ZXing scan,
 * and the scanned code must match that entry's tag or card before a dialog offers selling or a
 * plain visit. The refresh action polls the location on a Timer, hands each tick to the main
 * thread through a Handler, and reloads the list once a fix is accurate enough or a minute has
 * passed.
 */
package com.dratevio.clubtotalgaz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Event.UsersListingEvent;
import com.dratevio.clubtotalgaz.Exception.DuplicatedCardException;
import com.dratevio.clubtotalgaz.Exception.DuplicatedTagException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.Model.OrderStep;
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

@EActivity(R.layout.activity_vente)
public class VenteActivity extends AppCompatActivity {
    /**
     * Request code passed to findByCard; onUserFoundEvent acts only on events that carry it.
     */
    public static final int FIND_DRIVER = 4000;

    private static final int SCAN_CARD = 1 ;
    private static final int SCAN_TAG = 2 ;
    private Context appContext = this ;
    @Bean
    UserService userService;

    @Bean(UserRepository.class)
    IUserRepository userRepository;
    /**
     * Last scan that passed the format check and matched the tapped entry; the dialog's sell
     * button reads it later.
     */
    private String scannedValue = "";
    /**
     * Tag and card of the last tapped entry, compared against the scan; the card value is also
     * sent with a sale or a visit.
     */
    private String clickedItemTagValue = "";
    private String driverCardId = "";
    private String clickedItemCardValue = "";

    @ViewById
    ListView PDVlistView;

    @ViewById
    Button backToMenuBtn ;

    private final GPSTracker gps = new GPSTracker(appContext);
    /**
     * Time of the last refresh tap; the polling task treats one minute after it as its deadline.
     */
    private DateTime ClickDatetime;
    Timer timer;
    MyTimerTask myTimerTask;
    ProgressDialog pDialog ;
    /**
     * Created in init on the main thread; Timer ticks post to it so that UI work and startActivity
     * run there.
     */
    private Handler handler;
    private FallbackLocationTracker locationProvider;

    private void turnOnWifi() {
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    @AfterViews
    void init(){
        this.turnOnWifi();
        locationProvider = new FallbackLocationTracker(appContext);
        locationProvider.start();
        ClickDatetime = new DateTime();
        handler = new Handler();
        // Without a fix the request goes out with latitude and longitude both 0.
        double lat = 0;
        double lng = 0;
        if (locationProvider.hasPossiblyStaleLocation()){
            lat = locationProvider.getPossiblyStaleLocation().getLatitude();
            lng = locationProvider.getPossiblyStaleLocation().getLongitude();
        }
        this.driverCardId = getIntent().getStringExtra("driverCardId");
        // Indeterminate progress dialog, dismissed by whichever bus handler receives the reply.
        pDialog = ProgressDialog.show(appContext, getResources().getString(R.string.please_wait), getResources().getString(R.string.loading_data), true);
        userService.getClosestPdv(this.driverCardId, lat, lng, -1);
    }

    @Click(R.id.refreshListBtn)
    void refreshListBtn(){
        // The deadline is reset before polling starts, so the one-minute window counts from this
        // tap.
        ClickDatetime = new DateTime();
        startTimer();
    }

    @Click(R.id.backToMenuBtn)
    void backToMenu(){
        this.backToDriverActivity();
    }

    @ItemClick(R.id.PDVlistView)
    void pdvItemClicked( User clickedItem){
        // Both values are kept so onActivityResult can accept either the entry's tag or its card.
        this.clickedItemTagValue = clickedItem.getTagID();
        this.clickedItemCardValue = clickedItem.getCardID();
        // The ZXing scanner returns its result through onActivityResult under the "SCAN_RESULT"
        // extra.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(this.getString(R.string.scan_tag_or_card_prompt));
        integrator.initiateScan();
    }
    /**
     * Dialog with three choices: sell (opens the order screen), simple visit (reports the visit
     * and returns to the driver screen) or cancel.
     */
    private void showDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.visite_dialog);
        dialog.setTitle(R.string.simple_visite);
        Button beginSelling = (Button) dialog.findViewById(R.id.startSellingBtn);
        Button simpleVisite = (Button) dialog.findViewById(R.id.simpleVisiteBtn);
        Button dialogCancel = (Button) dialog.findViewById(R.id.cancelBtn);
        beginSelling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // proceedAfterScan passes only its first argument, the scanned value, on to
                // startSelling.
                proceedAfterScan(VenteActivity.this.scannedValue,VenteActivity.this.clickedItemTagValue);
            }
        });
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        simpleVisite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visit is reported with the driver's and the point's cards, and the screen
                // returns to the driver activity right away.
                VenteActivity.this.userService.doVisite(VenteActivity.this.driverCardId,VenteActivity.this.clickedItemCardValue);
                dialog.dismiss();

                VenteActivity.this.backToDriverActivity();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vente, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_refresh:
                this.refreshListBtn();
                break;
            case R.id.action_back:
                this.backToDriverActivity();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only RESULT_OK is handled, and the request code is not examined; a cancelled scan does
        // nothing.
        if (resultCode == RESULT_OK) {

            String contents = intent.getStringExtra("SCAN_RESULT");

            // Two checks: the text must look like a tag or a card to Validator, then equal the
            // tapped entry's tag or card. Example: a well-formed card that belongs to a different
            // point gets the mismatch alert.
            if(Validator.matchTag(contents) || Validator.matchCard(contents) ){

                this.scannedValue = contents ;

                if(this.clickedItemTagValue.equals(this.scannedValue)  || this.clickedItemCardValue.equals(this.scannedValue)){
                    this.showDialog();

                }else{
                    showAlert(this.getString(R.string.scanned_value_doesnt_match_origin));
                }

            }else{
                showAlert(this.getString(R.string.unmatch_standart_format));
            }
        }
    }

    private void proceedAfterScan(String scannedTag,String choosedTag) {
                this.startSelling(scannedTag);
    }

    private void startSelling(String scannedTag){

        // The step is saved before getStepId is read and passed to the order screen.
        OrderStep orderStep = new OrderStep();
        orderStep.save();

        Intent in = new Intent(appContext,OrderLineActivity_.class);
        in.putExtra("driverCardId",this.driverCardId);
        in.putExtra("scannedTag",scannedTag);
        in.putExtra("stepId",orderStep.getStepId());
        in.putExtra("pdvCardId", this.clickedItemCardValue);
        // Started with request code 100; the next screen also receives the driver card, the
        // scanned value and the point's card.
        this.startActivityForResult(in, 100);


    }

    @Override
    protected void onPause(){
        super.onPause();

        // Same session timeout as ShowStockActivity: the pause time is stored here and checked in
        // onResume.
        BusProvider.getInstance().unregister(this);
        long tStart = System.currentTimeMillis();
        SharedPreferences preferences = this.getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }
    @Override
    protected void onResume(){
        super.onResume();

        BusProvider.getInstance().register(this);
        SharedPreferences preferences = this.getSharedPreferences("SESSION_DETAILS", 0);
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // A value of 0 means no recorded pause; the stamp is cleared so it is used only once.
        if(tStart > 0){
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            editor.clear().apply();
            // More than 300 s away, for example 301.0, clears the three preference files and
            // restarts at login as the root of a new task.
            if(elapsedSeconds > 300){
                // Authentication file
                SharedPreferences prf1 = this.getSharedPreferences("AUTHENTICATION_FILE_NAME", 0);
                SharedPreferences prf2 = this.getSharedPreferences("CONNECTED_DRIVER", 0);
                SharedPreferences prf3 = this.getSharedPreferences("SESSION_DETAILS", 0);

                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(this.appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                this.startActivity(new Intent(this.appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * The location tracker started in init, a polling timer left running and a check it has
     * already posted stop with the screen.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        locationProvider.stop();
        stopTimer();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed(){
        // The back key opens the driver screen through startActivity instead of just finishing
        // this one.
        this.backToDriverActivity();
    }
    private void backToDriverActivity(){
        try {

            // Local lookup first; if the driver is not stored, the catch asks the server instead.
            User user = this.userRepository.findByCardId(this.driverCardId);

            Intent DriverActivityIntent = new Intent(appContext,DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName",user.getFirstName());
            DriverActivityIntent.putExtra("lastName",user.getLastName());
            DriverActivityIntent.putExtra("username",user.getUsername());
            DriverActivityIntent.putExtra("password",user.getPassword());
            DriverActivityIntent.putExtra("cardId",this.driverCardId);
            this.startActivity(DriverActivityIntent);

        } catch (UserNotFoundException e) {
            // The server reply arrives as a UserFoundEvent tagged FIND_DRIVER, and
            // onUserFoundEvent then opens the driver screen.
            this.userService.findByCard(this.driverCardId,VenteActivity.FIND_DRIVER);

        }
    }

    private void showAlert(String message){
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
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Subscribe
    public void onUserListingEvent(UsersListingEvent event){

        if(this.pDialog != null){
            pDialog.dismiss();
        }

        List<User> closestPdv = event.getUsers();

        // Each list item is a User, which pdvItemClicked receives on tap.
        PdvItemAdapter pdvAdapter  = new PdvItemAdapter(appContext, R.layout.pdv_list_item, closestPdv);


        PDVlistView.setAdapter(pdvAdapter);
    }


    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event){

        if(this.pDialog != null){
            pDialog.dismiss();
        }

        int rCode = event.getRequestCode();

        User user = event.getUser();

        // Events with any other request code only dismiss the progress dialog.
        if(rCode == VenteActivity.FIND_DRIVER){
            try {
                // Stores the fetched driver so the next local lookup in backToDriverActivity finds
                // it; duplicate exceptions are ignored and the driver screen opens anyway.
                this.userRepository.persist(user);

            } catch (DuplicatedCardException e) {

            } catch (DuplicatedTagException e) {

            }


            Intent DriverActivityIntent = new Intent(appContext,DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName",user.getFirstName());
            DriverActivityIntent.putExtra("lastName",user.getLastName());
            DriverActivityIntent.putExtra("username",user.getUsername());
            DriverActivityIntent.putExtra("password",user.getPassword());
            DriverActivityIntent.putExtra("cardId",this.driverCardId);
            this.startActivity(DriverActivityIntent);

        }
    }



    @Subscribe
    public void onErrorEvent(ErrorEvent error){
        if(this.pDialog != null){
            pDialog.dismiss();
        }
        // The error is only shown, and the screen stays open.
        this.showAlert(error.getMessage());
    }

    // Polls the location until it is accurate enough or a minute has passed, then reloads the list
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            // TimerTask runs on the Timer's own thread, so the work is posted to the main-thread
            // handler.
            handler.post(new Runnable() {
                public void run() {

                    // Each tick first stops its timer; branches that need another try call
                    // startTimer, which schedules the next check one second later.
                    stopTimer();

                    if (locationProvider.hasPossiblyStaleLocation()) {
                        if (locationProvider.getPossiblyStaleLocation() != null) {

                            float accuracy = locationProvider.getPossiblyStaleLocation().getAccuracy();
                            double latitude = locationProvider.getPossiblyStaleLocation().getLatitude();
                            double longitude = locationProvider.getPossiblyStaleLocation().getLongitude();
                            locationProvider.getPossiblyStaleLocation().getProvider();
                            DateTime current = new DateTime();

                            // The comparator returns 1 when now is later than one minute after the
                            // refresh tap; past that deadline any fix is accepted, whatever its
                            // accuracy.
                            if (DateTimeComparator.getInstance().compare(current, ClickDatetime.plusMinutes(1)) == 1) {
                                if (locationProvider.hasPossiblyStaleLocation()) {
                                    refresh(latitude, longitude);

                                    locationProvider.stop();
                                }else{

                                    // With no location available, the system location settings
                                    // screen is opened.
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            } else {
                                if (locationProvider.hasPossiblyStaleLocation()) {
                                    // Within the minute the fix must have an accuracy strictly
                                    // between 0 and 65 (Location.getAccuracy, in meters). Example:
                                    // 40 refreshes the list, while 120 or 0 polls again.
                                    if (accuracy < 65 && accuracy > 0) {
                                        refresh(latitude, longitude);

                                        locationProvider.stop();
                                    } else {
                                            startTimer();
                                    }
                                }else{

                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);

                                }

                            }
                        }

                    }else {

                        stopTimer();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }
            });

        }

    }

    /**
     * Any running timer is cancelled first so only one exists. The first tick comes after 1000 ms
     * and later ones every 5000 ms, though each tick stops the timer itself.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }

            timer = new Timer();
            myTimerTask = new MyTimerTask();
            timer.schedule(myTimerTask, 1000, 5000);

    }

    /**
     * Setting timer to null tells startTimer and onDestroy that no timer is running.
     */
    private void stopTimer() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shows the progress dialog again; the new list arrives as another UsersListingEvent.
     */
    void refresh(double lat, double lng){
        pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
        userService.getClosestPdv(this.driverCardId, lat, lng,0);
    }



}
