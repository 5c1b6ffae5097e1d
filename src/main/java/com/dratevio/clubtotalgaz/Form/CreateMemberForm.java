package com.dratevio.clubtotalgaz.Form;

import android.app.Activity;
import android.view.View;

import com.dratevio.clubtotalgaz.Exception.EmptyFieldException;
import com.dratevio.clubtotalgaz.Model.Depositary;
import com.dratevio.clubtotalgaz.Model.Type;
import com.dratevio.clubtotalgaz.R;

import java.util.Map;

/**
 * Form for a new member of any type. The depot is asked only for depot agents and drivers. The
 * tag is optional; when typed it must be well-formed. make() turns the fields into a string map.
 */
public class CreateMemberForm extends AbstractForm implements FormType {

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

    @Override
    public Map<String, String> make() throws EmptyFieldException {
        String mtype = typeSpinner.getItemAtPosition(typeSpinner.getSelectedItemPosition()).toString();
        return fieldValues(tagInput.getText().toString(), hasDepot(mtype));
    }
}
