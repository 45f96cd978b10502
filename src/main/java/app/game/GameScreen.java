package app.game;

import com.nokia.mid.sound.Sound;

import graphics.AnimatedImage;
import graphics.DrawableGroup;
import graphics.ImageHolder;
import graphics.ScrollingTileMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game canvas: loads the level, runs the per-frame update and draws the play area.
 */
class GameScreen extends Canvas implements Runnable {
	private GameCallbacks callbacks;
	private static int scrollMin = -88;
	private static int scrollMax = 264;
	private static boolean debugEnabled;
	private ImageHolder backBuffer = null;
	private DrawableGroup spriteBatch;
	private int levelIndex;
	private GameMIDlet midlet;
	private long elapsedTicks = 0L;
	private boolean musicOn;
	private boolean soundOn;
	private byte[] collisionMap;
	private byte[] objectData;
	private byte[] pickupData;
	private int tileWidth;
	private int mapRows;
	private int mapWidth;
	private int scrollX;
	private int objectCursor;
	private int pickupCursor;
	private ScrollingTileMap scrollRenderer;
	private int rowTop;
	private int rowMid;
	private int rowBottom;
	private int[] rowOffsets;
	private AnimatedImage player;
	private AnimatedImage[] enemySprites;
	private AnimatedImage[] shotSprites;
	private AnimatedImage[] explosionSprites;
	private AnimatedImage[] doorSprites;
	private AnimatedImage[] pickupSprites;
	private AnimatedImage frontendSprite;
	private AnimatedImage numbersSprite;
	private AnimatedImage textSprite;
	private int overlayY;
	private boolean paused;
	private int textX = 56, textY = 16, frameTimer;
	private static boolean shotSpread = false;
	private static boolean magnetOn = false;
	private static boolean doubleScore = false;
	private static boolean rapidFire = false;
	private static byte blinkTimer = 0;
	private static int keyCount;
	private static int[] bonusScores;
	private static int clearBonus;
	private static int pickupBonus;
	private static int timeBonus;
	private static int stageBonus;
	private static int levelBonus;
	private static int scoreValue;
	private static byte resultDelay;
	private static byte scoreIndex = 0;
	private static int[] scoreBreakdown;
	private static String messageText;
	private boolean showResults = false;
	private boolean scoreNext = false;
	private int baseScore;
	private int keyScore;
	private int clearScore;
	private int timeScore;
	private int lifeScore;
	Sound[] sounds;
	int soundI = 0;
	private static boolean pickupFlash;
	private static int flashTimer;
	private static String blankText = "";
	private static int[] powerTimers;
	private static boolean[] powerActive;
	private static byte[] checkpointHi;
	private static byte[] checkpointLo;
	private static byte[] checkpointRow;
	private static int checkX;
	private static int checkY;
	private static int exitTimer;
	private static boolean exiting = false;
	private static byte exitStep;
	private static byte maxLives = 5;
	private static byte startLives = 3;
	private static byte playerW;
	private static byte playerH;
	private static byte playerFrame;
	private int playerX;
	private int playerY;
	private byte lives;
	private byte animSeqIdx;
	private byte facing;
	private byte shotPowerUnused;
	private static byte[][] animSeq;
	private static byte[] spawnOffsetX;
	private static byte[] spawnOffsetY;
	private static byte[] frameX;
	private static byte[] frameY;
	private static byte[] frameW;
	private static byte[] frameH;
	private static final byte[] jumpStep = {2, 4};
	private static int jumpIdx = 0;
	private int[] hitLeft = null;
	private int[] hitRight = null;
	private int[] bounds;
	int probeA = 0;
	int probeB = 0;
	int scratchA = 0;
	int scratchB = 0;
	int scratchC = 0;
	boolean hitFlag = false;
	private static int solidThreshold;
	private byte shotPower;
	private static byte shotSpeed = 2;
	private byte facingUnused;
	private boolean animReset;
	private static int playerMaxX;
	private boolean turning = false;
	private int turnX;
	private byte turnDelayMax = 4;
	private byte turnDelay = 0;
	private static byte scrollStart;
	private static byte levelWidthUnits;
	private static byte enemyFrames;
	private static byte[][] frameDims;
	private static byte[][][] animFrames;
	private static byte[] animDelay;
	private static boolean[] animLoop;
	private static byte[] animSpeed;
	private static boolean[] solidFlags;
	private static byte[] enemyHp;
	private static byte[] moveType;
	private static boolean[] flipFlags;
	private static byte[] fallSpeed;
	private static byte[] moveAmplitude;
	private static byte[] enemyCenterY;
	private static byte[] solidKind;
	private byte[] frameCountdown;
	private int[] spriteX;
	private int[] spriteY;
	private byte[] animIndex;
	private byte[] animId;
	private byte[] typeIdx;
	private byte[] hpLeft;
	private boolean[] activeEnemy;
	private byte[] flickerDelay;
	private byte[] flickerTimer;
	private byte[] moveSpeed;
	private int[] spawnX;
	private int[] spawnY;
	private int[] spawnXEnd;
	private int[] spawnYEnd;
	private byte[] oneShot;
	private int[] spawnRecord;
	private byte[] dirFlag;
	private byte[] rangeMax;
	private byte[] rangeMin;
	private static int scrollBase;
	private static byte blinkCounter = 0;
	private static int pairWidth;
	private static int bodyHeightUnused;
	private static byte doorFrame;
	private static byte[][] frontSeq;
	private static byte[] pathSeq;
	private static int[] pathTime;
	private static int[] pathSpeed;
	private static byte shotStrength;
	private int bossX, bossY;
	private byte bossHp, bodyMidDummy;
	private byte pathIndex;
	private int pathTimer, bossMove;
	private byte bossAnim, bossFrame, bossFrameDelay;
	private static byte frameDelay;
	private boolean bossActive;
	private byte bossSpeed;
	private int spawnMinX;
	private int spawnMinY;
	private static int leftLimit;
	private static int rightLimit;
	private static int topLimit;
	private static int bottomLimit;
	private byte[] frameUnused, frameUnused2;
	private byte bossDir;
	private boolean bossHit;
	private static boolean bossDefeated;
	private static boolean bossDeathStart = false;
	private static int lastDebrisY;
	private byte debrisCount;
	private static int debrisX;
	private static int debrisY;
	private int[] shotX, shotY;
	private byte[] shotFrame, shotFrameDelay, shotDamage;
	private byte shotDir = 0;
	private static final byte[][] shotFrames = {{0}, {2}};
	private byte[] shotType, shotVelocity;
	private boolean[] shotActive;
	private byte fireCooldown;
	private int[] explosionX, explosionY;
	private byte[] explosionFrame, explosionDelay;
	private static final byte[] explosionFrames = {0, 1, 2, 3, 4};
	private byte[] explosionType;
	private boolean[] explosionActive;
	private static byte[][] pickupRegions;
	private static byte[][] pickupAnims;
	private static int[] powerDurations;
	private static byte pickupAnimSpeed, pickupPad, pickupSheet;
	private int[] pickupX, pickupY;
	private byte[] pickupKind, pickupFrame, pickupDelay, pickupTimer, pickupType;
	private boolean[] pickupActive;
	private byte dirInput = 0, verticalSpeed = 0;
	private boolean firePressed = false, pausedGame = false, playerDead = false, levelComplete = false;
	private int endCountdown;
	private Image frameImage = null;
	boolean needsBackdrop = false;

	public GameScreen() {
	}

	/**
	 * Stores the settings and opens LevelData for levelIndex. The heavy loading happens in run.
	 */
	public GameScreen(int levelIndex, boolean musicOn, boolean soundOn, int totalScore,
			GameCallbacks callbacks, DrawableGroup spriteBatch, ImageHolder backBuffer,
			GameMIDlet midlet, boolean debugEnabled) {
		// debugEnabled is static, so the latest screen's value applies to all instances.
		GameScreen.debugEnabled = debugEnabled;
		try {
			System.out.println(new StringBuffer().append("this.getHeight(): ").append(((Canvas) this).getHeight()).toString());
			System.out.println(new StringBuffer().append("this.getWidth(): ").append(((Canvas) this).getWidth()).toString());
			System.gc();
			this.midlet = midlet;
			this.totalScore = totalScore;
			this.musicOn = musicOn;
			this.soundOn = soundOn;
			this.callbacks = callbacks;
			this.spriteBatch = spriteBatch;
			this.backBuffer = backBuffer;
			System.gc();
			this.levelIndex = levelIndex;
			LevelData.getInstance(this.levelIndex, debugEnabled);
			System.gc();
		} catch (Exception e) {
		}
	}

	private int totalScore;

	/**
	 * Load order matters. bounds need frameH and playerH from loadLevelData, enemyCenterY needs
	 * loadTileTables, the scroll limits need scrollStart from loadTileTables, and beginGame needs
	 * the sprites made in loadImages.
	 */
	public final void run() {
		loadLevelData();
		System.gc();
		// Offset from playerY to the middle of each frame, with frames bottom-aligned in playerH.
		// For example, playerH 32 and frameH 24 give 12 + 8 = 20. Homing enemies and the boss aim
		// at this point.
		bounds = new int[frameH.length];
		for (int i = 0; i < bounds.length; i++) {
			bounds[i] = frameH[i] / 2 + (playerH - frameH[i]);
		}
		System.gc();
		loadTileTables();
		System.gc();
		loadObjectData();
		System.gc();
		loadScrollData();
		// Rightmost X that keeps the whole player frame on the 176 pixel screen; playerW 24 gives
		// 152.
		playerMaxX = 176 - playerW;
		// scrollMin and scrollMax are -88 and 264 widened by scrollStart on each side; scrollStart
		// 16 gives -104 and 280. Enemies stay live only between these screen X limits.
		scrollBase = -scrollStart;
		scrollMin = -88 - scrollStart;
		scrollMax = 264 + scrollStart;
		// Same middle offset for each enemy type. For example, levelWidthUnits 32 and frame height
		// 16 give 32 - 16 + 8 = 24.
		enemyCenterY = new byte[frameDims.length];
		for (int i = 0; i < frameDims.length; i++) {
			enemyCenterY[i] = (byte) (levelWidthUnits - frameDims[i][3] + frameDims[i][3] / 2);
		}
		System.gc();
		loadImages();
		System.gc();
		lives = startLives;
		LevelData.releaseAll();
		beginGame();
		midlet.startGameTimer(levelIndex, totalScore);
	}

