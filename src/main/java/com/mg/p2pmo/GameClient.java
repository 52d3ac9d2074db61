/*
 * Client for an online game that talks to a server through HTTP GET requests. Most operations set
 * busy, fill the parameter list with addParam, call sendRequest, copy named reply fields into
 * instance or static fields, then clear both parameters and reply. sendRequest parses the reply as
 * one key=value pair per line into the field vectors, which getField and getInt read, and it
 * returns the RETCODE value. During a match, lines queued with queueOutgoing are joined with '|',
 * packed by encodeData and sent by enterGame or fetchPlayQueue. The reply is unpacked by
 * decodeData; its header updates the match ids and state token, and its trailing lines go to the
 * incoming queue for nextIncoming. Player and opponent stats are static and shared by every
 * instance, while session, match and queue state belong to each instance.
 */
package com.mg.p2pmo;

import com.albedor.HttpLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Each request method runs on the thread that calls it and returns only after sendRequest has a
 * reply or a failure.
 */
public abstract class GameClient extends Thread {
  /**
   * Set from the LOBBY field of a login reply.
   */
  public String lobbyCode = "NIL";
  /**
   * Outcome of the last operation: 0 for success, 9999 when there is no reply or no numeric
   * RETCODE, 2000 when a login or chat reply could not be read, and otherwise the server's
   * RETCODE.
   */
  public int resultCode = -1;
  /**
   * paramNames and paramValues are parallel vectors, so entry k of each forms one query pair in
   * insertion order; paramCount tracks their size.
   */
  public int paramCount = 0;
  public Vector paramNames = new Vector();
  public Vector paramValues = new Vector();
  /**
   * Sent with login, enterGame and logoutLobby; sendDummy sets it to "dummy".
   */
  public String token = null;
  public String pendingToken = null;
  /**
   * Reset to empty by every sendRequest and then filled from the ERR field.
   */
  public String errorMessage = null;
  public String billingMessage = "";
  /**
   * Login name. xorEncrypt also uses it as the password key. It differs from userId, which the
   * server returns at login.
   */
  public String accountId = "";
  /**
   * Holds the password in requestLogin and the new password in updatePassword; oldPasswordText is
   * sent only by updatePassword.
   */
  public String passwordText = "";
  public String confirmPasswordText = "";
  public String oldPasswordText = "";
  public String nickname = "";
  /**
   * Parallel arrays rebuilt on each successful login from MATCH_LIST_j and MATCH_ID_j.
   */
  public String[] matchList = new String[0];
  public String[] matchIds = new String[0];
  public static String opponentPicPath = "";
  public static String region = "";
  public static String opponentRegion = "";
  public static String location = "";
  public static String opponentLocation = "";
  /**
   * Region and location indexes are sent by updateProfile and overwritten at login.
   */
  public static int regIdx = 10;
  public static int locationIdx = 0;
  public static int opponentRegIdx = 0;
  public static int opponentLocationIdx = 0;
  public static String title = "";
  public static String newWorldTitle = "";
  public int avatarId = 0;
  public static String opponentTitle = "";
  public static String opponentNewTitle = "";
  public static String opponentNickname = "";
  /**
   * Opponent stats are filled by enterGame once an opponent id other than "-1" arrives.
   */
  public static int opponentAttack = 5;
  public static int opponentDefense = 5;
  public static int opponentSpeed = 5;
  public static int opponentLuck = 3;
  public static int fame = 0;
  public static int newWorldExp = 0;
  public static int newWorldLevelExp = 0;
  public int timeoutLimit = 999;
  public static int levelExp = 0;
  /**
   * Own stats are sent to the server by endGame and replaced by the values it returns.
   */
  public static int defense = 5;
  public static int attack = 5;
  public static int speed = 5;
  public static int luck = 3;
  /**
   * Id of an accepted challenge, with "-1" meaning none; while isChallenged is set, enterGame
   * sends it as the match.
   */
  public String challengeId = "-1";
  public boolean isChallenged = false;
  /**
   * An incoming challenge that waits for acceptChallenge, which copies it to challengeId on accept
   * and resets it to "-1" either way.
   */
  public String pendingChallengeId = "-1";
  public boolean invitePending = false;
  public static int opponentExp = 0;
  public static int opponentRank = 0;
  public static int opponentLevel = 2;
  public static int experience = 0;
  public static int playerLevel = 1;
  /**
   * Parallel vectors that hold the last reply's key=value pairs; sendRequest fills them through
   * addField, getField reads them and clearResponse empties them.
   */
  public int fieldCount = 0;
  public Vector fieldNames = new Vector();
  public Vector fieldValues = new Vector();
  /**
   * Ids use the string "-1" for none; an opponentId of "-1" tells enterGame that no opponent is
   * paired yet.
   */
  public String sessionId = "-1";
  public String userId = "-1";
  public String teamId = "-1";
  public String matchId = "-1";
  public String opponentId = "-1";
  /**
   * The fourth '|' part of the last valid poll reply, a non-negative integer, sent back as rid;
   * leaveGame resets it to empty.
   */
  public String stateToken = "";
  /**
   * Count of outgoing lines the server has acknowledged, sent as seq; a poll that carried only NOP
   * adds one.
   */
  public int sentCount = 0;
  /**
   * Key given to enterGame and reused by later polls, leaveGame, endGame and the league table.
   */
  public String matchKey = "-1";
  public boolean canChat = false;
  public boolean opponentWithdrew = false;
  public boolean reservedFlag = false;
  public boolean standbyFlag = false;
  /**
   * Read from O_GROUP and sent back as ogid by endGame.
   */
  public static int opponentGroup;
  public static String rankText = "1";
  public static String scoreText = "1";
  /**
   * Parallel arrays from the last league table reply, one entry per row.
   */
  public static String[] rankNumbers = new String[] { "1" };
  public static String[] rankNames = new String[] { "1" };
  public static String[] rankScores = new String[] { "1" };
  /**
   * Last MID received from the chat page, sent back as mid on the next chat request.
   */
  public String chatMessageId = "00";
  public String chatText = "";
  public boolean hasChat = false;
  public String[] chatMessages = new String[0];
  /**
   * Index into groupNames; every request that sends group reads groupNames[groupIndex], so the
   * value must stay from 0 to 3.
   */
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
  /**
   * True while a request method runs; flushQueue waits on it before polling.
   */
  public boolean busy = false;
  /**
   * Table of message keys; stringIndex and stringAt convert between a key and its position, and
   * the position is what gets sent.
   */
  public Vector netKeys = new Vector();
  /**
   * Lines received after the header of a poll reply, consumed oldest first by nextIncoming.
   */
  public Vector incomingQueue = new Vector();
  /**
   * Lines waiting to be sent; a poll sends all of them but removes them only once its reply is
   * valid.
   */
  public Vector outgoingQueue = new Vector();
  /**
   * Set on each valid poll reply and on a successful leaveGame.
   */
  public long lastUpdateTime = 0L;
  /**
   * Filled from TOTALPIC and PHOTOROOT at login.
   */
  public int photoCount = 8;
  public static String photoRoot = "";
  /**
   * Parallel arrays filled by fetchStory.
   */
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
  /**
   * Static key bytes that xorEncrypt mixes into every byte, repeated cyclically.
   */
  private static byte[] cipherKey = { 0x5A };
  /**
   * Output alphabet for base64Encode, indexed by a 6-bit value, so every index computed there lies
   * from 0 to 63.
   */
  private static byte[] base64Chars = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };

  // Replaces "-1," with "$", run-length compresses the result and prefixes its hash code.
  public String encodeData(String text)
  {
    String encoded = null;
    boolean failed = false;
    // decodeData turns every "$" back into "-1,", and expandRuns reads '*' as a run marker, so
    // input must not otherwise contain "$" or '*'.
    text = replaceAll(text, "-1,", "$");
    text = compressRuns(text);
    // Example: "-1,-1,-1,-1,-1,5" becomes "$$$$$5", then "$*5*5", and is sent as its hashCode, a
    // '|' and "$*5*5".
    encoded = text.hashCode() + "|" + text;
    if (failed) {
      System.out.println("ERROR: ENCODE ERROR!!!");
      return null;
    }
    return encoded;
  }

  // Returns null unless the hash prefix matches the payload.
  public String decodeData(String encoded)
  {
    int invalid = 1;

    String payload = null;
    // The hash is an int, so the first '|' always ends it even when the payload holds '|'
    // characters; a negative hash still puts the separator past index 0.
    int separator = encoded.indexOf("|");
    try
    {
      if (separator > 0) {
        int hash = 0;
        hash = Integer.parseInt(encoded.substring(0, separator));
        payload = encoded.substring(separator + 1);
        
        // A mismatch, a missing separator or a non-numeric prefix leaves invalid set, so the
        // result is null.
        if (payload.hashCode() == hash) {
          // Reverses encodeData in opposite order: "$*5*5" expands to "$$$$$5", then becomes
          // "-1,-1,-1,-1,-1,5".
          payload = replaceAll(expandRuns(payload), "$", "-1,");
          invalid = 0;
        }
      }
    } catch (Exception e) {}
    if (invalid != 0)
      return null;
    return payload;
  }

  // XORs the data with the static key and the given key, rotates it by a key hash and Base64-encodes it.
  public static String xorEncrypt(String key, String text)
  {
    byte[] textBytes = null;
    byte[] keyBytes = null;
    byte[] encrypted = null;

    int cipherOffset = 0;
    int keyOffset = 0;

    if (text == null)
      return null;
    // A null key returns the text unencrypted.
    if (key == null)
      return text;
    textBytes = text.getBytes();
    keyBytes = key.getBytes();
    // The key hash shifts left by three and XORs in each key byte; for key "ab" it goes 97, then
    // 776 ^ 98 = 874.
    int keyHash = 0;
    for (int n = 0; n < keyBytes.length; n++)
      keyHash = keyHash << 3 ^ keyBytes[n];
    if (keyHash < 0)
      keyHash = -keyHash;
    // The shift rotates output positions: with hash 874 and a 5-byte text the shift is 4, so input
    // byte 0 lands at index 4 and byte 1 wraps to index 0.
    int shift = keyHash % textBytes.length;
    encrypted = new byte[textBytes.length];

    for (int i = 0; i < textBytes.length; i++) {
      // Both keys repeat cyclically over the text; the offsets are zero, so byte i uses key byte i
      // modulo the key length.
      encrypted[((i + shift) % textBytes.length)] = ((byte)(textBytes[i] ^ cipherKey[((i + cipherOffset) % cipherKey.length)] ^ keyBytes[((i + keyOffset) % keyBytes.length)]));
    }
    return "" + new String(base64Encode(encrypted));
  }

  public static byte[] base64Encode(byte[] input)
  {
    byte[] encoded = null;
    ByteArrayInputStream in = null;
    int[] chunk = new int[3];

    // Null or empty input returns null rather than an empty array.
    if ((input == null) || (input.length == 0)) return null;
    in = new ByteArrayInputStream(input);
    try
    {
      // Rounds the length up to a multiple of 3 to size the buffer: 5 bytes pad to 6, which gives
      // 8 output bytes.
      int paddedLength = input.length;
      int remainder;
      if ((remainder = paddedLength % 3) != 0) {
        paddedLength += (3 - remainder);
      }
      int outLength = paddedLength * 4 / 3;
      ByteArrayOutputStream out = new ByteArrayOutputStream(outLength);
      // Each pass reads up to three bytes; read returns -1 past the end, and that selects the
      // short branches below.
      while ((chunk[0] = in.read()) != -1) {
        chunk[1] = in.read();
        chunk[2] = in.read();
        out.write(base64Chars[(chunk[0] >> 2)]);
        if (chunk[1] != -1) {
          // Combines the low 2 bits of the first byte with the high 4 bits of the second.
          out.write(base64Chars[(chunk[0] << 4 & 0x30 | chunk[1] >> 4)]);
          if (chunk[2] != -1) {
            out.write(base64Chars[(chunk[1] << 2 & 0x3C | chunk[2] >> 6)]);

            out.write(base64Chars[(chunk[2] & 0x3F)]);
          }
          else {
            // With only two bytes left, it writes three symbols and one padding byte, then stops.
            out.write(base64Chars[(chunk[1] << 2 & 0x3C)]);

            out.write(61);
            break;
          }
        }
        else {
          // With only one byte left, it writes two symbols and two padding bytes.
          out.write(base64Chars[(chunk[0] << 4 & 0x30)]);

          out.write(61);
          out.write(61);
          break;
        }
      }out.flush();
      encoded = out.toByteArray();
      // Any exception before this point leaves encoded null.
      in.close();
      out.close();
    }
    catch (Exception e) {
    }
    return encoded;
  }

  public static String replaceChar(String text, char target, String replacement)
  {
    String result = null;
    int i = 0;
    if (text == null)
      return null;
    int pos = text.indexOf(target);
    result = text;
    for (; pos >= 0; i++) {
      result = result.substring(0, pos) + replacement + result.substring(pos + 1);
      // The search resumes where the replacement starts, so a replacement that contains the target
      // char is scanned again; callers must avoid that.
      pos = result.indexOf(target, pos);
    }
    return result;
  }

  public static String replaceAll(String text, String target, String replacement)
  {
    String result = null;
    int i = 0;
    if (text == null)
      return null;
    int pos = text.indexOf(target);
    result = text;
    for (; pos >= 0; i++) {
      result = result.substring(0, pos) + replacement + result.substring(pos + target.length());
      // Same rescanning rule as replaceChar; for example, replacing "-1," with "$" in "a-1,-1,"
      // gives "a$$".
      pos = result.indexOf(target, pos);
    }
    return result;
  }

  // Writes runs of more than four equal characters as the character followed by "*count*".
  public String compressRuns(String text)
  {
    StringBuffer sb = new StringBuffer();
    String runChar = null;
    String current = null;
    int runLength = 0;
    if (text == null) return null;
    // Works one character at a time; a run is flushed when a different character arrives, and once
    // more after the loop.
    for (int j = 0; j < text.length(); j++) {
      current = text.substring(j, j + 1);
      if ((runChar == null) || (!current.equals(runChar))) {
        if (runChar != null) {
          // Runs of five or more shrink, so "aaaaaa" becomes "a*6*"; runs of four or fewer are
          // copied as they are, since "a*4*" is no shorter than "aaaa".
          if (runLength > 4) {
            sb.append(runChar);
            sb.append("*" + runLength + "*");
          }
          else {
            for (int k = 0; k < runLength; k++) {
              sb.append(runChar);
            }
          }
        }
        // A '|' is written at once and never starts a run, so "||" stays "||" and the separators
        // splitBetween relies on stay in place.
        if (current.equals("|")) {
          runChar = null;
          sb.append(current);
          runLength = 1;
        }
        else {
          runChar = current;
          runLength = 1;
        }
      }
      else {
        runLength++;
      }
    }

    if (runChar != null) {
      if (runLength > 4) {
        sb.append(runChar);
        sb.append("*" + runLength + "*");
      }
      else {
        for (int k = 0; k < runLength; k++) {
          sb.append(runChar);
        }
      }
    }
    return sb.toString();
  }

  public String expandRuns(String text)
  {
    StringBuffer sb = new StringBuffer();
    int copyFrom = 0;
    int runEnd = 0;
    int k = 0;
    String runChar = null;
    int repeat = -1;
    // Each run is a character followed by "*count*", and the character sits just before the first
    // star.
    int runStart = text.indexOf("*", runEnd);
    try {
      while ((runStart >= 0) && (runEnd >= 0)) {
        runEnd = text.indexOf("*", runStart + 1);
        if (runEnd > runStart)
        {
          // Copies the plain text up to the run character, without it.
          sb.append(text.substring(copyFrom, runStart - 1));
          try {
            runChar = text.substring(runStart - 1, runStart);
            // Example "a*6*b": the stars are at 1 and 3, so "a" is written 6 times, copying
            // resumes at 4, and "b" is appended after the loop.
            repeat = Integer.parseInt(text.substring(runStart + 1, runEnd));
          } catch (Exception e) {
            // A non-numeric count writes nothing for that run.
            repeat = 0;
          }
          for (k = 0; k < repeat; k++)
            sb.append(runChar);
          copyFrom = runEnd + 1;
        }
        runStart = text.indexOf("*", copyFrom);
      }
    }
    catch (Exception e) {
    }
    sb.append(text.substring(copyFrom));
    return sb.toString();
  }

  // Collects the trimmed texts found between each start marker and the following end marker.
  public static String[] splitBetween(String text, String startMarker, String endMarker)
  {
    int start = -1;
    int end = -1;
    Vector found = new Vector();
    if ((text != null) && (startMarker != null) && (endMarker != null)) {
      start = text.indexOf(startMarker);
      // With an empty start marker, indexOf returns the search position, so the text simply splits
      // at each end marker: "a|b|c" gives a, b and c.
      while (start >= 0) {
        end = text.indexOf(endMarker, start);
        // Text after the last end marker becomes the final element, so "a|b|" yields a, b and an
        // empty string.
        if (end < 0) {
          found.addElement(text.substring(start + startMarker.length(), text.length()).trim());
          start = -1;
          continue;
        }
        found.addElement(text.substring(start + startMarker.length(), end).trim());
        start = text.indexOf(startMarker, end + 1);
      }
    }
    // Null arguments reach this point with nothing found and return an empty array, never null.
    String[] result = new String[found.size()];
    for (int k = 0; k < result.length; k++) {
      result[k] = (String)found.elementAt(k);
    }
    if (found != null) {
      found.removeAllElements();
    }
    return result;
  }

  /**
   * Finishes without any request, leaves the token set to "dummy" and returns 0.
   */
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

  /**
   * Only the result code is used from this reply.
   */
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
    int matchCount = 0;
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    // The password is sent encrypted with accountId as the key.
    addParam("pwd", xorEncrypt(this.accountId, this.passwordText));
    addParam("group", groupNames[groupIndex]);
    addParam("ver", "1.5.2");
    addParam("mod", "");
    addParam("token", this.token);
    this.resultCode = sendRequest("http://203.0.113.10/app/game_login.jsp");

    // 2001 is handled like 0 here, so the reply fields are still read.
    if ((this.resultCode == 0) || (this.resultCode == 2001)) {
      try {
        // A missing MATCH_TOTAL gives -1; the array allocation then throws, and the catch turns
        // that into result 2000.
        matchCount = getInt("MATCH_TOTAL");
        this.matchList = new String[matchCount];
        this.matchIds = new String[matchCount];
        for (int j = 0; j < matchCount; j++) {
          this.matchIds[j] = getField("MATCH_ID_" + j);
          this.matchList[j] = getField("MATCH_LIST_" + j);
        }
        this.userId = getField("USER_ID");
        this.sessionId = getField("SESS_ID");
        // Absent or non-numeric numbers become -1 through getInt, and absent text fields become
        // empty.
        this.avatarId = getInt("AVATOR");
        defense = getInt("DEFENSE");
        attack = getInt("ATTACK");
        speed = getInt("SPEED");
        luck = getInt("LUCK");

        experience = getInt("EXP");
        levelExp = getInt("LVEXP");
        playerLevel = getInt("LEVEL");
        title = getField("TITLE");
        fame = getInt("FAME");

        newWorldExp = getInt("NW_EXP");
        newWorldLevelExp = getInt("NW_LVEXP");
        newWorldTitle = getField("NW_TITLE");

        regIdx = getInt("REG_IDX");
        locationIdx = getInt("LOC_IDX");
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
      } catch (Exception e) {
        // Marks an unreadable login reply and replaces errorMessage with a fixed message.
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
    addParam("loc_idx", String.valueOf(locationIdx));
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
    // Keyed by userId from the login reply, while updateProfile uses accountId.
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

    // On success, both story arrays are rebuilt from STORY_TOTAL indexed entries.
    if (this.resultCode == 0) {
      int storyCount = 0;
      storyCount = getInt("STORY_TOTAL");
      this.storyNames = new String[storyCount];
      this.storyPaths = new String[storyCount];

      for (int j = 0; j < storyCount; j++) {
        this.storyNames[j] = getField("STORY_NAME_" + j);
        this.storyPaths[j] = getField("STORY_PATH_" + j);
      }
    }

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int enterGame(String key)
  {
    this.busy = true;
    String reply = null;
    int i = 0;
    boolean invalid = true;
    String[] parts = null;

    String outgoing = "";

    this.matchKey = key;

    // Snapshot of the outgoing queue. Only this many head entries are removed later, so lines
    // queued during the request stay for the next poll.
    String[] pending = new String[this.outgoingQueue.size()];
    if ((pending != null) && (pending.length > 0)) {
      for (i = 0; i < pending.length; i++) {
        pending[i] = this.outgoingQueue.elementAt(i).toString();
        // Each line is followed by '|', so lines "7" and "9" give "7|9|".
        outgoing = outgoing + pending[i] + "|";
      }
    }
    else
    {
      // With nothing queued, the NOP key's index is sent, so every poll still carries data.
      outgoing = stringIndex("NOP");
    }

    addParam("sess", this.sessionId);
    // After acceptChallenge, the accepted challenge id goes out as the match and cg is 1.
    if (this.isChallenged)
      addParam("match", this.challengeId);
    else
      addParam("match", this.matchKey);
    addParam("group", groupNames[groupIndex]);

    this.teamId = this.userId;
    addParam("gid", this.matchId);
    addParam("rid", this.stateToken);
    addParam("sid", this.teamId);
    // seq is the number of lines acknowledged so far.
    addParam("seq", String.valueOf(this.sentCount));
    addParam("data", encodeData(outgoing));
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
      reply = getField("DATA");
    }
    if (reply != null) reply = decodeData(reply);
    invalid = (reply == null) || (reply.equals(""));

    if (!invalid) {
      parts = splitBetween(reply, "", "|");
      // A valid reply has at least five '|' parts: match id, team id, opponent id, a non-negative
      // state token, a fifth part not read here, and then incoming lines.
      invalid = (parts == null) || (parts.length < 5);
    }
    if (!invalid) {
      this.matchId = parts[0];
      this.teamId = parts[1];
      this.opponentId = parts[2];
      try {
        i = Integer.parseInt(parts[3]);
        // A negative or non-numeric token rejects the whole reply and leaves the queues and
        // counters untouched.
        if (i < 0) invalid = true; 
      }
      catch (Exception e) { invalid = true;
      }

    }

    if (!invalid)
    {
      this.lastUpdateTime = System.currentTimeMillis();
      // Sent lines are dropped from the queue head and counted only after a valid reply, so a
      // failed poll resends them under the same seq.
      if ((pending != null) && (pending.length > 0)) {
        for (i = 0; i < pending.length; i++)
          this.outgoingQueue.removeElementAt(0);
        this.sentCount += pending.length;
      }
      else if (outgoing.equals(stringIndex("NOP"))) {
        this.sentCount += 1;
      }
      this.stateToken = parts[3];
      if (parts.length > 5) {
        for (i = 5; i < parts.length; i++) {
          this.incomingQueue.addElement(parts[i]);
        }
      }

    }

    // Opponent fields are read whenever the request itself succeeded, even if DATA was rejected;
    // in that case opponentId still holds its earlier value.
    if (this.resultCode == 0) {
      if ((this.opponentId != null) && (!this.opponentId.equals("-1"))) {
        opponentGroup = getInt("O_GROUP");

        opponentExp = getInt("O_EXP");
        opponentRank = getInt("O_RANK");
        opponentAttack = getInt("O_ATTACK");
        opponentDefense = getInt("O_DEFENSE");
        opponentSpeed = getInt("O_SPEED");
        opponentLuck = getInt("O_LUCK");
        opponentTitle = getField("O_TITLE");
        opponentNewTitle = getField("O_NW_TITLE");
        opponentNickname = getField("O_NICKNAME");
        opponentLevel = getInt("O_LEVEL");
        opponentPicPath = getField("O_PICPATH");
        opponentRegIdx = getInt("O_REG_IDX");
        opponentLocationIdx = getInt("O_LOC_IDX");
        opponentRegion = getField("O_REGION");
        opponentLocation = getField("O_LOCATION");
        // A CANCHAT value of "1" or "Y" enables chat.
        this.canChat = ((getField("CANCHAT").equals("1")) || (getField("CANCHAT").equals("Y")));

        // Once an opponent is paired, the challenge is used up, so later polls send matchKey and
        // cg 0.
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

    // Only on success are both queues emptied and seq, token, match id and opponent id reset; a
    // failed leave keeps all match state.
    if (this.resultCode == 0) {
      while (this.outgoingQueue.size() > 0) {
        this.outgoingQueue.removeElementAt(0);
      }
      while (this.incomingQueue.size() > 0) {
        this.incomingQueue.removeElementAt(0);
      }
      this.sentCount = 0;
      this.stateToken = "";

      this.matchId = "-1";
      this.opponentId = "-1";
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

    // The static arrays are replaced only on success, so a failed request keeps the previous
    // table.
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
    // Both passwords are encrypted with accountId as the key, the same way requestLogin sends its
    // password.
    addParam("pwd", xorEncrypt(this.accountId, this.oldPasswordText));
    addParam("newpwd", xorEncrypt(this.accountId, this.passwordText));
    this.resultCode = sendRequest("http://203.0.113.10/app/game_updatepassword.jsp");

    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  public int endGame(int result, int fan)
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
    addParam("oid", this.opponentId);
    addParam("ogid", String.valueOf(opponentGroup));

    // The current static stats are reported along with result and fan.
    addParam("attack", String.valueOf(attack));
    addParam("defense", String.valueOf(defense));
    addParam("speed", String.valueOf(speed));
    addParam("luck", String.valueOf(luck));

    addParam("result", String.valueOf(result));
    addParam("fan", String.valueOf(fan));
    this.resultCode = sendRequest("http://203.0.113.10/app/game_endgame.jsp");

    // On failure the local stats stay as they were sent.
    if (this.resultCode == 0) {
      defense = getInt("DEFENSE");
      attack = getInt("ATTACK");
      speed = getInt("SPEED");
      luck = getInt("LUCK");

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

  public void addParam(String key, String value)
  {
    // A repeated key overwrites its value in place and keeps its original position in the query;
    // values are URL-encoded once, here.
    if (this.paramNames.contains(key)) {
      this.paramValues.setElementAt(urlEncode(value), this.paramNames.indexOf(key));
    }
    else {
      this.paramNames.addElement(key);
      this.paramValues.addElement(urlEncode(value));
    }
    this.paramCount = this.paramNames.size();
  }

  public void addField(String key, String value)
  {
    // Follows the same overwrite rule as addParam; the value passes through HttpLoader's UTF-8
    // helpers before it is stored.
    if (this.fieldNames.contains(key)) {
      this.fieldValues.setElementAt(HttpLoader.decodeUtf8(HttpLoader.toUtf8(value.toCharArray())), this.fieldNames.indexOf(key));
    }
    else {
      this.fieldNames.addElement(key);
      this.fieldValues.addElement(HttpLoader.decodeUtf8(HttpLoader.toUtf8(value.toCharArray())));
    }
    this.fieldCount = this.fieldNames.size();
  }

  public String getField(String key)
  {
    // A missing key returns an empty string, never null.
    String value = "";
    if (this.fieldNames.contains(key)) {
      value = this.fieldValues.elementAt(this.fieldNames.indexOf(key)).toString();
    }
    return value;
  }

  /**
   * A missing or non-numeric field returns -1, which callers cannot tell apart from a real -1.
   */
  public int getInt(String key) {
    try {
      return Integer.parseInt(getField(key)); } catch (Exception e) {
    }
    return -1;
  }

  public long getLong(String key)
  {
    try
    {
      // Same fallback as getInt; fetchPlayQueue uses it for O_IDLE.
      return Long.parseLong(getField(key)); } catch (Exception e) {
    }
    return -1L;
  }

  // Sends the collected parameters to the URL and stores the response fields; returns RETCODE or 9999.
  public int sendRequest(String url) {
    String response = null;
    String[] lines = null;

    int retCode = -1;
    this.errorMessage = "";
    // The previous reply is cleared first, so after a failure getField sees nothing left from the
    // earlier request.
    clearResponse();

    if (url == null) return -1;
    StringBuffer request = new StringBuffer();
    request.append(url);
    // Builds the query in parameter order, as in url?uid=u&sess=s, with '&' between pairs but not
    // after the last one.
    if (this.paramCount > 0) {
      request.append("?");
      for (int j = 0; j < this.paramCount; j++) {
        request.append(HttpLoader.encodeSpaces(this.paramNames.elementAt(j).toString()) + "=" + HttpLoader.encodeSpaces(this.paramValues.elementAt(j).toString()));

        if (this.paramCount - j > 1) {
          request.append("&");
        }
      }
    }
    try
    {
      response = HttpLoader.fetchString(request.toString());
    } catch (Exception e) {
      response = null;
    }
    // No reply at all, including an exception from the fetch, gives 9999.
    if (response == null) {
      retCode = 9999;
      this.errorMessage = "";
    }
    else {
      lines = splitBetween(response, "", "\n");
      if (lines != null) {
        for (int k = 0; k < lines.length; k++) {
          // Each line splits at '=': "RETCODE=0" gives RETCODE and 0, "X=" gives X and an empty
          // value, "A=b=c" keeps only b, and a line without '=' is skipped.
          String[] pair = splitBetween(lines[k].trim(), "", "=");

          if ((pair == null) || 
            (pair.length < 2)) continue;
          addField(pair[0], pair[1]);
        }

      }

      try
      {
        // A reply without a numeric RETCODE also gives 9999.
        retCode = Integer.parseInt(getField("RETCODE"));
        this.errorMessage = getField("ERR");
      } catch (Exception e) {
        retCode = 9999;
        this.errorMessage = "";
      }
    }
    return retCode;
  }

  /**
   * Makes the same exchange as enterGame but without the challenge, version and token parameters,
   * and also stores O_IDLE in pingTime.
   */
  public int fetchPlayQueue()
  {
    String reply = null;
    String outgoing = "";
    String[] parts = null;

    this.busy = true;

    int i = 0;
    String[] pending = new String[this.outgoingQueue.size()];
    if ((pending != null) && (pending.length > 0)) {
      for (i = 0; i < pending.length; i++) {
        pending[i] = this.outgoingQueue.elementAt(i).toString();
        outgoing = outgoing + pending[i] + "|";
      }
    }
    else
    {
      outgoing = stringIndex("NOP");
    }

    addParam("sess", this.sessionId);
    addParam("match", this.matchKey);

    addParam("group", groupNames[groupIndex]);
    this.teamId = this.userId;
    addParam("gid", this.matchId);
    addParam("rid", this.stateToken);
    addParam("sid", this.teamId);
    addParam("seq", String.valueOf(this.sentCount));
    addParam("data", encodeData(outgoing));

    this.resultCode = sendRequest("http://203.0.113.10/app/game_playqueue.jsp");

    if (this.resultCode == 0) {
      // DATA is copied into a local before the fields are cleared below.
      reply = getField("DATA");
      pingTime = getLong("O_IDLE");
    }
    clearParams();clearResponse();

    if (reply != null) reply = decodeData(reply);
    boolean invalid = (reply == null) || (reply.equals(""));

    if (!invalid) {
      parts = splitBetween(reply, "", "|");
      invalid = (parts == null) || (parts.length < 5);
    }
    if (!invalid) {
      this.matchId = parts[0];
      this.teamId = parts[1];
      this.opponentId = parts[2];
      try {
        i = Integer.parseInt(parts[3]);
        if (i < 0) invalid = true; 
      }
      catch (Exception e) { invalid = true;
      }

    }

    // Queue, seq and token handling follows enterGame, so a rejected reply leaves all of them as
    // they were.
    if (!invalid)
    {
      this.lastUpdateTime = System.currentTimeMillis();
      if ((pending != null) && (pending.length > 0)) {
        for (i = 0; i < pending.length; i++)
          this.outgoingQueue.removeElementAt(0);
        this.sentCount += pending.length;
      }
      else if (outgoing.equals(stringIndex("NOP"))) {
        this.sentCount += 1;
      }
      this.stateToken = parts[3];
      if (parts.length > 5) {
        for (i = 5; i < parts.length; i++) {
          this.incomingQueue.addElement(parts[i]);
        }
      }
    }
    clearParams();clearResponse();

    this.busy = false;
    return this.resultCode;
  }

  /**
   * Returns the oldest received line and removes it, or null when the queue is empty.
   */
  public String nextIncoming() {
    String line = null;
    if (this.incomingQueue.size() > 0) {
      line = (String)this.incomingQueue.elementAt(0);
      this.incomingQueue.removeElementAt(0);
    }
    return line;
  }

  public void queueOutgoing(String line) {
    // Null lines are ignored, so the queue only ever holds strings.
    if (line != null)
      this.outgoingQueue.addElement(line);
  }

  public void clearOutgoing() {
    // Drops unsent lines, which changes how many the next poll sends and counts.
    this.outgoingQueue.removeAllElements();
  }

  /**
   * Returns the key's position in netKeys as text, or "-1" when it is absent; NOP at position 0 is
   * sent as "0".
   */
  public String stringIndex(String key) {
    return String.valueOf(this.netKeys.indexOf(key));
  }

  /**
   * Reverses stringIndex; a bad or out-of-range index returns an empty string.
   */
  public String stringAt(String index) {
    try { return (String)netKeys.elementAt(Integer.parseInt(index)); } catch (Exception e) {
    }
    return "";
  }

  // Waits until no request is running, then polls the play queue once.
  public void flushQueue()
  {
    boolean waiting = true;
    // Checks busy every 100 ms with no time limit, so it waits for as long as a request runs.
    while (waiting)
      if (!this.busy) {
        fetchPlayQueue();
        waiting = false;
      } else {
        try {
          Thread.sleep(100L);
        } catch (Exception e) {
        }
      }
  }

  // Escapes '%', control characters, space, quotes, '&', ':', '=' and '|'; at most 255 bytes.
  public String urlEncode(String text)
  {
    if (text == null)
      return null;
    // Leading and trailing whitespace is dropped before escaping.
    text = text.trim();
    StringBuffer sb = new StringBuffer();
    // Percent signs go first so later escapes are not escaped again; the detour through "&per;" is
    // needed because replaceAll rescans from the insertion point and would never finish replacing
    // "%" with text that contains "%".
    String escaped = replaceAll(replaceAll(text, "%", "&per;"), "&per;", "%25");
    // Characters 0 to 15 become "%0" plus one hex digit, so tab (9) becomes "%09" and newline (10)
    // becomes "%0a".
    for (int i = 0; i < 16; i++) {
      escaped = replaceChar(escaped, (char) i, "%0" + Integer.toHexString(i));
    }
    // Characters 16 to 32, which include space (32), become "%" plus two hex digits, so space
    // becomes "%20".
    for (int i = 16; i <= 32; i++) {
      escaped = replaceChar(escaped, (char) i, "%" + Integer.toHexString(i));
    }
    // '&' and '=' would otherwise split query pairs; quote, ':', '|' and newline are escaped as
    // well.
    escaped = replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(escaped, "&", "%26"), "\"", "%22"), ":", "%3A"), "\n", "%0A"), "=", "%3D"), "|", "%7C");
    byte[] utf8 = null;
    try {
      utf8 = HttpLoader.toUtf8(escaped.toCharArray());
    } catch (Exception e) {
    }
    // Copies at most the first 255 UTF-8 bytes: ASCII bytes pass through and every other byte
    // becomes "%" plus lowercase hex, so a two-byte character becomes two escapes.
    for (int i = 0; i < utf8.length && i < 255; i++) {
      int octet = 0xff & utf8[i];
      if (octet <= 127 && octet >= 0) {
        sb.append((char) octet);
      } else {
        sb.append("%" + Integer.toHexString(octet));
      }
    }
    return sb.toString();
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
    // A message is posted only when hasChat is set; otherwise post is 0 and only the reply is
    // read.
    if (this.hasChat) {
      addParam("msg", this.chatText);
      addParam("post", "1");
    } else {
      addParam("post", "0");
    }
    this.resultCode = sendRequest("http://203.0.113.10/app/game_chatroom.jsp");

    if (this.resultCode == 0) {
      try {
        // The returned MID replaces the stored one and is sent on the next call.
        this.chatMessageId = getField("MID");
        // MSG holds messages separated by '|', split with the same trailing-element rule as in
        // splitBetween.
        this.chatMessages = splitBetween(getField("MSG"), "", "|");
        if (this.chatMessages == null || this.chatMessages.length == 0) {
          this.chatMessages = new String[0];
        }
      } catch (Exception e) {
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

  public int acceptChallenge(boolean accept)
  {
    this.busy = true;
    this.resultCode = 0;

    clearParams();
    addParam("uid", this.accountId);
    addParam("sess", this.sessionId);
    addParam("cgid", this.pendingChallengeId);
    // Challenge state changes before the request is sent, so it stays set even if the request
    // fails.
    if (accept) {
      addParam("accept", "1");
      this.challengeId = this.pendingChallengeId;
      this.isChallenged = true;
    } else {
      addParam("accept", "0");
    }
    // The pending id and invitePending are cleared whatever the answer or the result code.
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
    // Local challenge state is dropped regardless of the result code.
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
    // Sends no parameters; MSG is read even after a failure and then yields an empty text.
    this.resultCode = sendRequest("http://203.0.113.10/app/game_registerinfo.jsp");
    this.billingMessage = getField("MSG");

    this.busy = false;
    clearParams();clearResponse();

    return this.resultCode;
  }
}
