/*
 * Edits one quantity, the B06 empty count, of an OrderStep record in a multi-screen order flow.
 * The record is looked up in the local ORM database by the step id passed in the launching intent,
 * or created if none matches. The previous, next and confirm actions save the field to that record
 * and then pass the same four extras on, so each screen works on the same record. Cancel goes back
 * to the driver screen using a local user lookup, or a remote one answered on the Otto bus.
 * onPause and onResume together time how long the app spends in the background and log out after
 * more than 300 seconds.
 */
package com.dratevio.clubtotalgaz.OrderStep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.DriverActivity_;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.LoginActivity_;
import com.dratevio.clubtotalgaz.Model.OrderStep;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.R;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations generates B06EmptyStepActivity_, which injects the annotated views and beans;
 * intents must target the underscore classes for that injection to happen.
 */
@EActivity(R.layout.b06_empty_order_step)
public class B06EmptyStepActivity extends AppCompatActivity {
    private String agentName;
    private String pdvCardId;
    /**
     * Holds the activity itself and is used as the Context for intents, dialogs and the toast.
     */
    private Context appContext = this;
    /**
     * Passed with the remote user lookup and checked in onUserFoundEvent, so only the answer to
     * this request starts the driver screen.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;
    private String driverCardId = "";
    /**
     * Replaced in init by the id of a newly created record when no row matched, so later screens
     * get an id that exists.
     */
    private String stepId = "";

    @ViewById
    TextView venteAgentName;

    @ViewById
    EditText b06EmptyField;

    @ViewById
    Button cancelButton;

    @ViewById
    ImageButton previousButton;

    @ViewById
    ImageButton nextButton;

    @ViewById
    Button confirmButton;

    @Bean
    UserService userService;

    @Bean
    UserRepository userRepository;

    private OrderStep currentStep;


