package stubs.webservice;

import static stubs.webservice.PaymentRequests.add;
import static stubs.webservice.PaymentRequests.amount;
import static stubs.webservice.PaymentRequests.dollars;
import static stubs.webservice.PaymentRequests.encode;
import static stubs.webservice.PaymentRequests.money;
import static stubs.webservice.PaymentRequests.success;
import static stubs.webservice.ResidentWebService.ERROR_INVALID_PARAMETER;
import static stubs.webservice.ResidentWebService.ERROR_VALIDATION;
import static stubs.webservice.ResidentWebService.child;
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
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import stubs.webservice.ResidentWebService.Request;

/**
 * The autopay and wallet pay requests of the stand-in resident web service, answered from the signed-in resident's
 * AutoPay, WalletPay and Payments elements of the data file (stubs/resident-data.xml) with the elements the app's
 * parser for each reads:
 * <ul>
 * <li>the new-style autopay: GetNewStyleAutoPayInfo (the accounts and days an autopay may use, which kinds the resident
 * may set up, her payments); fixed payments: GetNewStyleAutoPayFixedMonthlyCharges (the lease charges they may cover),
 * GetNewStyleAutoPayFixedInfo (the review: fee, warnings), SaveNewStyleAutoPayFixed, DeleteNewStyleAutoPayFixed;
 * variable charges: GetNewStyleAutoPayVariableInfo, SaveNewStyleAutoPayVariable, DeleteNewStyleAutoPayVariable;
 * pay what I owe: GetNewStyleAutoPayPWIOInfo, SaveNewStyleAutoPayPWIO, DeleteNewStyleAutoPayPWIO,
 * GetNewStyleAutoPayPWIOMonthlyCharges;</li>
 * <li>the old-style autopay: GetMonthlyCharges (the lease charges with the autopays, EPay, that pay them);</li>
 * <li>wallet pay (Masterpass): GetApplePayAuthenticationToken starts a checkout of the payment's amounts (its tokens
 * and the payment processor's address, PPURL); the processor, at that address, answers its fee details
 * (RequestType PAYMENT, RequestCode PAYMENT_GET_TRANSACTION_FEEDETAILS) and authorises the wallet's transaction
 * (PAYMENT_AUTHORIZE, or the processor's page that the app's browser posts to, with no requestType, which hands its
 * answer on to the property's post-back page, WalletPostBack, in the field the app's script reads);
 * ProcessApplePayResponse makes an authorised checkout a payment of
 * Payments (with the next confirmation number), CancelApplePay cancels a checkout.</li>
 * </ul>
 */
public final class AutopayRequests {

