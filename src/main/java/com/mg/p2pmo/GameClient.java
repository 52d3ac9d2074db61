package com.mg.p2pmo;

import com.albedor.HttpLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public abstract class GameClient extends Thread {
  public String lobbyCode = "NIL";
  public int resultCode = -1;
  public int paramCount = 0;
  public Vector paramNames = new Vector();
  public Vector paramValues = new Vector();
  public String token = null;
  public String pendingToken = null;
  public String errorMessage = null;
  public String billingMessage = "";
  public String accountId = "";
  public String passwordText = "";
  public String confirmPasswordText = "";
  public String oldPasswordText = "";
  public String nickname = "";
  public String[] matchList = new String[0];
  public String[] matchIds = new String[0];
  public static String opponentPicPath = "";
  public static String region = "";
  public static String opponentRegion = "";
  public static String location = "";
  public static String opponentLocation = "";
  public static int regIdx = 10;
  public static int avatarIdx = 0;
  public static int opponentRegIdx = 0;
  public static int opponentFlag = 0;
  public static String title = "";
  public static String newWorldTitle = "";
  public int avatarId = 0;
  public static String opponentTitle = "";
  public static String opponentNewTitle = "";
  public static String opponentNickname = "";
  public static int startCount = 5;
  public static int secondCount = 5;
  public static int thirdCount = 5;
  public static int fourthCount = 3;
  public static int fame = 0;
  public static int newWorldExp = 0;
  public static int newWorldLevelExp = 0;
  public int timeoutLimit = 999;
  public static int levelExp = 0;
  public static int scoreWin = 5;
  public static int scoreDraw = 5;
  public static int scoreLose = 5;
  public static int scoreQuit = 3;
  public String challengeId = "-1";
  public boolean isChallenged = false;
  public String pendingChallengeId = "-1";
  public boolean invitePending = false;
  public static int opponentExp = 0;
  public static int opponentRank = 0;
  public static int opponentBonus = 2;
  public static int experience = 0;
  public static int playerLevel = 1;
  public int fieldCount = 0;
  public Vector fieldNames = new Vector();
  public Vector fieldValues = new Vector();
  public String sessionId = "-1";
  public String userId = "-1";
  public String teamId = "-1";
  public String matchId = "-1";
  public String roundId = "-1";
  public String stateToken = "";
  public int sentCount = 0;
  public String matchKey = "-1";
  public boolean canChat = false;
  public boolean opponentWithdrew = false;
  public boolean reservedFlag = false;
  public boolean standbyFlag = false;
  public static int opponentGroup;
  public static String rankText = "1";
  public static String scoreText = "1";
  public static String[] rankNumbers = new String[] { "1" };
  public static String[] rankNames = new String[] { "1" };
  public static String[] rankScores = new String[] { "1" };
  public String chatMessageId = "00";
  public String chatText = "";
  public boolean hasChat = false;
  public String[] chatMessages = new String[0];
  public static int groupIndex = 0;
  public static final String[] groupNames = { "1", "2", "3", "4" };
  public static final String[] slotNames = { "", "", "", "" };
  public static final String[] scratchStrings = { "", "", "", "" };
  public static final String[] serverGroups = { "1", "2", "3", "4" };
  public static final int[] scoreTable = {};
  public static final int[] rankTable = {};
  public String userTag = "";
  public String serialNumber = "";
  public String swPost = "";
  public String[] infoLines = { "", "", "" };
  public String extraText = "";
  public String noteText = "";
  public String statusText = "";
  public static String sharedText = "";
  public static boolean onlineMode = true;
  public static long timeoutMillis = 180000L;
  public static long pingTime = 0L;
  public boolean busy = false;
  public Vector netKeys = new Vector();
  public Vector carryOver = new Vector();
  public Vector carryOverLine = new Vector();
  public long lastUpdateTime = 0L;
  public int photoCount = 8;
  public static String photoRoot = "";
  public String[] storyNames = new String[0];
  public String[] storyPaths = new String[0];
  public static String[] textTable = {"", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "",
          "", "", "", "", "",
          "", "", "", "",
          "", "", ""};
  private static byte[] cipherKey = { 0x5A };
  private static byte[] base64Chars = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };

  // Replaces "-1," with "$", run-length compresses the result and prefixes its hash code.
  public String encodeData(String paramString)
  {
    String str = null;
    boolean bool = false;
    paramString = replaceAll(paramString, "-1,", "$");
    paramString = compressRuns(paramString);
    str = paramString.hashCode() + "|" + paramString;
    if (bool) {
      System.out.println("ERROR: ENCODE ERROR!!!");
      return null;
    }
    return str;
  }

  // Returns null unless the hash prefix matches the payload.
  public String decodeData(String paramString)
  {
    int i = 1;

    String str = null;
    int j = paramString.indexOf("|");
    try
    {
      if (j > 0) {
        int k = 0;
        k = Integer.parseInt(paramString.substring(0, j));
        str = paramString.substring(j + 1);
        
        if (str.hashCode() == k) {
          str = replaceAll(expandRuns(str), "$", "-1,");
          i = 0;
        }
      }
    } catch (Exception localException) {}
    if (i != 0)
      return null;
    return str;
  }

  // XORs the data with the static key and the given key, rotates it by a key hash and Base64-encodes it.
  public static String xorEncrypt(String paramString1, String paramString2)
  {
    byte[] arrayOfByte1 = null;
    byte[] arrayOfByte2 = null;
    byte[] arrayOfByte3 = null;

    int j = 0;
    int k = 0;

    if (paramString2 == null)
      return null;
    if (paramString1 == null)
      return paramString2;
    arrayOfByte1 = paramString2.getBytes();
    arrayOfByte2 = paramString1.getBytes();
    int m = 0;
    for (int n = 0; n < arrayOfByte2.length; n++)
      m = m << 3 ^ arrayOfByte2[n];
    if (m < 0)
      m = -m;
    int i1 = m % arrayOfByte1.length;
    arrayOfByte3 = new byte[arrayOfByte1.length];

    for (int i2 = 0; i2 < arrayOfByte1.length; i2++) {
      arrayOfByte3[((i2 + i1) % arrayOfByte1.length)] = ((byte)(arrayOfByte1[i2] ^ cipherKey[((i2 + j) % cipherKey.length)] ^ arrayOfByte2[((i2 + k) % arrayOfByte2.length)]));
    }
    return "" + new String(base64Encode(arrayOfByte3));
  }

  public static byte[] base64Encode(byte[] paramArrayOfByte)
  {
    byte[] arrayOfByte1 = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    int[] arrayOfInt = new int[3];

    if ((paramArrayOfByte == null) || (paramArrayOfByte.length == 0)) return null;
    localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte);
    try
    {
      int j = paramArrayOfByte.length;
      int k;
      if ((k = j % 3) != 0) {
        j += (3 - k);
      }
      int m = j * 4 / 3;
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(m);
      while ((arrayOfInt[0] = localByteArrayInputStream.read()) != -1) {
        arrayOfInt[1] = localByteArrayInputStream.read();
        arrayOfInt[2] = localByteArrayInputStream.read();
        localByteArrayOutputStream.write(base64Chars[(arrayOfInt[0] >> 2)]);
        if (arrayOfInt[1] != -1) {
          localByteArrayOutputStream.write(base64Chars[(arrayOfInt[0] << 4 & 0x30 | arrayOfInt[1] >> 4)]);
          if (arrayOfInt[2] != -1) {
            localByteArrayOutputStream.write(base64Chars[(arrayOfInt[1] << 2 & 0x3C | arrayOfInt[2] >> 6)]);

            localByteArrayOutputStream.write(base64Chars[(arrayOfInt[2] & 0x3F)]);
          }
          else {
            localByteArrayOutputStream.write(base64Chars[(arrayOfInt[1] << 2 & 0x3C)]);

            localByteArrayOutputStream.write(61);
            break;
          }
        }
        else {
          localByteArrayOutputStream.write(base64Chars[(arrayOfInt[0] << 4 & 0x30)]);

          localByteArrayOutputStream.write(61);
          localByteArrayOutputStream.write(61);
          break;
        }
      }localByteArrayOutputStream.flush();
      arrayOfByte1 = localByteArrayOutputStream.toByteArray();
      localByteArrayInputStream.close();
      localByteArrayOutputStream.close();
    }
    catch (Exception localException) {
    }
    return arrayOfByte1;
  }

  public static String replaceChar(String paramString1, char paramChar, String paramString2)
  {
    String str = null;
    int i = 0;
    if (paramString1 == null)
      return null;
    int j = paramString1.indexOf(paramChar);
    str = paramString1;
    for (; j >= 0; i++) {
      str = str.substring(0, j) + paramString2 + str.substring(j + 1);
      j = str.indexOf(paramChar, j);
    }
    return str;
  }

  public static String replaceAll(String paramString1, String paramString2, String paramString3)
  {
    String str = null;
    int i = 0;
    if (paramString1 == null)
      return null;
    int j = paramString1.indexOf(paramString2);
    str = paramString1;
    for (; j >= 0; i++) {
      str = str.substring(0, j) + paramString3 + str.substring(j + paramString2.length());
      j = str.indexOf(paramString2, j);
    }
    return str;
  }

  // Writes runs of more than four equal characters as the character followed by "*count*".
  public String compressRuns(String paramString)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    String str1 = null;
    String str2 = null;
    int i = 0;
    if (paramString == null) return null;
    for (int j = 0; j < paramString.length(); j++) {
      str2 = paramString.substring(j, j + 1);
      if ((str1 == null) || (!str2.equals(str1))) {
        if (str1 != null) {
          if (i > 4) {
            localStringBuffer.append(str1);
            localStringBuffer.append("*" + i + "*");
          }
          else {
            for (int k = 0; k < i; k++) {
              localStringBuffer.append(str1);
            }
          }
        }
        if (str2.equals("|")) {
          str1 = null;
          localStringBuffer.append(str2);
          i = 1;
        }
        else {
          str1 = str2;
          i = 1;
        }
      }
      else {
        i++;
      }
    }

    if (str1 != null) {
      if (i > 4) {
        localStringBuffer.append(str1);
        localStringBuffer.append("*" + i + "*");
      }
      else {
        for (int k = 0; k < i; k++) {
          localStringBuffer.append(str1);
        }
      }
    }
    return localStringBuffer.toString();
  }

  public String expandRuns(String paramString)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    int i = 0;
    int j = 0;
    int k = 0;
    String str = null;
    int m = -1;
    int n = paramString.indexOf("*", j);
    try {
      while ((n >= 0) && (j >= 0)) {
        j = paramString.indexOf("*", n + 1);
        if (j > n)
        {
          localStringBuffer.append(paramString.substring(i, n - 1));
          try {
            str = paramString.substring(n - 1, n);
            m = Integer.parseInt(paramString.substring(n + 1, j));
          } catch (Exception localException) {
            m = 0;
          }
          for (k = 0; k < m; k++)
            localStringBuffer.append(str);
          i = j + 1;
        }
        n = paramString.indexOf("*", i);
      }
    }
    catch (Exception localException) {
    }
    localStringBuffer.append(paramString.substring(i));
    return localStringBuffer.toString();
  }

  // Collects the trimmed texts found between each start marker and the following end marker.
  public static String[] splitBetween(String paramString1, String paramString2, String paramString3)
  {
    int i = -1;
    int j = -1;
    Vector localVector = new Vector();
    if ((paramString1 != null) && (paramString2 != null) && (paramString3 != null)) {
      i = paramString1.indexOf(paramString2);
      while (i >= 0) {
        j = paramString1.indexOf(paramString3, i);
        if (j < 0) {
          localVector.addElement(paramString1.substring(i + paramString2.length(), paramString1.length()).trim());
          i = -1;
          continue;
        }
        localVector.addElement(paramString1.substring(i + paramString2.length(), j).trim());
        i = paramString1.indexOf(paramString2, j + 1);
      }
    }
    String[] arrayOfString = new String[localVector.size()];
    for (int k = 0; k < arrayOfString.length; k++) {
      arrayOfString[k] = (String)localVector.elementAt(k);
    }
    if (localVector != null) {
      localVector.removeAllElements();
    }
    return arrayOfString;
  }

  public int sendDummy()
  {
    this.busy = true;
    this.resultCode = 0;

    this.token = "dummy";

    this.busy = false;
    return this.resultCode;
  }

  public int clearResult()
  {
    this.busy = true;
    this.resultCode = 0;

    this.busy = false;
    return this.resultCode;
  }

  public int logoutLobby()
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    addParam("sess", this.sessionId);
    addParam("token", this.token);

    this.resultCode = sendRequest("http://203.0.113.10/app/game_logoutlobby.jsp");

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int requestLogin()
  {
    int i = 0;
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    addParam("pwd", xorEncrypt(this.accountId, this.passwordText));
    addParam("group", groupNames[groupIndex]);
    addParam("ver", "1.5.2");
    addParam("mod", "");
    addParam("token", this.token);
    this.resultCode = sendRequest("http://203.0.113.10/app/game_login.jsp");

    if ((this.resultCode == 0) || (this.resultCode == 2001)) {
      try {
        i = getInt("MATCH_TOTAL");
        this.matchList = new String[i];
        this.matchIds = new String[i];
        for (int j = 0; j < i; j++) {
          this.matchIds[j] = getField("MATCH_ID_" + j);
          this.matchList[j] = getField("MATCH_LIST_" + j);
        }
        this.userId = getField("USER_ID");
        this.sessionId = getField("SESS_ID");
        this.avatarId = getInt("AVATOR");
        scoreWin = getInt("DEFENSE");
        scoreDraw = getInt("ATTACK");
        scoreLose = getInt("SPEED");
        scoreQuit = getInt("LUCK");

        experience = getInt("EXP");
        levelExp = getInt("LVEXP");
        playerLevel = getInt("LEVEL");
        title = getField("TITLE");
        fame = getInt("FAME");

        newWorldExp = getInt("NW_EXP");
        newWorldLevelExp = getInt("NW_LVEXP");
        newWorldTitle = getField("NW_TITLE");

        regIdx = getInt("REG_IDX");
        avatarIdx = getInt("LOC_IDX");
        region = getField("REGION");
        location = getField("LOCATION");

        this.photoCount = getInt("TOTALPIC");
        photoRoot = getField("PHOTOROOT");
        this.nickname = getField("NICKNAME");
        this.billingMessage = getField("BILLMSG");

        this.userTag = getField("USERTAG");
        this.serialNumber = getField("SERIAL");
        this.swPost = getField("SW_POST");

        this.challengeId = getField("CGID");

        this.lobbyCode = getField("LOBBY");
      } catch (Exception localException) {
        this.resultCode = 2000;
        this.errorMessage = "很抱歉,发生未知的网络错误.";
      }
    }

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int updateProfile()
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    addParam("nickname", this.nickname);
    addParam("sess", this.sessionId);
    addParam("group", groupNames[groupIndex]);
    addParam("reg_idx", String.valueOf(regIdx));
    addParam("loc_idx", String.valueOf(avatarIdx));
    this.resultCode = sendRequest("http://203.0.113.10/app/game_updateprofile.jsp");

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int updateAvatar()
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.userId);
    addParam("avator", String.valueOf(this.avatarId));
    addParam("sess", this.sessionId);
    addParam("group", groupNames[groupIndex]);
    this.resultCode = sendRequest("http://203.0.113.10/app/game_updateavator.jsp");

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int fetchStory(int paramInt)
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.userId);
    addParam("sess", this.sessionId);
    addParam("group", groupNames[groupIndex]);

    addParam("ver", "1.5.2");
    addParam("mod", "");
    this.resultCode = sendRequest("http://203.0.113.10/app/game_story.jsp");

    if (this.resultCode == 0) {
      int i = 0;
      i = getInt("STORY_TOTAL");
      this.storyNames = new String[i];
      this.storyPaths = new String[i];

      for (int j = 0; j < i; j++) {
        this.storyNames[j] = getField("STORY_NAME_" + j);
        this.storyPaths[j] = getField("STORY_PATH_" + j);
      }
    }

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int enterGame(String paramString)
  {
    this.busy = true;
    String str1 = null;
    int i = 0;
    boolean bool = true;
    String[] parts = null;

    String str2 = "";

    this.matchKey = paramString;

    String[] arrayOfString = new String[this.carryOverLine.size()];
    if ((arrayOfString != null) && (arrayOfString.length > 0)) {
      for (i = 0; i < arrayOfString.length; i++) {
        arrayOfString[i] = this.carryOverLine.elementAt(i).toString();
        str2 = str2 + arrayOfString[i] + "|";
      }
    }
    else
    {
      str2 = stringIndex("NOP");
    }

    addParam("sess", this.sessionId);
    if (this.isChallenged)
      addParam("match", this.challengeId);
    else
      addParam("match", this.matchKey);
    addParam("group", groupNames[groupIndex]);

    this.teamId = this.userId;
    addParam("gid", this.matchId);
    addParam("rid", this.stateToken);
    addParam("sid", this.teamId);
    addParam("seq", String.valueOf(this.sentCount));
    addParam("data", encodeData(str2));
    addParam("ver", "1.5.2");
    addParam("mod", "");
    addParam("token", this.token);
    if (this.isChallenged)
      addParam("cg", "1");
    else {
      addParam("cg", "0");
    }
    this.resultCode = sendRequest("http://203.0.113.10/app/game_entergame.jsp");

    if (this.resultCode == 0) {
      str1 = getField("DATA");
    }
    if (str1 != null) str1 = decodeData(str1);
    bool = (str1 == null) || (str1.equals(""));

    if (!bool) {
      parts = splitBetween(str1, "", "|");
      bool = (parts == null) || (parts.length < 5);
    }
    if (!bool) {
      this.matchId = parts[0];
      this.teamId = parts[1];
      this.roundId = parts[2];
      try {
        i = Integer.parseInt(parts[3]);
        if (i < 0) bool = true; 
      }
      catch (Exception localException) { bool = true;
      }

    }

    if (!bool)
    {
      this.lastUpdateTime = System.currentTimeMillis();
      if ((arrayOfString != null) && (arrayOfString.length > 0)) {
        for (i = 0; i < arrayOfString.length; i++)
          this.carryOverLine.removeElementAt(0);
        this.sentCount += arrayOfString.length;
      }
      else if (str2.equals(stringIndex("NOP"))) {
        this.sentCount += 1;
      }
      this.stateToken = parts[3];
      if (parts.length > 5) {
        for (i = 5; i < parts.length; i++) {
          this.carryOver.addElement(parts[i]);
        }
      }

    }

    if (this.resultCode == 0) {
      if ((this.roundId != null) && (!this.roundId.equals("-1"))) {
        opponentGroup = getInt("O_GROUP");

        opponentExp = getInt("O_EXP");
        opponentRank = getInt("O_RANK");
        startCount = getInt("O_ATTACK");
        secondCount = getInt("O_DEFENSE");
        thirdCount = getInt("O_SPEED");
        fourthCount = getInt("O_LUCK");
        opponentTitle = getField("O_TITLE");
        opponentNewTitle = getField("O_NW_TITLE");
        opponentNickname = getField("O_NICKNAME");
        opponentBonus = getInt("O_LEVEL");
        opponentPicPath = getField("O_PICPATH");
        opponentRegIdx = getInt("O_REG_IDX");
        opponentFlag = getInt("O_LOC_IDX");
        opponentRegion = getField("O_REGION");
        opponentLocation = getField("O_LOCATION");
        this.canChat = ((getField("CANCHAT").equals("1")) || (getField("CANCHAT").equals("Y")));

        this.isChallenged = false;
        this.challengeId = "-1";
      }
      else if ((this.isChallenged) && (getField("O_WITHDRAW").equals("1"))) {
        this.opponentWithdrew = true;
      }
    }
    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int leaveGame()
  {
    this.busy = true;
    this.teamId = this.userId;

    addParam("sess", this.sessionId);
    addParam("match", this.matchKey);

    addParam("group", groupNames[groupIndex]);
    addParam("gid", this.matchId);
    addParam("rid", this.stateToken);
    addParam("sid", this.teamId);

    this.resultCode = sendRequest("http://203.0.113.10/app/game_leavegame.jsp");

    if (this.resultCode == 0) {
      while (this.carryOverLine.size() > 0) {
        this.carryOverLine.removeElementAt(0);
      }
      while (this.carryOver.size() > 0) {
        this.carryOver.removeElementAt(0);
      }
      this.sentCount = 0;
      this.stateToken = "";

      this.matchId = "-1";
      this.roundId = "-1";
      this.lastUpdateTime = System.currentTimeMillis();
    }
    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int fetchLeagueTable()
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.userId);
    addParam("sess", this.sessionId);
    addParam("group", groupNames[groupIndex]);
    addParam("match", this.matchKey);
    this.resultCode = sendRequest("http://203.0.113.10/app/game_leaguetable.jsp");

    if (this.resultCode == 0) {
      int i = 0;
      i = getInt("RANK_TOTAL");

      rankText = getField("RANK");
      scoreText = getField("SCORE");

      rankNumbers = new String[i];
      rankNames = new String[i];
      rankScores = new String[i];

      for (int j = 0; j < i; j++) {
        rankNumbers[j] = getField("O_RANK_" + j);
        rankNames[j] = getField("O_NAME_" + j);
        rankScores[j] = getField("O_SCORE_" + j);
      }
    }

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int updatePassword() {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    addParam("pwd", xorEncrypt(this.accountId, this.oldPasswordText));
    addParam("newpwd", xorEncrypt(this.accountId, this.passwordText));
    this.resultCode = sendRequest("http://203.0.113.10/app/game_updatepassword.jsp");

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int endGame(int paramInt1, int paramInt2)
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    this.teamId = this.userId;
    addParam("sid", this.teamId);
    addParam("sess", this.sessionId);
    addParam("match", this.matchKey);
    addParam("group", groupNames[groupIndex]);
    addParam("gid", this.matchId);
    addParam("oid", this.roundId);
    addParam("ogid", String.valueOf(opponentGroup));

    addParam("attack", String.valueOf(scoreDraw));
    addParam("defense", String.valueOf(scoreWin));
    addParam("speed", String.valueOf(scoreLose));
    addParam("luck", String.valueOf(scoreQuit));

    addParam("result", String.valueOf(paramInt1));
    addParam("fan", String.valueOf(paramInt2));
    this.resultCode = sendRequest("http://203.0.113.10/app/game_endgame.jsp");

    if (this.resultCode == 0) {
      scoreWin = getInt("DEFENSE");
      scoreDraw = getInt("ATTACK");
      scoreLose = getInt("SPEED");
      scoreQuit = getInt("LUCK");

      experience = getInt("EXP");
      levelExp = getInt("LVEXP");
      playerLevel = getInt("LEVEL");
      title = getField("TITLE");
      fame = getInt("FAME");

      newWorldExp = getInt("NW_EXP");
      newWorldLevelExp = getInt("NW_LVEXP");
      newWorldTitle = getField("NW_TITLE");
    }

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public void clearParams()
  {
    this.paramCount = 0;
    this.paramNames.removeAllElements();
    this.paramValues.removeAllElements();
  }

  public void clearResponse() {
    this.fieldCount = 0;
    this.fieldNames.removeAllElements();
    this.fieldValues.removeAllElements();
  }

  public void addParam(String paramString1, String paramString2)
  {
    if (this.paramNames.contains(paramString1)) {
      this.paramValues.setElementAt(urlEncode(paramString2), this.paramNames.indexOf(paramString1));
    }
    else {
      this.paramNames.addElement(paramString1);
      this.paramValues.addElement(urlEncode(paramString2));
    }
    this.paramCount = this.paramNames.size();
  }

  public void addField(String paramString1, String paramString2)
  {
    if (this.fieldNames.contains(paramString1)) {
      this.fieldValues.setElementAt(HttpLoader.decodeUtf8(HttpLoader.toUtf8(paramString2.toCharArray())), this.fieldNames.indexOf(paramString1));
    }
    else {
      this.fieldNames.addElement(paramString1);
      this.fieldValues.addElement(HttpLoader.decodeUtf8(HttpLoader.toUtf8(paramString2.toCharArray())));
    }
    this.fieldCount = this.fieldNames.size();
  }

  public String getField(String paramString)
  {
    String str = "";
    if (this.fieldNames.contains(paramString)) {
      str = this.fieldValues.elementAt(this.fieldNames.indexOf(paramString)).toString();
    }
    return str;
  }

  public int getInt(String paramString) {
    try {
      return Integer.parseInt(getField(paramString)); } catch (Exception localException) {
    }
    return -1;
  }

  public long getLong(String paramString)
  {
    try
    {
      return Long.parseLong(getField(paramString)); } catch (Exception localException) {
    }
    return -1L;
  }

  // Sends the collected parameters to the URL and stores the response fields; returns RETCODE or 9999.
  public int sendRequest(String paramString) {
    String str1 = null;
    String[] arrayOfString1 = null;

    int i = -1;
    this.errorMessage = "";
    clearResponse();

    if (paramString == null) return -1;
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(paramString);
    if (this.paramCount > 0) {
      localStringBuffer.append("?");
      for (int j = 0; j < this.paramCount; j++) {
        localStringBuffer.append(HttpLoader.encodeSpaces(this.paramNames.elementAt(j).toString()) + "=" + HttpLoader.encodeSpaces(this.paramValues.elementAt(j).toString()));

        if (this.paramCount - j > 1) {
          localStringBuffer.append("&");
        }
      }
    }
    try
    {
      str1 = HttpLoader.fetchString(localStringBuffer.toString());
    } catch (Exception localException) {
      str1 = null;
    }
    if (str1 == null) {
      i = 9999;
      this.errorMessage = "";
    }
    else {
      arrayOfString1 = splitBetween(str1, "", "\n");
      if (arrayOfString1 != null) {
        for (int k = 0; k < arrayOfString1.length; k++) {
          String[] arrayOfString2 = splitBetween(arrayOfString1[k].trim(), "", "=");

          if ((arrayOfString2 == null) || 
            (arrayOfString2.length < 2)) continue;
          addField(arrayOfString2[0], arrayOfString2[1]);
        }

      }

      try
      {
        i = Integer.parseInt(getField("RETCODE"));
        this.errorMessage = getField("ERR");
      } catch (Exception localException1) {
        i = 9999;
        this.errorMessage = "";
      }
    }
    return i;
  }

  public int fetchPlayQueue()
  {
    String str1 = null;
    String str2 = "";
    String[] parts = null;

    this.busy = true;

    int i = 0;
    String[] arrayOfString = new String[this.carryOverLine.size()];
    if ((arrayOfString != null) && (arrayOfString.length > 0)) {
      for (i = 0; i < arrayOfString.length; i++) {
        arrayOfString[i] = this.carryOverLine.elementAt(i).toString();
        str2 = str2 + arrayOfString[i] + "|";
      }
    }
    else
    {
      str2 = stringIndex("NOP");
    }

    addParam("sess", this.sessionId);
    addParam("match", this.matchKey);

    addParam("group", groupNames[groupIndex]);
    this.teamId = this.userId;
    addParam("gid", this.matchId);
    addParam("rid", this.stateToken);
    addParam("sid", this.teamId);
    addParam("seq", String.valueOf(this.sentCount));
    addParam("data", encodeData(str2));

    this.resultCode = sendRequest("http://203.0.113.10/app/game_playqueue.jsp");

    if (this.resultCode == 0) {
      str1 = getField("DATA");
      pingTime = getLong("O_IDLE");
    }
    clearParams();clearResponse();

    if (str1 != null) str1 = decodeData(str1);
    boolean bool = (str1 == null) || (str1.equals(""));

    if (!bool) {
      parts = splitBetween(str1, "", "|");
      bool = (parts == null) || (parts.length < 5);
    }
    if (!bool) {
      this.matchId = parts[0];
      this.teamId = parts[1];
      this.roundId = parts[2];
      try {
        i = Integer.parseInt(parts[3]);
        if (i < 0) bool = true; 
      }
      catch (Exception localException) { bool = true;
      }

    }

    if (!bool)
    {
      this.lastUpdateTime = System.currentTimeMillis();
      if ((arrayOfString != null) && (arrayOfString.length > 0)) {
        for (i = 0; i < arrayOfString.length; i++)
          this.carryOverLine.removeElementAt(0);
        this.sentCount += arrayOfString.length;
      }
      else if (str2.equals(stringIndex("NOP"))) {
        this.sentCount += 1;
      }
      this.stateToken = parts[3];
      if (parts.length > 5) {
        for (i = 5; i < parts.length; i++) {
          this.carryOver.addElement(parts[i]);
        }
      }
    }
    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public String nextIncoming() {
    String str = null;
    if (this.carryOver.size() > 0) {
      str = (String)this.carryOver.elementAt(0);
      this.carryOver.removeElementAt(0);
    }
    return str;
  }

  public void queueOutgoing(String paramString) {
    if (paramString != null)
      this.carryOverLine.addElement(paramString);
  }

  public void clearOutgoing() {
    this.carryOverLine.removeAllElements();
  }

  public String stringIndex(String paramString) {
    return String.valueOf(this.netKeys.indexOf(paramString));
  }

  public String stringAt(String paramString) {
    try { return (String)netKeys.elementAt(Integer.parseInt(paramString)); } catch (Exception localException) {
    }
    return "";
  }

  // Waits until no request is running, then polls the play queue once.
  public void flushQueue()
  {
    boolean bool = true;
    while (bool)
      if (!this.busy) {
        fetchPlayQueue();
        bool = false;
      } else {
        try {
          Thread.sleep(100L);
        } catch (Exception localException) {
        }
      }
  }

  // Escapes '%', control characters, space, quotes, '&', ':', '=' and '|'; at most 255 bytes.
  public String urlEncode(String paramString)
  {
    if (paramString == null)
      return null;
    paramString = paramString.trim();
    StringBuffer localStringBuffer = new StringBuffer();
    String str = replaceAll(replaceAll(paramString, "%", "&per;"), "&per;", "%25");
    for (int i = 0; i < 16; i++) {
      str = replaceChar(str, (char) i, "%0" + Integer.toHexString(i));
    }
    for (int i = 16; i <= 32; i++) {
      str = replaceChar(str, (char) i, "%" + Integer.toHexString(i));
    }
    str = replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(str, "&", "%26"), "\"", "%22"), ":", "%3A"), "\n", "%0A"), "=", "%3D"), "|", "%7C");
    byte[] arrayOfByte = null;
    try {
      arrayOfByte = HttpLoader.toUtf8(str.toCharArray());
    } catch (Exception localException) {
    }
    for (int i = 0; i < arrayOfByte.length && i < 255; i++) {
      int j = 0xff & arrayOfByte[i];
      if (j <= 127 && j >= 0) {
        localStringBuffer.append((char) j);
      } else {
        localStringBuffer.append("%" + Integer.toHexString(j));
      }
    }
    return localStringBuffer.toString();
  }

  public int doChatRoom()
  {
    System.out.println("doChatRoom");
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    addParam("sess", this.sessionId);
    addParam("mid", this.chatMessageId);
    if (this.hasChat) {
      addParam("msg", this.chatText);
      addParam("post", "1");
    } else {
      addParam("post", "0");
    }
    this.resultCode = sendRequest("http://203.0.113.10/app/game_chatroom.jsp");

    if (this.resultCode == 0) {
      try {
        this.chatMessageId = getField("MID");
        this.chatMessages = splitBetween(getField("MSG"), "", "|");
        if (this.chatMessages == null || this.chatMessages.length == 0) {
          this.chatMessages = new String[0];
        }
      } catch (Exception localException) {
        this.resultCode = 2000;
        this.errorMessage = "很抱歉,发生未知的网络错误.";
      }
    }

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int defaultResult() {
    return 0;
  }

  public int acceptChallenge(boolean paramBoolean)
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    addParam("sess", this.sessionId);
    addParam("cgid", this.pendingChallengeId);
    if (paramBoolean) {
      addParam("accept", "1");
      this.challengeId = this.pendingChallengeId;
      this.isChallenged = true;
    } else {
      addParam("accept", "0");
    }
    this.pendingChallengeId = "-1";
    this.resultCode = sendRequest("http://203.0.113.10/app/game_accept.jsp");
    this.invitePending = false;

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int cancelChallenge()
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    addParam("sess", this.sessionId);
    addParam("cgid", this.challengeId);
    this.resultCode = sendRequest("http://203.0.113.10/app/game_giveup.jsp");
    this.isChallenged = false;
    this.challengeId = "-1";

    this.busy = false;
    clearParams();clearResponse();

    return this.resultCode;
  }

  public int logout()
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    addParam("sess", this.sessionId);
    this.resultCode = sendRequest("http://203.0.113.10/app/game_logout.jsp");

    this.busy = false;
    return this.resultCode;
  }

  public int fetchRegisterInfo()
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    this.resultCode = sendRequest("http://203.0.113.10/app/game_registerinfo.jsp");
    this.billingMessage = getField("MSG");

    this.busy = false;
    clearParams();clearResponse();

    return this.resultCode;
  }
}
