package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import graphics.AnimatedImage;
import graphics.DrawableGroup;
import graphics.ImageHolder;

/** Canvas for the opening logo screen
 */
final class SplashCanvas
	extends Canvas
	implements Runnable
{

	/** The back buffer
	 */
	private static ImageHolder backbuffer = null;

	/** Renderer
	 */
	private static DrawableGroup renderer;

	/** MIDlet
	 */
	private static GameMIDlet midlet = null;

	/** Sprites
	 */
	private static AnimatedImage logoSprite, loadingSprite;

	/** Default values
	 */
	public SplashCanvas()
	{
	}

	/** Initialise splash canvas with the renderer
	 * @param r Renderer
	 * @param bb Backbuffer
	 * @param midlet Game MIDlet
	 */
	public SplashCanvas( DrawableGroup r,
			     ImageHolder bb,
			     GameMIDlet midlet )
	{
		this.renderer = r;

		this.backbuffer = bb;
		// The buffer is cleared before the first render.
		backbuffer.fill( (byte)0 );

		this.midlet = midlet;

		System.gc();

		loadImages();

		System.gc(); 
	}

	/** Method to run logo showing concurrently
	 */
	public final void run()
	{
		showLogos();

		// Runs only after the logo loop, so the logo sprite is off the renderer before the main
		// menu and the game use that renderer.
		release();

		System.gc();

		midlet.showMainMenu();
	}

	/** Load the logo and loading screen images
	 */
	private final void loadImages()
	{
		try
		{ 
			// Sprites - the splash sprites are static so can stay loaded
			Image logosImage = Image.createImage( "/mib2/logos.png" ),
			      loadingImage = null;
			logoSprite = new AnimatedImage( logosImage, 4 );

			loadingImage = Image.createImage( "/mib2/loadinglevel.png" );
			loadingSprite = new AnimatedImage( loadingImage, 1 );
			// Locals are nulled before System.gc() so this frame holds no reference to the images.
			loadingImage = null;

			logosImage = null;

			System.gc();
		}
		catch( Exception e ) 
		{
			// A load failure is only logged. The sprite fields then stay unset.
			System.out.println( "Error reading logos/loading screen" ); 
		}
	}//end loadImages() method

	/** Show logos
	 * Utilise sleep() method
	 */
	public final void showLogos()
	{
		// Relies on loadImages having set logoSprite in the constructor.
		logoSprite.setPosition( 40, 32 );
		logoSprite.setVisible( true );
		renderer.add( logoSprite );

		sleep( 100 );

		// The logo sheet was built with 4 frames. Each shows for 3000 ms, so with the 100 ms pause
		// the splash lasts about 12.1 s.
		for( int i=0; i<4; ++i )
		{
			logoSprite.setFrame( i );
			renderer.draw( backbuffer, 0, 0 );
			repaint();
			sleep( 3000 );
		}

	}//end showLogos() method

	/** Release sprites
	 */
	public final void release()
	{
		renderer.remove( logoSprite );
		logoSprite = null;
		System.gc();
	}//end release() method

	/** Paint loading level screen
	 */
	public final void showLoading()
	{
                // Blank the buffer
		Graphics g = backbuffer.getImage().getGraphics();
		g.setColor( 0, 0, 0 );
		// 176 x 144 matches the back buffer image created in GameMIDlet.startApp.
		g.fillRect( 0, 0, 176, 144 );

		// Render loading screen
		loadingSprite.setPosition( 39, 61 );
		loadingSprite.setFrame( 0 );
		renderer.add( loadingSprite );

		sleep( 100 );

		// Paint to canvas
		renderer.draw( backbuffer, 0, 0 );

		g = null;

		repaint();

		// Get rid of loading sprite
		renderer.remove( loadingSprite );
	}

	/** Sleep for a time
	 */
	private static final void sleep( long millis )
	{
		// Busy-waits instead of calling Thread.sleep, so there is no InterruptedException to
		// handle. Each pass yields so the paint thread can run. A zero or negative duration
		// returns at once.
		final long end = System.currentTimeMillis() + millis;

		while( System.currentTimeMillis() < end )
		{
			Thread.yield();
		}
	}//end sleep() method

	/** Paint event
	 */
	public final void paint( Graphics g )
	{
		// Re-renders before copying, so a system-requested repaint shows the current sprite state,
		// not a stale buffer.
		renderer.draw( backbuffer, 0, 0 );

		backbuffer.draw( 0, 0, g );
	}//end paint() method


}//end SplashCanvas class
