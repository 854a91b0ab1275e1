package stubs.webservice;

import static stubs.webservice.ConciergeRequests.number;
import static stubs.webservice.ConciergeRequests.profile;
import static stubs.webservice.PaymentRequests.add;
import static stubs.webservice.PaymentRequests.amount;
import static stubs.webservice.PaymentRequests.encode;
import static stubs.webservice.PaymentRequests.money;
import static stubs.webservice.ResidentWebService.ERROR_INVALID_PARAMETER;
import static stubs.webservice.ResidentWebService.ERROR_VALIDATION;
import static stubs.webservice.ResidentWebService.child;
import static stubs.webservice.ResidentWebService.element;
import static stubs.webservice.ResidentWebService.elements;
import static stubs.webservice.ResidentWebService.error;
import static stubs.webservice.ResidentWebService.find;
import static stubs.webservice.ResidentWebService.put;
import static stubs.webservice.ResidentWebService.signedIn;
import static stubs.webservice.ResidentWebService.text;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.webservice.ResidentWebService.Request;

/**
 * The amenity reservation requests of the stand-in resident web service: the amenities the property lets residents
 * reserve (GetAvailableResourcesByProperty, GetResourceDetails), their free times on a day (GetAvailableTimesByStartDate),
 * the resident's reservations (ReviewReservations), making or moving one (CreateReservation), cancelling one
 * (CancelReservation) and paying its charges (GetReservationCharges, GetReservationConvenienceFee,
 * PayReservationCharges).
 * <p>
 * The amenities are the Amenities element at the root of the data file: their opening hours, the step of their start
 * times, the durations they can be reserved for, what a reservation costs and whether that is paid as it is made, and
 * the property's standing bookings (a weekday's hours). The resident's reservations are the Reservations element of the
 * signed-in Resident, each with its charges. A time is taken by the standing bookings and by every reservation of the
 * amenity that is not cancelled or denied; a new reservation takes its time, a cancelled one frees it. Charges are paid
 * from the resident's payment accounts (her Payments element, as PaymentRequests keeps them), with the fee rule of the
 * way to pay, and become a pending payment under the next confirmation number.
 */
public final class ReservationRequests {

    static final String NO_AMENITIES = "No Resources exist for given input values.";
    static final String AMENITY_NOT_FOUND = "The amenity was not found.";
    static final String RESERVATION_NOT_FOUND = "The reservation was not found.";
    static final String DAY_REQUIRED = "Please choose a day.";
    static final String DURATION_INVALID = "Please choose how long to reserve the amenity for.";
    static final String TIME_REQUIRED = "Please choose a time.";
    static final String TIME_PAST = "Please choose a time that has not passed.";
    static final String TIME_CLOSED = "The amenity is closed at that time.";
    static final String TIME_TAKEN = "This time is no longer available. Please choose another time.";
    static final String GUESTS_INVALID = "The number of guests can't be negative.";
    static final String NOT_CANCELLABLE = "This reservation can no longer be cancelled.";
    static final String CANCEL_TIME_PASSED = "The time to cancel this reservation has passed.";
    static final String NOT_RESCHEDULABLE = "This reservation can't be changed.";
    static final String NO_CHARGES = "No charges exist for given input values.";
    static final String CHARGES_CHANGED = "The charges of this reservation have changed. Please review your payment again.";
    static final String COST_CHANGED = "The cost of this reservation has changed. Please review it again.";
    static final String ACCOUNT_REQUIRED = "Please choose the account to pay from.";

