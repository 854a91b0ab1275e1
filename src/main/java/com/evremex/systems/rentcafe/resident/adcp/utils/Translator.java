/*
 * Maps a server-supplied English message onto the same text in the app's current language. Each
 * method trims the input and builds a copy of the current resource configuration with the locale
 * forced to US English. It then walks a fixed list of string resource ids and compares each
 * English text with the input. On a match it returns the string for that id in the caller's own
 * locale. With no match it returns the trimmed input, and on any exception it returns the raw
 * input.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.evremex.systems.rentcafe.resident.adcp.R;

import java.util.Locale;

public class Translator {
    /**
     * Translates a known error message. For example, if the device runs in Spanish and strMessage
     * equals the English text of err_msg_login_locked, the Spanish err_msg_login_locked string is
     * returned. A null input returns an empty string, and unmatched text comes back trimmed.
     */
    public static String translateErrorMessage(Context context, String strMessage) {
        String output;

        try {
            output = strMessage == null ? "" : strMessage;
            output = output.trim();

            // Empty or whitespace-only input skips the resource lookup and falls through to return
            // the empty trimmed string.
            if (output.length() > 0) {
                // The order of this array decides the winner when two ids share the same English
                // text, because the loop returns on the first match.
                int[] msgArray = {R.string.err_msg_general, R.string.err_msg_general_try_again, R.string.err_msg_login_invalid_verification_code, R.string.err_msg_login_invalid_credentials, R.string.err_msg_login_invalid_credentials_1, R.string.err_msg_login_invalid_credentials_2, R.string.err_msg_login_invalid_credentials_3, R.string.err_msg_login_invalid_credentials_4, R.string.err_msg_login_invalid_property, R.string.err_msg_login_invalid_code, R.string.err_msg_login_invalid_phone, R.string.err_msg_login_username_password_missing, R.string.err_msg_login_not_resident, R.string.err_msg_login_not_configured, R.string.err_msg_login_confirm_account, R.string.err_msg_login_not_found, R.string.err_msg_login_locked, R.string.err_msg_login_max_attempt, R.string.err_msg_login_unverified_account, R.string.err_msg_login_maintenance, R.string.err_msg_login_unavailable, R.string.err_msg_login_multiple_matches, R.string.err_msg_forgot_password_confirm, R.string.err_msg_forgot_password_error, R.string.err_msg_reset_password_invalid, R.string.err_msg_forgot_password_expired, R.string.err_msg_forgot_password_invalid_key, R.string.err_msg_registration_record_not_found, R.string.err_msg_registration_multiple_records, R.string.err_msg_registration_marketing, R.string.err_msg_registration_invalid_password, R.string.err_msg_registration_missing_info, R.string.err_msg_registration_invalid_info, R.string.err_msg_registration_missing_code, R.string.err_msg_registration_1, R.string.err_msg_registration_2, R.string.err_msg_registration_3, R.string.err_msg_registration_4, R.string.err_msg_registration_5, R.string.err_msg_registration_6, R.string.err_msg_registration_7, R.string.err_msg_registration_8, R.string.err_msg_registration_9, R.string.err_msg_registration_10, R.string.err_msg_registration_already_registered, R.string.err_msg_registration_general};
                // The configuration is copied so that forcing US English affects only the derived
                // context and not the caller's context.
                Configuration conf = new Configuration(context.getResources().getConfiguration());
                conf.setLocale(Locale.US);
                Context enContext = context.createConfigurationContext(conf);

                if (enContext != null) {
                    for (int stringId : msgArray) {
                        String enMessage = enContext.getText(stringId).toString().trim();
                        // Only the resource text is trimmed here. The comparison uses the original
                        // strMessage, not output, and ignores case.
                        if (enMessage.equalsIgnoreCase(strMessage)) {
                            // The same id is resolved through the caller's context, which yields
                            // the text in the user's locale.
                            return context.getString(stringId);
                        }
                    }
                }
            }

            return output;
        } catch (Exception ignored) {
        }

        // Reached only when an exception was swallowed above, so the caller gets the input
        // unchanged (possibly null).
        return strMessage;
    }

    /**
     * Same lookup as translateErrorMessage, but over menu titles and settings entries, so server
     * menu labels in English show in the user's language.
     */
    public static String translateMenuItem(Context context, String strMessage) {
        String output;

        try {
            output = strMessage == null ? "" : strMessage;
            output = output.trim();

            if (output.length() > 0) {
                int[] msgArray = {R.string.menu_payments, R.string.menu_payments_one_time, R.string.menu_payments_auto_pay, R.string.menu_payments_account_balance, R.string.menu_payments_recent_activity, R.string.menu_payments_accounts, R.string.menu_payments_make_a_payment, R.string.menu_payments_deferral  , R.string.menu_wo, R.string.menu_wo_new, R.string.menu_wo_history,  R.string.menu_property, R.string.menu_property_announcements,  R.string.menu_property_events, R.string.menu_property_bulletin_board, R.string.menu_property_rsvp, R.string.menu_property_notifications, R.string.menu_property_resident_referrals, R.string.menu_property_review,
                        R.string.menu_concierge, R.string.menu_concierge_authorized_guests, R.string.menu_concierge_away_notices, R.string.menu_concierge_package_delivery, R.string.menu_concierge_package_deliveries, R.string.menu_concierge_key_tracking, R.string.menu_concierge_key_trackings, R.string.menu_concierge_preference, R.string.menu_concierge_preferences, R.string.menu_concierge_reservations, R.string.menu_concierge_reservation_new, R.string.menu_concierge_reservation_history, R.string.menu_custom_pages, R.string.menu_inspection_form, R.string.menu_smart_home, R.string.menu_lease, R.string.menu_lease_office_request_new, R.string.menu_lease_office_request_history, R.string.menu_lease_renewal, R.string.menu_my_documents, R.string.menu_doc_signing, R.string.menu_settings, R.string.menu_profile, R.string.menu_push_notification, R.string.menu_biometric_setup, R.string.terms_and_conditions, R.string.menu_feedback, R.string.menu_contact_us};

                Configuration conf = new Configuration(context.getResources().getConfiguration());
                conf.setLocale(Locale.US);
                Context enContext = context.createConfigurationContext(conf);

                if (enContext != null) {
                    for (int stringId : msgArray) {
                        String enMessage = enContext.getText(stringId).toString().trim();
                        if (enMessage.equalsIgnoreCase(strMessage)) {
                            return context.getString(stringId);
                        }
                    }
                }
            }

            return output;
        } catch (Exception ignored) {
        }

        return strMessage;
    }
}
