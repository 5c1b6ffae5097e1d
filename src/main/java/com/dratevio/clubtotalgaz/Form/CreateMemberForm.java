package com.dratevio.clubtotalgaz.Form;

import android.app.Activity;
import android.view.View;

import com.dratevio.clubtotalgaz.Exception.EmptyFieldException;
import com.dratevio.clubtotalgaz.Model.Depositary;
import com.dratevio.clubtotalgaz.Model.Type;
import com.dratevio.clubtotalgaz.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for a new member of any type. The depot is asked only for depot agents and drivers. The
 * tag is optional; when typed it must be well-formed. make() turns the fields into a string map.
 */
public class CreateMemberForm extends AbstractForm implements FormType {

    double lat;
    double lng;

    /**
     * super(ctx) must run first, since the dropdown calls below fill the depot and type spinners.
     */
    public CreateMemberForm(Activity ctx) {
        super(ctx);

        depositaries = Depositary.listAll(Depositary.class);
        depositariesDropdown(depositaries);

        types = Type.listAll(Type.class);
        typesDropdown(types);
    }

    /**
     * No type is chosen yet, so the depot stays hidden until updateFormView shows it.
     */
    @Override
    protected void configure() {
        getDepositaryLabel().setVisibility(View.GONE);
        getDepotSpinner().setVisibility(View.GONE);
    }

    /**
     * Depot agents and drivers belong to a depot, so only they see the depot spinner.
     */
    @Override
    protected void updateFormView(String typeName) {
        int visibility = hasDepot(typeName) ? View.VISIBLE : View.GONE;
        getDepositaryLabel().setVisibility(visibility);
        getDepotSpinner().setVisibility(visibility);
    }

    private boolean hasDepot(String typeName) {
        return TYPE_AGENT.equals(typeName) || TYPE_DRIVER.equals(typeName);
    }

    /**
     * The card is required and must be well-formed. The tag may stay empty.
     */
    @Override
    public boolean validate() {
        String card = cardInput.getText().toString();
        String tag = tagInput.getText().toString();

        boolean validCard = validateCard(card);
        boolean validTag;
        if (tag.isEmpty()) {
            validTag = true;
            getTagInput().setBackgroundResource(R.drawable.abc_edit_text_material);
        } else {
            validTag = validateTag(tag);
        }

        return !card.isEmpty() && validCard && validTag;
    }

    /**
     * The phone is required and must match. CIN is optional but checked when filled. The type must
     * not be the placeholder entry.
     */
    private boolean validateOtherInputs() {
        String cin = cinInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String mtype = typeSpinner.getItemAtPosition(typeSpinner.getSelectedItemPosition()).toString();

        boolean validCin = cin.isEmpty() || validateCin(cin);
        boolean validPhone = validatePhone(phone);
        boolean validSpinner = validatespinner(mtype);

        return !phone.isEmpty() && validCin && validPhone && validSpinner;
    }

    @Override
    public Map<String, String> make() throws EmptyFieldException {
        Map<String, String> entry_value = new HashMap<>();

        // Both checks run before the test, so every bad field is highlighted in one pass.
        boolean validateOtherInputs = validateOtherInputs();
        boolean validate = validate();

        if (validate && validateOtherInputs) {

            // Without a location fix, the coordinates are sent as "0.0".
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            } else {
                lat = 0f;
                lng = 0f;
            }

            String mtype = typeSpinner.getItemAtPosition(typeSpinner.getSelectedItemPosition()).toString();
            String depot = depotSpinner.getItemAtPosition(depotSpinner.getSelectedItemPosition()).toString();
            // When no CIN is typed, the phone number is sent in the "cin" slot.
            String cin_or_phone = cinInput.getText().toString().isEmpty()
                    ? phoneInput.getText().toString()
                    : cinInput.getText().toString();

            entry_value.put("lastName", nameInput.getText().toString());
            entry_value.put("firstName", firstNameInput.getText().toString());
            entry_value.put("cardID", cardInput.getText().toString());
            entry_value.put("tagID", tagInput.getText().toString());
            entry_value.put("city", citySpinner.
                    getItemAtPosition(citySpinner.getSelectedItemPosition()).toString());
            entry_value.put("phone", phoneInput.getText().toString());
            entry_value.put("cin", cin_or_phone);
            // The type is looked up by its displayed name, not by its spinner position.
            entry_value.put("type", String.valueOf(getTypeId(mtype)));
            entry_value.put("address", addressInput.getText().toString() + ", " + GPSAddressInput.getText().toString());
            // "-1" means no depot: other types, or the placeholder still selected.
            entry_value.put("depositary", hasDepot(mtype) ? String.valueOf(getDepositId(depot)) : "-1");
            entry_value.put("lat", String.valueOf(lat));
            entry_value.put("lng", String.valueOf(lng));

        } else {

            String lbl = rootContext.getResources().getString(R.string.form_validation_message);
            throw new EmptyFieldException(lbl);

        }

        return entry_value;
    }
}
