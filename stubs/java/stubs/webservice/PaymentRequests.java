package stubs.webservice;

import static stubs.webservice.ResidentWebService.ERROR_INVALID_PARAMETER;
import static stubs.webservice.ResidentWebService.ERROR_VALIDATION;
import static stubs.webservice.ResidentWebService.child;
import static stubs.webservice.ResidentWebService.children;
import static stubs.webservice.ResidentWebService.element;
import static stubs.webservice.ResidentWebService.elements;
import static stubs.webservice.ResidentWebService.error;
import static stubs.webservice.ResidentWebService.escape;
import static stubs.webservice.ResidentWebService.find;
import static stubs.webservice.ResidentWebService.put;
import static stubs.webservice.ResidentWebService.signedIn;
import static stubs.webservice.ResidentWebService.text;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.webservice.ResidentWebService.Request;

/**
 * The payment requests of the stand-in resident web service, answered from the signed-in resident's Payments element
 * of the data file (stubs/resident-data.xml) with the elements the app's parser for each reads:
 * <ul>
 * <li>what the resident owes and may pay with: GetAccountInfo, GetPayConfig, GetUnpaidCharges, GetSupportedCardTypes;</li>
 * <li>the payment accounts: GetPayAccount, GetPayAccountInternational; bank accounts: AddBankAccount, SubmitBankAccount
 * (the bank sends a test deposit), VerifyBankAccount (with the deposit's amount), DeleteBankAccount; cards through the
 * payment processor's page: GetPaymentProcessorPage (a form that posts back to the stand-in), PostPaymentProcessorResponse
 * (saves the card entered there), PostPaymentProcessorResponseACH (a bank account entered there), DeleteCreditCard;</li>
 * <li>the refund and Text to Pay settings: GetRefundSettings, SaveRefundSettings, GetTextToPaySettings,
 * SaveTextToPaySettings;</li>
 * <li>a one-time payment: GetFeeByChargeId (the fee rule of the way to pay), MakeOneTimeACH / CC / DB (pays the charges
 * named, becomes a pending payment, with the next confirmation number), MakeOneTimeThirdParty (the provider's page) and
 * PostPaymentResponse (the provider's answer);</li>
 * <li>the activity: GetLedger, GetPendingPayments, GetRecentAndPendingActivity.</li>
 * </ul>
 * The processor's and the provider's pages post their forms to the stand-in with a requestType of their own
 * (PaymentProcessorPostBack, ThirdPartyPostBack), at an address the app recognises as the post-back page; the answer
 * carries the response message in the hidden field the app's page script reads.
 */
public final class PaymentRequests {

    static final String NO_PAYMENTS = "Online payments are not available for your account.";
    static final String ACCOUNT_NOT_FOUND = "The payment account was not found.";
    static final String CHARGE_NOT_FOUND = "A charge to pay was not found.";
    static final String OVER_CHARGE = "A payment can't be more than the charge it pays.";
    static final String AMOUNT_ZERO = "The payment amount must be more than zero.";
    static final String OVER_MAXIMUM = "A payment can't be more than %s.";
    static final String PREPAY_NOT_ALLOWED = "Payments of more than your balance are not accepted.";
    static final String OVER_PREPAY_MAXIMUM = "You can pay at most %s more than your balance.";
    static final String PARTIAL_NOT_ALLOWED = "Partial payments are not accepted.";
    static final String FEE_CHANGED = "The fee of this payment has changed. Please review your payment again.";
    static final String TOTAL_MISMATCH = "The payment total does not match its amounts.";
    static final String TYPE_NOT_ALLOWED = "This way to pay is not accepted for one-time payments.";
    static final String NOT_VERIFIED = "This bank account must be verified before you can pay from it.";
    static final String CARD_EXPIRED = "The card has expired.";
    static final String NAME_REQUIRED = "The name on the account is required.";
    static final String ACCOUNT_NUMBER_INVALID = "The account number is not valid.";
    static final String ROUTING_INVALID = "The routing number is not valid.";
    static final String ALREADY_SAVED = "This bank account is already saved.";
    static final String NOT_SUBMITTABLE = "This bank account does not need to be submitted.";
    static final String NOT_VERIFIABLE = "This bank account does not need to be verified.";
    static final String WRONG_DEPOSIT = "The amount does not match the test deposit.";
    static final String VERIFY_FAILED = "The test deposit was not confirmed.";
    static final String HAS_PENDING = "This bank account has pending payments and can't be deleted.";
    static final String RESPONSE_NOT_RECOGNIZED = "The payment processor's response was not recognized.";
    static final String REFUND_DEBIT_ONLY = "Refunds can only go to a debit card of yours.";
    static final String REFUND_NOT_ENABLED = "Refunds to a debit card are not available.";
    static final String PIN_INVALID = "The PIN must have at least 4 letters or digits.";
    static final String CART_NOT_FOUND = "The payment was not found at the provider.";
    static final String NOT_AUTHORISED = "The provider did not authorise the payment.";
    static final String CARD_NUMBER_INVALID = "The card number is not valid.";
    static final String CARD_NOT_ACCEPTED = "This card type is not accepted.";
    static final String CARD_NAME_REQUIRED = "The name on the card is required.";
    static final String EMAIL_REQUIRED = "Please sign in with your e-mail address.";
    static final String SESSION_EXPIRED = "This page has expired. Please go back and try again.";
    static final String CANCELLED = "Operation cancelled by user";

