/*
 * Collects the fixed strings the driver app's networking uses: base server URLs, full page links,
 * bare endpoint names, request and response keys, and names for where a request comes from. The
 * only logic is getUrl, which joins baseUrlHTTP to one of three fixed paths chosen by a TYPE_ key.
 * Fields marked final cannot change once the class loads. The plain static ones can be reassigned
 * by any class at run time, and every later reader then sees the new value. Several constants
 * share one value, so two names can give the same key or path.
 */
package com.rb.teke_driver.communication;

public class CommunicationConfig {

  /**
   * These hosts must stay above the URL fields, because Java rejects a static initializer that
   * reads a later field by its simple name.
   */
  static String baseUrlAddressTest  = "203.0.113.10";
  static String baseUrlAddress_Live = "app.cabservice.example";
  /**
   * The test and pilot URLs use the same host over plain HTTP and differ only in port, while the
   * live URL uses HTTPS with the default port.
   */
  public static String baseUrlHTTPTest  = "http://"+baseUrlAddressTest +":9048/";
  public static String baseUrlHTTPPilot = "http://"+baseUrlAddressTest +":8031/";
  /**
   * Only this live URL feeds the default of baseUrlHTTP. The test and pilot strings reach getUrl
   * only when the baseUrlHTTP system property is set to one of them before the class loads.
   */
  public static String baseUrlHTTPLive  = "https://"+baseUrlAddress_Live +"/";
  /**
   * Every URL built by getUrl starts from this value. Because it is final and set when the class
   * loads, reassigning baseUrlHTTPLive at run time does not change it. All base URLs end in "/",
   * so appended paths must not start with one. The JVM system property "baseUrlHTTP" overrides it.
   */
  public static final String baseUrlHTTP = System.getProperty("baseUrlHTTP", baseUrlHTTPLive);
  /** Base of the places web service (autocomplete, details); the system property "placesUrl" overrides it. */
  public static final String placesUrl = System.getProperty("placesUrl", "https://maps.googleapis.com/maps/api/place/");

  /**
   * These are complete page addresses with scheme and host. getUrl never joins them to
   * baseUrlHTTP, and some use HTTP while others use HTTPS.
   */
  public static final String ENDPOINT_WEB_HOW_TO_USE = "http://cabservice.example/index.php/xxxxxxxxxxxxx";
  public static final String ENDPOINT_WEB_FAQS       = "http://cabservice.example/index.php/faqs/";
  public static final String ENDPOINT_WEB_PRIVACY    = "https://cabservice.example/privacy-policy.html";
  public static final String ENDPOINT_WEB_TERMS      = "https://cabservice.example/terms-of-use.html";
  /**
   * From here on, the ENDPOINT_ values are bare path names with no scheme, host or slash.
   */
  public static final String ENDPOINT_LOGIN          = "login";

  public static final String TAG_PROMPT_WAKE_UP = "activityPrompt";

  public static final String ENDPOINT_CHANGE_PASSWORD       = "driver-change-password";
  public static final String ENDPOINT_FORGOT_PASSWORD       = "driver-forgot-password";
  public static final String ENDPOINT_PROFILE_UPDATE        = "driver-update-profile";
  public static final String ENDPOINT_FETCH_ODOMETER        = "fetch-last-odometer";
  /**
   * ENDPOINT_TRIP_END and ENDPOINT_TRIPEND hold the same string, which is also the last segment of
   * the TYPE_TRIP_END_URL path, so either name gives the same value.
   */
  public static final String ENDPOINT_TRIP_END              = "status-tripend";
  public static final String ENDPOINT_REPORT_BUG            = "driver-report-bug";
  public static final String ENDPOINT_PROFILE_PHOTO_UPLOAD  = "driver-upload-photo";
  public static final String ENDPOINT_TRIP_HISTORY          = "driver-trip-history";
  public static final String ENDPOINT_TRIP_DAILY_EARNINGS   = "driver-daily-summary";
  public static final String ENDPOINT_TRIPSTART             = "status-tripstart";
  public static final String ENDPOINT_TRIPEND               = "status-tripend";
  public static final String ENDPOINT_ONLINE                = "online";
  public static final String ENDPOINT_OFFLINE               = "offline";
  public static final String ENDPOINT_LOGOUT                = "logout";
  public static final String ENDPOINT_SEND_ARRIVAL_MESSAGE  = "driver-arrived-sms-notification";
  public static final String ENDPOINT_SHIFT_START           = "start-shift";
  public static final String ENDPOINT_SHIFT_END             = "end-shift";
  public static final String ENDPOINT_SHIFT_CHECK_STATUS    = "driver-shift-status";



