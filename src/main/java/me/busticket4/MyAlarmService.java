/*
 * Sounds an alarm and shows a system dialog when a GPS fix comes within range of a destination
 * passed in the start intent, running as a foreground service while it waits. onStartCommand
 * rebuilds the target Location on every start, but registers the listener and the foreground
 * notification only once, guarded by isTrackerStarted. Each fix is measured against the target
 * field, so a later start with new coordinates retargets the running listener. Stopping the
 * service, whether by the alert, an error or GPS being off, leads to onDestroy, which unregisters
 * the listener and through stop() clears the tracking state held in the application object and
 * preferences.
 */
package me.busticket4;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreground service that watches GPS fixes and sounds an alarm once the device comes within 15
 * km of the final station whose coordinates arrive in the start intent.
 */
public class MyAlarmService extends Service
{
	int kms = 10;
	Ringtone ringtone;
	double last_station_longitude;
	double last_station_latitude;
	private GoogleMap mMap;
	float distance;
	Location current_location, final_station;

	String user_id;

	LocationManager locationManager;
	LocationListener locationListener;
	AlertDialog.Builder alertDialogBuilder;
	MainActivity.Station station;
	private String resultString;
	/**
	 * True from the first start until stop(); it keeps a repeated start from registering a second
	 * listener or posting a second foreground notification.
	 */
	private boolean isTrackerStarted = false;
	AlertDialog alertDialog;
	private String response;
	private List<SplashActivity.CitiesList> cities;
	private List<SplashActivity.CarriersList> carriers;
	private GlobalnePromjenljive globalne_promjenljive;
	MainActivity.Ticket selected_ticket_obj;

	public MyAlarmService()
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Both coordinate extras must be present as Double values; a missing key makes the
		// unboxing throw before any tracking begins.
		last_station_latitude = (Double) intent.getExtras().get("last_station_latitude");
		last_station_longitude = (Double) intent.getExtras().get("last_station_longitude");
		selected_ticket_obj = (MainActivity.Ticket) intent.getSerializableExtra("selected_ticket_obj");

		cities = new ArrayList<>();
		cities = SplashActivity.getList();
		carriers = new ArrayList<>();
		carriers = SplashActivity.getCarriersList();
		globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


		// Assigned on every start, even while tracking already runs; the listener reads this field
		// on each fix, so the newest coordinates win.
		final_station = new Location("first");
		final_station.setLatitude(last_station_latitude);
		final_station.setLongitude(last_station_longitude);

		if (!isTrackerStarted)
		{
			Log.w(getClass().getName(), "Got to play()!");
			isTrackerStarted = true;
			runAsForeground();

			locationListener = new LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					try{
						current_location = location;
						// distanceTo returns metres, so the check below fires inside 15 km.
						distance = current_location.distanceTo(final_station);
						kms = kms + 10;
						int request_code = 41600 + kms;
						if (distance < 15000)
						{	try
							{
								// Falls back from the alarm sound to the notification sound and
								// then the ringtone when the device has no default for the earlier
								// type.
								Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
								if (notification == null)
								{
									notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									if (notification == null)
									{
										notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
									}
								}
								ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
								ringtone.play();


								AlertDialog d = new AlertDialog.Builder(getApplicationContext())
										.setTitle(getResources().getString(R.string.last_station))
										.setMessage(getResources().getString(R.string.alert15km))
										.setPositiveButton("OK", null)
										.create();
								// Dismissing the dialog is the only place the ringtone is stopped;
								// onDestroy leaves it playing, so it sounds until the user taps
								// OK.
								d.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog)
									{

										ringtone.stop();
										stopSelf();
									}
								});
								// The system-alert window type is what lets a dialog built on the
								// application context appear from a service, which has no activity
								// window token to show it in.
								d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								d.show();
								// The service stops as soon as the alert is up, so onDestroy
								// unregisters the listener and tracking ends after this one alert.
								stopSelf();
							}catch (Exception e){
								e.printStackTrace();
								stopSelf();
							}
						}
					}catch (Exception e){
						// A failure while measuring the distance is only logged; the listener
						// stays registered and waits for the next fix.
						e.printStackTrace();
					}
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras)
				{

				}

				@Override
				public void onProviderEnabled(String provider)
				{

				}

				@Override
				public void onProviderDisabled(String provider)
				{

				}
			};
			// With neither location permission granted, no updates are requested and the method
			// returns before the listener is registered.
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				return 0;
			}

			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				// Fixes arrive at most every 120000 ms (2 minutes) and only after the device has
				// moved at least 15 metres.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2 * 60 * 1000, 15, locationListener);
			}
			else
			{
				// With GPS off nothing is tracked: the service stops, and stop() resets the
				// tracking, so a later start registers again.
				stopSelf();
			}

		}
		// The system does not recreate the service after killing it, so onStartCommand never runs
		// with a null intent from a restart.
		return START_NOT_STICKY;
	}

	/**
	 * The cancel action opens SplashActivity with action and extra "dismiss"; FLAG_UPDATE_CURRENT
	 * makes an existing matching PendingIntent take these extras. stopForeground(true) in stop()
	 * removes this notification again.
	 */
	private void runAsForeground()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.logo);
		builder.setContentTitle(getResources().getString(R.string.tracking_ticket));
		builder.setContentText(getResources().getString(R.string.tracking_ticket_info));

		Intent dismissIntent = new Intent(this, SplashActivity.class);
		dismissIntent.setAction("dismiss");
		dismissIntent.putExtra("dismiss", 1);

		PendingIntent objPendingCall = PendingIntent.getActivity(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(R.drawable.ic_cancel_24dp, getResources().getString(R.string.cancel), objPendingCall);

		Notification notification = builder.build();
		startForeground(1337, notification);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			locationManager.removeUpdates(locationListener);
			stop();
		}
	}

	/**
	 * The isTrackerStarted guard makes the body run once per tracking session; it clears the alert
	 * flag and writes tracking id 0 to preferences and the application object, where 0 means no
	 * ticket is tracked, as the ticket list's highlight check relies on.
	 */
	private void stop()
	{
		if (isTrackerStarted)
		{

			Log.w(this.getClass().getName(), "Got to stop()!");
			isTrackerStarted = false;

			Toast.makeText(this, getResources().getString(R.string.service_stopped), Toast.LENGTH_LONG).show();

			stopForeground(true);

			globalne_promjenljive.setAlert_me(false);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			prefs.edit().putInt("tracking_ticket_id",0).commit();

			globalne_promjenljive.setTracking_ticket_id(0);


		}
	}


}