    /** The providers of third-party payments, by the ids the app gives them (classes/ThirdPartyPaymentAccount) */
    private static final String[] PROVIDERS = {"", "WorldPay", "SagePay", "PayPal", "CCAvenue", "EMS", "UAEPGS", "MPGS"};

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);

    private final ResidentWebService mService;
    /** The pages of the payment processor that are open, by their session */
    private final Map<String, Map<String, Object>> mSessions = new HashMap<>();
    /** What was entered on the processor's page, by the token its post-back answer carries */
    private final Map<String, Map<String, Object>> mTokens = new HashMap<>();
    /** The third-party payments at the provider, by cart */
    private final Map<String, Map<String, Object>> mCarts = new HashMap<>();
    private int mNextKey = 1;

    private PaymentRequests(final ResidentWebService service) {
        mService = service;
    }

    public static void register(final ResidentWebService service) {
        PaymentRequests requests = new PaymentRequests(service);
        requests.registerOwed();
        requests.registerAccounts();
        requests.registerBankAccounts();
        requests.registerProcessorPage();
        requests.registerSettings();
        requests.registerPayment();
        requests.registerActivity();
    }

    /** A request of the signed-in resident about payments: it gets the resident's Payments element and profile */
    private static java.util.function.Function<Request, String> payments(final PaymentHandler handler) {
        return signedIn((request, resident) -> {
            Element payments = child(resident, "Payments");
            if (payments == null) {
                return error(NO_PAYMENTS, ERROR_INVALID_PARAMETER);
            }
            Element profile = null;
            for (Element candidate : elements(request.account, "ResProfileForApp")) {
                if (text(candidate, "UserXRefID").equalsIgnoreCase(resident.getAttribute("UserXRefID"))) {
                    profile = candidate;
                }
            }
            return handler.answer(request, payments, profile);
        });
    }

    private interface PaymentHandler {
        String answer(Request request, Element payments, Element profile);
    }

    // region What the resident owes and may pay with

    private void registerOwed() {
        // PaymentInfoGetWs: the balance and the ways the resident may pay
        mService.handle("GetAccountInfo", payments((request, payments, profile) -> "<AccountInfo>"
                + element("AccountBalance", money(balance(payments)))
                + copy(child(payments, "AccountInfo"), "CustomNarrative", "CurrencyCode") + "</AccountInfo>"));
        // PaymentConfigGetWs: the rules of a payment and the narratives of its steps
        mService.handle("GetPayConfig", payments((request, payments, profile) -> {
            Element config = child(payments, "PayConfig");
            StringBuilder answer = new StringBuilder("<PayConfig>");
            for (Element field : fieldsOf(config)) {
                if (!field.getTagName().equals("CustomNarratives")) {
                    answer.append(element(field.getTagName(), field.getTextContent()));
                }
            }
            answer.append("<CustomNarratives>");
            for (Element narrative : elements(child(config, "CustomNarratives"), "CustomNarrative")) {
                answer.append(element("CustomNarrative", encode(narrative.getTextContent())));
            }
            return answer.append("</CustomNarratives></PayConfig>").toString();
        }));
        // PaymentAccountBalanceGetWs: the charges not paid in full, the credit on account and how receipts apply
        mService.handle("GetUnpaidCharges", payments((request, payments, profile) -> {
            StringBuilder answer = new StringBuilder("<UnpaidCharges>");
            for (Element charge : elements(child(payments, "UnpaidCharges"), "UnpaidCharge")) {
                BigDecimal unpaid = unpaid(charge);
                if (unpaid.signum() != 0) {
                    answer.append("<UnpaidCharge>").append(element("Id", text(charge, "Id")))
                            .append(element("Desc", text(charge, "Desc"))).append(element("Amount", text(charge, "Amount")))
                            .append(element("Paid", text(charge, "Paid"))).append(element("Unpaid", money(unpaid)))
                            .append(element("Date", text(charge, "Date")))
                            .append(element("ChargeSequenceWeight", text(charge, "ChargeSequenceWeight")))
                            .append(element("ChargeTypeId", text(charge, "ChargeTypeId")))
                            .append(element("CashAcctId", text(charge, "CashAcctId"))).append("</UnpaidCharge>");
                }
            }
            Element receipts = child(payments, "Receipts");
            return answer.append(element("AvailablePrepay", text(payments, "AvailablePrepay")))
                    .append(element("MaxPrepaymentAmount", text(receipts, "MaxPrepaymentAmount")))
                    .append(element("IsFIFOReceipts", text(receipts, "IsFIFOReceipts")))
                    .append(element("IsPayNewestCharges", text(receipts, "IsPayNewestCharges")))
                    .append(element("IsOregonRents", text(receipts, "IsOregonRents")))
                    .append(element("CustomNarrative", encode(text(receipts, "CustomNarrative"))))
                    .append("</UnpaidCharges>").toString();
        }));
        // PaymentSupportedCardTypesGetWs
        mService.handle("GetSupportedCardTypes", payments((request, payments, profile) ->
                "<SupportedCardTypes>" + children(child(payments, "SupportedCardTypes")) + "</SupportedCardTypes>"));
    }

    // endregion

    // region Payment accounts

    private void registerAccounts() {
        // PaymentAccountsGetWs: verified bank accounts as BankAccount, the others as UnverifiedBankAccount; the cards
        mService.handle("GetPayAccount", payments((request, payments, profile) -> {
            StringBuilder answer = new StringBuilder("<PayAccounts>")
                    .append(element("IsUsingAchVerification", text(payments, "IsUsingAchVerification"))).append("<BankAccounts>");
            for (Element bank : elements(child(payments, "BankAccounts"), "BankAccount")) {
                boolean verified = text(bank, "VerificationStatus").equals("0");
                String tag = verified ? "BankAccount" : "UnverifiedBankAccount";
                answer.append("<").append(tag).append(">")
                        .append(element(verified ? "Id" : "UnverifiedId", text(bank, "Id")))
                        .append(element("NameOnAcct", text(bank, "NameOnAcct")))
                        .append(element("TransitNumber", text(bank, "TransitNumber")))
                        .append(element("AccNumber", mask(text(bank, "AccountNumber"))))
                        .append(element("AccountNumber", mask(text(bank, "AccountNumber"))))
                        .append(element("IsSavings", text(bank, "IsSavings").equals("1") ? "-1" : "0"))
                        .append(optional(bank, "BankName")).append(optional(bank, "InstitutionNumber"))
                        .append(element("CreationDate", text(bank, "CreationDate")))
                        .append(optional(bank, "VerificationDate"))
                        .append(element("HasPendingPayments", text(bank, "HasPendingPayments")));
                if (!verified) {
                    answer.append(element("VerificationStatus", text(bank, "VerificationStatus")))
                            .append(element("RentCafeAccountId", "RC-" + text(bank, "Id")))
                            .append(optional(bank, "RejectReason")).append(optional(bank, "RejectReasonDetail"));
                }
                answer.append(optional(bank, "Notes")).append("</").append(tag).append(">");
            }
            answer.append("</BankAccounts><CreditCards>");
            for (Element card : elements(child(payments, "CreditCards"), "CreditCard")) {
                answer.append("<CreditCard>").append(children(card)).append("</CreditCard>");
            }
            return answer.append("</CreditCards>").append(element("WIPSNumber", text(payments, "WIPSNumber")))
                    .append(element("WIPSProvider", text(payments, "WIPSProvider")))
                    .append(element("WIPSUrl", encode(text(payments, "WIPSUrl"))))
                    .append(element("CustomNarrative", encode(text(child(payments, "AccountInfo"), "CustomNarrative"))))
                    .append("</PayAccounts>").toString();
        }));
        // PaymentAccountGetInternationalWs: one bank account with its international fields
        mService.handle("GetPayAccountInternational", payments((request, payments, profile) -> {
            Element bank = bank(payments, request.get("AccountId"));
            if (bank == null) {
                return error(ACCOUNT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            return "<BankAccount>" + element("hMy", text(bank, "Id")) + element("sName", text(bank, "NameOnAcct"))
                    + element("sTransit", text(bank, "TransitNumber")) + element("sAcct", mask(text(bank, "AccountNumber")))
                    + element("bSavings", text(bank, "IsSavings").equals("1") ? "1" : "0")
                    + element("sBankName", text(bank, "BankName")) + element("sNotes", text(bank, "Notes"))
                    + element("sInstitution", text(bank, "InstitutionNumber")) + "</BankAccount>";
        }));
        // PaymentCreditCardDeleteWs: also no longer the refund or Text to Pay account
        mService.handle("DeleteCreditCard", payments((request, payments, profile) -> {
            Element card = card(payments, request.get("CardId"));
            if (card == null) {
                return error(ACCOUNT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            card.getParentNode().removeChild(card);
            forget(payments, request.get("CardId"));
            return success();
        }));
    }

    private void registerBankAccounts() {
        // PaymentBankAccountSetWs: a new account (no AccountId) or changes to one; with verification on, it is to be
        // submitted (again) before it can be used
        mService.handle("AddBankAccount", payments((request, payments, profile) -> {
            String number = request.get("AccountNumber");
            if (request.get("AccountName").trim().isEmpty()) {
                return error(NAME_REQUIRED, ERROR_VALIDATION);
            }
            if (!number.matches("[0-9]{3,16}")) {
                return error(ACCOUNT_NUMBER_INVALID, ERROR_VALIDATION);
            }
            if (!isRoutingNumber(request.get("RoutingNumber")) && request.get("TransitNumber").isEmpty()) {
                return error(ROUTING_INVALID, ERROR_VALIDATION);
            }
            Element banks = child(payments, "BankAccounts");
            Element bank = request.get("AccountId").isEmpty() ? null : bank(payments, request.get("AccountId"));
            if (!request.get("AccountId").isEmpty() && bank == null) {
                return error(ACCOUNT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            for (Element other : elements(banks, "BankAccount")) {
                if (other != bank && text(other, "AccountNumber").equals(number)
                        && text(other, "TransitNumber").equals(request.get("RoutingNumber"))) {
                    return error(ALREADY_SAVED, ERROR_VALIDATION);
                }
            }
            if (bank == null) {
                String id = Integer.toString(nextId(payments));
                bank = add(banks, "BankAccount");
                put(bank, "Id", id);
                put(bank, "CreationDate", today());
                put(bank, "HasPendingPayments", "false");
            }
            put(bank, "NameOnAcct", request.get("AccountName").trim());
            put(bank, "TransitNumber", request.get("RoutingNumber").isEmpty() ? request.get("TransitNumber") : request.get("RoutingNumber"));
            put(bank, "AccountNumber", number);
            put(bank, "IsSavings", request.get("AccountType").equals("1") ? "1" : "0");
            for (String field : new String[]{"BankName", "InstitutionNumber", "Notes"}) {
                if (!request.get(field).isEmpty()) {
                    put(bank, field, request.get(field));
                }
            }
            boolean verification = Boolean.parseBoolean(text(payments, "IsUsingAchVerification"));
            put(bank, "VerificationStatus", verification ? "10" : "0");
            return "<Response>" + element("isBankAccountVerificationEnabled", verification) + "</Response>";
        }));
        // PaymentBankAccountSubmitWs (AccountId is the RentCafeAccountId): the bank sends a test deposit, which lands
        // in the account's TestDeposit (the resident's statement); the deposit's cents follow from the account's id
        mService.handle("SubmitBankAccount", payments((request, payments, profile) -> {
            Element bank = bank(payments, request.get("AccountId").replace("RC-", ""));
            if (bank == null) {
                return error(ACCOUNT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (!text(bank, "VerificationStatus").equals("10")) {
                return error(NOT_SUBMITTABLE, ERROR_VALIDATION);
            }
            int cents = Integer.parseInt(text(bank, "Id")) * 37 % 98 + 1;
            put(bank, "TestDeposit", money(BigDecimal.valueOf(cents, 2)));
            put(bank, "VerificationStatus", "2");
            put(bank, "FailedAttempts", "0");
            return success();
        }));
        // PaymentBankAccountVerifyWs: the test deposit's amount verifies the account; the third wrong amount fails it
        mService.handle("VerifyBankAccount", payments((request, payments, profile) -> {
            Element bank = bank(payments, request.get("AccountId"));
            if (bank == null) {
                return error(ACCOUNT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (!text(bank, "VerificationStatus").equals("2")) {
                return error(NOT_VERIFIABLE, ERROR_VALIDATION);
            }
            if (amount(request.get("Amount")).compareTo(amount(text(bank, "TestDeposit"))) != 0) {
                int failed = Integer.parseInt("0" + text(bank, "FailedAttempts")) + 1;
                put(bank, "FailedAttempts", Integer.toString(failed));
                if (failed >= 3) {
                    put(bank, "VerificationStatus", "3");
                    put(bank, "VerificationDate", today());
                    put(bank, "RejectReason", "Deposit not confirmed");
                    put(bank, "RejectReasonDetail", VERIFY_FAILED);
                }
                return error(WRONG_DEPOSIT, ERROR_VALIDATION);
            }
            put(bank, "VerificationStatus", "0");
            put(bank, "VerificationDate", today());
            return success();
        }));
        // PaymentBankAccountDeleteWs
        mService.handle("DeleteBankAccount", payments((request, payments, profile) -> {
            Element bank = bank(payments, request.get("AccountId"));
            if (bank == null) {
                return error(ACCOUNT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (Boolean.parseBoolean(text(bank, "HasPendingPayments"))) {
                return error(HAS_PENDING, ERROR_VALIDATION);
            }
            bank.getParentNode().removeChild(bank);
            forget(payments, request.get("AccountId"));
            return success();
        }));
    }

    // endregion

    // region The payment processor's page: cards, and bank accounts of international residents

    private void registerProcessorPage() {
        // PaymentProcessorPageGetWs: the processor's page for a new card, a card to change or a bank account
        mService.handle("GetPaymentProcessorPage", payments((request, payments, profile) -> {
            boolean ach = request.get("IsForACH").equals("1");
            String cardId = request.get("CardIdToEdit");
            if (!cardId.isEmpty() && card(payments, cardId) == null) {
                return error(ACCOUNT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            Map<String, Object> session = new HashMap<>();
            session.put("payments", payments);
            session.put("ach", ach);
            session.put("debit", request.get("IsForDebitCard").equals("1"));
            session.put("cardId", cardId);
            String key = "S" + mNextKey++;
            mSessions.put(key, session);
            return "<PaymentProcessorPage>" + element("Page", processorPage(key, ach, "")) + "</PaymentProcessorPage>";
        }));
        // The form of the processor's page (no sign-in: its session says whose it is): a valid card or bank account
        // gets a token, which the post-back page's response message carries; else the form again with the error
        mService.handle("PaymentProcessorPostBack", request -> {
            Map<String, Object> session = mSessions.get(request.get("Session"));
            if (session == null) {
                return page("<p>" + escape(SESSION_EXPIRED) + "</p>");
            }
            boolean ach = (Boolean) session.get("ach");
            if (request.get("Action").equals("Cancel")) {
                mSessions.remove(request.get("Session"));
                return postBack("Result=1&Message=" + encode(CANCELLED));
            }
            String problem = ach ? bankProblem(request) : cardProblem(request, (Element) session.get("payments"), (Boolean) session.get("debit"));
            if (problem != null) {
                return processorPage(request.get("Session"), ach, problem);
            }
            Map<String, Object> entry = new HashMap<>(session);
            entry.putAll(request.fields);
            String token = "TK" + mNextKey++;
            mTokens.put(token, entry);
            mSessions.remove(request.get("Session"));
            return postBack("Result=0&Token=" + token);
        });
        // PaymentProcessorPostResponseWs: saves the card of the token (a new one, or the card the page changed)
        mService.handle("PostPaymentProcessorResponse", payments((request, payments, profile) -> {
            Map<String, Object> entry = token(request, payments, false);
            if (entry == null) {
                return error(RESPONSE_NOT_RECOGNIZED, ERROR_INVALID_PARAMETER);
            }
            String number = ((String) entry.get("CardNumber")).replaceAll("[^0-9]", "");
            Element card = request.get("isNewCard").equals("1") ? null : card(payments, (String) entry.get("cardId"));
            if (card == null) {
                String id = Integer.toString(nextId(payments));
                card = add(child(payments, "CreditCards"), "CreditCard");
                put(card, "PayerId", id);
            }
            put(card, "Card_Num", "************" + number.substring(number.length() - 4));
            put(card, "Card_Type", association(number));
            put(card, "PaymentType", (Boolean) entry.get("debit") ? "Debit" : "Credit");
            put(card, "Payer_Name", ((String) entry.get("NameOnCard")).trim());
            put(card, "Exp_Month", String.format(Locale.US, "%02d", Integer.parseInt((String) entry.get("ExpMonth"))));
            put(card, "Exp_Year", (String) entry.get("ExpYear"));
            put(card, "Payer_Zip", (String) entry.get("Zip"));
            return success();
        }));
        // PaymentProcessorPostResponseAchWs: the bank account of the token, in verification
        mService.handle("PostPaymentProcessorResponseACH", payments((request, payments, profile) -> {
            Map<String, Object> entry = token(request, payments, true);
            if (entry == null) {
                return error(RESPONSE_NOT_RECOGNIZED, ERROR_INVALID_PARAMETER);
            }
            String id = Integer.toString(nextId(payments));
            Element bank = add(child(payments, "BankAccounts"), "BankAccount");
            put(bank, "Id", id);
            put(bank, "NameOnAcct", ((String) entry.get("NameOnAccount")).trim());
            put(bank, "TransitNumber", (String) entry.get("BankCode"));
            put(bank, "AccountNumber", (String) entry.get("AccountNumber"));
            put(bank, "BankName", (String) entry.get("BankName"));
            put(bank, "IsSavings", "0");
            put(bank, "VerificationStatus", "1");
            put(bank, "CreationDate", today());
            put(bank, "HasPendingPayments", "false");
            return success();
        }));
    }

    /** The processor's form, posting back to the address the app watches for */
    private String processorPage(final String session, final boolean ach, final String problem) {
        StringBuilder form = new StringBuilder();
        if (!problem.isEmpty()) {
            form.append("<p id=\"error\">").append(escape(problem)).append("</p>");
        }
        form.append("<form method=\"post\" action=\"").append(postBackUrl()).append("\">")
                .append(hidden("requestType", "PaymentProcessorPostBack")).append(hidden("Session", session));
        String[] fields = ach ? new String[]{"NameOnAccount", "BankName", "BankCode", "AccountNumber"}
                : new String[]{"CardNumber", "NameOnCard", "ExpMonth", "ExpYear", "Zip"};
        for (String field : fields) {
            form.append("<label>").append(field).append(" <input type=\"text\" name=\"").append(field).append("\"/></label>");
        }
        form.append("<button type=\"submit\" name=\"Action\" value=\"Save\">Save</button>")
                .append("<button type=\"submit\" name=\"Action\" value=\"Cancel\">Cancel</button></form>");
        return page(form.toString());
    }

    private String cardProblem(final Request request, final Element payments, final boolean debit) {
        String number = request.get("CardNumber").replaceAll("[ -]", "");
        if (!number.matches("[0-9]{13,19}") || !luhn(number)) {
            return CARD_NUMBER_INVALID;
        }
        String association = association(number);
        String prefix = association.equals("Visa") ? "Visa" : association.equals("MasterCard") ? "Mc"
                : association.equals("Amex") ? "Amex" : association.equals("Discover") ? (debit ? "Discover" : "Disocver") : "";
        if (prefix.isEmpty() || !Boolean.parseBoolean(text(child(payments, "SupportedCardTypes"),
                "Is" + prefix + (debit ? "DB" : "CC") + "Supported"))) {
            return CARD_NOT_ACCEPTED;
        }
        if (request.get("NameOnCard").trim().isEmpty()) {
            return CARD_NAME_REQUIRED;
        }
        try {
            int month = Integer.parseInt(request.get("ExpMonth"));
            int year = Integer.parseInt(request.get("ExpYear"));
            LocalDate now = LocalDate.now();
            if (month < 1 || month > 12 || year < now.getYear() || year == now.getYear() && month < now.getMonthValue()) {
                return CARD_EXPIRED;
            }
        } catch (NumberFormatException e) {
            return CARD_EXPIRED;
        }
        return null;
    }

    private static String bankProblem(final Request request) {
        if (request.get("NameOnAccount").trim().isEmpty()) {
            return NAME_REQUIRED;
        }
        if (!request.get("AccountNumber").matches("[0-9]{6,12}")) {
            return ACCOUNT_NUMBER_INVALID;
        }
        return request.get("BankCode").matches("[0-9]{5,6}") ? null : ROUTING_INVALID;
    }

    /** The entry of the token that a processor response names, if it is the resident's and of the kind asked */
    private Map<String, Object> token(final Request request, final Element payments, final boolean ach) {
        String token = fields(request.get("responseMessage")).get("Token");
        Map<String, Object> entry = token == null ? null : mTokens.get(token);
        if (entry == null || entry.get("payments") != payments || (Boolean) entry.get("ach") != ach) {
            return null;
        }
        mTokens.remove(token);
        return entry;
    }

    // endregion

    // region Refund and Text to Pay settings

    private void registerSettings() {
        mService.handle("GetRefundSettings", payments((request, payments, profile) -> {
            Element refund = child(payments, "Refund");
            return "<RefundSettings>" + element("IsPushToDebitEnabled", refund.getAttribute("PushToDebitEnabled"))
                    + element("ServiceFeeAmt", refund.getAttribute("ServiceFee"))
                    + element("SelectRefundAccountId", refund.getAttribute("AccountId")) + "</RefundSettings>";
        }));
        // PaymentRefundSettingsSetWs: a debit card of the resident, or 0 for none
        mService.handle("SaveRefundSettings", payments((request, payments, profile) -> {
            Element refund = child(payments, "Refund");
            if (!Boolean.parseBoolean(refund.getAttribute("PushToDebitEnabled"))) {
                return error(REFUND_NOT_ENABLED, ERROR_VALIDATION);
            }
            String accountId = request.get("AccountId");
            if (!accountId.equals("0")) {
                Element card = card(payments, accountId);
                if (card == null || !text(card, "PaymentType").equals("Debit")) {
                    return error(REFUND_DEBIT_ONLY, ERROR_VALIDATION);
                }
            }
            refund.setAttribute("AccountId", accountId);
            return success();
        }));
        mService.handle("GetTextToPaySettings", payments((request, payments, profile) -> {
            Element textToPay = child(payments, "TextToPay");
            return "<TextToPaySettings>" + element("DefaultPaymentAccountId", textToPay.getAttribute("AccountId"))
                    + element("DefaultPaymentAccountType", textToPay.getAttribute("AccountType"))
                    + element("PIN", textToPay.getAttribute("Pin")) + "</TextToPaySettings>";
        }));
        // PaymentTextToPaySettingsSetWs: AccountDesc is "id#name type  number#ACH" or "id#network#number CC|DB#network"
        mService.handle("SaveTextToPaySettings", payments((request, payments, profile) -> {
            if (!request.get("pin").matches("[A-Za-z0-9]{4,}")) {
                return error(PIN_INVALID, ERROR_VALIDATION);
            }
            String[] parts = request.get("AccountDesc").split("#");
            boolean ach = parts[parts.length - 1].equals("ACH");
            Element account = ach ? bank(payments, parts[0]) : card(payments, parts[0]);
            if (account == null) {
                return error(ACCOUNT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (ach && !text(account, "VerificationStatus").equals("0")) {
                return error(NOT_VERIFIED, ERROR_VALIDATION);
            }
            Element textToPay = child(payments, "TextToPay");
            textToPay.setAttribute("Pin", request.get("pin"));
            textToPay.setAttribute("AccountId", parts[0]);
            textToPay.setAttribute("AccountType", ach ? "ACH" : text(account, "PaymentType").equals("Debit") ? "DB" : "CC");
            return success();
        }));
    }

    // endregion

    // region One-time payment

    private void registerPayment() {
        // PaymentFeeGetWs: the fee rule of the way to pay (payType; a third-party account has none) on the amount
        mService.handle("GetFeeByChargeId", payments((request, payments, profile) -> {
            BigDecimal amount = amount(request.get("Amount"));
            if (amount.signum() <= 0) {
                return error(AMOUNT_ZERO, ERROR_VALIDATION);
            }
            String payType = request.get("payType").isEmpty() ? "thirdparty" : request.get("payType");
            Element rule = find(payments, "Fee", "PayType", payType);
            if (rule == null) {
                return error(TYPE_NOT_ALLOWED, ERROR_VALIDATION);
            }
            BigDecimal fee = fee(rule, amount);
            return "<Fee>" + element("FeeDesc", rule.getTextContent()) + element("FeeAmnt", money(fee))
                    + element("FeeText", rule.getAttribute("Percent") + " percent of the payment plus " + rule.getAttribute("Flat")
                    + ", at least " + rule.getAttribute("Minimum")) + element("PPBasedFee", "0")
                    + element("CustomNarrative", encode(fee.signum() > 0 ? rule.getTextContent() + " of " + money(fee) + " applies." : ""))
                    + "<TRANSACTIONS>" + escape(payType + ";" + money(amount) + ";" + money(fee)) + "</TRANSACTIONS></Fee>";
        }));
        for (String type : new String[]{"ACH", "CC", "DB"}) {
            // PaymentMakeOneTimeWs: pays the charges named from the account, as a pending payment
            mService.handle("MakeOneTime" + type, payments((request, payments, profile) -> {
                Element account = paymentAccount(request, payments, type);
                String problem = account == null ? ACCOUNT_NOT_FOUND : accountProblem(payments, account, type);
                if (problem == null) {
                    problem = paymentProblem(request, payments, profile, type.toLowerCase(Locale.US));
                }
                if (problem != null) {
                    return error(problem, problem.equals(ACCOUNT_NOT_FOUND) || problem.equals(CHARGE_NOT_FOUND)
                            ? ERROR_INVALID_PARAMETER : ERROR_VALIDATION);
                }
                if (type.equals("ACH")) {
                    put(account, "HasPendingPayments", "true");
                }
                String receiptId = pay(request, payments, profile, describe(account, type));
                Element receipts = child(payments, "Receipts");
                return "<Payment><Receipts><Receipt>" + element("ReceiptId", receiptId)
                        + element("Amount", money(paymentAmount(request))) + "</Receipt></Receipts>"
                        + element("SoftDescriptor", encode(text(receipts, "SoftDescriptor")))
                        + element("IsInProgress", type.equals("ACH")) + element("HasAutopaySetup", false)
                        + element("UsePaymentAgent", false)
                        + element("CustomNarrative", encode("Your payment is pending until the property posts it."))
                        + "</Payment>";
            }));
        }
        // PaymentMakeOneTimeWs for a third-party account: checks the payment, keeps it at the provider as a cart and
        // answers the provider's page, where the resident pays
        mService.handle("MakeOneTimeThirdParty", payments((request, payments, profile) -> {
            String provider = provider(request.get("payId"));
            String problem = provider == null ? ACCOUNT_NOT_FOUND
                    : !Boolean.parseBoolean(text(child(payments, "AccountInfo"), "AllowThirdPartyPayment"))
                    || !Boolean.parseBoolean(text(child(payments, "AccountInfo"), "Allow" + provider + "Payment"))
                    ? TYPE_NOT_ALLOWED : paymentProblem(request, payments, profile, "thirdparty");
            if (problem != null) {
                return error(problem, problem.equals(ACCOUNT_NOT_FOUND) || problem.equals(CHARGE_NOT_FOUND)
                        ? ERROR_INVALID_PARAMETER : ERROR_VALIDATION);
            }
            Map<String, Object> cart = new HashMap<>(request.fields);
            cart.put("payments", payments);
            cart.put("provider", provider);
            String cartId = "CART" + mNextKey++;
            mCarts.put(cartId, cart);
            return "<Payment>" + element("ThirdPartyResponse", providerPage(cartId, provider, "")) + "</Payment>";
        }));
        // The provider's page form: paying signs the resident in there and authorises the cart
        mService.handle("ThirdPartyPostBack", request -> {
            Map<String, Object> cart = mCarts.get(request.get("CartId"));
            if (cart == null) {
                return page("<p>" + escape(SESSION_EXPIRED) + "</p>");
            }
            if (request.get("Action").equals("Cancel")) {
                mCarts.remove(request.get("CartId"));
                return postBack("Result=1&Message=" + encode(CANCELLED));
            }
            if (!request.get("Email").contains("@")) {
                return providerPage(request.get("CartId"), (String) cart.get("provider"), EMAIL_REQUIRED);
            }
            String transId = "TX" + mNextKey++;
            cart.put("TransId", transId);
            return postBack("TransId=" + transId + "&LogId=" + mNextKey++ + "&TranStatus=Authorised&ProviderName="
                    + cart.get("provider") + "&CartId=" + request.get("CartId") + "&TotAmt=" + cart.get("payTotal")
                    + "&FeeAmt=" + cart.get("convFee"));
        });
        // PaymentResponseThirdPartyPostWs: the provider's answer for an authorised cart makes the payment
        mService.handle("PostPaymentResponse", payments((request, payments, profile) -> {
            Map<String, Object> cart = mCarts.get(request.get("CartId"));
            if (cart == null || cart.get("payments") != payments || !request.get("TransId").equals(cart.get("TransId"))) {
                return error(CART_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (!request.get("TranStatus").equals("Authorised")) {
                return error(NOT_AUTHORISED, ERROR_VALIDATION);
            }
            Request paid = new Request();
            for (Map.Entry<String, Object> field : cart.entrySet()) {
                if (field.getValue() instanceof String) {
                    paid.fields.put(field.getKey(), (String) field.getValue());
                }
            }
            String problem = paymentProblem(paid, payments, profile, "thirdparty");
            if (problem != null) {
                return error(problem, ERROR_VALIDATION);
            }
            mCarts.remove(request.get("CartId"));
            String receiptId = pay(paid, payments, profile, cart.get("provider") + " " + request.get("TransId"));
            return "<Payment>" + element("ReceiptId", receiptId)
                    + element("SoftDescriptor", text(child(payments, "Receipts"), "SoftDescriptor"))
                    + element("CustomNarrative", encode("Your payment is pending until the property posts it.")) + "</Payment>";
        }));
    }

    private String providerPage(final String cartId, final String provider, final String problem) {
        return page((problem.isEmpty() ? "" : "<p id=\"error\">" + escape(problem) + "</p>")
                + "<h3>" + escape(provider) + "</h3><form method=\"post\" action=\"" + postBackUrl() + "\">"
                + hidden("requestType", "ThirdPartyPostBack") + hidden("CartId", cartId)
                + "<label>Email <input type=\"text\" name=\"Email\"/></label>"
                + "<button type=\"submit\" name=\"Action\" value=\"Pay\">Pay</button>"
                + "<button type=\"submit\" name=\"Action\" value=\"Cancel\">Cancel</button></form>");
    }

    private static Element paymentAccount(final Request request, final Element payments, final String type) {
        return type.equals("ACH") ? bank(payments, request.get("payId"))
                : card(payments, request.get("payId"));
    }

    /** Why the account can't pay: a way to pay not allowed, a bank account not verified, a card of the other kind or
     *  expired; null when it can */
    private static String accountProblem(final Element payments, final Element account, final String type) {
        if (!Boolean.parseBoolean(text(child(payments, "AccountInfo"), "Is" + type + "OneTimeAllowed"))) {
            return TYPE_NOT_ALLOWED;
        }
        if (type.equals("ACH")) {
            return text(account, "VerificationStatus").equals("0") ? null : NOT_VERIFIED;
        }
        if (!text(account, "PaymentType").equals(type.equals("DB") ? "Debit" : "Credit")) {
            return ACCOUNT_NOT_FOUND;
        }
        LocalDate now = LocalDate.now();
        int year = Integer.parseInt(text(account, "Exp_Year"));
        int month = Integer.parseInt(text(account, "Exp_Month"));
        return year < now.getYear() || year == now.getYear() && month < now.getMonthValue() ? CARD_EXPIRED : null;
    }

    /** Why the service refuses the payment's amounts (the payment rules of PayConfig and Receipts, the profile's most a
     *  payment may be, the fee rule); null when it takes them */
    static String paymentProblem(final Request request, final Element payments, final Element profile, final String payType) {
        String[] charges = request.get("payCharges").split("\\^");
        String[] amounts = request.get("payAmounts").split("\\^");
        for (int i = 0; i < charges.length; i++) {
            if (charges[i].isEmpty()) {
                continue;
            }
            Element charge = findChild(child(payments, "UnpaidCharges"), "UnpaidCharge", "Id", charges[i]);
            if (charge == null || i >= amounts.length) {
                return CHARGE_NOT_FOUND;
            }
            BigDecimal amount = amount(amounts[i]);
            BigDecimal unpaid = unpaid(charge);
            if (unpaid.signum() >= 0 ? amount.compareTo(unpaid) > 0 || amount.signum() < 0 : amount.compareTo(unpaid) < 0) {
                return OVER_CHARGE;
            }
        }
        Element config = child(payments, "PayConfig");
        Element receipts = child(payments, "Receipts");
        BigDecimal prepay = amount(request.get("prePayAmount"));
        BigDecimal total = paymentAmount(request);
        if (prepay.signum() < 0 || total.signum() <= 0) {
            return AMOUNT_ZERO;
        }
        BigDecimal maximum = amount(text(profile, "MaxPaymentAmount"));
        if (maximum.signum() > 0 && total.compareTo(maximum) > 0) {
            return String.format(Locale.US, OVER_MAXIMUM, dollars(maximum));
        }
        if (prepay.signum() > 0 && !Boolean.parseBoolean(text(config, "PrepayAllowed"))) {
            return PREPAY_NOT_ALLOWED;
        }
        BigDecimal prepayMaximum = amount(text(receipts, "MaxPrepaymentAmount"));
        if (prepayMaximum.signum() > 0 && prepay.compareTo(prepayMaximum) > 0) {
            return String.format(Locale.US, OVER_PREPAY_MAXIMUM, dollars(prepayMaximum));
        }
        if (total.compareTo(balance(payments)) < 0 && !Boolean.parseBoolean(text(config, "PartialAllowed"))) {
            return PARTIAL_NOT_ALLOWED;
        }
        Element rule = find(payments, "Fee", "PayType", payType);
        BigDecimal fee = rule == null ? BigDecimal.ZERO : fee(rule, total);
        if (amount(request.get("convFee")).compareTo(fee) != 0) {
            return FEE_CHANGED;
        }
        return amount(request.get("payTotal")).compareTo(total.add(fee)) != 0 ? TOTAL_MISMATCH : null;
    }

    /** Applies a payment the rules took: pays the charges named, puts a prepayment to the credit on account, and keeps
     *  it as a pending payment under the next confirmation number, which it answers */
    static String pay(final Request request, final Element payments, final Element profile, final String account) {
        String[] charges = request.get("payCharges").split("\\^");
        String[] amounts = request.get("payAmounts").split("\\^");
        for (int i = 0; i < charges.length; i++) {
            Element charge = charges[i].isEmpty() ? null : findChild(child(payments, "UnpaidCharges"), "UnpaidCharge", "Id", charges[i]);
            if (charge != null) {
                put(charge, "Paid", money(amount(text(charge, "Paid")).add(amount(amounts[i]))));
            }
        }
        put(payments, "AvailablePrepay", money(amount(text(payments, "AvailablePrepay")).subtract(amount(request.get("prePayAmount")))));
        Element receipts = child(payments, "Receipts");
        String receiptId = text(receipts, "NextReceiptId");
        put(receipts, "NextReceiptId", Integer.toString(Integer.parseInt(receiptId) + 1));
        Element pending = add(child(payments, "PendingPayments"), "PendingTran");
        put(pending, "Id", receiptId);
        put(pending, "RecId", receiptId);
        put(pending, "ResId", text(profile, "PrimaryResId"));
        put(pending, "Date", today());
        put(pending, "Amount", money(paymentAmount(request)));
        put(pending, "Fee", money(amount(request.get("convFee"))));
        put(pending, "Notes", "Payment - " + account);
        return receiptId;
    }

    private static String describe(final Element account, final String type) {
        return type.equals("ACH") ? "Bank account " + mask(text(account, "AccountNumber")) : text(account, "Card_Type") + " " + text(account, "Card_Num");
    }

    /** The amount paid: the charges' amounts and the prepayment, without the fee */
    private static BigDecimal paymentAmount(final Request request) {
        BigDecimal total = amount(request.get("prePayAmount"));
        for (String amount : request.get("payAmounts").split("\\^")) {
            total = total.add(amount(amount));
        }
        return total;
    }

    static BigDecimal fee(final Element rule, final BigDecimal amount) {
        BigDecimal fee = amount(rule.getAttribute("Flat")).add(amount.multiply(amount(rule.getAttribute("Percent")))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
        return fee.max(amount(rule.getAttribute("Minimum"))).setScale(2, RoundingMode.HALF_UP);
    }

    private static String provider(final String payId) {
        try {
            int id = Integer.parseInt(payId);
            return id > 0 && id < PROVIDERS.length ? PROVIDERS[id] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // endregion

    // region Activity

    private void registerActivity() {
        // PaymentRecentActivityGetWs: the posted ledger
        mService.handle("GetLedger", payments((request, payments, profile) -> {
            StringBuilder answer = new StringBuilder("<Ledger><Trans>");
            for (Element tran : elements(child(payments, "Ledger"), "Tran")) {
                answer.append("<Tran>").append(element("Type", text(tran, "Type"))).append(element("Date", text(tran, "Date")))
                        .append(element("Amt", text(tran, "Amt"))).append(element("Desc", text(tran, "Desc"))).append("</Tran>");
            }
            return answer.append("</Trans>").append(element("CustomNarrative", encode(narrative(payments))))
                    .append("</Ledger>").toString();
        }));
        // PaymentPendingActivityWs: the payments not posted yet
        mService.handle("GetPendingPayments", payments((request, payments, profile) -> {
            StringBuilder answer = new StringBuilder("<PendingPayments><PendingTrans>");
            for (Element pending : elements(child(payments, "PendingPayments"), "PendingTran")) {
                answer.append("<PendingTran>");
                for (String field : new String[]{"Id", "RecId", "ResId", "Date", "Amount", "Notes"}) {
                    answer.append(element(field, text(pending, field)));
                }
                answer.append("</PendingTran>");
            }
            return answer.append("</PendingTrans>").append(element("CustomNarrative", encode(narrative(payments))))
                    .append("</PendingPayments>").toString();
        }));
        // PaymentRecentPendingActivityGetWs: both in one list, newest first (Row), with the running balance
        mService.handle("GetRecentAndPendingActivity", payments((request, payments, profile) -> {
            List<String> rows = new ArrayList<>();
            BigDecimal balance = BigDecimal.ZERO;
            for (Element tran : elements(child(payments, "Ledger"), "Tran")) {
                boolean charge = text(tran, "Type").equals("Chg");
                balance = charge ? balance.add(amount(text(tran, "Amt"))) : balance.subtract(amount(text(tran, "Amt")));
                rows.add(element("Id", text(tran, "Id")) + element("Type", text(tran, "Type")) + element("Date", text(tran, "Date"))
                        + element("Chg", charge ? text(tran, "Amt") : "0") + element("Pay", charge ? "0" : text(tran, "Amt"))
                        + element("Bal", money(balance)) + element("Notes", text(tran, "Desc")) + element("IsPendingActivity", 0));
            }
            for (Element pending : elements(child(payments, "PendingPayments"), "PendingTran")) {
                rows.add(element("Id", text(pending, "Id")) + element("Type", "Pay") + element("Date", text(pending, "Date"))
                        + element("Chg", "0") + element("Pay", text(pending, "Amount")) + element("Bal", "")
                        + element("Notes", text(pending, "Notes")) + element("IsPendingActivity", 1));
            }
            Collections.reverse(rows);
            StringBuilder answer = new StringBuilder("<Activity><Trans>");
            for (int row = 0; row < rows.size(); row++) {
                answer.append("<Tran>").append(rows.get(row)).append(element("Row", row + 1)).append("</Tran>");
            }
            return answer.append("</Trans>").append(element("CustomNarrative", encode(narrative(payments))))
                    .append("</Activity>").toString();
        }));
    }

    private static String narrative(final Element payments) {
        return text(child(payments, "AccountInfo"), "CustomNarrative");
    }

    // endregion

    // region Helpers

    /** What the resident owes: the unpaid charges less the credit on account */
    private static BigDecimal balance(final Element payments) {
        BigDecimal balance = amount(text(payments, "AvailablePrepay"));
        for (Element charge : elements(child(payments, "UnpaidCharges"), "UnpaidCharge")) {
            balance = balance.add(unpaid(charge));
        }
        return balance;
    }

    private static BigDecimal unpaid(final Element charge) {
        return amount(text(charge, "Amount")).subtract(amount(text(charge, "Paid")));
    }

    /** A payment account's id that no account of the resident has yet */
    private static int nextId(final Element payments) {
        int max = 700;
        for (Element bank : elements(child(payments, "BankAccounts"), "BankAccount")) {
            max = Math.max(max, Integer.parseInt(text(bank, "Id")));
        }
        for (Element card : elements(child(payments, "CreditCards"), "CreditCard")) {
            max = Math.max(max, Integer.parseInt(text(card, "PayerId")));
        }
        return max + 1;
    }

    /** A deleted account is no longer the refund or the Text to Pay account */
    private static void forget(final Element payments, final String accountId) {
        if (child(payments, "Refund").getAttribute("AccountId").equals(accountId)) {
            child(payments, "Refund").setAttribute("AccountId", "0");
        }
        Element textToPay = child(payments, "TextToPay");
        if (textToPay.getAttribute("AccountId").equals(accountId)) {
            textToPay.setAttribute("AccountId", "0");
            textToPay.setAttribute("AccountType", "");
        }
    }

    private static Element bank(final Element payments, final String id) {
        return findChild(child(payments, "BankAccounts"), "BankAccount", "Id", id);
    }

    private static Element card(final Element payments, final String id) {
        return findChild(child(payments, "CreditCards"), "CreditCard", "PayerId", id);
    }

    static Element add(final Element parent, final String tag) {
        Element element = parent.getOwnerDocument().createElement(tag);
        parent.appendChild(element);
        return element;
    }

    /** The grandchild element (by a child element's text): find() compares attributes, these records keep fields as
     *  elements */
    private static Element findChild(final Element parent, final String tag, final String field, final String value) {
        for (Element element : elements(parent, tag)) {
            if (text(element, field).equalsIgnoreCase(value)) {
                return element;
            }
        }
        return null;
    }

    /** The elements of a record as they are, the fields named URL-encoded as the app's parser decodes them */
    private static String copy(final Element record, final String... encoded) {
        StringBuilder answer = new StringBuilder();
        for (Element field : fieldsOf(record)) {
            boolean encode = java.util.Arrays.asList(encoded).contains(field.getTagName());
            answer.append(element(field.getTagName(), encode ? encode(field.getTextContent()) : field.getTextContent()));
        }
        return answer.toString();
    }

    private static List<Element> fieldsOf(final Element parent) {
        List<Element> result = new ArrayList<>();
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String optional(final Element record, final String field) {
        return text(record, field).isEmpty() ? "" : element(field, text(record, field));
    }

    static String success() {
        return "<Response><Success>true</Success></Response>";
    }

    private String postBackUrl() {
        String url = mService.url();
        return url.substring(0, url.indexOf("/mobileresidentws.aspx")) + "/mobileresidentcashmanagementpostback.aspx";
    }

    /** The post-back page: the response message in the hidden field that the app's script reads */
    private static String postBack(final String responseMessage) {
        return page("<p>Processing...</p><input type=\"hidden\" id=\"MobileResidentCashManagementResponseMessage\" value=\""
                + escape(responseMessage).replace("\"", "&quot;") + "\"/>");
    }

    private static String page(final String body) {
        return "<html><body>" + body + "</body></html>";
    }

    private static String hidden(final String name, final String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\"/>";
    }

    private static Map<String, String> fields(final String query) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String association(final String number) {
        if (number.startsWith("4")) {
            return "Visa";
        } else if (number.matches("5[1-5].*|2[2-7].*")) {
            return "MasterCard";
        } else if (number.matches("3[47].*")) {
            return "Amex";
        } else if (number.matches("6011.*|65.*")) {
            return "Discover";
        }
        return "Card";
    }

    private static boolean luhn(final String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The rule of utils/Formatter.isValidRoutingNumber: 9 digits whose weighted sum (3, 7, 1) ends in 0 */
    private static boolean isRoutingNumber(final String routing) {
        if (!routing.matches("[0-9]{9}")) {
            return false;
        }
        int[] weights = {3, 7, 1};
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (routing.charAt(i) - '0') * weights[i % 3];
        }
        return sum % 10 == 0;
    }

    private static String mask(final String number) {
        return "*****" + (number.length() > 4 ? number.substring(number.length() - 4) : number);
    }

    static BigDecimal amount(final String value) {
        try {
            return new BigDecimal(value.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException | NullPointerException e) {
            return BigDecimal.ZERO.setScale(2);
        }
    }

    static String money(final BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String dollars(final BigDecimal amount) {
        return String.format(Locale.US, "$%,.2f", amount);
    }

    static String encode(final String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String today() {
        return LocalDate.now().format(DATE);
    }

    // endregion
}
