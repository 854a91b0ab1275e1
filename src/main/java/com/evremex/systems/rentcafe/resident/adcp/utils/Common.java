package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.adcp.webservices.WebServiceUtil;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/***********************************************************************************************************************
 * Constants, enums, callbacks and helpers shared by the whole app
 *
 **********************************************************************************************************************/
public class Common {

    private static final String TAG = "RentCafeResident";

    // region Constants and session state

    public static final boolean IS_QA = false;

    // The white-label company this build of the app is branded for
    private static final int WHITE_LABEL_COMPANY_ID = 1;
    private static final int WHITE_LABEL_PORTFOLIO_ID = 0;
    private static final int WHITE_LABEL_PROPERTY_ID = 0;

    public static String ACCESS_TOKEN = "";
    public static int ACCESS_TOKEN_RETRY_COUNT = 0;

    private static long sUserActiveTime = 0;
    private static final Set<String> sCertPKs = new HashSet<>();
    private static Dialog sProgressDialog;

    // endregion

    // region Enums

    public enum WebServiceErrorCode {
        OK, LOGIN_ERROR, TIMEOUT_ERROR, APPLICATION_ERROR, VALIDATION_ERROR, INVALID_PARAMETER, PERMISSION_ERROR,
        TOKEN_ERROR_INVALID, TOKEN_ERROR_EXPIRED, TOKEN_ERROR_GENERAL, CONNECTION_ERROR_TIMED_OUT, CERTIFICATE_ERROR
    }

    public enum WebServiceServerCountry {
        US("US"), UK("GB"), CANADA("CA"), AUSTRALIA("AU"), NETHERLANDS("NL"), IRELAND("IE"), MEXICO("MX"), INDIA("IN"),
        UAE("AE");

        private final String mIsoCode;

        WebServiceServerCountry(final String isoCode) {
            mIsoCode = isoCode;
        }
    }

    public enum WorkOrderPermissionToEnter { No, Yes, Hide, UserSelect }

    public enum PaymentDeferralStatus { Unknown, Requested, Received, InReview, Approved, ReadyToPost, Posted, Denied }

    public enum ProfilePreferredMethodOfContact { Undefine, None, Call, Text, Email }

    public enum ProfileUBStatementType { Unknown, Paper, eBill, eBillAndPaper }

    public enum DayOfWeek { Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday }

    public enum SmartHomeThermostatScheduleType { Wake, Leave, Return, Sleep }

    public enum InspectionType { Unknown, MoveIn, MoveOut }

    public enum InspectionInputType { Header, YesNo, PassFail }

    public enum InspectionAttachmentType { MoveInImage, MoveInSignature, MoveOutImage, MoveOutSignature }

    public enum BulletinBoardStatus { APPROVED, PENDING_APPROVAL, DELETED_BY_MODERATOR }

    public enum LeaseRenewalType { None }

    public enum NotificationCategory { general }

    public enum PaymentType { NONE, ACH, CreditCard, DebitCard, ThirdParty, Masterpass }

    public enum PaymentOption { }

    public enum PaymentThirdPartyType { PayPal, SagePay, WorldPay, Ideal, MPGS, UAEPGS, CCAvenue }

    public enum PaymentBankAccountType { Checking, Saving }

    public enum PaymentBankVerificationStatus { NA, NeedsSubmission, NeedsVerify, InProgress, Failed }

    public enum ProfilePMEmailDigest { None, Daily, Weekly }

    public enum RequestType { Maintenance, LeasingOffice }

    public enum WalletPayType { Masterpass }

    public enum SmartHomeDeviceType { Unknown, Switch, Dimmer, Outlet, ContactSensor, MotionSensor, WaterSensor }

    public enum SmartHomeDeviceStatus { Unknown, On, Off, Open, Closed, Motion, NoMotion, Leak, NoLeak }

    public enum SmartHomeLockStatus { Unknown, Locked, Unlocked, Locking }

    public enum SmartHomeLockActivityMethod { Unknown, Manual, Keypad, Cloud }

    public enum SmartHomeLockGuestType { Tenant, Roommate, Visitor, Vendor, Contractor, Employee, Prospect }

    public enum SmartHomeLockNotificationType {
        Unknown, AddNewUser, UpdateUser, GrantAccess, RevokeAccess, RegeneratePin, ResendPin, AddKeyholder,
        UpdateKeyholder, ResetKeyholderPin, ResendKeyholderPin, AddReservations, DeleteReservations,
        RescheduleReservation, GenerateLockboxPin, GrantIntimationToTenant, RevokeIntimationToTenant, Manage,
        RefreshStatus, Reminder
    }

    public enum SmartHomeThermostatHVACStatus { Off, Heat, Cool, Auto, Error }

    public enum SmartHomeThermostatFanStatus { Unknown, On, Auto, Circulate }

    // endregion

    // region Callbacks

    public interface WorkOrderRatingCallback {
        void onRatingSubmitted();
    }

    // endregion

    // region Errors and logging

