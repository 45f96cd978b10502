/*
 * Runs one level of a side-scrolling shooter on a 176-pixel-wide canvas whose play area is 80
 * pixels high. run loads the level tables from LevelData, builds every sprite into the shared
 * DrawableGroup and starts the game timer. After that, each tick calls updatePlayer, draws the
 * group into the back buffer and repaints. Key handlers only set dirInput, verticalSpeed,
 * firePressed and playerState, which updatePlayer then applies. Enemies, shots, explosions and
 * pickups sit in fixed slot arrays of 8, 6, 8 and 3, filled from the level records as scrollX
 * advances. Many fields are static, so their values carry over between screens until the next
 * level reloads them.
 */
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
	/**
	 * Screen-X limits of the zone where enemies stay live. run widens both by scrollStart, so
	 * their starting values only hold until the first level loads.
	 */
	private static int scrollMin = -88;
	private static int scrollMax = 264;
	private static boolean levelInJar;
	private ImageHolder backBuffer = null;
	private DrawableGroup spriteBatch;
	private int levelIndex;
	private GameMIDlet midlet;
	/**
	 * Counts ticks since the screen was built. At level end it is passed to LevelData.getTimeBonus
	 * to work out timeScore.
	 */
	private long elapsedTicks = 0L;
	private boolean fxOn;
	private boolean musicOn;
	/**
	 * Tile bytes for the whole map, one per 8x8 tile, read row by row. The landing checks compare
	 * entries against solidThreshold, so the same array both draws the map and decides where
	 * floors are.
	 */
	private byte[] collisionMap;
	private byte[] objectData;
	private byte[] pickupData;
	private int mapColumns;
	private int mapRows;
	private int mapWidth;
	/**
	 * World X of the left screen edge. The player's world X is playerX + scrollX. It moves from 0
	 * up to mapWidth, where the boss appears.
	 */
	private int scrollX;
	/**
	 * Byte offset into objectData of the first 12-byte record that scanObjects still has to look
	 * at. Records before it are treated as passed and are never scanned again until startLevel
	 * resets it.
	 */
	private int objectCursor;
	private int pickupCursor;
	private ScrollingTileMap scrollRenderer;
	/**
	 * Start offsets into collisionMap of the three rows tested under the player. They are set by
	 * loadTables as 3, 6 and 9 times mapColumns.
	 */
	private int rowTop;
	private int rowMid;
	private int rowBottom;
	private int[] rowOffsets;
	private AnimatedImage player;
	private AnimatedImage[] enemySprites;
	private AnimatedImage[] shotSprites;
	private AnimatedImage[] explosionSprites;
	private AnimatedImage[] bossSprites;
	private AnimatedImage[] pickupSprites;
	private AnimatedImage frontendSprite;
	private AnimatedImage numbersSprite;
	private AnimatedImage textSprite;
	private int overlayY;
	private boolean paused;
	/**
	 * textX and textY place the pickup text sprite. beginGame sets frameTimer to 120.
	 */
	private int textX = 56, textY = 16, frameTimer;
	private static boolean doubleDamage = false;
	private static boolean contactKills = false;
	private static boolean doubleScore = false;
	private static boolean fastWalk = false;
	private static byte blinkTimer = 0;
	private static int keyCount;
	private static int[] bonusScores;
	private static int clearBonus;
	private static int pickupBonus;
	private static int keyBonus;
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
	/**
	 * Checkpoint X values are split into a signed high byte and an unsigned low byte. For example,
	 * high 1 and low 144 give 256 + 144 = 400.
	 */
	private static byte[] checkpointXHigh;
	private static byte[] checkpointXLow;
	private static byte[] checkpointY;
	private static int checkX;
	private static int checkY;
	private static int exitTimer;
	private static boolean exiting = false;
	private static byte exitStep;
	private static byte maxLives = 5;
	private static byte startLives = 3;
	private static byte playerW;
	private static byte playerH;
	private static byte playerFrameCount;
	private int playerX;
	private int playerY;
	private byte lives;
	private byte animSeqIdx;
	private byte animTimer;
	/**
	 * Index into every per-state table (animSeq, spawnOffsetX/Y, frameX/Y/W/H, hitLeft, hitRight,
	 * bounds), so it must stay below those tables' length. The state numbers are listed in the
	 * note on setPlayerHitBox.
	 */
	private byte playerState;
	private static byte[][] animSeq;
	private static byte[] spawnOffsetX;
	private static byte[] spawnOffsetY;
	private static byte[] frameX;
	private static byte[] frameY;
	private static byte[] frameW;
	private static byte[] frameH;
	/**
	 * Vertical step sizes. A jump starts at -jumpStep[1] and a fall starts at +jumpStep[0].
	 */
	private static final byte[] jumpStep = {2, 4};
	private static int jumpIdx = 0;
	/**
	 * Per-state X offsets of the two floor probes, a quarter of the hit box width in from each
	 * side. beginGame fills them.
	 */
	private int[] hitLeft = null;
	private int[] hitRight = null;
	/**
	 * Per-state height of the middle of the player's hit box, measured from the top of the sprite.
	 * Homing enemies and the chasing boss steer toward playerY plus this value.
	 */
	private int[] bounds;
	int probeLeft = 0;
	int probeRight = 0;
	int scratchA = 0;
	int scratchB = 0;
	int scratchC = 0;
	boolean powerEnding = false;
	private static int solidThreshold;
	private byte shotPower;
	private static byte walkSpeed = 2;
	private byte facing;
	private boolean animReset;
	private static int playerMaxX;
	private boolean hovering = false;
	private int jumpBaseY;
	private byte hoverTimeMax = 4;
	private byte hoverTime = 0;
	private static byte scrollStart;
	private static byte enemyHeight;
	private static byte enemyFrames;
	private static byte[][] frameDims;
	private static byte[][][] animFrames;
	private static byte[] animDelay;
	private static boolean[] animLoop;
	private static byte[] enemySpeed;
	private static boolean[] shotProof;
	private static byte[] enemyHp;
	private static byte[] moveType;
	private static boolean[] flipFlags;
	private static byte[] fallSpeed;
	private static byte[] moveAmplitude;
	private static byte[] enemyCenterY;
	private static byte[] enemyKind;
	/**
	 * Per-slot enemy state for the 8 enemy slots. Each index matches the same index in
	 * enemySprites, and activeEnemy decides whether the other entries mean anything.
	 */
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
	/**
	 * A copy of record byte 10. A value of 0 frees the slot when the enemy dies. Any other value
	 * keeps the slot and re-places the enemy at its spawn point after flickerDelay updates.
	 */
	private byte[] respawn;
	/**
	 * Offset of the objectData record that filled each slot. scanObjects compares it to skip
	 * records an active slot already holds, so one record never fills two slots.
	 */
	private int[] spawnRecord;
	private byte[] dirFlag;
	private byte[] rangeMax;
	private byte[] rangeMin;
	private static int scrollBase;
	private static byte blinkCounter = 0;
	private static int bossWidth;
	private static int bossHeight;
	private static byte bossFrameCount;
	private static byte[][] bossAnims;
	/**
	 * The boss path is a loop of steps. pathSeq holds the move type, pathTime the updates the step
	 * lasts and pathSpeed the pixels moved per move.
	 */
	private static byte[] pathSeq;
	private static int[] pathTime;
	private static int[] pathSpeed;
	private static byte bossMaxHp;
	private int bossX, bossY;
	private byte bossHp, bossMidY;
	private byte pathIndex;
	private int pathTimer, bossMove;
	private byte bossAnim, bossFrame, bossFrameDelay;
	private static byte frameDelay;
	private boolean bossActive;
	private byte bossSpeed;
	private int bossSpawnX;
	private int bossSpawnY;
	private static int leftLimit;
	private static int rightLimit;
	private static int topLimit;
	private static int bottomLimit;
	/**
	 * Two 4-byte hit boxes, x, y, width and height. spawnBoss gives bossHitBox to bossSprites[0]
	 * and bossHitImageBox to bossSprites[1].
	 */
	private byte[] bossHitImageBox, bossHitBox;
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
	/**
	 * Row 0 holds shots moving right and row 1 shots moving left. The shot's type is added to the
	 * frame, so a type 1 shot moving left uses frame 2 + 1 = 3.
	 */
	private static final byte[][] shotFrames = {{0}, {2}};
	private byte[] shotType, shotVelocity;
	private boolean[] shotActive;
	private byte fireCooldown;
	private int[] explosionX, explosionY;
	private byte[] explosionFrame, explosionDelay;
	/**
	 * An explosion of type t shows frames t*5 to t*5 + 4. Type 0 uses frames 0 to 4.
	 */
	private static final byte[] explosionFrames = {0, 1, 2, 3, 4};
	private byte[] explosionType;
	private boolean[] explosionActive;
	private static byte[][] pickupRegions;
	private static byte[][] pickupAnims;
	private static int[] powerDurations;
	private static byte pickupMargin, pickupPad, pickupFrameCount;
	private int[] pickupX, pickupY;
	private byte[] pickupKind, pickupFrame, pickupDelay, pickupTimer, pickupType;
	private boolean[] pickupActive;
	/**
	 * dirInput is the horizontal step added to playerX each update, 0 when no direction key is
	 * held. verticalSpeed is the vertical step; a value of 0 is what the code treats as standing
	 * on a floor.
	 */
	private byte dirInput = 0, verticalSpeed = 0;
	private boolean firePressed = false, pausedGame = false, playerDead = false, levelComplete = false;
	private int endCountdown;
	private Image frameImage = null;
	boolean needsBackdrop = false;

	/**
	 * Leaves every field at its default. The other constructor supplies the level, callbacks and
	 * drawing targets that run needs.
	 */
	public GameScreen() {
	}

	public GameScreen(int levelIndex, boolean fxOn, boolean musicOn, int totalScore,
			GameCallbacks callbacks, DrawableGroup spriteBatch, ImageHolder backBuffer,
			GameMIDlet midlet, boolean levelInJar) {
		// levelInJar is static, so the latest screen's value applies to all instances.
		GameScreen.levelInJar = levelInJar;
		// Any exception raised during setup is caught here and ignored. LevelData.getInstance is
		// called with the same level index and source flag that every later loader passes.
		try {
			System.out.println(new StringBuffer().append("this.getHeight(): ").append(getHeight()).toString());
			System.out.println(new StringBuffer().append("this.getWidth(): ").append(getWidth()).toString());
			System.gc();
			this.midlet = midlet;
			this.totalScore = totalScore;
			this.fxOn = fxOn;
			this.musicOn = musicOn;
			this.callbacks = callbacks;
			this.spriteBatch = spriteBatch;
			this.backBuffer = backBuffer;
			System.gc();
			this.levelIndex = levelIndex;
			LevelData.getInstance(this.levelIndex, levelInJar);
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Score carried in from earlier levels. The results step adds this level's parts to it and
	 * passes it to onLevelFinished.
	 */
	private int totalScore;

	/**
	 * The load order matters. loadLevelData supplies the player tables that bounds needs, and
	 * loadTileTables supplies enemyHeight and frameDims for enemyCenterY. loadImages needs all the
	 * frame counts and calls loadTables, which sets mapColumns for beginGame. LevelData.releaseAll
	 * runs only after every loader is done.
	 */
	public final void run() {
		loadLevelData();
		System.gc();
		bounds = new int[frameH.length];
		for (int i = 0; i < bounds.length; i++) {
			// This assumes the hit box sits at the bottom of a playerH-high sprite. For example,
			// playerH 32 and frameH 24 give 12 + (32 - 24) = 20.
			bounds[i] = frameH[i] / 2 + (playerH - frameH[i]);
		}
		System.gc();
		loadTileTables();
		System.gc();
		loadObjectData();
		System.gc();
		loadScrollData();
		// Keeps the whole sprite on the 176-pixel screen. A playerW of 24 gives a largest playerX
		// of 152.
		playerMaxX = 176 - playerW;
		// scrollMin and scrollMax are -88 and 264 widened by scrollStart on each side; scrollStart
		// 16 gives -104 and 280. Enemies stay live only between these screen X limits.
		scrollBase = -scrollStart;
		scrollMin = -88 - scrollStart;
		scrollMax = 264 + scrollStart;
		// Same middle offset for each enemy type. For example, enemyHeight 32 and frame height
		// 16 give 32 - 16 + 8 = 24.
		enemyCenterY = new byte[frameDims.length];
		for (int i = 0; i < frameDims.length; i++) {
			enemyCenterY[i] = (byte) (enemyHeight - frameDims[i][3] + frameDims[i][3] / 2);
		}
		System.gc();
		loadImages();
		System.gc();
		lives = startLives;
		LevelData.releaseAll();
		beginGame();
		midlet.startGameTimer(levelIndex, totalScore);
	}

	/**
	 * Restarts play at the rightmost checkpoint at or left of the player's current world X. It
	 * clears every slot, power-up and input, then rescans the level records from the start. If no
	 * checkpoint qualifies, checkX and checkY keep their previous values, which start as the level
	 * start position from loadLevelData.
	 */
	public final void startLevel() {
		int worldX = playerX + scrollX;
		textSprite.setVisible(false);
		// The scan runs from the last entry down, so the first match is the furthest checkpoint
		// already reached. With checkpoints at 0, 400 and 800 and a world X of 650, it picks 400.
		for (int j = checkpointXHigh.length - 1; j >= 0; j--) {
			if ((checkpointXHigh[j] << 8) + (0xff & checkpointXLow[j]) <= worldX) {
				checkX = (checkpointXHigh[j] << 8) + (0xff & checkpointXLow[j]);
				checkY = checkpointY[j];
				break;
			}
		}
		scrollX = checkX;
		playerX = checkX;
		playerY = checkY;
		// Both cursors return to 0 so the scans below start from the first record. scanObjects
		// then skips forward past records that are behind the screen.
		objectCursor = 0;
		pickupCursor = 0;
		player.setVisible(true);
		dirInput = 0;
		verticalSpeed = 0;
		firePressed = false;
		// walkSpeed is the walking step per update, reset to 2 even if pickup 2 had raised it to
		// 4.
		walkSpeed = 2;
		shotPower = 0;
		animSeqIdx = 0;
		animTimer = 0;
		facing = 1;
		playerState = 2;
		player.setFrame(animSeq[playerState][animSeqIdx]);
		bossActive = false;
		pausedGame = false;
		playerDead = false;
		levelComplete = false;
		contactKills = false;
		powerEnding = false;
		doubleScore = false;
		fastWalk = false;
		doubleDamage = false;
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
		// This runs only after all 8 enemy slots are cleared, so every record in range at the
		// checkpoint can take a slot.
		scanObjects();
		spawnPickupsInView();
		bossDefeated = false;
		bossHit = false;
		bossSprites[1].setVisible(false);
		bossSprites[0].setVisible(false);
		// spawnBoss adds both boss sprites to the batch again, so they are taken out here first.
		spriteBatch.remove(bossSprites[1]);
		spriteBatch.remove(bossSprites[0]);
		scrollRenderer.scrollTo(scrollX, 0);
		player.setPosition(playerX, playerY);
		player.setVisible(true);
		needsBackdrop = true;
	}

	public final void beginGame() {
		// Tiles are 8 pixels wide, so this is the largest scrollX that still fills the 176-pixel
		// screen. For example, 100 columns give 800 - 176 = 624.
		mapWidth = mapColumns * 8 - 176;
		frameTimer = 120;
		hitLeft = new int[frameX.length];
		hitRight = new int[frameX.length];
		for (int i = 0; i < hitLeft.length; i++) {
			// For example, frameX 4 and frameW 16 put the probes at 4 + 4 = 8 and 4 + 12 = 16.
			hitLeft[i] = frameX[i] + frameW[i] / 4;
			hitRight[i] = frameX[i] + (frameW[i] - frameW[i] / 4);
		}
		textSprite.setPosition(textX, textY);
		backBuffer.fill((byte) 0);
		keyCount = 0;
		startLevel();
		System.gc();
	}

	/**
	 * Key handlers only change state. Movement, landing and firing happen in the next
	 * updatePlayer.
	 */
	protected final void keyPressed(int keyCode) {
		// The '*' and '#' keys open the menu and then go on through normal handling.
		if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
			callbacks.finishTimer();
		}
		// The '0' and '1' keys fire without mapping to a game action.
		if (keyCode != Canvas.KEY_NUM0 && keyCode != Canvas.KEY_NUM1) {
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					// A jump can only start from a floor (verticalSpeed 0) and not while hovering.
					// From the DOWN states 4 and 5, UP stands the player up instead of jumping.
					if (verticalSpeed == 0 && !hovering) {
						animSeqIdx = 0;
						animTimer = 0;
						animReset = true;
						if (playerState != 4 && playerState != 5) {
							jumpBaseY = playerY;
							if (facing == 1) {
								playerState = 6;
								setPlayerHitBox();
							} else {
								playerState = 9;
								setPlayerHitBox();
							}
							// jumpIdx points at the last entry, so the jump starts with
							// verticalSpeed -4. jumpBaseY stores the take-off Y that updatePlayer
							// measures the arc from.
							jumpIdx = jumpStep.length - 1;
							verticalSpeed -= jumpStep[jumpIdx];
							break;
						}
						if (facing == 1) {
							playerState = 2;
							setPlayerHitBox();
							break;
						}
						playerState = 3;
						setPlayerHitBox();
					}
					break;
				case Canvas.LEFT:
					// On a floor, LEFT starts walking and turns the player. In the air, it only
					// sets the step when the player already faces left, so the player cannot turn
					// mid-jump.
					if (verticalSpeed == 0) {
						dirInput = (byte) -walkSpeed;
						facing = -1;
						shotDir = 1;
						animSeqIdx = 0;
						playerState = 1;
						setPlayerHitBox();
						animTimer = 0;
						break;
					}
					if (facing == -1) {
						dirInput = (byte) -walkSpeed;
					}
					break;
				case Canvas.RIGHT:
					if (verticalSpeed == 0) {
						dirInput = walkSpeed;
						facing = 1;
						shotDir = 0;
						animSeqIdx = 0;
						playerState = 0;
						setPlayerHitBox();
						animTimer = 0;
						break;
					}
					if (facing == 1) {
						dirInput = walkSpeed;
					}
					break;
				case Canvas.DOWN:
					// DOWN acts only on a floor and only when not already in state 4 or 5.
					if (verticalSpeed == 0 && (playerState != 5 && playerState != 4)) {
						if (facing == 1) {
							playerState = 4;
							setPlayerHitBox();
						} else {
							playerState = 5;
							setPlayerHitBox();
						}
						animSeqIdx = 0;
						animTimer = 0;
						animReset = true;
					}
					break;
				case Canvas.FIRE:
					firePressed = true;
					break;
			}
			return;
		}
		// This point is reached only by the '0' and '1' keys.
		firePressed = true;
	}

	/**
	 * Releasing LEFT or RIGHT on a floor switches to the standing state for that side. In the air
	 * the state is left alone.
	 */
	protected final void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
			case Canvas.LEFT:
				dirInput = 0;
				if (verticalSpeed == 0) {
					facing = -1;
					animSeqIdx = 0;
					animReset = true;
					playerState = 3;
					setPlayerHitBox();
					animTimer = 0;
				}
				break;
			case Canvas.RIGHT:
				dirInput = 0;
				if (verticalSpeed == 0) {
					facing = 1;
					animSeqIdx = 0;
					animReset = true;
					playerState = 2;
					setPlayerHitBox();
					animTimer = 0;
				}
				break;
		}
		// This runs for every released key, so releasing any key stops horizontal movement and
		// stops auto-fire.
		dirInput = 0;
		firePressed = false;
	}

	protected final void keyRepeated(int keyCode) {
	}

	/**
	 * The last started sound is stopped if still playing, so only one plays at a time.
	 * Nothing plays when musicOn is false.
	 */
	private final void playSound(byte index) {
		if (musicOn) {
			// sounds[soundI] must exist. soundI starts at 0, so the sound array needs at least one
			// entry before the first sound plays.
			if (sounds[soundI].getState() == Sound.SOUND_PLAYING) {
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
	 * faces. It does 2 damage while doubleDamage is on.
	 */
	private final void fireShot(byte type) {
		for (int i = 0; i < 6; i++) {
			if (!shotActive[i]) {
				shotActive[i] = true;
				playSound((byte) 2);
				shotX[i] = playerX + spawnOffsetX[playerState];
				shotY[i] = playerY + spawnOffsetY[playerState];
				shotType[i] = type;
				shotFrame[i] = 0;
				shotFrameDelay[i] = 2;
				shotSprites[i].setVisible(true);
				// The first frame depends on shotDir, which the last LEFT or RIGHT press set.
				// Later frames in updatePlayer take the row from the sign of shotVelocity.
				shotSprites[i].setFrame(shotFrames[shotDir][shotFrame[i]] + shotType[i]);
				shotSprites[i].setPosition(shotX[i], shotY[i]);
				shotVelocity[i] = (byte) (3 * facing);
				if (doubleDamage) {
					shotDamage[i] = 2;
				} else {
					shotDamage[i] = 1;
				}
				// updatePlayer takes one off fireCooldown each update and fires again when it
				// reaches 0 while fire is held. A held key therefore gives one shot every 10
				// updates.
				fireCooldown = 10;
				return;
			}
		}
	}

	/**
	 * Takes the first free of the 8 explosion slots. If all are busy, nothing is shown. Positions
	 * are screen coordinates, and updatePlayer shifts them by the scroll step.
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
	 * Walks the 12-byte object records from objectCursor and spawns those in range. Bytes 0-1 hold
	 * the world X, byte 8 the enemy type and byte 11 a flag. advance stays 1 only while every
	 * record seen can be passed, and then the cursor moves on. A record that may still spawn later
	 * clears advance, so the cursor stays before it.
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
				// skip is reset before the continue, so it only affects the current record.
				if (activeEnemy[j] && offset == spawnRecord[j]) {
					skip = 1;
				}
			}
			if (skip == 1) {
				skip = 0;
				continue;
			}
			// Records are kept in X order, so the first record past scrollMax ends the scan. With
			// scrollX 300, a record at world X 500 gives screenX 200.
			int screenX = (objectData[offset + 0] << 8) + (0xff & objectData[offset + 1]) - scrollX;
			// Type kind 0 records use the widened zone. Left of scrollMin they are passed for
			// good. On screen they wait when flag 0. In the right margin up to scrollMax,
			// nonzero-flag records spawn. In the left margin, flag-0 records spawn.
			if (enemyKind[objectData[offset + 8]] == 0) {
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
		// The cursor then points at the end of the data or at the record where the loop broke.
		if (advance != 0) {
			this.objectCursor = offset;
		}
	}

	/**
	 * Fills the first free enemy slot from the record at offset and returns false when all 8 are
	 * busy. Besides X, the record gives the start Y (byte 3), the end X (bytes 4-5), the end Y
	 * (byte 7), the flicker delay (byte 9) and the respawn flag (byte 10). The type's moveType
	 * picks the starting animation row.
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
				// enemyKind 1 enemies are placed on the next update; others wait flickerDelay
				// updates before placement.
				if (enemyKind[b] == 1) {
					flickerTimer[slot] = 0;
				} else {
					flickerTimer[slot] = flickerDelay[slot];
				}
				moveSpeed[slot] = enemySpeed[b];
				spawnX[slot] = (objectData[offset + 0] << 8) + (0xff & objectData[offset + 1]);
				spawnY[slot] = objectData[offset + 3];
				spawnXEnd[slot] = (objectData[offset + 4] << 8) + (0xff & objectData[offset + 5]);
				spawnYEnd[slot] = objectData[offset + 7];
				respawn[slot] = objectData[offset + 10];
				spawnRecord[slot] = offset;
				hpLeft[slot] = enemyHp[b];
				// Rows 3 and 2 are used for leftward and rightward movement, rows 0 and 1 for
				// upward and downward movement, and row 4 for moveType 7. The cases below pick the
				// row that matches each type's first move.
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
						// A homing enemy starts by facing the player. spawnX is a world value, so
						// scrollX is subtracted before comparing it to playerX.
						if (spawnX[slot] - scrollX > playerX) {
							animId[slot] = 3;
						} else {
							animId[slot] = 2;
						}
						animIndex[slot] = 0;
						enemySprites[slot].setFrame(animFrames[b][animId[slot]][0]);
						break;
					case 5:
						// A horizontal patroller whose start is right of its end heads left first,
						// and dirFlag keeps that starting direction for the turn logic in
						// updatePlayer.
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
						// The bobbing range is centred on the start Y. For example, spawnY 40 with
						// amplitude 10 gives a range of 30 to 50.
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
	 * The player's state, playerState, selects the hit box. 0/1 are moving right/left
	 * and 2/3 standing. 4/5 follow DOWN. 6–8 are rising, hovering and falling facing right, and
	 * 9–11 the same facing left.
	 */
	private final void setPlayerHitBox() {
		player.setHitBox(frameX[playerState], frameY[playerState], frameW[playerState], frameH[playerState]);
	}

	/**
	 * Pickup records are 5 bytes: X in bytes 0-1, Y in byte 2, kind in byte 3 and animation delay
	 * in byte 4. Records with world X in (scrollX, scrollX + 176] spawn. The loop stops at the
	 * first record at or beyond the right edge, or when no slot is free, and the cursor stays
	 * there.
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
				// The stored X is converted to screen space once. After that, updatePlayer
				// subtracts each scroll step.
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
	 * The boss starts at its spawn point converted to screen X. bossSprites[0] is the normal image
	 * and bossSprites[1] the hit image. Both share position and frame.
	 */
	private final void spawnBoss() {
		bossX = bossSpawnX - scrollX;
		bossY = bossSpawnY;
		bossFrame = 0;
		bossFrameDelay = frameDelay;
		debrisCount = 0;
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				bossSprites[i].setHitBox(bossHitBox[0], bossHitBox[1], bossHitBox[2], bossHitBox[3]);
				bossSprites[i].setVisible(true);
			}
			if (i == 1) {
				bossSprites[i].setHitBox(bossHitImageBox[0], bossHitImageBox[1], bossHitImageBox[2], bossHitImageBox[3]);
			}
			bossDefeated = false;
			blinkCounter = 4;
			bossHit = false;
			bossHp = bossMaxHp;
			bossSprites[i].setPosition(bossX, bossY);
			bossSprites[i].setFrame(bossFrame);
			spriteBatch.add(bossSprites[i]);
		}
		bossActive = true;
		pathIndex = 0;
		// The boss always starts at path step 0. Each later step is chosen in updatePlayer when
		// pathTimer runs out.
		bossMove = pathSeq[0];
		bossSpeed = (byte) pathSpeed[pathIndex];
		pathTimer = pathTime[0];
		switch (bossMove) {
			case 0:
				bossAnim = 3;
				bossSprites[0].setFrame(bossAnims[3][0]);
				break;
			case 1:
				bossAnim = 2;
				bossSprites[0].setFrame(bossAnims[2][0]);
				break;
			case 2:
				bossAnim = 0;
				bossSprites[0].setFrame(bossAnims[0][0]);
				break;
			case 3:
				bossAnim = 1;
				bossSprites[0].setFrame(bossAnims[1][0]);
				break;
			case 4:
				if (bossX > playerX) {
					bossAnim = 3;
				} else {
					bossAnim = 2;
				}
				bossSprites[0].setFrame(bossAnims[bossAnim][0]);
				break;
			case 5:
				// Compares the world spawn X with leftLimit. A boss that starts right of the limit
				// patrols leftward first.
				if (bossSpawnX > leftLimit) {
					bossAnim = 3;
					bossDir = 3;
					bossSprites[0].setFrame(bossAnims[3][0]);
					break;
				}
				bossAnim = 2;
				bossDir = 2;
				bossSprites[0].setFrame(bossAnims[2][0]);
				break;
			case 6:
				if (bossSpawnY < topLimit) {
					bossAnim = 1;
					bossDir = 1;
					bossSprites[0].setFrame(bossAnims[1][0]);
					break;
				}
				bossAnim = 0;
				bossDir = 0;
				bossSprites[0].setFrame(bossAnims[0][0]);
				break;
			case 7:
				bossAnim = 4;
				bossSprites[0].setFrame(bossAnims[4][0]);
				break;
		}
	}

	/**
	 * Advances one game update when not paused. The phases run in this order: player movement,
	 * scrolling and floors; the death or completion overlay; shots and their hits; explosions;
	 * power-up timers; pickups; enemies; the boss path and death; the hit blink; firing.
	 * scrollDelta is this update's scroll step. It is subtracted from every screen-space object so
	 * they keep their world positions.
	 */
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
				// Past screen X 58 the player is held there and the extra step scrolls the map.
				// For example, from 58 with dirInput 2, playerX goes back to 58 and scrollX rises
				// by 2.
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
					spawnBoss();
				}
				// Jump arc: UP sets speed -4. It slows to -2 once more than 16 pixels above jumpBaseY,
				// and stops at 32 to hover for hoverTimeMax updates. It then falls from the new
				// jumpBaseY at 2, at 4 from 16 pixels down and at 6 beyond 32.
				if (verticalSpeed != 0 || hovering) {
					// rise is positive above jumpBaseY and negative below it. jumpBaseY is reset at the
					// top of the arc, so during the fall rise counts the pixels dropped so far.
					int rise = jumpBaseY - playerY;
					// Reaching 32 pixels of rise while still moving up starts the hover. Hover
					// updates are counted until hoverTimeMax, and then the fall phase begins from
					// the current Y.
					if (32 <= rise || hovering) {
						if (verticalSpeed < 0) {
							if (facing == 1) {
								playerState = 7;
								setPlayerHitBox();
							} else {
								playerState = 10;
								setPlayerHitBox();
							}
							hovering = true;
							animSeqIdx = 0;
							animTimer = 0;
							animReset = true;
							verticalSpeed = 0;
							hoverTime++;
						} else if (hoverTime < hoverTimeMax) {
							hoverTime++;
						} else {
							jumpBaseY = playerY;
							rise = 0;
							jumpIdx = 0;
							verticalSpeed += jumpStep[jumpIdx];
							hovering = false;
							hoverTime = 0;
							if (facing == 1) {
								playerState = 8;
								setPlayerHitBox();
							} else {
								playerState = 11;
								setPlayerHitBox();
							}
							animSeqIdx = 0;
							animTimer = 0;
						}
					}
					// For example, with jumpBaseY 48 and playerY 30, rise is 18, so the speed
					// drops to -2.
					if (verticalSpeed < 0) {
						if (rise <= 16) {
							verticalSpeed = -4;
						}
						if (rise > 16) {
							verticalSpeed = -2;
						}
					}
					// In the fall, rise is negative. At -10 the speed is 2, at -20 it is 4, and at
					// -40 it is 6.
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
					probeLeft = rowBottom + (scrollX + hitLeft[playerState] + playerX >> 3);
					probeRight = rowBottom + (scrollX + hitRight[playerState] + playerX >> 3);
					// No floor lies under the player only when both probes read below
					// solidThreshold. If either probe is solid, the player lands or keeps
					// standing.
					if ((0xff & collisionMap[probeLeft]) < solidThreshold && (0xff & collisionMap[probeRight]) < solidThreshold) {
						// Walking off a ledge goes straight into the fall phase: speed jumpStep[0]
						// = 2 with jumpBaseY set to the current Y, the same as the descent after a
						// jump's hover.
						if (verticalSpeed == 0) {
							if (facing == -1) {
								playerState = 11;
							} else {
								playerState = 8;
							}
							animSeqIdx = 0;
							jumpBaseY = playerY;
							jumpIdx = 0;
							verticalSpeed = jumpStep[jumpIdx];
						}
					} else {
						// A landing resets the animation and picks the walking or standing state
						// from dirInput. The player is then snapped to the floor Y.
						if (verticalSpeed != 0) {
							animTimer = 0;
							animSeqIdx = 0;
							animReset = true;
							if (facing == 1) {
								if (dirInput == 0) {
									playerState = 2;
								} else {
									playerState = 0;
								}
							}
							if (facing == -1) {
								if (dirInput == 0) {
									playerState = 3;
								} else {
									playerState = 1;
								}
							}
							setPlayerHitBox();
							playSound((byte) 5);
						}
						playerY = 48;
						verticalSpeed = 0;
					}
				} else if (verticalSpeed > -1 && playerY >= 24 && playerY <= 32) {
					probeLeft = rowMid + (scrollX + hitLeft[playerState] + playerX >> 3);
					probeRight = rowMid + (scrollX + hitRight[playerState] + playerX >> 3);
					if ((0xff & collisionMap[probeLeft]) < solidThreshold && (0xff & collisionMap[probeRight]) < solidThreshold) {
						if (verticalSpeed == 0) {
							if (facing == -1) {
								playerState = 11;
							} else {
								playerState = 8;
							}
							animSeqIdx = 0;
							jumpBaseY = playerY;
							jumpIdx = 0;
							verticalSpeed = jumpStep[jumpIdx];
						}
					} else {
						if (verticalSpeed != 0) {
							animTimer = 0;
							animSeqIdx = 0;
							animReset = true;
							if (facing == 1) {
								if (dirInput == 0) {
									playerState = 2;
								} else {
									playerState = 0;
								}
							}
							if (facing == -1) {
								if (dirInput == 0) {
									playerState = 3;
								} else {
									playerState = 1;
								}
							}
							setPlayerHitBox();
							playSound((byte) 5);
						}
						playerY = 24;
						verticalSpeed = 0;
					}
				} else if (verticalSpeed > -1 && playerY >= 0 && playerY <= 8) {
					probeLeft = rowTop + (scrollX + hitLeft[playerState] + playerX >> 3);
					probeRight = rowTop + (scrollX + hitRight[playerState] + playerX >> 3);
					if ((0xff & collisionMap[probeLeft]) < solidThreshold && (0xff & collisionMap[probeRight]) < solidThreshold) {
						if (verticalSpeed == 0) {
							if (facing == -1) {
								playerState = 11;
							} else {
								playerState = 8;
							}
							animSeqIdx = 0;
							jumpBaseY = playerY;
							jumpIdx = 0;
							verticalSpeed = jumpStep[jumpIdx];
						}
					} else {
						if (verticalSpeed != 0) {
							animTimer = 0;
							animSeqIdx = 0;
							animReset = true;
							if (facing == 1) {
								if (dirInput == 0) {
									playerState = 2;
								} else {
									playerState = 0;
								}
							}
							if (facing == -1) {
								if (dirInput == 0) {
									playerState = 3;
								} else {
									playerState = 1;
								}
							}
							setPlayerHitBox();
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
				// While powerEnding is set the player toggles visibility every 5 updates.
				if (powerEnding) {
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
				// Frames advance every third update as animTimer counts 2, 1, 0. Rising states 6 and
				// 9 become hover states 7 and 10 when their sequence ends. Falling states 8 and 11
				// hold their last frame.
				if (animReset || dirInput != 0 || verticalSpeed != 0) {
					animReset = false;
					if (animTimer > 0) {
						animTimer--;
					} else {
						animTimer = 2;
						player.setFrame(animSeq[playerState][animSeqIdx]);
						animSeqIdx++;
						if (animSeqIdx >= animSeq[playerState].length) {
							animSeqIdx = 0;
							if (playerState != 6 && playerState != 9) {
								if (playerState == 8 || playerState == 11) {
									animSeqIdx = (byte) (animSeq[playerState].length - 1);
								}
							} else if (facing == 1) {
								playerState = 7;
							} else {
								playerState = 10;
							}
						}
					}
				}
			}
			// The overlay enters at Y -80 (exitStep 3) and moves 4 pixels per update until it
			// reaches 0, which takes 20 updates. It then waits exitTimer updates. After that it
			// either restarts from a checkpoint or sets up the results, and with exitStep 2 it
			// slides back up to -80 and is removed.
			if (exiting) {
				if (overlayY == 0) {
					exitTimer--;
					if (exitTimer == 0) {
						overlayY = 0;
						frontendSprite.setPosition(45, overlayY);
						if (numbersSprite.isVisible()) {
							numbersSprite.setPosition(83, overlayY + 38);
						}
						// Moving to -4 puts the overlay into the overlayY < 0 branch on the next
						// update, which then carries it up with exitStep 2.
						overlayY -= 4;
						exitStep = 2;
						if (lives != 0 && !levelComplete) {
							startLevel();
						} else {
							if (levelComplete) {
								timeScore = LevelData.getTimeBonus(levelIndex, elapsedTicks);
								lifeScore = LevelData.getLifeBonus(lives);
							}
							pausedGame = true;
							showResults = true;
							resultDelay = 0;
							// Each key picked up is worth keyBonus.
							keyScore = keyCount * keyBonus;
							totalScore = totalScore + baseScore + keyScore + clearScore + timeScore + lifeScore;
							// tick counts the results up through this array in order, showing one
							// label per entry. The last entry is the new total.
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
					// The shot's screen speed is its own speed minus the scroll step. A speed of 3
					// while scrolling 2 moves 1 pixel on screen.
					shotX[i] += shotVelocity[i] - scrollDelta;
					if (shotX[i] >= 176 || shotX[i] < 0) {
						shotActive[i] = false;
						shotSprites[i].setVisible(false);
					}
					if (shotFrameDelay[i] > 0) {
						shotFrameDelay[i]--;
					} else {
						shotSprites[i].setFrame(shotFrames[shotVelocity[i] > 0 ? 0 : 1][shotFrame[i]] + shotType[i]);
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
						// Shots only hit placed enemies (flickerTimer below 0) whose shotProof
						// entry is false.
						if (activeEnemy[j] && flickerTimer[j] < 0 && shotSprites[i].collidesWith(enemySprites[j]) && !shotProof[typeIdx[j]]) {
							hpLeft[j] = (byte) (hpLeft[j] - shotDamage[i]);
							if (hpLeft[j] <= 0) {
								if (doubleScore) {
									// The shift doubles the award. For example, 100 becomes 200.
									baseScore += bonusScores[typeIdx[j]] << 1;
								} else {
									baseScore += bonusScores[typeIdx[j]];
								}
								enemySprites[j].setVisible(false);
								// respawn 0 frees the slot. Otherwise the enemy is hidden and
								// returns at its spawn point after flickerDelay updates.
								if (respawn[j] == 0) {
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
						if (shotSprites[i].collidesWith(bossSprites[0])) {
							// bossHp is a byte, so damage can take it below 0. The check below
							// treats any value of 0 or less as a defeat.
							bossHp -= shotDamage[i];
							shotSprites[i].setVisible(false);
							shotActive[i] = false;
							bossHit = true;
						}
						// bossDefeated makes this run only once. It sets clearScore and leaves the
						// death movement and debris to the code further down.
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
					// Each frame is held through the delay countdown. After the last of the 5
					// frame indices the slot is freed.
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
			// One shared powerEnding drives the warning blink. With 20 updates left on any power-up
			// the player starts blinking. When it runs out the effect is cleared and the player
			// shown again.
			for (int i = 0; i < powerActive.length; i++) {
				if (powerActive[i]) {
					powerTimers[i]--;
					if (!powerEnding && powerTimers[i] <= 20) {
						powerEnding = true;
						playSound((byte) 1);
						blinkTimer = 5;
					}
					if (powerTimers[i] == 0) {
						powerEnding = false;
						player.setVisible(true);
						// Only indices 0, 2, 3 and 5 are ever set active by pickups, so only they
						// need clearing here.
						switch (i) {
							case 0:
								doubleScore = false;
								powerActive[0] = false;
								break;
							case 2:
								fastWalk = false;
								walkSpeed = 2;
								powerActive[2] = false;
								break;
							case 3:
								doubleDamage = false;
								powerActive[3] = false;
								break;
							case 5:
								contactKills = false;
								powerActive[5] = false;
								break;
						}
					}
				}
			}
			for (int i = 0; i < 3; i++) {
				if (pickupActive[i]) {
					pickupX[i] -= scrollDelta;
					// A pickup is dropped once it is more than pickupMargin pixels past the left
					// edge.
					if (pickupX[i] + pickupMargin < 0) {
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
						// textSprite shows the frame whose number is the pickup type. Types 1 and
						// 4 act at once and start no timer.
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
								fastWalk = true;
								walkSpeed = 4;
								powerActive[2] = true;
								powerTimers[2] = powerDurations[2];
								break;
							case 3:
								textSprite.setFrame(3);
								powerActive[3] = true;
								powerTimers[3] = powerDurations[3];
								doubleDamage = true;
								break;
							case 4:
								textSprite.setFrame(4);
								lives++;
								// Lives are capped at maxLives. A pickup collected at the cap is
								// still scored but adds no life.
								if (lives > maxLives) {
									lives--;
								}
								break;
							case 5:
								contactKills = true;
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
			// point, and below 0 means live. Flashing kinds (enemyKind 1) count up from
			// -flickerDelay-1 and toggle visibility each time they reach 0.
			for (int i = 0; i < 8; i++) {
				if (activeEnemy[i]) {
					spriteX[i] -= scrollDelta;
					int flashing = enemyKind[typeIdx[i]] == 1 ? 1 : 0;
					if (flickerTimer[i] > 0) {
						flickerTimer[i]--;
					} else if (flickerTimer[i] == 0) {
						spriteX[i] = spawnX[i] - scrollX;
						spriteY[i] = spawnY[i];
						// A non-flashing enemy whose spawn point is on screen or already left
						// behind is not re-placed. Its slot is freed and scanObjects runs again,
						// so respawns happen only off screen.
						if ((spriteX[i] < 176 && spriteX[i] > 0 - scrollStart || spriteX[i] < scrollMin) && flashing == 0) {
							activeEnemy[i] = false;
							scanObjects();
						} else {
							hpLeft[i] = enemyHp[typeIdx[i]];
							enemySprites[i].setVisible(true);
							animIndex[i] = 0;
							enemySprites[i].setPosition(spriteX[i], spriteY[i]);
							if (flashing != 0) {
								// Flashing enemies start one step further from 0, so their first
								// visibility toggle comes after flickerDelay + 1 updates.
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
						// Movement and animation share frameCountdown. An enemy moves one step
						// only on the updates where its frame advances, once every animDelay + 1
						// updates.
						if (frameCountdown[i] > 0) {
							frameCountdown[i]--;
						} else {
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
										// Falling enemies rest at 80 - enemyHeight, the bottom
										// of the 80 pixel play area. Flashing ones are removed
										// once past 80.
										if (spriteY[i] >= 80 - enemyHeight && flashing == 0) {
											spriteY[i] = 80 - enemyHeight;
										}
										if (flashing != 0 && spriteY[i] > 80) {
											activeEnemy[i] = false;
											enemySprites[i].setVisible(false);
											scanObjects();
										}
										break;
									case 4:
										// The enemy steers its middle, spriteY + enemyCenterY,
										// toward the middle of the player's hit box. It then steps
										// moveSpeed along each axis where the two differ.
										if (spriteY[i] + enemyCenterY[typeIdx[i]] > playerY + bounds[playerState]) {
											spriteY[i] = spriteY[i] - moveSpeed[i];
										} else if (spriteY[i] + enemyCenterY[typeIdx[i]] < playerY + bounds[playerState]) {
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
										// The patrol ends are world values, converted to screen
										// space here each time, so the patrol stays fixed in the
										// world while the map scrolls.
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
									// moveSpeed is added to Y and then reverses at rangeMax and at
									// rangeMin. X changes by -speed while moving down and by
									// +speed (a negative step) while moving up, so the enemy
									// always drifts left by the speed's size.
									case 8:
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
							enemySprites[i].setFrame(animFrames[typeIdx[i]][animId[i]][animIndex[i]]);
							frameCountdown[i] = animDelay[typeIdx[i]];
							animIndex[i]++;
							if (animIndex[i] >= animFrames[typeIdx[i]][animId[i]].length) {
								animIndex[i] = 0;
							}
						}
						enemySprites[i].setPosition(spriteX[i], spriteY[i]);
						// Contact kills the player unless contactKills is set. With contactKills,
						// enemyKind 1 enemies are ignored and others die as if shot.
						if (player.collidesWith(enemySprites[i]) && enemySprites[i].isVisible()) {
							if (!contactKills) {
								enemySprites[i].setVisible(false);
								activeEnemy[i] = false;
								player.setVisible(false);
								spawnExplosion(playerX, playerY, (byte) 0);
								dirInput = 0;
								verticalSpeed = 0;
								playerDead = true;
								onGameOver();
							} else if (enemyKind[typeIdx[i]] != 1) {
								if (doubleScore) {
									baseScore += bonusScores[typeIdx[i]] << 1;
								} else {
									baseScore += bonusScores[typeIdx[i]];
								}
								enemySprites[i].setVisible(false);
								if (respawn[i] == 0) {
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
				// Once pathTimer runs out, the next path step is loaded, wrapping to step 0 after
				// the last. After a defeat, the path stops and only the death movement set below
				// continues.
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
							// Hitting a limit turns the move into idle move 7 with speed 0 for the
							// rest of the step. The X limits are world values converted with
							// scrollX, and the Y limits are used as they are.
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
							// During the upward death exit, both boss sprites are removed once the
							// boss is fully above the top edge.
							if (bossDefeated) {
								if (bossY <= 0 - bossHeight) {
									bossSprites[1].setVisible(false);
									bossSprites[0].setVisible(false);
									spriteBatch.remove(bossSprites[1]);
									spriteBatch.remove(bossSprites[0]);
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
									bossSprites[1].setVisible(false);
									bossSprites[0].setVisible(false);
									spriteBatch.remove(bossSprites[1]);
									spriteBatch.remove(bossSprites[0]);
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
							if (bossY + bossMidY > playerY + bounds[playerState]) {
								bossY -= bossSpeed;
							} else if (bossY + bossMidY < playerY + bounds[playerState]) {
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
					// Both images always share the same frame, so the hit image can replace the
					// normal one at any time.
					bossSprites[0].setFrame(bossAnims[bossAnim][bossFrame]);
					bossSprites[1].setFrame(bossAnims[bossAnim][bossFrame]);
					bossFrameDelay = frameDelay;
					bossFrame++;
					if (bossFrame >= bossAnims[bossAnim].length) {
						bossFrame = 0;
					}
					// Player contact uses bossSprites[1] and is tested only on updates that
					// advance the boss animation.
					if (player.collidesWith(bossSprites[1]) && !bossDefeated) {
						player.setVisible(false);
						spawnExplosion(playerX, playerY, (byte) 0);
						playerDead = true;
						onGameOver();
					}
				}
				for (int i = 0; i < 2; i++) {
					bossSprites[i].setPosition(bossX, bossY);
				}
			}
			if (bossDefeated) {
				if (bossDeathStart) {
					lastDebrisY = bossY;
					// A boss spawned above the play area (bossSpawnY below 0) leaves upward; any
					// other boss leaves downward. debrisCount seeds the alternating debris X.
					if (bossSpawnY < 0) {
						// debrisCount starts at enemyHeight / 32 here and is counted down by the
						// upward debris code.
						debrisCount = (byte) (enemyHeight / 32);
						bossMove = 2;
						bossAnim = 0;
						debrisY = bossY + bossHeight - 32;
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
					// Going down, a pair of explosions is added every 16 pixels. With bossWidth 64
					// they land at +0 and +32 or at +16 and +48 on alternate rows. The level is
					// cleared once the boss is below 80.
					if (bossAnim == 1 && bossY - lastDebrisY >= 16) {
						debrisCount++;
						debrisY = lastDebrisY + 16;
						if (debrisCount % 2 == 0) {
							debrisX = bossX;
						} else {
							debrisX = bossX + bossWidth / 4;
						}
						for (int i = 0; i < 2; i++) {
							debrisX += i * (bossWidth - 32);
							spawnExplosion(debrisX, debrisY, (byte) 0);
						}
						lastDebrisY += 16;
						if (bossY > 80) {
							levelComplete = true;
						}
					}
					if (bossAnim == 0 && bossY + bossHeight - lastDebrisY <= 16) {
						debrisCount--;
						debrisY = bossY + bossHeight - 32;
						// In Java, debrisCount % -2 is 0 exactly when debrisCount is even, the
						// same as % 2, so the debris X alternates each row.
						if (debrisCount % -2 == 0) {
							debrisX = bossX - bossWidth / 4;
						} else {
							debrisX = bossX;
						}
						debrisX += bossWidth - 32;
						spawnExplosion(debrisX, debrisY, (byte) 0);
						lastDebrisY = bossY + bossHeight;
						if (bossY < 0) {
							levelComplete = true;
						}
					}
				}
			}
			// On the first update the hit image replaces the normal one. blinkCounter counts 3, 2,
			// 1, 0, and at 0 the normal image returns. So the hit image shows for 3 updates, and a
			// new hit during that time just keeps bossHit set.
			if (bossHit) {
				blinkCounter--;
				if (bossSprites[0].isVisible()) {
					bossSprites[0].setVisible(false);
					bossSprites[1].setVisible(true);
				} else if (blinkCounter == 0) {
					bossSprites[0].setVisible(true);
					bossSprites[1].setVisible(false);
					blinkCounter = 4;
					bossHit = false;
				}
			}
			// The cooldown is taken off before the check, so a cooldown of 1 allows a shot in the
			// same update.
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
	 * 80 pixel high play area at y 32.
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
				int topSrcY = topY - shift;
				int bottomSrcY = bottomY - shift;
				for (int x = 0; x < 176; x += 8) {
					graphics.setClip(x, topY, 8, 8);
					graphics.drawImage(frameImage, x, topSrcY, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(x, bottomY, 8, 8);
					graphics.drawImage(frameImage, x, bottomSrcY, Graphics.TOP | Graphics.LEFT);
				}
				topY += 8;
				bottomY -= 8;
				shift += 8;
			}
			needsBackdrop = false;
		}
		graphics.setClip(0, 32, 176, 80);
		graphics.drawImage(backBuffer.getImage(), 0, 32, Graphics.TOP | Graphics.LEFT);
		if (showResults) {
			int stringWidth = graphics.getFont().stringWidth(new StringBuffer().append(messageText).append(scoreValue).toString());
			int height = graphics.getFont().getHeight();
			// The line is centred. A string 100 pixels wide starts at (176 - 100) >> 1 = 38, at y
			// 128 below the play area.
			int left = 176 - stringWidth >> 1;
			graphics.setColor(0, 0, 0);
			graphics.setClip(0, 128, 176, height);
			graphics.fillRect(0, 128, 176, height);
			graphics.setColor(255, 255, 255);
			graphics.drawString(new StringBuffer().append(messageText).append(scoreValue).toString(), left, 128, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Runs one update and redraws. Game updates, results counting and the end-of-level hand-off
	 * all happen here. Any exception is printed and the rest of that update is skipped.
	 */
	public final void tick() {
		try {
			elapsedTicks += 1L;
			updatePlayer();
			spriteBatch.draw(backBuffer, 0, 0);
			// Once the results are done, or the game is paused without results, the level ends.
			// The timer stops, everything is released, and the outcome and total go to the
			// callbacks.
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
				// Results count up 500 per update. When the count reaches the current entry, it
				// shows that entry's exact value for 40 updates and then moves to the next label.
				// An entry of 1200 reads 500, 1000 and then 1200.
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
						// After the last entry, showResults turns off, and the next tick takes the
						// end-of-level path above.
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
				// The pickup text stays up for 20 ticks after a collection.
				if (pickupFlash) {
					flashTimer--;
					if (flashTimer == 0) {
						textSprite.setVisible(false);
						pickupFlash = false;
					}
				}
			} else {
				// This runs once per death or completion, because it sets exiting. lives drops by
				// one here in both cases before the overlay starts.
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
							// The numbers frame is the remaining lives minus one. With 2 lives
							// left, frame 1 is shown.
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
			repaint();
			serviceRepaints();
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

	/**
	 * Builds every sprite and adds it to the batch. Records that happen before any are used, so
	 * run calls this before beginGame. The four data.getImage calls are taken in order as the tile
	 * map, enemies, normal boss and hit boss images. The rest come from fixed resource paths. The
	 * return value is false if a step failed or an exception was caught.
	 */
	private boolean loadImages() {
		boolean ok = true;
		try {
			// loadTables must run first, because it sets collisionMap, mapColumns and mapRows for
			// the tile map built next.
			loadTables();
			LevelData data = LevelData.getInstance(levelIndex, levelInJar);
			Image image = data.getImage();
			scrollRenderer = new ScrollingTileMap(image, collisionMap, mapColumns, mapRows, 176);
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
				respawn = new byte[8];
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
				bossSprites = new AnimatedImage[2];
				bossSprites[1] = new AnimatedImage(image3, bossFrameCount);
				bossSprites[0] = new AnimatedImage(image2, bossFrameCount);
				bossSprites[1].setVisible(false);
				bossSprites[0].setVisible(false);
				spriteBatch.add(bossSprites[1]);
				spriteBatch.add(bossSprites[0]);
			} else {
				ok = false;
			}
			// The streams are closed only after the last getImage call that reads from the level
			// data.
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
					pickupSprites[i] = new AnimatedImage(image6, pickupFrameCount);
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
				player = new AnimatedImage(image8, playerFrameCount);
				// The player starts with the top-left playerW by playerH region; setPlayerHitBox changes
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
	 * Reads the player header: start position, sprite size, frame count, per-state animation
	 * sequences, shot spawn offsets and hit boxes, plus the sound set. The header is then
	 * released.
	 */
	private void loadLevelData() {
		LevelData data = LevelData.getInstance(levelIndex, levelInJar);
		checkX = data.getStartX();
		checkY = data.getStartY();
		playerW = data.getHeaderByte4();
		playerH = data.getHeaderByte5();
		playerFrameCount = data.getHeaderByte6();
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

	/**
	 * Reads the boss layout. leftLimit and rightLimit are world X values, and topLimit and
	 * bottomLimit screen Y values. The hit boxes come from the same layout. bossMidY is half the
	 * boss height, used when chasing.
	 */
	private void loadScrollData() {
		LevelData data = LevelData.getInstance(levelIndex, levelInJar);
		bossHeight = data.getLayoutHeight();
		bossMidY = (byte) (bossHeight / 2);
		bossWidth = data.getLayoutWidth();
		bossMaxHp = data.getLayoutByte8();
		bossFrameCount = data.getLayoutByte4();
		frameDelay = data.getLayoutByte6();
		bossAnims = data.getLayoutStrings();
		int[] lowLimits = data.getLayoutPair30();
		leftLimit = lowLimits[0];
		topLimit = lowLimits[1];
		int[] highLimits = data.getLayoutPair34();
		rightLimit = highLimits[0];
		bottomLimit = highLimits[1];
		int[] spawnPoint = data.getLayoutPair26();
		bossSpawnX = spawnPoint[0];
		bossSpawnY = spawnPoint[1];
		pathSeq = data.getLayoutMoves();
		pathTime = data.getLayoutTimes();
		pathSpeed = data.getLayoutSpeeds();
		bossHitImageBox = data.getLayoutOddBytes();
		bossHitBox = data.getLayoutEvenBytes();
		data.releaseLayout();
		System.gc();
	}

	/**
	 * Reads the pickup setup and the pickup records. The power arrays are sized from
	 * powerDurations, and the pickups use indices up to 5, so the level must supply at least 6
	 * durations.
	 */
	private void loadObjectData() {
		LevelData data = LevelData.getInstance(levelIndex, levelInJar);
		pickupRegions = data.getGridHitBoxes();
		pickupAnims = data.getGridGroups();
		pickupMargin = data.getGridByte0();
		pickupPad = data.getGridByte1();
		pickupFrameCount = data.getGridByte2();
		powerDurations = data.getPowerDurations();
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
	 * Reads the per-type enemy tables, which are indexed by the type byte of each object record,
	 * plus the score values. bonuses gives, in order, the clear, pickup, key, stage and level
	 * bonuses.
	 */
	private void loadTileTables() {
		LevelData data = LevelData.getInstance(levelIndex, levelInJar);
		scrollStart = data.getTableByte0();
		enemyHeight = data.getTableByte1();
		animDelay = data.getSlot4();
		enemyFrames = data.getTableByte2();
		frameDims = data.getTableRows();
		animFrames = data.getTableSequences();
		animLoop = data.getFlags5();
		enemySpeed = data.getSlot6();
		shotProof = data.getFlags7();
		enemyHp = data.getSlot8();
		moveType = data.getSlot9();
		flipFlags = data.getFlags10();
		fallSpeed = data.getSlot11();
		moveAmplitude = data.getSlot12();
		enemyKind = data.getSlot13();
		bonusScores = data.getEnemyScores();
		int[] bonuses = data.getIndexFive();
		clearBonus = bonuses[0];
		pickupBonus = bonuses[1];
		keyBonus = bonuses[2];
		stageBonus = bonuses[3];
		levelBonus = bonuses[4];
		data.releaseTable();
		data.releaseIndex();
		System.gc();
	}

	/**
	 * collisionMap is row-major with mapColumns bytes per row; rowOffsets[i] is where row i starts.
	 * The floors use rows 3, 6 and 9.
	 */
	private void loadTables() {
		LevelData data = LevelData.getInstance(levelIndex, levelInJar);
		collisionMap = data.getData();
		mapRows = LevelData.getTileMapHeight();
		mapColumns = LevelData.getTileMapWidth();
		solidThreshold = LevelData.getSolidThreshold();
		rowTop = mapColumns * 3;
		rowMid = mapColumns * 6;
		rowBottom = mapColumns * 9;
		rowOffsets = new int[mapRows];
		for (int i = 0; i < mapRows; i++) {
			rowOffsets[i] = mapColumns * i;
		}
		objectData = LevelData.decodeObjects();
		checkpointXHigh = data.getPointXHigh();
		checkpointXLow = data.getPointXLow();
		checkpointY = data.getPointY();
		data.releaseData();
		data.releasePoints();
		data.releaseExtra();
		data.releaseTileMap();
		System.gc();
	}

	/**
	 * Removes every sprite from the shared batch and drops the level's arrays, static ones
	 * included. After this call updatePlayer and paint can no longer run, and a new level must go
	 * through run again.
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
		releaseSprites(bossSprites);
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
		checkpointXHigh = null;
		checkpointXLow = null;
		checkpointY = null;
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
		enemySpeed = null;
		shotProof = null;
		enemyHp = null;
		moveType = null;
		flipFlags = null;
		fallSpeed = null;
		moveAmplitude = null;
		enemyCenterY = null;
		enemyKind = null;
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
		respawn = null;
		spawnRecord = null;
		dirFlag = null;
		rangeMax = null;
		rangeMin = null;
		bossAnims = null;
		pathSeq = null;
		pathTime = null;
		pathSpeed = null;
		bossHitImageBox = null;
		bossHitBox = null;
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
	 * Each entry is removed from the batch and then cleared from the array.
	 */
	private void releaseSprites(AnimatedImage[] sprites) {
		for (int i = 0; i < sprites.length; i++) {
			spriteBatch.remove(sprites[i]);
			sprites[i] = null;
		}
	}

	/**
	 * Paints the given rectangle of the back buffer black.
	 */
	private void fillScreen(int x, int y, int width, int height) {
		Graphics graphics = backBuffer.getImage().getGraphics();
		graphics.setColor(0, 0, 0);
		graphics.fillRect(x, y, width, height);
	}
}