	public final void startLevel() {
		// Respawn point: checkpoints are searched from the last one backwards for the first whose
		// 16 bit X is not ahead of the player's world X. If none qualifies, checkX and checkY keep
		// their earlier values, first set in loadLevelData.
		int worldX = playerX + scrollX;
		textSprite.setVisible(false);
		for (int j = checkpointHi.length - 1; j >= 0; j--) {
			if ((checkpointHi[j] << 8) + (0xff & checkpointLo[j]) <= worldX) {
				checkX = (checkpointHi[j] << 8) + (0xff & checkpointLo[j]);
				checkY = checkpointRow[j];
				break;
			}
		}
		scrollX = checkX;
		playerX = checkX;
		playerY = checkY;
		// Both cursors restart at 0 because scrollX may have moved back; the scans then skip
		// forward from there.
		objectCursor = 0;
		pickupCursor = 0;
		player.setVisible(true);
		dirInput = 0;
		verticalSpeed = 0;
		firePressed = false;
		// shotSpeed is the walking step per update, reset to 2 even if pickup 2 had raised it to
		// 4.
		shotSpeed = 2;
		shotPower = 0;
		animSeqIdx = 0;
		facing = 0;
		facingUnused = 1;
		shotPowerUnused = 2;
		player.setFrame(animSeq[shotPowerUnused][animSeqIdx]);
		bossActive = false;
		pausedGame = false;
		playerDead = false;
		levelComplete = false;
		magnetOn = false;
		hitFlag = false;
		doubleScore = false;
		rapidFire = false;
		shotSpread = false;
		for (int j = 0; j < powerActive.length; j++) {
			powerActive[j] = false;
		}
		for (int j = 0; j < 8; j++) {
			enemySprites[j].setVisible(false);
			activeEnemy[j] = false;
		}
		for (int j = 0; j < 6; j++) {
			shotSprites[j].setVisible(false);
			shotActive[j] = false;
		}
		for (int j = 0; j < 8; j++) {
			explosionSprites[j].setVisible(false);
			explosionActive[j] = false;
		}
		for (int j = 0; j < 3; j++) {
			pickupSprites[j].setVisible(false);
			pickupActive[j] = false;
		}
		for (int j = 0; j < 8; j++) {
			spriteX[j] = 0;
			spriteY[j] = 0;
		}
		scanObjects();
		spawnPickupsInView();
		bossDefeated = false;
		bossHit = false;
		doorSprites[1].setVisible(false);
		doorSprites[0].setVisible(false);
		spriteBatch.remove(doorSprites[1]);
		spriteBatch.remove(doorSprites[0]);
		scrollRenderer.scrollTo(scrollX, 0);
		player.setPosition(playerX, playerY);
		player.setVisible(true);
		// Makes paint redraw the border strips once on the next frame.
		needsBackdrop = true;
	}

	public final void beginGame() {
		// Largest scrollX. Tiles are 8 pixels wide and the view is 176, so 100 tiles give 800 -
		// 176 = 624.
		mapWidth = tileWidth * 8 - 176;
		frameTimer = 120;
		hitLeft = new int[frameX.length];
		hitRight = new int[frameX.length];
		for (int i = 0; i < hitLeft.length; i++) {
			// Floor probes are inset a quarter of the frame width from each side, so the player
			// stays up while hanging less than a quarter over an edge. frameX 0 and frameW 24 give
			// 6 and 18.
			hitLeft[i] = frameX[i] + frameW[i] / 4;
			hitRight[i] = frameX[i] + (frameW[i] - frameW[i] / 4);
		}
		textSprite.setPosition(textX, textY);
		backBuffer.fill((byte) 0);
		keyCount = 0;
		startLevel();
		System.gc();
	}

	protected final void keyPressed(int keyCode) {
		// 42 and 35 are the '*' and '#' keys. They open the menu and then go on through normal
		// handling.
		if (keyCode == 42 || keyCode == 35) {
			callbacks.finishTimer();
		}
		// 48 and 49 are the '0' and '1' keys, which fire without mapping to a game action.
		if (keyCode != 48 && keyCode != 49) {
			// Canvas game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
			switch (((Canvas) this).getGameAction(keyCode)) {
				case 1:
					// A jump starts only on a floor and not during the hover. From the DOWN states
					// 4 and 5, UP returns to standing instead.
					if (verticalSpeed == 0 && !turning) {
						animSeqIdx = 0;
						facing = 0;
						animReset = true;
						if (shotPowerUnused != 4 && shotPowerUnused != 5) {
							turnX = playerY;
							if (facingUnused == 1) {
								shotPowerUnused = 6;
								setAnim();
							} else {
								shotPowerUnused = 9;
								setAnim();
							}
							// The rise starts with the larger jumpStep, 4 pixels per update.
							jumpIdx = jumpStep.length - 1;
							verticalSpeed -= jumpStep[jumpIdx];
							break;
						}
						if (facingUnused == 1) {
							shotPowerUnused = 2;
							setAnim();
							break;
						}
						shotPowerUnused = 3;
						setAnim();
					}
					break;
				case 2:
					// Direction changes only on a floor. In the air, LEFT only resumes movement in
					// the direction already faced.
					if (verticalSpeed == 0) {
						dirInput = (byte) -shotSpeed;
						facingUnused = -1;
						shotDir = 1;
						animSeqIdx = 0;
						shotPowerUnused = 1;
						setAnim();
						facing = 0;
						break;
					}
					if (facingUnused == -1) {
						dirInput = (byte) -shotSpeed;
					}
					break;
				case 5:
					if (verticalSpeed == 0) {
						dirInput = shotSpeed;
						facingUnused = 1;
						shotDir = 0;
						animSeqIdx = 0;
						shotPowerUnused = 0;
						setAnim();
						facing = 0;
						break;
					}
					if (facingUnused == 1) {
						dirInput = shotSpeed;
					}
					break;
				case 6:
					if (verticalSpeed == 0 && (shotPowerUnused != 5 && shotPowerUnused != 4)) {
						if (facingUnused == 1) {
							shotPowerUnused = 4;
							setAnim();
						} else {
							shotPowerUnused = 5;
							setAnim();
						}
						animSeqIdx = 0;
						facing = 0;
						animReset = true;
					}
					break;
				case 8:
					firePressed = true;
					break;
			}
			return;
		}
		firePressed = true;
	}

	protected final void keyReleased(int keyCode) {
		// Any release stops walking and fire. Releasing LEFT or RIGHT on a floor also switches to
		// standing on that side.
		switch (((Canvas) this).getGameAction(keyCode)) {
			case 2:
				dirInput = 0;
				if (verticalSpeed == 0) {
					facingUnused = -1;
					animSeqIdx = 0;
					animReset = true;
					shotPowerUnused = 3;
					setAnim();
					facing = 0;
				}
				break;
			case 5:
				dirInput = 0;
				if (verticalSpeed == 0) {
					facingUnused = 1;
					animSeqIdx = 0;
					animReset = true;
					shotPowerUnused = 2;
					setAnim();
					facing = 0;
				}
				break;
		}
		dirInput = 0;
		firePressed = false;
	}

	protected final void keyRepeated(int keyCode) {
	}

	/**
	 * The last started sound is stopped if still playing (state 0), so only one plays at a time.
	 * Nothing plays when soundOn is false.
	 */
	private final void playSound(byte index) {
		if (soundOn) {
			if (sounds[soundI].getState() == 0) {
				sounds[soundI].stop();
			}
			sounds[index].play(1);
			soundI = index;
		}
	}

	private final void onGameOver() {
	}

	/**
	 * Uses the first free of 6 shot slots; with all busy the shot is dropped. The shot starts at
	 * the spawn offset for the current state and moves 3 pixels per update the way the player
	 * faces. It does 2 damage while shotSpread is on.
	 */
	private final void fireShot(byte type) {
		for (int i = 0; i < 6; i++) {
			if (!shotActive[i]) {
				shotActive[i] = true;
				playSound((byte) 2);
				shotX[i] = playerX + spawnOffsetX[shotPowerUnused];
				shotY[i] = playerY + spawnOffsetY[shotPowerUnused];
				shotType[i] = type;
				shotFrame[i] = 0;
				shotFrameDelay[i] = 2;
				shotSprites[i].setVisible(true);
				// Frame is the direction base from shotFrames plus shotType, one frame per type.
				shotSprites[i].setFrame(shotFrames[shotDir][shotFrame[i]] + shotType[i] * 1);
				shotSprites[i].setPosition(shotX[i], shotY[i]);
				shotVelocity[i] = (byte) (3 * facingUnused);
				if (shotSpread) {
					shotDamage[i] = 2;
				} else {
					shotDamage[i] = 1;
				}
				fireCooldown = 10;
				return;
			}
		}
	}

	/**
	 * Takes the first free of 8 slots and drops the request when all are busy. Each type owns 5
	 * consecutive frames, so type 1 starts at frame 5.
	 */
	private final void spawnExplosion(int x, int y, byte type) {
		for (int slot = 0; slot < 8; slot++) {
			if (!explosionActive[slot]) {
				explosionActive[slot] = true;
				explosionX[slot] = x;
				explosionY[slot] = y;
				explosionType[slot] = type;
				explosionFrame[slot] = 0;
				explosionDelay[slot] = 5;
				explosionSprites[slot].setVisible(true);
				explosionSprites[slot].setFrame(explosionFrames[explosionFrame[slot]] + explosionType[slot] * 5);
				explosionSprites[slot].setPosition(explosionX[slot], explosionY[slot]);
				return;
			}
		}
	}

	/**
	 * Object records must be in ascending X, since the scan stops at the first record past
	 * scrollMax. advance is cleared when a record before the stop point must stay reachable. In
	 * that case the cursor only moves over records that fell behind scrollMin.
	 */
	private final void scanObjects() {
		int start = this.objectCursor;
		int advance = 1;
		int skip = 0;
		int spare = 0;
		int offset;
		// object records are 12 bytes long
		for (offset = start; offset < objectData.length; offset += 12) {
			int zeroFlag;
			if (objectData[offset + 11] == 0) {
				zeroFlag = 1;
			} else {
				zeroFlag = 0;
			}
			for (int j = 0; j < 8; j++) {
				// A record already owned by an active slot is skipped, so it never spawns twice.
				if (activeEnemy[j] && offset == spawnRecord[j]) {
					skip = 1;
				}
			}
			if (skip == 1) {
				skip = 0;
				continue;
			}
			// X values are 16 bit: signed high byte shifted by 8 plus the unsigned low byte, so
			// bytes 1 and 44 give 300. The mask keeps a low byte of 200 from reading as -56.
			int screenX = (objectData[offset + 0] << 8) + (0xff & objectData[offset + 1]) - scrollX;
			// Kind 0 records: those behind scrollMin are passed by the cursor. On-screen ones with
			// byte 11 at 0 hold the cursor. Those between the right edge and scrollMax spawn
			// unless byte 11 is 0. Those just left of the screen spawn only when byte 11 is 0.
			// Other kinds spawn only while on screen.
			if (solidKind[objectData[offset + 8]] == 0) {
				if (screenX < scrollMin) {
					this.objectCursor = offset + 12;
				} else if (screenX < 176 && screenX > 0 - scrollStart) {
					if (zeroFlag != 0) {
						advance = 0;
					}
				} else if (screenX > scrollMax) {
					advance = 0;
					break;
				} else if (screenX >= 176 && screenX <= scrollMax) {
					if (objectData[offset + 11] == 0) {
						advance = 0;
					} else if (!spawnEnemy(offset)) {
						// A false return means all 8 enemy slots are busy; the scan stops and the
						// record is retried on a later call.
						break;
					}
				} else if (screenX >= scrollMin && screenX <= 0 - scrollStart && zeroFlag != 0 && !spawnEnemy(offset)) {
					break;
				}
			} else if (screenX > 0 && screenX < 176) {
				if (!spawnEnemy(offset)) {
					break;
				}
			} else if (screenX > 176) {
				advance = 0;
			}
		}
		if (advance != 0) {
			this.objectCursor = offset;
		}
	}

