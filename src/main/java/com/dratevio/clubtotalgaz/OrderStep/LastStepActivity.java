/*
 * Books a finished order step as a sale. On setup it loads the OrderStep named by the intent's
 * stepId and finds the driver's current transaction. It turns every positive quantity of the step
 * into an OrderLine of a new Purchase and hands a map of all quantities to the transaction
 * repository. If the repository accepts the order, the step is marked DONE; if it refuses, the
 * purchase is deleted and the reason is shown. Leaving opens the driver screen from the local user
 * record or, failing that, from an asynchronous lookup answered on the event bus, and a resume
 * more than 300 seconds after a pause logs the session out.
 */
package com.dratevio.clubtotalgaz.OrderStep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.DriverActivity_;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Exception.NotAllowedOrderException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.LoginActivity_;
import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.OrderStep;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.R;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.blank)
public class LastStepActivity extends AppCompatActivity {
    /**
     * Kept so that toasts, dialogs and intents built inside listeners use the activity itself as
     * their context.
     */
    private Context appContext = this;
    /**
     * Passed as the flag argument of addOrder: ROOT_FULL for the full-bottle lines, ROOT_EMPTY for
     * both the empty and the Except lines.
     */
    public static final int ROOT_FULL= 100, ROOT_EMPTY = 200;
    /**
     * Request code handed to the user lookup service; onUserFoundEvent acts only on answers that
     * carry it.
     */
    public static final int BACK_TO_DRIVER_CODE = 2202;

    private String agentName, pdvCardId;
    /**
     * The empty defaults are overwritten by receiveIntent, and getStringExtra gives null for a
     * missing extra.
     */
    private String  driverCardId = "", stepId = "";
    /**
     * Filled by bindValues with every input key and its quantity, zeros included; this whole map
     * is what execOrder receives.
     */
    private HashMap<String, Integer>  orderValues ;
    /**
     * Created in init only after the step and transaction checks pass, so bindValues and addOrder
     * never run while it is null.
     */
    private Purchase purchase = null;
    @Bean
    UserRepository userRepository;
    @Bean
    UserService userService;

    @Bean
    TransactionRepository transRepository;
    /**
     * Null from getCurrentTransaction makes init show a toast and leave before anything is saved.
     */
    private TransactionLine transaction;
    /**
     * Read by step_id; its status becomes DONE only after execOrder returns without an exception.
     */
    private OrderStep currentStep;

