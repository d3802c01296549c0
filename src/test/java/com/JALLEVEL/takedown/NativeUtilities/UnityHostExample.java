/*
 * Runs the plugin end to end in one test and prints each answer instead of asserting. It first
 * sets up what Unity provides, a current activity and a Play services package, then queries
 * NativeUtilities and registers two saves with the GoogleBackup singleton. It then acts as the
 * backup system: it builds the agent class the manifest names, runs a backup, and restores one
 * deleted save through the same state descriptor.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import android.app.Activity;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part, then the backup system's, and prints what the plugin answers. Run it with
 * mvn -q test -Dtest=UnityHostExample.
 */
@RunWith( RobolectricTestRunner.class )
public class UnityHostExample
{
	@Test
	public void Run() throws Exception
	{
		// Unity's part: an activity, and Play services on the device.
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		// Installing a package named com.google.android.gms is what makes Play services count as
		// available, so the advertising id request can succeed.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		playServices.applicationInfo = new ApplicationInfo();
		playServices.applicationInfo.packageName = playServices.packageName;
		shadowOf( activity.getPackageManager() ).installPackage( playServices );

		NativeUtilities utilities = NativeUtilities.GetInstance();
		System.out.println( "GetBundleVersion: " + utilities.GetBundleVersion() );
		System.out.println( "GetVersionInfo: " + utilities.GetVersionInfo() );
		System.out.println( "GetDeviceAPILevel: " + utilities.GetDeviceAPILevel() );
		System.out.println( "GetDeviceLanguage: " + utilities.GetDeviceLanguage() );
		System.out.println( "IsTelevisionDevice: " + utilities.IsTelevisionDevice() );
		System.out.println( "IsTouchInputSupported: " + utilities.IsTouchInputSupported() );
		utilities.RequestAdvertisingIdentifier();
		// Waits up to five seconds, 50 checks 100 ms apart, for the asynchronous advertising id.
		for( int i = 0; i < 50 && utilities.GetAdvertisingIdentifier().isEmpty(); ++i )
		{
			Thread.sleep( 100 );
		}
		System.out.println( "GetAdvertisingIdentifier: " + utilities.GetAdvertisingIdentifier() );
		System.out.println( "SendAppToBackground: " + utilities.SendAppToBackground() );

		// Two saves under "/Default/", handed to the Unity-side backup instance.
		File saves = new File( activity.getFilesDir(), "Default" );
		saves.mkdirs();
		GoogleBackup backup = GoogleBackup.GetInstance();
		for( String name : new String[] { "profile.sav", "progress.sav" } )
		{
			File save = new File( saves, name );
			FileOutputStream output = new FileOutputStream( save );
			output.write( ( "data of " + name ).getBytes() );
			output.close();
			// Each save is registered under its file name, which becomes its key in the backup.
			backup.BackupFile( name, save.getPath() );
		}
		backup.RequestFileBackup();
		System.out.println( "RequestFileBackup: data changed = " + shadowOf( new BackupManager( activity ) ).isDataChanged() );
		File external = new File( Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName() + "/files/Default" );
		// The target is a new folder under the app's external files path, so the existing saves
		// get copied there.
		backup.SetDataDirectory( external.getPath() );
		System.out.println( "SetDataDirectory copied: " + String.join( ", ", external.list() ) );

		// The backup system's part: the agent that the manifest names, a backup, then a restore.
		Class<? extends BackupAgent> agentClass = Class.forName( activity.getApplicationInfo().backupAgentName ).asSubclass( BackupAgent.class );
		BackupAgent agent = Robolectric.buildBackupAgent( agentClass ).create().get();
		File oldState = new File( activity.getCacheDir(), "old.state" );
		oldState.createNewFile();
		File newState = new File( activity.getCacheDir(), "new.state" );
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		ParcelFileDescriptor oldDescriptor = ParcelFileDescriptor.open( oldState, ParcelFileDescriptor.MODE_READ_ONLY );
		// Opened for reading and writing because the same descriptor takes the new state from
		// onBackup and later from onRestore.
		ParcelFileDescriptor newDescriptor = ParcelFileDescriptor.open( newState, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE );
		agent.onBackup( oldDescriptor, data, newDescriptor );
		for( BackupDataEntity entity : shadowOf( data ).getEntities() )
		{
			// entity.data() gives the bytes written for that key, decoded here with the platform's
			// default charset.
			System.out.println( "onBackup entity: " + entity.key() + " (" + entity.dataSize() + " bytes): " + new String( entity.data() ) );
		}

		// Deleting the save first means the printed length, 16 bytes for "restored profile", comes
		// from the restore alone.
		new File( saves, "profile.sav" ).delete();
		BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
		restore.addEntity( BackupDataEntity.create( "profile.sav", "restored profile" ) );
		agent.onRestore( restore.build(), 1, newDescriptor );
		System.out.println( "onRestore wrote: " + new File( saves, "profile.sav" ) + " (" + new File( saves, "profile.sav" ).length() + " bytes)" );
		oldDescriptor.close();
		newDescriptor.close();
	}
}
