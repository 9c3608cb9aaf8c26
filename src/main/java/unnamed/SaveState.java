package unnamed;

public final class SaveState
{
	public String name;
	public String address;
	public String note;
	public int level;
	public String version;
	public byte flags[];
	public byte slots[];
	public int score;
	public int cursor;
	public byte resultState;
	public String extra;
	public int count;
	
	public SaveState()
	{
		// reset leaves level, version and extra as they are; only this constructor sets them.
		level = 99;
		version = "0.0";
		flags = new byte[2];
		slots = new byte[5];
		cursor = (byte)-1;
		extra = "";
		count = 0;
	}
	public final void reset()
	{
		name = "";
		address = "";
		note = "";
		flags[0] = 0;
		flags[1] = 0;
		fillSlots();
		score = 0;
		cursor = (byte)-1;
		count = 0;
	}
	private void fillSlots()
	{
		// The bound 5 must match the slots array length set in the constructor.
		for(int i = 0; i < 5; i++)
			slots[i] = 7;
	}
}
