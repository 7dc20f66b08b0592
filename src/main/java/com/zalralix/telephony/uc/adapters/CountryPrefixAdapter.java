/*
 * Builds the rows for a country picker once, in the constructor. Every ISO country from Locale for
 * which CellUtils.isoToPrefix gives a prefix becomes a row holding its display name, its code and
 * the prefix with a plus. The rows are then sorted by name with the default locale's Collator. The
 * getters read those rows by position, getItem returns the ISO code, and getView shows the name
 * followed by the prefix.
 */
package com.zalralix.telephony.uc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalralix.telephony.uc.util.CellUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The countries that have a dialling prefix in CellUtils, by name in the user's language, with
 * their ISO 3166 codes and prefixes ("+55").
 */
public class CountryPrefixAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<String[]> mCountries = new ArrayList<String[]>();

    public CountryPrefixAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        for (String code : Locale.getISOCountries()) {
            String prefix = CellUtils.isoToPrefix(code);
            if (prefix != null) {
                // Row layout: index 0 is the name in the default locale, index 1 the ISO code,
                // index 2 the prefix with "+" added, so a prefix of "55" is stored as "+55".
                mCountries.add(new String[] { new Locale("", code).getDisplayCountry(), code, "+" + prefix });
            }
        }
        // Collator sorts names by the rules of the user's language instead of by raw character
        // values as String.compareTo would.
        final Collator collator = Collator.getInstance();
        Collections.sort(mCountries, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return collator.compare(a[0], b[0]);
            }
        });
    }

    @Override
    public int getCount() {
        return mCountries.size();
    }

    public String getCountryName(int position) {
        return mCountries.get(position)[0];
    }

    public String getCountryCode(int position) {
        return mCountries.get(position)[1];
    }

    public String getPrefix(int position) {
        return mCountries.get(position)[2];
    }

    @Override
    public Object getItem(int position) {
        return getCountryCode(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, since every row uses the same one-line layout.
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(getCountryName(position) + "  " + getPrefix(position));
        return view;
    }
}
