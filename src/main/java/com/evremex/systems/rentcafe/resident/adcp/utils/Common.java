package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.Property;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockNotification;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.adcp.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.GuarantorResidentSelectionActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.InformationActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.adcp.webservices.WebServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Objects;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    // A signed-in resident who does nothing for this long is signed out
    private static final long INACTIVITY_TIMEOUT_MILLIS = 20 * 60 * 1000;

    /**
     * Zero means no activity has been recorded since start or since the last timeout.
     * checkUserInactivity never signs anyone out while it is zero.
     */
    private static long sUserActiveTime = 0;
    /**
     * Filled only through addCertPK and read through getCertPKHash. The set is shared by every
     * caller and lives as long as the process.
     */
    private static final Set<String> sCertPKs = new HashSet<>();
    /**
     * Holds only the latest loading dialog. showProgressDialog closes the earlier one first.
     */
    private static Dialog sProgressDialog;

    // endregion

    // region Enums

    public enum WebServiceErrorCode {
        OK, LOGIN_ERROR, TIMEOUT_ERROR, APPLICATION_ERROR, VALIDATION_ERROR, INVALID_PARAMETER, PERMISSION_ERROR,
        TOKEN_ERROR_INVALID, TOKEN_ERROR_EXPIRED, TOKEN_ERROR_GENERAL, CONNECTION_ERROR_TIMED_OUT, CERTIFICATE_ERROR
    }

    public enum WebServiceServerCountry {
        /**
         * setCountry stores the constant's name, not its code. Renaming a constant makes a saved
         * choice read back as US.
         */
        US("US"), UK("GB"), CANADA("CA"), AUSTRALIA("AU"), NETHERLANDS("NL"), IRELAND("IE"), MEXICO("MX"), INDIA("IN"),
        UAE("AE");

        /**
         * A two-letter ISO 3166 country code as Locale.getCountry gives it. UK is "GB", not "UK".
         */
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

    public enum AnalyticsContentType {
        Concierge, CustomPage, ForgotPassword, Inspection, Payment, Property, Registration, Settings, SignIn, SmartHome,
        WorkOrder
    }

    public enum AnalyticsEvent {
        ConciergeAuthorizedGuestCreated, ConciergeAuthorizedGuestEdited, ConciergeAwayNoticeCreated,
        ConciergeAwayNoticeEdited, ConciergePreferenceUpdated, ConciergeReservationCancelled, ConciergeReservationCreated,
        ConciergeReservationCreatedWithPayment, ConciergeReservationPaid, ForgotPasswordEmailSent, PaymentAccountCreated,
        PaymentAccountDeleted, PaymentAccountEdited, PaymentAccountVerified, PaymentAutoPayNewStyleFixedDeleted,
        PaymentAutoPayNewStylePWIODeleted, PaymentAutoPayNewStyleVariableDeleted, ProfileSaved,
        PropertyBulletinBoardCommentCreated, PropertyRSVPSaved, PushNotificationSettingsSaved, RegistrationFailure,
        RegistrationUserRegistered, RegistrationVerificationCodeRequested, SettingsBiometricSetupSaved, SignInFailure, SignInVerificationCodeRequested,
        SignInVerificationCodeVerified, WorkOrderCreated
    }

    public enum ViewMode { EDIT, READ_ONLY }

    public enum LogInType { VerificationCode }

    public enum RegistrationType { Manual, VerificationCode }

    public enum InspectionAttachmentType { MoveInImage, MoveInSignature, MoveOutImage, MoveOutSignature }

    public enum BulletinBoardStatus { APPROVED, PENDING_APPROVAL, DELETED_BY_MODERATOR }

    public enum LeaseRenewalType { None }

    /**
     * The constant's name is the notification channel's id and name, so renaming one creates a new
     * channel on the device.
     */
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

    /**
     * Told how a fingerprint check ended
     */
    public interface BiometricAuthenticationCallback {
        void onAuthenticationSucceeded();

        void onAuthenticationError();

        void onAuthenticationError(String errorMessage);
    }

    public interface PropertyRSVPCallback {
        void onRSVPSaved();
    }

    /**
     * A screen that handles the back button itself
     */
    public interface OnBackClickListener {
        /**
         * @return whether the screen handled the click, so that the activity should not go back
         */
        boolean onBackClicked();
    }

    // endregion

    // region Errors and logging

    public static void logException(final Throwable throwable) {
        // getMessage may be null, and String.valueOf turns that into "null". A null throwable logs
        // an empty line and skips Crashlytics.
        Log.e(TAG, throwable == null ? "" : String.valueOf(throwable.getMessage()), throwable);
        try {
            if (throwable != null) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
            }
        } catch (IllegalStateException e) {
            // Firebase is not started in this process
        }
    }

    public static void logAnalyticCustom(final Activity activity, final String eventName) {
        if (activity != null) {
            // A null bundle logs the event with no parameters. With no activity nothing is logged.
            FirebaseAnalytics.getInstance(activity).logEvent(eventName, null);
        }
    }

    public static void logAnalyticContentView(final Activity activity, final String screenName, final String contentType) {
        if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            // Logged as the standard screen_view event, so the name and content type show in
            // Firebase's screen reports.
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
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
        // valueOf throws for "" (nothing saved) and for a name no constant has; both fall back to
        // US.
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
        // Compares against the device locale's region, not the device's location. A locale without
        // a region gives "", which matches no country.
        return country.mIsoCode.equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /**
     * The address of the resident web service for a country; the setting pref_key_web_service_server_url, when it is
     * given, points every country at that one server instead.
     */
    public static String getWebServiceServerUrl(final Context context, final WebServiceServerCountry country) {
        String serverUrl = getPreferences(context).getString(context.getString(R.string.pref_key_web_service_server_url), "");
        // A non-empty server address saved in the preferences takes precedence over the country.
        if (serverUrl != null && serverUrl.length() > 0) {
            return serverUrl;
        }
        // Ireland and the Netherlands share the UK server, and UAE and India share one server.
        // Canada, Mexico and the US all use the US server.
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
        // Returns the shared set itself, not a copy, so keys added later through addCertPK appear
        // in it. The context is not read.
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
        // The first matching type wins. Any other activity, or null, gives an empty profile, so
        // callers never get null.
        if (activity instanceof HomeActivity) {
            profile = ((HomeActivity) activity).getResidentProfile();
        } else if (activity instanceof BlankActivity) {
            profile = ((BlankActivity) activity).getResidentProfile();
        } else if (activity instanceof InformationActivity) {
            profile = ((InformationActivity) activity).getResidentProfile();
        } else if (activity instanceof GuarantorResidentSelectionActivity) {
            profile = ((GuarantorResidentSelectionActivity) activity).getResidentProfile();
        } else if (activity instanceof CommonActivity) {
            profile = ((CommonActivity) activity).getResidentProfile();
        }
        return profile == null ? new ResidentProfile() : profile;
    }

    public static GuarantorResident getGuarantorResident(final Activity activity) {
        if (activity instanceof HomeActivity) {
            return ((HomeActivity) activity).getGuarantorResident();
        } else if (activity instanceof BlankActivity) {
            return ((BlankActivity) activity).getGuarantorResident();
        } else if (activity instanceof InformationActivity) {
            return ((InformationActivity) activity).getGuarantorResident();
        } else if (activity instanceof GuarantorResidentSelectionActivity) {
            return ((GuarantorResidentSelectionActivity) activity).getGuarantorResident();
        } else if (activity instanceof CommonActivity) {
            return ((CommonActivity) activity).getGuarantorResident();
        }
        // Unlike getResidentProfile, this returns null for any other activity or for null.
        return null;
    }

    /**
     * Whether the device can check a fingerprint: it has the hardware, the app may use it, a screen lock is set and a
     * fingerprint is enrolled
     */
    public static boolean isBiometricSupported(final Activity activity) {
        if (activity == null) {
            return false;
        }
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
        KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
        // The permission is checked before the hardware and enrolment queries, which need it. Both
        // services must exist and the lock screen must be secure.
        return fingerprintManager != null && keyguardManager != null
                && activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()
                && keyguardManager.isKeyguardSecure();
    }

    public static void setUserActiveTime(final Context context) {
        sUserActiveTime = System.currentTimeMillis();
    }

    /**
     * Signs the resident out when they did nothing for too long, else counts this as activity
     */
    public static void checkUserInactivity(final Activity activity) {
        // The timeout is 1,200,000 ms. A check after 19 idle minutes restarts the clock, while one
        // after 21 signs out. Nothing happens while the time is 0.
        if (sUserActiveTime > 0 && System.currentTimeMillis() - sUserActiveTime > INACTIVITY_TIMEOUT_MILLIS) {
            timeoutLogout(activity);
        } else {
            setUserActiveTime(activity);
        }
    }

    /**
     * Signs the resident out because the session ended and goes back to the sign-in screen, which says so
     */
    public static void timeoutLogout(final Activity activity) {
        // Cleared before the null check so that a later check cannot time out again on the old
        // time.
        sUserActiveTime = 0;
        if (activity == null) {
            return;
        }
        clearPreferences(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        // Starts a new task with the old one cleared, so Back from the sign-in screen cannot
        // return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(LoginActivity.BUNDLE_KEY_SESSION_TIMED_OUT, true);
        activity.startActivity(intent);
        activity.finish();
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
        // The in-memory token is cleared too. A null context leaves both it and the saved values
        // as they are.
        ACCESS_TOKEN = "";
    }

    // endregion

    // region Colours

    public static int getIntFromRGB(final int red, final int green, final int blue) {
        return Color.rgb(red, green, blue);
    }

    /**
     * Tints a view's background with a colour resource or a colour
     */
    public static void setDrawableBackgroundColor(final Context context, final View view, final int colorResourceOrColor) {
        if (view == null || view.getBackground() == null) {
            return;
        }
        int color = colorResourceOrColor;
        try {
            // A value counts as a resource only when it names a resource of type color. Plain
            // colours, and resources of other types, are used as the colour itself; the lookup
            // throws for values that name no resource.
            if ("color".equals(context.getResources().getResourceTypeName(colorResourceOrColor))) {
                color = ColorManager.getInstance().getColor(context, colorResourceOrColor);
            }
        } catch (Resources.NotFoundException e) {
            // a colour, not a resource
        }
        // mutate keeps the tint on this view. Without it, every view drawn from the same resource
        // would take the tint.
        Drawable background = DrawableCompat.wrap(view.getBackground().mutate());
        DrawableCompat.setTint(background, color);
        view.setBackground(background);
    }

    /**
     * Tints a view's background with a colour
     */
    public static void updateDrawableBackgroundColor(final View view, final int color) {
        if (view != null && view.getBackground() != null) {
            // SRC_IN paints the colour over every drawn pixel while keeping its alpha, so the
            // shape stays and only the colour changes.
            view.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // endregion

    // region Images

    /**
     * The power of two by which to shrink an image of the given bounds so that it still covers the size asked for
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int width, final int height) {
        // Example: a 4000x3000 image asked for at 1000x700 halves to 2000x1500, then to 1000x750,
        // then stops because 500 < 1000, giving 4. A width and height of 0 pass the test at every
        // halving.
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * An image from its Base64 text, shrunk toward the size asked for (0 for any size)
     */
    public static Bitmap decodeBitmap(final Activity activity, final String encodedImage, final int width, final int height) {
        try {
            // Text that is not valid Base64 throws IllegalArgumentException, which is caught below
            // and gives null.
            byte[] data = Base64.decode(encodedImage, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image's size without allocating pixels. The flag must
            // be reset, since with it set the second pass also returns no bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // A 0 for either size skips the shrinking, because the halving loop needs positive
            // sizes.
            options.inSampleSize = width > 0 && height > 0 ? calculateInSampleSize(options, width, height) : 1;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IllegalArgumentException e) {
            logException(e);
            return null;
        }
    }

    /**
     * An image as Base64 JPEG text, scaled down to fit within the size
     */
    public static String bitmapToBase64String(final Bitmap bitmap, final int maxWidth, final int maxHeight) {
        if (bitmap == null) {
            return "";
        }
        // Never scales up. A 2000x1000 image with an 800x800 limit gets min(0.4, 0.8) = 0.4 and
        // becomes 800x400.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true) : bitmap;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG at quality 90. NO_WRAP keeps the text on one line without line breaks.
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * An image file as Base64 JPEG text, scaled down to fit within the size
     */
    public static String imageFileToBase64String(final String filePath, final int maxWidth, final int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // The sample size shrinks only by powers of two while still covering the size;
        // bitmapToBase64String scales the rest of the way. A file that holds no image decodes to
        // null and gives "".
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return bitmapToBase64String(BitmapFactory.decodeFile(filePath, options), maxWidth, maxHeight);
    }

    /**
     * The addresses of the images (img src) in an HTML text, in order
     */
    public static ArrayList<String> getImageSourcesFromHtmlString(final String html) {
        ArrayList<String> sources = new ArrayList<>();
        if (html != null) {
            // Finds src attributes inside img tags, in single or double quotes and in any letter
            // case; unquoted addresses are not found. Group 1 is the address without its quotes.
            Matcher matcher = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE).matcher(html);
            while (matcher.find()) {
                sources.add(matcher.group(1));
            }
        }
        return sources;
    }

    /**
     * Loads an image from an address into an image view
     */
    public static class FetchImageFromUrlTask extends AsyncTask<Void, Void, Bitmap> {

        public interface ImageLoadingListener {
            void onLoad();
        }

        private final String mUrl;
        /**
         * Held weakly so that a slow download does not keep a closed screen's view in memory.
         */
        private final WeakReference<ImageView> mImageView;
        private boolean mCheckImageViewValidityUsingProperty = true;
        private boolean mPlaceholderImage = true;
        private ImageLoadingListener mListener;
        private Bitmap mLoadedImage;
        private Property mProperty;
        private ProgressBar mProgressBar;

        public FetchImageFromUrlTask(final String url, final ImageView imageView) {
            mUrl = url;
            mImageView = new WeakReference<>(imageView);
        }

        /**
         * @param property the property whose image this is; the image view's tag holds the id of the property it shows
         */
        public void setProperty(final Property property) {
            mProperty = property;
        }

        /**
         * @param progressBar shown while the image loads
         */
        public void setProgressBar(final ProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        /**
         * @param check whether the image view must still show the property (its tag) when the image arrives, as a
         *              recycled list item may show another one by then
         */
        public void setCheckImageViewValidityUsingProperty(final boolean check) {
            mCheckImageViewValidityUsingProperty = check;
        }

        /**
         * @param placeholder whether the image view shows a placeholder while the image loads
         */
        public void setPlaceholderImage(final boolean placeholder) {
            mPlaceholderImage = placeholder;
        }

        public void setImageLoadingListener(final ImageLoadingListener listener) {
            mListener = listener;
        }

        public Bitmap getLoadedImage() {
            return mLoadedImage;
        }

        @Override
        protected void onPreExecute() {
            ImageView imageView = mImageView.get();
            if (mPlaceholderImage && imageView != null) {
                imageView.setImageResource(R.drawable.ic_image_placeholder);
            }
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            // Any failure, from the address or the network, is logged and gives null; the view
            // then keeps its placeholder.
            try (InputStream stream = new URL(mUrl).openStream()) {
                return BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            mLoadedImage = bitmap;
            ImageView imageView = mImageView.get();
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            // A list row may be reused for another property before the download ends. Its tag then
            // no longer equals this property's id and the image is dropped. With the check off or
            // no property set, any live view takes the image.
            boolean stillWanted = !mCheckImageViewValidityUsingProperty || mProperty == null
                    || (imageView != null && Objects.equals(imageView.getTag(), mProperty.getId()));
            if (bitmap != null && imageView != null && stillWanted) {
                imageView.setImageBitmap(bitmap);
            }
            // The listener hears every finish, including failures and dropped images.
            // getLoadedImage holds the result even when it was not shown, and null on failure.
            if (mListener != null) {
                mListener.onLoad();
            }
        }
    }

    /**
     * Keeps the image addresses that answer with an image
     */
    public static class CheckImageFromUrlTask extends AsyncTask<Void, Void, ArrayList<String>> {

        public interface CheckImageFromUrlListener {
            void onCheck(ArrayList<String> imageUrls);
        }

        private final ArrayList<String> mUrls;
        private final CheckImageFromUrlListener mListener;

        public CheckImageFromUrlTask(final ArrayList<String> urls, final CheckImageFromUrlListener listener) {
            // A copy, so changes the caller makes to its list while the task runs do not reach the
            // loop.
            mUrls = new ArrayList<>(urls);
            mListener = listener;
        }

        @Override
        protected ArrayList<String> doInBackground(final Void... params) {
            ArrayList<String> images = new ArrayList<>();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            for (String url : mUrls) {
                // The options are reused for every address. Resetting the width stops an earlier
                // image's size from making a failed decode look like an image.
                bounds.outWidth = -1;
                try (InputStream stream = new URL(url).openStream()) {
                    BitmapFactory.decodeStream(stream, null, bounds);
                    // Only the bounds are read, so no pixels are loaded. Any positive width means
                    // the response decoded as an image.
                    if (bounds.outWidth > 0) {
                        images.add(url);
                    }
                } catch (Exception e) {
                    logException(e);
                }
            }
            return images;
        }

        @Override
        protected void onPostExecute(final ArrayList<String> images) {
            // A listener must be given. It runs on the main thread with the kept addresses in
            // their original order.
            mListener.onCheck(images);
        }
    }

    // endregion

    // region Text and dialogs

    public static Spanned fromHtml(final String html) {
        // FROM_HTML_MODE_LEGACY separates block elements with blank lines. Null becomes empty
        // text.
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
            // Only an ampersand followed later by a semicolon can start an entity. Other text, and
            // unknown entities, are copied one character at a time.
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
                    // Numeric references go through toChars, so values above 0xFFFF become a
                    // surrogate pair.
                    character = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                } else if (entity.matches("#[xX][0-9a-fA-F]+")) {
                    character = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                }
                if (character != null) {
                    builder.append(character);
                    // Decoding is a single pass: "&amp;lt;" becomes "&lt;", not "<".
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
     * The whole years from one date to a later one (an age), counting a year only once its day is reached
     */
    public static int getYearDifference(final Calendar later, final Calendar earlier) {
        if (later == null || earlier == null) {
            return 0;
        }
        // Example: from month 3 day 15 to month 3 day 14 twenty calendar years later gives 20 - 1
        // = 19, and on day 15 it gives 20. A null for either gives 0.
        int years = later.get(Calendar.YEAR) - earlier.get(Calendar.YEAR);
        if (later.get(Calendar.MONTH) < earlier.get(Calendar.MONTH)
                || (later.get(Calendar.MONTH) == earlier.get(Calendar.MONTH)
                && later.get(Calendar.DAY_OF_MONTH) < earlier.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    /**
     * Compares the times of day of two calendars, leaving their dates aside; a missing time comes first
     */
    public static int compareTimeWithoutDate(final Calendar first, final Calendar second) {
        if (first == null || second == null) {
            // Null sorts first, and two nulls compare equal.
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        // Seconds since midnight, from 0 to 86399. Milliseconds are ignored, so times within the
        // same second compare equal.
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
            // From Android O a notification needs a channel. Creating one whose id already exists
            // does not add another.
            manager.createNotificationChannel(new NotificationChannel(category.name(), category.name(),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // each message has a notification of its own; every screen that hears the same message shows that one
        manager.notify(String.valueOf(message).hashCode(), new NotificationCompat.Builder(activity, category.name())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(activity.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Opens the store page of an app, in the store app when there is one, else in the browser
     */
    public static void navigateToPlayStoreFromPackageName(final Activity activity, final String packageName) {
        try {
            // Throws ActivityNotFoundException when no app can open market: links, and the web
            // page is used instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void hideSoftKeyboard(final Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the window token of a focused view; with nothing focused the method has
        // already returned.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static void setCustomTitle(final Activity activity, final String title) {
        // Sets the support action bar's title when there is one, otherwise the window title.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
        } else if (activity != null) {
            activity.setTitle(title);
        }
    }

    public static void announceAccessibility(final Context context, final String text) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // sendAccessibilityEvent throws when accessibility is off, hence the check.
        if (manager != null && manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(text);
            manager.sendAccessibilityEvent(event);
        }
    }

    /**
     * Shows a dialog that the screen is busy
     */
    public static Dialog showLoadingDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        sProgressDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.system_loading)
                .setCancelable(false)
                .show();
        return sProgressDialog;
    }

    public static void showProgressDialog(final Activity activity) {
        // Hides the tracked dialog first so that at most one loading dialog is open.
        hideProgressDialog(activity);
        showLoadingDialog(activity);
    }

    public static void hideProgressDialog(final Activity activity) {
        // The activity is not read. Whatever dialog is tracked is closed, even one shown by
        // another screen.
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
        }
        sProgressDialog = null;
    }

    public static void showErrorMessage(final Context context, final String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static AlertDialog createWarningDialog(final Activity activity, final String title, final String message,
                                                  final String positiveText, final String negativeText,
                                                  final DialogInterface.OnClickListener positiveListener,
                                                  final DialogInterface.OnClickListener negativeListener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        return builder.show();
    }

    /**
     * Asks whether to leave without saving; leaving runs the listener
     */
    public static void showConfirmCancelDialog(final Context context, final View.OnClickListener onConfirm) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.discard_your_changes)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The button is set after create so the handler can reach the dialog's own button and pass
        // it on as the clicked view. The dialog closes after the click.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (dialogInterface, which) -> onConfirm.onClick(dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        dialog.show();
    }

    /**
     * Shows the outcome of a finished step: a title, a message, an optional image, and one or two buttons
     */
    public static Dialog showConfirmationDialog(final Context context, final SpannableString title, final String message,
                                                final Drawable image, final boolean cancelable,
                                                final String secondaryText, final View.OnClickListener secondaryListener,
                                                final String primaryText, final View.OnClickListener primaryListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(image)
                .setCancelable(cancelable)
                .create();
        // The primary button is always added, and the secondary one only when its text is given. A
        // null listener leaves its button just closing the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, primaryText, (dialogInterface, which) -> {
            if (primaryListener != null) {
                primaryListener.onClick(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        if (secondaryText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, secondaryText, (dialogInterface, which) -> {
                if (secondaryListener != null) {
                    secondaryListener.onClick(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
                }
            });
        }
        dialog.show();
        return dialog;
    }

    /**
     * A dialog saying that the server's certificate could not be trusted, offering to try again
     */
    public static AlertDialog getInvalidCertificateAlertDialog(final Activity activity, final Runnable retry) {
        // The dialog is only built, and the caller shows it. A retry must be given, since it runs
        // unchecked.
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.system_invalid_certificate)
                .setPositiveButton(R.string.retry, (dialog, which) -> retry.run())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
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

    // region payments

    /**
     * A step of the one-time payment (PaymentMakeOneTimeActivity), told how the activity's web calls ended
     */
    public interface PaymentActivityListener {
        void OnErrorMessage(String message);

        void OnGetPaymentAccountComplete(boolean success);

        void OnPaymentDetailUpdate();

        void OnGetPaymentFeeComplete(boolean success);

        void OnPaymentComplete(boolean success);

        void OnCancelWebservice();

        void OnGetAccountBalanceComplete(boolean success);

        void OnPaymentConfigComplete(boolean success);
    }

    /**
     * Told which payment account the resident chose in the list of payment accounts
     */
    public interface PaymentAccountSelectionCallback {
        void didSelectBankAccount(BankAccount account);

        void didSelectCreditCardAccount(CreditCardAccount account);

        void didSelectDebitCardAccount(CreditCardAccount account);

        void didSelectThirdPartyAccount(ThirdPartyPaymentAccount account);
    }

    /**
     * Tints one layer (found by its id) of a layered background with a colour resource or a colour; a background that
     * is not layered is tinted whole
     */
    public static void setDrawableBackgroundColor(final Context context, final Drawable background, final int layerId,
                                                  final int colorResourceOrColor) {
        if (background == null) {
            return;
        }
        // mutate comes first so the tint stays on this background. An id that no layer has tints
        // nothing.
        Drawable layer = background instanceof LayerDrawable
                ? ((LayerDrawable) background.mutate()).findDrawableByLayerId(layerId) : background.mutate();
        if (layer == null) {
            return;
        }
        int color = colorResourceOrColor;
        try {
            if ("color".equals(context.getResources().getResourceTypeName(colorResourceOrColor))) {
                color = ColorManager.getInstance().getColor(context, colorResourceOrColor);
            }
        } catch (Resources.NotFoundException e) {
            // a colour, not a resource
        }
        // The drawable is tinted in place; no view is given it again.
        DrawableCompat.setTint(layer, color);
    }

    /**
     * Asks to confirm a step with a title and a message; confirming runs onConfirm, cancelling runs onCancel (when
     * given)
     */
    public static void showConfirmCancelDialog(final Context context, final String title, final String message,
                                               final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        if (message != null && message.length() > 0) {
            builder.setMessage(message);
        }
        AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialogInterface, which) -> {
            if (onConfirm != null) {
                onConfirm.onClick(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialogInterface, which) -> {
            if (onCancel != null) {
                onCancel.onClick(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
            }
        });
        dialog.show();
    }

    // endregion

    // region smarthome

    /**
     * The smart-home screen that shows a lock: told to read the lock again, to show its drawer again, and that it changed
     */
    public interface SmartHomeLockCallback {
        void updateSmartLock(SmartHomeLock smartLock);

        void showSmartLockDrawerView(SmartHomeLock smartLock);

        void onSmartLockUpdated(SmartHomeLock smartLock);
    }

    /**
     * The smart-home screen that shows a thermostat: told to read it again, to show its drawer again, that the display
     * unit changed, and when to pause and resume its background refresh around a change
     */
    public interface SmartHomeThermostatCallback {
        void updateThermostat(SmartHomeThermostat thermostat);

        void showThermostatDrawerView(SmartHomeThermostat thermostat);

        void onUnitUpdated();

        void activateBackgroundRefresh();

        void deactivateBackgroundRefresh();
    }

    /**
     * The smart-home screen that shows a switch, dimmer or sensor: told to read it again, to show its drawer again, to
     * show its new state in the grid, and when to pause and resume its background refresh around a change
     */
    public interface SmartHomeDeviceCallback {
        void refreshDevice(SmartHomeDevice device);

        void showDeviceDrawerView(SmartHomeDevice device);

        void updateGridView(SmartHomeDevice device);

        void activateBackgroundRefresh();

        void deactivateBackgroundRefresh();
    }

    /**
     * The lock settings screen: holds the lock's logs that its log screens read and update
     */
    public interface SmartHomeLockSettingsCallback {
        ArrayList<SmartHomeLockGuest> getActiveAccessLog();

        ArrayList<SmartHomeLockGuest> getInactiveAccessLog();

        ArrayList<SmartHomeLockActivity> getActivityLog();

        void refreshAccessLog();

        void onActiveAccessLogUpdated(ArrayList<SmartHomeLockGuest> activeAccessLog);

        void onInactiveAccessLogUpdated(ArrayList<SmartHomeLockGuest> inactiveAccessLog);

        void onActivityLogUpdated(ArrayList<SmartHomeLockActivity> activityLog);

        void onNotificationLogUpdated(ArrayList<SmartHomeLockNotification> notificationLog);

        void onSmartLockUpdated(SmartHomeLock lock);
    }

    /**
     * The screen a lock guest was opened from: told when the guest was created, updated or had access revoked
     */
    public interface SmartHomeLockGuestCallback {
        void onGuestCreated();

        void onGuestUpdated();

        void onGuestRevoked();
    }

    /**
     * The thermostat schedule screen: given the schedules, grouped by day, with a set point edited
     */
    public interface SmartHomeThermostatScheduleCallback {
        void onScheduleUpdated(ArrayList<ArrayList<SmartHomeThermostatSchedule>> schedules);
    }

    // endregion

    // region profile

    /**
     * Shows the outcome of a finished step as the overload with a Drawable does, for callers that give the image as
     * text ("" for none): an image that is not a Drawable shows none
     */
    public static Dialog showConfirmationDialog(final Context context, final SpannableString title, final String message,
                                                final Object image, final boolean cancelable,
                                                final String secondaryText, final View.OnClickListener secondaryListener,
                                                final String primaryText, final View.OnClickListener primaryListener) {
        // Only a Drawable is shown. Any other value, such as "", shows no image.
        return showConfirmationDialog(context, title, message, image instanceof Drawable ? (Drawable) image : null,
                cancelable, secondaryText, secondaryListener, primaryText, primaryListener);
    }

    // endregion

    // region home

    /**
     * A screen that goes back with the device's back button
     */
    public interface BackButtonListener {
        void onBackPressed();
    }

    /**
     * The screen a work order's signature was asked from: told once the signature is saved
     */
    public interface WorkOrderSignatureCallback {
        void onSignatureSubmitted();
    }

    /**
     * Whether the app shows its dark theme now: the one chosen in the app, else the device's
     */
    public static boolean isNightMode(final Activity activity) {
        int mode = AppCompatDelegate.getDefaultNightMode();
        // When the mode is set to dark or light in the app, or there is no activity to ask, the
        // mode decides. Otherwise the current configuration's night bits decide.
        if (mode == AppCompatDelegate.MODE_NIGHT_YES || mode == AppCompatDelegate.MODE_NIGHT_NO || activity == null) {
            return mode == AppCompatDelegate.MODE_NIGHT_YES;
        }
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Switches the app between its dark and light theme; the screens show it once recreated
     */
    public static void toggleDayNightMode(final Activity activity) {
        // Always sets an explicit mode, so after a toggle the app no longer follows the device's
        // setting.
        AppCompatDelegate.setDefaultNightMode(isNightMode(activity) ? AppCompatDelegate.MODE_NIGHT_NO
                : AppCompatDelegate.MODE_NIGHT_YES);
    }

    /**
     * A turn about the view's centre from one angle to another, repeated for as long as it is shown (a loading icon)
     */
    public static Animation createRotationAnimation(final int fromDegrees, final int toDegrees, final long durationMillis) {
        // A pivot at half the width and height turns the view about its centre. The linear rate
        // keeps the speed even across repeats.
        RotateAnimation rotation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(durationMillis);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        return rotation;
    }

    /**
     * An image file shrunk toward the size and drawn as a circle; null when the file holds no image
     */
    public static RoundedBitmapDrawable decodeRoundedBitmap(final Activity activity, final Resources resources,
                                                            final String filePath, final int width, final int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // As in decodeBitmap, a 0 for either size skips the shrinking.
        options.inSampleSize = width > 0 && height > 0 ? calculateInSampleSize(options, width, height) : 1;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    /**
     * Whether the app may place phone calls
     */
    public static boolean hasCallPhonePermission(final Activity activity) {
        return activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the keyboard for the field that has the focus
     */
    public static void showSoftKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        if (keyboard != null && focused != null) {
            keyboard.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Keeps an image's Base64 text in a file of the app's cache (a screen's saved state can't hold it); returns the
     * file's path, or "" when it could not be written
     */
    public static String saveEncodedBitmapToTempFile(final Activity activity, final String encodedImage, final String name) {
        if (activity == null || encodedImage == null) {
            return "";
        }
        // The name picks the file, so saving again under the same name overwrites it. The system
        // may clear the cache, and readEncodedBitmapFromTempFile then returns "".
        File file = new File(activity.getCacheDir(), "encoded_image_" + name + ".txt");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(encodedImage);
            return file.getAbsolutePath();
        } catch (IOException e) {
            logException(e);
            return "";
        }
    }

    /**
     * The image's Base64 text kept by saveEncodedBitmapToTempFile, or "" when the file is gone
     */
    public static String readEncodedBitmapFromTempFile(final Activity activity, final String filePath) {
        if (filePath == null || filePath.length() == 0 || !new File(filePath).isFile()) {
            return "";
        }
        try {
            // Read as UTF-8 to match how saveEncodedBitmapToTempFile wrote it.
            return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logException(e);
            return "";
        }
    }

    /**
     * Gives a view's background a border of the width (dp) and colour; a width of 0 leaves the border out
     */
    public static void updateDrawableBorderColor(final View view, final int widthDp, final int color) {
        if (view == null) {
            return;
        }
        // Converts dp to pixels: 2 dp at density 3 is 6 px, and 1 dp at density 1.5 rounds to 2.
        int width = Math.round(widthDp * view.getResources().getDisplayMetrics().density);
        Drawable background = view.getBackground();
        GradientDrawable border;
        if (background instanceof GradientDrawable) {
            // mutate keeps the new stroke on this view's background only.
            border = (GradientDrawable) background.mutate();
        } else {
            border = new GradientDrawable();
            // A background that is not a gradient is replaced. A plain colour is kept as the fill,
            // but an image or other drawable is lost and the fill becomes transparent.
            border.setColor(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT);
            view.setBackground(border);
        }
        // A stroke width of 0 draws no border.
        border.setStroke(width, color);
    }

    // endregion

    // region reservations

    /**
     * The screen that opened a reservation's payment: told when its charges are paid
     */
    public interface ConciergeReservationPayCallback {
        void onReservationPaid();
    }

    // endregion

    // region autopay

    /**
     * The PWIO payment being edited: told when its monthly charges screen closes the edit, or when it was deleted
     */
    public interface PaymentAutoPayNewStylePwioEditCallback {
        void onPwioPaymentDeleteCompleted();

        void onPwioPaymentEditCancelled();
    }

    /**
     * Told when a fixed autopay payment was deleted
     */
    public interface PaymentAutoPayNewStyleFixedEditCallback {
        void onFixedPaymentDeleteCompleted();
    }

    /**
     * Told when a variable charge's autopay payment was deleted
     */
    public interface PaymentAutoPayNewStyleVariableEditDialogCallback {
        void onVariablePaymentDeleteCompleted();
    }

    /**
     * Told the roommates' shares of a PWIO payment once they are edited
     */
    public interface PaymentAutoPayNewStylePwioRoommateEditCallback {
        void onPwioRoommateEditCompleted(AutoPayPwio pwio);
    }

    // endregion
}
