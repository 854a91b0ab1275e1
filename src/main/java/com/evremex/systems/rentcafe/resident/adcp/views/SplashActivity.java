/*
 * Shows the splash screen while app branding is refreshed from a web service, then moves on to
 * LoginActivity on both success and failure. onCreate applies the colors already stored in the
 * database and starts AppInfoTask. Its background step fetches app info and, when the service
 * reports an update, downloads images and stores the colors, image paths and last-update value in
 * AppInfoTable. Success reaches onPostExecute, which reloads the colors, while a failure cancels
 * the task so that onCancelled runs instead; both call onInfoUpdated.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.data.AppInfoTable;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AppInfoGetWs;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ColorManager.getInstance().getColor(this, R.color.background_dark_content));
        }

        // set primary, secondary and accent color based on values saved in database
        ColorManager.getInstance().setColorsFromDatabase(this);

        // Runs the refresh off the main thread; navigation waits until the task finishes or is
        // cancelled.
        new AppInfoTask().execute();
    }

    public void onInfoUpdated() {
        Intent mainActivity = new Intent(SplashActivity.this, LoginActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainActivity);
        // finish() removes the splash, so pressing back from login does not return here.
        finish();
    }

    private class AppInfoTask extends AsyncTask<Void, Void, Void> {
        private final AppInfoGetWs mWebService = new AppInfoGetWs();

        @Override
        protected Void doInBackground(final Void... params) {
            AppInfoTable appInfoTable = new AppInfoTable(SplashActivity.this);
            // The table is opened before the service call and closed in finally, however the try
            // block exits.
            appInfoTable.open();

            try {
                // get app info from the web service
                mWebService.getAppInfo(SplashActivity.this);

                // Images and the database row are only rewritten when the service marks the info
                // as updated.
                if (mWebService.isUpdated()) {
                    mWebService.downloadImages(SplashActivity.this);

                    appInfoTable.updateAppInfo(appInfoTable.getHmy(),
                                               mWebService.getPrimaryColor(),
                                               mWebService.getSecondaryColor(),
                                               mWebService.getAccentColor(),
                                               mWebService.getLoginImageFilePath(),
                                               mWebService.getLogoImageFilePath(),
                                               mWebService.getHomeImageFilePath(),
                                               mWebService.getLastUpdated());
                }
            }
            catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // Each failure path records what it can and calls cancel(true), which makes
                // AsyncTask run onCancelled instead of onPostExecute.
                cancel(true);
            }
            catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            finally {
                appInfoTable.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // An empty error message means no service error was recorded, so the newly stored
                // colors are loaded; any exception here is logged, and the finally block still
                // moves on.
                if (mWebService.getErrorMessage().length() == 0) {
                    // set primary, secondary and accent color based on values saved in database
                    ColorManager.getInstance().setColorsFromDatabase(SplashActivity.this);
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
            finally {
                onInfoUpdated();
            }
        }

        @Override
        protected void onCancelled() {
            // A failed refresh still leads to login, with whatever colors onCreate applied.
            onInfoUpdated();
        }
    }
}
