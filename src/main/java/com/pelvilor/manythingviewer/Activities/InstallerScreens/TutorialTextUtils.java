/*
 * Static helpers for the tutorial: span styling found by text search, a check on locale and
 * account type, and a flag write recording that the tutorial was seen.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public final class TutorialTextUtils
{
    /**
     * Doubles the size of the first occurrence of text; the text must occur in the spannable, or
     * indexOf gives -1 and the range is invalid.
     */
    static void applyLargeSpan(Spannable spannable, String text)
    {
        spannable.setSpan(new RelativeSizeSpan(2.00f), spannable.toString().indexOf(text), spannable.toString().indexOf(text) + text.length(), 0);
    }

    static void applyBoldSpan(Spannable spannable, String text)
    {
        spannable.setSpan(new StyleSpan(Typeface.BOLD), spannable.toString().indexOf(text), spannable.toString().indexOf(text) + text.length(), 0);
    }

    public static boolean isEnglishTutorialLocale()
    {
        // True only when the locale code contains "en" anywhere, as in "en_GB", and the account's
        // management type is "i"; equals is called on the literal, so a null type gives false.
        return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.locale_code).contains("en") &&
                "i".equals(AccountManager.instance.managementType);
    }

    public static void markTutorialViewed()
    {
        // Puts the flag in the account manager's shared preferences editor.
        AccountManager.instance.prefsEditor.putBoolean("tutorialScreenViewed", true);
    }
}