	/**
	 * Record layout: bytes 0–1 start X, 3 start Y, 4–5 end X, 7 end Y, 8 type, 9 flicker delay, 10
	 * respawn flag, 11 read by scanObjects. Returns false only when all 8 slots are taken.
	 */
	private final boolean spawnEnemy(int offset) {
		for (int slot = 0; slot < 8; slot++) {
			if (!activeEnemy[slot]) {
				activeEnemy[slot] = true;
				typeIdx[slot] = objectData[offset + 8];
				byte b = typeIdx[slot];
				frameCountdown[slot] = animDelay[b];
				enemySprites[slot].setHitBox(frameDims[b][0], frameDims[b][1], frameDims[b][2], frameDims[b][3]);
				flickerDelay[slot] = objectData[offset + 9];
				// solidKind 1 enemies are placed on the next update; others wait flickerDelay
				// updates before placement.
				if (solidKind[b] == 1) {
					flickerTimer[slot] = 0;
				} else {
					flickerTimer[slot] = flickerDelay[slot];
				}
				moveSpeed[slot] = animSpeed[b];
				spawnX[slot] = (objectData[offset + 0] << 8) + (0xff & objectData[offset + 1]);
				spawnY[slot] = objectData[offset + 3];
				spawnXEnd[slot] = (objectData[offset + 4] << 8) + (0xff & objectData[offset + 5]);
				spawnYEnd[slot] = objectData[offset + 7];
				oneShot[slot] = objectData[offset + 10];
				spawnRecord[slot] = offset;
				hpLeft[slot] = enemyHp[b];
				// animId follows the move: 3 left, 2 right, 0 up, 1 down, 4 standing still. Types
				// 5 and 6 also store their starting direction in dirFlag for the turn tests.
				switch (moveType[b]) {
					case 0:
						animId[slot] = 3;
						animIndex[slot] = 0;
						enemySprites[slot].setFrame(animFrames[b][3][0]);
						break;
					case 1:
						animId[slot] = 2;
						animIndex[slot] = 0;
						enemySprites[slot].setFrame(animFrames[b][2][0]);
						break;
					case 2:
						animId[slot] = 0;
						animIndex[slot] = 0;
						enemySprites[slot].setFrame(animFrames[b][0][0]);
						break;
					case 3:
						animId[slot] = 1;
						animIndex[slot] = 0;
						enemySprites[slot].setFrame(animFrames[b][1][0]);
						break;
					case 4:
						if (spawnX[slot] - scrollX > playerX) {
							animId[slot] = 3;
						} else {
							animId[slot] = 2;
						}
						animIndex[slot] = 0;
						enemySprites[slot].setFrame(animFrames[b][animId[slot]][0]);
						break;
					case 5:
						if (spawnX[slot] > spawnXEnd[slot]) {
							animId[slot] = 3;
							dirFlag[slot] = 3;
							enemySprites[slot].setFrame(animFrames[b][3][0]);
						} else {
							animId[slot] = 2;
							dirFlag[slot] = 2;
							enemySprites[slot].setFrame(animFrames[b][2][0]);
						}
						animIndex[slot] = 0;
						break;
					case 6:
						if (spawnY[slot] < spawnYEnd[slot]) {
							animId[slot] = 1;
							dirFlag[slot] = 1;
							enemySprites[slot].setFrame(animFrames[b][1][0]);
						} else {
							animId[slot] = 0;
							dirFlag[slot] = 0;
							enemySprites[slot].setFrame(animFrames[b][0][0]);
						}
						animIndex[slot] = 0;
						break;
					case 7:
						animId[slot] = 4;
						animIndex[slot] = 0;
						enemySprites[slot].setFrame(animFrames[b][4][0]);
						break;
					case 8:
						animId[slot] = 3;
						animIndex[slot] = 0;
						enemySprites[slot].setFrame(animFrames[b][3][0]);
						// Type 8 bounces between spawnY ± moveAmplitude. The limits are stored as
						// bytes, so they must fit -128..127.
						rangeMax[slot] = (byte) (spawnY[slot] + moveAmplitude[b]);
						rangeMin[slot] = (byte) (spawnY[slot] - moveAmplitude[b]);
						break;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The player's state shotPowerUnused selects the source rectangle. 0/1 are moving right/left
	 * and 2/3 standing. 4/5 follow DOWN. 6–8 are rising, hovering and falling facing right, and
	 * 9–11 the same facing left.
	 */
	private final void setAnim() {
		player.setHitBox(frameX[shotPowerUnused], frameY[shotPowerUnused], frameW[shotPowerUnused], frameH[shotPowerUnused]);
	}

	/**
	 * Spawns pickups with X in (scrollX, scrollX + 176]; records to the left are passed over for
	 * good. Records must be in ascending X. The loop stops at the first one at or past the right
	 * edge, or when all 3 slots are busy, and the cursor stays there to retry.
	 */
	private final void spawnPickupsInView() {
		int cursor;
		// pickup records are 5 bytes long
		for (cursor = this.pickupCursor; cursor < pickupData.length; cursor += 5) {
			int x = (pickupData[cursor + 0] << 8) + (0xff & pickupData[cursor + 1]);
			if (x > scrollX && x <= scrollX + 176) {
				if (!spawnPickup(cursor)) {
					break;
				}
			} else if (x >= scrollX + 176) {
				break;
			}
		}
		this.pickupCursor = cursor;
	}

	/**
	 * Pickup record: bytes 0–1 world X, 2 Y, 3 kind, 4 animation delay. From here on the pickup's
	 * X is kept as screen X.
	 */
	private final boolean spawnPickup(int offset) {
		for (int slot = 0; slot < 3; slot++) {
			if (!pickupActive[slot]) {
				pickupActive[slot] = true;
				byte kind = pickupData[offset + 3];
				pickupType[slot] = kind;
				pickupDelay[slot] = pickupData[offset + 4];
				pickupTimer[slot] = pickupData[offset + 4];
				pickupFrame[slot] = 0;
				pickupKind[slot] = kind;
				pickupX[slot] = (pickupData[offset + 0] << 8) + (0xff & pickupData[offset + 1]);
				pickupX[slot] = pickupX[slot] - scrollX;
				pickupY[slot] = pickupData[offset + 2];
				pickupSprites[slot].setHitBox(pickupRegions[kind][0], pickupRegions[kind][1], pickupRegions[kind][2], pickupRegions[kind][3]);
				pickupSprites[slot].setVisible(true);
				pickupSprites[slot].setPosition(pickupX[slot], pickupY[slot]);
				return true;
			}
		}
		return false;
	}

	/**
	 * The boss starts at its spawn point converted to screen X. doorSprites[0] is the normal image
	 * and doorSprites[1] the hit image. Both share position and frame.
	 */
	private final void updateFrontSeq() {
		bossX = spawnMinX - scrollX;
		bossY = spawnMinY;
		bossFrame = 0;
		bossFrameDelay = frameDelay;
		debrisCount = 0;
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				doorSprites[i].setHitBox(frameUnused2[0], frameUnused2[1], frameUnused2[2], frameUnused2[3]);
				doorSprites[i].setVisible(true);
			}
			if (i == 1) {
				doorSprites[i].setHitBox(frameUnused[0], frameUnused[1], frameUnused[2], frameUnused[3]);
			}
			bossDefeated = false;
			blinkCounter = 4;
			bossHit = false;
			bossHp = shotStrength;
			doorSprites[i].setPosition(bossX, bossY);
			doorSprites[i].setFrame(bossFrame);
			spriteBatch.add(doorSprites[i]);
		}
		bossActive = true;
		pathIndex = 0;
		// pathSeq, pathTime and pathSpeed are parallel arrays: entry i gives the move, how many
		// updates it runs and its speed.
		bossMove = pathSeq[0];
		bossSpeed = (byte) pathSpeed[pathIndex];
		pathTimer = pathTime[0];
		switch (bossMove) {
			case 0:
				bossAnim = 3;
				doorSprites[0].setFrame(frontSeq[3][0]);
				break;
			case 1:
				bossAnim = 2;
				doorSprites[0].setFrame(frontSeq[2][0]);
				break;
			case 2:
				bossAnim = 0;
				doorSprites[0].setFrame(frontSeq[0][0]);
				break;
			case 3:
				bossAnim = 1;
				doorSprites[0].setFrame(frontSeq[1][0]);
				break;
			case 4:
				if (bossX > playerX) {
					bossAnim = 3;
				} else {
					bossAnim = 2;
				}
				doorSprites[0].setFrame(frontSeq[bossAnim][0]);
				break;
			case 5:
				if (spawnMinX > leftLimit) {
					bossAnim = 3;
					bossDir = 3;
					doorSprites[0].setFrame(frontSeq[3][0]);
					break;
				}
				bossAnim = 2;
				bossDir = 2;
				doorSprites[0].setFrame(frontSeq[2][0]);
				break;
			case 6:
				if (spawnMinY < topLimit) {
					bossAnim = 1;
					bossDir = 1;
					doorSprites[0].setFrame(frontSeq[1][0]);
					break;
				}
				bossAnim = 0;
				bossDir = 0;
				doorSprites[0].setFrame(frontSeq[0][0]);
				break;
			case 7:
				bossAnim = 4;
				doorSprites[0].setFrame(frontSeq[4][0]);
				break;
		}
	}

	private void updatePlayer() {
		byte scrollDelta = 0;
		if (!pausedGame) {
			if (!playerDead && !exiting) {
				playerX += dirInput;
				playerY += verticalSpeed;
				if (playerX < 0) {
					playerX = 0;
				}
				if (playerX > playerMaxX) {
					playerX = playerMaxX;
				}
				// Past x 58 the player is held and the map scrolls instead, until scrollX reaches
				// mapWidth; after that the player walks on to playerMaxX. scrollDelta lets every
				// other object shift by the same amount.
				if (playerX > 58 && scrollX < mapWidth) {
					playerX = 58;
					scrollDelta = dirInput;
					// The last step stops at mapWidth, where the boss appears.
					if (scrollX + scrollDelta > mapWidth) {
						scrollDelta = (byte) (mapWidth - scrollX);
					}
					scrollX += scrollDelta;
					scrollRenderer.scrollTo(scrollX, 0);
					scanObjects();
					spawnPickupsInView();
				} else if (scrollX == mapWidth && !bossActive && !levelComplete && !bossDefeated) {
					updateFrontSeq();
				}
				// Jump arc: UP sets speed -4. It slows to -2 once more than 16 pixels above turnX,
				// and stops at 32 to hover for turnDelayMax updates. It then falls from the new
				// turnX at 2, at 4 from 16 pixels down and at 6 beyond 32.
				if (verticalSpeed != 0 || turning) {
					// rise is positive above turnX and negative below it. turnX is reset at the
					// top of the arc, so during the fall rise counts the pixels dropped so far.
					int rise = turnX - playerY;
					if (32 <= rise || turning) {
						if (verticalSpeed < 0) {
							if (facingUnused == 1) {
								shotPowerUnused = 7;
								setAnim();
							} else {
								shotPowerUnused = 10;
								setAnim();
							}
							turning = true;
							animSeqIdx = 0;
							facing = 0;
							animReset = true;
							verticalSpeed = 0;
							turnDelay++;
						} else if (turnDelay < turnDelayMax) {
							turnDelay++;
						} else {
							turnX = playerY;
							rise = 0;
							jumpIdx = 0;
							verticalSpeed += jumpStep[jumpIdx];
							turning = false;
							turnDelay = 0;
							if (facingUnused == 1) {
								shotPowerUnused = 8;
								setAnim();
							} else {
								shotPowerUnused = 11;
								setAnim();
							}
							animSeqIdx = 0;
							facing = 0;
						}
					}
					if (verticalSpeed < 0) {
						if (rise <= 16) {
							verticalSpeed = -4;
						}
						if (rise > 16) {
							verticalSpeed = -2;
						}
					}
					if (verticalSpeed > 0) {
						if (rise < -32) {
							verticalSpeed = 6;
						} else if (rise <= -16) {
							verticalSpeed = 4;
						}
						if (rise > -16) {
							verticalSpeed = 2;
						}
					}
				}
				// the player can stand on three floor rows: y 48, 24 and 0
				if (verticalSpeed > -1 && playerY >= 48 && playerY <= 56) {
					// The whole sum is shifted because + binds tighter than >>, turning a world
					// pixel X into an 8 pixel tile column. For example, scrollX 100, playerX 58
					// and hitLeft 6 give 164 >> 3 = column 20. Adding rowBottom moves the index
					// into map row 9.
					probeA = rowBottom + (scrollX + hitLeft[shotPowerUnused] + playerX >> 3);
					probeB = rowBottom + (scrollX + hitRight[shotPowerUnused] + playerX >> 3);
					// Tile bytes are masked to 0–255 before the compare, so indices above 127 are
					// not read as negative. Both probes below solidThreshold means there is no
					// floor under either edge.
					if ((0xff & collisionMap[probeA]) < solidThreshold && (0xff & collisionMap[probeB]) < solidThreshold) {
						// Walking off a ledge goes straight into the fall phase: speed jumpStep[0]
						// = 2 with turnX set to the current Y, the same as the descent after a
						// jump's hover.
						if (verticalSpeed == 0) {
							if (facingUnused == -1) {
								shotPowerUnused = 11;
							} else {
								shotPowerUnused = 8;
							}
							animSeqIdx = 0;
							turnX = playerY;
							jumpIdx = 0;
							verticalSpeed = jumpStep[jumpIdx];
						}
					} else {
						if (verticalSpeed != 0) {
							facing = 0;
							animSeqIdx = 0;
							animReset = true;
							if (facingUnused == 1) {
								if (dirInput == 0) {
									shotPowerUnused = 2;
								} else {
									shotPowerUnused = 0;
								}
							}
							if (facingUnused == -1) {
								if (dirInput == 0) {
									shotPowerUnused = 3;
								} else {
									shotPowerUnused = 1;
								}
							}
							setAnim();
							playSound((byte) 5);
						}
						playerY = 48;
						verticalSpeed = 0;
					}
				} else if (verticalSpeed > -1 && playerY >= 24 && playerY <= 32) {
					probeA = rowMid + (scrollX + hitLeft[shotPowerUnused] + playerX >> 3);
					probeB = rowMid + (scrollX + hitRight[shotPowerUnused] + playerX >> 3);
					if ((0xff & collisionMap[probeA]) < solidThreshold && (0xff & collisionMap[probeB]) < solidThreshold) {
						if (verticalSpeed == 0) {
							if (facingUnused == -1) {
								shotPowerUnused = 11;
							} else {
								shotPowerUnused = 8;
							}
							animSeqIdx = 0;
							turnX = playerY;
							jumpIdx = 0;
							verticalSpeed = jumpStep[jumpIdx];
						}
					} else {
						if (verticalSpeed != 0) {
							facing = 0;
							animSeqIdx = 0;
							animReset = true;
							if (facingUnused == 1) {
								if (dirInput == 0) {
									shotPowerUnused = 2;
								} else {
									shotPowerUnused = 0;
								}
							}
							if (facingUnused == -1) {
								if (dirInput == 0) {
									shotPowerUnused = 3;
								} else {
									shotPowerUnused = 1;
								}
							}
							setAnim();
							playSound((byte) 5);
						}
						playerY = 24;
						verticalSpeed = 0;
					}
				} else if (verticalSpeed > -1 && playerY >= 0 && playerY <= 8) {
					probeA = rowTop + (scrollX + hitLeft[shotPowerUnused] + playerX >> 3);
					probeB = rowTop + (scrollX + hitRight[shotPowerUnused] + playerX >> 3);
					if ((0xff & collisionMap[probeA]) < solidThreshold && (0xff & collisionMap[probeB]) < solidThreshold) {
						if (verticalSpeed == 0) {
							if (facingUnused == -1) {
								shotPowerUnused = 11;
							} else {
								shotPowerUnused = 8;
							}
							animSeqIdx = 0;
							turnX = playerY;
							jumpIdx = 0;
							verticalSpeed = jumpStep[jumpIdx];
						}
					} else {
						if (verticalSpeed != 0) {
							facing = 0;
							animSeqIdx = 0;
							animReset = true;
							if (facingUnused == 1) {
								if (dirInput == 0) {
									shotPowerUnused = 2;
								} else {
									shotPowerUnused = 0;
								}
							}
							if (facingUnused == -1) {
								if (dirInput == 0) {
									shotPowerUnused = 3;
								} else {
									shotPowerUnused = 1;
								}
							}
							setAnim();
							playSound((byte) 5);
						}
						playerY = 0;
						verticalSpeed = 0;
					}
				} else if (playerY > 56) {
					player.setVisible(false);
					spawnExplosion(playerX, playerY, (byte) 0);
					playerDead = true;
					onGameOver();
				}
				player.setPosition(playerX, playerY);
				// While hitFlag is set the player toggles visibility every 5 updates.
				if (hitFlag) {
					blinkTimer--;
					if (blinkTimer == 0) {
						if (player.isVisible()) {
							player.setVisible(false);
						} else {
							player.setVisible(true);
						}
						blinkTimer = 5;
					}
				}
				// Frames advance every third update as facing counts 2, 1, 0. Rising states 6 and
				// 9 become hover states 7 and 10 when their sequence ends. Falling states 8 and 11
				// hold their last frame.
				if (animReset || dirInput != 0 || verticalSpeed != 0) {
					animReset = false;
					if (facing > 0) {
						facing--;
					} else {
						facing = 2;
						player.setFrame(animSeq[shotPowerUnused][animSeqIdx]);
						animSeqIdx++;
						if (animSeqIdx >= animSeq[shotPowerUnused].length) {
							animSeqIdx = 0;
							if (shotPowerUnused != 6 && shotPowerUnused != 9) {
								if (shotPowerUnused == 8 || shotPowerUnused == 11) {
									animSeqIdx = (byte) (animSeq[shotPowerUnused].length - 1);
								}
							} else if (facingUnused == 1) {
								shotPowerUnused = 7;
							} else {
								shotPowerUnused = 10;
							}
						}
					}
				}
			}
			// Exit overlay: with exitStep 3, frontendSprite slides down 4 pixels per update from
			// -80 to 0 (20 updates), then holds for exitTimer (50). Next it either restarts from
			// the checkpoint or builds the results. Finally it slides back up and is removed at
			// -80.
			if (exiting) {
				if (overlayY == 0) {
					exitTimer--;
					if (exitTimer == 0) {
						overlayY = 0;
						frontendSprite.setPosition(45, overlayY);
						if (numbersSprite.isVisible()) {
							numbersSprite.setPosition(83, overlayY + 38);
						}
						overlayY -= 4;
						exitStep = 2;
						if (lives != 0 && !levelComplete) {
							startLevel();
						} else {
							if (levelComplete) {
								// Time and life bonuses only count when the level was cleared.
								timeScore = LevelData.getScoreBracket(levelIndex, elapsedTicks);
								lifeScore = LevelData.getBonus(lives);
							}
							pausedGame = true;
							showResults = true;
							resultDelay = 0;
							// Each key picked up is worth timeBonus.
							keyScore = keyCount * timeBonus;
							totalScore = totalScore + baseScore + keyScore + clearScore + timeScore + lifeScore;
							// The five score parts followed by the new total, shown one at a time
							// by tick.
							scoreBreakdown = new int[]{baseScore, keyScore, clearScore, timeScore, lifeScore, totalScore};
							scoreIndex = 0;
							messageText = LevelData.getText((byte) 31, null);
							backBuffer.getImage().getGraphics().setColor(255, 255, 255);
						}
					}
				} else if (exitStep == 2 && overlayY <= -80) {
					spriteBatch.remove(frontendSprite);
					if (numbersSprite.isVisible()) {
						spriteBatch.remove(numbersSprite);
					}
					exiting = false;
				} else if (overlayY < 0) {
					if (exitStep == 3) {
						overlayY += 4;
					} else {
						overlayY -= 4;
					}
					frontendSprite.setPosition(45, overlayY);
					if (numbersSprite.isVisible()) {
						numbersSprite.setPosition(83, overlayY + 38);
					}
				}
			}
			for (int i = 0; i < 6; i++) {
				if (shotActive[i]) {
					// Shots live in screen space, so the scroll step is subtracted to keep them
					// fixed in the world. Leaving 0..175 frees the slot.
					shotX[i] += shotVelocity[i] - scrollDelta;
					if (shotX[i] >= 176 || shotX[i] < 0) {
						shotActive[i] = false;
						shotSprites[i].setVisible(false);
					}
					if (shotFrameDelay[i] > 0) {
						shotFrameDelay[i]--;
					} else {
						// The frame row follows the velocity sign, not shotDir, so a shot keeps
						// its own facing after the player turns.
						shotSprites[i].setFrame(shotFrames[shotVelocity[i] > 0 ? 0 : 1][shotFrame[i]] + shotType[i] * 1);
						shotFrameDelay[i] = 2;
						shotFrame[i]++;
						if (shotFrame[i] >= shotFrames[shotDir].length) {
							shotFrame[i] = 0;
						}
					}
					shotSprites[i].setPosition(shotX[i], shotY[i]);
				}
			}
			for (int i = 0; i < 6; i++) {
				if (shotActive[i]) {
					for (int j = 0; j < 8; j++) {
						// Shots only hit placed enemies (flickerTimer below 0) whose solidFlags
						// entry is false.
						if (activeEnemy[j] && flickerTimer[j] < 0 && shotSprites[i].collidesWith(enemySprites[j]) && !solidFlags[typeIdx[j]]) {
							hpLeft[j] = (byte) (hpLeft[j] - shotDamage[i]);
							if (hpLeft[j] <= 0) {
								if (doubleScore) {
									// << 1 doubles the enemy value while doubleScore is on.
									baseScore += bonusScores[typeIdx[j]] << 1;
								} else {
									baseScore += bonusScores[typeIdx[j]];
								}
								enemySprites[j].setVisible(false);
								// oneShot 0 frees the slot. Otherwise the enemy is hidden and
								// returns at its spawn point after flickerDelay updates.
								if (oneShot[j] == 0) {
									activeEnemy[j] = false;
								} else {
									flickerTimer[j] = flickerDelay[j];
								}
								playSound((byte) 4);
								spawnExplosion(spriteX[j], spriteY[j], (byte) 0);
							} else {
								playSound((byte) 3);
							}
							shotSprites[i].setVisible(false);
							shotActive[i] = false;
						}
					}
					if (bossActive) {
						int marker = 1;
						if (shotSprites[i].collidesWith(doorSprites[0])) {
							bossHp -= shotDamage[i];
							shotSprites[i].setVisible(false);
							shotActive[i] = false;
							bossHit = true;
						}
						// Defeat: clearScore is set once and bossDeathStart makes the block below
						// choose an exit direction. bossSpeed 3 sets the exit speed.
						if (bossHp <= 0 && !bossDefeated) {
							clearScore = clearBonus;
							bossDeathStart = true;
							debrisY = bossY;
							bossSpeed = 3;
							bossDefeated = true;
							onGameOver();
							bossActive = false;
							debrisX = 0;
							debrisY = 0;
						}
					}
				}
			}
			for (int i = 0; i < 8; i++) {
				if (explosionActive[i]) {
					explosionX[i] -= scrollDelta;
					if (explosionDelay[i] > 0) {
						explosionDelay[i]--;
					} else if (explosionFrame[i] < explosionFrames.length) {
						explosionSprites[i].setFrame(explosionFrames[explosionFrame[i]] + explosionType[i] * 5);
						explosionDelay[i] = 5;
						explosionFrame[i]++;
					} else {
						explosionSprites[i].setVisible(false);
						explosionActive[i] = false;
					}
					explosionSprites[i].setPosition(explosionX[i], explosionY[i]);
				}
			}
			// One shared hitFlag drives the warning blink. With 20 updates left on any power-up
			// the player starts blinking. When it runs out the effect is cleared and the player
			// shown again.
			for (int i = 0; i < powerActive.length; i++) {
				if (powerActive[i]) {
					powerTimers[i]--;
					if (!hitFlag && powerTimers[i] <= 20) {
						hitFlag = true;
						playSound((byte) 1);
						blinkTimer = 5;
					}
					if (powerTimers[i] == 0) {
						hitFlag = false;
						player.setVisible(true);
						// Timed powers: 0 double score, 2 faster walking, 3 double shot damage, 5
						// contact kills enemies. Pickups 1 (key) and 4 (life) have no timer.
						switch (i) {
							case 0:
								doubleScore = false;
								powerActive[0] = false;
								break;
							case 2:
								rapidFire = false;
								shotSpeed = 2;
								powerActive[2] = false;
								break;
							case 3:
								shotSpread = false;
								powerActive[3] = false;
								break;
							case 5:
								magnetOn = false;
								powerActive[5] = false;
								break;
						}
					}
				}
			}
			for (int i = 0; i < 3; i++) {
				if (pickupActive[i]) {
					pickupX[i] -= scrollDelta;
					// pickupAnimSpeed serves as the margin here: a pickup is dropped once it is
					// more than that many pixels past the left edge.
					if (pickupX[i] + pickupAnimSpeed < 0) {
						pickupActive[i] = false;
						pickupSprites[i].setVisible(false);
					} else if (pickupSprites[i].collidesWith(player)) {
						pickupActive[i] = false;
						pickupSprites[i].setVisible(false);
						if (doubleScore) {
							baseScore += pickupBonus << 1;
						} else {
							baseScore += pickupBonus;
						}
						pickupFlash = true;
						flashTimer = 20;
						switch (pickupType[i]) {
							case 0:
								textSprite.setFrame(0);
								powerActive[0] = true;
								powerTimers[0] = powerDurations[0];
								break;
							case 1:
								textSprite.setFrame(1);
								keyCount++;
								break;
							case 2:
								textSprite.setFrame(2);
								rapidFire = true;
								shotSpeed = 4;
								powerActive[2] = true;
								powerTimers[2] = powerDurations[2];
								break;
							case 3:
								textSprite.setFrame(3);
								powerActive[3] = true;
								powerTimers[3] = powerDurations[3];
								shotSpread = true;
								break;
							case 4:
								textSprite.setFrame(4);
								// Lives are capped at maxLives; the extra life is taken back.
								lives++;
								if (lives > maxLives) {
									lives--;
								}
								break;
							case 5:
								magnetOn = true;
								powerActive[5] = true;
								powerTimers[5] = powerDurations[5];
								textSprite.setFrame(5);
								break;
						}
						textSprite.setVisible(true);
						playSound((byte) 0);
					} else if (pickupTimer[i] > 0) {
						pickupTimer[i]--;
					} else {
						pickupSprites[i].setFrame(pickupAnims[pickupType[i]][pickupFrame[i]]);
						pickupTimer[i] = pickupDelay[i];
						pickupFrame[i]++;
						if (pickupFrame[i] >= pickupAnims[pickupType[i]].length) {
							pickupFrame[i] = 0;
						}
					}
					pickupSprites[i].setPosition(pickupX[i], pickupY[i]);
				}
			}
			// flickerTimer above 0 counts down to placement, 0 places the enemy at its spawn
			// point, and below 0 means live. Flashing kinds (solidKind 1) count up from
			// -flickerDelay-1 and toggle visibility each time they reach 0.
			for (int i = 0; i < 8; i++) {
				if (activeEnemy[i]) {
					spriteX[i] -= scrollDelta;
					int flashing = solidKind[typeIdx[i]] == 1 ? 1 : 0;
					if (flickerTimer[i] > 0) {
						flickerTimer[i]--;
					} else if (flickerTimer[i] == 0) {
						spriteX[i] = spawnX[i] - scrollX;
						spriteY[i] = spawnY[i];
						// A non-flashing enemy whose spawn point is already on screen or behind
						// scrollMin is dropped instead of placed, so it never appears in view.
						// scanObjects then looks for a replacement record.
						if ((spriteX[i] < 176 && spriteX[i] > 0 - scrollStart || spriteX[i] < scrollMin) && flashing == 0) {
							activeEnemy[i] = false;
							scanObjects();
						} else {
							hpLeft[i] = enemyHp[typeIdx[i]];
							enemySprites[i].setVisible(true);
							animIndex[i] = 0;
							enemySprites[i].setPosition(spriteX[i], spriteY[i]);
							if (flashing != 0) {
								flickerTimer[i] = (byte) (-1 * flickerDelay[i] - 1);
							} else {
								flickerTimer[i] = -1;
							}
						}
					} else if (flashing != 0 && spriteX[i] < 0) {
						activeEnemy[i] = false;
						enemySprites[i].setVisible(false);
						scanObjects();
					} else if (spriteX[i] >= scrollMin && spriteX[i] <= scrollMax || flashing != 0) {
						if (flashing != 0) {
							flickerTimer[i]++;
							if (flickerTimer[i] == 0) {
								if (enemySprites[i].isVisible()) {
									enemySprites[i].setVisible(false);
								} else {
									enemySprites[i].setVisible(true);
								}
								flickerTimer[i] = (byte) (-1 * flickerDelay[i]);
							}
						}
						if (frameCountdown[i] > 0) {
							frameCountdown[i]--;
						} else {
							// During the exit overlay, enemies stop moving but keep animating.
							if (!exiting) {
								switch (moveType[typeIdx[i]]) {
									case 0:
										spriteX[i] -= moveSpeed[i];
										break;
									case 1:
										spriteX[i] += moveSpeed[i];
										break;
									case 2:
										spriteY[i] = spriteY[i] - moveSpeed[i];
										if (spriteY[i] <= 0) {
											if (flashing == 0) {
												spriteY[i] = 0;
												break;
											} else {
												activeEnemy[i] = false;
												enemySprites[i].setVisible(false);
												scanObjects();
											}
										}
										break;
									case 3:
										spriteY[i] = spriteY[i] + moveSpeed[i];
										// Falling enemies rest at 80 - levelWidthUnits, the bottom
										// of the 80 pixel play area. Flashing ones are removed
										// once past 80.
										if (spriteY[i] >= 80 - levelWidthUnits && flashing == 0) {
											spriteY[i] = 80 - levelWidthUnits;
										}
										if (flashing != 0 && spriteY[i] > 80) {
											activeEnemy[i] = false;
											enemySprites[i].setVisible(false);
											scanObjects();
										}
										break;
									case 4:
										// Homing compares the enemy's middle (enemyCenterY) with
										// the player's (bounds) and steps moveSpeed on each axis.
										// A change of animId restarts its frames at once.
										if (spriteY[i] + enemyCenterY[typeIdx[i]] > playerY + bounds[shotPowerUnused]) {
											spriteY[i] = spriteY[i] - moveSpeed[i];
										} else if (spriteY[i] + enemyCenterY[typeIdx[i]] < playerY + bounds[shotPowerUnused]) {
											spriteY[i] = spriteY[i] + moveSpeed[i];
										}
										if (spriteX[i] > playerX) {
											spriteX[i] = spriteX[i] - moveSpeed[i];
											if (animId[i] != 3) {
												animId[i] = 3;
												animIndex[i] = 0;
												frameCountdown[i] = 0;
											}
										} else if (spriteX[i] < playerX) {
											spriteX[i] = spriteX[i] + moveSpeed[i];
											if (animId[i] != 2) {
												animId[i] = 2;
												animIndex[i] = 0;
												frameCountdown[i] = 0;
											}
										}
										break;
									case 5:
										// Patrol between spawn X and end X in screen terms,
										// turning at either end.
										int startX = spawnX[i] - scrollX;
										int endX = spawnXEnd[i] - scrollX;
										if (dirFlag[i] == 3) {
											if (spriteX[i] <= endX) {
												animId[i] = 2;
												animIndex[i] = 0;
											} else if (spriteX[i] >= startX) {
												animId[i] = 3;
												animIndex[i] = 0;
											}
										} else if (spriteX[i] >= endX) {
											animId[i] = 3;
											animIndex[i] = 0;
										} else if (spriteX[i] <= startX) {
											animId[i] = 2;
											animIndex[i] = 0;
										}
										if (animId[i] == 3) {
											spriteX[i] -= moveSpeed[i];
											break;
										} else {
											spriteX[i] += moveSpeed[i];
											break;
										}
									case 6:
										if (dirFlag[i] == 1) {
											if (spriteY[i] >= spawnYEnd[i]) {
												animId[i] = 0;
												animIndex[i] = 0;
											} else if (spriteY[i] <= spawnY[i]) {
												animId[i] = 1;
												animIndex[i] = 0;
											}
										} else if (spriteY[i] <= spawnYEnd[i]) {
											animId[i] = 1;
											animIndex[i] = 0;
										} else if (spriteY[i] >= spawnY[i]) {
											animId[i] = 0;
											animIndex[i] = 0;
										}
										if (animId[i] == 1) {
											spriteY[i] += moveSpeed[i];
											break;
										} else {
											spriteY[i] -= moveSpeed[i];
											break;
										}
									case 8:
										// Type 8 moves diagonally; the sign of moveSpeed flips at
										// rangeMax and rangeMin, giving a zigzag.
										spriteY[i] = spriteY[i] + moveSpeed[i];
										if (moveSpeed[i] > 0) {
											spriteX[i] -= moveSpeed[i];
											if (spriteY[i] >= rangeMax[i]) {
												moveSpeed[i] = (byte) (-1 * moveSpeed[i]);
											}
										} else {
											spriteX[i] += moveSpeed[i];
											if (spriteY[i] <= rangeMin[i]) {
												moveSpeed[i] = (byte) (-1 * moveSpeed[i]);
											}
										}
										break;
								}
							}
							// Movement and frame advance both wait for frameCountdown, so
							// animDelay paces both.
							enemySprites[i].setFrame(animFrames[typeIdx[i]][animId[i]][animIndex[i]]);
							frameCountdown[i] = animDelay[typeIdx[i]];
							animIndex[i]++;
							if (animIndex[i] >= animFrames[typeIdx[i]][animId[i]].length) {
								animIndex[i] = 0;
							}
						}
						enemySprites[i].setPosition(spriteX[i], spriteY[i]);
						// Contact kills the player unless magnetOn is set. With magnetOn,
						// solidKind 1 enemies are ignored and others die as if shot.
						if (player.collidesWith(enemySprites[i]) && enemySprites[i].isVisible()) {
							if (!magnetOn) {
								enemySprites[i].setVisible(false);
								activeEnemy[i] = false;
								player.setVisible(false);
								spawnExplosion(playerX, playerY, (byte) 0);
								dirInput = 0;
								verticalSpeed = 0;
								playerDead = true;
								onGameOver();
							} else if (solidKind[typeIdx[i]] != 1) {
								if (doubleScore) {
									baseScore += bonusScores[typeIdx[i]] << 1;
								} else {
									baseScore += bonusScores[typeIdx[i]];
								}
								enemySprites[i].setVisible(false);
								if (oneShot[i] == 0) {
									activeEnemy[i] = false;
								} else {
									flickerTimer[i] = flickerDelay[i];
								}
								playSound((byte) 4);
								spawnExplosion(spriteX[i], spriteY[i], (byte) 0);
							}
						}
					} else {
						enemySprites[i].setVisible(false);
						flickerTimer[i] = flickerDelay[i];
					}
				}
			}
			if (bossActive || bossDefeated) {
				// The path cycles through pathSeq, restarting the animation at each step. After
				// defeat no new step is taken, so the exit move set below stays.
				if (pathTimer > 0 && !bossDefeated) {
					pathTimer--;
				} else if (!bossDefeated) {
					pathIndex++;
					if (pathIndex >= pathSeq.length) {
						pathIndex = 0;
					}
					bossMove = pathSeq[pathIndex];
					bossSpeed = (byte) pathSpeed[pathIndex];
					pathTimer = pathTime[pathIndex];
					bossFrameDelay = 0;
					bossFrame = 0;
					if (!bossDefeated) {
						switch (bossMove) {
							case 0:
								bossAnim = 3;
								break;
							case 1:
								bossAnim = 2;
								break;
							case 2:
								bossAnim = 0;
								break;
							case 3:
								bossAnim = 1;
								break;
							case 4:
								if (bossX > playerX) {
									bossAnim = 3;
								} else {
									bossAnim = 2;
								}
								break;
							case 5:
								if (bossX > leftLimit - scrollX) {
									bossAnim = 3;
									bossDir = 3;
								} else {
									bossAnim = 2;
									bossDir = 2;
								}
								break;
							case 6:
								if (bossY < topLimit) {
									bossAnim = 1;
									bossDir = 1;
								} else {
									bossAnim = 0;
									bossDir = 0;
								}
								break;
							case 7:
								bossAnim = 4;
								break;
						}
					}
				}
				if (bossFrameDelay > 0) {
					bossFrameDelay--;
				} else {
					switch (bossMove) {
						case 0:
							bossX -= bossSpeed;
							// Moves 0–3 stop at the limit rectangle, which is in world X so
							// scrollX is subtracted, and then switch to move 7, standing still.
							if (bossX < leftLimit - scrollX) {
								bossX = leftLimit - scrollX;
								bossMove = 7;
								bossFrame = 0;
								bossAnim = 4;
								bossFrameDelay = 0;
								bossSpeed = 0;
							}
							break;
						case 1:
							bossX += bossSpeed;
							if (bossX > rightLimit - scrollX) {
								bossX = rightLimit - scrollX;
								bossMove = 7;
								bossFrame = 0;
								bossAnim = 4;
								bossFrameDelay = 0;
								bossSpeed = 0;
							}
							break;
						case 2:
							bossY -= bossSpeed;
							if (bossDefeated) {
								// While leaving after defeat the boss has no limits. Both sprites
								// are removed once it is fully above or below the play area.
								if (bossY <= 0 - bodyHeightUnused) {
									doorSprites[1].setVisible(false);
									doorSprites[0].setVisible(false);
									spriteBatch.remove(doorSprites[1]);
									spriteBatch.remove(doorSprites[0]);
								}
							} else if (bossY < topLimit) {
								bossY = topLimit;
								bossMove = 7;
								bossFrame = 0;
								bossAnim = 4;
								bossFrameDelay = 0;
								bossSpeed = 0;
							}
							break;
						case 3:
							bossY += bossSpeed;
							if (bossDefeated) {
								if (bossY >= 80) {
									doorSprites[1].setVisible(false);
									doorSprites[0].setVisible(false);
									spriteBatch.remove(doorSprites[1]);
									spriteBatch.remove(doorSprites[0]);
								}
							} else if (bossY > bottomLimit) {
								bossY = bottomLimit;
								bossMove = 7;
								bossFrame = 0;
								bossAnim = 4;
								bossFrameDelay = 0;
								bossSpeed = 0;
							}
							break;
						case 4:
							if (bossY + bodyMidDummy > playerY + bounds[shotPowerUnused]) {
								bossY -= bossSpeed;
							} else if (bossY + bodyMidDummy < playerY + bounds[shotPowerUnused]) {
								bossY += bossSpeed;
							}
							if (bossX > playerX) {
								bossX -= bossSpeed;
								if (bossAnim != 3) {
									bossAnim = 3;
									bossFrame = 0;
									bossFrameDelay = 0;
								}
							} else if (bossX < playerX) {
								bossX += bossSpeed;
								if (bossAnim != 2) {
									bossAnim = 2;
									bossFrame = 0;
									bossFrameDelay = 0;
								}
							}
							break;
						case 5:
							int minX = leftLimit - scrollX;
							int maxX = rightLimit - scrollX;
							if (bossDir == 3) {
								if (bossX <= minX) {
									bossAnim = 2;
									bossFrame = 0;
									bossFrameDelay = 0;
								} else if (bossX >= maxX) {
									bossAnim = 3;
									bossFrame = 0;
									bossFrameDelay = 0;
								}
							} else if (bossX >= maxX) {
								bossAnim = 3;
								bossFrame = 0;
								bossFrameDelay = 0;
							} else if (bossX <= minX) {
								bossAnim = 2;
								bossFrame = 0;
								bossFrameDelay = 0;
							}
							if (bossAnim == 3) {
								bossX -= bossSpeed;
							} else {
								bossX += bossSpeed;
							}
							break;
						case 6:
							if (bossDir == 1) {
								if (bossY >= bottomLimit) {
									bossAnim = 0;
									bossFrame = 0;
									bossFrameDelay = 0;
								} else if (bossY <= topLimit) {
									bossAnim = 1;
									bossFrame = 0;
									bossFrameDelay = 0;
								}
							} else if (bossY <= topLimit) {
								bossAnim = 1;
								bossFrame = 0;
								bossFrameDelay = 0;
							} else if (bossY >= bottomLimit) {
								bossAnim = 0;
								bossFrame = 0;
								bossFrameDelay = 0;
							}
							if (bossAnim == 1) {
								bossY += bossSpeed;
							} else {
								bossY -= bossSpeed;
							}
							break;
						case 8:
							bossY += bossSpeed;
							if (bossSpeed > 0) {
								bossX -= bossSpeed;
								if (bossY >= bottomLimit) {
									bossSpeed = (byte) (-1 * bossSpeed);
								}
							} else {
								bossX += bossSpeed;
								if (bossY <= topLimit) {
									bossSpeed = (byte) (-1 * bossSpeed);
								}
							}
							break;
					}
					doorSprites[0].setFrame(frontSeq[bossAnim][bossFrame]);
					doorSprites[1].setFrame(frontSeq[bossAnim][bossFrame]);
					bossFrameDelay = frameDelay;
					bossFrame++;
					if (bossFrame >= frontSeq[bossAnim].length) {
						bossFrame = 0;
					}
					// Player contact uses doorSprites[1] and is tested only on updates that
					// advance the boss animation.
					if (player.collidesWith(doorSprites[1]) && !bossDefeated) {
						player.setVisible(false);
						spawnExplosion(playerX, playerY, (byte) 0);
						playerDead = true;
						onGameOver();
					}
				}
				for (int i = 0; i < 2; i++) {
					doorSprites[i].setPosition(bossX, bossY);
				}
			}
			if (bossDefeated) {
				if (bossDeathStart) {
					lastDebrisY = bossY;
					// A boss spawned above the play area (spawnMinY below 0) leaves upward; any
					// other boss leaves downward. debrisCount seeds the alternating debris X.
					if (spawnMinY < 0) {
						debrisCount = (byte) (levelWidthUnits / 32);
						bossMove = 2;
						bossAnim = 0;
						debrisY = bossY + bodyHeightUnused - 32;
						lastDebrisY = debrisY;
					} else {
						debrisCount = 0;
						bossMove = 3;
						bossAnim = 1;
						debrisY = bossY;
						lastDebrisY = debrisY;
					}
					bossFrame = 0;
					bossFrameDelay = 0;
					bossDeathStart = false;
				} else if (bossFrameDelay == 0) {
					// Going down, a pair of explosions is added every 16 pixels. With pairWidth 64
					// they land at +0 and +32 or at +16 and +48 on alternate rows. The level is
					// cleared once the boss is below 80.
					if (bossAnim == 1 && bossY - lastDebrisY >= 16) {
						debrisCount++;
						debrisY = lastDebrisY + 16;
						if (debrisCount % 2 == 0) {
							debrisX = bossX;
						} else {
							debrisX = bossX + pairWidth / 4;
						}
						for (int i = 0; i < 2; i++) {
							debrisX += i * (pairWidth - 32);
							spawnExplosion(debrisX, debrisY, (byte) 0);
						}
						lastDebrisY += 16;
						if (bossY > 80) {
							levelComplete = true;
						}
					}
					if (bossAnim == 0 && bossY + bodyHeightUnused - lastDebrisY <= 16) {
						debrisCount--;
						debrisY = bossY + bodyHeightUnused - 32;
						// In Java x % -2 has the sign of x, so this is the same zero test as % 2.
						if (debrisCount % -2 == 0) {
							debrisX = bossX - pairWidth / 4;
						} else {
							debrisX = bossX;
						}
						debrisX += pairWidth - 32;
						spawnExplosion(debrisX, debrisY, (byte) 0);
						lastDebrisY = bossY + bodyHeightUnused;
						if (bossY < 0) {
							levelComplete = true;
						}
					}
				}
			}
			// After a hit the hit image replaces the normal one for blinkCounter (4) updates.
			if (bossHit) {
				blinkCounter--;
				if (doorSprites[0].isVisible()) {
					doorSprites[0].setVisible(false);
					doorSprites[1].setVisible(true);
				} else if (blinkCounter == 0) {
					doorSprites[0].setVisible(true);
					doorSprites[1].setVisible(false);
					blinkCounter = 4;
					bossHit = false;
				}
			}
			// Held fire repeats every 10 updates: the cooldown set by fireShot is back at 0 on the
			// tenth update after.
			if (fireCooldown != 0) {
				fireCooldown--;
			}
			if (fireCooldown == 0 && firePressed && !playerDead) {
				fireShot(shotPower);
			}
			return;
		}
	}

	/**
	 * The border strips are drawn only after startLevel. The back buffer is always copied into the
	 * 80 pixel high play area at y 32. Anchor 20 is TOP | LEFT.
	 */
	public final void paint(Graphics graphics) {
		if (needsBackdrop) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 176, 144);
			int inset = 8;
			int topY = 32 - inset;
			int bottomY = 112 + inset - 8;
			int shift = 0;
			// border strips above and below the 80 pixel high play area
			for (int pass = 0; pass < 1; pass++) {
				// The loop runs once: one 8 pixel strip at y 24 and one at y 112, each drawn
				// through 8 pixel clip cells.
				int topSrcY = topY - shift;
				int bottomSrcY = bottomY - shift;
				for (int x = 0; x < 176; x += 8) {
					graphics.setClip(x, topY, 8, 8);
					graphics.drawImage(frameImage, x, topSrcY, 20);
					graphics.setClip(x, bottomY, 8, 8);
					graphics.drawImage(frameImage, x, bottomSrcY, 20);
				}
				topY += 8;
				bottomY -= 8;
				shift += 8;
			}
			needsBackdrop = false;
		}
		graphics.setClip(0, 32, 176, 80);
		graphics.drawImage(backBuffer.getImage(), 0, 32, 20);
		if (showResults) {
			int stringWidth = graphics.getFont().stringWidth(new StringBuffer().append(messageText).append(scoreValue).toString());
			int height = graphics.getFont().getHeight();
			// Subtraction binds before >>, so this centers the text: a 100 pixel string starts at
			// 38.
			int left = 176 - stringWidth >> 1;
			graphics.setColor(0, 0, 0);
			// The results line at y 128 is cleared under the text each frame.
			graphics.setClip(0, 128, 176, height);
			graphics.fillRect(0, 128, 176, height);
			graphics.setColor(255, 255, 255);
			graphics.drawString(new StringBuffer().append(messageText).append(scoreValue).toString(), left, 128, 20);
		}
	}

