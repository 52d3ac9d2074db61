/*
 * Runs the game's control thread. Each frame of at most 333 ms it passes one buffered key to
 * handleKey, then lets updateState advance timers and the current screen. Key handling and
 * per-frame work both branch on game.screenState, and almost all state is shared through static
 * fields of MahjongCanvas and the game object, which the drawing code also reads. A four-seat hand
 * moves through game.turnState: deal, draw, act or discard, gather claims, resolve them. Each
 * local move is packed into a five-int record and queued as colon-separated text, while moves from
 * the network are checked and replayed through applyMove. Typed text comes back through
 * commandAction, and a prompt blocks this thread in waitForChoice until a key clears
 * game.selecting or its ticks run out.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Extends Thread so run can drive the frame loop apart from the UI thread, and implements
 * CommandListener so the text-entry box reports OK and Cancel to commandAction. Every method
 * reaches the rest of the program through game and the statics of MahjongCanvas.
 */
public class GameLoop extends Thread implements CommandListener {
  /**
   * Shared canvas and game state. run reads game.stopped on its first pass, so this must be
   * assigned before the thread starts or the loop fails at once.
   */
  MahjongCanvas game = null;
  /**
   * Holds the screen state seen by the latest updateState call, copied whenever game.screenState
   * differs from it.
   */
  public static int lastState = 0;

  /**
   * Counts consecutive presses of the star key outside screen 41. handleKey resets it on any other
   * key and toggles game.debugInfo when it reaches five.
   */
  public static int starKeyCount = 0;

