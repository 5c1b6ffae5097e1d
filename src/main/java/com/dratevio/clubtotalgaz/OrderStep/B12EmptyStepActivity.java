/*
 * Edits the empty B12 bottle count of an order in progress, on the same shared OrderStep row as
 * the other step screens, found by the step id in the intent extras. No transaction is read here,
 * so input has no cap and previous and next are fixed: B06EmptyStepActivity_ and
 * P34EmptyStepActivity_. Each move saves the field first, then forwards agentName, driverCardId,
 * pdvCardId and stepId. Cancel reopens the driver screen from the local user table or from an
 * online lookup answered on the event bus. A pause of more than 300 seconds clears the stored
 * login data and returns to login.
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

@EActivity(R.layout.b12_empty_order_step)
public class B12EmptyStepActivity extends AppCompatActivity {

    /**
     * Request code for the online lookup in backToDriverActivity; onUserFoundEvent acts only on
     * events carrying it.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;
    private Context appContext = this;
    private String agentName;
    /**
     * receiveIntent overwrites this, with null if the extra is absent.
     */
    private String driverCardId = "";
    private String pdvCardId;

    @ViewById
    EditText b12EmptyField;

    @ViewById
    Button confirmButton;

    @ViewById
    Button cancelButton;

    @ViewById
    ImageButton previousButton;

    @ViewById
    ImageButton nextButton;

    @ViewById
    TextView venteAgentName;


    /**
     * Set from the extras; replaced by a new record's id when no row matches, so later screens
     * share that row.
     */
    private String stepId = "";
    private OrderStep currentStep;


    @Bean
    UserRepository userRepository;

    @Bean
    UserService userService;

    @AfterViews
    void init() {
        // Runs before the query, because stepId comes from the extras.
        receiveIntent();
        venteAgentName.setText(agentName);
        // first() yields null when no row has this step_id, which the branch below handles.
        currentStep = Select.from(OrderStep.class).where(Condition.prop("step_id").eq(stepId)).first();
        if (currentStep == null) {
            currentStep = new OrderStep();
            currentStep.save();
            // The id read right after saving is the one every later intent carries.
            stepId = currentStep.getStepId();
        }
        // A stored 0 shows as an empty field; reading back an empty field yields 0, so the value
        // round-trips.
        if (currentStep.getB12Empty() != 0) {
            b12EmptyField.setText("" + currentStep.getB12Empty());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_step, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Menu and buttons share handlers; any other id only reaches super.
        switch (itemId) {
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

    @Click(R.id.previousButton)
    void previousButton() {
        // Saved before leaving, so the earlier screen, reloading the same row, keeps this value.
        persistData();

        // Always goes back to the B06 empty screen; no quantity is checked here.
        Intent prevIntent = new Intent(appContext, B06EmptyStepActivity_.class);
        prevIntent.putExtra("agentName", agentName);
        prevIntent.putExtra("driverCardId", driverCardId);
        prevIntent.putExtra("pdvCardId", pdvCardId);
        prevIntent.putExtra("stepId", stepId);
        startActivity(prevIntent);
    }

    @Click(R.id.nextButton)
    void nextButton() {
        persistData();
        // Fixed next step, the P34 empty screen; this screen reads no transaction to choose
        // otherwise.
        Intent nextIntent = new Intent(appContext, P34EmptyStepActivity_.class);
        nextIntent.putExtra("agentName", agentName);
        nextIntent.putExtra("driverCardId", driverCardId);
        nextIntent.putExtra("pdvCardId", pdvCardId);
        nextIntent.putExtra("stepId", stepId);
        startActivity(nextIntent);

    }

    @Click(R.id.confirmButton)
    void confirmButton() {

        // Saved first so isAllEmpty counts this field; e.g. 0 here and 0 everywhere else shows the
        // no_bottle_value alert and stays on this screen.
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

    private void persistData() {
        int b12EmptyQte = getQteValue();
        // Overwrites the stored value on every call, with 0 when the field is blank.
        currentStep.setB12Empty(b12EmptyQte);
        currentStep.save();

    }

    private int getQteValue() {
        int qte = 0;
        String value = b12EmptyField.getText().toString();
        if (!value.isEmpty()) {
            try {
                // abs stores a typed "-7" as 7; unlike the B06 screen, there is no upper bound.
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

    private void backToDriverActivity() {
        try {
            // Local lookup first; a missing user throws UserNotFoundException, and the catch
            // starts the online lookup.
            final User user = userRepository.findByCardId(driverCardId);
            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);

            // Set only on this local path; the bus path in onUserFoundEvent starts the driver
            // screen without it.
            DriverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(DriverActivityIntent);
        } catch (UserNotFoundException ex) {
            //if not in db, so well get it online
            userService.findByCard(driverCardId, BACK_TO_DRIVER_CODE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While unregistered, a UserFoundEvent from a lookup started here is not delivered;
        // onResume registers again.
        BusProvider.getInstance().unregister(this);

        long tStart = System.currentTimeMillis();

        //Get the session details preferences
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        //Open the editor to store the pause timestamp
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong("tStart", tStart);
        editor.apply();

    }

    @Override
    protected void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);

        //Get the pause timestamp from the session details
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        // Default 0 means no pause was recorded, which skips the expiry check.
        long tStart = preferences.getLong("tStart", 0);

        //Open the editor for the context to remove the stored entry
        SharedPreferences.Editor editor = preferences.edit();

        if (tStart > 0) {

            long tEnd = System.currentTimeMillis();

            long tDelta = tEnd - tStart;
            // Dividing by 1000.0 keeps fractions: 300,500 ms is 300.5 s, just over the limit.
            double elapsedSeconds = tDelta / 1000.0;

            // Removes the timestamp whatever the outcome, so the next resume needs a fresh pause
            // before it measures anything.
            editor.clear().apply();

            //After more than 5 minutes the session expires and the user goes back to login
            if (elapsedSeconds > 300) {
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", MODE_PRIVATE);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);

                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();

                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                // Clearing the task keeps this order screen from staying reachable after logout.
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }

    }

    /**
     * The system back key is ignored; the order chain is left only through this screen's own
     * actions.
     */
    @Override
    public void onBackPressed() {
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(appContext);
        builder1.setMessage(message);
        // Can be dismissed without pressing Ok as well.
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
    public void onErrorEvent(ErrorEvent error) {
        // Any ErrorEvent posted while this screen is visible becomes an alert over this step.
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {
        // Events for other request codes pass through untouched.
        if (event.getRequestCode() == BACK_TO_DRIVER_CODE) {
            final User user = event.getUser();
            //Intent with driver params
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
