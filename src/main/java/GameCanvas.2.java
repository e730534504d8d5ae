import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static final int[] palette;
  public static final byte[] packedData;
  public static final boolean[] activeFlags;
  public static final int[] fontWidths;
  public static final int[] cellLayouts;
  public static boolean exitRequested;
  public static boolean stateFlag;
  public static Image background;
  public static Graphics screenGraphics;
  public static int frameCounter;
  public static int animPhase2;
  public static int gameMode;
  public static boolean hasNewCell;
  public static int[] activeMenu;
  public static int[] secondMenu;
  public static int[] menuItems;
  public static int[] cellPositions;
  public static int[] cellAlive;
  public static int[] extraMenu;
  public static int[] cellTypes2;
  public static int[] aboutMenu;
  public static int[] startMenu;
  public static int[] cellSeeds;
  public static int[] promptMenu;
  public static int[] cellTypes3;
  public static int[] cellCounts;
  public static int[] spareMenu;
  public static int[] currentMenu;
  public static int cursorPos;
  public static byte[] menuOffsets;
  public static byte difficulty;
  public static int firstLine;
  public static int frameCounter2;
  public static int animStep2;
  public static int itemCount;
  public static int delayTicks;
  public static int itemY;
  public static int[] cursorStack;
  public static int activeButton;
  public static boolean musicOn;
  public static int heldKey;
  public static int keyState2;
  public static int leftCommand;
  public static int rightCommand;
  public static boolean inputLocked;
  public static int contentWidth;
  public static int boardOffsetY;
  public static int cursor;
  public static int betPerLine;
  public static int cursorY;
  public static final int[] actionCodes;
  public static int totalScore;
  public static boolean hasTitle;
  public static int animStep;
  public static boolean inGame;
  public static int stageTimer;
  public static int stageIndex;
  public static int stageLimit;
  public static boolean fadingOut;
  public static int stageStep;
  public static int[] cellStates;
  public static int gameState;
  public static int fadeLevel;
  public static int activeSlot;
  public static int screenIndex;
  public static int screenTimer;
  public static int screenStep;
  public static int screenCount;
  public static int roundScore;
  public static int hintsLeft;
  public static Sprite2[] animators;
  public static boolean canResume;
  public static boolean finishing;
  public static int bestScore;
  public static Sprite[] dialogs;
  public static boolean paused;
  public static boolean keyRepeatOn;
  public static int keyState;
  public static int redrawFlag;
  public static int drawPhase;
  public static Sprite smallFont;
  public static Sprite activeSprite;
  public static Sprite[] sprites;
  public static boolean confirmPending;
  public static int dragOffset;

  private static void drawItemList(Graphics g, boolean selected, Sprite font) {
    if (itemCount <= 0) return;

    // validCount is the cursor's 1-based row among visible lines, not counting 0x20000 items
    // between firstLine and the cursor. For example, firstLine=1, cursorPos=4 and one such item at
    // index 2 give validCount1=3 and validCount=3. It must be at least 1 because
    // menuOffsets[validCount - 1] is read.
    int validCount1 = cursorPos;
    for (int i = firstLine; i < cursorPos; i++)
      if ((currentMenu[i] & 0x00020000) != 0) validCount1--;
    int validCount = ((validCount1) - (firstLine - 1));
    int itemData = currentMenu[cursorPos];
    int ty = 0;

    int tx = 0;
    int w;
    // Rows are 17 pixels apart. The character cell is (spacing + advances[0]) masked to 0..255,
    // because + binds tighter than &. When the offsets differ, x is centred across w cells. For
    // example, itemY=10, validCount=2, offsets 3 and 7, and cell 6 give w=4 and tx=10+34+18+12=74.
    if ((w = (menuOffsets[validCount] - menuOffsets[validCount - 1])) > 0) {
      tx = itemY + validCount * 17 + menuOffsets[validCount - 1] * ((font.spacing) + font.advances[0] & 0xff) + (w * ((font.spacing) + font.advances[0] & 0xff)) / 2;
    } else {
      tx = itemY + validCount * 17 + menuOffsets[validCount] * ((font.spacing) + font.advances[0] & 0xff);
    }
    int max = tx - 17;

    // Scroll arrows appear only when the list has more lines than fit. A move plays a 4-frame
    // arrow animation at the top (heldKey 2) or bottom (heldKey 3), after which both arrows go
    // back to idle.
    if (animStep2 > frameCounter2) {
      if (heldKey != -1) {
        if (heldKey == 2) {
          sprites[11].drawAnimFrame(g, heldKey, keyState2 % 4, 120, boardOffsetY + 11, 0, 0, 0);
          keyState2++;
          if (keyState2 >= 4) heldKey = -1;
        } else if (heldKey == 3) {
          sprites[11].drawAnimFrame(g, heldKey, keyState2 % 4, 120, boardOffsetY + contentWidth - 15, 0, 0, 0);
          keyState2++;
          if (keyState2 >= 4) heldKey = -1;
        }
      } else {
        sprites[11].drawAnimFrame(g, 0, frameCounter % 4, 120, boardOffsetY + 11, 0, 0, 0);
        sprites[11].drawAnimFrame(g, 1, frameCounter % 4, 120, boardOffsetY + contentWidth - 15, 0, 0, 0);
      }
    }
    drawMenuItem(g, selected, max, itemData, font);

    if (currentMenu == activeMenu) {
      // The effect rectangle is re-randomised on every draw.
      int x = 0 + randomInt(80), y = 0 + (randomInt(100)), w1 = (185 + randomInt(45)), h = (0 + (randomInt(200)));
      drawEffects(g, x, y, w1, h);
    }
    if (currentMenu == menuItems) {
if((itemData & 0x00010000) != 0){
      String s = getString(110 + 61);
      // smallFont is shared, so its spacing and colour index are restored after the hint is drawn.
      int old = smallFont.spacing;
      smallFont.spacing = 1;
      smallFont.wrapText(s, 206);
      int oldIdx = smallFont.colorIndex;
      smallFont.setColorIndex(1);
      smallFont.drawText(g, s, Sprite.lineWidths, 120, 216, 0, -1, 33);
      smallFont.setColorIndex(oldIdx);
      smallFont.spacing = old;
}
    }
  }

  private static String getLabel(int id) {
    int commandId = (id);

    if (commandId == 18 + 5) {
      // The string at id+1 is the label shown while not paused. The key-repeat label at 156 works
      // the same way.
      return getString(id + (!paused ? 1 : 0));

    } else if (commandId == 18 + 7) {
      return getString(id + (!keyRepeatOn ? 1 : 0));

    } else if (commandId == 18 + 9) {
      // hintsLeft cycles 0..2 in processCommand, so three strings starting at id are used.
      return getString(id + hintsLeft);

    } else {
      return getString(id);
    }
  }

  private static void refreshSelection() {
    // The last two entries of every menu array are the left and right soft-key commands. For items
    // flagged 0x10000, command 59 becomes 65, which updateInput2 never runs, so that key does
    // nothing on such items.
    leftCommand = currentMenu[currentMenu.length - 2];
    rightCommand = (currentMenu[currentMenu.length - 1]);

    if ((currentMenu[cursorPos] & 0x00010000) != 0) {
      if (leftCommand == 59) leftCommand = 65;
      if (rightCommand == 59) rightCommand = 65;
    }

    drawStatusBar();
    drawSoftKeys(screenGraphics, leftCommand, rightCommand);
  }

  // Keeps the cursor near the middle of the visible lines when the list is longer than the screen.
  private static void computeScroll() {
    // This shows up to half the visible lines above the cursor, fills downward, and then gives any
    // unused lines back to the top. Only lines without 0x20000 count. For example, with 5 lines
    // and the cursor two items from the end, the window reaches two further up.
    int half = frameCounter2 / 2;
    if (animStep2 > frameCounter2) {
      int count = (1);

      int top = cursorPos - 1;
      while (top > 0 && (count - 1) < half) {
        if ((currentMenu[top] & 0x00020000) == 0) count++;
        top--;
      }
      top++;

      int bot = cursorPos + 1;
      while (bot <= currentMenu.length - 3 && (count) < frameCounter2) {
        if ((currentMenu[bot] & 0x00020000) == 0) count++;
        bot++;
      }

      while ((count) < frameCounter2 && top > (1)) {
        if ((currentMenu[top - 1] & 0x00020000) == 0) count++;
        top--;
      }

      // drawPhase is set only when the window actually moves.
      if (top != firstLine) {
        firstLine = top;
        drawPhase = 1;
      }
    } else {
      firstLine = (1);
    }
  }

  private static void updateInput2() {
    // A selection runs 3 ticks after the key press so its feedback sound can start first. All
    // input is ignored until then.
    if (delayTicks > 0) {
      delayTicks--;
      if (delayTicks == 0) {
        processCommand(currentMenu[cursorPos]);
      }
      return;
    }

    // A pending confirmation on menuItems reopens that menu at item 1 and takes over this tick's
    // input.
    if (confirmPending && currentMenu == menuItems) {
      fadeLevel = 255;
      drawPhase = -1;
      redrawFlag = -1;
      openMenu(menuItems, (1));
      dragOffset = 0;
      return;
    }

    if (itemCount > 0) {
      int old = cursorPos;
      if ((keyState & (0x00000400 | 0x00000004)) != 0) {
        do {
          cursorPos--;
          if (cursorPos <= 0) cursorPos = currentMenu.length - 3;
        } while ((currentMenu[cursorPos] & 0x000A0000) != 0);
        heldKey = 2;
        keyState2 = 0;
        computeScroll();
      } else if ((keyState & (0x00000800 | 0x00000100)) != 0) {
        do {
          cursorPos++;
          if (cursorPos > currentMenu.length - 3) cursorPos = (1);
        } while ((currentMenu[cursorPos] & 0x000A0000) != 0);
        heldKey = 3;
        keyState2 = 0;
        computeScroll();
      }
      if (old != cursorPos) {
        refreshSelection();
      }
    }

    // On promptMenu any key runs the current item. The soft keys are not used there.
    if (currentMenu != promptMenu) {
      if ((keyState & 0x00008000) != 0) {
        if (leftCommand != 65) {
          processCommand(leftCommand);
        }
      } else if ((keyState & 0x00010000) != 0) {
        if (rightCommand != 65) {
          processCommand(rightCommand);
        }
      } else if ((keyState & (0x00004000 | 0x00000020)) != 0
          && (currentMenu[cursorPos] & 0x00010000) == 0 && itemCount > 0) {
        playFeedback(currentMenu[cursorPos] & 0xFFFF);
        delayTicks = 3;
      }
    } else {
      if (keyState != 0) processCommand(currentMenu[cursorPos]);
    }
  }

  private static void playFeedback(int commandId) {
    // Toggle, pause and resume commands play nothing here. Every other command plays sound 5 only
    // while musicOn is false.
    if (commandId != 59 && commandId != 18 + 5 && commandId != 18 + 36 && commandId != 18 + 37) {
      if (!musicOn) playSound(5);
      return;
    }
  }

  private static void processCommand(int cmd) {
    // Commands flagged 0x10000 are ignored. Otherwise the low 16 bits are the command id.
    if ((cmd & 0x00010000) != 0) return;
    int id = cmd & 0xFFFF;

    switch (id) {
      case 0:
      case 62:
        closeScreen();
        setMenu(startMenu);
        inputLocked = true;
        cursorPos = (2);
        return;

      case 1:
        inGame = true;
        pushState();
        stopSound();
        drawPhase = -1;
        redrawFlag = -1;
        if (!canResume && hintsLeft != (0)) {
          showResumeMenu();
          return;
        }
        startStage();
        return;

      case 2:
        hasTitle = false;
        setState(2);
        setMenu(menuItems);
        return;

      case 4:
        setMenu(cellPositions);
        return;

      case 5:
        setMenu(cellAlive);
        return;

      case 6:
        enterScreen(3, 0, 6);
        return;

      case 7:
        ErrorLog.flush();
        setMenu(cellTypes3);
        cursorPos = (2);
        return;

      case 8:
        inGame = false;
        pushState();
        activeSlot = (0);
        animStep = (packedData[activeSlot]);
        showMenu();
        return;

      case 9:
        inGame = false;
        pushState();
        activeSlot = (1);
        animStep = (packedData[activeSlot]);
        showMenu();
        return;

      case 10:
        inGame = false;
        pushState();
        activeSlot = (2);
        animStep = ((packedData[activeSlot]));
        showMenu();
        return;

      case 11:
        inGame = false;
        pushState();
        activeSlot = (3);
        animStep = ((packedData[activeSlot]));
        showMenu();
        return;

      case 12:
        inGame = false;
        pushState();
        activeSlot = (4);
        animStep = ((packedData[activeSlot]));
        showMenu();
        return;

      case 13:
        inGame = false;
        pushState();
        activeSlot = (5);
        animStep = ((packedData[activeSlot]));
        hasTitle = false;
        showMenu();
        return;

      case 14:
        pushState();
        activeSlot = (6);
        animStep = ((packedData[activeSlot]));
        showMenu();
        return;

      case 15:
        inGame = false;
        pushState();
        activeSlot = (7);
        animStep = ((packedData[activeSlot]));
        showMenu();
        return;

      case 16:
        enterScreen(1, 3, 16);
        return;

      case 17:
        enterScreen(6, 15, 122);
        return;

      case 18:
        enterScreen(2, 8, 18);
        return;

      case 20:
        enterScreen(4, 6, 20);
        return;

      case 18 + 4:
        setMenu(aboutMenu);
        cursorPos = (2);
        return;

      case 18 + 5:
        paused = !paused;
        if (paused) {
          playSound(5);
        } else stopSound();
        animPhase2 = 0;
        return;

      case 18 + 7:
        keyRepeatOn = !keyRepeatOn;
        if (keyRepeatOn) playSound(-1);
        animPhase2 = 0;
        return;

      case 18 + 9:
        // This cycles 0, 1, 2, 0, matching the three labels in getLabel.
        hintsLeft = (hintsLeft + 1) % 3;
        animPhase2 = 0;
        return;

      case 18 + 12:
        if (musicOn) {
          pushState();
          cursor = (0);
          redrawFlag = -1;
          drawPhase = -1;
          cursorY = (5);
          setState(19);
          betPerLine = (actionCodes.length / 2);
          return;
        }
        enterScreen(0, actionCodes.length / 2, 30);
        return;

      case 18 + 13:
        setMenu(cellTypes2);
        return;

      case 18 + 14:
        resetInput(0);
        popState();
        redrawFlag = -1;
        drawPhase = -1;
        // This resets all 49 cells of the 7x7 board to state 2.
        for (int i = (0); i < 7 * 7; i++) {
          cellStates[i] = (2);
        }
        return;

      case 18 + 15:
        setMenu(cellCounts);
        cursorPos = (2);
        return;

      case 18 + 16:
        setMenu(cellSeeds);
        cursorPos = (2);
        return;

      case 18 + 18:
        {
          // Slot 7 adds its round score to the total and updates the best score before saving.
          if (activeSlot == (7)) {
            totalScore += (roundScore);
            if (roundScore > bestScore) bestScore = (roundScore);
            syncRecordStore(true);
          }
          exitRequested = true;
        }
        return;

      case 18 + 19:
      case 18 + 40:
          {
            if (currentMenu == cellAlive) syncRecordStore(true);
            if (gameMode == 15 || gameMode == 21) stopSound();
            resetInput((2));
            popState();
            if (gameMode == 15 || gameMode == 21) stopSound();
          }
        redrawFlag = -1;
          drawPhase = -1;
          for (int i = (0); i < 7 * 7; i++) {
            cellStates[i] = (2);
          }
        if (currentMenu == activeMenu) {
            animPhase2 = -1;
            return;
          }
          break;

      case 18 + 21:
        {
          resetState();
          syncRecordStore(true);
          // The cursor is read from cursorStack at the current level before popState runs, then
          // restored at the level below.
          int level = cursorStack[activeButton];
          popState();
          cursorPos = level;
          redrawFlag = -1;
          resetInput(0);
        }
        return;

      case 18 + 22:
        popState();
        redrawFlag = -1;
        resetInput(0);
        return;

      case 18 + 24:
      case 18 + 34:
        {
          inputLocked = true;
          openDefaultScreen();
          if (currentMenu == promptMenu) {
            smallFont.setColorIndex(0);
            fadingOut = false;

            if (DialogPanel.confirmed) {
              // finishing is set only for the duration of the pops and the state change.
              finishing = true;
              clearSprites();
              while (activeButton >= 1) popState();
              if (dialogs != null) dialogs[2] = null;
              setState(10);
              finishing = false;
              stopSound();
              hasNewCell = true;
              syncRecordStore(true);

              String msg = getString(469);
              DialogPanel.showText(msg, 0);
              return;
            }
            break;
          }
          if (activeSlot == (7)) {
            totalScore += (roundScore);
            if (roundScore > bestScore) bestScore = (roundScore);
          }
          if (currentMenu == startMenu) {
            for (int i = (0); i < 2; i++) {
              // The first two animators are run to the end before the record store is saved.
              while (!animators[i].isFinished()) {
                animators[i].advance();
              }
            }
          }
          syncRecordStore(true);
          clearSprites();
          while (activeButton >= 0) popState();
        }
        break;

      case 18 + 25:
        if (currentMenu == promptMenu) {
          fadingOut = false;
          syncRecordStore(true);
          clearSprites();
          while (activeButton >= 1) popState();
        }
        // fall through
      case 18 + 31:
        // Command 43 falls through to here after its prompt-menu cleanup.
        popState();
        redrawFlag = -1;
        resetInput(0);
        return;

      case 18 + 27:
        {
          openDefaultScreen();
          if (activeSlot == (7)) {
            totalScore += (roundScore);
            if (roundScore > bestScore) bestScore = (roundScore);
          }
          syncRecordStore(true);
          clearSprites();
          while (activeButton >= 1) popState();
        }
        break;

      case 18 + 28:
        clearSprites();
        popState();
        return;

      case 18 + 30:
        {
          // This pops two levels after handling the stage.
          handleStage();
          popState();
          popState();
        }
        return;

      case 18 + 33:
        {
          syncRecordStore(true);
          finishing = true;
          popState();
          finishing = false;

          roundScore = 0;
          resetTypeCounts();
          setState(4);
          redrawFlag = -1;
          drawPhase = -1;
          handleStage();

          if (activeSlot == (0)) {
            smoothPositions((2));
            return;
          }
        }
        break;

      case 18 + 36:
        {
          paused = true;
          drawItemList(screenGraphics, false, activeSprite);
          setState(1);
        }
        return;

      case 18 + 37:
        {
          paused = false;
          drawItemList(screenGraphics, false, activeSprite);
          setState(1);
        }
        break;

      case 18 + 41:
        if (itemCount > 0) {
          playFeedback(currentMenu[cursorPos] & 0xFFFF);
          delayTicks = 3;
          return;
        }
        break;

      case 18 + 48:
        {
          pushState();
          if (dialogs != null) dialogs[2] = null;
          setState(10);
          stopSound();
          hasNewCell = true;
          syncRecordStore(true);

          String msg = getString(469);
          DialogPanel.showText(msg, 0);
        }
        return;

      default:
        break;
    }
  }

  private static void drawCaption(Graphics g, Sprite font, String s, int bg) {
    // The caption blinks: it is shown on 2 frames out of every 4.
    if (frameCounter % 4 < 2) {
      int offset = -8;
      if (getLayoutType() == 4 && (gameState == 45 || gameState == 46)) {
        offset = 11;

      } else if (getLayoutType() == 2 && currentMenu == promptMenu) {
        offset = 20;
      }
      // Game state 8 overrides the layout-based offsets.
      if (gameState == 8) offset = -7;

      short[] w = font.wrapText(s, 230);
      int oldIdx = 0;
      // A bg of -1 keeps the font's current colour. Any other value is applied only for this draw
      // and then restored.
      if (bg > -1) {
        oldIdx = font.colorIndex;
        font.setColorIndex(bg);
      }
      font.drawText(g, s, w, 120, boardOffsetY + contentWidth + 34 - 17 - offset, 0, -1, 33);
      if (bg > -1) {
        font.setColorIndex(oldIdx);
      }
    }
  }

  private static int drawDialog(Graphics g, int centerY, int maxHeight, Sprite titleFont, String title, Sprite textFont, String text, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean fitAllFrames, int margin, int pageIndex, int pageCount) {
    return drawDialogCounted(g, centerY, maxHeight, titleFont, title, textFont, text, wrapWidth, spacing, iconSprite, iconFrame, fitAllFrames, 0, margin, pageIndex, pageCount);
  }

  private static int drawDialogCounted(Graphics g, int centerY, int maxHeight, Sprite titleFont, String title, Sprite textFont, String text, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean fitAllFrames, int extraHeight, int margin, int pageIndex, int pageCount) {
    return layoutDialog(centerY, maxHeight, titleFont, title, textFont, text, wrapWidth, spacing, iconSprite, iconFrame, fitAllFrames, extraHeight, margin, (pageIndex != -1), pageIndex, pageCount, (pageIndex != -1));
  }

  private static int layoutDialog(int centerY, int maxHeight, Sprite titleFont, String title, Sprite textFont, String text, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean fitAllFrames, int extraHeight, int margin, boolean letterboxing, int pageIndex, int pageCount, boolean fullWidthCurtains) {
    int topHeight = (0);
    if (iconFrame != -1) {
      int b[] = new int[(4)];
      iconSprite.getBounds(b, iconFrame, (0), (0), (0), (0), (0));
      // Bounds are 8.8 fixed point, so the height is shifted right by 8. For example, b[1]=-2560
      // and b[3]=5120 give 30 pixels.
      topHeight = (b[3] - b[1]) >> 8;

    } else if (fitAllFrames) {
      topHeight = (0);
      int b[] = new int[(4)];
      // With no single frame given, the tallest frame sets the icon band, so the height does not
      // change from frame to frame.
      for (int f = (0); f < iconSprite.frames.length; f++) {
        iconSprite.getBounds(b, f, (0), (0), (0), (0), (0));
        if ((b[3] - b[1]) >> 8 > topHeight) {
          topHeight = (b[3] - b[1]) >> 8;
        }
      }

    }

    // The spacing is left on textFont after the call.
    if (spacing != -1) textFont.spacing = (spacing);
    textFont.wrapText(text, wrapWidth);
    // lineWidths[0] holds the line count. For example, 3 lines at lineHeight 12 with spacing 2
    // give 36+4=40.
    int bottomHeight = Sprite.lineWidths[0] * Sprite.lineHeight + (Sprite.lineWidths[0] - 1) * textFont.spacing;

    // There is one margin per band: title and text, plus the icon when one is shown.
    int bands = 2;
    if (iconFrame != -1 || fitAllFrames) bands++;

    int height;
    if ((height = margin * bands + topHeight + extraHeight + bottomHeight) > maxHeight) height = maxHeight;
    // The 130 minimum is applied after the maxHeight cap, so it wins when maxHeight is below 130.
    if (height < 130) height = 130;

    int oldColor = titleFont.colorIndex;
    // smallFont is shared, so its colour index is switched and restored around each use.
    if (titleFont.equals(smallFont)) titleFont.setColorIndex(1);
    drawPanelWithFlags(screenGraphics, centerY - (height >> 1), height, title != null, titleFont, title, letterboxing, fullWidthCurtains);
    titleFont.setColorIndex(oldColor);

    if (iconFrame != -1) {
      iconSprite.drawFrame(screenGraphics, iconFrame, 120, (height - margin - bottomHeight >> 1) + centerY - (height >> 1) - (topHeight >> 1), 0, 0, 0);
    }

    // Sprite.lineWidths is static and drawing the title panel may rewrap it, so the text is
    // wrapped again before drawing.
    textFont.wrapText(text, wrapWidth);
    textFont.drawText(screenGraphics, text, Sprite.lineWidths, 120, centerY + (height >> 1) - margin, 0, -1, 33);

    // A page counter is shown only when a page index is given and there is more than one page.
    if (pageIndex != -1 && pageCount > (1)) {
      int oldColor2 = titleFont.colorIndex;
      if (titleFont.equals(smallFont)) titleFont.setColorIndex(1);

      titleFont.drawString(screenGraphics, new StringBuffer().append(pageIndex).append(" / ").append(pageCount).toString(), 120, centerY + (height >> 1) + 34 - 14, 3);
      titleFont.setColorIndex(oldColor2);

      sprites[11].drawFrame(screenGraphics, 4, 120, centerY + (height >> 1) + 34 - 14, 0, 0, 0);

    }
    return height;
  }

  private static void drawCenteredCaption(Graphics g, int x, int width, Sprite font, String s) {
    drawPanel(g, x, width, true, font, s, false);
  }

  private static void drawTitledItem(Graphics g, int x, int wrapWidth, int bg, Sprite font, String s, String itemText, int iconId, int spacing) {
    if (spacing != -1) font.spacing = (spacing);

    // An icon takes 39 pixels from the wrap width and moves the text anchor from 120 to 139.
    if (iconId != -1) wrapWidth -= 39;

    font.setText(itemText);

    short[] w;
    // The panel height is the text height plus 22 pixels of padding. It is centred on x by
    // subtracting half of it.
    int bw = (w = font.wrapText(itemText, wrapWidth))[0] * Sprite.lineHeight + (w[0] - 1) * font.spacing + 22;
    drawCenteredCaption(g, x - (0 + bw >> 1), 0 + bw, font, s);

    int textAnchorX = 120;
    if (iconId != -1) textAnchorX = 139;

    short[] w1 = font.wrapText(itemText, wrapWidth);
    font.setColorIndex(0);
    font.drawText(g, itemText, w1, textAnchorX, boardOffsetY + 11 + 3, 0, -1, 17);

    if (iconId != -1) {
      drawIcon(g, iconId, (textAnchorX - (wrapWidth >> 1) - 5 >> 1) + 5, boardOffsetY + (contentWidth >> 1), false);
    }
  }

  private static void drawBackdropDefault(Graphics g, int width, int bg) {
    drawPanel(g, width, bg, false, null, null, false);
  }

  private static void drawPanel(Graphics g, int width, int bg, boolean text, Sprite font, String s, boolean letterboxing) {
    drawPanelWithFlags(g, width, bg, text, font, s, letterboxing, false);
  }

  private static void drawPanelWithFlags(Graphics g, int width, int bg, boolean text, Sprite font, String s, boolean letterboxing, boolean fullWidthCurtains) {
    drawMenu(g, width, bg, text, font, s, letterboxing, fullWidthCurtains);
  }

}
