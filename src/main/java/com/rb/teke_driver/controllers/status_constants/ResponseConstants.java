/*
 * Holds the string constants shared by the driver app's controllers: numeric status codes carried
 * as text, and the keys used to read and write JSON trip, client, reservation and response
 * payloads. Several keys deliberately resolve to the same text, so code reading one payload field
 * can use either name.
 */
package com.rb.teke_driver.controllers.status_constants;

public class ResponseConstants {

    /* SHIFT RELATED STATUS CODES */

    public static final String STATUS_72 = "72";
    public static final String STATUS_73= "73";
    public static final String	STATUS_NOT_IN_SHIFT =	"71";//Not in shift
    public static final String STATUS_ALREADY_IN_SHIFT="62";//In shift already
    public static final String	STATUS_SHIFT_START_NO_VEHICLE ="61";
    public static final String	STATUS_SHIFT_ENGAGED_IN_TRIP="63";
    public static final String 	STATUS_SHIFT_ANOTHER_DRIVER_ENGAGED ="64";
    public static final String STATUS_WERE_NOT_IN_SHIFT="65";
    public static final String STATUS_UNSUPPPORTED_APP ="141";


    /**
     * Success markers: the code "00" and the literal "OK".
     */
    public static final String STATUS_00 = "00";
    public static final String OK = "OK";

    /**
     * Both names map to the same "corporateName" key, so a payload has one field for either.
     */
    public static final String coporateReceiptName = "corporateName";
    public static final String coporateName = "corporateName";
    public static final String employeeString = "employee";
    // Trip detail keys
    public static final String resultString = "result";
    public static final String statusString = "status";
    public static final String passengerString = "passenger";
    public static final String transIdString = "transId";
    public static final String estimatedCost = "cost";
    public static final String estimatedDistance = "distance";
 public static final String timeElapsed = "timeElapsed";
 public static final String timePaused = "timePaused";

    /**
     * The constant is named totalTime but reads and writes the "tripTime" field.
     */
    public static final String totalTime  = "tripTime";
    public static final String distanceCovered  = "distanceCovered";

    public static final String assignedTimeString = "assignedTime";
    public static final String tripTypeString = "tripType";
    public static final String tripModeString = "tripMode";
    public static final String tnxTimeString = "tnxTime";
    public static final String updatePayload = "update";
    public static final String driverCancel = "driverCancel";

    public static final String dateTimeString = "dateTime";

    public static final String vehicleJSON = "vehicle";

    public static final String clientIdString = "clientId";
    /**
     * Two different keys for the client's phone: "phone" here and "clientPhone" on the next line;
     * passengerPhone also maps to "phone".
     */
    public static final String clientPhoneString = "phone";
    public static final String clientPhoneString_Res = "clientPhone";
    public static final String clientNameString = "clientName";
    public static final String clientRatingString = "clientRating";
    public static final String clientTypeString = "clientType";
    public static final String pickupString = "pickup";
    public static final String pickupStringLat = "pickupLat";
    public static final String pickupStringLng = "pickupLng";



    public static final String destinationString = "destination";
    public static final String destinationLatString = "destinationLat";
    public static final String destinationLngString = "destinationLng";

    /**
     * reservationsDataString and tripsReserved both map to "reservations".
     */
    public static final String reservationsDataString = "reservations";

    public static final String reservationIdString = "reservationId";
    public static final String tripsReserved = "reservations";
    public static final String tripsAssigned = "tripsAssigned";
    public static final String tripIsPaused = "tripIsPaused";

    public static final String passengerPhone = "phone";
    public static final String passengerName = "name";
    public static final String waitingTime = "waitingTime";


    /**
     * A status code placed among the keys; "14" marks that there are no requests.
     */
    public final static String STATUS_NO_REQUESTS = "14";
    public final static String dataString = "data";
    public final static String messageString = "message";
    public final static String linkString = "link";
    public final static String title = "title";
    public final static String descriptionString = "description";
    public static final String bodyString = "body";

    public static final String vehicleReg = "registration";




    /**
     * "details" and "tripDetail" are separate keys and are not interchangeable.
     */
    public static final String responseDetails  = "details";
    public static final String tripDetails = "tripDetail";

    public static final String minimumCharge = "minimumCharge";
    /**
     * Shares the "cost" key with estimatedCost, so one JSON object cannot hold both values under
     * separate fields.
     */
    public static final String tripTotalCost = "cost";




}
