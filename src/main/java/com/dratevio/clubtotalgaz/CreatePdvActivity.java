/*
 * Lets a user register a new point of sale (pdv), or update an existing one, from a form whose tag
 * and card codes can be filled by barcode scans. A scanned tag is checked with the user service,
 * and the answers arrive as bus events: DuplicatedTagEvent switches the screen into update mode
 * and a NEW_TAG SuccessEvent switches it back. Confirming builds the form data and shows a summary
 * dialog. From there the point of sale is updated on the server, created on the server, or saved
 * locally when offline. onResume and onPause register and unregister the bus and time how long the
 * app stays in the background, expiring the session after five minutes.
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
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.DuplicatedCardEvent;
import com.dratevio.clubtotalgaz.Event.DuplicatedTagEvent;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.FormErrorEvent;
import com.dratevio.clubtotalgaz.Event.SuccessEvent;
import com.dratevio.clubtotalgaz.Event.UserCreatedEvent;
import com.dratevio.clubtotalgaz.Exception.EmptyFieldException;
import com.dratevio.clubtotalgaz.Form.AbstractForm;
import com.dratevio.clubtotalgaz.Form.CreatePdvForm;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Web.Response.ResponseMessage;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_create_pdv)
public class CreatePdvActivity extends AppCompatActivity {

    public static final int CARD_SCANNING = 1;

    public static final int TAG_SCANNING = 2;

    /**
     * Request codes passed to the user service so that bus answers can be told apart in
     * onSuccessEvent; CREAT_CODE goes with server-side user creation.
     */
    public static final int NEW_TAG = 1000;

    public static final int NEW_CARD = 1001;

    public static final int USER_UPDATE = 1002;

    public static final int CREAT_CODE = 102458;

    /**
     * The two scan flags tell onActivityResult which input receives the scanned text. At most one
     * is true at a time, and both are cleared after each successful scan.
     */
    private boolean is_tag_clicked;

    private boolean is_card_clicked;

    private AbstractForm pdvForm;

    /**
     * Filled by the form on each confirm or update click; it is read later by the dialog, by
     * createOnSdCard and by the NEW_CARD success path.
     */
    private Map<String, String> formData = null;

    /**
     * Replaced in init by the launching intent's "driverCardId" extra, which is null if the extra
     * is missing. It is sent as "rootCardId" and handed back to DriverActivity_ as "cardId".
     */
    private String driverCardId = "";

    private Dialog dialog;

    /**
     * The activity itself, used as the context for dialogs, toasts and navigation.
     */
    Context appContext = this;

    /**
     * Created only when a user is sent to the server for creation, so dismissDialogs must check it
     * for null.
     */
    ProgressDialog pDialog;

    /**
     * True while the scanned tag is treated as existing. The confirmation, like a NEW_CARD success,
     * then updates the point of sale instead of saving a new one.
     */
    private boolean updateMode;

    /**
     * Tracks whether the optional first name, name and CIN inputs are currently shown.
     */
    private boolean moreInfoShown = false;

    @ViewById Button confirmBtn;

    @ViewById Button updateButton;

    @ViewById TextView updatePdvNote;

    @StringRes(R.string.user_created_waiting) String userCreatedWaiting;

    @Bean
    UserService userService;

    @Bean(UserRepository.class)
    IUserRepository userRepository;

    /**
     * Called from init, before the form is built, so that the device tries to be online for the
     * tag check and the server calls.
     */
    private void turnOnWifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Runs after the views are bound, so CreatePdvForm can look up its inputs.
     */
    @AfterViews
    void init() {
        this.turnOnWifi();

        this.pdvForm = new CreatePdvForm(this);
        this.driverCardId = getIntent().getStringExtra("driverCardId");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            // The back menu item closes the screen just as the cancel button does.
            case R.id.action_back:
                this.closeForm();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A long click starts a ZXing scan for the tag. The result comes back through
     * onActivityResult, where the flags set here route it to the tag input.
     */
    @LongClick(R.id.tag_btn)
    void scanTag() {
        this.is_tag_clicked = true;
        this.is_card_clicked = false;
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.scan_ur_tag));
        integrator.initiateScan();
    }

    /**
     * Same as scanTag but for the card input; card results do not trigger a server lookup.
     */
    @LongClick(R.id.card_btn)
    void scanCard() {
        this.is_card_clicked = true;
        this.is_tag_clicked = false;
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.scan_ur_card));
        integrator.initiateScan();
    }

    /**
     * pdvForm.make throws EmptyFieldException for a missing field, and its message is shown as an
     * alert. Otherwise the driver's card is attached as "rootCardId" and the confirmation dialog
     * opens.
     */
    @Click(R.id.confirmBtn)
    void createNewPdv() {
        try {
            this.formData = this.pdvForm.make();
            this.formData.put("rootCardId", this.driverCardId);
            // A tag and card with the same code are refused; for example, tagID "A1" and cardID
            // "A1" show the tag_card_are_same alert and no dialog.
            if (this.formData.get("cardID").equals(this.formData.get("tagID"))) {
                this.showAlert(getString(R.string.tag_card_are_same));
            } else {
                this.setupDialog();
            }
        }catch (EmptyFieldException e) {
            e.printStackTrace();
            this.showAlert(e.getMessage());
        }
    }

    /**
     * Each click flips the three optional inputs between VISIBLE and GONE, and moreInfoShown
     * records the current state.
     */
    @Click(R.id.more_btn)
    void moreInfo() {
        if (!this.moreInfoShown) {
            this.pdvForm.getFirstNameInput().setVisibility(View.VISIBLE);
            this.pdvForm.getNameInput().setVisibility(View.VISIBLE);
            this.pdvForm.getCinInput().setVisibility(View.VISIBLE);

            this.moreInfoShown = true;
        } else {
            this.pdvForm.getFirstNameInput().setVisibility(View.GONE);
            this.pdvForm.getNameInput().setVisibility(View.GONE);
            this.pdvForm.getCinInput().setVisibility(View.GONE);

            this.moreInfoShown = false;
        }
    }

    /**
     * Does the same as createNewPdv. Whether the dialog's OK button updates or creates depends
     * only on updateMode.
     */
    @Click(R.id.updateButton)
    void updatePdv() {
        try {
            this.formData = this.pdvForm.make();
            this.formData.put("rootCardId", this.driverCardId);
            if (this.formData.get("cardID").equals(this.formData.get("tagID"))) {
                this.showAlert(getString(R.string.tag_card_are_same));
            } else {
                this.setupDialog();
            }
        }catch (EmptyFieldException e) {
            e.printStackTrace();
            this.showAlert(e.getMessage());
        }
    }

    @Click(R.id.cancel_btn)
    void closeForm() {
        this.finish();
    }

    /**
     * Both action buttons are enabled only while the terms checkbox is ticked.
     */
    @CheckedChange(R.id.cguCheckBox)
    void acceptCGU(CompoundButton cguCheckBox, boolean isChecked) {
        if (isChecked) {
            this.updateButton.setEnabled(true);
            this.confirmBtn.setEnabled(true);
        } else {
            this.updateButton.setEnabled(false);
            this.confirmBtn.setEnabled(false);
        }
    }

    /**
     * The request code is not checked: any RESULT_OK result is treated as a scan, and the flags
     * decide which input gets the "SCAN_RESULT" text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            if (is_tag_clicked) {
                this.pdvForm.getTagInput().setText(contents);
                this.pdvForm.getTagInput().requestFocus();
                // Each scanned tag is checked on the server, and the answer arrives as
                // DuplicatedTagEvent or as a SuccessEvent with NEW_TAG.
                this.lookForUpdate(contents);
            }
            if (is_card_clicked) {
                this.pdvForm.getCardInput().setText(contents);
                this.pdvForm.getCardInput().requestFocus();
            }

            // Both flags are reset so that a later result cannot be applied to the wrong input.
            is_tag_clicked = false;
            is_card_clicked = false;
        }
    }

    private void lookForUpdate(String tag) {
        this.userService.tagExists(tag, NEW_TAG);
    }

    /**
     * Builds a summary dialog from formData so the user can check the values before anything is
     * sent or saved. It is kept in the dialog field so later events can dismiss it.
     */
    private void setupDialog() {
        this.dialog = new Dialog(this);
        this.dialog.setContentView(R.layout.member_file);
        this.dialog.setTitle("Confirmation");

        TextView tvNom = (TextView) this.dialog.findViewById(R.id.tvNom);
        TextView tvPrenom = (TextView) this.dialog.findViewById(R.id.tvPrenom);
        TextView tvPhone = (TextView) this.dialog.findViewById(R.id.tvPhone);
        TextView tvVille = (TextView) this.dialog.findViewById(R.id.tvVille);
        TextView tvCin = (TextView) this.dialog.findViewById(R.id.tvCin);
        TextView tvType = (TextView) this.dialog.findViewById(R.id.tvType);
        TextView tvAddress = (TextView) this.dialog.findViewById(R.id.tvAddress);
        TextView tvTag = (TextView) this.dialog.findViewById(R.id.tvTag);
        TextView tvCard = (TextView) this.dialog.findViewById(R.id.tvCard);
        Button dialogOK = (Button) this.dialog.findViewById(R.id.dialogButtonOK);
        Button dialogCancel = (Button) this.dialog.findViewById(R.id.dialogBtnCancel);

        tvNom.setText(this.formData.get("lastName"));
        tvPrenom.setText(this.formData.get("firstName"));
        tvPhone.setText(this.formData.get("phone"));
        tvVille.setText(this.formData.get("city"));
        tvCin.setText(this.formData.get("cin"));
        // The form stores the type as a numeric string, which is parsed here and turned into a
        // display name by the form.
        tvType.setText(this.pdvForm.resolveTypeName(Integer.valueOf(this.formData.get("type"))));
        tvAddress.setText(this.formData.get("address"));
        tvTag.setText(this.formData.get("tagID"));
        tvCard.setText(this.formData.get("cardID"));

        dialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online, a known tag updates its point of sale (answered with USER_UPDATE);
                // otherwise a progress dialog covers the request, and it is dismissed by
                // UserCreatedEvent or FormErrorEvent. Offline, the user is saved locally instead.
                if (hasActiveConnection() && updateMode) {
                    userService.updatePOS(formData, USER_UPDATE);
                }
                else if (hasActiveConnection()) {
                    User user = userRepository.bindValuesToUser(formData, null, new User());
                    pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
                    userService.createUser(user, CREAT_CODE);
                }
                else {
                    // Offline: store the user locally
                    createOnSdCard();
                }
            }
        });

        // Cancelling only closes the summary; formData and updateMode stay as they are.
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        this.dialog.show();
    }

    /**
     * The bus is unregistered so that no events reach the paused activity. The pause time is saved
     * for onResume's expiry check.
     */
    @Override
    protected void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);

        long tStart = System.currentTimeMillis();

        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.pdvForm.stopLocation();
    }

    /**
     * Registering here pairs with the unregister in onPause, so answers arrive only while the
     * screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);

        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor;

        // A zero value means no pause was recorded, for example on the first resume. Example: a
        // pause at 1,000,000 ms and a resume at 1,400,000 ms give 400 seconds, which is over the
        // limit.
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;

            editor = preferences.edit();
            // The stored pause time is cleared on every resume so it is used only once.
            editor.clear().apply();

            // Session expires after five minutes in the background
            if (elapsedSeconds > 300) {
                // Expiry wipes the authentication, connected driver and session preference files.
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", MODE_PRIVATE);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();

                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                // The flags start the login screen in a fresh task and clear the existing one, so
                // the user cannot navigate back into this screen.
                this.startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * Returns false when there is no active network, and otherwise whether that network is
     * connected.
     */
    private boolean hasActiveConnection() {
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni == null ? false : ni.isConnected();
    }

    /**
     * A cancelable alert whose OK button only closes it.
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

        AlertDialog alert11 = builder1.create();

        alert11.show();
    }

    /**
     * The scanned card is already in use, so the user is told and the card input is emptied to
     * force another entry.
     */
    @Subscribe
    public void onDuplicatedCardEvent(DuplicatedCardEvent event) {
        this.showAlert(getString(R.string.card_exists_flag));
        this.pdvForm.getCardInput().setText("");
    }

    /**
     * The scanned tag belongs to an existing point of sale. Update mode is turned on and the
     * update button and note replace the confirm button.
     */
    @Subscribe
    public void onDuplicatedTagEvent(DuplicatedTagEvent event) {
        this.updateMode = true;
        this.confirmBtn.setVisibility(View.GONE);
        this.updateButton.setVisibility(View.VISIBLE);
        this.updatePdvNote.setVisibility(View.VISIBLE);
    }

    /**
     * One handler serves several requests, told apart by the request code.
     */
    @Subscribe
    public void onSuccessEvent(SuccessEvent event) {

        // The tag check found no existing point of sale, so the screen goes back to create mode.
        if(event.getRequestCode() == NEW_TAG) {
            this.updateMode = false;
            this.updateButton.setVisibility(View.GONE);
            this.confirmBtn.setVisibility(View.VISIBLE);
            this.updatePdvNote.setVisibility(View.GONE);
        }

        if (event.getRequestCode() == NEW_CARD) {
            // Depending on updateMode, the point of sale is updated on the server (answered with
            // USER_UPDATE) or the user is saved locally.
            if(this.updateMode)
                this.userService.updatePOS(this.formData, USER_UPDATE);
            else
                this.createOnSdCard();
        }

        // A finished update closes the summary dialog, confirms with a toast and returns to the
        // driver screen.
        if(event.getRequestCode() == USER_UPDATE) {
            this.dialog.dismiss();
            Toast.makeText(appContext, R.string.pdv_updated, Toast.LENGTH_LONG).show();
            this.goBack();
        }
    }

    /**
     * Opens the driver screen for the same driver card. This activity is not finished here.
     */
    private void goBack() {
        Intent driverActivity = new Intent(getApplicationContext(), DriverActivity_.class);
        driverActivity.putExtra("cardId", this.driverCardId);
        this.startActivity(driverActivity);
    }

    /**
     * Like showAlert(String), except that confirming also starts the given intent.
     */
    private void showAlert(String message, final Intent intent) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(appContext);
        builder1.setMessage(message);
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        appContext.startActivity(intent);
                    }
                });

        AlertDialog alert11 = builder1.create();

        alert11.show();
    }

    /**
     * Either dialog may not have been created yet, depending on which path was taken, hence the
     * null checks.
     */
    private void dismissDialogs() {
        if(this.pDialog != null)
            this.pDialog.dismiss();

        if(this.dialog != null)
            this.dialog.dismiss();
    }

    /**
     * Server-side creation finished. After the dialogs close, the server's message is shown and
     * the driver screen opens when the user taps OK.
     */
    @Subscribe
    public void onUserCreatedEvent(UserCreatedEvent event) {
        dismissDialogs();

        Intent driverActivity = new Intent(getApplicationContext(), DriverActivity_.class);
        driverActivity.putExtra("cardId", this.driverCardId);

        this.showAlert(event.getMessage(), driverActivity);
    }

    /**
     * An empty result list produces an alert with an empty message.
     */
    @Subscribe
    public void onFormErrorEvent(FormErrorEvent errors) {
        dismissDialogs();

        // Join all error messages, one per line
        List<ResponseMessage> results = errors.getResults();

        String msgString = "";
        // For example, the messages "a" and "b" become "a\nb\n".
        for (ResponseMessage result : results){
            msgString += result.getMessage() + "\n";
        }

        this.showAlert(msgString);
    }

    /**
     * Any other failure closes the progress and summary dialogs and shows the error text.
     */
    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        dismissDialogs();

        this.showAlert(error.getMessage());
    }

    /**
     * Local save path, used when offline or on a NEW_CARD success outside update mode.
     */
    private void createOnSdCard() {

        User user = this.userRepository.bindValuesToUser(this.formData, null, new User());
        // The user is built from formData by the repository and persisted on the device. The toast
        // then tells the user the record is waiting.
        user.save();

        dismissDialogs();

        Toast.makeText(appContext, this.userCreatedWaiting, Toast.LENGTH_LONG).show();

        Intent driverActivity = new Intent(getApplicationContext(), DriverActivity_.class);
        driverActivity.putExtra("cardId", this.driverCardId);
        this.startActivity(driverActivity);
    }
}
