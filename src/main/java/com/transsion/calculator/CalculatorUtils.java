/*
 * Static helpers that read device and OS system properties through TranSystemProperties to
 * classify the OS type, version and hardware features, convert numbers between plain and
 * locale-formatted strings, and adjust views, windows, vibration and activity starts. Several
 * public flags (isHios, isXos, isItel, isPlatformColorTheme, supportsThunderback,
 * supportsFoldableScreen) are computed once when the class loads, so they reflect the properties
 * at that moment. Number strings go to a plain '.'-decimal form through removeGroupingSeparators
 * and come back out through localizeNumberString or formatDecimal. Both directions take their
 * separators from getGroupingSeparator and getDecimalSeparatorString. The waterfall-edge state
 * lives in static fields that stay false and 0 until refreshWaterfallEdge runs.
 */
package com.transsion.calculator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.transsion.calculator.utils.WindowHelper;
import com.transsion.hubsdk.api.app.TranActivityTaskManager;
import com.transsion.hubsdk.api.app.TranWindowConfiguration;
import com.transsion.hubsdk.api.os.TranSystemProperties;
import com.transsion.hubsdk.api.os.TranUserHandle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import device.DeviceUtils;

public class CalculatorUtils {
    /**
     * Language codes that isRtlLocale treats as right-to-left, which then forces '.' and ',' as
     * the decimal and grouping separators.
     */
    private static final String[] rtlLanguages = {"ar"};
    /**
     * Language-country pairs that isRtlLocale compares case-insensitively; it is empty as defined,
     * so only the language list decides.
     */
    private static final String[] localeCountryPairs = new String[]{};

