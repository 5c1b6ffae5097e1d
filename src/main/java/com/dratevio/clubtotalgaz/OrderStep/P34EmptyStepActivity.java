/*
 * Edits the P34 empty quantity of an OrderStep record that the order screens share through the
 * stepId extra. Setup loads that record, or creates and saves a new one when none matches, and
 * shows the stored quantity. Previous, next and confirm each save the field into the record first.
 * They then pass the same four extras to B12EmptyStepActivity_, B03ExceptStepActivity_ or, when
 * the step holds any quantity, LastStepActivity_. Cancel returns to the driver screen, and a
 * resume more than 300 seconds after a pause logs the session out.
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

@EActivity(R.layout.p34_empty_order_step)
public class P34EmptyStepActivity extends AppCompatActivity {
    private Context appContext = this;
    /**
     * Same value as in LastStepActivity; onUserFoundEvent reacts only to lookups started with it.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;

    private String agentName, pdvCardId;
    /**
     * The empty defaults are replaced in receiveIntent, and a missing extra leaves null.
     */
    private String  driverCardId = "",  stepId = "";
    @Bean
    UserRepository userRepository;
    @Bean
    UserService userService;

    @ViewById
    TextView venteAgentName;

    @ViewById
    EditText p34EmptyField;

    @ViewById
    ImageButton previousButton;
    @ViewById
    ImageButton nextButton;
    @ViewById
    Button confirmButton;

    @ViewById
    Button cancelButton;

    /**
     * Loaded or created in init; every button handler writes into it and saves it, so it must be
     * set before any click.
     */
    private OrderStep currentStep;

    @AfterViews
    void init(){
        receiveIntent();

        // agentName is taken straight from the intent and only displayed here, then passed on to
        // the next screen.
        venteAgentName.setText(agentName);

        currentStep =  Select.from(OrderStep.class).where(Condition.prop("step_id").eq(stepId)).first();

        // With no match, a fresh record is saved and its id taken, so the screens that follow
        // receive a stepId that exists.
        if(currentStep == null){ // we create new record

            currentStep = new OrderStep();
            currentStep.save();
            stepId = currentStep.getStepId();
        }

        // A zero quantity leaves the field blank instead of showing 0; getQteValue turns a blank
        // field back into 0.
        if(currentStep.getP34Empty() != 0){

            p34EmptyField.setText(""+currentStep.getP34Empty());

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_step, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu items call the same handlers as the on-screen buttons, so both paths save the
        // field before moving on.
        int id = item.getItemId();
        switch (id){
            case R.id.action_back:
                previousButton();
                break;
            case R.id.action_next:
                nextButton();
                break;
            case R.id.action_rollback:
                cancelButton();
                break;
            case R.id.action_confirm:
                confirmButton();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.cancelButton)
    void cancelButton(){
        // Cancel does not save the field; whatever the record already holds stays as it was.
        backToDriverActivity();
    }

    @Click(R.id.previousButton)
    void previousButton(){
        // Saved before leaving, so the previous screen, which reads the record by stepId, sees
        // this quantity.
        persistData();

        //go previous
        Intent prevIntent = new Intent(appContext, B12EmptyStepActivity_.class);

        // The extras are passed on as received, except that stepId may now be the id of a record
        // created in init.
        prevIntent.putExtra("agentName", agentName);
        prevIntent.putExtra("driverCardId", driverCardId);
        prevIntent.putExtra("pdvCardId", pdvCardId);
        prevIntent.putExtra("stepId", stepId);

        startActivity(prevIntent);
    }

    @Click(R.id.nextButton)
    void nextButton(){
        // The same save-then-forward pattern as previousButton, toward the B03 Except screen.
        persistData();

        //go next
        Intent nextIntent = new Intent(appContext, B03ExceptStepActivity_.class);

        nextIntent.putExtra("agentName", agentName);
        nextIntent.putExtra("driverCardId", driverCardId);
        nextIntent.putExtra("pdvCardId", pdvCardId);
        nextIntent.putExtra("stepId", stepId);

        startActivity(nextIntent);
    }
    @Click(R.id.confirmButton)
    void confirmButton(){
        // Saving first means isAllEmpty sees the value just typed: with every other quantity at 0,
        // a 2 here still opens the last step.
        persistData();

        //if no value is entered
        if(currentStep.isAllEmpty()){

            showAlert(getString(R.string.no_bottle_value));

        }else{

            //go to the last step
            Intent nextIntent = new Intent(appContext, LastStepActivity_.class);

            nextIntent.putExtra("agentName", agentName);
            nextIntent.putExtra("driverCardId", driverCardId);
            nextIntent.putExtra("pdvCardId", pdvCardId);
            nextIntent.putExtra("stepId", stepId);

            startActivity(nextIntent);
        }

    }

    private void persistData(){

        // Called by each navigation handler; the value replaces what the record held, so clearing
        // the field stores 0.
        int p34EmptyQte = getQteValue();

        currentStep.setP34Empty(p34EmptyQte);
        currentStep.save();
    }

    /**
     * Returns a count for ordinary input: "" gives 0, "7" gives 7, and "-7" gives 7 through
     * Math.abs.
     */
    private int getQteValue(){
        String value = p34EmptyField.getText().toString();
        int qte = 0;

        if(!value.isEmpty()){

            try {
                qte = Math.abs(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                // too long for an int: counts as empty
            }
        }

        return  qte;
    }
    private void receiveIntent(){
        agentName = getIntent().getStringExtra("agentName");
        driverCardId = getIntent().getStringExtra("driverCardId");
        pdvCardId = getIntent().getStringExtra("pdvCardId");

        // stepId may be null on the first screen of a step, and init then creates the record.
        stepId = getIntent().getStringExtra("stepId");
    }


    //go back to the driver homepage
    private void backToDriverActivity(){
        try{
            // The driver screen needs the user's names and credentials. When the local repository
            // has no user for the card, a service lookup starts instead, and onUserFoundEvent
            // opens the screen once the bus delivers the answer.
            User user = userRepository.findByCardId(driverCardId);
            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);
            DriverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(DriverActivityIntent);
        }catch (UserNotFoundException e){
            userService.findByCard(driverCardId,BACK_TO_DRIVER_CODE);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // With the unregister here, lookup answers and errors reach this screen only while it is
        // in the foreground.
        BusProvider.getInstance().unregister(this);
        // The stamp under tStart in SESSION_DETAILS is read by the next onResume, here or in
        // LastStepActivity, to measure the time away.
        long tStart = System.currentTimeMillis();

        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();

    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();

        // A stamp of 0 means no pause was recorded or the file was already cleared, so there is
        // nothing to check.
        if(tStart > 0){

            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;

            // Clearing on every measured resume makes each pause count once, whatever the outcome.
            editor.clear().apply();

            //_300 seconds == 5 mn

            if(elapsedSeconds > 300){

                // A pause of 301000 ms gives 301.0 > 300, so the authentication, driver and
                // session files are cleared and login replaces the whole task; exactly 300000 ms
                // keeps the session.
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", 0);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", 0);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", 0);

                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();

                Toast toast = Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG);
                toast.show();

                Intent logoutIntent = new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(logoutIntent);
            }

        }

    }

    /**
     * Back is swallowed, so the step is left only through the buttons or the menu.
     */
    @Override
    public void onBackPressed() {
        // Not allowed to go back
    }

    /**
     * A dialog needs the activity window, hence appContext; OK simply cancels it, and cancelable
     * lets back or an outside tap dismiss it too.
     */
    private void showAlert(String msg){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(appContext);
        builder1.setMessage(msg);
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
     * Delivered only between onResume and onPause, and shows the error's message in an alert.
     */
    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event){
        // Answers to lookups with any other request code are ignored; the intent otherwise matches
        // the one built in backToDriverActivity.
        if(event.getRequestCode() ==  BACK_TO_DRIVER_CODE){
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
