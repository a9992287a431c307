/*
 * Builds the list of Zkr objects, each with its Content entries, from a bundled raw XML resource
 * using an XmlPullParser. A zkr or content start tag creates a fresh object through initializing.
 * Text events fill the current content's text or footnote, depending on the element last opened. A
 * content end tag adds that content to the current zkr's list, and a zkr end tag attaches the list
 * and appends the zkr. The parse state lives in fields, so one instance parses one document at a
 * time. Any exception is printed, and whatever was parsed up to that point is returned.
 */
package com.lorlevio.hisn_almuslim.azkarengine;

import android.content.Context;

import com.lorlevio.hisn_almuslim.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class AzkarPullParser {

    private static final String ZKR_TAG = "zkr";
    private static final String CONTENT_TAG = "content";
    private static final String TEXT_TAG = "text";
    private static final String FOOTNOTE_TAG = "footnote";
    private static final int RAW_XML_FILE_ID = R.raw.hisn_almuslim;
    /**
     * Name of the element opened most recently; it is reset to null at every end tag, so
     * whitespace between elements is never taken as text.
     */
    private String currentTag;
    private Zkr currentZkr;
    private Content currentContent;
    private List<Content> currentZkrContents;
    private final Context context;

    public AzkarPullParser(Context context) {
        this.context = context;
    }

    public List<Zkr> parseAzkar() {
        List<Zkr> azkar = new ArrayList<Zkr>();
        try {
            /** Handling XML */
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            /** Get XML */
            InputStream fileIS = context.getResources().openRawResource(
                    RAW_XML_FILE_ID);
            xpp.setInput(fileIS, null);

            int zkrIndex = 0;
            int eventType = xpp.getEventType();
            //We will iterate over elements. If we reach the end of XML we will
            //get XmlPullParser.END_DOCUMENT
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {

                    initializing(xpp.getName());
                    currentTag = xpp.getName();

                    if (xpp.getName().equals(ZKR_TAG)) {
                        // Indices count up from 0 in file order, which lets AzkarUtils.getZkr use
                        // an index as a list position. The attributes are read by position as id,
                        // title and English title.
                        currentZkr.setIndex(zkrIndex++);
                        currentZkr.setId(xpp.getAttributeValue(0));
                        currentZkr.setTitle(xpp.getAttributeValue(1));
                        currentZkr.setTitleEn(xpp.getAttributeValue(2));
                    }

                    if (xpp.getName().equals(CONTENT_TAG)) {
                        // With no attribute the count is 0; a non-numeric value throws
                        // NumberFormatException, which ends parsing in the catch below.
                        if (xpp.getAttributeCount() > 0)
                            currentContent.setCount(Integer.parseInt(xpp
                                    .getAttributeValue(0)));
                        else
                            currentContent.setCount(0);
                    }

                } else if (eventType == XmlPullParser.TEXT
                        && currentContent != null && currentTag != null) {
                    if (currentTag.equals(TEXT_TAG)) {
                        // A newline followed by two or more whitespace characters becomes one
                        // space, so "a\n    b" becomes "a b"; leading and trailing whitespace is
                        // then trimmed.
                        String text = xpp.getText()
                                .replaceAll("[\\n][\\s]{2,}", " ")
                                .replaceAll("(^[\\s]+|[\\s]+$)", "");
                        currentContent.setText(text);
                    } else if (currentTag.equals(FOOTNOTE_TAG)) {
                        // Besides the same collapsing and trimming, a space before a number, dash
                        // and non-digit, such as " 2-x", becomes a newline, so each numbered note
                        // starts on its own line.
                        String footnote = xpp.getText()
                                .replaceAll("[\\n][\\s]{2,}", " ")
                                .replaceAll(" ([0-9]+-[^0-9])", "\n$1")
                                .replaceAll("(^[\\s]+|[\\s]+$)", "");
                        currentContent.setFootnote(footnote);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;

                    if (xpp.getName().equals(CONTENT_TAG)) {
                        currentZkrContents.add(currentContent);
                    }

                    if (xpp.getName().equals(ZKR_TAG)) {
                        currentZkr.setContents(currentZkrContents);
                        azkar.add(currentZkr);
                    }
                }
                eventType = xpp.next();
            }
            fileIS.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return azkar;
    }

    /**
     * A zkr start tag also starts an empty content list; tags other than zkr and content leave the
     * current objects as they are.
     */
    private void initializing(String name) {
        if (name.equals(ZKR_TAG)) {
            currentZkr = new Zkr();
            currentZkrContents = new ArrayList<Content>();
        } else if (name.equals(CONTENT_TAG)) {
            currentContent = new Content();
        }
    }
}
