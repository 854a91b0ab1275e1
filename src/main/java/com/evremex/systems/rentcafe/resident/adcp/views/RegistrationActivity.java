/*
 * Hosts the user registration flow: it loads the property list fragment into the registration
 * container, labels a three-step progress indicator and sets up an action bar with a property
 * search field and a country flag menu. A search query reaches the activity as an ACTION_SEARCH
 * intent, either at launch or through onNewIntent. handleIntent then starts a PropertySearchTask
 * on the thread pool, which calls the property search web service for the stored country and
 * passes the results to the list fragment if it is still shown. Only one task is tracked at a
 * time, and a new search cancels the previous one. A back press goes first to the current fragment
 * when it implements Common.OnBackClickListener. The cloud message receiver is only registered
 * between onStart and onStop.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.adcp.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RegistrationPropertySearchWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.WebServiceUtil;

/**
 * The registration container activity is used to host all
 * of the required fragments for user registration.
 */
public class RegistrationActivity extends AppCompatActivity {
    /**
     * The three-step progress indicator. Fragments reach it through getStepView;
     * RegistrationCompleteFragment, for example, hides it with GONE once registration is finished.
     */
    private PaymentStepView mStepView;

    /**
     * Stores the task used to search for properties
     */
    private PropertySearchTask mPropertySearchTask;

    /**
     * The search options from the action bar.
     */
    private MenuItem mSearchMenuItem;

    /**
     * The search view for the action bar.
     */
    private SearchView mSearchView;

    /**
     * Manages incoming push notifications
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    /**
     * Package-private accessor; it returns null until onCreateOptionsMenu has run, and the menu
     * item is replaced each time the menu is rebuilt.
     */
    MenuItem getSearchMenuItem() {
        return mSearchMenuItem;
    }

    /**
     * Like the menu item, this is null before the first onCreateOptionsMenu and is replaced
     * whenever invalidateOptionsMenu rebuilds the menu.
     */
    SearchView getSearchView() {
        return mSearchView;
    }

