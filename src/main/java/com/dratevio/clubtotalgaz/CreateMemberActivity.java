/*
 * Lets an operator fill in a new member form, put a scanned tag and card code into it with ZXing,
 * check the values in a confirmation dialog, and then send the member to the server, update an
 * existing tag holder, or save the member locally when offline. Server calls return their outcome
 * later as Otto bus events, which the @Subscribe handlers receive only between the register in
 * onResume and the unregister in onPause. The form map, the update-mode flag and the two scan
 * flags are shared between the click handlers, the scan result callback and the event handlers.
 * onPause and onResume also enforce a session timeout of 300 seconds.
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
import com.google.zxing.integration.android.IntentResult;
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
import com.dratevio.clubtotalgaz.Form.CreateMemberForm;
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

@EActivity(R.layout.create_form)
public class CreateMemberActivity extends AppCompatActivity {

    public final static int CARD_SCANNING = 1;
    public final static int TAG_SCANNING = 2;
    /**
     * Request codes passed to userService and read back through SuccessEvent.getRequestCode(), so
     * onSuccessEvent can tell which server call finished.
     */
    public final static int TAG_EXISTS_CODE = 8000;
    public final static int CARD_EXISTS_CODE = 8001;
    public final static int UPDATE_POS_CODE = 8002;
    public final static int CREAT_CODE = 102458;
    /**
     * Built in init; make() reads the inputs into a map and throws EmptyFieldException when a
     * field it needs is empty.
     */
    private AbstractForm memberForm;
    /**
     * Tell onActivityResult which input the pending scan belongs to; each long-click handler sets
     * one and clears the other, and both are cleared once a scan result arrives.
     */
    private boolean is_card_clicked, is_tag_clicked;
    /**
     * Rebuilt on each confirm or update click; setupDialog, shouldHideTagLine and the OK handler
     * all read it, so they only work after a successful make().
     */
    private Map<String, String> formData = null;
    /**
     * Only the online create path shows this progress dialog, so every handler dismisses it only
     * when it is non-null.
     */
    ProgressDialog pDialog;
    Context appContext = this;
    private Dialog dialog;
    /**
     * Comes from the "rootCardID" extra, goes into formData as "rootCardId", and is passed to
     * CommercialActivity as "rootLoginID".
     */
    private String rootCardId = "";
    /**
     * Set to true by a DuplicatedTagEvent and back to false by a SuccessEvent for TAG_EXISTS_CODE;
     * the OK button reads it to choose updatePOS over createUser.
     */
    private boolean updateMode;

    @StringRes(R.string.user_created_waiting)
    String userCreatedWaiting;
    /**
     * Give the user the possibility to update user coordinates if
     * the tag was found in server database
     */
    @ViewById
    Button updateButton;
    /**
     * Displays an information note to let users know the how
     * the tag scanned was used before
     */
    @ViewById
    TextView updatePdvNote;

    @ViewById
    Button confirmBtn;

    @Bean
    UserService userService;

    @Bean(UserRepository.class)
    IUserRepository userRepository;

    private void turnOnWifi()
    {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Only the back item is handled here, and it closes the form; every item still goes on to
        // the superclass.
        switch (id) {
            case R.id.action_back:
                closeForm();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @LongClick(R.id.scan_tag)
    void scanTag() {
        // Clearing the card flag makes sure the result fills only the tag input, even if an
        // earlier card scan never returned.
        is_tag_clicked = true;
        is_card_clicked = false;

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.scan_ur_tag));
        integrator.initiateScan();
    }

    @LongClick(R.id.scan_card)
    void scanCard() {
        is_card_clicked = true;

        is_tag_clicked = false;
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.scan_ur_card));
        integrator.initiateScan();
    }

    /**
     * A card and tag with the same code are rejected before any dialog opens: with cardID "A1" and
     * tagID "A1" the user only sees the tag_card_are_same alert.
     */
    @Click(R.id.confirmBtn)
    void  createNewMember() {
        try {
            formData = memberForm.make();
            formData.put("rootCardId", rootCardId);
            if (formData.get("cardID").equals(formData.get("tagID"))) {
                showAlert(getString(R.string.tag_card_are_same));
            }
            else {
                setupDialog();
            }
        } catch (EmptyFieldException e) {
            e.printStackTrace();
            showAlert(e.getMessage());
        }
    }

    @Click(R.id.updateButton)
    void updatePdv() {
        // Same checks as createNewMember; what makes this an update is updateMode, which the
        // dialog's OK button reads.
        try {
            formData = memberForm.make();
            formData.put("rootCardId", rootCardId);
            if (formData.get("cardID").equals(formData.get("tagID"))) {
                showAlert(getString(R.string.tag_card_are_same));
            }
            else {
                setupDialog();
            }
        } catch (EmptyFieldException e) {
            e.printStackTrace();
            showAlert(e.getMessage());
        }
    }

    @Click(R.id.abortBtn)
    void closeForm() {
        finish();
    }

    @CheckedChange(R.id.cguCheckBox)
    void acceptCGU(CompoundButton cguCheckBox, boolean isChecked) {
        // Both action buttons stay enabled only while the CGU checkbox is ticked.
        if (isChecked) {
            updateButton.setEnabled(true);
            confirmBtn.setEnabled(true);
        }
        else {
            updateButton.setEnabled(false);
            confirmBtn.setEnabled(false);
        }
    }

    @AfterViews
    void init() {
        // Runs after the annotated views are injected, so the form and the buttons exist before
        // any click or event handler uses them.
        turnOnWifi();
        memberForm = new CreateMemberForm(this);
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and that null is then copied into
        // formData and the next activity's extra.
        rootCardId = intent.getStringExtra("rootCardID");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This returns null when the request code does not belong to the ZXing scan, so other
        // results are ignored, as is a cancelled scan, which has no contents.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null && scanResult.getContents() != null) {
            // handle scan result
            String contents = scanResult.getContents();

            // A scanned tag is also checked on the server; the answer comes back as a
            // DuplicatedTagEvent, which enters update mode, or a SuccessEvent for TAG_EXISTS_CODE,
            // which leaves it.
            if (is_tag_clicked) {
                memberForm.getTagInput().setText(contents);
                memberForm.getTagInput().requestFocus();

                lookForUpdate(contents);
            }

            if (is_card_clicked) {
                memberForm.getCardInput().setText(contents);
                memberForm.getCardInput().requestFocus();
            }

            // Resetting both flags keeps a later activity result from being applied to an input
            // again.
            is_tag_clicked = false;
            is_card_clicked = false;
        }
    }

    private void lookForUpdate(String contents) {
        // The call returns at once; the result is delivered only through the bus handlers below.
        userService.tagExists(contents, TAG_EXISTS_CODE);
    }

    private void setupDialog() {
        // Each call makes a new Dialog and replaces the field, so the event handlers can dismiss
        // only the most recent one.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.member_file);
        dialog.setTitle(R.string.confirmation);

        TextView tvNom = (TextView) dialog.findViewById(R.id.tvNom);
        TextView tvPrenom = (TextView) dialog.findViewById(R.id.tvPrenom);
        TextView tvPhone = (TextView) dialog.findViewById(R.id.tvPhone);
        TextView tvVille = (TextView) dialog.findViewById(R.id.tvVille);
        TextView tvCin = (TextView) dialog.findViewById(R.id.tvCin);
        TextView tvType = (TextView) dialog.findViewById(R.id.tvType);
        TextView tvAddress = (TextView) dialog.findViewById(R.id.tvAddress);
        TextView tvTag = (TextView) dialog.findViewById(R.id.tvTag);
        final TextView tvTagLabel = (TextView) dialog.findViewById(R.id.tv8_tag);
        TextView tvCard = (TextView) dialog.findViewById(R.id.tvCard);
        Button dialogOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
        Button dialogCancel = (Button) dialog.findViewById(R.id.dialogBtnCancel);
        TextView tvAddresseLabel = (TextView) dialog.findViewById(R.id.tv7);

        tvNom.setText(formData.get("lastName"));
        tvPrenom.setText(formData.get("firstName"));
        tvPhone.setText(formData.get("phone"));
        tvVille.setText(formData.get("city"));
        tvCin.setText(formData.get("cin"));
        // The type is kept as text in the map and parsed back to an int to look up its display
        // name.
        tvType.setText(memberForm.resolveTypeName(Integer.valueOf(formData.get("type"))));
        tvAddress.setText(formData.get("address"));
        tvCard.setText(formData.get("cardID"));

        // An empty tag hides the tag row and also the address row; a filled tag shows both and
        // fills in the tag value.
        if (shouldHideTagLine()) {
            tvTagLabel.setVisibility(View.GONE);
            tvTag.setVisibility(View.GONE);
            tvAddresseLabel.setVisibility(View.GONE);
            tvAddress.setVisibility(View.GONE);
        }
        else {
            tvTagLabel.setVisibility(View.VISIBLE);
            tvTag.setVisibility(View.VISIBLE);
            tvAddresseLabel.setVisibility(View.VISIBLE);
            tvAddress.setVisibility((View.VISIBLE));
            tvTag.setText(formData.get("tagID"));
        }

        dialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a connection, the user is sent to the server and the outcome arrives later
                // as a bus event; a known tag updates its holder instead. Without one, the user
                // is saved locally right away.
                if (hasActiveConnection() && updateMode) {
                    userService.updatePOS(formData, UPDATE_POS_CODE);
                }
                else if (hasActiveConnection()) {
                    User user = userRepository.bindValuesToUser(formData, null, new User());
                    // The progress dialog stays open until one of the bus handlers dismisses it
                    // after createUser answers.
                    pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
                    userService.createUser(user, CREAT_CODE);
                }
                else {
                    // With no connection the member is saved on the device at once, whatever
                    // updateMode says.
                    createOnSdCard();
                }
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

    private boolean shouldHideTagLine() {
        // Only an empty string counts as no tag, so a tag made of spaces still shows its row.
        return formData.get("tagID").isEmpty();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here stops bus events from reaching the activity while it is paused; the
        // pause time is saved so onResume can measure the absence.
        BusProvider.getInstance().unregister(this);
        long tStart = System.currentTimeMillis();
        SharedPreferences prf = getSharedPreferences("SESSION_DETAILS",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prf.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        memberForm.stopLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        SharedPreferences prf = getSharedPreferences("SESSION_DETAILS",
                MODE_PRIVATE);
        long tStart = prf.getLong("tStart", 0);
        // A stored time of 0 means no pause was recorded yet, or that the session file was already
        // cleared by an earlier expiry.
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;

            // Example: paused at 10 000 ms and resumed at 311 000 ms gives 301.0 seconds, which is
            // over 300, so the three preference files are cleared and the login screen opens.
            if (elapsedSeconds > 300.0) {
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME",
                        0);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER",
                        0);
                SharedPreferences prf3  = getSharedPreferences("SESSION_DETAILS",
                        0);
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(appContext, R.string.session_expired_msg,
                        Toast.LENGTH_LONG).show();
                // NEW_TASK together with CLEAR_TASK empties the back stack, so this form cannot be
                // reached again with back.
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * Simple alert whose Ok button only closes it.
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
     * Same alert, but Ok also starts the given intent once the alert is closed.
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

    private boolean hasActiveConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network info means there is no active network, which counts as offline.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni == null) {
            return false;
        }

        return ni.isConnected();
    }
    /**
     * The scanned tag is already in use: the form switches to update mode and swaps the confirm
     * button for the update button and its note.
     */
    @Subscribe
    public void onDuplicatedTagEvent(DuplicatedTagEvent event) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        updateMode = true;
        confirmBtn.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        updatePdvNote.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onDuplicatedCardEvent(DuplicatedCardEvent event) {
        if (pDialog != null) {
            pDialog.dismiss();
        }

        showAlert(getString(R.string.used_card));
    }

    @Subscribe
    public void onSuccessEvent(SuccessEvent event) {
        int rCode = event.getRequestCode();

        if (pDialog != null) {
            pDialog.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        // A successful tag check means the tag is free, so the form goes back to create mode.
        if (rCode == TAG_EXISTS_CODE) {
            updateMode = false;
            updateButton.setVisibility(View.GONE);
            confirmBtn.setVisibility(View.VISIBLE);
            updatePdvNote.setVisibility(View.GONE);
        }
        else if (rCode == CARD_EXISTS_CODE) {
            // A successful card check reopens the confirmation dialog with the current formData.
            setupDialog();
        }
        else if (rCode == UPDATE_POS_CODE) {
            // After an update the user is taken straight to CommercialActivity, without an alert.
            Toast.makeText(appContext, R.string.user_updated_successfully, Toast.LENGTH_LONG).show();
            Intent commercialActivity = new Intent(getApplicationContext(), CommercialActivity_.class);
            commercialActivity.putExtra("rootLoginID", rootCardId);
            startActivity(commercialActivity);
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        if (pDialog != null) {
            pDialog.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserCreatedEvent(UserCreatedEvent event) {
        if (pDialog != null) {
            pDialog.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        Intent targetIntent = new Intent(appContext, CommercialActivity_.class);
        targetIntent.putExtra("rootLoginID", rootCardId);
        showAlert(event.getMessage(), targetIntent);
    }

    @Subscribe
    public void onFormErrorEvent(FormErrorEvent errors) {
        if (pDialog != null) {
            pDialog.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        List<ResponseMessage> results = errors.getResults();

        // Each message is followed by a newline, so "a" and "b" become "a\nb\n"; an empty list
        // gives an alert with an empty message.
        String msgString = "";

        for (ResponseMessage result : results) {
            msgString += result.getMessage() + "\n";
        }
        showAlert(msgString);
    }

    /**
     * Saves the member on the device, closes any open dialogs, shows the waiting message and moves
     * on to CommercialActivity; on this path pDialog is normally null, since only the online
     * create shows it.
     */
    private void createOnSdCard() {
        User user = userRepository.bindValuesToUser(formData, null, new User());
        user.save();
        if (pDialog != null) {
            pDialog.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }
        Toast.makeText(appContext, userCreatedWaiting, Toast.LENGTH_LONG).show();
        Intent commercialActivity = new Intent(getApplicationContext(), CommercialActivity_.class);
        commercialActivity.putExtra("rootLoginID", rootCardId);
        startActivity(commercialActivity);
    }

}