	/**
	 * One game frame: update, draw sprites into the back buffer, run the end of play or the score
	 * tally, start the overlay on death or clear, then paint synchronously.
	 */
	public final void tick() {
		try {
			elapsedTicks += 1L;
			updatePlayer();
			spriteBatch.draw(backBuffer, 0, 0);
			// pausedGame without showResults means the tally has ended. cleanup runs before
			// onLevelEnded reports the outcome, and this screen is not used after that.
			if (pausedGame) {
				if (!showResults) {
					exiting = false;
					overlayY = -80;
					frontendSprite.setVisible(false);
					fillScreen(0, 0, 176, 144);
					callbacks.stopTimer();
					cleanup();
					callbacks.onLevelFinished(levelComplete, totalScore);
					return;
				}
				// scoreValue counts up 500 per update, so 1700 shows 500, 1000, 1500 and 1700. It
				// then holds for 40 updates before the next entry's caption. Once the index passes
				// the last entry, showResults ends.
				if (resultDelay == 0) {
					if (this.scoreNext) {
						if (scoreIndex < scoreBreakdown.length || scoreIndex == scoreBreakdown.length - 1) {
							switch (scoreIndex) {
								case 1:
									messageText = LevelData.getText((byte) 32, null);
									scoreValue = 0;
									break;
								case 2:
									messageText = LevelData.getText((byte) 33, null);
									scoreValue = 0;
									break;
								case 3:
									messageText = LevelData.getText((byte) 34, null);
									scoreValue = 0;
									break;
								case 4:
									messageText = LevelData.getText((byte) 35, null);
									scoreValue = 0;
									break;
								case 5:
									messageText = LevelData.getText((byte) 36, null);
									scoreValue = 0;
									break;
							}
						}
						this.scoreNext = false;
						if (scoreIndex == scoreBreakdown.length) {
							showResults = false;
						}
					}
					scoreValue += 500;
					if (!showResults) {
						// Past the last entry there is nothing left to count.
					} else if (scoreValue >= scoreBreakdown[scoreIndex]) {
						scoreValue = scoreBreakdown[scoreIndex];
						resultDelay = 40;
						scoreIndex++;
						this.scoreNext = true;
					} else if (scoreIndex == scoreBreakdown.length - 1) {
						playSound((byte) 10);
					} else {
						playSound((byte) 9);
					}
				} else {
					resultDelay--;
				}
			}
			if (!playerDead && !levelComplete) {
				if (pickupFlash) {
					flashTimer--;
					if (flashTimer == 0) {
						textSprite.setVisible(false);
						pickupFlash = false;
					}
				}
			} else {
				// Runs once per death or clear, and lives drops here in both cases. The overlay
				// frame shows 2 for game over, 0 for a lost life (with numbersSprite showing the
				// lives left) or 1 for a clear.
				if (!exiting) {
					lives--;
					pickupFlash = false;
					exitStep = 3;
					overlayY = -80;
					spriteBatch.add(frontendSprite);
					frontendSprite.setPosition(45, overlayY);
					frontendSprite.setVisible(true);
					exitTimer = 50;
					exiting = true;
					textSprite.setVisible(false);
					if (playerDead) {
						if (lives == 0) {
							playSound((byte) 7);
							frontendSprite.setFrame(2);
						} else {
							playSound((byte) 6);
							frontendSprite.setFrame(0);
							spriteBatch.add(numbersSprite);
							numbersSprite.setFrame(lives - 1);
							numbersSprite.setPosition(83, overlayY + 38);
							numbersSprite.setVisible(true);
						}
					}
					if (levelComplete) {
						playSound((byte) 8);
						frontendSprite.setFrame(1);
					}
				}
				if (endCountdown == 0) {
					endCountdown = 100;
				}
			}
			((Canvas) this).repaint();
			((Canvas) this).serviceRepaints();
			if (playerDead && !exiting) {
				startLevel();
			}
			if (levelComplete) {
				endCountdown--;
			}
		} catch (Exception e) {
			System.out.println("Exception thrown while updating the game");
			System.out.println(e);
		}
	}

