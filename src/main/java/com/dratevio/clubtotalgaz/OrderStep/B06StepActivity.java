/*
 * Edits the B06 bottle quantity of an order in progress. It is one screen in a chain of step
 * screens that share one OrderStep row, found by the step id in the intent extras. On start it
 * loads or creates that row and pre-fills the field; when the driver has a current transaction, it
 * shows the transaction's B06 amount and caps input at it. Previous, next and confirm each save
 * the field first, then start the chosen screen with agentName, driverCardId, pdvCardId and
 * stepId. Cancel reopens the driver screen, and a pause of more than 300 seconds ends the session.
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

@EActivity(R.layout.b06_order_step)
public class B06StepActivity extends AppCompatActivity {

    /**
     * Request code passed to userService.findByCard and checked in onUserFoundEvent, so only
     * answers to this screen's own lookup reopen the driver screen.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;
    private Context appContext = this;
    private String agentName;
    /**
     * Starts empty, but receiveIntent replaces it with the extra, which is null if the sender put
     * none.
     */
    private String driverCardId = "";
    private String pdvCardId;

    @ViewById
    EditText b06Field;

    @ViewById
    ImageButton previousButton;

    @ViewById
    ImageButton nextButton;

    @ViewById
    Button confirmButton;

    @ViewById
    Button cancelButton;

    @ViewById
    TextView venteAgentName;

    @ViewById
    TextView b06TV;

    /**
     * Key of the shared OrderStep row; if no row matches, init replaces it with the id of a newly
     * saved one, so the following screens keep editing that same record.
     */
    private String stepId = "";
    private OrderStep currentStep;
    /**
     * Null when the driver has no current transaction; then no input cap is set, previous leads to
     * the driver screen and next to the B03 empty screen.
     */
    private TransactionLine currentTransaction;

    @Bean
    TransactionRepository transRepository;

    @Bean
    UserRepository userRepository;

    @Bean
    UserService userService;

    @AfterViews
    void init() {
        // Must run first, since the step query and the transaction lookup below both use the
        // extras it reads.
        receiveIntent();
        venteAgentName.setText(agentName);
        // Sugar ORM query on the step_id column; first() gives null when no row matches, which the
        // branch below handles.
        currentStep = Select.from(OrderStep.class).where(Condition.prop("step_id").eq(stepId)).first();
        if (currentStep == null) {
            currentStep = new OrderStep();
            currentStep.save();
            stepId = currentStep.getStepId();
        }
        // A stored 0 is left as an empty field rather than "0"; getQteValue reads an empty field
        // back as 0, so the value round-trips.
        if (currentStep.getB06() != 0) {
            b06Field.setText("" + currentStep.getB06());
        }
        currentTransaction = transRepository.getCurrentTransaction(driverCardId);
        if (currentTransaction != null) {
            int b06Qte = currentTransaction.getSortie().getB06Qte();
            // Appends the available amount on a new line, e.g. a B06 quantity of 5 turns the label
            // into its text followed by "\n(5)".
            b06TV.setText(b06TV.getText().toString() + "\n(" + b06Qte + ")");
            // Bounds typed input by 0 and b06Qte; with b06Qte 0 only 0 fits.
            b06Field.setFilters(new InputFilter[]{new InputFilterMinMax(0, b06Qte)});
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

        // Menu items reuse the button handlers, so both paths save and navigate the same way; any
        // other id only reaches super.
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
        // Saving before leaving keeps the entered value when the earlier screen reloads the same
        // OrderStep row.
        persistData();
        Class<? extends AppCompatActivity> previousStep = detectPreviousStep();
        // Null means no earlier step applies, so going back leads out to the driver screen
        // instead.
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
        // Same save-then-start order as previousButton; detectNextStep never returns null, so the
        // Intent always has a target.
        persistData();
        Intent nextIntent = new Intent(appContext, detectNextStep());
        nextIntent.putExtra("agentName", agentName);
        nextIntent.putExtra("driverCardId", driverCardId);
        nextIntent.putExtra("pdvCardId", pdvCardId);
        nextIntent.putExtra("stepId", stepId);
        startActivity(nextIntent);
    }

    @Click(R.id.confirmButton)
    void confirmButton() {

        // Saved before the check so isAllEmpty sees this screen's value too, e.g. entering 2 here
        // lets confirm pass even when every other quantity is 0.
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

    @Nullable
    private Class<? extends AppCompatActivity> detectPreviousStep() {
        Class<? extends AppCompatActivity> step;
        // Without a transaction there is no B03 quantity to test, so the caller falls back to the
        // driver screen.
        if (currentTransaction == null) return null;
        // The B03 screen is the previous step only when its quantity is non-zero: B03Qte 4 gives
        // B03StepActivity_, 0 gives null.
        if (currentTransaction.getSortie().getB03Qte() != 0) {
            step = B03StepActivity_.class;
        } else {
            step = null;
        }
        return step;
    }

    @Nullable
    private Class<? extends AppCompatActivity> detectNextStep() {
        Class<? extends AppCompatActivity> nxtStep;
        // The checks run in a fixed order: B12 first, then B34, and the B03 empty screen when
        // neither has a quantity, or without a transaction. Every branch sets a class, so this never returns null.
        if (currentTransaction == null) return B03EmptyStepActivity_.class;
        if (currentTransaction.getSortie().getB12Qte() != 0) {
            nxtStep = B12StepActivity_.class;
        } else if (currentTransaction.getSortie().getB34Qte() != 0) {
            nxtStep = P34StepActivity_.class;
        } else {
            nxtStep = B03EmptyStepActivity_.class;
        }
        return nxtStep;
    }

    private void persistData() {
        // Reads the field on every call and overwrites the stored B06 value, with 0 when the field
        // is blank.
        int b06Qte = getQteValue();
        currentStep.setB06(b06Qte);
        currentStep.save();
    }

    private int getQteValue() {
        int qte = 0;
        String value = b06Field.getText().toString();
        if (!value.isEmpty()) {
            try {
                // Math.abs turns a typed "-3" into 3, so a negative count is never stored.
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
            // Tries the local table first; a UserNotFoundException sends control to the online
            // lookup in the catch.
            final User user = userRepository.findByCardId(driverCardId);
            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);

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

        // While unregistered, bus events posted during the pause don't reach this screen; onResume
        // registers it again.
        BusProvider.getInstance().unregister(this);

        // Moment of leaving; onResume compares against it to decide whether the session expired.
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
        // 0 when nothing is stored, e.g. after a cleared session, which the check below treats as
        // no pause to measure.
        long tStart = preferences.getLong("tStart", 0);

        //Open the editor for the context to remove the stored entry
        SharedPreferences.Editor editor = preferences.edit();

        if (tStart > 0) {

            long tEnd = System.currentTimeMillis();

            // E.g. paused at 1,000,000 ms and resumed at 1,301,000 ms gives 301 seconds, over the
            // 300 limit; exactly 300.0 does not expire.
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;

            // Clears the whole SESSION_DETAILS file, so the same pause is never measured twice.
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
                // NEW_TASK with CLEAR_TASK drops this and every other screen of the task, so back
                // cannot return into the order.
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }

    }

    /**
     * The empty body disables the system back key; the screen is left only through its buttons and
     * menu.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Cancelable, so the dialog also closes without pressing Ok.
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
     * Any ErrorEvent posted while this screen is registered becomes an alert here.
     */
    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {
        // Events with other request codes are ignored here.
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