    static final String ACCOUNT_NOT_FOUND = "The payment account was not found.";
    static final String PAYMENT_NOT_FOUND = "The autopay payment was not found.";
    static final String CHARGE_NOT_FOUND = "The charge was not found.";
    static final String DAY_NOT_ALLOWED = "Autopay can't pay on that day of the month.";
    static final String AMOUNT_ZERO = "The payment amount must be more than zero.";
    static final String OVER_LEASE_CHARGES = "Your fixed payments can't be more than your monthly charges of %s.";
    static final String PERCENT_INVALID = "The percentage must be from 1 to 100.";
    static final String MAX_INVALID = "The maximum amount can't be less than zero.";
    static final String SHARES_INVALID = "The roommates' shares can't be more than 100 percent.";
    static final String ROOMMATE_NOT_FOUND = "The roommate was not found.";
    static final String PWIO_NOT_ALLOWED = "Pay what I owe is not available for your account.";
    static final String HAS_PWIO = "Cancel your pay what I owe autopay to set up fixed or variable payments.";
    static final String HAS_FIXED_OR_VARIABLE = "Cancel your fixed and variable payments to set up pay what I owe.";
    static final String LATE_FEE = "Payments after the %s of the month may carry a late fee.";
    static final String NO_AUTOPAY = "Autopay is not available for your account.";
    static final String WALLET_NOT_ENABLED = "Masterpass is not available for your property.";
    static final String CHECKOUT_NOT_FOUND = "The checkout was not found.";
    static final String NOT_AUTHORISED = "The payment processor did not authorise the payment.";
    static final String TRANSACTION_REQUIRED = "The wallet's transaction is missing.";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US);

    private final ResidentWebService mService;

    private AutopayRequests(final ResidentWebService service) {
        mService = service;
    }

    public static void register(final ResidentWebService service) {
        AutopayRequests requests = new AutopayRequests(service);
        requests.registerInfo();
        requests.registerFixed();
        requests.registerVariable();
        requests.registerPwio();
        requests.registerOldStyle();
        requests.registerWalletPay();
    }

    private interface AutopayHandler {
        String answer(Request request, Element autoPay, Element payments, Element resident);
    }

    /** A request of the signed-in resident about her autopay */
    private static Function<Request, String> autopay(final AutopayHandler handler) {
        return signedIn((request, resident) -> {
            Element autoPay = child(resident, "AutoPay");
            Element payments = child(resident, "Payments");
            if (autoPay == null || payments == null) {
                return error(NO_AUTOPAY, ERROR_INVALID_PARAMETER);
            }
            return handler.answer(request, autoPay, payments, resident);
        });
    }

    // region The autopay as a whole

    private void registerInfo() {
        // AutoPayNewStyleInfoGetWs
        mService.handle("GetNewStyleAutoPayInfo", autopay((request, autoPay, payments, resident) -> {
            Element pwio = child(autoPay, "PWIO");
            boolean hasPwio = hasPwio(autoPay);
            boolean hasFixedOrVariable = hasFixedOrVariable(autoPay);
            boolean pwioEnabled = Boolean.parseBoolean(pwio.getAttribute("Enabled"));
            StringBuilder answer = new StringBuilder("<NewStyleAutoPayInfo>")
                    .append(element("AllowedPaymentDays", text(autoPay, "AllowedPaymentDays")))
                    .append(element("LateFeeWarning", text(autoPay, "LateFeeWarning")))
                    .append(element("HasPaymentAccount", !accounts(payments).isEmpty()))
                    .append("<PaymentAccounts>");
            for (Map.Entry<String, String> account : accounts(payments).entrySet()) {
                answer.append("<PaymentAccount>").append(element("PaymentAccountMaskedForDisplay", account.getValue()))
                        .append(element("PaymentAccountMasked", account.getKey())).append("</PaymentAccount>");
            }
            answer.append("</PaymentAccounts>")
                    .append(element("isPartialPaymentEnabled", true)).append(element("isMaxAmountEnabled", true))
                    .append(element("ShowLeaseDates", false))
                    // pay what I owe
                    .append(element("isPWIOMaxAmountEnabled", pwio.getAttribute("MaxAmountEnabled")))
                    .append(element("ShowPWIOPayment", pwioEnabled))
                    .append(element("ShowPWIOAdd", pwioEnabled && !hasPwio && !hasFixedOrVariable))
                    .append(element("ShowPWIODelete", hasPwio))
                    .append(element("HasPWIOPayment", hasPwio))
                    .append(element("RoommateHasPWIOPayment", false))
                    .append(element("PWIOAverageMonthlyCharge", money(averageMonthlyCharge(payments))))
                    .append(element("PWIOSelectedAccountMasked", text(pwio, "Account")))
                    .append(element("PWIOSelectedAccountUnmasked", text(pwio, "Account")))
                    .append(element("PWIOSelectedAccountUnmaskedForDisplay", accountName(payments, text(pwio, "Account"))))
                    .append(element("PWIOStartDate", text(pwio, "StartDate")))
                    .append(element("PWIOEndDate", text(pwio, "EndDate")))
                    .append(element("PWIOPayOnDay", text(pwio, "PayOnDay")))
                    .append(element("PWIOPercentage", text(pwio, "Percentage")))
                    .append(element("PWIOMaxAmount", text(pwio, "MaxAmount")))
                    .append(element("PWIOByPercentageEnabled", pwio.getAttribute("ByPercentage")))
                    .append(element("PWIOErrorMessage", hasFixedOrVariable ? HAS_FIXED_OR_VARIABLE : ""))
                    .append(element("PWIOCustomNarrative", encode(text(autoPay, "PWIOCustomNarrative"))))
                    .append(element("PWIOAllowPrimaryResSetup", pwio.getAttribute("AllowPrimaryResSetup")))
                    .append("<Roommates>");
            for (Element roommate : elements(child(pwio, "Roommates"), "Roommate")) {
                answer.append("<Roommate>").append(element("RoommateName", encode(text(roommate, "Name"))))
                        .append(element("RoommateEmail", text(roommate, "Email"))).append(element("RoommateId", text(roommate, "Id")))
                        .append(element("RoommatePercentage", text(roommate, "Percentage"))).append("</Roommate>");
            }
            answer.append("</Roommates>")
                    // fixed and variable payments
                    .append(element("ShowFixedAndVariableCharges", true))
                    .append(element("ShowFixedAndVariableAdd", !hasPwio))
                    .append(element("FixedAndVariableErrorMessage", hasPwio ? HAS_PWIO : ""))
                    .append(element("HasLeaseChargesForFixedPayment", !elements(child(autoPay, "LeaseCharges"), "LeaseCharge").isEmpty()))
                    .append(element("HasExistingFixedPayments", !elements(child(autoPay, "FixedPayments"), "FixedPayment").isEmpty()))
                    .append(element("ShowFixedAdd", !hasPwio))
                    .append(element("FixedChargesAmount", money(leaseTotal(autoPay))))
                    .append(element("FixedChargesCustomNarrative", encode(text(autoPay, "FixedChargesCustomNarrative"))))
                    .append("<FixedCharges>");
            for (Element fixed : elements(child(autoPay, "FixedPayments"), "FixedPayment")) {
                answer.append("<FixedCharge>").append(element("FixedChargeId", text(fixed, "Id")))
                        .append(element("FixedChargeSelectedAccountMasked", text(fixed, "Account")))
                        .append(element("FixedChargeSelectedAccountUnmasked", text(fixed, "Account")))
                        .append(element("FixedChargeSelectedAccountUnmaskedForDisplay", accountName(payments, text(fixed, "Account"))))
                        .append(element("FixedChargeStartDate", text(fixed, "StartDate")))
                        .append(element("FixedChargeEndDate", text(fixed, "EndDate")))
                        .append(element("FixedChargePayOnDay", text(fixed, "PayOnDay")))
                        .append(element("FixedChargeAmount", text(fixed, "Amount")))
                        .append(element("FixedChargeCanBeEdited", true)).append("</FixedCharge>");
            }
            List<Element> variables = elements(child(autoPay, "VariableCharges"), "VariableCharge");
            answer.append("</FixedCharges>")
                    .append(element("HasVariableCharges", !variables.isEmpty()))
                    .append(element("CanEditVariableCharges", !hasPwio))
                    .append(element("ShowVariableAdd", !hasPwio))
                    .append(element("VariableChargesCustomNarrative", encode(text(autoPay, "VariableChargesCustomNarrative"))))
                    .append("<VariableCharges>");
            for (Element variable : variables) {
                answer.append("<VariableCharge>").append(element("VariableChargeChargeId", text(variable, "ChargeId")))
                        .append(element("VariableChargePaymentId", text(variable, "PaymentId")))
                        .append(element("VariableChargeDescription", text(variable, "Description")))
                        .append(element("VariableChargeSelectedAccountMasked", text(variable, "Account")))
                        .append(element("VariableChargeSelectedAccountUnmasked", text(variable, "Account")));
                if (!text(variable, "Account").isEmpty()) {
                    answer.append(element("VariableChargeSelectedAccountUnmaskedForDisplay", accountName(payments, text(variable, "Account"))));
                }
                answer.append(element("VariableChargeStartDate", text(variable, "StartDate")))
                        .append(element("VariableChargePayOnDay", text(variable, "PayOnDay")))
                        .append(element("VariableChargePercent", text(variable, "Percent")))
                        .append(element("VariableChargeMaxAmount", text(variable, "MaxAmount")))
                        .append(element("VariableChargeCanBeEdited", !hasPwio)).append("</VariableCharge>");
            }
            return answer.append("</VariableCharges></NewStyleAutoPayInfo>").toString();
        }));
    }

    // endregion

    // region Fixed payments

    private void registerFixed() {
        // AutoPayNewStyleFixedMonthlyChargesGetWs: the lease charges, and their total
        mService.handle("GetNewStyleAutoPayFixedMonthlyCharges", autopay((request, autoPay, payments, resident) -> {
            StringBuilder answer = new StringBuilder("<NewStyleAutoPayFixedMonthlyCharges>")
                    .append(element("Title", "Your monthly lease charges"));
            for (Element charge : elements(child(autoPay, "LeaseCharges"), "LeaseCharge")) {
                answer.append("<NewStyleAutoPayFixedMonthlyCharge>").append(element("Notes", text(charge, "Notes")))
                        .append(element("Amount", text(charge, "Amount"))).append("</NewStyleAutoPayFixedMonthlyCharge>");
            }
            return answer.append("<NewStyleAutoPayFixedMonthlyCharge>").append(element("Notes", "Total"))
                    .append(element("Amount", money(leaseTotal(autoPay)))).append("</NewStyleAutoPayFixedMonthlyCharge>")
                    .append("</NewStyleAutoPayFixedMonthlyCharges>").toString();
        }));
        // AutoPayNewStyleFixedInfoGetWs: the review of a fixed payment before it is saved
        mService.handle("GetNewStyleAutoPayFixedInfo", autopay((request, autoPay, payments, resident) -> {
            String problem = fixedProblem(request, autoPay, payments);
            if (problem != null) {
                return refusal(problem);
            }
            BigDecimal amount = amount(request.get("PaymentAmount"));
            Element rule = feeRule(payments, request.get("PaymentAccount"));
            BigDecimal fee = fee(rule, amount);
            StringBuilder answer = new StringBuilder("<NewStyleAutoPayFixedInfo>")
                    .append(element("PaymentAccount", accountName(payments, request.get("PaymentAccount"))))
                    .append(element("StartDate", request.get("StartDate"))).append(element("EndDate", request.get("EndDate")))
                    .append(element("PayOnDay", request.get("PayOnDay"))).append(element("PaymentAmount", money(amount)))
                    .append(element("ConvenienceFeeAmount", money(fee)))
                    .append(element("ConvenienceFeeDescription", rule == null ? "" : rule.getTextContent()))
                    .append(element("TotalPaymentAmount", money(amount.add(fee))))
                    .append(element("CustomNarrative", encode(text(autoPay, "FixedChargesCustomNarrative"))));
            answer.append(lateFeeWarning(autoPay, request.get("PayOnDay")));
            return answer.append("</NewStyleAutoPayFixedInfo>").toString();
        }));
        // AutoPayNewStyleFixedSetWs: a new fixed payment (PaymentId 0) or changes to one
        mService.handle("SaveNewStyleAutoPayFixed", autopay((request, autoPay, payments, resident) -> {
            String problem = fixedProblem(request, autoPay, payments);
            if (problem != null) {
                return refusal(problem);
            }
            Element fixed = fixedPayment(autoPay, request.get("PaymentId"));
            if (fixed == null) {
                fixed = add(child(autoPay, "FixedPayments"), "FixedPayment");
                put(fixed, "Id", nextPaymentId(autoPay));
            }
            String start = startDate(request.get("StartDate"), request.get("PayOnDay"));
            put(fixed, "Account", request.get("PaymentAccount"));
            put(fixed, "PayOnDay", request.get("PayOnDay"));
            put(fixed, "Amount", money(amount(request.get("PaymentAmount"))));
            put(fixed, "StartDate", start);
            put(fixed, "EndDate", request.get("EndDate"));
            return saved(resident, start, text(autoPay, "FixedChargesCustomNarrative"));
        }));
        // AutoPayNewStyleFixedDeleteWs
        mService.handle("DeleteNewStyleAutoPayFixed", autopay((request, autoPay, payments, resident) -> {
            Element fixed = fixedPayment(autoPay, request.get("PaymentId"));
            if (fixed == null) {
                return error(PAYMENT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            fixed.getParentNode().removeChild(fixed);
            return success();
        }));
    }

    /** Why the service refuses a fixed payment: an unknown payment or account, a day not allowed, no amount, or more
     *  than the lease charges with the resident's other fixed payments; null when it takes it */
    private static String fixedProblem(final Request request, final Element autoPay, final Element payments) {
        String paymentId = request.get("PaymentId");
        if (!paymentId.isEmpty() && !paymentId.equals("0") && fixedPayment(autoPay, paymentId) == null) {
            return PAYMENT_NOT_FOUND;
        }
        if (hasPwio(autoPay)) {
            return HAS_PWIO;
        }
        String common = accountAndDayProblem(request.get("PaymentAccount"), request.get("PayOnDay"), autoPay, payments);
        if (common != null) {
            return common;
        }
        BigDecimal amount = amount(request.get("PaymentAmount"));
        if (amount.signum() <= 0) {
            return AMOUNT_ZERO;
        }
        BigDecimal others = BigDecimal.ZERO;
        for (Element fixed : elements(child(autoPay, "FixedPayments"), "FixedPayment")) {
            if (!text(fixed, "Id").equals(paymentId)) {
                others = others.add(amount(text(fixed, "Amount")));
            }
        }
        if (others.add(amount).compareTo(leaseTotal(autoPay)) > 0) {
            return String.format(Locale.US, OVER_LEASE_CHARGES, dollars(leaseTotal(autoPay)));
        }
        return null;
    }

    // endregion

    // region Variable charges

    private void registerVariable() {
        // AutoPayNewStyleVariableInfoGetWs: the review of the variable charges' payments
        mService.handle("GetNewStyleAutoPayVariableInfo", autopay((request, autoPay, payments, resident) -> {
            String problem = variableProblem(request, autoPay, payments);
            if (problem != null) {
                return refusal(problem);
            }
            StringBuilder answer = new StringBuilder("<NewStyleAutoPayVariableInfo>")
                    .append(element("CustomNarrative", encode(text(autoPay, "VariableChargesCustomNarrative"))));
            int count = count(request.get("ChargeCount"));
            for (int index = 0; index < count; index++) {
                Element rule = feeRule(payments, request.get("PaymentAccount" + index));
                if (rule != null && amount(rule.getAttribute("Percent")).signum() + amount(rule.getAttribute("Flat")).signum() > 0) {
                    answer.append(element("ServiceFee", rule.getTextContent() + " applies to each payment: " + rule.getAttribute("Percent")
                            + " percent plus " + rule.getAttribute("Flat") + "."));
                    break;
                }
            }
            for (int index = 0; index < count; index++) {
                answer.append(lateFeeWarning(autoPay, request.get("PayOnDay" + index)));
            }
            return answer.append("</NewStyleAutoPayVariableInfo>").toString();
        }));
        // AutoPayNewStyleVariableSetWs: the payments of the variable charges named
        mService.handle("SaveNewStyleAutoPayVariable", autopay((request, autoPay, payments, resident) -> {
            String problem = variableProblem(request, autoPay, payments);
            if (problem != null) {
                return refusal(problem);
            }
            String first = "";
            for (int index = 0; index < count(request.get("ChargeCount")); index++) {
                Element charge = variableCharge(autoPay, "ChargeId", request.get("ChargeId" + index));
                if (text(charge, "PaymentId").equals("0") || text(charge, "PaymentId").isEmpty()) {
                    put(charge, "PaymentId", nextPaymentId(autoPay));
                }
                String start = startDate(request.get("StartDate" + index), request.get("PayOnDay" + index));
                put(charge, "Account", request.get("PaymentAccount" + index));
                put(charge, "PayOnDay", request.get("PayOnDay" + index));
                put(charge, "Percent", request.get("Percentage" + index));
                put(charge, "MaxAmount", money(amount(request.get("MaxAmount" + index))));
                put(charge, "StartDate", start);
                first = first.isEmpty() ? start : first;
            }
            return saved(resident, first, text(autoPay, "VariableChargesCustomNarrative"));
        }));
        // AutoPayNewStyleVariableDeleteWs: the charge keeps no payment (payment 0, none, is nothing to delete: cancelling
        // the autopay asks for every variable charge)
        mService.handle("DeleteNewStyleAutoPayVariable", autopay((request, autoPay, payments, resident) -> {
            if (request.get("PaymentId").equals("0")) {
                return success();
            }
            Element charge = variableCharge(autoPay, "PaymentId", request.get("PaymentId"));
            if (charge == null) {
                return error(PAYMENT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            put(charge, "PaymentId", "0");
            put(charge, "Account", "");
            put(charge, "PayOnDay", "0");
            put(charge, "Percent", "0");
            put(charge, "MaxAmount", "0.00");
            put(charge, "StartDate", "");
            return success();
        }));
    }

    private static String variableProblem(final Request request, final Element autoPay, final Element payments) {
        if (hasPwio(autoPay)) {
            return HAS_PWIO;
        }
        int count = count(request.get("ChargeCount"));
        if (count == 0) {
            return CHARGE_NOT_FOUND;
        }
        for (int index = 0; index < count; index++) {
            Element charge = variableCharge(autoPay, "ChargeId", request.get("ChargeId" + index));
            if (charge == null) {
                return CHARGE_NOT_FOUND;
            }
            String paymentId = request.get("PaymentId" + index);
            if (!paymentId.isEmpty() && !paymentId.equals("0") && !paymentId.equals(text(charge, "PaymentId"))) {
                return PAYMENT_NOT_FOUND;
            }
            String common = accountAndDayProblem(request.get("PaymentAccount" + index), request.get("PayOnDay" + index), autoPay, payments);
            if (common != null) {
                return common;
            }
            int percent = count(request.get("Percentage" + index));
            if (percent < 1 || percent > 100) {
                return PERCENT_INVALID;
            }
            if (amount(request.get("MaxAmount" + index)).signum() < 0) {
                return MAX_INVALID;
            }
        }
        return null;
    }

    // endregion

    // region Pay what I owe

    private void registerPwio() {
        // AutoPayNewStylePwioInfoGetWs: the review of the PWIO payment
        mService.handle("GetNewStyleAutoPayPWIOInfo", autopay((request, autoPay, payments, resident) -> {
            String problem = pwioProblem(request, autoPay, payments);
            if (problem != null) {
                return refusal(problem);
            }
            Element rule = feeRule(payments, request.get("PaymentAccount"));
            BigDecimal fee = fee(rule, share(request, averageMonthlyCharge(payments)));
            return "<NewStyleAutoPayPWIOInfo>" + element("FirstPaymentDate", startDate(request.get("StartDate"), request.get("PayOnDay")))
                    + element("ConvenienceFeeAmount", money(fee))
                    + element("ConvenienceFeeDescription", rule == null ? "" : rule.getTextContent())
                    + element("CustomNarrative", encode(text(autoPay, "PWIOCustomNarrative")))
                    + lateFeeWarning(autoPay, request.get("PayOnDay")) + "</NewStyleAutoPayPWIOInfo>";
        }));
        // AutoPayNewStylePwioSetWs: the PWIO payment, with the roommates' shares
        mService.handle("SaveNewStyleAutoPayPWIO", autopay((request, autoPay, payments, resident) -> {
            String problem = pwioProblem(request, autoPay, payments);
            if (problem != null) {
                return refusal(problem);
            }
            Element pwio = child(autoPay, "PWIO");
            String start = startDate(request.get("StartDate"), request.get("PayOnDay"));
            put(pwio, "Account", request.get("PaymentAccount"));
            put(pwio, "PayOnDay", request.get("PayOnDay"));
            put(pwio, "Percentage", money(amount(request.get("Percentage"))));
            put(pwio, "MaxAmount", money(amount(request.get("MaxAmount"))));
            put(pwio, "StartDate", start);
            put(pwio, "EndDate", request.get("EndDate"));
            for (int index = 0; index < count(request.get("RoommateCount")); index++) {
                Element roommate = roommate(pwio, request.get("RoommateId_" + index));
                put(roommate, "Percentage", money(amount(request.get("RoommatePercentage_" + index))));
            }
            return saved(resident, start, text(autoPay, "PWIOCustomNarrative"));
        }));
        // AutoPayNewStylePwioDeleteWs: no PWIO payment any more (none to delete is no error)
        mService.handle("DeleteNewStyleAutoPayPWIO", autopay((request, autoPay, payments, resident) -> {
            Element pwio = child(autoPay, "PWIO");
            for (String field : new String[]{"Account", "StartDate", "EndDate"}) {
                put(pwio, field, "");
            }
            put(pwio, "PayOnDay", "0");
            put(pwio, "Percentage", "0");
            put(pwio, "MaxAmount", "0.00");
            return success();
        }));
        // AutoPayNewStylePwioMonthlyChargesGetWs: the ledger's charges by month (posted) and the lease charges of the
        // month after (future), each month with its total
        mService.handle("GetNewStyleAutoPayPWIOMonthlyCharges", autopay((request, autoPay, payments, resident) -> {
            Map<String, List<String[]>> months = postedMonths(payments);
            StringBuilder answer = new StringBuilder("<NewStyleAutoPayPWIOMonthlyCharges>");
            LocalDate last = null;
            for (Map.Entry<String, List<String[]>> month : months.entrySet()) {
                answer.append(monthCharges(month.getKey(), month.getValue(), true));
                LocalDate date = LocalDate.parse("1 " + month.getKey(), DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US));
                last = last == null || date.isAfter(last) ? date : last;
            }
            if (last != null) {
                List<String[]> future = new ArrayList<>();
                for (Element charge : elements(child(autoPay, "LeaseCharges"), "LeaseCharge")) {
                    future.add(new String[]{text(charge, "Notes"), text(charge, "Amount")});
                }
                answer.append(monthCharges(last.plusMonths(1).format(MONTH), future, false));
            }
            return answer.append("</NewStyleAutoPayPWIOMonthlyCharges>").toString();
        }));
    }

    private static String pwioProblem(final Request request, final Element autoPay, final Element payments) {
        Element pwio = child(autoPay, "PWIO");
        if (!Boolean.parseBoolean(pwio.getAttribute("Enabled"))) {
            return PWIO_NOT_ALLOWED;
        }
        if (hasFixedOrVariable(autoPay)) {
            return HAS_FIXED_OR_VARIABLE;
        }
        String common = accountAndDayProblem(request.get("PaymentAccount"), request.get("PayOnDay"), autoPay, payments);
        if (common != null) {
            return common;
        }
        BigDecimal percent = amount(request.get("Percentage"));
        if (Boolean.parseBoolean(pwio.getAttribute("ByPercentage"))
                && (percent.signum() <= 0 || percent.compareTo(BigDecimal.valueOf(100)) > 0)) {
            return PERCENT_INVALID;
        }
        if (amount(request.get("MaxAmount")).signum() < 0) {
            return MAX_INVALID;
        }
        BigDecimal shares = BigDecimal.ZERO;
        for (int index = 0; index < count(request.get("RoommateCount")); index++) {
            if (roommate(pwio, request.get("RoommateId_" + index)) == null) {
                return ROOMMATE_NOT_FOUND;
            }
            BigDecimal share = amount(request.get("RoommatePercentage_" + index));
            if (share.signum() < 0) {
                return SHARES_INVALID;
            }
            shares = shares.add(share);
        }
        return shares.compareTo(BigDecimal.valueOf(100)) > 0 ? SHARES_INVALID : null;
    }

    /** What the resident's PWIO payment pays of an amount: less the roommates' shares, at most the maximum */
    private static BigDecimal share(final Request request, final BigDecimal owed) {
        BigDecimal shares = BigDecimal.ZERO;
        for (int index = 0; index < count(request.get("RoommateCount")); index++) {
            shares = shares.add(amount(request.get("RoommatePercentage_" + index)));
        }
        BigDecimal mine = owed.multiply(BigDecimal.valueOf(100).subtract(shares)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        BigDecimal maximum = amount(request.get("MaxAmount"));
        return maximum.signum() > 0 ? mine.min(maximum) : mine;
    }

    private static String monthCharges(final String month, final List<String[]> charges, final boolean posted) {
        StringBuilder answer = new StringBuilder();
        BigDecimal total = BigDecimal.ZERO;
        for (String[] charge : charges) {
            answer.append(monthlyCharge(month, charge[0], charge[1], posted));
            total = total.add(amount(charge[1]));
        }
        return answer.append(monthlyCharge(month, "Total", money(total), posted)).toString();
    }

    private static String monthlyCharge(final String month, final String notes, final String amount, final boolean posted) {
        return "<NewStyleAutoPayPWIOMonthlyCharge>" + element("Date", month) + element("Notes", notes) + element("Amount", amount)
                + element("IsPosted", posted) + "</NewStyleAutoPayPWIOMonthlyCharge>";
    }

    /** The ledger's charges by month ("MMM yyyy"), in the ledger's order: [description, amount] */
    private static Map<String, List<String[]>> postedMonths(final Element payments) {
        Map<String, List<String[]>> months = new LinkedHashMap<>();
        for (Element tran : elements(child(payments, "Ledger"), "Tran")) {
            if (text(tran, "Type").equals("Chg")) {
                String month = LocalDate.parse(text(tran, "Date"), DATE).format(MONTH);
                months.computeIfAbsent(month, key -> new ArrayList<>()).add(new String[]{text(tran, "Desc"), text(tran, "Amt")});
            }
        }
        return months;
    }

    /** The average of the ledger's monthly charges */
    private static BigDecimal averageMonthlyCharge(final Element payments) {
        Map<String, List<String[]>> months = postedMonths(payments);
        BigDecimal total = BigDecimal.ZERO;
        for (List<String[]> charges : months.values()) {
            for (String[] charge : charges) {
                total = total.add(amount(charge[1]));
            }
        }
        return months.isEmpty() ? BigDecimal.ZERO : total.divide(BigDecimal.valueOf(months.size()), 2, RoundingMode.HALF_UP);
    }

    // endregion

    // region Old-style autopay

    private void registerOldStyle() {
        // AutoPayOldStyleGetWs: the lease charges (Cam), what the autopays (ePay) pay of each and what is left
        mService.handle("GetMonthlyCharges", autopay((request, autoPay, payments, resident) -> {
            StringBuilder answer = new StringBuilder("<MonthlyCharges>");
            for (Element charge : elements(child(autoPay, "LeaseCharges"), "LeaseCharge")) {
                BigDecimal paid = BigDecimal.ZERO;
                boolean ach = false;
                boolean card = false;
                StringBuilder ePays = new StringBuilder();
                for (Element ePay : elements(child(autoPay, "EPays"), "EPay")) {
                    if (text(ePay, "ChargeId").equals(text(charge, "Id"))) {
                        paid = paid.add(amount(text(ePay, "Amount")));
                        ach |= text(ePay, "Type").equals("ACH");
                        card |= !text(ePay, "Type").equals("ACH");
                        ePays.append("<ePay>").append(element("eName", text(ePay, "Name"))).append(element("eType", text(ePay, "Type")))
                                .append(element("ePaid", text(ePay, "Amount"))).append("</ePay>");
                    }
                }
                BigDecimal unpaid = amount(text(charge, "Amount")).subtract(paid);
                answer.append("<Cam>").append(element("Id", text(charge, "Id"))).append(element("ResName", fullName(resident)))
                        .append(element("Name", text(charge, "Notes"))).append(element("ChgCode", text(charge, "ChgCode")))
                        .append(element("IsAch", ach ? 1 : 0)).append(element("IsCc", card ? 1 : 0))
                        .append(element("DtFr", text(charge, "From"))).append(element("DtTo", text(charge, "To")))
                        .append(element("Amount", text(charge, "Amount"))).append(element("TaxRate", "0"))
                        .append(element("Paid", money(paid))).append(element("Unpaid", money(unpaid)))
                        .append(element("CanPay", money(unpaid))).append(element("ePayRoom", "0"))
                        .append(element("ePayUser", money(paid))).append(ePays).append("</Cam>");
            }
            return answer.append("</MonthlyCharges>").toString();
        }));
    }

    // endregion

    // region Wallet pay

    private void registerWalletPay() {
        // PaymentWalletPayInitWs: a checkout of the payment's amounts, which the payment rules must allow
        mService.handle("GetApplePayAuthenticationToken", signedIn((request, resident) -> {
            Element payments = child(resident, "Payments");
            Element wallet = child(resident, "WalletPay");
            if (payments == null || wallet == null || !Boolean.parseBoolean(text(child(payments, "PayConfig"), "IsMasterpassSupported"))
                    || !request.get("walletPayType").equals("masterpass")) {
                return error(WALLET_NOT_ENABLED, ERROR_VALIDATION);
            }
            Element profile = profile(request, resident);
            Request payment = new Request();
            payment.fields.putAll(request.fields);
            BigDecimal amount = paymentAmount(request);
            Element rule = find(payments, "Fee", "PayType", "cc");
            payment.fields.put("convFee", money(PaymentRequests.fee(rule, amount)));
            payment.fields.put("payTotal", money(amount.add(PaymentRequests.fee(rule, amount))));
            String problem = PaymentRequests.paymentProblem(payment, payments, profile, "cc");
            if (problem != null) {
                return error(problem, ERROR_VALIDATION);
            }
            int number = count(wallet.getAttribute("NextCheckout"));
            wallet.setAttribute("NextCheckout", Integer.toString(number + 1));
            Element checkout = add(wallet, "Checkout");
            checkout.setAttribute("ResPayLogId", "RPL" + number);
            checkout.setAttribute("TrackingId", "TRK" + number);
            checkout.setAttribute("RequestToken", "RT" + number + "-" + wallet.getAttribute("CompanyCode"));
            checkout.setAttribute("CartId", "MPCART" + number);
            checkout.setAttribute("Status", "Started");
            for (String field : new String[]{"payCharges", "payAmounts", "prePayAmount", "convFee", "payTotal"}) {
                checkout.setAttribute(field, payment.get(field));
            }
            return "<AuthenticationToken>" + element("ResPayLogId", checkout.getAttribute("ResPayLogId"))
                    + element("TrackingId", checkout.getAttribute("TrackingId"))
                    + token("CompanyCode", wallet.getAttribute("CompanyCode")) + token("KeyVersion", wallet.getAttribute("KeyVersion"))
                    + token("RequestToken", checkout.getAttribute("RequestToken"))
                    + token("PPURL", processorUrl()) + "</AuthenticationToken>";
        }));
        // The payment processor: its fee details for a checkout, and the authorisation of the wallet's transaction
        mService.handle("PAYMENT", request -> {
            Element checkout = checkout(request.get("RequestToken"));
            if (checkout == null) {
                return error(CHECKOUT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (request.get("RequestCode").equals("PAYMENT_GET_TRANSACTION_FEEDETAILS")) {
                return feeDetails(checkout);
            }
            if (request.get("RequestCode").equals("PAYMENT_AUTHORIZE")) {
                return authorise(checkout, request.get("TransactionID"));
            }
            return error("Unknown request code " + request.get("RequestCode"), ERROR_INVALID_PARAMETER);
        });
        // The processor's page, as the app's browser posts the checkout to it (no requestType): it authorises the
        // wallet's transaction and hands its answer back to the property's post-back page (Continue)
        mService.handle("", request -> {
            Element checkout = checkout(request.get("RequestToken"));
            String answer = checkout == null ? "<Transactions><Status>Error</Status><Message>" + CHECKOUT_NOT_FOUND
                    + "</Message></Transactions>" : authorise(checkout, request.get("TransactionId"));
            return "<html><body><p>Masterpass</p><form method=\"post\" action=\"" + postBackUrl() + "\">"
                    + hidden("requestType", "WalletPostBack") + hidden("Response", encode(answer))
                    + "<button type=\"submit\" name=\"Action\" value=\"Continue\">Continue</button></form></body></html>";
        });
        // The property's post-back page: the processor's answer in the field the app's script reads
        mService.handle("WalletPostBack", request -> "<html><body><p>Processing...</p>"
                + "<input type=\"hidden\" id=\"MobileResidentCashManagementResponseMessage\" value=\""
                + escape(request.get("Response")).replace("\"", "&quot;") + "\"/></body></html>");
        // PaymentWalletPayUpdateReceiptWs: the processor's answer makes the authorised checkout a payment
        mService.handle("ProcessApplePayResponse", signedIn((request, resident) -> {
            Element checkout = checkout(resident, request.get("resPayLogId"));
            if (checkout == null) {
                return error(CHECKOUT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            String response = decode(request.get("ppResponse"));
            if (!checkout.getAttribute("Status").equals("Authorised")
                    || !response.contains("<TransactionId>" + checkout.getAttribute("TransactionId") + "</TransactionId>")) {
                return error(NOT_AUTHORISED, ERROR_VALIDATION);
            }
            Element payments = child(resident, "Payments");
            Request payment = new Request();
            for (String field : new String[]{"payCharges", "payAmounts", "prePayAmount", "convFee", "payTotal"}) {
                payment.fields.put(field, checkout.getAttribute(field));
            }
            String receiptId = PaymentRequests.pay(payment, payments, profile(request, resident),
                    "Masterpass " + checkout.getAttribute("TransactionId"));
            checkout.setAttribute("Status", "Paid");
            checkout.setAttribute("ReceiptId", receiptId);
            Element autoPay = child(resident, "AutoPay");
            boolean hasAutopay = autoPay != null && (hasPwio(autoPay) || hasFixedOrVariable(autoPay));
            return "<WalletPayResponse><Receipts><Receipt>" + element("ReceiptId", receiptId)
                    + element("Amount", money(paymentAmount(payment))) + "</Receipt></Receipts>"
                    + element("SoftDescriptor", encode(text(child(payments, "Receipts"), "SoftDescriptor")))
                    + element("CustomNarrative", encode("Your payment is pending until the property posts it."))
                    + element("IsInProgress", false) + element("WasDeclined", false) + element("HasAutopaySetup", hasAutopay)
                    + element("DueDay", "1st") + "</WalletPayResponse>";
        }));
        // PaymentWalletPayCancelWs
        mService.handle("CancelApplePay", signedIn((request, resident) -> {
            Element checkout = checkout(resident, request.get("resPayLogId"));
            if (checkout == null || checkout.getAttribute("Status").equals("Paid")) {
                return error(CHECKOUT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            checkout.setAttribute("Status", "Cancelled");
            return success();
        }));
    }

    private String feeDetails(final Element checkout) {
        Element payments = (Element) checkout.getParentNode().getParentNode();
        payments = child(payments, "Payments");
        Element wallet = (Element) checkout.getParentNode();
        Element rule = find(payments, "Fee", "PayType", "cc");
        Element cards = child(payments, "SupportedCardTypes");
        BigDecimal amount = paymentAmount(checkout);
        BigDecimal fee = PaymentRequests.fee(rule, amount);
        StringBuilder answer = new StringBuilder("<PaymentResponse>").append(element("RequestId", "REQ-" + checkout.getAttribute("ResPayLogId")))
                .append(element("CompanyCode", wallet.getAttribute("CompanyCode"))).append(element("KeyVersion", wallet.getAttribute("KeyVersion")))
                .append(element("RequestToken", checkout.getAttribute("RequestToken")))
                .append("<ServiceFee>").append(element("Applicable", fee.signum() > 0)).append(element("Description", rule.getTextContent()))
                .append("</ServiceFee><PaymentType><Type>").append(element("Code", "Credit")).append("</Type>");
        List<String> allowed = new ArrayList<>();
        String[][] networks = {{"Visa", "Visa", "visa"}, {"Mc", "MC", "master"}, {"Amex", "Amex", "amex"}, {"Disocver", "Discover", "discover"}};
        for (String[] network : networks) {
            if (Boolean.parseBoolean(text(cards, "Is" + network[0] + "CCSupported"))) {
                allowed.add(network[2]);
                answer.append("<CardType>").append(element("Code", network[1])).append(element("Fee", money(fee)))
                        .append(element("PaymentAmount", money(amount))).append(element("TotalPayAmount", money(amount.add(fee))))
                        .append("</CardType>");
            }
        }
        return answer.append("</PaymentType>").append(element("CheckoutId", text(child(payments, "PayConfig"), "MasterpassCheckoutIdAndroid")))
                .append(element("Currency", text(child(payments, "AccountInfo"), "CurrencyCode")))
                .append(element("CartId", checkout.getAttribute("CartId")))
                .append(element("AllowedCardTypes", String.join(",", allowed))).append("</PaymentResponse>").toString();
    }

    /** The processor authorises a started checkout for the wallet's transaction: its answer, the transactions */
    private static String authorise(final Element checkout, final String transactionId) {
        if (transactionId == null || transactionId.isEmpty()) {
            return "<Transactions><Status>Error</Status><Message>" + TRANSACTION_REQUIRED + "</Message></Transactions>";
        }
        if (!checkout.getAttribute("Status").equals("Started") && !checkout.getAttribute("Status").equals("Authorised")) {
            return "<Transactions><Status>Error</Status><Message>" + CHECKOUT_NOT_FOUND + "</Message></Transactions>";
        }
        checkout.setAttribute("Status", "Authorised");
        checkout.setAttribute("TransactionId", transactionId);
        return "<Transactions><TimeStamp>" + LocalDate.now().format(DATE) + "</TimeStamp><Status>Success</Status><StatusCode>0</StatusCode>"
                + "<Message>Approved</Message><Transaction><Status>Approved</Status><TransactionId>" + escape(transactionId)
                + "</TransactionId><PaymentReferenceId>REF-" + checkout.getAttribute("ResPayLogId") + "</PaymentReferenceId><RequestId>REQ-"
                + checkout.getAttribute("ResPayLogId") + "</RequestId></Transaction></Transactions>";
    }

    private static String token(final String key, final String value) {
        return "<Token>" + element("Key", key) + element("Value", value) + "</Token>";
    }

    /** The processor's address: its wallet page and, beside it, HttpPostApplePay (both answered here) */
    private String processorUrl() {
        String url = mService.url();
        return url.substring(0, url.indexOf("/mobileresidentws.aspx")) + "/processor/MobilePayment.aspx";
    }

    private String postBackUrl() {
        String url = mService.url();
        return url.substring(0, url.indexOf("/mobileresidentws.aspx")) + "/mobileresidentcashmanagementpostback.aspx";
    }

    private static String hidden(final String name, final String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value).replace("\"", "&quot;") + "\"/>";
    }

    /** A checkout of any resident, by its request token (the processor has no sign-in: the token says whose it is) */
    private Element checkout(final String requestToken) {
        for (Element account : elements(mService.data(), "Account")) {
            for (Element resident : elements(account, "Resident")) {
                Element wallet = child(resident, "WalletPay");
                Element checkout = wallet == null || requestToken.isEmpty() ? null : find(wallet, "Checkout", "RequestToken", requestToken);
                if (checkout != null) {
                    return checkout;
                }
            }
        }
        return null;
    }

    private static Element checkout(final Element resident, final String resPayLogId) {
        Element wallet = child(resident, "WalletPay");
        return wallet == null || resPayLogId.isEmpty() ? null : find(wallet, "Checkout", "ResPayLogId", resPayLogId);
    }

    private static BigDecimal paymentAmount(final Element checkout) {
        Request request = new Request();
        request.fields.put("payAmounts", checkout.getAttribute("payAmounts"));
        request.fields.put("prePayAmount", checkout.getAttribute("prePayAmount"));
        return paymentAmount(request);
    }

    /** The amount paid: the charges' amounts and the prepayment, without the fee */
    private static BigDecimal paymentAmount(final Request request) {
        BigDecimal total = amount(request.get("prePayAmount"));
        for (String value : request.get("payAmounts").split("\\^")) {
            total = total.add(amount(value));
        }
        return total;
    }

    // endregion

    // region Helpers

    /** The accounts an autopay may pay from, by the value the app posts: "ACH-id", "CC-id" or "DB-id", and their names */
    private static Map<String, String> accounts(final Element payments) {
        Map<String, String> accounts = new LinkedHashMap<>();
        Element info = child(payments, "AccountInfo");
        if (Boolean.parseBoolean(text(info, "IsACHRecurringAllowed"))) {
            for (Element bank : elements(child(payments, "BankAccounts"), "BankAccount")) {
                if (text(bank, "VerificationStatus").equals("0")) {
                    String number = text(bank, "AccountNumber");
                    accounts.put("ACH-" + text(bank, "Id"), "Bank account *****" + number.substring(Math.max(0, number.length() - 4)));
                }
            }
        }
        for (Element card : elements(child(payments, "CreditCards"), "CreditCard")) {
            String type = text(card, "PaymentType").equals("Debit") ? "DB" : "CC";
            if (Boolean.parseBoolean(text(info, "Is" + type + "RecurringAllowed"))) {
                accounts.put(type + "-" + text(card, "PayerId"), text(card, "Card_Type") + " " + text(card, "Card_Num"));
            }
        }
        return accounts;
    }

    private static String accountName(final Element payments, final String account) {
        String name = accounts(payments).get(account);
        return name == null ? "" : name;
    }

    private static String accountAndDayProblem(final String account, final String payOnDay, final Element autoPay, final Element payments) {
        if (!accounts(payments).containsKey(account)) {
            return ACCOUNT_NOT_FOUND;
        }
        return Arrays.asList(text(autoPay, "AllowedPaymentDays").split("\\^")).contains(payOnDay) ? null : DAY_NOT_ALLOWED;
    }

    /** The fee rule of the account's way to pay */
    private static Element feeRule(final Element payments, final String account) {
        String type = account.contains("-") ? account.substring(0, account.indexOf('-')).toLowerCase(Locale.US) : "";
        return find(payments, "Fee", "PayType", type);
    }

    private static BigDecimal fee(final Element rule, final BigDecimal amount) {
        return rule == null ? BigDecimal.ZERO.setScale(2) : PaymentRequests.fee(rule, amount);
    }

    /** A warning when the payment day falls after the day the late fee starts */
    private static String lateFeeWarning(final Element autoPay, final String payOnDay) {
        int lateFeeDay = count(text(autoPay, "LateFeeDay"));
        if (lateFeeDay > 0 && count(payOnDay) > lateFeeDay) {
            return element("Warning", encode(String.format(Locale.US, LATE_FEE, ordinal(lateFeeDay))));
        }
        return "";
    }

    private static String ordinal(final int day) {
        String suffix = day % 100 >= 11 && day % 100 <= 13 ? "th" : day % 10 == 1 ? "st" : day % 10 == 2 ? "nd" : day % 10 == 3 ? "rd" : "th";
        return day + suffix;
    }

    private static boolean hasPwio(final Element autoPay) {
        return !text(child(autoPay, "PWIO"), "Account").isEmpty();
    }

    private static boolean hasFixedOrVariable(final Element autoPay) {
        if (!elements(child(autoPay, "FixedPayments"), "FixedPayment").isEmpty()) {
            return true;
        }
        for (Element charge : elements(child(autoPay, "VariableCharges"), "VariableCharge")) {
            if (!text(charge, "Account").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static BigDecimal leaseTotal(final Element autoPay) {
        BigDecimal total = BigDecimal.ZERO;
        for (Element charge : elements(child(autoPay, "LeaseCharges"), "LeaseCharge")) {
            total = total.add(amount(text(charge, "Amount")));
        }
        return total;
    }

    private static Element fixedPayment(final Element autoPay, final String id) {
        return fieldMatch(child(autoPay, "FixedPayments"), "FixedPayment", "Id", id);
    }

    private static Element variableCharge(final Element autoPay, final String field, final String value) {
        return fieldMatch(child(autoPay, "VariableCharges"), "VariableCharge", field, value);
    }

    private static Element roommate(final Element pwio, final String id) {
        return fieldMatch(child(pwio, "Roommates"), "Roommate", "Id", id);
    }

    private static Element fieldMatch(final Element parent, final String tag, final String field, final String value) {
        for (Element element : elements(parent, tag)) {
            if (!value.isEmpty() && text(element, field).equals(value)) {
                return element;
            }
        }
        return null;
    }

    private static String nextPaymentId(final Element autoPay) {
        String id = autoPay.getAttribute("NextPaymentId");
        autoPay.setAttribute("NextPaymentId", Integer.toString(Integer.parseInt(id) + 1));
        return id;
    }

    /** The first payment's date: the date the app asks for, else the next payment day after today */
    private static String startDate(final String requested, final String payOnDay) {
        if (!requested.isEmpty()) {
            return requested;
        }
        LocalDate today = LocalDate.now();
        int day = Math.max(1, count(payOnDay));
        LocalDate date = today.getDayOfMonth() < day ? today : today.withDayOfMonth(1).plusMonths(1);
        return date.withDayOfMonth(Math.min(day, date.lengthOfMonth())).format(DATE);
    }

    private static String saved(final Element resident, final String firstPaymentDate, final String narrative) {
        Element account = (Element) resident.getParentNode();
        return "<Response>" + element("FirstPaymentDate", firstPaymentDate)
                + element("ConfirmationEmailMessage", "A confirmation was sent to " + account.getAttribute("Username") + ".")
                + element("CustomNarrative", encode(narrative)) + "</Response>";
    }

    private static Element profile(final Request request, final Element resident) {
        for (Element candidate : elements(request.account, "ResProfileForApp")) {
            if (text(candidate, "UserXRefID").equalsIgnoreCase(resident.getAttribute("UserXRefID"))) {
                return candidate;
            }
        }
        return null;
    }

    private static String fullName(final Element resident) {
        for (Element candidate : elements((Element) resident.getParentNode(), "ResProfileForApp")) {
            if (text(candidate, "UserXRefID").equalsIgnoreCase(resident.getAttribute("UserXRefID"))) {
                return text(candidate, "FirstName") + " " + text(candidate, "LastName");
            }
        }
        return "";
    }

    /** A refusal: a request naming what is not there is an invalid parameter, the rest fail validation */
    private static String refusal(final String problem) {
        boolean unknown = problem.equals(ACCOUNT_NOT_FOUND) || problem.equals(PAYMENT_NOT_FOUND) || problem.equals(CHARGE_NOT_FOUND)
                || problem.equals(ROOMMATE_NOT_FOUND);
        return error(problem, unknown ? ERROR_INVALID_PARAMETER : ERROR_VALIDATION);
    }

    private static int count(final String value) {
        try {
            return (int) Math.round(Double.parseDouble(value.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static String decode(final String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    // endregion
}
