/*
 * Lets a user of the role named by the intent's ROLE extra replace a person's card with a newly
 * scanned one. init fills a depositary spinner. Choosing a depositary asks UserService for that
 * depot's users of the role's type, and the reply fills a second spinner plus spinnerMap (label to
 * card id). A scan then looks up the selected user's old card and checks the new card for
 * duplicates. A clean check updates the card online or queues a CardChangeRequest offline. Service
 * replies reach the @Subscribe handlers over the Otto bus, which this activity joins only between
 * onResume and onPause, and request codes tell the replies apart.
 */
package com.dratevio.clubtotalgaz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.DuplicatedCardEvent;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.SuccessEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Event.UsersListingEvent;
import com.dratevio.clubtotalgaz.Model.CardChangeRequest;
import com.dratevio.clubtotalgaz.Model.Depositary;
import com.dratevio.clubtotalgaz.Model.Type;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Validator.Validator;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_change_card)
public class ChangeCardActivity extends AppCompatActivity {
    /**
     * Request codes are passed with each UserService call and read back from the event through
     * getRequestCode, so one handler can tell which step of the flow a reply belongs to.
     */
    public static final int FIND_DRIVERS_CODE = 6000;
    public static final int FIND_AGENTS_CODE = 6001;
    public static final int AGENT_DEPOT_CODE = 6002;
    public static final int UPDATE_CARD_CODE = 6003;
    public static final int CARD_EXISTS_CODE = 6004;
    /**
     * Joins first and last name into the spinner label, e.g. "Jean" and "Dupont" become
     * "Jean-Dupont".
     */
    public static final String NAME_SEPARATOR = "-";
    private String ROLE;
    ProgressDialog pDialog;
    private Context appContext = this;
    /**
     * Keyed by spinner label, so two users with the same label share one entry holding the card of
     * whichever was put last. Stays null until the first user listing arrives.
     */
    private HashMap<String, String> spinnerMap;


    private String depotValue = null;
    private String agentValue = null;
    /**
     * New card id. It is set only after Validator.matchCard accepts the scan and is used by both
     * the duplicate check and the update.
     */
    private String scannedCard = null;
    private int typeID;
    /**
     * Old card id of the selected user, filled from the findByCard reply before the duplicate
     * check runs.
     */
    private String cardToUpdate;

    private String rootCardId;