	private boolean loadImages() {
		boolean ok = true;
		try {
			loadTables();
			// These getImage calls are used in order for the map tiles, the enemies and the two
			// boss sprites.
			LevelData data = LevelData.getInstance(levelIndex, debugEnabled);
			Image image = data.getImage();
			scrollRenderer = new ScrollingTileMap(image, collisionMap, tileWidth, mapRows, 176);
			spriteBatch.add(scrollRenderer);
			Image image1 = data.getImage();
			if (image1 != null) {
				enemySprites = new AnimatedImage[8];
				spriteX = new int[8];
				spriteY = new int[8];
				animIndex = new byte[8];
				animId = new byte[8];
				frameCountdown = new byte[8];
				typeIdx = new byte[8];
				activeEnemy = new boolean[8];
				flickerDelay = new byte[8];
				flickerTimer = new byte[8];
				moveSpeed = new byte[8];
				spawnX = new int[8];
				spawnY = new int[8];
				spawnXEnd = new int[8];
				spawnYEnd = new int[8];
				oneShot = new byte[8];
				spawnRecord = new int[8];
				dirFlag = new byte[8];
				hpLeft = new byte[8];
				rangeMax = new byte[8];
				rangeMin = new byte[8];
				for (int i = 0; i < 8; i++) {
					enemySprites[i] = new AnimatedImage(image1, enemyFrames);
					enemySprites[i].setVisible(false);
					activeEnemy[i] = false;
					spriteBatch.add(enemySprites[i]);
				}
			} else {
				ok = false;
			}
			Image image2 = data.getImage();
			Image image3 = data.getImage();
			if (image2 != null) {
				doorSprites = new AnimatedImage[2];
				doorSprites[1] = new AnimatedImage(image3, doorFrame);
				doorSprites[0] = new AnimatedImage(image2, doorFrame);
				doorSprites[1].setVisible(false);
				doorSprites[0].setVisible(false);
				spriteBatch.add(doorSprites[1]);
				spriteBatch.add(doorSprites[0]);
			} else {
				ok = false;
			}
			// Level images are all read before this; the resource images follow.
			data.closeStreams();
			Image image4 = Image.createImage("/mib2/explo.png");
			if (image4 != null) {
				explosionSprites = new AnimatedImage[8];
				explosionX = new int[8];
				explosionY = new int[8];
				explosionFrame = new byte[8];
				explosionDelay = new byte[8];
				explosionType = new byte[8];
				explosionActive = new boolean[8];
				for (int i = 0; i < 8; i++) {
					explosionSprites[i] = new AnimatedImage(image4, 5);
					explosionSprites[i].setVisible(false);
					explosionActive[i] = false;
					spriteBatch.add(explosionSprites[i]);
				}
			} else {
				ok = false;
			}
			Image image5 = Image.createImage("/mib2/shot.png");
			if (image5 != null) {
				shotSprites = new AnimatedImage[6];
				shotX = new int[6];
				shotY = new int[6];
				shotFrame = new byte[6];
				shotFrameDelay = new byte[6];
				shotType = new byte[6];
				shotActive = new boolean[6];
				shotVelocity = new byte[6];
				shotDamage = new byte[6];
				for (int i = 0; i < 6; i++) {
					shotSprites[i] = new AnimatedImage(image5, 4);
					shotSprites[i].setVisible(false);
					shotActive[i] = false;
					spriteBatch.add(shotSprites[i]);
				}
			} else {
				ok = false;
			}
			Image image6 = Image.createImage("/mib2/pickup.png");
			if (image6 != null) {
				pickupSprites = new AnimatedImage[3];
				pickupX = new int[3];
				pickupY = new int[3];
				pickupKind = new byte[3];
				pickupFrame = new byte[3];
				pickupDelay = new byte[3];
				pickupTimer = new byte[3];
				pickupType = new byte[3];
				pickupActive = new boolean[3];
				for (int i = 0; i < 3; i++) {
					pickupSprites[i] = new AnimatedImage(image6, pickupSheet);
					pickupSprites[i].setVisible(false);
					pickupActive[i] = false;
					spriteBatch.add(pickupSprites[i]);
				}
			} else {
				ok = false;
			}
			Image image7 = Image.createImage("/mib2/text.png");
			if (image7 != null) {
				textSprite = new AnimatedImage(image7, 6);
				textSprite.setVisible(false);
				spriteBatch.add(textSprite);
			}
			System.gc();
			Image image8 = Image.createImage("/mib2/player.png");
			if (image8 != null) {
				player = new AnimatedImage(image8, playerFrame);
				// The player starts with the top-left playerW by playerH region; setAnim changes
				// it per state.
				player.setHitBox(0, 0, playerW, playerH);
				spriteBatch.add(player);
			} else {
				ok = false;
			}
			Image image9 = Image.createImage("/mib2/frontend.png");
			if (image9 != null) {
				frontendSprite = new AnimatedImage(image9, 3);
			}
			Image image10 = Image.createImage("/mib2/numbers.png");
			if (image10 != null) {
				numbersSprite = new AnimatedImage(image10, 4);
			}
			frameImage = Image.createImage("/mib2/frame.png");
			System.gc();
		} catch (Exception e) {
			System.out.println("Exception thrown while loading graphics");
			System.out.println(e);
			ok = false;
		}
		return ok;
	}

