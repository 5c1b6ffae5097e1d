/*
 * Serves as the driver's home screen. On start it turns wifi on and deletes stored transaction
 * lines other than the signed-in driver's current one. It then loads that driver from the local
 * repository or, when the driver is missing locally and a network is up, from the web service.
 * Each button plays a sound, refuses to act until the driver is loaded, and opens a child screen
 * with the driver's card id. Remote lookups carry a request code and are answered through bus
 * events, which arrive only between onResume and onPause. Logging out, or staying away for more
 * than five minutes, clears the stored session and returns to login.
 */
package com.dratevio.clubtotalgaz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Exception.DuplicatedCardException;
import com.dratevio.clubtotalgaz.Exception.DuplicatedTagException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.ITransactionRepository;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Validator.Validator;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_driver)
public class DriverActivity extends AppCompatActivity {

    /**
     * Request codes passed to userService.findByCard and read back through
     * UserFoundEvent.getRequestCode. FIND_CODE marks the startup driver lookup and
     * AGENT_DEPOT_CODE marks the depot agent lookup.
     */
    public static final int FIND_CODE = 3000;
    public static final int AGENT_DEPOT_CODE = 3001;
    private static final int SCAN_CARD_DEPOT = 0;

    private Context appContext = this;
    /**
     * Set in init or in onUserFoundEvent. It stays null while the lookup is pending or when the
     * app is offline, and every button checks it before acting.
     */
    private User attemptedUser;
    private final static String TAG = "DriverAc - ";
    /**
     * Shown only for the remote startup lookup; both bus handlers dismiss it when a reply or an
     * error arrives.
     */
    ProgressDialog pDialog;


    @ViewById
    Button createPdvBtn, venteBtn,  logoutBtn, depotBtn, changePdvCardBtn, changePdvTagBtn,
            stockBtn, pdvFileBtn;

    @ViewById
    TextView attemptedDriverTV;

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

    /**
     * Init the activity, its data and ui components
     */
    @AfterViews
    void init(){
        turnOnWifi();
        // The card id saved at login under CONNECTED_DRIVER identifies the driver; an empty string
        // is used when nothing is stored.
        SharedPreferences prfs = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
        String cardId = prfs.getString("Account_RootLoginId", "");
        // Pruning runs before the driver lookup and needs only the card id, so it happens even
        // when the driver is not found.
        clearStock(cardId);

        //retrieve driver from db
        try{
            attemptedUser = userRepository.findByCardId(cardId);
            // The driver state comes from a preferences file tied to the user's token, not from
            // the user record; see getDriverStateFromCookies.
            attemptedUser.setDriverState(getDriverStateFromCookies(attemptedUser.getToken()));
            String userLabel = getString(R.string.driver_label_begin)+attemptedUser.getFirstName()+
                    getString(R.string.empty_string)+attemptedUser.getLastName();
            attemptedDriverTV.setText(userLabel);
        }catch (UserNotFoundException ex){
            //user data not find in local database
            if(hasActiveConnection()){
                // This overload is not cancelable, so the dialog stays up until onUserFoundEvent
                // or onErrorEvent dismisses it.
                pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
                // The call is asynchronous. The reply comes back as a UserFoundEvent tagged
                // FIND_CODE and is handled in onUserFoundEvent.
                userService.findByCard(cardId, FIND_CODE);
            }else{
                // When offline with no local record, attemptedUser stays null and every button
                // answers with the user_not_found alert.
                Log.w("GPL.LOG", getString(R.string.log_1));
            }
        }
    }

    private void clearStock(String cardId){
        TransactionLine currentTransaction = transRepository.getCurrentTransaction(cardId);
        List<TransactionLine> allTransactions = transRepository.getAllTransactions();

        for(TransactionLine tl : allTransactions){
            // Null entries are skipped. When currentTransaction is null, the second test passes
            // for every line, so all lines are deleted.
            if( (tl != null) && (currentTransaction == null || !tl.getId().equals(currentTransaction.getId())) ){
                if(tl.getSortie() != null){
                    tl.getSortie().delete();
                }
                if(tl.getVente() != null){
                    tl.getVente().delete();
                }
                if(tl.getRetour() != null){
                    tl.getRetour().delete();
                }
                tl.delete();
            }
        }
    }




