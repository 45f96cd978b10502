package app.game;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Runs the game from a JAD in MicroEmulator without a display, as the phone would, and drives it. */
public class Phone
{
	public static final int UP = -1, RIGHT = -4, FIRE = -5, STAR = 42;

	private final Common emulator;

	/** A phone with an empty record store in memory; start() runs the MIDlet of the JAD on it. */
	public Phone( String jad ) throws Exception
	{
		System.setProperty( "java.awt.headless", "true" );
		Headless headless = new Headless();
		Field f = Headless.class.getDeclaredField( "emulator" );
		f.setAccessible( true );
		emulator = (Common) f.get( headless );
		List params = new ArrayList( Arrays.asList( "--rms", "memory", "--quiet", jad ) );
		emulator.initParams( params, new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
	}

	/**
	 * Writes a copy of game.jad with some properties changed, or left out where the value is null,
	 * and returns its path.
	 */
	public static String jad( Map changes ) throws IOException
	{
		StringBuilder b = new StringBuilder();
		for( String line : Files.readAllLines( Paths.get( "game.jad" ) ) )
		{
			String key = line.substring( 0, line.indexOf( ':' ) );
			if( key.equals( "MIDlet-Jar-URL" ) )
				line = key + ": " + new File( "target/game.jar" ).toURI();
			else if( changes.containsKey( key ) )
				line = changes.get( key ) == null ? null : key + ": " + changes.get( key );
			if( line != null )
				b.append( line ).append( '\n' );
		}
		File f = File.createTempFile( "game", ".jad" );
		f.deleteOnExit();
		Files.write( f.toPath(), b.toString().getBytes( "UTF-8" ) );
		return f.getPath();
	}

	/** Starts the MIDlet, or starts it again on the same record store, and waits for the main menu. */
	public Phone start() throws Exception
	{
		MIDletAccess running = MIDletBridge.getMIDletAccess();
		if( running != null && running.midlet.getClass().getName().equals( "app.game.GameMIDlet" ) )
			running.destroyApp( true );
		emulator.initMIDlet( true );
		waitFor( "Main menu", 30 );
		return this;
	}

	public DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public Displayable current()
	{
		return display().getCurrent();
	}

	/** Title of the current screen, or the class name of a canvas. */
	public String title()
	{
		Displayable d = current();
		return d == null ? null : d.getTitle() != null ? d.getTitle() : d.getClass().getSimpleName();
	}

	public Phone waitFor( String title, int seconds ) throws Exception
	{
		try
		{
			until( title, seconds, () -> title.equals( title() ) );
		}
		catch( AssertionError e )
		{
			throw new AssertionError( e.getMessage() + ", showing " + title() );
		}
		return this;
	}

	/** Chooses an item of the current list, as the centre key does. */
	public Phone select( int index ) throws InterruptedException
	{
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		list.setSelectedIndex( index, true );
		display().commandAction( javax.microedition.lcdui.List.SELECT_COMMAND, list );
		return changedFrom( list );
	}

	/** Sends one of the MIDlet's own commands, by its field name (backCommand, okCommand, exitCommand). */
	public Phone command( String field ) throws Exception
	{
		Displayable d = current();
		display().commandAction( (Command) get( midlet(), field ), d );
		return changedFrom( d );
	}

	/** Waits a little for the screen that a command shows. */
	private Phone changedFrom( Displayable d ) throws InterruptedException
	{
		for( int i = 0; i < 100 && MIDletBridge.getMIDletAccess().getDisplayAccess() != null && current() == d; i++ )
			Thread.sleep( 20 );
		return this;
	}

	public Object midlet()
	{
		return MIDletBridge.getMIDletAccess().midlet;
	}

	public List items()
	{
		List items = new ArrayList();
		Displayable d = current();
		if( d instanceof javax.microedition.lcdui.List )
			for( int i = 0; i < ((javax.microedition.lcdui.List) d).size(); i++ )
				items.add( ((javax.microedition.lcdui.List) d).getString( i ) );
		else
			for( int i = 0; i < ((Form) d).size(); i++ )
				items.add( ((StringItem) ((Form) d).get( i )).getText() );
		return items;
	}

	public void press( int key )
	{
		display().keyPressed( key );
	}

	public void release( int key )
	{
		display().keyReleased( key );
	}

	/** The game screen if it is showing, else null. */
	public Object game()
	{
		Displayable d = current();
		return d != null && d.getClass().getSimpleName().equals( "GameScreen" ) ? d : null;
	}

	public interface Check
	{
		boolean ok() throws Exception;
	}

	public static void until( String what, int seconds, Check check ) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while( !check.ok() )
		{
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "waited for " + what );
			Thread.sleep( 20 );
		}
	}

	/** Reads a number field of a game object. */
	public static int num( Object o, String name ) throws Exception
	{
		return ((Number) get( o, name )).intValue();
	}

	/** Reads a field of a game object, static or not, whatever its access. */
	public static Object get( Object o, String name ) throws Exception
	{
		return field( o, name ).get( o );
	}

	/** Sets a field of a game object, as level data or a key would. */
	public static void set( Object o, String name, Object value ) throws Exception
	{
		field( o, name ).set( o, value );
	}

	private static Field field( Object o, String name ) throws Exception
	{
		for( Class c = o.getClass(); c != null; c = c.getSuperclass() )
			try
			{
				Field f = c.getDeclaredField( name );
				f.setAccessible( true );
				return f;
			}
			catch( NoSuchFieldException e )
			{
			}
		return o.getClass().getField( name );
	}
}