	/**
	 * checkX and checkY set here act as the respawn point until a checkpoint qualifies. The header
	 * tables are indexed by the player's state.
	 */
	private void loadLevelData() {
		LevelData data = LevelData.getInstance(levelIndex, debugEnabled);
		checkX = data.getTileWidth();
		checkY = data.getTileHeight();
		playerW = data.getHeaderByte4();
		playerH = data.getHeaderByte5();
		playerFrame = data.getHeaderByte6();
		animSeq = data.getHeaderStrings();
		spawnOffsetX = data.getHeaderSlice7();
		spawnOffsetY = data.getHeaderSlice19();
		frameX = data.getHeaderSlice31();
		frameY = data.getHeaderSlice43();
		frameW = data.getHeaderSlice55();
		frameH = data.getHeaderSlice67();
		sounds = LevelData.loadSounds();
		data.releaseHeader();
		System.gc();
	}

	private void loadScrollData() {
		LevelData data = LevelData.getInstance(levelIndex, debugEnabled);
		bodyHeightUnused = data.getLayoutHeight();
		bodyMidDummy = (byte) (bodyHeightUnused / 2);
		pairWidth = data.getLayoutWidth();
		shotStrength = data.getLayoutByte8();
		doorFrame = data.getLayoutByte4();
		frameDelay = data.getLayoutByte6();
		frontSeq = data.getLayoutStrings();
		int[] lowLimits = data.getLayoutPair30();
		leftLimit = lowLimits[0];
		topLimit = lowLimits[1];
		int[] highLimits = data.getLayoutPair34();
		rightLimit = highLimits[0];
		bottomLimit = highLimits[1];
		int[] spawnPoint = data.getLayoutPair26();
		spawnMinX = spawnPoint[0];
		spawnMinY = spawnPoint[1];
		pathSeq = data.getLayoutShortsA();
		pathTime = data.getLayoutShortsB();
		pathSpeed = data.getLayoutShortsC();
		frameUnused = data.getLayoutOddBytes();
		frameUnused2 = data.getLayoutEvenBytes();
		data.releaseLayout();
		System.gc();
	}

