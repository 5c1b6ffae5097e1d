/*
 * Serves as the main menu for a logged-in account and reads the root login id from the
 * AUTHENTICATION_FILE_NAME preferences in init. Its buttons open the member, card, tag and stock
 * screens, passing that id along. The stock flow runs in three steps: a barcode scan, a format
 * check in onActivityResult, then a user lookup through UserService, whose UserFoundEvent opens
 * the stock screen only for a user with the Camionneur role. The activity is on the Otto bus only
 * between onResume and onPause, so lookup results or errors posted while it is paused do not reach
 * it. onPause also stamps the time and onResume checks it, which ends the session after more than
 * 300 seconds away.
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
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Validator.Validator;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_commercial)
public class CommercialActivity extends AppCompatActivity {
    public static final int SCAN_CARD               = 1  ;
    /**
     * onUserFoundEvent acts only on events carrying this request code and ignores all others.
     */
    public static final int USER_STOCK_CODE         = 9000  ;
    public static final int GET_USER_FOR_STOCK      = 145862;

    @Bean(UserRepository.class)
    IUserRepository userRepository  ;

    /**
     * Stays empty until init runs, and stays empty if the key is missing, for example after a
     * logout cleared the file; it is forwarded as an extra either way.
     */
    private String rootLoginID  = "";
    /**
     * This holds the activity itself rather than the application context, so the anonymous
     * listeners and the AlertDialog builder get a window-capable context.
     */
    private Context appContext  = this;

	@Bean
	UserService userService ;
    /**
     * Both event handlers dismiss this only when it is non-null, so they behave the same whether
     * or not a progress dialog is showing.
     */
    ProgressDialog pDialog	;

    @ViewById Button newMemberBtn    ;
    @ViewById Button fileMemberBtn   ;
    @ViewById Button editCardBtn     ;
    @ViewById Button editTagBtn      ;
    @ViewById Button logoutBtn ;

    private User user               ;
    private String scannedCardForStock ="";


    /**
     * setWifiEnabled returns before any network comes up, so hasActiveConnection can still be
     * false right after this call.
     */
    private void turnOnWifi(){
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

	/**
	 * AndroidAnnotations runs this once the views are bound, before any click handler can read
	 * rootLoginID.
	 */
	@AfterViews
	void init(){
        turnOnWifi();
		SharedPreferences prfs = getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
        rootLoginID         = prfs.getString("Account_RootLoginId", "")   ;
	}

    private void setUser(User user){
        this.user   = user      ;
    }

    private void closeActivity(){
    	finish();
    }

    /**
     * Returns false when there is no active network at all, for example in airplane mode, and
     * otherwise reports whether that network is actually connected.
     */
    private boolean hasActiveConnection(){
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	if (ni == null) {
    		return false;
    	}

    	return ni.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_simple, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // The logout item reuses the button handler and then still falls through to the
            // superclass.
            case R.id.action_logout:
                logoutBtn();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.newMemberBtn)
    void createMember(){
        // The login id goes out under a key chosen per screen: rootCardID for the member and tag
        // screens, rootCardId for ChangeCardActivity_, and driverCardId for
        // ChangePDVCardActivity_.
        Intent createMemberActivity = new Intent(getApplicationContext(), CreateMemberActivity_.class);

        createMemberActivity.putExtra("rootCardID" , rootLoginID) ;
        startActivity(createMemberActivity)                      ;
    }

    @Click(R.id.fileMemberBtn)
    void showMember(){
        Intent showMemberActivity = new Intent(getApplicationContext(), ShowMemberActivity_.class);

        showMemberActivity.putExtra("rootCardID" , rootLoginID) ;
        startActivity(showMemberActivity)                      ;
    }

    @Click(R.id.editCardBtn)
    void editCard(){
        if (hasActiveConnection()) {
            // A new dialog is built on each click. The three role buttons start screens but leave
            // it open; only the cancel button dismisses it.
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.edit_card_options);
            dialog.setTitle(R.string.modification_carte);

            Button agentBtn         = (Button)  dialog.findViewById(R.id.depotAgentBtn);
            Button driverBtn        = (Button)  dialog.findViewById(R.id.driverBtn)    ;
            Button pdvBtn           = (Button)  dialog.findViewById(R.id.pdvBtn)       ;

            Button dialogCancel     = (Button)  dialog.findViewById(R.id.cancelBtn)    ;

            agentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(appContext, ChangeCardActivity_.class);

                    in.putExtra("ROLE", "Agent de depot");
                    in.putExtra("rootCardId", rootLoginID);
                    startActivity(in);
                }
            });

            driverBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(appContext, ChangeCardActivity_.class);

                    in.putExtra("ROLE", "Camionneur");
                    in.putExtra("rootCardId", rootLoginID);
                    startActivity(in);
                }
            });

            pdvBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(appContext, ChangePDVCardActivity_.class);
                    in.putExtra("ROLE", "Camionneur");
                    in.putExtra("driverCardId", rootLoginID);
                    // A RESULT_OK coming back from this screen also enters onActivityResult, where
                    // it is read for a SCAN_RESULT extra.
                    startActivityForResult(in,100);
                }
            });

            dialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }else
            showAlert(getString(R.string.online_only));
    }

    @Click(R.id.editTagBtn)
    void editTag(){
        if(hasActiveConnection()){
            Intent changeTagActivity = new Intent(getApplicationContext(), ChangeTagActivity_.class);

            changeTagActivity.putExtra("rootCardID" , rootLoginID) ;
            startActivityForResult(changeTagActivity, 100)           ;
        }else {
            showAlert(getString(R.string.online_only));
        }
    }

    @Click
    void logoutBtn(){
        //delete saved user info
        SharedPreferences prfs = getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
        // clear() wipes the whole authentication file, including the login id and the deposit id,
        // not just one key.
        prfs.edit()
                .clear()
                .apply()	;

        // NEW_TASK together with CLEAR_TASK removes this activity and its back stack, so finish is
        // not needed and back cannot return here.
        startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private int getDepositIdfromPrefs(){
        SharedPreferences prfs = getSharedPreferences("AUTHENTICATION_FILE_NAME"   , Context.MODE_PRIVATE);
    	// A return of -1 means no deposit id is stored.
    	return prfs.getInt("Account_Deposit_Id", -1);
    }

    @Click
    void stockBtn(){
        if(hasActiveConnection()) {

            // The ZXing integrator launches the scanner app; its result returns through
            // onActivityResult with the code in the SCAN_RESULT extra.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setBeepEnabled(false);
            integrator.setPrompt(getString(R.string.scan_ur_card));
            integrator.initiateScan();
        }else {
            showAlert(getString(R.string.online_only));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled scans are ignored. Every OK result takes this path whatever its request code,
        // including the code-100 screens started here.
        if (resultCode == RESULT_OK)  {
            String contents = intent.getStringExtra("SCAN_RESULT");

            // A string failing Validator.matchCard only shows an alert; no lookup starts.
            if(Validator.matchCard(contents)){
                startShowStockActivity(contents);
            }else {
                showAlert(getString(R.string.unmatch_standart_format));
            }
        }
    }

    void startShowStockActivity(String driverCardId){
        // The found-user event carries the user but not the scanned text, so the card id is kept
        // here for onUserFoundEvent to forward to the stock screen.
        scannedCardForStock =    driverCardId   ;
        // USER_STOCK_CODE comes back on the event's request code. That lets onUserFoundEvent tell
        // this lookup apart from others on the shared bus.
        userService.findByCard(driverCardId, USER_STOCK_CODE);
    }

    @Override
    protected void onPause() {
        super.onPause()                                 ;
        // After this call Otto stops delivering events here, so pending lookups resolve unseen.
        BusProvider.getInstance().unregister(this);
        // This is written on every pause, including when this activity starts another screen;
        // onResume measures time away from it.
        long tStart = System.currentTimeMillis()        ;
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A value of 0 means no stamp is stored, as on first start or after a clear, so the expiry
        // check is skipped.
        long tStart = preferences.getLong("tStart", 0);
        if (tStart > 0){
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            // Example: a pause at 1,000,000 ms and a resume at 1,301,000 ms give 301.0 s and
            // expire the session, while exactly 300,000 ms gives 300.0, which is not greater, so
            // the user stays logged in.
            double elapsedSeconds = tDelta / 1000.0;
            // The stamp is cleared as soon as it is read, so each pause is counted once.
            editor.clear().apply();
            // session expires after more than 300 seconds in the background
            if (elapsedSeconds > 300.0){
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME" , Context.MODE_PRIVATE);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER" , Context.MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS" , Context.MODE_PRIVATE);
                // Clearing all three files, CONNECTED_DRIVER included, makes the login screen
                // start from an empty state.
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();

                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * The body is empty, so the back key does nothing; the user leaves through logout or the
     * screens opened from here.
     */
    @Override
    public void onBackPressed() {
    }

    private void showAlert(String message){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(appContext);
        builder1.setMessage(message);
        // A cancelable dialog also closes on back or an outside touch; the Ok button just cancels
        // it.
        builder1.setCancelable(true);

        builder1.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel()     ;
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }


    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event){
        User user   = event.getUser()       ;
        int rCode   = event.getRequestCode();

		// The dialog is dismissed before the request code is checked, so unrelated lookups close
		// it as well.
		if(pDialog != null) {
			pDialog.dismiss();
		}

        if (rCode == USER_STOCK_CODE){

            // userRepository.hasRole checks the found user's role string against the driver role;
            // any other role gets an alert and no stock screen.
            if (userRepository.hasRole("Camionneur" , user.getRole())) {
                Intent showStockActivity = new Intent(getApplicationContext(), ShowStockActivity_.class);

                // The card id comes from the field saved when the scan was made, not from the
                // event.
                showStockActivity.putExtra("driverCardId" , scannedCardForStock) ;
                showStockActivity.putExtra("driverFirstName" , user.getFirstName()) ;
                showStockActivity.putExtra("driverLastName"  , user.getLastName ()) ;

                startActivityForResult(showStockActivity, 100);
            }else{
               this.showAlert(getString(R.string.plz_scan_driver_card));
            }
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        if(pDialog != null) {
            pDialog.dismiss()   ;
        }
        // Every ErrorEvent received while registered is shown, whichever request caused it, using
        // the message text as it arrives.
        this.showAlert(error.getMessage());
    }
}
