/*
 * Builds the form for creating a Pdv: the constructor registers the form on the event bus and
 * fills the type dropdown from every stored Type record. It also loads every Depositary record for
 * the depositary dropdown. configure() hides the depositary, city, address, GPS address and CIN
 * inputs, so only the remaining fields are shown. validate() requires a well-formed card and tag.
 * make() then turns the inputs into a string map, using the typed tag or a generated one. The
 * fields tagInput, cardInput, typeSpinner, rootContext, depositaries and types come from
 * AbstractForm.
 */
package com.dratevio.clubtotalgaz.Form;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import com.dratevio.clubtotalgaz.Event.BusProvider;
import com.dratevio.clubtotalgaz.Exception.EmptyFieldException;
import com.dratevio.clubtotalgaz.Model.Depositary;
import com.dratevio.clubtotalgaz.Model.Type;
import com.dratevio.clubtotalgaz.R;
import com.dratevio.clubtotalgaz.Validator.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CreatePdvForm extends AbstractForm implements FormType {

    /**
     * Set by registerMe and cleared by unregisterMe, so the bus unregistration runs at most once
     * per registration.
     */
    boolean isRegistred;
    /**
     * Spinner labels for the type dropdown. It is never cleared, so each typesDropdown call
     * appends another placeholder and another copy of the names.
     */
    ArrayList<String> mlist = new ArrayList<String>();



    public CreatePdvForm() {

    }

    /**
     * super(ctx) must run first because the dropdown helpers below use views and the context that
     * the superclass sets up.
     */
    public CreatePdvForm(Activity ctx) {
        super(ctx);
        registerMe();

        //retreive depositaries
        depositaries = Depositary.listAll(Depositary.class);
        depositariesDropdown(depositaries);

        // retreive types
        types = Type.listAll(Type.class);
        typesDropdown(types);

    }

    @Override
    protected void configure() {
        getDepositaryLabel().setVisibility(View.GONE);
        getDepotSpinner().setVisibility(View.GONE);
        getVilleLabel().setVisibility(View.GONE);
        getCitySpinner().setVisibility(View.GONE);
        getAddressInput().setVisibility(View.GONE);
        getGPSAddressInput().setVisibility(View.GONE);
        getCinInput().setVisibility(View.GONE);
    }

    @Override
    /**
     * Check if required fields are not empty and if they are correctly formatted
     * @return boolean true or false
     */
    public boolean validate(){

        // Both flags must be false for the form to be valid. For example, card "" gives badFields
        // true, so validate returns false whatever the tag holds.
        boolean badFields;
        boolean badCredentials;

        String tag = tagInput.getText().toString();
        String card = cardInput.getText().toString();

        badFields = card.isEmpty() || tag.isEmpty();
        // the tag is only checked when the card is valid
        badCredentials = !(validateCard(card) && validateTag(tag));

        return !(badFields || badCredentials);

    }

    @Override
    protected void updateFormView(String typeName){

    }

    /**
     * Matches the name with Validator.matchAlphaNum. A failure shows the warning background, and a
     * match restores the default edit text background. The padding is set again after the warning
     * background because a new background drawable can replace the view's padding.
     */
    private boolean validateLastName(String name){

        boolean validLastName = Validator.matchAlphaNum(name);
        if(!validLastName){
            Log.w("validateLastName", "" + validLastName);
            getNameInput().setBackgroundResource(R.drawable.has_warning);
            getNameInput().setPadding(6, 6, 10, 12);
        }
        else{
            getNameInput().setBackgroundResource(R.drawable.abc_edit_text_material);
        }

        return validLastName;
    }

    /**
     * Same check and background switch as validateLastName, applied to the first name input.
     */
    private boolean validateFirstName(String fname) {
        boolean validFirstName = Validator.matchAlphaNum(fname);
        if(!validFirstName){
            Log.w("validateFirstName", "" + validFirstName);
            getFirstNameInput().setBackgroundResource(R.drawable.has_warning);
            getFirstNameInput().setPadding(6, 6, 10, 12);
        }
        else{
            getFirstNameInput().setBackgroundResource(R.drawable.abc_edit_text_material);
        }

        return validFirstName;

    }


    /**
     * Slot 0 of mlist is the placeholder, so spinner position n maps to the (n)th kept type name.
     * data is indexed by i, so skipped types leave null slots in it. For example, types [A,
     * Camionneur, B] give mlist [placeholder, A, B] and data [A, null, B].
     */
    @Override
    protected void typesDropdown(List<Type> types){

        String[] data = new String[types.size()];

        mlist.add("--- CHOISISSEZ ---");
        for(int i = 0; i < types.size(); i++) {
            if (types.get(i).getName().equals("Camionneur") || types.get(i).getName().equals("Agent de depot")) {
                // these types are left out of the list
            } else {
                data[i] = types.get(i).getName();
                mlist.add(data[i]);
            }
        }
        ArrayAdapter<String> typesAdapter = new ArrayAdapter<String>(rootContext,  android.R.layout.simple_spinner_item, mlist );
        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typesAdapter);
        typeSpinner.setOnItemSelectedListener(new _ItemSelectedListener());


    }

    /**
     * Drops every null while keeping order. For example, {"A", null, "B"} becomes {"A", "B"},
     * which suits arrays like the one typesDropdown leaves with gaps.
     */
    public static String[] cleanArray(String[] values) {
        List<String> list = new ArrayList<String>(Arrays.asList(values));
        list.removeAll(Collections.singleton(null));
        return list.toArray(new String[list.size()]);
    }

    /**
     * Joins the kept names with "~" and splits them back. A name that contains "~" therefore comes
     * out as several entries, and the name match is case-sensitive. "A~B~" splits to [A, B]
     * because the trailing empty part is dropped, while keeping no names at all yields one empty
     * string.
     */
    @NonNull
    private String[] buildTypesArray(Type[] types) {

        String removedTypes[] = {"Agent de depot", "Camionneur", "commercial"};
        String data = "";

        for(int i = 0; i < types.length; i++) {
            if (Arrays.asList(removedTypes).contains(types[i].getName())) {
                // these types are left out of the list
            } else {
                data += types[i].getName() + "~";
            }
        }

        return data.split("~");

    }

    @Override
    public Map<String, String> make() throws EmptyFieldException {

        // driverState and role are put after fieldValues, so "none" overwrites any value that
        // fieldValues placed under those keys.
        Map<String, String> entry_value = fieldValues(bindTagValue(), false);
        entry_value.put ("driverState", "none");
        entry_value.put ("role", "none");

        return entry_value;

    }

    private void registerMe() {
        BusProvider.getInstance().register(this);
        isRegistred = true;
    }

    /**
     * Does nothing when not registered. Otherwise it unregisters and resets the flag, so a later
     * registerMe can register again.
     */
    private void unregisterMe() {

        if(isRegistred){
            BusProvider.getInstance().unregister(this);
            isRegistred = !isRegistred;
        }

    }

    /**
     * The default is "TAG-" followed by the current epoch milliseconds. Any non-empty typed tag,
     * including whitespace only, replaces it.
     */
    protected String bindTagValue() {

        String value = "TAG-" + new Date().getTime();

        if(!tagInput.getText().toString().isEmpty()){
            value = tagInput.getText().toString();
        }

        return value;

    }
}
