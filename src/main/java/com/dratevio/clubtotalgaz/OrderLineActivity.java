/*
 * Dispatches a sale to its first bottle step. It reads the driver and point-of-sale ids from its
 * intent, requires the driver to have a current transaction, and loads the driver locally or from
 * the web service. It then starts the step activity for the first bottle type with a non-zero
 * sortie quantity. Remote lookups carry request codes and are answered through bus events received
 * only while the screen is resumed. Back returns to DriverActivity, fetching the driver first if
 * needed, and the same five-minute inactivity rule as the driver screen ends the session.
 */
package com.dratevio.clubtotalgaz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.SuccessEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Exception.DuplicatedCardException;
import com.dratevio.clubtotalgaz.Exception.DuplicatedTagException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.OrderStep.B03StepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.B06StepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.B12StepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.P34StepActivity_;
import com.dratevio.clubtotalgaz.Repository.ITransactionRepository;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_order_line)
public class OrderLineActivity extends AppCompatActivity {
    @ViewById
    TextView venteAgentName;

    /**
     * Request codes sent with userService.findByCard. A reply tagged FIND_DRIVER_CODE leads to the
     * first step, and one tagged BACK_TO_DRIVER_CODE leads to DriverActivity.
     */
    public static final int AGENT_NAME_CODE = 2200;
    public static final int FIND_DRIVER_CODE = 2201;
    public static final int BACK_TO_DRIVER_CODE = 2202;
    private Context appContext = this;
    private String driverCardId = "";
    private String scannedTag = "";
    private String pdvCardId;
    private String stepId;
    /**
     * Compared with pdvCardId in isTheSamePdv; null there means the card could not be read.
     */
    private String scannedPDVCardId = null;
    /**
     * The driver's current transaction, set in init; its sortie quantities decide which step
     * opens.
     */
    private TransactionLine transaction;
    ProgressDialog pDialog;

    @Bean(TransactionRepository.class)
    ITransactionRepository transRepository;
    @Bean(UserRepository.class)
    IUserRepository userRepository;

    @Bean
    UserService userService;


    /**
     * Turn on wifi instance.
     */
    private void turnOnWifi(){
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiMgr.setWifiEnabled(true);
    }

