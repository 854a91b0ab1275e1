/*
 * Renders one smart-home device card, either a lock or a thermostat, inside a vertical
 * LinearLayout inflated from view_smart_home_device. The constructor inflates the layout and
 * caches its child views. Each setter stores its device and immediately calls updateView, which
 * repaints the name, battery bar, status text, status icon and spinner from the stored object. The
 * lock takes precedence: while mSmartLock is non-null the thermostat is ignored, so switching a
 * card from lock to thermostat needs setSmartLock(null) first. updateView is only reached through
 * the setters, so changes inside a device object appear only after its setter is called again.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.text.DecimalFormat;
import java.util.Locale;

public class SmartHomeDeviceView extends LinearLayout{

    private TextView mDeviceNameTextView;
    private TextView mDeviceStatusTextView;
    private TextView mBatteryStatusTextView;
    private ProgressBar mProgressBar;
    private ImageView mDeviceStatusImageView;
    /**
     * Five battery segments. Segment 0 is the first to light up, and segment 4 lights only at 80
     * percent or more.
     */
    private View mBatteryStatus0;
    private View mBatteryStatus1;
    private View mBatteryStatus2;
    private View mBatteryStatus3;
    private View mBatteryStatus4;
    /**
     * Made VISIBLE for locks and INVISIBLE for thermostats, so it keeps occupying its space on
     * thermostat cards.
     */
    private View mBatterySection;

    /**
     * Only one device is shown at a time and the lock is checked first, so a lock left set here
     * hides any thermostat set later.
     */
    private SmartHomeLock mSmartLock;
    /**
     * Passing null clears the lock so that updateView can fall through to the thermostat. When
     * both devices are null, updateView changes nothing and the card keeps its last content.
     */
    public void setSmartLock(final SmartHomeLock smartLock) { mSmartLock = smartLock; updateView(); }

    private SmartHomeThermostat mThermostat;
    public void setThermostat(final  SmartHomeThermostat thermostat) { mThermostat = thermostat;updateView(); }

    public SmartHomeDeviceView(Context context) {
        this(context, null);
    }

    public SmartHomeDeviceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here. The child lookups must come after inflate, because
     * findViewById searches the children that inflate has just attached to this view.
     */
    public SmartHomeDeviceView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        mInflater.inflate(R.layout.view_smart_home_device, this);
        mDeviceNameTextView = findViewById(R.id.lbl_smart_home_device_name);
        mDeviceStatusTextView = findViewById(R.id.lbl_smart_home_device_status);
        mBatteryStatusTextView = findViewById(R.id.lbl_smart_home_device_battery_status);
        mProgressBar = findViewById(R.id.progressbar_smart_home_device);
        mDeviceStatusImageView = findViewById(R.id.img_smart_home_device_status);
        mBatteryStatus0 = findViewById(R.id.img_smart_home_device_battery_0);
        mBatteryStatus1 = findViewById(R.id.img_smart_home_device_battery_1);
        mBatteryStatus2 = findViewById(R.id.img_smart_home_device_battery_2);
        mBatteryStatus3 = findViewById(R.id.img_smart_home_device_battery_3);
        mBatteryStatus4 = findViewById(R.id.img_smart_home_device_battery_4);
        mBatterySection = findViewById(R.id.section_smart_home_device_battery);
        this.getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView).recycle();
    }

    /**
     * Android calls this after the view has been inflated from XML, so the rounded background is
     * applied only to cards declared in a layout. Callers can change it afterwards through
     * setBackground.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.background_button_rounded_solid));
    }

    /**
     * Each branch first hides the spinner and shows it again only while the device reports
     * loading, so a finished load clears the spinner on the next refresh. In the loading state the
     * icon is cleared and the status line shows the loading text instead of the device state.
     */
    private void updateView(){
        if(mSmartLock != null){
            mDeviceNameTextView.setText(this.getContext().getString(R.string.iot_lock));
            mBatterySection.setVisibility(View.VISIBLE);
            // DecimalFormat("#") drops the fraction using half-even rounding, and %% appends a
            // literal percent sign. For example, 73.6 becomes "74%" and 44.5 becomes "44%".
            mBatteryStatusTextView.setText(String.format(Locale.US, "%s%%",new DecimalFormat("#").format(mSmartLock.getBatteryStatus())));

            // A reading of exactly 0 greys all five segments. Otherwise each band below 20, 40, 60
            // and 80 lights one more segment, with the colour moving from red to orange to yellow
            // to green, and 80 or more lights all five. For example, 45 falls in the below-60
            // band, so segments 0 to 2 turn yellow while 3 and 4 stay grey. A negative reading is
            // not 0.0, so it lands in the below-20 band.
            if(mSmartLock.getBatteryStatus() == 0.0){
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus0, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus1, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus2, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus3, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus4, R.color.gray_dark);
            }else if(mSmartLock.getBatteryStatus() < 20.0){
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus0, Common.getIntFromRGB(255,0,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus1, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus2, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus3, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus4, R.color.gray_dark);
            }else if(mSmartLock.getBatteryStatus() < 40.0){
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus0, Common.getIntFromRGB(255,140,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus1, Common.getIntFromRGB(255,140,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus2, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus3, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus4, R.color.gray_dark);
            }else if(mSmartLock.getBatteryStatus() < 60.0){
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus0, Common.getIntFromRGB(255,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus1, Common.getIntFromRGB(255,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus2, Common.getIntFromRGB(255,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus3, R.color.gray_dark);
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus4, R.color.gray_dark);
            }else if(mSmartLock.getBatteryStatus() < 80.0){
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus0, Common.getIntFromRGB(0,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus1, Common.getIntFromRGB(0,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus2, Common.getIntFromRGB(0,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus3, Common.getIntFromRGB(0,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus4, R.color.gray_dark);
            }else{
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus0, Common.getIntFromRGB(0,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus1, Common.getIntFromRGB(0,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus2, Common.getIntFromRGB(0,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus3, Common.getIntFromRGB(0,255,0));
                Common.setDrawableBackgroundColor(this.getContext(), mBatteryStatus4, Common.getIntFromRGB(0,255,0));
            }

            mProgressBar.setVisibility(View.GONE);
            if(mSmartLock.isLoading()){
                Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.green);
                mDeviceStatusImageView.setImageDrawable(null);
                mDeviceStatusTextView.setText(this.getContext().getString(R.string.loading_now));
                mProgressBar.setVisibility(View.VISIBLE);
            }
            else switch(mSmartLock.getLockStatus()){
                case Locked:
                    Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.green);
                    mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_lock_status_locked));
                    mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_lock_locked));
                    break;
                case Locking:
                    Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.green);
                    mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_lock_status_locking));
                    break;
                case Unlocked:
                    Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.red);
                    mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_lock_status_unlocked));
                    mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_lock_unlocked));
                    break;
                case Unknown:
                    Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.red);
                    mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_lock_status_unknown));
                    mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_unknown));
                    break;
            }

        }else if(mThermostat != null){
            mDeviceNameTextView.setText(this.getContext().getString(R.string.iot_thermostat));
            // INVISIBLE rather than GONE keeps the space the battery area occupies.
            mBatterySection.setVisibility(View.INVISIBLE);

            mProgressBar.setVisibility(View.GONE);
            if(mThermostat.isLoading()){
                Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.green);
                mDeviceStatusImageView.setImageDrawable(null);
                mDeviceStatusTextView.setText(this.getContext().getString(R.string.loading_now));
                mProgressBar.setVisibility(View.VISIBLE);
            }
            else switch(mThermostat.getHVACMode()){
                case Off:
                    Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.green);
                    if(mThermostat.getFanMode() == Common.SmartHomeThermostatFanStatus.On){
                        mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_thermostat_status_fan_on));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_power));
                    }else{
                        mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_thermostat_status_off));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_power));
                    }
                    break;
                case Heat:
                    Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.red);
                    mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_thermostat_status_heating));
                    mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_thermostat_heat));
                    break;
                case Cool:
                    Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.green);
                    mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_thermostat_status_cooling));
                    mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_thermostat_cool));
                    break;
                case Auto:
                    Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.green);
                    mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_thermostat_status_auto));
                    mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_power));
                    break;
                case Error:
                    Common.setDrawableBackgroundColor(this.getContext(), mDeviceStatusImageView, R.color.red);
                    mDeviceStatusTextView.setText(this.getContext().getString(R.string.iot_lock_status_unknown));
                    mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_unknown));
                    break;
            }

        }




    }

    /**
     * Overload that takes a drawable resource id. It resolves the drawable from this view's
     * context and passes it to the standard setBackground(Drawable).
     */
    public void setBackground(int drawableResId) {
        setBackground(ContextCompat.getDrawable(this.getContext(), drawableResId));
    }
}
