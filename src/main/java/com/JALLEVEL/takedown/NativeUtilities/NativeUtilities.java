package com.JALLEVEL.takedown.NativeUtilities;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * Bridge for Unity-side calls about device, version and app state. Reached through the GetInstance
 * singleton.
 */
public class NativeUtilities
{
	private static NativeUtilities instance = null;

	Activity mActivity;
	/**
	 * Stays empty until the thread started by RequestAdvertisingIdentifier has finished. Callers
	 * right after the request still see "".
	 */
	volatile String advertisingId = "";

	public NativeUtilities( Activity activity )
	{
		if( activity != null )
		{
			Log( "HSHNativeUtilities", "Constructor called with currentActivity = " + activity );
		}
		else
		{
			Log( "HSHNativeUtilities", "Constructor called with null activity!" );
		}
		mActivity = activity;
		
	}

	public static NativeUtilities GetInstance()
	{
		if( instance == null )
		{
			instance = new NativeUtilities( UnityPlayer.currentActivity );
		}
		return instance;
	}

	// Logging is disabled.
	public static void Log( String tag, String message )
	{
	}
	
	public String GetAdvertisingIdentifier()
	{
		return advertisingId;
	}

	/**
	 * Returns "" when there is no activity or the package lookup fails.
	 */
	public String GetBundleVersion()
	{
		String appVersion = "";
		if( mActivity != null )
		{
			Context context = mActivity.getApplicationContext();
			PackageManager packageManager = context.getPackageManager();
			try
			{
				PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName(), 0 );
				appVersion = packageInfo.versionName;
			}
			catch( PackageManager.NameNotFoundException e )
			{
				e.printStackTrace();
			}
		}
		return appVersion;
	}

	public int GetDeviceAPILevel()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public String GetDeviceLanguage()
	{
		return Locale.getDefault().toString();
	}

	/**
	 * Example: versionName "1.2" with versionCode 34 gives "1.2 (34)". On failure it returns "".
	 */
	public String GetVersionInfo()
	{
		String appVersion = "";
		if( mActivity != null )
		{
			Context context = mActivity.getApplicationContext();
			PackageManager packageManager = context.getPackageManager();
			try
			{
				PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName(), 0 );
				appVersion = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
			}
			catch( PackageManager.NameNotFoundException e )
			{
				e.printStackTrace();
			}
		}
		return appVersion;
	}

	/**
	 * Returns if the current device is a television type. Note this is only available in API Level 13 and up so prior to that you
	 * will receive a phone or tablet designation.
	 * 
	 * @return true if the device is a television type otherwise false.
	 */
	public boolean IsTelevisionDevice()
	{
		boolean isTelevision = false;
		if( mActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 )
		{
			UiModeManager uiModeManager = (UiModeManager) mActivity.getApplicationContext().getSystemService( Context.UI_MODE_SERVICE );
			if( uiModeManager != null )
			{
				isTelevision = ( uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION );
			}
		}
		return isTelevision;
	}

	public boolean IsTouchInputSupported()
	{
		boolean isTouchInputSupported = false;
		if( mActivity != null )
		{
			Context context = mActivity.getApplicationContext();
			PackageManager packageManager = context.getPackageManager();
			if( packageManager != null )
			{
				isTouchInputSupported = packageManager.hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN );
			}
		}
		return isTouchInputSupported;
	}

	/**
	 * Returns at once. The id arrives later, or never on API below 19, without Play Services or on
	 * any exception. In those cases advertisingId keeps its previous value.
	 */
	public void RequestAdvertisingIdentifier()
	{
		// Only request the advertising id for API Level 19 and up.
		if( GetDeviceAPILevel() >= Build.VERSION_CODES.KITKAT )
		{
			// Query the advertising id on a background thread.
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Context context = mActivity.getApplicationContext();
						if( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context ) == ConnectionResult.SUCCESS )
						{
							AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo( context );
							if( adInfo != null )
							{
								advertisingId = adInfo.getId();
							}
						}
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			} ).start();
		}
	}

	/**
	 * Send the current activity to the background by just moving the task on the stack.
	 * 
	 * @return true if the current activity was moved to the background. False indicates a problem and it may
	 *         not have been sent to the background.
	 */
	public boolean SendAppToBackground()
	{
		boolean bAppToBackground = false;
		if( mActivity != null )
		{
			// With true, the task goes to the back even when this activity is not its root.
			bAppToBackground = mActivity.moveTaskToBack( true );
		}
		return bAppToBackground;
	}

}
