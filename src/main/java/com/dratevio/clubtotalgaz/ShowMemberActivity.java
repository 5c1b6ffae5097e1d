/*
 * Scans a member's card or tag with the ZXing scanner, shows that member's details and lets the
 * phone number and names be edited. The scanned value is looked up in the local repository first;
 * on a miss, showUser sends a remote find through UserService, and the answer arrives in the
 * @Subscribe handlers, which store the returned user locally and fill the views. The searchFlagOn
 * field links showUser and onErrorEvent: while it is set, a failed find falls back to the local
 * record and marks it unsynced. Edits go to the service when a network is up; offline they change
 * the local record or are queued as a ChangePhoneRequest. onPause and onResume share a saved
 * timestamp that ends the session after more than 300 seconds away.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.SuccessEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Exception.DuplicatedCardException;
import com.dratevio.clubtotalgaz.Exception.DuplicatedTagException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.Model.ChangePhoneRequest;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Validator.Validator;
import com.dratevio.clubtotalgaz.Web.Entity.Deposit;
import com.dratevio.clubtotalgaz.Web.Entity.Type;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_show_member)
public class ShowMemberActivity extends AppCompatActivity {

    //Request codes
    public static final int FIND_USER_CODE = 7001;
    /**
     * Each service call carries one of these two codes, and the handlers read it back from the
     * event to tell a find reply from an update reply, so the two values must stay distinct.
     */
    public static final int  UPDATE_PHONE_CODE = 7000;

    //Attributes
    private String cardId = "";
    @ViewById TextView tvNom, tvPrenom, tvPhone, tvVille, tvCin, tvType, tvAddress,
            tvDepositaire, tvPoints, tvTag, tv8, notSyncYet;
    private Dialog mDialog;
    private Context appContext = this;
    private String rootCardID;
    /**
     * Set only by the error fallback in onErrorEvent. When true, an offline edit changes the local
     * user directly instead of queuing a ChangePhoneRequest.
     */
    protected boolean isNotSynced = false;
    /**
     * Set before a remote find so onErrorEvent falls back to the local record instead of closing.
     * Cleared when the find is answered, so a later update error is reported as such.
     */
    protected boolean searchFlagOn = false;
    @ViewById Button modifyMemberBtn;
    ProgressDialog pDialog;
    /**
     * The member on screen. It is set by a local lookup, a find reply or the error fallback, and
     * setupView and setupDialog both read its fields, so it must be non-null before either runs.
     */
    private User user;
    private User attemptedUser;
    @ViewById RelativeLayout addressContainer, depotContainer;

    //Injections
    @Bean(UserRepository.class) IUserRepository userRepository;
    @Bean UserService userService;

    //Turn on Wifi connection
    private void turnOnWifi() {
        // Asks the system to turn Wi-Fi on each time init runs; the boolean that setWifiEnabled
        // returns is ignored.
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }
    protected Type[] types;
    protected Deposit[] depositaries;

    /**
     * Runs once the views are injected and opens the scanner at once; the scanned value comes back
     * in onActivityResult.
     */
    @AfterViews
    void init() {
        //Setting up data
        turnOnWifi();
        rootCardID = getIntent().getStringExtra("rootCardID");
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.scan_tag_or_card_prompt));
        integrator.initiateScan();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is not checked, so any RESULT_OK result is read as a scan through its
        // SCAN_RESULT extra.
        if (resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");

            // Only a value accepted by the tag or the card pattern is kept in cardId, which every
            // later find, refresh and fallback lookup uses; any other value closes the screen with
            // a toast.
            if (Validator.matchTag(contents) || Validator.matchCard(contents)) {

                cardId = contents;
                try {
                    // A local hit is shown at once with no network call; a miss goes to showUser,
                    // which asks the server without first checking for a network.
                    user = userRepository.findByCardOrTag(cardId);
                    setupView();
                } catch (UserNotFoundException e) {
                    showUser();
                }

            } else {
                //Scanned card is rejected
                Log.d("CARD REJECTED", contents);
                Toast.makeText(appContext, R.string.rejected_card, Toast.LENGTH_LONG).show();
                finish();
            }

        } else if (resultCode == RESULT_CANCELED) {
            // Backing out of the scanner closes this screen as well, since nothing was scanned to
            // show.
            finish();
        }
    }

    //Inflate menu resource
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_member, menu);
        return true;
    }

    //Menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_back:
                gobackBtn();
                break;
            case R.id.action_edit:
                modifyMember();

                break;
            case R.id.action_refresh_member:
                refreshMember();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //Refresh member
    private void refreshMember() {
        // The network is checked only on this path. Offline, a refresh just shows a toast and
        // keeps the data already on screen.
        if (hasActiveConnection()) {

            showUser();

        } else {
            Toast.makeText(appContext, R.string.api_no_network, Toast.LENGTH_LONG).show();
        }
    }

    //Show member
    public void showUser() {
        // The progress dialog is dismissed by whichever handler runs next. searchFlagOn is set
        // before the call so that an error for this find takes the local fallback instead of
        // closing the screen.
        pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
        searchFlagOn = true;
        userService.find(cardId, FIND_USER_CODE);
    }

    //Show or hide address container either depot container
    private void displayAddressContainer() {
        // A role matching "Agent de depot" or "Camionneur" shows depotContainer and hides
        // addressContainer; any other role does the opposite. For example, a "Camionneur" user
        // sees depotContainer only.
        boolean depotMember = false;

        if (userRepository.hasRole(user.getRole(), "Agent de depot")) {
            depotMember = true;
        }

        if (userRepository.hasRole(user.getRole(), "Camionneur")) {
            depotMember = true;
        }

        if (depotMember) {
            addressContainer.setVisibility(View.GONE);
            depotContainer.setVisibility(View.VISIBLE);
        } else {
            addressContainer.setVisibility(View.VISIBLE);
            depotContainer.setVisibility(View.GONE);
        }
    }

    //Modify member
    @Click(R.id.modifyMemberBtn)
    void modifyMember() {
        // Reached from both the button and the edit menu item; setupDialog reads user's fields, so
        // it needs a loaded user.
        setupDialog();
    }

    //Go back
    @Click(R.id.backToMemberInfo)
    void gobackBtn() {
        finish();
    }

    //Open dialog for member update
    private void setupDialog() {

        //Setting up dialog attributes
        mDialog = new Dialog(this);
        // The dialog is kept in mDialog and prefilled with the current phone and names, so fields
        // left unchanged are sent back as they were.
        mDialog.setContentView(R.layout.modify_member);
        mDialog.setTitle(getString(R.string.updateTitle));
        final EditText phoneInput = (EditText) mDialog.findViewById(R.id.editPhone);
        final EditText nomInput = (EditText) mDialog.findViewById(R.id.editLastName);
        final EditText prenomInput = (EditText) mDialog.findViewById(R.id.editFirstName);
        Button dialogOK = (Button) mDialog.findViewById(R.id.execModifyBtn);
        Button dialogCancel = (Button) mDialog.findViewById(R.id.cancelModifyBtn);
        phoneInput.setText(user.getPhone());
        nomInput.setText(user.getLastName());
        prenomInput.setText(user.getFirstName());


        //Adding actions
        dialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPhone = phoneInput.getText().toString();
                String nom = nomInput.getText().toString();
                String prenom = prenomInput.getText().toString();

                // Only the phone view changes on screen, and before any save; the name views keep
                // their old text until setupView runs again.
                tvPhone.setText(newPhone);

                // Online, the change goes only to the server. Its answer comes back as a
                // SuccessEvent or ErrorEvent tagged UPDATE_PHONE_CODE, and unless a find is still
                // pending, an error closes the screen.
                if (hasActiveConnection()) {
                    userService.updatePhoneNumber(user.getCardID(), newPhone, prenom, nom, UPDATE_PHONE_CODE );

                } else {
                    if (isNotSynced) {
                        // user exists but refrain from sync.
                        userRepository.updateUser(user, nom, prenom, newPhone);
                    } else {
                        // Offline, for a record the server returned, the change is saved as a
                        // ChangePhoneRequest and the local user is left untouched.
                        ChangePhoneRequest changePhoneRequest = new ChangePhoneRequest(user.getCardID(), nom, prenom, newPhone);
                        changePhoneRequest.save();
                    }

                }
                mDialog.dismiss();
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    //Check internet connection
    private boolean hasActiveConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which counts as offline.
        return ni == null ? false : ni.isConnected();
    }

    //Check session expiration
    @Override
    protected void onPause() {
        super.onPause();
        // While unregistered, this screen receives no events from the bus, so service replies
        // posted during a pause do not reach it.
        BusProvider.getInstance().unregister(this);
        // The pause time is saved for onResume to measure the time away. Opening the scanner also
        // pauses this screen, so time spent scanning counts as well.
        long tStart = System.currentTimeMillis();
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on each resume pairs with the unregister in onPause.
        BusProvider.getInstance().register(this);
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        long tStart = preferences.getLong("tStart", 0);
        // A zero or missing tStart means no pause was recorded, so the expiry check is skipped.
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            // The whole SESSION_DETAILS file is cleared, so a stored pause time is used for one
            // resume only.
            editor.clear().apply();

            // For example, a pause of 301000 ms gives 301.0 s, which expires the session. Exactly
            // 300000 ms does not. On expiry the saved login, driver and session data are wiped,
            // and the login screen opens in place of this one and the screens under it.
            if (elapsedSeconds > 300) {
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", 0);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", 0);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", 0);

                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();

                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    //Show alert
    private void showAlert(String message) {
        // Builds a cancelable message box whose single Ok button just closes it; onSuccessEvent
        // uses it to confirm an update.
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

    //Events from UserService
    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {

        //Dismiss progress dialog
        if (pDialog != null) {
            pDialog.dismiss();
        }

        // user is replaced by any UserFoundEvent, before its request code is checked.
        user = event.getUser();

        if (event.getRequestCode() == FIND_USER_CODE) {
            // Clearing the flag ends the pending find, so a later error closes the screen instead
            // of falling back.
            searchFlagOn = false;

            try {
                // A duplicate card or tag raised by persist is ignored, and the returned user is
                // still shown.
                userRepository.persist(user);
            } catch (DuplicatedCardException e) {

            } catch (DuplicatedTagException e) {

            }
            setupView();
        }
    }

    /**
     * Fills every detail view from user and picks the container through displayAddressContainer;
     * points are turned into text, so 150 shows as "150".
     */
    private void setupView() {
        //Displaying 'Address' container if pdv, depot container otherwise
        displayAddressContainer();

        tvNom.setText(user.getLastName());
        tvPrenom.setText(user.getFirstName());
        tvPhone.setText(user.getPhone());
        tvVille.setText(user.getCity());
        tvCin.setText(user.getCin());
        tvType.setText(user.getType());
        tvAddress.setText(user.getAddress());
        tvDepositaire.setText(user.getDepositary());
        tvPoints.setText(String.valueOf(user.getPoints()));

        // The tag row, with its label tv8, is hidden for the "Agent de depot" and "Camionneur"
        // roles or when the tag is empty; otherwise both are shown and the tag is filled in.
        if (userRepository.hasRole(user.getRole(), "Agent de depot") || userRepository.hasRole(user.getRole(), "Camionneur") || user.getTagID().isEmpty()) {
            tvTag.setVisibility(View.GONE);
            tv8.setVisibility(View.GONE);
        } else {
            tvTag.setVisibility(View.VISIBLE);
            tv8.setVisibility(View.VISIBLE);
            tvTag.setText(user.getTagID());
        }

    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error) {

        //Dismiss progress dialog
        if (pDialog != null) {
            pDialog.dismiss();
        }

        // The fallback looks up the scanned card or tag, as the scan path does. If that lookup
        // fails, the screen closes with the service's error message.
        if (searchFlagOn) {
            try {
                user = userRepository.findByCardOrTag(cardId);
                // The banner and isNotSynced mark the shown record as a local copy, so later
                // offline edits change it in place instead of being queued.
                notSyncYet.setVisibility(View.VISIBLE);
                isNotSynced = true;
                searchFlagOn = false;
                setupView();
            } catch (UserNotFoundException e) {
                Toast.makeText(appContext, error.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }

        } else {
            // Outside a find, for example after a failed phone update, the service's message is
            // shown and the screen closes.
            Toast.makeText(appContext, error.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Subscribe
    public void onSuccessEvent(SuccessEvent event) {

        int rCode = event.getRequestCode();

        //Dismiss progress dialog
        if (pDialog != null) {
            pDialog.dismiss();
        }

        // Only an update reply shows the confirmation alert; any other success just ends the
        // progress dialog.
        if (rCode == UPDATE_PHONE_CODE) {
            showAlert(getString(R.string.user_updated));
        }
    }
}
