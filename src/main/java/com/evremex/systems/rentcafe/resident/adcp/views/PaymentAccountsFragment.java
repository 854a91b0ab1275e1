/*
 * Shows a resident's payment options as a two-column tile grid of bank, credit card, debit card,
 * third-party, WIPS and Add tiles, plus, in View mode, refund card and text-to-pay settings. The
 * page mode decides whether a bank or card tile opens an edit screen or passes the account to the
 * host activity or target fragment. Three AsyncTasks load accounts, refund settings and
 * text-to-pay settings. Each sets a completion flag, and the shared progress dialog hides once all
 * three are set. Two save tasks reload their settings when Done is tapped, and certificate
 * failures offer a retry with the same input.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatix.commerce.CheckoutButton;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconTileView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentAccountsGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentRefundSettingsGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentRefundSettingsSetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentTextToPaySettingsGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentTextToPaySettingsSetWs;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Lists the resident's payment accounts together with the refund and text-to-pay settings.
 */
public class PaymentAccountsFragment extends Fragment implements Common.PaymentActivityListener, BlankActivity.WebServiceListener,
                                                                 PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback {
  public static final String FRAGMENT_NAME = "payment_make_one_time_step_two";
  /**
   * Argument key under which newInstance stores the page mode's enum name. onCreate reads it back
   * with valueOf, so the stored text must match a PaymentAccountsPageMode constant exactly.
   */
  private static final String BUNDLE_KEY_PAGE_MODE = "bundle_key_page_mode";
  /**
   * Account lists filled by PaymentAccountsGetTask, which clears each one before refilling it.
   * Dropdown listeners read these lists when tapped, so they see whatever the most recent load put
   * in them. Tiles appear in the order bank, credit, debit, third party.
   */
  private final ArrayList<BankAccount> mBankAccounts = new ArrayList<>();
  private final ArrayList<CreditCardAccount> mCreditCardAccounts = new ArrayList<>();
  private final ArrayList<CreditCardAccount> mDebitCardAccounts = new ArrayList<>();
  /**
   * Filled only in onCreate from profile flags and not from the web service, so it keeps its
   * contents across account refreshes.
   */
  private final ArrayList<ThirdPartyPaymentAccount> mThirdPartyAccounts = new ArrayList<>();
  ResidentProfile mProfile;
  /**
   * Set by showMasterpassButton when the view is not ready or the host is not
   * PaymentMakeOneTimeActivity. onResume then attaches the button and clears the flag.
   */
  private boolean mNeedToShowMasterpass;
  private PaymentAccountsPageMode mFragmentMode = PaymentAccountsPageMode.View;
  private BottomMenuBar mBottomMenuBar;
  private PaymentAccountsGetTask mGetAccountsTask;
  private RefundSettingsGetTask mRefundGetTask;
  private RefundSettingsSetTask mRefundSetTask;
  private GridLayout mAccountGrid;
  private IconActionDropDown mAddAccountDropDown;
  /**
   * Together with mTextToPaySettingsGetTaskCompleted, these flags gate hiding the progress dialog.
   * Each loader sets its own flag and hides the dialog only when the other two are already true.
   * Loaders that are not started for the current mode are marked complete up front in
   * onActivityCreated.
   */
  private boolean mRefundSettingsGetTaskCompleted;
  private boolean mAccountGetTaskCompleted;
  private Dialog mRefundConfirmationDialog;
  /**
   * WIPS values come from the account web service or, inside PaymentMakeOneTimeActivity, from that
   * activity. A non-empty number or a provider equal to "PayNearMe" (ignoring case) adds a WIPS
   * tile.
   */
  private String mWIPSNumber;
  private String mWIPSProvider;
  private String mWIPSUrl;
  /**
   * Refund card ID as loaded from the server. It is compared against debit card IDs to pick the
   * shown card and the preselected dropdown row. A value above zero shows the delete button.
   */
  private long mExistingRefundAccountId;
  /**
   * Card ID picked in the refund dropdown. The save runs only when it is above zero and differs
   * from mExistingRefundAccountId.
   */
  private long mNewRefundAccountId;
  private boolean mIsRefundEnabled;
  private TextToPaySettingsSetTask mTextToPaySetTask;
  private Dialog mTextToPayConfirmationDialog;
  private SwipeRefreshLayout mRefreshLayout;
  /**
   * mPIN is the loaded text-to-pay PIN. mNewPIN is reset to a copy of it each time the dialog
   * opens and then follows the filtered text in the PIN field.
   */
  private String mPIN;
  private String mNewPIN;
  private final ArrayList<Common.PaymentType> mDisabledPaymentTypes = new ArrayList<>();
  /**
   * Set before navigating to an add or edit screen, or by a swipe refresh, so that onResume
   * reloads the accounts. OnGetPaymentAccountComplete clears it.
   */
  private boolean mNeedsRefresh = false;
  /**
   * Account description sent with the PIN when saving text-to-pay. It stays empty until the dialog
   * finds the current default or the user picks an option, and an empty value blocks the save.
   */
  private String mNewTextToPayAccountDescription = "";
  private TextToPaySettingsGetTask mTextToPayGetTask;
  private boolean mTextToPaySettingsGetTaskCompleted = false;
  private double mRefundServiceFee = 0.0;
  /**
   * Defaults meaning no text-to-pay account. The ID -1 matches no loaded account ID, and NONE
   * skips the card search in updateTextToPayButton.
   */
  private long mDefaultPaymentAccountId = -1;
  private Common.PaymentType mDefaultPaymentAccountType = Common.PaymentType.NONE;

  public PaymentAccountsFragment() {
  }

  /**
   * The framework rebuilds fragments with the empty constructor, so the mode travels in the
   * arguments bundle as its enum name rather than in a field.
   */
  public static PaymentAccountsFragment newInstance(final PaymentAccountsPageMode fragmentMode) {
    final Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_KEY_PAGE_MODE, fragmentMode.name());
    final PaymentAccountsFragment fragment = new PaymentAccountsFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required for onCreateOptionsMenu to be called, which adds the close item in every mode
    // except View.
    setHasOptionsMenu(true);

    // Retrieve dynamic data.
    if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_PAGE_MODE)) {
      // Read only when the key is present; otherwise the mode stays View. valueOf throws for a
      // name that matches no constant.
      mFragmentMode = PaymentAccountsPageMode.valueOf(getArguments().getString(BUNDLE_KEY_PAGE_MODE));
    }
    // Cleared first so that a repeated onCreate on the same instance does not add duplicate
    // third-party tiles.
    mThirdPartyAccounts.clear();
    mProfile = Common.getResidentProfile(getActivity());
    // Third-party providers are offered only when the profile enables them and only in View or
    // MakeOneTimePayment mode. Each enabled provider adds one account, in the fixed order checked
    // below, which is also their tile order.
    if (mProfile.isThirdPartyPaymentEnabled() && (mFragmentMode == PaymentAccountsPageMode.View || mFragmentMode ==
        PaymentAccountsPageMode.MakeOneTimePayment)) {
      if (mProfile.isWorldPayPaymentEnabled()) {
        mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(Common.PaymentThirdPartyType.WorldPay));
      }
      if (mProfile.isPayPalPaymentEnabled()) {
        mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(Common.PaymentThirdPartyType.PayPal));
      }
      if (mProfile.isSagePayPaymentEnabled()) {
        mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(Common.PaymentThirdPartyType.SagePay));
      }
      if (mProfile.isCCAvenuePaymentEnabled()) {
        mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(Common.PaymentThirdPartyType.CCAvenue));
      }
      if (mProfile.isEMSPayPaymentEnabled()) {
        mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(Common.PaymentThirdPartyType.Ideal));
      }
      if (mProfile.isUAEPGSPaymentEnabled()) {
        mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(Common.PaymentThirdPartyType.UAEPGS));
      }
      if (mProfile.isMPGSPaymentEnabled()) {
        mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(Common.PaymentThirdPartyType.MPGS));
      }
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Setup views and run view logic.
    final LinearLayout v = (LinearLayout)inflater.inflate(R.layout.fragment_payment_make_one_time_step_two, container, false);
    mRefreshLayout = v.findViewById(R.id.refresh_fragment_payment_accounts);
    // A swipe calls refreshRequest, which forces a reload. PaymentAccountsGetTask skips its own
    // progress dialog while the swipe spinner is showing.
    mRefreshLayout.setOnRefreshListener(this::refreshRequest);
    mBottomMenuBar = v.findViewById(R.id.bmb_fragment_payment_make_one_time_step_two_bar);
    mAccountGrid = v.findViewById(R.id.grid_fragment_payment_accounts);
    final TextView lblTitle = v.findViewById(R.id.lbl_fragment_payment_accounts_title);
    lblTitle.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
    final TextView lblDescription = v.findViewById(R.id.lbl_fragment_payment_accounts_description);
    // QA builds give the header labels fixed content descriptions. The same flag switches tiles,
    // dropdown options, the Masterpass button and the close item to QA identifiers throughout.
    if (Common.IS_QA) {
      lblTitle.setContentDescription(getString(R.string.acc_id_general_header_title));
      lblDescription.setContentDescription(getString(R.string.acc_id_general_header_detail));
    }
    String paymentTypeStr;
    // Picks the wording inserted into the add-account "disabled" messages. It is lowercased and
    // captured by the option listener below.
    switch (mFragmentMode) {
      case MakeOneTimePayment:
        paymentTypeStr = getString(R.string.payment_account_disabled_type_one_time);
        break;
      case AutopaySetup:
        paymentTypeStr = getString(R.string.payment_account_disabled_type_autopay);
        break;
      case ReservationPayment:
        paymentTypeStr = getString(R.string.payment_account_disabled_type_concierge);
        break;
      default:
        paymentTypeStr = getString(R.string.notification_title_payment);
        break;
    }
    final String finalPaymentType = paymentTypeStr.toLowerCase();
    mAddAccountDropDown = new IconActionDropDown(getActivity());
    mAddAccountDropDown.setTitle(getString(R.string.payment_account_new));
    mAddAccountDropDown.addOption(getString(R.string.payment_account_ach),
                                  Common.IS_QA ? getString(R.string.acc_id_payment_account_add_ach) : null);
    mAddAccountDropDown.addOption(getString(R.string.payment_account_cc),
                                  Common.IS_QA ? getString(R.string.acc_id_payment_account_add_cc) : null);
    mAddAccountDropDown.addOption(getString(R.string.payment_account_db),
                                  Common.IS_QA ? getString(R.string.acc_id_payment_account_add_db) : null);
    // The chosen option is identified by comparing its text, ignoring case, with the three string
    // resources, so addOption and these comparisons must use the same resources. Each branch first
    // checks the profile's one-time, recurring and general flags for that type, and shows an
    // information dialog when all three are off.
    mAddAccountDropDown.setOnOptionSelectedListener((dialog, item, i) -> {
      if (item.compareToIgnoreCase(getString(R.string.payment_account_ach)) == 0) {
        if (!(mProfile.isOneTimeAchEnabled() || mProfile.isRecurringAchEnabled() || mProfile.isAchPaymentEnabled())) {
          Common
              .createInformationDialog(getActivity(),
                                       "",
                                       getString(R.string.payment_account_disabled_bank_message, finalPaymentType));
        } else {
          Fragment fragment;
          // International residents add bank accounts through the card edit screen with the ACH
          // type. Everyone else gets the bank screen with a null account, which is how a new one
          // is created.
          if (Common.getResidentProfile(getActivity()).isInternational()) {
            fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.ACH, 0);
          } else {
            fragment = PaymentAccountBankFragment.newInstance(null);
          }
          // The container depends on the host activity. With any other host, containerId stays 0
          // and no transaction is made. Only the BlankActivity host sets mNeedsRefresh, so
          // returning there reloads the list.
          int containerId = 0;
          if (getActivity() instanceof PaymentMakeOneTimeActivity) {
            containerId = R.id.activity_payment_make_one_time_container;
          } else if (getActivity() instanceof BlankActivity) {
            containerId = R.id.container_activity_blank_content;
            mNeedsRefresh = true;
          }
          if (fragment != null && containerId > 0) {
            // The back-stack entry lets Back return here. The four animations are the enter, exit,
            // pop-enter and pop-exit slides.
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right,
                                            R.anim.frag_slide_out_left,
                                            R.anim.frag_slide_in_left,
                                            R.anim.frag_slide_out_right);
            transaction.replace(containerId, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
          }
        }
      } else if (item.compareToIgnoreCase(getString(R.string.payment_account_cc)) == 0) {
        if (!(mProfile.isOneTimeCreditCardEnabled() || mProfile.isRecurringCreditCardEnabled() || mProfile.isCreditCardPaymentEnabled())) {
          Common
              .createInformationDialog(getActivity(),
                                       "",
                                       getString(R.string.payment_account_disabled_cc_message, finalPaymentType));
        } else {
          // Account ID 0 opens the card edit screen for a new card. Credit and debit additions use
          // the same host-specific container choice as the bank branch.
          final PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.CreditCard, 0);
          if (getActivity() instanceof PaymentMakeOneTimeActivity) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right,
                                            R.anim.frag_slide_out_left,
                                            R.anim.frag_slide_in_left,
                                            R.anim.frag_slide_out_right);
            transaction.replace(R.id.activity_payment_make_one_time_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
          } else if (getActivity() instanceof BlankActivity) {
            mNeedsRefresh = true;
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right,
                                            R.anim.frag_slide_out_left,
                                            R.anim.frag_slide_in_left,
                                            R.anim.frag_slide_out_right);
            transaction.replace(R.id.container_activity_blank_content, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
          }
        }
      } else if (item.compareToIgnoreCase(getString(R.string.payment_account_db)) == 0) {
        if (!(mProfile.isOneTimeDebitCardEnabled() || mProfile.isRecurringDebitCardEnabled() || mProfile.isDebitCardPaymentEnabled())) {
          Common
              .createInformationDialog(getActivity(),
                                       "",
                                       getString(R.string.payment_account_disabled_db_message, finalPaymentType));
        } else {
          final PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.DebitCard, 0);
          if (getActivity() instanceof PaymentMakeOneTimeActivity) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right,
                                            R.anim.frag_slide_out_left,
                                            R.anim.frag_slide_in_left,
                                            R.anim.frag_slide_out_right);
            transaction.replace(R.id.activity_payment_make_one_time_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
          } else if (getActivity() instanceof BlankActivity) {
            mNeedsRefresh = true;
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right,
                                            R.anim.frag_slide_out_left,
                                            R.anim.frag_slide_in_left,
                                            R.anim.frag_slide_out_right);
            transaction.replace(R.id.container_activity_blank_content, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
          }
        }
      }
      // Clears the highlighted option so the same choice can be picked again the next time the
      // dropdown opens.
      mAddAccountDropDown.clearSelected();
    });

    // Show the Bottom Menu Bar, but don't display any actions.
    if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment) {
      // Hide the Bottom Menu Bar when make a payment.
      mBottomMenuBar.setVisibility(View.GONE);
    } else {
      // In this case, there will be no action button on the Action page.
      mBottomMenuBar.getActionButton().setVisibility(View.GONE);
      // Outside MakeOneTimePayment the bar stays visible for the narrative text that
      // PaymentAccountsGetTask sets, while its action button is hidden.
      mBottomMenuBar.setVisibility(View.VISIBLE);
    }
    return v;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Logs a content view under this class's simple name with the Payment content type.
    Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

    final TextView lblTitle = getView().findViewById(R.id.lbl_fragment_payment_accounts_title);
    // Inside PaymentMakeOneTimeActivity this screen is step two of the payment flow. The step and
    // narrative are set on the activity, the WIPS details are copied from it, and Masterpass
    // initialisation starts, which may later call showMasterpassButton.
    if (getActivity() instanceof PaymentMakeOneTimeActivity) {
      // Set custom action bar title.
      Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_make_a_payment));
      lblTitle.setVisibility(View.GONE);

      // Set the narrative provided by the parent activity.
      final PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity)getActivity();
      activity.setPaymentStep(1);
      activity.setNarrativeText(((PaymentMakeOneTimeActivity)getActivity()).getStepTwoNarrative());
      mWIPSNumber = activity.getWIPSNumber();
      mWIPSProvider = activity.getWIPSProvider();
      mWIPSUrl = activity.getWIPSUrl();

      // Initialize Masterpass.
      activity.initMasterpass();
    } else if (getActivity() instanceof BlankActivity) {
      Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_accounts));
      lblTitle.setVisibility(View.VISIBLE);
      lblTitle.setText(getString(R.string.menu_payments_accounts).toUpperCase());

      // Update the description based on the mode.
      final TextView lblDescription = getView().findViewById(R.id.lbl_fragment_payment_accounts_description);
      String accountMessage;
      if (mFragmentMode == PaymentAccountsPageMode.View) {
        accountMessage = getString(R.string.payment_account_message_review);
      } else {
        accountMessage = getString(R.string.payment_account_message_select);
      }

      // Update the label.
      lblDescription.setText(accountMessage);
    }

    // Load the list of accounts if none are loaded yet.
    if (mBankAccounts.size() == 0 && mCreditCardAccounts.size() == 0 && mDebitCardAccounts.size() == 0) {
      // Fields outlive the view when the fragment comes back from the back stack, so existing
      // lists are redrawn instead of fetched again. Third-party accounts are not counted in this
      // test, so with no bank or card accounts a fetch always starts.
      getPaymentAccounts();
    } else {
      updateAccountGrid();
    }

    // Refund settings apply only to the primary resident in View mode. Otherwise the flag is set
    // at once, so the other loaders can hide the progress dialog without waiting.
    if (mProfile.isPrimaryResident() && mFragmentMode == PaymentAccountsPageMode.View) {
      // Fetch the refund settings.
      mRefundGetTask = new RefundSettingsGetTask();
      mRefundGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      mRefundSettingsGetTaskCompleted = true;
    }

    // Fetch the PIN.
    if (mProfile.showTextToPay() && mFragmentMode == PaymentAccountsPageMode.View) {
      // Text-to-pay follows the same pattern: it is fetched only when the profile shows it and the
      // mode is View, and otherwise it is marked complete.
      mTextToPayGetTask = new TextToPaySettingsGetTask();
      mTextToPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      mTextToPaySettingsGetTaskCompleted = true;
    }
  }

  /**
   * onResume - called on this fragment whenever the parent activity is resumed.
   */
  @Override
  public void onResume() {
    super.onResume();
    Common.checkUserInactivity(getActivity());
    // Set when a tile or the add dropdown navigated to an edit screen, so coming back shows
    // changes made there.
    if (mNeedsRefresh) {
      getPaymentAccounts();
    }

    if (getActivity() instanceof PaymentMakeOneTimeActivity) {
      final PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity)getActivity();
      // Finishes a deferred showMasterpassButton call. removeAllViews runs first so the button is
      // not added twice to the container. The flag stays set if the view or button is not
      // available yet, so a later resume tries again.
      if (mNeedToShowMasterpass) {
        if (getView() != null) {
          final CheckoutButton masterpassButton = activity.getMasterpassButton();
          if (masterpassButton != null) {
            if (Common.IS_QA) {
              masterpassButton.setContentDescription(getString(R.string.acc_id_payment_account_masterpass));
            }
            getView().findViewById(R.id.lbl_fragment_payment_accounts_other).setVisibility(View.VISIBLE);
            final LinearLayout llContainer = getView().findViewById(R.id.section_fragment_payment_accounts_masterpass);
            llContainer.setVisibility(View.VISIBLE);
            llContainer.removeAllViews();
            llContainer.addView(masterpassButton);
            mNeedToShowMasterpass = false;
          }
        }
      }
    }
  }

  /**
   * onStop.
   * This is a good place to cancel any async tasks that are running when the activity is stopped.
   */
  @Override
  public void onStop() {
    // Cancels the loaders and the text-to-pay save when the screen stops. Exceptions are logged so
    // that super.onStop still runs.
    try {
      if (mGetAccountsTask != null) {
        mGetAccountsTask.cancel(true);
      }
      if (mRefundGetTask != null) {
        mRefundGetTask.cancel(true);
      }
      if (mTextToPayGetTask != null) {
        mTextToPayGetTask.cancel(true);
      }
      if (mTextToPaySetTask != null) {
        mTextToPaySetTask.cancel(true);
      }
    } catch (final Exception ex) {
      Common.logException(ex);
    }

    super.onStop();
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    // Only view the close menu item if this section is part of the make one-time payment process.
    if (mFragmentMode != PaymentAccountsPageMode.View) {
      // The close item appears only in the selection modes, where this screen is one step of a
      // payment or setup flow.
      inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Return to the previous activity.
        getActivity().onBackPressed();
        return true;
      // Finishes the activity only after the user confirms. The case then breaks to the superclass
      // call, so the method returns the superclass's result rather than true.
      case R.id.action_close:
        // Show a warning to the user before exiting.
        Common.showConfirmCancelDialog(getActivity(), view -> {
          // Return to the activity before the transaction.
          getActivity().finish();
        });
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    // Update close menu item to include the content description.
    final MenuItem closeMenuItem = menu.findItem(R.id.action_close);
    // The item exists only when the menu was inflated, which happens in every mode except View.
    if (closeMenuItem != null) {
      MenuItemCompat
          .setContentDescription(closeMenuItem, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));
    }
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * Rebuilds the whole grid from the current lists. The tiles go in order: bank, credit card,
   * debit card, third party, an optional WIPS tile and a final Add tile, two per row. Each tile
   * gets explicit row and column specs from getTileViewLayoutParams. An exception stops the
   * rebuild and is logged, leaving the tiles added so far.
   */
  private void updateAccountGrid() {
    if (getActivity() == null) {
      return;
    }
    try {
      // rows and columns point at the cell for the next tile. After each tile, columns goes 0, 1
      // and then wraps to 0 while rows is incremented.
      int rows = 0;
      int columns = 0;
      // rowCount is derived from the tile counts and is never below the number of rows used, so
      // every row spec fits the grid. For example, two bank accounts and one credit card with no
      // WIPS or third party give 3, which is odd and kept. The tiles fill rows 0 and 1, and the
      // Add tile takes row 1, column 1. With no accounts the sum 0 becomes 1, leaving room for the
      // Add tile.
      int rowCount = 0;
      if (mWIPSNumber != null && mWIPSNumber.length() > 0) {
        rowCount++;
      } else if (mWIPSProvider != null && mWIPSProvider.length() > 0 && mWIPSProvider.equalsIgnoreCase("PayNearMe")) {
        rowCount++;
      }
      rowCount += mBankAccounts.size();
      rowCount += mCreditCardAccounts.size();
      rowCount += mDebitCardAccounts.size();
      rowCount += mThirdPartyAccounts.size();
      if (mWIPSNumber != null && mWIPSNumber.length() > 0) {
        rowCount++;
      } else if (mWIPSProvider != null && mWIPSProvider.length() > 0 && mWIPSProvider.equalsIgnoreCase("PayNearMe")) {
        rowCount++;
      }

      // Add row to help stabilize the grid layout.
      if (rowCount % 2 == 0) {
        // An even count gets one extra row.
        rowCount++;
      }

      if (mAccountGrid != null) {
        mAccountGrid.removeAllViews();
        mAccountGrid.setRowCount(rowCount);
      }

      // Bank tiles show the holder name in upper case and the masked number, with different icons
      // for savings and checking accounts.
      for (int i = 0; i < mBankAccounts.size(); i++) {
        final BankAccount account = mBankAccounts.get(i);
        // Configure and add the Bank Account Button.
        final IconTileView view = new IconTileView(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setHeaderText(account.getAccountHolderName().toUpperCase());
        view.setSubHeaderText(account.getAccountNumberMasked());
        if (account.getAccountType() == Common.PaymentBankAccountType.Saving) {
          view.setIcon(R.drawable.ic_accounts_bank);
        } else {
          view.setIcon(R.drawable.ic_accounts_bank_checking);
        }
        // QA builds give each tile an indexed test ID. Other builds build the accessibility
        // description from the holder name and the unmasked account number.
        if (Common.IS_QA) {
          view.setContentDescription(String.format(getString(R.string.acc_id_payment_account_ach), i));
          view.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
          view.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
        } else {
          view.setContentDescription(getString(R.string.acc_id_payment_account_bank,
                                               account.getAccountHolderName(),
                                               account.getAccountNumberUnmasked()));
        }
        view.setLayoutParams(getTileViewLayoutParams(rows, columns));
        // Checks run in this order. View mode opens the bank edit screen. In the selection modes,
        // a failed or pending international verification shows a status dialog, then ACH
        // verification in use with a status other than NA blocks selection, then a type disabled
        // for the mode shows a message. Only after all these checks is the account handed on.
        view.setOnClickListener(view1 -> {
          // Select the account if is enabled.
          if (mFragmentMode == PaymentAccountsPageMode.View) {
            // Update the account if this is the accounts management section.
            mNeedsRefresh = true;
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right,
                                            R.anim.frag_slide_out_left,
                                            R.anim.frag_slide_in_left,
                                            R.anim.frag_slide_out_right);
            transaction.replace(R.id.container_activity_blank_content, PaymentAccountBankFragment.newInstance(account));
            transaction.addToBackStack("fragment_payment_account_bank");
            transaction.commit();
          } else if (mProfile.isInternational() && account.getVerificationStatus() == Common.PaymentBankVerificationStatus.Failed) {
            // The date pattern follows Formatter's day-month-year preference for this context.
            final String dateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";
            Common.createInformationDialog(getActivity(),
                                           getString(R.string.payment_account_ach_verify_failed_title),
                                           getString(R.string.payment_account_ach_verify_failed_message,
                                                     account.getRejectReason(),
                                                     Formatter.fromCalendarToString(account.getVerificationDate(), dateFormat)));
          } else if (mProfile.isInternational() && account.getVerificationStatus() == Common.PaymentBankVerificationStatus.InProgress) {
            Common.createInformationDialog(getActivity(),
                                           getString(R.string.payment_account_ach_verify_in_progress_title),
                                           getString(R.string.payment_account_ach_verify_in_progress_message_international));
          } else if (mProfile.isUsingAchVerification() && account.getVerificationStatus() != Common.PaymentBankVerificationStatus.NA) {
            Common.createInformationDialog(getActivity(),
                                           getString(R.string.payment_account_ach_verify_required_title),
                                           getString(R.string.payment_account_ach_verify_required_message));
          } else if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && !mProfile.isOneTimeAchEnabled() ||
                     mFragmentMode == PaymentAccountsPageMode.AutopaySetup && !mProfile.isRecurringAchEnabled() ||
                     mFragmentMode == PaymentAccountsPageMode.ReservationPayment && !mProfile.isAchPaymentEnabled()) {
            // Java evaluates && before ||, so each clause pairs one mode with its disabled flag,
            // and the message shows only when the current mode's flag is off.
            String paymentTypeStr = "";
            switch (mFragmentMode) {
              case MakeOneTimePayment:
                paymentTypeStr = getString(R.string.payment_account_disabled_type_one_time);
                break;
              case AutopaySetup:
                paymentTypeStr = getString(R.string.payment_account_disabled_type_autopay);
                // In AutopaySetup, a non-empty autopay label from the profile replaces the default
                // wording.
                if (mProfile.getAutopayLabel() != null && mProfile.getAutopayLabel().length() > 0) {
                  paymentTypeStr = mProfile.getAutopayLabel();
                }
                break;
              case ReservationPayment:
                paymentTypeStr = getString(R.string.payment_account_disabled_type_concierge);
                break;
            }
            Common.createInformationDialog(getActivity(),
                                           getString(R.string.payment_account_disabled),
                                           getString(R.string.payment_account_disabled_bank_message, paymentTypeStr));
          } else {
            // Send the selected account to the target fragment.
            if (getActivity() instanceof Common.PaymentAccountSelectionCallback) {
              ((Common.PaymentAccountSelectionCallback)getActivity()).didSelectBankAccount(account);
            } else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback) {
              // A target fragment gets the account only when the host activity lacks the callback,
              // and it is notified after Back returns to it. With neither callback present, the
              // tap does nothing.
              getActivity().onBackPressed();
              ((Common.PaymentAccountSelectionCallback)getTargetFragment()).didSelectBankAccount(account);
            }
          }
        });

        // Accounts whose verification status is NA get the two parsed colors. Any other status
        // gets the plain clickable background.
        if (account.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA) {
          view.setBackground(Color.parseColor("#1B5663"), Color.parseColor("#113F58"));
        } else {
          view.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));
        }

        mAccountGrid.addView(view);

        columns++;
        if (columns >= 2) {
          columns = 0;
          rows++;
        }
      }
      // Configure and add the Credit Card Buttons.
      for (int i = 0; i < mCreditCardAccounts.size(); i++) {
        final CreditCardAccount account = mCreditCardAccounts.get(i);

        // A "UPay" association is shown as "UnionPay". The same substitution is repeated for debit
        // tiles, the refund button and the text-to-pay button and options.
        String cardAssociation = account.getCardAssociation();
        if (cardAssociation.equalsIgnoreCase("UPay")) {
          cardAssociation = "UnionPay";
        }

        final IconTileView view = new IconTileView(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setHeaderText(cardAssociation.toUpperCase() + " " + getString(R.string.payment_account_cc_abbr));
        view.setSubHeaderText(account.getCardNumber());
        view.setIcon(R.drawable.ic_menu_payment);
        if (Common.IS_QA) {
          view.setContentDescription(String.format(getString(R.string.acc_id_payment_account_cc), i));
          view.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
          view.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
        } else {
          view.setContentDescription(getString(R.string.acc_id_payment_account_credit, account.getCardAssociation(), account.getCardNumber()));
        }
        view.setLayoutParams(getTileViewLayoutParams(rows, columns));
        view.setBackground(Color.parseColor("#1A7C59"), Color.parseColor("#0B5546"));
        // Same order as the bank tiles, without the verification checks. View mode opens the card
        // view screen, a disabled credit card type shows a message, and otherwise the card goes to
        // the callback.
        view.setOnClickListener(view1 -> {
          // Select the account if is enabled.
          if (mFragmentMode == PaymentAccountsPageMode.View) {
            mNeedsRefresh = true;
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right,
                                            R.anim.frag_slide_out_left,
                                            R.anim.frag_slide_in_left,
                                            R.anim.frag_slide_out_right);
            transaction.replace(R.id.container_activity_blank_content, PaymentAccountCardViewFragment.newInstance(account));
            transaction.addToBackStack("fragment_name_payment_account_card");
            transaction.commit();
          } else if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && !mProfile.isOneTimeCreditCardEnabled() ||
                     mFragmentMode == PaymentAccountsPageMode.AutopaySetup && !mProfile.isRecurringCreditCardEnabled() ||
                     mFragmentMode == PaymentAccountsPageMode.ReservationPayment && !mProfile.isCreditCardPaymentEnabled()) {
            String paymentTypeStr = "";
            switch (mFragmentMode) {
              case MakeOneTimePayment:
                paymentTypeStr = getString(R.string.payment_account_disabled_type_one_time);
                break;
              case AutopaySetup:
                paymentTypeStr = getString(R.string.payment_account_disabled_type_autopay);
                if (mProfile.getAutopayLabel() != null && mProfile.getAutopayLabel().length() > 0) {
                  paymentTypeStr = mProfile.getAutopayLabel();
                }
                break;
              case ReservationPayment:
                paymentTypeStr = getString(R.string.payment_account_disabled_type_concierge);
                break;
            }
            Common.createInformationDialog(getActivity(),
                                           getString(R.string.payment_account_disabled),
                                           getString(R.string.payment_account_disabled_cc_message, paymentTypeStr));
          } else {
            // Send the selected account to the target fragment.
            if (getActivity() instanceof Common.PaymentAccountSelectionCallback) {
              ((Common.PaymentAccountSelectionCallback)getActivity()).didSelectCreditCardAccount(account);
            } else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback) {
              getActivity().onBackPressed();
              ((Common.PaymentAccountSelectionCallback)getTargetFragment()).didSelectCreditCardAccount(account);
            }
          }
        });
        mAccountGrid.addView(view);

        columns++;
        if (columns >= 2) {
          columns = 0;
          rows++;
        }
      }

      // Configure and add the Debit Card Buttons.
      for (int i = 0; i < mDebitCardAccounts.size(); i++) {
        // Debit cards share the CreditCardAccount type and the card view screen, but they check
        // the debit card flags and call didSelectDebitCardAccount.
        final CreditCardAccount account = mDebitCardAccounts.get(i);

        String cardAssociation = account.getCardAssociation();
        if (cardAssociation.equalsIgnoreCase("UPay")) {
          cardAssociation = "UnionPay";
        }

        final IconTileView view = new IconTileView(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setHeaderText(cardAssociation.toUpperCase() + " " + getString(R.string.payment_account_db_abbr));
        view.setSubHeaderText(account.getCardNumber());
        view.setIcon(R.drawable.ic_menu_payment);
        if (Common.IS_QA) {
          view.setContentDescription(String.format(getString(R.string.acc_id_payment_account_db), i));
          view.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
          view.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
        } else {
          view.setContentDescription(getString(R.string.acc_id_payment_account_debit, account.getCardAssociation(), account.getCardNumber()));
        }
        view.setLayoutParams(getTileViewLayoutParams(rows, columns));
        view.setBackground(Color.parseColor("#1A7C59"), Color.parseColor("#0B5546"));
        view.setOnClickListener(view1 -> {
          // Check is the account is enabled to be selected.
          if (mFragmentMode == PaymentAccountsPageMode.View) {
            // Change the account data if we are viewing the account management section.
            mNeedsRefresh = true;
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right,
                                            R.anim.frag_slide_out_left,
                                            R.anim.frag_slide_in_left,
                                            R.anim.frag_slide_out_right);
            transaction.replace(R.id.container_activity_blank_content, PaymentAccountCardViewFragment.newInstance(account));
            transaction.addToBackStack("fragment_name_payment_account_card");
            transaction.commit();
          } else if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && !mProfile.isOneTimeDebitCardEnabled() ||
                     mFragmentMode == PaymentAccountsPageMode.AutopaySetup && !mProfile.isRecurringDebitCardEnabled() ||
                     mFragmentMode == PaymentAccountsPageMode.ReservationPayment && !mProfile.isDebitCardPaymentEnabled()) {
            String paymentTypeStr = "";
            switch (mFragmentMode) {
              case MakeOneTimePayment:
                paymentTypeStr = getString(R.string.payment_account_disabled_type_one_time);
                break;
              case AutopaySetup:
                paymentTypeStr = getString(R.string.payment_account_disabled_type_autopay);
                if (mProfile.getAutopayLabel() != null && mProfile.getAutopayLabel().length() > 0) {
                  paymentTypeStr = mProfile.getAutopayLabel();
                }
                break;
              case ReservationPayment:
                paymentTypeStr = getString(R.string.payment_account_disabled_type_concierge);
                break;
            }
            Common.createInformationDialog(getActivity(),
                                           getString(R.string.payment_account_disabled),
                                           getString(R.string.payment_account_disabled_db_message, paymentTypeStr));
          } else {
            // Send the selected account to the target fragment.
            if (getActivity() instanceof Common.PaymentAccountSelectionCallback) {
              ((Common.PaymentAccountSelectionCallback)getActivity()).didSelectDebitCardAccount(account);
            } else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback) {
              getActivity().onBackPressed();
              ((Common.PaymentAccountSelectionCallback)getTargetFragment()).didSelectDebitCardAccount(account);
            }
          }
        });
        mAccountGrid.addView(view);

        columns++;
        if (columns >= 2) {
          columns = 0;
          rows++;
        }
      }

      // Configure and add the Third Party Buttons.
      for (int i = 0; i < mThirdPartyAccounts.size(); i++) {
        // Third-party tiles have no View-mode branch. A tap in any mode goes straight to whichever
        // selection callback is present.
        final ThirdPartyPaymentAccount account = mThirdPartyAccounts.get(i);

        final IconTileView view = new IconTileView(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setHeaderText(account.getAccountNumberUnmasked());
        view.setSubHeaderText(account.getAccountNumber());
        view.setIcon(R.drawable.ic_account_third_party);
        if (Common.IS_QA) {
          view.setContentDescription(String.format(getString(R.string.acc_id_payment_account_third_party), i));
          view.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
          view.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
        }
        view.setLayoutParams(getTileViewLayoutParams(rows, columns));
        view.setBackground(Color.parseColor("#1A7C59"), Color.parseColor("#0B5546"));
        view.setOnClickListener(view1 -> {
          // Send the selected account to the target fragment.
          if (getActivity() instanceof Common.PaymentAccountSelectionCallback) {
            ((Common.PaymentAccountSelectionCallback)getActivity()).didSelectThirdPartyAccount(account);
          } else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback) {
            getActivity().onBackPressed();
            ((Common.PaymentAccountSelectionCallback)getTargetFragment()).didSelectThirdPartyAccount(account);
          }
        });
        mAccountGrid.addView(view);

        columns++;
        if (columns >= 2) {
          columns = 0;
          rows++;
        }
      }

      // Show the WIPS button when there is a WIPS number or a PayNearMe provider.
      if ((mWIPSNumber != null && mWIPSNumber.length() > 0) ||
          (mWIPSProvider != null && mWIPSProvider.length() > 0 && mWIPSProvider.equalsIgnoreCase("PayNearMe"))) {
        // Uses the same WIPS condition as rowCount. The tile opens showWIPSDialog, and its
        // background in MakeOneTimePayment differs from the other modes.
        Common.getResidentProfile(getActivity());
        final IconTileView view = new IconTileView(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setHeaderText(getString(R.string.payment_account_wips_abbr));
        view.setSubHeaderText(mWIPSNumber);
        view.setIcon(R.drawable.ic_accounts_wips);
        view.setLayoutParams(getTileViewLayoutParams(rows, columns));
        view.setOnClickListener(view1 -> showWIPSDialog());
        if (Common.IS_QA) {
          view.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
          view.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
        }
        if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment) {
          view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_border_solid_gray));
        } else {
          view.setBackground(Color.parseColor("#c88748"), Color.parseColor("#c84848"));
        }
        mAccountGrid.addView(view);

        columns++;
        if (columns >= 2) {
          columns = 0;
          rows++;
        }
      }

      // Add the Add Account button.
      final IconTileView vwAdd = new IconTileView(getActivity());
      // The Add tile always goes last, in the cell after the final account tile. It opens the
      // add-account dropdown built in onCreateView.
      vwAdd.setOrientation(LinearLayout.VERTICAL);
      vwAdd.setHeaderText(getString(R.string.payment_account_add));
      vwAdd.setSubHeaderText("");
      vwAdd.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));
      vwAdd.setIcon(R.drawable.ic_account_add);
      vwAdd.getSubHeader().setVisibility(View.GONE);
      vwAdd.setLayoutParams(getTileViewLayoutParams(rows, columns));
      vwAdd.setOnClickListener(view -> {
        // Show the list of payment method dialog when the button is clicked.
        mAddAccountDropDown.performClick();
      });
      if (Common.IS_QA) {
        vwAdd.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_add));
      }
      // Prevent the parent from being null.
      if (mAccountGrid != null) {
        mAccountGrid.addView(vwAdd);
      }
    } catch (final Exception ex) {
      Common.logException(ex);
    }
  }

  /**
   * Sizes a tile to half the usable screen width. With a 1080 px display, a 32 px margin and an 8
   * px tile margin, the width is (1080 - 64 - 8) / 2 = 504 px. Column 0 gets a right margin and
   * column 1 a left margin of the tile margin, so the two tiles are one tile margin apart. On
   * failure the partly set params are still returned.
   */
  private GridLayout.LayoutParams getTileViewLayoutParams(final int row, final int column) {
    final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
    try {
      final DisplayMetrics outMetrics = new DisplayMetrics();
      // Uses the full display width rather than the grid's measured width, so the result depends
      // on the display alone.
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
      final int width = outMetrics.widthPixels;
      final int margin = (int)getResources().getDimension(R.dimen.margin);
      final int smallMargin = (int)getResources().getDimension(R.dimen.tile_payment_margin);
      // Setup the margins.
      params.setMargins(column == 0 ? 0 : smallMargin,
                        smallMargin,
                        column == 0 ? smallMargin : 0,
                        smallMargin);
      params.width = (width - (margin * 2) - (smallMargin)) / 2;
      params.height = (int)getResources().getDimension(R.dimen.tile_payment_height);
      params.setGravity(Gravity.CENTER_HORIZONTAL);
      params.columnSpec = GridLayout.spec(column);
      params.rowSpec = GridLayout.spec(row);
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
    return params;
  }

  /**
   * PayNearMe takes precedence over a WIPS number. It shows a warning dialog whose more-info
   * button opens mWIPSUrl with an ACTION_VIEW intent. Otherwise, a number shows an HTML footnote
   * in a custom dialog.
   */
  private void showWIPSDialog() {
    if (mWIPSProvider != null && mWIPSProvider.length() > 0 && mWIPSProvider.equalsIgnoreCase("PayNearMe")) {
      // Offer a link to more information about the PayNearMe provider.
      Common.createWarningDialog(getActivity(), getString(R.string.payment_account_wips), getString(R.string.payment_account_wips_footnote_pay_near_me),
                                 getString(R.string.more_info),
                                 getString(android.R.string.ok),
                                 (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWIPSUrl))),
                                 (dialog, which) -> dialog.dismiss());
    } else if (mWIPSNumber != null && mWIPSNumber.length() > 0) {
      // Build the message for display on the alert dialog.
      final TextView message = new TextView(getActivity());
      final int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
      message.setPadding(padding, padding, padding, padding);
      message.setText(Html.fromHtml(getString(R.string.payment_account_wips_footnote)));

      // Make the links in the message clickable.
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
      builder.setTitle(getString(R.string.payment_account_wips));
      builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
        // Verify the activity is still available before dismissing the dialog.
        if (!getActivity().isFinishing()) {
          dialog.dismiss();
        }
      });
      // Linkify adds URL spans, and LinkMovementMethod makes them respond to taps inside the
      // dialog's text view.
      Linkify.addLinks(message, Linkify.WEB_URLS);
      message.setMovementMethod(LinkMovementMethod.getInstance());
      builder.setView(message);
      builder.setCancelable(true);
      builder.create().show();
    }
  }

  /**
   * Shows the Masterpass button, or marks it to be shown on resume when the view is not ready yet.
   */
  void showMasterpassButton() {
    // Adds the button from PaymentMakeOneTimeActivity to the Masterpass section and reveals the
    // "other" label. If the view does not exist yet or the host is different, only the flag is set
    // and onResume finishes the work. A null button with the view present does nothing and sets no
    // flag.
    try {
      if (getView() != null && getActivity() instanceof PaymentMakeOneTimeActivity) {
        final CheckoutButton masterpassButton = ((PaymentMakeOneTimeActivity)getActivity()).getMasterpassButton();
        if (masterpassButton != null) {
          getView().findViewById(R.id.lbl_fragment_payment_accounts_other).setVisibility(View.VISIBLE);
          if (Common.IS_QA) {
            masterpassButton.setContentDescription(getString(R.string.acc_id_payment_account_masterpass));
          }
          final LinearLayout llContainer = getView().findViewById(R.id.section_fragment_payment_accounts_masterpass);
          llContainer.setVisibility(View.VISIBLE);
          llContainer.addView(masterpassButton);
        }
      } else {
        mNeedToShowMasterpass = true;
      }
    } catch (final Exception ex) {
      Common.logException(ex);
    }
  }

  /**
   * OnGetPaymentFeeComplete.
   *
   * @param success - true if the webservice completed successfully, false otherwise.
   */
  @Override
  public void OnGetPaymentFeeComplete(final boolean success) {
    // Ignores a callback that arrives after the fragment has left its activity. On success the
    // step-three narrative is set, and the step-three fragment replaces this one in the payment
    // container with a back-stack entry. An IllegalStateException, which a commit after state
    // saving raises, is printed rather than logged.
    try {
      if (getActivity() == null || !isAdded()) {
        return;
      }
      Common.hideProgressDialog(getActivity());
      if (success) {
        // Display the next step of the Make a One-Time Payment process.
        ((PaymentMakeOneTimeActivity)getActivity()).setNarrativeText(((PaymentMakeOneTimeActivity)getActivity()).getStepThreeNarrative());
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.frag_slide_in_right,
                                        R.anim.frag_slide_out_left,
                                        R.anim.frag_slide_in_left,
                                        R.anim.frag_slide_out_right);
        transaction.replace(R.id.activity_payment_make_one_time_container, new PaymentMakeOneTimeStepThreeFrag());
        transaction.addToBackStack(null);
        transaction.commit();
      }
    } catch (final IllegalStateException ise) {
      ise.printStackTrace();
    } catch (final Exception ex) {
      Common.logException(ex);
    }
  }

  /**
   * These listener callbacks have no work on this screen.
   */
  @Override
  public void OnGetAccountBalanceComplete(final boolean success) {
  }

  @Override
  public void OnPaymentComplete(final boolean success) {
  }

  @Override
  public void OnPaymentConfigComplete(final boolean success) {
  }

  /**
   * OnGetPaymentAccountComplete.
   *
   * @param success true for successful, false if an error occurs.
   */
  @Override
  public void OnGetPaymentAccountComplete(final boolean success) {
    // Runs after every account load, successful or not. It stops the swipe spinner, hides the
    // progress dialog if the other two loaders are done, and redraws the grid and both settings
    // buttons from the lists currently held.
    try {
      if (getView() != null) {
        mRefreshLayout.setRefreshing(false);
      }
      if (mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted && mTextToPaySettingsGetTaskCompleted) {
        Common.hideProgressDialog(getActivity());
      }
      // In the payment flow, the activity's WIPS values override those just copied from the web
      // service.
      if (getActivity() instanceof PaymentMakeOneTimeActivity) {
        mWIPSNumber = ((PaymentMakeOneTimeActivity)getActivity()).getWIPSNumber();
        mWIPSProvider = ((PaymentMakeOneTimeActivity)getActivity()).getWIPSProvider();
        mWIPSUrl = ((PaymentMakeOneTimeActivity)getActivity()).getWIPSUrl();
      }
      updateAccountGrid();
      // Cleared after the redraw whether or not the load succeeded, so a failed reload also ends
      // the pending refresh.
      mNeedsRefresh = false;
      updateRefundButton();
      updateTextToPayButton();
    } catch (final Exception ex) {
      Common.logException(ex);
    }
  }

  @Override
  public void onCreditCardEditCompleted() {
    // A finished card edit triggers a full reload so that the new or changed card appears.
    getPaymentAccounts();
  }

  /**
   * onCreditCardEditCancelled.
   */
  @Override
  public void onCreditCardEditCancelled() {
    // Nothing to implement.
  }

  /**
   * Only the two known hosts can show the progress dialog; with any other host nothing appears.
   * Hiding goes through Common.hideProgressDialog instead.
   */
  private void tryShowProgressDialog() {
    if (getActivity() instanceof BlankActivity) {
      ((BlankActivity)getActivity()).showProgressDialog(true);
    } else if (getActivity() instanceof PaymentMakeOneTimeActivity) {
      ((PaymentMakeOneTimeActivity)getActivity()).showProgressDialog(true);
    }
  }

  /**
   * refreshRequest - called when the swipe refresh layout is activated.
   */
  @Override
  public void refreshRequest() {
    // Request a refresh from the server for the payment accounts.
    mNeedsRefresh = true;
    // The swipe spinner stays on until OnGetPaymentAccountComplete turns it off, and the task
    // shows no progress dialog meanwhile.
    getPaymentAccounts();
  }

  /**
   * OnErrorMessage - not handled by this fragment.
   *
   * @param errorMessage string containing the error text.
   */
  @Override
  public void OnErrorMessage(final String errorMessage) {
  }

  @Override
  public void OnCancelWebservice() {
  }

  @Override
  public void OnPaymentDetailUpdate() {
  }

  /**
   * onCancelRequest - goes back and stops the account request if it is still running.
   */
  @Override
  public void onCancelRequest() {
    // Goes back first, then cancels the account load if it is still running. A cancelled AsyncTask
    // runs onCancelled instead of onPostExecute.
    if (getActivity() != null) {
      getActivity().onBackPressed();
    }
    // If the task was running in the background, stop it.
    if (mGetAccountsTask != null && !mGetAccountsTask.isCancelled()) {
      mGetAccountsTask.cancel(true);
    }
  }

  /**
   * updateRefundButton - updates the refund section and the button used to select the refund debit card.
   */
  private void updateRefundButton() {
    // The whole refund section shows or hides with mIsRefundEnabled, so it stays hidden until
    // RefundSettingsGetTask reports support in View mode.
    if (getView() == null) {
      return;
    }
    final TextView lblTitle = getView().findViewById(R.id.lbl_fragment_payment_accounts_refund_title);
    lblTitle.setVisibility(mIsRefundEnabled ? View.VISIBLE : View.GONE);
    final StringBuilder refundMessage = new StringBuilder();
    refundMessage.append(getString(R.string.payment_account_refund_message));
    // Show the fee, if applicable.
    if (mRefundServiceFee > 0) {
      // The fee sentence is appended only for a positive fee, formatted with the profile's
      // currency code. A fee of 0 adds nothing.
      final NumberFormat fmt = Formatter.getCurrencyFormatter(mProfile.getCurrencyCode());
      refundMessage.append(" ").append(String.format(getString(R.string.payment_account_refund_fee), fmt.format(mRefundServiceFee)));
    }
    final TextView lblDescription = getView().findViewById(R.id.lbl_fragment_payment_accounts_refund_description);
    lblDescription.setVisibility(mIsRefundEnabled ? View.VISIBLE : View.GONE);
    lblDescription.setText(refundMessage.toString());
    // Configure the drop down list for selecting the account to refund.
    CreditCardAccount selectedRefundAccount = null;
    // The refund account is looked up only among the debit cards. If its ID matches none of them,
    // the button shows the select prompt and a SELECT link instead of the card.
    for (final CreditCardAccount card : mDebitCardAccounts) {
      if (card.getCardId() == mExistingRefundAccountId) {
        selectedRefundAccount = card;
        break;
      }
    }
    final IconTextView btnRefundAccount = getView().findViewById(R.id.btn_fragment_payment_accounts_refund_account);
    btnRefundAccount.setVisibility(mIsRefundEnabled ? View.VISIBLE : View.GONE);
    btnRefundAccount.setBackground(Color.parseColor("#1A7C59"), Color.parseColor("#0B5546"));
    btnRefundAccount.setIcon(R.drawable.ic_menu_payment);
    if (selectedRefundAccount != null) {
      final String cardAssociation = selectedRefundAccount.getCardAssociation().equalsIgnoreCase("UPay") ? "UnionPay" :
                                     selectedRefundAccount.getCardAssociation();
      btnRefundAccount.setHeaderText(cardAssociation + " " + getString(R.string.payment_account_db_abbr));
      btnRefundAccount.setSubText(selectedRefundAccount.getCardNumber());
      btnRefundAccount.setSubTextVisible(View.VISIBLE);
      btnRefundAccount.setLinkText(getString(R.string.change).toUpperCase());
    } else {
      btnRefundAccount.setHeaderText(getString(R.string.payment_account_refund_select_card));
      btnRefundAccount.setSubText("");
      btnRefundAccount.setSubTextVisible(View.GONE);
      btnRefundAccount.setLinkText(getString(R.string.select));
    }
    // Each tap builds a new dropdown listing the debit cards and preselects the current refund
    // card. Save is wired to RefundSettingsSetTask, and the destructive button is wired to a
    // confirmed save with ID zero.
    btnRefundAccount.setOnClickListener(view -> {
      // Find the selected index.
      int selectedIndex = -1;
      for (int i = 0; i < mDebitCardAccounts.size(); i++) {
        final CreditCardAccount card = mDebitCardAccounts.get(i);
        if (card.getCardId() == mExistingRefundAccountId) {
          selectedIndex = i;
          break;
        }
      }
      final IconActionDropDown refundAccountDropDown = new IconActionDropDown(getActivity());
      // With dismiss-on-select off, tapping a card only records mNewRefundAccountId, and the
      // positive button commits it.
      refundAccountDropDown.setDismissOnSelect(false);
      refundAccountDropDown.setObjects(mDebitCardAccounts);
      refundAccountDropDown.setTitle(getString(R.string.payment_account_refund_title));
      refundAccountDropDown.setOnOptionSelectedListener((dialog, item, position) -> {
        if (position >= 0 && position <= mDebitCardAccounts.size()) {
          // Find the selected account by its position.
          final CreditCardAccount selectedCard = mDebitCardAccounts.get(position);
          if (selectedCard != null) {
            // Store the selected account ID.
            mNewRefundAccountId = selectedCard.getCardId();
          }
        }
      });
      refundAccountDropDown.setPositiveButtonVisibility(View.VISIBLE);
      refundAccountDropDown.setPositiveButtonOnClickListener(view1 -> {
        refundAccountDropDown.hideOptionsDialog();
        // Update the selected card.
        if (mNewRefundAccountId > 0 && mNewRefundAccountId != mExistingRefundAccountId) {
          // Cancels any earlier save so that only the newest request runs. Nothing is sent when
          // the choice equals the current card.
          if (mRefundSetTask != null) {
            mRefundSetTask.cancel(true);
          }
          mRefundSetTask = new RefundSettingsSetTask();
          // The chosen ID is passed as the task's single parameter and read as params[0].
          mRefundSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNewRefundAccountId);
        }
      });
      // The delete button appears only when a refund card is currently set.
      refundAccountDropDown.setDestructiveButtonVisibility(mExistingRefundAccountId > 0 ? View.VISIBLE : View.GONE);
      refundAccountDropDown.setDestructiveButtonOnClickListener(view1 -> {
        // Confirm the delete.
        refundAccountDropDown.hideOptionsDialog();
        Common.createWarningDialog(getActivity(),
                                   getString(R.string.payment_account_refund_delete),
                                   "",
                                   getString(R.string.delete),
                                   getString(android.R.string.cancel),
                                   (dialog, which) -> {
                                     if (mRefundSetTask != null) {
                                       mRefundSetTask.cancel(true);
                                     }
                                     mRefundSetTask = new RefundSettingsSetTask();
                                     // The confirmed delete sends an account ID of zero through
                                     // the same save task.
                                     mRefundSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.parseLong("0"));
                                   },
                                   (dialog, which) -> dialog.dismiss());
      });
      // Locates the terms phrase in the formatted footnote and sets a click span from there to the
      // end of the text.
      final String refundFootnote = getString(R.string.by_clicking_i_agree_to,
                                              getString(R.string.save),
                                              getString(R.string.terms_and_conditions));
      final SpannableStringBuilder sb = new SpannableStringBuilder(refundFootnote);
      final PaymentAccountsTermsClickSpan termsClick = new PaymentAccountsTermsClickSpan(PaymentAccountsFragment.this);
      if (sb.length() > 0) {
        sb.setSpan(termsClick, refundFootnote.indexOf(getString(R.string.terms_and_conditions)), refundFootnote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      refundAccountDropDown.setFootnote(sb.toString());
      // Preselects only an index inside the debit list; -1 means no current refund card.
      if (selectedIndex >= 0 && selectedIndex < mDebitCardAccounts.size()) {
        refundAccountDropDown.selectOption(selectedIndex);
      }
      refundAccountDropDown.showOptionsDialog();
    });
  }

  /**
   * Fills the text-to-pay button from the loaded default account and PIN. It then wires a dialog
   * that lists the usable accounts with a PIN field and saves both together. It returns early
   * without a view or when the profile hides text-to-pay, leaving the button as the layout defined
   * it.
   */
  private void updateTextToPayButton() {
    if (getView() == null) {
      return;
    }
    final ResidentProfile profile = Common.getResidentProfile(getActivity());
    if (!profile.showTextToPay()) {
      return;
    }
    final TextView lblTitle = getView().findViewById(R.id.lbl_fragment_payment_accounts_text_to_pay_title);
    lblTitle.setText(getString(R.string.payment_account_text_to_pay_title).toUpperCase());
    lblTitle.setVisibility(profile.showTextToPay() ? View.VISIBLE : View.GONE);
    final TextView lblDescription = getView().findViewById(R.id.lbl_fragment_payment_accounts_text_to_pay_description);
    lblDescription.setVisibility(profile.showTextToPay() ? View.VISIBLE : View.GONE);
    // Configure the drop down list for selecting the default payment account.
    BankAccount selectedBankAccount = null;
    CreditCardAccount selectedCreditCardAccount = null;
    CreditCardAccount selectedDebitCardAccount = null;
    String fromColor = "";
    String toColor = "";
    int icon = R.drawable.ic_account_add;
    // For ACH, the default ID is matched against bank account IDs. If that finds nothing, or the
    // type is a card type, credit cards and then debit cards are matched by card ID. The NONE type
    // skips every lookup and keeps the add icon and the plain background.
    if (mDefaultPaymentAccountType == Common.PaymentType.ACH) {
      for (final BankAccount bankAccount : mBankAccounts) {
        if (bankAccount.getAccountId() == mDefaultPaymentAccountId) {
          selectedBankAccount = bankAccount;
          fromColor = "#1B5663";
          toColor = "#113F58";
          // Savings and checking accounts get the same two icons as their grid tiles.
          icon = selectedBankAccount.getAccountType() == Common.PaymentBankAccountType.Saving ? R.drawable.ic_accounts_bank : R.drawable.ic_accounts_bank_checking;
          break;
        }
      }
    }
    if (selectedBankAccount == null && mDefaultPaymentAccountType != Common.PaymentType.NONE) {
      for (final CreditCardAccount creditCardAccount : mCreditCardAccounts) {
        if (creditCardAccount.getCardId() == mDefaultPaymentAccountId) {
          fromColor = "#1A7C59";
          toColor = "#0B5546";
          icon = R.drawable.ic_menu_payment;
          selectedCreditCardAccount = creditCardAccount;
          break;
        }
      }
      if (selectedCreditCardAccount == null) {
        for (final CreditCardAccount debitCardAccount : mDebitCardAccounts) {
          if (debitCardAccount.getCardId() == mDefaultPaymentAccountId) {
            fromColor = "#1A7C59";
            toColor = "#0B5546";
            icon = R.drawable.ic_menu_payment;
            selectedDebitCardAccount = debitCardAccount;
            break;
          }
        }
      }
    }
    final IconTextView btnTextToPay = getView().findViewById(R.id.btn_fragment_payment_accounts_text_to_pay);
    btnTextToPay.setVisibility(profile.showTextToPay() ? View.VISIBLE : View.GONE);
    btnTextToPay.setIcon(icon);
    // The colors stay empty when no account matched, which selects the plain clickable background.
    if (fromColor != null && fromColor.length() > 0 && toColor != null && toColor.length() > 0) {
      btnTextToPay.setBackground(Color.parseColor(fromColor), Color.parseColor(toColor));
    } else {
      btnTextToPay.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));
    }
    // A matched account shows its name or card line, the PIN as sub-text and a CHANGE link.
    // Without a match, the button shows a select prompt with no sub-text.
    if (selectedBankAccount != null) {
      btnTextToPay.setHeaderText(selectedBankAccount.getAccountHolderName());
      btnTextToPay.setSubText(String.format("PIN: %s", mPIN));
      btnTextToPay.setSubTextVisible(View.VISIBLE);
      btnTextToPay.setLinkText(getString(R.string.change).toUpperCase());
    } else if (selectedCreditCardAccount != null) {
      final String cardAssociation;
      cardAssociation = (selectedCreditCardAccount.getCardAssociation().equalsIgnoreCase("UPay") ? "UnionPay" :
                         selectedCreditCardAccount.getCardAssociation());
      btnTextToPay.setHeaderText(String.format("%s %s %s", cardAssociation, getString(R.string.payment_account_cc_abbr), selectedCreditCardAccount.getCardNumber()));
      btnTextToPay.setSubText(String.format("PIN: %s", mPIN));
      btnTextToPay.setSubTextVisible(View.VISIBLE);
      btnTextToPay.setLinkText(getString(R.string.change).toUpperCase());
    } else if (selectedDebitCardAccount != null) {
      final String cardAssociation;
      cardAssociation = (selectedDebitCardAccount.getCardAssociation().equalsIgnoreCase("UPay") ? "UnionPay" :
                         selectedDebitCardAccount.getCardAssociation());
      btnTextToPay.setHeaderText(String.format("%s %s %s", cardAssociation, getString(R.string.payment_account_db_abbr), selectedDebitCardAccount.getCardNumber()));
      btnTextToPay.setSubText(String.format("PIN: %s", mPIN));
      btnTextToPay.setSubTextVisible(View.VISIBLE);
      btnTextToPay.setLinkText(getString(R.string.change).toUpperCase());
    } else {
      btnTextToPay.setHeaderText(getString(R.string.payment_account_text_to_pay_select));
      btnTextToPay.setSubText("");
      btnTextToPay.setSubTextVisible(View.GONE);
      btnTextToPay.setLinkText(getString(R.string.select).toUpperCase());
    }
    btnTextToPay.setOnClickListener(view -> {
      // Option #1 - ACH Payments.
      mNewTextToPayAccountDescription = "";
      // The description is reset first so that an earlier unsaved choice does not carry into this
      // dialog. Only banks with verification status NA are offered, so bank positions in the
      // dialog index this filtered list, not mBankAccounts.
      final ArrayList<BankAccount> enabledBanks = new ArrayList<>();
      for (final BankAccount bank : mBankAccounts) {
        if (bank.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA) {
          enabledBanks.add(bank);
        }
      }
      // Option #2 - Credit Card Payments, Option #3 - Debit Card Payments.
      final ArrayList<String> creditCards = new ArrayList<>();

      // The options run enabled banks first, then credit cards, then debit cards, and
      // selectedIndex is the position of the current default. For example, 2 enabled banks, 3
      // credit cards and a default equal to debit card 1 give 3 + 1 + 2 = 6.
      int selectedIndex = -1;
      for (int i = 0; i < enabledBanks.size(); i++) {
        final BankAccount bank = enabledBanks.get(i);
        creditCards.add(String.format("%s %s %s", bank.getAccountHolderName(), bank.getAccountType() == Common.PaymentBankAccountType.Checking ? "Chk" : "Svg",
                                      bank.getAccountNumber()));
        if (bank.getAccountId() == mDefaultPaymentAccountId) {
          // The description for the current default is prepared here, so saving without touching
          // the list resends the same account.
          mNewTextToPayAccountDescription = String.format("%s#%s %s  %s#ACH", bank.getAccountId(), bank.getAccountHolderName(),
                                                          bank.getAccountType() == Common.PaymentBankAccountType.Checking ? "Chk" :
                                                          "Svg", bank.getAccountNumber());
          selectedIndex = i;
        }
      }
      for (int i = 0; i < mCreditCardAccounts.size(); i++) {
        final CreditCardAccount card = mCreditCardAccounts.get(i);
        final String cardAssociation = card.getCardAssociation().equalsIgnoreCase("UPay") ? "UnionPay" : card.getCardAssociation();
        creditCards.add(String.format("%s %s", cardAssociation, card.getCardNumber()));
        if (card.getCardId() == mDefaultPaymentAccountId) {
          selectedIndex = enabledBanks.size() + i;
          mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s", card.getCardId(), card.getCardAssociation(), card.getCardNumber(),
                                                          card.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", card.getCardAssociation());
        }
      }
      for (int i = 0; i < mDebitCardAccounts.size(); i++) {
        final CreditCardAccount card = mDebitCardAccounts.get(i);
        final String cardAssociation = card.getCardAssociation().equalsIgnoreCase("UPay") ? "UnionPay" : card.getCardAssociation();
        creditCards.add(String.format("%s %s", cardAssociation, card.getCardNumber()));
        if (card.getCardId() == mDefaultPaymentAccountId) {
          selectedIndex = mCreditCardAccounts.size() + i + enabledBanks.size();
          mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s", card.getCardId(), card.getCardAssociation(), card.getCardNumber(),
                                                          card.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", card.getCardAssociation());
        }
      }

      final IconActionDropDown defaultPaymentAccountDropDown = new IconActionDropDown(getActivity());
      defaultPaymentAccountDropDown.setDismissOnSelect(false);
      defaultPaymentAccountDropDown.setOptions(creditCards);
      defaultPaymentAccountDropDown.setTitle(getString(R.string.payment_account_text_to_pay_title));
      // Reverses the layout above. With 2 banks and 3 credit cards, position 6 becomes 4 after
      // subtracting the banks, then 1 after subtracting the credit cards, which selects debit card
      // 1. Negative positions are ignored, and the description is cleared first so an unmatched
      // position leaves nothing to save.
      defaultPaymentAccountDropDown.setOnOptionSelectedListener((dialog, item, position) -> {
        // Skip over an invalid response.
        if (position < 0) {
          return;
        }
        mNewTextToPayAccountDescription = "";

        if (position < enabledBanks.size()) {
          // Handle an ACH option.
          final BankAccount selectedBank = enabledBanks.get(position);
          if (selectedBank != null) {
            // Store the selected account description.
            mNewTextToPayAccountDescription = String
                .format("%s#%s %s  %s#ACH", selectedBank.getAccountId(), selectedBank.getAccountHolderName(),
                        selectedBank.getAccountType() == Common.PaymentBankAccountType.Checking ? "Chk" : "Svg", selectedBank.getAccountNumber());
          }
        } else {
          position -= enabledBanks.size();
          if (position < mCreditCardAccounts.size()) {
            // Find the selected account by its position.
            final CreditCardAccount selectedCard = mCreditCardAccounts.get(position);
            if (selectedCard != null) {
              // Store the selected account description.
              mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s",
                                                              selectedCard.getCardId(),
                                                              selectedCard.getCardAssociation(),
                                                              selectedCard.getCardNumber(),
                                                              selectedCard.getCardType() != Common.PaymentType.CreditCard ? "DB"
                                                                                                                          : "CC",
                                                              selectedCard.getCardAssociation());
            }
          } else {
            position -= mCreditCardAccounts.size();
            if (position < mDebitCardAccounts.size()) {
              // Find the selected account by its position.
              final CreditCardAccount selectedCard = mDebitCardAccounts.get(position);
              if (selectedCard != null) {
                // Store the selected account description.
                mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s",
                                                                selectedCard.getCardId(),
                                                                selectedCard.getCardAssociation(),
                                                                selectedCard.getCardNumber(),
                                                                selectedCard.getCardType() != Common.PaymentType.CreditCard ? "DB"
                                                                                                                            : "CC",
                                                                selectedCard.getCardAssociation());
              }
            }
          }
        }
      });

      // The PIN field is seeded with the current PIN, so a user who changes only the account still
      // sends a PIN.
      mNewPIN = mPIN;
      final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin);
      params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin);
      params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin);
      params.topMargin = getResources().getDimensionPixelSize(R.dimen.margin);
      final EditText pin = new EditText(getActivity());
      pin.setLayoutParams(params);
      pin.setText(mPIN);
      pin.setHint(getString(R.string.payment_account_text_to_pay_pin));
      pin.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_default));
      pin.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
      pin.setHintTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light));
      pin.setBackgroundColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable));
      pin.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      pin.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_button_rounded_solid));
      pin.addTextChangedListener(new TextWatcher() {
        private String mCurrentString = "";

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
          // The watcher removes itself before rewriting the text so that setText does not re-enter
          // afterTextChanged. It strips every character outside A–Z, a–z and 0–9, moves the cursor
          // to the end and copies the result into mNewPIN. For example, typing "12-34" leaves
          // "1234".
          if (!s.toString().equals(mCurrentString)) {
            pin.removeTextChangedListener(this);
            // Keep only letters and digits.
            pin.setText(s.toString().replaceAll("[^a-zA-Z0-9]", ""));
            pin.setSelection(pin.getText().toString().length());
            pin.addTextChangedListener(this);
            mNewPIN = pin.getText().toString();
          }
        }
      });
      defaultPaymentAccountDropDown.setCustomViewContainer(pin);
      defaultPaymentAccountDropDown.setPositiveButtonVisibility(View.VISIBLE);
      defaultPaymentAccountDropDown.setPositiveButtonOnClickListener(view1 -> {
        // Update the selected card.
        final boolean pinIsInvalid = mNewPIN == null || mNewPIN.length() < 4;
        // A PIN shorter than four characters or a missing account shows its own information dialog
        // and keeps the list open, and both missing give a title-only message. The dialog closes
        // only when both checks pass.
        final boolean fieldIsInvalid = mNewTextToPayAccountDescription == null || mNewTextToPayAccountDescription.length() == 0;
        if (fieldIsInvalid && pinIsInvalid) {
          Common.createInformationDialog(getActivity(),
                                         getString(R.string.missing_required_field),
                                         "");
        } else if (pinIsInvalid) {
          Common.createInformationDialog(getActivity(),
                                         getString(R.string.missing_required_field),
                                         getString(R.string.payment_account_text_to_pay_pin_invalid));
        } else if (fieldIsInvalid) {
          Common.createInformationDialog(getActivity(),
                                         getString(R.string.missing_required_field),
                                         getString(R.string.payment_account_text_to_pay_account_invalid));
        } else {
          defaultPaymentAccountDropDown.hideOptionsDialog();
          // Update the default account and PIN.
          if (mNewTextToPayAccountDescription != null && mNewTextToPayAccountDescription.length() > 0 && mNewPIN != null && mNewPIN.length() > 0) {
            // Cancels any earlier save still running, then starts a new one with the PIN and
            // description captured at this moment.
            if (mTextToPaySetTask != null) {
              mTextToPaySetTask.cancel(true);
            }
            mTextToPaySetTask = new TextToPaySettingsSetTask(mNewPIN, mNewTextToPayAccountDescription);
            mTextToPaySetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
        }
      });
      defaultPaymentAccountDropDown.setDestructiveButtonVisibility(View.GONE);
      defaultPaymentAccountDropDown.setFootnote(getString(R.string.payment_account_text_to_pay_footnote));
      if (selectedIndex >= 0) {
        defaultPaymentAccountDropDown.selectOption(selectedIndex);
      }
      defaultPaymentAccountDropDown.showOptionsDialog();
    });
  }

  /**
   * getPaymentAccounts - cancels the account get task if it is currently running and starts a new task.
   */
  private void getPaymentAccounts() {
    // Cancelling the previous load first means its onPostExecute will not run, so an older
    // response cannot replace the lists after a newer load starts.
    if (mGetAccountsTask != null) {
      mGetAccountsTask.cancel(true);
    }
    mGetAccountsTask = new PaymentAccountsGetTask();
    mGetAccountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * PaymentAccountsPageMode - defines the mode that the fragment should run.
   */
  public enum PaymentAccountsPageMode {
    /**
     * View manages the accounts and settings. The other three modes pick an account for a payment
     * flow, and each checks its own enabled-type flags.
     */
    View, MakeOneTimePayment, AutopaySetup, ReservationPayment
  }

  private class PaymentAccountsGetTask extends AsyncTask<Void, Void, Void> {
    /**
     * Created together with the task, using the activity at that moment. It holds the loaded data
     * and any error code or message until onPostExecute reads them.
     */
    private final PaymentAccountsGetWs mWebService = new PaymentAccountsGetWs(getActivity());

    public PaymentAccountsGetTask() {
    }

    @Override
    protected void onPreExecute() {
      // Only show progress if a refresh did not request this call.
      if (mRefreshLayout == null || !mRefreshLayout.isRefreshing()) {
        // A swipe refresh already shows its own spinner, so no progress dialog is added.
        tryShowProgressDialog();
      }
    }

    @Override
    protected Void doInBackground(final Void... params) {
      // Every failure cancels the task, so AsyncTask calls onCancelled rather than onPostExecute.
      // A certificate failure is marked with its error code so that onCancelled can offer a retry.
      try {
        // Retrieve the list of accounts using the Web Service.
        mWebService.getPaymentAccounts();
      } catch (final RentCafeResidentException ex) {
        mWebService.setErrorMessage(ex.getMessage());
        cancel(true);
      } catch (final RentCafeCertificateException ex) {
        // Cancel the task and allow the user to try again.
        mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
        cancel(true);
      } catch (final Exception ex) {
        // Log the error and cancel the task.
        Common.logException(ex);
        cancel(true);
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      try {
        // Indicate that the background task is completed.
        mAccountGetTaskCompleted = true;
        // A timeout error code logs the resident out. A non-empty error message without an
        // exception reports failure. Only when neither applies are the lists replaced.
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
          Common.timeoutLogout(getActivity());
          OnGetPaymentAccountComplete(false);
        } else if (mWebService.getErrorMessage().length() > 0) {
          OnGetPaymentAccountComplete(false);
        }
        // Get the data the webservice returned.
        else {
          mWIPSNumber = mWebService.getWIPSNumber();
          mWIPSProvider = mWebService.getWIPSProvider();
          mWIPSUrl = mWebService.getWIPSUrl();
          // Add the bank accounts.
          mBankAccounts.clear();
          // Each list is cleared and refilled, so accounts removed on the server disappear from
          // the grid.
          mBankAccounts.addAll(mWebService.getBankAccounts());
          // Add the credit card accounts.
          mCreditCardAccounts.clear();
          mCreditCardAccounts.addAll(mWebService.getCreditCardAccounts());
          // Add the debit card accounts.
          mDebitCardAccounts.clear();
          mDebitCardAccounts.addAll(mWebService.getDebitCardAccounts());
          // Stores on the shared resident profile whether ACH verification is in use, which the
          // bank tile click checks before allowing selection.
          Common.getResidentProfile(getActivity()).setIsUsingAchVerification(mWebService.isUsingVerification());
          // Set the narrative text.
          mBottomMenuBar.setNarrativeText(Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));

          // Success is reported only after the lists, WIPS values and narrative are updated,
          // because OnGetPaymentAccountComplete redraws from them.
          OnGetPaymentAccountComplete(true);
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }

    @Override
    protected void onCancelled() {
      try {
        // A certificate error asks the user and, on retry, starts a new task in mGetAccountsTask,
        // leaving the completion flag unchanged until that task ends. Any other cancellation,
        // including one from onStop or getPaymentAccounts, marks the load complete and redraws
        // with the current lists.
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
          Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
            // Retry the request.
            mGetAccountsTask = new PaymentAccountsGetTask();
            mGetAccountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }).show();
        } else {
          mAccountGetTaskCompleted = true;
          OnGetPaymentAccountComplete(false);
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }
  }

  /**
   * RefundSettingsSetTask
   */
  private class RefundSettingsSetTask extends AsyncTask<Long, Void, Void> {
    /**
     * Created without a context; the activity is passed with each call in doInBackground.
     */
    private final PaymentRefundSettingsSetWs mWebService = new PaymentRefundSettingsSetWs();
    // Kept so that a retry sends the same account again.
    private Long mAccountId;

    public RefundSettingsSetTask() {
    }

    @Override
    protected void onPreExecute() {
      // Show a progress dialog.
      tryShowProgressDialog();
    }

    @Override
    protected Void doInBackground(final Long... params) {
      try {
        // Save the refund account.
        mAccountId = params[0];
        mWebService.setRefundSettings(getActivity(), params[0]);
      } catch (final RentCafeResidentException ex) {
        mWebService.setErrorMessage(ex.getMessage());
        cancel(true);
      } catch (final RentCafeCertificateException ex) {
        mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
        cancel(true);
      } catch (final Exception ex) {
        // Log the error and cancel the task.
        Common.logException(ex);
        cancel(true);
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      try {
        // The progress dialog is hidden before the result is checked. On success a confirmation
        // with a Done button appears. Done starts RefundSettingsGetTask, whose onPreExecute
        // dismisses this confirmation. A non-empty error message ends quietly here.
        Common.hideProgressDialog(getActivity());
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
          Common.timeoutLogout(getActivity());
        } else if (mWebService.getErrorMessage().length() == 0) {
          // Show the confirmation and reload the settings when the user taps Done.
          mRefundConfirmationDialog = Common.showConfirmationDialog(
              getContext(),
              new SpannableString(getString(R.string.payment_account_refund_success)),
              null,
              "",
              true,
              null,
              null,
              getString(R.string.done).toUpperCase(),
              view -> {
                // Refresh the status of the account.
                mRefundGetTask = new RefundSettingsGetTask();
                mRefundGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
              });
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }

    @Override
    protected void onCancelled() {
      try {
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
          Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
            mRefundSetTask = new RefundSettingsSetTask();
            // The retry reuses the account ID saved in doInBackground.
            mRefundSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAccountId);
          }).show();
        } else {
          Common.hideProgressDialog(getActivity());
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }
  }

  /**
   * RefundSettingsGetTask
   */
  private class RefundSettingsGetTask extends AsyncTask<Void, Void, Void> {
    private final PaymentRefundSettingsGetWs mWebService = new PaymentRefundSettingsGetWs();

    public RefundSettingsGetTask() {
    }

    @Override
    protected void onPreExecute() {
      // Show a progress dialog.
      tryShowProgressDialog();
      // Closes the refund confirmation when this load was started from its Done button; on the
      // first load the field is still null.
      if (mRefundConfirmationDialog != null) {
        mRefundConfirmationDialog.dismiss();
      }
    }

    @Override
    protected Void doInBackground(final Void... params) {
      try {
        // Fetch the refund settings.
        mWebService.getRefundSettings(getActivity());
      } catch (final RentCafeResidentException ex) {
        mWebService.setErrorMessage(ex.getMessage());
        cancel(true);
      } catch (final RentCafeCertificateException ex) {
        mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
        cancel(true);
      } catch (final Exception ex) {
        // Log the error and cancel the task.
        Common.logException(ex);
        cancel(true);
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      try {
        // Completion is marked before the error checks, so a failed or timed-out load still lets
        // the other loaders hide the progress dialog.
        mRefundSettingsGetTaskCompleted = true;
        if (mAccountGetTaskCompleted && mTextToPaySettingsGetTaskCompleted) {
          Common.hideProgressDialog(getActivity());
        }
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
          Common.timeoutLogout(getActivity());
        } else if (mWebService.getErrorMessage().length() == 0) {
          // Both the server's support flag and View mode must hold for the refund section to show.
          // The fee and current card ID then drive updateRefundButton.
          mIsRefundEnabled = mWebService.isRefundSupported() && mFragmentMode == PaymentAccountsPageMode.View;
          mRefundServiceFee = mWebService.getServiceFee();
          mExistingRefundAccountId = mWebService.getRefundAccountId();
          updateRefundButton();
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }

    @Override
    protected void onCancelled() {
      try {
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
          Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
            mRefundGetTask = new RefundSettingsGetTask();
            mRefundGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }).show();
        } else {
          // A cancellation without a certificate error counts as completion for the progress
          // dialog but leaves the refund settings and button unchanged.
          mRefundSettingsGetTaskCompleted = true;
          if (mAccountGetTaskCompleted && mTextToPaySettingsGetTaskCompleted) {
            Common.hideProgressDialog(getActivity());
          }
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }
  }

  /**
   * TextToPaySettingsSetTask
   */
  private class TextToPaySettingsSetTask extends AsyncTask<Void, Void, Void> {
    private final PaymentTextToPaySettingsSetWs mWebService = new PaymentTextToPaySettingsSetWs();
    /**
     * The PIN and description are kept so that the certificate retry in onCancelled resends
     * exactly the same values.
     */
    private final String mPin;
    private final String mAccountDescription;

    TextToPaySettingsSetTask(final String pin, final String accountDescription) {
      mPin = pin;
      mAccountDescription = accountDescription;
    }

    @Override
    protected void onPreExecute() {
      // Show a progress dialog.
      tryShowProgressDialog();
    }

    @Override
    protected Void doInBackground(final Void... params) {
      try {
        // Save the text-to-pay settings.
        mWebService.setTextToPaySettings(getActivity(), mPin, mAccountDescription);
      } catch (final RentCafeResidentException ex) {
        mWebService.setErrorMessage(ex.getMessage());
        cancel(true);
      } catch (final RentCafeCertificateException ex) {
        mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
        cancel(true);
      } catch (final Exception ex) {
        // Log the error and cancel the task.
        Common.logException(ex);
        cancel(true);
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      try {
        // Follows the refund save: it hides progress and handles a timeout. On success it shows a
        // confirmation whose Done button reloads the text-to-pay settings through
        // TextToPaySettingsGetTask.
        Common.hideProgressDialog(getActivity());
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
          Common.timeoutLogout(getActivity());
        } else if (mWebService.getErrorMessage().length() == 0) {
          // Show the confirmation and reload the settings when the user taps Done.
          mTextToPayConfirmationDialog = Common.showConfirmationDialog(
              getContext(),
              new SpannableString(getString(R.string.payment_account_text_to_pay_confirm)),
              null,
              "",
              true,
              null,
              null,
              getString(R.string.done).toUpperCase(),
              view -> {
                // Refresh the status of the account.
                mTextToPayGetTask = new TextToPaySettingsGetTask();
                mTextToPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
              });
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }

    @Override
    protected void onCancelled() {
      try {
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
          Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
            mTextToPaySetTask = new TextToPaySettingsSetTask(mPin, mAccountDescription);
            mTextToPaySetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }).show();
        } else {
          Common.hideProgressDialog(getActivity());
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }
  }

  /**
   * TextToPaySettingsGetTask
   */
  private class TextToPaySettingsGetTask extends AsyncTask<Void, Void, Void> {
    private final PaymentTextToPaySettingsGetWs mWebService = new PaymentTextToPaySettingsGetWs();

    public TextToPaySettingsGetTask() {
    }

    @Override
    protected void onPreExecute() {
      // Show a progress dialog.
      tryShowProgressDialog();
      // Closes the save confirmation when this load was started from its Done button.
      if (mTextToPayConfirmationDialog != null) {
        mTextToPayConfirmationDialog.dismiss();
      }
    }

    @Override
    protected Void doInBackground(final Void... params) {
      try {
        // Fetch the text-to-pay settings.
        mWebService.getTextToPaySettings(getActivity());
      } catch (final RentCafeResidentException ex) {
        mWebService.setErrorMessage(ex.getMessage());
        cancel(true);
      } catch (final RentCafeCertificateException ex) {
        mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
        cancel(true);
      } catch (final Exception ex) {
        // Log the error and cancel the task.
        Common.logException(ex);
        cancel(true);
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      try {
        // Completion is flagged before error handling. On success, the default account ID, type
        // and PIN replace the old values, and the button is rebuilt from the account lists already
        // loaded.
        mTextToPaySettingsGetTaskCompleted = true;
        if (mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted) {
          Common.hideProgressDialog(getActivity());
        }
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
          Common.timeoutLogout(getActivity());
        } else if (mWebService.getErrorMessage().length() == 0) {
          mDefaultPaymentAccountId = mWebService.getDefaultPaymentAccountId();
          mDefaultPaymentAccountType = mWebService.getDefaultPaymentAccountType();
          mPIN = mWebService.getPin();
          updateTextToPayButton();
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }

    @Override
    protected void onCancelled() {
      try {
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
          Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
            mTextToPayGetTask = new TextToPaySettingsGetTask();
            mTextToPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }).show();
        } else {
          // A cancellation without a certificate error counts as completion but keeps the previous
          // default account and PIN.
          mTextToPaySettingsGetTaskCompleted = true;
          if (mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted) {
            Common.hideProgressDialog(getActivity());
          }
        }
      } catch (final Exception ex) {
        Common.logException(ex);
      }
    }
  }
}
