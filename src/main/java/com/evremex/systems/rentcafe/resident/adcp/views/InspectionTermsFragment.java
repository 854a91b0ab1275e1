/*
 * Shows the agreement step for the inspection form passed in the fragment arguments. The header
 * shows the form's title, and the Next button is enabled only while the agree box is checked. Next
 * replaces the activity's blank-content container with InspectionSignatureFragment for the same
 * form and adds it to the back stack.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

/**
 * The terms a resident agrees to before signing an inspection form (opened by InspectionHomeFragment's sign button
 * once every item is reviewed): the form's title, the terms and an agree box; agreeing goes on to
 * InspectionSignatureFragment with the form.
 */
public class InspectionTermsFragment extends Fragment {

    public static final String FRAGMENT_NAME = "fragment_inspection_terms";
    private static final String BUNDLE_KEY_INSPECTION_FORM = "bundle_key_inspection_form";

    private InspectionForm mInspectionForm;

    /**
     * The form goes into the arguments Bundle, which Android restores when the fragment is
     * recreated.
     */
    public static InspectionTermsFragment newInstance(final InspectionForm inspectionForm) {
        InspectionTermsFragment fragment = new InspectionTermsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_INSPECTION_FORM, inspectionForm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mInspectionForm = (InspectionForm) getArguments().getSerializable(BUNDLE_KEY_INSPECTION_FORM);
        }
        // Missing arguments or a null form fall back to an empty InspectionForm, so the code below
        // never checks for null.
        if (mInspectionForm == null) {
            mInspectionForm = new InspectionForm();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_terms, container, false);
        // the terms cover the inspection list under them
        view.setClickable(true);

        // A null or empty title falls back to a type-based title: MoveOut gets the move-out title,
        // and any other type gets the move-in title.
        String title = mInspectionForm.getFormTitle();
        if (title == null || title.length() == 0) {
            title = getString(mInspectionForm.getType() == Common.InspectionType.MoveOut
                    ? R.string.inspection_title_move_out : R.string.inspection_title_move_in);
        }
        ((TextView) view.findViewById(R.id.lbl_fragment_inspection_terms_header)).setText(title);

        final CheckBox agreeBox = view.findViewById(R.id.chk_fragment_inspection_terms_agree);
        final Button nextButton = view.findViewById(R.id.btn_fragment_inspection_terms_next);
        // Next starts disabled and follows the checkbox, so it can only be pressed after the
        // resident agrees.
        nextButton.setEnabled(false);
        agreeBox.setOnCheckedChangeListener((buttonView, isChecked) -> nextButton.setEnabled(isChecked));
        nextButton.setOnClickListener(v -> {
            // Both checks are made again at click time, so a click after the fragment is detached
            // does nothing.
            if (agreeBox.isChecked() && getActivity() != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Uses the activity's fragment manager and its blank-content container, so the
                // signature screen takes this screen's place there.
                transaction.replace(R.id.container_activity_blank_content,
                        InspectionSignatureFragment.newInstance(mInspectionForm), InspectionSignatureFragment.FRAGMENT_NAME);
                transaction.addToBackStack(InspectionSignatureFragment.FRAGMENT_NAME);
                transaction.commit();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs the inactivity check and sets the title again.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.inspection_terms));
    }
}
