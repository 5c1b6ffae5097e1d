/*
 * Records the P34 quantity for one order step in the OrderStep row whose step_id matches the
 * stepId extra, and creates a new row when none matches. It also loads the driver's current
 * TransactionLine: its sortie B34 quantity is appended to the label and caps what the field
 * accepts. The previous button goes back to the B12, B06 or B03 step, choosing the first of these,
 * in that order, whose sortie quantity is nonzero, or to the driver screen when all three are
 * zero. The next button goes to the B03 empty step, and confirm goes to the last step unless the
 * whole order is empty. Each of these three saves the field first and passes on the same four
 * extras, so the chain of screens shares one row. Session expiry and the remote user lookup work
 * through shared preferences and the Otto bus.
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

@EActivity(R.layout.p34_order_step)
public class P34StepActivity extends AppCompatActivity {

    /**
     * The activity itself, used as the Context for intents, dialogs and toasts.
     */
    private Context appContext = this;

    @ViewById
    TextView venteAgentName;

    @ViewById
    TextView p34TV;

    @ViewById
    EditText p34Field;

    @ViewById
    Button cancelButton;

    @ViewById
    Button confirmButton;

    @ViewById
    ImageButton nextButton;

    @ViewById
    ImageButton previousButton;

    private OrderStep currentStep;
    /**
     * The driver's current transaction, or null when none is returned. It decides the input cap
     * here and the target of previousButton.
     */
    private TransactionLine currentTransaction;
    private String driverCardId = "";
    private String pdvCardId ;
    private String agentName ;
    /**
     * receiveIntent overwrites this default with the extra, which is null when absent. init may
     * then replace it with the id of a newly created step.
     */
    private String stepId = "";


    @Bean
    TransactionRepository transRepository;

    @Bean
    UserRepository userRepository;

    @Bean
    UserService userService;

    /**
     * Passed to UserService.findByCard so that onUserFoundEvent acts only on lookups started by
     * backToDriverActivity.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;

    @AfterViews
    void init() {
        // The extras must be read first because stepId is the key for the step query and
        // driverCardId is the key for the transaction lookup.
        receiveIntent();
        venteAgentName.setText(agentName);
        // recover the existing order step that matches the step id
        currentStep = Select.from(OrderStep.class)
                .where(Condition.prop("step_id").eq(stepId))
                .first();

        // When no row matches, an empty step is saved and stepId takes its id, so the following
        // screens receive the new id.
        if (currentStep == null){
            currentStep = new OrderStep();
            currentStep.save();
            stepId = currentStep.getStepId();
        }

        // Zero counts as not entered, so a stored 0 leaves the field blank.
        if ( currentStep.getP34() != 0 ){
            p34Field.setText(currentStep.getP34()+"");
        }

        // Without a transaction, the label stays as it is and the field has no range filter.
        currentTransaction = transRepository.getCurrentTransaction(driverCardId);
        if ( currentTransaction != null){
            int p34Qte = currentTransaction.getSortie().getB34Qte();
            // Appends the available count on a new line. For example, a sortie B34 quantity of 8
            // turns the label "P34" into "P34" followed by "(8)".
            p34TV.setText(p34TV.getText().toString()+"\n("+p34Qte+")");
            // setFilters replaces any filters set in the layout. The range 0 to p34Qte is enforced
            // by InputFilterMinMax as the user types.
            p34Field.setFilters(new InputFilter[]{ new InputFilterMinMax(0, p34Qte)});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_step, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /*
    * Toolbar listeners
    * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each toolbar item calls the method of the matching button, so toolbar next skips the
        // empty-order check just like the next image button.
        switch (itemId){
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

    /**
     * Leaves without calling persistData, so the unsaved field value is dropped.
     */
    @Click(R.id.cancelButton)
    void cancelButton() {
        backToDriverActivity();
    }

    @Click(R.id.previousButton)
    void previousButton() {
        // save the current value and go to the previous activity
        persistData();
        // When there is no transaction, or the sortie has no B12, B06 or B03 quantity, null is
        // returned and the driver screen opens instead.
        Class<? extends AppCompatActivity> previousStep = detectPreviousStep();
        // if the back value is null, then redirect to driver activity
        if (previousStep == null){
            backToDriverActivity();
        }else {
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
        // save the current value and go to the next activity
        persistData();
        // Continues to the B03 empty step without the isAllEmpty check that confirmButton runs.
        Intent nextIntent = new Intent(appContext, B03EmptyStepActivity_.class); // next activity
        nextIntent.putExtra("agentName",agentName);
        nextIntent.putExtra("driverCardId",driverCardId);
        nextIntent.putExtra("pdvCardId",pdvCardId);
        nextIntent.putExtra("stepId",stepId);
        startActivity(nextIntent);
    }

    @Click(R.id.confirmButton)
    void confirmButton() {
        // save the current value and go to the next activity
        persistData();
        /*
        * control inputs before to navigate down
        * */
        if ( currentStep.isAllEmpty()){
            showAlert(getString(R.string.no_bottle_value));
        } else {
            // go to next activity
            Intent nextIntent = new Intent(appContext, LastStepActivity_.class);
            nextIntent.putExtra("agentName",agentName);
            nextIntent.putExtra("driverCardId",driverCardId);
            nextIntent.putExtra("pdvCardId",pdvCardId);
            nextIntent.putExtra("stepId",stepId);
            startActivity(nextIntent);
        }
    }

    @Nullable
    private Class<? extends AppCompatActivity> detectPreviousStep(){
        // The checks go from B12 down to B03, so the screen just before this one is the last step
        // type the sortie actually loads. For example, B12 = 0 and B06 = 4 go back to B06,
        // whatever B03 holds.
        if ( currentTransaction == null ) return null;
        Class<? extends AppCompatActivity> prvStep;
        if ( currentTransaction.getSortie().getB12Qte() != 0 ){
            prvStep = B12StepActivity_.class;
        } else if ( currentTransaction.getSortie().getB06Qte() != 0 ) {
            prvStep = B06StepActivity_.class;
        } else if ( currentTransaction.getSortie().getB03Qte() != 0 ) {
            prvStep = B03StepActivity_.class;
        } else return null;

        return prvStep;
    }

    private void persistData(){
        int p34Qte         = getQteValue();
        currentStep.setP34(p34Qte);
        currentStep.save();
    }

    /**
     * Empty or int-overflowing text gives 0, and otherwise the sign is dropped, so "-3" gives 3.
     * The input filter normally keeps the value within 0 to the sortie count.
     */
    private int getQteValue(){
        String value = p34Field.getText().toString();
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

    /**
     * getStringExtra returns null for a missing extra, so driverCardId and stepId can become null
     * despite their defaults.
     */
    private void receiveIntent(){
        agentName       = getIntent().getStringExtra("agentName");
        driverCardId    = getIntent().getStringExtra("driverCardId");
        pdvCardId       = getIntent().getStringExtra("pdvCardId");
        stepId          = getIntent().getStringExtra("stepId");
    }

    /**
     * Tries the local repository first. On UserNotFoundException it starts a remote lookup, and
     * the driver screen is then opened from onUserFoundEvent.
     */
    private void backToDriverActivity(){
        try{
            User user = userRepository.findByCardId(driverCardId);
            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName",  user.getFirstName());
            DriverActivityIntent.putExtra("lastName",   user.getLastName());
            DriverActivityIntent.putExtra("username",   user.getUsername());
            DriverActivityIntent.putExtra("password",   user.getPassword());
            DriverActivityIntent.putExtra("cardId",     driverCardId);
            // setFlags replaces any flags with NO_ANIMATION alone, and only this path sets it.
            DriverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(DriverActivityIntent);
        }catch(UserNotFoundException excp){
            userService.findByCard(driverCardId,BACK_TO_DRIVER_CODE);
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here and registering in onResume keeps bus delivery limited to the time
        // this screen is in the foreground.
        super.onPause();
        // unregister bus
        BusProvider.getInstance().unregister(this);
        // pause session time and store current time
        long tStart  = System.currentTimeMillis();
        SharedPreferences preferences =
                getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    @Override
    protected void onResume () {
        super.onResume();
        // register bus
        BusProvider.getInstance().register(this);
        // get pause time, and calculate delta T
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        // The default 0 means no pause was recorded, as after a clear, so no expiry check happens.
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();
        if ( tStart > 0){
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            // For example, a gap of 300,500 ms gives 300.5 seconds, which is over the limit, while
            // exactly 300,000 ms gives 300.0 seconds and keeps the session.
            double elapsedSeconds = tDelta / 1000.0;
            // reset session settings
            editor.clear().apply();
            // check the elapsed seconds
            if ( elapsedSeconds > 300.0){
                // destroy sharedPrf data
                // inform the user
                // navigate to the login activity
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
                // On expiry the authentication, driver and session files are emptied. Login starts
                // with NEW_TASK and CLEAR_TASK, which removes the screens already in the task.
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", Context.MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * The empty body makes hardware back do nothing, so navigation only goes through the buttons,
     * most of which save first.
     */
    @Override
    public void onBackPressed() {
        // disable hardware back button for this activity
    }

    private void showAlert(String message){

        // The dialog has one Ok button that cancels it. Being cancelable, it also closes on
        // outside touch or back.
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

    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        // Shows the message of any ErrorEvent posted while this screen is registered on the bus.
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {
        // Events with other request codes are ignored. The driver screen gets the same extras as
        // in backToDriverActivity, apart from the flag.
        if(event.getRequestCode()==BACK_TO_DRIVER_CODE){
            User user = event.getUser();
            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName",  user.getFirstName());
            DriverActivityIntent.putExtra("lastName",   user.getLastName());
            DriverActivityIntent.putExtra("username",   user.getUsername());
            DriverActivityIntent.putExtra("password",   user.getPassword());
            DriverActivityIntent.putExtra("cardId",     driverCardId);
            startActivity(DriverActivityIntent);
        }
    }
}
