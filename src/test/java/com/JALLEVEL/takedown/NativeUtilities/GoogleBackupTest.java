/*
 * Exercises the backup agent both as the singleton reached through GetInstance and as an agent
 * Robolectric builds the way the backup system would. Saves are written with fixed modification
 * times, and onBackup and onRestore run against Robolectric's backup data shadows. The state files
 * they write are decoded as name and time pairs. Each test starts from a cleared singleton bound
 * to a fresh activity.
 */
package com.JALLEVEL.takedown.NativeUtilities;

import android.app.Activity;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class GoogleBackupTest
{
	Activity activity;
	File internal;

	@Before
	public void SetUp() throws Exception
	{
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		// Clears the private static singleton by reflection so GetInstance builds a new one from
		// the activity set just above.
		Field instance = GoogleBackup.class.getDeclaredField( "instance" );
		instance.setAccessible( true );
		instance.set( null, null );
		internal = new File( activity.getFilesDir(), "Default" );
	}

	/** The app's external root as the agent builds it from Robolectric's files path, which has no package folder. */
	File ExternalRoot()
	{
		return new File( Environment.getExternalStorageDirectory(), "Android/" + activity.getFilesDir().getAbsolutePath() );
	}

	/** An agent whose files path is laid out as on current devices: ".../data/user/0/<package>/files". */
	public static class DeviceAgent extends GoogleBackup
	{
		@Override
		public File getFilesDir()
		{
			// Rooting the path under the cache directory keeps it writable in the test while
			// giving the agent the per-user layout whose package folder it has to find.
			return new File( getCacheDir(), "data/user/0/" + getPackageName() + "/files" );
		}
	}

	/**
	 * Creates missing folders, writes the content and pins the modification time, so the tests
	 * decide which copy is newer or whether a file changed.
	 */
	static File Save( File directory, String name, String content, long modified ) throws IOException
	{
		directory.mkdirs();
		File file = new File( directory, name );
		Files.write( file.toPath(), content.getBytes() );
		file.setLastModified( modified );
		return file;
	}

	static GoogleBackup SystemAgent()
	{
		return Robolectric.buildBackupAgent( GoogleBackup.class ).create().get();
	}

	static List<BackupDataEntity> Backup( GoogleBackup agent, File oldState, File newState ) throws IOException
	{
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		// The old state is only read and the new one truncated, so a reused file name starts
		// empty; both descriptors close once onBackup returns.
		try( ParcelFileDescriptor oldDescriptor = ParcelFileDescriptor.open( oldState, ParcelFileDescriptor.MODE_READ_ONLY );
			ParcelFileDescriptor newDescriptor = ParcelFileDescriptor.open( newState, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE ) )
		{
			agent.onBackup( oldDescriptor, data, newDescriptor );
		}
		return shadowOf( data ).getEntities();
	}

	/**
	 * Reads repeated pairs of a writeUTF name followed by a long time until no bytes remain; a
	 * repeated name keeps its last time.
	 */
	static Map<String, Long> ReadState( File state ) throws IOException
	{
		TreeMap<String, Long> times = new TreeMap<String, Long>();
		try( DataInputStream input = new DataInputStream( new FileInputStream( state ) ) )
		{
			while( input.available() > 0 )
			{
				times.put( input.readUTF(), input.readLong() );
			}
		}
		return times;
	}

	File EmptyState( String name ) throws IOException
	{
		File state = new File( activity.getCacheDir(), name );
		state.createNewFile();
		return state;
	}

	@Test
	public void BackupFileIsBackedUpUnderItsName() throws Exception
	{
		File save = Save( internal, "profile.sav", "profile", 1000000L );
		GoogleBackup backup = GoogleBackup.GetInstance();
		backup.BackupFile( "profile.sav", save.getPath() );
		// An empty name here and an empty path on the next line are both expected to register
		// nothing, which is why only one entity comes back.
		backup.BackupFile( "", save.getPath() );
		backup.BackupFile( "other.sav", "" );

		List<BackupDataEntity> entities = Backup( backup, EmptyState( "old" ), new File( activity.getCacheDir(), "new" ) );
		assertEquals( 1, entities.size() );
		assertEquals( "profile.sav", entities.get( 0 ).key() );
		assertArrayEquals( "profile".getBytes(), entities.get( 0 ).data() );
	}

	@Test
	public void RequestFileBackupMarksDataChangedOnlyForTheAppInstance()
	{
		// An agent built by the backup system is expected not to mark data changed; only the
		// GetInstance one raises the count to 1.
		SystemAgent().RequestFileBackup();
		assertEquals( 0, shadowOf( new BackupManager( activity ) ).getDataChangedCount() );
		GoogleBackup.GetInstance().RequestFileBackup();
		assertEquals( 1, shadowOf( new BackupManager( activity ) ).getDataChangedCount() );
	}

	@Test
	public void SetDataDirectoryCopiesOnlyIntoANewExternalDirectory() throws Exception
	{
		Save( internal, "profile.sav", "profile", 1000000L );
		GoogleBackup backup = GoogleBackup.GetInstance();

		File copy = new File( Environment.getExternalStorageDirectory(), "saves/Default" );
		// A directory that does not exist yet under external storage receives a copy of each
		// internal save.
		backup.SetDataDirectory( copy.getPath() );
		assertArrayEquals( "profile".getBytes(), Files.readAllBytes( new File( copy, "profile.sav" ).toPath() ) );

		File existing = new File( Environment.getExternalStorageDirectory(), "existing" );
		existing.mkdirs();
		// An existing directory gets nothing copied into it.
		backup.SetDataDirectory( existing.getPath() );
		assertEquals( 0, existing.list().length );

		File outside = new File( activity.getCacheDir(), "saves" );
		// A path outside external storage is refused before any folder is made.
		backup.SetDataDirectory( outside.getPath() );
		assertFalse( outside.exists() );
	}

	@Test
	public void OnCreateKeepsTheLaterFileOfEachName() throws Exception
	{
		// Each name tests one rule: a.sav and b.sav exist on one side only, c.sav is 2000 ms newer
		// externally (1002000 against 1000000), and d.sav has equal times on both sides.
		File external = new File( ExternalRoot(), "Default" );
		File internalOnly = Save( internal, "a.sav", "a", 1000000L );
		File externalOnly = Save( external, "b.sav", "b", 1000000L );
		Save( internal, "c.sav", "c", 1000000L );
		File externalLater = Save( external, "c.sav", "c", 1002000L );
		File internalEqual = Save( internal, "d.sav", "d", 1000000L );
		Save( external, "d.sav", "d", 1000000L );

		GoogleBackup agent = SystemAgent();
		// One helper per distinct name, four in all, with the tie on d.sav resolved in favour of
		// the internal copy.
		assertEquals( 4, agent.mHelpers.size() );
		assertEquals( internalOnly.getPath(), agent.mHelpers.get( "a.sav" ).FilePath() );
		assertEquals( externalOnly.getPath(), agent.mHelpers.get( "b.sav" ).FilePath() );
		assertEquals( externalLater.getPath(), agent.mHelpers.get( "c.sav" ).FilePath() );
		assertEquals( internalEqual.getPath(), agent.mHelpers.get( "d.sav" ).FilePath() );
	}

	@Test
	public void ExternalSavesLiveInTheAppsExternalFolderOnAPerUserDataPath() throws Exception
	{
		// The agent is expected to turn its files path .../data/user/0/<package>/files into
		// Android/data/<package>/files under external storage, both when finding saves and when
		// restoring.
		File external = new File( Environment.getExternalStorageDirectory(), "Android/data/com.JALLEVEL.takedown/files/Default" );
		File save = Save( external, "e.sav", "e", 1000000L );
		GoogleBackup agent = Robolectric.buildBackupAgent( DeviceAgent.class ).create().get();
		assertEquals( save.getPath(), agent.mHelpers.get( "e.sav" ).FilePath() );

		try( ParcelFileDescriptor descriptor = ParcelFileDescriptor.open( new File( activity.getCacheDir(), "state" ), ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE ) )
		{
			agent.onRestore( BackupDataInputBuilder.newBuilder().addEntity( BackupDataEntity.create( "r.sav", "r" ) ).build(), 1, descriptor );
		}
		assertArrayEquals( "r".getBytes(), Files.readAllBytes( new File( external, "r.sav" ).toPath() ) );
	}

	@Test
	public void OnBackupWritesWhatChangedAndRecordsTimes() throws Exception
	{
		Save( internal, "one.sav", "one", 1000000L );
		File two = Save( internal, "two.sav", "two", 1000000L );
		File three = Save( internal, "three.sav", "three", 1000000L );
		GoogleBackup agent = SystemAgent();

		File firstState = new File( activity.getCacheDir(), "first" );
		assertEquals( 3, Backup( agent, EmptyState( "empty" ), firstState ).size() );
		Map<String, Long> times = ReadState( firstState );
		assertEquals( 3, times.size() );
		assertEquals( Long.valueOf( 1000000L ), times.get( "one.sav" ) );

		// Appends, in the state's own format, a record with time 5 for a file that never existed;
		// it must yield no entity and be dropped from the next state.
		try( DataOutputStream ghost = new DataOutputStream( new FileOutputStream( firstState, true ) ) )
		{
			ghost.writeUTF( "ghost.sav" );
			ghost.writeLong( 5L );
		}
		// two.sav gets new content and a time 4000 ms later, three.sav is removed, and one.sav
		// stays at its recorded 1000000.
		Save( internal, "two.sav", "two again", 1004000L );
		three.delete();

		File secondState = new File( activity.getCacheDir(), "second" );
		List<BackupDataEntity> entities = Backup( agent, firstState, secondState );
		assertEquals( 2, entities.size() );
		assertEquals( "three.sav", entities.get( 0 ).key() );
		// A data size of -1 is how BackupDataOutput records a deletion of that key.
		assertEquals( -1, entities.get( 0 ).dataSize() );
		assertEquals( "two.sav", entities.get( 1 ).key() );
		assertArrayEquals( "two again".getBytes(), entities.get( 1 ).data() );

		times = ReadState( secondState );
		assertEquals( 2, times.size() );
		assertEquals( Long.valueOf( 1000000L ), times.get( "one.sav" ) );
		assertEquals( Long.valueOf( two.lastModified() ), times.get( "two.sav" ) );
		// The new state forgets three.sav and the ghost record, yet the agent still holds all
		// three helpers.
		assertEquals( 3, agent.mHelpers.size() );
	}

	@Test
	public void OnRestoreWritesEachFileAndTellsUnity() throws Exception
	{
		File state = new File( activity.getCacheDir(), "state" );
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output is captured because the Unity message is printed there as one line; the
		// finally block restores it even when an assertion fails.
		System.setOut( new PrintStream( printed, true ) );
		try( ParcelFileDescriptor descriptor = ParcelFileDescriptor.open( state, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE ) )
		{
			// This system-built agent writes a.sav internally but is expected to make no external
			// Default folder while the external root is absent.
			SystemAgent().onRestore( BackupDataInputBuilder.newBuilder().addEntity( BackupDataEntity.create( "a.sav", "a" ) ).build(), 1, descriptor );
			assertTrue( new File( internal, "a.sav" ).exists() );
			assertFalse( new File( ExternalRoot(), "Default" ).exists() );

			ExternalRoot().mkdirs();
			GoogleBackup.GetInstance().onRestore( BackupDataInputBuilder.newBuilder().addEntity( BackupDataEntity.create( "b.sav", "b" ) ).build(), 1, descriptor );
		}
		finally
		{
			System.setOut( out );
		}
		assertArrayEquals( "b".getBytes(), Files.readAllBytes( new File( internal, "b.sav" ).toPath() ) );
		assertArrayEquals( "b".getBytes(), Files.readAllBytes( new File( ExternalRoot(), "Default/b.sav" ).toPath() ) );
		// Only one line is expected, so the restore by the system-built agent sent nothing to
		// Unity.
		assertEquals( "UnitySendMessage: GoogleBackupInterface.OnFileRestore(b.sav)", printed.toString().trim() );

		Map<String, Long> times = ReadState( state );
		assertEquals( 2, times.size() );
		// Both restores wrote to the same descriptor, which ends up with one record per restored
		// file, each recorded with time 0.
		assertEquals( Long.valueOf( 0 ), times.get( "a.sav" ) );
		assertEquals( Long.valueOf( 0 ), times.get( "b.sav" ) );
	}
}
