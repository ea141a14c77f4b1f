/*
 * Builds one list row per search result. Each call inflates a fresh row layout and fills its time,
 * date, carrier, duration and star rating from the result item. It adds a small label or icon view
 * for each bus characteristic, chained leftward from the arr_next view. Price, currency, seats and
 * discount are shown only when the price is nonzero and purchase is allowed. The departure date
 * and whether a comeback date is set come from the application object, so they are the same for
 * every row.
 */
package me.busticket4.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.List;

import me.busticket4.GlobalnePromjenljive;
import me.busticket4.R;
import me.busticket4.SearchResultsActivity;

public class ResultsAdapter extends ArrayAdapter<SearchResultsActivity.SearchResults>{

    List<SearchResultsActivity.SearchResults> items;
    public GlobalnePromjenljive globalne_promjenljive;
    private Context context;
    private DateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
    private DecimalFormat decimalFormat;
    LayoutInflater inflater;

    public ResultsAdapter(Context context, List<SearchResultsActivity.SearchResults> items) {
        // The -1 resource id is never inflated by this class, because getView is overridden and
        // inflates its own row layout.
        super(context, -1, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast throws ClassCastException unless the application's Application class is
        // GlobalnePromjenljive.
        globalne_promjenljive  = (GlobalnePromjenljive) context.getApplicationContext();

        // Always two decimals with '.' as the separator whatever the device locale, so 7 becomes
        // "7.00" and 12.5 becomes "12.50".
        decimalFormat = new DecimalFormat("0.00");
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
        sym.setDecimalSeparator('.');
        sym.setGroupingSeparator(',');
        decimalFormat.setDecimalFormatSymbols(sym);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SearchResultsActivity.SearchResults item = items.get(position);

        // Every call inflates a new row rather than reusing convertView, so the characteristic
        // views added below never pile up from an earlier item. Passing parent with false gives
        // layout params without attaching the row; the list attaches it.
        View vi = inflater.inflate(R.layout.search_results_row, parent, false);

        RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.search_result_row);

        TextView departure_time = (TextView) vi.findViewById(R.id.departure_time);
        TextView departure_date = (TextView) vi.findViewById(R.id.departure_date);
        TextView arrival_time = (TextView) vi.findViewById(R.id.arrival_time);
        TextView arrival_date = (TextView) vi.findViewById(R.id.arrival_date);
        TextView trip_price = (TextView) vi.findViewById(R.id.trip_price);
        TextView trip_carrier = (TextView) vi.findViewById(R.id.trip_carrier);
        TextView trip_duration = (TextView) vi.findViewById(R.id.trip_duration);
        TextView trip_currency = (TextView) vi.findViewById(R.id.trip_currency);
        TextView available_seats_num = (TextView) vi.findViewById(R.id.available_seats_num);
        TextView discount = (TextView) vi.findViewById(R.id.discount);
        TextView arr_next = (TextView) vi.findViewById(R.id.arr_next);
        RatingBar ratingBar = (RatingBar) vi.findViewById(R.id.setRating);

        departure_time.setText(item.getDeparture_time());
        arrival_time.setText(item.getArrival_time());

        // The cast assumes the rating bar's progress drawable is a LayerDrawable; otherwise it
        // throws ClassCastException.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        ratingBar.setRating(item.getCarrier_rating());

        // RatingBar layers are background (0), secondary progress (1) and progress (2), so each is
        // tinted separately with SRC_ATOP.
        stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP); // Full star
        stars.getDrawable(1).setColorFilter(context.getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP); // Half star
        stars.getDrawable(0).setColorFilter(context.getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);  // Empty star

