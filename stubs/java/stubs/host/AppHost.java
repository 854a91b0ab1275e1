package stubs.host;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.adcp.controls.RadioBalanceView;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.PaymentMakeOneTimeStepOneFrag;
import com.evremex.systems.rentcafe.resident.adcp.views.SplashActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.webservice.ResidentWebService;

/**
 * STAND-IN for the Android host, on Robolectric: starts the stand-in web service and points the app's setting at it,
 * starts the activities that the app itself asks for, lets the main thread run while the app's web calls finish, and
 * reads what a screen shows.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the stand-in web service and points the app at it */
    public static ResidentWebService startWebService() throws Exception {
        ResidentWebService service = ResidentWebService.start();
        // a new app process: no access token of an earlier sign-in, none renewed yet
        Common.ACCESS_TOKEN = "";
        Common.ACCESS_TOKEN_RETRY_COUNT = 0;
        // and no snackbar of an earlier test's screens still queued before the next one (the material library's
        // SnackbarManager is one static instance)
        java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pref_key_web_service_server_url), service.url())
                .commit();
        return service;
    }

    /** Signs in from the launcher as the app does (splash, sign-in screen, the password) and returns the screen it
     *  opens, the home screen once it has loaded */
    public static Activity signIn(final String username, final String password) {
        Activity login = follow(start(SplashActivity.class, null));
        ((EditText) login.findViewById(R.id.txt_activity_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_activity_login_password)).setText(password);
        login.findViewById(R.id.btn_activity_login_sign_in).performClick();
        Activity next = follow(login);
        if (next instanceof HomeActivity) {
            // the home screen loads its menu, contacts, balance and pop-ups as it opens: those calls finish first
            runUntilCallsDone();
        }
        return next;
    }

    /** Opens a screen of the app the way its navigation menu does: BlankActivity with the fragment's name, its
     *  arguments and the signed-in profile of the screen it is opened from */
    public static BlankActivity openScreen(final Activity from, final Class<? extends Fragment> fragment, final Bundle args) {
        Intent intent = new Intent(from, BlankActivity.class)
                .putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, fragment.getCanonicalName())
                .putExtra(BlankActivity.BUNDLE_KEY_START_FRAGMENT_WITH_ARGS, args == null ? new Bundle() : args)
                .putExtra("bundle_key_selected_profile", Common.getResidentProfile(from));
        return start(BlankActivity.class, intent);
    }

    /** The fragment a BlankActivity shows */
    public static Fragment shownFragment(final BlankActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
    }

    /** Gives the device its Android keystore (see AndroidKeyStoreStandIn); calling it again changes nothing */
    public static void installAndroidKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    /**
     * Gives the device a fingerprint sensor with one enrolled finger and a secure lock screen, and grants the app its
     * fingerprint permissions. Its BiometricManager offers no biometric prompt, so the app asks for the finger with
     * its own dialog over FingerprintManager (as on Android 6 to 9).
     */
    public static void enrollFingerprint() {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.USE_FINGERPRINT, Manifest.permission.USE_BIOMETRIC);
        fingerprintSensor().setIsHardwareDetected(true);
        fingerprintSensor().setDefaultFingerprints(1);
        Shadows.shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    }

    /** The enrolled finger touches the sensor while the app listens; the main thread then runs 2 s of device time */
    public static void touchFingerprint() {
        fingerprintSensor().authenticationSucceeds();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static ShadowFingerprintManager fingerprintSensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /** Runs the main thread until no web call of the app (an AsyncTask) is running and their results are shown */
    public static boolean runUntilCallsDone() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean done = runUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /** Runs the main thread until the condition holds, for at most 20 seconds */
    public static boolean runUntil(final BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Draws the activity's frames as the device's screen does while an animation runs (Robolectric draws none), 16 ms
     *  of device time apart, until the condition holds, for at most 10 seconds of device time */
    public static boolean drawUntil(final Activity activity, final BooleanSupplier condition) {
        View decor = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 600 && !condition.getAsBoolean(); frame++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(screen);
        }
        return condition.getAsBoolean();
    }

    /** Starts an activity with the intent, as Android would (its own copy, through a Parcel), up to resumed */
    public static <T extends Activity> T start(final Class<T> activityClass, final Intent intent) {
        return Robolectric.buildActivity(activityClass, intent == null ? null : parcelled(intent)).setup().get();
    }

    /** A fresh copy of the intent read back from a Parcel, its extras read with the app's class loader */
    public static Intent parcelled(final Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(RuntimeEnvironment.getApplication().getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Waits for the activity to start another one and starts it; null when it does not */
    public static Activity follow(final Activity from) {
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        if (next[0] == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            // The activity it starts from stays resumed here, while Android pauses the one
            // underneath when another starts in front of it.
            return start(target, next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog shown last, if it is still showing */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts a screen shows: its window's labels, fields (or their hints) and the title */
    public static List<String> texts(final View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static List<String> texts(final Activity activity) {
        List<String> texts = new ArrayList<>();
        if (activity.getTitle() != null && activity.getTitle().length() > 0) {
            texts.add(activity.getTitle().toString());
        }
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** A shown dialog that has the text (its message, title or any label) */
    public static Dialog dialogWith(final String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** Runs the main thread until the screen shows the text; fails when it does not */
    public static void waitFor(final Activity screen, final String text) {
        Assert.assertTrue(text + " not in " + texts(screen), runUntil(() -> texts(screen).contains(text)));
    }

    /** Runs the main thread until the view shows the text; fails when it does not */
    public static void waitFor(final View view, final String text) {
        Assert.assertTrue(text + " not in " + texts(view), runUntil(() -> texts(view).contains(text)));
    }

    /** The visible label under the root that shows exactly the text; null when there is none */
    public static TextView textView(final View root, final String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of each row of the list, all of its adapter's rows */
    public static List<List<String>> rows(final RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            rows.add(texts(row(list, position)));
        }
        return rows;
    }

    /** The row of the list at the position, scrolled to */
    public static View row(final RecyclerView list, final int position) {
        list.scrollToPosition(position);
        runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        Assert.assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The texts of the payment account tiles shown */
    public static List<String> tiles(final Activity activity) {
        ViewGroup grid = activity.findViewById(R.id.grid_fragment_payment_accounts);
        return grid == null ? List.of() : texts(grid);
    }

    /** The payment account tile that shows the text; fails when there is none */
    public static View tile(final Activity activity, final String text) {
        ViewGroup grid = activity.findViewById(R.id.grid_fragment_payment_accounts);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(text)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + text + " in " + texts(grid));
    }

    /** Types the text into the field under the root, a form field's own edit text when it is one */
    public static void type(final View root, final int id, final String text) {
        View field = root.findViewById(id);
        if (field instanceof FormEditText) {
            ((FormEditText) field).getEditText().setText(text);
        } else {
            ((TextView) field).setText(text);
        }
    }

    /** Clicks the row of the list that shows the text, as a resident taps it; fails when no row shows it */
    public static void clickRow(final Activity activity, final int listId, final String text) {
        RecyclerView list = activity.findViewById(listId);
        final View[] row = new View[1];
        Assert.assertTrue("no row " + text, runUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }));
        row[0].performClick();
    }

    /** Measures and lays out the view at the size, as a screen of that size would */
    public static void layOut(final View view, final int width, final int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The first view under the root (the root too) of the type; null when there is none */
    public static <T extends View> T find(final View root, final Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the one-time payment as the home screen's Pay button does, and waits for its first step */
    public static PaymentMakeOneTimeActivity startPayment(final Activity home) {
        Intent intent = new Intent(home, PaymentMakeOneTimeActivity.class)
                .putExtra("bundle_key_selected_profile", Common.getResidentProfile(home))
                .putExtra("bundle_key_selected_resident", Common.getGuarantorResident(home));
        PaymentMakeOneTimeActivity payment = start(PaymentMakeOneTimeActivity.class, intent);
        Assert.assertTrue(runUntil(() -> paymentStep(payment) instanceof PaymentMakeOneTimeStepOneFrag
                && paymentStep(payment).getView() != null));
        return payment;
    }

    /** Taps the home screen's menu entry with the title (a group's item, or a group that is a link itself) and returns
     *  the intent it started for a result */
    public static Intent clickMenuEntry(final HomeActivity home, final String title) {
        ExpandableListView menu = menu(home);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        int flat = -1;
        for (int group = 0; group < adapter.getGroupCount() && flat < 0; group++) {
            IconTextView header = (IconTextView) adapter.getGroupView(group, false, null, menu);
            if (adapter.getChildrenCount(group) == 0 && title.equals(header.getHeader().getText().toString())) {
                flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
            }
            for (int child = 0; child < adapter.getChildrenCount(group) && flat < 0; child++) {
                if (title.equals(((CustomNavigationView.GridLink) adapter.getChild(group, child)).getTitle())) {
                    menu.expandGroup(group);
                    flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                }
            }
        }
        Assert.assertTrue("the menu has " + title, flat >= 0);
        menu.performItemClick(menu, flat, flat);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(home).getNextStartedActivityForResult();
        Assert.assertNotNull(title + " opens a screen", started);
        return started.intent;
    }

    /** The home screen's navigation menu's list */
    public static ExpandableListView menu(final HomeActivity home) {
        ViewGroup list = home.findViewById(R.id.nav_activity_home).findViewById(R.id.container_drawer_nav_header_list);
        return (ExpandableListView) list.getChildAt(0);
    }

    /** The step the one-time payment shows */
    public static Fragment paymentStep(final PaymentMakeOneTimeActivity payment) {
        return payment.getSupportFragmentManager().findFragmentById(R.id.activity_payment_make_one_time_container);
    }

    /** Types an amount (digits, the last two the cents) as the payment's custom amount */
    public static void enterAmount(final PaymentMakeOneTimeActivity payment, final String digits) {
        RadioBalanceView custom = payment.findViewById(R.id.rbv_CustomBalance);
        if (!custom.getButtonChecked()) {
            custom.getRadioButton().performClick();
        }
        custom.getEditText().setText(digits);
    }

    private static void collect(final View view, final List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if ((text == null || text.length() == 0) && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0 && !texts.contains(text.toString())) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
