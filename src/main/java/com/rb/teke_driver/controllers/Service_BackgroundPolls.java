/*
 * A started Android service that, while the dashboard activity is hidden, polls a backend every
 * seven seconds for newly assigned trips, reservations and the current trip's status, and sends
 * the driver's position with each poll. onStartCommand sets up the shared state: a wake lock,
 * preferences, a bound LocationService and a Google API client. It then starts a Timer whose task
 * hands each tick to a main-thread Handler. Each tick reads the StateManager's description of the
 * current state to choose between checking assigned trips and tracking one trip. conductMergedPoll
 * then builds the request in an AsyncTask with populateMergedRequest, posts it through
 * HTTPUtility, and processCombinedPayload splits the reply into parts for processServerResponse.
 * Trips are written to the local database, state changes go to StateManager, and dashboard
 * refreshes go out as local broadcasts on "broadcastDashboardActions", the same action this
 * service listens on.
 */
package com.rb.teke_driver.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.CommunicationConfig;
import com.rb.teke_driver.communication.HTTPUtility;
import com.rb.teke_driver.communication.NotificationService;
import com.rb.teke_driver.communication.Utility_DataLoader;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.libraries.PolylineEncoding;
import com.rb.teke_driver.controllers.statemachine.StateManager;
import com.rb.teke_driver.controllers.statemachine.UserState;
import com.rb.teke_driver.controllers.status_constants.TRIP_STATUS;
import com.rb.teke_driver.location.LocationService;
import com.rb.teke_driver.storage.DataObjects;
import com.rb.teke_driver.storage.assets_prefs.MySharedPreferences;
import com.rb.teke_driver.storage.database.DatabaseAdapter;
import com.rb.teke_driver.storage.database.DatabaseHelper;
import com.rb.teke_driver.ui.Activity_Dashboard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registers itself as both the connection callback and the failure listener of the GoogleApiClient
 * it builds, so onConnected, onConnectionSuspended and onConnectionFailed below react to that
 * client.
 */
