/*
 * Edits the B12 quantity of an OrderStep record inside a multi-screen order flow, capped and
 * routed by the driver's current TransactionLine. init reads the handoff extras, loads or creates
 * the step, and pre-fills the field. When a transaction exists, init also shows its Sortie B12
 * quantity and bounds the input with it. Previous and next save the field through persistData,
 * then pick the neighbouring screen from whichever Sortie quantities are nonzero, while confirm
 * saves and goes to the last step. Cancel looks the driver up locally or through UserService,
 * whose answer comes back on the Otto bus, and onPause and onResume enforce a 300-second session
 * timeout.
 */
package com.dratevio.clubtotalgaz.OrderStep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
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
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.R;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Utils.InputFilterMinMax;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.b12_order_step)
public class B12StepActivity extends AppCompatActivity {

    @ViewById
    Button cancelButton, confirmButton;

    @ViewById
    EditText b12Field;

    @ViewById
    TextView b12TV;

    @ViewById
    ImageButton previousButton, nextButton;

    @ViewById
    TextView venteAgentName;

    @Bean
    TransactionRepository transRepository;

    @Bean
    UserService userService;

    @Bean
    UserRepository userRepository;

    private String agentName;

    /**
     * Set at construction, so it is the activity itself; it is the context for intents, dialogs
     * and toasts.
     */
    private Context appContext = this;

    /**
     * The row this screen edits; init sets it before any action runs, and each navigation saves it
     * again.
     */
    private OrderStep currentStep;

    /**
     * Null when transRepository finds no current transaction for the driver card; the input cap
     * and both routing methods check for this before use.
     */
    private TransactionLine currentTransaction;

    /**
     * Replaced in receiveIntent, where a missing extra leaves it null.
     */
    private String driverCardId = "";

    private String pdvCardId;

    private String stepId = "";

    /**
     * Sent with findByCard and compared in onUserFoundEvent, so only the lookup this screen
     * started leads to navigation.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;


    @AfterViews
    void init() {

        // Runs first because both the step query and the transaction lookup depend on the extras
        // read here.
        receiveIntent();
        venteAgentName.setText(agentName);
        // first() returns null when no row matches this step_id, which sends control into the
        // new-step branch.
        currentStep = Select.from(OrderStep.class).where(Condition.prop("step_id").eq(stepId)).first();
        if (currentStep == null) {

            currentStep = new OrderStep();
            currentStep.save();
            // The new row's id replaces stepId, so every extra sent onward refers to the step just
            // created.
            stepId = currentStep.getStepId();
        }

        // A stored 0 keeps the field empty; getQteValue turns empty text back into 0, so nothing
        // is lost.
        if (currentStep.getB12() != 0){
            b12Field.setText(currentStep.getB12() + "");

        }

        // Keyed on driverCardId, which is why it comes after receiveIntent.
        currentTransaction = transRepository.getCurrentTransaction(driverCardId);
        if (currentTransaction != null) {
            int b12Qte = currentTransaction.getSortie().getB12Qte();
            // Example: with a Sortie B12 quantity of 10, the label gains a second line "(10)" and
            // the field gets an InputFilterMinMax from 0 to 10. Without a transaction no cap is
            // installed.
            b12TV.setText(b12TV.getText().toString() + "\n(" + b12Qte + ")");
            b12Field.setFilters(new InputFilter[]{new InputFilterMinMax(0, b12Qte)});
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_step, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Menu items call the same methods as the buttons, so saving and routing behave
        // identically from either.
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
        // Leaves without persistData, so the current field text is not saved.
        backToDriverActivity();
    }

    @Click(R.id.previousButton)
    void previousButton() {
        persistData();
        // A null result, when there is no transaction or no earlier nonzero quantity, sends the
        // user to the driver screen instead of a previous step.
        Class<? extends AppCompatActivity> previousStep = detectPreviousStep();

        if (previousStep == null) {
            backToDriverActivity();
        } else {
            Intent prevIntent = new Intent(appContext, previousStep);
            prevIntent.putExtra("agentName", agentName);
            prevIntent.putExtra("driverCardId", driverCardId);
            prevIntent.putExtra("pdvCardId", pdvCardId);
            prevIntent.putExtra("stepId", stepId);

            startActivity(prevIntent);
        }
    }

    @Click(R.id.nextButton)
    void nextButton() {
        persistData();
        // detectNextStep has a non-null return on every path, so this Intent always has a target.
        Intent nextIntent = new Intent(appContext, detectNextStep());
        nextIntent.putExtra("agentName", agentName);
        nextIntent.putExtra("driverCardId", driverCardId);
        nextIntent.putExtra("pdvCardId", pdvCardId);
        nextIntent.putExtra("stepId", stepId);

        startActivity(nextIntent);
    }

    @Click(R.id.confirmButton)
    void confirmButton() {
        // Saving first lets isAllEmpty judge the value just entered; if it reports true an alert
        // keeps the user here, otherwise LastStepActivity_ receives the four usual extras.
        persistData();
        if (currentStep.isAllEmpty()) {
            showAlert(getString(R.string.no_bottle_value));
        } else {
            Intent nextIntent = new Intent(appContext, LastStepActivity_.class);
            nextIntent.putExtra("agentName", agentName);
            nextIntent.putExtra("driverCardId", driverCardId);
            nextIntent.putExtra("pdvCardId", pdvCardId);
            nextIntent.putExtra("stepId", stepId);

            startActivity(nextIntent);
        }
    }


    /**
     * Checks B06 first and then B03, returning the screen of the first nonzero Sortie quantity.
     * Example: B06 at 0 and B03 at 5 gives B03StepActivity_, and both at 0 gives null.
     */
    @Nullable
    private Class<? extends AppCompatActivity> detectPreviousStep() {
        Class<? extends AppCompatActivity> prvStep;
        if (currentTransaction == null) return null;
        if (currentTransaction.getSortie().getB06Qte() != 0) {
            prvStep = B06StepActivity_.class;
        } else if (currentTransaction.getSortie().getB03Qte() != 0) {
            prvStep = B03StepActivity_.class;
        } else {
            return null;
        }
        return prvStep;
    }

