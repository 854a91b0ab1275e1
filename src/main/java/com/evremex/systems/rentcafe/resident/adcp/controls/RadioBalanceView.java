package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Custom control that adds event listeners to the EditText and radio button.
 * - User clicking inside EditText auto selects radio button.
 * - User selecting radio button auto focuses EditText.
 *
 * Allows linking of multiple RadioBalanceView's for mutually exclusive conditions.
 *  In other words, only server one RadioBalanceView at a time.
 *  e.g. User can either pay full balance, or specify their own amount.
 *
 *  @see RadioBalanceView.InterfaceCommand
 */
public class RadioBalanceView extends LinearLayout {
	/**
	 * List of command interfaces that execute based on events triggered from this view.
	 *  Key: Event Name
	 *  	onBalanceSet: Assigned from addOnBalanceSetEvent.
	 *  Value: List of commands in order of registration.
	 */
	protected HashMap<String, ArrayList<InterfaceCommand>> mEventMap;

	/** List of currently linked RadioBalanceView's to this one.
	 *   When this RadioBalanceView's radio button is clicked, it toggles the linked views.
	 */
	protected ArrayList<RadioBalanceView> mLinkedViews;

	/**
	 * Stays null until setCurrencyCode or setInputMode is called. setBalance switches on it, and a
	 * switch on a null enum throws NullPointerException.
	 */
	protected InputMode mInputMode;

	/** EditText is linked to radio button. Setting an amount for EditText should auto check
	 *  radio button.
	 */
	protected EditText mBalanceLabel;

	/** TextView that displays the amount type. e.g. Make Full Payment, Make Payment */
	protected TextView mRadioLabel;

	/** TextView that displays amount details. */
	protected TextView mBalanceDetailLabel;

	protected RadioButton mRadioButton;

	/** Validator for the entered amount. */
	protected RadioBalanceValidator mValidator;

	/**
	 * Currency format for balance EditText.
	 */
	protected NumberFormat mCurrencyFormatter;

	/**
	 * Currency code used for the balance format.
	 * 	Example: USD, EUR
	 */
	protected String mCurrencyCode;

	public RadioBalanceView(Context context) {
		this(context, null);
	}

	public RadioBalanceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor for dynamically creating the view.
	 *
	 * @param context Any object that extends Context.
	 * @param attrs Any attributes passed through from the parent.
	 * @param defaultStyle Any default styling to pass.
	 */
	public RadioBalanceView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

		mEventMap = new HashMap<>();

		this.setOrientation(HORIZONTAL);

		initializeViews(context);