  /**
   * Up or key 2 lowers dialogScroll toward 0, and down or key 8 raises it toward dialogPages - 1,
   * so with 3 pages repeated downs stop at 2. dirty is set even when the page is already at a
   * limit, so the dialog still repaints.
   */
  public void scrollDialog(int keyCode, int keyEvent) {
    if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      if (MahjongCanvas.dialogScroll > 0)
        MahjongCanvas.dialogScroll--;
      game.dirty = true;
    } else if (keyEvent == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      if (MahjongCanvas.dialogScroll < MahjongCanvas.dialogPages - 1)
        MahjongCanvas.dialogScroll++;
      game.dirty = true;
    }
  }

  /**
   * Receives OK or Cancel from the text-entry box opened by showInputBox. game.screenState tells
   * which form was open and MahjongCanvas.subCursor which row, so each branch knows where the
   * typed text belongs. Accepted text is copied into game fields and mirrored into the line arrays
   * the canvas draws. Whatever the branch, the last statement puts the game canvas back on the
   * display.
   */
  public void commandAction(Command command, Displayable displayable) {
    switch (game.screenState) {
      // Screen 3 is the login form: row 0 is the user name and row 1 the password.
      case 3:
        switch (MahjongCanvas.subCursor) {
          case 0:
            if (command == game.okCommand) {
              char[] nameChars = game.inputBox.getString().toCharArray();
              // The scan below stops at the first character outside 0-9, A-Z and a-z. An empty
              // entry never enters the loop and is accepted.
              boolean invalid = false;
              // user names may only hold ASCII letters and digits
              for (int i = 0; (i < nameChars.length) && (!invalid); i++) {
                if ((nameChars[i] >= '0' && nameChars[i] <= '9') || (nameChars[i] >= 'A' && nameChars[i] <= 'Z')
                    || (nameChars[i] >= 'a' && nameChars[i] <= 'z')) {
                  invalid = false;
                } else {
                  invalid = true;
                }
              }
              // Only a valid name replaces accountId and the drawn login line. A rejected one
              // leaves both unchanged and opens the message dialog, screen 999, instead.
              if (!invalid) {
                game.accountId = game.inputBox.getString();
                MahjongCanvas.loginLines[0] = "\u7528\u6237\u540d\u79f0: " + game.accountId;
                Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
              } else {
                // errorMessage holds the text that the dialog screen 999 shows; handleDialogKey
                // later decides where that dialog returns.
                game.errorMessage = "\u7528\u6237\u540d\u79f0\u53ea\u9650\u82f1\u6570";
                Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
                game.changeScreen(999);
              }
            }
            if (command == game.cancelCommand) {
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            break;
          case 1:
            if (command == game.okCommand) {
              // The password itself is kept in passwordText, while the drawn line gets one
              // asterisk per character after its label, so a six-character password shows six
              // stars.
              game.passwordText = game.inputBox.getString();
              MahjongCanvas.loginLines[1] = "\u5bc6\u7801: ";
              for (int j = 0; j < game.passwordText.length(); j++)
                MahjongCanvas.loginLines[1] += "*";
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            if (command == game.cancelCommand) {
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            break;
          default:
            break;
        }
        break;
      // Screen 4 is the registration form, with rows for name, password and confirmation. It
      // applies the same name check as login, but its lines hold only the value and no label.
      case 4:
        switch (MahjongCanvas.subCursor) {
          case 0:
            if (command == game.okCommand) {
              char[] nameChars = game.inputBox.getString().toCharArray();
              boolean invalid = false;
              for (int i = 0; (i < nameChars.length) && (!invalid); i++) {
                if ((nameChars[i] >= '0' && nameChars[i] <= '9') || (nameChars[i] >= 'A' && nameChars[i] <= 'Z')
                    || (nameChars[i] >= 'a' && nameChars[i] <= 'z')) {
                  invalid = false;
                } else {
                  invalid = true;
                }
              }
              if (!invalid) {
                game.accountId = game.inputBox.getString();
                MahjongCanvas.registerLines[0] = "" + game.accountId;
                Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
              } else {
                game.errorMessage = "\u7528\u6237\u540d\u79f0\u53ea\u9650\u82f1\u6570";
                Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
                game.changeScreen(999);
              }
            }
            if (command == game.cancelCommand) {
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            break;
          case 1:
            if (command == game.okCommand) {
              game.passwordText = game.inputBox.getString();
              MahjongCanvas.registerLines[1] = "";
              for (int j = 0; j < game.passwordText.length(); j++)
                MahjongCanvas.registerLines[1] += "*";
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            if (command == game.cancelCommand) {
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            break;
          case 2:
            if (command == game.okCommand) {
              // The confirmation is stored apart from passwordText so the two entries can be
              // compared later.
              game.confirmPasswordText = game.inputBox.getString();
              MahjongCanvas.registerLines[2] = "";
              for (int j = 0; j < game.confirmPasswordText.length(); j++)
                MahjongCanvas.registerLines[2] += "*";
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            if (command == game.cancelCommand) {
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            break;
          default:
            break;
        }
        break;
      // Screen 36 is the profile form; only row 2, the nickname, takes typed text here.
      case 36:
        switch (MahjongCanvas.subCursor) {
          case 2:
            if (command == game.okCommand) {
              char[] nicknameChars = game.inputBox.getString().toCharArray();
              // non-Latin-1 characters count as two
              int width = 0;
              // Characters above U+00FF count as two. Example: two ASCII letters and three such
              // characters give 2 + 3 * 2 = 8 and pass, while one more ASCII letter makes 9 and
              // the entry is rejected.
              for (int j = 0; j < nicknameChars.length; j++) {
                if (nicknameChars[j] > '\u00ff')
                  width += 2;
                else
                  width++;
              }
              if (width <= 8) {
                game.nickname = game.inputBox.getString();
              } else {
                game.errorMessage = "\u79f0\u53f7\u6700\u5927\u4e3a 8 \u4e2a\u82f1\u6587\u5b57\u5143\uff0c\u6bcf\u4e2a\u4e2d\u6587\u5b57\u4e3a 2 \u4e2a\u82f1\u6587\u5b57\u5143";
                game.changeScreen(999);
              }
              // The drawn line is rebuilt from game.nickname in both outcomes, so after a
              // rejection it still shows the previous nickname.
              MahjongCanvas.profileLines[2] = "\u79f0\u53f7: " + game.nickname;
            }
            // Both OK and Cancel give the display back here, and the method's final statement does
            // the same again.
            if ((command == game.okCommand) || (command == game.cancelCommand)) {
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            break;
          default:
            break;
        }
        break;
      // Screen 37 is the change-password form: row 0 holds the current password, row 1 the new one
      // and row 2 the confirmation. Each row keeps its text and redraws its line as asterisks.
      case 37:
        switch (MahjongCanvas.subCursor) {
          case 0:
            if (command == game.okCommand) {
              // oldPasswordText is kept separately; handlePasswordKey requires it to be non-empty
              // before it asks for the update.
              game.oldPasswordText = game.inputBox.getString();
              MahjongCanvas.passwordLines[0] = "\u76ee\u524d\u5bc6\u7801: ";
              for (int j = 0; j < game.oldPasswordText.length(); j++)
                MahjongCanvas.passwordLines[0] += "*";
            }
            if ((command == game.okCommand) || (command == game.cancelCommand)) {
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            break;
          case 1:
            if (command == game.okCommand) {
              game.passwordText = game.inputBox.getString();
              MahjongCanvas.passwordLines[1] = "\u65b0\u5bc6\u7801: ";
              for (int j = 0; j < game.passwordText.length(); j++)
                MahjongCanvas.passwordLines[1] += "*";
              // a new entry ends the mismatch notice, whose every repaint clears new and confirmation
              MahjongCanvas.pendingAction = -1;
            }
            if ((command == game.okCommand) || (command == game.cancelCommand)) {
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            break;
          case 2:
            if (command == game.okCommand) {
              game.confirmPasswordText = game.inputBox.getString();
              MahjongCanvas.passwordLines[2] = "\u5bc6\u7801\u786e\u8ba4: ";
              for (int j = 0; j < game.confirmPasswordText.length(); j++)
                MahjongCanvas.passwordLines[2] += "*";
              MahjongCanvas.pendingAction = -1;
            }
            if ((command == game.okCommand) || (command == game.cancelCommand)) {
              Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
            }
            break;
          default:
            break;
        }
        break;
      // Screen 41 is the online table. OK takes the typed line as chat text and sends it at once
      // through sendChatMessage, which skips an empty text.
      case 41:
        if (command == game.okCommand) {
          game.chatText = game.inputBox.getString();
          Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
          sendChatMessage();
        }
        if (command == game.cancelCommand) {
          // Cancel clears the chat state, so the star key in handleGameKey has nothing to reopen.
          game.chatText = "";
          game.hasChat = false;
        }
        break;
      // Screen 500 is the message board. The entry is prefixed with the nickname before
      // rebuildMessageList uses it.
      case 500:
        if (command == game.okCommand) {
          game.chatText = game.nickname + ": " + game.inputBox.getString();
          if (game.chatText != null && game.chatText.length() > 0) {
            game.hasChat = true;
          }
          Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
          game.rebuildMessageList();
        }
        if (command == game.cancelCommand) {
          game.chatText = "";
          game.hasChat = false;
        }
        break;
      default:
        break;
    }
    // Runs for every screen and both commands, so the canvas comes back even on branches that set
    // nothing.
    Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.gameScreen);
  }

  /**
   * The loop does one buffered key, then one state update, then sleeps for the rest of the frame.
   * It exits only once game.stopped becomes true.
   */
  public void run() {
    while (!game.stopped) {
      long frameStart = System.currentTimeMillis();
      try {
        // -999999 is the empty marker for GameScreen.pendingKey. The slot is cleared before
        // handleKey runs, so a key stored during handling survives until the next frame.
        if (GameScreen.pendingKey != -999999) {
          int key = GameScreen.pendingKey;
          GameScreen.pendingKey = -999999;
          handleKey(key);
        }
        updateState();
      } catch (Exception e) {
        game.changeScreen(2);
      }
      // one frame every 333 ms
      long delay = 333L - (System.currentTimeMillis() - frameStart);
      // Example: if the work took 120 ms, the thread sleeps 213 ms. If it took 333 ms or more,
      // there is no sleep and the next frame starts at once.
      if (delay > 0L) {
        try {
          sleep(delay);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Per-frame work. The counters shared with the canvas tick first, then the branch for the
   * current screen runs its timer, download or turn step.
   */
  public void updateState() {
    if (lastState != game.screenState) {
      lastState = game.screenState;
    }
    // frameCount is advanced elsewhere; wrapping it at ten million keeps it far from int overflow.
    if (MahjongCanvas.frameCount > 10000000) {
      MahjongCanvas.frameCount = 0;
    }
    // waitTime counts frames. The 15 set after a claim holds play for about 5 seconds, and the 9
    // set on an exhausted wall for about 3.
    if (MahjongCanvas.waitTime > 0) {
      MahjongCanvas.waitTime--;
    }
    switch (game.screenState) {
      case 0:
        updateSplash();
        break;
      case 1:
        updateTitle();
        break;
      case 26:
        game.updateElapsedTime();
        break;
      case 33:
        loadAvatarPage();
        break;
      case 40:
        // Screen 40 is a countdown before an online hand. At zero it opens screen 41 with
        // onlineMode on and turnState left as it was.
        if (MahjongCanvas.waitTime == 0) {
          switchState(10, true, 41);
        }
        break;
      // Screen 41 runs the table. While waitTime is above 0 the table is paused, and handleKey
      // ignores keys through pausedFlag. After that, each frame either advances the local turn
      // machine or replays the oldest received message.
      case 41:
        MahjongCanvas.tickCount++;
        if (MahjongCanvas.waitTime <= 0) {
          MahjongCanvas.pausedFlag = false;
          // Local turns run only when the network queue is empty, so a received move is always
          // applied before the local side acts again.
          if (MahjongCanvas.netMessages.isEmpty()) {
            try {
              updateGameTurn();
              // In online mode the pending network work runs after the local step, and any move
              // record that step produced is sent in the same frame.
              if (!MahjongCanvas.wallExhausted && !MahjongCanvas.handWon && MahjongCanvas.onlineMode) {
                processPending();
              }
              if (MahjongCanvas.onlineMode && MahjongCanvas.pendingMove != null && MahjongCanvas.pendingMoveType != -1) {
                sendMoveMessage();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else if (MahjongCanvas.tickCount >= MahjongCanvas.moveDelay) {
            // tickCount is reset to 0 by each move, so moveDelay frames must pass after the last
            // one before a received move is replayed. The line splits into seat, offset, type,
            // choice and action, the values makeMoveRecord packs.
            String[] fields = MahjongCanvas.splitString((String) MahjongCanvas.netMessages.firstElement(), ":");
            // type 6 carries a hex-encoded chat line instead of a move
            if (fields.length >= 5) {
              if (Integer.parseInt(fields[2]) != 6) {
                int seat = Integer.parseInt(fields[0]);
                int offset = Integer.parseInt(fields[1]);
                int type = Integer.parseInt(fields[2]);
                int choice = Integer.parseInt(fields[3]);
                int action = Integer.parseInt(fields[4]);
                // A move that fails isValidMove is dropped silently, as is a line with fewer than
                // five fields.
                if (isValidMove(seat, offset, type, choice, action)) {
                  applyMove(seat, offset, type, choice, action);
                }
              } else {
                // The chat text arrives in fields[3] as four hex digits per character. It is
                // decoded, wrapped to 176 pixels and shown with chatTimer started again from 0.
                MahjongCanvas.chatLines = GameScreen.wrapText(hexDecode(fields[3]), 176);
                MahjongCanvas.showChat = true;
                MahjongCanvas.chatTimer = 0;
              }
            }
            // The head of the queue is removed after handling, whether it was applied, dropped or
            // chat, so a bad line cannot block the queue.
            MahjongCanvas.netMessages.removeElement(MahjongCanvas.netMessages.firstElement());
          }
          game.dirty = true;
        } else {
          MahjongCanvas.pausedFlag = true;
        }
        break;
      // Screen 60 shows a win and moves to the result screen 27 by itself once waitTime runs out.
      // The confirm key on screen 60 shortens that wait to zero.
      case 60:
        if (MahjongCanvas.waitTime == 0) {
          game.changeScreen(27);
        }
        break;
      // Screen 73 leads into a story hand: switchState sets turnState 10 with onlineMode off and
      // opens screen 74.
      case 73:
        if (MahjongCanvas.waitTime == 0) {
          switchState(10, false, 74);
        }
        break;
      // Screen 74 is the offline story table. It runs the same turn step as screen 41 but without
      // the received-message queue, and its online calls stay behind onlineMode, which switchState
      // turned off.
      case 74:
        if (MahjongCanvas.waitTime <= 0) {
          MahjongCanvas.pausedFlag = false;
          try {
            updateGameTurn();
            if (!MahjongCanvas.wallExhausted && !MahjongCanvas.handWon && MahjongCanvas.onlineMode) {
              processPending();
            }
            if (MahjongCanvas.onlineMode && MahjongCanvas.pendingMove != null && MahjongCanvas.pendingMoveType != -1) {
              sendMoveMessage();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          game.dirty = true;
        } else {
          MahjongCanvas.pausedFlag = true;
        }
        break;
      case 79:
        loadStoryList();
        break;
      case 80:
        loadStory();
        break;
      // Screen 200 follows the intro on screen 201 and starts an offline hand on screen 41 with
      // turnState 10.
      case 200:
        if (MahjongCanvas.waitTime == 0) {
          switchState(10, false, 41);
        }
        break;
      // Screen 403 follows an opponent's disconnect. With disconnectState 3 it calls endGame once,
      // then sets disconnectState to -1 so later frames skip the call.
      case 403:
        if (MahjongCanvas.disconnectState == 3) {
          MahjongCanvas.reconnectResult = game.endGame(MahjongCanvas.disconnectState, 3);
          // Any nonzero result is folded to -1, so the message choice below only tells success
          // from failure.
          if (MahjongCanvas.reconnectResult != 0)
            MahjongCanvas.reconnectResult = -1;
          MahjongCanvas.disconnectState = -1;
          if (MahjongCanvas.reconnectResult != 0) {
            game.errorMessage = "\u5bf9\u624b\u8fde\u7ebf\u5931\u8d25\uff01\u4f59\u4e0b\u73a9\u8005\u5f97\u80dc\u5e76\u53d6\u5f97\u4e09\u756a<<<\u8fde\u7ebf\u5931\u8d25>>>";
          } else {
            game.errorMessage = "\u5bf9\u624b\u8fde\u7ebf\u5931\u8d25\uff01\u4f59\u4e0b\u73a9\u8005\u5f97\u80dc\u5e76\u53d6\u5f97\u4e09\u756a<<<\u8fde\u7ebf\u5b8c\u6bd5>>>";
          }
          // The new text replaces the in-progress message set by updateGameTurn, and that is what
          // lets handleKey accept keys on this screen again.
          game.hintText = GameScreen.wrapText(game.errorMessage, 144);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Screen 300 moves the cursor without wrapping, between 0 and itemCount - 1, unlike
   * cycleSelection. Any confirm key leaves for screen 20.
   */
  public void navigateSelection(int keyCode, int keyEvent) {
    if ((keyCode == Canvas.KEY_NUM2 || keyEvent == Canvas.UP) && MahjongCanvas.subCursor > 0) {
      MahjongCanvas.subCursor--;
      game.dirty = true;
    } else if ((keyCode == Canvas.KEY_NUM8 || keyEvent == Canvas.DOWN) && MahjongCanvas.subCursor < MahjongCanvas.itemCount - 1) {
      MahjongCanvas.subCursor++;
      game.dirty = true;
    } else if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
      game.changeScreen(20);
    }
  }

  /**
   * Routes one key to the handler of the current screen. The key code is first turned into a game
   * action, so handlers can accept both the keypad digit and the matching direction or FIRE. In
   * the handlers, -7 is the back or cancel key, and -6 and -5 confirm.
   */
  public void handleKey(int keyCode) {
    // Keys are dropped while pausedFlag is set, which screens 41 and 74 do while waitTime is above
    // 0.
    if (MahjongCanvas.pausedFlag) {
      return;
    }
    int keyEvent = -1;
    // -5 counts as FIRE directly. -6 and -7 are kept out of getGameAction so they never map to a
    // direction, and their keyEvent stays -1.
    if (keyCode == -5) {
      keyEvent = Canvas.FIRE;
    } else if (keyCode != -6 && keyCode != -7) {
      try {
        // getGameAction throws IllegalArgumentException for a code that is not a valid key; the
        // empty catch leaves keyEvent at -1.
        keyEvent = MahjongCanvas.canvas.getGameAction(keyCode);
      } catch (Exception e) {
      }
    }
    // pressing * five times in a row toggles a hidden flag
    if (keyCode == Canvas.KEY_STAR && game.screenState != 41) {
      // Screen 41 is excluded because * there toggles the chat overlay. The count only climbs on
      // unbroken runs of the star key.
      starKeyCount++;
      if (starKeyCount >= 5) {
        game.debugInfo = !game.debugInfo;
        starKeyCount = 0;
      }
    } else {
      starKeyCount = 0;
    }
    switch (game.screenState) {
      // On screen 1 any key moves on to the login screen 3.
      case 1:
        game.changeScreen(3);
        break;
      case 2:
        handleMenuKey(keyCode, keyEvent);
        break;
      case 3:
        handleLoginKey(keyCode, keyEvent);
        break;
      case 4:
        handleBackOnly(keyCode, keyEvent);
        break;
      // Screen 20, the lobby, takes up and down through cycleSelection and confirm or back through
      // handleStartKey.
      case 20:
        cycleSelection(keyCode, keyEvent);
        handleStartKey(keyCode, keyEvent);
        break;
      case 22:
        handleOptionKey(keyCode, keyEvent);
        break;
      // Screen 24 is the settings menu. Confirm acts on the highlighted row, -7 returns to the
      // main menu, and the cursor wraps through cycleSelection after the key is handled.
      case 24:
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE) {
          switch (MahjongCanvas.subCursor) {
            case 0:
              game.changeScreen(30);
              break;
            case 1:
              game.changeScreen(33);
              break;
            case 2:
              game.changeScreen(36);
              break;
            case 3:
              // flips the stored setting: in the emulator a late hideNotify after any TextBox leaves soundOn false
              game.soundOn = MahjongCanvas.soundSetting.equals("\u5173");
              if (game.soundOn) {
                MahjongCanvas.soundSetting = "\u5f00";
              } else {
                MahjongCanvas.soundSetting = "\u5173";
              }
              // The menu line and the SETTING2 record both take the new label, so the drawn text
              // and the stored value stay the same.
              MahjongCanvas.menuItems[3] = "\u97f3\u6548: " + MahjongCanvas.soundSetting;
              byte[] soundData = MahjongCanvas.charsToBytes(MahjongCanvas.soundSetting.toCharArray());
              game.setRecordData("SETTING2", soundData, 0, soundData.length, 1);
              break;
            default:
              break;
          }
          // The confirm sound plays for every row, including rows that open another screen.
          game.playSound(String.valueOf(7), 1);
        } else if (keyCode == -7) {
          game.changeScreen(2);
          game.playSound(String.valueOf(10), 1);
        }
        cycleSelection(keyCode, keyEvent);
        break;
      case 25:
        handleListKey(keyCode, keyEvent);
        break;
      case 26:
        // Any key on the waiting screen 26 turns onlineMode on and restarts lastUpdateTime, the
        // base of the timeout check in updateGameTurn. Only -7 does anything more.
        MahjongCanvas.onlineMode = true;
        game.lastUpdateTime = System.currentTimeMillis();
        handleWaitKey(keyCode, keyEvent);
        break;
      case 27:
        handleAbilityKey(keyCode, keyEvent);
        break;
      case 30:
        handleListPage(keyCode, keyEvent);
        break;
      case 33:
        handleAvatarKey(keyCode, keyEvent);
        break;
      case 36:
        handleProfileKey(keyCode, keyEvent);
        break;
      case 37:
        handlePasswordKey(keyCode, keyEvent);
        break;
      case 38:
        if (keyCode == -7 || keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          game.changeScreen(36);
        }
        scrollDialog(keyCode, keyEvent);
        break;
      case 40:
        switchState(10, true, 41);
        break;
      case 41:
        handleGameKey(keyCode, keyEvent);
        break;
      case 60:
        // On screen 60, confirm only zeroes waitTime; updateState then opens screen 27 on the next
        // frame.
        if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          game.playSound(String.valueOf(7), 1);
          MahjongCanvas.waitTime = 0;
        }
        break;
      case 71:
        handleIndexKey(keyCode, keyEvent);
        break;
      case 72:
        handleStoryIntroKey(keyCode, keyEvent);
        break;
      case 73:
        switchState(10, false, 74);
        break;
      case 74:
        handleGameKey(keyCode, keyEvent);
        break;
      case 75:
        handleStoryWinKey(keyCode, keyEvent);
        break;
      case 76:
        handleStoryLossKey(keyCode, keyEvent);
        break;
      case 77:
        handleScrollKey(keyCode, keyEvent);
        break;
      case 78:
        handleBackKeyLines(keyCode, keyEvent);
        break;
      case 79:
        handleLoadKey(keyCode, keyEvent);
        break;
      case 80:
        handleOptionPage(keyCode, keyEvent);
        break;
      case 200:
        switchState(10, false, 41);
        break;
      case 201:
        handleMasterIntroKey(keyCode, keyEvent);
        break;
      case 202:
      case 203:
        handleMasterEndingKey(keyCode, keyEvent);
        break;
      case 300:
        navigateSelection(keyCode, keyEvent);
        break;
      case 400:
        // Screen 400: confirm clears the previous result and opens the lobby 20 with quickStart
        // set, and -7 returns to the main menu.
        if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          game.clearResult();
          game.quickStart = true;
          game.changeScreen(20);
        }
        if (keyCode == -7)
          game.changeScreen(2);
        scrollDialog(keyCode, keyEvent);
        break;
      // Screen 401 confirms quitting. Confirm shuts the application down, and -7 returns to
      // lastScreen.
      case 401:
        if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE)
          GameMIDlet.instance.shutdown();
        if (keyCode == -7)
          game.changeScreen(MahjongCanvas.lastScreen);
        scrollDialog(keyCode, keyEvent);
        break;
      // Screen 402 confirms leaving a hand. It ends any selection, then returns to the lobby in
      // gameMode 0 or to the main menu otherwise.
      case 402:
        if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          game.selecting = false;
          if (game.gameMode == 0) {
            game.changeScreen(20);
          } else {
            game.changeScreen(2);
          }
        }
        if (keyCode == -7)
          game.changeScreen(MahjongCanvas.lastScreen);
        scrollDialog(keyCode, keyEvent);
        break;
      case 403:
        // no key input while the reconnect is still in progress
        if (game.errorMessage.equals("\u5bf9\u624b\u8fde\u7ebf\u5931\u8d25\uff01\u4f59\u4e0b\u73a9\u8005\u5f97\u80dc\u5e76\u53d6\u5f97\u4e09\u756a\u2026\u2026\u2026\u8fde\u7ebf\u4e2d\u2026\u2026\u2026"))
          return;
        // matchKey is parsed as a number: a value from 1000 to 1999 leads to screen 300, any other
        // to the lobby 20.
        if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          if (Integer.parseInt(game.matchKey) >= 1000 && Integer.parseInt(game.matchKey) < 2000) {
            game.changeScreen(300);
          } else {
            game.changeScreen(20);
          }
        }
        scrollDialog(keyCode, keyEvent);
        break;
      case 500:
        // Message board 500. Confirm opens an 80-character input, whose text commandAction
        // prefixes with the nickname. -7 sets the bare nickname as chat text, rebuilds the list
        // and leaves for the main menu. Up and down keep scrollPos within 0 to scrollMax - 1.
        if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          game.showInputBox(this, "\u8bf7\u8f6e\u5165\u53d1\u8868\u5185\u5bb9", "", 80, 0);
        } else if (keyCode == -7) {
          game.chatText = game.nickname + "";
          game.hasChat = true;
          game.rebuildMessageList();
          game.changeScreen(2);
        } else if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
          if (MahjongCanvas.scrollPos > 0) {
            MahjongCanvas.scrollPos--;
          }
          game.redrawNeeded = true;
        } else if (keyEvent == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
          if (MahjongCanvas.scrollPos + 1 < MahjongCanvas.scrollMax) {
            MahjongCanvas.scrollPos++;
          }
          game.redrawNeeded = true;
        }
        scrollDialog(keyCode, keyEvent);
        break;
      // Screen 501 picks a canned chat line. Confirm sends the preset under the cursor and returns
      // to lastScreen, and left and right wrap through itemCount presets.
      case 501:
        if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          game.chatText = MahjongCanvas.chatPresets[MahjongCanvas.subCursor];
          sendChatMessage();
          game.changeScreen(MahjongCanvas.lastScreen);
        } else {
          if (keyCode == -7) {
            game.changeScreen(MahjongCanvas.lastScreen);
          }
          if (keyEvent == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            MahjongCanvas.subCursor = (MahjongCanvas.subCursor - 1 + MahjongCanvas.itemCount) % MahjongCanvas.itemCount;
            game.dirty = true;
          } else if (keyEvent == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            MahjongCanvas.subCursor = (MahjongCanvas.subCursor + 1) % MahjongCanvas.itemCount;
            game.dirty = true;
          }
          scrollDialog(keyCode, keyEvent);
          // The dialog shows the current preset with a hint appended, wrapped to 144 pixels.
          game.dialogText = GameScreen.wrapText(MahjongCanvas.chatPresets[MahjongCanvas.subCursor] + "\\n\\n<\u6309\u5de6\u53f3\u9009\u62e9>", 144);
          // The first page counts as 9 lines and each later page as 2, so 12 lines give (12 - 9 +
          // 1) / 2 + 1 = 3 pages. scrollDialog ran above with the old count, so the new one
          // applies from the next key.
          MahjongCanvas.dialogPages = (game.dialogText.length - 9 + 1) / 2 + 1;
        }
        MahjongCanvas.canvas.repaint();
        break;
      // Screen 511 answers a challenge: confirm accepts and -7 declines, both through
      // acceptChallenge, and both return to lastScreen.
      case 511:
        if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          game.acceptChallenge(true);
          game.changeScreen(MahjongCanvas.lastScreen);
        }
        if (keyCode == -7) {
          game.acceptChallenge(false);
          game.changeScreen(MahjongCanvas.lastScreen);
        }
        scrollDialog(keyCode, keyEvent);
        break;
      case 512:
        if (keyCode == -7) {
          game.changeScreen(MahjongCanvas.lastScreen);
          game.challengeAnswered = false;
        }
        break;
      // Screen 513: confirm goes to the waiting screen 26. -7 withdraws through cancelChallenge
      // and resets the challenge id, and challengeShown is cleared either way.
      case 513:
        if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          game.changeScreen(26);
          game.challengeShown = false;
        }
        if (keyCode == -7) {
          game.cancelChallenge();
          game.changeScreen(MahjongCanvas.lastScreen);
          game.challengeShown = false;
          game.challengeId = "-1";
        }
        break;
      case 514:
        if (keyCode == -7) {
          game.changeScreen(MahjongCanvas.lastScreen);
          game.opponentWithdrew = false;
          game.challengeId = "-1";
        }
        break;
      // Screen 515 is reached from the main menu when isChallenged is set. Confirm cancels the
      // challenge and continues to screen 400, keeping challengeId only while isChallenged is
      // still true.
      case 515:
        if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
          game.cancelChallenge();
          game.invitePending = false;
          if (!game.isChallenged) {
            game.challengeId = "-1";
          }
          game.changeScreen(400);
        }
        if (keyCode == -7) {
          game.changeScreen(2);
        }
        break;
      // Screen 999 is the message dialog: handleDialogKey chooses where to return, and
      // scrollDialog pages long messages.
      case 999:
        handleDialogKey(keyCode, keyEvent);
        scrollDialog(keyCode, keyEvent);
        break;
      default:
        break;
    }
  }

  public void onKeyHeld(int keyCode) {
  }

  /**
   * When frameCount reaches 9, a dummy request is sent and its result picks the title screen on 0
   * or the message dialog otherwise. Before that, the intro sound plays on the first frame with
   * game.dirty false; clearing introFlag keeps it from playing twice.
   */
  public void updateSplash() {
    if (MahjongCanvas.frameCount >= 9) {
      if (game.sendDummy() == 0) {
        game.changeScreen(1);
      } else {
        game.changeScreen(999);
      }
    } else if (!game.dirty && MahjongCanvas.introFlag) {
      game.playSound(String.valueOf(3), 1);
      MahjongCanvas.introFlag = false;
    }
  }

  /**
   * Marks the title for repaint on every frame, since frameCount % 1 is always 0.
   */
  public void updateTitle() {
    if (MahjongCanvas.frameCount % 1 == 0) {
      game.dirty = true;
    }
  }

  /**
   * Leaves the message dialog by game.previousScreen and MahjongCanvas.loginStatus. Login and
   * profile forms return to their form, with two exceptions: status 2001 goes to the main menu and
   * clears the status, and under 3001 confirm does nothing and plays no sound. Table and result
   * screens return to the lobby in gameMode 0 or to the main menu otherwise.
   */
  public void handleDialogKey(int keyCode, int keyEvent) {
    if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE) {
      switch (game.previousScreen) {
        case 0:
        case 1:
        case 3:
        case 4:
        case 36:
        case 37:
          if (MahjongCanvas.loginStatus == 2001) {
            // screenState is put back to the interrupted screen before changeScreen runs, so
            // changeScreen starts from that screen rather than from 999.
            game.screenState = game.previousScreen;
            game.changeScreen(2);
            MahjongCanvas.loginStatus = 0;
            break;
          }
          if (MahjongCanvas.loginStatus == 3001) {
            break;
          }
          game.changeScreen(game.previousScreen);
          break;
        case 26:
        case 27:
        case 40:
        case 41:
        case 60:
        case 300:
          game.screenState = game.previousScreen;
          if (game.gameMode == 0) {
            game.changeScreen(20);
          } else {
            game.changeScreen(2);
          }
          break;
        default:
          game.screenState = game.previousScreen;
          game.changeScreen(2);
          break;
      }
      if (MahjongCanvas.loginStatus != 3001) {
        game.playSound(String.valueOf(7), 1);
      }
    } else if (keyCode == -7 && (MahjongCanvas.loginStatus == 2001 || MahjongCanvas.loginStatus == 3001)) {
      game.screenState = game.previousScreen;
      game.changeScreen(401);
      MahjongCanvas.loginStatus = 0;
    }
  }

  /**
   * Lobby 20. Confirm zeroes the elapsed clock, records the highlighted row in roundIndex and
   * opens the waiting screen 26. -7 stops the sound, clears quickStart and returns to the main
   * menu.
   */
  public void handleStartKey(int keyCode, int keyEvent) {
    if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE) {
      MahjongCanvas.elapsedMinutes = 0;
      MahjongCanvas.elapsedSeconds = 0;
      MahjongCanvas.startTime = System.currentTimeMillis();
      MahjongCanvas.roundIndex = MahjongCanvas.subCursor;
      game.changeScreen(26);
      game.playSound(String.valueOf(7), 1);
    } else if (keyCode == -7) {
      game.stopSound();
      game.quickStart = false;
      game.changeScreen(2);
      game.playSound(String.valueOf(7), 1);
    }
  }

  /**
   * The main menu is laid out horizontally: left and right wrap the cursor, and confirm stores the
   * row in game.gameMode before opening its screen. Row 0 is online play and row 1 an offline
   * match via the options screen 22 (turnState 10, onlineMode off). Row 2 is the story menu 79,
   * row 3 settings 24, row 4 screen 25 and row 5 the message board 500.
   */
  public void handleMenuKey(int keyCode, int keyEvent) {
    if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -6) || (keyEvent == Canvas.FIRE)) {
      game.playSound(String.valueOf(7), 1);
      game.gameMode = MahjongCanvas.subCursor;
      switch (MahjongCanvas.subCursor) {
        case 0:
          // A challenged player sees screen 515 before 400.
          if (!game.isChallenged) {
            game.changeScreen(400);
          } else {
            game.changeScreen(515);
          }
          break;
        case 1:
          game.turnState = 10;
          MahjongCanvas.onlineMode = false;
          game.lastUpdateTime = System.currentTimeMillis();
          game.changeScreen(22);
          break;
        case 2:
          game.changeScreen(79);
          break;
        case 3:
          game.changeScreen(24);
          break;
        case 4:
          game.changeScreen(25);
          break;
        case 5:
          game.changeScreen(500);
          break;
        default:
          break;
      }
      game.dirty = true;
    } else if (keyCode == -7) {
      game.playSound(String.valueOf(7), 1);
      game.changeScreen(401);
    } else if ((keyEvent == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4)) {
      MahjongCanvas.subCursor = (MahjongCanvas.subCursor - 1 + MahjongCanvas.itemCount) % MahjongCanvas.itemCount;
      game.dirty = true;
    } else if ((keyEvent == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6)) {
      MahjongCanvas.subCursor = (MahjongCanvas.subCursor + 1) % MahjongCanvas.itemCount;
      game.dirty = true;
    }
  }

  /**
   * Wrapping cursor for vertical menus. With itemCount 4, up from row 0 gives (0 - 1 + 4) % 4 = 3,
   * and down from row 3 gives 0.
   */
  public void cycleSelection(int keyCode, int keyEvent) {
    if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      MahjongCanvas.subCursor = (MahjongCanvas.subCursor - 1 + MahjongCanvas.itemCount) % MahjongCanvas.itemCount;
      game.dirty = true;
    } else if (keyEvent == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      MahjongCanvas.subCursor = (MahjongCanvas.subCursor + 1) % MahjongCanvas.itemCount;
      game.dirty = true;
    }
  }

  /**
   * Screen 25 shows one of the texts in MahjongCanvas.introTexts. Left and right change text
   * without wrapping and refill the list with setListItems, and up and down scroll within it. Any
   * confirm key or -7 returns to the main menu.
   */
  public void handleListKey(int keyCode, int keyEvent) {
    if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE || keyCode == -7) {
      game.playSound(String.valueOf(7), 1);
      game.changeScreen(2);
    } else if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      if (MahjongCanvas.scrollPos > 0) {
        MahjongCanvas.scrollPos--;
      }
      game.redrawNeeded = true;
    } else if (keyEvent == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      if (MahjongCanvas.scrollPos + 1 < MahjongCanvas.scrollMax) {
        MahjongCanvas.scrollPos++;
      }
      game.redrawNeeded = true;
    } else if (keyEvent == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
      if (MahjongCanvas.subCursor > 0) {
        MahjongCanvas.subCursor--;
        game.setListItems(MahjongCanvas.introTexts[MahjongCanvas.subCursor]);
        game.playSound(String.valueOf(6), 1);
      }
    } else if (keyEvent == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
      if (MahjongCanvas.introTexts.length > MahjongCanvas.subCursor + 1) {
        MahjongCanvas.subCursor++;
        game.setListItems(MahjongCanvas.introTexts[MahjongCanvas.subCursor]);
        game.playSound(String.valueOf(6), 1);
      }
    }
  }

  /**
   * Keys during a hand. Some keys act before the prompt switch: -7 in turnState 6, the state of
   * waiting for the other side, opens the leave dialog 402. With chat enabled, # opens presets, 0
   * opens free text and * toggles the chat overlay. The switch then answers the prompt shown by
   * waitForChoice, and clearing game.selecting is what ends that wait.
   */
  public void handleGameKey(int keyCode, int keyEvent) {
    if (game.turnState == 6 && keyCode == -7) {
      game.changeScreen(402);
    }
    if (game.canChat) {
      if (keyCode == Canvas.KEY_POUND) {
        game.changeScreen(501);
      } else if (keyCode == Canvas.KEY_NUM0) {
        game.showInputBox(this, "", "", 80, 0);
      } else if (keyCode == Canvas.KEY_STAR) {
        if (MahjongCanvas.showChat) {
          MahjongCanvas.showChat = !MahjongCanvas.showChat;
        } else if (game.chatText != null && game.chatText.length() > 0) {
          MahjongCanvas.showChat = !MahjongCanvas.showChat;
          MahjongCanvas.chatTimer = 0;
        }
      }
    }
    switch (game.promptType) {
      // Types 0, 3, 4 and 5 are yes-or-no prompts for a self-drawn win, a win on a discard, a kong
      // and a pung. Confirm gives choiceResult 0 and -7 gives 1.
      case 0:
      case 3:
      case 4:
      case 5:
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE) {
          game.choiceResult = 0;
          game.selecting = false;
        } else if (keyCode == -7) {
          game.choiceResult = 1;
          game.selecting = false;
        }
        break;
      // Types 1 and 7 choose among kong options, with the concealed options first in
      // highlightTiles and the added ones after them.
      case 1:
      case 7:
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE) {
          game.choiceResult = 0;
          game.selecting = false;
        } else if (keyCode == -7) {
          game.choiceResult = 1;
          game.selecting = false;
        } else if (keyEvent == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
          // Example: one concealed and two added options make kongOptionCount 3 and
          // concealedKongCount 1. Slot 0 then shows type 1 and slots 1 and 2 type 7, so the type
          // follows the option under the cursor.
          game.cursorSlot = (game.cursorSlot - 1 + MahjongCanvas.kongOptionCount) % MahjongCanvas.kongOptionCount;
          // concealed kongs come first in the option list, added kongs after
          if (game.cursorSlot >= MahjongCanvas.concealedKongCount) {
            game.promptType = 7;
          } else {
            game.promptType = 1;
          }
        } else if (keyEvent == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
          game.cursorSlot = (game.cursorSlot + 1) % MahjongCanvas.kongOptionCount;
          if (game.cursorSlot >= MahjongCanvas.concealedKongCount) {
            game.promptType = 7;
          } else {
            game.promptType = 1;
          }
        }
        break;
      // Type 2 chooses the discard. choiceResult is a tile index that wraps over the active hand's
      // count; confirm keeps it, while -7 opens the leave dialog instead of answering.
      case 2:
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE) {
          game.selecting = false;
        } else if (keyCode == -7) {
          game.changeScreen(402);
        } else if (keyEvent == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
          game.choiceResult = (game.choiceResult - 1 + game.currentGame.hands[game.currentGame.activeSlot].counts[0])
              % game.currentGame.hands[game.currentGame.activeSlot].counts[0];
        } else if (keyEvent == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
          game.choiceResult = (game.choiceResult + 1) % game.currentGame.hands[game.currentGame.activeSlot].counts[0];
        }
        break;
      // Type 6 chooses which chow to form. claimOptions[0] holds the three chow positions of the
      // next seat, with -1 where none is possible.
      case 6:
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE) {
          game.choiceResult = 0;
          game.selecting = false;
        } else if (keyCode == -7) {
          game.choiceResult = 1;
          game.selecting = false;
        } else if (keyEvent == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
          // Left tries the previous position, then the one before it, so it skips an unavailable
          // one: from 0 with only position 2 open, the cursor goes to 2. If neither other position
          // is open, the cursor stays.
          if (game.claimOptions[0][(game.cursorSlot + 3 - 1) % 3] != -1) {
            game.cursorSlot = (game.cursorSlot + 3 - 1) % 3;
          } else if (game.claimOptions[0][(game.cursorSlot + 3 - 2) % 3] != -1) {
            game.cursorSlot = (game.cursorSlot + 3 - 2) % 3;
          }
          PlayerHand hand = game.currentGame.hands[game.currentGame.activeSlot];
          // buildWaitTable yields two values per chow position, and those of the chosen position
          // become highlightTiles[0] and [1].
          int[][] meldTiles = PlayerHand.buildWaitTable(game.claimOptions[0], hand.tiles, hand.counts[0], hand.slots, hand.counts[1]);
          game.highlightTiles[0] = meldTiles[game.cursorSlot][0];
          game.highlightTiles[1] = meldTiles[game.cursorSlot][1];
        } else if (keyEvent == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
          if (game.claimOptions[0][(game.cursorSlot + 1) % 3] != -1) {
            game.cursorSlot = (game.cursorSlot + 1) % 3;
          } else if (game.claimOptions[0][(game.cursorSlot + 2) % 3] != -1) {
            game.cursorSlot = (game.cursorSlot + 2) % 3;
          }
          PlayerHand hand = game.currentGame.hands[game.currentGame.activeSlot];
          int[][] meldTiles = PlayerHand.buildWaitTable(game.claimOptions[0], hand.tiles, hand.counts[0], hand.slots, hand.counts[1]);
          game.highlightTiles[0] = meldTiles[game.cursorSlot][0];
          game.highlightTiles[1] = meldTiles[game.cursorSlot][1];
        }
        break;
      default:
        break;
    }
  }

  /**
   * Network work for the current turn state. In state 6, each line in the incoming buffer is
   * handed on until nextIncoming gives null or an empty string. In state 7, when the next queued
   * claim belongs to seat (localSeat + 2) % 4, the other human seat of an online game, a type 2
   * record is made so sendMoveMessage hands claim resolution to that side.
   */
  public void processPending() {
    Deck deck = game.currentGame;
    switch (game.turnState) {
      case 6:
        for (String line = game.nextIncoming(); (line != null) && (!line.equals("")); line = game.nextIncoming()) {
          handleNetLine(line);
        }
        break;
      case 7:
        if (game.claimIndex < game.claimCount
            && (deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4 == (Deck.localSeat + 2) % 4) {
          int step = 0;
          // The record carries the queue position in its choice field; applyMove on the receiving
          // side rebuilds the queue and resumes there.
          MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, game.claimQueue[0][game.claimIndex], 2, game.claimIndex, 0);
          game.claimIndex = game.claimIndex + step;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Sends the record built by makeMoveRecord, then clears it. Types 0, 1, 2, 4 and 5 are written
   * as two prefix fields from game.stringIndex followed by the five record values, all joined by
   * ':'. Types 0 and 1 are only queued, so they go out with a later flush. Types 2 and 5 flush at
   * once, and type 4 flushes only when the turn has passed to the remote seat.
   */
  public void sendMoveMessage() {
    if (MahjongCanvas.pendingMove != null && MahjongCanvas.pendingMove.length == 5) {
      switch (MahjongCanvas.pendingMoveType) {
        case 0:
        case 1:
        case 2:
        case 4:
        case 5: {
          StringBuffer buffer = new StringBuffer();
          buffer.append(game.stringIndex("SYV") + ":" + game.stringIndex("new") + ":");
          buffer.append(MahjongCanvas.pendingMove[0] + ":");
          buffer.append(MahjongCanvas.pendingMove[1] + ":");
          buffer.append(MahjongCanvas.pendingMove[2] + ":");
          buffer.append(MahjongCanvas.pendingMove[3] + ":");
          buffer.append(MahjongCanvas.pendingMove[4]);
          game.queueOutgoing(buffer.toString());
          break;
        }
        default:
          break;
      }

      // replyTimeout is set to 3000 ms for every record and lowered to 1000 ms only for a win.
      MahjongCanvas.replyTimeout = 3000L;

      switch (MahjongCanvas.pendingMoveType) {
        case 2:
          game.flushQueue();
          MahjongCanvas.replyTimeout = 3000L;
          // turnState 6 makes this side wait: processPending drains incoming lines, and
          // handleGameKey allows leaving with -7.
          game.turnState = 6;
          break;
        case 4:
          if (game.currentGame.activeSlot == (Deck.localSeat + 2) % 4) {
            game.flushQueue();
            MahjongCanvas.replyTimeout = 3000L;
            game.turnState = 6;
          }
          break;
        case 5:
          MahjongCanvas.replyTimeout = 1000L;
          game.flushQueue();
          break;
        default:
          break;
      }
    }
    // The record and its type are cleared even when nothing was written, so one record is never
    // sent twice.
    MahjongCanvas.pendingMove = null;
    MahjongCanvas.pendingMoveType = -1;
  }

  /**
   * One step of the turn machine, called on each active frame of screens 41 and 74. Online, it
   * first checks two timeouts. Then, while the hand is neither won nor drawn, game.turnState picks
   * the step: 0 deal, 2 gather claims, 3 draw, 7 resolve claims, 8 act after a draw or claim, 10
   * set up an offline hand, 12 forced discard. Steps that prompt the local player block in
   * waitForChoice. Once the hand has ended, it is scored and screen 60 or 27 opens.
   */
  public void updateGameTurn() {
    if (MahjongCanvas.onlineMode) {
      // No update from the other side for longer than timeoutMillis opens the message dialog, with
      // the limit, the last update time and the current time in the text.
      if (System.currentTimeMillis() - game.lastUpdateTime > MahjongCanvas.timeoutMillis) {
        game.errorMessage = "" + MahjongCanvas.timeoutMillis + ", " + game.lastUpdateTime + ", " + System.currentTimeMillis();
        game.changeScreen(999);
        return;
      }
      // pingTime above the limit is treated as the opponent dropping out: screen 403 then calls
      // endGame once through updateState.
      if (MahjongCanvas.pingTime > MahjongCanvas.timeoutMillis) {
        game.errorMessage = "\u5bf9\u624b\u8fde\u7ebf\u5931\u8d25\uff01\u4f59\u4e0b\u73a9\u8005\u5f97\u80dc\u5e76\u53d6\u5f97\u4e09\u756a\u2026\u2026\u2026\u8fde\u7ebf\u4e2d\u2026\u2026\u2026";
        MahjongCanvas.disconnectState = 3;
        game.changeScreen(403);
        return;
      }
      if (System.currentTimeMillis() - game.lastUpdateTime > 30000L) {
      }
    }
    if (!MahjongCanvas.wallExhausted && !MahjongCanvas.handWon) {
      game.promptType = -1;
      Deck deck = game.currentGame;
      PlayerHand hand = deck.hands[game.currentGame.activeSlot];
      // advanceFlag is set for every step except the deal and the state-10 setup, which clear it
      // again.
      MahjongCanvas.advanceFlag = true;
      switch (game.turnState) {
        case 0:
          MahjongCanvas.advanceFlag = false;
          // State 0 builds the wall from shuffleSeed, deals 13 tiles to each seat and hands over
          // to state 3, where the dealer draws.
          deck.wall = Deck.shuffle(game.shuffleSeed);
          dealTiles();
          game.turnState = 3;
          break;
        case 2:
          collectClaims();
          break;
        case 3:
          advanceTurn();
          break;
        // State 7 works through claimQueue from claimIndex, one entry per frame unless a prompt
        // blocks. Queue row 0 is the claimer's seat offset from the discarder, row 1 the claim
        // (0-2 chow, 3 pung, 4 kong, 5 win) and row 2 the value from claimOptions.
        case 7: {
          // With the queue used up nobody claims: a pass record of type 4 is made, the next seat
          // becomes active and draws at once.
          if (game.claimIndex >= game.claimCount) {
            MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, 0, 4, 0, 0);
            nextPlayer();
            advanceTurn();
            break;
          }
          System.out.println("Debug 0");
          PlayerHand claimer = deck.hands[(deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4];
          System.out.println("Debug 0.1");
          // A computer claimer acts only if chooseClaim returns exactly the queued claim. Any
          // other answer skips to the next entry on the next frame.
          if (!claimer.isHuman) {
            int claim = PlayerHand.chooseClaim(claimer.tiles, claimer.counts[0],
                game.claimOptions[game.claimQueue[0][game.claimIndex] - 1], game.claimQueue[1][game.claimIndex], deck,
                claimer.seat);
            if (claim != game.claimQueue[1][game.claimIndex]) {
              game.claimIndex++;
              break;
            }
            System.out.println("Debug 0.2");
            switch (claim) {
              case 0:
              case 1:
              case 2:
                // Each claim a computer seat makes is recorded as type 1 with its offset and
                // claim, for applyMove to replay on the other side.
                MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, game.claimQueue[0][game.claimIndex], 1,
                    game.claimQueue[1][game.claimIndex], 0);
                game.cursorSlot = game.claimQueue[1][game.claimIndex];
                claimChow();
                break;
              case 3:
                MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, game.claimQueue[0][game.claimIndex], 1,
                    game.claimQueue[1][game.claimIndex], 0);
                claimPung();
                break;
              case 4:
                MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, game.claimQueue[0][game.claimIndex], 1,
                    game.claimQueue[1][game.claimIndex], 0);
                declareKong();
                break;
              case 5:
                MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, game.claimQueue[0][game.claimIndex], 1,
                    game.claimQueue[1][game.claimIndex], 0);
                declareWinOnTile();
                break;
              default:
                break;
            }
          } else {
            System.out.println("Debug 3");
            // A human claimer is prompted only at the local seat. For the remote human seat the
            // entry stays unchanged here, and processPending hands resolution to that side.
            switch (game.claimQueue[1][game.claimIndex]) {
              case 0:
              case 1:
              case 2:
                if ((deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4 == Deck.localSeat) {
                  game.prompting = true;
                  game.promptA = "";
                  game.promptB = "";
                  game.cursorSlot = game.claimQueue[1][game.claimIndex];
                  game.choiceResult = -1;
                  // highlightTiles is cleared so that only the tiles picked through the chow
                  // cursor in handleGameKey are marked.
                  for (int k = 0; k < game.highlightTiles.length; k++) {
                    game.highlightTiles[k] = -1;
                  }
                  // Prompt type 6 asks about the chow, with cursorSlot starting on the queued chow
                  // position.
                  waitForChoice(6, 30, true);
                  if (game.choiceResult == 0) {
                    System.out.println("res.REPLY_YES");
                    // The move is recorded for sending only while actingSeat is the local seat.
                    if (MahjongCanvas.actingSeat == Deck.localSeat) {
                      MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, game.claimQueue[0][game.claimIndex], 1,
                          game.claimQueue[1][game.claimIndex], game.choiceResult);
                    }
                    claimChow();
                  } else {
                    System.out.println("res.REPLY_NO");
                    game.claimIndex++;
                  }
                  game.prompting = false;
                }
                break;
              case 3:
                if ((deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4 == Deck.localSeat) {
                  game.prompting = true;
                  game.promptA = "";
                  game.promptB = "";
                  game.choiceResult = -1;
                  // The prompt marks the first hand tile of the discarded tile's kind. Tiles
                  // compare by value >> 2, so the four copies of a kind, values 4k to 4k + 3,
                  // match: 20 to 23 are all kind 5.
                  int tileIndex = -1;
                  PlayerHand claimerHand = game.currentGame.hands[(game.currentGame.activeSlot + game.claimQueue[0][game.claimIndex]) % 4];
                  for (int k = 0; k < claimerHand.counts[0]; k++) {
                    if (claimerHand.tiles[k] >> 2 == game.currentTile >> 2) {
                      tileIndex = k;
                      break;
                    }
                  }
                  for (int k = 0; k < game.highlightTiles.length; k++) {
                    game.highlightTiles[k] = -1;
                  }
                  game.highlightTiles[0] = tileIndex;
                  waitForChoice(5, 30, true);
                  if (game.choiceResult == 0) {
                    System.out.println("");
                    if (MahjongCanvas.actingSeat == Deck.localSeat) {
                      MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, game.claimQueue[0][game.claimIndex], 1,
                          game.claimQueue[1][game.claimIndex], 0);
                    }
                    claimPung();
                  } else {
                    game.claimIndex++;
                  }
                  game.prompting = false;
                  game.waitTicks = 0;
                }
                break;
              case 4:
                if ((deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4 == Deck.localSeat) {
                  game.prompting = true;
                  game.promptA = "";
                  game.promptB = "";
                  game.choiceResult = -1;
                  int tileIndex = -1;
                  PlayerHand claimerHand = game.currentGame.hands[(game.currentGame.activeSlot + game.claimQueue[0][game.claimIndex]) % 4];
                  for (int k = 0; k < claimerHand.counts[0]; k++) {
                    if (claimerHand.tiles[k] >> 2 == game.currentTile >> 2) {
                      tileIndex = k;
                      break;
                    }
                  }
                  for (int k = 0; k < game.highlightTiles.length; k++) {
                    game.highlightTiles[k] = -1;
                  }
                  game.highlightTiles[0] = tileIndex;
                  waitForChoice(4, 30, true);
                  if (game.choiceResult == 0) {
                    if (MahjongCanvas.actingSeat == Deck.localSeat) {
                      MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, game.claimQueue[0][game.claimIndex], 1,
                          game.claimQueue[1][game.claimIndex], 0);
                    }
                    declareKong();
                  } else {
                    game.claimIndex++;
                  }
                  game.prompting = false;
                  game.waitTicks = 0;
                }
                break;
              case 5:
                if ((deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4 == Deck.localSeat) {
                  game.prompting = true;
                  game.promptA = "";
                  game.promptB = "";
                  game.choiceResult = -1;
                  // The win prompt is type 3. A yes records a type 5 move, makes the local seat
                  // the acting one and ends the step at once.
                  waitForChoice(3, 30, true);
                }
                if (game.choiceResult == 0) {
                  MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, game.claimQueue[0][game.claimIndex], 5,
                      game.claimQueue[1][game.claimIndex], game.choiceResult);
                  MahjongCanvas.actingSeat = Deck.localSeat;
                  declareWinOnTile();
                  return;
                }
                game.claimIndex++;
                break;
              default:
                break;
            }
          }
          // After an entry is handled, if the discarder is still the acting seat and the queue is
          // used up, play passes as in the exhausted case above, unless turnState is already 3 or
          // 12.
          if (MahjongCanvas.actingSeat == deck.activeSlot && game.claimIndex >= game.claimCount && game.turnState != 3
              && game.turnState != 12) {
            MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, 0, 4, 0, 0);
            nextPlayer();
            advanceTurn();
          }
          break;
        }
        // State 8: the active seat acts. A computer seat asks decideAction, while the local human
        // is offered a win and kongs and then asked for a discard. chosenAction then picks the
        // move: below hand.tiles.length it is a discard index, equal to it a win, above it a kong
        // code.
        case 8:
          MahjongCanvas.lastTurnSeat = game.currentGame.activeSlot;
          if (!hand.isHuman) {
            game.chosenAction = PlayerHand.decideAction(game.currentGame, deck.activeSlot, MahjongCanvas.minFan,
                MahjongCanvas.difficulty);
            game.choiceResult = game.chosenAction;
          } else {
            game.selecting = true;
            game.dirty = true;
            MahjongCanvas.canvas.repaint();
            // on a copy: the check writes its groups there, and the win may be turned down
            int[][] checkSlots = new int[2][18];
            System.arraycopy(hand.slots[0], 0, checkSlots[0], 0, 18);
            System.arraycopy(hand.slots[1], 0, checkSlots[1], 0, 18);
            boolean canWin = PlayerHand.checkWinning(hand.tiles, hand.counts[0], checkSlots, hand.counts[1]);
            MahjongCanvas.kongOptionCount = 0;
            MahjongCanvas.concealedKongCount = 0;
            MahjongCanvas.addedKongCount = 0;
            // four equal tiles in the hand form a concealed kong
            int runTile = hand.tiles[0];
            int runLength = 0;
            for (int k = 0; k < game.highlightTiles.length; k++) {
              game.highlightTiles[k] = -1;
            }
            // The hand is sorted, so equal kinds sit together. runTile starts at tiles[0] with
            // runLength 0, so the first tile makes a run of 1. Example: kinds 5, 5, 5, 5, 9 reach
            // runLength 4 at index 3, and the kind-5 value is stored as one option.
            for (int k = 0; k < hand.counts[0]; k++) {
              if (hand.tiles[k] >> 2 == runTile >> 2) {
                if (++runLength == 4) {
                  game.highlightTiles[MahjongCanvas.kongOptionCount] = runTile;
                  MahjongCanvas.kongOptionCount++;
                  MahjongCanvas.concealedKongCount++;
                }
              } else {
                runTile = hand.tiles[k];
                runLength = 1;
              }
            }
            // an exposed pung plus the matching tile in hand forms an added kong
            int[] pungTiles = {-1, -1, -1, -1};
            int pungCount = 0;
            int meldTile = hand.slots[1][0];
            int meldId = hand.slots[0][0];
            int meldLength = 0;
            // Meld entries pair a meld id in slots[0] with a tile in slots[1], and three entries
            // of one id and kind make a pung. If the entry after the third shares the id, the meld
            // is already a kong, and k steps past that fourth entry.
            for (int k = 0; k < hand.counts[1]; k++) {
              if (hand.slots[0][k] == meldId && hand.slots[1][k] >> 2 == meldTile >> 2) {
                meldLength++;
              } else {
                meldId = hand.slots[0][k];
                meldTile = hand.slots[1][k];
                meldLength = 1;
              }
              if (meldLength == 3) {
                if (meldId != hand.slots[0][k + 1]) {
                  pungTiles[pungCount] = meldTile;
                  pungCount++;
                } else {
                  k++;
                }
              }
            }
            // Every hand tile of a pung's kind becomes an added-kong option, listed after the
            // concealed options in the same highlightTiles array.
            for (int k = 0; k < pungCount; k++) {
              for (int m = 0; m < hand.counts[0]; m++) {
                if (hand.tiles[m] >> 2 == pungTiles[k] >> 2) {
                  game.highlightTiles[MahjongCanvas.kongOptionCount] = hand.tiles[m];
                  MahjongCanvas.kongOptionCount++;
                  MahjongCanvas.addedKongCount++;
                }
              }
            }
            boolean mustDiscard = true;
            // Prompts are shown only when the active seat is the local one.
            if (deck.activeSlot == Deck.localSeat) {
              // A self-drawn win is offered only right after a draw. Accepting it sets handWon and
              // the winner here and stores 14 as the action.
              if (canWin && hand.justDrew) {
                game.prompting = true;
                game.promptA = "";
                game.promptB = "";
                game.choiceResult = -1;
                waitForChoice(0, 30, true);
                if (game.choiceResult == 0) {
                  MahjongCanvas.handWon = true;
                  deck.winner = Deck.localSeat;
                  mustDiscard = false;
                  game.chosenAction = 14;
                  game.choiceResult = 14;
                }
              }
              // Kongs are offered only if no win was taken and a tile was just drawn. Prompt type
              // 1 is used when any concealed option exists, otherwise type 7.
              if (MahjongCanvas.kongOptionCount > 0 && mustDiscard && hand.justDrew) {
                game.cursorSlot = 0;
                game.prompting = true;
                game.promptA = "";
                game.promptB = "";
                game.choiceResult = -1;
                if (MahjongCanvas.concealedKongCount > 0) {
                  waitForChoice(1, 30, true);
                } else {
                  waitForChoice(7, 30, true);
                }
                if (game.choiceResult == 0) {
                  // The kong code points at the first hand tile of the chosen kind. An option
                  // whose first copy sits at index 4 gives 19 as a concealed kong or 34 as an
                  // added one.
                  int tileIndex = -1;
                  for (int m = 0; m < hand.counts[0]; m++) {
                    if (hand.tiles[m] >> 2 == game.highlightTiles[game.cursorSlot] >> 2) {
                      tileIndex = m;
                      break;
                    }
                  }
                  // 15 + index declares a concealed kong, 30 + index an added kong
                  if (game.promptType == 1) {
                    game.chosenAction = tileIndex + 15;
                  } else {
                    game.chosenAction = tileIndex + 30;
                  }
                  game.choiceResult = game.chosenAction;
                  mustDiscard = false;
                }
                game.prompting = false;
                game.waitTicks = 0;
              }
              // A discard is needed unless a win or a kong was chosen, and the cursor starts on
              // the last tile, index counts[0] - 1.
              if (mustDiscard) {
                game.choiceResult = hand.counts[0] - 1;
                waitForChoice(2, 30, true);
                // the hand may have been re-sorted while the player chose from the displayed copy
                if (hand.tiles[game.choiceResult] != MahjongCanvas.sortedHand[game.choiceResult]) {
                  // The search matches the exact tile value, so the tile the player saw is the one
                  // discarded even after sorting moved it.
                  for (int k = 0; k < hand.counts[0]; k++) {
                    if (hand.tiles[k] == MahjongCanvas.sortedHand[game.choiceResult]) {
                      game.choiceResult = k;
                      break;
                    }
                  }
                }
                game.chosenAction = game.choiceResult;
              }
            }
            game.promptType = -1;
          }
          System.out.println("");
          PlayerHand.countDiscards(game.currentGame, Deck.localSeat);
          // Kong codes start at 15, so anything above hand.tiles.length is sent as type 1 with
          // choice 6 and the code as action. The win is sent as type 5 with choice 7, and anything
          // else as a type 0 discard of index choiceResult.
          if (game.chosenAction > hand.tiles.length) {
            System.out.println("");
            MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, 0, 1, 6, game.chosenAction);
            declareConcealedKong();
          } else if (game.chosenAction == hand.tiles.length) {
            MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, 0, 5, 7, game.chosenAction);
            declareWin();
          } else {
            System.out.println("");
            game.chosenAction = game.choiceResult;
            MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, 0, 0, game.choiceResult, 0);
            finishDiscard();
          }
          System.out.println("");
          break;
        // State 10 sets up an offline hand: seat 0 is the local human and seat 2 a computer. The
        // seed is a value from randomInt(89999999) plus the clock's last seven digits. In online
        // mode the state stays at 10 here.
        case 10:
          MahjongCanvas.advanceFlag = false;
          if (!MahjongCanvas.onlineMode) {
            game.turnState = 0;
            deck.hands[0].isHuman = true;
            deck.hands[2].isHuman = false;
            Deck.localSeat = 0;
            game.shuffleSeed = MahjongCanvas.randomInt(89999999) + 0;
            game.shuffleSeed += System.currentTimeMillis() % 10000000L;
          }
          break;
        // State 12 skips the win and kong checks of state 8 and asks only for a discard.
        case 12:
          game.choiceResult = hand.counts[0] - 1;
          waitForChoice(2, 30, true);
          System.out.println("");
          MahjongCanvas.pendingMove = makeMoveRecord(deck.activeSlot, 0, 0, game.choiceResult, 0);
          finishDiscard();
          break;
        default:
          break;
      }
    } else {
      // The hand is over. A winner in 0..3 has its tiles grouped by checkWinning on its real meld
      // arrays, then scoring runs and the win screen 60 opens. A drawn hand, winner -1, is scored
      // and goes straight to the results screen 27.
      System.out.println("Ending Game");
      if (MahjongCanvas.onlineMode) {
        // Online, any records still queued are flushed before the hand is scored.
        game.flushQueue();
      }
      if (game.currentGame.winner >= 0 && game.currentGame.winner < 4) {
        PlayerHand hand = game.currentGame.hands[game.currentGame.winner];
        PlayerHand.checkWinning(hand.tiles, hand.counts[0], hand.slots, hand.counts[1]);
        for (int k = 0; k < hand.counts[0]; k++)
          hand.counts[1]++;
        PlayerHand.updateScores(game.currentGame, Deck.localSeat);
        game.changeScreen(60);
      } else {
        PlayerHand.updateScores(game.currentGame, Deck.localSeat);
        game.changeScreen(27);
      }
    }
  }

  /**
   * Shows a prompt and blocks the calling thread until handleGameKey clears game.selecting or the
   * time runs out. Each pass sleeps 333 ms and uses one tick, so 30 seconds give 90 ticks. The
   * result is true when the player answered. On a timeout, choiceResult keeps whatever the caller
   * preset, such as -1 for a claim, read as a refusal, or the last tile for a discard.
   */
  public boolean waitForChoice(int type, int seconds, boolean notify) {
    game.promptType = type;
    game.waitTicks = 3 * seconds;
    game.selecting = true;
    game.dirty = true;
    MahjongCanvas.canvas.repaint();
    while (game.selecting && game.waitTicks > 0) {
      if (MahjongCanvas.onlineMode && System.currentTimeMillis() - game.lastUpdateTime >= MahjongCanvas.replyTimeout) {
      }
      try {
        // tickCount keeps advancing while the thread is blocked, and the canvas is repainted on
        // every tick.
        MahjongCanvas.tickCount++;
        Thread.sleep(333L);
        game.waitTicks--;
        game.dirty = true;
        MahjongCanvas.canvas.repaint();
      } catch (Exception e) {
      }
    }
    boolean answered;
    if (game.selecting) {
      answered = false;
    } else {
      answered = true;
    }
    game.prompting = false;
    game.waitTicks = 0;
    return answered;
  }

  /**
   * Hands one network line to the game object; nothing happens while game is null.
   */
  public void handleNetLine(String line) {
    if (game != null) {
      game.handleNetMessage(line);
    }
  }

  /**
   * Checks a received move against the current table before applyMove runs it. Seat must index
   * hands, offset must lie in 0..3 and choice must not be negative. A discard index must be below
   * the active hand's count, and a type 1 kong from the hand (choice 6) must point inside the
   * hand. Other type 1 and type 5 choices stop at 7, and other types pass unchecked.
   */
  private boolean isValidMove(int seat, int offset, int type, int choice, int action) {
    if (seat < 0 || seat >= game.currentGame.hands.length || offset < 0 || offset >= 4 || choice < 0) {
      return false;
    }
    switch (type) {
      case 0:
        return choice < game.currentGame.hands[game.currentGame.activeSlot].counts[0];
      case 1:
        if (choice == 6) {
          PlayerHand mover = game.currentGame.hands[seat];
          if (action >= 30) {
            return action - 30 < mover.counts[0];
          }
          // A concealed kong needs four tiles from index action - 15. With 14 tiles, action 25
          // (index 10) passes because 10 + 4 = 14, while 26 fails.
          return action >= 15 && action - 15 + 4 <= mover.counts[0];
        }
        return choice <= 7;
      case 5:
        return choice <= 7;
      default:
        return true;
    }
  }

  /**
   * Packs a move as seat, offset, type, choice and result, and records the type in
   * pendingMoveType. The caller stores the array in pendingMove, and sendMoveMessage needs both
   * set.
   */
  public int[] makeMoveRecord(int seat, int offset, int type, int choice, int result) {
    MahjongCanvas.pendingMoveType = type;
    return new int[]{seat, offset, type, choice, result};
  }

  /**
   * Replays a move received from the other side on the local table. Type 0 is a discard, 1 a
   * claim, own kong or self-drawn win, 5 a win, 2 a handover of claim resolution, and 4 a pass to
   * the next seat. Afterwards, unless the local seat is the one to act, turnState 6 makes this
   * side wait for the next message.
   */
  public void applyMove(int seat, int offset, int type, int choice, int action) {
    switch (type) {
      case 0:
        MahjongCanvas.lastTurnSeat = game.currentGame.activeSlot;
        if (!game.currentGame.hands[game.currentGame.activeSlot].isHuman) {
          game.chosenAction = PlayerHand.decideAction(game.currentGame, game.currentGame.activeSlot,
              MahjongCanvas.minFan, MahjongCanvas.difficulty);
        }
        // choiceResult is the discard index finishDiscard reads. actingSeat becomes the remote
        // seat, so this side waits in state 6 until the next record arrives.
        game.choiceResult = choice;
        finishDiscard();
        game.claimIndex = 0;
        game.claimCount = 0;
        MahjongCanvas.actingSeat = (Deck.localSeat + 2) % 4;
        break;
      case 1:
        // A claim is replayed through a one-entry queue, so the claim helpers, which read
        // claimQueue at claimIndex, work as they do locally. activeSlot takes the sender's seat
        // field, the discarder for claims.
        game.claimIndex = 0;
        game.claimCount = 1;
        game.claimQueue[0][game.claimIndex] = offset;
        game.claimQueue[1][game.claimIndex] = choice;
        game.claimQueue[2][game.claimIndex] = game.currentTile;
        game.currentGame.activeSlot = seat;
        switch (choice) {
          case 0:
          case 1:
          case 2:
            game.cursorSlot = choice;
            claimChow();
            break;
          case 3:
            claimPung();
            break;
          case 4:
            declareKong();
            // A kong is followed at once by the replacement draw through advanceTurn, as for
            // choice 6.
            advanceTurn();
            break;
          case 5:
            game.claimQueue[1][game.claimCount] = 5;
            declareWinOnTile();
            break;
          case 6:
            if (!game.currentGame.hands[game.currentGame.activeSlot].isHuman) {
              game.chosenAction = PlayerHand.decideAction(game.currentGame, game.currentGame.activeSlot,
                  MahjongCanvas.minFan, MahjongCanvas.difficulty);
            }
            // The received code replaces any action decideAction produced before
            // declareConcealedKong reads it.
            game.chosenAction = action;
            game.claimQueue[1][game.claimCount] = 4;
            declareConcealedKong();
            advanceTurn();
            break;
          case 7:
            if (!game.currentGame.hands[game.currentGame.activeSlot].isHuman) {
              game.chosenAction = PlayerHand.decideAction(game.currentGame, game.currentGame.activeSlot,
                  MahjongCanvas.minFan, MahjongCanvas.difficulty);
            } else {
              PlayerHand.checkWinning(game.currentGame.hands[game.currentGame.activeSlot].tiles,
                  game.currentGame.hands[game.currentGame.activeSlot].counts[0],
                  game.currentGame.hands[game.currentGame.activeSlot].slots,
                  game.currentGame.hands[game.currentGame.activeSlot].counts[1]);
              game.claimQueue[1][game.claimCount] = 5;
            }
            game.claimQueue[1][game.claimCount] = 5;
            declareWin();
            break;
          default:
            break;
        }
        MahjongCanvas.actingSeat = (Deck.localSeat + 2) % 4;
        break;
      // Type 5 is a win: choice 5 on a discard, choice 7 self-drawn.
      case 5:
        game.claimIndex = 0;
        game.claimCount = 1;
        game.claimQueue[0][game.claimIndex] = offset;
        game.claimQueue[1][game.claimIndex] = choice;
        game.claimQueue[2][game.claimIndex] = game.currentTile;
        game.currentGame.activeSlot = seat;
        switch (choice) {
          case 5:
            declareWinOnTile();
            break;
          case 7:
            game.claimQueue[1][game.claimCount] = 5;
            PlayerHand.checkWinning(game.currentGame.hands[game.currentGame.activeSlot].tiles,
                game.currentGame.hands[game.currentGame.activeSlot].counts[0],
                game.currentGame.hands[game.currentGame.activeSlot].slots,
                game.currentGame.hands[game.currentGame.activeSlot].counts[1]);
            declareWin();
            break;
          default:
            break;
        }
        MahjongCanvas.actingSeat = Deck.localSeat;
        // falls through
      case 2:
        // Type 2: the other side has passed claim resolution here. The queue is rebuilt from the
        // local table and resumed at the received position, with the local seat acting.
        collectClaims();
        game.claimIndex = choice;
        MahjongCanvas.actingSeat = Deck.localSeat;
        break;
      case 4:
        // Type 4 moves to the next seat and draws. If the wall still held a tile, the acting seat
        // becomes whichever side owns the new active seat.
        nextPlayer();
        if (advanceTurn()) {
          if (game.currentGame.activeSlot == Deck.localSeat) {
            MahjongCanvas.actingSeat = Deck.localSeat;
            break;
          }
          MahjongCanvas.actingSeat = (Deck.localSeat + 2) % 4;
        }
        break;
      default:
        break;
    }
    // Whenever the other side is to act, this side waits in state 6, where processPending drains
    // incoming lines.
    if (MahjongCanvas.actingSeat != Deck.localSeat) {
      game.turnState = 6;
    }
  }

  /**
   * Deals the opening hands from wall position 143 downward. Each seat gets 13 tiles, and flower
   * values 136 to 143 met on the way go to the seat's extraTiles without counting toward the 13.
   * The dealer becomes the active seat, and the local seat's tiles are copied for display.
   */
  public void dealTiles() {
    game.currentGame.discardCount = 0;
    game.currentGame.replacementCount = 0;
    game.currentGame.wallPos = 143;
    game.currentGame.activeSlot = Deck.dealerSeat;
    int flowersDrawn = 0;
    MahjongCanvas.wallAnimation = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    for (int seat = 0; seat < 4; seat++) {
      PlayerHand hand = game.currentGame.hands[seat];
      for (int k = 0; k < 13; k++) {
        System.out.println("0");
        // tiles 136..143 are flowers and are set aside
        while (game.currentGame.wall[game.currentGame.wallPos] >= 136 && game.currentGame.wall[game.currentGame.wallPos] <= 143) {
          hand.extraTiles[hand.counts[2]] = game.currentGame.wall[game.currentGame.wallPos];
          System.out.println("1");
          // wallAnimation has one entry per flower value, 136 at index 0 up to 143 at index 7, and
          // each flower drawn stores 4 there.
          MahjongCanvas.wallAnimation[game.currentGame.wall[game.currentGame.wallPos] - 136] = 4;
          System.out.println("2");
          hand.counts[2]++;
          System.out.println("3");
          game.currentGame.replacementCount++;
          game.currentGame.wallPos--;
          flowersDrawn++;
        }
        hand.tiles[k] = game.currentGame.wall[game.currentGame.wallPos];
        hand.counts[0]++;
        game.currentGame.wallPos--;
      }
      PlayerHand.sortTiles(hand.tiles, 13);
      // tiles[13] is set to -1, the empty marker used throughout this class, leaving room for the
      // fourteenth tile drawn later.
      hand.tiles[13] = -1;
    }
    copyHand();
    // The 52 dealt tiles plus the flowers used positions from 143 downward, so the next draw is at
    // 143 - 52 - flowers: with 2 flowers, wallPos becomes 89.
    game.currentGame.wallPos = 91 - flowersDrawn;
    game.currentGame.count -= flowersDrawn;
  }

  /**
   * Passes the turn to seat (activeSlot + 1) % 4, empties the claim queue and sets state 3, so
   * that seat draws on the next step.
   */
  public void nextPlayer() {
    game.claimIndex = 0;
    game.claimCount = 0;
    game.currentGame.activeSlot = (game.currentGame.activeSlot + 1) % 4;
    game.turnState = 3;
  }

  /**
   * Forms a chow from the last discard. The tile is taken from the discarder's history, the
   * claimer becomes active, and the tile joins the claimer's hand. Three tiles of consecutive
   * kinds then move into a new meld. The claimer owes a discard in state 8 after a 15-frame pause
   * for the effect.
   */
  public void claimChow() {
    Deck deck = game.currentGame;
    int meldId = 0;
    PlayerHand discarder = deck.hands[deck.activeSlot];
    game.currentTile = discarder.discardHistory[discarder.counts[3] - 1];
    // The history slot gets 168, a value outside the tile range 0..143 dealt from the wall.
    discarder.discardHistory[discarder.counts[3] - 1] = 168;
    deck.activeSlot = (deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4;
    PlayerHand claimer = deck.hands[deck.activeSlot];
    if (claimer.counts[1] > 0) {
      // Meld ids count up per seat: the new meld takes the last id + 1, or 0 for the first meld.
      meldId = claimer.slots[0][claimer.counts[1] - 1] + 1;
    }
    claimer.tiles[claimer.counts[0]] = game.currentTile;
    claimer.counts[0]++;
    PlayerHand.sortTiles(claimer.tiles, claimer.counts[0]);
    // cursorSlot tells where the claimed tile sits in the run
    int[] indexes = new int[3];
    // Position 0 makes the claimed kind the highest of the three, 1 the middle and 2 the lowest.
    // Claiming kind 5 at position 1 looks up kinds 4, 5 and 6.
    switch (game.cursorSlot) {
      case 0:
        indexes[0] = PlayerHand.findTile((game.currentTile >> 2) - 2, claimer.tiles, claimer.counts[0]);
        indexes[1] = PlayerHand.findTile((game.currentTile >> 2) - 1, claimer.tiles, claimer.counts[0]);
        indexes[2] = PlayerHand.findTile(game.currentTile >> 2, claimer.tiles, claimer.counts[0]);
        break;
      case 1:
        indexes[0] = PlayerHand.findTile((game.currentTile >> 2) - 1, claimer.tiles, claimer.counts[0]);
        indexes[1] = PlayerHand.findTile(game.currentTile >> 2, claimer.tiles, claimer.counts[0]);
        indexes[2] = PlayerHand.findTile((game.currentTile >> 2) + 1, claimer.tiles, claimer.counts[0]);
        break;
      case 2:
        indexes[0] = PlayerHand.findTile(game.currentTile >> 2, claimer.tiles, claimer.counts[0]);
        indexes[1] = PlayerHand.findTile((game.currentTile >> 2) + 1, claimer.tiles, claimer.counts[0]);
        indexes[2] = PlayerHand.findTile((game.currentTile >> 2) + 2, claimer.tiles, claimer.counts[0]);
        break;
      default:
        break;
    }
    // The three indexes come from the sorted hand in ascending order, and each removal shifts
    // later tiles left by one, so the k-th tile is now at indexes[k] - k. Indexes 3, 4 and 7
    // remove positions 3, 3 and 5.
    for (int k = 0; k < indexes.length; k++) {
      claimer.slots[0][claimer.counts[1]] = meldId;
      claimer.slots[1][claimer.counts[1]] = claimer.tiles[indexes[k] - k];
      claimer.counts[0]--;
      claimer.counts[1]++;
      for (int m = indexes[k] - k; m < claimer.counts[0]; m++) {
        claimer.tiles[m] = claimer.tiles[m + 1];
      }
      claimer.tiles[claimer.counts[0]] = -1;
    }
    game.turnState = 8;
    MahjongCanvas.waitTime = 15;
    MahjongCanvas.effectType = 1;
    MahjongCanvas.tickCount = 0;
    if (game.currentGame.activeSlot == Deck.localSeat) {
      copyHand();
    }
    game.playSound(String.valueOf(9), 1);
  }

  /**
   * Forms a pung from the last discard the same way, taking the first three hand tiles of the
   * discarded kind into a new meld, then leaves the claimer to discard in state 8.
   */
  public void claimPung() {
    Deck deck = game.currentGame;
    int meldId = 0;
    int start = -1;
    System.out.println("");
    PlayerHand discarder = deck.hands[deck.activeSlot];
    System.out.println("");
    game.currentTile = discarder.discardHistory[discarder.counts[3] - 1];
    discarder.discardHistory[discarder.counts[3] - 1] = 168;
    deck.activeSlot = (deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4;
    System.out.println("");
    PlayerHand claimer = deck.hands[deck.activeSlot];
    System.out.println("");
    if (claimer.counts[1] > 0) {
      meldId = claimer.slots[0][claimer.counts[1] - 1] + 1;
    }
    System.out.println("");
    claimer.tiles[claimer.counts[0]] = game.currentTile;
    claimer.counts[0]++;
    PlayerHand.sortTiles(claimer.tiles, claimer.counts[0]);
    System.out.println("");
    // After sorting, the tiles of one kind are adjacent, so start is the first of them and start
    // to start + 2 form the meld.
    for (int k = 0; k < claimer.counts[0]; k++) {
      if (claimer.tiles[k] >> 2 == game.currentTile >> 2) {
        start = k;
        break;
      }
    }
    for (int k = 0; k < 3; k++) {
      claimer.slots[0][claimer.counts[1]] = meldId;
      claimer.slots[1][claimer.counts[1]] = claimer.tiles[start + k];
      claimer.counts[0]--;
      claimer.counts[1]++;
    }
    System.out.println("");
    // The taken entries are closed by shifting the rest left by three. With 11 tiles and start 4,
    // the count drops to 8, tiles 7..10 move to 4..7, and slots 8..10 become -1.
    for (int k = start; k < claimer.counts[0]; k++) {
      claimer.tiles[k] = claimer.tiles[k + 3];
    }
    System.out.println("");
    for (int k = 0; k < 3; k++) {
      claimer.tiles[claimer.counts[0] + k] = -1;
    }
    System.out.println("");
    MahjongCanvas.waitTime = 15;
    MahjongCanvas.effectType = 2;
    game.turnState = 8;
    MahjongCanvas.tickCount = 0;
    if (game.currentGame.activeSlot == Deck.localSeat) {
      copyHand();
    }
    game.playSound(String.valueOf(8), 1);
  }

  /**
   * Forms a kong of four from the last discard, as claimPung does with three. It then sets state 3
   * so the claimer draws a replacement tile, and kongStreak and replacementCount both rise.
   */
  public void declareKong() {
    Deck deck = game.currentGame;
    int start = -1;
    int meldId = 0;
    PlayerHand discarder = deck.hands[deck.activeSlot];
    game.currentTile = discarder.discardHistory[discarder.counts[3] - 1];
    discarder.discardHistory[discarder.counts[3] - 1] = 168;
    deck.activeSlot = (deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4;
    PlayerHand claimer = deck.hands[deck.activeSlot];
    if (claimer.counts[1] > 0) {
      meldId = claimer.slots[0][claimer.counts[1] - 1] + 1;
    }
    claimer.tiles[claimer.counts[0]] = game.currentTile;
    claimer.counts[0]++;
    PlayerHand.sortTiles(claimer.tiles, claimer.counts[0]);
    for (int k = 0; k < claimer.counts[0]; k++) {
      if (claimer.tiles[k] >> 2 == game.currentTile >> 2) {
        start = k;
        break;
      }
    }
    for (int k = 0; k < 4; k++) {
      claimer.slots[0][claimer.counts[1]] = meldId;
      claimer.slots[1][claimer.counts[1]] = claimer.tiles[start + k];
      claimer.counts[0]--;
      claimer.counts[1]++;
    }
    for (int k = start; k < claimer.counts[0]; k++) {
      claimer.tiles[k] = claimer.tiles[k + 4];
    }
    for (int k = 0; k < 4; k++) {
      claimer.tiles[claimer.counts[0] + k] = -1;
    }
    game.turnState = 3;
    game.currentGame.kongStreak++;
    deck.replacementCount++;
    // claimIndex 999 is beyond any queue, so state 7 would treat the queue as used up.
    game.claimIndex = 999;
    MahjongCanvas.waitTime = 15;
    MahjongCanvas.effectType = 0;
    MahjongCanvas.tickCount = 0;
    if (game.currentGame.activeSlot == Deck.localSeat) {
      copyHand();
    }
    game.playSound(String.valueOf(2), 1);
  }

  /**
   * Makes a kong from the active seat's own tiles. chosenAction holds a code from state 8 or from
   * a received move: 30 + index adds that hand tile to an exposed pung, and 15 + index moves four
   * equal hand tiles starting at index into a new meld. Either way, the seat then draws a
   * replacement in state 3.
   */
  public void declareConcealedKong() {
    System.out.println("combo4ActionByPlayerAtFlesh");
    Deck deck = game.currentGame;
    PlayerHand hand = deck.hands[deck.activeSlot];
    hand.justDrew = false;
    int meldId = 0;
    if (game.chosenAction >= 30) {
      // add the tile to an exposed pung
      hand.counts[0]--;
      int insertAt = 0;
      // The tile goes in after the first meld entry of its kind plus two more, keeping a meld's
      // entries together. With melds A A A B B B and a tile of A's kind, insertAt is 3 and B's
      // entries move to 4..6.
      for (int k = 0; k < hand.counts[1]; k++) {
        if (hand.tiles[game.chosenAction - 30] >> 2 == hand.slots[1][k] >> 2) {
          meldId = hand.slots[0][k];
          insertAt = k + 3;
          break;
        }
      }
      for (int k = hand.counts[1]; k > insertAt; k--) {
        hand.slots[0][k] = hand.slots[0][k - 1];
        hand.slots[1][k] = hand.slots[1][k - 1];
      }
      hand.counts[1] = hand.counts[1] + 1;
      hand.slots[0][insertAt] = meldId;
      hand.slots[1][insertAt] = hand.tiles[game.chosenAction - 30];
      // counts[0] was lowered first, so this shift runs only to the new count and the freed last
      // slot is marked -1.
      for (int k = game.chosenAction - 30; k < hand.counts[0]; k++) {
        hand.tiles[k] = hand.tiles[k + 1];
      }
      hand.tiles[hand.counts[0]] = -1;
    } else {
      // move four equal tiles from the hand into a new meld
      hand.counts[0] -= 4;
      if (hand.counts[1] > 0) {
        meldId = hand.slots[0][hand.counts[1] - 1] + 1;
      }
      for (int k = game.chosenAction - 15; k < game.chosenAction - 15 + 4; k++) {
        hand.slots[0][hand.counts[1]] = meldId;
        hand.slots[1][hand.counts[1]] = hand.tiles[k];
        hand.counts[1]++;
      }
      for (int k = game.chosenAction - 15; k < hand.counts[0]; k++) {
        hand.tiles[k] = hand.tiles[k + 4];
      }
      for (int k = 0; k < 4; k++) {
        hand.tiles[hand.counts[0] + k] = -1;
      }
    }
    deck.kongStreak++;
    game.turnState = 3;
    MahjongCanvas.waitTime = 15;
    MahjongCanvas.effectType = 0;
    MahjongCanvas.tickCount = 0;
    if (deck.activeSlot == Deck.localSeat) {
      copyHand();
    }
    game.playSound(String.valueOf(2), 1);
  }

  /**
   * Ends the hand with the active seat winning on its own tiles; no tile moves, and the hand is
   * only sorted.
   */
  public void declareWin() {
    System.out.println("WinActionByPlayerAtFlesh");
    MahjongCanvas.handWon = true;
    game.currentGame.winner = game.currentGame.activeSlot;
    MahjongCanvas.waitTime = 15;
    MahjongCanvas.effectType = 4;
    MahjongCanvas.tickCount = 0;
    PlayerHand hand = game.currentGame.hands[game.currentGame.activeSlot];
    PlayerHand.sortTiles(hand.tiles, hand.counts[0]);
    if (game.currentGame.activeSlot == Deck.localSeat) {
      copyHand();
    }
    game.playSound(String.valueOf(14), 1);
  }

  /**
   * Ends the hand by claiming the last discard for a win. The tile leaves the discarder's history,
   * replaced by 168, and the seat at the queued offset becomes active and winner, taking the tile
   * into its hand.
   */
  public void declareWinOnTile() {
    System.out.println("winActionByPlayerAtTile");
    Deck deck = game.currentGame;
    MahjongCanvas.handWon = true;
    PlayerHand discarder = deck.hands[deck.activeSlot];
    game.currentTile = discarder.discardHistory[discarder.counts[3] - 1];
    discarder.discardHistory[discarder.counts[3] - 1] = 168;
    deck.activeSlot = (deck.activeSlot + game.claimQueue[0][game.claimIndex]) % 4;
    PlayerHand winner = deck.hands[deck.activeSlot];
    winner.tiles[winner.counts[0]] = game.currentTile;
    PlayerHand.sortTiles(winner.tiles, winner.counts[0]);
    winner.counts[0]++;
    deck.winner = deck.activeSlot;
    MahjongCanvas.waitTime = 15;
    MahjongCanvas.effectType = 3;
    MahjongCanvas.tickCount = 0;
    if (game.currentGame.activeSlot == Deck.localSeat) {
      copyHand();
    }
    game.playSound(String.valueOf(14), 1);
  }

  /**
   * Moves the tile at index choiceResult from the active hand to its discard history, then sets
   * state 2 so the other seats' claims are gathered next.
   */
  public void finishDiscard() {
    Deck deck = game.currentGame;
    PlayerHand hand = deck.hands[deck.activeSlot];
    PlayerHand.moveTile(hand.tiles, hand.counts[0], hand.discardHistory, hand.counts[3], game.choiceResult);
    System.out.println("");
    // The new discard is read at counts[3], the history length passed to moveTile, before that
    // count grows.
    game.currentTile = hand.discardHistory[hand.counts[3]];
    System.out.println("");
    hand.counts[0]--;
    hand.counts[3]++;
    deck.discardCount++;
    // A discard ends any kong streak and clears justDrew, so a later state 8 without a draw offers
    // no self-drawn win or kong.
    deck.kongStreak = 0;
    hand.justDrew = false;
    game.turnState = 2;
    game.claimIndex = 999;
    MahjongCanvas.tickCount = 0;
    if (deck.activeSlot == Deck.localSeat) {
      copyHand();
    }
    game.playSound(String.valueOf(10), 1);
  }

  /**
   * Draws one tile for the active seat. Flowers on top of the wall go to extraTiles and drawing
   * continues. If the wall runs out first, the hand ends as a draw (winner -1, effect 10, 9-frame
   * pause) and false is returned. On a normal draw the seat enters state 8 with justDrew set, and
   * true is returned.
   */
  public boolean advanceTurn() {
    Deck deck = game.currentGame;
    if (deck.activeSlot == Deck.localSeat) {
      game.playSound(String.valueOf(11), 1);
    }
    if (deck.wallPos < 0) {
      MahjongCanvas.wallExhausted = true;
      MahjongCanvas.handWon = false;
      game.currentGame.winner = -1;
      MahjongCanvas.waitTime = 9;
      MahjongCanvas.effectType = 10;
      game.playSound(String.valueOf(0), 1);
      return false;
    }
    PlayerHand hand = deck.hands[deck.activeSlot];
    game.currentTile = -1;
    game.chosenAction = -1;
    for (int k = 0; k < game.highlightTiles.length; k++) {
      game.highlightTiles[k] = -1;
    }
    while (deck.wall[deck.wallPos] >= 136 && deck.wall[deck.wallPos] <= 143) {
      hand.extraTiles[hand.counts[2]] = deck.wall[deck.wallPos];
      MahjongCanvas.wallAnimation[game.currentGame.wall[game.currentGame.wallPos] - 136] = 4;
      hand.counts[2]++;
      deck.replacementCount++;
      deck.wallPos--;
      deck.count--;
      if (deck.wallPos < 0) {
        MahjongCanvas.wallExhausted = true;
        MahjongCanvas.handWon = false;
        game.currentGame.winner = -1;
        MahjongCanvas.waitTime = 9;
        MahjongCanvas.effectType = 10;
        System.out.println("Ending game");
        return false;
      }
    }
    game.dirty = true;
    // copyHand runs before sortTiles, so the local display copy still has the new tile last; state
    // 8 maps the chosen display index back to the real tile by value.
    hand.counts[0] = PlayerHand.appendTile(hand.tiles, hand.counts[0], deck.wall[deck.wallPos]);
    if (game.currentGame.activeSlot == Deck.localSeat) {
      copyHand();
    }
    PlayerHand.sortTiles(hand.tiles, hand.counts[0]);
    hand.justDrew = true;
    MahjongCanvas.canvas.repaint();
    // wallPos is lowered only after the tile at it has been appended.
    deck.wallPos--;
    game.turnState = 8;
    MahjongCanvas.tickCount = 0;
    return true;
  }

  /**
   * Gathers claims on game.currentTile from the three other seats and queues them for state 7.
   * selectTiles gives each seat an array indexed by claim (0-2 chow positions, 3 pung, 4 kong, 5
   * win), with -1 where that claim is not possible.
   */
  public void collectClaims() {
    game.claimOptions = new int[3][];
    System.out.println("Here 0");
    for (int k = 1; k <= 3; k++) {
      PlayerHand other = game.currentGame.hands[(game.currentGame.activeSlot + k) % 4];
      game.claimOptions[k - 1] = PlayerHand.selectTiles(other.tiles, other.counts[0], other.slots, other.counts[1], game.currentTile);
    }
    game.claimIndex = 0;
    game.claimCount = 0;
    // higher claims first; a chow (0..2) is only open to the next seat and ends the search
    for (int claim = 5; claim >= 0; claim--) {
      for (int offset = 1; offset <= 3; offset++) {
        if (game.claimOptions[offset - 1][claim] != -1 && (claim > 2 || offset == 1)) {
          game.claimQueue[0][game.claimCount] = offset;
          game.claimQueue[1][game.claimCount] = claim;
          game.claimQueue[2][game.claimCount] = game.claimOptions[offset - 1][claim];
          game.claimCount++;
          // Example: offset 2 can pung and offset 1 can chow at positions 0 and 2. The queue
          // becomes (2, pung) then (1, chow 2), and position 0 is never queued because the first
          // chow stops both loops.
          if (claim <= 2) {
            offset = 4;
            claim = -1;
          }
        }
      }
    }
    game.turnState = 7;
  }

  /**
   * Screen 77 scrolls story text. lineOffset stays between 0 and currentLines.length - 3, so it
   * never passes the third line from the end. Confirm opens the story index 71, and -7 the story
   * menu 79.
   */
  public void handleScrollKey(int keyCode, int keyEvent) {
    if ((keyEvent == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
      if (MahjongCanvas.lineOffset > 0) {
        MahjongCanvas.lineOffset -= 1;
      }
    } else if ((keyEvent == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
      if (MahjongCanvas.lineOffset < MahjongCanvas.currentLines.length - 3) {
        MahjongCanvas.lineOffset += 1;
      }
    }
    if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -6) || (keyEvent == Canvas.FIRE)) {
      game.changeScreen(71);
    }
    if (keyCode == -7) {
      game.changeScreen(79);
    }
  }

  /**
   * Screen 78 scrolls the same way; confirm returns to the main menu and -7 to the story menu 79.
   */
  public void handleBackKeyLines(int keyCode, int keyEvent) {
    if ((keyEvent == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
      if (MahjongCanvas.lineOffset > 0) {
        MahjongCanvas.lineOffset -= 1;
      }
    } else if ((keyEvent == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
      if (MahjongCanvas.lineOffset < MahjongCanvas.currentLines.length - 3) {
        MahjongCanvas.lineOffset += 1;
      }
    } else if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -6) || (keyEvent == Canvas.FIRE)) {
      game.changeScreen(2);
    }
    if (keyCode == -7) {
      game.changeScreen(79);
    }
  }

  /**
   * Story index 71: left and right step to the next unlocked story; the search wraps but the
   * result does not. A story is unlocked when every bit of storyIndexes[i][7] is set in storyMask,
   * and story 0 always is.
   */
  public void handleIndexKey(int keyCode, int keyEvent) {
    int story = MahjongCanvas.storyIndex;
    if ((keyEvent == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4)) {
      boolean found = false;
      // skip stories that are not unlocked yet
      while (!found) {
        MahjongCanvas.storyIndex = (MahjongCanvas.storyIndex + MahjongCanvas.dataCounts[4] - 1) % MahjongCanvas.dataCounts[4];
        if ((MahjongCanvas.storyIndexes[MahjongCanvas.storyIndex][7] & MahjongCanvas.storyMask) != MahjongCanvas.storyIndexes[MahjongCanvas.storyIndex][7]
            && MahjongCanvas.storyIndex != 0) {
          continue;
        }
        // If the search wrapped past the start, the index goes back to where it was. At story 0,
        // left finds a story above 0, so the cursor stays at 0.
        if (MahjongCanvas.storyIndex > story) {
          MahjongCanvas.storyIndex = story;
        }
        found = true;
      }
      MahjongCanvas.currentLines = GameScreen.wrapText(MahjongCanvas.storyTitles[MahjongCanvas.storyIndex], 174);
      MahjongCanvas.resetScroll();
    } else if ((keyEvent == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6)) {
      boolean found = false;
      while (!found) {
        MahjongCanvas.storyIndex = (MahjongCanvas.storyIndex + 1) % MahjongCanvas.dataCounts[4];
        if ((MahjongCanvas.storyIndexes[MahjongCanvas.storyIndex][7] & MahjongCanvas.storyMask) != MahjongCanvas.storyIndexes[MahjongCanvas.storyIndex][7]
            && MahjongCanvas.storyIndex != 0) {
          continue;
        }
        if (MahjongCanvas.storyIndex < story) {
          MahjongCanvas.storyIndex = story;
        }
        found = true;
      }
      MahjongCanvas.currentLines = GameScreen.wrapText(MahjongCanvas.storyTitles[MahjongCanvas.storyIndex], 174);
      MahjongCanvas.resetScroll();
    } else if ((keyEvent == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
      if (MahjongCanvas.lineOffset > 0) {
        MahjongCanvas.lineOffset -= 1;
      }
    } else if ((keyEvent == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
      if (MahjongCanvas.lineOffset < MahjongCanvas.currentLines.length - 3) {
        MahjongCanvas.lineOffset += 1;
      }
    } else if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM3 && ((keyCode == Canvas.KEY_NUM5) || (keyCode == -6) || (keyEvent == Canvas.FIRE))) {
      MahjongCanvas.opponentPortrait = MahjongCanvas.storyImages[2];
      MahjongCanvas.storyTime = MahjongCanvas.storyIndex * 60;
      game.changeScreen(72);
    }
    if (keyCode == -7) {
      game.changeScreen(79);
    }
  }

  /**
   * Story intro 72: confirm shows the next page of storyStrings[storyIndex][0], and after the last
   * page it starts the hand on screen 73. Each page wraps at 114 pixels, or at 174 when its flag
   * in storyFlags is 0. Keys 1, 3 and 7 jump straight to screens 75, 76 and 78.
   */
  public void handleStoryIntroKey(int keyCode, int keyEvent) {
    if ((keyEvent == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
      if (MahjongCanvas.lineOffset > 0) {
        MahjongCanvas.lineOffset -= 1;
      }
    } else if ((keyEvent == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
      if (MahjongCanvas.lineOffset < MahjongCanvas.currentLines.length - 3) {
        MahjongCanvas.lineOffset += 1;
      }
    } else if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -6) || (keyEvent == Canvas.FIRE)) {
      if (MahjongCanvas.subIndex + 1 < MahjongCanvas.storyStrings[MahjongCanvas.storyIndex][0].length) {
        MahjongCanvas.subIndex += 1;
        int lineWidth = 114;
        if (MahjongCanvas.storyFlags[MahjongCanvas.storyIndex][0][MahjongCanvas.subIndex] == 0) {
          lineWidth = 174;
        }
        MahjongCanvas.currentLines = GameScreen.wrapText(MahjongCanvas.storyStrings[MahjongCanvas.storyIndex][0][MahjongCanvas.subIndex], lineWidth);
        MahjongCanvas.resetScroll();
      } else {
        game.changeScreen(73);
      }
    } else if (keyCode == Canvas.KEY_NUM1) {
      game.changeScreen(75);
    } else if (keyCode == Canvas.KEY_NUM3) {
      game.changeScreen(76);
    } else if (keyCode == Canvas.KEY_NUM7) {
      game.changeScreen(78);
    }
  }

  /**
   * Story win screen 75 pages through storyStrings[storyIndex][1]. After the last page it opens
   * the index 71, or the closing screen 78 after the last story.
   */
  public void handleStoryWinKey(int keyCode, int keyEvent) {
    if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      if (MahjongCanvas.lineOffset > 0)
        MahjongCanvas.lineOffset--;
    } else if (keyEvent == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      if (MahjongCanvas.lineOffset < MahjongCanvas.currentLines.length - 3)
        MahjongCanvas.lineOffset++;
    } else if (keyCode == Canvas.KEY_NUM1) {
      // Keys 1 and 3 set or clear this story's bit in storyMask. Shift binds tighter than ^, so
      // for story 2 the mask is 4 ^ 0xFFFFFF = 0xFFFFFB, and the AND clears bit 2 as well as every
      // bit above 23.
      MahjongCanvas.storyMask |= 1 << MahjongCanvas.storyIndex;
    } else if (keyCode == Canvas.KEY_NUM3) {
      MahjongCanvas.storyMask &= 1 << MahjongCanvas.storyIndex ^ 0xffffff;
    } else if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE) {
      if (MahjongCanvas.subIndex + 1 < MahjongCanvas.storyStrings[MahjongCanvas.storyIndex][1].length) {
        MahjongCanvas.subIndex++;
        int lineWidth = 114;
        if (MahjongCanvas.storyFlags[MahjongCanvas.storyIndex][1][MahjongCanvas.subIndex] == 0)
          lineWidth = 174;
        MahjongCanvas.currentLines = GameScreen.wrapText(MahjongCanvas.storyStrings[MahjongCanvas.storyIndex][1][MahjongCanvas.subIndex], lineWidth);
        MahjongCanvas.resetScroll();
      } else if (MahjongCanvas.storyIndex != MahjongCanvas.dataCounts[4] - 1) {
        game.changeScreen(71);
      } else {
        game.changeScreen(78);
      }
    }
  }

  /**
   * Story loss screen 76 uses the same paging over storyStrings[storyIndex][2] and the same mask
   * keys, and always returns to the index 71.
   */
  public void handleStoryLossKey(int keyCode, int keyEvent) {
    if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      if (MahjongCanvas.lineOffset > 0)
        MahjongCanvas.lineOffset--;
    } else if (keyEvent == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      if (MahjongCanvas.lineOffset < MahjongCanvas.currentLines.length - 3)
        MahjongCanvas.lineOffset++;
    } else if (keyCode == Canvas.KEY_NUM1) {
      MahjongCanvas.storyMask |= 1 << MahjongCanvas.storyIndex;
    } else if (keyCode == Canvas.KEY_NUM3) {
      MahjongCanvas.storyMask &= 1 << MahjongCanvas.storyIndex ^ 0xffffff;
    } else if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyEvent == Canvas.FIRE) {
      if (MahjongCanvas.subIndex + 1 < MahjongCanvas.storyStrings[MahjongCanvas.storyIndex][2].length) {
        MahjongCanvas.subIndex++;
        int lineWidth = 114;
        if (MahjongCanvas.storyFlags[MahjongCanvas.storyIndex][2][MahjongCanvas.subIndex] == 0)
          lineWidth = 174;
        MahjongCanvas.currentLines = GameScreen.wrapText(MahjongCanvas.storyStrings[MahjongCanvas.storyIndex][2][MahjongCanvas.subIndex], lineWidth);
        MahjongCanvas.resetScroll();
      } else {
        game.changeScreen(71);
      }
    }
  }

  /**
   * Options screen 22: right and left change the value on row 0, minFan from 0 to 3, and on row 1,
   * difficulty from 0 to 9. Confirm on row 2 opens the intro 201, and -7 returns to the main menu.
   */
  public void handleOptionKey(int keyCode, int keyEvent) {
    if ((keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) && MahjongCanvas.subCursor == 2)
      game.changeScreen(201);
    if (keyCode == -7)
      game.changeScreen(2);
    if (keyEvent == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
      switch (MahjongCanvas.subCursor) {
        case 0:
          if (MahjongCanvas.minFan < 3)
            MahjongCanvas.minFan++;
          break;
        case 1:
          if (MahjongCanvas.difficulty < 9)
            MahjongCanvas.difficulty++;
          break;
        default:
          break;
      }
    }
    if (keyEvent == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
      switch (MahjongCanvas.subCursor) {
        case 0:
          if (MahjongCanvas.minFan > 0)
            MahjongCanvas.minFan--;
          break;
        case 1:
          if (MahjongCanvas.difficulty > 0)
            MahjongCanvas.difficulty--;
          break;
        default:
          break;
      }
    }
    cycleSelection(keyCode, keyEvent);
  }

  /**
   * Waiting screen 26: -7 leaves through leaveGame and, when challenged, also cancels the
   * challenge, whose result replaces the first. A nonzero result shows the message dialog, and
   * zero returns to the lobby 20.
   */
  public void handleWaitKey(int keyCode, int keyEvent) {
    if (keyCode == -7) {
      int result = game.leaveGame();
      if (game.isChallenged) {
        result = game.cancelChallenge();
        game.challengeId = "-1";
      }
      if (result != 0) {
        game.errorMessage = "\u591a\u6b21\u8fde\u7ebf\u5931\u8d25,\u8bf7\u7a0d\u540e\u518d\u8bd5.";
        game.changeScreen(999);
      } else {
        game.changeScreen(20);
      }
    }
  }

  /**
   * Screen 4 returns to the login screen 3 on any confirm or back key, and otherwise pages its
   * dialog.
   */
  public void handleBackOnly(int keyCode, int keyEvent) {
    if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE || keyCode == -7)
      game.changeScreen(3);
    scrollDialog(keyCode, keyEvent);
  }

  /**
   * Login screen 3: confirm on row 0 opens an 8-character input prefilled with accountId, and row
   * 1 an empty 10-character input. Row 2 calls login, and row 3 opens screen 4. commandAction
   * receives the typed text.
   */
  public void handleLoginKey(int keyCode, int keyEvent) {
    if ((keyCode == -6) || (keyCode == -5) || (keyCode == Canvas.KEY_NUM5) || (keyEvent == Canvas.FIRE)) {
      switch (MahjongCanvas.subCursor) {
        case 0:
          game.showInputBox(this, "", game.accountId, 8, 0);
          break;
        case 1:
          game.showInputBox(this, "", "", 10, 0);
          break;
        case 2:
          game.login();
          break;
        case 3:
          game.changeScreen(4);
          break;
        default:
          break;
      }
    }
    if (keyCode == -7) {
      game.changeScreen(401);
    }
    cycleSelection(keyCode, keyEvent);
  }

  /**
   * When mySide is false, drains incoming lines once netReady is set. With opponentId "-1" it
   * takes seat 0 and becomes initiator; otherwise it makes seats 0 and 2 human and opens the
   * countdown 40. A withdrawn opponent leads through screen 2 to the notice 514.
   */
  public void update() {
    game.updateElapsedTime();
    if (!MahjongCanvas.mySide) {
      if (MahjongCanvas.netReady) {
        String line;
        do {
          line = game.nextIncoming();
          handleNetLine(line);
        } while ((line != null) && (line.length() > 0));
        MahjongCanvas.netReady = false;
      }
      if (game.opponentId.equals("-1")) {
        Deck.localSeat = 0;
        MahjongCanvas.initiator = true;
      } else {
        game.currentGame.hands[0].isHuman = true;
        game.currentGame.hands[2].isHuman = true;
        game.changeScreen(40);
      }
    }
    if (game.opponentWithdrew) {
      game.changeScreen(2);
      game.changeScreen(514);
    }
  }

  /**
   * Screen 30 scrolls a list between 0 and scrollMax - 1. Confirm and -7 both return to the
   * settings menu 24, and every key marks the canvas dirty.
   */
  public void handleListPage(int keyCode, int keyEvent) {
    if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
      game.changeScreen(24);
    } else if (keyCode == -7) {
      game.changeScreen(24);
    } else if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      if (MahjongCanvas.scrollPos > 0) {
        MahjongCanvas.scrollPos--;
      }
    } else if (keyEvent == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      if (MahjongCanvas.scrollPos < MahjongCanvas.scrollMax - 1) {
        MahjongCanvas.scrollPos++;
      }
    }
    game.dirty = true;
  }

  /**
   * Avatar screen 33 shows a page of up to four downloaded pictures, and keys are ignored while a
   * page loads. Confirm stores the pick, left and right wrap within the page, up and down jump two
   * places, and keys 1 and 3 change page.
   */
  public void handleAvatarKey(int keyCode, int keyEvent) {
    if (MahjongCanvas.loadPending) {
      return;
    }
    if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
      MahjongCanvas.playerPortrait = MahjongCanvas.roleImages[MahjongCanvas.selectedAvatar];
      // The avatar code is page * 4 + position, so page 2, position 1 gives 9. It is saved to
      // record CHAR_PIC2 slot 1 and read back, so avatarId holds what the store returned; the
      // picture bytes go to slot 2.
      game.avatarId = MahjongCanvas.subCursor * 4 + MahjongCanvas.selectedAvatar;
      byte[] codeData = MahjongCanvas.charsToBytes(String.valueOf(game.avatarId).toCharArray());
      game.setRecordData("CHAR_PIC2", codeData, 0, codeData.length, 1);
      byte[] storedCode = game.getRecordData("CHAR_PIC2", 1);
      game.avatarId = Integer.parseInt(new String(MahjongCanvas.bytesToChars(storedCode, 0, storedCode.length)));
      game.setRecordData("CHAR_PIC2", MahjongCanvas.roleImageData[MahjongCanvas.selectedAvatar], 0, MahjongCanvas.roleImageData[MahjongCanvas.selectedAvatar].length, 2);
      game.updateProfile();
      game.updateAvatar();
    } else if (keyCode == -7) {
      game.changeScreen(24);
    } else if (keyCode == Canvas.KEY_NUM6 || keyEvent == Canvas.RIGHT) {
      MahjongCanvas.selectedAvatar = (MahjongCanvas.selectedAvatar + 1) % MahjongCanvas.roleImages.length;
    } else if (keyCode == Canvas.KEY_NUM4 || keyEvent == Canvas.LEFT) {
      MahjongCanvas.selectedAvatar = (MahjongCanvas.selectedAvatar + MahjongCanvas.roleImages.length - 1) % MahjongCanvas.roleImages.length;
    } else if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 || keyEvent == Canvas.DOWN) {
      // two rows of avatars; up and down jump by two
      if (MahjongCanvas.roleImages.length == 3 && (MahjongCanvas.selectedAvatar == 1 || MahjongCanvas.selectedAvatar == 2)) {
        // With three pictures the grid has no fourth cell: position 2 goes to 0, position 1 stays,
        // and position 0 reaches 2 through the modulo below.
        if (MahjongCanvas.selectedAvatar == 2) {
          MahjongCanvas.selectedAvatar = 0;
        }
      } else {
        MahjongCanvas.selectedAvatar = (MahjongCanvas.selectedAvatar + 2) % MahjongCanvas.roleImages.length;
      }
    } else if ((keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM3)) {
      if (keyCode == Canvas.KEY_NUM1) {
        MahjongCanvas.subCursor = (MahjongCanvas.subCursor - 1 + MahjongCanvas.scrollMax) % MahjongCanvas.scrollMax;
        MahjongCanvas.selectedAvatar = 0;
      } else {
        MahjongCanvas.subCursor = (MahjongCanvas.subCursor + 1) % MahjongCanvas.scrollMax;
        MahjongCanvas.selectedAvatar = 0;
      }
      // Changing page only sets loadPending; loadAvatarPage fetches the pictures on a later frame.
      MahjongCanvas.loadPending = true;
      game.dirty = true;
    }
  }

  /**
   * Fetches the pictures of page subCursor once loadPending is set and game.dirty is false. The
   * page holds photoCount - page * 4 pictures, at most 4: with 10 photos, page 2 has 2, named
   * 8.png and 9.png under photoRoot. game.busy is set during each download.
   */
  public void loadAvatarPage() {
    if (MahjongCanvas.loadPending && !game.dirty) {
      int count = game.photoCount - MahjongCanvas.subCursor * 4;
      if (count > 4) {
        count = 4;
      }
      Image[] images = new Image[count];
      for (int k = 0; k < count; k++) {
        try {
          game.busy = true;
          byte[] data = com.albedor.HttpLoader.loadBytes(MahjongCanvas.photoRoot + (MahjongCanvas.subCursor * 4 + k) + ".png");
          game.busy = false;
          images[k] = Image.createImage(data, 0, data.length);
          MahjongCanvas.roleImageData[k] = data;
        } catch (Exception e) {
          game.busy = false;
          MahjongCanvas.loadPending = false;
          game.changeScreen(2);
          return;
        }
      }
      MahjongCanvas.roleImages = images;
      MahjongCanvas.loadPending = false;
      game.dirty = true;
    }
  }

  /**
   * Result screen 27. Confirm continues by game.gameMode: online play goes to screen 300 for a
   * matchKey from 1000 to 1999, or else to the lobby. The two offline modes set up a new hand,
   * passing the deal on unless matchOver is set; otherwise they show one of two ending screens by
   * comparing energy[0] with energy[2].
   */
  public void handleAbilityKey(int keyCode, int keyEvent) {
    if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
      if (game.gameMode == 0) {
        if (Integer.parseInt(game.matchKey) >= 1000 && Integer.parseInt(game.matchKey) < 2000) {
          game.changeScreen(300);
        } else {
          game.changeScreen(20);
        }
      } else if (game.gameMode == 1) {
        game.turnState = 10;
        MahjongCanvas.onlineMode = false;
        game.lastUpdateTime = System.currentTimeMillis();
        if (!MahjongCanvas.matchOver) {
          // After seat 3 the deal returns to seat 0 and the round wind advances, wrapping after 3:
          // dealer 3 with wind 1 becomes dealer 0 with wind 2.
          Deck.dealerSeat++;
          if (Deck.dealerSeat >= 4) {
            Deck.dealerSeat = 0;
            Deck.roundWind = (Deck.roundWind + 1) % 4;
          }
          game.changeScreen(41);
        } else if (MahjongCanvas.energy[0] > MahjongCanvas.energy[2]) {
          game.changeScreen(202);
        } else {
          game.changeScreen(203);
        }
      } else if (game.gameMode == 2) {
        game.turnState = 10;
        MahjongCanvas.onlineMode = false;
        game.lastUpdateTime = System.currentTimeMillis();
        if (!MahjongCanvas.matchOver) {
          Deck.dealerSeat++;
          if (Deck.dealerSeat >= 4) {
            Deck.dealerSeat = 0;
            Deck.roundWind = (Deck.roundWind + 1) % 4;
          }
          game.changeScreen(74);
        } else if (MahjongCanvas.energy[0] > MahjongCanvas.energy[2]) {
          game.changeScreen(75);
        } else {
          game.changeScreen(76);
        }
      }
    } else if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      if (MahjongCanvas.scrollPos > 0) {
        MahjongCanvas.scrollPos--;
      }
    } else if (keyEvent == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      if (MahjongCanvas.scrollPos < MahjongCanvas.scrollMax - 1) {
        MahjongCanvas.scrollPos++;
      }
    }
  }

  /**
   * Once loadPending is set and the canvas has been drawn, fetchStory(1) fills the story names and
   * paths; on failure both become empty arrays. Either way the download list 80 opens.
   */
  public void loadStoryList() {
    if (MahjongCanvas.loadPending && !game.dirty) {
      if (game.fetchStory(1) == 0) {
        MahjongCanvas.storyDownloadCount = game.storyNames.length;
      } else {
        System.out.println("Download Story List Error!!!");
        game.storyNames = new String[0];
        game.storyPaths = new String[0];
      }
      game.changeScreen(80);
      // loadPending is cleared after changeScreen but before the next frame, so screen 80's loader
      // does not start by itself.
      MahjongCanvas.loadPending = false;
      game.dirty = true;
    }
  }

  /**
   * Story menu 79. Row 0 loads the saved story from record STORY3 and opens screen 77, but only
   * when hasStory is set; slot 3 holds the unlock mask as decimal text and slot 2 the story data.
   * Row 1 requests the list download.
   */
  public void handleLoadKey(int keyCode, int keyEvent) {
    if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
      if (MahjongCanvas.subCursor == 0) {
        if (MahjongCanvas.hasStory) {
          byte[] maskData = game.getRecordData("STORY3", 3);
          MahjongCanvas.storyMask = Integer.parseInt(new String(MahjongCanvas.bytesToChars(maskData, 0, maskData.length)));
          byte[] storyData = game.getRecordData("STORY3", 2);
          MahjongCanvas.readStoryData(new ByteArrayInputStream(storyData));
          game.changeScreen(77);
        }
      } else if (MahjongCanvas.subCursor == 1) {
        MahjongCanvas.loadPending = true;
        game.dirty = true;
      }
    } else if (keyCode == -7) {
      game.changeScreen(2);
    }
    cycleSelection(keyCode, keyEvent);
  }

  /**
   * Download list 80: confirm requests the highlighted story for loadStory to fetch. Up and down
   * wrap the cursor, and scrollPos is the cursor's page of four, so item 9 is on page 2.
   */
  public void handleOptionPage(int keyCode, int keyEvent) {
    if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
      MahjongCanvas.loadPending = true;
      game.dirty = true;
    }
    if (keyCode == -7) {
      game.changeScreen(79);
    }
    if (keyEvent == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      MahjongCanvas.subCursor = (MahjongCanvas.subCursor - 1 + MahjongCanvas.itemCount) % MahjongCanvas.itemCount;
      MahjongCanvas.scrollPos = MahjongCanvas.subCursor >> 2;
      game.dirty = true;
    } else if (keyEvent == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      MahjongCanvas.subCursor = (MahjongCanvas.subCursor + 1) % MahjongCanvas.itemCount;
      MahjongCanvas.scrollPos = MahjongCanvas.subCursor >> 2;
      game.dirty = true;
    }
  }

  /**
   * Downloads the story at storyPaths[subCursor], hands the bytes and name to readStoryRecord and
   * returns to the story menu 79; any failure shows the message dialog. loadPending is cleared
   * afterwards, so menu 79's own loader does not run on the next frame.
   */
  public void loadStory() {
    if (MahjongCanvas.loadPending && !game.dirty) {
      try {
        game.busy = true;
        byte[] storyData = com.albedor.HttpLoader.loadBytes(game.storyPaths[MahjongCanvas.subCursor]);
        game.busy = false;
        MahjongCanvas.readStoryRecord(new ByteArrayInputStream(storyData), game.storyNames[MahjongCanvas.subCursor]);
        game.changeScreen(79);
      } catch (Exception e) {
        game.busy = false;
        game.errorMessage = "\u8fde\u7ebf\u5931\u8d25";
        game.changeScreen(999);
      }
      MahjongCanvas.loadPending = false;
      game.dirty = true;
    }
  }

  /**
   * Intro 201: confirm pages through masterDialogs[groupIndex][0] at width 114, or 174 by flag,
   * and after the last page starts the hand through screen 200. -7 returns to the options screen
   * 22.
   */
  public void handleMasterIntroKey(int keyCode, int keyEvent) {
    if ((keyEvent == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
      if (MahjongCanvas.lineOffset > 0) {
        MahjongCanvas.lineOffset -= 1;
      }
    } else if ((keyEvent == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
      if (MahjongCanvas.lineOffset < MahjongCanvas.currentLines.length - 3) {
        MahjongCanvas.lineOffset += 1;
      }
    } else if ((keyCode == -6) || (keyCode == -5) || (keyCode == Canvas.KEY_NUM5) || (keyEvent == Canvas.FIRE)) {
      if (MahjongCanvas.subIndex + 1 < MahjongCanvas.masterDialogs[MahjongCanvas.groupIndex][0].length) {
        MahjongCanvas.subIndex += 1;
        int lineWidth = 114;
        if (MahjongCanvas.masterDialogFlags[MahjongCanvas.groupIndex][0][MahjongCanvas.subIndex] == 0) {
          lineWidth = 174;
        }
        MahjongCanvas.currentLines = GameScreen.wrapText(
            MahjongCanvas.masterDialogs[MahjongCanvas.groupIndex][0][MahjongCanvas.subIndex], lineWidth);
        MahjongCanvas.resetScroll();
      } else {
        game.changeScreen(200);
      }
    } else if (keyCode == -7) {
      game.changeScreen(22);
    }
  }

  /**
   * Ending screens 202 and 203 page through masterDialogs[groupIndex] set 1 or set 2, chosen from
   * the screen number. After the last page, or on -7, the options screen 22 opens.
   */
  public void handleMasterEndingKey(int keyCode, int keyEvent) {
    if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
      if (MahjongCanvas.subIndex + 1 < MahjongCanvas.masterDialogs[MahjongCanvas.groupIndex][game.screenState - 201].length) {
        MahjongCanvas.subIndex++;
        int lineWidth = 114;
        if (MahjongCanvas.masterDialogFlags[MahjongCanvas.groupIndex][0][MahjongCanvas.subIndex] == 0) {
          lineWidth = 174;
        }
        // screen 203 shows the second ending page set
        int page = 1;
        if (game.screenState == 203) {
          page = 2;
        }
        MahjongCanvas.currentLines = GameScreen.wrapText(MahjongCanvas.masterDialogs[MahjongCanvas.groupIndex][page][MahjongCanvas.subIndex], lineWidth);
        MahjongCanvas.resetScroll();
      } else {
        game.changeScreen(22);
      }
    }
    if (keyCode == -7) {
      game.changeScreen(22);
    }
    if ((keyEvent == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
      if (MahjongCanvas.lineOffset > 0) {
        MahjongCanvas.lineOffset -= 1;
      }
    } else if ((keyEvent == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
      if (MahjongCanvas.lineOffset < MahjongCanvas.currentLines.length - 3) {
        MahjongCanvas.lineOffset += 1;
      }
    }
  }

  /**
   * Copies the local seat's tiles into MahjongCanvas.sortedHand, the copy the discard prompt works
   * from. It polls every 50 ms until painting is false, so the copy never changes during a paint.
   * redrawNeeded is off while copying and on again afterwards.
   */
  public void copyHand() {
    game.redrawNeeded = false;
    while (MahjongCanvas.painting) {
      try {
        Thread.sleep(50L);
      } catch (Exception e) {
      }
    }
    PlayerHand hand = game.currentGame.hands[Deck.localSeat];
    System.arraycopy(hand.tiles, 0, MahjongCanvas.sortedHand, 0, hand.tiles.length);
    game.redrawNeeded = true;
  }

  /**
   * Opens a table screen with the timeout clock restarted. turnState is set only for an offline
   * start, and onlineMode follows the flag.
   */
  public void switchState(int state, boolean online, int screen) {
    if (!online)
      game.turnState = state;
    MahjongCanvas.onlineMode = online;
    game.lastUpdateTime = System.currentTimeMillis();
    game.changeScreen(screen);
  }

  /**
   * Profile screen 36. Rows 0 and 1 cycle region and group names with left and right and redraw
   * their line. Row 2 edits the nickname, row 3 opens the password screen 37, and row 4 saves. The
   * row test uses subCursor before cycleSelection moves it.
   */
  public void handleProfileKey(int keyCode, int keyEvent) {
    if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyEvent == Canvas.FIRE) {
      switch (MahjongCanvas.subCursor) {
        case 2:
          game.showInputBox(this,
              "\u79f0\u53f7\u6700\u5927 8 \u4e2a\u975e\u4e2d\u6587\u5b57\u7b26\uff0c\u6bcf\u4e2a\u4e2d\u6587\u5b57\u4e3a 2 \u4e2a\u82f1\u6587\u5b57\u7b26",
              game.nickname, 8, 0);
          break;
        case 3:
          game.changeScreen(37);
          break;
        case 4: {
          // An empty nickname sets pendingAction 2 and plays sound 14 instead of saving.
          if (game.nickname.length() == 0) {
            MahjongCanvas.pendingAction = 2;
            game.playSound(String.valueOf(14), 1);
            return;
          }
          boolean reload = false;
          // A changed group reloads its background and portrait and resets the avatar to 0, with
          // the portrait bytes copied from resourceBytes. The group is then stored in USER_LOGIN80
          // slot 5.
          if (MahjongCanvas.groupIndex != MahjongCanvas.chosenGroup) {
            reload = true;
            game.loadImage(MahjongCanvas.backgroundImageIds[MahjongCanvas.chosenGroup]);
            MahjongCanvas.groupIndex = MahjongCanvas.chosenGroup;
            game.loadImage(MahjongCanvas.playerPortraitIds[MahjongCanvas.groupIndex]);
            MahjongCanvas.playerPortrait = MahjongCanvas.images[MahjongCanvas.playerPortraitIds[MahjongCanvas.groupIndex]];
            game.avatarId = 0;
            byte[] codeData = MahjongCanvas.charsToBytes(String.valueOf(game.avatarId).toCharArray());
            game.setRecordData("CHAR_PIC2", codeData, 0, codeData.length, 1);
            game.setRecordData("CHAR_PIC2", MahjongCanvas.resourceBytes, game.getImageOffset(MahjongCanvas.playerPortraitIds[MahjongCanvas.groupIndex]),
                game.getImageLength(MahjongCanvas.playerPortraitIds[MahjongCanvas.groupIndex]), 2);
            byte[] groupData = MahjongCanvas.charsToBytes(String.valueOf(MahjongCanvas.groupIndex).toCharArray());
            game.setRecordData("USER_LOGIN80", groupData, 0, groupData.length, 5);
          }
          int result = game.updateProfile();
          // After a group change, the player is logged out and waits two seconds before logging in
          // again, and the login result replaces the profile result.
          if (reload) {
            game.logoutLobby();
            game.avatarId = 0;
            try {
              Thread.sleep(2000L);
            } catch (Exception e) {
            }
            result = game.requestLogin();
          }
          // Results 0 and 2001 both count as success, and only then is the nickname saved to slot
          // 3.
          if (result != 0 && result != 2001) {
            game.changeScreen(999);
            break;
          }
          byte[] nickData = MahjongCanvas.charsToBytes(game.nickname.toCharArray());
          game.setRecordData("USER_LOGIN80", nickData, 0, nickData.length, 3);
          game.changeScreen(24);
          game.playSound(String.valueOf(7), 1);
          break;
        }
        default:
          break;
      }
    }
    if (keyCode == -7) {
      game.changeScreen(24);
    }
    if (MahjongCanvas.subCursor == 0) {
      if (keyCode == Canvas.KEY_NUM6 || keyEvent == Canvas.RIGHT) {
        MahjongCanvas.regIdx = (MahjongCanvas.regIdx + 1) % MahjongCanvas.textTable.length;
      } else if (keyCode == Canvas.KEY_NUM4 || keyEvent == Canvas.LEFT) {
        MahjongCanvas.regIdx = (MahjongCanvas.regIdx + MahjongCanvas.textTable.length - 1) % MahjongCanvas.textTable.length;
      }
      MahjongCanvas.profileLines[0] = "\u5730\u533a: " + MahjongCanvas.textTable[MahjongCanvas.regIdx];
      MahjongCanvas.canvas.repaint();
    } else if (MahjongCanvas.subCursor == 1) {
      if (keyCode == Canvas.KEY_NUM6 || keyEvent == Canvas.RIGHT) {
        MahjongCanvas.chosenGroup = (MahjongCanvas.chosenGroup + 1) % MahjongCanvas.slotNames.length;
      } else if (keyCode == Canvas.KEY_NUM4 || keyEvent == Canvas.LEFT) {
        MahjongCanvas.chosenGroup = (MahjongCanvas.chosenGroup + MahjongCanvas.slotNames.length - 1) % MahjongCanvas.slotNames.length;
      }
      MahjongCanvas.profileLines[1] = "\u95e8\u6d3e: " + MahjongCanvas.slotNames[MahjongCanvas.chosenGroup] + "\u6d3e";
      MahjongCanvas.canvas.repaint();
    }
    cycleSelection(keyCode, keyEvent);
  }

  /**
   * Password screen 37: rows 0 to 2 open a 10-character input, and row 3 submits. Row 0 also
   * empties the new and confirmation texts.
   */
  public void handlePasswordKey(int keyCode, int keyEvent) {
    if ((keyCode == -6) || (keyCode == -5) || (keyCode == Canvas.KEY_NUM5) || (keyEvent == Canvas.FIRE)) {
      switch (MahjongCanvas.subCursor) {
        case 0:
          game.showInputBox(this, "", "", 10, 0);
          game.passwordText = "";
          game.confirmPasswordText = "";
          MahjongCanvas.passwordLines[0] = "\u76ee\u524d\u5bc6\u7801: ";
          for (short s = 0; s < game.oldPasswordText.length(); s++)
            MahjongCanvas.passwordLines[0] += "*";
          break;
        case 1:
          game.showInputBox(this, "", "", 10, 0);
          MahjongCanvas.passwordLines[1] = "\u65b0\u5bc6\u7801: ";
          for (short s = 0; s < game.passwordText.length(); s++)
            MahjongCanvas.passwordLines[1] += "*";
          break;
        case 2:
          game.showInputBox(this, "", "", 10, 0);
          MahjongCanvas.passwordLines[2] = "\u5bc6\u7801\u786e\u8ba4: ";
          for (short s = 0; s < game.confirmPasswordText.length(); s++)
            MahjongCanvas.passwordLines[2] += "*";
          break;
        case 3:
          // A mismatch sets pendingAction 1 and returns. All three fields must also be non-empty,
          // or pendingAction 2 is set.
          if (!game.passwordText.equals(game.confirmPasswordText)) {
            MahjongCanvas.pendingAction = 1;
            game.playSound(String.valueOf(14), 1);
            return;
          }
          if (game.passwordText.length() != 0 && game.oldPasswordText.length() != 0 && game.confirmPasswordText.length() != 0) {
            if (game.updatePassword() == 0) {
              byte[] passwordData = MahjongCanvas.charsToBytes(game.passwordText.toCharArray());
              game.setRecordData("USER_LOGIN80", passwordData, 0, passwordData.length, 2);
              game.changeScreen(36);
              game.playSound(String.valueOf(7), 1);
              break;
            }
            // When updatePassword fails, passwordText is restored from USER_LOGIN80 slot 2 before
            // the message dialog opens.
            byte[] storedPassword = game.getRecordData("USER_LOGIN80", 2);
            game.passwordText = new String(MahjongCanvas.bytesToChars(storedPassword, 0, storedPassword.length));
            game.changeScreen(999);
            break;
          }
          MahjongCanvas.pendingAction = 2;
          game.playSound(String.valueOf(14), 1);
          return;
        default:
          break;
      }
    }
    // -7 also restores passwordText from storage, dropping an unsaved new password.
    if (keyCode == -7) {
      byte[] storedPassword = game.getRecordData("USER_LOGIN80", 2);
      game.passwordText = new String(MahjongCanvas.bytesToChars(storedPassword, 0, storedPassword.length));
      game.changeScreen(36);
    }
    cycleSelection(keyCode, keyEvent);
  }

  /**
   * Queues a chat line in the same colon format as a move, with seat and offset 0 and type 6. The
   * text goes hex-encoded in the choice field, so a ':' inside it cannot split the line.
   */
  public void sendChatMessage() {
    if (game.chatText != null && game.chatText.length() > 0) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(game.stringIndex("SYV") + ":" + game.stringIndex("new") + ":");
      buffer.append("0:0:6:" + hexEncode(game.chatText) + ":0");
      game.queueOutgoing(buffer.toString());
    }
  }

  // each character becomes four uppercase hex digits
  public static String hexEncode(String inputString) {
    // Example: 'A' is 0x0041 and becomes 0041. Every 16-bit character takes exactly four digits,
    // so the output is four times the input's length.
    char[] inputChars = inputString.toCharArray();
    StringBuffer encodedString = new StringBuffer();
    for (int i = 0; i < inputChars.length; i++) {
      int firstHex = (inputChars[i] & 0xf000) >> 12;
      encodedString.append("0123456789ABCDEF".substring(firstHex, firstHex + 1));
      int secondHex = (inputChars[i] & 0xf00) >> 8;
      encodedString.append("0123456789ABCDEF".substring(secondHex, secondHex + 1));
      int thirdHex = (inputChars[i] & 0xf0) >> 4;
      encodedString.append("0123456789ABCDEF".substring(thirdHex, thirdHex + 1));
      int fourthHex = inputChars[i] & 0xf;
      encodedString.append("0123456789ABCDEF".substring(fourthHex, fourthHex + 1));
    }
    System.out.println(encodedString.toString());
    return encodedString.toString();
  }

  /**
   * Reverses hexEncode: each full group of four digits becomes one character, so 0041 gives 'A'.
   * One to three trailing digits that do not fill a group are ignored.
   */
  public static String hexDecode(String hexText) {
    char[] encodedString = hexText.toCharArray();
    StringBuffer decodedString = new StringBuffer();
    for (int i = 0; i + 3 < encodedString.length; i += 4) {
      int code = "0123456789ABCDEF".indexOf(encodedString[i]) << 12
          | "0123456789ABCDEF".indexOf(encodedString[i + 1]) << 8
          | "0123456789ABCDEF".indexOf(encodedString[i + 2]) << 4
          | "0123456789ABCDEF".indexOf(encodedString[i + 3]);
      System.out.println(code);
      decodedString.append((char) code);
    }
    return decodedString.toString();
  }
}
