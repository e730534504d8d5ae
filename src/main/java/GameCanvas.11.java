import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] baseTable;
	public static final boolean[] flagTable;
	public static final int[] valueTable;
	public static long lastTickTime;
	public static Image background;
	public static Graphics screenGraphics;
	public static boolean suspended;
	public static int[] effectX;
	public static int[] effectY;
	public static int[] effectDx;
	public static int[] effectDy;
	public static int[] effectTimer;
	public static byte difficulty;
	public static int frameCounter;
	public static int frameTimer;
	public static int frameDelay;
	public static Sprite2 bonusSprite;
	public static int boardOffsetY;
	public static boolean hasTitle;
	public static int bonusTimer;
	public static int boardTop;
	public static int boardCols;
	public static int boardRows;
	public static int[] cellTypes;
	public static int[] cardValues;
	public static byte[] cardHidden;
	public static int[] cellStates;
	public static int[] cardHomeX;
	public static int[] cardHomeY;
	public static int[] cardCurX;
	public static int[] cardCurY;
	public static int colorCount;
	public static int gameState;
	public static int previousGameState;
	public static int phase;
	public static int menuCursor;
	public static int menuItemCount;
	public static int menuScrollY;
	public static int menuScrollX;
	public static int firstPick;
	public static int hintCellB;
	public static int hintTimer;
	public static int levelIndex;
	public static int cameraY;
	public static boolean showHelp;
	public static int comboCount2;
	public static int comboCount3;
	public static int levelDelay;
	public static boolean demoMode;
	public static int levelSeedStart;
	public static int[] buttonStates;
	public static int elapsedSeconds;
	public static int errorCode;
	public static int menuLineY;
	public static int bestScore3;
	public static int cardTotal;
	public static int gridMinX;
	public static int gridPickIndex;
	public static Sprite backgroundSprite;
	public static byte[] hudBuffer;
	public static int currentSlot;
	public static int hudSlotA;
	public static int hudSlotB;
	public static int menuPageCount;
	public static int exitMode;
	public static boolean autoAdvance;
	public static int activeHudSlot;
	public static int hoverHudSlot;
	public static int hudTimer;
	public static String currentText;
	public static String subText;
	public static String footerLabel;
	public static String[] textPages;
	public static int textPageIndex;
	public static int holdTimer;
	public static int holdTimerBase;
	public static boolean cancellable;
	public static boolean menuConfirmed;
	public static int contentWidth2;
	public static int panelHeight;
	public static int menuSlotWidth;
	public static int homeY;
	public static int menuOffsetX;
	public static int menuOffsetY;
	public static short[] lineWidths;
	public static int iconShiftX;
	public static int iconShiftY;
	public static Sprite2[] spriteList;
	public static int spriteCount;
	public static int activeSpriteCount;
	public static boolean isBoardCleared;
	public static int pressedKeys;
	public static int redrawFlag;
	public static int drawPhase;
	public static Sprite smallFont;

	private static void resetBoard() {
		lastTickTime = -1;
		drawPhase = -1;
		levelSeedStart = elapsedSeconds;
		resetInput(0);
		phase = 0;
		setFocusIndex((7 * 5) + 0);
		firstPick = -1;
		hintCellB = -1;
		boardTop = 0;
		levelDelay = 240;
		clearSprites();
		currentSlot = -1;
		if (hudBuffer[14] == 1)
			hudBuffer[14] = 0;

		// Advance to the first level not yet marked as cleared.
		do {
			// Starts at -1, so the first level checked is 0. The loop stops at 14, so slot 14 is
			// used only when levels 0 to 13 are all marked 1.
			currentSlot++;
		} while (currentSlot < 14 && hudBuffer[currentSlot] == 1);
		levelIndex = currentSlot;
		switch (currentSlot) {
		case 0:
		case 1:
			boardCols = 4;
			boardRows = 4;
			colorCount = 3;
			break;
		case 2:
		case 3:
			boardCols = 5;
			boardRows = 4;
			colorCount = 3;
			break;
		case 4:
		case 5:
			boardCols = 4;
			boardRows = 5;
			colorCount = 3;
			break;
		case 6:
		case 7:
			boardCols = 4;
			boardRows = 6;
			colorCount = 3;
			break;
		case 8:
		case 9:
			boardCols = 6;
			boardRows = 4;
			colorCount = 4;
			break;
		case 10:
		case 11:
			boardCols = 6;
			boardRows = 6;
			colorCount = 4;
			break;
		case 12:
		case 13:
			boardCols = 7;
			boardRows = 6;
			colorCount = 4;
			break;
		case 14:
			boardCols = 6;
			boardRows = 7;
			colorCount = 5;
			break;
		default:
			break;
		}

		backgroundSprite = null;
		setPlayerCell(0, 0);
		comboCount3 = 0;
		showHelp = false;
		gridPickIndex = 0;
		cardTotal = boardCols * boardRows;
		gridMinX = 0;
		// Cells use a fixed 7-column stride (index = col + row * 7) across all 49 slots, so the
		// largest boards, 7x6 and 6x7, fit. Slots off the current board keep type 25 and value 0.
		for (int i2 = 0; i2 < 49; i2++) {
			cellTypes[i2] = 25;
			cardValues[i2] = 0;
			cardHomeX[i2] = 30 * (i2 % 7);
			cardHomeY[i2] = 28 * (i2 / 7);
			cardCurX[i2] = cardHomeX[i2];
			cardCurY[i2] = cardHomeY[i2];
		}
		// Give each pair of cells the same value, then shuffle slot positions with random swaps.
		for (int i2 = 0; i2 < cardTotal; i2 += 2) {
			int seriesVal = buttonStates[(i2 / 2) % colorCount];
			int i2Col = i2 % boardCols;
			int i2Row = i2 / boardCols;
			cardValues[i2Col + i2Row * 7] = seriesVal;
			int j2 = i2 + 1;
			int j2Col = j2 % boardCols;
			int j2Row = j2 / boardCols;
			cardValues[j2Col + j2Row * 7] = seriesVal;
		}
		// Swapping values keeps each value's count even, so every card still has exactly one
		// partner. A swap of a cell with itself is harmless; the loop makes cardTotal * 2 swaps.
		for (int i2 = cardTotal * 2; i2 > 0; i2--) {
			int s1Col = getRandom(boardCols);
			int s1Row = getRandom(boardRows);
			int s1 = s1Col + s1Row * 7;
			int s2Col = getRandom(boardCols);
			int s2Row = getRandom(boardRows);
			int s2 = s2Col + s2Row * 7;
			int t2 = cardValues[s1];
			cardValues[s1] = cardValues[s2];
			cardValues[s2] = t2;
		}
		for (int i2 = 0; i2 < 49; i2++) {
			cardHidden[i2] = 1;
			cellStates[i2] = 2;
		}
	}

	private static void startNewGame() {
		resetBoard();
		cameraY = 0;
		drawLevelFrame();
	}

	private static void drawResult(Graphics graphics) {
		// The result panel is drawn into the back buffer only once per drawPhase reset. Later
		// frames just copy the buffer while redrawFlag is set.
		if (drawPhase != 0) {
			drawPhase = 0;
			int accuracy;
			if (gridPickIndex == 0) {
				accuracy = 0;
			} else {
				// Accuracy is pairs found per pick, as a percent: a 4x4 board has 8 pairs, so 10
				// picks gives 800 / 10 = 80%. With no picks it stays 0, which avoids a division by
				// zero.
				accuracy = ((boardCols * boardRows / 2) * 100) / gridPickIndex;
			}
			if (!hasTitle && accuracy > bestScore3) {
				bestScore3 = accuracy;
			}
			drawBackdrop();
			errorCode = 0;
			drawPanel(screenGraphics, 105, 50, true, smallFont, getString(79), true);
			menuLineY = boardOffsetY + 11;
			drawValueRow(menuLineY + errorCode * 14, 172, new StringBuffer().append(accuracy).append("%").toString());
			errorCode++;
			// levelDelay starts at 240 in resetBoard, so this is the time used on the level.
			drawValueRow(menuLineY + errorCode * 14, 173, formatTime(240 - levelDelay, false));
			errorCode++;
		}
		if (redrawFlag != 0) {
			redrawFlag = 0;
			graphics.drawImage(background, 0, 0, 0);
			drawCaption(graphics, smallFont, getString(71), 1);
		}
	}

	private static void initScreen(int screenId) {
		menuConfirmed = true;
		cancellable = false;
		hudSlotB = 1;
		hudSlotA = screenId;
		// Resets the panel: it rests at vertical position 134, and the static text is drawn into
		// the back buffer on the next drawScreen.
		hudTimer = 0;
		autoAdvance = false;
		contentWidth2 = 0;
		menuOffsetX = 134;
		homeY = menuOffsetX;
		startPanelSlide(5, 5);
		currentText = "";
		subText = "";
		footerLabel = getString(71);
		activeHudSlot = -1;
		hoverHudSlot = -1;
		menuOffsetY = 3;
		holdTimer = 0;
		lineWidths = null;
		resetInput(0);
	}

	private static void initAutoScreen(int screenId) {
		initScreen(screenId);
		autoAdvance = true;
	}

	private static void setHoldTimer(int ticks) {
		holdTimer = ticks;
		holdTimerBase = ticks;
		resetInput(0);
	}

	private static void setCurrentText(String text) {
		currentText = text;
	}

	private static void setTextPages(String[] pages) {
		textPages = pages;
		textPageIndex = 0;
	}

	// Wraps the current text (or the current page) to the panel width, narrower when a HUD icon is shown.
	private static void loadLineWidths() {
		int width = 210;
		if (activeHudSlot != -1) {
			width -= 39;
		}
		if (hudSlotA != 2 && hudSlotA != 4) {
			lineWidths = new short[100];
			// Only the first 100 entries of the wrap result are kept. Index 0 is the line count
			// that computeContentSize reads.
			System.arraycopy(smallFont.wrapText(currentText, width), 0, lineWidths, 0, 100);
			return;
		}
		lineWidths = new short[100];
		System.arraycopy(smallFont.wrapText(textPages[textPageIndex], width), 0, lineWidths, 0, 100);
	}

	private static void computeIconShift() {
		iconShiftX = 0;
		iconShiftY = 0;
		if (activeHudSlot != -1)
			iconShiftX = 39;
		if (hoverHudSlot != -1)
			iconShiftY = 51;
	}

	// Panel height needed for the text: lines * line height, 6 pixels between lines, 10 pixels of padding.
	private static void computeContentSize() {
		computeIconShift();
		contentWidth2 = 0;
		if (hudSlotA != 2 && hudSlotA != 4) {
			loadLineWidths();
			int height;
			// Height is line count * font height, plus 6 pixels between lines, plus 10 pixels of
			// padding. Three lines of a 10-pixel font give 2 * 6 + 3 * 10 + 10 = 52. Index 0 of
			// the wrap result is used as the line count.
			if ((height = (lineWidths[0] - 1) * 6 + lineWidths[0] * (smallFont.metrics[0] & 0xff) + 10) > contentWidth2) {
				contentWidth2 = height;
			}
		} else {
			int width = 210 - iconShiftX;
			// Paged text sizes the panel to its tallest page, so the panel keeps one height while
			// the pages change.
			for (int page = 0; page < textPages.length; page++) {
				smallFont.wrapText(textPages[page], width);
				int height;
				if ((height = (Sprite.lineBreaks[0] - 1) * 6 + Sprite.lineBreaks[0] * (smallFont.metrics[0] & 0xff) + 10) > contentWidth2) {
					contentWidth2 = height;
				}
			}
			textPageIndex = 0;
		}
		if (hoverHudSlot != -1) {
			contentWidth2 += iconShiftY;
		}
	}

	private static void drawPanelFrame() {
		// menuOffsetX is the panel's vertical centre, so the box starts half its height above it.
		int half = panelHeight / 2;
		int savedStyle = smallFont.style;
		// The subtitle is always drawn in style 1. The caller's style is restored afterwards.
		smallFont.setStyle(1);
		drawPanelBox(screenGraphics, menuOffsetX - half, panelHeight, true, smallFont, subText, true, false);
		smallFont.setStyle(savedStyle);
	}

	private static void setSubText(String text) {
		subText = text;
	}

	private static void setFooterText(String text) {
		footerLabel = text;
	}

	/**
	 * Mode picks the entry motion: 0 grows from 4 pixels, 1 and 2 slide in from 240 pixels left or
	 * right, 3 and 4 drop from -130 or rise from 390, and 5 appears at once. side picks the
	 * matching exit motion in updatePanelAnimation.
	 */
	private static void startPanelSlide(int mode, int side) {
		menuPageCount = mode;
		exitMode = side;
		menuSlotWidth = 0;
		switch (menuPageCount) {
		case 0:
			panelHeight = 4;
			menuSlotWidth = 0;
			menuOffsetX = homeY;
			break;
		case 1:
			panelHeight = contentWidth2;
			menuSlotWidth = -240;
			menuOffsetX = homeY;
			break;
		case 2:
			panelHeight = contentWidth2;
			menuSlotWidth = 240;
			break;
		case 3:
			panelHeight = contentWidth2;
			menuOffsetX = -130;
			break;
		case 4:
			panelHeight = contentWidth2;
			menuOffsetX = 390;
			break;
		case 5:
			panelHeight = contentWidth2;
			menuOffsetX = homeY;
			break;
		default:
			break;
		}
	}

	// Panel phases: 1 = sliding in, 2 = shown, 3 = sliding out.
	private static void updatePanelAnimation() {
		hudTimer++;
		switch (hudSlotB) {
		case 1:
			// Wrapping is done on the first tick of the slide-in, once the icon slots are known.
			if (hudTimer == 1) {
				computeIconShift();
				loadLineWidths();
			}
			switch (menuPageCount) {
			case 0:
				// Height doubles each tick (4, 8, 16, ...) and is clamped to the full content
				// height.
				panelHeight *= 2;
				if (panelHeight >= contentWidth2) {
					panelHeight = contentWidth2;
					hudTimer = 0;
					hudSlotB = 2;
				}
				break;
			case 1:
				// Horizontal slides move 30 pixels a tick, 8 ticks for the 240-pixel offset.
				// Vertical slides move 28 pixels.
				menuSlotWidth += 30;
				if (menuSlotWidth >= 0) {
					menuSlotWidth = 0;
					hudTimer = 0;
					hudSlotB = 2;
				}
				break;
			case 2:
				menuSlotWidth -= 30;
				if (menuSlotWidth <= 0) {
					menuSlotWidth = 0;
					hudTimer = 0;
					hudSlotB = 2;
				}
				break;
			case 3:
				menuOffsetX += 28;
				if (menuOffsetX >= homeY) {
					menuOffsetX = homeY;
					hudTimer = 0;
					hudSlotB = 2;
				}
				break;
			case 4:
				menuOffsetX -= 28;
				if (menuOffsetX <= homeY) {
					menuOffsetX = homeY;
					hudTimer = 0;
					hudSlotB = 2;
				}
				break;
			case 5:
				hudTimer = 0;
				hudSlotB = 2;
				break;
			default:
				break;
			}
			return;
		case 2:
			switch (hudSlotA) {
			case 1:
				if (pressedKeys != 0) {
					hudTimer = 0;
					hudSlotB = 3;
				}
				break;
			case 2:
				if (pressedKeys != 0) {
					textPageIndex++;
					lineWidths = null;
					if (textPageIndex == textPages.length) {
						// Stays on the last page so drawScreen still has a valid page while the
						// panel slides out.
						textPageIndex--;
						hudTimer = 0;
						hudSlotB = 3;
					}
				}
				break;
			case 3:
				holdTimer--;
				if (holdTimer > 0 && pressedKeys == 0) {
					break;
				}
				hudTimer = 0;
				hudSlotB = 3;
				// Only cancellable timed screens report completion when they close.
				if (cancellable) {
					signalScreenDone(true);
				}
				break;
			case 4:
				holdTimer--;
				if (holdTimer > 0 && pressedKeys == 0) {
					break;
				}
				// Each auto-advanced page gets the full hold time again.
				holdTimer = holdTimerBase;
				textPageIndex++;
				lineWidths = null;
				if (textPageIndex == textPages.length) {
					textPageIndex--;
					hudTimer = 0;
					hudSlotB = 3;
				}
				break;
			default:
				break;
			}
			return;
		case 3:
			switch (exitMode) {
			case 0:
				// Halves the height each tick and closes once it drops below 4 pixels.
				panelHeight /= 2;
				if (panelHeight < 4) {
					closeScreen();
					return;
				}
				break;
			case 1:
				menuSlotWidth += 30;
				if (menuSlotWidth >= 240) {
					closeScreen();
					return;
				}
				break;
			case 2:
				menuSlotWidth -= 30;
				if (menuSlotWidth <= -240) {
					closeScreen();
					return;
				}
				break;
			case 3:
				menuOffsetX += 28;
				if (menuOffsetX >= 390) {
					closeScreen();
					return;
				}
				break;
			case 4:
				menuOffsetX -= 28;
				if (menuOffsetX <= -130) {
					closeScreen();
					return;
				}
				break;
			case 5:
				closeScreen();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private static void drawScreen(Graphics graphics) {
		int centerX = 0;
		int textWidth = 210;
		if (activeHudSlot != -1) {
			textWidth -= 39;
		}
		if (menuOffsetY == 3 || menuOffsetY == 6) {
			centerX = 120 + menuSlotWidth;
			if (iconShiftX != 0) {
				centerX += iconShiftX >> 1;
			}
		}
		int textX = centerX;
		// Alignment 6 starts the text block at half its width left of centerX.
		if (menuOffsetY == 6) {
			int width = 210;
			if (activeHudSlot != -1) {
				width -= 39;
			}
			textX -= width >> 1;
		}
		int panelY = menuOffsetX;
		String text = currentText;
		if (hudSlotA == 2 || hudSlotA == 4) {
			text = textPages[textPageIndex];
			loadLineWidths();
		}
		// Static text is drawn once into the back buffer; paged text is redrawn every frame.
		if (menuConfirmed) {
			drawPanelFrame();
			if (hudSlotA != 2 && hudSlotA != 4) {
				smallFont.lineSpacing = 6;
				smallFont.drawText(screenGraphics, text, lineWidths, textX, panelY + 7, 0, -1, menuOffsetY);
			}
			menuConfirmed = false;
		}
		graphics.drawImage(background, 0, 0, 0);
		if (hudSlotA == 2 || hudSlotA == 4) {
			smallFont.lineSpacing = 6;
			smallFont.drawText(graphics, text, lineWidths, textX, panelY + 7, 0, -1, menuOffsetY);
		}
		if (activeHudSlot != -1) {
			// Centers the icon in the margin left of the text. With an icon shown, centerX = 120 +
			// 19 = 139 and textWidth = 171, which gives ((139 - 85 - 5) >> 1) + 5 = 29.
			int iconX = (centerX - (textWidth >> 1) - 5 >> 1) + 5;
			drawHudIcon(graphics, activeHudSlot, iconX, menuOffsetX + 7, false);
			drawIconOverlay(graphics, activeHudSlot, iconX, menuOffsetX + 7);
		}
		if (footerLabel != null) {
			drawCaption(graphics, smallFont, footerLabel, 1);
		}
		graphics.setClip(0, 0, 240, 260);
		if (hoverHudSlot != -1 && hudSlotB == 2 && hoverHudSlot == 1000) {
			// Sprite positions are 8.8 fixed point, hence the shift by 8. The bonus sprite shows
			// only while the panel is fully open.
			bonusSprite.x = centerX << 8;
			bonusSprite.y = menuOffsetX - iconShiftY / 2 << 8;
			bonusSprite.advanceFrame();
			bonusSprite.drawFrame(graphics);
		}
	}

	private static void closeScreen() {
		// hudSlotA of -1 means no screen is open. The -1 flags force the next frame to redraw
		// fully.
		hudSlotA = -1;
		resetInput(0);
		redrawFlag = -1;
		drawPhase = -1;
		for (int idx = 0; idx < 49; idx++)
			cellStates[idx] = 2;
	}

	private static boolean isScreenOpen() {
		if (hudSlotA != -1) {
			return true;
		}
		return false;
	}

	private static void addSprite(Sprite2 sprite) {
		insertSprite(sprite, 0);
	}

	// Keeps the display list sorted by layer; sprites of the same layer stay in insertion order.
	private static void insertSprite(Sprite2 sprite, int layer2) {
		// With 256 sprites the list is full and new sprites are silently dropped.
		if (spriteCount == 256)
			return;
		sprite.layer = layer2;
		int idx;
		// Scans back past sprites of a higher layer, so a new sprite goes after others of its own
		// layer. This keeps draw order stable.
		for (idx = spriteCount; idx > 0; idx--) {
			if (spriteList[idx - 1].layer <= layer2)
				break;
		}
		for (int k = spriteCount; k > idx; k--)
			spriteList[k] = spriteList[k - 1];
		spriteList[idx] = sprite;
		spriteCount++;
	}

	private static void markActive(Sprite2 sprite) {
		// Both marks do nothing if the flag is already in that state, so activeSpriteCount matches
		// the number of active sprites.
		if (!sprite.active) {
			sprite.active = true;
			activeSpriteCount++;
		}
	}

	public static void markInactive(Sprite2 sprite) {
		if (sprite.active) {
			sprite.active = false;
			activeSpriteCount--;
		}
	}

	// Updates live sprites, drops those of kind 0 and compacts the list.
	private static void removeDeadSprites() {
		int dead = 0;
		for (int idx = 0; idx < spriteCount; idx++) {
			if (spriteList[idx].kind == 0) {
				if (spriteList[idx].active)
					activeSpriteCount--;
				spriteList[idx] = null;
				dead++;
				continue;
			}
			// In game states 37 to 41 only kind 3 sprites are updated. drawSprites paints only
			// kind 3 in those states too.
			if (gameState >= 37 && gameState <= 41) {
				if (spriteList[idx].kind == 3)
					spriteList[idx].update();
			} else {
				spriteList[idx].update();
			}
		}
		if (dead > 0) {
			int src = 0;
			// Compacts in place and keeps the order, so the layer sort still holds. spriteCount is
			// then reduced by the number removed.
			for (int dst = 0; dst < spriteCount; dst++) {
				if (spriteList[dst] != null)
					continue;
				if (src <= dst)
					src = dst + 1;
				while (src < spriteCount && spriteList[src] == null)
					src++;
				if (src == spriteCount)
					break;
				spriteList[dst] = spriteList[src];
				spriteList[src] = null;
			}
			spriteCount -= dead;
		}
	}

	private static void drawSprites(Graphics g) {
		if (isBoardCleared && !demoMode && !isScreenOpen()) {
			int i;
			for (i = 0; i < spriteCount; i++) {
				// This relies on the layer sort: the player is drawn above layers up to 50 and
				// below higher layers.
				if (spriteList[i].layer > 50)
					break;
				spriteList[i].paint(g);
			}
			drawPlayer(g);
			for (; i < spriteCount; i++) {
				spriteList[i].paint(g);
			}
		} else {
			for (int idx = 0; idx < spriteCount; idx++) {
				if (gameState >= 37 && gameState <= 41) {
					if (spriteList[idx].kind == 3)
						spriteList[idx].paint(g);
				} else {
					spriteList[idx].paint(g);
				}
			}
		}
	}

	private static void clearSprites() {
		for (int idx = 0; idx < spriteCount; idx++)
			spriteList[idx] = null;
		activeSpriteCount = 0;
		comboCount2 = 0;
		spriteCount = 0;
	}

	/**
	 * Writes little-endian and returns the offset after the 4 bytes.
	 */
	private static int writeIntLE(byte[] buf, int o, int v) {
		buf[o++] = (byte) (v & 0xFF);
		buf[o++] = (byte) ((v >>> 8) & 0xFF);
		buf[o++] = (byte) ((v >>> 16) & 0xFF);
		buf[o++] = (byte) ((v >>> 24) & 0xFF);
		return o;
	}

	private static int readIntLE(byte[] buf, int o) {
		// Masking each byte with 0xFF stops sign extension from corrupting the higher bytes.
		return (buf[o++] & 0xFF) | ((buf[o++] & 0xFF) << 8) | ((buf[o++] & 0xFF) << 16) | ((buf[o] & 0xFF) << 24);
	}
}