    public static boolean sharedFlag;
    /**
     * Both waterfall fields keep their defaults until refreshWaterfallEdge runs;
     * isWaterfallDisplay and getWaterfallEdgeSize only read them.
     */
    private static boolean hasWaterfallEdge = false;
    private static int waterfallEdgeSize = 0;
    /**
     * Looks up the framework dimen waterfall_display_left_edge_size by name. getIdentifier returns
     * 0 when the platform has none; the stored size is then kept and the flag is recomputed from
     * it. Any exception resets both fields to false and 0.
     */
    public static void refreshWaterfallEdge(Context context) {
        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("waterfall_display_left_edge_size",
                    "dimen", "android");
            if (resourceId > 0) {
                waterfallEdgeSize = resources.getDimensionPixelSize(resourceId);
            }
            hasWaterfallEdge = waterfallEdgeSize > 0;
        } catch (Exception e) {
            hasWaterfallEdge = false;
            waterfallEdgeSize = 0;
        }
    }

    /**
     * Asks TranActivityTaskManager to start the current app in multi-window mode, with the fixed
     * arguments true and -1.
     */
    public static void startAppInMultiWindow() {
        TranActivityTaskManager taskManager = new TranActivityTaskManager();
        taskManager.startCurrentAppInMultiWindow(true, -1);
    }

    /**
     * Compares the dotted version from getStringOsVersion against 15.0.1. A major of 16 or more
     * passes, 15 with a minor of 1 or more passes, 15.0 needs a third part of at least 1, and
     * anything below 15 fails. For example "15.0.0" fails and "15.0.2" passes. "15.0" has no third
     * part, so it throws inside the try and returns false, like any unparsable part.
     */
    public static boolean isVersion1501OrAbove() {
        String systemVersion = getStringOsVersion();
        if (systemVersion.isEmpty()) {
            return false;
        }
        try {
            String[] versionNumbers = systemVersion.split("\\.");
            if (versionNumbers.length < 2) {
                return false;
            }
            if (Integer.parseInt(versionNumbers[0]) < 16
                    && (Integer.parseInt(versionNumbers[0]) < 15 || Integer.parseInt(versionNumbers[1]) < 1)) {
                if (Integer.parseInt(versionNumbers[0]) < 15 || Integer.parseInt(versionNumbers[1]) < 0) {
                    return false;
                }
                // 15.0.x needs at least patch level 1
                if (Integer.parseInt(versionNumbers[2]) < 1) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("CalculatorUtils", "is1501Version error", e);
            return false;
        }
    }

    public static boolean isItelA515W(){
        String str = CalculatorUtils.getSystemProperty("ro.product.device");
        return "itel-A515W".equals(str);
    }

    /**
     * Reads the display status property with an empty default and reports true only for the exact
     * value "1".
     */
    public static boolean isSecondDisplay() {
        String prop = "persist.sys.display.status";
        String status = CalculatorUtils.getSystemPropertyOrDefault(prop,"");
        Log.d("CalculatorUtils", "isSecondDisplay: stateFolded = " + status);
        return "1".equals(status);
    }

    /**
     * Returns true as soon as any of the four Go properties reads "1"; each defaults to "0"
     * through isPropertyEnabled.
     */
    private static boolean hasGoSupport() {
        String[] goProps = {
                "ro.os_go.support",
                "ro.os_1g_go.support",
                "ro.os_2g_go.support",
                "ro.os_3g_go.support"
        };
        for (String prop : goProps) {
            if (isPropertyEnabled(prop)) {
                return true;
            }
        }
        return false;
    }


    /**
     * The three OS flags are fixed at class load from getOsType, so at most one is true. A type of
     * -1 leaves all three false.
     */
    public static boolean isHios = getOsType() == 1;
    public static boolean isXos = getOsType() == 2;
    public static boolean isItel = getOsType() == 0;
    /** The equals key takes the OS's platform colour, from OS 15.0.1 on. */
    public static final boolean isPlatformColorTheme = isVersion1501OrAbove();
    /**
     * && binds tighter than ||, so this is true when both thunderback properties are "1", or when
     * the multi-window property alone is "1".
     */
    public static final boolean supportsThunderback = "1".equals(getSystemProperty("ro.product.tranthunderback.support"))
                    && "1".equals(getSystemProperty("ro.product.tecno.thunderback.support"))
            || "1".equals(getSystemProperty("ro.product.lightning_multi_window.support"));
    
    /**
     * Every itel-type device counts as Go, whatever its Go properties say.
     */
    public static boolean isGoVersion() {
        return CalculatorUtils.isItel || hasGoSupport();
    }

    /**
     * getOsVersion keeps only the text before the last dot, so "14.0.3" gives 14.0 and passes. A
     * bare "14" with no dot parses to 0 and fails.
     */
    public static boolean isOsVersion14OrAbove() {
        return CalculatorUtils.getOsVersion() >= 14.0f;
    }

    /**
     * Uses the absolute height-to-width ratio. For example 1080 by 2400 gives about 2.22 and is
     * wide, while 1080 by 1440 gives 1.33 and is not. With x of 0 the float division yields
     * infinity (true), or NaN (false) if y is also 0.
     */
    public static boolean isWideAspectRatio(int x, int y) {
        return Math.abs((float) y / x) > 1.5;
    }


    /**
     * An unreadable version parses to 0 and so counts as below 13.
     */
    public static boolean isOsVersionBelow13() {
        return CalculatorUtils.getOsVersion() < 13.0f;
    }


    /**
     * Read once at class load. The property defaults to "0", so a missing value means no foldable
     * support.
     */
    public static final boolean supportsFoldableScreen =
            "1".equals(CalculatorUtils.getSystemPropertyOrDefault("ro.os_foldable_screen_support", "0"));

    /**
     * Only the exact string "1" counts as enabled; a missing property reads as "0".
     */
    private static boolean isPropertyEnabled(String propertyName) {
        return "1".equals(TranSystemProperties.get(propertyName, "0"));
    }

    /**
     * Hands the current resource Configuration to TranWindowConfiguration for the thunderback
     * window check and boxes the result as a Boolean.
     */
    public static Boolean isThunderbackWindow(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        TranWindowConfiguration config = new TranWindowConfiguration();
        return config.isThunderbackWindow(configuration);
    }

    public static boolean isWaterfallDisplay() {
        return hasWaterfallEdge;
    }

    /**
     * Returns min below the range, max at or above it, and the value otherwise. For example
     * clampValue(15, 0, 10) gives 10 and clampValue(-3, 0, 10) gives 0.
     */
    public static int clampValue(int value, int min, int max) {
        return value < min ? min :
                value < max ? value : max;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example 10dp
     * at density 2.75 is 27.5, and adding 0.5 gives 28.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Grouping separators must go first. With '.' grouping and ',' decimal, "1.234,5" becomes
     * "1234,5" and then "1234.5". Replacing the decimal first would give "1.234.5" and then
     * "12345".
     */
    public static String removeGroupingSeparators(String localizedNumberStr) {
        return localizedNumberStr
                .replace(String.valueOf(CalculatorUtils.getGroupingSeparator()), "")
                .replace(CalculatorUtils.getDecimalSeparatorString(), ".");
    }

    /**
     * Normalizes the same way as removeGroupingSeparators, then parses. If that parse fails,
     * filterDigitsOnly keeps only digits and the first point before a second parse, so "12a3.4"
     * ends as 123.4. The second parse can still throw when nothing numeric remains, as with "..",
     * which filters to ".".
     */
    public static Double removeCommasToDouble(String localizedNumberStr){
        Log.d("CalculatorUtils", "removeCommasToDouble original number  " + localizedNumberStr);
        final String normalizedNumberStr = localizedNumberStr
                .replace(String.valueOf(getGroupingSeparator()), "").replace(getDecimalSeparatorString(), ".");
        double rest;
        try{
            rest = Double.parseDouble(normalizedNumberStr);
        }catch(Exception ex){
            ex.printStackTrace();
            // Fall back to keeping only the digits and the decimal point
            rest = Double.parseDouble(filterDigitsOnly(normalizedNumberStr));
        }
        Log.d("CalculatorUtils", "removeCommasToDouble final det  " + rest);
        return rest;
    }

    /**
     * Expects LinearLayout.LayoutParams. Any other params type, or a null view, throws inside the
     * try; the exception is printed and the margins stay unchanged. A null argument keeps that
     * side's margin. setLayoutParams is called again so the view lays out with the new values.
     */
    public static void setLayoutMargins(View view,Integer left,Integer top,Integer right,Integer bottom){
        try{
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

        if(left != null) {
            params.leftMargin = left;
        }
        if(top != null) {
            params.topMargin = top;
        }

        if(right != null) {
            params.rightMargin = right;
        }

        if(bottom != null) {
            params.bottomMargin = bottom;
        }

        view.setLayoutParams(params);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Like setLayoutMargins, for the view's padding: a null argument keeps that side. */
    public static void applyPadding(View view, Integer left, Integer top, Integer right, Integer bottom) {
        view.setPadding(left != null ? left : view.getPaddingLeft(), top != null ? top : view.getPaddingTop(),
                right != null ? right : view.getPaddingRight(), bottom != null ? bottom : view.getPaddingBottom());
    }

    // Sets the background drawable of a view,only if the resource id > 0
    public static void setBackgroundIfPositive(View view,int drawableResourceId){
        if(view == null){
            return;
        }

        if(drawableResourceId > 0){
            view.setBackgroundResource(drawableResourceId);
        }
    }

    /**
     * Lets WindowHelper prepare the activity first. It then adds FLAG_ALT_FOCUSABLE_IM when
     * isBottomPersonal is true and clears it otherwise, so repeated calls leave the flag matching
     * the last argument.
     */
    public static void setWindowSpecialFlag(boolean isBottomPersonal, Activity activity) {
        WindowHelper.INSTANCE.prepare(activity);
        if (isBottomPersonal) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }


    /**
     * replaceAll treats "=" as a regular expression matching the literal sign, so every '=' is
     * removed, not just a trailing one.
     */
    public static String removeEquals(String calculationNumber) {
        calculationNumber = calculationNumber.replaceAll("=", "");
        return calculationNumber;
    }

    // Starts the activity, logging instead of throwing when it fails.
    public static void startActivitySafely(Context context,Intent intent){
        try {
            ContextCompat.startActivity(context, intent, null);
        }catch(Exception ex){
            Log.e("CalculatorUtils",  "Start activity failed. " + ex.getMessage());
        }
    }

    /**
     * Does nothing unless isHapticFeedbackEnabled reports the system setting on. Any other value
     * plays as a one-shot at default amplitude and must be positive, since createOneShot rejects
     * zero or negative durations. getVibrationDuration supplies the values used here.
     */
    public static void vibrate(Context context, long milliseconds) {
        if (isHapticFeedbackEnabled(context)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A rich-vibration effect id is no duration: it plays as a click.
            vibrator.vibrate(milliseconds == RICH_CLICK_EFFECT ? VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                    : VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * Same as localizeNumberString with sanitizing on, so the input may already carry locale
     * separators.
     */
    public static String localizeNumber(String numberStr){
        return localizeNumberString(numberStr, true);
    }

    /**
     * Cleans the numberStr of the original string separators and then formats
     * it by localizing the number to the current locale. Eg "1,234.56" might
     * become "1.234,56" depending on the current locale.
     *
     * @param numberStr, A number such as 1255599.9685
     * @param sanitize,  This boolean indicates if the numberStr string should be
     *                   sanitized before localizing.
     * @return: the formatted and localized numberStr
     */
    public static String localizeNumberString(String numberStr,Boolean sanitize){
        // Sanitizing first turns locale separators back into plain form, so the '.' search below
        // finds the real decimal point. sanitize is a boxed Boolean and must not be null, or
        // unboxing throws.
        if(sanitize){
            numberStr = removeGroupingSeparators(numberStr);
        }

        boolean hasDecPortion = true;
        // Without a '.', decIndex becomes the string length, so the whole string is treated as the
        // whole part.
        int decIndex = numberStr.indexOf('.');

        // Is there an actual decimal portion sign?
        if(decIndex < 0){
            hasDecPortion = false;
            decIndex = numberStr.length();
        }

        // Split the number to two groups,the whole and decimal parts.
        String decPortion = ""; // The dec portion including the . symbol
        // The commas that formatWithCommas puts in the whole part are swapped for the locale's
        // grouping separator, and the fraction below gets the locale decimal sign. So a whole part
        // "1,234" and fraction ".89" become "1.234,89" where grouping is '.' and decimal is ','.
        String wholePortion = StringUtils.formatWithCommas(numberStr,0,decIndex);
        wholePortion = wholePortion.replace(",", String.valueOf(getGroupingSeparator()));

        if(hasDecPortion) {
            // The fraction keeps its digits as given, with only the point replaced; no rounding or
            // regrouping happens here.
            decPortion = numberStr.substring(decIndex);

            // Replace the decimal sign,where the new sign depends on
            // the current locale
            decPortion = decPortion.replace(".",  CalculatorUtils.getDecimalSeparatorString());
        }

        return wholePortion + decPortion;
    }

    /**
     * Inside the class, "+-." is a range from '+' to '.', so commas are kept too. Digits, plus,
     * minus, period, percent, slash, asterisk, ×, ÷ and the U+2212 minus also survive; everything
     * else is removed and the result trimmed.
     */
    private static Pattern nonNumericPattern = Pattern.compile("[^[0-9]+-.[%][/][*][\u00D7][\u00F7][\u2212]]");
    public static String stripNonNumeric(String string){
        return nonNumericPattern.matcher(string).replaceAll("").trim();
    }

    /**
     * Matches anything that is neither a digit nor '.', so only digits and points survive.
     */
    private static Pattern nonDigitPattern = Pattern.compile("[^[0-9].]");
    public static String filterDigitsOnly(String str){
        String digitalStr = nonDigitPattern.matcher(str).replaceAll("").trim();
        // An empty result becomes "0" and a lone point becomes "0.", so the caller's parse has a
        // digit to read.
        if(TextUtils.isEmpty(digitalStr)) {
            digitalStr = "0";
        } else if (".".equals(digitalStr)) {
            digitalStr = "0.";
        } else {
            // Limit -1 keeps trailing empty parts, so the number of points is the part count minus
            // one. With two or more points only the first is kept and the later parts are joined
            // on: "1.2.3" splits into 1, 2 and 3 and becomes "1.23".
            String[] digitalStrings = digitalStr.split("\\.", -1);
            int length = digitalStrings.length - 1;
            if (length >= 2) {
                StringBuilder sb = new StringBuilder(digitalStrings[0] + "." + digitalStrings[1]);
                for (int i = 2; i <= length; i++) {
                    if (!digitalStrings[i].equals(".")) {
                        sb.append(digitalStrings[i]);
                    }
                }
                digitalStr = sb.toString();
            }
        }
        Log.d("CalculatorUtils", "flitterOnlyDigital original digital  " + str + "  final digitalStr  " + digitalStr);
        return digitalStr;
    }

    /**
     * Formats with up to four fraction digits and groups of three using English symbols. It then
     * swaps separators through the '*' placeholder so grouping commas can't be confused with a
     * locale decimal comma. With ',' decimal and '.' grouping, 12345.678 gives "12,345.678", then
     * "12*345.678", then "12*345,678" and finally "12.345,678". DecimalFormat rounds a fifth
     * fraction digit half-even.
     */
    public static String formatDecimal(Double det){
            DecimalFormat decimalFormat = new DecimalFormat(",###.####");
            decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
            return decimalFormat.format(det)
                    .replace(",", "*")
                    .replace(".", CalculatorUtils.getDecimalSeparatorString())
                    .replace("*", String.valueOf(CalculatorUtils.getGroupingSeparator()));
    }
    /**
     * Takes the first system locale from the Resources.getSystem configuration. It falls back to
     * Locale.getDefault on an exception, and to the configuration's locale field when that first
     * entry is null. The country code is returned as the locale gives it, possibly empty.
     */
    public static String getLocaleCountry(){
        String country = null;
        Locale currentLocale = null;

        try{
            currentLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        }
        catch(Exception ex){
            currentLocale = Locale.getDefault();
        }

        currentLocale = (currentLocale == null) ? Resources.getSystem().getConfiguration().locale : currentLocale;
        country = currentLocale.getCountry();

        if(TextUtils.isEmpty(country)){
            country.toUpperCase(Locale.US);
        }

        return country;
    }
    /**
     * Obtain the network country
     */
    public static String getNetworkCountry(){

        // Queries TelephonyManager for the network country ISO and upper-cases it in the US locale
        // unless it is blank.
        String networkCountryIso = ((TelephonyManager) CalculatorApp.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkCountryIso();
        Log.d("CalculatorUtils", "getNetworkCountryIso = " + networkCountryIso);
        if (!networkCountryIso.isBlank()) {
            networkCountryIso = networkCountryIso.toUpperCase(Locale.US);
        }
        return networkCountryIso;
    }

    /**
     * Arabic-language locales ("ar") always count as right-to-left. Otherwise the language-country
     * pair is checked against localeCountryPairs, which is empty, so no other locale matches.
     */
    public static boolean isRtlLocale(){
        final Locale locale = Locale.getDefault();

        int i;
        boolean shouldReturn = false;
        for (i = 0; i < rtlLanguages.length; i++) {
            if (rtlLanguages[i].equalsIgnoreCase(locale.getLanguage())) {
                shouldReturn = true;
                break;
            }
        }

        if (!shouldReturn) {
            for (i = 0; i < localeCountryPairs.length; i++) {
                String languageCountryPair = locale.getLanguage() + "-" + locale.getCountry();
                if (localeCountryPairs[i].equalsIgnoreCase(languageCountryPair)) {
                    return true;
                }
            }
        }

        return shouldReturn;
    }

    /**
     * Right-to-left locales are forced to '.' so numbers keep a plain decimal point; other locales
     * use the default DecimalFormatSymbols.
     */
    public static char getDecimalSeparator() {
        if(isRtlLocale()){
            return '.';
        }

        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }
    /**
     * Paired with getDecimalSeparator: right-to-left locales get ',' so the two separators never
     * collide.
     */
    public static char getGroupingSeparator() {
        if(isRtlLocale()){
            return ',';
        }

        return DecimalFormatSymbols.getInstance().getGroupingSeparator();
    }
    /**
     * Obtain the character for decimal point showing according to the locale.
     */
    public static String getDecimalSeparatorString() {
        // Maps the Arabic decimal separator U+066B to ",". Right-to-left locales already return
        // '.', so this branch is reached only for other locales whose symbols use that separator.
        char separator = getDecimalSeparator();
        if (separator == '٫') {
            return ",";
        }
        return String.valueOf(separator);
    }

    /**
     * Languages whose dates use SimpleDateFormat's default-locale pattern instead of the fixed
     * one.
     */
    private static final List<String> defaultDateLanguages = Arrays.asList("ar", "vi");

    /**
     * Obtain the time format according to the language.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getDateFormat() {
        String language = getLocalLanguage();
        // For the listed languages, the no-argument constructor uses the default locale's short
        // date and time pattern. All other languages get year/month/day with a 24-hour clock and
        // two spaces before the time.
        if (defaultDateLanguages.contains(language)) {
            return new SimpleDateFormat();
        }
        String timestamp = "yyyy/M/d  HH:mm";
        return new SimpleDateFormat(timestamp);
    }

    /**
     * Returns the default locale's language, or "en" if it is unavailable.
     */
    public static String getLocalLanguage() {
        String language = null;
        try {
            language = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (language == null) {
            language = "en";
        }
        Log.d("CalculatorUtils", "getLocalLanguage = " + language);
        return language;
    }

    /**
     * Tries sources in order until one is non-empty: the OOBE country property, the country-code
     * property, the Settings.Global "current_set" value as stored, the network country, and then
     * the system locale country. A non-empty result is upper-cased in the US locale; an empty or
     * null one is returned as it is.
     */
    public static String getDeviceCountry() {
        String country = null;
        country = TranSystemProperties.get("persist.sys.oobe_country",null);
        if(TextUtils.isEmpty(country)){
            country = TranSystemProperties.get("ro.transsion.country_code",null);
        }

        if(TextUtils.isEmpty(country)) {
            country = Settings.Global.getString(CalculatorApp.getAppContext()
                    .getContentResolver(), "current_set");
            if(!TextUtils.isEmpty(country)){
                Locale[] locales = Locale.getAvailableLocales();
                for (Locale locale : locales) {
                    locale.getDisplayCountry(Locale.ENGLISH);
                }
            }
        }

        if(TextUtils.isEmpty(country)){
            country = getNetworkCountry();
        }

        if(TextUtils.isEmpty(country)) {
            country = getLocaleCountry();
        }

        if(!TextUtils.isEmpty(country)){
            country = country.toUpperCase(Locale.US);
        }

        return country;
    }
    /**
     * Maps the OS type property to 2 for "xos", 1 for "hios" and 0 for "itel". An unknown or empty
     * value falls back to the lower-cased, trimmed Build.BRAND, where "itel" gives 0, "infinix"
     * gives 2 and "xos" gives 1. Any other brand, or none, gives -1.
     */
    public static int getOsType() {
        final String version = getSystemPropertyOrDefault("ro.tranos.type","");

        switch(version){
            case "xos":
                return 2;
            case "hios":
                return 1;
            case "itel":
                return 0;
            default:
                String brand = Build.BRAND;
                brand = !TextUtils.isEmpty(brand) ? brand.toLowerCase().trim() : "";

                // Fall back to 'Build.BRAND' when 'ro.tranos.type' is unknown.
                if(!TextUtils.isEmpty(brand)){
                    switch(brand){
                        case "itel":
                            return 0;
                        case "infinix":
                            return 2;
                        case "xos":
                            return 1;
                        default:
                            break;
                    }
                }
                break;
        }
        return  -1;
    }

    /*
    * Get the OS product version string
    * */
    public static String getOsVersionString(){
        // The version property wins, with the product-version property and then "" as fallbacks.
        // The fallback property is read even when it isn't needed, since arguments are evaluated
        // first.
        return getSystemPropertyOrDefault("ro.tranos.version", getSystemPropertyOrDefault("ro.os_product.version", ""));
    }

    /**
     * Drops the characters the pattern rejects, then keeps the text before the last dot. So
     * "15.0.1" gives 15.0f, and "V14.5" becomes "14.5" and then 14.0f. A string with no dot makes
     * substring throw; the exception is caught and the result stays 0.
     */
    public static float getOsVersion() {
        String osVersion = getOsVersionString();
        Log.d("CalculatorUtils", "osVersion = " + osVersion);
        float version = 0f;
        try {
            if(!TextUtils.isEmpty(osVersion)){
                String str = osVersion.replaceAll("[^0-9\u9FA5.]+", "");
                version = Float.parseFloat(str.substring(0,str.lastIndexOf(".")));
            }

        } catch (Exception e) {
            Log.d("CalculatorUtils", "getOsVersion Exception = " + e);
        }
        return version;
    }


    /**
     * Uses the same filter as getOsVersion but keeps every dotted part, so "15.0.1" stays whole
     * for isVersion1501OrAbove to split. The result is empty when neither property is set.
     */
    public static String getStringOsVersion() {
        String osVersion = getOsVersionString();
        Log.d("CalculatorUtils", "tempVersion = " + osVersion);
        String version = "";
        try {
            if(!TextUtils.isEmpty(osVersion)){
                version = osVersion.replaceAll("[^0-9\u9FA5.]+", "");
            }

        } catch (Exception e) {
            Log.d("CalculatorUtils", "getStringOsVersion Exception = " + e);
        }
        return version;
    }

    private static String getSystemPropertyOrDefault( String key, String defaultValue) {
            return TranSystemProperties.get(key,defaultValue);
    }

    /**
     * True only for user id 0 on a device where supportsThunderback holds.
     */
    public static boolean isNotVisitorOrGuest() {
        return TranUserHandle.myUserId() == 0 && supportsThunderback;
    }

    public static String getSystemProperty(String key) {
        return TranSystemProperties.get(key);
    }

    /** The vendor click effect of rich-vibration motors. */
    private static final long RICH_CLICK_EFFECT = 2023913033;

    /**
     * Returns the value used for key-press vibration: a duration in milliseconds, or the rich click
     * effect.
     */
    public static long getVibrationDuration() {
        // Rich-vibration devices get the click effect when the vib3 property is exactly "true",
        // and 40 ms otherwise; all other devices get 65 ms. vibrate recognizes the effect by
        // equality with RICH_CLICK_EFFECT.
        if (DeviceUtils.supportsRichVibration) {
            return "true".equals(getSystemPropertyOrDefault("ro.vendor.tran_vib3_support", "")) ? RICH_CLICK_EFFECT : 40;
        } else {
            return 65;
        }
    }

    public static int getWaterfallEdgeSize() {
        return waterfallEdgeSize;
    }

    /**
     * Reads HAPTIC_FEEDBACK_ENABLED with a default of 0 and returns true only when it equals 1, so
     * a missing setting turns vibration off.
     */
    private static boolean isHapticFeedbackEnabled(Context context) {
        boolean hapticsDisabled = Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
        Log.d("CalculatorUtils", "hasVibrate: hapticsDisabled=" + hapticsDisabled);
        return hapticsDisabled;
    }


    /**
     * 应用图标资源到 View
     * @param context 上下文
     * @param view   目标 View
     * @param resId  普通图标资源 ID
     * @param hiosResId  hios 专用图标资源 ID
     * @param xosResId   xos 专用图标资源 ID
     */
    public static void applyIconResource(Context context, View view, int resId,
                                     int hiosResId, int xosResId) {
        // A null view is ignored. A Button always gets the fixed toggle colour and ignores the
        // chosen id. ImageButton, ImageView and other views use the id only when it is above 0, so
        // an id of 0 leaves them unchanged.
        if (view == null) return;

        // Only the itel type keeps resId. xos takes xosResId, and hios, -1 or any other type falls
        // through to hiosResId.
        int selectedResId = resId; // 默认使用普通图标

        // 根据操作系统类型选择图标
        switch (CalculatorUtils.getOsType()) {
            case 0: // itel
                break;
            case 2: // xos
                selectedResId = xosResId;
                break;
            case 1: // hios
            default:
                selectedResId = hiosResId;
                break;
        }

        // 处理不同类型的 View
        if (view instanceof ImageButton) {
            if (selectedResId > 0) {
                ((ImageButton) view).setImageResource(selectedResId);
            }
        } else if (view instanceof ImageView) {
            if (selectedResId > 0) {
                ((ImageView) view).setImageResource(selectedResId);
            }
        } else if (view instanceof Button) {
            ((Button) view).setTextColor(context.getColor(R.color.os_fill_icon_toggle_color));
        } else {
            if (selectedResId > 0) {
                // Views that are not image views take the id as their background.
                view.setBackgroundResource(selectedResId);
            }
        }

    }

    /**
     * Picks an image or background id and a text colour per OS type. itel keeps bgImgRes with the
     * itel colour, and xos uses xosTextColor as the id with the xos colour. hios or any other type
     * uses hiosTextColor with the hios colour. Buttons get only the colour; other views take the
     * id when it is above 0.
     */
    public static void applyPlatformIconColor(Context context, View view, int bgImgRes,
                                     int hiosTextColor, int xosTextColor) {
        if (view == null) return;

        int selectedResId = bgImgRes; // 默认使用普通图标
        int selectedColor = R.color.os_platform_basic_color_hios;

        // 根据操作系统类型选择图标
        switch (CalculatorUtils.getOsType()) {
            case 0: // itel
                selectedColor = R.color.os_platform_basic_color_itel;
                break;
            case 2: // xos
                selectedColor = R.color.os_platform_basic_color_xos;
                selectedResId = xosTextColor;
                break;
            case 1: // hios
            default:
                selectedResId = hiosTextColor;
                break;
        }

        // 处理不同类型的 View
        if (view instanceof ImageButton) {
            if (selectedResId > 0) {
                ((ImageButton) view).setImageResource(selectedResId);
            }
        } else if (view instanceof ImageView) {
            if (selectedResId > 0) {
                ((ImageView) view).setImageResource(selectedResId);
            }
        } else if (view instanceof Button) {
            ((Button) view).setTextColor(context.getColor(selectedColor));
        } else {
            if (selectedResId > 0) {
                view.setBackgroundResource(selectedResId);
            }
        }

    }
}
