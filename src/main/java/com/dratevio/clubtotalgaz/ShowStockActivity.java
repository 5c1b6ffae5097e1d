/*
 * Shows one driver's current stock transaction as four rows of quantities for the codes B12, B03,
 * B06 and B34. init reads the driver card from the launching intent, loads that card's current
 * transaction from the repository, shows the driver's name and fills the rows from the
 * transaction's Sortie, Retour and Vente parts. Otto bus events can replace the name or, on error,
 * close the screen. onPause and onResume share a timestamp in the "SESSION_DETAILS" preferences
 * and log the user out after more than five minutes away.
 */
package com.dratevio.clubtotalgaz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Event.ErrorEvent;
import com.dratevio.clubtotalgaz.Event.UserFoundEvent;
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

@EActivity(R.layout.activity_show_stock)
public class ShowStockActivity extends AppCompatActivity {
    /**
     * Card id from the "driverCardId" extra; it is the key for the transaction lookup, so it must
     * be set before the repository call.
     */
    private String driverCard = "";
    /**
     * Null when the repository has no current transaction for the card; setValues then leaves
     * every label as the layout defines it.
     */
    private TransactionLine transaction = null;

    @Bean(TransactionRepository.class)
    ITransactionRepository transactionRepository;
    @Bean(UserRepository.class)
    IUserRepository userRepository;

    @Bean
    UserService userService;

    private Context appContext = this ;


    /**
     * Row filled from the Sortie quantities.
     */
    @ViewById
    TextView bv_B12_input ;
    @ViewById
    TextView bv_B03_input ;
    @ViewById
    TextView bv_B06_input ;
    @ViewById
    TextView bv_B34_input ;

    /**
     * Row filled from the plain Retour quantities.
     */
    @ViewById
    TextView em_B12_input ;
    @ViewById
    TextView em_B03_input ;
    @ViewById
    TextView em_B06_input ;
    @ViewById
    TextView em_B34_input ;


    /**
     * Row filled from the Retour _e quantities, the second set carried by the same return record.
     */
    @ViewById
    TextView fb_B12_input ;
    @ViewById
    TextView fb_B03_input ;
    @ViewById
    TextView fb_B06_input ;
    @ViewById
    TextView fb_B34_input ;

    /**
     * Row filled from the Vente quantities.
     */
    @ViewById
    TextView _bv_B12_input ;
    @ViewById
    TextView _bv_B03_input ;
    @ViewById
    TextView _bv_B06_input ;
    @ViewById
    TextView _bv_B34_input ;


    @ViewById
    TextView venteAgentName ;








