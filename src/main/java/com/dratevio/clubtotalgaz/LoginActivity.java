/*
 * Login screen that lets a user choose the commercial or driver area, signs them in (username and
 * password for commercial, a scanned card for driver), caches three reference lists locally and
 * then opens the matching activity. Login and list results come back as Otto bus events handled by
 * the @Subscribe methods, which only receive events between onResume and onPause. After a login
 * event passes its role check, three list requests are sent; each loaded-list handler rewrites its
 * local table and sets its flag, and whichever handler completes the set opens the activity chosen
 * by isDriver or isCommercial. On start the screen also fetches missing helper apps, downloads a
 * new APK when an update event arrives, and runs a timer that keeps pushing pending local data to
 * the server.
 */
package com.dratevio.clubtotalgaz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.DriverLoggedEvent;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.InstallationDoneEvent;
import com.dratevio.clubtotalgaz.Event.LoadedDepositariesEvent;
import com.dratevio.clubtotalgaz.Event.LoadedTypesEvent;
import com.dratevio.clubtotalgaz.Event.LoadedVillesEvent;
import com.dratevio.clubtotalgaz.Event.PurchaseSavedEvent;
import com.dratevio.clubtotalgaz.Event.UpdateVersionEvent;
import com.dratevio.clubtotalgaz.Event.UserLoggedEvent;
import com.dratevio.clubtotalgaz.Exception.DuplicatedCardException;
import com.dratevio.clubtotalgaz.Exception.DuplicatedTagException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.Model.Depositary;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.Sortie;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.Type;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Model.Ville;
import com.dratevio.clubtotalgaz.Repository.ITransactionRepository;
import com.dratevio.clubtotalgaz.Repository.IUserRepository;
import com.dratevio.clubtotalgaz.Repository.OfflineRepository;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository;
import com.dratevio.clubtotalgaz.Repository.UserRepository;
import com.dratevio.clubtotalgaz.Seeder.Seeder;
import com.dratevio.clubtotalgaz.Seeder.UserSeeder;
import com.dratevio.clubtotalgaz.Validator.Validator;
import com.dratevio.clubtotalgaz.Web.Entity.Deposit;
import com.dratevio.clubtotalgaz.Web.Sevice.LoginService;
import com.dratevio.clubtotalgaz.Web.Sevice.PurchaseService;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;
import com.dratevio.clubtotalgaz.Web.Sevice.VersionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations generates a subclass with a trailing underscore that inflates this layout and
 * wires the annotated fields and methods.
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends AppCompatActivity {

    @ViewById
    Button DriverSpaceBtn,isDriverBtn,loginBtn,isCommercialBtn;

    @ViewById
    EditText usernameField,passwordField;

    @ViewById
    RelativeLayout driverArea,commercialArea;

    /**
     * Injected by AndroidAnnotations; the services start requests whose outcomes reach this class
     * through the bus handlers below.
     */
    @Bean
    LoginService loginService;

    @Bean
    PurchaseService purchaseService;

    @Bean
    UserService userService;

    @Bean
    VersionService versionService;

    /**
     * Declared by interface but injected as the concrete class named in the annotation.
     */
    @Bean(TransactionRepository.class)
    ITransactionRepository transRepository;

    @Bean(UserRepository.class)
    IUserRepository userRepository;

    @Bean
    OfflineRepository offlineRepository;

    /**
     * ENTER_KEY_CODE is what NextFocusListener compares key presses against.
     */
    private static final int SCAN_CARD = 0,ENTER_KEY_CODE = KeyEvent.KEYCODE_ENTER;
    /**
     * Used only as selector values in the switch of _startActivity.
     */
    private static final int COMMERCIAL_ACTIVITY = 1800, DRIVER_ACTIVITY = 1900;
    /**
     * Record which login path is in progress; the loaded-list handlers read them to decide which
     * activity to open, and _startActivity clears both.
     */
    private boolean isDriver = false, isCommercial = false;
    private User attemptedUser; // Connected user
    ProgressDialog pDialog; // Connection progress dialog

    public static final int
            SYC_TAG_TIMER = 784692,
            SYC_CARD_TIMER = 45986,
            SYC_PHONE_TIMER = 34896;

    public static final String
            TAG = "LOGIN_ACTIVITY />"; // Logcat logger tag

    // Location app
    public static final String MY_LOCATION_DDL = "http://files.example/apk/mylocation.apk";
    public static final String LOCATION_APP = "com.location.test";

    // scanner app
    public static final String ZXING_SCANNER = "com.google.zxing.client.android";
    public static final String ZXING_SCANNER_DDL = "http://files.example/apk/com.google.zxing.client.android_4.7.apk";

    /**
     * Stays 0 until onUpdateVersionEvent sets it, so afterUpdate never shows the update prompt for
     * helper-app installs made before that.
     */
    private int versionCodeFromAPI;

    /**
     * Run by seeding() only when Seeder.available() returns false.
     */
    private Seeder[] seeders = new Seeder[]{
            new UserSeeder()
    };
    /**
     * Replaced on every startTimer call; stopTimer cancels it and sets it to null.
     */
    Timer timer = null;
    private Context appContext = this, ctx;
    private boolean appShouldBeUpdated = false;
    private boolean appIsUpdated = false;
    /**
     * One flag per reference list; all three must be true before either activity opens, and both
     * login handlers reset them before requesting the lists.
     */
    private boolean loadedDeposits = false, loadedTypes = false, loadedVilles = false;
    /**
     * One field is shared by the scanner, location and version downloads, so showing a new dialog
     * first dismisses whichever one is still tracked.
     */
    private ProgressDialog installationDialog;

    // Initializing activity
    @AfterViews
    protected void init(){
        // Runs before the connection check, so local transactions and sorties are logged even when
        // offline.
        debugTransactions();
        // Without a connection none of the setup below runs, including the sync timer; the user is
        // only sent to wireless settings.
        if (hasActiveConnection()){
            versionService.checkVersionCode();
            int vCode = 8;
            Log.e("versionCode // App>", String.valueOf(vCode));

            // Clears any login path left from an earlier run before the stored area is restored.
            isDriver = isCommercial = false;
            turnOnWifi();
            // Must run after the views are bound, because it may call the area button handlers
            // that change view visibility.
            checkForDefaultArea();
            focusAndAdapt();
            setupScanner();
            setupLocation();
            // Starts the repeating background sync; see SyncDataTimer for how each cycle
            // reschedules itself.
            startTimer();
            List<Purchase> list = Purchase.listAll(Purchase.class);
            for (Purchase purchase: list){
                Log.w("PURCHASE RECORD -->",purchase.toString());
            }
        }else{ startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); }
    }

    /**
     * Logs each local TransactionLine and Sortie record between marker lines; it reads data but
     * changes nothing.
     */
    private void debugTransactions() {
        Log.e("DEBUG","-------------------------------------- TRANSACTIONS ----------------------------");
        String allData= "";
        List<TransactionLine> trList = transRepository.getAllTransactions();
        for (TransactionLine u: trList){
            Log.e("TL RECORD -->",u.toString());
            allData += u.toString()+"\n";
        }
        Log.e("DEBUG","-------------------------------------- TRANSACTIONS ----------------------------");
        Log.e("DEBUG","-------------------------------------- SORTIES ----------------------------");
        List<Sortie> sorties = Sortie.listAll(Sortie.class);
        for (Sortie sortie: sorties){
            Log.e("TL RECORD -->",sortie.toString());
        }
        Log.e("DEBUG","-------------------------------------- SORTIES ----------------------------");

    }

    private String getSimpleDate(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1988);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date dateRepresentation = cal.getTime();
        return  dateRepresentation.toString();
    }

    // Check if app already installed or not
    // If not then download
    private void setupLocation() {
        // The scanner and location checks both call Update, so when both apps are missing two
        // downloads run at once, each ending in its own install prompt.
        boolean locationInstalled =  appInstalledOrNot(LOCATION_APP);
        if(!locationInstalled) {
            Log.e("APK","Instaling !!");
            if (installationDialog != null){ installationDialog.dismiss(); }
            // Indeterminate dialog that afterUpdate or the IOException branch of Update dismisses.
            installationDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
            // if not installed download myLocation app
            Update(MY_LOCATION_DDL, "myLocation.apk");
        }
    }

    // scanner apk instalation
    private void setupScanner(){
        boolean scannerInstalled = appInstalledOrNot(ZXING_SCANNER);
        if(!scannerInstalled) {
            Log.e("APK","Instaling !!");
            if (installationDialog != null){ installationDialog.dismiss(); }
            installationDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
            // if not installed download the barcode scanner app
            Update(ZXING_SCANNER_DDL,"BarcodeScanner.apk");
        }
    }

    // download an apk file in @apkUrl and named as @apkName
    @Background
    public void Update(String apkurl,String apkName) {
        // Runs on a background thread because of @Background, so the blocking network read does
        // not stall the UI.
        try {
            URL url = new URL(apkurl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();
            // The millisecond timestamp prefix gives repeated downloads of the same APK distinct
            // file names.
            String fileName = new Date().getTime()+apkName;
            try (FileOutputStream fos = openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                 InputStream is = connection.getInputStream()) {
                // Copies the body in chunks of up to 1024 bytes; read returns -1 at end of stream,
                // and only the count actually read is written each time.
                byte[] buffer = new byte[1024];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
            }
            // openFileOutput writes into getFilesDir(), so this path points at the file just
            // written.
            String downloadPath = getFilesDir() + "/" + fileName;
            File file = new File(downloadPath);
            // Called from the background thread but runs on the UI thread because afterUpdate is
            // annotated @UiThread.
            afterUpdate(file);
        } catch (IOException e) {
            e.printStackTrace();
            // Dialog.dismiss may be called from this thread: it posts to the dialog's own.
            if (installationDialog != null){ installationDialog.dismiss(); }
        }
    }

    // setup an apk file after download
    @UiThread
    public void afterUpdate(File file) {

        // ACTION_VIEW with the APK MIME type hands the file to the system package installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in a separate task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (installationDialog != null){
            installationDialog.dismiss();
        }
        // ask for update app
        if (8 < versionCodeFromAPI){
            // Shown only when the version from the update event exceeds the literal; with the
            // default of 0 this branch is skipped.
            new AlertDialog.Builder(appContext)
                    .setTitle(R.string.update_app)
                    .setMessage(R.string.you_have_to_update_app)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming asks the version service to check again rather than
                            // installing directly.
                            versionService.checkVersionCode();
                        }})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        Log.e("APK","Installed !!");
    }

    /**
     * The two area buttons are hidden together once an area is chosen and shown together by
     * DefaultView.
     */
    private void hideAreaOptions(){ isCommercialBtn.setVisibility(View.GONE); isDriverBtn.setVisibility(View.GONE); }
    private void showAreaOptions(){ isCommercialBtn.setVisibility(View.VISIBLE); isDriverBtn.setVisibility(View.VISIBLE); }

    // show commercial interface
    @Click
    public void isCommercialBtn(){
        // Shows only the commercial area and stores the choice so the next init restores it
        // through checkForDefaultArea.
        hideAreaOptions();
        driverArea.setVisibility(View.GONE);
        commercialArea.setVisibility(View.VISIBLE);
        // Rewrites DEF_AREA even when called from checkForDefaultArea, which leaves the stored
        // value unchanged.
        setupDefaultArea("commercial");
        isCommercial = true;
        isDriver = false;
    }

    // show driver interface
    @Click
    public void isDriverBtn(){
        hideAreaOptions();
        commercialArea.setVisibility(View.GONE);
        driverArea.setVisibility(View.VISIBLE);
        setupDefaultArea("driver");
        isDriver = true;
        isCommercial = false;
    }

    // check active connection
    private boolean hasActiveConnection(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as no
        // connection here.
        return (ni == null) ? false : ni.isConnected();
    }

    @Click
    public void loginBtn(){
        // Marks the commercial path so the loaded-list handlers open CommercialActivity once all
        // three lists arrive.
        isDriver = false;
        isCommercial = true;
        String user = usernameField.getText().toString();
        String pass = passwordField.getText().toString();
        if (hasActiveConnection()){
            // Dismissed by onErrorEvent, by a refused role check, or by _startActivity once all
            // lists are loaded.
            pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
            // authenticate commercial
            loginService.commercialAuth(user,pass);
        }else{ startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); }
    }

    // open the card scanner to login the driver with his card id
    @Click
    public void DriverSpaceBtn(){
        // Marks the driver path before scanning; the scan result comes back through
        // onActivityResult.
        isDriver = true;
        isCommercial = false;
        // ZXing IntentIntegrator opens the scanner app that setupScanner installs if it is
        // missing.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.scan_ur_card));
        integrator.initiateScan();
    }

    // check if app with a spacific package name is installed
    private boolean appInstalledOrNot(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed;
        try {
            // Only the absence of the package matters: NameNotFoundException means not installed,
            // any successful lookup means installed.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) { app_installed = false; }
        return app_installed;
    }

    @Subscribe
    public void onUserLoggedEvent(UserLoggedEvent event) {
        // Kept in a field because the activity is opened later by a loaded-list handler, not here.
        attemptedUser = event.getUser();
        // Only a user with the "commercial" role goes on; any other role gets the access-refused
        // alert.
        if (userRepository.hasRole("commercial", attemptedUser.getRole())) {
            // A duplicate card or tag is only printed, so the list loading below still runs.
            try { userRepository.persist(attemptedUser); }
            catch (DuplicatedCardException | DuplicatedTagException e) { e.printStackTrace(); }
            // The flags are reset before the three requests so that results from an earlier login
            // cannot complete the set.
            loadedDeposits = loadedTypes = loadedVilles = false;
            userService.getAllDepositaries();
            userService.getAllTypes();
            userService.getAllVilles();
        } else{
            // Refused login ends here: the progress dialog closes and no lists are requested.
            if (pDialog != null) { pDialog.dismiss(); }
            showAlert(getString(R.string.access_refuse));
        }
    }

    // show an alert dialog with error message
    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        // Any error event closes the login progress dialog and shows the event's message.
        if (pDialog != null) { pDialog.dismiss(); }
        showAlert(event.getMessage());
    }

    @Subscribe
    public void onDriverLoggedEvent(DriverLoggedEvent event) {
        // The driver path mirrors onUserLoggedEvent but checks the "Camionneur" role.
        attemptedUser = event.getUser();
        // The record is saved locally before the role check, so it is stored whether or not the
        // role matches.
        attemptedUser.save();
        if (userRepository.hasRole("Camionneur", attemptedUser.getRole())) {
            try {
                userRepository.persist(attemptedUser);
            } catch (DuplicatedCardException | DuplicatedTagException e) {
                e.printStackTrace();
            }
            loadedDeposits = loadedTypes = loadedVilles = false;
            userService.getAllDepositaries();
            userService.getAllTypes();
            userService.getAllVilles();
        } else {
            if (pDialog != null) {
                pDialog.dismiss();
            }
            String error = getString(R.string.access_refuse);
            showAlert(error);
        }
    }

    // Open commercial or driver activity
    private void _startActivity(int flag) {
        // Clearing both path flags means a later duplicate list event finds neither flag set and
        // opens nothing.
        isCommercial = isDriver = false;
        if (pDialog != null) { pDialog.dismiss(); }
        switch (flag) {
            case COMMERCIAL_ACTIVITY:
                startCommercialActivity(attemptedUser);
                break;
            case DRIVER_ACTIVITY:
                startDriverActivity(attemptedUser);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onPurchaseSavedEvent(PurchaseSavedEvent event) {
        // Marks the purchase from the event as "done" and saves it locally.
        Purchase purchase = event.getPurchase();
        purchase.setStatus("done");
        purchase.save();
    }

    private void startCommercialActivity(User attemptedUser) {
        // Writes the account details into the AUTHENTICATION_FILE_NAME preferences before
        // CommercialActivity starts.
        SharedPreferences preferences = getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Account_Username", attemptedUser.getUsername());
        editor.putString("Account_Password", attemptedUser.getPassword());
        editor.putString("Account_RootLoginId", attemptedUser.getCardID());
        editor.apply();
        // The card ID is also passed as the "rootLoginID" extra.
        Intent commercialActivityIntent = new Intent(this, CommercialActivity_.class);
        commercialActivityIntent.putExtra("rootLoginID", attemptedUser.getCardID());
        startActivity(commercialActivityIntent);
    }

    /**
     * Moves focus from username to password when Enter is pressed; Enter in the password field
     * does nothing extra.
     */
    protected class NextFocusListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == ENTER_KEY_CODE) {
                switch (v.getId()) {
                    case R.id.usernameField:
                        nextField(passwordField);
                        break;
                }
            }
            // Returns false even after moving focus, so the key event still goes on to the view's
            // default handling.
            return false;
        }

        private void nextField(View field) {
            field.requestFocus();
        }
    }

    private void focusAndAdapt() {
        // Both fields get the listener; only the username id has a case in onKey.
        usernameField.setFocusable(true);
        usernameField.setOnKeyListener(new NextFocusListener());
        passwordField.setOnKeyListener(new NextFocusListener());
    }

    private void seeding() {
        // Each seeder runs once per call, and only while Seeder.available() returns false.
        if (!Seeder.available()) {
            for (Seeder seeder : seeders)
                seeder.make();
        }
    }

    private void resetDrivers(){ try {
        // A missing user only prints UserNotFoundException; otherwise that user's driver state is
        // set to "sortie" and saved.
        User us = userRepository.findByCardId("0002");
        us.setDriverState("sortie");
        us.save();
    } catch (UserNotFoundException e) { e.printStackTrace(); } }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // requestCode is not checked, so any result returned with RESULT_OK is treated as a card
        // scan; cancelled scans are ignored.
        if (resultCode == RESULT_OK){
            String contents = intent.getStringExtra("SCAN_RESULT");
            // Only text that passes Validator.matchCard is sent to the driver login; anything else
            // is logged and shown a format alert.
            if ( Validator.matchCard(contents) ){
                if (hasActiveConnection()){
                    pDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.loading_data), true);
                    loginService.driverAuth(contents);
                }else{ startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); }
            }else{
                Log.d("HTTP REJECTED CARD", contents);
                showAlert(getString(R.string.unmatch_standart_format));
            }
        }
    }

    private void startDriverActivity(User user) {
        // The driver state is read from the preference file tied to the user's token, so it
        // survives across logins with that token.
        String driverState = getDriverStateFromCookies(user.getToken());
        SharedPreferences preferences = getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.apply();
        Log.d(TAG, "DriverState is: " + driverState);
        user.setDriverState(driverState);
        setupDriverSession(user);
        Intent DriverActivityIntent = getDriverIntent(user);
        startActivity(DriverActivityIntent);
    }

    @NonNull
    private String getDriverStateFromCookies(String sessionToken) {
        // The file name is built from the token, for example token "abc" gives "abc_COOKIES".
        SharedPreferences preferences = getSharedPreferences(sessionToken + "_COOKIES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String driverState = preferences.getString("DRIVER_STATE_COOKIE", null);
        // With no stored state, "sortie" is written and returned, so later reads for the same
        // token find a value.
        if (driverState == null) {
            editor.putString("DRIVER_STATE_COOKIE", "sortie");
            editor.apply();
            return "sortie";
        }
        return driverState;
    }

    private void setupDriverSession(User user) {
        // Stores the connected driver's account fields, including the driver state set just
        // before, in CONNECTED_DRIVER.
        SharedPreferences preferences = getSharedPreferences("CONNECTED_DRIVER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Account_Username", user.getUsername());
        editor.putString("Account_Password", user.getPassword());
        editor.putString("Account_CardId", user.getCardID());
        editor.putString("Account_TagId", user.getTagID());
        editor.putString("Account_Role", user.getRole());
        editor.putString("Account_DriverState", user.getDriverState());
        editor.putString("Account_RootLoginId", user.getCardID());
        editor.apply();
    }

    private void setupDefaultArea(String defValue) {
        // DEF_AREA holds "commercial" or "driver"; checkForDefaultArea reads it back on the next
        // init.
        SharedPreferences preferences = getSharedPreferences("DEFAULT_USER_AREA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DEF_AREA", defValue);
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Only the switch-area item is handled; the call to super runs for every item.
        switch (id) {
            case R.id.action_switch_area:
                confirmSwitchAction();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmSwitchAction(){
        // Confirming calls DefaultView, which shows both area buttons again; the stored DEF_AREA
        // is kept, so the next init restores the previous area.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title)
                .setMessage(R.string.switch_area_alert)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.yes_ar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DefaultView();
                    }})
                .setNegativeButton(R.string.no_ar, null).show();
    }

    private void checkForDefaultArea(){
        SharedPreferences preferences = getSharedPreferences("DEFAULT_USER_AREA", Context.MODE_PRIVATE);
        // "0" is the default for a missing key and means no area was chosen; a value other than
        // the three handled leaves the views as they are.
        String def_area =  preferences.getString("DEF_AREA","0");
        if (def_area.equals("0")){ DefaultView(); }else if(def_area.equals("commercial")){ isCommercialBtn(); }else if(def_area.equals("driver")){ isDriverBtn(); }
    }

    /**
     * Shows the choice buttons and hides both login areas.
     */
    private void DefaultView(){ showAreaOptions(); driverArea.setVisibility(View.GONE); commercialArea.setVisibility(View.GONE); }

    @NonNull
    private Intent getDriverIntent(User user) {
        // The extras carry the driver's names, credentials and card ID to the generated
        // DriverActivity_.
        Intent DriverActivityIntent = new Intent(this, DriverActivity_.class);
        DriverActivityIntent.putExtra("firstName", user.getFirstName());
        DriverActivityIntent.putExtra("lastName", user.getLastName());
        DriverActivityIntent.putExtra("username", user.getUsername());
        DriverActivityIntent.putExtra("password", user.getPassword());
        DriverActivityIntent.putExtra("cardId", user.getCardID());
        return DriverActivityIntent;
    }

    @Override
    public void onBackPressed() {
        // Back is consumed without calling super, so it never closes this screen.
        return;
    }

    private class SyncDataTimer extends TimerTask {
        @Override
        public void run() {
            // Each cycle cancels the current timer first and starts a new one at the end, so the
            // 5-second period never applies; the next run comes 2 seconds after this one finishes.
            stopTimer();
            List<Purchase> pendingPurchases = transRepository.getPendingPurchases();
            for (Purchase p: pendingPurchases){
                // Purchases with no items are skipped and stay pending.
                if (p.getItems().size() > 0){ purchaseService.sendOrders(p); }
            }
            // After purchases, user records and card, phone and tag data are synced in this order
            // on the Timer's thread.
            userService.sendUsers(userRepository.getNotPersistedUsers());
            userService.syncCards();
            userService.syncPhones();
            userService.syncTags();
            startTimer();
        }
    }

    private void startTimer(){
        // Cancelling the old timer first keeps at most one scheduled sync per startTimer call.
        if (timer != null){ timer.cancel(); }
        timer = new Timer();
        SyncDataTimer sdt = new SyncDataTimer();
        // First run after a 2000 ms delay, then every 5000 ms unless the task reschedules itself,
        // which SyncDataTimer does.
        timer.schedule(sdt, 2000, 5000);
    }

    private void stopTimer(){
        // Setting the field to null lets startTimer tell that no timer is active.
        if (timer != null){ timer.cancel(); timer = null; }
    }

    private void showAlert(String message){
        // Cancelable dialog whose single Ok button just cancels it.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(appContext);
        builder1.setMessage(message);
        builder1.setCancelable(true);
        builder1.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume so that events posted from now on reach the @Subscribe
        // handlers; onPause unregisters.
        BusProvider.getInstance().register(this);
        super.onResume();
        // SESSION_DETAILS preferences are wiped every time this screen comes back to the
        // foreground.
        SharedPreferences preferences = getSharedPreferences("SESSION_DETAILS",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().apply();
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onLoadedVillesEvent(LoadedVillesEvent event) {
        // The local table is emptied and rebuilt from the event, so stored villes always mirror
        // the latest response.
        Ville.deleteAll(Ville.class);
        Ville[] villes = event.getVilles();
        for (Ville v: villes){ Ville tmp = new Ville(v.getVilleId(), v.getName()); tmp.save(); }
        // The flag is set only when the stored count equals the received count; an empty array
        // gives 0 == 0 and still counts as loaded.
        if (Ville.listAll(Ville.class).size() == villes.length){ loadedVilles = true; }
        // The three lists can arrive in any order, so each handler checks all flags and the last
        // one to arrive opens the activity.
        if (loadedDeposits && loadedTypes && loadedVilles){
            if (isDriver) { _startActivity(DRIVER_ACTIVITY); } else if (isCommercial) { _startActivity(COMMERCIAL_ACTIVITY); }
        }
    }
    @Subscribe
    public void onLoadedDepositariesEvent(LoadedDepositariesEvent event) {
        // Same replace-then-count pattern as villes, mapping each web Deposit to a local
        // Depositary by name and id.
        Depositary.deleteAll(Depositary.class);
        Deposit[] depositaries = event.getDepositaries();
        for (Deposit d: depositaries){
            Depositary tmp = new Depositary(d.getName(), d.getId());
            tmp.save();
        }
        // For example, 4 deposits received and 4 rows stored sets the flag; 4 received and 3
        // stored leaves it false and no activity opens.
        if (Depositary.listAll(Depositary.class).size() == depositaries.length){ loadedDeposits = true; }
        if (loadedDeposits && loadedTypes && loadedVilles){
            if (isDriver) { _startActivity(DRIVER_ACTIVITY); } else if (isCommercial) { _startActivity(COMMERCIAL_ACTIVITY); }
        }
    }
    @Subscribe
    public void onLoadedTypesEvent(LoadedTypesEvent event) {
        // The web Type entity is written with its full package because the local model class is
        // also named Type.
        Type.deleteAll(Type.class);
        com.dratevio.clubtotalgaz.Web.Entity.Type[] types = event.getTypes();
        for (com.dratevio.clubtotalgaz.Web.Entity.Type t: types){
            Type tmp = new Type(t.getName(), t.getId());
            tmp.save();
        }
        // Sets loadedTypes when the stored and received counts match, then joins the shared
        // all-three check.
        if (Type.listAll(Type.class).size() == types.length){ loadedTypes = true; }
        if (loadedDeposits && loadedTypes && loadedVilles){
            if (isDriver) { _startActivity(DRIVER_ACTIVITY); } else if (isCommercial) { _startActivity(COMMERCIAL_ACTIVITY); }
        }
    }

    @Subscribe
    public void onUpdateVersionEvent(UpdateVersionEvent event) {
        // Stored so afterUpdate can decide whether to prompt the user to update.
        versionCodeFromAPI = event.getVersionCode();
        if (installationDialog != null){ installationDialog.dismiss(); }
        // Replaces any tracked install dialog with an "updating" one.
        installationDialog = ProgressDialog.show(appContext, getString(R.string.please_wait), getString(R.string.updating), true);
        appShouldBeUpdated = true;
        appIsUpdated = false;
        // The APK file name is built from the version code in the event, for example version 9
        // gives "ClubTOTALGAZ.v9.apk".
        String apkurl = "http://files.example/apk/ClubTOTALGAZ.v"+event.getVersionCode()+".apk";
        String apkName = "ClubTOTALGAZ.v"+event.getVersionCode()+".apk";
        Update(apkurl, apkName);
    }

    @Subscribe
    public void onInstallationDoneEvent(InstallationDoneEvent event) {
        // Closes the tracked install or update dialog when the bus reports that installation is
        // done.
        if (installationDialog != null){ installationDialog.dismiss(); }
    }

    private void turnOnWifi() {
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Switches Wi-Fi on during init whether or not another network is already connected.
        wm.setWifiEnabled(true);
    }
}
