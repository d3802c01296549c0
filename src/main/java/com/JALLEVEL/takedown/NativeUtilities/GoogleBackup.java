/*
 * Lets the Android backup service save and restore the app's data files, kept in a "/Default/"
 * folder in internal storage and in the app's external storage folder. onCreate scans both folders
 * into mHelpers, with one GoogleBackupFileHelper per file name. onBackup asks each helper to
 * upload its file if it changed, carrying each name's last sent modification time from oldState to
 * newState. onRestore writes every restored entity into both folders. The Unity side reaches this
 * class through GetInstance to register files, request a backup or copy restored files outward.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import android.app.Activity;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class GoogleBackup extends BackupAgent
{
	/**
	 * Subfolder added to both the internal files directory and the external data path; its slashes
	 * let it be appended by plain string concatenation.
	 */
	private static String ParentDirectory = "/Default/";

	/**
	 * Set only by GetInstance; the default constructor never assigns it, so an agent made that way
	 * is a separate object with its own helper map.
	 */
	private static GoogleBackup instance = null;
	/**
	 * True only for the Activity constructor with a non-null activity; it picks the context in
	 * GetCurrentContext and gates BackupFile, RequestFileBackup and the Unity restore message.
	 */
	private boolean constructedByApp;
	/**
	 * Keyed by bare file name, so an internal and an external file with the same name share one
	 * entry, and new helpers in onBackup run in sorted name order.
	 */
	TreeMap <String, GoogleBackupFileHelper> mHelpers = new TreeMap <String, GoogleBackupFileHelper> ();

	public GoogleBackup()
	{
		NativeUtilities.Log( "HSHGoogleBackup", "Constructor called with default constructor." );
	}

	public GoogleBackup( Activity activity )
	{
		constructedByApp = ( activity != null );
		if( constructedByApp )
		{
			NativeUtilities.Log( "HSHGoogleBackup", "Constructor called with currentActivity = " + activity );
			NativeUtilities.Log( "HSHGoogleBackup", "Activity Context file directory: " + activity.getApplicationContext().getFilesDir() );
		}
		else
		{
			NativeUtilities.Log( "HSHGoogleBackup", "Constructor called with null activity!" );
		}
	}

	private Context GetCurrentContext()
	{
		Context currentContext = this;
		if( constructedByApp )
		{
			currentContext = UnityPlayer.currentActivity.getApplicationContext();
			NativeUtilities.Log( "HSHGoogleBackup", "Get Current Context using (mActivity): " + currentContext.getFilesDir() );
		}
		else
		{
			NativeUtilities.Log( "HSHGoogleBackup", "Get Current Context using (this): " + this.getFilesDir() );
		}
		return currentContext;
	}

	/**
	 * Lazily creates the shared instance from the current Unity activity; with a null activity the
	 * app-only methods of that instance do nothing.
	 */
	public static GoogleBackup GetInstance()
	{
		if( instance == null )
		{
			instance = new GoogleBackup( UnityPlayer.currentActivity );
		}

		return instance;
	}

	/**
	 * A null list, as listFiles returns for a missing directory, adds nothing.
	 */
	private void InitHelpersForFiles( File[] fileList, Context currentContext )
	{
		if( fileList != null )
		{
			for( int iFile = 0; iFile < fileList.length; ++iFile )
			{
				boolean bAddHelper = !mHelpers.containsKey( fileList[ iFile ].getName() );

				// If a helper already exists for this name we keep the most recently modified of the two.
				if( !bAddHelper )
				{
					// Only a strictly newer file wins: a helper at 1000 is kept against a file at
					// 1000 and replaced by one at 1001; a helper from BackupFile holds -1, so any
					// found file replaces it.
					bAddHelper = fileList[ iFile ].lastModified() > mHelpers.get( fileList[ iFile ].getName() ).LastModified();
				}

				if( bAddHelper )
				{
					GoogleBackupFileHelper newFileHelper = new GoogleBackupFileHelper( currentContext, fileList[ iFile ].getPath(), fileList[ iFile ].lastModified() );
					mHelpers.put( fileList[ iFile ].getName(), newFileHelper );
				}
			}
		}
	}

	/**
	 * fileName becomes the backup entity key and the restored file name; calls without an activity
	 * or with a null or empty argument are ignored.
	 */
	public void BackupFile( String fileName, String filePath )
	{
		if( constructedByApp && fileName != null && !fileName.isEmpty() && filePath != null && !filePath.isEmpty() )
		{
			NativeUtilities.Log( "HSHGoogleBackup", "Add backup helper for file: " + filePath );
			GoogleBackupFileHelper newFileHelper = new GoogleBackupFileHelper( UnityPlayer.currentActivity.getApplicationContext(), filePath );
			mHelpers.put( fileName, newFileHelper );
		}
	}

	/**
	 * Only tells BackupManager that data changed so the system schedules a later onBackup; nothing
	 * is uploaded here.
	 */
	public void RequestFileBackup()
	{
		if( constructedByApp )
		{
			NativeUtilities.Log( "HSHGoogleBackup", "Requesting backup." );
			BackupManager bmNotifier = new BackupManager( UnityPlayer.currentActivity.getApplicationContext() );
			bmNotifier.dataChanged();
		}
	}

	/**
	 * Copies restored internal data only when the destination does not yet exist, lies under
	 * external storage, and the internal "/Default/" folder exists.
	 */
	public void SetDataDirectory( String destinationDirectory )
	{
		File externalDirectory = new File( destinationDirectory );
		NativeUtilities.Log( "HSHGoogleBackup", "Verifying the data directory state: " + externalDirectory.getAbsolutePath() );
		if( !externalDirectory.exists() )
		{
			String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if( destinationDirectory.contains( fullPath ) )
			{
				NativeUtilities.Log( "HSHGoogleBackup", "Directory specified for data appears to be external. Verifying if restored data should be replicated here." );
				Context currentContext = GetCurrentContext();
				File internalDirectory = new File( currentContext.getFilesDir().getAbsolutePath() + ParentDirectory );
				if( internalDirectory.exists() )
				{
					if( !externalDirectory.mkdirs() )
					{
						NativeUtilities.Log( "HSHGoogleBackup", "Set Data Directory failed to create destination directory: " + externalDirectory.getAbsolutePath() );
					}
					else
					{
						NativeUtilities.Log( "HSHGoogleBackup", "Set Data Directory copying restored data to: " + externalDirectory.getAbsolutePath() );
						File[] fileList = internalDirectory.listFiles();
						if( fileList != null )
						{
							// Files are copied flat under the same names; a failed copy is logged
							// and the loop goes on to the next file.
							for( int i = 0; i < fileList.length; ++i )
							{
								File replicatedFile = new File( externalDirectory, fileList[ i ].getName() );
								NativeUtilities.Log( "HSHGoogleBackup", "Read source restored file at: " + fileList[ i ] );
								try( FileInputStream fileInput = new FileInputStream( fileList[ i ] ); FileOutputStream fileOutput = new FileOutputStream( replicatedFile ) )
								{
									byte fileData[] = new byte[ fileInput.available() ];
									fileInput.read( fileData );
									NativeUtilities.Log( "HSHGoogleBackup", "Write replicated restored file to: " + replicatedFile );
									fileOutput.write( fileData );
								}
								catch( IOException exception )
								{
									NativeUtilities.Log( "HSHGoogleBackup", "Set Data Directory failed to copy restored file: " + replicatedFile.getAbsolutePath() );
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackup( ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState ) throws IOException
	{
		NativeUtilities.Log( "HSHGoogleBackup", "Backup initiated." );
		// Works on a copy so the removals below leave mHelpers intact for later backups.
		TreeMap<String, GoogleBackupFileHelper> myHelpers = new TreeMap <String, GoogleBackupFileHelper>( mHelpers );

		// State files hold repeated records of a UTF file name followed by a long modification
		// time, read from oldState and written to newState.
		FileOutputStream outputStream = new FileOutputStream( newState.getFileDescriptor() );
		DataOutputStream outputData = new DataOutputStream( outputStream );

		if( oldState != null )
		{
			FileInputStream inputStream = new FileInputStream( oldState.getFileDescriptor() );
			DataInputStream inputData = new DataInputStream( inputStream );

			while( inputData.available() > 0 )
			{
				String fileKey = inputData.readUTF();
				long fileModified = inputData.readLong();
				// Records with no matching helper are not carried into newState, and a helper
				// result of -1 drops the record too.
				GoogleBackupFileHelper helperInstance = myHelpers.get( fileKey );

				if( helperInstance != null )
				{
					NativeUtilities.Log( "HSHGoogleBackup", "Handling existing helper '" + fileKey + "' " + helperInstance );
					long newModified = helperInstance.PerformBackup( fileKey, data, fileModified );
					if( newModified > -1 )
					{
						outputData.writeUTF( fileKey );
						outputData.writeLong( newModified );
					}
					// Removing the key keeps this helper out of the second loop, which would
					// upload it again.
					myHelpers.remove( fileKey );
				}
			}
		}

		// Helpers with no record in oldState get an old time of 0, which forces PerformBackup to
		// upload their file.
		for( Map.Entry<String, GoogleBackupFileHelper> fileHelper : myHelpers.entrySet() )
		{
			String fileKey = fileHelper.getKey();
			NativeUtilities.Log( "HSHGoogleBackup", "Handling new helper '" + fileKey + "'" );
			long newModified = fileHelper.getValue().PerformBackup( fileKey, data, 0 );
			if( newModified > -1 )
			{
				outputData.writeUTF( fileKey );
				outputData.writeLong( newModified );
			}
		}
	}

	@Override
	public void onCreate()
	{
		Context currentContext = GetCurrentContext();

		// First create all helpers for the internal files.
		String dataDirectory = currentContext.getFilesDir().getAbsolutePath();
		File internalDirectory = new File( dataDirectory + ParentDirectory );
		NativeUtilities.Log( "HSHGoogleBackup", "onCreate internal data directory: " + internalDirectory.getAbsolutePath() );
		File[] fileList = internalDirectory.listFiles();
		InitHelpersForFiles( fileList, currentContext );

		// Extract only the path from the currentDirectory for accessing the external data cache.
		int index = dataDirectory.lastIndexOf( "/" + currentContext.getPackageName() + "/" );
		// Example: "/data/user/0/com.sample.app/files" has "/com.sample.app/" at index 12, giving
		// "/data/com.sample.app/files", so the external folder is the storage root + "/Android/" +
		// that + "/Default/"; with no match the full path is used.
		if( index > -1 && index < dataDirectory.length() )
		{
			dataDirectory = "/data" + dataDirectory.substring( index );
		}

		// Now construct all helpers for the external files.
		File externalDirectory = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/" + dataDirectory + ParentDirectory );
		NativeUtilities.Log( "HSHGoogleBackup", "onCreate external data directory: " + externalDirectory.getAbsolutePath() );
		fileList = externalDirectory.listFiles();
		// External files are scanned second, so on equal times the internal helper stays.
		InitHelpersForFiles( fileList, currentContext );

		for( Map.Entry<String, GoogleBackupFileHelper> fileHelper : mHelpers.entrySet() )
		{
			NativeUtilities.Log( "HSHGoogleBackup", "onCreate add backup handler with name (" + fileHelper.getKey() + ") and path (" + fileHelper.getValue().FilePath() + ")" );
		}
	}

	@Override
	public void onRestore( BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState ) throws IOException
	{
		NativeUtilities.Log( "HSHGoogleBackup", "Restore initiated." );
		Context currentContext = GetCurrentContext();

		// Extract the relative data path for building the external directory.
		String dataDirectory = currentContext.getFilesDir().getAbsolutePath();
		int index = dataDirectory.lastIndexOf( "/" + currentContext.getPackageName() + "/" );
		if( index > -1 && index < dataDirectory.length() )
		{
			dataDirectory = "/data" + dataDirectory.substring( index );
		}

		String externalRootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/" + dataDirectory;
		String internalRootDirectory = currentContext.getFilesDir().getAbsolutePath() + ParentDirectory;

		File internalDirectory = new File( internalRootDirectory );
		if( !internalDirectory.exists() )
		{
			NativeUtilities.Log( "HSHGoogleBackup", "Restore creating internal destination directory: " + internalRootDirectory );
			if( !internalDirectory.mkdirs() )
			{
				NativeUtilities.Log( "HSHGoogleBackup", "Restore failed to create data destination directory: " + internalRootDirectory );
			}
		}

		File externalDirectory = new File( externalRootDirectory );
		// The external "/Default/" folder is only made when the app's external folder already
		// exists; otherwise externalDirectory stays pointed at that missing folder and external
		// writes are skipped.
		if( externalDirectory.exists() )
		{
			externalRootDirectory += ParentDirectory;
			externalDirectory = new File( externalRootDirectory );
			if( !externalDirectory.exists() )
			{
				NativeUtilities.Log( "HSHGoogleBackup", "Restore creating external destination directory: " + externalRootDirectory );
				if( !externalDirectory.mkdirs() )
				{
					NativeUtilities.Log( "HSHGoogleBackup", "Restore failed to create data destination directory: " + externalRootDirectory );
				}
			}
		}

		FileOutputStream outputStream = new FileOutputStream( newState.getFileDescriptor() );
		DataOutputStream outputData = new DataOutputStream( outputStream );

		// Each entity key is used directly as the file name in both folders, and its whole payload
		// is read into one buffer first.
		while( data.readNextHeader() )
		{
			// Extract filename and read the entity data.
			String fileName = data.getKey();
			NativeUtilities.Log( "HSHGoogleBackup", "Handle restore for file: " + fileName );
			int dataSize = data.getDataSize();
			byte[] buffer = new byte[ dataSize ];
			data.readEntityData( buffer, 0, dataSize );

			if( externalDirectory.exists() )
			{
				// Create a restore file in the external directory.
				File restoreFile = new File( externalDirectory, fileName );
				// A failed write throws IOException out of onRestore and ends the loop.
				try( FileOutputStream restoreStream = new FileOutputStream( restoreFile ) )
				{
					NativeUtilities.Log( "HSHGoogleBackup", "Restored to  external path: " + restoreFile.getAbsolutePath() );
					restoreStream.write( buffer );
					restoreStream.flush();
				}
			}

			if( internalDirectory.exists() )
			{
				// Create a restore file in the internal directory.
				File restoreFile = new File( internalDirectory, fileName );
				try( FileOutputStream restoreStream = new FileOutputStream( restoreFile ) )
				{
					NativeUtilities.Log( "HSHGoogleBackup", "Restored to internal path: " + restoreFile.getAbsolutePath() );
					restoreStream.write( buffer );
					restoreStream.flush();
				}
			}

			// Record the restored file in the new state with a zero modification time.
			outputData.writeUTF( fileName );
			// Zero makes the next onBackup treat this file as changed and upload it again.
			outputData.writeLong( 0 );

			if( constructedByApp )
			{
				NativeUtilities.Log( "HSHGoogleBackup", "Notifying Unity of the restoring of file: " + fileName );
				UnityPlayer.UnitySendMessage( "GoogleBackupInterface", "OnFileRestore", fileName );
			}
		}
	}
}
