/*
 * Runs the client side of the mahjong game on top of GameClient: a numbered screen state machine,
 * asset and sound loading, persistence in record stores, and a network polling loop. changeScreen
 * is the hub. Each screen state fills shared static fields such as text lines, item counts, scroll
 * limits and image ids, which GameScreen and GameLoop then read. Images and sounds come from
 * bundled containers that share one layout: a count, then a table of cumulative end offsets, then
 * the data. Login, sound setting, portrait and downloaded story data live in record stores whose
 * record ids 1, 2, 3 and so on each hold a fixed field. run polls the server every 333 ms
 * according to the current screen and sends failures to error state 999, while handleNetMessage
 * applies the sync message that lets both peers shuffle the same wall.
 */
import com.albedor.HttpLoader;
import com.albedor.SoundManager;
import com.mg.p2pmo.GameClient;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class MahjongCanvas extends GameClient{
	public static boolean optionFlag = false;
	public static String[] extraTexts = new String[0];
	public static long lastPingTime = 0L;
	public static long lastActivityTime = 0L;
	public static int extraCount = 0;
	public static String[] chatPresets = {"你好吗？\\n^_^", "想做个朋友吗？\\n^_^",
			"我快胡了啊！哈哈哈！\\n^O^V",
			"果然天无绝人之路！让我抽到绝章牌了！！\\n^O^V",
			"这局多半是我会胜出的了！哈哈！\\n^O^V",
			"可以快点吗？\\nY_Y",
			"这局牌真是差极了！\\n*_*",
			"今天的手气太差了！\\n~_~",
			"这局牌我没可能会胜出吧！\\nY_Y",
			"我有事要现在离开了，对不起啊！\\nY_Y"};
	public String msisdnUrl = "http://m1.carrier.example/games_e/getMsisdn.jsp";
	public static boolean defaultOption = true;
	/**
	 * Taken from groupIndex once, when the class is initialised; screen 36 copies groupIndex into
	 * it again each time it opens.
	 */
	public static int chosenGroup = groupIndex;
	public static final int[] backgroundImageIds = {7, 8, 9, 10};
	public static final int[] stripeImageIds = {3, 4, 5, 6};
	public static final int[] opponentPortraitIds = {31, 32, 33, 34};
	public static final int[] playerPortraitIds = {20, 21, 22, 23};
	/**
	 * Indexed as [group][block][line], the same shape as masterDialogs; screens 201 to 203 wrap a
	 * line at width 114 when its flag is nonzero and at 174 otherwise.
	 */
	public static final int[][][] masterDialogFlags = {{{1, 2}, {2}, {2}}, {{2, 1}, {2}, {2}}, {{2, 1}, {2}, {2}}, {{2}, {2}, {2}}};
	/**
	 * Master dialogue per group: block 0 is shown by screen 201, block 1 by 202 and block 2 by
	 * 203, each as an array of lines.
	 */
	public static final String[][][] masterDialogs = {{{"师父，得罪了。", "来吧, 请！"},
			{"可造之才，以后要更加勤力啦！！"},
			{"不错, 不过功力还差很远！"}},
			{{"让师父看看你的实力吧!!", "是的。"},
			{"不错, 不错, 果然巾帼不让须眉！！"},
			{"还未够火喉, 看来还需要锻炼多一段时间。"}},
			{{"所谓天下武功出少林, 如今为师就要亲自测试你的实力。",
			"是的, 承让！！"},
			{"善哉！善哉！看来固中的道理你已参透得到, 为师感到非常安慰."},
			{"善哉！看来你还未能悟出固中的奥秘，要勤加练习呀。"}},
			{{"入门那么久, 学了多少东西全都耍出来吧, 给我看看！"},
			{"很好, 有进步, 看来武林又多一个大人物了, 哈哈……"},
			{"心有余而力不足, 勤加锻炼吧！"}}};
	public static String[] playerLabels = {"雀士甲", "雀士乙"};
	public static int loginStatus = 0;
	public static int extraValue = 0;
	public static String soundSetting = "";
	/**
	 * While true, changeScreen sleeps in 100 ms steps before touching any screen data, so a frame
	 * being drawn never sees half-built state.
	 */
	public static boolean painting = false;
	public static int[] extraValues = null;
	public static int[] sortedHand = new int[14];
	public static int storyDownloadCount = 0;
	public static boolean loadPending = false;
	public static int extraIndex = 0;
	/**
	 * Result of the last endGame call made by connectGame; any value other than 0 stops screen 27
	 * from building the profile.
	 */
	public static int reconnectResult = -1;
	public static final String[] storyChoices = {"继续故事", "下载新故事"};
	public static final String[] numerals = {"零", "一", "二", "三", "四", "五", "六", "七",
			"八", "九", "十", "十一", "十二", "十三", "十四",
			"十五", "十六", "十七", "十八", "十九", "二十"};
	public static final String[] profileLines = new String[5];
	public static final String[] passwordLines = new String[4];
	public static final String[] loginLines = new String[4];
	public static final String[] registerLines = new String[4];
	/**
	 * Screen to go back to when an overlay screen (402, 501 or 511 to 514) is closed by requesting
	 * this same state again.
	 */
	public static int lastScreen = 3;
	public boolean backPressed = false;
	public boolean debugInfo = false;
	public String challengeText = "";
	public boolean challengeShown = false;
	public boolean battleReplyPending = false;
	public boolean challengeAnswered = false;
	public boolean quickStart = false;
	public String[] dialogText = {""};
	public String[] messageText = {""};
	public String[] hintText = {""};
	public static int roundIndex = 0;
	public static boolean hasStory = false;
	/**
	 * Holds the "new" sync messages as colon-joined fields, in arrival order.
	 */
	public static Vector netMessages = new Vector();
	/**
	 * Delay set for the next move: 2 for the move kinds handleNetMessage picks out, 12 for all
	 * others.
	 */
	public static int moveDelay = 2;
	public static int tickCount = 0;
	public static int[] energy = new int[4];
	public static int selectedAvatar = 0;
	public static int originalAvatar = 0;
	public static String storyText = "";
	public static Font smallFont = Font.getFont(32, 0, 8);
	int[] highlightTiles = new int[4];
	static int discardCount = 0;
	static int drawCount = 0;
	static int waitCount = 0;
	public static int subCursor;
	public static int menuCursor;
	public static int itemCount;
	public static int listSize;
	public static GameScreen canvas;
	public static GameLoop gameHandler;
	public static MahjongCanvas instance;
	public static Random random = new Random();
	public boolean soundOn;
	public boolean stopped;
	public SoundManager soundManager;
	public static Image tableBackground = null;
	/**
	 * Current screen state; changeScreen assigns it only after its setup switch has run.
	 */
	public int screenState = 0;
	/**
	 * Screen that state 999 covers; when state 999 is closed, that screen comes back without its
	 * setup running again.
	 */
	public int previousScreen = 0;
	static boolean handWon = false;
	boolean pendingFlag = false;
	int lastDiscard = -1;
	static boolean wallExhausted = false;
	int turnState = 0;
	int selfSeat = -1;
	int opponentSeat = -1;
	public static int[] handOrder;
	public static int extraTotal;
	long frameStart = 0L;
	int gameMode = 0;
	boolean sendPending = false;
	boolean sentFlag = false;
	String lastChat = "";
	String lastMessage = "";
	int chatCount = 0;
	int messageTotal = 0;
	int lastSeat = -1;
	int lastTile = -1;
	public static String[] infoLines = new String[14];
	/**
	 * Stats captured before a match; -1 means no snapshot, so buildProfileInfo shows no gains.
	 */
	public static int previousExp = -1;
	public static int previousLevel = -1;
	public static int previousNextLevel = -1;
	public static int previousAttack = -1;
	public static int previousDefense = -1;
	public static int previousSpeed = -1;
	public static int previousLuck = -1;
	public static int previousScore = -1;
	public static int stepCount = 0;
	public static Image[] roleImages = new Image[4];
	public static byte[][] roleImageData = new byte[4][];
	public static Image playerPortrait = null;
	public static Image opponentPortrait = null;
	public static int winnerGain = 0;
	public static int[] scoreChanges = {0, 0, 0, 0};
	public static boolean matchOver = true;
	public static int matchResult = -1;
	public static int[] dataCounts;
	public static int[][] storyIndexes;
	public static String storyIntro;
	public static String storyEnding;
	public static String[] storyTitles;
	public static String[] storyOpponentTitles;
	public static String[] storyOpponentNames;
	public static byte[] storyMapBytes;
	public static byte[] storyMarkerBytes;
	public static byte[][] storyBytes;
	public static String[][][] storyStrings;
	public static byte[] storyPortraitBytes;
	public static int[][][] storyFlags;
	public static int storyLevels = 3;
	public static int storyIndex = 0;
	public static Image[] storyImages = new Image[3];
	public static String[] currentLines;
	public static int lineOffset = 0;
	public static int subIndex = 0;
	public static int imageWidth;
	public static int imageHeight;
	/**
	 * Bit i is set when story i is completed; it is saved as decimal text in record 3 of STORY3.
	 */
	public static int storyMask = 0;
	long shuffleSeed = 0L;
	public static int[] extraTable = null;
	public static String[] extraMessages = null;
	public static int fightCount = 0;
	public static int attackGain = 0;
	public static int defenseGain = 0;
	public static int speedGain = 0;
	public static int luckGain = 0;
	public static int winCount = 0;
	public static int loseCount = 0;
	public static boolean winnerFound = false;
	public static int lastTurnSeat = 0;
	public static int fanTotal = 0;
	public static int loseStreak = 0;
	public static int winStreak = 0;
	public static int extraScore = 0;
	public static int handOutcome = 0;
	public Command okCommand = null;
	public Command cancelCommand = null;
	public TextBox inputBox = null;
	public static int pendingAction = -1;
	public static int extraTime = 0;
	public static int elapsedMinutes = 0;
	public static int elapsedSeconds = 0;
	public static long startTime = 0L;
	public static boolean initiator = false;
	public static boolean mySide = true;
	public static boolean netReady = true;
	public static int minFan = 0;
	public static int difficulty = 0;
	public static int cursorSlot;
	public static boolean extraSwitch = false;
	/**
	 * Minimum interval between play-queue polls in run; it drops back to 1000 ms once turnState
	 * reaches 6.
	 */
	public static long replyTimeout = 1000L;
	public static boolean extraState = false;
	public static int extraSelection = -1;
	Deck currentGame = new Deck();
	int[][] claimOptions = new int[3][6];
	int[][] claimQueue = new int[3][18];
	int claimCount = 0;
	int claimIndex = 0;
	int promptType = -1;
	int choiceResult = -1;
	int chosenAction = -1;
	int currentTile = -1;
	boolean prompting = false;
	String promptA = "";
	String promptB = "";
	boolean selecting = false;
	int waitTicks = 0;
	public static byte[] resourceBytes;
	/**
	 * One row per asset from res.dat: [i][0] holds the first 24-bit value of the entry and [i][1]
	 * the cumulative end offset of asset i in resourceBytes.
	 */
	public static int[][] resourceIndex;
	/**
	 * Cache of decoded images indexed by asset id; a null entry is decoded from resourceBytes the
	 * first time it is needed.
	 */
	public static Image[] images;
	boolean redrawNeeded = false;
	boolean dirty = true;
	/**
	 * Number of list lines shown at once; each scrollMax formula uses it, and the list scrolls two
	 * lines per step.
	 */
	public static int visibleLines;
	public static String[] listItems;
	/**
	 * Positions in listItems where each entry's title line starts.
	 */
	public static int[] listIndexes;
	public static int scrollMax;
	public static int scrollPos;
	public static boolean introFlag = true;
	public static boolean extraOption = false;
	public static int waitTime = 0;
	public static boolean extraMarker = false;
	public static String[][][] introTexts = {{{"游戏介绍",
			"《武林麻雀》具有故事模式，即时对战以及连线对战三个游戏模式，务求令玩家随时随地也可以享受到麻雀乐趣。此外，游戏具有完备的技术统计系统及等级提升系统。玩家可根据这些统计资料查找分析自己牌技特点进行针对性的训练，从而提升麻雀技巧最终成为麻将高手。\n"},
			{"台数说明：",
			"屁胡：零台\n\u3000\u3000自摸：一台\n\u3000\u3000平胡：一台\n\u3000\u3000三元牌：一台\n\u3000\u3000属风刻：一台\n\u3000\u3000海底捞月：一台\n\u3000\u3000杠上开花：一台\n\u3000\u3000无花：一台\n\u3000\u3000花牌：一台\n\u3000\u3000一组花：一台\n\u3000\u3000二组花：二台\n\u3000\u3000混一色：三台\n\u3000\u3000对对胡：三台\n\u3000\u3000七对子：四台\n\u3000\u3000混老头：四台\n\u3000\u3000小三元：五台\n\u3000\u3000清一色：六台\n\u3000\u3000大三元：七台\n\u3000\u3000小四喜：七台\n\u3000\u3000字一色：七台\n\u3000\u3000天胡：十台\n\u3000\u3000地胡：十台\n\u3000\u3000简简胡：十台\n\u3000\u3000九子连横：十台\n\u3000\u3000清老头：十台\n\u3000\u3000十八罗汉：十台\n\u3000\u3000大四喜：十台\n\u3000\u3000十三么：十台\n\u3000\u3000诈胡：负十台\n"},
			{"对话功能操控：",
			"在网上对战进行，面对支援对话功能的玩者时：按 * 键：隐藏对话及重新显示对方对话内容\n按 0 键：输入对话内容\n按 # 键：选择及发送预设句子\n"}},
			{{"制作团队 PRODUCTION TEAM",
			"BY EXAMPLE STUDIO LTD. \n示例工作室有限公司\n"},
			{"游戏网页 PORTAL",
			"portal.example\n玩家可登录以上网址，可注册成为社区会员登录讨论区，寻找战友并与其他玩家交流心得\n"},
			{"监制\u3000DIRECTOR", "Alan Reed\n"},
			{"游戏设计 GAME DESIGN", "Alan Reed, Ben Hart, Carl Moss\n"},
			{"系统工程\u3000SYSTEM DEVELOPMENT", "Dan Webb\n"},
			{"程式设计 PROGRAM DESIGN", "小明, Evan Ross\n"},
			{"人工智能\u3000AI PROGRAM", "Fred Lowe\n"},
			{"美术设计 GRAPHIC DESIGN", "Ben Hart\n"},
			{"音效设计\u3000MUSIC DESIGN", "Gus Kent\n"},
			{"故事设计 STORY DESIGN", "Hal Price\n"}}};
	public static String[] menuTitles = {"介绍", "制作"};
	public static String[] menuItems = {"玩家资料", "选择角色", "资料更改",
			"音效: "};
	public static int dialogScroll;
	public static int dialogPages;
	static long lastPollTime = 0L;
	public static byte[] pendingData = null;
	public static int[][] pendingTable = null;
	public static Object pendingObject = null;
	public static int extraLimit = 3;
	public static boolean needsRepaint = false;
	public static String[] chatLines = new String[0];
	public static int chatTimer = 0;
	public static boolean showChat = false;
	public static int messageTheme = 0;
	public static int frameCount = 0;
	public static int effectType = -1;
	public static int[] wallAnimation = new int[8];
	public static boolean advanceFlag = false;
	public static int[] yakuIds = new int[0];
	public static String[] yakuNames = new String[0];
	public static int kongOptionCount = 0;
	public static int concealedKongCount = 0;
	public static int addedKongCount = 0;
	public static int actingSeat = 0;
	public static boolean pausedFlag = false;
	public static int[] pendingMove = null;
	public static int pendingMoveType = -1;
	public static int disconnectState = -1;
	public static int storyTime = 0;

	/**
	 * Fills infoLines with the profile text and adds gains against the snapshot fields where a
	 * snapshot exists. On a level up the gain counts the rest of the old level plus the new
	 * experience: with previousExp 80, previousNextLevel 100 and experience 30, it shows (+50).
	 * The exp, level, next-level and score snapshots are reset to -1 at the end, but the attack,
	 * defence, speed and luck snapshots are not, so those four gains are worked out again on every
	 * call. scrollMax becomes 14 - 3 + 1 = 12.
	 */
	public void buildProfileInfo(){
		String expGain = "";
		String levelUp = "";
		if(previousExp >= 0){
			if(previousLevel < playerLevel){
				levelUp = " <UP>";
				expGain = "(+"+(previousNextLevel - previousExp + experience)+")";
			}else if(previousExp < experience){
				expGain = "(+"+(experience - previousExp)+")";
			}
		}
		String scoreGain = "";
		if(previousScore >= 0 && previousScore < fame){
			scoreGain = "(+"+(fame - previousScore)+")";
		}
		if(previousAttack != -1){
			attackGain = attack - previousAttack;
			luckGain = luck - previousLuck;
			speedGain = speed - previousSpeed;
			defenseGain = defense - previousDefense;
		}
		infoLines[0] = "称号: "+nickname;
		infoLines[1] = "地区: "+textTable[regIdx];
		infoLines[2] = "别号: "+newWorldTitle;
		infoLines[3] = "门派: "+slotNames[groupIndex]+"派";
		infoLines[4] = "辈份: "+title;
		infoLines[5] = "等级: "+playerLevel+" "+levelUp;
		infoLines[6] = "经验: "+experience+expGain;
		infoLines[7] = "下一等级: "+levelExp;
		infoLines[8] = "排名: "+rankText;
		infoLines[9] = "对战得分: "+fame+scoreGain;
		infoLines[10] = "攻: "+attack;
		infoLines[11] = "守: "+defense;
		infoLines[12] = "速: "+speed;
		infoLines[13] = "运: "+luck;
		previousExp = -1;
		previousLevel = -1;
		previousNextLevel = -1;
		previousScore = -1;
		visibleLines = 3;
		scrollMax = infoLines.length - visibleLines + 1;
	}

	/**
	 * Logs in only when both account and password are non-empty; otherwise it just sets
	 * pendingAction to 2. On status 0 the credentials, nickname, level and group are written to
	 * records 1 to 5 of USER_LOGIN80. A new store is filled by five adds in that order, so they
	 * get ids 1 to 5, which the update branch and the constructor rely on. A pending challenge
	 * (challengeId other than "-1") opens screen 513 over the main menu; any other status shows
	 * the error screen.
	 */
	public void login(){
		if(passwordText.length() != 0 && accountId.length() != 0){
			int unusedResult = -1;
			int status = requestLogin();
			if(status == 0){
				if(!instance.recordStoreExists("USER_LOGIN80")){
					byte accountBytes[] = charsToBytes(instance.accountId.toCharArray());
					byte passwordBytes[] = charsToBytes(instance.passwordText.toCharArray());
					byte nicknameBytes[] = charsToBytes(instance.nickname.toCharArray());
					byte levelBytes[] = charsToBytes((""+instance.playerLevel).toCharArray());
					byte groupBytes[] = charsToBytes((""+groupIndex).toCharArray());
					instance.createRecordStore("USER_LOGIN80");
					instance.addRecord("USER_LOGIN80", accountBytes, 0, accountBytes.length);
					instance.addRecord("USER_LOGIN80", passwordBytes, 0, passwordBytes.length);
					instance.addRecord("USER_LOGIN80", nicknameBytes, 0, nicknameBytes.length);
					instance.addRecord("USER_LOGIN80", levelBytes, 0, levelBytes.length);
					instance.addRecord("USER_LOGIN80", groupBytes, 0, groupBytes.length);
				}else{
					byte accountBytes[] = charsToBytes(instance.accountId.toCharArray());
					byte passwordBytes[] = charsToBytes(instance.passwordText.toCharArray());
					byte nicknameBytes[] = charsToBytes(instance.nickname.toCharArray());
					byte levelBytes[] = charsToBytes((""+instance.playerLevel).toCharArray());
					byte groupBytes[] = charsToBytes((""+groupIndex).toCharArray());
					instance.setRecordData("USER_LOGIN80", accountBytes, 0, accountBytes.length, 1);
					instance.setRecordData("USER_LOGIN80", passwordBytes, 0, passwordBytes.length, 2);
					instance.setRecordData("USER_LOGIN80", nicknameBytes, 0, nicknameBytes.length, 3);
					instance.setRecordData("USER_LOGIN80", levelBytes, 0, levelBytes.length, 4);
					instance.setRecordData("USER_LOGIN80", groupBytes, 0, groupBytes.length, 5);
				}
				changeScreen(2);
				if(!challengeId.equals("-1")){
					isChallenged = true;
					changeScreen(513);
				}
			}else{
				changeScreen(999);
			}
			loginStatus = status;
			return;
		}
		pendingAction = 2;
	}

	/**
	 * Saves storyMask into record 3 of STORY3, the record that readStoryRecord creates for it.
	 */
	public void flushStory(){
		byte maskBytes[] = charsToBytes(String.valueOf(storyMask).toCharArray());
		setRecordData("STORY3", maskBytes, 0, maskBytes.length, 3);
	}

	/**
	 * Sends the avatar change; status 0 goes back to the options menu (screen 24), and anything
	 * else shows the error screen.
	 */
	public void saveProfile(){
		int unusedResult = -1;
		if(updateAvatar() == 0){
			changeScreen(24);
		}else{
			changeScreen(999);
		}
	}

	/**
	 * Splits the time since startTime into minutes and seconds: 125 s gives 2 minutes and 125 -
	 * 120 = 5 seconds.
	 */
	public void updateElapsedTime(){
		long seconds = (System.currentTimeMillis() - startTime) / 1000L;
		elapsedMinutes = (int) seconds / 60;
		elapsedSeconds = (int) (seconds - (int) seconds / 60 * 60) % 60;
	}

	/**
	 * Replaces the canvas with a TextBox that has an OK-type and a BACK-type command, both
	 * reported to listener. The canvas soft keys are cleared first; the listener has to put the
	 * canvas back on the display itself.
	 */
	public void showInputBox(GameLoop listener, String title, String text, int maxSize, int constraints){
		canvas.setLeftSoftKey(null, null, false);
		canvas.setRightSoftKey(null, null, false);
		inputBox = new TextBox(title, text, maxSize, constraints);
		okCommand = new Command("确定", 4, 0);
		cancelCommand = new Command("取消", 2, 0);
		inputBox.addCommand(okCommand);
		inputBox.addCommand(cancelCommand);
		inputBox.setCommandListener(listener);
		Display.getDisplay(GameMIDlet.instance).setCurrent(inputBox);
	}

	/**
	 * Order matters here: assets must be loaded before loadCharImage, which may copy a bundled
	 * portrait out of resourceBytes, and soundManager must exist before loadSounds fills it. Saved
	 * login fields from records 1 to 5 are restored if the store exists. The sound setting
	 * defaults to the on value (开) on first run, and only the exact stored value 关 turns sound
	 * off.
	 */
	public MahjongCanvas() {
		instance = this;
		soundOn = true;
		loadResources();
		stopped = false;
		soundManager = new SoundManager();
		loadSounds();
		changeScreen(0);
		initNetKeys();
		
		if(instance.recordStoreExists("USER_LOGIN80")){
			byte accountBytes[] = instance.getRecordData("USER_LOGIN80",1);
			byte passwordBytes[] = instance.getRecordData("USER_LOGIN80",2);
			byte nicknameBytes[] = instance.getRecordData("USER_LOGIN80",3);		
			byte levelBytes[] = instance.getRecordData("USER_LOGIN80",4);		
			byte groupBytes[] = instance.getRecordData("USER_LOGIN80",5);		
			instance.accountId = new String(instance.bytesToChars(accountBytes,0,accountBytes.length));
			instance.passwordText = new String(instance.bytesToChars(passwordBytes,0,passwordBytes.length));
			instance.nickname = new String(instance.bytesToChars(nicknameBytes,0,nicknameBytes.length));
			instance.playerLevel = Integer.parseInt(new String(instance.bytesToChars(levelBytes,0,levelBytes.length)));
			instance.groupIndex = Integer.parseInt(new String(instance.bytesToChars(groupBytes,0,groupBytes.length)));
			
		}
		
		if(!instance.recordStoreExists("SETTING2")){
			byte settingBytes[] = instance.charsToBytes("开".toCharArray());
			instance.createRecordStore("SETTING2");
			instance.addRecord("SETTING2",settingBytes,0,settingBytes.length);		
		}
		
		byte settingBytes[] = instance.getRecordData("SETTING2",1);		
		instance.soundSetting = new String(instance.bytesToChars(settingBytes,0,settingBytes.length));	
		if(instance.soundSetting.equals("关")){
			soundOn = false;
		}else{
			soundOn = true;
		}
		
		loadCharImage();
		
		instance.menuItems[3] = "音效: "+instance.soundSetting;
		instance = this;
	}

	/**
	 * Creates CHAR_PIC2 on first use, with record 1 holding avatar id 0 and record 2 the bundled
	 * portrait for the current group. After that it always reads both records back. Any failure,
	 * such as a bad image, is swallowed, which leaves playerPortrait unchanged.
	 */
	public void loadCharImage(){
		nickname = "";
		confirmPasswordText = passwordText;
		try{
			if(!instance.recordStoreExists("CHAR_PIC2")){
				avatarId = 0;
				byte avatarBytes[] = instance.charsToBytes(String.valueOf(avatarId).toCharArray());
				instance.createRecordStore("CHAR_PIC2");
				instance.addRecord("CHAR_PIC2", avatarBytes, 0, avatarBytes.length);
				instance.addRecord("CHAR_PIC2", resourceBytes,instance.getImageOffset(playerPortraitIds[groupIndex]), instance.getImageLength(playerPortraitIds[groupIndex]));
			}
			byte record[] = instance.getRecordData("CHAR_PIC2",1);
			avatarId = Integer.parseInt(new String(instance.bytesToChars(record,0,record.length)));
			record = instance.getRecordData("CHAR_PIC2",2);
			playerPortrait = Image.createImage(record,0,record.length);
		}catch(Exception e){}
		
	}


	/**
	 * Reads res.dat: a 24-bit count, then for each asset a 24-bit value and a 24-bit length,
	 * summed into cumulative end offsets. For example, lengths 100 and 50 give offsets 100 and
	 * 150. After that it copies all the data into resourceBytes and resets the image cache to all
	 * null, so calling it again forces every image to be decoded again.
	 */
	public static void loadResources(){
		try{
			int length = 0;
			InputStream in = (new Object()).getClass().getResourceAsStream("/res.dat");
			int num = readInt24(in);
			resourceIndex = new int[num][2];
			for(int i = 0;i<num;i++){
				resourceIndex[i][0] = readInt24(in);
				length += readInt24(in);
				resourceIndex[i][1] = length;
			}
			int index = 0;
			resourceBytes = new byte[length];
			int unusedValue = -1;
			// the byte that signals the end of the stream is stored before stopping
			while(index<length){
				int read = in.read();
				resourceBytes[index] = (byte)(0xff&read);
				index++;
				if(read<0){
					break;
				}
			}
			in.read(resourceBytes);
			in.close();
			images = new Image[num];
			for(int i = 0;i < num;i++){
				images[i] = null;
			}
			return;
		}catch(Exception e){}
	}

	/**
	 * Clears per-match counters. Energy and the streaks are reset only when matchOver is true,
	 * which is also cleared here, so a match running over several hands keeps its energy. Offline
	 * play also clears matchKey to "-1".
	 */
	public void resetBattle(){
		for(int i = 0;i<4;i++){
			scoreChanges[i] = 0;
			winnerGain = 0;
		}
		PlayerHand.discardIndex = 0;
		fightCount = 0;
		defenseGain = 0;
		attackGain = 0;
		speedGain = 0;
		luckGain = 0;
		winCount = 0;		
		loseCount = 0;
		winnerFound = false;
		lastTurnSeat = 0;
		fanTotal = 0;
		handOutcome = 0;
		matchResult = -1;
		if (matchOver) {
			energy = new int[] { 100, 100, 100, 100 };
			matchOver = false;
			loseStreak = 0;
			winStreak = 0;
		}
		
		if (!onlineMode) {
			matchKey = "-1";
		}
	}

	// 24-bit little-endian integer
	public static int readInt24(InputStream in){
		// For example, the bytes 0x10, 0x02, 0x00 give 0x0210 = 528.
		int result = 0;
		try{
			result = in.read() | in.read()<<8 | in.read()<<16;
		}catch(Exception e){}
		return result;
	}

	/**
	 * Decodes each listed image that is not cached yet; ids already loaded cost nothing.
	 */
	public void loadImagesFor(int imageIDs[]) {
		noopIntArray(imageIDs);
	    for (int i = 0; i < imageIDs.length; i++) {
	      loadImage(imageIDs[i]);
	    }
	  }

	  /**
	   * Image ids index both images and resourceIndex, so an id must be less than the asset count.
	   */
	  public void loadImage(int imageID) {
	    if (images[imageID] == null)
	      images[imageID] = Image.createImage(resourceBytes,
	          getImageOffset(imageID), getImageLength(imageID));
	  }
	  /**
	   * Asset i starts where asset i-1 ends; asset 0 starts at 0.
	   */
	  public int getImageOffset(int imageID) {
	    return imageID > 0 ? resourceIndex[imageID - 1][1] : 0;
	  }
	 /**
	  * Length is the difference of two cumulative offsets: with offsets 100 and 150, asset 1 is 50
	  * bytes long.
	  */
	 public int getImageLength(int imageID) {
	    return imageID > 0 ? resourceIndex[imageID][1] - resourceIndex[imageID - 1][1]
	        : resourceIndex[imageID][1];
	  }


	/**
	 * Returns a value in 0..max-1; max must be positive.
	 */
	public static int randomInt(int max){
		return (Math.abs(random.nextInt()))%max;
	}


	/**
	 * Switches screen state and sets up what the new screen needs. State 999 is an error overlay
	 * that remembers the screen underneath. Overlay states 402, 501 and 511 to 514 save lastScreen
	 * and show a dialog without running the full reset. While one of them is open, only a request
	 * for lastScreen closes it; any other request goes on to the normal setup. For every other
	 * state, cursors and scroll are reset, the switch picks image ids and text, and the images are
	 * loaded before redrawNeeded is set.
	 */
	public void changeScreen(int newState){		
		redrawNeeded = false;
		roleImages = null;
		dialogScroll = 0;
		GameScreen.pendingKey = -999999;

		// Waits for any frame being drawn to finish, because the setup below replaces arrays that
		// painting reads.
		for(;painting;){
			try{
				Thread.sleep(100);
			}catch(Exception e){}
		}

		if(newState == 999){
			if(instance.errorMessage!=null&&instance.errorMessage.length()>0){
				hintText =  GameScreen.wrapText(instance.errorMessage, 144);
				// Pages of two lines after the first nine: 12 lines give (12 - 8) / 2 + 1 = 3.
				dialogPages = (hintText.length - 9 + 1) / 2 + 1;
			}
			previousScreen = screenState;
			screenState = newState;

			redrawNeeded = true;
			dirty = true;
			return;
		}
		// Leaving the error overlay goes back to the covered screen without running its setup;
		// only state 2, the main menu, runs a full setup.
		if(screenState==999&&newState != 2){
			screenState = previousScreen;
			previousScreen = -1;
			redrawNeeded = true;
			dirty = true;
			return;
		}
		
		if(newState == 402){
			lastScreen = screenState;
			screenState = newState;
			
			messageText = GameScreen.wrapText("确定离开本局游戏？",144);
			dialogPages = (messageText.length - 9 + 1) / 2 + 1;
			
			redrawNeeded = true;
			return;
		}
		// Overlays do not stack: 501 and 511 to 514 open only from a screen that is not already an
		// overlay.
		if(screenState != 402 && screenState != 501 && screenState != 511 &&
		screenState != 512 && screenState != 513 && screenState != 514){
			if(newState == 501){
				lastScreen = screenState;
				screenState = newState;
				
				subCursor = 0;
				itemCount = chatPresets.length;
				
				dialogText = GameScreen.wrapText(chatPresets[subCursor]+"\\n\\n<按左右选择>",144);
				dialogPages = (dialogText.length-9+1)/2+1;
				redrawNeeded = true;
				
				return;
			}
			if(newState == 511 || newState == 512 || newState == 513 || newState == 514){
				lastScreen = screenState;
				screenState = newState;
				
				dialogText = GameScreen.wrapText(challengeText,144);
				dialogPages = (dialogText.length-9+1)/2+1;
				
				redrawNeeded = true;
				return;
			}
		}else if(newState == lastScreen){
			screenState = lastScreen;
			redrawNeeded = true;
			return;
		}
		
		subCursor = 0;
		menuCursor = 0;
		scrollPos = 0;
		pendingAction = -1;
		itemCount = 0;
		waitTime = 0;
		
		int imageIDs[] = new int[0];
		currentLines = null;
		subIndex = 0;
		lineOffset = 0;
		
		int wrapWidth = 174;
		switch(newState){
		case 0:
			imageIDs = new int[]{
					35,43
			};
			itemCount = rankNumbers.length-4;
			introFlag = true;
			break;
		case 1:
			imageIDs = new int[]{
					11,36,backgroundImageIds[groupIndex],37
			};
			playSound(String.valueOf(5),0);
			introFlag = false;
			break;
		case 2:
			// introFlag makes the theme sound play only on the first arrival after the title
			// screen.
			if(introFlag){
				introFlag = false;
				playSound(String.valueOf(5),0);
				
			}
			
			if(backPressed){
				flushStory();
				backPressed = false;
			}			
			resetBattle();	
			// Sets energy and streaks again even if resetBattle skipped them because matchOver was
			// false.
			energy = new int[]{100,100,100,100};
			matchOver = false;
			loseStreak = 0;
			winStreak = 0;
			itemCount = 6;
			resetNetwork();
			clearStoryData();		
			
			Deck.dealerSeat = 0;
			Deck.roundWind = 0;
			
			imageIDs = new int[]{
				11,36,backgroundImageIds[groupIndex],44,45,24,1,29,12
			};
			
			break;
		case 3:			
			menuCursor = 2;
			loginLines[0] = "用户名称: "+accountId;
			loginLines[1] = "密码: ";
			loginLines[2] = "登入";
			loginLines[3] = "用户注册";
			
			// Shows one asterisk per password character instead of the password itself.
			for(int i = 0;i < passwordText.length();i++){
				loginLines[1] = loginLines[1]+"*";
			}
			
			itemCount = loginLines.length;
			
			stopSound();
			imageIDs = new int[]{
					12,11,30,backgroundImageIds[groupIndex],44,1,53,0
				};
			
			break;
		case 4:
			if(fetchRegisterInfo()==0){
				dialogText = GameScreen.wrapText(billingMessage,144);
				dialogPages = (dialogText.length-9+1)/2+1;                
				break;
			}
			// the error stands over the screen it came from, set up again after the resets above
			changeScreen(screenState);
			changeScreen(999);
			return;
		case 20:
			roundIndex = 0;
			imageIDs = new int[]{
					12,11,30,44,backgroundImageIds[groupIndex],1,53,43
				};
			itemCount = matchList.length;
			break;
		case 22:
			playSound(String.valueOf(1),0);
			itemCount = 3;
			imageIDs = new int[]{
					12,30,44,11,12,backgroundImageIds[groupIndex],11,stripeImageIds[groupIndex],53
			};
			loadImage(opponentPortraitIds[groupIndex]);
			opponentPortrait = images[opponentPortraitIds[groupIndex]];
			stepCount = 0;
			minFan = 0;
			difficulty = 4;                
			break;
		case 24:
			imageIDs = new int[]{
					12,11,30,44,backgroundImageIds[groupIndex],1,53
				};
			itemCount = menuItems.length;
			break;
		case 25:
			if(introFlag){
				introFlag = false;
				playSound(String.valueOf(5),0);
				
			}			
			listSize = 0;
			imageIDs = new int[]{
					0,38,24,backgroundImageIds[groupIndex],53,12			
				};
			itemCount = menuTitles.length;
			setListItems(introTexts[menuCursor]);
			break;
		case 26:
			onlineMode = true;
			stopSound();
			clearStoryData();
			imageIDs = new int[]{
					stripeImageIds[groupIndex],11,backgroundImageIds[groupIndex],12,2
			};
			resetGame();
			resetNetwork();
			chatText = "";
			minFan = 3;
			difficulty = 5;
			waitTime = 9;
			// This peer creates the game: it takes seat 0, picks the round wind and a shuffle seed
			// in [0, 89999999) plus the current milliseconds mod 10^7, and queues a SYV/w_l_r
			// message with wind, dealer and seed. The peer rebuilds the same wall from that seed
			// in handleNetMessage.
			startTime = System.currentTimeMillis();
			
			System.out.println("I'm initiator");
			initiator = true;
			mySide = true;
			netReady = true;
			Deck.localSeat = 0;
			Deck.roundWind = randomInt(4);
			shuffleSeed = randomInt(89999999);
			shuffleSeed += System.currentTimeMillis()%10000000;
			Deck.dealerSeat = 0;
			turnState = 0;	
			
			instance.queueOutgoing(instance.stringIndex("SYV") + ":" + instance.stringIndex("w_l_r") + ":" + Deck.roundWind + ":" + Deck.dealerSeat + ":" + shuffleSeed);
			
			lastPollTime = 0;
			break;
		case 27:
			stopSound();
			imageIDs = new int[]{
					12,46,54,stripeImageIds[groupIndex],11,backgroundImageIds[groupIndex],53,38
			};
			connectGame();
			// When the result report fails, connectGame has already switched to the error screen,
			// so the rest of this setup is skipped.
			if(reconnectResult != 0){
				return;
			}
			buildProfileInfo();
			break;
		case 30:
			stopSound();
			buildProfileInfo();
			imageIDs = new int[]{
					12,46,54,stripeImageIds[groupIndex],11,backgroundImageIds[groupIndex],53,38
			};
			break;
		case 33:
			if(avatarId < 4){
				selectedAvatar = avatarId;
			}else{
				selectedAvatar = 0;
			}
			originalAvatar = selectedAvatar;
			imageIDs = new int[]{
					12,11,stripeImageIds[groupIndex],backgroundImageIds[groupIndex],53
			};
			loadImagesFor(imageIDs);
			roleImages = new Image[4];
			loadPending = true;
			// Rows of four, rounded up: 9 photos give (9 + 3) >> 2 = 3 rows.
			scrollMax = photoCount + 3 >> 2;
			break;
		case 36:
			chosenGroup = groupIndex;
			profileLines[0] = "地区: "+textTable[regIdx];
			profileLines[1] = "门派: "+slotNames[chosenGroup]+"派";
			profileLines[2] = "称号: "+nickname;
			profileLines[3] = "密码更改";
			profileLines[4] = "完成更改";
			itemCount = profileLines.length;
			
			stopSound();			
			imageIDs = new int[]{
				12,30,44,backgroundImageIds[groupIndex],53,0,11					
			};
			
			break;
		case 37:
			instance.passwordText = "";
			instance.confirmPasswordText = "";
			instance.oldPasswordText = "";
			
			passwordLines[0] = "目前密码: ";
			passwordLines[1] = "新密码: ";
			passwordLines[2] = "密码确认: ";
			passwordLines[3] = "完成更改";
			itemCount = passwordLines.length;
			stopSound();
			
			imageIDs = new int[]{
					12,30,44,backgroundImageIds[groupIndex],53,11
				};			
			
			break;
		case 38:
			dialogText = GameScreen.wrapText(instance.userTag+instance.serialNumber+instance.swPost,144);
			dialogPages = (dialogText.length-9+1)/2+1;
			break;
		case 40:
			waitTime = 18;
			if(onlineMode){
				energy = new int[]{100,100,100,100};
			}
			// busy is set while the opponent photo is downloaded; any failure, from the network or
			// from decoding, falls back to the bundled opponent portrait of the group.
			try{
				busy = true;
				byte photoBytes[] = HttpLoader.loadBytes(photoRoot+opponentPicPath+".png");
				busy = false;
				opponentPortrait = Image.createImage(photoBytes,0,photoBytes.length);
			}catch(Exception e){
				busy = false;
				loadImage(opponentPortraitIds[groupIndex]);
				opponentPortrait = images[opponentPortraitIds[groupIndex]];
			}
			imageIDs = new int[]{
				stripeImageIds[groupIndex],11,backgroundImageIds[groupIndex],12,2				
			};
			playSound(String.valueOf(12),0);
			break;
		case 41:
			if(!onlineMode){
				resetGame();
			}
			resetBattle();
			imageIDs = getMenuKeys();
			tickCount = 0;
			lastUpdateTime = System.currentTimeMillis();
			break;
		case 60:
			waitTime = 3000;
			if(instance.currentGame.winner == Deck.localSeat){
				playSound(String.valueOf(13),1);
			}else{
				playSound(String.valueOf(4),1);
			}
			imageIDs = new int[]{
				backgroundImageIds[groupIndex],53,48,stripeImageIds[groupIndex],2,49,11,opponentPortraitIds[groupIndex]		
			};
			break;
		case 71:
			imageIDs = new int[]{
				stripeImageIds[groupIndex],backgroundImageIds[groupIndex],44,45,53,1,11
			};
			storyIndex = 0;
			currentLines = GameScreen.wrapText(storyTitles[storyIndex], 174);
			resetScroll();
			break;
		case 72:
			{
				// Story lines are parsed on demand; block 0 is shown before the story match, at
				// width 114 when the line flag is nonzero and 174 otherwise.
				readStoryStrings(storyBytes[storyIndex], storyIndex);
				energy = new int[]{50,50,50,50};
				Deck.roundWind = 0;
				Deck.dealerSeat = 0;
				
				imageIDs = new int[]{
					stripeImageIds[groupIndex],backgroundImageIds[groupIndex],44,45,53,1,11
				};
				
				int width = 114;
				if(storyFlags[storyIndex][0][subIndex]==0){
					width = 174;       
				}
				currentLines = GameScreen.wrapText(storyStrings[storyIndex][0][subIndex], width);
				resetScroll();
				break;
			}
		case 73:
			waitTime = 18;
			imageIDs = new int[]{
				stripeImageIds[groupIndex],11,backgroundImageIds[groupIndex],12,2
			};
			onlineMode = false;
			turnState = 10;
			lastUpdateTime = System.currentTimeMillis();
			
			playSound(String.valueOf(12),0);
			// Opponent stats scale with the story difficulty: at difficulty 4, rank is 5,
			// experience 999999 * 5 / 10 = 499999 and each stat 30 * 5 / 10 = 15.
			difficulty = storyIndexes[storyIndex][6];
			minFan = 0;
			opponentRank = difficulty+1;
			opponentExp = 999999*(difficulty+1)/10;
			opponentAttack = 30*(difficulty+1)/10;
			opponentDefense = 30*(difficulty+1)/10;
			opponentSpeed = 30*(difficulty+1)/10;
			opponentLuck = 30*(difficulty+1)/10;
			opponentTitle = storyOpponentTitles[storyIndex];
			opponentNickname = storyOpponentNames[storyIndex];
			opponentLocation = storyOpponentTitles[storyIndex];
			break;
		case 74:
			resetBattle();
			lastUpdateTime = System.currentTimeMillis();
			resetGame();
			imageIDs = getMenuKeys();
			tickCount = 0;
			break;
		case 75:
			{
				readStoryStrings(storyBytes[storyIndex], storyIndex);
				
				// Marks this story as completed and saves the mask at once; with a mask of 3 and
				// storyIndex 2, the mask becomes 7.
				storyMask |= (1<<storyIndex);
				
				byte maskBytes[] = instance.charsToBytes(String.valueOf(storyMask).toCharArray());
				instance.setRecordData("STORY3",maskBytes,0,maskBytes.length,3);
				
				imageIDs = new int[]{
					stripeImageIds[groupIndex],backgroundImageIds[groupIndex],44,45,53,1,11
				};
				
				int width = 114;
				if(storyFlags[storyIndex][1][subIndex]==0){
					width = 174;        
				}
				currentLines = GameScreen.wrapText(storyStrings[storyIndex][1][subIndex], width);
				resetScroll();
				break;
			}
		case 76:
			{
				readStoryStrings(storyBytes[storyIndex], storyIndex);
				
				imageIDs = new int[]{
					stripeImageIds[groupIndex],backgroundImageIds[groupIndex],44,45,53,1,11
				};
				
				int width = 114;
				if(storyFlags[storyIndex][2][subIndex]==0){
					width = 174;        
				}
				currentLines = GameScreen.wrapText(storyStrings[storyIndex][2][subIndex], width);
				resetScroll();
				break;
			}
		case 77:
			imageIDs = new int[]{
				stripeImageIds[groupIndex],backgroundImageIds[groupIndex],44,45,53,1,11
				};	
			
			// The story images are decoded only once. loadResources then reloads res.dat and
			// empties the image cache, so the images listed above are decoded again when the
			// switch ends.
			if(storyImages[0]==null||storyImages[1]==null||storyImages[2]==null){
				storyImages[0] = Image.createImage(storyMapBytes, 0, storyMapBytes.length);
				storyImages[1] = Image.createImage(storyMarkerBytes, 0, storyMarkerBytes.length);
				storyImages[2] = Image.createImage(storyPortraitBytes, 0, storyPortraitBytes.length);
				
				loadResources();
				
				// Splits the marker image into a grid: one column per story and three rows.
				imageWidth = storyImages[1].getWidth()/storyIndexes.length;
				imageHeight = storyImages[1].getHeight()/3;
			}
			
			storyIndex = 0;
			currentLines = GameScreen.wrapText(storyIntro, 174);
			resetScroll();
			break;
		case 78:
			imageIDs = new int[]{
				stripeImageIds[groupIndex],backgroundImageIds[groupIndex],44,45,53,1,11
				};	
			currentLines = GameScreen.wrapText(storyEnding, 174);
			resetScroll();
			break;
		case 79:
			imageIDs = new int[]{
				53,24,45,stripeImageIds[groupIndex],backgroundImageIds[groupIndex],44,45,53,38,11
				};			
			itemCount = storyChoices.length;
			try{
				hasStory = instance.recordStoreExists("STORY3");
				if(hasStory){
					byte nameBytes[] = instance.getRecordData("STORY3",1);	
					storyText = new String(instance.bytesToChars(nameBytes,0,nameBytes.length));
					break;
				}
				storyText = "";
				break;
			}catch(Exception e){
				e.printStackTrace();
				break;
			}
		case 80:
			storyDownloadCount = storyNames.length;
			if(storyDownloadCount>0){
				scrollMax = storyDownloadCount+3>>2;
				itemCount = storyDownloadCount;
			}
			imageIDs = new int[] { 53,24,45,stripeImageIds[groupIndex],backgroundImageIds[groupIndex],44,45,53,38,11 };
			break;
		case 200:
			waitTime = 18;
			energy = new int[]{100,100,100,100};
			Deck.roundWind = 0;
			Deck.dealerSeat = 0;
			
			imageIDs = new int[]{
				stripeImageIds[groupIndex],11,backgroundImageIds[groupIndex],12,2				
			};
			opponentExp = 999999;
			opponentAttack = 30;
			opponentDefense = 30;
			opponentSpeed = 30;
			opponentLuck = 30;
			opponentRank = difficulty+1;        						
			opponentTitle = scratchStrings[groupIndex];
			opponentNickname = "师父";
			opponentLocation = slotNames[groupIndex];
			playSound(String.valueOf(12),0);
			break;
		// 201 to 203 fall through; currentLines is only filled once
		case 201:
			// currentLines was cleared before the switch, so only the case entered first fills it;
			// the later cases see it non-null and just fall through to the shared setup.
			if(currentLines == null){
				if(masterDialogFlags[groupIndex][0][subIndex] != 0){
					wrapWidth = 114;
				}
				currentLines = GameScreen.wrapText(masterDialogs[groupIndex][0][subIndex], wrapWidth);
			}
		case 202:
			if(currentLines == null){
				if(masterDialogFlags[groupIndex][0][subIndex] != 0){
					wrapWidth = 114;
				}
				currentLines = GameScreen.wrapText(masterDialogs[groupIndex][1][subIndex], wrapWidth);
			}
		case 203:
			if(currentLines == null){
				if(masterDialogFlags[groupIndex][0][subIndex] != 0){
					wrapWidth = 114;
				}
				currentLines = GameScreen.wrapText(masterDialogs[groupIndex][2][subIndex], wrapWidth);
			}
			resetScroll();
			stopSound();
			imageIDs = new int[]{
					30,44,11,12,backgroundImageIds[groupIndex],11,stripeImageIds[groupIndex],53,1
			};
			break;
		case 300:
			{
				imageIDs = new int[]{
					12,backgroundImageIds[groupIndex],11,stripeImageIds[groupIndex],53,0,38,24
				};	
				fetchLeagueTable();
				itemCount = rankNumbers.length-4;
				break;
			}
		case 400:
			dialogText = GameScreen.wrapText(instance.billingMessage,144);
			dialogPages = (dialogText.length-9+1)/2+1;
			break;
		case 401:
			lastScreen = screenState;
			messageText = GameScreen.wrapText("谢谢阁下支持本游戏！",144);
			dialogPages = (messageText.length-9+1)/2+1;			
			break;
		case 403:
			pingTime = 0L;
			hintText = GameScreen.wrapText(instance.errorMessage,144);
			dialogPages = (hintText.length-9+1)/2+1;
			break;
		// Announces this player's entry, clears the list and loads the first batch of messages
		// through rebuildMessageList.
		case 500:
			chatText = nickname+"进入聊天室";			
			
			hasChat = true;			
			
			chatMessageId = "00";			
			visibleLines = 9;
			scrollPos = 0;
			
			listIndexes = new int[0];
			listItems = new String[0];
			
			imageIDs = new int[]{		
				0,38,24,backgroundImageIds[groupIndex],53,12
				};			
				
			rebuildMessageList();
			break;
		case 515:
			dialogText = GameScreen.wrapText("确定终止<<网上预约对战>>及进入<<网上对战>>？",144);
			dialogPages = (dialogText.length-9+1)/2+1;
			break;
		default:
			break;
		}
		// Set after the switch, so each case above still sees the previous screen in screenState.
		screenState = newState;
		
		loadImagesFor(imageIDs);		

		frameStart = System.currentTimeMillis();
		redrawNeeded = true;
		dirty = true;
	}
	
	/**
	 * Stops every sound before starting the new one, so only one plays at a time; with sound off
	 * nothing happens. songID is the index string given in loadSounds.
	 */
	public void playSound(String songID,int loopNum){
		if(soundOn){
			soundManager.stopAll();
			soundManager.play(songID,loopNum);
			
		}
	}
	
	/**
	 * Starts a fresh Deck with seat 0 as the human player and clears all claim, discard and chat
	 * tracking; turnState 10 is the state that run skips when polling.
	 */
	public void resetGame(){
		currentGame = new Deck();
		currentGame.hands[0].isHuman = true;
		Deck.localSeat = 0;
		
		handOrder = new int[]{
			-1,-1,-1,-1
		};
		cursorSlot = -1;
		currentGame.count = 8;
		claimOptions = new int[3][6];
		
		claimQueue = new int[3][18];
		claimCount = 0;
		claimIndex = 0;
		pendingFlag = false;
		lastDiscard = -1;
		highlightTiles = new int[4];
		discardCount = 0;
		drawCount = 0;
		waitCount = 0;
		handWon = false;
		pendingFlag = false;
		lastDiscard = -1;
		wallExhausted = false;						
		turnState = 10;
		
		selfSeat = -1;
		opponentSeat = -1;
		sentFlag = false;
		
		lastChat = "";
		lastMessage = "";
		chatCount = 0;
		lastSeat = -1;
		lastTile = -1;
	}
	
	public void stopSound(){
		soundManager.stopAll();
	}

	public static void noopIntArray(int imageIDs[]){}

	/**
	 * Rebuilds the canvas background as a side effect before returning the image ids for the play
	 * screen.
	 */
	public int[] getMenuKeys(){
		int[] imageIDs = new int[]{
				14,27,2,28,47,39,stripeImageIds[groupIndex],24,13,48,49,backgroundImageIds[groupIndex],43,15,18,19,17,16,26,52,50,51,40,42,41		
			};
		canvas.buildBackgroundImage();
		return imageIDs;
	}

	// network polling loop, one pass every 333 ms
	public void run(){
		// Screen 41 (play, online) polls the play queue when either timer has passed replyTimeout.
		// busy holds a poll back unless 40 s have passed since the last update. Screen 26 (waiting
		// room) tries enterGame every 5 s. Screen 500 (chat) refreshes after 60 s idle. Most other
		// screens ping every 60 s with up to five tries, then open the first pending challenge
		// screen.
		lastPollTime = 0;
		
		long startTime = 0,endTime = 0;
		int pollResult = 0,timeoutCount = 0;

		while(!stopped){
			long frameBegin = System.currentTimeMillis();
			try{
				if(screenState==41 && turnState != 10){
					if(onlineMode && ((System.currentTimeMillis()-lastUpdateTime) >= replyTimeout || (System.currentTimeMillis()-lastPollTime) >= replyTimeout)){
						if(!busy||(System.currentTimeMillis()-instance.lastUpdateTime)>40000L){
							pollResult = fetchPlayQueue();
							lastPollTime = System.currentTimeMillis();
						}

						if(replyTimeout>1000L && turnState == 6){
							replyTimeout = 1000L;
						}
					}	

				}else if(screenState==26 && turnState != 10){
					if(onlineMode && ((System.currentTimeMillis()-lastUpdateTime) >= 5000L || (System.currentTimeMillis()-lastPollTime) >= 5000L) && !busy){
						pollResult = enterGame(matchIds[roundIndex]);
						if(pollResult == 0){
							mySide = false;
							gameHandler.update();
						}
						lastPollTime = System.currentTimeMillis();
					}
				
				}else if(screenState == 500){
					if((System.currentTimeMillis()-lastActivityTime) > 60000L){	
						instance.rebuildMessageList();
					}
					
				}else if(instance.screenState!=0&&instance.screenState!=1&&instance.screenState!=3&&
					instance.screenState!=4&&instance.screenState!=20&&instance.screenState!=26&&
					instance.screenState!=40&&instance.screenState!=41&&instance.screenState!=60&&
					instance.screenState!=300&&instance.screenState!=400&&instance.screenState!=401&&
					instance.screenState!=402&&instance.screenState!=403&&
					instance.screenState!=501&&instance.screenState!=511&&
					instance.screenState!=512&&instance.screenState!=513&&
					instance.screenState!=514&&instance.screenState!=999&&
					instance.screenState!=27&&screenState!=500&&
					System.currentTimeMillis()-lastPingTime>60000L){
					int result = -1;
					int attempts = 0;
					while(result!=0&&attempts<5){
						result = instance.defaultResult();
						attempts++;
					}
					if(result==0){
						lastPingTime = System.currentTimeMillis();									
						if(instance.challengeAnswered){
							instance.changeScreen(512);
						}else if(instance.invitePending){
							instance.changeScreen(511);
						}else if(instance.battleReplyPending){
							instance.changeScreen(514);
						}else if(instance.opponentWithdrew){
							instance.changeScreen(513);
						}
					}else{
						instance.changeScreen(999);
					}
				}
			
				// Only the screen 41 and 26 branches set pollResult. 0 resets the failure count,
				// 9999 counts a timeout, with ten in a row going to the title screen with an
				// error, and any other code shows the error screen at once. pollResult is reset to
				// -1 so each result is handled only once.
				switch(pollResult){
				case -1:
					break;
				case 0:
					timeoutCount = 0;
					break;
				case 9999:
					timeoutCount++;
					if(timeoutCount>=10){
						timeoutCount = 0;
						changeScreen(1);
						errorMessage = "多次连线失败,请稍后再试.";
						changeScreen(999);
					}
					break;
				default:		
					changeScreen(1);
					changeScreen(999);
					break;
				}
				pollResult = -1;							
			}catch(Exception e){}
			// Sleeps whatever is left of the 333 ms period; if a pass takes longer, the next one
			// starts at once.
			long remaining = 333L-(System.currentTimeMillis()-frameBegin);
			if(remaining>0L){
				try{
					Thread.sleep(remaining);
				}catch(Exception e){}
			}
		}
	}
	
	// keys shared with the peer, looked up by their position in the list
	public void initNetKeys() {
		this.netKeys.addElement("NOP");
		this.netKeys.addElement("SYV");
		this.netKeys.addElement("SYA");
		this.netKeys.addElement("SAV");
		this.netKeys.addElement("t.activePlayer");
		this.netKeys.addElement("t.nextCardsIndex");
		this.netKeys.addElement("t.getAtbackCount");
		this.netKeys.addElement("t.remainFlower"); 
		this.netKeys.addElement("t.players[0]");
		this.netKeys.addElement("t.players[1]");
		this.netKeys.addElement("t.players[2]");
		this.netKeys.addElement("t.players[3]");
		this.netKeys.addElement("res.tileOnhandIndex");
		this.netKeys.addElement("res.tile");
		this.netKeys.addElement("res.step");
		this.netKeys.addElement("res.otherPlayerHandleIndex");
		this.netKeys.addElement("res.otherPlayerHandleTotal");
		this.netKeys.addElement("res.otherPlayerResult[0]");	
		this.netKeys.addElement("res.otherPlayerResult[1]");	
		this.netKeys.addElement("res.otherPlayerResult[2]");
		this.netKeys.addElement("res.otherPlayerHandleOrder[0]"); 
		this.netKeys.addElement("res.otherPlayerHandleOrder[1]"); 
		this.netKeys.addElement("res.otherPlayerHandleOrder[2]"); 
		this.netKeys.addElement("t.remainCards");
		this.netKeys.addElement("res.reply");
		this.netKeys.addElement("new");
		this.netKeys.addElement("w_l_r");
		this.netKeys.addElement("rivalData");
	}
	
	/**
	 * Reads a 16-bit length and that many bytes, then stores filename, the packed story and the
	 * completion mask "0" as records 1, 2 and 3 of STORY3. A new store is filled in that order, so
	 * the ids match the update branch. The "0" is a single UTF-16 char, hence its 2-byte length.
	 */
	public static void readStoryRecord(InputStream in, String filename){
		dataCounts = new int[5];
		
		int len = readShort(in);
		System.out.println(len);
		byte storyPack[] = new byte[len];
		
		try {
			System.out.println(in.read(storyPack));
			in.close();
			Object o = null;
		} catch (Exception e) {}
		
		byte nameBytes[] = charsToBytes(filename.toCharArray());
		
		if(instance.recordStoreExists("STORY3")){
			instance.setRecordData("STORY3", nameBytes, 0, nameBytes.length, 1);
			instance.setRecordData("STORY3", storyPack, 0, storyPack.length, 2);
			instance.setRecordData("STORY3", charsToBytes("0".toCharArray()), 0, 2, 3);
		}else{
			instance.createRecordStore("STORY3");
			instance.addRecord("STORY3", nameBytes, 0, nameBytes.length);
			instance.addRecord("STORY3", storyPack, 0, storyPack.length);
			instance.addRecord("STORY3", charsToBytes("0".toCharArray()), 0, 2);
		}
	}
	
	/**
	 * Parses a story pack in this order: a name, five 16-bit sizes, then per story eight 16-bit
	 * fields followed by its title, opponent title and opponent name. Then come the map, marker,
	 * intro and ending blocks, a portrait with its own 16-bit length, and the script bytes of each
	 * story. Sizes [0] to [3] are the byte lengths of the map, marker, intro and ending, and [4]
	 * is the number of stories.
	 */
	public static void readStoryData(InputStream is){
		dataCounts = new int[5];
		
		int start = 0;
		
        int len = readShort(is);
        
        storyText = new String(instance.bytesToChars(readBytes(is,len),0,len));
        int n = start + len;
        
        for (int i = 0; i < 5; i++){
			dataCounts[i] = readShort(is);
			n+=2;
		}
		        
        // Per-story fields: [0] script byte length, [1] to [3] text byte lengths; screen 73 reads
        // the difficulty from [6].
        storyIndexes = new int[dataCounts[4]][8];
		
		storyTitles = new String[dataCounts[4]];
		storyOpponentTitles = new String[dataCounts[4]];
		storyOpponentNames = new String[dataCounts[4]];
		
		for (int i = 0; i < dataCounts[4]; i++){
			for (int j = 0; j < 8; j++){
	            storyIndexes[i][j] = readShort(is);
				n+=2;
	        }
	        
	        storyTitles[i] = new String(instance.bytesToChars(readBytes(is,storyIndexes[i][1]),0,storyIndexes[i][1]));
	        n+=storyIndexes[i][1];
	        
	        storyOpponentTitles[i] = new String(instance.bytesToChars(readBytes(is,storyIndexes[i][2]),0,storyIndexes[i][2]));
	        n+=storyIndexes[i][2];
	        
	        storyOpponentNames[i] = new String(instance.bytesToChars(readBytes(is,storyIndexes[i][3]),0,storyIndexes[i][3]));
	        n+=storyIndexes[i][3];
		}
		storyMapBytes = readBytes(is,dataCounts[0]);
		storyMarkerBytes = readBytes(is,dataCounts[1]);
		
        byte introBytes[] = readBytes(is,dataCounts[2]);
        storyIntro = new String(instance.bytesToChars(introBytes,0,introBytes.length));
		        
        byte endingBytes[] = readBytes(is,dataCounts[3]);
        storyEnding = new String(instance.bytesToChars(endingBytes,0,endingBytes.length));
        
        Object o = null;
        n += dataCounts[0]+dataCounts[1]+dataCounts[2]+dataCounts[3];
        
		storyBytes = new byte[dataCounts[4]][];
		storyPortraitBytes = readBytes(is,readShort(is));
		for(int i = 0;i<dataCounts[4];i++){
			storyBytes[i] = readBytes(is,storyIndexes[i][0]);
		}
		
		// Dialogue strings are left null here and parsed per story by readStoryStrings when a
		// story screen opens.
		storyStrings = new String[dataCounts[4]][][];
		storyFlags = new int[dataCounts[4]][3][];
		for(int i = 0;i<storyStrings.length;i++){
			storyStrings[i] = null;
		}
	}
	
	// three dialogue blocks: a count, then flag, byte length and text for each line
	public static int readStoryStrings(byte[]bytes, int story){
		// Parses blocks 0, 1 and 2 of one story into storyStrings and storyFlags and returns the
		// number of bytes read. All counts and lengths are 16-bit little-endian, and text is
		// UTF-16 big-endian.
		int n = 0;
		int n2 = 0;
		int n3 = 0;
		
		storyStrings[story] = new String[3][];
		for(int j = 0;j<3;j++){
            int len = 0xff&bytes[n++]|(0xff&bytes[n++])<<8;
            
			storyFlags[story][j] = new int[len];
			storyStrings[story][j] = new String[len];
			
        	for (int i = 0; i < len; i++){
        		storyFlags[story][j][i] = 0xff&bytes[n++]|(0xff&bytes[n++])<<8;
        		int textLen = 0xff&bytes[n++]|(0xff&bytes[n++])<<8;
        		storyStrings[story][j][i] = new String(instance.bytesToChars(bytes,n,textLen));
    			n += textLen;
        	}        	
		}	
		return n;
	}
	
	/**
	 * A single read call fills buf as far as the stream allows; bytes left unread stay zero, and
	 * errors are swallowed.
	 */
	public static byte[] readBytes(InputStream in, int len){ 
        byte buf[] = new byte[len];
        try{
        	in.read(buf);
        }catch(Exception e){}
		return buf;
	}

	// 16-bit little-endian integer
	public static int readShort(InputStream in){
		int result = 0;
		try{
			result = in.read() | in.read()<<8;
		}catch(Exception e){}
		return result;
	}
    
	// big-endian UTF-16 bytes to chars
    public static char[] bytesToChars(byte[] a, int offset, int len){
    	// Two bytes make one char; with an odd len, the last byte is ignored.
    	char results[] = new char[len>>1];
    	for(int i = 0;i<results.length;i++){
    		results[i] = (char) ((a[offset+i*2]&0xff)<<8|a[offset+i*2+1]&0xff);
    	}
    	return results;    	
	}	    
    
	 /**
	  * Each char becomes a high byte then a low byte: 'A' (0x0041) becomes 0x00, 0x41, the inverse
	  * of bytesToChars.
	  */
	 public static byte[] charsToBytes(final char chars[]){
    	byte results[] = new byte[2*chars.length];
		for(int i = 0;i < chars.length;i++){
			results[i*2] = (byte) ((chars[i]&0xff00)>>8);
			results[i*2+1] = (byte) (chars[i]&0xff);
		}
    	return results;    	
    }
	 
	 /**
	  * Drops every parsed story array so the next story screen has to load a pack again.
	  */
	 public static void clearStoryData(){
			dataCounts = null;
			storyIndexes = null;
	        storyIntro = null;
			storyEnding = null;
			storyTitles = null;
			storyOpponentTitles = null;
			storyOpponentNames = null;
			storyMapBytes = null;
			storyMarkerBytes = null;
			storyBytes = null;
			storyStrings = null;
			storyPortraitBytes = null;
			storyFlags = null;
	 }
	 
	/**
	 * currentLines must be set first; scrollMax becomes the last line index.
	 */
	public static void resetScroll() {
	    lineOffset = 0;
	    scrollMax = currentLines.length - 1;
	  }

	/**
	 * Keeps empty pieces between adjacent separators: "a,b,,c" split on "," gives a, b, "", c.
	 * Text without the separator comes back as one element.
	 */
	public static String[] splitString(String text,String split){
		Vector vector = new Vector();
		int j = 0,k = 0;
		while(k>-1){
			k = text.indexOf(split,j);
			if(k>=j){
				vector.addElement(text.substring(j, k));
				j = k+split.length();
			}
		}
		vector.addElement(text.substring(j, text.length()));
		String strings[] = new String[vector.size()];
		for(int i = 0;i<strings.length;i++){
			strings[i] = (String)vector.elementAt(i);
		}
		return strings;
	}

	/**
	 * Message keys arrive as indices into netKeys and are turned back into names by stringAt; NOP
	 * and empty messages are ignored. A "new" message is queued and sets moveDelay to 2 in three
	 * cases: move kind 4 coming from the seat just before this one (seat 3 when localSeat is 0),
	 * move kind 2, or move kind 1 with subtype 5 or 7.
	 */
	public void handleNetMessage(String msg) {
		Object object = null;
		Deck game = instance.currentGame;
		if (msg != null && !msg.equals("") && !msg.equals(instance.stringIndex("NOP"))){
			String tokens[] = splitBetween(msg, "",":");
			tokens[0] = instance.stringAt(tokens[0]);
			tokens[1] = instance.stringAt(tokens[1]);
			if(tokens[0].equals("SYV")){
				if(tokens[1].equals("new")){
					netMessages.addElement(tokens[2]+":"+tokens[3]+":"+tokens[4]+":"+tokens[5]+":"+tokens[6]);
					if(Integer.parseInt(tokens[4])==4&&(Integer.parseInt(tokens[2])+1)%4==Deck.localSeat
							||Integer.parseInt(tokens[4])==2||Integer.parseInt(tokens[4])==1
							&&(Integer.parseInt(tokens[5])==5||Integer.parseInt(tokens[5])==7)){
						moveDelay = 2;
					}else{
						moveDelay = 12;
					}
				}else if(tokens[1].equals("w_l_r") && netReady){
					System.out.println("SYN>>>>>>11");
					// The joining peer takes seat 2 and shuffles with the initiator's seed, so
					// both hold identical walls before dealing.
					Deck.roundWind = Integer.parseInt(tokens[2]);
					Deck.dealerSeat = Integer.parseInt(tokens[3]);
					shuffleSeed = Long.parseLong(tokens[4]);
					Deck.localSeat = 2;
					game.wall = Deck.shuffle(shuffleSeed);
					gameHandler.dealTiles();
					gameHandler.advanceTurn();
					instance.turnState = 6;
				}
				System.out.println("SYN>>>>>>OK!");
			}else if(tokens[0].equals("SYA")){
				System.out.println("SYNARR>>>>>>0K");
			}else if(tokens[0].equals("SAV")){
				System.out.println("SYNARRVAL>>>>>>200");
			}
			return;
		}
	}
	
	/**
	 * Clears ids to the "-1" sentinel and empties all queues; lastUpdateTime 0 makes the next
	 * timed poll in run due at once.
	 */
	public void resetNetwork(){
		teamId = "-1";
		opponentId = "-1";
		matchId = "-1";
		stateToken = "-1";
		
		incomingQueue = new Vector();
		instance.clearOutgoing();
		instance.clearResponse();
		instance.clearParams();
		
		lastUpdateTime = 0;
		sentCount = 0;
	}
	
	/**
	 * Flattens each [title, body] pair into a title line followed by the wrapped body, and records
	 * where each title starts. For entries of 5 and 10 lines, listIndexes is {0, 5}, listSize is
	 * 15 and scrollMax is ((15 - 8) >> 1) + 1 = 4.
	 */
	public void setListItems(String[][] texts){
		listSize = 0;
		visibleLines = 9;
		scrollPos = 0;
		String[][] entries = new String[texts.length][];
		listIndexes = new int[texts.length];

		for(int i = 0;i<texts.length;i++){
				String[] lines = GameScreen.wrapText(texts[i][1], 144);
				String[] entry = new String[lines.length+1];
				entry[0] = texts[i][0];
				for(int j = 0;j<lines.length;j++){
					entry[j+1] = lines[j];
				}
				entries[i] = entry;
				
				if(i==0){
					listIndexes[i] = 0;
				}else{
					listIndexes[i] = listSize;
				}
				listSize += entries[i].length;					
		}
		
		listItems = new String[listSize];
		scrollMax = (listItems.length - visibleLines + 1>>1)+1;
		
		for (int i = 0, j = 0; i < entries.length; i++) {
			for (int k = 0; k < entries[i].length; k++) {
				listItems[j] = entries[i][k];
				j++;
			}
		}
	}
	
	/**
	 * In mode 0 it reports matchResult against the current match id. Otherwise handOutcome 1 is
	 * reported as 0, 2 as 1 and anything else as 2, with no match id. A failed report sets an
	 * error message and shows the error screen.
	 */
	public void connectGame(){
		if(instance.gameMode!=0){
			matchKey = "-1";
		}else{
			matchKey = instance.matchIds[roundIndex];
		}
		
		if(gameMode==0){
			reconnectResult = instance.endGame(matchResult, fanTotal);
		}else{
			int result = 2;
			if(handOutcome==1){
				result = 0;
			}else if(handOutcome==2){
				result = 1;
			}
			reconnectResult = instance.endGame(result, fanTotal);
		}
			
		if(reconnectResult != 0){
			instance.errorMessage = "连线失败";
			instance.changeScreen(999);
		}
	}

	/**
	 * sound.dat uses the same layout as res.dat. Each entry is registered under its index as a
	 * string ("0", "1", and so on), and an entry already under that name is removed first, so
	 * loading twice leaves no duplicates. Types 0 and 1 become Nokia Sound objects with format
	 * code 1 or 5, type 3 becomes a realised MIDI Player at volume 50, and entries of any other
	 * type or that fail to build are skipped.
	 */
	public synchronized void loadSounds(){
		try{
			InputStream in = (new Object()).getClass().getResourceAsStream("/sound.dat");
			int num = readInt24(in);
			int length = 0;
			int[][] soundIndex = new int[num][2];
			for(int i = 0;i<num;i++){
				soundIndex[i][0] = readInt24(in);
				length += readInt24(in);
				soundIndex[i][1] = length;
			}
			byte soundBytes[] = new byte[length];
			int unusedValue = -1;
			int index = 0;
			while(index<length){
				int read = in.read();
				soundBytes[index] = (byte)(0xff&read);
				index++;
				if(read<0){
					break;
				}
			}
			in.close();
			int unusedCount = 0;
			Object unusedObject = null;
			Object sound = null;
			int unusedIndex = 0;
			String unusedName = "";
			int offset = 0;
			int size = soundIndex[0][1];
			for(int i = 0;i<num;i++){
				int loaded = 0;
				String name = String.valueOf(i);
				if(i>0){
					offset = soundIndex[i-1][1];
					size = soundIndex[i][1]-offset;
				}
				byte data[] = new byte[size];
				System.arraycopy(soundBytes, offset, data, 0, size);
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				if(soundManager.names.contains(name)){
					int indexOf = soundManager.names.indexOf(name);
					soundManager.names.removeElementAt(indexOf);
					soundManager.sounds.removeElementAt(indexOf);
					soundManager.types.removeElementAt(indexOf);
				}
				int type = soundIndex[i][0];
				switch(type){
				case 0:
				case 1:
					try{
						if(type==0){
							sound = new Sound(data, 1);
						}else if(type==1){
							sound = new Sound(data, 5);
						}
						((Sound)sound).setGain(250);
						loaded = 1;
						break;
					}catch(Exception e){
						loaded = 0;
						break;
					}
				case 3:
					{
						int unusedLevel = 0;
						try{
							Player player = Manager.createPlayer(stream, "audio/midi");
							player.realize();
							((VolumeControl)player.getControl("VolumeControl")).setLevel(50);
							sound = player;
							loaded = 1;
							break;
						}catch(Exception e){
							loaded = 0;
							break;
						}
					}
				default:
					break;
				}
				if(loaded==1){
					soundManager.names.addElement(String.valueOf(name));
					soundManager.sounds.addElement(sound);
					soundManager.types.addElement(new Integer(type));
				}
			}
			Object unusedPlayer = null;
			Object unusedStream = null;
			return;
		}catch(Exception e){}
	}

	/**
	 * Opening with create set to true creates the store if needed; it is closed at once.
	 */
	public boolean createRecordStore(String name){
		try{
			RecordStore.openRecordStore(name, true).closeRecordStore();
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Opening without create fails when the store is absent; any failure is reported as false.
	 */
	public boolean recordStoreExists(String name){
		try{
			RecordStore.openRecordStore(name, false).closeRecordStore();
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Returns the new record id, or -1 on failure; ids in a new store start at 1.
	 */
	public int addRecord(String name, byte[] data, int offset, int length){
		int recordId = -1;
		RecordStore store = null;
		try{
			store = RecordStore.openRecordStore(name, false);
			int newId = store.addRecord(data, offset, length);
			store.closeRecordStore();
			recordId = newId;
		}catch(Exception e){
			closeStore(store);
		}
		return recordId;
	}

	public boolean setRecordData(String name, byte[] data, int offset, int length, int recordId){
		boolean done = false;
		RecordStore store = null;
		try{
			store = RecordStore.openRecordStore(name, false);
			store.setRecord(recordId, data, offset, length);
			store.closeRecordStore();
			done = true;
		}catch(Exception e){
			closeStore(store);
		}
		return done;
	}

	/**
	 * Returns an empty array on any failure, for example a missing store or record id.
	 */
	public byte[] getRecordData(String name, int recordId){
		Object unused = null;
		RecordStore store = null;
		try{
			store = RecordStore.openRecordStore(name, false);
			byte[] record = store.getRecord(recordId);
			store.closeRecordStore();
			return record;
		}catch(Exception e){
			closeStore(store);
			return new byte[0];
		}
	}

	// closes a store left open by a failed operation
	public static void closeStore(RecordStore store){
		try{
			store.closeRecordStore();
		}catch(Exception e){}
	}

	// merges newly received chat lines in front of the list, keeping at most 200 lines
	public void rebuildMessageList(){
		// New messages go first, in the order received. The old lines follow, and the list is cut
		// off at 200 lines. Old title indexes move down by the number of new lines, and those that
		// would land at 200 or beyond are dropped. scrollPos moves by half the new line count,
		// since scrolling goes two lines per step, so the view stays on the same content.
		doChatRoom();
		chatText = "";
		hasChat = false;
		System.out.println("Y"+listIndexes.length);
		String[][] wrapped = new String[chatMessages.length][];
		int total = 0;
		int titleLines = 0;
		// Even or odd message positions are the title lines, chosen so the last new message takes
		// the other role from the first old line and titles and bodies keep alternating. With no
		// old lines, the last new message counts as a title.
		int titleParity = 1;
		if(listIndexes.length>0){
			if(listIndexes[0]==0){
				if(chatMessages.length%2==0){
					titleParity = 0;
				}
			}else if(chatMessages.length%2==1){
				titleParity = 0;
			}
		}else if(chatMessages.length%2==1){
			titleParity = 0;
		}
		for(int i = 0;i<chatMessages.length;i++){
			wrapped[i] = GameScreen.wrapText(instance.chatMessages[i], 144);
			total += wrapped[i].length;
			if(i%2==titleParity){
				titleLines += wrapped[i].length;
			}
		}
		System.out.println("Z"+total);
		listSize = total+listItems.length;
		if(listSize>200){
			listSize = 200;
		}
		String[] items = new String[listSize];
		int kept = listIndexes.length;
		for(int i = listIndexes.length-1;i>=0&&listIndexes[i]+total>=200;i--){
			kept--;
		}
		System.out.println("A");
		int[] indexes = new int[titleLines+kept];
		int pos = 0;
		int count = 0;
		for(int i = 0;i<wrapped.length;i++){
			int j = 0;
			for(;j<wrapped[i].length&&pos<listSize;pos++,j++){
				items[pos] = wrapped[i][j];
				if(i%2==titleParity){
					indexes[count] = pos;
					count++;
				}
			}
		}
		System.out.println("B");
		for(int i = pos;i<listSize;i++){
			items[i] = listItems[i-pos];
		}
		System.out.println("C"+indexes.length);
		for(int i = count;i<indexes.length;i++){
			indexes[i] = listIndexes[i-count]+pos;
		}
		System.out.println("D "+listSize);
		listIndexes = indexes;
		listItems = items;
		// For example, 30 lines with visibleLines 9 give (30 - 9 + 1) / 2 + 1 = 12; short lists
		// are raised to at least 1.
		scrollMax = (listItems.length-visibleLines+1)/2+1;
		if(scrollMax<1){
			scrollMax = 1;
		}
		lastActivityTime = System.currentTimeMillis();
		scrollPos += total/2;
		if(scrollPos>=scrollMax){
			scrollPos = scrollMax-1;
		}
	}
}