    /**
     * A nonzero Sortie B34 quantity leads to P34StepActivity_; otherwise, and also when there is
     * no transaction, the flow skips to B03EmptyStepActivity_.
     */
    @Nullable
    private Class<? extends AppCompatActivity> detectNextStep() {
        Class<? extends AppCompatActivity> nxtStep;
        if (currentTransaction == null) return B03EmptyStepActivity_.class;
        if (currentTransaction.getSortie().getB34Qte() != 0) {
            nxtStep = P34StepActivity_.class;
        } else {
            nxtStep = B03EmptyStepActivity_.class;
        }
        return nxtStep;
    }

    private void persistData() {
        // Writes the field back into the step and saves it, since every following screen reloads
        // the step from the database.
        int b12Qte = getQteValue();
        currentStep.setB12(b12Qte);
        currentStep.save();
    }

    /**
     * Empty text yields 0 and "-3" yields 3 through Math.abs; text beyond int range, such as
     * "99999999999", throws NumberFormatException and stays 0.
     */
    private int getQteValue() {
        String value = b12Field.getText().toString();
        int qte = 0;
        if (!value.isEmpty()){
            try {
                qte = Math.abs(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                // too long for an int: counts as empty
            }
        }

        return qte;
    }


    private void receiveIntent() {

        agentName = getIntent().getStringExtra("agentName");
        driverCardId = getIntent().getStringExtra("driverCardId");
        pdvCardId = getIntent().getStringExtra("pdvCardId");
        stepId = getIntent().getStringExtra("stepId");

    }

    /**
     * Uses the local driver record when there is one; on UserNotFoundException it asks
     * UserService, and onUserFoundEvent finishes the navigation once the user is posted on the
     * bus.
     */
    private void backToDriverActivity() {

        try {
            User user = userRepository.findByCardId(driverCardId);
            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);
            // setFlags overwrites any earlier flags, so the driver screen opens with no transition
            // animation.
            DriverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);


            startActivity(DriverActivityIntent);
        } catch (UserNotFoundException e) {
            userService.findByCard(driverCardId, BACK_TO_DRIVER_CODE);
        }
    }

    /**
     * Empty on purpose so the system back key is ignored; leaving goes only through the buttons or
     * menu, which save first.
     */
    @Override
    public void onBackPressed() {
        //disable the back button
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration lasts only from onResume to onPause, so subscriber methods run only while
        // this screen is in front.
        BusProvider.getInstance().unregister(this);
        //save the session persistTime
        final long tStart = System.currentTimeMillis();
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        // The stored pause time lets onResume work out how long the app was away.
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // get the session persistTime
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        // Returns 0 when nothing is stored, for example after a clear, in which case no timeout
        // check runs.
        final long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // if we have a persistTime then it means that we have already been here
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            // The stamp is cleared once read, so each pause counts once. Example: a stamp of 5,000
            // ms and a resume at 306,000 ms gives 301.0 seconds, which exceeds 300 and logs out.
            editor.clear().apply();


            // expire the session after 300 seconds = 5 mins
            if (elapsedSeconds > 300) {

                // Wipes the authentication, connected-driver and session files, then starts
                // LoginActivity_ with NEW_TASK and CLEAR_TASK, dropping the order screens from the
                // back stack.
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", 0);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", 0);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", 0);
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                Intent myIntent = new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }
        }
    }

    /**
     * Cancelable, so tapping outside the dialog or pressing Ok both just close it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(appContext);
        builder1.setMessage(message);
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }


    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        // Shows the message of any ErrorEvent posted while this screen is registered on the bus.
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {

        // UserFoundEvents carrying any other request code are ignored.
        if (event.getRequestCode() == BACK_TO_DRIVER_CODE) {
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
