/*
 * Clickable text span that opens InformationActivity from the given payment accounts fragment,
 * passing that fragment's mProfile as an extra.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

class PaymentAccountsTermsClickSpan extends ClickableSpan {
    final PaymentAccountsFragment fragment;

    PaymentAccountsTermsClickSpan(final PaymentAccountsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        Intent i = new Intent(fragment.getActivity(), InformationActivity.class);
        Bundle extras = new Bundle();
        // The profile is read when the span is clicked, so the fragment's current value is sent.
        extras.putSerializable("bundle_key_selected_profile", fragment.mProfile);

        i.putExtras(extras);

        fragment.startActivity(i);
    }
}