public class Service_BackgroundPolls extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Also passed as the caller label to fetchCurrentUser, fetchTrip, saveTrip and setState, so
	 * those calls can be told apart in their own logs.
	 */
	private static final String TAG = "Service_BackgroundPolls";
	DatabaseHelper databaseHelper;
	Boolean hasRequestedLocationUpdate = false;
	/**
	 * Static, so other classes can read it without a reference to the instance; set true on every
	 * start command and false only at the end of onDestroy.
	 */
	public static boolean bgServiceRunning;
	ConnectionDetector connDetector;
	private Common myCommonClass;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	/**
	 * Static cache of the signed-in user; resetUserObject clears it, and several methods refetch
	 * it through fetchCurrentUser whenever it is found null.
	 */
	private static DataObjects.DataObject_User currentUserObj;
	/**
	 * Both an empty string and "0" mean no user; the timer is only started, and a request only
	 * sent, once a real id is known.
	 */
	private static String currentUserId = "0";
	/**
	 * canRequestLocation is only ever set to true, when both location permissions are granted, so
	 * once true it stays true for the life of this instance. mServiceBound follows the bind
	 * callbacks.
	 */
	private boolean canRequestLocation = false, mServiceBound = false;
	private Context appContext;
	/**
	 * Period of the poll timer in milliseconds; the first tick runs with no delay.
	 */
	private static final  long POLLS_INTERVAL=7000;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the age limit checkReservationValidity uses
	 * against the server time.
	 */
	static final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000;
	public SharedPreferences sPreferences;
	/**
	 * Static editor shared by the poll and response code to write "tripid", "lastLocationUpTime"
	 * and "stateInShiftCylce".
	 */
	private static SharedPreferences.Editor mainEditor;
	/**
	 * Static and possibly null: it is built in onStartCommand only when the dashboard is hidden,
	 * and otherwise by the first tick that finds it null.
	 */
	private static GoogleApiClient mGoogleApiClient;
	/**
	 * One-shot flag holding "yes" or "no". Every start command resets it to "yes". The first tick
	 * that finds no last location passes true to checkLocationPermissionEnabled and flips it to
	 * "no", so later ticks pass false and skip the disabled-location alert.
	 */
	Checking_permission_allowed checking_permission_allowed= new Checking_permission_allowed();
	/**
	 * Stays null until polling starts; the null check in tripUpdateStatusPoll keeps repeated start
	 * commands from creating a second timer.
	 */
	private Timer tripsTimerExecutor = null;
	/**
	 * Last trip status read from a trip-detail reply.
	 */
	private String tripStatus;
	/**
	 * Static; holds the top-level "status" code of the last trip-detail reply, such as "00".
	 */
	public static  String status;
	/**
	 * Set only by the binding callback; null until LocationService is bound.
	 */
	private LocationService mLocationService;

	@SuppressLint("InvalidWakeLockTag")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		appContext = getApplicationContext();
		connDetector = new ConnectionDetector(appContext);
		myCommonClass = (Common) getApplication();
		databaseHelper = new DatabaseHelper(appContext);
		currentUserObj = myCommonClass.fetchCurrentUser(TAG);
		// Re-arms the one-shot alert, so the first tick after this start may raise the
		// disabled-location alert again.
		checking_permission_allowed.setCheckAllowed("yes");
		// Android's wake lock API keeps a count by default, so acquiring again without the check
		// above would need more than one release.
		bgServiceRunning = true;
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A restart keeps the lock it already holds; wake locks count each acquire.
		if (wakeLock == null || !wakeLock.isHeld()) {
			wakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
			wakeLock.acquire();
		}
		MySharedPreferences mySharedPreferences = new MySharedPreferences(appContext);
		sPreferences = mySharedPreferences.getSharedPreferences();
		mainEditor = mySharedPreferences.getMainEditor();
		currentUserId = myCommonClass.getCurrentUserId();
		// Binds only when no binding is recorded; mServiceBound itself is set in
		// onServiceConnected once the bind completes.
		if (!mServiceBound) {
			bindService(new Intent(this, LocationService.class),
					mServiceConnection, Service.BIND_AUTO_CREATE);

		}
		// When the dashboard is visible the client is not built here; the first tick that runs
		// with the dashboard hidden builds it instead.
		if (!myCommonClass.isDashboardVisible()) {
			buildGoogleApiClient();
		}
		// Polling needs a driver id for the request. With no user, no timer is started, and a
		// later start command checks again.
		if (!TextUtils.isEmpty(currentUserId)
				&& !currentUserId.equals("0")) {
			tripUpdateStatusPoll();
		}

		Log.d(TAG, "Registering receiver for change in data mode");
		// Removing the receiver before registering it means a second start command does not leave
		// two registrations of the same receiver.
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataSyncReceiver);
		LocalBroadcastManager.getInstance(appContext).registerReceiver(
				dataSyncReceiver,
				new IntentFilter("broadcastDashboardActions"));

		// START_STICKY asks Android to recreate the service after it is killed, which calls this
		// method again with the setup above.
		return START_STICKY;
	}
	/**
	 * Builds the client but does not connect it; connect is called by a later tick, and
	 * onConnected then starts location updates.
	 */
	protected synchronized void buildGoogleApiClient() {
		Log.i(TAG, "Building GoogleApiClient");
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}
	/**
	 * Creates the Timer only once. The TimerTask runs on the Timer's own thread, so each tick is
	 * posted to a Handler made on the main thread here, because the tick changes foreground state,
	 * binds services and starts AsyncTasks.
	 */
	private void tripUpdateStatusPoll() {
		Log.v(TAG,"Start of 'tripUpdateStatusPoll' method");
		if (tripsTimerExecutor == null) {
			final Handler handler = new Handler();
			TimerTask tripsTimerTask = new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {

							// Any exception in a tick is printed and swallowed, so it does not end
							// the process and the next tick still runs.
							try {
								Log.v(TAG, "run: "+"Check dashboard visibility and check trips assigned");
								if (!myCommonClass.isDashboardVisible()) {
									Log.w(TAG, "Dashboard is not visible! This execution can continue");
									// With an engaged trip the service keeps a foreground
									// notification. With FLAG_NO_CREATE, getActivity returns null
									// when no matching PendingIntent exists, and only then is
									// startForeground called.
									if (tripIsOngoing()) {
										Intent notificationIntent = new Intent(Service_BackgroundPolls.this, Activity_Dashboard.class);
										PendingIntent isServiceRunning = PendingIntent.getActivity(Service_BackgroundPolls.this, NotificationService.NOTIFICATION_CODE_ONGOING, notificationIntent, PendingIntent.FLAG_NO_CREATE);
										if (isServiceRunning == null) {
											Intent notificationIntent1 = new Intent(Service_BackgroundPolls.this, Activity_Dashboard.class);
											PendingIntent pendingIntent = PendingIntent.getActivity(Service_BackgroundPolls.this, 0, notificationIntent1, 0);

											Notification notification = new NotificationCompat.Builder(Service_BackgroundPolls.this)
													.setSmallIcon(R.drawable.icon_silhouette)
													.setContentTitle(getString(R.string.app_name))
													.setContentText("Trip is ongoing")
													.setContentIntent(pendingIntent).build();

											startForeground(NotificationService.NOTIFICATION_CODE_ONGOING, notification);
										}
									} else {
										try {
											// Removes the notification too; it sits in a try
											// because it is called on every tick without an
											// engaged trip, foreground or not.
											stopForeground(true);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// Since no dashboard is visible, the location updates need to be managed by this service
									boolean isCheckAllowed=false,isUpdatesAllowed=false;

									// The two flags are set only in the available and
									// car-unassigned states. checkUpdates wins: isUpdatesAllowed
									// is looked at only when checking is not allowed.
									if (StateManager.getInstance().getState() == UserState.stateAvailable || StateManager.getInstance().getState() == UserState.stateCarUnassigned) {
										Log.d(TAG, "Next, Check if current state allows checking of trips");
										if(isCheckRequestAllowed()){
											Log.v(TAG, "Calling API check request");
											isCheckAllowed=true;
										}else  if(isGetUpdatesAllowed()){
											isUpdatesAllowed=true;
										}
									}
									int permissionCheck = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
									int permissionCheck2 = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION);
									// Both fine and coarse permissions must be granted here before
									// location is used.
									if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck2== PackageManager.PERMISSION_GRANTED) {
										canRequestLocation = true;
									}

									if (canRequestLocation) {
										Log.d(TAG, "Next, check if to run a location update with service bound status: "+mServiceBound);
										if (mServiceBound) {
											Log.d(TAG, "Next, check Google api client service");

											if (mGoogleApiClient != null) {
												Log.d(TAG, "Next, request last location then update");
												// getCurrentLocation is asynchronous and its
												// listener does nothing, so the value read on the
												// next line is whatever LocationService holds at
												// this moment, not the fix just asked for.
												if (mGoogleApiClient.isConnected() && mLocationService != null) {
													// Good, request an update
													mLocationService.getCurrentLocation(mGoogleApiClient, new postGetLatestLocation());
													Location lastKnownLocation = mLocationService.getLastLocation();
													Log.d(TAG, "check if location is null to determine if to send location update: "+lastKnownLocation);
													if (lastKnownLocation != null) {
														Log.v(TAG, "Location is available; to send location update");
														// With a known location, tracking is taken from the
														// state's "getTripUpdates" whatever the state, so
														// tracking can be turned on in states outside the
														// two checked above.
														isUpdatesAllowed = isGetUpdatesAllowed();
													} else {
														Log.e(TAG, "Requesting  location update");
														// The first tick after a start passes true, so
														// checkLocationPermissionEnabled may raise the
														// alert; later ticks pass false and only do the
														// permission and bind work.
														String checkAllowed= checking_permission_allowed.getCheckAllowed();
														Log.e(TAG, "Is checking allowed? "+checkAllowed);
														if(checkAllowed.equals("yes")){
															Log.e(TAG, "checked allowed");
															checkLocationPermissionEnabled(true);
															checking_permission_allowed.setCheckAllowed("no");

														}else{
															checkLocationPermissionEnabled(false);
														}
													}
												} else {
													// Google api client is not yet fully initialized; try to do so
													mGoogleApiClient.connect();
												}
											} else {
												// Better, build the Google api client first
												Log.d(TAG, "Next, build GoogleApiClient");
												buildGoogleApiClient();
											}
										} else {
											Log.e(TAG, "location service is not bound; bind it again");
											Intent intent = new Intent(appContext, LocationService.class);
											// Rebinding here lets a later tick find mServiceBound
											// true once onServiceConnected runs.
											bindService(intent, mServiceConnection, Service.BIND_AUTO_CREATE);
										}
									} else {

										Log.e(TAG, "NOT allowed to check updates");
									}

									// Next, check for whether to get updates
									if (isCheckRequestAllowed() || isGetUpdatesAllowed()) {// OK, you can do either tracted specific trip or checking of designated trips
										if(StateManager.getInstance().getState() == UserState.stateCarUnassigned){
											// The car is unassigned. The update poll is for this
											if (sPreferences.getBoolean("status", true)) {
												conductMergedPoll(isCheckAllowed, isUpdatesAllowed);
											}else{
												// User is offline at this state cannot call any request yet;
												Log.e(TAG, "User is offline at state car unassigned. Cannot call conduct merged poll");
											}
										}else{
											conductMergedPoll(isCheckAllowed, isUpdatesAllowed);
										}
									} else {
										Log.w(TAG, "Current state does not allow any updates/checks");
									}
								} else {
									Log.e(TAG, "Dashboard is visible! This service CANNOT proceed with the execution. Stopping gracefully.");
									// With the dashboard shown, this tick does no polling and
									// drops foreground unless a trip is engaged.
									if (!tripIsOngoing()) {
										try {
											stopForeground(true);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			};
			tripsTimerExecutor = new Timer();
			// Timer.schedule with a period runs at fixed delay: the first run is immediate, and a
			// late tick pushes the later ones back instead of bunching them.
			tripsTimerExecutor.schedule(tripsTimerTask, 0, POLLS_INTERVAL);
		}
	}
	/**
	 * Reads the boolean "checkUpdates" from the current state's JSON description. A null state, a
	 * missing key or any exception gives false.
	 */
	private boolean isCheckRequestAllowed(){
		Log.v(TAG, "At check if checkUpdates is allowed by current state");
		boolean checkAllowed=false;
		try{
			if(StateManager.getInstance().getState()!=null) {
				JSONObject stateDetails = StateManager.getInstance().getStateDescription(StateManager.getInstance().getState());
				checkAllowed= stateDetails.getBoolean("checkUpdates");
			}else{
				Log.e(TAG,"STATE IS NULL!!!");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return checkAllowed;
	}
	/**
	 * Same lookup for "getTripUpdates", but a null state is not tested first; any failure is
	 * caught and gives false.
	 */
	public boolean isGetUpdatesAllowed(){
		Log.v(TAG, "At check if isGetUpdatesAllowed by current state");
		boolean getUpdatesAllowed=false;
		try{
			JSONObject stateDetails =StateManager.getInstance().getStateDescription(StateManager.getInstance().getState());
			getUpdatesAllowed= stateDetails.getBoolean("getTripUpdates");
		}catch (Exception e){
			e.printStackTrace();
		}
		return getUpdatesAllowed;
	}
	/**
	 * The permission request below runs only when fine and coarse are both denied, since the test
	 * joins them with &&. If either is granted, the provider check runs.
	 */
	public void checkLocationPermissionEnabled(boolean checkState) {
		Log.d(TAG, "Start of checkLocationPermissionEnabled method. To check state: " + checkState);
		if (ContextCompat.checkSelfPermission(appContext,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(appContext,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "cannot read phone location due to permissions. Next, see if to check with dashboard");
			Log.v(TAG, "Next, request permissions via dashboard");
			// Permissions can only be asked for from an activity, so the request is handed to the
			// dashboard through its static helper.
			Activity_Dashboard.requestReadPhoneState(appContext);
		} else {
			Log.v(TAG, "Permissions are granted. Next, get last location");
			if (mLocationService != null) {
				// The alert needs all five conditions: GPS off, network provider off, checkState
				// true, a check or tracking allowed by state, and an engaged trip. It writes a log
				// row, records a trip row and vibrates.
				if (!mLocationService.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						&& !mLocationService.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
						&& checkState && (isCheckRequestAllowed() || isGetUpdatesAllowed()) && tripIsOngoing()) {
					// No location provider is enabled, meaning that the driver may have disabled location
					// and since a trip is ongoing, he/she should be notified
					try {
						myCommonClass.getDB().open();
						myCommonClass.getDB().saveALog(TAG + " - RED ALERT", "The driver has disabled location access!",
								String.valueOf(System.currentTimeMillis()));
						myCommonClass.getDB().close();
						Location knownTripLocation = mLocationService.getLastCorrectTripOngoingLocation();
						String tripLocationString = "off";
						// If getLastCorrectTripOngoingLocation gives null, the exception is caught
						// and no row is written, but the vibration below still runs because it is
						// outside the try.
						double longitude = knownTripLocation.getLongitude();
						double latitude = knownTripLocation.getLatitude();
						Calendar calendar = Calendar.getInstance();
						// The pattern gives device-local time with a numeric offset, such as
						// +0300, and has no fractional seconds.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						String satsDate = sdf.format(calendar.getTime());
						String internet = "off";
						if (connDetector.isConnectedToInternet()) {
							internet = "on";
						}
						databaseHelper.addTripSats(myCommonClass.getCurrentTripId(), tripLocationString, internet,
								satsDate, String.valueOf(latitude + "," + longitude));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Vibrates for 800 ms.
					Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(800);
				}
			} else if (!mServiceBound) {
				Log.w(TAG, "Bind the location service");
				bindService(new Intent(this, LocationService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Only logs; the location-change broadcast calls it, and all polling is left to the timer.
	 */
	public void manageLocationChanged() {
		Log.v(TAG, "on Manage Location changed. Let all polls be done via the timer");
	}
	/**
	 * Handles the three parts of a merged-poll reply, named by transType. Each part is a JSON
	 * object with "result" "OK" and "status" "00" on success. A JSONException at any point ends
	 * that part's handling, and everything after it in the same part is skipped.
	 */
	private void processServerResponse(Context context,String transType, String strResponse) {
		Log.d(TAG, "Process Server Response from: " + transType + " : Raw Response Log In Request: \n " + strResponse);
		switch (transType) {
			case "fetchAssignedRequests": {
				// The null check must come before equals, or a null reply would throw outside the
				// JSON catch.
				if (strResponse != null && !strResponse.equals("") && !TextUtils.isEmpty(strResponse)) {
					try {
						JSONObject jsonObject = null;
						jsonObject = new JSONObject(strResponse);
						if (jsonObject.has("result")) {
							if (jsonObject.getString("result").contentEquals("OK")) {
								// This is a success return
								String messageStatus = jsonObject.getString("status");
								if (messageStatus.contentEquals("00")) {
									// Success
									if(jsonObject.has("vehicle")){
										// The request has vehicle details, check them vs the existing vehicle details in user obj
										if(currentUserObj==null){
											currentUserObj = myCommonClass.fetchCurrentUser(TAG);
										}
										if(currentUserObj!=null) {
											String plateNumber = currentUserObj.getValue("plateNumber");
											JSONObject vehicleObj = jsonObject.getJSONObject("vehicle");
											if (vehicleObj.has("registration")) {
												String vehicleRegistration = vehicleObj.getString("registration");
												Log.w(TAG, "Received vehicle registration is: " + vehicleRegistration + " versus current: "+plateNumber);
												currentUserObj= currentUserObj.saveValue(myCommonClass,"plateNumber",vehicleRegistration);
												// Views are refreshed only when the plate changed
												// and the dashboard is on screen to show it.
												if(!plateNumber.equals(vehicleRegistration) && myCommonClass.isDashboardVisible()){
													// Send broadcast to refresh the views
													sendAuxViewsBroadCast();
												}
											}else{
												Log.e(TAG,"No Vehicle registration");
											}
										}
									}else{
										Log.e(TAG,"No Vehicle details provided");
									}
									if (jsonObject.has("data")) {
										JSONArray newTrips = jsonObject.getJSONArray("data");
										JSONObject obj;
										// Each entry must have transId, status, employee,
										// dateTime, destination, destinationLat, destinationLng,
										// pickup, pickupLat, pickupLng and phone. A missing one
										// throws and ends the loop, skipping the remaining
										// entries. Optional keys default to "".
										for (int i = 0; i < newTrips.length(); i++) {
											obj = newTrips.getJSONObject(i);
											String transId = obj.getString("transId");
											String status = obj.getString("status");
											String passengerNames = obj.getString("employee");
											String clientType = "";
											String driverCancel = "";
											String tripMode = "";
											String corporateName = "";
											String tripRating = "";
											String passengerJson = "";
											if(obj.has("clientType")){
												clientType = obj.getString("clientType");
											}
											if(obj.has("driverCancel")){
												// driverCancel arrives as a boolean and is stored as
												// the string "true" or "false".
												driverCancel = obj.getBoolean("driverCancel")+"";
											}
											if(obj.has("tripMode")){
												tripMode = obj.getString("tripMode");
											}
											if(obj.has("corporateName")){
												corporateName = obj.getString("corporateName");
											}
											if(obj.has("clientRating")){
												tripRating = obj.getString("clientRating");
											}
											JSONObject passengerObj = null;
											if(obj.has("passenger")){
												passengerObj = obj.getJSONObject("passenger");
											}
											if(passengerObj!=null){
												passengerJson = passengerObj.toString();
												Log.w(TAG,"Passenger details provided for reservation: "+transId+". save them as: "+passengerJson);
											}else{
												Log.w(TAG,"No passenger details provided for reservation: "+transId);
											}
											// Stored as an "instantTrip" owned by currentUserId,
											// with the client rating in the rating slot.
											DataObjects.DataObject_Trip trip = new DataObjects.DataObject_Trip(transId, status, "", "","", "", obj.getString("dateTime"), "", "", obj.getString("destination"), obj.getString("destinationLat"), obj.getString("destinationLng"), obj.getString("pickup"),
													obj.getString("pickupLat"), obj.getString("pickupLng"), passengerNames, obj.getString("phone"), tripRating, clientType, tripMode, corporateName, "", "","","", currentUserId, "", "instantTrip", "0", "0", passengerJson, driverCancel);
											// The database is opened and closed around each trip,
											// so the open at the top of the loop pairs with the
											// close at its end.
											myCommonClass.getDB().open();
											long tripSaved = myCommonClass.getDB().saveTrip(TAG,trip);
											// Only a save that does not return -1 updates "tripid"
											// and may change state or notify.
											if (tripSaved != -1) {
												mainEditor.putString("tripid", transId).apply();
												Log.w(TAG, "New trip received, IT HAS STATUS: " + status);

												// Check if the status allows the current state to be updated for this trip
												String noticeBody = "New trip request";
												// The trip status sets the local state: ASSIGNED
												// gives stateEnroute, ACCEPTED or ENROUTE gives
												// stateAccepted, and WAITING, COMMENCED or ONGOING
												// give stateEngaged. setState is skipped when
												// already in that state, and other statuses leave
												// the state as it is.
												if (status.contentEquals(TRIP_STATUS.ASSIGNED.getStatus()) || status.contentEquals(TRIP_STATUS.ENROUTE.getStatus()) || status.contentEquals(TRIP_STATUS.ACCEPTED.getStatus()) || status.contentEquals(TRIP_STATUS.COMMENCED.getStatus()) || status.contentEquals(TRIP_STATUS.ONGOING.getStatus()) || status.contentEquals(TRIP_STATUS.WAITING.getStatus())) {
													Log.v(TAG, "Current user state is: " + StateManager.getInstance().getState());
													if (status.contentEquals(TRIP_STATUS.ASSIGNED.getStatus())) {
														if (StateManager.getInstance().getState() != UserState.stateEnroute) {
															StateManager.getInstance().setState(TAG + " - " + transType, UserState.stateEnroute, false);
														}
													} else if (status.contentEquals(TRIP_STATUS.ACCEPTED.getStatus()) || status.contentEquals(TRIP_STATUS.ENROUTE.getStatus())){
														noticeBody = "Accepted trip";
														if (StateManager.getInstance().getState() != UserState.stateAccepted) {
															StateManager.getInstance().setState(TAG + " - " + transType, UserState.stateAccepted, false);
														}
													}else if (status.equals(TRIP_STATUS.WAITING.getStatus()) || status.equals(TRIP_STATUS.COMMENCED.getStatus()) || status.equals(TRIP_STATUS.ONGOING.getStatus())) {
														noticeBody = "Continuing trip";
														if (StateManager.getInstance().getState() != UserState.stateEngaged) {
															Log.e(TAG, "This is an ongoing trip; the current state locally will now be set to engaged");
															StateManager.getInstance().setState(TAG + " - TripsManagement", UserState.stateEngaged, false);
														}
													}

													// Guest-mode trips and trips that arrive while the
													// dashboard is shown get no vibration or system
													// notification; an ASSIGNED trip keeps the default
													// text "New trip request".
													if(!(tripMode.equals("guest")) && !myCommonClass.isDashboardVisible()) {
														Log.w(TAG, "Send System notification for: " + noticeBody);
														Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
														vibrator.vibrate(800);
														Intent sickyIntent = new Intent(context, NotificationService.class);
														sickyIntent.putExtra("type", "assign");
														sickyIntent.putExtra("noticeContent", noticeBody);
														sickyIntent.putExtra("stickyType", "nonsticky");
														sickyIntent.putExtra("selfClear", false);
														context.startService(sickyIntent);
													}
												} else {
													Log.e(TAG, "The new trip has a status that does not allow it to be processed at the moment");
												}
											}
											myCommonClass.getDB().close();
										}
									} else {
										Log.v(TAG, "Data not found");
									}
								} else {
									// message.body is read before anything else, so a failure
									// reply without it throws and its vehicle details are not
									// processed.
									String errorBody = jsonObject.getJSONObject("message").getString("body");
									// This was a failure from the requests lookup. Check the string
									if(jsonObject.has("vehicle")){
										// The request has vehicle details, check them vs the existing vehicle details in user obj
										if(currentUserObj==null){
											currentUserObj = myCommonClass.fetchCurrentUser(TAG);
										}
										if(currentUserObj!=null) {
											String plateNumber = currentUserObj.getValue("plateNumber");
											JSONObject vehicleObj = jsonObject.getJSONObject("vehicle");
											if (vehicleObj.has("registration")) {
												String vehicleRegistration = vehicleObj.getString("registration");
												Log.w(TAG, "Received vehicle registration is: " + vehicleRegistration + " versus current: "+plateNumber);
												currentUserObj= currentUserObj.saveValue(myCommonClass,"plateNumber",vehicleRegistration);
												if(!plateNumber.equals(vehicleRegistration)){
													// A driver whose plate was empty until now is moved
													// to the available state before the refresh. Unlike
													// the success branch, this broadcast goes out even
													// when the dashboard is hidden.
													if(TextUtils.isEmpty(plateNumber)){
														// The user had not vehicle until now;
														// Set the current state as available
														Log.w(TAG,"user has no had no vehicle until now");
														StateManager.getInstance().setState(TAG + " - " + transType, UserState.stateAvailable, false);
													}
													// Send broadcast to refresh the views
													sendAuxViewsBroadCast();
												}
											}else{
												Log.e(TAG,"No Vehicle registration");
											}
										}
									}else{
										Log.e(TAG,"No Vehicle details provided");
									}
									Log.e(TAG, "Error fetching trips assigned: " + errorBody);

								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "onResponse: error fetching trips assigned");
				}
				break;
			}
			case "fetchAssignedReserved":
				// TextUtils.isEmpty covers both null and "", so one test is enough here.
				if (!TextUtils.isEmpty(strResponse)) {
					try {
						JSONObject jsonObject = null;
						jsonObject = new JSONObject(strResponse);
						if (jsonObject.has("result")) {
							if (jsonObject.getString("result").contentEquals("OK")) {
								// This is a success return
								if (jsonObject.getString("status").contentEquals("00")/*success*/) {
									// This is a success return, parse the reserved trips
									if (jsonObject.has("reservations")) {
										JSONArray reservedTrips = jsonObject.getJSONArray("reservations");
										boolean sendNotification = false;
										String noticeBody = "";
										JSONObject reservedObject;
										// Refreshed before building the records, so each
										// reservation is stored with the current driver id.
										currentUserId = myCommonClass.getCurrentUserId();
										if (reservedTrips.length() > 0) {
											// Loop through and save the trips if new
											int newTripsSaved = 0;
											boolean newReservations = false;
											String identifier = "";
											for (int i = 0; i < reservedTrips.length(); i++) {
												reservedObject = reservedTrips.getJSONObject(i);
												identifier = reservedObject.getString("reservationId");
												// A null result means the reservation is not stored
												// locally yet, which decides between saving and
												// notifying, or only updating.
												DataObjects.DataObject_Trip trip = myCommonClass.fetchTrip(TAG,identifier);
												Log.e(TAG,"Reservation trip check using id: "+identifier+" gives: "+trip);
												String status="";
												// A missing status defaults to ASSIGNED, unless the
												// stored copy is already OLD, which keeps it OLD.
												// Example: a stored trip marked OLD keeps OLD and
												// triggers no notification.
												if(reservedObject.has("status")){
													status= reservedObject.getString("status");
												}else{
													Log.e(TAG,"Manually suppressing status errors from server");
													if(trip!=null){
														if(trip.getValue("status").equals(TRIP_STATUS.OLD.getStatus())){
															Log.e(TAG,"This trip was processed before");
															status=TRIP_STATUS.OLD.getStatus();
														}else{
															status= TRIP_STATUS.ASSIGNED.getStatus();
														}
													}else{
														status= TRIP_STATUS.ASSIGNED.getStatus();
													}
												}
												String passengerName = reservedObject.getString("clientName");
												String clientType = "";
												String driverCancel = "";
												String tripMode = "";
												String passengerJson = "";
												String corporateName = "";
												if(reservedObject.has("clientType")){
													clientType = reservedObject.getString("clientType");
												}
												if(reservedObject.has("driverCancel")){
													driverCancel = reservedObject.getString("driverCancel");
												}
												if(reservedObject.has("tripMode")){
													tripMode = reservedObject.getString("tripMode");
												}
												if(reservedObject.has("corporateName")){
													corporateName = reservedObject.getString("corporateName");
												}
												JSONObject passengerObj = null;
												if(reservedObject.has("passenger")){
													passengerObj = reservedObject.getJSONObject("passenger");
												}
												if(passengerObj!=null){
													passengerJson = passengerObj.toString();
													Log.w(TAG,"Passenger details provided for reservation: "+identifier+". save them as: "+passengerJson);
												}else{
													Log.w(TAG,"No passenger details provided for reservation: "+identifier);
												}
												// Create the new trip object
												DataObjects.DataObject_Trip newTrip = new DataObjects.DataObject_Trip(identifier, status, "", "", "","", reservedObject.getString("dateTime"), "",
														reservedObject.getString("description"), reservedObject.getString("destination"), reservedObject.getString("destinationLat"), reservedObject.getString("destinationLng"), reservedObject.getString("pickup"),
														reservedObject.getString("pickupLat"), reservedObject.getString("pickupLng"), passengerName, reservedObject.getString("clientPhone"),"",clientType,tripMode,corporateName,"","","","", currentUserId, reservedObject.getString("clientId"),"reservedTrip", reservedObject.getString("assignedTime"), "0", passengerJson, driverCancel);
												myCommonClass.getDB().open();
												if (trip == null) {
													// This really is a new trip
													Log.w(TAG, "New trip reservation, to save in local db");
													long tripSaved = myCommonClass.getDB().saveTrip(TAG,newTrip);
													if (tripSaved != -1) {
														Log.w(TAG, "New reserved trip received, IT HAS STATUS: " + status+" and was saved with driver id: "+currentUserId);
														if (!status.equals(TRIP_STATUS.OLD.getStatus())) {
															// This is a new trip that was not processed before
															sendNotification = true;
														}
														newTripsSaved++;
														// Counts every new trip saved, OLD ones included,
														// while only a non-OLD one sets sendNotification.
														// Example: two new trips, one OLD, give
														// sendNotification true and newTripsSaved 2, so the
														// text is "2 new trip reservations".
														if (newTripsSaved > 1) {
															// More than one new reservation
															newReservations = true;
														}
													}else{
														Log.e(TAG,"Error saving trip received");
													}
												} else {
													// This trip was already saved.
													// Just update details although not forgetting that the status might have changed
													Log.e(TAG,"This reserved trip is already saved; update details only. No notification");
													// saveTrip is also used to overwrite an existing
													// record, which keeps a changed server status
													// without another notification.
													myCommonClass.getDB().saveTrip(TAG,newTrip);
												}
												myCommonClass.getDB().close();
											}
											if(sendNotification){
												// With one new reservation the notice also carries
												// noticeContentId, which holds the identifier of the
												// last reservation in the array.
												if (newReservations) {
													noticeBody = newTripsSaved + " new trip reservations";
												} else {
													noticeBody = "New trip reservation";
												}
												Intent sickyIntent = new Intent(context, NotificationService.class);
												sickyIntent.putExtra("type", "reserved");
												sickyIntent.putExtra("noticeContent", noticeBody);
												sickyIntent.putExtra("stickyType", "nonsticky");
												sickyIntent.putExtra("selfClear", false);
												if(!newReservations){
													sickyIntent.putExtra("noticeContentId", identifier);
												}
												context.startService(sickyIntent);
											}
										}
									} else {
										Log.e(TAG, "Data not found");
									}
								} else {
									// This was a failure from the reservations lookup. Check the string
									Log.e(TAG, "Error fetching trips reserved. Bad success string: " + jsonObject.getJSONObject("message").getString("body"));
								}
							} else {
								Log.e(TAG, "Error fetching trips reserved. No success constant OK: ");
							}
						} else {
							Log.e(TAG, "Error fetching trips reserved. No result: ");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "onResponse: error fetching trips reserved");
				}
				break;
			// Handles the current trip's detail; nothing happens unless a local trip with the
			// current trip id exists.
			case "fetchTripDetail":
				if( !TextUtils.isEmpty(strResponse)){
					try{
						JSONObject jsonObject =new JSONObject(strResponse);
						if (jsonObject.has("result")) {
							if (jsonObject.getString("result").contentEquals("OK")) {
								status = jsonObject.getString("status");
								// Success is "00"
								Log.v(TAG,"Success is ok");
								if(status.contentEquals("00")){
									Log.v(TAG,"status is ok");
									if(jsonObject.has("data")) {
										if(!jsonObject.isNull("data")){
											JSONObject tripDetail = jsonObject.getJSONObject("data");

											Log.v(TAG,"fetch trip object and modify details");
											DataObjects.DataObject_Trip currentTrip = myCommonClass.fetchTrip(TAG,myCommonClass.getCurrentTripId());
											if(tripDetail!=null && currentTrip!=null) {
												String tripStatus = "";
												if(tripDetail.has("status")){
													tripStatus=tripDetail.getString("status");
												}
												Log.w(TAG,"Trip status from server: "+tripStatus);
												this.tripStatus=tripStatus;
												// CANCELLED, ARRIVED, REASSIGNED and TRANSFERRING
												// bring the dashboard forward and vibrate but leave
												// the local state alone. FLAG_ACTIVITY_NEW_TASK is
												// needed to start an activity from a service.
												if (tripStatus.contentEquals(TRIP_STATUS.CANCELLED.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.ARRIVED.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.REASSIGNED.getStatus()) || tripStatus.contentEquals(TRIP_STATUS.TRANSFERRING.getStatus())) {
													Intent intent = new Intent(this, Activity_Dashboard.class);
													intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(intent);
													Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
													vibrator.vibrate(800);
												} else if (tripStatus.equals(TRIP_STATUS.ACCEPTED.getStatus())||tripStatus.equals(TRIP_STATUS.ENROUTE.getStatus())){
													if (StateManager.getInstance().getState() != UserState.stateAccepted) {
														Log.e(TAG, "This is an accepted trip; the current state locally will now be set to accepted");
														StateManager.getInstance().setState(TAG + " - TripsManagement", UserState.stateAccepted, false);
														// Call a broadcast to reinstate the dashboard
														sendAuxViewsBroadCast();
													}
												}else if (tripStatus.equals(TRIP_STATUS.COMMENCED.getStatus())||tripStatus.equals(TRIP_STATUS.ONGOING.getStatus())){
													if (StateManager.getInstance().getState() != UserState.stateEngaged) {
														Log.e(TAG, "This is an ongoing trip; the current state locally will now be set to engaged");
														StateManager.getInstance().setState(TAG + " - TripsManagement", UserState.stateEngaged, false);
														sendAuxViewsBroadCast();
													}
												}
											}

											// This break leaves the whole switch, the same outcome
											// as reaching the break at the end of the case.
											break;
										}else{
											// There is no data at the data key
											Log.v(TAG,"Data item is null");
										}
									}else{
										// There is not data item
										Log.v(TAG,"Data item not returned");
									}
								}else{
									// The status is not a success
									Log.e(TAG,"Error fetching trip details. Message: "+jsonObject.getJSONObject("message").getString("body"));
								}
							}else{
								// Response does not have content 'OK' in result item
								Log.v(TAG,"Request not Successful "+jsonObject.getJSONObject("message").getString("body"));
							}
						}else{
							// The response has no result item
							Log.v(TAG,"invalid Result");
						}
					}catch (JSONException e){
						e.printStackTrace();
					}
				}else{
					Log.e(TAG,"onResponse: error fetching specific trip info");
				}
				break;
		}
	}
	/**
	 * Sends at most one request, tagged "backgroundMergedPoll", per call. checkTrips wins: when
	 * both flags are true, only the assigned-trips branch runs. A call is skipped while
	 * HTTPUtility reports a request with that tag already in line.
	 */
	public void conductMergedPoll(boolean checkTrips,boolean checkSpecific) {
		Log.v(TAG,"Start of conduct merged poll. CheckTrips: "+checkTrips+" , ChecksSpecific: "+checkSpecific);
		// task execution chances have  already been has already been delegated to checkTrips/isCheckRequestAllowed and checkTripDetails/isUpdatesAllowed
		// this is a merged request to limit parallel requests
		if(mServiceBound && mLocationService!=null) {
			// Location updates are restarted on every poll when the service is bound, whichever
			// branch follows.
			mLocationService.startLocationUpdates();
		}

		if(checkTrips) {
			// The current trip state only allows you to checks the trips assigned to you
			UserState currentState= StateManager.getInstance().getState();
			// The state and its checkUpdates flag are read again, since they may have changed
			// since the tick set checkTrips. If reading the description throws, the poll goes
			// ahead.
			if (currentState == UserState.stateAvailable || currentState== UserState.stateCarUnassigned) {
				// Next, check whether the current state allows you to check assigned trips
				Log.v(TAG,"Next, to check if the current state: "+currentState+" allows for trip update checks");
				try{
					JSONObject jsonObject = StateManager.getInstance().getStateDescription(currentState);
					if(!jsonObject.getBoolean("checkUpdates")){
						return;
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				if( ! HTTPUtility.getInstance().checkRequestInLine("backgroundMergedPoll")){
					 // Async Task to just clear up the data and prepare it in background
					new AsyncTask<String, Void, Boolean>()
					{
						JSONObject reqData;
						@Override
						protected Boolean doInBackground(String... params) {
							reqData=populateMergedRequest(false);
							if(reqData==null){
								Log.e(TAG,"reqData is null! STOP!!!");
								return false;
							}
							// Check if user has been created yet. No need of calling this service if it is not
							if(currentUserObj==null){
								currentUserObj = myCommonClass.fetchCurrentUser(TAG);
							}
							if( TextUtils.isEmpty(currentUserId)
									|| currentUserId.equals("0")){
								// The id falls back to the cached user's "_id", so the request can
								// still go out when the field was never filled.
								currentUserId = currentUserObj.getValue("_id");
							}
							try{
								if( ! TextUtils.isEmpty(currentUserId) && !currentUserId.equals("0")) {
									return true;
								}else{
									Log.e(TAG,"Check gen trips. No user id. Just leave the app. ID :"+currentUserId);
								}

							}catch (Exception e){
								e.printStackTrace();
							}
							return false;
						}

						@Override
						protected void onPreExecute() {
							// Here is where you open the database
							super.onPreExecute();
							myCommonClass.getDB().open();

						}

						@Override
						protected void onPostExecute(Boolean s) {
							super.onPostExecute(s);

							Log.v(TAG,"Post  populate data for mergedPoll. Next, make http connection via volley which does not need to be done in async background. Response "+s);
							// Here is where you  close the database
							myCommonClass.getDB().close();
							if (s) {
								if (connDetector.isConnectedToInternet()) {
									Map<String, String> params = new HashMap<String, String>();
									params.put(CommunicationConfig.COMM_REQUESTDATA, reqData.toString());
									// The reply is handled only if it parses as a JSON object with
									// status "00". The poll time is then stored, new trips and
									// reservations are processed, and trip details are not.
									HTTPUtility.getInstance().openConnection("backgroundMergedPoll", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, params, new Common.ResponseListener<String>() {
										@Override
										public void getResult(String s) {
											Log.d(TAG, "Response from backgroundMergedPoll is in. Going to process");
											JSONObject jsonObject = null;
											String success = "";
											try {
												// Checking with JSONTokener first means array or
												// plain-text replies are logged instead of being
												// thrown.
												if(new JSONTokener(s).nextValue() instanceof JSONObject) {
													jsonObject = new JSONObject(s);
													success = jsonObject.getString("status");
													if (success != null && success.equals("00")) {
														mainEditor.putString("lastLocationUpTime", String.valueOf(System.currentTimeMillis())).apply();
														processCombinedPayload(appContext, s, true, false);

													} else {
														// There was a general error in processing the request. Specify error message
														Log.e(TAG, "Generic error with code: " + success + " and message: " + s);
													}
												}else{
													Log.e(TAG,"Response is not an object: "+s);
												}
											} catch (Exception e) {
												e.printStackTrace();
												Log.e(TAG, "Error occurred with status: " + success + " and message: " + s);

											}

										}
									});
								} else {
									Log.w(TAG, appContext.getString(R.string.no_internet));
								}
							}
						}
					}.execute();

				}else{
					Log.e(TAG,"A similar request type is already underway");
				}
			}
		}else {
			// Tracking branch: the request carries the current trip id, and the reply is processed
			// for reservations and trip details but not for new assigned trips.
			if (checkSpecific) {
				// Just tracks the status of a specific trip
				// A call has not yet been queued
				if( ! HTTPUtility.getInstance().checkRequestInLine("backgroundMergedPoll")){
					// Async Task to just clear up the data and prepare it in background
					new AsyncTask<String, Void, Boolean>()
					{
						JSONObject reqData;
						@Override
						protected Boolean doInBackground(String... params) {
							// Passing true puts the current trip id into the trip-detail part of
							// the request.
							reqData=populateMergedRequest(true);
							if(reqData==null){
								Log.e(TAG,"reqData is null! STOP!!!");
								return false;
							}
							// Check if user has been created yet. No need of calling this service if it is not
							if(currentUserObj==null){
								currentUserObj = myCommonClass.fetchCurrentUser(TAG);
							}
							if( TextUtils.isEmpty(currentUserId)
									|| currentUserId.equals("0")){
								currentUserId = currentUserObj.getValue("_id");
							}
							try{
								if( ! TextUtils.isEmpty(currentUserId) && !currentUserId.equals("0")) {
									return true;
								}else{
									Log.wtf(TAG,"Check specific trips. No user id. Just leave the app. ID: "+currentUserId);
								}

							}catch (Exception e){
								e.printStackTrace();
							}
							return false;
						}

						@Override
						protected void onPreExecute() {
							// Here is where you open the database
							super.onPreExecute();
							myCommonClass.getDB().open();

						}

						@Override
						protected void onPostExecute(Boolean s) {
							super.onPostExecute(s);

							Log.v(TAG,"Post  populate data for mergedPoll. Next, make http connection via volley which does not need to be done in async background. Response "+s);
							// Here is where you  close the database
							myCommonClass.getDB().close();
							if (s) {
								if (connDetector.isConnectedToInternet()) {
									Map<String, String> params = new HashMap<String, String>();
									params.put(CommunicationConfig.COMM_REQUESTDATA, reqData.toString());
									HTTPUtility.getInstance().openConnection("backgroundMergedPoll", CommunicationConfig.getUrl("pureHTTPUrl"), CommunicationConfig.COMM_METHOD_POST, CommunicationConfig.COMM_RETURN_STRING, params, new Common.ResponseListener<String>() {
										@Override
										public void getResult(String s) {
											Log.d(TAG, "Response from backgroundMergedPoll is in. Going to process");
											JSONObject jsonObject = null;
											String success = "";
											try {
												if(new JSONTokener(s).nextValue() instanceof JSONObject) {
													jsonObject = new JSONObject(s);
													success = jsonObject.getString("status");
													if (success != null && success.equals("00")) {
														mainEditor.putString("lastLocationUpTime", String.valueOf(System.currentTimeMillis())).apply();
														// The flags are the reverse of the assigned-trips
														// branch: no new trips saved, trip details updated.
														processCombinedPayload(appContext, s, false, true);

													} else {
														// There was a general error in processing the request. Specify error message
														Log.e(TAG, "Generic error with code: " + success + " and message: " + s);
													}
												}else{
													Log.e(TAG,"Response is not an object: "+s);
												}
											} catch (Exception e) {
												e.printStackTrace();
												Log.e(TAG, "Error occurred with status: " + success + " and message: " + s);

											}

										}
									});
								} else {
									Log.w(TAG, appContext.getString(R.string.no_internet));
								}
							}
						}
					}.execute();

			}else{
				Log.e(TAG,"A similar request type is already underway");
			}
			}
		}
	}
	/**
	 * Parts are handled in order: assigned trips, reservations, trip detail, then update.
	 * tripsAssigned (when saving), reservations and update must be JSON objects; a missing one
	 * throws and skips every later part.
	 */
	private void processCombinedPayload(Context context,String responseString, boolean saveNewTrips, boolean updateTripDetails){
		Log.v(TAG,"Combined server response is: "+responseString);
		if(!TextUtils.isEmpty(responseString)) {
			try {
				JSONObject jObj = new JSONObject(responseString);
				String status = jObj.getString("status");
				Log.v(TAG, "Status is: " + status);
				if (status.contentEquals("00")) {
					// The request was a success
					if(saveNewTrips){
						String tripsAssigned= jObj.getJSONObject("tripsAssigned").toString();
						// JSONObject.toString gives at least "{}", so this test passes for any
						// object that is present.
						if(!TextUtils.isEmpty(tripsAssigned)){
							// Next, process the assigned trips
							Log.v(TAG,"Next, go parse assigned trips");
							processServerResponse(context,"fetchAssignedRequests",tripsAssigned);
						}
					}
					String reservations= jObj.getJSONObject("reservations").toString();
					if(!TextUtils.isEmpty(reservations)){
						// Next, process the reserved trips
						Log.v(TAG,"Next, go parse reserved trips");
						processServerResponse(context,"fetchAssignedReserved",reservations);
					}
					if(updateTripDetails) {
						String tripDetails = null;
						if(jObj.has("tripDetail")){
							// A tripDetail that is not an object leaves tripDetails null; together
							// with "{}" it is skipped.
							if(jObj.get("tripDetail") instanceof JSONObject) {
								tripDetails = jObj.getJSONObject("tripDetail").toString();
							}
							if (!TextUtils.isEmpty(tripDetails) && !tripDetails.equals("{}")) {
								// Next, process the trip details
								Log.v(TAG, "Next, go parse trip details");
								processServerResponse(context, "fetchTripDetail", tripDetails);
							}
						}
					}
					Object responseObj = jObj.getJSONObject("update");
					String updateResponse = responseObj.toString();
					if(!TextUtils.isEmpty(updateResponse)){
						try {
							JSONObject updateObj = jObj.getJSONObject("update");
							String updateStatus= updateObj.getString("status");
							if(!TextUtils.isEmpty(updateStatus) && updateStatus.equals("00")){
								// Status is OK; fetch the server time
								// See if to reset the routes table
								if(Common.getResetRoutesTblInMergedPoll()){
									try {
										DatabaseAdapter db = myCommonClass.getDB();
										db.open();
										int currentIndex= myCommonClass.fetchCoordinatesIndex(db);
										int decisionIndex;
										if(Common.getIncrementCoordsIndex()) {
											decisionIndex = currentIndex + 1;
										}else{
											decisionIndex = currentIndex;
										}
										String currentTripId= myCommonClass.fetchCurrentTripIdFromParamsTable(db);
										db.deleteAll("routes");
										db.saveParams(0, currentTripId, decisionIndex);
										db.close();
									}catch (Exception e){
										e.printStackTrace();
									}
								}
								// Update server time object:
								String newServerTime= updateObj.getString("tnxTime");
								// Both the string "null" and "0" mean no usable time. The parsed
								// time is kept as epoch milliseconds in currentServerTime for
								// checkReservationValidity.
								if(!TextUtils.isEmpty(newServerTime) && !newServerTime.equals("null") && !newServerTime.equals("0")){
									// Convert newServerTime to milliseconds
									SimpleDateFormat serverFormat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
									Date serverTime= serverFormat.parse(newServerTime);
									Log.v(TAG,"Next, update run-time server time to: "+serverTime.getTime());
									myCommonClass.currentServerTime= String.valueOf(serverTime.getTime());
								}
							}else {
								// A failed update with a message sets the shift flag: status "71"
								// sets stateInShiftCylce false and asks the dashboard to show the
								// shift dialogue, and any other status sets it true. Without a
								// message, nothing changes.
								if(updateObj.has("message")){
									// Process this message
									if(!TextUtils.isEmpty(updateStatus) && updateStatus.equals("71")) {
										mainEditor.putBoolean("stateInShiftCylce",false).apply();
										sendShiftChangeBroadCast();

									}else {
										mainEditor.putBoolean("stateInShiftCylce",true).apply();
									}
								}
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			Log.e(TAG, "onResponse: error as indicated by response: " + responseString);
		}
	}
	/**
	 * Compares the reservation time of a saved reservation to the server time and deletes
	 * the reservation if it is more than 24 hours older than the server time.
	 * @param reservedTrip the saved reservation to check
	 */
	public void checkReservationValidity(DataObjects.DataObject_Trip reservedTrip) {
		// ASSIGNED reservations are dated by "date", all others by "assignedTime". Example: server
		// time 100,000,000 ms minus trip time 10,000,000 ms is 90,000,000 ms, over 86,400,000, so
		// the row is deleted. A parse failure keeps the trip.
		SimpleDateFormat serverFormat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
		Date assignedTime;
		try{
			String tripStatus= reservedTrip.getValue("status");
			if(tripStatus.equals(TRIP_STATUS.ASSIGNED.getStatus())){
				// The assigned date is in the 'date'
				assignedTime= serverFormat.parse(reservedTrip.getValue("date"));
				Log.w(TAG,"ASSIGNED");
			}else{
				// Otherwise use the 'assignedTime'
				assignedTime= serverFormat.parse(reservedTrip.getValue("assignedTime"));
				Log.w(TAG,"NOT ASSIGNED");
			}

			// Next, if the server time is past the reservation time by over 24 hours, discard it
			long serverTime= Long.parseLong(myCommonClass.currentServerTime);
			long tripPickTime= assignedTime.getTime();
			Log.w(TAG,"Compare before delete. ServerTime: "+serverTime+" to: "+tripPickTime);
			if(serverTime-tripPickTime > TWENTY_FOUR_HOURS){
				// Delete this trip from the trips table
				myCommonClass.getDB().open();
				Log.w(TAG,"Next, delete item with id: "+reservedTrip.getValue("_id"));
				myCommonClass.getDB().deleteItem("trips", reservedTrip.getValue("_id"));
				myCommonClass.getDB().close();
			}
		}catch (ParseException e){
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the AsyncTask's background thread. It first culls old reservations, then returns the
	 * request, or null when no LocationService or last location is available, in which case it
	 * binds the service again for a later poll.
	 */
	private JSONObject populateMergedRequest(boolean checkSpecific) {
		// Start by preprocessing the saved reservations to see if they are still valid
		if(currentUserObj==null) {
			currentUserObj = myCommonClass.fetchCurrentUser(TAG);
		}
		try{
			if( !TextUtils.isEmpty(myCommonClass.currentServerTime) &&
					!myCommonClass.currentServerTime.equals("null")) {
				// The server time is available. Next, cull older reservations
				List<DataObjects.DataObject_Trip> reservedTrips = myCommonClass.fetchTrips("reservedTrip", "");
				// Culling runs only when currentServerTime holds a usable value, since each check
				// compares against it.
				if(reservedTrips!=null && reservedTrips.size()>0){
					int totalReserved= reservedTrips.size(),i;
					for(i=0;i<totalReserved;i++) {
						// Check the reservation time vs the server time
						// If the reservations time is over 24 hours, delete it
						checkReservationValidity(reservedTrips.get(i));
					}
				}
			}else{
				Log.e(TAG,"Server time is unusable:"+myCommonClass.currentServerTime);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		JSONObject jsonObject = new JSONObject();

		boolean clearCoordinates=true;
		if(mLocationService!=null && mLocationService.getLastLocation()!=null) {
			List<LatLng> coordinates = new ArrayList<>();
			String decisionIndex = "-1";

			// Pick the coordinates from the route
			if (!Activity_Dashboard.tripIsOngoing()) {
				// Get the lastCorrectLocation and share with the server
				Location lastTripLocation = LocationService.getLastCorrectLocation();
				if (lastTripLocation == null) {
					// When no last correct location exists yet, the current last location is
					// stored as the correct one, then read back.
					lastTripLocation = mLocationService.getLastLocation();
					LocationService.setLastCorrectLocation(lastTripLocation);
					lastTripLocation = LocationService.getLastCorrectLocation();
				}
				coordinates.add(new LatLng(lastTripLocation.getLatitude(),
						lastTripLocation.getLongitude()));
				decisionIndex = "-1";
				myCommonClass.setIncrementCoordsIndex(false);
				myCommonClass.setResetRoutesTblInMergedPoll(false);

			} else {
				// Send the coordinates saved in the routes table
				int routesCount = 0;
				DatabaseAdapter db = myCommonClass.getDB();
				db.open();
				ArrayList<DataObjects.DataObject_Route> routesArray = myCommonClass.fetchRoute(db);
				int coordsIndex = myCommonClass.fetchCoordinatesIndex(db);
				db.close();
				decisionIndex = String.valueOf(coordsIndex);
				coordinates = Utility_Trips_Management.translateDataObjRouteToLatLng(routesArray);
				routesCount = coordinates.size();
				if (routesCount > 0) {
					clearCoordinates = true;
				} else {
					// No coordinates present
					clearCoordinates = false;
				}
				myCommonClass.setIncrementCoordsIndex(clearCoordinates);
				myCommonClass.setResetRoutesTblInMergedPoll(clearCoordinates);

			}
			String encodedCoordinates = PolylineEncoding.encode(coordinates);
			Log.w(TAG,"XXXXXX Final co-ordinates array to encode then send with request is: "+encodedCoordinates);
			// Falls back to "0.0.0" when the package lookup fails.
			String appVersionName = "0.0.0";
			try {
				PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(
						appContext.getPackageName(), 0);
				appVersionName = String.valueOf(packageInfo.versionName);
			}catch (PackageManager.NameNotFoundException e){
				e.printStackTrace();
			}

			try {
				JSONObject tripDetailObj= new JSONObject();
				// The trip id is filled in only when tracking; otherwise it is sent empty.
				if(checkSpecific){
					tripDetailObj.put(CommunicationConfig.TAG_TRANS_ID, myCommonClass.getCurrentTripId());
				}else{
					tripDetailObj.put(CommunicationConfig.TAG_TRANS_ID, "");
				}

				JSONObject reservationObj= new JSONObject();
				reservationObj.put(CommunicationConfig.TAG_LAST_RESERVATION_TIME, myCommonClass.getLatestReservationTime());

				JSONObject tripsAssignedObj= new JSONObject();
				tripsAssignedObj.put(CommunicationConfig.TAG_CAB_DRIVER,currentUserId);

				jsonObject.put(CommunicationConfig.TAG_UUID, Utility_DataLoader.randomString(CommunicationConfig.TAG_UUID_LENGTH));
				jsonObject.put(CommunicationConfig.TAG_IMEI, myCommonClass.getImeinumber());
				jsonObject.put(CommunicationConfig.TAG_APP_TYPE, "driver");
				// Credentials come from the cached user. If any put throws, for example with a
				// null user, the exception is caught and the object is returned with the fields
				// filled so far.
				jsonObject.put(CommunicationConfig.TAG_EMAIL, currentUserObj.getValue("email"));
				jsonObject.put(CommunicationConfig.TAG_PASSWORD, currentUserObj.getValue("password"));
				jsonObject.put(CommunicationConfig.TAG_TRANS_TYPE, "merged-poll");
				jsonObject.put(CommunicationConfig.TAG_COORDINATES, encodedCoordinates);
				jsonObject.put(CommunicationConfig.TAG_COORDINATES_INDEX, decisionIndex);
				jsonObject.put(CommunicationConfig.TAG_VERSION, "v2");
				jsonObject.put(CommunicationConfig.TAG_APP_VERSION, appVersionName);

				jsonObject.put(CommunicationConfig.TAG_TRIPS_ASSIGNED,tripsAssignedObj);
				jsonObject.put(CommunicationConfig.TAG_TRIP_DETAIL, tripDetailObj);
				jsonObject.put("reservations", reservationObj);


			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject;
		}else{
			Log.e(TAG,"mLocationService is null");
			bindService(new Intent(appContext, LocationService.class),mServiceConnection,Service.BIND_AUTO_CREATE);
			return null;
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		// Once bound, location is allowed only for a logged-in driver who is not in the
		// unavailable state; otherwise updates are stopped. The request is always created, and
		// updates start only if the client is already connected.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the location service, cast the IBinder and get the service instance
			Log.d(TAG,
					"BINDING LOCATION SERVICE ON ServiceConnection method");
			LocationService.TekeLocationBinder binder = (LocationService.TekeLocationBinder) service;
			mLocationService = binder.getService();
			mServiceBound = true;
			int permissionCheck = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
			int permissionCheck2 = ActivityCompat.checkSelfPermission(appContext,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED
					&& permissionCheck2 == PackageManager.PERMISSION_GRANTED ) {
				if (isLoggedIn() && StateManager.getInstance().getState() != UserState.stateUnAvailable) {
					canRequestLocation = true;
				} else {
					mLocationService.stopLocationUpdates();
				}
				mLocationService.createLocationRequest();
				if(mGoogleApiClient!=null && mGoogleApiClient.isConnected() && !mGoogleApiClient.equals("null")) {
					mLocationService.startLocationUpdates();
				}
			} else {

				// Without permissions, a toast is shown only during an engaged trip.
				if (Service_BackgroundPolls.tripIsOngoing()) {
					Toast.makeText(appContext, "Teke Driver: Please enable location permissions.", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Android calls this when the bound service's process is lost, not on unbindService;
			// mLocationService keeps its old reference.
			mServiceBound = false;
		}
	};
	/**
	 * broadcast receiver for the dashboard actions broadcast
	 */
	private BroadcastReceiver dataSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "onReceive at broadcast receiver");
			Bundle bundle= intent.getExtras();
			String filter="";
			if(bundle!=null){
				filter= bundle.getString("filter");
				Log.w(TAG,"Filter type received is: "+filter);
			}else{
				Log.e(TAG,"bundle is null ");
			}
			if(!TextUtils.isEmpty(filter)) {
				switch (filter){
					case "locationChangeActions":
						// Foreground handling matches the timer tick: a notification while a trip
						// is engaged, otherwise stopForeground.
						if (!myCommonClass.isDashboardVisible()) {
							Log.w(TAG, "Dashboard is not visible! This execution can continue");
							if (tripIsOngoing()) {
								Intent notificationIntent = new Intent(Service_BackgroundPolls.this, Activity_Dashboard.class);
								PendingIntent isServiceRunning = PendingIntent.getActivity(Service_BackgroundPolls.this, NotificationService.NOTIFICATION_CODE_ONGOING, notificationIntent, PendingIntent.FLAG_NO_CREATE);
								if (isServiceRunning == null) {
									Intent notificationIntent1 = new Intent(Service_BackgroundPolls.this, Activity_Dashboard.class);
									PendingIntent pendingIntent = PendingIntent.getActivity(Service_BackgroundPolls.this, 0, notificationIntent1, 0);

									Notification notification = new NotificationCompat.Builder(Service_BackgroundPolls.this)
											.setSmallIcon(R.drawable.icon_silhouette)
											.setContentTitle(getString(R.string.app_name))
											.setContentText("Trip is ongoing")
											.setContentIntent(pendingIntent).build();

									startForeground(NotificationService.NOTIFICATION_CODE_ONGOING, notification);
								}
							} else {
								try {
									stopForeground(true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// With no LocationService yet, the service is bound again when both
							// permissions are granted.
							if (mLocationService != null) {
								manageLocationChanged();
							} else {
								Log.e(TAG, "Cannot call manageLocationChanged since mLocationService is null");
								int permissionCheck = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
								int permissionCheck2 = ActivityCompat.checkSelfPermission(appContext,
										Manifest.permission.ACCESS_COARSE_LOCATION);
								if (permissionCheck == PackageManager.PERMISSION_GRANTED
										&& permissionCheck2 == PackageManager.PERMISSION_GRANTED ) {
									if (isLoggedIn() && StateManager.getInstance().getState() != UserState.stateUnAvailable) {
										canRequestLocation = true;
									}
									// Once bound, onServiceConnected starts or stops the service's updates.
									bindService(new Intent(appContext, LocationService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
								} else {

									if (Service_BackgroundPolls.tripIsOngoing()) {
										Toast.makeText(appContext, "Teke Driver: Please enable location permissions.", Toast.LENGTH_SHORT).show();
									}
								}

							}

						} else {
							Log.e(TAG, "Dashboard is visible! This service CANNOT proceed with the execution. Stopping gracefully.");
							tripIsOngoing();
						}
						break;
				}
			}
		}
	};

	/**
	 * Check in the database if a user is logged in
	 *
	 * @return true if user is logged in; false if user is not logged in
	 */
	public boolean isLoggedIn() {
		Log.v(TAG, "Next, check if user is logged in database: ");
		// A user whose "_id" is "0" counts as not logged in; fetchCurrentUser is called twice.
		if ((myCommonClass.fetchCurrentUser(TAG) != null) && !myCommonClass.fetchCurrentUser(TAG).getValue("_id").equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only stateEngaged counts; accepted or enroute trips are not treated as ongoing.
	 */
	public static boolean tripIsOngoing() {
		if (StateManager.getInstance().getState() == UserState.stateEngaged) {
			return true;
		} else {
			return false;
		}
	}

	private void sendShiftChangeBroadCast(){
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("broadcastDashboardActions").putExtra("filter", "showShiftChangeDialogue"));
	}
	private void sendAuxViewsBroadCast(){
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("broadcastDashboardActions").putExtra("filter", "setUpAuxiliaryViewsDashboard"));
	}
	private void sendDrawRoute(){
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("broadcastDashboardActions").putExtra("filter", "drawRoute"));
	}
	/**
	 * Static, so it can be called without the instance; the next method that needs the user
	 * refetches it.
	 */
	public static void resetUserObject() {
		currentUserObj = null;
	}
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "in onBind");
		return null;
	}
	@Override
	public void onDestroy() {
		// A destroyed service keeps nothing, trip or not; START_STICKY, the dashboard or the
		// power receiver start it again.
		Log.v(TAG, "onDestroy");
		// Cancelling stops future ticks; a tick already posted to the Handler can still run.
		if (tripsTimerExecutor != null) {
			tripsTimerExecutor.cancel();
		}
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataSyncReceiver);
		unbindService(mServiceConnection);
		super.onDestroy();
		bgServiceRunning = false;
		// Released once here, matching the single acquire guarded in onStartCommand.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Also called when the user removes the app from the recent apps screen

		if (tripIsOngoing()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Service_BackgroundPolls.this, Activity_Dashboard.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}, 1000);
		} else {
			Log.w(TAG,"Background task removed but since no trip is ongoing, the app won't be brought to foreground");

		}
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		Log.i(TAG, "Connected to GoogleApiClient");

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCheck2 = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		if ((mLocationService != null && mLocationService.getLastLocation()!=null) || permissionCheck == PackageManager.PERMISSION_GRANTED
				|| permissionCheck2 == PackageManager.PERMISSION_GRANTED
				) {
			if(mServiceBound && mLocationService!=null) {
				mLocationService.startLocationUpdates();
			}
		}
	}
	@Override
	public void onConnectionSuspended(int i) {
		// Reconnects at once; onConnected runs again when the connection is restored.
		Log.i(TAG, "Connection suspended");
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Only logs. A later tick calls connect again while the client is not connected.
		Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
	}
	/**
	 * getCurrentLocation needs a listener; this one does nothing, and the tick reads the location
	 * through getLastLocation instead.
	 */
	private class postGetLatestLocation implements Common.ResponseListener {
		@Override
		public void getResult(Object result) {
			Log.v(TAG,"Start of  postGetLatestLocation. Nothing to do here, let's go!");
		}
	}
}
