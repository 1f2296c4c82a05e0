/*
 * Renders search results as list rows with a bold title, a person icon and, when a distance is
 * known, a second line giving that distance in miles or kilometres plus the result's direction
 * text. The unit follows the global AppConfig.distanceUnit, read at each bind, so a change shows
 * when rows are next drawn. Rows are read by position from the same list that is handed to
 * ArrayAdapter.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppConfig;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.SearchDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import tracking.UnitSystem;

public class DistanceListAdapter extends ArrayAdapter {

    private List items;
    private LayoutInflater inflater;

    public DistanceListAdapter(Context context, int textViewResourceId, List items) {
        super(context, textViewResourceId, items);
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.distance_list_item, null);
        }
        SearchDialog.SearchResult searchResult = (SearchDialog.SearchResult)items.get(position);
        if (searchResult != null) {
            TextView itemText = (TextView) v.findViewById(R.id.text1);


            itemText.setTypeface(Typeface.DEFAULT_BOLD);
            TextView locationText = (TextView) v.findViewById(R.id.text2);
            itemText.setText(searchResult.getTitle());

            // The icon view is optional in the layout; when it is absent the row is shown without
            // it.
            ImageView image = (ImageView) v.findViewById(R.id.icon);

            if (image != null) {
                image.setImageResource(R.drawable.ic_person_black_24dp);
            }
            // A distance of -1 or lower marks a result with no distance: its second line is
            // cleared and removed from layout, so a recycled row shows no stale value.
            if (searchResult.getDistance()>-1) {
                float distance=searchResult.getDistance();
                float distanceUnitNumber;
                String distanceUnitText;
                if (AppConfig.distanceUnit== UnitSystem.Imperial) {
                    // Metres times 0.000621371192 gives miles, rounded half-up to two decimals;
                    // for example 1609.344 m becomes 1.00.
                    distanceUnitNumber= new BigDecimal(
                            (distance * 0.000621371192)).setScale(
                            2, RoundingMode.HALF_UP).floatValue();
                    int mDistanceUnitNumber = (int) distanceUnitNumber;
                    // The plural quantity is the whole part of the value, but 1 is kept only for
                    // exactly 1.00: 1.50 truncates to 1 and is turned into 0, while 2.50 gives 2.
                    if (mDistanceUnitNumber==1 && distanceUnitNumber!=1.00f) {
                        mDistanceUnitNumber=0;
                    }
                    distanceUnitText = getContext().getResources().getQuantityString(
                            R.plurals.miles,mDistanceUnitNumber);
                } else {
                    // Metres divided by 1000 gives kilometres with the same half-up rounding; for
                    // example 1234 m becomes 1.23.
                    distanceUnitNumber = new BigDecimal(
                            (distance / 1000.0f))
                            .setScale(2, RoundingMode.HALF_UP).floatValue();
                    int mDistanceUnitNumber = (int) distanceUnitNumber;
                    if (mDistanceUnitNumber==1 && distanceUnitNumber!=1.00f) {
                        mDistanceUnitNumber=0;
                    }
                    distanceUnitText = getContext().getResources().getQuantityString(
                            R.plurals.kilometers,mDistanceUnitNumber);
                }
                // The format string receives the rounded number, the unit word and the direction
                // text, in that order.
                locationText.setText(
                        getContext().getString(
                                R.string.distance_to_current_position_with_direction,
                                distanceUnitNumber,
                                distanceUnitText,
                                searchResult.getDistanceText()
                        )
                );
                locationText.setVisibility(View.VISIBLE);
            } else {
                locationText.setText("");
                locationText.setVisibility(View.GONE);
            }
        }
        return v;
    }

}