    @AfterViews
    void init(){
        turnOnWifi();
        // All of these extras except scannedTag are forwarded unchanged to the step activity;
        // scannedTag is only stored.
        driverCardId = getIntent().getStringExtra("driverCardId");
        scannedTag = getIntent().getStringExtra("scannedTag");
        pdvCardId = getIntent().getStringExtra("pdvCardId");
        stepId = getIntent().getStringExtra("stepId");

        transaction = transRepository.getCurrentTransaction(driverCardId);
        // Without a current transaction there are no quantities to choose a step from, so the
        // screen closes before any lookup.
        if(transaction == null){
            Toast.makeText(appContext, R.string.aucune_sortie_detectee, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // fetch agent name from its cardid
        setAgentName();
    }


    // fetch agent name from its cardid
    private void setAgentName(){
        try {
            // The lookup uses the driver's card id. A local hit opens the first step at once; a
            // miss fetches the user and continues in onUserFoundEvent.
            User agent = userRepository.findByCardId(driverCardId);
            fireFirstStep(agent);
        }catch (UserNotFoundException ex){
            // agent not found in local database
            userService.findByCard(driverCardId, FIND_DRIVER_CODE);
        }
    }



    /**
     * Returns to DriverActivity with the driver's details as extras. If the driver is not stored
     * locally, it is fetched first and the same intent is built in onUserFoundEvent under
     * BACK_TO_DRIVER_CODE.
     */
    private void backToDriverActivity(){
        try {
            User user = userRepository.findByCardId(driverCardId);
            Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);
            startActivity(DriverActivityIntent);

        } catch (UserNotFoundException e) {
            userService.findByCard(driverCardId, BACK_TO_DRIVER_CODE);
        }
    }






    //---------------------- begin left session counter ------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        // Uses the same SESSION_DETAILS timestamp as the driver screen, so the 300 second rule
        // covers time away from either screen.
        long tStart = System.currentTimeMillis();
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();

    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();

        // A recorded pause longer than 300 seconds clears the login, driver and timer files and
        // restarts at login; a shorter pause only clears the timer.
        if(tStart > 0){
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            editor.clear().apply();

            if(elapsedSeconds > 300.0){
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", MODE_PRIVATE);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();

                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * Returns true only when a scanned card was read and equals pdvCardId. A null scan shows the
     * carte_illisible alert and returns false. Example: a scanned X with pdvCardId X gives true,
     * and a scanned Y gives false.
     */
    public boolean isTheSamePdv(){
        boolean theSamePdv = false;
        if(scannedPDVCardId != null){
            if(scannedPDVCardId.equals(pdvCardId)) theSamePdv = true;
        } else {
            showAlert(getString(R.string.carte_illisible));
        }
        return theSamePdv;
    }

    @Override
    public void onBackPressed() {
        // Back never simply finishes this screen; it always goes through backToDriverActivity.
        backToDriverActivity();
    }

    //--------------------------------------- end session counter ---------------------------------

    private void showAlert(String message){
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







    //------------------------------------Results from rest api
    @Subscribe
    public void onSuccessEvent(SuccessEvent event){
        // A success event only closes the loading dialog.
        if(pDialog!=null) pDialog.dismiss();
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error){
        if(pDialog!=null) pDialog.dismiss();
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {
        int rCode = event.getRequestCode();
        if(pDialog!=null) pDialog.dismiss();
        if(rCode == FIND_DRIVER_CODE){
            /* the server returned the agent: store it in the local database,
                then fire the first step of the selling process.
            */
            User agent = event.getUser();
            try {
                // Duplicate card or tag errors are ignored, so the first step still starts.
                userRepository.persist(agent);
            } catch (DuplicatedCardException e) {
            } catch (DuplicatedTagException e) {}

            fireFirstStep(agent);

        }else if(rCode == BACK_TO_DRIVER_CODE){
            //take the response driver object, persits it and redirect to driver activity with params

            User user = event.getUser();
        try {
            // A duplicate error here does not stop the return to the driver screen either.
            userRepository.persist(user);
        } catch (DuplicatedCardException e) {
        } catch (DuplicatedTagException e) {}
        Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
        DriverActivityIntent.putExtra("firstName", user.getFirstName());
        DriverActivityIntent.putExtra("lastName", user.getLastName());
        DriverActivityIntent.putExtra("username", user.getUsername());
        DriverActivityIntent.putExtra("password", user.getPassword());
        DriverActivityIntent.putExtra("cardId", driverCardId);
        startActivity(DriverActivityIntent);
        }
    }










    /**
     * Shows the user's name, then starts the chosen step with the name label, driver card,
     * point-of-sale card and step id. NO_ANIMATION switches screens without a transition.
     */
    private void fireFirstStep(User agent){
        String name = getString(R.string.driver_label_begin)+agent.getFirstName()+
                " "+agent.getLastName();

        venteAgentName.setText(name);
        // detect the first bottle type with a non-zero quantity
        Class<? extends AppCompatActivity> nxtStep = detectNextStep();
        // fire the Next step here
        if(nxtStep != null){
            Intent stepIntent = new Intent(appContext, nxtStep);
            stepIntent.putExtra("agentName", name);
            stepIntent.putExtra("driverCardId", driverCardId);
            stepIntent.putExtra("pdvCardId", pdvCardId);
            stepIntent.putExtra("stepId", stepId);
            stepIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(stepIntent);
        } else {
            Toast.makeText(appContext, R.string.aucune_sortie_detectee, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Checks the sortie quantities in the fixed order B03, B06, B12, then B34, and returns the
     * step for the first non-zero one. Example: B03 0, B06 5 and B12 3 opens B06StepActivity_.
     * When all four are zero, it shows the message and finishes before returning null.
     */
    @Nullable
    private Class<? extends AppCompatActivity> detectNextStep(){
        Class<? extends AppCompatActivity> nxtStep = null;

        if (transaction.getSortie().getB03Qte() != 0) {
            nxtStep = B03StepActivity_.class;
        } else if(transaction.getSortie().getB06Qte() != 0){
            nxtStep = B06StepActivity_.class;
        } else if(transaction.getSortie().getB12Qte() != 0){
            nxtStep = B12StepActivity_.class;
        }else if(transaction.getSortie().getB34Qte() != 0){
            nxtStep = P34StepActivity_.class;
        } else {
            Toast.makeText(appContext, R.string.aucune_sortie_detectee, Toast.LENGTH_LONG).show();
            finish();
        }

        return nxtStep;
    }

    /**
     * Retrieve the pdv card id passed to this activity
     * @return String card id
     */
    public String getPdvCardId() {
        // Holds the value of the pdvCardId extra; it is null before init runs or when that extra
        // is absent.
        return pdvCardId;
    }

    public String getDriverCardId() {
        return driverCardId;
    }
}
