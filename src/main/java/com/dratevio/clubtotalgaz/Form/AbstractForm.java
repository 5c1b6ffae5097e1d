/*
 * Base for Android registration forms: it binds the activity's input fields, spinners and
 * checkbox, fills the city, type and depot dropdowns, writes a reverse-geocoded address into the
 * address fields, and checks and gathers the input into a key/value map. The constructor starts a
 * network and a GPS location tracker and takes a starting location from them, network first. If
 * neither has one, it opens the location settings screen. It then runs initUI, the subclass's
 * configure, the city dropdown and the address lookup, in that order. Subclasses supply configure,
 * updateFormView (run when the type spinner changes) and validate. The id and name lookups read
 * the types and depositaries fields, so those must hold their lists before any lookup. fieldValues
 * joins the shared checks with the subclass's validate and throws EmptyFieldException when any of
 * them fails.
 */
package com.dratevio.clubtotalgaz.Form;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Exception.EmptyFieldException;
import com.dratevio.clubtotalgaz.Model.Depositary;
import com.dratevio.clubtotalgaz.Model.Type;
import com.dratevio.clubtotalgaz.Model.Ville;
import com.dratevio.clubtotalgaz.R;
import com.dratevio.clubtotalgaz.Utils.GPSTracker;
import com.dratevio.clubtotalgaz.Utils.LocationTracker;
import com.dratevio.clubtotalgaz.Utils.ProviderLocationTracker;
import com.dratevio.clubtotalgaz.Validator.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractForm implements FormType
{
    //Static vars:
    public static final String TYPE_AGENT = "Agent de depot";
    public static final String TYPE_PDV = "POS";
    public static final String TYPE_DRIVER = "Camionneur";
    public static final String TYPE_COMMERCIAL = "commercial";
    public static final String TYPE_ADMIN = "Admin";

    /**
     * Key code of the Enter key.
     */
    public static final int ENTER_KEY_CODE = KeyEvent.KEYCODE_ENTER;

    /**
     * Inputs:
     */
    protected EditText nameInput,
            firstNameInput,
            cinInput,
            addressInput,
            GPSAddressInput,
            phoneInput,
            cardInput,
            tagInput;
    /**
     * Three spinners share one _ItemSelectedListener class, but only a selection in typeSpinner
     * reaches updateFormView.
     */
    protected Spinner   citySpinner,
            typeSpinner,
            depotSpinner;
    protected TextView depositaryLabel,
            villeLabel,
            typeLabel;

    /**
     * Less Important Stuff:
     */
    protected CheckBox cguCheckBox;

    protected Button confirmBtn;
    protected RelativeLayout mlayout;

    /**
     * Ressources
     */
    protected Activity rootContext;
    /**
     * Created in the constructor; nothing else in this class reads it.
     */
    protected GPSTracker gps;

    /**
     * Network-based tracker; bindAddressLocation and the constructor try it before the GPS one.
     */
    protected ProviderLocationTracker nLocationProvider;

    protected ProviderLocationTracker gLocationProvider;

    /**
     * The same default drawable that the validate* helpers restore when a field passes.
     */
    public final int originalBackground = R.drawable.abc_edit_text_material;

    /**
     * Taken once in the constructor and not changed by the tracker callback; fieldValues reads it
     * for lat and lng, and null there gives 0.
     */
    protected Location location;
    /**
     * Written only by fieldValues, just before they are put into the map.
     */
    double lat;
    double lng;
    /**
     * Placeholder shown at position 0 of the depot spinner; validatespinner rejects the same text.
     */
    protected String fakeDepotName;

    /**
     * Must be filled before getDepositId or resolveDepositName run, because both loop over this
     * field and not over the list passed to depositariesDropdown.
     */
    protected List<Depositary> depositaries;
    /**
     * Item list for the type spinner. typesDropdown appends the placeholder and then every type
     * name to it without clearing it first.
     */
    ArrayList<String> mlist = new ArrayList<String>();
    protected List<Type> types;
    /**
     * Loaded by citiesDropdown; only used there to build the spinner labels.
     */
    private List<Ville> villes;

    public AbstractForm ()
    {
    }

    public AbstractForm (Activity ctx)
    {
        this.rootContext = ctx;
        this.gps = new GPSTracker(rootContext);
        this.nLocationProvider = new ProviderLocationTracker(rootContext, ProviderLocationTracker.ProviderType.NETWORK);
        // Both trackers are started here and keep running until stopLocation is called.
        this.gLocationProvider = new ProviderLocationTracker(rootContext, ProviderLocationTracker.ProviderType.GPS);

        // Refresh the address fields whenever the network provider reports a new location
        nLocationProvider.start(new LocationTracker.LocationUpdateListener()
        {
            @Override
            public void onUpdate (Location oldLoc, long oldTime, Location newLoc, long newTime)
            {
                bindAddressLocation();
            }
        });
        gLocationProvider.start();

        // Network is preferred. For example, if both trackers have a stale fix, the network one is
        // kept and the GPS one is ignored.
        if (nLocationProvider.hasPossiblyStaleLocation())
        {
            location = nLocationProvider.getPossiblyStaleLocation();
        } else if (gLocationProvider.hasPossiblyStaleLocation())
        {
            location = gLocationProvider.getPossiblyStaleLocation();
        } else
        {
            // No location available: ask the user to enable location services
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The form still builds after this, with location left null, so fieldValues later
            // sends 0 for lat and lng.
            rootContext.startActivity(intent);
        }

        fakeDepotName = "--- CHOISISSEZ ---";
        // initUI must run before the steps after it, because configure, citiesDropdown and
        // bindAddressLocation all use the views it looks up.
        initUI();
        configure();
        citiesDropdown();
        bindAddressLocation();
    }

    protected abstract void configure ();

    protected abstract void updateFormView (String typeName);

    public abstract boolean validate ();

    /**
     * Looks up every view by id in the activity's current layout. It then gives each input and
     * spinner its own NextFocusListener, so Enter walks the fields in the order that listener
     * defines.
     */
    protected void initUI ()
    {
        this.citySpinner = (Spinner) rootContext.findViewById(R.id.citySpinner);
        this.nameInput = (EditText) rootContext.findViewById(R.id.nameInput);
        this.firstNameInput = (EditText) rootContext.findViewById(R.id.firstNameInput);
        this.cinInput = (EditText) rootContext.findViewById(R.id.cinInput);
        this.addressInput = (EditText) rootContext.findViewById(R.id.addressInput);
        this.GPSAddressInput = (EditText) rootContext.findViewById(R.id.GPSAddressInput);
        this.phoneInput = (EditText) rootContext.findViewById(R.id.phoneInput);
        this.typeSpinner = (Spinner) rootContext.findViewById(R.id.typeSpinner);
        this.depotSpinner = (Spinner) rootContext.findViewById(R.id.depotSpinner);
        this.tagInput = (EditText) rootContext.findViewById(R.id.tagInput);
        this.cardInput = (EditText) rootContext.findViewById(R.id.cardInput);

        this.cguCheckBox = (CheckBox) rootContext.findViewById(R.id.cguCheckBox);
        this.confirmBtn = (Button) rootContext.findViewById(R.id.confirmBtn);

        this.depositaryLabel = (TextView) rootContext.findViewById(R.id.depositaryLabel);
        this.villeLabel = (TextView) rootContext.findViewById(R.id.villeLabel);
        this.typeLabel = (TextView) rootContext.findViewById(R.id.typeLabel);
        this.mlayout = (RelativeLayout) rootContext.findViewById(R.id.mlayout);


        nameInput.setOnKeyListener(new NextFocusListener());
        firstNameInput.setOnKeyListener(new NextFocusListener());
        cinInput.setOnKeyListener(new NextFocusListener());
        addressInput.setOnKeyListener(new NextFocusListener());
        citySpinner.setOnKeyListener(new NextFocusListener());
        GPSAddressInput.setOnKeyListener(new NextFocusListener());
        phoneInput.setOnKeyListener(new NextFocusListener());
        typeSpinner.setOnKeyListener(new NextFocusListener());
        depotSpinner.setOnKeyListener(new NextFocusListener());
        tagInput.setOnKeyListener(new NextFocusListener());
        cardInput.setOnKeyListener(new NextFocusListener());
    }

    /**
     * Loads all cities and shows their names in the same order, so spinner position i is villes
     * index i; there is no placeholder entry here.
     */
    protected void citiesDropdown ()
    {
        villes = Ville.listAll(Ville.class);
        String[] data = new String[villes.size()];
        for (int i = 0; i < villes.size(); i++)
        {
            data[i] = villes.get(i).getName();
        }
        ArrayAdapter citiesAdapter = new ArrayAdapter<String>(this.rootContext, android.R.layout.simple_spinner_item, data);
        citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(citiesAdapter);
        citySpinner.setOnItemSelectedListener(new _ItemSelectedListener());
    }

    /**
     * For example, depots A and B give ["--- CHOISISSEZ ---", "A", "B"], and selecting position 2
     * means index 1, which is B. An empty list leaves only the placeholder.
     */
    protected void depositariesDropdown (List<Depositary> depositaries)
    {
        String[] data = new String[depositaries.size() + 1];
        // Position 0 holds the placeholder, so spinner position i + 1 is list index i.
        data[0] = fakeDepotName;
        for (int i = 0; i < depositaries.size(); i++)
        {
            data[i + 1] = depositaries.get(i).getName();
        }
        ArrayAdapter depoAdapter = new ArrayAdapter<String>(this.rootContext, android.R.layout.simple_spinner_item, data);
        depoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        depotSpinner.setAdapter(depoAdapter);
        depotSpinner.setOnItemSelectedListener(new _ItemSelectedListener());
    }

    /**
     * Linear search by exact, case-sensitive name that returns the first match, so duplicate names
     * resolve to the earlier depot. The placeholder or an unknown name gives -1.
     */
    protected int getDepositId (String name)
    {
        for (int i = 0; i < depositaries.size(); i++)
        {
            Depositary d = depositaries.get(i);
            if (d.getName().equals(name))
            {
                return d.getDepositId();
            }
        }
        return -1;
    }

    /**
     * Same search over types: first exact name match wins, otherwise -1. For example, types
     * ["Admin","POS"] with "POS" give the id of index 1.
     */
    protected int getTypeId (String name)
    {
        for (int i = 0; i < types.size(); i++)
        {
            Type type = types.get(i);
            if (type.getName().equals(name))
            {
                return type.getTypeId();
            }
        }
        return -1;
    }

    /**
     * Reverse of getTypeId: the first type whose id equals the given one gives its name; no match
     * gives the text "N/A".
     */
    public String resolveTypeName (int id)
    {
        for (int i = 0; i < types.size(); i++)
        {
            if (types.get(i).getTypeId() == id)
            {
                return types.get(i).getName();
            }
        }
        return "N/A";
    }

    /**
     * Same reverse lookup over depositaries, returning "N/A" when no depot carries the id.
     */
    public String resolveDepositName (int id)
    {
        for (int j = 0; j < depositaries.size(); j++)
        {
            if (depositaries.get(j).getDepositId() == id)
            {
                return depositaries.get(j).getName();
            }
        }
        return "N/A";
    }

    /**
     * Position 0 of the adapter is the placeholder, so type spinner position i + 1 shows types
     * index i. The data array only serves as a step while copying the names.
     */
    protected void typesDropdown (List<Type> types)
    {
        String[] data = new String[types.size()];

        mlist.add("--- CHOISISSEZ ---");
        for (int i = 0; i < types.size(); i++)
        {
            data[i] = types.get(i).getName();
            mlist.add(data[i]);
        }

        ArrayAdapter typesAdapter = new ArrayAdapter<String>(this.rootContext, android.R.layout.simple_spinner_item, mlist);
        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typesAdapter);
        typeSpinner.setOnItemSelectedListener(new _ItemSelectedListener());
    }

    /**
     * Stops the location providers that the constructor started; the screen calls it when it is
     * destroyed, so their updates do not outlive the form.
     */
    public void stopLocation ()
    {
        nLocationProvider.stop();
        gLocationProvider.stop();
    }

    /**
     * Removes this form from the shared event bus; it must already be registered there for the
     * call to make sense.
     */
    protected void unregister ()
    {
        Log.w(this.getClass().getSimpleName(), "Unregistred!");
        BusProvider.getInstance().unregister(this);
    }

    protected void bindAddressLocation ()
    {
        // These defaults stay empty when there is no fix, no geocoder result, or an IOException.
        // In each of those cases setAddressAndCity still runs and clears both fields.
        String address = "", city = "";
        // The outer check only lets the Geocoder be built when some fix may exist; the inner null
        // checks then pick which fix to use.
        if (nLocationProvider.hasPossiblyStaleLocation() || gLocationProvider.hasPossiblyStaleLocation())
        {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(rootContext, Locale.getDefault());
            Location knownLocation = null;
            if (nLocationProvider.getPossiblyStaleLocation() != null)
            {
                knownLocation = nLocationProvider.getPossiblyStaleLocation();
            } else if (gLocationProvider.getPossiblyStaleLocation() != null)
            {
                knownLocation = gLocationProvider.getPossiblyStaleLocation();
            }
            if (knownLocation != null)
            {
                try
                {
                    addresses = geocoder.getFromLocation(knownLocation.getLatitude(), knownLocation.getLongitude(), 1); // Here 1 represent max location result to returned
                    if (addresses != null && !addresses.isEmpty())
                    {
                        address = addresses.get(0).getAddressLine(0);
                        city = addresses.get(0).getLocality();
                    }
                } catch (IOException e)
                {
                    // The failure is printed and then ignored; the empty address and city still
                    // reach setAddressAndCity below.
                    System.out.println(e.getMessage());
                }
            }
        }
        setAddressAndCity(address, city);
    }

    /**
     * The city text lands in GPSAddressInput, not in citySpinner, so the spinner's selection does
     * not depend on the geocoded locality.
     */
    protected void setAddressAndCity (String address, String city)
    {
        addressInput.setText(address);
        GPSAddressInput.setText(city);
    }

    /**
     * Called on each input field to move focus to next element
     */
    protected class NextFocusListener implements View.OnKeyListener
    {
        @Override
        public boolean onKey (View v, int keyCode, KeyEvent event)
        {
            // Only the key-down event of a press moves focus, so one press moves it once.
            if (keyCode == ENTER_KEY_CODE && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                // Enter moves focus in this order: name, first name, CIN, address, city, GPS
                // address, phone, type, depot, tag, card. cardInput has no case, so Enter there
                // leaves focus in place.
                switch (v.getId())
                {
                    case R.id.depotSpinner:
                        nextField(tagInput);
                        break;

                    case R.id.nameInput:
                        nextField(firstNameInput);
                        break;

                    case R.id.firstNameInput:
                        nextField(cinInput);
                        break;

                    case R.id.cinInput:
                        nextField(addressInput);
                        break;

                    case R.id.addressInput:
                        nextField(citySpinner);
                        break;

                    case R.id.GPSAddressInput:
                        nextField(phoneInput);
                        break;

                    case R.id.phoneInput:
                        nextField(typeSpinner);
                        break;

                    case R.id.citySpinner:
                        nextField(GPSAddressInput);
                        break;

                    case R.id.typeSpinner:
                        nextField(depotSpinner);
                        break;

                    case R.id.tagInput:
                        nextField(cardInput);
                        break;

                    default:
                        break;
                }
            }
            // Enter is consumed, key-up included: a single-line field's default Enter handling
            // would move focus once more. Other keys keep their default handling.
            return keyCode == ENTER_KEY_CODE;
        }

        private void nextField (View field)
        {
            // requestFocus may be refused, for example by a view that is not focusable, and then
            // focus stays where it was.
            field.requestFocus();
        }
    }

    /**
     * Shared by the city, type and depot spinners. It reads the label at the selected position, so
     * updateFormView gets the type's display name, which includes the placeholder when position 0
     * is chosen.
     */
    protected class _ItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected (AdapterView<?> parent, View view, int pos, long id)
        {
            // Only the type spinner changes the form layout
            String selected = parent.getItemAtPosition(pos).toString();
            if (parent.getId() == R.id.typeSpinner)
            {
                updateFormView(selected);
            }
        }

        @Override
        public void onNothingSelected (AdapterView parent)
        {
            // Another interface callback

        }
    }

    /**** Getters & Setters ****/
    public EditText getNameInput ()
    {
        return nameInput;
    }

    public RelativeLayout getLayout ()
    {
        return mlayout;
    }

    public void setLayout (RelativeLayout mlayout)
    {
        this.mlayout = mlayout;
    }

    public void setNameInput (EditText nameInput)
    {
        this.nameInput = nameInput;
    }

    public EditText getFirstNameInput ()
    {
        return firstNameInput;
    }

    public void setFirstNameInput (EditText firstNameInput)
    {
        this.firstNameInput = firstNameInput;
    }

    public EditText getCinInput ()
    {
        return cinInput;
    }

    public void setCinInput (EditText cinInput)
    {
        this.cinInput = cinInput;
    }

    /**
     * Logs a warning on each call, as do setAddressInput and getGPSAddressInput.
     */
    public EditText getAddressInput ()
    {
        Log.w("ABSTRACT_FORM", "getAddressInput Called!");
        return addressInput;
    }

    public void setAddressInput (EditText addressInput)
    {
        Log.w("ABSTRACT_FORM", "setAddressInput Called!");
        this.addressInput = addressInput;
    }

    public Spinner getCitySpinner ()
    {
        return citySpinner;
    }

    public void setCitySpinner (Spinner citySpinner)
    {
        this.citySpinner = citySpinner;
    }

    public EditText getGPSAddressInput ()
    {
        Log.w("ABSTRACT_FORM", "getGPSAddressInput Called!");
        return GPSAddressInput;
    }

    public void setGPSAddressInput (EditText gPSAddressInput)
    {
        GPSAddressInput = gPSAddressInput;
    }

    public EditText getPhoneInput ()
    {
        return phoneInput;
    }

    public void setPhoneInput (EditText phoneInput)
    {
        this.phoneInput = phoneInput;
    }

    public Spinner getDepotSpinner ()
    {
        return depotSpinner;
    }

    public void setDepotSpinner (Spinner depotSpinner)
    {
        this.depotSpinner = depotSpinner;
    }

    public Spinner getTypeSpinner ()
    {
        return typeSpinner;
    }

    public void setTypeSpinner (Spinner typeSpinner)
    {
        this.typeSpinner = typeSpinner;
    }

    public EditText getTagInput ()
    {
        return tagInput;
    }

    public void setTagInput (EditText tagInput)
    {
        this.tagInput = tagInput;
    }

    public EditText getCardInput ()
    {
        return cardInput;
    }

    public void setCardInput (EditText cardInput)
    {
        this.cardInput = cardInput;
    }

    public CheckBox getCguCheckBox ()
    {
        return cguCheckBox;
    }

    public void setCguCheckBox (CheckBox cguCheckBox)
    {
        this.cguCheckBox = cguCheckBox;
    }

    public Button getConfirmBtn ()
    {
        return confirmBtn;
    }

    public void setConfirmBtn (Button confirmBtn)
    {
        this.confirmBtn = confirmBtn;
    }

    public TextView getTypeLabel ()
    {
        return typeLabel;
    }

    public TextView getVilleLabel ()
    {
        return villeLabel;
    }

    public TextView getDepositaryLabel ()
    {
        return depositaryLabel;
    }

    public void setDepositaryLabel (TextView depositaryLabel)
    {
        this.depositaryLabel = depositaryLabel;
    }

    public void setTypeLabel (TextView typeLabel)
    {
        this.typeLabel = typeLabel;
    }

    public void setVilleLabel (TextView villeLabel)
    {
        this.villeLabel = villeLabel;
    }

    /**
     * Validators like this one return the Validator result. On failure they swap in the warning
     * background and set padding to 6, 6, 10, 12; on success they put back the default background
     * and leave the padding as it is.
     */
    protected boolean validateTag(String tagString) {

        boolean validTag = Validator.matchTag(tagString);
        if(!validTag){
            getTagInput().setBackgroundResource(R.drawable.has_warning);
            getTagInput().setPadding(6, 6, 10, 12);
        }
        else{
            getTagInput().setBackgroundResource(R.drawable.abc_edit_text_material);
        }

        return validTag;
    }

    protected boolean validateCard(String cardString) {

        boolean validCard = Validator.matchCard(cardString);
        if(!validCard){
            // The log tag says validatePhone even though this checks the card.
            Log.w("validatePhone", "" + validCard);
            getCardInput().setBackgroundResource(R.drawable.has_warning);
            getCardInput().setPadding(6, 6, 10, 12);
        }
        else{
            getCardInput().setBackgroundResource(R.drawable.abc_edit_text_material);
        }

        return validCard;

    }

    protected boolean validatePhone(String phone){

        boolean validPhone = Validator.matchPhone(phone);
        if(!validPhone){
            Log.w("validatePhone", "" + validPhone);
            getPhoneInput().setBackgroundResource(R.drawable.has_warning);
            getPhoneInput().setPadding(6, 6, 10, 12);
        }
        else{
            getPhoneInput().setBackgroundResource(R.drawable.abc_edit_text_material);
        }

        return validPhone;

    }

    protected boolean validateCin(String cin){

        boolean validCin = Validator.matchCin(cin);
        if(!validCin){
            Log.w("validateCin", "" + validCin);
            getCinInput().setBackgroundResource(R.drawable.has_warning);
            getCinInput().setPadding(6, 6, 10, 12);
        }
        else{
            getCinInput().setBackgroundResource(R.drawable.abc_edit_text_material);
        }
        return validCin;
    }

    /**
     * Only the exact placeholder text counts as empty. On failure it paints the whole layout, not
     * the spinner, with the warning background; otherwise it sets layoutbackg.
     */
    protected boolean validatespinner(String type){

        boolean typevalid = true;
        if(type.equals("--- CHOISISSEZ ---")){
            typevalid = false;
            Log.d("mtype", "ok");
            getLayout().setBackgroundResource(R.drawable.layoutspinnerisempty);
        }
        else {

            getLayout().setBackgroundResource(R.drawable.layoutbackg);
        }

        return typevalid;
    }

    /**
     * The result is true only when the phone is not empty and passes Validator.matchPhone, the CIN
     * is empty or passes matchCin, and the type is not the placeholder. The first-name and
     * last-name flags are fixed at true, so they never change the result.
     */
    protected boolean validateOtherInputs(){

        boolean badFields;
        boolean validCin = true;
        boolean validspinner = false;
        String cin = cinInput.getText().toString();
        String phone = phoneInput.getText().toString();

        boolean validFirstname = true;
        boolean validLastName = true;
        // Reads the label of the type spinner's current selection, so position 0 gives the
        // placeholder text.
        String mtype = typeSpinner.getItemAtPosition(typeSpinner.getSelectedItemPosition()).toString();

        // An empty CIN is accepted without styling, because fieldValues falls back to the phone
        // number for it.
        if(cin.isEmpty()){
            validCin = true;

        }
        else {
            validCin = validateCin(cin);

        }

        // The phone and type checks always run, even when the CIN already failed, so every field's
        // highlight is refreshed on each attempt.
        boolean validPhone = validatePhone(phone);
        validspinner = validatespinner(mtype);

        boolean phoneEmpty = phone.isEmpty();
        // For example, phone "" gives badFields true no matter what the others say; a valid phone
        // with an empty CIN and a chosen type gives false.
        badFields = phoneEmpty || (validFirstname && validLastName && validCin && validPhone && validspinner?false:true);


        return !(badFields);

    }

    /**
     * The fields that both forms send. tagID is sent as given; the depot's id is sent only with
     * withDepot, and "-1" otherwise.
     */
    protected Map<String, String> fieldValues(String tagID, boolean withDepot) throws EmptyFieldException {

        Map<String, String> entry_value = new HashMap<>();

        // Both checks are stored in variables before the test, so the subclass's validate runs and
        // paints its fields even when the shared checks already failed.
        boolean validateOtherInputs = validateOtherInputs();
        boolean validate = validate();

        if(validate && validateOtherInputs ){

            if(location != null){
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
            else{
                // The float literal widens to 0.0, so a missing location is sent as "0.0".
                lat = 0f;
                lng = 0f;
            }

            String mtype = typeSpinner.getItemAtPosition(typeSpinner.getSelectedItemPosition()).toString();
            String depot = depotSpinner.getItemAtPosition(depotSpinner.getSelectedItemPosition()).toString();
            // For example, CIN "" and phone "0612" put "0612" under "cin" as well as under
            // "phone".
            String cin_or_phone = cinInput.getText().toString().isEmpty()
                    ? phoneInput.getText().toString()
                    : cinInput.getText().toString();

            entry_value.put ("lastName", nameInput.getText().toString());
            entry_value.put ("firstName", firstNameInput.getText().toString());
            entry_value.put ("cardID", cardInput.getText().toString());
            entry_value.put("tagID", tagID);

            entry_value.put ("city", citySpinner.
                    getItemAtPosition(citySpinner.getSelectedItemPosition()).toString());

            entry_value.put ("phone", phoneInput.getText().toString());
            entry_value.put ("cin", cin_or_phone);
            // The placeholder cannot reach this line because validatespinner rejected it earlier.
            // An unknown name would still be sent as "-1".
            entry_value.put ("type", String.valueOf(getTypeId(mtype)));
            // Street and locality are joined with ", ", so two empty fields give ", ".
            entry_value.put ("address", addressInput.getText().toString() + ", " + GPSAddressInput.getText().toString());
            // When withDepot is true, the placeholder or an unknown depot name makes getDepositId
            // return -1, which is sent as "-1", the same value as for a form without a depot.
            entry_value.put ("depositary", withDepot ? String.valueOf(getDepositId(depot)) : "-1");
            entry_value.put ("lat", String.valueOf(lat));
            entry_value.put ("lng", String.valueOf(lng));



        }
        else {

            // The message comes from the app's string resources, so it follows the device
            // language, and the caller gets no map at all.
            String message = rootContext.getResources().getString(R.string.form_validation_message);
            throw new EmptyFieldException(message);

        }

        return entry_value;

    }
}