    @AfterViews
    void init() {

        // Must run first: the step query and the transaction lookup both use the ids it fills in.
        receiveIntent();
        // first() yields null when no row has this step_id, which the next check turns into a
        // toast and a return to the driver screen.
        currentStep =  Select.from(OrderStep.class).where(Condition.prop("step_id").eq(stepId)).first();

        //show toast and go back to the driver activity
        if(currentStep == null){
            Toast.makeText(appContext,R.string.no_bottle_value, Toast.LENGTH_LONG).show();
            backToDriverActivity();
            return;
        }
        // A step already booked, when the screen is made anew (e.g. on a rotation), is not booked again.
        if(OrderStep.DONE.equals(currentStep.getStatus())){
            return;
        }

        transaction = transRepository.getCurrentTransaction(driverCardId);
        if(transaction == null){
            Toast.makeText(appContext, R.string.aucune_sortie_detectee, Toast.LENGTH_LONG).show();
            backToDriverActivity();
            return;
        }
        purchase = new Purchase(driverCardId,pdvCardId );

        // Order matters: bindValues saves the lines and the purchase and fills orderValues, which
        // achieveOrder then passes on.
        bindValues();
        achieveOrder();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_simple, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items act before the super call; any other item gets only the base handling.
        int id = item.getItemId();
        switch (id){
            case R.id.action_home:
                backToDriverActivity();
                break;
            case R.id.action_logout:
                logoutBtn();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    void logoutBtn(){
        // Only CONNECTED_DRIVER is cleared here, while the session expiry in onResume also clears
        // AUTHENTICATION_FILE_NAME and SESSION_DETAILS.
        SharedPreferences prfs = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
        prfs.edit().clear().apply();
        // NEW_TASK with CLEAR_TASK drops every activity of the task, so no order screen stays
        // reachable behind the login screen.
        Intent logoutIntent = new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(logoutIntent);
    }
    //go back to initial Homepage when End btn is clicked
    private void backToDriverActivity(){
        // The driver screen needs the user's names and credentials. If the local repository has no
        // user for the card, a service lookup starts instead, and onUserFoundEvent opens the
        // screen when the answer arrives on the bus.
        try{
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

    private void receiveIntent(){
        agentName = getIntent().getStringExtra("agentName");
        driverCardId = getIntent().getStringExtra("driverCardId");
        pdvCardId = getIntent().getStringExtra("pdvCardId");

        stepId = getIntent().getStringExtra("stepId");
    }

    /**
     * Each of the twelve step quantities goes two ways: addOrder makes a line only when it is
     * positive, while the map always gets the value. For example, B12 = 3 and B03 = 0 give one B12
     * line of type vente, yet the map holds both bv_B12_input = 3 and bv_B03_input = 0.
     */
    private void  bindValues(){
        orderValues = new HashMap<>();

        // B12 full
        addOrder(currentStep.getB12(),"B12", "vente",ROOT_FULL);
        orderValues.put("bv_B12_input", currentStep.getB12());

        //B03 full
        addOrder(currentStep.getB03(), "B03", "vente", ROOT_FULL);
        orderValues.put("bv_B03_input", currentStep.getB03());

        //B06 full
        addOrder(currentStep.getB06(), "B06", "vente", ROOT_FULL);
        orderValues.put("bv_B06_input", currentStep.getB06());

        //P34 full
        addOrder(currentStep.getP34(), "P34", "vente", ROOT_FULL);
        // Map keys are used exactly as written; the three P34 quantities go under the bv_B34,
        // em_B34 and fb_B34 names.
        orderValues.put("bv_B34_input", currentStep.getP34());

        // B12 Empty
        addOrder(currentStep.getB12Empty(),"B12_Empty", "vides", ROOT_EMPTY);
        orderValues.put("em_B12_input", currentStep.getB12Empty());

        //B03 Empty
        addOrder(currentStep.getB03Empty(), "B03_Empty", "vides", ROOT_EMPTY);
        orderValues.put("em_B03_input", currentStep.getB03Empty());

        //B06 Empty
        addOrder(currentStep.getB06Empty(), "B06_Empty", "vides", ROOT_EMPTY);
        orderValues.put("em_B06_input", currentStep.getB06Empty());

        //P34 Empty
        addOrder(currentStep.getP34Empty(), "P34_Empty", "vides", ROOT_EMPTY);
        orderValues.put("em_B34_input", currentStep.getP34Empty());

        // B12 Except
        addOrder(currentStep.getB12Except(), "B12_Except", "autre",ROOT_EMPTY);
        orderValues.put("fb_B12_input", currentStep.getB12Except());

        //B03 Except
        addOrder(currentStep.getB03Except(), "B03_Except", "autre", ROOT_EMPTY);
        orderValues.put("fb_B03_input", currentStep.getB03Except());

        //B06 Except
        addOrder(currentStep.getB06Except(), "B06_Except", "autre", ROOT_EMPTY);
        orderValues.put("fb_B06_input", currentStep.getB06Except());

        //P34 Except
        addOrder(currentStep.getP34Except(), "P34_Except", "autre", ROOT_EMPTY);
        orderValues.put("fb_B34_input", currentStep.getP34Except());


        // The purchase is marked valid and saved only after all its lines are added; if execOrder
        // then refuses, achieveOrder deletes it again.
        purchase.setValid("true");
        purchase.save();
    }

    /**
     * A zero or negative quantity adds nothing: no row is saved and the purchase's item list is
     * unchanged. Each saved line carries the purchase id as read at call time, its product name
     * and the type string vente, vides or autre.
     */
    private void addOrder(int qte, String productName, String orderType, int flag) {
        Log.w("AddOrder Function", "Qte :>" + qte);
        if(qte > 0){

            OrderLine order = new OrderLine();
            order.setPurchaseId(purchase.getPurchaseId());
            order.setProductName(productName);
            order.setQte(qte);
            order.setType(orderType);

            order.save();
            purchase.addItem(order );
        }
    }

    private void achieveOrder(){
        try {
            // If execOrder throws, the status stays open, so a rebuilt screen would reach
            // bindValues and execOrder again.
            transRepository.execOrder(transaction, orderValues);
            currentStep.setStatus(OrderStep.DONE);
            currentStep.save();
        } catch (NotAllowedOrderException e) {
            e.printStackTrace();
            // The lines and purchase saved in bindValues are removed through the repository before
            // the message is shown.
            transRepository.deletePurchase(purchase);
            showAlert(e.getMessage());
        }
    }

    @Click(R.id.end_step_btn)
    void goBack(){

        // The toast and the return to the driver screen happen on every click, whatever
        // achieveOrder's outcome.
        Toast.makeText(appContext, R.string.vente_saved, Toast.LENGTH_LONG).show();

        backToDriverActivity();
    }

    private void showAlert(String msg){
        // A dialog needs an activity window, hence appContext; the OK button only closes it, and
        // cancelable also lets back or an outside tap dismiss it.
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

    @Override
    protected void onPause() {
        super.onPause();
        // With the unregister here, bus events such as the user lookup answer reach this screen
        // only while it is in the foreground.
        BusProvider.getInstance().unregister(this);
        // The pause time goes to SESSION_DETAILS under tStart, the same key that
        // P34EmptyStepActivity reads, so the next resume can measure the time away.
        long tStart = System.currentTimeMillis();

        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the timeout check, pairing with the unregister in onPause.
        BusProvider.getInstance().register(this);
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", 0);
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();

        // tStart is 0 when no pause was stamped or the file was cleared, and then no check is
        // made.
        if(tStart > 0){

            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;

            // The whole SESSION_DETAILS file is cleared on each resume that found a stamp, so
            // every pause is measured once.
            editor.clear().apply();

            //_300 seconds == 5 mn

            if(elapsedSeconds > 300){

                // A pause of 301000 ms gives 301.0 > 300, so the authentication, driver and
                // session files are cleared and login opens on a fresh task; 300000 ms gives
                // exactly 300.0 and the session stays.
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
     * Back is swallowed, so the only ways out are the end button and the menu items.
     */
    @Override
    public void onBackPressed() {
        // Not allowed to go back
    }

    /**
     * Delivered only while registered, between onResume and onPause, and shows the event's message
     * in an alert.
     */
    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event){
        // Lookups started with any other request code are ignored; the intent is built the same
        // way as in backToDriverActivity.
        if(event.getRequestCode() ==  BACK_TO_DRIVER_CODE){
            User user = event.getUser();
            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);
            DriverActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(DriverActivityIntent);
        }
    }
}
