/*
 * Checks that a backup helper given a directory path as its file returns the previous modification
 * time it was handed and adds no entity to the backup output.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import android.app.backup.BackupDataOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class GoogleBackupFileHelperTest
{
	@Test
	public void UnreadableFileKeepsItsOldTimeAndWritesNothing()
	{
		// A directory exists but can't be opened as a file.
		File directory = RuntimeEnvironment.getApplication().getCacheDir();
		GoogleBackupFileHelper helper = new GoogleBackupFileHelper( RuntimeEnvironment.getApplication(), directory.getPath() );
		BackupDataOutput data = BackupDataOutputFactory.newInstance();

		// The third argument, 7, is the time recorded by an earlier backup; getting 7 back means
		// the unreadable path counts as unchanged.
		assertEquals( 7L, helper.PerformBackup( "save", data, 7L ) );
		assertTrue( shadowOf( data ).getEntities().isEmpty() );
	}
}