  /**
   * The COMM_ and TAG_ fields without final are not compile-time constants. They cannot be used as
   * switch case labels, and a reassignment anywhere changes the value that every later reader
   * gets.
   */
  public static String COMM_REQUESTDATA   = "requestData";
  public static String COMM_METHOD_POST   = "POST";
  public static String COMM_RETURN_STRING = "returnString";
  public static String COMM_RETURN_JSON   = "returnJSON";

  public static String ERROR_GENERIC = "genericError";
  public static String TAG_UUID           = "uuid";
  public static int    TAG_UUID_LENGTH    = 5;
  public static String TAG_APP_TYPE       = "appType";
  public static String TAG_IMEI           = "imei";
  public static String TAG_EMAIL          = "email";
  public static String TAG_PASS_RESET_TYPE = "passwordResetType";
  public static final String TAG_PAUSERESUME                = "pause-resume";
  public static String TAG_FIRST_NAME     = "firstName";
  public static String TAG_LAST_NAME      = "lastName";
  public static String TAG_PHONE_STATUS   = "phoneStatus";
  public static String TAG_OLD_PASSWORD   = "oldPassword";
  public static String TAG_NEW_PASSWORD   = "newPassword";
  public static String TAG_PASSWORD       = "password";
  public static String TAG_TRANS_TYPE     = "transType";
  public static String TAG_PAGE           = "page";
  public static String TAG_LIMIT          = "limit";

  public static String TRIPSTATS = "tripStats";

  /**
   * Unlike the group above, these are final, so they can label switch cases. Every value in this
   * group differs from the others, so a string comparison tells them apart.
   */
  public static final String COMM_SOURCE_LOGIN                               = "sourceLogin";
  public static final String COMM_SOURCE_LOGOUT                              = "sourceLogout";
  public static final String COMM_SOURCE_PASS_FORGOT                         = "sourceForgotPassword";
  public static final String COMM_SOURCE_PASS_CHANGE                         = "sourceChangePassword";
  public static final String COMM_SOURCE_UPDATE_PROFILE                      = "updateProfile";
  public static final String COMM_SOURCE_UPDATE_DRIVERSTATUS                 = "updateDStatus";
  public static final String COMM_SOURCE_SEND_ODOMETER_READING               = "postOdometerReading";
  public static final String COMM_SOURCE_TRIP_START                          = "startTrip";
  public static final String COMM_SOURCE_TRIP_END                            = "endTrip";
  public static final String COMM_SOURCE_TRIP_FETCHDETAIL                    = "fetchTripDetail";
  public static final String COMM_SOURCE_TRIP_RATING                         = "rate";
  public static final String COMM_SOURCE_TRIP_REQUEST_ACCEPT                 = "acceptTripRequest";
  public static final String COMM_SOURCE_TRIP_REQUEST_DECLINE                = "declineTripRequest";
  public static final String COMM_SOURCE_SEND_REPORT_ERROR                   = "sendErrorReport";
  public static final String COMM_SOURCE_FETCH_LAST_ODOMETER                 = "fetchLastOdometer";
  public static final String COMM_SOURCE_FETCH_HISTORY                       = "fetchHistory";
  public static final String COMM_SOURCE_FETCH_DAILY_EARNINGS                = "fetchearnings";
  public static final String COMM_SOURCE_UPLOAD_PROFILE_IMAGE                = "uploadProfileImage";
  public static final String COMM_SOURCE_MERGED_POLL                         = "conductMergedPoll";
  public static final String COMM_MARK_AS_PAID                               = "mark-trip-paid";
  public static final String COMM_CHECK_MPESA_PAYMENT                        = "check-mpesa-payment";
  public static final String COMM_SOURCE_FETCHASSIGNEDREQUESTS               = "fetchAssignedRequests";
  public static final String COMM_SOURCE_FETCHASSIGNEDRESERVED               = "fetchAssignedReserved";
  public static final String COMM_SOURCE_FARE_ESTIMATE                       = "fareEstimate";
  public static final String COMM_MPESA_PAYMENT                              = "mobile_money";
  public static final String COMM_SOURCE_TRIP_CHECK_START_MANUAL             = "checkIfManualCanRun";
  public static final String COMM_SOURCE_TRIP_CHECK_START_RESERVED           = "checkIfCanStartReserved";
  public static final String COMM_SOURCE_TRIPUPDATESTATUS_UNAVAILABLE        = "tripsUtilityGoUnavailable";
  public static final String COMM_SOURCE_BG_MERGED_POLL                      = "backgroundMergedPoll";
  public static final String COMM_SOURCE_CHECK_SHIFT_STATUS                  = "checkShiftStatus";
  public static final String COMM_SOURCE_TRIP_PAUSERESUME = "tripPauseResume";

