/*
 * Lets a driver record a sale at a point of sale: counts of full, empty and other bottles for four
 * products are entered, checked and saved as a purchase with order lines, then passed to the
 * transaction repository. init reads the card ids from the launching intent, loads the driver's
 * current transaction, caps the full-sale fields from its Sortie and asks UserService for the
 * driver's name. Lookup results arrive as Otto UserFoundEvents, which reach this screen only while
 * it is registered on the bus, between onResume and onPause. The order button runs validateInputs,
 * bindValues and achieveOrder in that order, and a later lookup tagged BACK_TO_DRIVER_CODE opens
 * the driver screen. onPause and onResume also keep a pause timestamp and send the user to login
 * after more than 300 seconds away.
 */
package com.dratevio.clubtotalgaz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.SuccessEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Exception.EmptyFieldException;
import com.dratevio.clubtotalgaz.Exception.NotAllowedOrderException;
import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.Sortie;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.ITransactionRepository;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Utils.InputFilterMinMax;
import com.dratevio.clubtotalgaz.Validator.Validator;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Fields marked ViewById and Bean are filled by the AndroidAnnotations-generated subclass whose
 * name ends in an underscore, as with DriverActivity_ and LoginActivity_, so they are not usable
 * before the AfterViews method runs.
 */
@EActivity(R.layout.activity_basic_order_line)
public class BasicOrderLineActivity extends AppCompatActivity {

    public static final int ENTER_KEY_CODE = KeyEvent.KEYCODE_ENTER;

    private static final int SCAN_TAG = 0;

    public static final int ROOT_FULL = 100;
    public static final int ROOT_EMPTY = 200;
    /**
     * Request codes handed to userService.findByCard and read back through
     * UserFoundEvent.getRequestCode, so onUserFoundEvent can tell the name lookup apart from the
     * lookup that leads to the driver screen.
     */
    public static final int AGENT_NAME_CODE = 2200;
    public static final int FIND_DRIVER_CODE = 2201;
    public static final int BACK_TO_DRIVER_CODE = 2202;

    @Bean(TransactionRepository.class)
    ITransactionRepository transRepository;

    @Bean(UserRepository.class)
    IUserRepository userRepository;

    //B12 controls
    @ViewById
    EditText bv_B12_input, em_B12_input, fb_B12_input;
    //B03 controls
    @ViewById
    EditText bv_B03_input, em_B03_input, fb_B03_input;
    //B06 controls
    @ViewById
    EditText bv_B06_input, em_B06_input, fb_B06_input;
    //B34 controls
    @ViewById
    EditText bv_B34_input, em_B34_input, fb_B34_input;
    @ViewById
    TextView venteAgentName;
    @ViewById
    Button execOrderBtn;

    @Bean
    UserService userService;

    /**
     * The driver's current transaction. init loads it, and each successful execOrder replaces it
     * with the returned value. setInputFilters reads its Sortie, so it must be non-null once init
     * gets past its check.
     */
    private TransactionLine transaction;

    /**
     * Built fresh by each bindValues call and saved there; achieveOrder deletes it again if the
     * repository rejects the order.
     */
    private Purchase purchase = null;
    /**
     * Twelve counts keyed by input view name, produced by bindValues and kept in a field so
     * proceedAfterScan can reuse the same counts after a scan.
     */
    private Map<String, Integer> orderValues;
    /**
     * Overwritten in init from the "driverCardId" extra, then used for the transaction lookup,
     * both user lookups and the cardId extra passed to DriverActivity.
     */
    private String driverCardId = "";
    private String scannedTag = "";
    /**
     * Point-of-sale card id from the launching intent; it is stored on each Purchase and compared
     * with a scanned card in isTheSamePdv.
     */
    private String pdvCardId;
    /**
     * Stays null until a scan result passes Validator.matchCard in onActivityResult.
     */
    private String scannedPDVCardId = null;
    /**
     * The activity itself, so toasts and AlertDialogs built with it attach to this activity's
     * window; an AlertDialog needs an activity context in order to show.
     */
    private Context appContext = this;

    ProgressDialog pDialog;

    /**
     * Asks WifiManager to switch Wi-Fi on; this call needs the platform's Wi-Fi state change
     * permission.
     */
    private void turnOnWifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    @ViewById
    TextView vB03_tv, vB06_tv, vB12_tv, vB34_tv;