    @ViewById
    Button retourBtn,launchScannerBtn;
    @ViewById
    Spinner depotSpinner,agentSpinner;
    @ViewById
    TextView textView5;
    @Bean(UserRepository.class)
    IUserRepository userRepository;
    @Bean
    UserService userService;
    @AfterViews
    void init(){
        Intent intent=getIntent();
        ROLE=intent.getStringExtra("ROLE");

        this.rootCardId = intent.getStringExtra("rootCardId");
        // Reads getTypeId straight off the result, so a Type whose name equals ROLE must already
        // exist locally.
        Type rootType = Select.from(Type.class)
            .where(Condition.prop("name").eq(ROLE))
            .first();
        typeID = rootType.getTypeId();
        // Only sets the label above the user spinner. Users are loaded later, when a depositary
        // gets selected.
        loadUsersForDropdown();

        //Load up depositaries
        List<Depositary> depositaries = Depositary.listAll(Depositary.class);
        // Once the adapter is set, the spinner reports its initial selection, which triggers the
        // first user listing for the first depositary.
        depositariesDropdown(depositaries);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id){
            // The action-bar back item behaves like the return button, then still falls through to
            // the default handling.
            case R.id.action_back:
                retourBtn();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    private  void loadUsersForDropdown(){
        // Only these two role names change the label; any other ROLE leaves textView5 as laid out.
        if(ROLE.equals("Camionneur")){
            textView5.setText(getString(R.string.driver_label_begin));
        }
        else if(ROLE.equals("Agent de depot")){
            textView5.setText(R.string.agent_depot);
        }
    }
    @Click(R.id.launchScannerBtn)
    void beginScanning(){
        // The ZXing integrator launches the scanner, with the beep turned off. The code comes back
        // through onActivityResult under the "SCAN_RESULT" extra.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.scan_ur_card));
        integrator.initiateScan();
    }
    @Click
    void retourBtn(){
        // Starts CommercialActivity again rather than finishing this one, and hands it the root
        // card id this activity received.
        Intent commercialIntent = new Intent(appContext,CommercialActivity_.class);
        commercialIntent.putExtra("rootCardID",rootCardId);
        startActivity(commercialIntent);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // requestCode is not checked. Any RESULT_OK return is read as a scan, and a cancelled scan
        // does nothing.
        if (resultCode == RESULT_OK) {
            String content = intent.getStringExtra("SCAN_RESULT");

            // Content that fails the card format is not kept in scannedCard. The user only sees an
            // alert.
            if(Validator.matchCard(content)){
                scannedCard = content;

                // The old card comes from whichever user is selected in the spinner at the moment
                // the scan returns. With nobody listed there is no card to replace.
                if(agentSpinner.getSelectedItem() == null){
                    showAlert(getString(R.string.user_not_found));
                    return;
                }
                String agentSpinnerValue = agentSpinner.getSelectedItem().toString();
                String depotSpinnerValue = depotSpinner.getSelectedItem().toString();
                proceedAfterScan(agentSpinnerValue,depotSpinnerValue);
            }
            else{
                showAlert(getString(R.string.unmatch_standart_format));
            }
        }
    }

    /**
     * Translates the selected label into the old card id through spinnerMap, then asks the service
     * for that card's owner. The reply may come as a UsersListingEvent or a UserFoundEvent, and
     * both continue to the duplicate check.
     */
    private void proceedAfterScan(String spinnerValue,String depotValue){
        // First look for the old card id, to store it
        String cardID = spinnerMap.get(spinnerValue);
        userService.findByCard(cardID,AGENT_DEPOT_CODE);
    }
    private void showAlert(String message){
        // A cancelable dialog whose single Ok button just closes it. Every outcome and error in
        // the flow is reported through it.
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void depositariesDropdown(List<Depositary> depositaries){
        // Spinner position i holds the name of depositaries entry i, in the order listAll returned
        // them.
        String [] dropDownValues = new String[depositaries.size()];
        for(int i = 0 ; i< depositaries.size(); i++){
            dropDownValues[i] = depositaries.get(i).getName();
        }

        ArrayAdapter adapter = new ArrayAdapter(appContext, android.R.layout.simple_spinner_item,
                dropDownValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        depotSpinner.setAdapter(adapter);
        depotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Load users
                String depotName = (String)parent.getItemAtPosition(position);
                // The depositary is found again by name, so with repeated names the first match
                // supplies the deposit id.
                Depositary selectedDepot = Select.from(Depositary.class)
                        .where(Condition.prop("name").eq(depotName))
                        .first();
                // This call is asynchronous. The FIND_AGENTS_CODE reply rebuilds the user spinner
                // and spinnerMap for this depot.
                userService.listByDepositAndType(selectedDepot.getDepositId(),typeID,FIND_AGENTS_CODE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }
    private void agentDropdown(String [] agents){
        ArrayAdapter adapter = new ArrayAdapter(appContext,
                android.R.layout.simple_spinner_item,
                agents);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter replaces the old list on each depot change, so the user selection resets
        // to the first entry.
        agentSpinner.setAdapter(adapter);
        agentSpinner.setOnItemSelectedListener(new _ItemSelectedListener());
    }
    /**
     * Reads the chosen item but keeps nothing. The user for a scan is read straight from
     * agentSpinner in onActivityResult.
     */
    private class _ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            String item = parent.getItemAtPosition(pos).toString();

        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onResume. Replies posted while the activity is paused are not
        // delivered to these handlers.
        BusProvider.getInstance().unregister(this);
        //1. Get the current time
        long tStart = System.currentTimeMillis();
        //2. Store the time on local storage (onPause)
        SharedPreferences prf = getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = prf.edit();
        editor.putLong("tStart",tStart);
        editor.apply();

    }
    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        //3. Get stored time, and compare it with the current elapsed time
        SharedPreferences prf = getSharedPreferences("SESSION_DETAILS", 0);
        long tStart = prf.getLong("tStart", 0);
        // A zero default means no pause time is stored, so there is nothing to compare.
        if(tStart > 0){
            //Then a start time has been stored by onPause
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            //5mn diff
            if(elapsedSeconds > 300){
                //Do exit
                SharedPreferences loginPrf = getSharedPreferences("AUTHENTICATION_FILE_NAME",0);
                SharedPreferences connectedDriverPrf = getSharedPreferences("CONNECTED_DRIVER",0);
                SharedPreferences sessionPrf = getSharedPreferences("SESSION_DETAILS",0);
                //-------clear them all
                loginPrf.edit().clear().apply();
                connectedDriverPrf.edit().clear().apply();
                // Clearing SESSION_DETAILS also removes tStart, so the next resume skips the check
                // until another pause stores one.
                sessionPrf.edit().clear().apply();

                Toast.makeText(appContext,R.string.session_expired_msg,Toast.LENGTH_LONG).show();
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from login
                // cannot return to this screen.
                Intent intent = new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    @Subscribe
    public void onUserListingEvent(UsersListingEvent event) {

        if(pDialog!= null){
            pDialog.dismiss();
        }
        int rCode = event.getRequestCode();
        List<User> users = event.getUsers();

        // Only the first returned user counts. Their card becomes the one to replace, and the
        // scanned card is checked next.
        if(rCode == AGENT_DEPOT_CODE){
            if(users.size() > 0){

                User foundUser = users.get(0);
                this.cardToUpdate = foundUser.getCardID();
                userService.duplicatedCard(this.scannedCard,CARD_EXISTS_CODE);
            }
            else{
                showAlert(getString(R.string.user_not_found));
            }
        }
        else if(rCode == FIND_AGENTS_CODE || rCode == FIND_DRIVERS_CODE ){

            // Clean up user list to avoid empty names on dropdown
            Iterator<User> iterator = users.iterator();
            // A user is dropped only when both names are empty. One empty name is kept, giving a
            // label such as "Jean-".
            while (iterator.hasNext()) {
                User u = iterator.next();
                if(u.getLastName().isEmpty() && u.getFirstName().isEmpty()){
                    iterator.remove();
                }
            }

            String [] dropDownValues = new String[users.size()];
            spinnerMap = new HashMap<String, String>();
            for(int i=0; i< users.size(); i++){
                String firstName = users.get(i).getFirstName();
                String lastName = users.get(i).getLastName();
                dropDownValues[i] = firstName+ NAME_SEPARATOR +lastName;
                // map the pair name,cardNumber for later use
                spinnerMap.put(dropDownValues[i],users.get(i).getCardID());
            }
            // Labels and spinnerMap are built in the same loop, so every spinner entry has a card
            // id under its exact text.
            agentDropdown(dropDownValues);

        }
    }
    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {

        if(pDialog!=null){
            pDialog.dismiss();
        }

        User user = event.getUser();
        // Same continuation as the AGENT_DEPOT_CODE listing branch, for a reply that carries a
        // single user.
        if(event.getRequestCode() == AGENT_DEPOT_CODE){
            this.cardToUpdate = user.getCardID();
            userService.duplicatedCard(this.scannedCard,CARD_EXISTS_CODE);
        }
    }
    @Subscribe
    public void onSuccessEvent(SuccessEvent event) {
        int rCode = event.getRequestCode();
        if(pDialog!= null){
            pDialog.dismiss();
        }
        // UPDATE_CARD_CODE success ends the flow. A success reply to the CARD_EXISTS_CODE check is
        // what lets the card change go ahead.
        if(rCode == UPDATE_CARD_CODE){
            showAlert(getString(R.string.user_updated_successfully));
        }
        else if(rCode == CARD_EXISTS_CODE){
            //Then update this card
            if (hasActiveConnection()) {
                userService.updateCardId(this.cardToUpdate, this.scannedCard, UPDATE_CARD_CODE);
            }
            else{
                // Store the change request locally
                CardChangeRequest request = new CardChangeRequest(this.cardToUpdate,this.scannedCard);
                request.save();

                String alertMsg = getResources().getString(R.string.tag_change_request);
                showAlert(alertMsg);
            }
        }
    }
    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        if(pDialog!= null){
            pDialog.dismiss();
        }
        // Service errors are shown as they come, and the flow stops at whichever step failed.
        showAlert(error.getMessage());
    }
    @Subscribe
    public void onDuplicatedCardEvent(DuplicatedCardEvent event){
        if(pDialog!= null){
            pDialog.dismiss();
        }
        // A duplicated scanned card stops the flow, and no update is requested.
        showAlert(getString(R.string.card_exists_flag));
    }

    private boolean hasActiveConnection() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null active network counts as offline. Otherwise the result follows isConnected.
        if (ni == null) {
            return false;
        }
        else {
            return ni.isConnected();
        }

    }
}
