/*
 * Holds a record with an id, a name, height, a birth value and a gender code; the constructor
 * turns each whitespace run in the name into one underscore, so "my  log" gives "my_log", and a
 * null name leaves safeName null.
 */
package com.cyvivio.bplog;

public final class NamedItem
{
	public double height;

	public int id;
	public String name;
	public String safeName;
	public static String defaultName = "default";
	int dob;
	int gender;

	public static final class Mode
	{
		public static final int MALE = 1;
		public static final int FEMALE = 2;
		public static final int UNKNOWN = 3;

		private static final int[] ALL = new int[] { MALE, FEMALE, UNKNOWN };
	}

	public NamedItem(int pId,
	                 String pName)
	{
		this.id = pId;
		this.name = pName;

		if(pName != null)
		{
			this.safeName = pName.replaceAll("\\s+", "_");
		}

	}
}
