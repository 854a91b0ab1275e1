/*
 * Runs three Robolectric tests of the app's custom controls inside a plain activity. They cover a
 * FormEditText's validation state, ScrollingDateView's day positions and event lookup, and whether
 * a SignatureView holds a drawing after a touch stroke and after clear.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aFormEditTextValidatesWhileTypingWhenAskedTo() {
        FormEditText field = new FormEditText(mActivity);
        // The rule passes only for three or more characters, so the empty field fails it.
        field.addValidationRule(sender -> ((FormEditText) sender).getEditText().getText().length() >= 3);

        // validate on the empty field returns false yet still marks the field as validated.
        assertFalse(field.validate());
        assertTrue(field.hasValidated());

        // In this mode each text change re-runs the rule: three characters pass and two fail.
        field.setValidationMode(FormControl.VALIDATE_DURING_INPUT);
        field.getEditText().setText("abc");
        assertTrue(field.isValid());
        field.getEditText().setText("ab");
        assertFalse(field.isValid());

        // Clearing the control also clears the validated state.
        field.clearControl();
        assertFalse(field.hasValidated());
    }

    @Test
    public void theScrollingDateViewCountsDaysFromTodayAndFindsEvents() {
        ScrollingDateView view = new ScrollingDateView(mActivity);
        view.generateDays(new ArrayList<>());

        Calendar inThirtyDays = Calendar.getInstance();
        inThirtyDays.add(Calendar.DAY_OF_MONTH, 30);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Positions count days from today, so thirty days ahead is position 30, and yesterday,
        // before the first day, gives -1.
        assertEquals(30, view.getPositionForDate(inThirtyDays));
        assertEquals(-1, view.getPositionForDate(yesterday));

        Calendar event = Calendar.getInstance();
        event.add(Calendar.DAY_OF_MONTH, 3);
        view.setEventDates(new ArrayList<>(Collections.singletonList(event)));
        // The event is cloned before shifting, since Calendar.add changes the instance it is
        // called on.
        Calendar dayAfter = (Calendar) event.clone();
        dayAfter.add(Calendar.DAY_OF_MONTH, 1);
        // A clone is passed, so the lookup must match by date and not by the same object; the next
        // day has no event.
        assertTrue(view.checkForEvent((Calendar) event.clone()));
        assertFalse(view.checkForEvent(dayAfter));
    }

    @Test
    public void aSignatureViewKnowsWhetherItHoldsASignature() {
        SignatureView signature = new SignatureView(mActivity);
        // Measured and laid out at 300 by 100 so the strokes below fall inside the view.
        signature.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        signature.layout(0, 0, 300, 100);
        assertFalse(signature.hasDrawing());

        long now = SystemClock.uptimeMillis();
        // A down, move and up sequence inside the bounds draws one stroke.
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 80, 0));
        assertTrue(signature.hasDrawing());
        assertNotNull(signature.capture());

        signature.clear();
        assertFalse(signature.hasDrawing());
    }
}
