/*
 * Holds one passage of a zkr: Arabic text, footnote, optional English versions and a repeat count.
 * Each text setter also appends its value to searchText, which therefore grows in the order the
 * setters are called and is never reset, so setting the same field twice adds it twice.
 */
package com.lorlevio.hisn_almuslim.azkarengine;

import com.lorlevio.hisn_almuslim.utils.TextUtils;

public class Content {
    private int count;
    private String text;
    private String textEn;
    private String footnote;
    private String footnoteEn;
    private String searchText;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // The value is simplified here and then once more inside appendSearch.
        appendSearch(TextUtils.simplifyArabicTextForSearch(text));
        this.text = text;
    }

    public String getTextEn() {
        // The English getters return an empty string in place of null.
        return textEn == null ? "" : textEn;
    }

    public void setTextEn(String textEn) {
        if (textEn != null && !textEn.isEmpty())
            appendSearch(textEn);
        this.textEn = textEn;
    }

    public String getFootnote() {
        return footnote;
    }

    public void setFootnote(String footnote) {
        appendSearch(TextUtils.simplifyArabicTextForSearch(footnote));
        this.footnote = footnote;
    }

    public String getFootnoteEn() {
        return footnoteEn == null ? "" : footnoteEn;
    }

    public void setFootnoteEn(String footnoteEn) {
        if (footnoteEn != null && !footnoteEn.isEmpty())
            appendSearch(footnoteEn);
        this.footnoteEn = footnoteEn;
    }

    /**
     * Pieces are joined with no separator, so the end of one field runs straight into the start of
     * the next.
     */
    public void appendSearch(String string) {
        if (searchText == null)
            searchText = TextUtils.simplifyArabicTextForSearch(string);
        else
            searchText += TextUtils.simplifyArabicTextForSearch(string);
    }

    public String getSearchText() {
        return searchText;
    }

    @Override
    public String toString() {
        return getText() + " (" + getCount() + ")";
    }
}
