package com.cyvivio.bplog;

public final class NamedItem
{
	public double weight;

	public int id;
	public String name;
	public String safeName;
	public static String defaultName = "default";
	int tagCount;
	int rowCount;

	public static final class Mode
	{
		public static final int MODE_ONE = 1;
		public static final int MODE_TWO = 2;
		public static final int MODE_THREE = 3;

		private static final int[] ALL_MODES = new int[] { MODE_ONE, MODE_TWO, MODE_THREE };
	}

	public NamedItem(int pId,
	                 String pName)
	{
		this.id = pId;
		this.name = pName;

		// A null name leaves safeName null. Each whitespace run becomes one underscore, so "My
		// tag" becomes "My_tag".
		if(pName != null)
		{
			this.safeName = pName.replaceAll("\\s+", "_");
		}

	}
}