    /**
     * Order matters here: the transaction must be loaded before setInputFilters, which reads its
     * Sortie. With no current transaction the screen toasts and finishes, and the return skips the
     * name lookup, the filters and the listeners.
     */
    @AfterViews
    void init() {
        turnOnWifi();
        // getStringExtra returns null for a missing extra, so each of these fields is null if the
        // caller left that extra out.
        driverCardId = getIntent().getStringExtra("driverCardId");
        scannedTag = getIntent().getStringExtra("scannedTag");
        pdvCardId = getIntent().getStringExtra("pdvCardId");
        transaction = transRepository.getCurrentTransaction(driverCardId);

        if (transaction == null) {
            Toast.makeText(appContext, "Vous n'avez déclaré aucune sortie !", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        //Set Agent name
        setAgentName();

        //Controls some inputs initialisation
        setInputFilters();
        bindEvents();
    }

    /**
     * Gives each of the twelve count fields its own NextFocusListener, then moves every cursor to
     * the end of its text.
     */
    private void bindEvents() {
        //Sale inputs events binding
        bv_B12_input.setOnKeyListener(new NextFocusListener());
        bv_B03_input.setOnKeyListener(new NextFocusListener());
        bv_B06_input.setOnKeyListener(new NextFocusListener());
        bv_B34_input.setOnKeyListener(new NextFocusListener());

        //Empty inputs events binding
        em_B12_input.setOnKeyListener(new NextFocusListener());
        em_B03_input.setOnKeyListener(new NextFocusListener());
        em_B06_input.setOnKeyListener(new NextFocusListener());
        em_B34_input.setOnKeyListener(new NextFocusListener());

        //Other inputs events binding
        fb_B12_input.setOnKeyListener(new NextFocusListener());
        fb_B03_input.setOnKeyListener(new NextFocusListener());
        fb_B06_input.setOnKeyListener(new NextFocusListener());
        fb_B34_input.setOnKeyListener(new NextFocusListener());

        //Initialise Focus starting position
        startFocusFromTheEnd();
    }

    /**
     * Fails only when all twelve fields hold no text at all. A field holding "0" counts as filled,
     * so a form with only "0" typed passes here, and bindValues then saves a purchase with no
     * order lines.
     */
    private void validateInputs() throws EmptyFieldException {
        boolean allFieldsEmpty = false;
        boolean bvB12Empty, bvB03Empty, bvB06Empty, bvB34Empty, emB12Empty, emB03Empty,
                emB06Empty, emB34Empty, fbB12Empty, fbB03Empty, fbB06Empty, fbB34Empty;

        bvB12Empty = bv_B12_input.getText().toString().isEmpty();
        bvB03Empty = bv_B03_input.getText().toString().isEmpty();
        bvB06Empty = bv_B06_input.getText().toString().isEmpty();
        bvB34Empty = bv_B34_input.getText().toString().isEmpty();

        emB12Empty = em_B12_input.getText().toString().isEmpty();
        emB03Empty = em_B03_input.getText().toString().isEmpty();
        emB06Empty = em_B06_input.getText().toString().isEmpty();
        emB34Empty = em_B34_input.getText().toString().isEmpty();

        fbB12Empty = fb_B12_input.getText().toString().isEmpty();
        fbB03Empty = fb_B03_input.getText().toString().isEmpty();
        fbB06Empty = fb_B06_input.getText().toString().isEmpty();
        fbB34Empty = fb_B34_input.getText().toString().isEmpty();

        if (bvB12Empty && bvB03Empty && bvB06Empty && bvB34Empty && emB12Empty && emB03Empty
                && emB06Empty && emB34Empty && fbB12Empty && fbB03Empty && fbB06Empty && fbB34Empty)
            allFieldsEmpty = true;

        if (allFieldsEmpty)
            throw new EmptyFieldException("Vous devez remplir au moins un seul champ!");
    }

    /**
     * Puts the cursor after any text already in each field, so typing appends rather than
     * inserting at the start.
     */
    private void startFocusFromTheEnd() {
        //Sale inputs
        bv_B12_input.setSelection(bv_B12_input.getText().length());
        bv_B03_input.setSelection(bv_B03_input.getText().length());
        bv_B06_input.setSelection(bv_B06_input.getText().length());
        bv_B34_input.setSelection(bv_B34_input.getText().length());

        //Empty inputs
        em_B12_input.setSelection(em_B12_input.getText().length());
        em_B03_input.setSelection(em_B03_input.getText().length());
        em_B06_input.setSelection(em_B06_input.getText().length());
        em_B34_input.setSelection(em_B34_input.getText().length());

        //Other inputs
        fb_B12_input.setSelection(fb_B12_input.getText().length());
        fb_B03_input.setSelection(fb_B03_input.getText().length());
        fb_B06_input.setSelection(fb_B06_input.getText().length());
        fb_B34_input.setSelection(fb_B34_input.getText().length());


    }

    /**
     * The answer comes back through a UserFoundEvent tagged FIND_DRIVER_CODE, and onUserFoundEvent
     * writes the name into venteAgentName.
     */
    private void setAgentName() {
        userService.findByCard(driverCardId, FIND_DRIVER_CODE);
    }

    /**
     * Validation throws before anything is saved. bindValues then saves the Purchase and its
     * lines, and achieveOrder hands the counts to the repository. Only an empty form is caught
     * here; a rejected order is handled inside achieveOrder.
     */
    @Click
    void execOrderBtn() {
        try {
            validateInputs();
            orderValues = bindValues();
            achieveOrder();
        } catch (EmptyFieldException e) {
            e.printStackTrace();
            showAlert(e.getMessage());
        }
    }

    @Click
    void dismissBtn() {
        this.finish();
    }

    private void achieveOrder() {
        try {
            // The returned transaction replaces the field. On success the screen asks for the
            // driver again, so that onUserFoundEvent can open DriverActivity.
            transaction = transRepository.execOrder(transaction, orderValues);
            Toast.makeText(appContext, "Votre vente a été enregistrée !", Toast.LENGTH_LONG).show();
            backToDriverActivity();

        } catch (NotAllowedOrderException e) {
            e.printStackTrace();
            // Removes the Purchase that bindValues just saved, then shows the repository's
            // message. Pressing the button again builds a new Purchase.
            transRepository.deletePurchase(purchase);
            showAlert(e.getMessage());
        }
    }

    /**
     * Opening the driver screen goes through this lookup: the UserFoundEvent tagged
     * BACK_TO_DRIVER_CODE carries the user whose details are passed to DriverActivity.
     */
    private void backToDriverActivity() {
        userService.findByCard(driverCardId, BACK_TO_DRIVER_CODE);
    }

    /**
     * Uses the orderValues left by the last bindValues call. With a matching card the order is
     * executed and this screen finishes. Otherwise a new scan starts, so this repeats until a
     * matching card is scanned or the scanner returns without a result. A NotAllowedOrderException
     * from execOrder reaches the alert in onActivityResult.
     */
    private void proceedAfterScan() throws NotAllowedOrderException {
        if (isTheSamePdv()) {
            transaction = transRepository.execOrder(transaction, orderValues);
            Toast.makeText(appContext, "Votre vente a été enregistrée !", Toast.LENGTH_LONG).show();

            finish();
        }else{
            Toast.makeText(appContext, "La carte scannée ne correspond pas au PDV courant!", Toast.LENGTH_LONG).show();
            startScanningProcess();
        }

    }

    /**
     * Opens the ZXing scanner with the beep turned off; the scanned text comes back through
     * onActivityResult.
     */
    private void startScanningProcess() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt("Veuillez scanner la CARTE!");
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK, such as a cancelled scan, is ignored, and requestCode
        // is not checked.
        if (resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            // ZXing returns the scanned text under "SCAN_RESULT"; only text that
            // Validator.matchCard accepts is kept as the scanned card id.
            if (Validator.matchCard(contents)) {
                scannedPDVCardId = contents;
                try {
                    proceedAfterScan();
                } catch (NotAllowedOrderException e) {
                    e.printStackTrace();
                    showAlert(e.getMessage());
                }
            } else {
                showAlert("Le N° Carte scané ne respecte pas le format standard!");
            }
        }
    }

    /**
     * The map keys are input view names, while order lines carry product names: bv_B34_input, for
     * example, becomes product "P34". purchase must be assigned first, because addOrder reads its
     * id for every line.
     */
    @NonNull
    private Map<String, Integer> bindValues() {
        //Create the purchase holding the order lines
        purchase = new Purchase(driverCardId, pdvCardId);

        Map<String, Integer> orderValues = new HashMap<String, Integer>();

        //Plein
        orderValues.put("bv_B03_input", parseNumber(bv_B03_input.getText().toString()));
        orderValues.put("bv_B06_input", parseNumber(bv_B06_input.getText().toString()));
        orderValues.put("bv_B12_input", parseNumber(bv_B12_input.getText().toString()));
        orderValues.put("bv_B34_input", parseNumber(bv_B34_input.getText().toString()));

        addOrder(bv_B12_input, "B12", "vente", ROOT_FULL);
        addOrder(bv_B03_input, "B03", "vente", ROOT_FULL);
        addOrder(bv_B06_input, "B06", "vente", ROOT_FULL);
        addOrder(bv_B34_input, "P34", "vente", ROOT_FULL);

        //Vides
        orderValues.put("em_B03_input", parseNumber(em_B03_input.getText().toString()));
        orderValues.put("em_B06_input", parseNumber(em_B06_input.getText().toString()));
        orderValues.put("em_B12_input", parseNumber(em_B12_input.getText().toString()));
        orderValues.put("em_B34_input", parseNumber(em_B34_input.getText().toString()));

        addOrder(em_B03_input, "B03_Empty", "vides", ROOT_EMPTY);
        addOrder(em_B06_input, "B06_Empty", "vides", ROOT_EMPTY);
        addOrder(em_B12_input, "B12_Empty", "vides", ROOT_EMPTY);
        addOrder(em_B34_input, "P34_Empty", "vides", ROOT_EMPTY);

        //Autres
        orderValues.put("fb_B03_input", parseNumber(fb_B03_input.getText().toString()));
        orderValues.put("fb_B06_input", parseNumber(fb_B06_input.getText().toString()));
        orderValues.put("fb_B12_input", parseNumber(fb_B12_input.getText().toString()));
        orderValues.put("fb_B34_input", parseNumber(fb_B34_input.getText().toString()));

        addOrder(fb_B03_input, "B03_Except", "autre", ROOT_EMPTY);
        addOrder(fb_B06_input, "B06_Except", "autre", ROOT_EMPTY);
        addOrder(fb_B12_input, "B12_Except", "autre", ROOT_EMPTY);
        addOrder(fb_B34_input, "P34_Except", "autre", ROOT_EMPTY);

        // Marked valid and saved only after all lines have been added to it.
        purchase.setValid("true");
        purchase.save();

        return orderValues;
    }

    /**
     * Saves and attaches a line only for a positive count. "4" makes a line with qte 4, while "",
     * "0" or any text that parseNumber turns into 0 makes none.
     */
    private void addOrder(EditText input, String productName, String orderType, int flag) {

        int qte = parseNumber(input.getText().toString());
        Log.w("AddOrder Function", "Qte :>" + qte);

        if (qte > 0) {
            OrderLine order = new OrderLine();
            order.setPurchaseId(purchase.getPurchaseId());
            order.setProductName(productName);
            order.setQte(qte);
            order.setType(orderType);

            //Save OrderLine Model
            order.save();
            //add order line to current purchase order
            purchase.addItem(order);
        }
    }

    /**
     * An empty field counts as 0, and so does any text that is not an int, such as a number too
     * long for one.
     */
    private int parseNumber(String num) {
        try {
            // Negative text such as "-3" parses to -3; the map keeps that value, but addOrder
            // makes no line for it.
            return num.isEmpty() ? 0 : Integer.valueOf(num);
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    /**
     * Only the four full-sale fields are capped, each from the transaction's Sortie. For example,
     * a B03 quantity of 5 appends "\n( 5 )" to the B03 label and gives bv_B03_input an
     * InputFilterMinMax with bounds 0 and 5. setFilters replaces any filters the fields had
     * before.
     */
    private void setInputFilters() {
        Sortie sortie = transaction.getSortie();

        int maxB03Qte = sortie.getB03Qte();
        int maxB06Qte = sortie.getB06Qte();
        int maxB12Qte = sortie.getB12Qte();
        int maxB34Qte = sortie.getB34Qte();

        //append max values to the labels
        vB03_tv.setText(vB03_tv.getText()+"\n( "+maxB03Qte+" )");
        vB06_tv.setText(vB06_tv.getText()+"\n( "+maxB06Qte+" )");
        vB12_tv.setText(vB12_tv.getText()+"\n( "+maxB12Qte+" )");
        vB34_tv.setText(vB34_tv.getText()+"\n( "+maxB34Qte+" )");

        //set filter input to limit values
        bv_B03_input.setFilters(new InputFilter[]{new InputFilterMinMax(0, maxB03Qte)});
        bv_B06_input.setFilters(new InputFilter[]{new InputFilterMinMax(0, maxB06Qte)});
        bv_B12_input.setFilters(new InputFilter[]{new InputFilterMinMax(0, maxB12Qte)});
        bv_B34_input.setFilters(new InputFilter[]{new InputFilterMinMax(0, maxB34Qte)});
    }


    /**
     * Has no fields, so the separate instance given to each input behaves the same as a shared one
     * would.
     */
    protected class NextFocusListener implements View.OnKeyListener {
        @Override
        public boolean onKey(final View v, int keyCode, KeyEvent event) {
            boolean enterTyped = keyCode == ENTER_KEY_CODE;

            // Enter moves focus along each row B12 → B03 → B06 → B34. The B34 fields have no case,
            // so focus stays there.
            if (keyCode == ENTER_KEY_CODE && event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    //Sale inputs
                    case R.id.bv_B12_input:
                        nextField(bv_B03_input);
                        break;
                    case R.id.bv_B03_input:
                        nextField(bv_B06_input);
                        break;
                    case R.id.bv_B06_input:
                        nextField(bv_B34_input);
                        break;

                    //Empty inputs
                    case R.id.em_B12_input:
                        nextField(em_B03_input);
                        break;
                    case R.id.em_B03_input:
                        nextField(em_B06_input);
                        break;
                    case R.id.em_B06_input:
                        nextField(em_B34_input);
                        break;

                    //Other inputs
                    case R.id.fb_B12_input:
                        nextField(fb_B03_input);
                        break;
                    case R.id.fb_B03_input:
                        nextField(fb_B06_input);
                        break;
                    case R.id.fb_B06_input:
                        nextField(fb_B34_input);
                        break;

                    default:
                        break;
                }
            }

            // Enter is consumed, key-up included: a single-line field's default Enter handling
            // would move focus once more. Other keys keep their default handling.
            return enterTyped;
        }

        private void nextField(View field) {
            field.requestFocus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onResume. Otto rejects unregistering an object that is not
        // registered, so the two calls must stay balanced. Lookup events posted while the screen
        // is paused do not reach it.
        BusProvider.getInstance().unregister(this);

        //save start time
        long tStart = System.currentTimeMillis();
        // The pause time is stored in SESSION_DETAILS so onResume can measure how long the screen
        // was away.
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        //retrieve start time
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS", MODE_PRIVATE);
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();

        // 0 is the default when no pause time was stored. The stored values are cleared on each
        // measured resume, so each pause is counted only once.
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            // For example, a pause at 1,000,000 ms and a resume at 1,301,000 ms give 301.0
            // seconds, which is over 300 and logs out; exactly 300.0 seconds does not.
            double elapsedSeconds = tDelta / 1000.0;

            //clear session data
            editor.clear().apply();

            //Check session time
            if (elapsedSeconds > 300) {

                //Clear data in sharedPreferences
                SharedPreferences prf1 = getSharedPreferences("AUTHENTICATION_FILE_NAME", MODE_PRIVATE);
                // The authentication, connected-driver and session files are all emptied before
                // the login screen opens.
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", android.content.Context.MODE_PRIVATE);
                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();

                Toast.makeText(appContext, "Session expirée !", Toast.LENGTH_LONG).show();
                // NEW_TASK combined with CLEAR_TASK removes the task's existing activities, this
                // one included, so the back key cannot return here after logout.
                startActivity(new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * True only when a card was scanned and its id equals pdvCardId. With no scanned id it shows
     * an alert and returns false, and a null pdvCardId never matches.
     */
    public boolean isTheSamePdv() {
        boolean theSamePdv = false;
        if (scannedPDVCardId != null) {
            if (scannedPDVCardId.equals(pdvCardId)) {
                theSamePdv = true;
            }
        } else {
            showAlert("Carte illisible !");
        }
        return theSamePdv;
    }

    /**
     * Does not call super, so the back key does not finish this screen; instead it starts the same
     * lookup that opens DriverActivity.
     */
    @Override
    public void onBackPressed() {
        backToDriverActivity();
    }

    /**
     * A cancellable dialog with one button; both Ok and the back key simply close it.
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


    @Subscribe
    public void onSuccessEvent(SuccessEvent event) {
    }

    /**
     * Shows the message of any ErrorEvent delivered while this screen is registered on the bus.
     */
    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        showAlert(error.getMessage());
    }

    /**
     * Branches on the request code that was given to findByCard; an event carrying any other code
     * changes nothing.
     */
    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {

        int rCode = event.getRequestCode();

        if (rCode == AGENT_NAME_CODE) {

        } else if (rCode == FIND_DRIVER_CODE) {
            User agent = event.getUser();
            // A user with both names set shows "Camionneur: " followed by the first name, a space
            // and the last name.
            final String name = "Camionneur: " + agent.getFirstName() + " " + agent.getLastName();
            venteAgentName.setText(name);
        } else if (rCode == BACK_TO_DRIVER_CODE) {
            User user = event.getUser();

            // Each BACK_TO_DRIVER_CODE event starts a new DriverActivity. The names, username and
            // password come from the looked-up user, while the card id is this screen's
            // driverCardId.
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