    /**
     * Called when the activity is created to initialise the layout and the first fragment.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the step view lookup and the fragment transaction below,
        // which both depend on ids from it.
        setContentView(R.layout.activity_registration);

        // Set up the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // If the activity was launched with a search intent, the search task starts here, before
        // the step view and list fragment exist; onPreExecute copes because it checks the search
        // view and menu item for null.
        handleIntent(getIntent());

        // Change status bar color for Lollipop and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window must draw the system bar backgrounds itself, or a status bar color set
            // for it has no effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        mStepView = findViewById(R.id.psv_activity_registration_steps);
        // The labels are in step order (search, register, verify), and each is upper-cased with
        // the default locale.
        mStepView.setLabels(new String[] {
                getString(R.string.registration_search).toUpperCase(),
                getString(R.string.registration_register).toUpperCase(),
                getString(R.string.registration_verify).toUpperCase()
        });

        RegistrationPropertyListFragment fragment = RegistrationPropertyListFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag lets other code find this fragment. The first fragment is not added to the back
        // stack, so a back press on it reaches the finish() branch of onBackPressed.
        transaction.replace(R.id.container_activity_registration, fragment, "registration_property_list");
        transaction.commit();
    }

    /**
     * Setup CloudMessageBroadcastReceiver to display in-app alerts when receiving a cloud message
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is active only while the activity is visible; it only receives broadcasts
        // whose action matches this filter string.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // check internet connectivity
        if (!WebServiceUtil.hasNetworkConnectivity(this)) {
            // This is a warning only and does not stop the screen. It appears again on every
            // resume while the device stays offline.
            Common.createInformationDialog(RegistrationActivity.this, "", getString(R.string.system_no_internet));
        }
    }

    /**
     * Called when the activity receives a new intent.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Searches sent to the existing instance take the same path as the launch intent.
        // getIntent() still returns the original intent afterwards.
        handleIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregister the BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_registration, menu);

        // set country flag
        int countryIcon = R.drawable.ic_action_flag_us;
        String countryHiddenLabel;
        // Maps the stored country to a flag icon and to its label in R.array.countries. Indices 0
        // to 8 must match both the array order and the dialog switch in onOptionsItemSelected. US
        // keeps the flag set when the icon is declared, and an unmatched country gets the US flag
        // with an empty label.
        switch (Common.getCountry(this)) {
            case AUSTRALIA:
                countryIcon = R.drawable.ic_action_flag_au;
                countryHiddenLabel = getResources().getStringArray(R.array.countries)[0];
                break;
            case CANADA:
                countryIcon = R.drawable.ic_action_flag_ca;
                countryHiddenLabel = getResources().getStringArray(R.array.countries)[1];
                break;
            case INDIA:
                countryIcon = R.drawable.ic_action_flag_in;
                countryHiddenLabel = getResources().getStringArray(R.array.countries)[2];
                break;
            case IRELAND:
                countryIcon = R.drawable.ic_action_flag_irl;
                countryHiddenLabel = getResources().getStringArray(R.array.countries)[3];
                break;
            case MEXICO:
                countryIcon = R.drawable.ic_action_flag_mex;
                countryHiddenLabel = getResources().getStringArray(R.array.countries)[4];
                break;
            case NETHERLANDS:
                countryIcon = R.drawable.ic_action_flag_nl;
                countryHiddenLabel = getResources().getStringArray(R.array.countries)[5];
                break;
            case UAE:
                countryIcon = R.drawable.ic_action_flag_uae;
                countryHiddenLabel = getResources().getStringArray(R.array.countries)[6];
                break;
            case UK:
                countryIcon = R.drawable.ic_action_flag_uk;
                countryHiddenLabel = getResources().getStringArray(R.array.countries)[7];
                break;
            case US:
                countryHiddenLabel = getResources().getStringArray(R.array.countries)[8];
                break;
            default:
                countryHiddenLabel = "";
        }

        // QA builds use a fixed automation id as the description; other builds insert the current
        // country label into the accessibility text, for example the label at index 1 for CANADA.
        String countryDesc = (Common.IS_QA) ? getString(R.string.acc_id_login_country) : getString(R.string.login_select_country_acc, countryHiddenLabel);
        // A positive white-label company or property id fixes the country, so the flag item is
        // hidden and the country picker cannot be opened.
        boolean isCountrySelectionDisabled = (Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0);

        // set country flag image and description
        MenuItem countryMenuItem = menu.findItem(R.id.action_country);
        MenuItemCompat.setContentDescription(countryMenuItem, countryDesc);
        countryMenuItem.setVisible(!isCountrySelectionDisabled);
        countryMenuItem.setIcon(countryIcon);

        // Associate searchable configuration with the SearchView
        mSearchMenuItem = menu.findItem(R.id.action_search);
        // Expanding the item here makes the search field appear open whenever the menu is created
        // or rebuilt.
        mSearchMenuItem.expandActionView();
        // The menu resource must use the AppCompat SearchView as the action view, or this cast
        // throws.
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setBackgroundColor(ColorManager.getInstance().getColor(this, R.color.c_dark));
        // search_src_text is the SearchView's inner text field. It is styled only if found, which
        // is why the null check is needed.
        AutoCompleteTextView txtSearch = mSearchView.findViewById(R.id.search_src_text);

        if (null != txtSearch) {
            if (Common.IS_QA) {
                txtSearch.setContentDescription(getString(R.string.acc_id_registration_search));
            }
            txtSearch.setTextColor(ContextCompat.getColor(this, R.color.c_light_x2));
            txtSearch.setHintTextColor(ColorManager.getInstance().getColor(this, R.color.c_light_x3));
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        getComponentName();
        // The searchable configuration registered for this component lets the SearchView send its
        // submissions back here as ACTION_SEARCH intents, which handleIntent processes.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        mSearchView.setSearchableInfo(searchableInfo);

        // hide keyboard once search is clicked to allow users to see the search suggestions
        mSearchView.setOnSearchClickListener(v -> Common.hideSoftKeyboard(RegistrationActivity.this));

        // set listener to allow clicking on search suggestions.
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(final int position) {
                // The suggestion adapter's item is a cursor row, and SUGGEST_COLUMN_TEXT_1 holds
                // its display text. Setting it as the query with submit true starts a search,
                // exactly as typing and submitting would.
                Cursor cursor = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
                String propertyName = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                mSearchView.setQuery(propertyName, true);
                Common.hideSoftKeyboard(RegistrationActivity.this);
                return true;
            }

            @Override
            public boolean onSuggestionClick(final int position) {
                // This does the same as onSuggestionSelect, so a click and a keyboard selection
                // both submit the suggestion text. Returning true stops the SearchView's own
                // suggestion handling.
                Cursor cursor = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
                String propertyName = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                mSearchView.setQuery(propertyName, true);
                Common.hideSoftKeyboard(RegistrationActivity.this);
                return true;
            }
        });

        // set listener to hide the soft keyboard once the search submit button has been pressed
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                Common.hideSoftKeyboard(RegistrationActivity.this);
                // Collapses the field once a query is submitted. Returning false lets the
                // SearchView do its default submit, which sends the search intent.
                mSearchMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Returning false keeps the default behavior while typing, including suggestion
                // updates.
                return false;
            }
        });

        // Returning true tells the framework to display the menu.
        return true;
    }

    /**
     * Called when action bar item has been selected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Up arrow goes through onBackPressed, so it follows the same fragment-first back
        // handling as the hardware button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_country:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.login_select_country);
                // Each which value is the selected row of R.array.countries, so this order must
                // match that array and the switch in onCreateOptionsMenu.
                builder.setItems(R.array.countries, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.AUSTRALIA);
                            break;

                        case 1:
                            Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.CANADA);
                            break;

                        case 2:
                            Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.INDIA);
                            break;

                        case 3:
                            Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.IRELAND);
                            break;

                        case 4:
                            Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.MEXICO);
                            break;

                        case 5:
                            Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.NETHERLANDS);
                            break;

                        case 6:
                            Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.UAE);
                            break;

                        case 7:
                            Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.UK);
                            break;

                        case 8:
                            Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.US);
                            break;
                    }
                    // Rebuilding the menu reruns onCreateOptionsMenu, which refreshes the flag and
                    // its description and replaces mSearchMenuItem and mSearchView. It does not
                    // rerun the current search.
                    invalidateOptionsMenu();
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fires when the user presses the back button
     */
    @Override
    public void onBackPressed() {
        // redirect back button presses to the fragment back event (if fragment supports this)
        boolean fragmentHandledTheBackClick = false;
        // Only the fragment now in the registration container is asked whether it wants to handle
        // the back press.
        Fragment activityFragment =  getSupportFragmentManager().findFragmentById(R.id.container_activity_registration);
        if (activityFragment instanceof Common.OnBackClickListener) {
            // A fragment can consume the press by returning true. RegistrationCompleteFragment
            // always does, so back does nothing on that screen.
            fragmentHandledTheBackClick = ((Common.OnBackClickListener) activityFragment).onBackClicked();
        }

        if (!fragmentHandledTheBackClick) {
            // With no back stack entries, the current fragment is the first one added in onCreate,
            // so the activity finishes.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
    }

    /**
     * Handle the intent for search
     * @param intent The intent to handle
     */
    private void handleIntent(final Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Common.hideSoftKeyboard(this);
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Saves the query for the recent search suggestions. The authority string and mode
            // passed here must match the SearchSuggestionProvider's own configuration.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.evremex.systems.rentcafe.resident.adcp.utils.SearchSuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);

            if (mPropertySearchTask != null) {
                // cancel(true) interrupts the earlier task's thread. Its onCancelled then runs
                // instead of onPostExecute and dismisses its loading dialog.
                mPropertySearchTask.cancel(true);
            }

            // An AsyncTask can only be executed once, so each search needs a new instance. The
            // loading dialog is created along with the task by the field initializer.
            mPropertySearchTask = new PropertySearchTask(query);
            // The thread pool executor runs the task in parallel instead of queueing it behind
            // other tasks on the default serial executor.
            mPropertySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Undoes hiding such as the GONE set by RegistrationCompleteFragment. It does nothing before
     * the menu has been created.
     */
    public void enableSearch() {
        if (mSearchView != null) {
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public PaymentStepView getStepView() {
        return mStepView;
    }

    /**
     * Execute a webservice for the specified property.
     */
    public void startWebserviceForSingleProperty() {
        // As in handleIntent, any running search is cancelled before it is replaced.
        if (mPropertySearchTask != null) {
            mPropertySearchTask.cancel(true);
        }

        // Runs the same search task with empty search text, so the request carries no query
        // string.
        mPropertySearchTask = new PropertySearchTask("");
        mPropertySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Perform a webservice search to find all properties which match
     * a specified query and then display them in the list.
     */
    private class PropertySearchTask extends AsyncTask<Void, Void, Void> {
        // the search text used to find properties
        private final String mSearchText;

        // the web service used to retrieve properties
        private final RegistrationPropertySearchWs mWebService = new RegistrationPropertySearchWs();

        // the dialog used to show progress
        private final Dialog mProgressDialog = Common.showLoadingDialog(RegistrationActivity.this);

        /**
         * Initialise a new instance of the property search task.
         * @param searchText The text to search properties for.
         */
         PropertySearchTask(final String searchText) {
            // The text is kept so that a retry after a certificate error in onCancelled can repeat
            // the same search.
            mSearchText = searchText;
        }

        /**
         * Perform pre task preparation.
         */
        @Override
        protected void onPreExecute() {
            // All UI preparation is inside one try, so a failure only prints the stack trace and
            // doInBackground still runs.
            try {
                // notify assistive devices that data is being loaded (for visual impairment)
                if (mSearchView != null) {
                    mSearchView.announceForAccessibility(getString(R.string.loading_content));
                }

                if (mSearchMenuItem != null) {
                    // The item is collapsed through both the compat helper and the item itself,
                    // and onActionViewCollapsed then resets the SearchView's own state.
                    MenuItemCompat.collapseActionView(mSearchMenuItem);
                    mSearchMenuItem.collapseActionView();
                }

                if (mSearchView != null) {
                    mSearchView.onActionViewCollapsed();
                }

                // show loading dialog
                mProgressDialog.setCancelable(false);
                // The dialog cannot be cancelled by the user, and only onPostExecute or
                // onCancelled dismisses it.
                mProgressDialog.show();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Retrieve a server response in the background.
         * @return Null.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            // This runs on a worker thread. Results and errors are kept on mWebService and read
            // back on the UI thread in onPostExecute or onCancelled.
            try {
                // retrieve the properties from the web service
                mWebService.setSearchText(mSearchText);
                // The country is read when the task runs, so a country change made while the
                // dialog is up does not affect this request.
                mWebService.getProperties(RegistrationActivity.this, Common.getCountry(RegistrationActivity.this));
            } catch (RentCafeResidentException e1) {
                // The message is stored, but cancelling sends control to onCancelled, which shows
                // the general error text instead of it.
                mWebService.setErrorMessage(e1.getMessage());
                cancel(true);
                return null;
            } catch (RentCafeCertificateException e2) {
                // This error code is the only case in which onCancelled offers the certificate
                // dialog with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
                return null;
            }
            catch (Exception e) {
                // Any other failure is logged and ends up at the general error snackbar in
                // onCancelled.
                Common.logException(e);
                cancel(true);
                return null;
            }

            // return successfully
            return null;
        }

        /**
         * Update the list view with the retrieved properties.
         */
        @Override
        protected void onPostExecute(final Void nothing) {
            try {
                // The dialog is dismissed and completion announced only while the activity is not
                // finishing.
                if (!isFinishing()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();

                        // notify assistive devices that data is loaded (for visual impairment)
                        mSearchView.announceForAccessibility(getString(R.string.loading_finished));
                    }
                }

                // An error message can also appear on the success path. It is shown as a snackbar
                // but does not stop the list update below.
                if (mWebService.getErrorMessage().length() > 0) {
                    if ((findViewById(android.R.id.content)) != null) {
                        Snackbar.make(findViewById(android.R.id.content), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }

                // Results go only to the fragment in the container, and only if it is the property
                // list fragment; if the user has moved on to another step, they are dropped.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_registration);
                if (fragment instanceof RegistrationPropertyListFragment) {
                    // if a white label property is set then automatically select that property
                    if (Common.getWhiteLabelProperty() > 0) {
                        ((RegistrationPropertyListFragment) fragment).onPropertySelected(mWebService.getPropertyList().get(0));
                    } else {
                        ((RegistrationPropertyListFragment) fragment).setPropertyList(mWebService.getPropertyList());
                    }
                }
            } catch (Exception e) {
                // This also catches an empty result list in white-label mode, where get(0) throws,
                // so the failure is logged rather than crashing.
                Common.logException(e);
            }
        }

        /**
         * Respond if the web service calls fail.
         */
        @Override
        protected void onCancelled() {
            try {
                // The framework calls onCancelled only for a cancelled task, so this check is
                // always true here.
                if (isCancelled()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }


                    // No dialog or snackbar is shown while the activity is finishing or has no
                    // content view.
                    if (!isFinishing()) {
                        if ((findViewById(android.R.id.content)) != null) {
                            // if the device date/time does not match local network time show a confirmation dialog
                            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                                // The retry starts a new task with the same search text and
                                // replaces mPropertySearchTask; this task has already ended, so it
                                // needs no cancelling.
                                Common.getInvalidCertificateAlertDialog(RegistrationActivity.this, () -> {
                                    mPropertySearchTask = new PropertySearchTask(mSearchText);
                                    mPropertySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }).show();
                            } else {
                                // Every other failure shows the same general message, including
                                // tasks cancelled by a newer search.
                                Snackbar.make(findViewById(android.R.id.content), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any error while reporting the failure is logged so that it does not crash the
                // activity.
                Common.logException(e);
            }
        }
    }
}