	private void loadObjectData() {
		LevelData data = LevelData.getInstance(levelIndex, debugEnabled);
		pickupRegions = data.getGridStrings();
		pickupAnims = data.getGridGroups();
		pickupAnimSpeed = data.getGridByte0();
		pickupPad = data.getGridByte1();
		pickupSheet = data.getGridByte2();
		powerDurations = data.getGridVectors();
		pickupData = data.decodeFrames();
		powerTimers = new int[powerDurations.length];
		powerActive = new boolean[powerDurations.length];
		for (int i = 0; i < powerActive.length; i++) {
			powerActive[i] = false;
		}
		data.releaseGrid();
		data.releaseFrames();
		data.releaseRawFrames();
		System.gc();
	}

	/**
	 * Per enemy type tables, all indexed by the type byte of an object record.
	 */
	private void loadTileTables() {
		LevelData data = LevelData.getInstance(levelIndex, debugEnabled);
		scrollStart = data.getTableByte0();
		levelWidthUnits = data.getTableByte1();
		animDelay = data.getSlot4();
		enemyFrames = data.getTableByte2();
		frameDims = data.getTableRows();
		animFrames = data.getTableGrids();
		animLoop = data.getFlags5();
		animSpeed = data.getSlot6();
		solidFlags = data.getFlags7();
		enemyHp = data.getSlot8();
		moveType = data.getSlot9();
		flipFlags = data.getFlags10();
		fallSpeed = data.getSlot11();
		moveAmplitude = data.getSlot12();
		solidKind = data.getSlot13();
		bonusScores = data.getIndexPairs();
		int[] bonuses = data.getIndexFive();
		clearBonus = bonuses[0];
		pickupBonus = bonuses[1];
		timeBonus = bonuses[2];
		stageBonus = bonuses[3];
		levelBonus = bonuses[4];
		data.releaseTable();
		data.releaseIndex();
		System.gc();
	}

