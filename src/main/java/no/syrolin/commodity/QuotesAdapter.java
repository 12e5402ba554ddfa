/*
 * Backs the quotes ListView. setData replaces the list with a new result and carries each quote's
 * previous price across by name, and getView binds image, display name, price and coloured change,
 * tinting the row when the price moved. WillPriceChange tells a caller whether any row is
 * highlighted, and resetPriceChange flags every quote to clear its highlight and redraws.
 */
package no.syrolin.commodity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Rows of the quotes list. Each new result takes the previous prices, so a row whose price moved
 * since the last poll is highlighted until resetPriceChange.
 */
public class QuotesAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<apiQuote> quotes = new ArrayList<>();

    public QuotesAdapter(Context context) {
        this.context = context;
    }

    public void setData(apiResultQuote data) {
        ArrayList<apiQuote> newQuotes = data.getQuotes();
        // Matching is by name in a nested scan; a quote missing from the previous list gets no old
        // price, and if an old name repeats, the last match wins.
        for (apiQuote q : newQuotes) {
            for (apiQuote old : quotes) {
                if (old.getName().equals(q.getName())) {
                    q.setOldPrice(old.getPrice());
                }
            }
        }
        // The old list is replaced only here, after the loop above has read its prices.
        quotes = newQuotes;
        notifyDataSetChanged();
    }

    /**
     * Stops at the first quote whose priceChange is nonzero; an empty list gives false.
     */
    public boolean WillPriceChange() {
        for (apiQuote q : quotes) {
            if (q.priceChange() != 0) {
                return true;
            }
        }
        return false;
    }

    public void resetPriceChange() {
        for (apiQuote q : quotes) {
            q.setDoResetChange(true);
        }
        notifyDataSetChanged();
    }

    public boolean hasData() {
        return quotes.isEmpty() == false;
    }

    @Override
    public int getCount() {
        return quotes.size();
    }

    @Override
    public apiQuote getItem(int position) {
        return quotes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused, so every field below is set on each call and nothing from the
        // row's previous quote survives.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.row_quote, parent, false);
        }
        apiQuote q = quotes.get(position);

        ImageView imgRowQuote = row.findViewById(R.id.imgRowQuote);
        int img = api.getQuoteImage(q.getName());
        // 0 means no image for that name; the drawable is cleared so a recycled row does not keep
        // another quote's image.
        if (img != 0) {
            imgRowQuote.setImageResource(img);
        } else {
            imgRowQuote.setImageDrawable(null);
        }

        // QuotesFragment's click listener reads the display name as text and the quote name as tag.
        TextView txtRowName = row.findViewById(R.id.txtRowName);
        txtRowName.setText(api.getQuoteName(q.getName()));
        txtRowName.setTag(q.getName());

        ((TextView) row.findViewById(R.id.txtRowPrice)).setText(q.getPriceFormat());
        TextView txtRowChange = row.findViewById(R.id.txtRowChange);
        txtRowChange.setText(q.getChangeFormat());
        txtRowChange.setTextColor(ContextCompat.getColor(context, q.isPriceHigher() ? R.color.quoteUp : R.color.quoteDown));

        // 1 means the price rose over the old price and -1 that it fell (old 80 against 85.20
        // gives 1); anything else, including after resetPriceChange, leaves the row transparent.
        if (q.priceChange() == 1) {
            row.setBackgroundColor(ContextCompat.getColor(context, R.color.quoteUpBackground));
        } else if (q.priceChange() == -1) {
            row.setBackgroundColor(ContextCompat.getColor(context, R.color.quoteDownBackground));
        } else {
            row.setBackgroundColor(Color.TRANSPARENT);
        }
        return row;
    }
}
