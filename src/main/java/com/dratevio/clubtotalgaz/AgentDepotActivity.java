/*
 * Runs the depot screen where an agent records bottle quantities for one driver: the stock leaving
 * with the driver (sortie) or the stock coming back (retour). init reads the intent, resolves
 * agent and driver from the local repository or asks the web service, then opens or resumes the
 * driver's transaction and shows the layout that matches the driver state. Validating a sortie
 * writes quantities onto the transaction and sets the driver state cookie to "retour". Validating
 * a retour builds a Purchase of order lines, closes the transaction and sets the cookie back to
 * "sortie", first asking for confirmation when the repository rejects the typed return. Remote
 * lookup results arrive on the Otto bus, which is registered only between onResume and onPause.
 */
package com.dratevio.clubtotalgaz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.SuccessEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
import com.dratevio.clubtotalgaz.Event.UsersListingEvent;
import com.dratevio.clubtotalgaz.Exception.DuplicatedCardException;
import com.dratevio.clubtotalgaz.Exception.DuplicatedTagException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.Retour;
import com.dratevio.clubtotalgaz.Model.Sortie;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Model.Vente;
import com.dratevio.clubtotalgaz.Repository.ITransactionRepository;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_agent_depot)
public class AgentDepotActivity extends AppCompatActivity {

    /**
     * Enter is matched against this constant in NextFocusListener.onKey.
     */
    public static final int ENTER_KEY_CODE = KeyEvent.KEYCODE_ENTER;
    /**
     * Request codes sent with userService lookups and read back from the events. FIND_AGENT_CODE
     * and FIND_DRIVER_CODE tag the lookups made in receiveIntent. FIND_DRIVER tags the lookup in
     * backToDriverActivity, whose reply opens DriverActivity.
     */
    public static final int FIND_AGENT_CODE = 1102;
    public static final int FIND_DRIVER_CODE = 1100;
    public static final int FIND_DRIVER = 4000;

    /**
     * Field prefixes: s_ are sortie quantities, r_ are returned quantities, and the _e suffix
     * marks returned quantities entered as exceptions. Each group has one field per bottle kind:
     * b12, b03, b06 and b34.
     */
    @ViewById
    EditText r_b12Qte_e, r_b03Qte_e, r_b06Qte_e, r_b34Qte_e;
    @ViewById
    EditText r_b12Qte, r_b03Qte, r_b06Qte, r_b34Qte;
    @ViewById
    EditText s_b12Qte, s_b03Qte, s_b06Qte, s_b34Qte;
    @ViewById
    TextView sortieAgentName, returnAgentName;
    @ViewById
    Button validerSortieBtn, validerRetourBtn;
    @ViewById
    LinearLayout sortieLayout, retourLayout;

    @Bean(TransactionRepository.class)
    ITransactionRepository transactionRepository;
    @Bean(UserRepository.class)
    IUserRepository userRepository;
    @Bean
    UserService userService;

    /**
     * agent and driver stay null while a remote lookup is pending. The driver's token keys the
     * state cookie written when a sortie or retour is validated.
     */
    private User agent, driver;
    /**
     * Filled from the r_ fields on each retour validation and passed with transaction to isValid
     * and closeTransaction.
     */
    Retour currentRetour;
    private String agentCardId, driverCardId;
    private String driverState;
    private Context appContext;
    /**
     * Set by start, then set to null once the transaction is closed.
     */
    private TransactionLine transaction;
    /**
     * One dialog shared by both lookups in receiveIntent. Any bus event dismisses it.
     */
    ProgressDialog pDialog = null;
    /**
     * Rebuilt by dealWithPurchase on every retour validation.
     */
    private Purchase driverPurchase;
    
