/*
 * Checks the device queries of the NativeUtilities singleton against values Robolectric's shadows
 * control, and checks that an instance built with a null argument answers with empty strings or
 * false. The singleton is cleared before each test so it binds to that test's activity, and the
 * JVM-wide default locale is put back afterwards.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class NativeUtilitiesTest
{
	Activity activity;
	Locale defaultLocale = Locale.getDefault();

	@Before
	public void SetUp() throws Exception
	{
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		Field instance = NativeUtilities.class.getDeclaredField( "instance" );
		instance.setAccessible( true );
		instance.set( null, null );
	}

	@After
	public void TearDown()
	{
		// Locale.setDefault affects the whole JVM, so a leftover French locale would leak into
		// later tests.
		Locale.setDefault( defaultLocale );
	}

	@Test
	public void VersionsComeFromTheManifest()
	{
		assertEquals( "1.0", NativeUtilities.GetInstance().GetBundleVersion() );
		// Version name 1.0 and version code 1 from the test manifest, joined as the name followed
		// by the code in parentheses.
		assertEquals( "1.0 (1)", NativeUtilities.GetInstance().GetVersionInfo() );
		assertEquals( "", new NativeUtilities( null ).GetBundleVersion() );
		assertEquals( "", new NativeUtilities( null ).GetVersionInfo() );
	}

	@Test
	public void DeviceLevelAndLanguageFollowTheDevice()
	{
		Locale.setDefault( Locale.FRANCE );
		// The expected level is the SDK level the Robolectric run simulates, and fr_FR is
		// Locale.toString of the French default set above.
		assertEquals( Build.VERSION_CODES.VANILLA_ICE_CREAM, NativeUtilities.GetInstance().GetDeviceAPILevel() );
		assertEquals( "fr_FR", NativeUtilities.GetInstance().GetDeviceLanguage() );
	}

	@Test
	public void TelevisionAndTouchFollowTheDevice()
	{
		NativeUtilities utilities = NativeUtilities.GetInstance();
		assertFalse( utilities.IsTelevisionDevice() );
		// Switching the mode type on the same singleton flips the answer, so the mode is read on
		// each call.
		shadowOf( (UiModeManager) activity.getSystemService( Context.UI_MODE_SERVICE ) ).setCurrentModeType( Configuration.UI_MODE_TYPE_TELEVISION );
		assertTrue( utilities.IsTelevisionDevice() );

		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TOUCHSCREEN, true );
		assertTrue( utilities.IsTouchInputSupported() );
		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TOUCHSCREEN, false );
		assertFalse( utilities.IsTouchInputSupported() );
	}

	@Test
	public void AdvertisingIdArrivesOnlyWithPlayServices() throws Exception
	{
		NativeUtilities utilities = NativeUtilities.GetInstance();
		utilities.RequestAdvertisingIdentifier();
		// The request is answered asynchronously; after 500 ms with no Play services package
		// installed the id is still empty.
		Thread.sleep( 500 );
		assertEquals( "", utilities.GetAdvertisingIdentifier() );

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		playServices.applicationInfo = new ApplicationInfo();
		playServices.applicationInfo.packageName = playServices.packageName;
		shadowOf( activity.getPackageManager() ).installPackage( playServices );
		utilities.RequestAdvertisingIdentifier();
		// Polls up to 50 times 100 ms apart, five seconds in all, and stops once an id appears; 36
		// characters is the hyphenated form of an advertising id.
		for( int i = 0; i < 50 && utilities.GetAdvertisingIdentifier().isEmpty(); ++i )
		{
			Thread.sleep( 100 );
		}
		assertEquals( 36, utilities.GetAdvertisingIdentifier().length() );
	}

	@Test
	public void SendAppToBackgroundMovesTheTaskBack()
	{
		assertTrue( NativeUtilities.GetInstance().SendAppToBackground() );
		// Robolectric's activity shadow records the task being moved back, which confirms the call
		// reached the activity.
		assertTrue( shadowOf( activity ).isTaskMovedToBack() );
		assertFalse( new NativeUtilities( null ).SendAppToBackground() );
	}
}