    //---------------------------- Buttons bindings -------------------------------------------

    private MediaPlayer mp;
    /**
     * bind the depotBtn to Agent Depot process
     */
    @Click
    void depotBtn(){
        // Releasing the previous player before creating a new one keeps a single MediaPlayer
        // alive. Every button handler starts this way, and the sound plays even when the driver is
        // not loaded.
        if (mp != null) mp.release();
        mp = MediaPlayer.create(this, R.raw.depot);
        mp.start();
        if (attemptedUser == null) { showAlert(getString(R.string.user_not_found)); return; }
        // Launches the zxing scanner. Its result comes back through onActivityResult, which checks
        // that the scanned card belongs to a depot agent.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.agent_scann_prompt));
        integrator.initiateScan();
    }

    @Click
    void createPdvBtn(){
        if (mp != null) mp.release();
        mp = MediaPlayer.create(this, R.raw.new_member);
        mp.start();
        if (attemptedUser == null) { showAlert(getString(R.string.user_not_found)); return; }
        Intent createPdvIntent = new Intent(getApplicationContext(), CreatePdvActivity_.class);
        createPdvIntent.putExtra("driverCardId", attemptedUser.getCardID());
        startActivity(createPdvIntent);
    }

    @Click
    void pdvFileBtn(){
        if (mp != null) mp.release();
        mp = MediaPlayer.create(this, R.raw.show_member);
        mp.start();
        if (attemptedUser == null) { showAlert(getString(R.string.user_not_found)); return; }
        Intent showPdvIntent = new Intent(getApplicationContext(), ShowPdvActivity_.class);
        showPdvIntent.putExtra("driverCardId", attemptedUser.getCardID());
        startActivity(showPdvIntent);
    }

    @Click(R.id.venteBtn)
    void venteBtn(){
        if (mp != null) mp.release();
        mp = MediaPlayer.create(this, R.raw.vente_visite);
        mp.start();
        if (attemptedUser == null) { showAlert(getString(R.string.user_not_found)); return; }
        // Selling is refused while the stored state is sortie, which is also the default state. It
        // is also refused when the current transaction has no bottles, or when there is no current
        // transaction.
        if(attemptedUser.getDriverState().equals("sortie") || !hasMoreBottles()){
            showAlert(getString(R.string.stock_insuffisant));
        }else{beginSellingActivity();}
    }


    /**
     * Say if the actual driver has enough or not bottles to continue selling
     * @return true to say he he has enough bottles, false otherwise.
     */
    private boolean hasMoreBottles(){
        // Bottles count as available when any of the four sortie quantities is non-zero; with no
        // current transaction the result stays false. Example: B34 0, B03 0, B06 2 and B12 0 gives
        // true because of B06.
        TransactionLine actualTran = transRepository.getCurrentTransaction(attemptedUser.getCardID());
        boolean result = false;
        if(actualTran != null){
            boolean b34Available = actualTran.getSortie().getB34Qte() != 0 ? true : false;
            boolean b03Available = actualTran.getSortie().getB03Qte() !=0 ? true : false;
            boolean b06Available = actualTran.getSortie().getB06Qte() !=0 ? true : false;
            boolean b12Available = actualTran.getSortie().getB12Qte() != 0 ? true : false;

            result = b34Available || b03Available || b06Available || b12Available;
        }
        return result;
    }

    /**
     * bind the StockBtn to Stock visualization process
     */
    @Click
    void stockBtn(){
        if (mp != null) mp.release();
        mp = MediaPlayer.create(this, R.raw.stock);
        mp.start();
        if (attemptedUser == null) { showAlert(getString(R.string.user_not_found)); return; }
        Intent showStockIntent = new Intent(getApplicationContext(), ShowStockActivity_.class);
        showStockIntent.putExtra("driverCardId", attemptedUser.getCardID());
        showStockIntent.putExtra("driverFirstName", attemptedUser.getFirstName());
        showStockIntent.putExtra("driverLastName", attemptedUser.getLastName());
        // Request code 100 is shared by the stock, sale, card change and tag change screens.
        startActivityForResult(showStockIntent, 100);
    }