    @AfterViews
    void init() {
        // appContext must be set before receiveIntent, because its progress dialogs use it.
        appContext = this;
        currentRetour = new Retour();

        // Order matters: receiveIntent sets driverCardId and driverState, which start reads. start
        // calls setupUI. bindEvents then sets the cursor in fields the layout has already filled.
        receiveIntent();
        start();
        bindEvents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_depot, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Both handled items still fall through to super, whose return value is returned.
        switch (id) {
            case R.id.action_back:
                confirmBackAction();
                break;
            case R.id.action_confirm:
                sendAction();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendAction() {
        // driverState comes from the intent, so the extra must be present. Any value other than
        // "sortie" or "retour" makes this do nothing.
        if (driverState.equals("sortie")) {
            validerSortieBtn();
        } else if (driverState.equals("retour")) {
            validerRetourBtn();
        }
    }

    private void confirmBackAction() {
        // Only the yes button acts. The no button has no listener, so the dialog just closes.
        new AlertDialog.Builder(this).setTitle(R.string.alert_title).setMessage(R.string.alert_quit_message)
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.yes_ar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        backToDriverActivity();
                    }
                }).setNegativeButton(R.string.no_ar, null).show();
    }

    private void backToDriverActivity() {
        // The local record supplies the extras. On a miss, a remote lookup with FIND_DRIVER starts
        // instead, and onUserFoundEvent starts DriverActivity with the same extras. Unlike goBack,
        // neither path finishes this activity.
        try {
            // This local user is the driver.
            User user = userRepository.findByCardId(driverCardId);
            Intent DriverActivityIntent = new Intent(appContext, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);
            startActivity(DriverActivityIntent);
        } catch (UserNotFoundException e) {
            userService.findByCard(driverCardId, FIND_DRIVER);
        }

    }

    void logoutBtn() {
        // Clears the connected-driver preferences. The task flags then remove the existing
        // activities, so Back cannot return here after logout.
        SharedPreferences prfs = getSharedPreferences("CONNECTED_DRIVER", Context.MODE_PRIVATE);
        prfs.edit().clear().apply();
        Intent in = new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
    }

    /**
     * All twelve fields get a listener, but onKey maps only three fields per group. Enter in each
     * group's b34 field is consumed without moving focus.
     */
    private void bindEvents() {
        // Sortie
        s_b12Qte.setOnKeyListener(new NextFocusListener());
        s_b03Qte.setOnKeyListener(new NextFocusListener());
        s_b06Qte.setOnKeyListener(new NextFocusListener());
        s_b34Qte.setOnKeyListener(new NextFocusListener());
        // Retour
        r_b12Qte.setOnKeyListener(new NextFocusListener());
        r_b03Qte.setOnKeyListener(new NextFocusListener());
        r_b06Qte.setOnKeyListener(new NextFocusListener());
        r_b34Qte.setOnKeyListener(new NextFocusListener());
        // Retour exception
        r_b12Qte_e.setOnKeyListener(new NextFocusListener());
        r_b03Qte_e.setOnKeyListener(new NextFocusListener());
        r_b06Qte_e.setOnKeyListener(new NextFocusListener());
        r_b34Qte_e.setOnKeyListener(new NextFocusListener());
        startFocusFromTheEnd();
    }

    /**
     * Puts the cursor after any text a field already holds, so typing appends rather than inserts
     * at the start.
     */
    private void startFocusFromTheEnd() {
        s_b12Qte.setSelection(s_b12Qte.getText().length());
        s_b03Qte.setSelection(s_b03Qte.getText().length());
        s_b06Qte.setSelection(s_b06Qte.getText().length());
        s_b34Qte.setSelection(s_b34Qte.getText().length());

        r_b12Qte.setSelection(r_b12Qte.getText().length());
        r_b03Qte.setSelection(r_b03Qte.getText().length());
        r_b06Qte.setSelection(r_b06Qte.getText().length());
        r_b34Qte.setSelection(r_b34Qte.getText().length());

        r_b12Qte_e.setSelection(r_b12Qte_e.getText().length());
        r_b03Qte_e.setSelection(r_b03Qte_e.getText().length());
        r_b06Qte_e.setSelection(r_b06Qte_e.getText().length());
        r_b34Qte_e.setSelection(r_b34Qte_e.getText().length());
    }

    /**
     * "sortie" always begins a new transaction. "retour" resumes the driver's current one. Only
     * these two values set transaction, which the log lines below dereference.
     */
    private void start() {
        Log.w("DriverState />", driverState);
        if (driverState.equals("sortie")) {
            transaction = transactionRepository.beginTransaction(driverCardId);
        } else if (driverState.equals("retour")) {
            transaction = transactionRepository.getCurrentTransaction(driverCardId);
            if (transaction == null) {
                // Cas : le retour sans la sortie n'as pas eu lieu.
                transaction = transactionRepository.beginTransaction(driverCardId);
                // The new transaction has no sortie yet, so the state is switched. setupUI then
                // shows the sortie layout and sendAction validates a sortie.
                driverState = "sortie";
            } else {
                Log.w("DEPOT / Cas de retour:", transaction.getRetour().toString());
            }
        }
        Log.e("transactionRepository", "---------------- CurrentTransaction -------------------");
        Log.e("transactionRepository", transaction.toString());
        Log.e("transactionRepository", "---------------- CurrentTransaction -------------------");
        // setupUI also writes its argument back into driverState.
        setupUI(driverState);
    }

    private void receiveIntent() {
        String first = getIntent().getStringExtra("firstName");
        String last = getIntent().getStringExtra("lastName");
        // The username and password extras are read but not kept.
        getIntent().getStringExtra("username");
        getIntent().getStringExtra("password");
        agentCardId = getIntent().getStringExtra("cardId");
        driverCardId = getIntent().getStringExtra("driverCardId");
        driverState = getIntent().getStringExtra("driverState");
        // The same label goes on both layouts, because only one of them is ever visible.
        sortieAgentName.setText(getString(R.string.agent_depot) + first + " " + last);
        returnAgentName.setText(getString(R.string.agent_depot) + first + " " + last);

        // A card not found locally starts a remote lookup. The reply arrives later through
        // onUserFoundEvent with the matching request code, so agent or driver stays null until
        // then.
        try {
            agent = userRepository.findByCardOrTag(agentCardId);
        } catch (UserNotFoundException e) {
            // An indeterminate dialog that stays up until a bus event dismisses it.
            pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
            userService.find(agentCardId, FIND_AGENT_CODE);
        }
        try {
            driver = userRepository.findByCardOrTag(driverCardId);
        } catch (UserNotFoundException e) {
            // One progress dialog for both lookups: a second would replace the only reference to
            // the first, which then could never be dismissed.
            if (pDialog == null) {
                pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
            }
            userService.find(driverCardId, FIND_DRIVER_CODE);
        }
    }

    @Click(R.id.validerSortieBtn)
    void validerSortieBtn() {
        if (validate()) {
            Sortie currentSortie = transaction.getSortie();
            currentSortie.setB03Qte(parseNumber(s_b03Qte.getText().toString()));
            currentSortie.setB06Qte(parseNumber(s_b06Qte.getText().toString()));
            currentSortie.setB12Qte(parseNumber(s_b12Qte.getText().toString()));
            currentSortie.setB34Qte(parseNumber(s_b34Qte.getText().toString()));
            // The cookie is written before updateSortie persists the stock.
            updateDriverState("retour", driver.getToken());
            transactionRepository.updateSortie(currentSortie);
            Log.e("transactionRepository", "---------------- 2/ CurrentTransaction -------------------");
            Log.e("transactionRepository", transaction.toString());
            Log.e("transactionRepository", "---------------- 2/ CurrentTransaction -------------------");
            Toast.makeText(appContext, R.string.stock_updated, Toast.LENGTH_LONG).show();
            Log.w("DEPOT / Stock depart:", transaction.getSortie().toString());
            goBack();
        } else {
            showAlert(getString(R.string.no_bottle_value));
        }

    }

    @Click
    void doCancelBtn() {
        goBack();
    }

    /**
     * Checks only the sortie fields, and requires at least one quantity above 0. Example: all
     * fields empty give 0, 0, 0, 0, so the result is false and validerSortieBtn shows the
     * no-bottle alert. The retour path has no such check.
     */
    protected boolean validate() {
        boolean valid = true;
        int b03 = parseNumber(s_b03Qte.getText().toString());
        int b06 = parseNumber(s_b06Qte.getText().toString());
        int b12 = parseNumber(s_b12Qte.getText().toString());
        int b34 = parseNumber(s_b34Qte.getText().toString());
        boolean hasAny = (b03 > 0 || b06 > 0 || b12 > 0 || b34 > 0);
        if (!hasAny) {
            valid = false;
        }
        return valid;
    }

    @Click(R.id.validerRetourBtn)
    void validerRetourBtn() {
        // Save the tape
        currentRetour.setB03Qte(parseNumber(r_b03Qte.getText().toString()));
        currentRetour.setB06Qte(parseNumber(r_b06Qte.getText().toString()));
        currentRetour.setB12Qte(parseNumber(r_b12Qte.getText().toString()));
        currentRetour.setB34Qte(parseNumber(r_b34Qte.getText().toString()));

        // Exception quantities are stored beside the regular returned quantities on the same
        // Retour.
        currentRetour.setB03Qte_e(parseNumber(r_b03Qte_e.getText().toString()));
        currentRetour.setB06Qte_e(parseNumber(r_b06Qte_e.getText().toString()));
        currentRetour.setB12Qte_e(parseNumber(r_b12Qte_e.getText().toString()));
        currentRetour.setB34Qte_e(parseNumber(r_b34Qte_e.getText().toString()));

        Log.w("DEPOT / Retour saisie:", currentRetour.toString());
        Log.w("DEPOT / Retour exacte:", transaction.getRetour().toString());

        // The purchase is built from the Retour and Vente held by the transaction, not from
        // currentRetour.
        Retour retour = transaction.getRetour();
        Vente vente = transaction.getVente();
        // Each call creates a new Purchase and saves its order lines at once, before isValid
        // decides. Cancelling the confirmation dialog deletes those lines again.
        dealWithPurchase(retour, vente);

        // On true, the purchase is marked valid and the transaction is closed right away. On
        // false, the user must confirm. The valid flag is stored as a string.
        if (transactionRepository.isValid(transaction, currentRetour)) {
            driverPurchase.setValid("true");
            driverPurchase.save();
            // update the driver state cookies
            updateDriverState("sortie", driver.getToken());

            // Close the current transaction
            transactionRepository.closeTransaction(transaction, currentRetour);
            Toast.makeText(appContext, R.string.transaction_saved, Toast.LENGTH_LONG).show();
            // Dropping the closed transaction before goBack finishes this activity.
            transaction = null;
            goBack();
        } else {
            showConfirmationDialog();
        }
    }

    private void dealWithPurchase(Retour retour, Vente vente) {
        // Both constructor arguments are the driver's card id. Each call starts a fresh Purchase,
        // so earlier order lines are not carried over.
        driverPurchase = new Purchase(driverCardId, driverCardId);
        // Vente:
        addOrder("B03", vente.getB03Qte(), "vente");
        addOrder("B06", vente.getB06Qte(), "vente");
        addOrder("B12", vente.getB12Qte(), "vente");
        addOrder("P34", vente.getB34Qte(), "vente");
        // retour vides
        addOrder("B03_Empty", retour.getB03Qte(), "vides");
        addOrder("B06_Empty", retour.getB06Qte(), "vides");
        addOrder("B12_Empty", retour.getB12Qte(), "vides");
        addOrder("P34_Empty", retour.getB34Qte(), "vides");
        // retour exception
        addOrder("B03_Except", retour.getB03Qte_e(), "autre");
        addOrder("B06_Except", retour.getB06Qte_e(), "autre");
        addOrder("B12_Except", retour.getB12Qte_e(), "autre");
        addOrder("P34_Except", retour.getB34Qte_e(), "autre");
    }

    private void addOrder(String name, int qte, String type) {
        Log.w("addOrder", "TYPE: " + type + " / TYPE: " + name + " Qte: " + qte);
        // Zero or negative quantities add no line. Example: a retour B06 of 0 adds nothing, while
        // a B12 of 4 saves one line with qte 4.
        if (qte > 0) {
            OrderLine order = new OrderLine();
            order.setPurchaseId(driverPurchase.getPurchaseId());
            order.setProductName(name);
            order.setQte(qte);
            order.setType(type);
            order.save();
            driverPurchase.addItem(order);
        }
    }

    private int parseNumber(String num) {
        // Empty text counts as 0, e.g. "" gives 0 and "12" gives 12. Any other text that is not an
        // int, such as a number too long for one, counts as 0 too.
        try {
            // Signs are accepted, so "-3" gives -3. addOrder and validate then treat it like 0
            // because it is not above 0.
            return (num.isEmpty()) ? 0 : Integer.valueOf(num);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void goBack() {
        // Passes only the driver's card id, unlike backToDriverActivity, which also passes the
        // name and credentials. finish removes this screen from the back stack.
        Intent in = new Intent(appContext, DriverActivity_.class);
        in.putExtra("cardId", driverCardId);
        startActivity(in);
        finish();
    }

    /**
     * Any other state leaves both layouts as the XML defines them.
     */
    private void setupUI(String state) {
        driverState = state;
        if (state.equals("sortie")) {
            retourLayout.setVisibility(View.GONE);
            sortieLayout.setVisibility(View.VISIBLE);
        } else if (state.equals("retour")) {
            sortieLayout.setVisibility(View.GONE);
            retourLayout.setVisibility(View.VISIBLE);
        }

    }

    private void showConfirmationDialog() {

        // A custom dialog built from confirm_dialog. Confirm closes the transaction as invalid.
        // Cancel keeps it open so the user can edit and validate again, which builds a new
        // Purchase.
        final Dialog dialog = new Dialog(appContext);
        dialog.setContentView(R.layout.confirm_dialog);

        TextView message = (TextView) dialog.findViewById(R.id.confirmMessage);
        Button confirmBtn = (Button) dialog.findViewById(R.id.confirmTransBtn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelTransBtn);

        message.setText(R.string.confirm_transaction);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedWithConfirmation();

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the order lines saved by addOrder are deleted. The Purchase itself is saved
                // only on the valid or confirmed paths.
                for (OrderLine order : driverPurchase.getItems()) {
                    order.delete();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void proceedWithConfirmation() {
        // Same closing steps as the valid branch of validerRetourBtn, except the purchase is
        // stored with valid "false".
        updateDriverState("sortie", driver.getToken());

        transactionRepository.closeTransaction(transaction, currentRetour);
        driverState = "sortie";
        driverPurchase.setValid("false");
        driverPurchase.save();
        transaction = null;
        Toast.makeText(appContext, R.string.invalid_transaction_saved, Toast.LENGTH_LONG).show();
        goBack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering stops bus events from reaching this activity while it is paused. The saved
        // time lets onResume measure how long the user was away.
        BusProvider.getInstance().unregister(this);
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
        // A tStart of 0 means no pause was recorded, or the session details were cleared. Each
        // onPause overwrites it, so only the latest pause counts. Example: paused at 1,000,000 ms
        // and resumed at 1,400,000 ms gives 400 s, more than 300, so the session expires. Resumed
        // at 1,200,000 ms gives 200 s, and the session continues.
        if (tStart > 0) {
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            if (elapsedSeconds > 300.0) {
                // Session Expired.
                SharedPreferences prf = getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
                SharedPreferences prf2 = getSharedPreferences("CONNECTED_DRIVER", Context.MODE_PRIVATE);
                SharedPreferences prf3 = getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
                prf.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                Intent in = new Intent(appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);
            }
        }
    }

    /**
     * Enter moves focus through each group in the order b12, b03, b06, b34.
     */
    protected class NextFocusListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Focus moves only on key down, so one press advances one field.
            if (keyCode == ENTER_KEY_CODE && event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.s_b12Qte:
                        nextField(s_b03Qte);
                        break;
                    case R.id.s_b03Qte:
                        nextField(s_b06Qte);
                        break;
                    case R.id.s_b06Qte:
                        nextField(s_b34Qte);
                        break;
                    case R.id.r_b12Qte:
                        nextField(r_b03Qte);
                        break;
                    case R.id.r_b12Qte_e:
                        nextField(r_b03Qte_e);
                        break;
                    case R.id.r_b03Qte:
                        nextField(r_b06Qte);
                        break;
                    case R.id.r_b03Qte_e:
                        nextField(r_b06Qte_e);
                        break;
                    case R.id.r_b06Qte:
                        nextField(r_b34Qte);
                        break;
                    case R.id.r_b06Qte_e:
                        nextField(r_b34Qte_e);
                        break;
                }
            }
            // Enter is consumed, key-up included: a single-line field's default Enter handling
            // would move focus once more. Other keys keep their default handling.
            return keyCode == ENTER_KEY_CODE;
        }

        private void nextField(View field) {
            field.requestFocus();
        }
    }

    /**
     * A cancelable alert. Its Ok button only dismisses it.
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

    @NonNull
    private String getDriverStateFromCookies(String sessionToken) {
        SharedPreferences preferences = getSharedPreferences(sessionToken + "_COOKIES", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String driverStateCookie = preferences.getString("DRIVER_STATE_COOKIE", null);
        String driverState;
        if (driverStateCookie == null) {
            editor.putString("DRIVER_STATE_COOKIE", "sortie");
            editor.apply();
            driverState = "sortie";
        } else {
            driverState = driverStateCookie;
        }
        return driverState;
    }

    // change the state of the driver
    private void updateDriverState(String state, String sessionToken) {
        // Same file and key that getDriverStateFromCookies reads. apply writes asynchronously, but
        // the new value is visible to later reads in this process at once.
        SharedPreferences preferences = getSharedPreferences(sessionToken + "_COOKIES", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DRIVER_STATE_COOKIE", state);
        editor.apply();
    }

    @Subscribe
    public void onUsersListingEvent(UsersListingEvent event) {
        int rCode = event.getRequestCode();
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (rCode == FIND_AGENT_CODE) {
            agent = event.getUsers().get(0);
            try {
                userRepository.persist(agent);
            } catch (DuplicatedCardException | DuplicatedTagException e) {
            }
        }
    }

    @Subscribe
    public void onSuccessEvent(SuccessEvent event) {
        // remove progress dialog
        if (pDialog != null) {
            pDialog.dismiss();
        }

    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error) {
        // remove progress dialog
        if (pDialog != null) {
            pDialog.dismiss();
        }
        showAlert(error.getMessage());
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event) {
        int rCode = event.getRequestCode();
        try {
            userRepository.persist(event.getUser());
        } catch (DuplicatedCardException | DuplicatedTagException e) {
        }
        if (rCode == FIND_DRIVER_CODE) {
            resetProgressDialog();
            driver = event.getUser();
        } else if (rCode == FIND_AGENT_CODE) {
            resetProgressDialog();
            agent = event.getUser();
        } else if (rCode == FIND_DRIVER) {
            User user = event.getUser();
            Intent DriverActivityIntent = new Intent(appContext, DriverActivity_.class);
            DriverActivityIntent.putExtra("firstName", user.getFirstName());
            DriverActivityIntent.putExtra("lastName", user.getLastName());
            DriverActivityIntent.putExtra("username", user.getUsername());
            DriverActivityIntent.putExtra("password", user.getPassword());
            DriverActivityIntent.putExtra("cardId", driverCardId);
            startActivity(DriverActivityIntent);
        }

    }

    /**
     * Setting the reference to null lets a later lookup show a new dialog instead of reusing a
     * dismissed one.
     */
    private void resetProgressDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

}
