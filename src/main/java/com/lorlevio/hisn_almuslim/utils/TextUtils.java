/*
 * Text helpers for showing and sharing azkar: they turn Western digits into Arabic-Indic ones,
 * strip or keep Arabic diacritics, rewrite footnote markers, load the chosen font, pick the title
 * language and convert between "HHMM" strings and readable times. Most methods read the default
 * shared preferences, so their results follow the current user settings. getShareText chains the
 * other helpers in a fixed order: footnote handling, marker removal, diacritic simplification, and
 * finally digit conversion over the whole assembled text. The only shared state is the cached
 * custom font and its asset path.
 */
package com.lorlevio.hisn_almuslim.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.azkarengine.Content;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TextUtils {
    /**
     * Typeface loaded from assets and reused across calls as long as the font path in sOldFontName
     * stays the same.
     */
    private static Typeface sCustomFont;
    private static String sOldFontName;

    public static String convertDigits(Context context, String text) {
        return convertDigits(context, text, false);
    }

    /**
     * When absArabic is true, the decision to convert follows the app locale; otherwise the text
     * is converted only if it contains at least one basic Arabic letter. Conversion maps 0-9 and
     * '%' to their Arabic-Indic forms, so "12%" becomes "١٢٪", and leaves every other character
     * untouched.
     */
    public static String convertDigits(Context context, String text, boolean absArabic) {
        boolean arabicDigits = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_use_arabic_digits), false);

        // keep the digits as they are if the user prefers them
        if (arabicDigits)
            return text;

        boolean renderArabicAlso;

        char[] chars = text.toCharArray();

        // either follow the app language or look for Arabic letters in the text
        if (absArabic)
            renderArabicAlso = Utils.isArabic(context);
        else {
            renderArabicAlso = false;
            // char by char
            for (char c : chars) {
                // The scan stops at the first match, so a text holding only digits and Latin
                // letters is returned unchanged.
                if (c == 'ا' || c == 'ب' || c == 'ت' || c == 'ث' || c == 'ج' || c == 'ح' || c == 'خ' || c == 'د' || c == 'ذ' || c == 'ر' || c == 'ز' || c == 'س' || c == 'ش' || c == 'ص' || c == 'ض' || c == 'ط' || c == 'ظ' || c == 'ع' || c == 'غ' || c == 'ف' || c == 'ق' || c == 'ك' || c == 'ل' || c == 'م' || c == 'ن' || c == 'ه' || c == 'و' || c == 'ي') {
                    renderArabicAlso = true;
                    break;
                }
            }
        }

        if (renderArabicAlso) {
            for (int i = 0; i < chars.length; i++) {
                switch (chars[i]) {
                    case '9':
                        chars[i] = '٩';
                        break;
                    case '8':
                        chars[i] = '٨';
                        break;
                    case '7':
                        chars[i] = '٧';
                        break;
                    case '6':
                        chars[i] = '٦';
                        break;
                    case '5':
                        chars[i] = '٥';
                        break;
                    case '4':
                        chars[i] = '٤';
                        break;
                    case '3':
                        chars[i] = '٣';
                        break;
                    case '2':
                        chars[i] = '٢';
                        break;
                    case '1':
                        chars[i] = '١';
                        break;
                    case '0':
                        chars[i] = '٠';
                        break;
                    case '%':
                        chars[i] = '٪';
                        break;
                    default:
                        break;
                }
            }
            return new String(chars);
        } else
            return text;
    }

    /**
     * Returns a flat list of pairs: for each span, the index just after the start character, then
     * the index of the end character, so substring(list[k], list[k+1]) gives the enclosed text.
     * For "a{bc}de" with '{' and '}', the result is [2, 4]. A start character inside an open span
     * is ignored, an unclosed span adds nothing, and the loop stops before the last two
     * characters.
     */
    public static List<Integer> getBetweenIndexes(String str, char start, char end) {
        final String ss = new String(new char[]{start});
        final String se = new String(new char[]{end});

        List<Integer> indices = new ArrayList<>();
        boolean inPair = false;
        AtomicInteger pairStart = new AtomicInteger(-1);
        for (int j = 0; j < str.length() - 2; j++) {
            String cs = String.valueOf(str.charAt(j));
            if (!inPair && cs.equals(ss)) {
                pairStart.set(j + 1);
                inPair = true;
            } else if (inPair && cs.equals(se)) {
                indices.add(pairStart.get());
                indices.add(j);
                inPair = false;
                pairStart.set(-1);
            }
        }
        return indices;
    }

    /**
     * Scans once: limit counts how many characters of s1 have matched in a row, and anchor holds
     * where that run began. On a full match, the text since the previous match is copied, followed
     * by s2. For full "a-b-c", s1 "-" and s2 "+", matches at 1 and 3 give "a+b+c". Matches never
     * overlap because limit restarts at zero after each one.
     */
    public static String replaceString(String full, String s1, String s2) {
        StringBuilder out = new StringBuilder();

        int i, limit = 0, anchor = -1, start = 0, s1_length = s1.length();
        for (i = 0; i < full.length(); i++) {
            char c = full.charAt(i);
            if (c == s1.charAt(limit)) {
                if (limit == 0) anchor = i;

                if (++limit == s1_length) {
                    out.append(full.substring(start, anchor)).append(s2);
                    start = i + 1;
                    anchor = -1;
                    limit = 0;
                }

            } else {
                limit = 0;
            }
        }

        // Rest of string
        out.append(full.substring(start));
        return out.toString();
    }

    /**
     * Copies each character not found in chars into a buffer sized to the input, then trims the
     * result to the kept count; an empty chars array gives back an equal string.
     */
    public static String removeChars(String s, char[] chars) {
        char[] out = new char[s.length()];
        int length = 0;
        // for each char
        for (char c : s.toCharArray()) {
            // loop through the chars to remove
            boolean remove = false;
            for (char r : chars) {
                if (c == r) {
                    remove = true;
                    break;
                }
            }
            if (!remove)
                // add it to output
                out[length++] = c;
        }
        return new String(out, 0, length);
    }

    /**
     * Scales a size by a percentage and rounds to the nearest integer, so 150 percent of 14 gives
     * 21.
     */
    public static int computeTextSize(int percent, int defaultSize) {
        return Math.round(defaultSize * (percent / 100f));
    }

    public static Typeface getCustomFont(Context context) {
        return getCustomFont(context, false);
    }

    /**
     * The font setting holds either the device key, which means the platform default, or a file
     * name under the assets fonts folder.
     */
    public static Typeface getCustomFont(Context context, boolean forceDeviceFont) {
        if (forceDeviceFont)
            return Typeface.DEFAULT;

        String keyDev = context.getResources().getString(R.string.key_device);
        String fontname = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_key_font), keyDev);

        if (fontname.equals(keyDev))
            return Typeface.DEFAULT;

        fontname = "fonts/" + fontname;

        // do not make unnecessary update
        // for custom font
        if (sCustomFont == null || !fontname.equals(sOldFontName))
            sCustomFont = Typeface.createFromAsset(context.getAssets(), fontname);

        sOldFontName = fontname;

        return sCustomFont;
    }

    // converts foot note brackets appropriately
    public static String replaceFootnoteBrackets(String s, String newBrackets) {
        // newBrackets uses 'n' as the slot for the number, so "[n]" splits into "[" and "]" and
        // "(3)" becomes "[3]". Only single-digit numbers in parentheses match.
        int nIndex = newBrackets.indexOf('n');
        String left, right;
        left = newBrackets.substring(0, nIndex);
        right = newBrackets.substring(nIndex + 1);
        return s.replaceAll("\\(([0-9])\\)", left + "$1" + right);
    }

    /**
     * Turns the alef variants into a bare alef and deletes leading and trailing whitespace plus
     * the listed vowel, tanween, shadda, sukun and hamza marks, so typed queries compare against
     * plain letters.
     */
    public static String simplifyArabicTextForSearch(String txt) {
        return txt.replaceAll("(أ|إ|آ|ٱ)", "ا")
                .replaceAll("(^[\\s]+|[\\s]+$|ٰ|َ|ّ|ٖ|ٓ|ِ|ٕ|ٔ|ْ|ٍ|ٌ|ً|ُ)", "");
    }

    /**
     * Keeps every non-diacritic, a shadda followed by a diacritic, and the diacritic right after a
     * shadda. In non-ultra mode it also keeps a mark not followed by an Arabic letter, such as a
     * word's final vowel. Characters after a '{' up to the matching '}' are kept as written. With
     * ultra, tanween also counts as a diacritic, so more marks are stripped.
     */
    public static String simplifyArabicText(String txt, boolean ultra) {
        boolean ayah, acceptLast;
        char[] chars = txt.toCharArray();
        char[] out = new char[txt.length()];
        int counter = 0;

        ayah = false;
        for (int i = 0; i < chars.length; i++) {
            char last = i > 0 ? chars[i - 1] : 0;
            char curr = chars[i];
            char next = i + 1 < chars.length ? chars[i + 1] : 0;

            acceptLast = ayah || !isDiacritic(curr, ultra) ||
                    (isDiacritic(next, ultra) &&
                            curr == 'ّ') ||
                    (last == 'ّ' &&
                            isDiacritic(curr, ultra)) ||
                    (!ultra && (isDiacritic(curr, true)) &&
                            !isArabicAlphabet(next)
                    );

            // Sukun is dropped in every case, even inside braces.
            if (acceptLast & (curr != 'ْ'))
                out[counter++] = curr;

            // The flag is updated after the character is handled, so the '{' itself goes through
            // the normal rules and the closing '}' is still kept as written.
            if (!ayah) {
                if (curr == '{')
                    ayah = true;
                else
                    ayah = false;
            } else if (curr == '}')
                ayah = false;
        }

        return new String(out, 0, counter);
    }

    /**
     * Fatha, kasra, damma, sukun and shadda always count; the three tanween marks count only when
     * ultra is true.
     */
    public static boolean isDiacritic(char c, boolean ultra) {
        return c == 'َ' || c == 'ِ' || c == 'ُ' ||
                (ultra && (c == 'ً' || c == 'ٍ' || c == 'ٌ')) ||
                (c == 'ْ') || (c == 'ّ');
    }

    public static boolean isArabicAlphabet(char c) {
        return c == 'ا' || c == 'ب' || c == 'ت' || c == 'ث' || c == 'ج' || c == 'ح' || c == 'خ' || c == 'د' || c == 'ذ' || c == 'ر' || c == 'ز' || c == 'س' || c == 'ش' || c == 'ص' || c == 'ض' || c == 'ط' || c == 'ظ' || c == 'ع' || c == 'غ' || c == 'ف' || c == 'ق' || c == 'ك' || c == 'ل' || c == 'م' || c == 'ن' || c == 'ه' || c == 'و' || c == 'ي' || c == 'ى' || c == 'ئ' || c == 'ؤ' || c == 'أ' || c == 'إ' || c == 'آ' || c == 'ء' || c == 'ة';
    }

    /**
     * A negative contentIndex shares every content; any other value shares only that one, and an
     * out-of-range index throws from the list lookup. After the bracketed title, entries are
     * numbered "1- ", "2- " and so on.
     */
    public static String getShareText(Context context, Zkr zkr, boolean includePlayLink, boolean includeFootnotes, int contentIndex) {
        StringBuilder out = new StringBuilder();

        String zkrTitle = "[" + zkr.getTitle() + "]";

        out.append(zkrTitle).append("\n\n");

        List<Content> contents;

        if (contentIndex < 0)
            contents = zkr.getContents();
        else {
            contents = new ArrayList<>(1);
            contents.add(zkr.getContents().get(contentIndex));
        }

        int i = 0;
        for (Content content : contents) {
            String footnote;
            String contentText;

            // With footnotes, the "(n)" markers become "[n]"; without them, markers with any
            // number of digits are removed.
            contentText = includeFootnotes ? replaceFootnoteBrackets(content.getText(), "[n]") : content.getText().replaceAll("\\([0-9]+\\)", "");


            char[] ignored = {'$', '@'};
            // remove the marker characters
            contentText = removeChars(contentText, ignored);

            // Clean the text
            contentText = simplifyArabicText(contentText, false);

            out.append(++i).append("- ").append(contentText);

            footnote = content.getFootnote();
            if (includeFootnotes && footnote != null) {
                out.append("\n").append(footnote);
            }

            // The counter is compared with the full content count, so when all contents are shared
            // a blank line separates the entries but none follows the last.
            if (i < zkr.getContents().size())
                out.append("\n\n");
        }

        if (includePlayLink) {
            String playLink = Utils.getPlayStoreLink();

            out.append("\n\n")
                    .append(context.getString(R.string.share_end_note)).append("\n").append(playLink);
        }

        String result = out.toString();

        // Digit conversion runs once over the finished text; since absArabic is false, it depends
        // on the text containing Arabic letters.
        return convertDigits(context, result);
    }

    public static boolean isEnglishTitles(Context context) {
        String selectedTitles = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_titles_language), "0");
        // The setting is stored as a numeric string: 1 means English, 0 means English unless the
        // app locale is Arabic, and any other number gives Arabic titles.
        int prefTitlesLang = Integer.parseInt(selectedTitles);

        return (prefTitlesLang == 1) || (prefTitlesLang == 0 && !Utils.isArabic(context));
    }

    public static String getZkrTitle(Zkr zkr, Context context, boolean forceNoHarakat) {
        String title;
        boolean english = isEnglishTitles(context);
        boolean harakat = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_harakat), true);

        // Arabic titles keep their marks only when the harakat setting is on (default true) and
        // forceNoHarakat is false; otherwise they pass through the search simplifier.
        if (english)
            title = zkr.getTitleEn();
        else if (!forceNoHarakat && harakat)
            title = zkr.getTitle();
        else
            title = simplifyArabicTextForSearch(zkr.getTitle());

        return title;
    }

    public static String getZkrTitle(Zkr zkr, Context context) {
        return getZkrTitle(zkr, context, false);
    }

    public static String getFormattedTime(int hour, int minute) {
        // Zero-pads both parts with no separator, so (7, 5) gives "0705", the form the two parsers
        // below read back.
        return String.format("%02d%02d", hour, minute);
    }

    public static int getFormattedTimeHour(String formattedTime) {
        // Colons are removed and the value is left-padded to four digits, so "7:05" becomes
        // "0705", which yields hour 7 here and minute 5 in the method below.
        String time = formattedTime.replace(":", "");
        while (time.length() < 4)
            time = "0" + time;
        return Integer.parseInt(time.substring(0, 2));
    }

    public static int getFormattedTimeMinute(String formattedTime) {
        String time = formattedTime.replace(":", "");
        while (time.length() < 4)
            time = "0" + time;
        return Integer.parseInt(time.substring(2, 4));
    }

    public static String getReadableTime(Context context, String formattedTime) {
        int hour = getFormattedTimeHour(formattedTime);
        int min = getFormattedTimeMinute(formattedTime);
        // Converts 24-hour time to 12-hour: 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 1 PM,
        // so "1330" reads "1:30" followed by the PM string. Digits follow the app locale because
        // absArabic is true.
        boolean isAM = hour < 12;

        if (hour > 12)
            hour -= 12;
        else if (hour == 0)
            hour = 12;

        return TextUtils.convertDigits(context, String.format("%d:%02d %s", hour, min,
                isAM ? context.getResources().getString(R.string.time_am) :
                        context.getResources().getString(R.string.time_pm)), true);
    }
}