    private void turnOnWifi() {
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Order matters: the card is read first because the transaction lookup needs it, and setValues
     * runs only after the transaction is loaded.
     */
    @AfterViews
    void init(){
        this.driverCard = getIntent().getStringExtra("driverCardId");
        this.transaction = this.transactionRepository.getCurrentTransaction(this.driverCard);
        this.turnOnWifi();
        this.setAgentName();
        this.setValues();

    }


    private void setAgentName(){
        String fName = this.getIntent().getStringExtra("driverFirstName");
        String lName = this.getIntent().getStringExtra("driverLastName");


        // Java string concatenation turns a missing first or last name extra into the text "null"
        // rather than failing.
        String name = getString(R.string.driver_label_begin)+fName+" "+lName;
        this.venteAgentName.setText(name);
    }

    private void setValues(){

        if(this.transaction != null){
            Sortie sortie = this.transaction.getSortie();
            Retour retour = this.transaction.getRetour();
            Vente vente = this.transaction.getVente();

            // Appending "" hands setText a String; the int overload of TextView.setText would take
            // the number as a string resource id.
            this.bv_B12_input.setText(sortie.getB12Qte() + "");
            this.bv_B03_input.setText(sortie.getB03Qte() + "");
            this.bv_B06_input.setText(sortie.getB06Qte() + "");
            this.bv_B34_input.setText(sortie.getB34Qte() + "");

            this.em_B12_input.setText(retour.getB12Qte()+"");
            this.em_B03_input.setText(retour.getB03Qte()+"");
            this.em_B06_input.setText(retour.getB06Qte()+"");
            this.em_B34_input.setText(retour.getB34Qte()+"");

            // The em and fb rows both read the same Retour object, through its plain and _e
            // getters.
            this.fb_B12_input.setText(retour.getB12Qte_e()+"");
            this.fb_B03_input.setText(retour.getB03Qte_e()+"");
            this.fb_B06_input.setText(retour.getB06Qte_e()+"");
            this.fb_B34_input.setText(retour.getB34Qte_e()+"");

            this._bv_B12_input.setText( vente.getB12Qte() + "");
            this._bv_B03_input.setText( vente.getB03Qte() + "");
            this._bv_B06_input.setText( vente.getB06Qte() + "");
            this._bv_B34_input.setText( vente.getB34Qte() + "");

        }

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // The menu back item and the back button share goBackBtn, so both simply finish this
            // screen.
            case R.id.action_back:
                this.goBackBtn();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Click
    void goBackBtn(){
        this.finish();
    }


    /**
     * Cancelable alert whose single Ok button just cancels it; it takes no further action.
     */
    private void showAlert(String message){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this.appContext);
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


    ProgressDialog pDialog ;



    @Override
    protected void onPause(){
        super.onPause();
        // The pause time is saved so onResume can measure how long the screen was away.
        BusProvider.getInstance().unregister(this);
        long tStart = System.currentTimeMillis();
        SharedPreferences preferences = this.getSharedPreferences("SESSION_DETAILS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tStart", tStart);
        editor.apply();
    }


    @Override
    protected void onResume(){
        super.onResume();
        BusProvider.getInstance().register(this);
        SharedPreferences preferences = this.getSharedPreferences("SESSION_DETAILS", 0);
        long tStart = preferences.getLong("tStart", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // A stored value of 0 means no pause was recorded, for example on first start, and the
        // timeout check is skipped.
        if(tStart > 0){
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            double elapsedSeconds = tDelta / 1000.0;
            // The stamp is cleared before the check, so each pause is measured only once.
            editor.clear().apply();
            // Example: paused at 1,000,000 ms and resumed at 1,301,000 ms gives 301.0 s, which is
            // over 300 and logs out; exactly 300,000 ms gives 300.0 and does not.
            if(elapsedSeconds > 300){
                // Authentication file
                SharedPreferences prf1 = this.getSharedPreferences("AUTHENTICATION_FILE_NAME", 0);
                SharedPreferences prf2 = this.getSharedPreferences("CONNECTED_DRIVER", 0);
                SharedPreferences prf3 = this.getSharedPreferences("SESSION_DETAILS", 0);

                prf1.edit().clear().apply();
                prf2.edit().clear().apply();
                prf3.edit().clear().apply();
                Toast.makeText(this.appContext, R.string.session_expired_msg, Toast.LENGTH_LONG).show();
                // The two flags start the login screen as the root of a new task, which removes
                // this activity and those beneath it.
                this.startActivity(new Intent(this.appContext, LoginActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    @Subscribe
    public void onUserFoundEvent(UserFoundEvent event){

        if(this.pDialog != null){
            this.pDialog.dismiss();
        }

        final User agent = event.getUser();

        // Same name format as setAgentName, now built from the user carried by the event.
        String name = getString(R.string.driver_label_begin)+agent.getFirstName()+" "+agent.getLastName();
        this.venteAgentName.setText(name);
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent error){
        if(this.pDialog != null){
            pDialog.dismiss();
        }
        // Unlike VenteActivity, an error here closes the screen after the message.
        Toast.makeText(appContext,error.getMessage(),Toast.LENGTH_LONG).show();
        finish();

    }
}
