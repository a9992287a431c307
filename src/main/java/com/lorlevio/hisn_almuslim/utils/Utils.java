/*
 * Platform helpers: sharing the app or an azkar entry through a chooser, opening the store page or
 * an email draft, showing info dialogs, copying to the clipboard, and applying the language and
 * layout direction chosen in settings. Several methods branch on the SDK level to use the older or
 * newer API for the same task. updateResourceLocale writes into the context's Resources
 * configuration, and isArabic and isRTL read that configuration back, so their answers reflect the
 * locale last applied.
 */
package com.lorlevio.hisn_almuslim.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lorlevio.hisn_almuslim.R;
import com.lorlevio.hisn_almuslim.azkarengine.Zkr;
import com.lorlevio.hisn_almuslim.dialogs.MDFInfo;

import java.util.Locale;

public class Utils {

    public static void shareApp(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_share_content) + "\n" + getPlayStoreLink());
        Intent in = Intent.createChooser(sendIntent, context.getString(R.string.share_app_dialog_title));
        context.startActivity(in);
    }

    public static String getPlayStoreLink() {
        return "http://play.google.com/store/apps/details?id=com.lorlevio.hisn_almuslim";
    }

    public static void contactDeveloper(Context context, boolean includeSysInfo) {

        // Builds the mailto URI by hand: the subject is the encoded app name plus the encoded
        // installed version. If the package lookup fails, the error is logged and the subject
        // simply has no version.
        StringBuilder URIBuilder = new StringBuilder();
        URIBuilder.append("mailto:")
                .append("feedback@developer.example")
                .append("?subject=")
                .append(Uri.encode("حصن المسلم"));

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            URIBuilder.append(Uri.encode(" (نسخة " + pInfo.versionName + ")"));
        } catch (PackageManager.NameNotFoundException exc) {
            Log.e("Feedback", exc.toString());
        }

        // The body is only added when system info is wanted; the values are URL encoded.
        if (includeSysInfo)
            URIBuilder.append("&body=")
                    .append(Uri.encode("موديل الجهاز: " + Build.MODEL
                            + "\n" + "نسخة النظام: " + Build.VERSION.RELEASE + "\n\n"));


        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(URIBuilder.toString()));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_feedback)));
    }

    public static MDFInfo showChangelogDialog(AppCompatActivity a) {
        // Both dialog helpers show the same fragment type with a different argument and tag, and
        // return it so the caller can keep a reference.
        MDFInfo info = MDFInfo.newInstance(0);
        info.show(a.getSupportFragmentManager(), "changelog_dialog");
        return info;
    }

    public static MDFInfo showLicenseDialog(AppCompatActivity a) {
        MDFInfo info = MDFInfo.newInstance(1);
        info.show(a.getSupportFragmentManager(), "license_dialog");
        return info;
    }

    public static void gotoPlayStore(Context c) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=com.lorlevio.hisn_almuslim"));
        c.startActivity(i);
    }

    public static Intent getAzkarShareIntent(Context context, Zkr zkr, boolean appendPlayStore, boolean includeFootnotes, int contentIndex) {
        // Wraps TextUtils.getShareText in a chooser; a negative contentIndex shares all contents
        // of the entry.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.getShareText(context, zkr, appendPlayStore, includeFootnotes, contentIndex));
        return Intent.createChooser(sendIntent, context.getString(R.string.share));
    }

    /**
     * Copies a piece of string to the clip board
     * with taking in consideration the
     * Android SDK Version.
     */
    public static void copyText(Context c, String text) {
        // The clipboard API is chosen by SDK level, and the toast below is shown in either case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            //noinspection deprecation
            ((android.text.ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        else
            ((android.content.ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Hisn Almuslim", text));

        Toast.makeText(c, c.getResources().getText(R.string.text_copied_note), Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates the locale in order to reload
     *
     * @param context the context while get/setting up the configuration
     */
    public static void updateResourceLocale(Context context) {
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();

        // A language setting equal to the device key falls back to the default locale; any other
        // value is used as a language code.
        String selectedLang = defaultSP.getString(context.getString(R.string.pref_key_ui_language), res.getString(R.string.key_device));
        Locale locale;

        if (selectedLang.equals(res.getString(R.string.key_device)))
            locale = Locale.getDefault();
        else
            locale = new Locale(selectedLang);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            config.setLocale(locale);
        else
            //noinspection deprecation
            config.locale = locale;

        // Layout direction is set only for Activities on API 17 and above. The force-LTR option
        // applies only when the language is Arabic, in which case an English direction is used
        // instead.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean force_ltr = defaultSP.getBoolean(context.getString(R.string.pref_key_force_ltr), false);

            if (force_ltr && locale.getLanguage().equals("ar"))
                config.setLayoutDirection(new Locale("en"));
            else
                config.setLayoutDirection(locale);
        }

        res.updateConfiguration(config, null);
    }

    /**
     * Tells if the current
     * applied application locale is Arabic.
     *
     * @param context the context to be used while determining the UI locale
     * @return true if it is Arabic, otherwise false
     */
    public static boolean isArabic(Context context) {
        // Up to Android M the single deprecated locale field is read; later versions use the first
        // entry of the locale list.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                ? context.getResources().getConfiguration().locale.getLanguage().equals("ar")
                : context.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar");
    }

    /**
     * Tells if the current layout direction
     * is Right to Left
     *
     * @param context the context to be used while determining the UI locale
     * @return whether or not it is RTL
     */
    public static boolean isRTL(Context context) {
        // Below API 17 the layout direction is not available, so the answer there is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        else
            return false;
    }
}