    /** Dates as the app reads them (reservation list, charges) and as it posts them */
    private static final DateTimeFormatter LIST_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);
    private static final DateTimeFormatter POSTED = DateTimeFormatter.ofPattern("M/d/yyyy hh:mm:ss a", Locale.US);
    private static final DateTimeFormatter POSTED_DAY = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final DateTimeFormatter SLOT_TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US);
    /** The service's own records: a clock time of the day */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.US);
    /** How the resident's payment of a way to pay is named in the fee rules (PaymentRequests' Fee PayType) */
    private static final String[][] FEE_TYPES = {{"ach", "ach"}, {"creditcard", "cc"}, {"debitcard", "db"}};

    private final ResidentWebService mService;

    private ReservationRequests(final ResidentWebService service) {
        mService = service;
    }

    public static void register(final ResidentWebService service) {
        ReservationRequests requests = new ReservationRequests(service);
        requests.registerAmenities();
        requests.registerReservations();
        requests.registerPayments();
    }

    // region Amenities and their times

    private void registerAmenities() {
        // ConciergeReservationAmenityListGetWs: a Resource per amenity (ResourceName is its code, ResourceDescription
        // its name), with its Durations; the reasons for overbooking; the narrative
        mService.handle("GetAvailableResourcesByProperty", signedIn((request, resident) -> {
            List<Element> amenities = elements(amenities(), "Amenity");
            if (amenities.isEmpty()) {
                return error(NO_AMENITIES, ERROR_INVALID_PARAMETER);
            }
            StringBuilder answer = new StringBuilder("<Resources>");
            for (Element amenity : amenities) {
                answer.append("<Resource>").append(element("ResourceId", amenity.getAttribute("Id")))
                        .append(element("ResourceName", text(amenity, "Code")))
                        .append(element("ResourceDescription", text(amenity, "Name")))
                        .append("<Durations>");
                for (int duration : durations(amenity)) {
                    answer.append(element("Duration", duration));
                }
                answer.append("</Durations>").append(element("isDaily", "false"))
                        .append(element("isOverbookable", reasons(amenity).isEmpty() ? "0" : "1"))
                        .append(element("isWaitlist", "false"))
                        .append(element("Instructions", encode(text(amenity, "Instructions"))))
                        .append(element("isGuestBasedPricing", "false")).append("</Resource>");
            }
            return answer.append(element("CustomNarrative", encode(amenities().getAttribute("Narrative"))))
                    .append("</Resources>").toString();
        }));
        // ConciergeReservationAmenityDetailGetWs: the amenity's reasons for overbooking
        mService.handle("GetResourceDetails", signedIn((request, resident) -> {
            Element amenity = amenity(request.get("ResourceId"));
            if (amenity == null) {
                return error(AMENITY_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            StringBuilder answer = new StringBuilder("<ResourceDetails>").append(element("ResourceId", amenity.getAttribute("Id")));
            for (String reason : reasons(amenity)) {
                answer.append(element("ReasonsForBooking", reason));
            }
            return answer.append("</ResourceDetails>").toString();
        }));
        // ConciergeReservationAvailableTimeGetWs: each start time of the day (AvailableTime Time / Minutes) from which the
        // amenity stays open for the duration, not passed yet; the times taken that day (ReservationTimes, which the app
        // keeps clear of); what a reservation costs and what is paid up front
        mService.handle("GetAvailableTimesByStartDate", signedIn((request, resident) -> {
            Element amenity = amenity(request.get("ResourceId"));
            if (amenity == null) {
                return error(AMENITY_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            LocalDate day;
            try {
                day = LocalDate.parse(request.get("StartDate"), POSTED_DAY);
            } catch (DateTimeParseException e) {
                return error(DAY_REQUIRED, ERROR_VALIDATION);
            }
            int duration = number(request.get("Duration"));
            if (!durations(amenity).contains(duration)) {
                return error(DURATION_INVALID, ERROR_VALIDATION);
            }
            StringBuilder answer = new StringBuilder("<AvailableTimes>");
            LocalDateTime now = LocalDateTime.now();
            for (LocalDateTime start : startTimes(amenity, day, duration)) {
                if (start.isAfter(now)) {
                    answer.append("<AvailableTime Time=\"").append(start.format(SLOT_TIME)).append("\" Minutes=\"")
                            .append(start.getHour() * 60 + start.getMinute()).append("\" />");
                }
            }
            for (Taken taken : taken(amenity, day)) {
                answer.append("<ReservationTimes Id=\"").append(taken.id).append("\">")
                        .append(timeOf("StartDate", taken.start)).append(timeOf("EndDate", taken.end))
                        .append("</ReservationTimes>");
            }
            return answer.append(element("Cost", text(amenity, "Cost"))).append(element("Deposit", text(amenity, "Deposit")))
                    .append(element("RequireCost", text(amenity, "RequireCost")))
                    .append(element("RequireDeposit", text(amenity, "RequireDeposit")))
                    .append(element("DepositHeld", text(amenity, "DepositHeld")))
                    .append(element("CustomStatus", text(amenity, "CustomStatus")))
                    .append("</AvailableTimes>").toString();
        }));
    }

    /** A taken time of an amenity: a reservation (its id) or a standing booking */
    private static final class Taken {
        final String id;
        final LocalDateTime start;
        final LocalDateTime end;

        Taken(final String id, final LocalDateTime start, final LocalDateTime end) {
            this.id = id;
            this.start = start;
            this.end = end;
        }
    }

    /** The times of the amenity taken on the day: its standing bookings of that weekday and the reservations of every
     *  resident that are not cancelled or denied */
    private List<Taken> taken(final Element amenity, final LocalDate day) {
        List<Taken> result = new ArrayList<>();
        String weekday = day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
        for (Element booking : elements(amenity, "Booking")) {
            if (booking.getAttribute("Day").equalsIgnoreCase(weekday)) {
                result.add(new Taken(booking.getAttribute("Id"), day.atTime(LocalTime.parse(booking.getAttribute("Start"), CLOCK)),
                        day.atTime(LocalTime.parse(booking.getAttribute("End"), CLOCK))));
            }
        }
        for (Element reservation : allReservations()) {
            if (reservation.getAttribute("AmenityId").equals(amenity.getAttribute("Id")) && holdsTime(reservation)) {
                LocalDateTime start = date(text(reservation, "Start"));
                LocalDateTime end = date(text(reservation, "End"));
                if (start != null && end != null && !start.toLocalDate().isAfter(day) && !end.toLocalDate().isBefore(day)) {
                    result.add(new Taken(reservation.getAttribute("Id"), start, end));
                }
            }
        }
        return result;
    }

    /** The start times of the day from which the amenity stays open for the duration, every Slot minutes from opening */
    private static List<LocalDateTime> startTimes(final Element amenity, final LocalDate day, final int duration) {
        List<LocalDateTime> result = new ArrayList<>();
        LocalDateTime opens = day.atTime(LocalTime.parse(text(amenity, "Opens"), CLOCK));
        LocalDateTime closes = day.atTime(LocalTime.parse(text(amenity, "Closes"), CLOCK));
        for (LocalDateTime start = opens; !start.plusMinutes(duration).isAfter(closes); start = start.plusMinutes(number(text(amenity, "Slot")))) {
            result.add(start);
        }
        return result;
    }

    private static String timeOf(final String tag, final LocalDateTime time) {
        return "<" + tag + " Time=\"" + time.format(POSTED) + "\" Minutes=\"" + (time.getHour() * 60 + time.getMinute()) + "\" />";
    }

    // endregion

    // region The resident's reservations

    private void registerReservations() {
        // ConciergeReservationListGetWs: a Reservation per reservation of the resident, with its amenity, times, dates,
        // amounts and whether it has charges to pay; the narrative
        mService.handle("ReviewReservations", signedIn((request, resident) -> {
            Element concierge = child(resident, "Concierge");
            StringBuilder answer = new StringBuilder("<Reservations>");
            for (Element reservation : elements(reservations(resident), "Reservation")) {
                answer.append(describe(reservation, concierge, resident));
            }
            return answer.append(element("CustomNarrative", encode(amenities().getAttribute("Narrative"))))
                    .append("</Reservations>").toString();
        }));
        // ConciergeReservationCreateWs: a new reservation (ReservationId 0) or a reservation moved to another time; paid
        // as it is made when its cost or deposit must be (ReserveAndPay, with the account to pay from)
        mService.handle("CreateReservation", signedIn((request, resident) -> {
            Element amenity = amenity(request.get("ResourceId"));
            if (amenity == null) {
                return error(AMENITY_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            Element reservation = null;
            if (number(request.get("ReservationId")) > 0) {
                reservation = find(reservations(resident), "Reservation", "Id", request.get("ReservationId"));
                if (reservation == null) {
                    return error(RESERVATION_NOT_FOUND, ERROR_INVALID_PARAMETER);
                }
                if (!holdsTime(reservation) || text(reservation, "Status").equals("Completed")) {
                    return error(NOT_RESCHEDULABLE, ERROR_VALIDATION);
                }
            }
            String problem = timeProblem(request, amenity, reservation);
            if (problem == null && number(request.get("GuestCount")) < 0) {
                problem = GUESTS_INVALID;
            }
            boolean payNow = request.get("ReservationMode").equals("ReserveAndPay");
            Element account = null;
            Element payments = child(resident, "Payments");
            if (problem == null && (reservation == null && payNow != paidUpFront(amenity)
                    || payNow && (amount(request.get("Cost")).compareTo(upFront(amenity, "Cost")) != 0
                    || amount(request.get("Deposit")).compareTo(upFront(amenity, "Deposit")) != 0))) {
                problem = COST_CHANGED;
            }
            if (problem == null && payNow) {
                account = account(payments, request);
                if (account == null) {
                    return error(request.get("PaymentAccountId").isEmpty() ? ACCOUNT_REQUIRED : PaymentRequests.ACCOUNT_NOT_FOUND,
                            ERROR_INVALID_PARAMETER);
                }
            }
            if (problem != null) {
                return error(problem, ERROR_VALIDATION);
            }
            LocalDateTime start = LocalDateTime.parse(request.get("StartDateAndTime"), POSTED);
            LocalDateTime end = LocalDateTime.parse(request.get("EndDateAndTime"), POSTED);
            if (reservation != null) {
                put(reservation, "Start", start.format(LIST_DATE));
                put(reservation, "End", end.format(LIST_DATE));
                return "<Response>" + element("PaymentConfirmationMessage", "Your reservation #" + reservation.getAttribute("Id")
                        + " of the " + text(amenity, "Name") + " is moved to " + start.format(DISPLAY) + ".")
                        + element("hasAddendumToSign", "false") + "</Response>";
            }
            reservation = create(resident, amenity, request, start, end);
            String message = "Your reservation #" + reservation.getAttribute("Id") + " of the " + text(amenity, "Name") + " on "
                    + start.format(DISPLAY) + " is " + text(reservation, "Status").toLowerCase(Locale.US) + ".";
            if (payNow) {
                BigDecimal paid = openTotal(reservation);
                BigDecimal fee = fee(payments, request.get("PaymentType"), paid);
                String receipt = pay(resident, reservation, payments, account, request.get("PaymentType"), fee);
                message = confirmation(paid.add(fee), receipt) + " " + message;
            }
            return "<Response>" + element("PaymentConfirmationMessage", message) + element("hasAddendumToSign", "false")
                    + element("ReservationsURL", "") + "</Response>";
        }));
        // ConciergeReservationCancelWs: cancels the resident's reservation up to its cancel-by time, which frees its time;
        // its charges not paid yet are dropped
        mService.handle("CancelReservation", signedIn((request, resident) -> {
            Element reservation = find(reservations(resident), "Reservation", "Id", request.get("ReservationId"));
            if (reservation == null || request.get("ReservationId").isEmpty()) {
                return error(RESERVATION_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (!holdsTime(reservation) || text(reservation, "Status").equals("Completed")) {
                return error(NOT_CANCELLABLE, ERROR_VALIDATION);
            }
            if (LocalDateTime.now().isAfter(cancelBy(reservation))) {
                return error(CANCEL_TIME_PASSED, ERROR_VALIDATION);
            }
            put(reservation, "Status", "Canceled");
            put(reservation, "Canceled", LocalDateTime.now().format(LIST_DATE));
            put(reservation, "Reason", "Cancelled by the resident");
            for (Element charge : elements(reservation, "Charge")) {
                if (text(charge, "PaidDate").isEmpty()) {
                    reservation.removeChild(charge);
                }
            }
            return "<Response>" + element("Message", "Your reservation #" + reservation.getAttribute("Id") + " is cancelled.")
                    + "</Response>";
        }));
    }

    /** Why the service refuses the time posted for a reservation of the amenity (the reservation itself, when it is
     *  moved, does not take it); null when it takes it */
    private String timeProblem(final Request request, final Element amenity, final Element moved) {
        LocalDateTime start;
        LocalDateTime end;
        try {
            start = LocalDateTime.parse(request.get("StartDateAndTime"), POSTED);
            end = LocalDateTime.parse(request.get("EndDateAndTime"), POSTED);
        } catch (DateTimeParseException e) {
            return TIME_REQUIRED;
        }
        if (!durations(amenity).contains((int) Duration.between(start, end).toMinutes())) {
            return DURATION_INVALID;
        }
        if (!start.isAfter(LocalDateTime.now())) {
            return TIME_PAST;
        }
        if (!startTimes(amenity, start.toLocalDate(), (int) Duration.between(start, end).toMinutes()).contains(start)) {
            return TIME_CLOSED;
        }
        for (Taken taken : taken(amenity, start.toLocalDate())) {
            if ((moved == null || !taken.id.equals(moved.getAttribute("Id"))) && start.isBefore(taken.end) && end.isAfter(taken.start)) {
                return TIME_TAKEN;
            }
        }
        return null;
    }

    /** A new reservation of the resident: approved at once, with a charge of its cost and one of its deposit */
    private Element create(final Element resident, final Element amenity, final Request request, final LocalDateTime start,
                           final LocalDateTime end) {
        Element amenities = amenities();
        String id = amenities.getAttribute("NextReservationId");
        amenities.setAttribute("NextReservationId", String.valueOf(number(id) + 1));
        Element list = reservations(resident);
        Element reservation = add(list, "Reservation");
        reservation.setAttribute("Id", id);
        reservation.setAttribute("AmenityId", amenity.getAttribute("Id"));
        String now = LocalDateTime.now().format(LIST_DATE);
        put(reservation, "Status", "Approved");
        put(reservation, "Created", now);
        put(reservation, "Approved", now);
        put(reservation, "Start", start.format(LIST_DATE));
        put(reservation, "End", end.format(LIST_DATE));
        put(reservation, "GuestCount", String.valueOf(number(request.get("GuestCount"))));
        put(reservation, "Notes", request.get("Notes").trim());
        put(reservation, "OverbookReason", request.get("OverbookReason"));
        put(reservation, "Reason", "");
        addCharge(reservation, text(amenity, "Name") + " rental", amount(text(amenity, "Cost")), false, now);
        addCharge(reservation, text(amenity, "Name") + " deposit", amount(text(amenity, "Deposit")), true, now);
        return reservation;
    }

    private static void addCharge(final Element reservation, final String description, final BigDecimal amount,
                                  final boolean deposit, final String date) {
        if (amount.signum() <= 0) {
            return;
        }
        Element charge = add(reservation, "Charge");
        charge.setAttribute("Id", reservation.getAttribute("Id") + (deposit ? "2" : "1"));
        put(charge, "Desc", description);
        put(charge, "Amount", money(amount));
        put(charge, "IsDeposit", String.valueOf(deposit));
        put(charge, "ChargeDate", date);
        put(charge, "PaidDate", "");
    }

    /** A reservation as ConciergeReservationListGetWs reads it */
    private String describe(final Element reservation, final Element concierge, final Element resident) {
        Element amenity = amenity(reservation.getAttribute("AmenityId"));
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal deposit = BigDecimal.ZERO;
        for (Element charge : elements(reservation, "Charge")) {
            if (Boolean.parseBoolean(text(charge, "IsDeposit"))) {
                deposit = deposit.add(amount(text(charge, "Amount")));
            } else {
                cost = cost.add(amount(text(charge, "Amount")));
            }
        }
        boolean open = openTotal(reservation).signum() > 0;
        boolean active = holdsTime(reservation) && !text(reservation, "Status").equals("Completed");
        LocalDateTime start = date(text(reservation, "Start"));
        return "<Reservation>" + element("ReservationId", reservation.getAttribute("Id"))
                + element("Status", text(reservation, "Status"))
                + element("PropertyId", concierge.getAttribute("PropertyId"))
                + element("PropertyCode", concierge.getAttribute("PropertyCode"))
                + element("UnitId", concierge.getAttribute("UnitId"))
                + element("UnitCode", text(profile(resident), "UnitCode"))
                + element("TenantId", concierge.getAttribute("TenantId"))
                + element("TenantCode", text(profile(resident), "TenantCode"))
                + element("CreatedDate", text(reservation, "Created"))
                + element("RsvStart", text(reservation, "Start")) + element("RsvEnd", text(reservation, "End"))
                + element("ApprovalDate", text(reservation, "Approved"))
                + element("CanceledDate", text(reservation, "Canceled"))
                + element("CancelByDate", active ? cancelBy(reservation).format(LIST_DATE) : "")
                + element("PayByDate", open && start != null ? start.minusDays(2).format(LIST_DATE) : "")
                + element("RsvCost", money(cost)) + element("RsvDeposit", money(deposit))
                + element("OpenCharges", open ? "1" : "0")
                + element("ResourceTypeId", amenity == null ? "" : amenity.getAttribute("TypeId"))
                + element("ResourceType", amenity == null ? "" : amenity.getAttribute("Type"))
                + element("ResourceId", reservation.getAttribute("AmenityId"))
                + element("Resource", amenity == null ? "" : text(amenity, "Name"))
                + element("ChargesPosted", elements(reservation, "Charge").isEmpty() ? "0" : "1")
                + element("CanReschedule", String.valueOf(active))
                + element("isSignatureRequired", "false")
                + element("UserNotes", text(reservation, "Notes"))
                + element("Reason", text(reservation, "Reason")) + "</Reservation>";
    }

    // endregion

    // region Paying a reservation's charges

    private void registerPayments() {
        // ConciergeReservationChargeListGetWs: the charges of the reservation not paid yet (a Charge each, deposits
        // marked IsDeposit)
        mService.handle("GetReservationCharges", signedIn((request, resident) -> {
            Element reservation = find(reservations(resident), "Reservation", "Id", request.get("ReservationId"));
            if (reservation == null || request.get("ReservationId").isEmpty()) {
                return error(RESERVATION_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            StringBuilder answer = new StringBuilder("<Reservations>");
            for (Element charge : openCharges(reservation)) {
                answer.append("<Charge>").append(element("ReservationId", reservation.getAttribute("Id")))
                        .append(element("PricingId", reservation.getAttribute("AmenityId")))
                        .append(element("ChargeId", charge.getAttribute("Id")))
                        .append(element("ChargeCode", Boolean.parseBoolean(text(charge, "IsDeposit")) ? "DEPOSIT" : "RSVFEE"))
                        .append(element("ChargeDesc", text(charge, "Desc"))).append(element("Amount", text(charge, "Amount")))
                        .append(element("Tax1", "0.00")).append(element("Tax2", "0.00"))
                        .append(element("IsDeposit", text(charge, "IsDeposit")))
                        .append(element("IsDepositHeld", "false")).append(element("Duration", "0"))
                        .append(element("ChargeDate", text(charge, "ChargeDate"))).append("</Charge>");
            }
            if (openCharges(reservation).isEmpty()) {
                return error(NO_CHARGES, ERROR_INVALID_PARAMETER);
            }
            return answer.append("</Reservations>").toString();
        }));
        // ConciergeReservationConvenienceFeesGetWs: what is paid (the open charges of a reservation, or the cost and
        // deposit of a new one paid as it is made), the fee of the way to pay and the total
        mService.handle("GetReservationConvenienceFee", signedIn((request, resident) -> {
            Element payments = child(resident, "Payments");
            if (account(payments, request) == null) {
                return error(request.get("PaymentAccountId").isEmpty() ? ACCOUNT_REQUIRED : PaymentRequests.ACCOUNT_NOT_FOUND,
                        ERROR_INVALID_PARAMETER);
            }
            BigDecimal cost;
            BigDecimal deposit;
            if (Boolean.parseBoolean(request.get("IsReserveAndPay"))) {
                Element amenity = amenity(request.get("ResourceId"));
                if (amenity == null) {
                    return error(AMENITY_NOT_FOUND, ERROR_INVALID_PARAMETER);
                }
                cost = upFront(amenity, "Cost");
                deposit = upFront(amenity, "Deposit");
            } else {
                Element reservation = find(reservations(resident), "Reservation", "Id", request.get("ReservationId"));
                if (reservation == null) {
                    return error(RESERVATION_NOT_FOUND, ERROR_INVALID_PARAMETER);
                }
                cost = openTotal(reservation, false);
                deposit = openTotal(reservation, true);
            }
            String type = feeType(request.get("PaymentType"));
            Element rule = find(payments, "Fee", "PayType", type);
            BigDecimal fee = fee(payments, request.get("PaymentType"), cost.add(deposit));
            return "<ConvenienceFee>" + element("Cost", money(cost)) + element("Deposit", money(deposit))
                    + element("ConvFeeAmt", money(fee)) + element("ConvFeeDesc", rule == null ? "" : rule.getTextContent())
                    + element("IsPP2Fee", "false") + element("TotalPayAmt", money(cost.add(deposit).add(fee)))
                    + "</ConvenienceFee>";
        }));
        // ConciergeReservationPayWs: pays the reservation's open charges from the account, as a pending payment
        mService.handle("PayReservationCharges", signedIn((request, resident) -> {
            Element reservation = find(reservations(resident), "Reservation", "Id", request.get("ReservationId"));
            if (reservation == null || request.get("ReservationId").isEmpty()) {
                return error(RESERVATION_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (openCharges(reservation).isEmpty()) {
                return error(NO_CHARGES, ERROR_VALIDATION);
            }
            if (amount(request.get("Cost")).compareTo(openTotal(reservation, false)) != 0
                    || amount(request.get("Deposit")).compareTo(openTotal(reservation, true)) != 0) {
                return error(CHARGES_CHANGED, ERROR_VALIDATION);
            }
            Element payments = child(resident, "Payments");
            Element account = account(payments, request);
            if (account == null) {
                return error(request.get("PaymentAccountId").isEmpty() ? ACCOUNT_REQUIRED : PaymentRequests.ACCOUNT_NOT_FOUND,
                        ERROR_INVALID_PARAMETER);
            }
            BigDecimal paid = openTotal(reservation);
            BigDecimal fee = fee(payments, request.get("PaymentType"), paid);
            String receipt = pay(resident, reservation, payments, account, request.get("PaymentType"), fee);
            return "<Response>" + element("PaymentConfirmationMessage", confirmation(paid.add(fee), receipt)) + "</Response>";
        }));
    }

    /** Pays the open charges of the reservation from the account: they are paid today under the next confirmation
     *  number, which becomes a pending payment of the resident (as PaymentRequests keeps them); answers the number */
    private static String pay(final Element resident, final Element reservation, final Element payments, final Element account,
                              final String paymentType, final BigDecimal fee) {
        BigDecimal amount = openTotal(reservation);
        Element receipts = child(payments, "Receipts");
        String receiptId = text(receipts, "NextReceiptId");
        put(receipts, "NextReceiptId", String.valueOf(number(receiptId) + 1));
        String now = LocalDateTime.now().format(LIST_DATE);
        for (Element charge : openCharges(reservation)) {
            put(charge, "PaidDate", now);
            put(charge, "TranId", receiptId);
        }
        Element pending = add(child(payments, "PendingPayments"), "PendingTran");
        put(pending, "Id", receiptId);
        put(pending, "RecId", receiptId);
        put(pending, "ResId", text(profile(resident), "PrimaryResId"));
        put(pending, "Date", LocalDate.now().format(POSTED_DAY));
        put(pending, "Amount", money(amount));
        put(pending, "Fee", money(fee));
        put(pending, "Notes", "Reservation #" + reservation.getAttribute("Id") + " - " + accountName(account, paymentType));
        return receiptId;
    }

    private static String confirmation(final BigDecimal total, final String receipt) {
        return String.format(Locale.US, "Your payment of $%,.2f has been received. Confirmation number: %s.", total, receipt);
    }

    /** The resident's account that the request pays from: a bank account (ach) by its id, a card by its PayerId of the
     *  kind posted; null when there is none */
    private static Element account(final Element payments, final Request request) {
        if (payments == null || request.get("PaymentAccountId").isEmpty()) {
            return null;
        }
        String type = feeType(request.get("PaymentType"));
        if (type.equals("ach")) {
            for (Element bank : elements(child(payments, "BankAccounts"), "BankAccount")) {
                if (text(bank, "Id").equals(request.get("PaymentAccountId")) && text(bank, "VerificationStatus").equals("0")) {
                    return bank;
                }
            }
            return null;
        }
        for (Element card : elements(child(payments, "CreditCards"), "CreditCard")) {
            if (text(card, "PayerId").equals(request.get("PaymentAccountId"))
                    && text(card, "PaymentType").equals(type.equals("db") ? "Debit" : "Credit")) {
                return card;
            }
        }
        return null;
    }

    private static String accountName(final Element account, final String paymentType) {
        String number = feeType(paymentType).equals("ach") ? text(account, "AccountNumber") : text(account, "Card_Num");
        String kind = feeType(paymentType).equals("ach") ? "Bank account" : text(account, "Card_Type");
        return kind + " *" + number.substring(Math.max(0, number.length() - 4));
    }

    /** The fee of the way to pay (the resident's Fee rule: Flat plus Percent of the amount, at least Minimum) */
    private static BigDecimal fee(final Element payments, final String paymentType, final BigDecimal amount) {
        Element rule = find(payments, "Fee", "PayType", feeType(paymentType));
        if (rule == null || amount.signum() <= 0) {
            return BigDecimal.ZERO.setScale(2);
        }
        BigDecimal fee = amount(rule.getAttribute("Flat")).add(amount.multiply(amount(rule.getAttribute("Percent")))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
        return fee.max(amount(rule.getAttribute("Minimum"))).setScale(2, RoundingMode.HALF_UP);
    }

    private static String feeType(final String paymentType) {
        for (String[] type : FEE_TYPES) {
            if (type[0].equalsIgnoreCase(paymentType)) {
                return type[1];
            }
        }
        return "";
    }

    // endregion

    // region Data

    /** What the property lets residents reserve */
    private Element amenities() {
        return child(mService.data(), "Amenities");
    }

    private Element amenity(final String id) {
        return id == null || id.isEmpty() ? null : find(amenities(), "Amenity", "Id", id);
    }

    /** The resident's reservations (added when the resident has none yet) */
    private static Element reservations(final Element resident) {
        Element reservations = child(resident, "Reservations");
        return reservations == null ? add(resident, "Reservations") : reservations;
    }

    /** The reservations of every resident */
    private List<Element> allReservations() {
        List<Element> result = new ArrayList<>();
        NodeList lists = mService.data().getElementsByTagName("Reservations");
        for (int i = 0; i < lists.getLength(); i++) {
            result.addAll(elements((Element) lists.item(i), "Reservation"));
        }
        return result;
    }

    private static List<Integer> durations(final Element amenity) {
        List<Integer> result = new ArrayList<>();
        for (String duration : text(amenity, "Durations").split("\\^")) {
            if (!duration.trim().isEmpty()) {
                result.add(number(duration));
            }
        }
        return result;
    }

    private static List<String> reasons(final Element amenity) {
        List<String> result = new ArrayList<>(Arrays.asList(text(amenity, "ReasonsForBooking").split("\\^")));
        result.removeIf(String::isEmpty);
        return result;
    }

    /** Whether the amenity's cost or deposit is paid as a reservation is made */
    private static boolean paidUpFront(final Element amenity) {
        return upFront(amenity, "Cost").signum() > 0 || upFront(amenity, "Deposit").signum() > 0;
    }

    /** The cost or deposit that is paid as a reservation is made: when the amenity requires it */
    private static BigDecimal upFront(final Element amenity, final String what) {
        return Boolean.parseBoolean(text(amenity, "Require" + what)) ? amount(text(amenity, what)) : BigDecimal.ZERO.setScale(2);
    }

    /** A reservation takes its time unless it is cancelled or denied */
    private static boolean holdsTime(final Element reservation) {
        String status = text(reservation, "Status");
        return !status.equals("Canceled") && !status.equals("Denied");
    }

    /** Until when a reservation can be cancelled: the amenity's CancelHours before it starts */
    private LocalDateTime cancelBy(final Element reservation) {
        Element amenity = amenity(reservation.getAttribute("AmenityId"));
        LocalDateTime start = date(text(reservation, "Start"));
        return start.minusHours(amenity == null ? 0 : number(text(amenity, "CancelHours")));
    }

    private static List<Element> openCharges(final Element reservation) {
        List<Element> result = new ArrayList<>();
        for (Element charge : elements(reservation, "Charge")) {
            if (text(charge, "PaidDate").isEmpty()) {
                result.add(charge);
            }
        }
        return result;
    }

    private static BigDecimal openTotal(final Element reservation) {
        return openTotal(reservation, false).add(openTotal(reservation, true));
    }

    private static BigDecimal openTotal(final Element reservation, final boolean deposits) {
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (Element charge : openCharges(reservation)) {
            if (Boolean.parseBoolean(text(charge, "IsDeposit")) == deposits) {
                total = total.add(amount(text(charge, "Amount")));
            }
        }
        return total;
    }

    /** The profile of the resident's account that the resident record belongs to */

    private static LocalDateTime date(final String text) {
        try {
            return LocalDateTime.parse(text.trim(), LIST_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // endregion
}
