import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that also owns music playback, the 58-byte save record and the clip rectangle used for
 * screen transitions.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
	public static final String[] fighterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim",
			"balrog", "vega", "sagat", "bison"};
	public static int firstFighter = 0;
	public static int scrollStep = 20;
	public static int lastFighter = 11;
	public static int fighterCount = 12;
	public static final byte[] dataBytes;
	public static final short[][] shortTable;
	public static final short[][] shortLayout;
	public static final byte[] flagBytes;
	public static final char[][] charTable;
	public static final char[][] textTable;
	public static final byte[] paramBytes;
	public static final byte[] valueBytes;
	public static final byte[] indexBytes;
	public static final byte[] offsetBytes;
	public static final byte[][] byteGrid;
	public static final short[][] shortGrid;
	public static final byte[][] byteRows;
	public static final String[] musicNames;
	public boolean inStage;
	public byte state;
	public int screenWidth;
	public int screenHeight;
	public int scrollLimit;
	public long currentTime;
	public MenuScreen[] menus;
	public byte subState;
	public byte[] saveData;
	public Player musicPlayer;
	public byte requestedMusic;
	public byte currentMusic;
	public byte resumeMusic;
	public byte queuedMusic;
	public byte soundMode;
	public int volume;
	public boolean fadingOut;
	public boolean keepVolume;
	public long stateStartTime;
	public boolean[] unlocked;
	public byte stageIndex;
	public int gameFlags;
	public int scrollPos;
	public boolean viewDone;
	public boolean closing;
	public boolean newGame;
	public int[] highScores = new int[5];
	public char[][] highScoreNames = new char[5][4];
	public int bonus;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;

	/**
	 * Music is skipped entirely when soundMode is 1 or when the option menus[1].items[2] is
	 * non-zero.
	 */
	private void playMusic(byte soundId) {
		InputStream inputStream = null;
		if(soundMode == (byte)1) return;
		if(menus[1].items[2].value != 0) return;
		stopMusic();
		currentMusic = soundId;
		int i = maxVolume();
		// keepVolume is one-shot: it carries the current volume into this track only, and the next
		// track starts at maxVolume().
		if(keepVolume){
			i = volume;
		}
		keepVolume = false;
		try {
			inputStream = getClass().getResourceAsStream("/01/" + musicNames[soundId] + ".mid");
			musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			setVolume(i);
			musicPlayer.addPlayerListener(this);
			musicPlayer.start();
		} catch (Exception e) {
			stopMusic();
		} finally {
			try {
				if (inputStream == null) {
					return;
				}
				inputStream.close();
			} catch (IOException ioexception) {
			}
		}
	}

	// 17 marks "no track".
	private void stopMusic() {
		// Both fields go to 17 so isMusicActive() reports false; queuedMusic and resumeMusic are
		// left alone.
		requestedMusic = (byte)17;
		currentMusic = (byte)17;
		fadingOut = false;
		if (musicPlayer == null) {
			return;
		}
		try {
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
		} catch (Exception ex) {
			// Ignore close failures.
		}
		musicPlayer = null;
	}	

	private void setVolume(int i) {
		if(soundMode != 0) return;
		if (musicPlayer == null) {
			return;
		}
		// Per MMAPI, 100 is UNREALIZED and 0 is CLOSED; VolumeControl is not available in either
		// state.
		if (musicPlayer.getState() == 100 || musicPlayer.getState() == 0) {
			return;
		}
		VolumeControl volumecontrol = (VolumeControl)musicPlayer.getControl("VolumeControl");
		// The stored volume is kept within 0..maxVolume(); the fade steps in updateMusic rely on
		// hitting 0 or maxVolume() exactly.
		volume = i;
		volume = maxInt(volume, 0);
		volume = minInt(volume, maxVolume());
		volumecontrol.setLevel(i);
	}	

	private boolean isMusicActive() {
		if(requestedMusic != (byte)17) return true;
		if(currentMusic != (byte)17) return true;
		return false;
	}

	private void queueMusic(byte soundId) {
		queuedMusic = soundId;
		stopMusic();
	}

	/**
	 * Priority is requested, then current, then queued; it is read before stopMusic() clears the
	 * first two.
	 */
	private void chooseQueuedMusic() {
		if(requestedMusic != 17) {
			resumeMusic = requestedMusic;
		} else if(currentMusic != 17) {
			resumeMusic = currentMusic;
		} else if(queuedMusic != 17) {
			resumeMusic = queuedMusic;
		} else {
			resumeMusic = 17;
		}
		stopMusic();
	}

	private void playQueuedMusic() {
		// A resumed track restarts at volume 0, so updateMusic() can raise it by 2 per call.
		if(resumeMusic != 17) {
			playMusic(resumeMusic);
			resumeMusic = 17;
			setVolume(0);
			return;
		}
		if(queuedMusic != (byte)17) {
			playMusic(queuedMusic);
			queuedMusic = (byte)17;
			return;
		}
		if(currentMusic != (byte)17) {
			playMusic(currentMusic);
		}
	}

	/**
	 * With nothing active, picks a track from state (1 and 3) or, in a stage with flag 0x80 set,
	 * track 5 + stageIndex.
	 */
	private void updateMusic() {
		if(soundMode == (byte)1) return;
		playQueuedMusic();
		if(!isMusicActive()) {
			if(menus[1].items[2].value == 0) {
				if(this.state == (byte)1) {
					playMusic((byte)1);
				} else if(this.state == (byte)3) {
					playMusic((byte)2);
				} else if(inStage && (this.gameFlags & 0x80) != 0) {
					playMusic((byte)(5+this.stageIndex));
					setVolume(0);
				}
			}
			return;
		}
		// Volume ramps run only while requestedMusic is set; playMusic() sets currentMusic alone.
		if(requestedMusic == (byte)17) return;
		setVolume(volume);
		if(menus[1].items[2].value != 0){
			stopMusic();
		}else{
		if(this.state == (byte)1 && subState == (byte)1) {
			if(volume != maxVolume()) {
				setVolume(maxVolume());
			}
			return;
		}
		// For these exact flag values the music stops once more than 10000 ms have passed since
		// stateStartTime.
		if(this.gameFlags == 31 || this.gameFlags == 4103 || this.gameFlags == 6154) {
				if(currentTime - this.stateStartTime > 10000L) {
						stopMusic();
				}
		} else {
			if(fadingOut) {
				if(volume == 0) return;
				setVolume(volume-2);
			} else {
				if(volume == maxVolume()) return;
				setVolume(volume+2);
			}
		}
		}
	}

	/**
	 * Layout: 0-11 unlock flags, 12-15 bonus, 16-35 five scores of 4 bytes each, 36-50 three name
	 * chars each, 51-54 option values, 55 newGame, 56-57 player selections. Returns false without
	 * a buffer.
	 */
	private boolean writeSaveData() {
		if(saveData == null) return false;
		if (unlocked[0]) saveData[0] = 1; else saveData[0] = 0;
		if (unlocked[1]) saveData[1] = 1; else saveData[1] = 0;
		if (unlocked[2]) saveData[2] = 1; else saveData[2] = 0;
		if (unlocked[3]) saveData[3] = 1; else saveData[3] = 0;
		if (unlocked[4]) saveData[4] = 1; else saveData[4] = 0;
		if (unlocked[5]) saveData[5] = 1; else saveData[5] = 0;
		if (unlocked[6]) saveData[6] = 1; else saveData[6] = 0;
		if (unlocked[7]) saveData[7] = 1; else saveData[7] = 0;
		if (unlocked[8]) saveData[8] = 1; else saveData[8] = 0;
		if (unlocked[9]) saveData[9] = 1; else saveData[9] = 0;
		if (unlocked[10]) saveData[10] = 1; else saveData[10] = 0;
		if (unlocked[11]) saveData[11] = 1; else saveData[11] = 0;
		// Big-endian: a bonus of 50000 (0x0000C350) is stored as 00 00 C3 50.
		saveData[12] = (byte)((bonus >> 24) & 0xFF);
		saveData[13] = (byte)((bonus >> 16) & 0xFF);
		saveData[14] = (byte)((bonus >> 8) & 0xFF);
		saveData[15] = (byte)((bonus) & 0xFF);
		saveData[16] = (byte)((highScores[0] >> 24) & 0xFF);
		saveData[17] = (byte)((highScores[0] >> 16) & 0xFF);
		saveData[18] = (byte)((highScores[0] >> 8) & 0xFF);
		saveData[19] = (byte)((highScores[0]) & 0xFF);
		saveData[20] = (byte)((highScores[1] >> 24) & 0xFF);
		saveData[21] = (byte)((highScores[1] >> 16) & 0xFF);
		saveData[22] = (byte)((highScores[1] >> 8) & 0xFF);
		saveData[23] = (byte)((highScores[1]) & 0xFF);
		saveData[24] = (byte)((highScores[2] >> 24) & 0xFF);
		saveData[25] = (byte)((highScores[2] >> 16) & 0xFF);
		saveData[26] = (byte)((highScores[2] >> 8) & 0xFF);
		saveData[27] = (byte)((highScores[2]) & 0xFF);
		saveData[28] = (byte)((highScores[3] >> 24) & 0xFF);
		saveData[29] = (byte)((highScores[3] >> 16) & 0xFF);
		saveData[30] = (byte)((highScores[3] >> 8) & 0xFF);
		saveData[31] = (byte)((highScores[3]) & 0xFF);
		saveData[32] = (byte)((highScores[4] >> 24) & 0xFF);
		saveData[33] = (byte)((highScores[4] >> 16) & 0xFF);
		saveData[34] = (byte)((highScores[4] >> 8) & 0xFF);
		saveData[35] = (byte)((highScores[4]) & 0xFF);
		// Only the low 8 bits of each char are kept, and the fourth (terminator) char is not
		// stored.
		saveData[36] = (byte)highScoreNames[0][0];
		saveData[37] = (byte)highScoreNames[0][1];
		saveData[38] = (byte)highScoreNames[0][2];
		saveData[39] = (byte)highScoreNames[1][0];
		saveData[40] = (byte)highScoreNames[1][1];
		saveData[41] = (byte)highScoreNames[1][2];
		saveData[42] = (byte)highScoreNames[2][0];
		saveData[43] = (byte)highScoreNames[2][1];
		saveData[44] = (byte)highScoreNames[2][2];
		saveData[45] = (byte)highScoreNames[3][0];
		saveData[46] = (byte)highScoreNames[3][1];
		saveData[47] = (byte)highScoreNames[3][2];
		saveData[48] = (byte)highScoreNames[4][0];
		saveData[49] = (byte)highScoreNames[4][1];
		saveData[50] = (byte)highScoreNames[4][2];
		saveData[51] = menus[1].items[0].value;
		saveData[52] = menus[1].items[1].value;
		saveData[53] = menus[1].items[2].value;
		saveData[54] = menus[1].items[3].value;
		if(newGame) saveData[55] = 1; else saveData[55] = 0;
		saveData[56] = this.player1Setup.selection;
		saveData[57] = this.player2Setup.selection;
		return saveRecord( "STREETFIGHTER", saveData, 58 );
	}

	private boolean readSaveData() {
		// A missing or unreadable record is replaced by the values currently in memory.
		if(!loadRecord("STREETFIGHTER", saveData, 58)) {
			return writeSaveData();
		} else {
			unlocked[0] = (saveData[0] == (byte)1);
			unlocked[1] = (saveData[1] == (byte)1);
			unlocked[2] = (saveData[2] == (byte)1);
			unlocked[3] = (saveData[3] == (byte)1);
			unlocked[4] = (saveData[4] == (byte)1);
			unlocked[5] = (saveData[5] == (byte)1);
			unlocked[6] = (saveData[6] == (byte)1);
			unlocked[7] = (saveData[7] == (byte)1);
			unlocked[8] = (saveData[8] == (byte)1);
			unlocked[9] = (saveData[9] == (byte)1);
			unlocked[10] = (saveData[10] == (byte)1);
			unlocked[11] = (saveData[11] == (byte)1);
			// The masks undo sign extension: byte 0xC3 reads as -61, and without & 0xFF00 its
			// shift would set every high bit.
			bonus = saveData[12] << 24 & 0xFF000000 | saveData[13] << 16 & 0xFF0000 | saveData[14] << 8 & 0xFF00 | saveData[15] << 0 & 0xFF;
			highScores[0] = saveData[16] << 24 & 0xFF000000 | saveData[17] << 16 & 0xFF0000 | saveData[18] << 8 & 0xFF00 | saveData[19] << 0 & 0xFF;
			highScores[1] = saveData[20] << 24 & 0xFF000000 | saveData[21] << 16 & 0xFF0000 | saveData[22] << 8 & 0xFF00 | saveData[23] << 0 & 0xFF;
			highScores[2] = saveData[24] << 24 & 0xFF000000 | saveData[25] << 16 & 0xFF0000 | saveData[26] << 8 & 0xFF00 | saveData[27] << 0 & 0xFF;
			highScores[3] = saveData[28] << 24 & 0xFF000000 | saveData[29] << 16 & 0xFF0000 | saveData[30] << 8 & 0xFF00 | saveData[31] << 0 & 0xFF;
			highScores[4] = saveData[32] << 24 & 0xFF000000 | saveData[33] << 16 & 0xFF0000 | saveData[34] << 8 & 0xFF00 | saveData[35] << 0 & 0xFF;
			// A byte is sign-extended to char, so only codes 0-127 read back unchanged.
			highScoreNames[0][0] = (char)saveData[36];
			highScoreNames[0][1] = (char)saveData[37];
			highScoreNames[0][2] = (char)saveData[38];
			highScoreNames[1][0] = (char)saveData[39];
			highScoreNames[1][1] = (char)saveData[40];
			highScoreNames[1][2] = (char)saveData[41];
			highScoreNames[2][0] = (char)saveData[42];
			highScoreNames[2][1] = (char)saveData[43];
			highScoreNames[2][2] = (char)saveData[44];
			highScoreNames[3][0] = (char)saveData[45];
			highScoreNames[3][1] = (char)saveData[46];
			highScoreNames[3][2] = (char)saveData[47];
			highScoreNames[4][0] = (char)saveData[48];
			highScoreNames[4][1] = (char)saveData[49];
			highScoreNames[4][2] = (char)saveData[50];
			// The terminator is not saved, so it is restored here.
			highScoreNames[0][3] = (char)'\0';
			highScoreNames[1][3] = (char)'\0';
			highScoreNames[2][3] = (char)'\0';
			highScoreNames[3][3] = (char)'\0';
			highScoreNames[4][3] = (char)'\0';
			menus[1].items[0].value = saveData[51];
			menus[1].items[1].value = saveData[52];
			menus[1].items[2].value = saveData[53];
			menus[1].items[3].value = saveData[54];
			newGame = (saveData[55] == (byte)1);
			this.player1Setup.selection = saveData[56];
			this.player2Setup.selection = saveData[57];
			return true;
		}
	}

	private void clearProgress() {
		for(int i=0;i<12;i++) {
			unlocked[i] = false;
		}
		bonus = 0;
	}

	/**
	 * Fills the default table in memory only; nothing is written to storage here.
	 */
	private void resetRecords() {
		this.clearProgress();
		highScores[0] = 50000;
		highScores[1] = 40000;
		highScores[2] = 30000;
		highScores[3] = 20000;
		highScores[4] = 10000;
		setHighScoreName(highScoreNames[0], "CAP");
		setHighScoreName(highScoreNames[1], "COM");
		setHighScoreName(highScoreNames[2], "ZOG");
		setHighScoreName(highScoreNames[3], "JSA");
		setHighScoreName(highScoreNames[4], "KOS");
		newGame = true;
		this.player1Setup.selection = 0;
		this.player2Setup.selection = 0;
	}

	private boolean isBonusEmpty() {
		if(bonus == 0) {
			return true;
		}
		return false;
	}

	private void updateScrollMax() {
		// scrollPos counts in steps of 20 and the remainder is dropped. With scrollLimit 60,
		// scrollPos 200 is step 10 and becomes 1000.
		int i = scrollPos/20;
		scrollPos = (scrollLimit-i)*20;
	}

	/**
	 * Step i = scrollPos/20. Opening clips rows i..screenHeight-i; closing clips a band 2*i high
	 * from scrollLimit-i. With screenHeight 320 and i 40 while opening, y is 40 and the height is
	 * 240.
	 */
	private void updateView(boolean bottomfit) {
		boolean f = false;
		int i = scrollPos/20;
		// With flag 0x8000, closing is capped at 48 steps.
		if((this.gameFlags & 0x8000) != 0) {
			if(closing) {
				i = minInt(i, 48);
				scrollPos = i*20;
			}
		}
		if((closing && i == 0)||
		   (!closing && i >= scrollLimit)){
			f = true;
		}
		// At the end of the transition the clip is empty, so nothing is drawn.
		if(f) {
			clipX = 0;
			clipY = 0;
			clipWidth = 0;
			clipHeight = 0;
		} else {
			clipX = 0;
			clipY = ( closing ? scrollLimit-i : i );
			clipWidth = screenWidth;
			clipHeight = ( closing ? i*2 : screenHeight-i*2 );
		}
		if(bottomfit){
		if(screenWidth > 256) {
			// - binds tighter than >>, so the 256-wide column is centred. A width of 360 gives
			// clipX 52.
			clipX = screenWidth-256>>1;
			clipWidth = 256;
		}}
		setClipRegion( clipX, clipY, clipWidth, clipHeight );
		// viewDone is only ever set here, never cleared.
		if((this.gameFlags & 0x8000) != 0) {
			if(closing) {
				if(i >= 48) this.viewDone = true;
			} else{
				if(i >= screenHeight/2) this.viewDone = true;
			}
		} else{
			if(i >= screenHeight/2) this.viewDone = true;
		}
	}

	private void resetView() {
		clipX = 0;
		clipY = 0;
		clipWidth = screenWidth;
		clipHeight = screenHeight;
		setClipRegion( clipX, clipY, clipWidth, clipHeight );
	}
}
