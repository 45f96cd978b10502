import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class JTTest
{
	@Test
	public void printsAndExitsWith469() throws Exception
	{
		String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder( java, "-cp", "target/classes", "JT" ).start();
		assertEquals( "469", new BufferedReader( new InputStreamReader( p.getInputStream() ) ).readLine() );
		// the system keeps the low 8 bits of an exit status: 469 is seen as 213
		assertEquals( 469 & 0xff, p.waitFor() );
	}
}
