package com.lorrolor.music;

/* The music sources' tracks and selections: what the lists show and what the player plays. */
public class FeedAccount {
	private static FeedAccount ourInstance = new FeedAccount();

	// The switch in MusicGridFragment.setTrackItems reads these by ordinal: keep the order
	public enum AccountType {
		AT_SOUNDCLOUD, AT_MUSICFEED, AT_MUSICFEED2, AT_BLOGTALK, AT_MIXCLOUD, AT_JSONFEED,
		AT_AUDIOMACK, AT_AUDIOMACK2, AT_AUDIOMACK3, AT_AUDIOMACK4, AT_AUDIOMACK5,
		AT_AUDIOMACK_DICT, AT_LISTENLIVE
	}

	private AccountType acctType = AccountType.AT_SOUNDCLOUD;
	private String strJsonKey = "";
	private int selectionIndex = -1;
	private AccountType acctTypePlayer = AccountType.AT_SOUNDCLOUD;
	private String strJsonKeyPlayer = "";
	private int selectionIndexPlayer = -1;

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private FeedAccount() {
	}

	public AccountType getAcctType() {
		return acctType;
	}

	public void setAcctType(AccountType acctType) {
		this.acctType = acctType;
	}

	public String getJsonKey() {
		return strJsonKey;
	}

	public void setJsonKey(String key) {
		strJsonKey = key;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public void setSelectionIndex(int index) {
		selectionIndex = index;
	}

	public AccountType getAcctTypePlayer() {
		return acctTypePlayer;
	}

	public void setAcctTypePlayer(AccountType acctType) {
		acctTypePlayer = acctType;
	}

	public String getJsonKeyPlayer() {
		return strJsonKeyPlayer;
	}

	public void setJsonKeyPlayer(String key) {
		strJsonKeyPlayer = key;
	}

	public int getSelectionIndexPlayer() {
		return selectionIndexPlayer;
	}

	public void setSelectionIndexPlayer(int index) {
		selectionIndexPlayer = index;
	}
}
