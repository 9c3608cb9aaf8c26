package unnamed;

public final class SaveState
{
	public String userId;
	public String nickname;
	public String gender;
	public int winRate;
	public String points;
	public byte flags[];
	public byte dice[];
	public int score;
	public int head;
	public byte resultState;
	public String amount;
	public int nameOffset;
	
	public SaveState()
	{
		// reset leaves winRate, points and amount as they are; only this constructor sets them.
		winRate = 99;
		points = "0.0";
		flags = new byte[2];
		dice = new byte[5];
		head = -1;
		amount = "";
		nameOffset = 0;
	}
	public final void reset()
	{
		userId = "";
		nickname = "";
		gender = "";
		flags[0] = 0;
		flags[1] = 0;
		fillDice();
		score = 0;
		head = -1;
		nameOffset = 0;
	}
	private void fillDice()
	{
		// The bound 5 must match the dice array length set in the constructor.
		for(int i = 0; i < 5; i++)
			dice[i] = 7;
	}
}
