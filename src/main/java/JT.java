/**
 * Prints 469 and then exits the JVM with status 469.
 */
public class JT
{

	public static final void main(String[] args)
	{
		System.out.println("469");
		System.exit(469);
	}

}
