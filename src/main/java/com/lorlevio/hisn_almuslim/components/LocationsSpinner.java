/*
 * Shows a dropdown of countries read from a bundled XML resource and reports the chosen country's
 * latitude and longitude to a registered listener. Construction runs init, which has
 * retrieveCountries parse the resource into Country records. It then builds one label per record
 * in the same order and selects a default row. The selection listener maps the chosen row back to
 * the Country list, so labels and countries must stay index-aligned.
 */
package com.lorlevio.hisn_almuslim.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocationsSpinner extends Spinner {
    /**
     * Every constructor ends in init, so the list is loaded whichever inflation path creates the
     * view.
     */
    public LocationsSpinner(Context context) {
        super(context);

        init();
    }

    public LocationsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public LocationsSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Init this view.
     */
    private void init() {
        final List<Country> countries = retrieveCountries(getContext());
        // -1 means no default has been found yet. It stays -1 when the list is empty or has no
        // country with ISO "SA", and is then replaced by 0 below.
        int defaultIndex = -1;

        ArrayList<String> countriesNames = new ArrayList<>();
        for (Country c : countries) {
            // Rows named "-----" are shown bare, without an ISO prefix, and can never become the
            // default. Every other row is labelled like "(SA) name".
            if (c.name.equals("-----")) {
                countriesNames.add("-----");
            } else {
                countriesNames.add("(" + c.ISO + ") " + c.name);

                // Only the first country whose ISO is "SA" becomes the default. Its index is read
                // right after adding it, so it equals that country's position in both lists.
                if (defaultIndex == -1 && c.ISO.equals("SA")) {
                    defaultIndex = countriesNames.size() - 1;
                }
            }
        }

        // One label was added per Country, so adapter position n describes countries.get(n).
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, countriesNames);
        setAdapter(spinnerArrayAdapter);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // ArrayAdapter reports each row's id as its position, so id indexes countries
                // directly. mCallback is read when a selection happens, not when this listener is
                // attached, so a callback registered after construction still receives later
                // selections. With none set, the selection is dropped.
                if (mCallback != null) {
                    mCallback.onLocationSelected(countries.get((int) id).latitude,
                            countries.get((int) id).longitude);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (defaultIndex == -1) {
            defaultIndex = 0;
        }

        setSelection(defaultIndex);
    }

    /**
     * Receiver for the chosen coordinates; null until setOnLocationSelectedListener is called, and
     * replaced by each later call.
     */
    private OnLocationSelectedListener mCallback;

    /**
     * Set new callback.
     */
    public void setOnLocationSelectedListener(OnLocationSelectedListener callback) {
        mCallback = callback;
    }

    /**
     * Retrieve countries.
     */
    private static List<Country> retrieveCountries(Context context) {
        // Returns Country records in document order. If parsing throws, the error is logged and
        // whatever was added before the failure is returned, possibly an empty list.
        List<Country> countries = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            InputStream countriesInputStream = context.getResources().openRawResource(R.raw
                    .fixed_locations);
            xpp.setInput(countriesInputStream, "UTF-8");

            String tagName = null;
            Country c = null;

            String nameTag;
            // Only one language's name element is kept; text of the other name element is ignored.
            if (Utils.isArabic(context)) {
                nameTag = "name-ar";
            } else {
                nameTag = "name-en";
            }

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // tagName remembers the element whose text comes next. END_TAG resets it to
                    // null so whitespace between elements is not read as data.
                    tagName = xpp.getName();
                    if (tagName.equals("country")) {
                        c = new Country();
                        // The ISO code is taken from the country element's first attribute,
                        // whatever that attribute is called.
                        c.ISO = xpp.getAttributeValue(0);
                    }
                } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                    if (tagName.equals("latitude")) {
                        c.latitude = Double.parseDouble(xpp.getText());
                    } else if (tagName.equals("longitude")) {
                        c.longitude = Double.parseDouble(xpp.getText());
                    } else if (tagName.equals(nameTag)) {
                        c.name = xpp.getText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = null;
                    String endTag = xpp.getName();

                    if (endTag.equals("country")) {
                        // A Country is added only when its closing tag arrives, after its
                        // latitude, longitude and name text have been read.
                        countries.add(c);
                    }
                }

                eventType = xpp.next();
            }

            countriesInputStream.close();
        } catch (Exception e) {
            Log.e(LocationsSpinner.class.getSimpleName(), e.getMessage());
        }

        return countries;
    }

    /**
     * Country class.
     */
    private static class Country {
        public String ISO;
        public double latitude;
        public double longitude;
        public String name;

        @Override
        public String toString() {
            return "Country {ISO: '" + ISO + "', Latitude: " + latitude + ", " +
                    "Longitude: " + longitude + "}";
        }
    }

    /**
     * Interface on my location selected.
     */
    public interface OnLocationSelectedListener {
        void onLocationSelected(double latitude, double longitude);
    }
}