		// This view saves the radio state, label and balance itself. The children opt out at the
		// end of onFinishInflate, because several instances of this layout share child ids, and
		// id-based child state would be restored into the wrong instance.
		this.setSaveEnabled(true);
	}

	protected void initializeViews(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.view_payment_make_one_time_step_one_balance, this);

		mBalanceLabel = findViewById(R.id.label_one_time_balance);
		mBalanceDetailLabel = findViewById(R.id.label_radio_balance_detail);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_button_rounded_solid));

		mBalanceLabel = findViewById(R.id.label_one_time_balance);
		mBalanceLabel.setOnClickListener(getRadioClickListener());
		mBalanceLabel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Close keyboard when user clicks Done key.
					InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is toggled, not hidden explicitly. Focus then moves to this
					// view (focusable in touch mode) so the EditText loses focus.
					manager.toggleSoftInput(0, 0);
					requestFocus();

					String balanceStr = v.getText().toString();

					// Extract purge all symbols, leaving only #'s and a decimal.
					balanceStr = balanceStr.replaceAll("[^0-9\\.]","");

					// Ensure it's a valid decimal string.
					try {
						if (balanceStr.length() > 0) {
							Double.parseDouble(balanceStr);
						}
					} catch (Exception ex) {
						balanceStr = "";
					}

					// Update the text in the component so that it maintains proper currency format.
					if (balanceStr != null && balanceStr.length() > 0) {
						setBalance(Double.parseDouble(balanceStr));
						executeCommandForEvent("onBalanceSet");
					} else {
						mBalanceLabel.setText(balanceStr);
					}
				}
				// Returning false lets the default Done handling run after this code.
				return false;
			}
		});
		mRadioButton = findViewById(R.id.radio_balance_type);

		mRadioLabel = findViewById(R.id.label_radio_balance);
		mRadioLabel.setOnClickListener(getRadioClickListener());

		mBalanceLabel.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View fromView, boolean hasFocus) {
				if (hasFocus && isEnabled()) {
					// Focusing the amount field behaves like tapping the label: the radio is
					// checked and click commands fire.
					getRadioClickListener().onClick(fromView);

					InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mBalanceLabel.isEnabled() && mBalanceLabel.isFocusable()) {
						manager.showSoftInput(mBalanceLabel, 0);
					}
				}
			}
		});

		mRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnabled()) {
					// isChecked is read after the button has handled the click. A checked button
					// therefore unchecks every enabled linked view.
					toggleLinkedViews(!((RadioButton) v).isChecked());
					mBalanceLabel.requestFocus();
				}

				// The onClick commands run even when this view is disabled.
				executeCommandForEvent("onClick");
			}
		});

		this.setFocusableInTouchMode(true);

		mRadioLabel.setSaveFromParentEnabled(false);
		mRadioButton.setSaveFromParentEnabled(false);
		mBalanceLabel.setSaveFromParentEnabled(false);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// The checked state is stored as 1/0 because SavedState writes it with writeInt.
		ss.checked = mRadioButton.isChecked() ? 1 : 0;
		ss.label = mRadioLabel.getText().toString();
		ss.balance = mBalanceLabel.getText().toString();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState above.
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		mRadioButton.setChecked(ss.checked == 1);
		mRadioLabel.setText(ss.label);
		mBalanceLabel.setText(ss.balance);
	}

	/**
	 * Sets the balance edittext to be editable.
	 * 	User should be allowed to specify their own amount by default.
	 *
	 * 	@param isEnabled Determines if field should be editable or not.
	 */
	public void setBalanceEditable(boolean isEnabled) {
		if (mBalanceLabel != null) {
			mBalanceLabel.setFocusable(isEnabled);
			mBalanceLabel.setEnabled(isEnabled);
		}
	}

	public void setCurrencyCode(String currencyCode) {
		// This resets the mode to Currency. A later setInputMode(Percentage) is needed to override
		// it, which is why that setter must follow this one.
		mInputMode = InputMode.Currency;
		mCurrencyCode = currencyCode;
		mCurrencyFormatter = Formatter.getCurrencyFormatter(mCurrencyCode);
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	/**
	 * Sets setting override to specify how input field should behave.
	 * Must be set after call to <code>setCurrencyCode</code>.
	 *
	 * @param inputMode Default input behavior.
	 * @see InputMode
	 */
	public void setInputMode(final InputMode inputMode) {
		mInputMode = inputMode;
	}

	public void setText(String text) {
		if (mRadioLabel != null) {
			mRadioLabel.setText(text);
		}
	}

	public String getText() {
		return mRadioLabel != null ? mRadioLabel.getText().toString() : null;
	}

	public TextView getRadioLabel() {
		return mRadioLabel;
	}

	/**
	 * Does nothing while the EditText is missing. mInputMode must be set, and Currency mode needs
	 * mCurrencyFormatter from setCurrencyCode.
	 */
	public void setBalance(double balance) {
		if (mBalanceLabel != null) {
			switch (mInputMode) {
				case Currency:
					mBalanceLabel.setText(mCurrencyFormatter.format(balance));
					break;

				case Percentage:
					// Always two decimals, with default-locale grouping: in a US locale 12.5 shows
					// "12.50" and 1234.5 shows "1,234.50".
					DecimalFormat percentFormatter = new DecimalFormat();
					percentFormatter.setMinimumFractionDigits(2);
					percentFormatter.setMaximumFractionDigits(2);
					mBalanceLabel.setText(percentFormatter.format(balance));
					break;
			}
		}
	}

	public void setPlaceholder(final String text) {
		if (mBalanceLabel != null) {
			mBalanceLabel.setHint(text);
		}
	}

	/**
	 * Returns 0 when the text is empty or does not match the currency formatter's pattern. It also
	 * needs mCurrencyFormatter set, otherwise the exception is caught and 0 is returned.
	 */
	public double getBalance() {
		double balance = 0;

		if (mBalanceLabel != null) {
			String formattedBalance = mBalanceLabel.getText().toString();

			try {
				balance = mCurrencyFormatter.parse(formattedBalance).doubleValue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return balance;
	}

	public double getPercentage() {
		double percentage = 0;

		if (mBalanceLabel != null) {
			String formattedPercent = mBalanceLabel.getText().toString();
			// Keeps only digits and dots, so "12.50%" gives 12.5. Unparseable or empty text gives
			// 0.
			formattedPercent = formattedPercent.replaceAll("[^\\d.]", "");

			try {
				percentage = Double.parseDouble(formattedPercent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return percentage;
	}

	public TextView getBalanceDetailLabel() {
		return mBalanceDetailLabel;
	}

	public void setButtonChecked(boolean isPressed) {
		if (mRadioButton != null) {
			mRadioButton.setChecked(isPressed);
		}
	}

	/**
	 * The Boolean is boxed so that null can mean the radio button has not been found yet.
	 */
	public Boolean getButtonChecked() {
		return mRadioButton != null ? mRadioButton.isChecked() : null;
	}

	public RadioButton getRadioButton() {
		return mRadioButton;
	}

	public EditText getEditText() {
		return mBalanceLabel;
	}

	public void linkView(RadioBalanceView linkedView) {
		linkView(linkedView, true);
	}

	/**
	 * The reverse call passes false so linking stops after one hop instead of recursing. The
	 * contains check keeps each view in the list at most once.
	 */
	public void linkView(RadioBalanceView linkedView, boolean bidirectional) {
		if (mLinkedViews == null) {
			mLinkedViews = new ArrayList<>();
		}

		if (!mLinkedViews.contains(linkedView)) {
			mLinkedViews.add(linkedView);
		}

		if (bidirectional) {
			linkedView.linkView(this, false);
		}
	}

	public void unlinkView(RadioBalanceView linkedView) {
		unlinkView(linkedView, true);
	}

	/**
	 * Removing a view that is not linked is a no-op. The reverse call passes false to avoid
	 * recursion.
	 */
	public void unlinkView(RadioBalanceView linkedView, boolean bidirectional) {
		if (mLinkedViews == null) return;

		mLinkedViews.remove(linkedView);

		if (bidirectional) {
			linkedView.unlinkView(this, false);
		}
	}

	protected void toggleLinkedViews(boolean isPressed) {
		if (mLinkedViews == null) return;

		for (int i = 0; i < mLinkedViews.size(); i++) {
			RadioBalanceView linkedView = mLinkedViews.get(i);

			// Disabled linked views keep their current checked state.
			if (linkedView.isEnabled()) {
				linkedView.setButtonChecked(isPressed);
			}
		}
	}

	/**
	 * Simulates the controls behavior when clicked by a user.
	 * 	When user clicks TextView, we want to toggle the RadioButton.
	 */
	private View.OnClickListener getRadioClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isEnabled()) {
					// The button is toggled and then performClick runs the radio listener, which
					// updates linked views and focuses the amount field.
					mRadioButton.toggle();
					mRadioButton.performClick();
				}

				executeCommandForEvent("onClick");
			}
		};
	}

	/**
	 * Interface to function that executes when balance is set.
	 */
	public void addOnBalanceSetEvent(InterfaceCommand command) {
		addCommandForEvent("onBalanceSet", command);
	}

	/**
	 * Interface to function that is execute when checked has changed.
	 */
	public void addOnCheckChangedEvent(InterfaceCommand command) {
		addCommandForEvent("onCheckChange", command);
	}

	/**
	 * Interface to function that is executed when button is clicked.
	 */
	public void addOnClickEvent(InterfaceCommand command) {
		addCommandForEvent("onClick", command);
	}

	/**
	 * Each event's list is created on first registration. Registering the same command twice makes
	 * it run twice.
	 */
	public void addCommandForEvent(String eventName, InterfaceCommand command) {
		if (!mEventMap.containsKey(eventName)) {
			mEventMap.put(eventName, new ArrayList<InterfaceCommand>());
		}
		ArrayList<InterfaceCommand> eventCommands = mEventMap.get(eventName);
		eventCommands.add(command);
	}

	/**
	 * An event with no registered commands does nothing. Commands run in registration order.
	 */
	public void executeCommandForEvent(String eventName) {
		if (mEventMap.containsKey(eventName)) {
			ArrayList<InterfaceCommand> eventCommands = mEventMap.get(eventName);

			for (InterfaceCommand command : eventCommands) {
				command.execute();
			}
		}
	}

	/**
	 * Modes for which EditText accepts input.
	 */
	public enum InputMode {
		Currency,
		Percentage
	}

	/**
	 * Interface for commands to get executed when applicable events occur on this object.
	 * @see RadioBalanceView#addCommandForEvent(String, InterfaceCommand)
	 * @see RadioBalanceView#executeCommandForEvent(String)
	 */
	public interface InterfaceCommand {
		void execute();
	}

	/**
	 * Defines additional logic required to validate the entered balance. In addition, it allows for
	 * providing specific error messages back to the user based on their current input.
	 */
	public interface RadioBalanceValidator {
		ArrayList<String> isValid(RadioBalanceView view, double balance, boolean overrideBalanceDefaultCheck);
	}

	private static class SavedState extends BaseSavedState {
		int checked;
		String label;
		String balance;

		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Fields must be read in the same order writeToParcel writes them.
		 */
		private SavedState(Parcel in) {
			super(in);
			checked = in.readInt();
			label = in.readString();
			balance = in.readString();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(checked);
			out.writeString(label);
			out.writeString(balance);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
