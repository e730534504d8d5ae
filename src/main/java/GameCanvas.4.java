import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	// map marker position of each stage
	public static final int[] bonusWeights = {152, 145, 98, 115, 138, 81, 118, 125};
	public static final int[] slotY = {171, 93, 97, 176, 100, 94, 123, 95};
	public static final int[] levelParams;
	public static final int[] transitionFrames;
	// world scene shown behind each stage
	public static final int[] stageScenes;
	public static int runState;
	public static GameCanvas instance;
	public static Image background;
	public static Graphics screenGraphics;
	public static int frameCounter;
	public static int animPhase2;
	public static int[] layoutX;
	public static int[] layoutY;
	public static int[] layoutW;
	public static int[] layoutH;
	public static int[] frameTable;
	public static int[] offsetTable;
	public static int[] valueTable;
	public static int[] indexTable;
	public static byte gameMode;
	public static short levelSeed;
	public static Actor[] actors;
	public static int scrollOffset;
	public static int menuTop;
	public static int menuRow1Y;
	public static int menuBottom;
	public static Sprite animator;
	public static Sprite secondaryLayer;
	public static Sprite currentScene;
	public static int menuIndex;
	public static boolean isLoaded;
	public static int introTimer;
	public static int introStep;
	public static int menuScroll;
	public static int menuTarget;
	public static int listTop;
	public static int listCount;
	public static int pageIndex;
	public static int pageCount;
	public static int cursor;
	public static int betPerLine;
	public static int textIndex;
	public static byte medalFlags;
	public static final int[] actionCodes;
	public static int reelStopCount;
	public static int textWidth;
	public static byte[] cheatFlags;
	public static byte[] cellCleared;
	public static byte[] cellStars;
	public static int cellsUnlocked;
	public static int cellIndex;
	public static boolean stageActive;
	public static int animStep;
	public static int animTarget;
	public static int stageFirstCell;
	public static int stageEndCell;
	public static boolean autoSpin;
	public static int fromLevel;
	public static int bonusRounds;
	public static int comboCount;
	public static int hintTimer;
	public static int buttonAction;
	public static int cursorX2;
	public static int cursorY2;
	public static int maxMoves;
	public static int scrollY;
	public static int moveCount;
	public static int boardLeft;
	public static byte starRating;
	public static int ratingBonus;
	public static int bonusTotal;
	public static int unlockedSet;
	public static int hintX;
	public static int medalIndex;
	public static boolean returnToMap;
	public static int animX;
	public static int animY;
	public static int autoSpinTimer;
	public static int dragY;
	public static int actionCooldown;
	public static int fadeAlpha;
	public static boolean gameCompleted;
	public static int[] coordsC;
	public static int gameState;
	public static int unlockedItems;
	public static int stageKind;
	public static int stageTimer;
	public static int stageCellIndex;
	public static int moveTotal;
	public static int stageStep;
	public static int stageBonus;
	public static boolean showHelp;
	public static int stageScore;
	public static int[] channelStarts;
	public static final int[] parMoves;
	public static boolean isBoardCleared;
	public static boolean autoPlayEnabled;
	public static Sprite[] dialogs;
	private static int actionMode;
	public static int keyState;
	public static int drawPhase;
	public static int redrawFlag;
	public static Sprite smallFont;
	public static Sprite largeFont;
	public static Sprite[] sprites;
	public static boolean confirmPending;
	public static int dragOffset;

	// redraw flag codes
	private static final int REDRAW = 0;
	private static final int DIRTY = -1;
	private static final int STATE_LEVEL_SELECT = 32;

	private static void drawStatusBox(Graphics g, boolean measureOnly) {
		int strId = actionCodes[cursor * 2 + 1];
		int cur = 0;
		String body = "";
		switch (strId) {
		case 174:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(175);
			cur = -1;
			break;
		case 176:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(177);
			cur = -2;
			break;
		case 178:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(179) + "\n" + getString(180);
			cur = 4096;
			break;
		case 181:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(182) + "\n" + getString(183);
			cur = 3840;
			break;
		case 184:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(185) + "\n" + getString(186);
			cur = 128;
			break;
		case 187:
			body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(188) + "\n" + getString(189);
			cur = 21;
			break;
		default:
			break;
		}
		if (measureOnly) {
			Sprite bg;
			if (cur == -1) {
				bg = sprites[35];
			} else if (cur == -2) {
				bg = sprites[37];
			} else {
				bg = sprites[39];
			}
			reelStopCount = drawDialog(screenGraphics, 130, 197, smallFont, getString(textIndex), smallFont, body,
					216, 1, bg, -1, true, 11, cursor + 1, betPerLine);
			textWidth = (Sprite.lineCounts[0] * Sprite.lineHeight + (Sprite.lineCounts[0] - 1) * smallFont.lineSpacing);
		} else {
			if (cur == -1) {
				int y = 130 + (reelStopCount - 11 - textWidth >> 1) - (reelStopCount >> 1);
				sprites[35].drawAnimFrame(g, 0, frameCounter % 8, 120, y, 0, 0, 0);
			} else if (cur == -2) {
				int y = 130 + (reelStopCount - 11 - textWidth >> 1) - (reelStopCount >> 1);
				sprites[37].drawAnimFrame(g, 3, animPhase2 % 16, 120, y, 0, 0, 0);
				sprites[38].drawAnimFrame(g, 2, animPhase2 % 16, 105, y - 14, 0, 0, 0);
			} else {
				int y = 130 + (reelStopCount - 11 - textWidth >> 1) - (reelStopCount >> 1);
				drawTile(g, cur, 120, y, false);
				drawTileOverlay(g, cur, 120, y);
			}
		}
	}

	private static void drawLevelName() {
		int strId = actionCodes[2 * cursor + 1];
		int cardIdx = 0;
		switch (strId) {
		case 8:  cardIdx = 194; break;
		case 9:  cardIdx = 195; break;
		case 10: cardIdx = 196; break;
		case 11: cardIdx = 197; break;
		case 12: cardIdx = 198; break;
		case 13: cardIdx = 199; break;
		case 14: cardIdx = 108; break;
		default: break;
		}
		Sprite bg = sprites[28];
		int levelIdx = strId - 8;
		String body = "\u0001\u0002" + getString(strId) + getColonSuffix() + "\u0001\u00ff\n" + getString(cardIdx);
		reelStopCount = drawDialog(screenGraphics, 130, 197, smallFont, getString(textIndex), smallFont, body,
				216, 1, bg, levelIdx, levelIdx == -1, 11, cursor + 1, betPerLine);
		textWidth = (Sprite.lineCounts[0] * Sprite.lineHeight + (Sprite.lineCounts[0] - 1) * smallFont.lineSpacing);
	}

	private static void beginStage() {
		stageFirstCell = animTarget * 8;
		stageEndCell = stageFirstCell + 8;
		// resume at the first uncleared cell; once the last cell is cleared, move past the current one
		if (cellCleared[stageEndCell - 1] == 0) {
			cellIndex = stageEndCell - 1;
			for (int i = stageFirstCell; i < stageEndCell; i++) {
				if (cellCleared[i] == 0) {
					cellIndex = i;
					break;
				}
			}
		} else {
			cellIndex++;
		}
		drawPhase = DIRTY;
		redrawFlag = DIRTY;
		stageKind = 8;
		stageCellIndex = cellIndex % 8;
		stageStep = 0;
		resetStageBoard();
		setState(4);
		stageActive = true;
		initStageView();
	}

	private static void computeStarRating() {
		int tier = stageCellIndex / 2 + 1;
		int[] scoreSteps = {0, 500 * tier, 1500 * tier, 2500 * tier};
		starRating = 0;
		ratingBonus = 0;
		switch (stageKind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 8:
			if (stageScore < 15) {
				starRating = 0;
				return;
			}
			if (stageScore < 35) {
				starRating = 1;
				return;
			}
			if (stageScore < 50) {
				starRating = 2;
				return;
			}
			starRating = 3;
			return;
		case 4:
			if (moveTotal <= parMoves[stageCellIndex] + 2) {
				starRating = 3;
				return;
			}
			if (moveTotal <= parMoves[stageCellIndex] + 4) {
				starRating = 2;
				return;
			}
			if (moveTotal <= parMoves[stageCellIndex] + 6) {
				starRating = 1;
			}
			break;
		default:
			break;
		}
	}

	// records the result of the current cell; returns true once the stage is finished
	private static boolean fillCell() {
		boolean stageFinished = false;
		bonusTotal = -1;
		unlockedSet = -1;
		hintX = -1;
		medalIndex = -1;
		medalIndex = -1;
		if (actionMode == 0) {
			if (starRating > cellStars[cellIndex]) {
				cellStars[cellIndex] = starRating;
			}
			if (showHelp && cellCleared[cellIndex] == 0) {
				cellCleared[cellIndex] = 1;
				int clearedCount = 0;
				for (int i = stageFirstCell; i < stageEndCell; i++) {
					if (i <= cellsUnlocked && cellCleared[i] == 1) {
						clearedCount++;
					}
				}
				// every fourth cleared cell unlocks the next four cells
				if (clearedCount % 4 == 0 && cellIndex != 63) {
					cellsUnlocked += 4;
					unlockedSet = cellsUnlocked / 4 - 1;
					if (cheatFlags[unlockedSet] == 0) {
						cheatFlags[unlockedSet] = 1;
					}
					switch (unlockedSet) {
					case 1:
						hintX = 14;
						unlockedItems |= 2;
						break;
					case 3:
						hintX = 8;
						unlockedItems |= 4;
						break;
					case 5:
						hintX = 9;
						unlockedItems |= 8;
						break;
					case 7:
						hintX = 10;
						unlockedItems |= 0x10;
						break;
					case 9:
						hintX = 11;
						unlockedItems |= 0x20;
						break;
					case 11:
						hintX = 12;
						unlockedItems |= 0x40;
						break;
					case 13:
						hintX = 13;
						unlockedItems |= 0x80;
						break;
					default:
						break;
					}
				}
				if (clearedCount == 8) {
					stageFinished = true;
					if (animTarget < 7) {
						bonusTotal = (cellsUnlocked - 1) / 8;
					} else {
						medalIndex = 7;
						gameCompleted = true;
					}
					switch (unlockedSet) {
					case 2:
						medalIndex = 0;
						break;
					case 4:
						medalIndex = 1;
						break;
					case 6:
						medalIndex = 2;
						break;
					case 8:
						medalIndex = 3;
						break;
					case 10:
						medalIndex = 4;
						break;
					case 12:
						medalIndex = 5;
						break;
					case 14:
						medalIndex = 6;
						break;
					default:
						break;
					}
				}
			} else if (showHelp && cellCleared[cellIndex] == 1 && cellIndex == stageEndCell - 1) {
				stageFinished = true;
				if (cellIndex != 63) {
					animTarget = animStep + 1;
					if (animTarget >= 8) {
						animTarget = 7;
					}
				}
			}
		}
		if (cellsUnlocked > 64) {
			cellsUnlocked = 64;
		}
		if (medalIndex != -1) {
			medalFlags |= 1 << medalIndex;
		}
		return stageFinished;
	}

	private static void showStageOutcome() {
		if (unlockedSet == -1 && hintX == -1 && medalIndex == -1 && bonusTotal == -1 && !gameCompleted) {
			goToStage(returnToMap);
			return;
		}
		drawPhase = DIRTY;
		redrawFlag = DIRTY;
		if (!gameCompleted) {
			if (animStep < 7) {
				setState(18);
				return;
			}
			goToStage(false);
			return;
		}
		enterMode(4);
	}

	private static void drawMenuFrame() {
		drawBackdrop();
		sprites[6].drawFrame(screenGraphics, 3, 120, 130, 0, 0, 0);
		sprites[7].drawFrame(screenGraphics, 3, 120, 130, 0, 0, 0);
		drawStatusBar();
		if (isStageUnlocked(animTarget)) {
			drawSoftKeys(screenGraphics, 58, 59);
		} else {
			drawSoftKeys(screenGraphics, 58, 65);
		}
		largeFont.setPalette(1);
		largeFont.drawString(screenGraphics, getString(3), 120, 37, Graphics.TOP | Graphics.HCENTER);
		largeFont.setPalette(0);
	}

	private static void drawLevelLabel(Graphics g) {
		String levelStr = getString(150 + 2 * animTarget);
		smallFont.prepareText(levelStr);
		smallFont.drawString(g, levelStr, 120, 55, Graphics.TOP | Graphics.HCENTER);

		levelStr = getString(150 + 2 * animTarget + 1);
		int buf = smallFont.palette;
		smallFont.setPalette(1);
		if (!isStageUnlocked(animTarget)) {
			levelStr = getString(218);
			smallFont.setPalette(3);
		}
		smallFont.drawString(g, levelStr, 120, 221, Graphics.TOP | Graphics.HCENTER);
		smallFont.setPalette(buf);
	}

	private static void drawStageScreen(Graphics g) {
		if (redrawFlag == DIRTY) {
			drawMenuFrame();
			redrawFlag = STATE_LEVEL_SELECT;
		}

		if (redrawFlag == STATE_LEVEL_SELECT) {
			redrawFlag = 0;
			animator.drawFrame(screenGraphics, comboCount, 119, 128, 0, 0, 0);
			drawStatusBar();
			if (isStageUnlocked(animTarget)) {
				drawSoftKeys(screenGraphics, 58, 59);
			} else {
				drawSoftKeys(screenGraphics, 58, 65);
			}
		}

		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		currentScene.drawFrame(g, 0, cursorX2, 130, 0, 0, 0);
		currentScene.drawFrame(g, 1, 120, cursorY2, 0, 0, 0);

		currentScene.drawFrame(g, 2, cursorX2, cursorY2, 0, 0, 0);

		if (cursorX2 == bonusWeights[animTarget] && cursorY2 == slotY[animTarget]) {
			currentScene.drawAnimFrame(g, 0, frameCounter % 4, cursorX2, cursorY2, 0, 0, 0);

			if (isStageUnlocked(animStep)) {
				currentScene.drawFrame(g, 5 + animStep, cursorX2, cursorY2, 0, 0, 0);
			} else {
				currentScene.drawFrame(g, 13, cursorX2, cursorY2, 0, 0, 0);
			}
		}

		secondaryLayer.drawFrame(g, 0, 120 + moveCount, 142, 0, 0, 0);

		if (autoSpin) {
			if (buttonAction == 8256) {
				secondaryLayer.drawAnimFrame(g, 3, frameCounter % 5, 120 + moveCount, 142, 0, 0, 0);
			} else {
				secondaryLayer.drawAnimFrame(g, 2, frameCounter % 5, 120 + moveCount, 142, 0, 0, 0);
			}
		} else {
			if (cursorX2 == bonusWeights[animTarget] && cursorY2 == slotY[animTarget]) {
				secondaryLayer.drawAnimFrame(g, 1, frameCounter % 8, 120 + moveCount, 142, 0, 0, 0);
			}
		}

		if (cursorX2 == bonusWeights[animTarget] && cursorY2 == slotY[animTarget] && moveCount == 0) {
			drawLevelLabel(g);
		}
	}

	private static void initWorld() {
		if (animator == null) {
			openResource("/world", false);

			animator = new Sprite();
			animator.load(readResource(0, false), 0);

			secondaryLayer = new Sprite();
			secondaryLayer.load(readResource(4, false), 0);
			secondaryLayer.buildFrames(0, 0, -1, -1);
			secondaryLayer.finishLoading();

			currentScene = new Sprite();
			currentScene.load(readResource(6, false), 0);
			currentScene.buildFrames(0, 0, -1, -1);

			closeResource();

			animator.buildFrames(0, 0, -1, -1);
			animator.finishLoading();
		}
	}

	private static void loadWorld() {
		initWorld();
	}

	private static void releaseOverlay() {
		if (dialogs != null && dialogs[1] != null) {
			dialogs[1].release();
			dialogs[1] = null;
		}
		advanceDialog();
	}

	private static void drawFade(Graphics g, int delay) {
		if (redrawFlag == DIRTY) {
			drawBackdrop();
			redrawFlag = 0;
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 100, 240, 60);

			screenGraphics.setColor(34);
			screenGraphics.fillRect(0, 101, 240, 58);

			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 102, 240, 56);

			screenGraphics.setColor(34);
			screenGraphics.fillRect(0, 103, 240, 54);

			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (animPhase2 >= 0) {
			drawProgressBar(g, 130, menuRow1Y, delay);
		}
	}

	private static void startStage() {
		if (autoPlayEnabled) {
			enterMode(3);
			return;
		}
		if (cellsUnlocked <= 0) {
			cellsUnlocked = 4;
			cheatFlags[0] = 1;
		}
		animTarget = (cellsUnlocked - 1) / 8;
		animStep = animTarget;
		comboCount = stageScenes[animStep];
		openDefaultScreen();

		autoSpin = false;
		hintTimer = 0;
		buttonAction = 0;
		cursorX2 = bonusWeights[animStep];
		cursorY2 = slotY[animStep];
		maxMoves = 0;
		scrollY = 0;
		moveCount = 0;
		boardLeft = 0;
		clearSprites();
		isBoardCleared = false;
		setState(15);
	}

	private static void updateSlide() {
		int moveSpeed = 20;
		if (cursorX2 != bonusWeights[animTarget] && !autoSpin) {
			if (maxMoves > 0) {
				if (cursorX2 < bonusWeights[animTarget]) {
					if (cursorX2 + maxMoves < bonusWeights[animTarget]) {
						cursorX2 += maxMoves;
					} else {
						cursorX2 = bonusWeights[animTarget];
					}
				}
			} else {
				if (cursorX2 > bonusWeights[animTarget]) {
					if (cursorX2 + maxMoves > bonusWeights[animTarget]) {
						cursorX2 += maxMoves;
					} else {
						cursorX2 = bonusWeights[animTarget];
					}
				}
			}
		} else if (cursorX2 == bonusWeights[animTarget] && cursorY2 != slotY[animTarget] && !autoSpin) {
			if (scrollY > 0) {
				if (cursorY2 < slotY[animTarget]) {
					if (cursorY2 + scrollY < slotY[animTarget]) {
						cursorY2 += scrollY;
					} else {
						cursorY2 = slotY[animTarget];
					}
				}
			} else {
				if (cursorY2 > slotY[animTarget]) {
					if (cursorY2 + scrollY > slotY[animTarget]) {
						cursorY2 += scrollY;
					} else {
						cursorY2 = slotY[animTarget];
					}
				}
			}
			if (cursorY2 == slotY[animTarget]) {
				moveCount = -moveCount;
			}
		}
		if (autoSpin) {
			if (boardLeft < 0 && moveCount > -240) {
				moveCount += boardLeft;
			}
			if (boardLeft > 0 && moveCount < 240) {
				moveCount += boardLeft;
			}
		} else if (moveCount != 0 && cursorX2 == bonusWeights[animTarget] && cursorY2 == slotY[animTarget]) {
			moveCount += boardLeft;
		}

		if ((keyState & 0x8000) != 0) {
			redrawFlag = DIRTY;
			drawPhase = DIRTY;
			popState();
		}
		if (!autoSpin) {
			buttonAction = 0;
			if ((keyState & 0x1010) != 0 && cursorX2 == bonusWeights[animTarget] && cursorY2 == slotY[animTarget]) {
				buttonAction = 4112;
			}
			if ((keyState & 0x2040) != 0 && cursorX2 == bonusWeights[animTarget] && cursorY2 == slotY[animTarget]) {
				buttonAction = 8256;
			}
			if ((keyState & 0x404) != 0 && cursorX2 == bonusWeights[animTarget] && cursorY2 == slotY[animTarget]) {
				buttonAction = 8256;
			}
			if ((keyState & 0x900) != 0 && cursorX2 == bonusWeights[animTarget] && cursorY2 == slotY[animTarget]) {
				buttonAction = 4112;
			}
			if (buttonAction == 4112) {
				drawPhase = DIRTY;
				animTarget--;
				if (animTarget < 0) {
					animTarget = 7;
				}
				playSound(35);
			}
			if (buttonAction == 8256) {
				drawPhase = DIRTY;
				animTarget++;
				if (animTarget >= 8) {
					animTarget = 0;
				}
				playSound(35);
			}

			if ((keyState & 0x14020) != 0 && isStageUnlocked(animTarget)
					&& cursorX2 == bonusWeights[animTarget] && cursorY2 == slotY[animTarget]) {
				pushState();
				animStep = animTarget;
				setSubState(0);
				setState(21);
			}

			// the selected stage lies in another world scene: start the scroll between scenes
			if (animStep != animTarget && stageScenes[animStep] != stageScenes[animTarget]) {
				autoSpin = true;
				fromLevel = stageScenes[animStep];
				bonusRounds = stageScenes[animTarget];
				updateSelectionStep();
				maxMoves = (bonusWeights[animTarget] - cursorX2) >> 1;
				scrollY = (slotY[animTarget] - cursorY2) >> 1;
				if (maxMoves < 0) {
					maxMoves = -moveSpeed;
				} else {
					maxMoves = moveSpeed;
				}
				if (scrollY < 0) {
					scrollY = -moveSpeed;
				} else {
					scrollY = moveSpeed;
				}
				if (buttonAction == 8256) {
					boardLeft = 60;
				} else {
					boardLeft = -60;
				}
			}
		} else {
			updateSelectionStep();
		}

		// clears every cell of all unlocked stages and the next one
		if (confirmPending) {
			for (int i = 0; i < 6; i++) {
				channelStarts[i] = 4990;
			}
			dragOffset = 0;
			drawPhase = DIRTY;
			redrawFlag = DIRTY;
			int completeLevels = 0;
			for (int i = 0; i < 8; i++) {
				if (isStageUnlocked(i)) {
					completeLevels = i;
				}
			}
			completeLevels++;
			if (completeLevels < 8) {
				for (int nExtra = 0; nExtra < completeLevels * 8; nExtra++) {
					actionMode = 0;
					cellIndex = nExtra;
					showHelp = true;
					stageFirstCell = nExtra - nExtra % 8;
					stageEndCell = stageFirstCell + 8;
					starRating = 0;
					fillCell();
				}
			}
			gameCompleted = false;
			saveProgress(true);
		}
	}

	private static void updateSelectionStep() {
		drawPhase = DIRTY;
		redrawFlag = STATE_LEVEL_SELECT;
		if (isLoaded) {
			redrawFlag = DIRTY;
		}
		boolean nextBonus = false;

		if (comboCount == fromLevel) {
			if (hintTimer == transitionFrames.length - 1) {
				nextBonus = true;
			} else {
				hintTimer++;
			}
		} else if (comboCount != bonusRounds) {
			nextBonus = true;
		} else {
			hintTimer--;
			if (hintTimer == 0) {
				autoSpin = false;
				animStep = animTarget;
			}
		}
		if (nextBonus) {
			if (fromLevel < bonusRounds) {
				comboCount = (comboCount + 1) % 2;
			} else {
				comboCount--;
				if (comboCount < 0) {
					comboCount = 1;
				}
			}
		}
	}

	private static void updateAnim() {
		drawPhase = DIRTY;
		if (animX == autoSpinTimer && animY == dragY) {
			animStep = animTarget;
			setSubState(0);
			setState(21);
		}
		if (Math.abs(animX - autoSpinTimer) > Math.abs(actionCooldown)) {
			animX += actionCooldown;
		} else {
			animX = autoSpinTimer;
		}
		if (Math.abs(animY - dragY) > Math.abs(fadeAlpha)) {
			animY += fadeAlpha;
		} else {
			animY = dragY;
		}
	}

	private static boolean isStageUnlocked(final int idx) {
		if (idx * 8 < cellsUnlocked) {
			return true;
		} else {
			return false;
		}
	}

	private static void goToStage(boolean bonus) {
		if (bonusTotal != -1) {
			animTarget = bonusTotal;
		}
		if (bonus) {
			redrawFlag = DIRTY;
			drawPhase = DIRTY;
			popState();
			openDefaultScreen();
		} else {
			beginStage();
		}
		stopSound();
	}

	private static void updateMenu() {
		drawPhase = DIRTY;
		if (animPhase2 == 0) {
			playSound(24);
		}
		if (keyState != 0) {
			stopSound();
			goToStage(bonusTotal != -1);
		}
	}

	private static void drawResultScreen(Graphics g) {
		if (redrawFlag != REDRAW) {
			redrawFlag = REDRAW;
			smallFont.lineSpacing = 0;
			drawBackdrop();
			String s = null;
			String header = getString(20);
			int idx = 0;
			if (bonusTotal != -1) {
				s = "\u0001\u0002" + getString(170) + "\u0001\u00ff" + getString(150 + 2 * bonusTotal);
				loadCursorLayer();
				currentScene.getFrameBounds(coordsC, 5 + bonusTotal, 0, 0, 0, 0, 0);
			} else if (hintX != -1) {
				s = "\u0001\u0002" + getString(168) + "\u0001\u00ff" + getString(hintX);
				switch (hintX) {
				case 8:  idx = 0; break;
				case 9:  idx = 1; break;
				case 10: idx = 2; break;
				case 11: idx = 3; break;
				case 12: idx = 4; break;
				case 13: idx = 5; break;
				case 14: idx = 6; break;
				default: break;
				}
				sprites[28].getFrameBounds(coordsC, idx, 0, 0, 0, 0, 0);
			}

			layoutDialog(130, 197, smallFont,
					header, smallFont, s, 210,
					1, bonusTotal != -1 ? currentScene : sprites[28], bonusTotal != -1 ? 14 + bonusTotal : idx, false, 0, 11, true, -1, -1, false);

			int[] bounds = new int[4];
			if (bonusTotal == -1) {
				sprites[28].getFrameBounds(bounds, idx, 0, 0, 0, 0, 0);
			}
		}

		if (drawPhase != REDRAW) {
			drawPhase = REDRAW;
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			final int bf = smallFont.palette;
			smallFont.setPalette(1);

			drawCaption(g, smallFont, getString(71), 1);

			smallFont.setPalette(bf);
		}
	}

	private static void loadCursorLayer() {
		openResource("/world", false);

		if (currentScene == null) {
			currentScene = new Sprite();
			currentScene.load(readResource(6, false), 0);
			currentScene.buildFrames(0, 0, -1, -1);
			currentScene.finishLoading();
		}
		closeResource();
	}

	private static void setFocusIndex(int state) {
		gameState = state;
	}
}
