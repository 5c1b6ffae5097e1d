/*
 * Records one bottle quantity, the B03 except count, into a stored OrderStep row that is found by
 * the stepId passed between screens. init reads the intent extras, loads or creates that row and
 * fills the field. Previous, next and confirm first write the field back through persistData, then
 * pass the same four extras to P34EmptyStepActivity_, B06ExceptStepActivity_ or LastStepActivity_.
 * Cancel returns to DriverActivity_, using the local user record or, if it is missing, a server
 * lookup whose answer arrives on the Otto bus. onPause and onResume share a timestamp in
 * SESSION_DETAILS and log the user out after more than five minutes away.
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
 * AndroidAnnotations generates the subclass B03ExceptStepActivity_ that binds the layout, views,
 * beans and click handlers, which is why other screens are started through underscore classes.
 */
@EActivity(R.layout.b03_except_order_step)
public class B03ExceptStepActivity extends AppCompatActivity {

    /**
     * Passed to userService.findByCard and checked again in onUserFoundEvent, so user-found events
     * that carry any other request code do not navigate from here.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;

    private Context appContext;
    /**
     * The row being edited, shared with the other step screens through stepId; init creates it
     * when no row matches, and each persistData call saves it again.
     */
    private OrderStep currentStep;
    /**
     * Both default to empty, but receiveIntent overwrites them with the intent values, which are
     * null for an absent extra.
     */
    private String driverCardId = "";
    private String stepId = "";
    private String pdvCardId;
    private String agentName;

    @ViewById
    TextView venteAgentName;
    @ViewById
    EditText b03ExceptField;
    @ViewById
    Button cancelButton;
    @ViewById
    Button confirmButton;
    @ViewById
    ImageButton previousButton;
    @ViewById
    ImageButton nextButton;

    @Bean
    UserService userService;
    @Bean
    UserRepository userRepository;


    /**
     * Runs after the views are bound, so the fields are non-null here; the intent has to be read
     * first because stepId selects which row to load.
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
            // The id is read only after saving, and from then on stepId names this new row in
            // every intent passed onward.
            currentStep.save();
            stepId = currentStep.getStepId();
        }
        //load values if exist
        if (currentStep.getB03Except() != 0) {
            // A stored 0 leaves the field blank, and getQteValue turns a blank field back into 0,
            // so blank and zero mean the same thing.
            b03ExceptField.setText(currentStep.getB03Except() + "");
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


        // Action bar items call the same handlers as the on-screen buttons, so both routes save
        // and navigate the same way.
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


    @Click(R.id.previousButton)
    void previousButton() {
        // The value is saved before leaving, so it stays in the shared row when the user comes
        // back or confirms from another step.
        persistData();
        //go to previous Step
        Intent prevIntent = new Intent(appContext,P34EmptyStepActivity_.class);
        prevIntent.putExtra("agentName",agentName);
        prevIntent.putExtra("driverCardId",driverCardId);
        prevIntent.putExtra("pdvCardId",pdvCardId);
        prevIntent.putExtra("stepId",stepId);
        // This activity is not finished, so it stays on the back stack under the screen that was
        // started.
        startActivity(prevIntent);
    }


    @Click(R.id.nextButton)
    void nextButton() {
        persistData();
        //go to next Step
        Intent nextIntent = new Intent(appContext,B06ExceptStepActivity_.class);
        nextIntent.putExtra("agentName",agentName);
        nextIntent.putExtra("driverCardId",driverCardId);
        nextIntent.putExtra("pdvCardId",pdvCardId);
        nextIntent.putExtra("stepId",stepId);
        startActivity(nextIntent);
    }

    /**
     * Saving first lets isAllEmpty see the value just typed; if the step counts as empty, an alert
     * is shown and the user stays here, otherwise the flow moves on to LastStepActivity_.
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

    private void persistData() {
        int b03ExceptQte = getQteValue();
        currentStep.setB03Except(b03ExceptQte);
        currentStep.save();

    }

    /**
     * A blank field gives 0, and Math.abs drops a leading minus, so typing -7 stores 7.
     */
    private int getQteValue() {
        int qte = 0;

        String value = b03ExceptField.getText().toString();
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
     * server is asked instead, and navigation then happens later in onUserFoundEvent.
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
            // onUserFoundEvent is started without this flag.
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
        // Paired with register in onResume, so bus events are delivered here only between resume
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
        // 0 is the default when no pause was recorded, and in that case the timeout check is
        // skipped.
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
            // The test is strictly greater: a gap of 301000 ms gives 301.0 and logs out, while
            // exactly 300000 ms gives 300.0 and keeps the session.
            if (elapsedSeconds > 300.0) {
                // if is greater than 300 seconds (5 minutes) logout
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", MODE_PRIVATE);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);

                // All three preference files are emptied; SESSION_DETAILS was already cleared
                // above, so the next resume finds no tStart.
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