  //Used in merge polls
  public static final String TAG_MERGED_POLLS = "merged-poll";
  public static final String TAG_DRIVER       = "driver";
  public static final String TAG_APPROVAL     = "approval";
  /**
   * FcmListenerService compares an incoming notificationType with this value to choose the Mpesa
   * payment labels.
   */
  public static final String TAG_PAYMENT      = "mpesaPaymentConfirmation";
  public static final String TAG_RATE         = "rate";
  public static final String TAG_DECLINE      = "declined";
  public static final String TAG_CANCEL       = "cancel";

  public static String TAG_COORDINATES = "coordinates";
  /**
   * TAG_COORDINATES_INDEX and TAG_TRAN both hold "index", so a JSON object keyed by both names
   * ends up with only one entry.
   */
  public static String TAG_COORDINATES_INDEX = "index";
  public static String TAG_TRAN = "index";
  public static String TAG_VERSION = "version";
  public static String TAG_APP_VERSION = "appVersion";
  public static String TAG_TRIPS_ASSIGNED = "tripsAssigned";
  public static String TAG_TRIP_DETAIL = "tripDetail";
  public static String TAG_CAB_DRIVER = "cabDriver";
  public static String TAG_TRANS_ID = "transId";
  public static String TAG_TRIP_TIME = "tripTime";
  public static String TAG_TRIP_WAITING_TIME = "waitingTime";
  public static String TAG_LAST_RESERVATION_TIME = "assignedTime";
  public static String TAG_START_ODOMETER = "startOdometer";
  public static String TAG_END_ODOMETER = "endOdometer";
  public static String TAG_MANUAL_BOOKING = "guest-trip";
  public static final String TAG_TRIP_FETCH_RESERVED         = "reservations";
  public static final String TAG_TRIP_START_RESERVED         = "create-reserved-trip";

  public static final String TRIP_MODE_GUEST = "guest";

  /**
   * This is not final, so reassigning it changes what getUrl returns for TYPE_PURE_HTTP_URL from
   * then on, while baseUrlHTTP stays fixed.
   */
  static String END_HTTP_PURE = "api/driver/v1/gateway";

  /**
   * The TYPE_ keys are final constants, which Java requires for the case labels in getUrl.
   */
  public static final String TYPE_PURE_HTTP_URL = "pureHTTPUrl";
  public static final String TYPE_FARE_URL      = "fareUrl";
  public static final String TYPE_TRIP_END_URL  = "tripEndUrl";

  /**
   * Builds a full URL by appending a fixed path to baseUrlHTTP. For example, TYPE_FARE_URL with
   * the live default gives the live base followed by api/billing/v1/fareestimate/bycoordinates. A
   * switch on a String calls hashCode on it, so a null type throws NullPointerException.
   */
  public static String getUrl(String type){
    // This stays empty for any type not listed, so an unknown key returns "" rather than throwing.
    // Callers passing their own strings must check for it.
    String fullURL = "";
    switch (type){
      case TYPE_FARE_URL:
        fullURL = baseUrlHTTP+"api/billing/v1/fareestimate/bycoordinates";
        break;
      case TYPE_PURE_HTTP_URL:
        // The pure HTTP URL is the single gateway path, while fare and trip-end each have their
        // own path under the same base.
        fullURL = baseUrlHTTP+END_HTTP_PURE;
        break;
      case TYPE_TRIP_END_URL:
        fullURL = baseUrlHTTP+"api/v1/trip/status-tripend";
        break;
      default:
        break;
    }
    return fullURL;
  }
}