    /**
     * receiveIntent must run before the query because the query filters on the intent's stepId.
     * The field is filled only for a nonzero stored value: a stored 12 shows "12", while a stored
     * 0 leaves the field blank.
     */
    @AfterViews
    void init() {
        receiveIntent();
        venteAgentName.setText(agentName);

        currentStep = Select.from(OrderStep.class)
                .where(Condition.prop("step_id").eq(stepId))
                .first();

        if(currentStep == null) {
            currentStep = new OrderStep();
            currentStep.save();
            stepId = currentStep.getStepId();
        }

        if(currentStep.getB06Empty() != 0)
            b06EmptyField.setText(currentStep.getB06Empty()+"");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_step, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each menu item calls the same method as its on-screen button, so both paths save and
     * navigate the same way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //Action bar simple click
        switch (id) {
            case R.id.action_back:
                previousButton();
                break;
            case R.id.action_confirm:
                confirmButton();
                break;
            case R.id.action_rollback:
                cancelButton();
                break;
            case R.id.action_next:
                nextButton();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.cancelButton)
    void cancelButton() {
        backToDriverActivity();
    }

    /**
     * Saving before leaving keeps the typed value. The same stepId makes the previous screen load
     * this record rather than a new one.
     */
    @Click(R.id.previousButton)
    void previousButton() {
        persistData();
        Intent prevIntent = new Intent(appContext, B03EmptyStepActivity_.class);
        prevIntent.putExtra("agentName", agentName);
        prevIntent.putExtra("driverCardId", driverCardId);
        prevIntent.putExtra("pdvCardId", pdvCardId);
        prevIntent.putExtra("stepId", stepId);
        startActivity(prevIntent);
    }

    @Click(R.id.nextButton)
    void nextButton() {
        persistData();
        Intent nextIntent = new Intent(appContext, B12EmptyStepActivity_.class);
        nextIntent.putExtra("agentName", agentName);
        nextIntent.putExtra("driverCardId", driverCardId);
        nextIntent.putExtra("pdvCardId", pdvCardId);
        nextIntent.putExtra("stepId", stepId);
        startActivity(nextIntent);
    }

    /**
     * persistData runs first so that isAllEmpty checks the record with the current field value.
     * When it reports true, an alert shows and the screen stays; otherwise the flow moves on to
     * LastStepActivity_.
     */
    @Click(R.id.confirmButton)
    void confirmButton() {
        persistData();
        if (currentStep.isAllEmpty()){
            showAlert(getString(R.string.no_bottle_value));
        }
        else {
            Intent nextIntent = new Intent(appContext, LastStepActivity_.class);
            nextIntent.putExtra("agentName", agentName);
            nextIntent.putExtra("driverCardId", driverCardId);
            nextIntent.putExtra("pdvCardId", pdvCardId);
            nextIntent.putExtra("stepId", stepId);
            startActivity(nextIntent);
        }
    }

    /**
     * A blank field stores 0, so clearing the field erases a quantity saved earlier.
     */
    private void persistData() {
        int b06EmptyQte = getQteValue();
        currentStep.setB06Empty(b06EmptyQte);
        currentStep.save();
    }

    /**
     * A blank field gives 0, "-5" gives 5 through Math.abs, and text Integer.valueOf cannot parse,
     * such as "99999999999", throws and leaves 0.
     */
    private int getQteValue() {
        String value = b06EmptyField.getText().toString();
        int qte = 0;
        if(!value.isEmpty()) {
            try {
                qte = Math.abs(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                // too long for an int: counts as empty
            }
        }
        return qte;
    }

    /**
     * An extra missing from the intent sets its field to null, replacing the initial empty string.
     */
    private void receiveIntent() {
        agentName = getIntent().getStringExtra("agentName");
        driverCardId = getIntent().getStringExtra("driverCardId");
        pdvCardId = getIntent().getStringExtra("pdvCardId");
        stepId = getIntent().getStringExtra("stepId");
    }

    /**
     * The local repository is tried first. On UserNotFoundException the remote lookup is started
     * and the driver screen opens later in onUserFoundEvent. That needs the activity to still be
     * registered on the bus, which it is only between onResume and onPause.
     */
    private void backToDriverActivity() {
        //find the current user
        try {
            User user = userRepository.findByCardId(driverCardId);

            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);
            DriverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(DriverActivityIntent);

        }catch (UserNotFoundException e) {
            userService.findByCard(driverCardId, BACK_TO_DRIVER_CODE);
        }
    }

    /**
     * Unregistering stops bus events from reaching a hidden screen. The pause time saved here is
     * what onResume measures against.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);

        //session details
        long tStart = System.currentTimeMillis();
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    /**
     * A tStart of 0 is the default and means no pause was recorded, so nothing is checked.
     * Example: paused at 1,000,000 ms and resumed at 1,400,000 ms gives 400 s, which is over 300,
     * so the saved login, driver and session data are cleared and the login screen replaces the
     * task. Resumed at 1,200,000 ms gives 200 s, and only the session file is cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        //session details
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
        long tStart = preferences.getLong("tStart", 0);

        SharedPreferences.Editor editor = preferences.edit();

        if (tStart > 0){
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;

            //clear time value
            editor.clear().apply();

            // session expires after 300 seconds in the background
            if (elapsedSeconds > 300.0){
                SharedPreferences authPreferences = getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
                SharedPreferences driverPref = getSharedPreferences("CONNECTED_DRIVER", Context.MODE_PRIVATE);
                SharedPreferences sessionDetails = getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);

                authPreferences.edit().clear().apply();
                driverPref.edit().clear().apply();
                sessionDetails.edit().clear().apply();

                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }

        }

    }

    /**
     * Left empty so the system back key does nothing; leaving the screen goes only through the
     * buttons or menu.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The dialog can be dismissed by tapping outside it or with Ok.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the message of any ErrorEvent posted on the bus while this screen is resumed.
     */
    @Subscribe
    public void onErrorEvent(ErrorEvent error){
        showAlert(error.getMessage());
    }

    /**
     * Answers the remote lookup from backToDriverActivity. Unlike the local path, this intent does
     * not set FLAG_ACTIVITY_NO_ANIMATION.
     */
    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {
        if (event.getRequestCode() == BACK_TO_DRIVER_CODE){
            User user = event.getUser();
            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);

            startActivity(DriverActivityIntent);
        }
    }
}
