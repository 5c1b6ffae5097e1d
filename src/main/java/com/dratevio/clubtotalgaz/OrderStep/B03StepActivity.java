/*
 * Records the B03 quantity into a stored OrderStep row that is found by the stepId passed between
 * screens; its previous action leads back to the driver screen. init loads or creates that row and
 * also loads the driver's current TransactionLine. When that transaction exists, its issued B03
 * quantity is shown under the label and bounds the input, and its issued quantities later pick the
 * next screen in detectNextStep. Next and confirm save the field through persistData before
 * passing on the same four extras, while previous and cancel return to DriverActivity_ without
 * saving. onPause and onResume share a timestamp in SESSION_DETAILS and log the user out after
 * more than five minutes away.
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

/**
 * AndroidAnnotations generates B03StepActivity_ from this class, binding the layout, views, beans
 * and click handlers.
 */
@EActivity(R.layout.b03_order_step)
public class B03StepActivity extends AppCompatActivity {

    /**
     * Sent with the server user lookup and checked in onUserFoundEvent, so user-found events with
     * other codes do not navigate from here.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;

    private Context appContext;
    /**
     * The row shared with the other step screens through stepId; init creates it when none
     * matches, and persistData saves it again.
     */
    private OrderStep currentStep;
    /**
     * The driver's current transaction, or null when the repository returns none; the input bound
     * and detectNextStep both read it.
     */
    private TransactionLine currentTransaction;
    private String agentName;
    private String driverCardId = "";
    private String stepId = "";
    private String pdvCardId;

    @ViewById
    TextView venteAgentName;
    @ViewById
    EditText b03Field;
    @ViewById
    Button cancelButton;
    @ViewById
    Button confirmButton;
    @ViewById
    ImageButton previousButton;
    @ViewById
    ImageButton nextButton;
    @ViewById
    TextView b03TV;
    @Bean
    UserService userService;
    @Bean
    UserRepository userRepository;

    @Bean
    TransactionRepository transRepository;