    public static void logException(final Throwable throwable) {
        Log.e(TAG, throwable == null ? "" : String.valueOf(throwable.getMessage()), throwable);
        try {
            if (throwable != null) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
            }
        } catch (IllegalStateException e) {
            // Firebase is not started in this process
        }
    }

    // endregion

    // region Web service server and white label

    public static int getWhiteLabelCompany() {
        return WHITE_LABEL_COMPANY_ID;
    }

    public static int getWhiteLabelPortfolio() {
        return WHITE_LABEL_PORTFOLIO_ID;
    }

    public static int getWhiteLabelProperty() {
        return WHITE_LABEL_PROPERTY_ID;
    }

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    public static WebServiceServerCountry getCountry(final Context context) {
        String country = getPreferences(context).getString(context.getString(R.string.pref_key_web_service_server_country), "");
        try {
            return WebServiceServerCountry.valueOf(country);
        } catch (IllegalArgumentException e) {
            return WebServiceServerCountry.US;
        }
    }

    public static void setCountry(final Context context, final WebServiceServerCountry country) {
        getPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_web_service_server_country), country.name())
                .apply();
    }

    /**
     * Whether the device is set to the given country
     */
    public static boolean isLocatedInCountry(final WebServiceServerCountry country) {
        return country.mIsoCode.equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /**
     * The address of the resident web service for a country; the setting pref_key_web_service_server_url, when it is
     * given, points every country at that one server instead.
     */
    public static String getWebServiceServerUrl(final Context context, final WebServiceServerCountry country) {
        String serverUrl = getPreferences(context).getString(context.getString(R.string.pref_key_web_service_server_url), "");
        if (serverUrl != null && serverUrl.length() > 0) {
            return serverUrl;
        }
        switch (country) {
            case UK:
            case IRELAND:
            case NETHERLANDS:
                return WebServiceUtil.getUKUrl();
            case UAE:
            case INDIA:
                return WebServiceUtil.getMEUrl();
            case AUSTRALIA:
                return WebServiceUtil.getAUUrl();
            default:
                return WebServiceUtil.getUSUrl(context);
        }
    }

    public static Set<String> getCertPKHash(final Context context) {
        return sCertPKs;
    }

    public static void addCertPK(final String certPK) {
        sCertPKs.add(certPK);
    }

    /**
     * The app's name as the wallet pay service knows it
     */
    public static String getMasterpassAppName(final Context context) {
        return context.getString(R.string.app_name);
    }

    public static String getVersionName(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // endregion

    // region Signed-in resident

    public static ResidentProfile getResidentProfile(final Activity activity) {
        ResidentProfile profile = null;
        if (activity instanceof HomeActivity) {
            profile = ((HomeActivity) activity).getResidentProfile();
        }
        return profile == null ? new ResidentProfile() : profile;
    }

    public static GuarantorResident getGuarantorResident(final Activity activity) {
        if (activity instanceof HomeActivity) {
            return ((HomeActivity) activity).getGuarantorResident();
        }
        return null;
    }

    public static void setUserActiveTime(final Context context) {
        sUserActiveTime = System.currentTimeMillis();
    }

    /**
     * Forgets who signed in: the credentials, the resident token and the access token
     */
    public static void clearPreferences(final Context context) {
        if (context == null) {
            return;
        }
        getPreferences(context).edit()
                .remove(context.getString(R.string.pref_key_username))
                .remove(context.getString(R.string.pref_key_password))
                .remove(context.getString(R.string.pref_key_pmuserexresxrefid))
                .remove(context.getString(R.string.pref_key_phone_number))
                .remove(context.getString(R.string.pref_key_verification_code))
                .apply();
        ACCESS_TOKEN = "";
    }

    // endregion

    // region Text and dialogs

    public static Spanned fromHtml(final String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Replaces the XML entities of a text (amp, lt, gt, quot, apos and numeric ones) by their characters
     */
    public static String decodeXmlString(final String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int position = 0;
        while (position < text.length()) {
            int semicolon = text.indexOf(';', position);
            if (text.charAt(position) == '&' && semicolon > position) {
                String entity = text.substring(position + 1, semicolon);
                String character = null;
                if (entity.equals("amp")) {
                    character = "&";
                } else if (entity.equals("lt")) {
                    character = "<";
                } else if (entity.equals("gt")) {
                    character = ">";
                } else if (entity.equals("quot")) {
                    character = "\"";
                } else if (entity.equals("apos")) {
                    character = "'";
                } else if (entity.matches("#[0-9]+")) {
                    character = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                } else if (entity.matches("#[xX][0-9a-fA-F]+")) {
                    character = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                }
                if (character != null) {
                    builder.append(character);
                    position = semicolon + 1;
                    continue;
                }
            }
            builder.append(text.charAt(position));
            position++;
        }
        return builder.toString();
    }

    /**
     * Compares the times of day of two calendars, leaving their dates aside; a missing time comes first
     */
    public static int compareTimeWithoutDate(final Calendar first, final Calendar second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        int firstSeconds = first.get(Calendar.HOUR_OF_DAY) * 3600 + first.get(Calendar.MINUTE) * 60 + first.get(Calendar.SECOND);
        int secondSeconds = second.get(Calendar.HOUR_OF_DAY) * 3600 + second.get(Calendar.MINUTE) * 60 + second.get(Calendar.SECOND);
        return Integer.compare(firstSeconds, secondSeconds);
    }

    /**
     * Shows a system notification of the category that opens the app
     */
    public static void sendNotification(final Activity activity, final NotificationCategory category, final String message) {
        if (activity == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(category.name(), category.name(),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(category.ordinal(), new NotificationCompat.Builder(activity, category.name())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(activity.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    public static void hideSoftKeyboard(final Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static void showProgressDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        hideProgressDialog(activity);
        sProgressDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.system_loading)
                .setCancelable(false)
                .show();
    }

    public static void hideProgressDialog(final Activity activity) {
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
        }
        sProgressDialog = null;
    }

    public static AlertDialog createInformationDialog(final Activity activity, final String title, final String message) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        return builder.show();
    }

    // endregion
}