        // A null characteristics list adds no views.
        if (item.getBus_characteristics() != null){
            for(int i=0 ; i < item.getBus_characteristics().size() ; i++) {
                String characteristic = item.getBus_characteristics().get(i);

                TextView tv = new TextView(context);
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(5);
                gd.setShape(GradientDrawable.RECTANGLE);

                // wc, abs and airbag become 12sp text labels with 5px side padding; the other
                // known keys use a drawable background. An unknown key still adds an empty
                // TextView that takes its place in the chain.
                switch (characteristic){
                    case "wc":
                        tv.setText("WC");
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tv.setPadding(5, 0, 5, 0);
                        break;
                    case "abs":
                        tv.setText("ABS");
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tv.setPadding(5, 0, 5, 0);
                        break;
                    case "airbag":
                        tv.setText("AirBag");
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tv.setPadding(5, 0, 5, 0);
                        break;
                    case "wi_fi":
                        tv.setBackgroundResource(R.drawable.wifi);
                        break;
                    case "ac":
                        tv.setBackgroundResource(R.drawable.air_conditioner);
                        break;
                    case "bar":
                        tv.setBackgroundResource(R.drawable.bar);
                        break;
                    case "tv":
                        tv.setBackgroundResource(R.drawable.tv);
                        break;
                }

                RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Every characteristic view sits below the discount text, and its left margin
                // comes from a dimension resource in pixels.
                tv_param.addRule(RelativeLayout.BELOW,R.id.discount);

                tv_param.setMargins(context.getResources().getDimensionPixelOffset(R.dimen.txt_left_margin),0,0,0);
                // each icon is placed left of the previous one (whose id is i)
                if (i == 0) {
                    tv_param.addRule(RelativeLayout.LEFT_OF, R.id.arr_next);
                }else{
                    tv_param.addRule(RelativeLayout.LEFT_OF, i);
                }
                // Ids run from 1 to n, so the third view (i = 2) gets id 3 and is placed left of
                // id 2, the second view.
                tv.setId(i + 1);
                tv.setLayoutParams(tv_param);
                rl.addView(tv);
            }
        }

        // A price of 0 or a disallowed purchase both fall to the else branch. That branch hides
        // arr_next with INVISIBLE rather than GONE, so it still takes space and the icon chain
        // anchored to it keeps its position.
        if (item.getTrip_price() != 0 && item.isPurchase_allowed()){
            // With no comeback date (null or empty), the price and currency are shown and the
            // arrow made visible. Otherwise they are cleared and the currency view shows a forward
            // arrow, while arr_next keeps its inflated visibility.
            if (globalne_promjenljive.getComeback_date()==null || globalne_promjenljive.getComeback_date().isEmpty()){
                trip_price.setText(decimalFormat.format(item.getTrip_price()));
                trip_currency.setText(item.getTrip_currency());
                arr_next.setVisibility(View.VISIBLE);
            }else{
                trip_price.setText("");
                trip_currency.setText("");
                trip_currency.setBackgroundResource(R.drawable.ic_arrow_forward_24dp);
            }
            available_seats_num.setText(context.getResources().getString(R.string.seats) + " " + item.getAvailable_seats_num());
            // Double.toString keeps the ".0", so a discount of 10.0 shows the special_discount
            // text followed by " -10.0%". A discount of 0.0 gives empty text and GONE.
            discount.setText(item.getDiscount() == 0.0 ? "" : context.getResources().getString(R.string.special_discount) + " -" + Double.toString(item.getDiscount()) + "%");
            discount.setVisibility(item.getDiscount() == 0.0 ? View.GONE : View.VISIBLE);
        }else{
            trip_price.setText("-");
            trip_currency.setText("");
            available_seats_num.setText("");
            discount.setText("");
            arr_next.setVisibility(View.INVISIBLE);
        }

        trip_carrier.setText(item.getTrip_carrier());
        trip_duration.setText(item.getTrip_duration());
        arrival_date.setText(item.getArrival_date());
        // Unlike the arrival date, which comes from each item, the departure date is shared from
        // the application object.
        departure_date.setText(globalne_promjenljive.getDeparture_date());
        return vi;
    }
}