    /**
     * Runs after the views are bound; receiveIntent must come first because both stepId and
     * driverCardId are needed for the lookups below.
     */
    @AfterViews
    void init() {
        appContext = this;

        receiveIntent();
        venteAgentName.setText(agentName);
        //Check current Step
        currentStep = Select.from(OrderStep.class)
                .where(Condition.prop("step_id").eq(stepId))
                .first();
        //if not exist
        if (currentStep == null) {
            //create one
            currentStep = new OrderStep();
            currentStep.save();
            // The id is read after saving, so from here on stepId names the new row in every
            // intent passed onward.
            stepId = currentStep.getStepId();
        }
        //load values if exist
        if (currentStep.getB03() != 0) {
            // A stored 0 leaves the field blank, and getQteValue reads a blank field back as 0.
            b03Field.setText(currentStep.getB03() + "");
        }

        currentTransaction = transRepository.getCurrentTransaction(driverCardId);
        // The label and input bound are applied only when a transaction exists; without one, the
        // field keeps its layout filters and any positive number is accepted.
        if (currentTransaction != null) {
            int b03Qte = currentTransaction.getSortie().getB03Qte();
            // Adds the issued quantity on a second line of the label; for example, 12 issued adds
            // a line reading (12).
            b03TV.setText(b03TV.getText().toString() + "\n(" + b03Qte + ")");
            // setFilters replaces any filters already on the field with a min/max filter bounded
            // by 0 and the issued B03 quantity.
            b03Field.setFilters(new InputFilter[]{new InputFilterMinMax(0, b03Qte)});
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
        // Handle action bar item clicks here.
        int id = item.getItemId();


        // Action bar items call the same handlers as the on-screen buttons, so both routes behave
        // the same way.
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

    private void receiveIntent() {
        agentName = getIntent().getStringExtra("agentName");
        driverCardId = getIntent().getStringExtra("driverCardId");
        pdvCardId = getIntent().getStringExtra("pdvCardId");
        stepId = getIntent().getStringExtra("stepId");
    }


    @Click(R.id.cancelButton)
    void cancelButton() {
        //terminate current activity, back to Driver activity
        backToDriverActivity();
    }


    /**
     * Unlike next and confirm, this path saves nothing, so a value typed but not yet saved is not
     * kept.
     */
    @Click(R.id.previousButton)
    void previousButton() {
        //go to Driver Activity
        backToDriverActivity();
    }


    @Click(R.id.nextButton)
    void nextButton() {
        // Saving happens before detectNextStep runs; the choice of screen depends only on the
        // transaction, not on the value typed.
        persistData();
        //go to next Step
        Intent nextIntent = new Intent(appContext,detectNextStep());
        nextIntent.putExtra("agentName",agentName);
        nextIntent.putExtra("driverCardId",driverCardId);
        nextIntent.putExtra("pdvCardId",pdvCardId);
        nextIntent.putExtra("stepId",stepId);
        startActivity(nextIntent);
    }

    /**
     * Saving first lets isAllEmpty see the value just typed; an empty step shows an alert and
     * stays here, otherwise the flow goes to LastStepActivity_.
     */
    @Click(R.id.confirmButton)
    void confirmButton() {
        persistData();
            if (currentStep.isAllEmpty()) {
                showAlert(getString(R.string.no_bottle_value));
            } else {
                //go to next Step
                Intent nextIntent = new Intent(appContext,LastStepActivity_.class);
                nextIntent.putExtra("agentName", agentName);
                nextIntent.putExtra("driverCardId", driverCardId);
                nextIntent.putExtra("pdvCardId", pdvCardId);
                nextIntent.putExtra("stepId", stepId);
                startActivity(nextIntent);
            }
    }

    @Nullable
    private Class<? extends AppCompatActivity> detectNextStep() {
        Class<? extends AppCompatActivity> nxtStep;
        // The screens are checked in a fixed order: B06, B12, then P34 (B34 quantity). The first
        // type issued in a nonzero quantity comes next. If none were issued, the flow goes to
        // B03EmptyStepActivity_. This uses the transaction loaded in init; without one, none were issued.
        if (currentTransaction == null) return B03EmptyStepActivity_.class;
        // Example: issued B06 0, B12 5 and B34 2 gives B12StepActivity_, because the first nonzero
        // count in the order wins.
        if (currentTransaction.getSortie().getB06Qte() != 0) {
            nxtStep = B06StepActivity_.class;
        } else if (currentTransaction.getSortie().getB12Qte() != 0) {
            nxtStep = B12StepActivity_.class;
        } else if (currentTransaction.getSortie().getB34Qte() != 0) {
            nxtStep = P34StepActivity_.class;
        } else {
            nxtStep = B03EmptyStepActivity_.class;
        }
        return nxtStep;
    }

    private void persistData() {
        int b03Qte = getQteValue();
        currentStep.setB03(b03Qte);
        currentStep.save();

    }

    /**
     * Math.abs drops a leading minus, so -7 becomes 7, and a blank field gives 0.
     */
    private int getQteValue() {
        int qte = 0;

        String value = b03Field.getText().toString();
        if (!value.isEmpty()) {
            try {
                qte = Math.abs(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                // too long for an int: counts as empty
            }
        }
        return qte;
    }

    /**
     * The locally stored user is tried first; when findByCardId throws UserNotFoundException, the
     * server is asked instead, and navigation waits for onUserFoundEvent.
     */
    private void backToDriverActivity() {
        // Retrieve user data
        try {
            User user = userRepository.findByCardId(driverCardId);

            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);
            // setFlags replaces every other flag with no-animation; the intent built in
            // onUserFoundEvent does not get it.
            DriverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(DriverActivityIntent);
        } catch (UserNotFoundException e) {
            // try to find user on server
            userService.findByCard(driverCardId, BACK_TO_DRIVER_CODE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onResume, so bus events reach this screen only between resume
        // and pause.
        BusProvider.getInstance().unregister(this);

        long tStart = System.currentTimeMillis();

        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The pause time stored here is what onResume measures the absence against.
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        //if app resumed check time elapsed
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        // 0 is the default when no pause was recorded, and the timeout check is then skipped.
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();

        //if tStart is greater than 0 (set onPause)
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            //calculte elapsed seconds
            double elapsedSeconds = tDelta / 1000.0;
            // clear the tStart shared pref once we calculated it
            editor.clear().apply();
            // The test is strictly greater: 301000 ms gives 301.0 and logs out, while exactly
            // 300000 ms gives 300.0 and keeps the session.
            if (elapsedSeconds > 300.0) {
                // if is greater than 300 seconds (5 minutes) logout
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", MODE_PRIVATE);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);

                // All three preference files are emptied, so the stored login, the connected
                // driver and the pause time are all gone.
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                // NEW_TASK together with CLEAR_TASK empties the task, so the order screens are no
                // longer beneath the login screen.
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * Left empty so the system back key does nothing; the user leaves this screen through the
     * buttons or the action bar items.
     */
    @Override
    public void onBackPressed() {

    }


    private void showAlert(String message) {
        final AlertDialog.Builder builder1 = new AlertDialog.Builder(appContext);

        builder1.setMessage(message);
        builder1.setCancelable(true);
        // Ok only closes the dialog, so the user stays on the current screen.
        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        // Called by the bus while this screen is registered; it shows the message of any
        // ErrorEvent that is posted.
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {

        // Only answers to the back-to-driver lookup lead to DriverActivity_; events with other
        // request codes are ignored.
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
