/*
 * Debug messages print only when their level is at or below debugLevel, so at the default NONE,
 * EDIT messages stay silent.
 */
package norsara.wpe;

final class WaypointDebug 
{
	public static final int NONE = 0;
	public static final int EDIT = 1;

	public static int debugLevel = NONE;

	/**
	 * Any level other than EDIT is named "NONE".
	 */
	static String getLevelName (int level)
	{
		switch (level)
		{
		 case EDIT: return "EDIT";
		 case NONE:
		 default: return "NONE";
		}
	}
		
	public static void print (int level, String string)
	{
		if (level <= debugLevel)
			System.out.print ("WPT " + getLevelName	(level) + ": " + string);
	}

	public static void println (int level, String string)
	{
		if (level <= debugLevel)
			System.out.println ("WPT " + getLevelName	(level) + ": " + string);
	}
}