    /**
     * begin to sell product for a customer
     */
    private void beginSellingActivity() {
        Intent venteIntent = new Intent(getApplicationContext(), VenteActivity_.class);
        venteIntent.putExtra("driverCardId", attemptedUser.getCardID());
        startActivityForResult(venteIntent, 100);
    }


    @Click
    void changePdvCardBtn(){
        if (mp != null) mp.release();
        mp = MediaPlayer.create(this, R.raw.change_card);
        mp.start();
        if (attemptedUser == null) { showAlert(getString(R.string.user_not_found)); return; }
        // Card and tag changes need a network connection; when offline, only the online_only alert
        // is shown.
        if(hasActiveConnection()){
            Intent changePdvCardIntent = new Intent(getApplicationContext(), ChangePDVCardActivity_.class);
            changePdvCardIntent.putExtra("driverCardId", attemptedUser.getCardID());
            startActivityForResult(changePdvCardIntent, 100);
        }else{
            showAlert(getString(R.string.online_only));
        }
    }

    @Click
    void changePdvTagBtn(){
        if (mp != null) mp.release();
        mp = MediaPlayer.create(this, R.raw.change_tag);
        mp.start();
        if (attemptedUser == null) { showAlert(getString(R.string.user_not_found)); return; }
        if(hasActiveConnection()){
            Intent changeTagIntent = new Intent(getApplicationContext(), ChangeTagActivity_.class);
            changeTagIntent.putExtra("rootCardID", attemptedUser.getCardID());
            startActivityForResult(changeTagIntent, 100);
        }else{
            showAlert(getString(R.string.online_only));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_simple, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_logout:
                // The logout menu item reuses the button handler, so both clear the session the
                // same way.
                logoutBtn();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Click
    void logoutBtn (){
        SharedPreferences prfs = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
        // Clearing CONNECTED_DRIVER removes the card id that init reads, so a later start of this
        // screen finds no driver until a new login saves one.
        prfs.edit().clear().apply();
        // NEW_TASK combined with CLEAR_TASK discards this activity and everything beneath it,
        // leaving login as the only screen.
        startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    //----------------------- end buttons bindings -------------------------------------



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only resultCode is checked. The scanned text is read from the SCAN_RESULT extra and must
        // match the card format before any lookup is made.
        if(resultCode == RESULT_OK){
            String scannedAgentCard = intent.getStringExtra("SCAN_RESULT");
            if(Validator.matchCard(scannedAgentCard)){
                try{
                    User agent = userRepository.findByCardId(scannedAgentCard);

                    // Only a user with the Agent de depot role may open the depot screen; any
                    // other card is rejected.
                    if(userRepository.hasRole("Agent de depot", agent.getRole())){
                        startAgentActivity(agent);
                    }else{
                        showAlert(getString(R.string.rejected_card));
                    }

                }catch (UserNotFoundException userNotFoundEx){
                    // When the agent is not stored locally, it is fetched remotely and the same
                    // role check runs in onUserFoundEvent under AGENT_DEPOT_CODE.
                    userService.findByCard(scannedAgentCard, AGENT_DEPOT_CODE);
                }

            }else{
                showAlert(getString(R.string.unmatch_standart_format));
            }

        }
    }

    /**
     * open the AgentDepotActivity with the relatives params
     * @param agent
     */
    private void startAgentActivity(User agent){
        // Called only after the agent's role has been checked. It needs attemptedUser to be
        // loaded, which depotBtn ensures before scanning.
        Intent AgentActivityIntent = new Intent(this, AgentDepotActivity_.class);
        AgentActivityIntent.putExtra("firstName", agent.getFirstName());
        AgentActivityIntent.putExtra("lastName", agent.getLastName());
        AgentActivityIntent.putExtra("username", agent.getUsername());
        AgentActivityIntent.putExtra("password", agent.getPassword());
        AgentActivityIntent.putExtra("cardId", agent.getCardID());

        Log.w("DriverA - Card />", attemptedUser.getCardID());
        Log.w("DriverA - State />", attemptedUser.getDriverState());

        AgentActivityIntent.putExtra("driverCardId", attemptedUser.getCardID());
        AgentActivityIntent.putExtra("driverState", attemptedUser.getDriverState());

        startActivity(AgentActivityIntent);
    }


    //---------------------- begin left session counter ------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // Because the screen unregisters here, bus events posted while it is paused are not
        // delivered to it.
        BusProvider.getInstance().unregister(this);
        // The pause time is written to the same SESSION_DETAILS key that other screens use. The
        // next onResume, on whichever screen comes up, measures time from the last pause.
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

        // A stored value of 0, or no value, means no pause was recorded and nothing is checked.
        // The value is cleared once read, so each pause is measured only once. Example: paused at
        // 1,000,000 ms and resumed at 1,301,000 ms gives 301 s, which is over the 300 s limit, so
        // the session ends.
        if(tStart > 0){
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            editor.clear().apply();

            if(elapsedSeconds > 300.0){
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", MODE_PRIVATE);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
                // Clearing all three files drops the login data, the connected driver's card id
                // and the timer before returning to login.
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();

                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * Back presses are ignored here, so this screen is left through logout or session expiry
     * rather than by going back.
     */
    @Override
    public void onBackPressed() {
    }

    //--------------------------------------- end session counter ---------------------------------

    private void showAlert(String message){
        // Builds a cancelable dialog with one button; Ok only closes it.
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


    @NonNull
    private String getDriverStateFromCookies(String token){
        // Each token has its own preferences file named token plus _COOKIES; for example, token
        // abc reads abc_COOKIES.
        SharedPreferences preferences = getSharedPreferences(token + "_COOKIES", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String driverState = preferences.getString("DRIVER_STATE_COOKIE", null);

        // no state stored yet: default to "sortie"
        if(driverState == null){
            // Writing the default back means later reads for this token return sortie until a new
            // state is stored in the file.
            editor.putString("DRIVER_STATE_COOKIE", "sortie");
            editor.apply();
            driverState = "sortie";
        }

        return driverState;
    }

    private boolean hasActiveConnection(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni=cm.getActiveNetworkInfo();
        // No active network gives null, which is treated as offline.
        return ni == null? false: ni.isConnected();
    }

    //------------------------------------Results from rest api
    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event){
        // Every reply dismisses the loading dialog first; the request code then selects the flow
        // that asked for the lookup.
        if(pDialog!=null) pDialog.dismiss();
        int rCode = event.getRequestCode();

        if(rCode == AGENT_DEPOT_CODE){
            User user = event.getUser();
            try {
                // Duplicate card or tag errors are ignored and the role check still runs.
                userRepository.persist(user);
            } catch (DuplicatedCardException e) {
            } catch (DuplicatedTagException e) {}
            if(userRepository.hasRole("Agent de depot", user.getRole())){
                startAgentActivity(user);
            }else{
                showAlert(getString(R.string.rejected_card));
            }
        }else if (rCode == FIND_CODE){
            // Follows the local branch of init: state from the token's preferences file, then the
            // name label. The user is then stored locally so the next start finds it without the
            // network.
            attemptedUser = event.getUser();
            attemptedUser.setDriverState(getDriverStateFromCookies(attemptedUser.getToken()));
            String userLabel = getString(R.string.driver_label_begin)+attemptedUser.getFirstName()+
                    getString(R.string.empty_string)+attemptedUser.getLastName();
            attemptedDriverTV.setText(userLabel);
            try{
                userRepository.persist(attemptedUser);
            }catch (DuplicatedCardException dEx){
                dEx.printStackTrace();
            } catch (DuplicatedTagException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error){
        // Errors only dismiss the dialog and show a toast. If the startup lookup failed,
        // attemptedUser stays null and the buttons keep showing user_not_found.
        if(pDialog!=null) pDialog.dismiss();
        Toast.makeText(appContext, error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
