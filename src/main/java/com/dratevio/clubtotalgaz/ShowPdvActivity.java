/*
 * Scans a card or tag and shows a point-of-sale member's details, rejecting a user when hasRole
 * matches "Camionneur" or "Agent de depot" against its role. The scanned value is looked up in the
 * local repository first. Only on a miss, and only with a network, is a remote find sent through
 * UserService, whose answers arrive in the @Subscribe handlers by request code. searchFlagOn is
 * set while a find is pending so that onErrorEvent can fall back to the local record and mark it
 * unsynced. Dialog edits update the local record and the server when online, or are stored locally
 * or queued as a ChangePhoneRequest when offline, and onPause and onResume share a timestamp that
 * ends the session after more than 300 seconds away.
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
import android.widget.EditText;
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
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_show_pdv)
public class ShowPdvActivity extends AppCompatActivity {

    //Request codes
    public static final int FIND_USER_CODE = 2000;
    /**
     * The handlers compare these codes with the code carried back in each event, so a find reply
     * and an update reply are handled apart; the values must differ.
     */
    public static final int UPDATE_PHONE_CODE = 2001;

    //Attributes
    private User user, attemptedUser;
    /**
     * Only refreshMember creates this dialog, so every handler checks it for null before
     * dismissing it; a find started by a scan runs without one.
     */
    ProgressDialog pDialog;
    /**
     * cardId holds the accepted scan and is reused by refreshMember and by the error fallback; it
     * stays empty until a valid scan.
     */
    private String driverCardId = "", cardId = "";
    private Context appContext = this;
    @ViewById Button modifyMemberBtn;
    @ViewById
    TextView tvNom, tvPrenom, tvPhone, tvVille, tvCin, tvType, tvAddress, tvDepositaire, tvPoints, tvTag, notSyncYet;
    /**
     * Set only by the error fallback. When true, an offline edit updates the local user instead of
     * queuing a ChangePhoneRequest.
     */
    protected boolean isNotSynced = false;
    protected boolean searchFlagOn = false;

    //Injections
    @Bean(UserRepository.class) IUserRepository userRepository;
    @Bean UserService userService;

    //Turn on Wifi connection
    private void turnOnWifi() {
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Opens the scanner as soon as the views are injected; the result comes back in
     * onActivityResult.
     */
    @AfterViews
    void init() {

        //Setting up data
        driverCardId = getIntent().getStringExtra("driverCardId");
        turnOnWifi();
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.scan_tag_or_card_prompt));
        integrator.initiateScan();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is ignored, so any RESULT_OK result is read as a scan from its
        // SCAN_RESULT extra.
        if (resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");

            boolean passed = false;

            // The scan passes if either the tag or the card pattern accepts it; otherwise a toast
            // is shown and the screen closes.
            if (Validator.matchTag(contents) || Validator.matchCard(contents)) {
                passed = true;
            }

            if (passed) {

                cardId = contents;

                try {
                    user = userRepository.findByCardOrTag(cardId);
                    // A local hit is shown directly with no network call, even when a network is
                    // available.
                    showUser();
                } catch (UserNotFoundException e) {

                    if (hasActiveConnection()) {
                        // No progress dialog is shown for this find, unlike refreshMember. Set
                        // while the find is pending, so an error falls back to the local record.
                        searchFlagOn = true;
                        userService.find(cardId, FIND_USER_CODE);
                    } else {
                        Toast.makeText(appContext, R.string.api_no_network, Toast.LENGTH_LONG).show();
                        finish();
                    }


                }

            } else {
                //Scanned card is rejected
                Toast.makeText(appContext, R.string.rejected_card, Toast.LENGTH_LONG).show();
                finish();
            }

        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Renders user without any network call and expects it to be non-null. pdv starts true and
     * either role match clears it; for example, a user whose role matches "Camionneur" gets the
     * rejected-card toast and the screen closes.
     */
    public void showUser() {
        boolean pdv = true;
        if (userRepository.hasRole("Camionneur", user.getRole())) {
            pdv = false;
        }

        if (userRepository.hasRole("Agent de depot", user.getRole())) {
            pdv = false;
        }

        if (pdv) {
            // The tag view is always filled here, even with an empty tag, and no row is hidden.
            tvTag.setText(user.getTagID());
            tvAddress.setText(user.getAddress());
            tvNom.setText(user.getLastName());
            tvPrenom.setText(user.getFirstName());
            tvPhone.setText(user.getPhone());
            tvVille.setText(user.getCity());
            tvCin.setText(user.getCin());
            tvType.setText(user.getType());
            tvDepositaire.setText(user.getDepositary());
            tvPoints.setText(String.valueOf(user.getPoints()));

        } else {
            Toast.makeText(appContext, R.string.rejected_card, Toast.LENGTH_LONG).show();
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
        if (hasActiveConnection()) {

            // Only this path shows a progress dialog. searchFlagOn is set first so that an error
            // takes the local fallback.
            pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
            searchFlagOn = true;
            userService.find(cardId, FIND_USER_CODE);

        } else {
            Toast.makeText(appContext, R.string.api_no_network, Toast.LENGTH_LONG).show();
        }
    }

    //Modify member
    @Click(R.id.modifyMemberBtn)
    void modifyMember() {
        // Nothing to edit while the lookup is still pending.
        if (user != null) {
            setupDialog();
        }
    }

    //Go back
    @Click(R.id.backToMemberInfo)
    void gobackBtn() {
        finish();
    }

    //Open dialog for member update
    private void setupDialog() {

        //Setting up dialog attributes
        final Dialog dialog = new Dialog(this);
        // The dialog is a local final variable, so each edit builds a new one prefilled from
        // user's current phone and names.
        dialog.setContentView(R.layout.modify_member);
        dialog.setTitle(R.string.updateTitle);
        final EditText phoneInput = (EditText) dialog.findViewById(R.id.editPhone);
        final EditText nomInput = (EditText) dialog.findViewById(R.id.editLastName);
        final EditText prenomInput = (EditText) dialog.findViewById(R.id.editFirstName);

        Button dialogOK = (Button) dialog.findViewById(R.id.execModifyBtn);
        Button dialogCancel = (Button) dialog.findViewById(R.id.cancelModifyBtn);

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

                if (hasActiveConnection()) {
                    // Online, the local record is updated first and then the server is told. A
                    // SuccessEvent tagged UPDATE_PHONE_CODE gives a toast, while an ErrorEvent
                    // closes the screen unless a find is pending.
                    userRepository.updateUser(user, nom, prenom, newPhone);
                    userService.updatePhoneNumber(user.getCardID(), newPhone, prenom, nom, UPDATE_PHONE_CODE );

                } else {
                    if (isNotSynced) {
                        // user exists but refrain from sync.
                        userRepository.updateUser(user, nom, prenom, newPhone);
                    } else {
                        // Offline, for a record the server returned, the change is queued as a
                        // ChangePhoneRequest and the local user is not edited.
                        ChangePhoneRequest changePhoneRequest = new ChangePhoneRequest(user.getCardID(), nom, prenom, newPhone);
                        changePhoneRequest.save();
                    }

                }

                // All three views are refreshed after every OK, whichever save path ran.
                tvPhone.setText(newPhone);
                tvNom.setText(nom);
                tvPrenom.setText(prenom);
                dialog.dismiss();
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }



    //Check internet connection
    private boolean hasActiveConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, so the method reports offline.
        return ni == null ? false : ni.isConnected();
    }

    //Check session expiration
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered from the bus while paused, so service replies posted meanwhile are not
        // delivered here.
        BusProvider.getInstance().unregister(this);
        // The pause time is kept so onResume can measure the time away, including time spent in
        // the scanner.
        long tStart = System.currentTimeMillis();
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registering on each resume pairs with the unregister in onPause.
        BusProvider.getInstance().register(this);
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            // Clearing the file consumes the stored pause time, so it is checked on one resume
            // only.
            editor.clear().apply();

            // A pause of 270000 ms gives 270.0 s and keeps the session. Anything over 300 s clears
            // the login, driver and session preferences and opens LoginActivity_ with the task
            // cleared.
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
        // Builds a cancelable message dialog with a single Ok button that just closes it.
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

        int rCode = event.getRequestCode();

        //Dismiss progress dialog
        if (pDialog != null) {
            pDialog.dismiss();
        }

        // Only find replies are handled, and user is replaced only for them; searchFlagOn is
        // cleared so a later error closes the screen.
        if (rCode == FIND_USER_CODE) {
            searchFlagOn = false;
            user = event.getUser();
            try {
                // A duplicate card or tag raised while storing the user is only logged, and the
                // user is still shown.
                userRepository.persist(user);
            } catch (DuplicatedCardException e) {
                e.printStackTrace();
            } catch (DuplicatedTagException e) {
                e.printStackTrace();
            }

            // A reply carrying no user closes the screen.
            if (user != null) {
            showUser();
                } else {
            finish();
                }
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error) {

        //Dismiss progress dialog
        if (pDialog != null) {
            pDialog.dismiss();
        }

        // While a find is pending, the error falls back to the local record for cardId, marks it
        // unsynced and shows the banner.
        if (searchFlagOn) {
            try {
                user = userRepository.findByCardOrTag(cardId);
            } catch (UserNotFoundException e) {
                Toast.makeText(appContext, error.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
            searchFlagOn = false;
            isNotSynced = true;
            notSyncYet.setVisibility(View.VISIBLE);

            // With no user to show, the screen closes.
            if (user != null) {
                showUser();
            } else {
                finish();
            }

        } else {
            // Any other error, such as a failed update, shows the service's message and closes the
            // screen.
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

        // Only an update reply gives the pdv_updated toast; other successes just end the progress
        // dialog.
        if (rCode == UPDATE_PHONE_CODE) {
            Toast.makeText(appContext, R.string.pdv_updated, Toast.LENGTH_LONG).show();
        }


    }
}
