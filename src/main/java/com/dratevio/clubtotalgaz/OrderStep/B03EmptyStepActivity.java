/*
 * Runs one order step, generated by AndroidAnnotations, where the agent types a count into
 * b03EmptyField. The count is written into the OrderStep row named by the stepId extra and saved
 * before every move to another screen. Agent name, driver card, point-of-sale card and step id
 * arrive as intent extras and are passed on unchanged to the next step (B06EmptyStepActivity_), to
 * a previous step chosen from the current transaction's Sortie, or to LastStepActivity_ on
 * confirm. While resumed, the activity is registered on the Otto bus, and it uses a pause
 * timestamp in SESSION_DETAILS to log the user out after more than 300 seconds away.
 */
package com.dratevio.clubtotalgaz.OrderStep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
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
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.R;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.b03_empty_order_step)
public class B03EmptyStepActivity extends AppCompatActivity {
    /**
     * Passed to userService.findByCard and checked in onUserFoundEvent, so only the reply to this
     * lookup opens the driver screen.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;
    @Bean
    TransactionRepository transRepository;

    @Bean
    UserRepository userRepository;
    @Bean
    UserService userService;
    @ViewById
    EditText b03EmptyField;
    @ViewById
    Button confirmButton;
    @ViewById
    Button cancelButton;
    @ViewById
    ImageButton nextButton;
    @ViewById
    ImageButton previousButton;
    @ViewById
    TextView venteAgentName;

    private String agentName;
    private String driverCardId;
    /**
     * Initialised with the activity itself, which every Intent, Toast and dialog here uses as its
     * context.
     */
    private Context appContext = this;
    private TransactionLine currentTransaction;
    private String pdvCardId;
    private String stepId;
    private OrderStep currentStep;

    {
        // Defaults only; receiveIntent replaces them, and getStringExtra yields null for a missing
        // extra, so they can still end up null.
        driverCardId = "";
        stepId = "";
    }

    @AfterViews
    void init() {
        // Must run before the query below, which looks the step up by the received stepId.
        receiveIntent();
        venteAgentName.setText(agentName);
        // Sugar maps the stepId field to the step_id column; first() returns null when no row
        // matches, including when stepId is null.
        currentStep = Select.from(OrderStep.class).
                where(Condition.prop("step_id").eq(stepId)).
                first();
        // With no matching row, a new step is created and saved, and its id is adopted so that
        // every intent sent from here carries it forward.
        if(currentStep == null){
            currentStep = new OrderStep();
            currentStep.save();
            stepId = currentStep.getStepId();
        }
        // A stored zero is shown as a blank field; getQteValue turns blank back into 0, so the two
        // round-trip the same.
        if(currentStep.getB03Empty() !=0){
            b03EmptyField.setText(""+currentStep.getB03Empty());
        }
        // Can be null, which detectPreviousStep treats as "no previous step".
        currentTransaction = transRepository.getCurrentTransaction(driverCardId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_step, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_rollback:
                cancelButton();
                break;
            case R.id.action_back:
                previousButton();
                break;
            case R.id.action_next:
                nextButton();
                break;
            case R.id.action_confirm:
                confirmButton();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.cancelButton)
    void cancelButton() {
        backToDriverActivity();
    }

    @Click(R.id.previousButton)
    void previousButton() {
        // Saving first keeps the typed value when the user comes back to this step.
        persistData();
        Class<? extends AppCompatActivity> previousStep = detectPreviousStep();
        // Null when there is no transaction or all four sortie quantities are zero, and then the
        // user is sent back to the driver screen.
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
    void nextButton(){
        persistData();
        Intent nextIntent = new Intent(appContext,B06EmptyStepActivity_.class);
        nextIntent.putExtra("agentName", agentName);
        nextIntent.putExtra("driverCardId", driverCardId);
        nextIntent.putExtra("pdvCardId", pdvCardId);
        nextIntent.putExtra("stepId", stepId);
        startActivity(nextIntent);
    }

    @Click(R.id.confirmButton)
    void confirmButton() {
        persistData();
        // Checked after persistData, so the value just typed is part of the test.
        if(currentStep.isAllEmpty()){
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
     * Takes the first non-zero sortie quantity in the order b34, b12, b06, b03, for example b34 =
     * 0 and b12 = 5 gives B12StepActivity_. getSortie() is used without a null check, so a
     * non-null transaction must have its Sortie attached.
     */
    @Nullable
    private Class<? extends AppCompatActivity> detectPreviousStep() {
        Class<? extends AppCompatActivity> prvStep;
        if (currentTransaction == null) return null;
        if (currentTransaction.getSortie().getB34Qte() != 0) {
            prvStep = P34StepActivity_.class;
        } else if (currentTransaction.getSortie().getB12Qte() != 0) {
            prvStep = B12StepActivity_.class;
        } else if (currentTransaction.getSortie().getB06Qte() != 0) {
            prvStep = B06StepActivity_.class;
        } else if (currentTransaction.getSortie().getB03Qte() != 0) {
            prvStep = B03StepActivity_.class;
        } else {
            return null;
        }
        return prvStep;
    }

    private void persistData(){
        int b03EmptyQte = getQteValue();
        currentStep.setB03Empty(b03EmptyQte);
        currentStep.save();
    }

    /**
     * Examples: "" gives 0, "-7" gives 7 and "99999999999" fails parsing and gives 0;
     * "-2147483648" parses but Math.abs leaves it negative.
     */
    private int getQteValue() {
        String value = b03EmptyField.getText().toString();
        int qte = 0;
        if (!value.isEmpty()) {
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
     * Tries the local repository first. If the user is not stored locally, it asks userService
     * with BACK_TO_DRIVER_CODE, and the move to the driver screen then happens in
     * onUserFoundEvent. That handler only receives the reply while this activity is registered on
     * the bus.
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
            // Only this local path suppresses the transition animation; the event path in
            // onUserFoundEvent does not.
            DriverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(DriverActivityIntent);
        } catch (UserNotFoundException e) {
            userService.findByCard(driverCardId, BACK_TO_DRIVER_CODE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means bus events posted while paused do not reach this activity.
        BusProvider.getInstance().unregister(this);
        // The pause time is stored under the SESSION_DETAILS file so onResume can measure how long
        // the app was away.
        long tStart = System.currentTimeMillis();
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers before the timeout check, so events can arrive even on the resume that then
        // redirects to login.
        BusProvider.getInstance().register(this);
        SharedPreferences preferences =
                getSharedPreferences("SESSION_DETAILS", 0);
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // A value of 0 means no pause was recorded, for example after the file was cleared, and no
        // check is made.
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            // The timestamp is cleared on every resume, so each pause is measured once.
            editor.clear().apply();
            // Example: a resume 301 s after the pause exceeds 300 and clears the authentication,
            // connected-driver and session files before opening login with NEW_TASK and
            // CLEAR_TASK, which drops the back stack; exactly 300 s does not expire.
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

    /**
     * Left empty so the system back key does nothing; leaving this step goes only through the
     * buttons or the menu.
     */
    @Override
    public void onBackPressed() {
    }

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
     * Any ErrorEvent posted while this activity is registered is shown in the same dismissible
     * alert.
     */
    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {
        // UserFoundEvents with other request codes are ignored, so lookups started elsewhere do
        // not open the driver screen from here.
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
