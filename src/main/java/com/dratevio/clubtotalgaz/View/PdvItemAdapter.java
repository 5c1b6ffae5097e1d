/*
 * Fills a list row for each User with the full name and one identifier. The identifier and the
 * layout are chosen by isCardShown: pdv_list_item2 with the card ID when true, pdv_list_item with
 * the tag ID otherwise. Both layouts must contain pdvName and pdvTAG views.
 */
package com.dratevio.clubtotalgaz.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.R;

import java.util.List;

public class PdvItemAdapter extends ArrayAdapter<User> {

    /**
     * Fixed at construction, so every row, including recycled ones, uses one layout and one kind
     * of identifier.
     */
    private boolean isCardShown = false;
    private Context context;

    public PdvItemAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public PdvItemAdapter(Context context, int resource, List<User> items) {
        super(context, resource, items);
    }

    /**
     * The only constructor that can switch rows to card IDs; the others keep tag IDs.
     */
    public PdvItemAdapter(Context context, int resource, List<User> items, boolean showCard) {
        super(context, resource, items);
        this.isCardShown = showCard;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            if (isCardShown)
                v = vi.inflate(R.layout.pdv_list_item2, null);
            else
                v = vi.inflate(R.layout.pdv_list_item, null);
        }

        // A null item returns the inflated or recycled view with its text left as it was.
        User item = getItem(position);
        if (item != null) {
            TextView nameTV = (TextView) v.findViewById(R.id.pdvName);
            TextView tagTV = (TextView) v.findViewById(R.id.pdvTAG);
            // First and last name joined by one space, e.g. "A" and "B" give "A B".
            nameTV.setText(item.getFirstName()+" "+item.getLastName());
            if(isCardShown)
                tagTV.setText(item.getCardID());
            else
                tagTV.setText(item.getTagID());
        }
        return v;
    }

}
