/*
 * Backs up one file path as a single backup entity and returns the modification time to keep in
 * state, so files unchanged since the last recorded time are skipped.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import android.app.backup.BackupDataOutput;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GoogleBackupFileHelper
{
	Context mContext;
	String mFile;
	/**
	 * -1 means unknown or missing; refreshed from disk on every PerformBackup.
	 */
	long mLastModified = -1;

	public GoogleBackupFileHelper( Context context, String filePath )
	{
		mContext = context;
		mFile = filePath;
	}

	public GoogleBackupFileHelper( Context context, String filePath, long modified )
	{
		mContext = context;
		mFile = filePath;
		mLastModified = modified;
	}

	public String FilePath()
	{
		return mFile;
	}

	public long LastModified()
	{
		return mLastModified;
	}

	/**
	 * Example: old time 5000 with file time 5000 writes nothing and returns 5000; file time 6000
	 * uploads and returns 6000.
	 */
	public long PerformBackup( String key, BackupDataOutput data, long oldModified )
	{
		long resultModified = oldModified;
		byte[] fileData = null;
		int bytesWritten = -1;

		File file = new File( mFile );

		if( file.exists() )
		{
			mLastModified = file.lastModified();
		}
		else
		{
			mLastModified = -1;
		}

		if( oldModified <= 0 || !file.exists() || oldModified != mLastModified )
		{
			try
			{
				// A missing file writes a header of size -1, which deletes the key's entity, and
				// returns -1.
				if( !file.exists() ) 
				{
					bytesWritten = -1;
					resultModified = bytesWritten;
				}
				else
				{
					// Store the data in the input file to the backup archive.
					try( FileInputStream fileInput = new FileInputStream( file ) )
					{
						bytesWritten = fileInput.available();
						fileData = new byte[ bytesWritten ];
						fileInput.read( fileData );
					}
				}

				NativeUtilities.Log( "HSHGoogleBackupFile", "Writing (" + bytesWritten + ") bytes." );
				data.writeEntityHeader( key, bytesWritten );

				if( bytesWritten > -1 )
				{
					data.writeEntityData( fileData, bytesWritten );
					resultModified = mLastModified;
				}
			}
			catch( IOException exception )
			{

			}
		}
		// On IOException the old time is returned, so a key at 0 stays at 0 and is retried.
		return resultModified;
	}

	@Override
	public String toString()
	{
		return mFile!=null ? mFile : super.toString();
	}
}
