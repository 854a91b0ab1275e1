/*
 * Turns whatever is typed into the field into a currency amount. It keeps only the digits and
 * reads them as cents, then formats the value with the currency code from the resident profile. It
 * detaches itself while it rewrites the field, so its own setText does not re-enter it. It also
 * remembers the string it last wrote, so an unchanged text is skipped.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * Reformats the digits typed into the input as a currency amount in the resident's currency.
 */
class PaymentAccountBankAmountWatcher implements TextWatcher {
    final EditText textInput;
    final PaymentAccountBankFragment fragment;

    private String mCurrentString;

    PaymentAccountBankAmountWatcher(PaymentAccountBankFragment fragment, EditText inputRef) {
        this.fragment = fragment;
        this.textInput = inputRef;

        mCurrentString = "";
    }

    public void afterTextChanged(Editable s) {
        // Equal text means this is the value written on the last pass (or no real change), so
        // nothing is redone.
        if (!s.toString().equals(mCurrentString)) {
            // Without detaching, the setText below would call afterTextChanged again from inside
            // itself.
            this.textInput.removeTextChangedListener(this);
            String currentString = "";
            try {
                String replaceable = s.toString().replaceAll("\\D+", "");
                // Only the first 7 digits are kept, so the largest value is 99999.99; for example
                // "123456789" becomes "1234567", which formats as 12345.67.
                if (replaceable.length() >= 8) {
                    replaceable = replaceable.substring(0, 7);
                }
                // The digits are cents: "1234" becomes 1234.00, and dividing by 100 at scale 2
                // gives 12.34. No digits at all makes BigDecimal throw, and the catch leaves the
                // field empty.
                BigDecimal cashAmountBigDecimal = new BigDecimal(replaceable).setScale(2, RoundingMode.FLOOR);

                double cashAmount = cashAmountBigDecimal.divide(new BigDecimal(100), RoundingMode.FLOOR).doubleValue();

                if (cashAmount < 0)
                    cashAmount = 0;
                // A zero amount leaves currentString empty, so typing only zeros clears the field.
                if (cashAmount != 0) {
                    NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getResidentProfile(fragment.getActivity()).getCurrencyCode());
                    currentString = currencyFormatter.format(cashAmount);
                }

            } catch (Exception e) {
                Common.logException(e);
            }

            mCurrentString = currentString;
            this.textInput.setText(currentString);
            // Keeps the cursor at the end so the next digit is appended.
            this.textInput.setSelection(this.textInput.getText().toString().length());

            this.textInput.addTextChangedListener(this);

            NumberFormat percentFormat = NumberFormat.getPercentInstance();
            percentFormat.setMinimumFractionDigits(2);
            percentFormat.setMaximumFractionDigits(2);
            percentFormat.setRoundingMode(RoundingMode.DOWN);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