	/**
	 * collisionMap is row-major with tileWidth bytes per row; rowOffsets[i] is where row i starts.
	 * The floors use rows 3, 6 and 9.
	 */
	private void loadTables() {
		LevelData data = LevelData.getInstance(levelIndex, debugEnabled);
		collisionMap = data.getData();
		mapRows = LevelData.getTileMapHeight();
		tileWidth = LevelData.getTileMapWidth();
		solidThreshold = LevelData.getTileMapDepth();
		rowTop = tileWidth * 3;
		rowMid = tileWidth * 6;
		rowBottom = tileWidth * 9;
		rowOffsets = new int[mapRows];
		for (int i = 0; i < mapRows; i++) {
			rowOffsets[i] = tileWidth * i;
		}
		objectData = LevelData.decodeTiles();
		checkpointHi = data.getPointX();
		checkpointLo = data.getPointY();
		checkpointRow = data.getPointZ();
		data.releaseData();
		data.releasePoints();
		data.releaseExtra();
		data.releaseTileMap();
		System.gc();
	}

	/**
	 * Removes every sprite and drops the tables, static ones included, so the next level loads
	 * fresh ones.
	 */
	public final void cleanup() {
		exiting = false;
		overlayY = -80;
		spriteBatch.remove(player);
		spriteBatch.remove(frontendSprite);
		spriteBatch.remove(numbersSprite);
		spriteBatch.remove(scrollRenderer);
		player = null;
		releaseSprites(enemySprites);
		releaseSprites(shotSprites);
		releaseSprites(explosionSprites);
		releaseSprites(doorSprites);
		releaseSprites(pickupSprites);
		frontendSprite = null;
		numbersSprite = null;
		collisionMap = null;
		objectData = null;
		pickupData = null;
		scrollRenderer = null;
		rowOffsets = null;
		bonusScores = null;
		scoreBreakdown = null;
		blankText = null;
		powerTimers = null;
		powerActive = null;
		checkpointHi = null;
		checkpointLo = null;
		checkpointRow = null;
		animSeq = null;
		spawnOffsetX = null;
		spawnOffsetY = null;
		frameX = null;
		frameY = null;
		frameW = null;
		frameH = null;
		hitLeft = null;
		hitRight = null;
		bounds = null;
		frameDims = null;
		animFrames = null;
		animDelay = null;
		animLoop = null;
		animSpeed = null;
		solidFlags = null;
		enemyHp = null;
		moveType = null;
		flipFlags = null;
		fallSpeed = null;
		moveAmplitude = null;
		enemyCenterY = null;
		solidKind = null;
		frameCountdown = null;
		spriteX = null;
		spriteY = null;
		animIndex = null;
		animId = null;
		typeIdx = null;
		hpLeft = null;
		activeEnemy = null;
		flickerDelay = null;
		flickerTimer = null;
		moveSpeed = null;
		spawnX = null;
		spawnY = null;
		spawnXEnd = null;
		spawnYEnd = null;
		oneShot = null;
		spawnRecord = null;
		dirFlag = null;
		rangeMax = null;
		rangeMin = null;
		frontSeq = null;
		pathSeq = null;
		pathTime = null;
		pathSpeed = null;
		frameUnused = null;
		frameUnused2 = null;
		pickupRegions = null;
		pickupAnims = null;
		powerDurations = null;
		pickupX = null;
		pickupY = null;
		pickupKind = null;
		pickupFrame = null;
		pickupDelay = null;
		pickupTimer = null;
		pickupType = null;
		pickupActive = null;
		System.gc();
	}

	/**
	 * Each slot is removed from spriteBatch and cleared.
	 */
	private void releaseSprites(AnimatedImage[] sprites) {
		for (int i = 0; i < sprites.length; i++) {
			spriteBatch.remove(sprites[i]);
			sprites[i] = null;
		}
		Object o = null;
	}

	/**
	 * Blacks out a region of the back buffer.
	 */
	private void fillScreen(int x, int y, int width, int height) {
		Graphics graphics = backBuffer.getImage().getGraphics();
		graphics.setColor(0, 0, 0);
		graphics.fillRect(x, y, width, height);
	}
}
