/*
 * Runs a turn-based tactical match on a tile map. loadLevel reads the level from the midlet's byte
 * stream, initLevelEntities sorts the loaded entities into the players, enemies and markers arrays
 * and the tileObjects grid, and startAssetTurn opens the first player turn. Each tick, updateTurn
 * advances the active entity's state machine through Entity.step, settles deaths through
 * resolveTurn and eases the camera, while render draws floor, entities, blast markers, health bars
 * and the target reticle. turnType selects the acting side and activeIndex the entity within it;
 * turnType 3 is an enemy interruption, saved and restored around a player turn. The inner Entity
 * class reads and writes Game's fields directly, so shared scratch values such as the FOV
 * rectangle are overwritten by every computeFov call, and loadLevel must read the tile size before
 * any Entity is built.
 */
package BelvoLor;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Game
{
	public static final int FLAG_1 = 4;
	public static final int FLAG_2 = 3;
	public static final int FLAG_3 = 6;
	public static final int FLAG_4 = 0;
	public static final int FLAG_5 = 2;
	public static final int FLAG_6 = 5;
	public static final int FLAG_7 = 1;
	public static final int FLAG_8 = 1;
	public static final int FLAG_9 = 0;
	public static final int FLAG_10 = 2;
	public static final int FLAG_11 = 3;
	public static final int FLAG_12 = 2;
	public static final int FLAG_13 = 0;
	public static final int FLAG_14 = 1;
	public static final char FLAG_15 = 0;
	public static final char FLAG_16 = 64;
	public static final char FLAG_17 = 128;
	public static final int FLAG_18 = 0;
	public static final int FLAG_19 = 5;
	public static final int FLAG_20 = 1;
	public static final int FLAG_21 = 4;
	public static final int FLAG_22 = 6;
	public static final int FLAG_23 = 3;
	public static final int FLAG_24 = 2;
	public static final int FLAG_25 = 2;
	public static final int FLAG_26 = 1;
	public static final int FLAG_27 = 0;
	public static final int FLAG_28 = 2;
	public static final int FLAG_29 = 0;
	public static final int FLAG_30 = 1;
	public static final int FLAG_31 = 7;
	public static final int FLAG_32 = 4;
	public static final int FLAG_33 = 3;
	public static final int FLAG_34 = 5;
	public static final int FLAG_35 = 6;
	public static final int FLAG_36 = 11;
	public static final int FLAG_37 = 10;
	public static final int FLAG_38 = 9;
	public static final int FLAG_39 = 12;
	public static final int FLAG_40 = 7;
	public static final int FLAG_41 = 4;
	public static final int FLAG_42 = 3;
	public static final int FLAG_43 = 7;
	public static final int FLAG_44 = 8;
	public static final int FLAG_45 = 4;
	public static final int FLAG_46 = 14;
	public static final int FLAG_47 = 10;
	public static final int FLAG_48 = 2;
	public static final int FLAG_49 = 0;
	public static final int FLAG_50 = 1;
	public static final int FLAG_51 = 1;
	public static final int FLAG_52 = 3;
	public static final int FLAG_53 = 0;
	public static final int FLAG_54 = 2;

	/**
	 * Graphics stored by render at the start of each full redraw. drawTargetReticle, drawReticle,
	 * drawTileCursor and drawFov draw through this field, so their output depends on render having
	 * run.
	 */
	Graphics graphics;

	/**
	 * Brightness of the yellow box drawn around targetable off-screen enemies. Each
	 * drawOffscreenIndicators call adds 20, and the value wraps back to 100 once it passes 255:
	 * 100, 120, ... 240, then 260 becomes 100.
	 */
	int indicatorPulse;

	/**
	 * Player assets, at most four. A tileObjects entry whose top two bits are 0 holds an index
	 * into this array in its low six bits.
	 */
	Entity[] players;
	/**
	 * Enemy entities of types 1, 2 and 4, referenced from tileObjects entries tagged 0x40.
	 */
	Entity[] enemies;
	/**
	 * Map markers of type 3 fill the first markerBase slots. The nine slots after them are blast
	 * markers, which placeMarker activates and which free themselves by reaching state 4.
	 */
	Entity[] markers;

	Random random;

	/**
	 * Set when a shot or throw begins and cleared by drawMuzzleFlash after one draw. While it is
	 * set, updateTurn does not hand the turn to an interrupting enemy.
	 */
	boolean showMuzzleFlash;
	/**
	 * render and updateTurn return at once while this is false.
	 */
	boolean started;
	/**
	 * Raised by beginTurn and dropped by setTargetAt, so drawEntityOverlay registers the active
	 * entity's target with setTargetAt only once per beginTurn.
	 */
	boolean hasTarget;
	/**
	 * render repaints the whole view only while this is set, and then clears it; otherwise it
	 * redraws only the off-screen indicators. Anything that moves or animates sets it again.
	 */
	boolean needsRedraw;

	/**
	 * True while entities hit by a shot or blast are still playing their fall. updateTurn then
	 * calls resolveTurn instead of stepping the active entity.
	 */
	boolean missionPending;

	/**
	 * render draws the target reticle only while this is set. setTargetAt raises it for a real
	 * target; clearTarget, startAssetTurn and startEnemyPhase drop it.
	 */
	boolean hasActiveTarget;

	/**
	 * Index into players when turnType is 0 or 2, and into enemies when it is 1 or 3.
	 * startEnemyPhase sets it to -1 so the following nextTurn lands on enemy 0.
	 */
	int activeIndex;
	/**
	 * Which side acts: 0 is the player turn, 1 the enemy phase, 3 an enemy interrupting the player
	 * turn. Most branches treat 2 like 0 and 3 like 1.
	 */
	int turnType;
	/**
	 * Pixel position of the view's top-left corner in map space. render recomputes it from
	 * cameraTargetX/Y minus half the view size, and sprites are drawn at their position minus
	 * these values.
	 */
	int cameraX;
	int cameraY;
	/**
	 * Set to 3 for each shot in updateShooting and counted down there. While it is above zero no
	 * new shot is fired, and drawHitMark picks its frame from its value.
	 */
	int hitEffectTimer;

	/**
	 * Random pixel offset of the current hit or miss mark from the target's position, chosen for
	 * each shot in updateShooting.
	 */
	int hitOffsetX;

	int hitOffsetY;
	/**
	 * Limits for the camera destination, computed in loadLevel from the map and view sizes.
	 * refreshTarget and loadLevel clamp cameraX2/cameraY2 to them.
	 */
	int maxCameraX;
	int maxCameraY;

	int minCameraX;
	int minCameraY;

	/**
	 * Current camera centre. updateTurn moves it a step per tick toward cameraX2/cameraY2, and
	 * render derives cameraX/cameraY from it.
	 */
	int cameraTargetX;
	int cameraTargetY;

	/**
	 * Enemy acting during an interrupt (turnType 3). updateTurn advances it to later enemies that
	 * canWake before returning to the players.
	 */
	int activeEnemyIndex;
	int lastDamage;
	/**
	 * 0 when no shot effect is showing, 1 after a missed shot, 2 after a hit. Damage is applied
	 * only for 2, and drawHitMark resets it once the timer runs out.
	 */
	int hitEffectType;
	/**
	 * Index of the first of the nine blast markers, equal to the number of map markers.
	 * dyingEntities slot i pairs with marker markerBase + i.
	 */
	int markerBase;

	/**
	 * Two rows of nine slots. Row 0 holds the victim's tag (0 player, 64 enemy), row 1 holds its
	 * array index, and -1 in both marks an empty slot. A grenade uses one slot per blast tile; a
	 * fatal shot uses slot 0.
	 */
	int dyingEntities[][];
	int mapRows;

	int mapColumns;
	int missionReward;
	int missionType;
	int cameraDeltaX;
	int cameraDeltaY;
	/**
	 * Turn type and active index saved by startEnemyTurn and put back by restorePlayerTurn when an
	 * interrupt ends.
	 */
	int savedIndex;
	int savedTurnType;
	/**
	 * Aim mode of the current attack, passed to hitChance for every shot: 0 burst, 1 snap, 2
	 * aimed, matching the midlet's apCostBurst, apCostSnap and apCostAimed tables.
	 */
	int lastAimMode;
	/**
	 * Shots left in the current attack. fire sets it to the weapon's burstShots for mode 0 and to
	 * 1 otherwise, and updateShooting counts it down.
	 */
	int shotsRemaining;
	/**
	 * Camera destination in map pixels. refreshTarget and centerCamera set it, and updateTurn
	 * eases cameraTargetX/Y toward it.
	 */
	int cameraX2 = 0;
	int cameraY2 = 0;
	/**
	 * Image number read from the level. Its first frame index becomes tileBase, to which each
	 * floor tile value is added.
	 */
	int	tileImage;

	/**
	 * Screen rectangle of the target reticle, recomputed by drawTargetReticle on each redraw and
	 * read by drawReticle.
	 */
	int	reticleRight;
	int	reticleBottom;
	int	reticleLeft;
	int	reticleTop;
	/**
	 * Grows by one pixel per reticle draw and wraps from 6 to 0, widening the reticle on every
	 * side by 0 to 5 pixels.
	 */
	int shakeFrame;
	int tileHeight;

	int reticleHalfHeight;
	int tileBase;
	int tileWidth;
	int reticleHalfWidth;
	int viewHeight;
	int viewX;
	int viewY;
	int viewWidth;

	/**
	 * Number of player assets read from the level, capped at four.
	 */
	int nPlayers;
	int mapEntityCount;
	int nEnemies;

	int nMarkers;
	CMain midlet;
	/**
	 * Entities in level-file order. loadLevel fills it, and initLevelEntities releases it once
	 * they are sorted into players, enemies and markers.
	 */
	Entity[] mapEntities;
	String briefing;
	/**
	 * Occupancy per tile. -1 means empty; otherwise the top two bits give the owner array (0
	 * players, 0x40 enemies, 0x80 markers) and the low six bits give the index. For -1, masking
	 * with 0xC0 yields 0xC0, which falls to the default branch of the switches here.
	 */
	byte[][] tileObjects;
	/**
	 * Frame offset per tile, added to tileBase when drawing; a value of -1 draws nothing.
	 */
	byte[][] floorTiles;
	/**
	 * Two-bit type per tile. 0 is walkable floor. Any nonzero value stops movement (except onto
	 * marker tiles) and grenade blasts, and only 2 blocks hasClearLine.
	 */
	byte[][] wallTypes;
	/**
	 * Field-of-view rectangle in tile coordinates. Entity.computeFov writes it, and containsTile,
	 * canSeeEntity and drawFov read it straight after; every call overwrites it.
	 */
	int	fovRight;
	int	fovBottom;
	int	fovLeft;
	int	fovTop;

	/**
	 * Sets defaults only. Tile size and the map arrays stay unset until loadLevel and
	 * initLevelEntities run.
	 */
	public Game(CMain m)
	{
		turnType = 0;
		activeIndex = 0;
		mapEntityCount = 0;
		nPlayers = 0;
		nEnemies = 0;
		nMarkers = 0;
		indicatorPulse = 100;
		shakeFrame = 0;
		midlet = m;

		needsRedraw = true;
		started = false;

		viewX = 0;
		viewWidth = m.screenWidth();
		viewY = 0;
		// The view height is ten pixels past entry 7 of the game screen's screenYs, so gameScreen
		// must already exist on the midlet.
		viewHeight = midlet.gameScreen.screenYs[7] + 10;

		cameraTargetX = 0;
		cameraTargetY = 0;
		random = new Random();
		hasActiveTarget = false;

		cameraDeltaX = 0;
		cameraDeltaY = 0;

		showMuzzleFlash = false;
		hitEffectType = 0;

		nPlayers = 0;
		nEnemies = 0;
		nMarkers = 0;

		// All slots start empty (-1), which entityAt resolves to null.
		dyingEntities = new int[2][9];
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 9; j++)
				dyingEntities[i][j] = -1;

		System.out.println("Game class instanced");
	}

	/**
	 * Moves activeIndex to the next entity able to act. On the player side it wraps from the last
	 * asset to the first, recurses past any asset in state 3 or 4, then refreshes that asset's
	 * camera target and FOV. On the enemy side, passing the last enemy hands control back through
	 * startAssetTurn. Enemies in state 4 are skipped recursively, and only enemies seen by some
	 * asset refresh their target.
	 */
	public void nextTurn()
	{
		if (0 == turnType)
		{  // PLAYER MODE
			activeIndex++;
			// 4 is the maximum number of assets
			if (activeIndex >= nPlayers)
				activeIndex = 0;

			// if the selected asset is dead, call this routine again, recursively
			if (3 != players[activeIndex].state && 4 != players[activeIndex].state)
			{
				updateActiveTarget();

				// Compute this assets FOV
				players[activeIndex].computeFov();
			}
			else
				nextTurn();
		}
		else if (1 == turnType)
		{  // COMPUTER CONTROLLED MODE
			// After startEnemyPhase sets -1 this yields 0. With three enemies, the indexes visited
			// are 0, 1 and 2, and reaching 3 ends the phase.
			activeIndex++;

			if (activeIndex >= nEnemies)
			{
				// Switch back to the players' turn
				startAssetTurn();
				return;
			}

			// if the selected asset is dead, call this routine again, recursively
			if (4 != enemies[activeIndex].state)
			{
				// Set the asset and its current target automatically
				if (0 != enemies[activeIndex].mVisibilityBits)
					updateActiveTarget();
			}
			else
				nextTurn();
		}
	}

	/**
	 * Player-side mirror of nextTurn that steps backwards, wrapping from 0 to nPlayers - 1. Other
	 * turn types are ignored.
	 */
	public final void previousTurn()
	{
		if (0 == turnType)
		{  // PLAYER MODE
			activeIndex--;
			if (activeIndex < 0)
				activeIndex = nPlayers - 1;

			// if the selected asset is dead, call this routine again, recursively
			if (3 != players[activeIndex].state && 4 != players[activeIndex].state)
			{
				updateActiveTarget();

				// Compute this assets FOV
				players[activeIndex].computeFov();
			}
			else
				previousTurn();
		}
	}

	/**
	 * Draws sequence frame 22 at an asset's screen position. It drops the reticle when the entity
	 * has no entity target (-1, or 255 for a cursor tile), and registers the target with
	 * setTargetAt while hasTarget is set.
	 */
	public void drawEntityOverlay(Graphics g, Entity entity, Entity target)
	{
		if ((null == g) || (null == entity))
		{
			return;
		}

		if (0 == entity.type)
			midlet.sprites.drawFrame(g, midlet.sprites.sequenceFrameIds[22], entity.posX - cameraX, entity.posY - cameraY);

		if ((-1 == entity.stats[12]) || (255 == entity.stats[12]))
			hasActiveTarget = false;

		if (hasTarget && (null != target))
		{
			setTargetAt(entity.stats[12], target);
		}
	}

	/**
	 * Clears the active entity's target index on its side, optionally recomputes the camera
	 * through updateActiveTarget, and hides the reticle. An unknown turn type or an out-of-range
	 * index returns early and leaves the reticle flag unchanged.
	 */
	public void clearTarget(boolean refresh)
	{
		switch (turnType)
		{
		case 0:
		case 2:
			if (false == isEntityIndexValid(activeIndex, 0)) return;
			players[activeIndex].stats[12] = -1;
			break;
		case 1:
		case 3:
			if (false == isEntityIndexValid(activeIndex, 1)) return;
			enemies[activeIndex].stats[12] = -1;
			break;
		default:
			System.out.println("Error CGame.ActiveEntityNoTarget(): unknown game turn type.");
			return;
		}

		if (refresh)
			updateActiveTarget();

		hasActiveTarget = false;
	}

	/**
	 * Shades tile (tileX, tileY) with the current colour unless some living asset has it inside
	 * its FOV rectangle with a clear line. The fill happens only when the check also fails on the
	 * last asset, so with no assets nothing is drawn.
	 */
	void drawTileAt(Graphics g, int tileX, int tileY)
	{
		if (null == g)
		{
			System.out.println("Error: invalid pointer to Graphics object.");
		}

		// shade the tile unless some living asset sees it
		for (int i = 0; i < nPlayers; i++)
		{
			if (players[i].isAlive() && players[i].containsTile(tileX, tileY) && players[i].hasClearLine(tileX, tileY))
				break;
			if (i == nPlayers - 1)
				markTile(g, true, (byte)tileX, (byte)tileY, (byte)0);
		}
	}

	/**
	 * Applies one tile of a grenade blast. It activates blast marker markerIndex there, then
	 * damages the asset or enemy on the tile. A kill knocks the victim away from the origin tile,
	 * records it in this marker's dyingEntities slot and sets missionPending so resolveTurn waits
	 * for the fall.
	 */
	public void blastTile(int markerIndex, int damage, int tileX, int tileY, int originX, int originY)
	{
		// Off-map and non-floor tiles get neither a marker nor damage.
		if ((false == inBounds(tileX, tileY)) || (0 != this.wallTypes[tileY][tileX]))
			return;

		placeMarker(markerIndex, tileX * this.tileWidth, tileY * this.tileHeight);

		Entity victim = null;

		// The low six bits give the array index and the top two bits the array. Empty tiles (-1)
		// give 0xC0 and markers 0x80, so both reach the default branch and leave victim null.
		int idx = this.tileObjects[tileY][tileX] & 0x3F;

		int typ = this.tileObjects[tileY][tileX] & 0xC0;
		switch (typ)
		{
		case 0:
			victim = this.players[idx];
			break;
		case 64:
			victim = this.enemies[idx];
			break;
		default: break;
		}
		if ((null == victim) || (false == victim.isAlive())) {
			return;
		}
		// Damage comes straight off current health stats[9], with no armour reduction. For
		// example, 12 health hit for 15 drops to -3 and triggers the knock-down below.
		victim.stats[9] -= damage;

		if (victim.stats[9] <= 0)
		{
			victim.knockDown(originX * this.tileWidth, originY * this.tileHeight, true);
			// markerIndex - markerBase runs from 0 to 8 for the nine blast markers throwGrenade
			// uses, matching the width of dyingEntities.
			this.dyingEntities[0][markerIndex - markerBase] = typ;
			this.dyingEntities[1][markerIndex - markerBase] = idx;
			this.missionPending = true;
		}
	}

	/**
	 * Always returns false, so updateTurn calls nextTurn whenever an enemy finishes.
	 */
	public boolean isOver()
	{
		return false;
	}

	/**
	 * Ends the mission through gameScreen.endMission. It fails when no asset has health above
	 * zero; otherwise success depends on missionType, and a type with no rule below only prints an
	 * error. It runs when a moving or falling entity reaches its destination.
	 */
	void checkMissionStatus()
	{
		boolean flag = true;

		for (int i = 0; i < this.nPlayers; i++)
			if (this.players[i].stats[9] > 0)
			{
				flag = false;
				break;
			}
		if (flag)
		{
			this.midlet.gameScreen.targetMode = false;
			this.midlet.gameScreen.itemMode = false;
			this.missionPending = false;
			this.midlet.gameScreen.endMission(false);

			return;
		}

		// Type 1 wins when every enemy other than type 2 has health of 0 or less, so type 2
		// entities need not be destroyed.
		switch (this.missionType)
		{
		case 1:
			flag = true;
			for (int i = 0; i < this.nEnemies; i++)
				if ((this.enemies[i].type != 2) && (this.enemies[i].stats[9] > 0))
				{
					flag = false;
					break;
				}
			if (flag) {
				this.midlet.gameScreen.endMission(true);
			}
			break;

		// Type 2 wins as soon as any asset stands on the same tile as a type 3 map marker. Tiles
		// are compared by dividing pixel positions by the tile size.
		case 2:
			for (int i = 0; i < this.nMarkers; i++)
			{
				if (3 != this.markers[i].type)
					continue;
				for (int j = 0; j < this.nPlayers; j++)
					if ((this.markers[i].posX / this.tileWidth == this.players[j].posX / this.tileWidth) &&
							(this.markers[i].posY / this.tileHeight == this.players[j].posY / this.tileHeight))
					{
						this.midlet.gameScreen.endMission(true);
						return;
					}
			}
			break;

		// Type 3 wins when no type 4 enemy is alive; other enemies may remain.
		case 3:
			flag = true;
			for (int i = 0; i < this.nEnemies; i++)
				if ((4 == this.enemies[i].type) && (this.enemies[i].isAlive()))
				{
					flag = false;
					break;
				}
			if (flag) {
				this.midlet.gameScreen.endMission(true);
			}
			break;
		default:
			System.out.println("Error CheckMissionStatus(): unknown mission type!");
			return;
		}
	}

	/**
	 * Advances the fall of the entity recorded in dyingEntities slot index, and empties the slot
	 * once the entity reaches state 4. The stored array index is passed to updateMovement so the
	 * entity's tileObjects entry keeps that index.
	 */
	void updateDying(int index) {
		Entity dude = entityAt(index);
		if (null == dude) {
			return;
		}
		if (4 == dude.state) {
			this.dyingEntities[0][index] = -1;
			this.dyingEntities[1][index] = -1;
			return;
		}
		dude.updateMovement(this.dyingEntities[1][index]);
	}

	/**
	 * Runs each tick while missionPending is set. It first advances every dying entity and leaves
	 * early if that ended the mission. It then keeps missionPending only while some recorded
	 * entity has not reached state 4. Once all have, activeIndex moves forward to a living entity
	 * on the current side and its target is refreshed; a player side with no living asset fails
	 * the mission.
	 */
	void resolveTurn()
	{
		this.midlet.gameScreen.targetMode = false;
		this.midlet.gameScreen.itemMode = false;

		for (int i = 0; i < 9; i++) {
			updateDying(i);
			if ((this.midlet.gameScreen.missionFailed) || (this.midlet.gameScreen.missionWon)) {
				this.missionPending = false;
				return;
			}
		}

		// Recomputed from scratch below. Any recorded entity not yet in state 4 sets it again and
		// stops the scan; finished slots are emptied.
		this.missionPending = false;
		for (int i = 0; i < 9; i++) {
			if ((this.dyingEntities[0][i] != -1) && (this.dyingEntities[1][i] != -1)) {
				Entity dude = entityAt(i);
				if (null == dude) {
					System.out.println("Warning: cannot query grenaded entity");
				}
				else
				{
					if (4 != dude.state) {
						this.missionPending = true;
						break;
					}
					this.dyingEntities[0][i] = -1;
					this.dyingEntities[1][i] = -1;
				}
			}
		}

		if (false == this.missionPending)
		{
			int	tries = 0;
			this.hitEffectType = 0;
			if ((0 == turnType) || (2 == turnType))
			{
				while (false == players[activeIndex].isAlive())
				{
					activeIndex++;

					if (activeIndex >= nPlayers)
					{
						activeIndex = 0;
					}
					tries++;

					if (tries >= nPlayers)
					{
						this.midlet.gameScreen.endMission(false);
						return;
					}
				}
			}
			else if ((1 == turnType) || (3 == turnType))
			{
				// Enemy side: scans forward for a living enemy, giving up with a message only
				// after every enemy has been tried and missionType is 1.
				while (false == enemies[activeIndex].isAlive())
				{
					activeIndex++;

					if (activeIndex >= nEnemies)
					{
						activeIndex = 0;
					}
					tries++;

					if (tries >= nEnemies && 1 == missionType)
					{
						System.out.println("Error DeathBlowTheDying(): all NPCs are dead! mission should be over!");
						return;
					}
				}
			}
			updateActiveTarget();
		}
	}

	/**
	 * Draws the hit or miss mark at the target's position plus the random hit offset. Timer value
	 * 1 uses frame 27 plus one, values 2 and 3 use frame 27, and other values draw nothing. Once
	 * the timer is 0 or less the effect type is reset, so render stops calling this.
	 */
	public void drawHitMark(Graphics g, Entity dude)
	{
		switch (hitEffectTimer)
		{
		case 1:
			midlet.sprites.drawFrame(g, midlet.sprites.sequenceFrameIds[27] + 1,
					dude.posX - cameraX + hitOffsetX - reticleHalfWidth + 3, dude.posY - cameraY + hitOffsetY);
			break;
		case 2:
		case 3:
			midlet.sprites.drawFrame(g, midlet.sprites.sequenceFrameIds[27],
					dude.posX - cameraX + hitOffsetX - reticleHalfWidth + 3, dude.posY - cameraY + hitOffsetY);
			break;
		default:
			break;
		}
		if (hitEffectTimer <= 0)
		{
			hitEffectType = 0;
		}
	}

	/**
	 * Draws a 14-pixel health bar on a black 16 by 5 backdrop. Its position comes from the entity:
	 * half a tile left of its screen x and 4 pixels below its screen y.
	 */
	public void drawHealthBar(Graphics g, Entity dude, int x, int y)
	{
		if ((null == g) || (null == dude)) {
			return;
		}
		int left = dude.posX - this.cameraX - this.tileWidth / 2;
		int top = (dude.posY - this.cameraY + 4);
		int maxWidth = 14;

		g.setColor(0, 0, 0);
		g.fillRect(left - 1, top - 1, maxWidth + 2, 5);

		int width;
		// Bar width is health scaled to 14 pixels by maximum health stats[4]; for example, 30 of
		// 60 gives 7 pixels. A maximum of 0 or less is reported and treated as 1.
		if (dude.stats[4] <= 0)
		{
			System.out.println("Game Settings Error: entity with mData[4] <= 0 found!");
			width = dude.stats[9] * maxWidth / 1;
		}
		else {
			width = dude.stats[9] * maxWidth / dude.stats[4];
		}

		// An entity at zero or negative health still shows a 1-pixel red sliver.
		if (width <= 0) {
			width = 1;
		}
		// Colour bands by width: 1-2 red, 3-4 orange, 5-7 yellow, 8-14 green. A width above 14,
		// which needs health above the maximum, matches no band and keeps the black backdrop
		// colour.
		switch (width)
		{
		case 1:
		case 2:
			g.setColor(255, 0, 0);
			break;
		case 3:
		case 4:
			g.setColor(255, 130, 40); break;
		case 5:
		case 6:
		case 7:
			g.setColor(255, 255, 0); break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			g.setColor(0, 255, 0); break;
		default:
			break;
		}
		g.fillRect(left, top, width, 3);
	}

	/**
	 * Draws the muzzle flash for the entity at index on the acting side, but only when that index
	 * is the active one. The offset and directional frame come from the entity's type and facing,
	 * and type 2 adds a random jitter. Afterwards the flag is cleared and a redraw is requested,
	 * so the flash shows for one frame.
	 */
	public void drawMuzzleFlash(Graphics g, int index)
	{
		if (null == g) {
			return;
		}

		Entity dude = null;
		switch (turnType)
		{
		case 0:
		case 2:
			if (activeIndex != index) return;
			dude = players[index];
			break;
		case 1:
		case 3:
			if (activeIndex != index) return;
			dude = enemies[index];
			break;
		default:
			break;
		}

		if (null == dude) {
			return;
		}
		int deltX;
		int deltY;
		int sourceFrameId;

		switch (dude.type)
		{
		case 0:
			switch (dude.facing)
			{
			case 0:
				deltX = 0;
				deltY = -18;
				sourceFrameId = midlet.sprites.sequenceFrameIds[25];
				break;
			case 1:
				deltX = 7;
				deltY = -12;
				sourceFrameId = midlet.sprites.sequenceFrameIds[23];
				break;
			case 2:
				deltX = -2;
				deltY = -7;
				sourceFrameId = midlet.sprites.sequenceFrameIds[26];
				break;
			case 3:
				deltX = -7;
				deltY = -12;
				sourceFrameId = midlet.sprites.sequenceFrameIds[24];
				break;
			default:
				return;
			}
			break;
		case 1:
		case 4:
			switch (dude.facing)
			{
			case 0:
				deltX = 2;
				deltY = -18;
				sourceFrameId = midlet.sprites.sequenceFrameIds[25];
				break;
			case 1:
				deltX = 10;
				deltY = -12;
				sourceFrameId = midlet.sprites.sequenceFrameIds[23];
				break;
			case 2:
				deltX = 3;
				deltY = -5;
				sourceFrameId = midlet.sprites.sequenceFrameIds[26];
				break;
			case 3:
				deltX = -10;
				deltY = -12;
				sourceFrameId = midlet.sprites.sequenceFrameIds[24];
				break;
			default:
				return;
			}
			break;
		case 2:
			switch (dude.facing)
			{
			case 0:
				// (nextInt() >>> 1) is non-negative, so % 7 gives 0 to 6 and the offset runs from
				// -3 to 3 pixels.
				deltX = -3 + (this.random.nextInt() >>> 1) % 7;
				deltY = -18;
				sourceFrameId = midlet.sprites.sequenceFrameIds[25];
				break;
			case 1:
				deltX = 18;
				deltY = -7 + (this.random.nextInt() >>> 1) % 7;
				sourceFrameId = midlet.sprites.sequenceFrameIds[23];
				break;
			case 2:
				deltX = -3 + (this.random.nextInt() >>> 1) % 7;
				deltY = 3;
				sourceFrameId = midlet.sprites.sequenceFrameIds[26];
				break;
			case 3:
				deltX = -18;
				deltY = -7 + (this.random.nextInt() >>> 1) % 7;
				sourceFrameId = midlet.sprites.sequenceFrameIds[24];
				break;
			default:
				return;
			}
			break;
		default:
			return;
		}
		midlet.sprites.drawFrame(g, sourceFrameId, (dude.posX - this.cameraX + deltX),
				(dude.posY - this.cameraY + deltY));

		this.showMuzzleFlash = false;
		this.needsRedraw = true;
	}

	/**
	 * Places the reticle around the active entity's target, taken from the opposite side's array,
	 * and draws it in green. Nothing is drawn when the target is missing or dead. Setting
	 * needsRedraw on every call keeps the pulsing animation running while a target is shown.
	 */
	public void drawTargetReticle()
	{
		if (null == graphics)
			return;

		Entity dude = null;

		if (((0 == turnType) || (2 == turnType)) && players[activeIndex].stats[12] != -1)
		{
			dude = enemies[players[activeIndex].stats[12]];
		}
		else if (((1 == turnType) || (3 == turnType)) && enemies[activeIndex].stats[12] != -1)
		{
			dude = players[enemies[activeIndex].stats[12]];
		}

		if ((null == dude) || (false == dude.isAlive()))
		{
			return;
		}
		// The box is one tile wide and two tiles tall, starting a tile above the target. For
		// example, with 16-pixel tiles, target x 100 and cameraX 40, left is 52 and right is 67.
		this.reticleLeft = (dude.posX - this.cameraX - this.reticleHalfWidth);
		this.reticleTop = (dude.posY - this.cameraY - this.reticleHalfHeight - this.tileHeight);
		this.reticleRight = (this.reticleLeft + this.tileWidth - 1);
		this.reticleBottom = (this.reticleTop + this.tileHeight - 1 + this.tileHeight);

		graphics.setClip(0, 0, this.viewWidth, this.viewHeight);

		needsRedraw = true;

		// Expands by the current shake step, 0 to 5 pixels on each side, then advances the step.
		this.reticleLeft -= this.shakeFrame;
		this.reticleRight += this.shakeFrame;
		this.reticleTop -= this.shakeFrame;
		this.reticleBottom += this.shakeFrame;

		this.shakeFrame += 1;
		if (this.shakeFrame > 5) {
			this.shakeFrame = 0;
		}
		// Shifts by this tick's camera step so the box stays on the target while the camera eases.
		this.reticleLeft += this.cameraDeltaX;
		this.reticleRight += this.cameraDeltaX;
		this.reticleTop += this.cameraDeltaY;
		this.reticleBottom += this.cameraDeltaY;

		graphics.setColor(0, 255, 0);
		drawReticle();
	}

	/**
	 * Fills a tile-sized rectangle centred on the tile's map point (x*tileWidth, y*tileHeight),
	 * inset by penSize on every side. For example, a 16-pixel tile with penSize 4 fills an 8 by 8
	 * square. The clip is reset to the whole view first.
	 */
	public void fillTileRect(Graphics g, byte x, byte y, byte penSize, int red, int green, int blue)
	{
		g.setClip(0, 0, this.viewWidth, this.viewHeight);

		g.setColor(red, green, blue);
		g.fillRect(x * this.tileWidth - this.cameraX - this.tileWidth / 2 + penSize, y * this.tileHeight - this.cameraY - this.tileHeight / 2 + penSize, this.tileWidth - penSize * 2, this.tileHeight - penSize * 2);
	}

	/**
	 * Draws an arrow sprite at the screen edge for each living enemy that some asset has seen but
	 * that lies outside the view. During the player turn it also draws a pulsing yellow box when
	 * the active asset can target that enemy. It runs on every render call, including those that
	 * skip the full redraw, so the pulse keeps changing.
	 */
	public void drawOffscreenIndicators(Graphics g)
	{
		if (null == g)
		{
			System.out.println("ERROR: invalid graphics pointer in DrawOffscreenEnemyIndicators().");
			return;
		}

		indicatorPulse += 20;
		if (indicatorPulse > 255) {
			indicatorPulse = 100;
		}
		// The edges come from the camera centre, not from cameraX, so they follow the eased
		// camera. An enemy counts as off the left edge only once its whole tile is past it.
		int		camLeft = this.cameraTargetX - this.viewWidth / 2;
		int		camTop = this.cameraTargetY - this.viewHeight / 2;

		for (int i = 0; i < this.nEnemies; i++) {
			if ((!this.enemies[i].isAlive()) || (0 == this.enemies[i].mVisibilityBits)) {
				continue;
			}
			boolean offscreen = false;
			int indicatorSprite = 29;
			int destX = this.cameraTargetX;
			int destY = this.cameraTargetY;

			int eX = this.enemies[i].posX;
			int eY = this.enemies[i].posY;

			if (eX + this.tileWidth < camLeft)
			{
				offscreen = true;
				indicatorSprite = this.midlet.sprites.sequenceFrameIds[5];
				destX = 4;
				destY = this.enemies[i].posY - this.cameraY;
			}
			else if (eX >= camLeft + this.viewWidth)
			{
				offscreen = true;
				indicatorSprite = this.midlet.sprites.sequenceFrameIds[6];
				destX = this.viewWidth - 8;
				destY = this.enemies[i].posY - this.cameraY;
			}
			// The vertical checks run after the horizontal ones, so an enemy off in both
			// directions gets the up or down arrow, placed along its x.
			if (eY + this.tileHeight < camTop)
			{
				offscreen = true;
				indicatorSprite = this.midlet.sprites.sequenceFrameIds[7];
				destX = this.enemies[i].posX - this.cameraX;
				destY = 4;
			}
			else if (eY >= camTop + this.viewHeight)
			{
				offscreen = true;
				indicatorSprite = this.midlet.sprites.sequenceFrameIds[8];
				destX = this.enemies[i].posX - this.cameraX;
				destY = this.viewHeight - 8;
			}

			if (offscreen)
			{
				// Indicators whose x range lies between 41 and 95 are raised by 10 pixels.
				if ((destX >= 41) && (destX + 8 <= 95)) {
					destY -= 10;
				}
				this.midlet.sprites.drawFrame(g, indicatorSprite, destX, destY);

				// isTargetable is given the enemy itself, so the clear-line, visibility and
				// weapon-range rules all apply.
				if ((0 == turnType) || (2 == turnType)) {
					if ((this.players[this.activeIndex].isAlive()) && (this.players[this.activeIndex].isTargetable(-1, this.enemies[i])))
					{
						g.setColor(indicatorPulse, indicatorPulse, 0);
						g.setClip(destX - 2, destY - 2, 9, 10);
						g.drawRect(destX - 2, destY - 2, 8, 8);
					}
				}
			}
		}
	}

	/**
	 * Outline counterpart of fillTileRect, using the same centred, inset rectangle.
	 */
	public void drawTileOutline(Graphics g, byte x, byte y, byte penSize, int red, int green, int blue)
	{
		g.setClip(0, 0, this.viewWidth, this.viewHeight);

		g.setColor(red, green, blue);
		g.drawRect(x * this.tileWidth - this.cameraX - this.tileWidth/2 + penSize, y * this.tileHeight - this.cameraY - this.tileHeight/2 + penSize, this.tileWidth - penSize * 2, this.tileHeight - penSize * 2);
	}

	/**
	 * Fills or outlines the same centred, inset tile rectangle, using whatever colour and clip the
	 * Graphics already has.
	 */
	public void markTile(Graphics g, boolean fill, byte cols, byte rows, byte penSize) {
		if (fill) {
			g.fillRect(cols * this.tileWidth - this.cameraX - this.tileWidth/2 + penSize, rows * this.tileHeight - this.cameraY - this.tileHeight/2 + penSize, this.tileWidth - penSize * 2, this.tileHeight - penSize * 2);
		} else {
			g.drawRect(cols * this.tileWidth - this.cameraX - this.tileWidth/2 + penSize, rows * this.tileHeight - this.cameraY - this.tileHeight/2 + penSize, this.tileWidth - penSize * 2, this.tileHeight - penSize * 2);
		}
	}

	/**
	 * Draws four corner brackets with 4-pixel arms at the corners of the reticle rectangle.
	 */
	public void drawReticle()
	{
		if (null == graphics)
			return;

		int		arm = 4;

		graphics.drawLine(reticleLeft, reticleTop, reticleLeft + arm, reticleTop);
		graphics.drawLine(reticleLeft, reticleTop, reticleLeft, reticleTop + arm);

		graphics.drawLine(reticleRight, reticleTop, reticleRight - arm, reticleTop);
		graphics.drawLine(reticleRight, reticleTop, reticleRight, reticleTop + arm);

		graphics.drawLine(reticleLeft, reticleBottom, reticleLeft, reticleBottom - arm);
		graphics.drawLine(reticleLeft, reticleBottom, reticleLeft + arm, reticleBottom);

		graphics.drawLine(reticleRight, reticleBottom, reticleRight, reticleBottom - arm);
		graphics.drawLine(reticleRight, reticleBottom, reticleRight - arm, reticleBottom);
	}

	/**
	 * Lets enemies react to an event involving dude. The enemy that is dude itself, and any enemy
	 * with no target that has dude in its FOV rectangle or within distance 3, is offered
	 * playerIndex as a target through setVisibleTo. Type 2 and dead enemies are skipped.
	 * updateShooting calls this after each attack.
	 */
	void notifyEntities(Entity dude, int playerIndex)
	{
		for (int i = 0; i < this.nEnemies; i++)
		{
			Entity entity = this.enemies[i];
			if (null == entity) {
				System.out.println("WARNING: cannot acquire enemy object.");
			}
			else if ((2 != entity.type) && (false != entity.isAlive()))
			{
				if (entity == dude)
				{
					entity.setVisibleTo(playerIndex);
				}
				else if (-1 == entity.stats[12])
				{
					// canSeeEntity checks only the FOV rectangle, not walls.
					if (entity.canSeeEntity(dude)) {
						entity.setVisibleTo(playerIndex);
					} else if (entity.isNearby(dude)) {
						entity.setVisibleTo(playerIndex);
					}
				}
			}
		}
	}

	/**
	 * Shades tiles the given entity cannot reach with the chosen mode. Mode 2 shades tiles outside
	 * its FOV rectangle or behind a blocking wall. Modes 0 and 1 shade tiles beyond range or
	 * behind a blocking wall.
	 */
	public void drawShotPreview(Graphics g, Entity dude, int x, int y, int aimMode)
	{
		if (null == g) {
			System.out.println("Error: invalid pointer to Graphics object.");
		}
		if (null == dude) {
			System.out.println("Error: pointer to CEntity object invalid.");
		}

		if (2 == aimMode)
		{
			if ((false == dude.containsTile(x, y)) || (false == dude.hasClearLine(x, y)))
			{
				markTile(g, true, (byte)x, (byte)y, (byte)0);
			}
			return;
		}

		// The distance is the entity's weighted estimate from its pixel position to the tile's map
		// point.
		int dist = dude.manhattan(x * this.tileWidth, y * this.tileHeight);
		int maxRange = 0;
		switch (aimMode)
		{
		case 0:
			if (dude.stats[5] >= 0) {
				maxRange = this.midlet.weaponRange[dude.stats[5]] * this.tileWidth;
			}
			break;
		case 1:
			// Mode 1 range grows with stats[2]. For example, 60 gives (60 - 10) / 10 = 5 tiles;
			// with 16-pixel tiles that is 80 pixels less one, so 79.
			maxRange = (dude.stats[2] - 10) / 10 * this.tileWidth - 1;
			break;
		default:
			break;
		}

		if ((dist > maxRange) || (false == dude.hasClearLine(x, y)))
			markTile(g, true, (byte)x, (byte)y, (byte)0);
	}

	/**
	 * Resolves dyingEntities slot index to the entity it records; an empty slot or any other tag
	 * gives null.
	 */
	Entity entityAt(int index)
	{
		switch (this.dyingEntities[0][index])
		{
		case 0:
			return this.players[this.dyingEntities[1][index]];
		case 64:
			return this.enemies[this.dyingEntities[1][index]];
		default:
			return null;
		}
	}

	/**
	 * Scales an action-point cost by stats[3]: each 2 points above 50 cut it by 1 percent, and
	 * each 2 below raise it. For example, cost 10 at 70 gives 10 - 10*10/100 = 9, and at 30 gives
	 * 11. Integer division truncates toward zero at each step.
	 */
	short adjustedCost(Entity dude, int cost)
	{
		return (short)(cost - cost * ((dude.stats[3] - 50) / 2) / 100);
	}

	/**
	 * Action-point cost of an attack in the given aim mode with the entity's weapon. The aimed
	 * cost scales by stats[1], snap by stats[3] and burst by stats[2], using adjustedCost's
	 * percentage rule. No weapon gives 10000; an unknown mode gives -1.
	 */
	short attackCost(Entity dude, int aimMode)
	{
		if (dude.stats[5] < 0)
			return 10000;
		short weapon = dude.stats[5];

		if (aimMode == 2)
			return (short)(this.midlet.apCostAimed[weapon] - this.midlet.apCostAimed[weapon] * ((dude.stats[1] - 50) / 2) / 100);
		if (aimMode == 1)
			return (short)(this.midlet.apCostSnap[weapon] - this.midlet.apCostSnap[weapon] * ((dude.stats[3] - 50) / 2) / 100);
		if (aimMode == 0)
			return (short)(this.midlet.apCostBurst[weapon] - this.midlet.apCostBurst[weapon] * ((dude.stats[2] - 50) / 2) / 100);
		return -1;
	}

	/**
	 * Builds a player asset's statistics from the midlet's per-asset arrays at index and equips it
	 * from inventory. The last weapon found becomes stats[5] and the last armour stats[6].
	 * patrolPoints is reused here to hold one packed entry per carried weapon, in inventory order.
	 */
	public void initEntityFromMap(Entity entity, int index) throws IOException
	{
		entity.stats = new short[13];
		entity.stats[0] = 0;
		entity.stats[1] = this.midlet.perception[index];
		entity.stats[2] = this.midlet.strength[index];
		entity.stats[3] = this.midlet.agility[index];
		entity.stats[4] = this.midlet.health[index];
		entity.stats[5] = -1;
		entity.stats[6] = -1;
		entity.stats[9] = this.midlet.health[index];
		// Starting action points are 60 plus a fifth of the four attributes; for example, 50, 60,
		// 40 and 50 give 60 + 200/5 = 100. The same formula refills action points at each turn
		// start.
		entity.stats[10] = (short)(60 + (this.midlet.perception[index] +
				this.midlet.strength[index] + this.midlet.health[index] +
				this.midlet.agility[index]) / 5);
		entity.stats[12] = -1;

		entity.enabled = true;

		// Weapons are counted first so the array can be sized. stats[11] = counter - 1 makes the
		// last weapon the active slot, matching stats[5], and gives -1 when no weapon is carried.
		int counter = 0;
		for (int j = 0; j < this.midlet.itemCount[index]; j++) {
			short item = this.midlet.inventory[index][j];
			if (this.midlet.itemKinds[item] == GameScreen.KIND_WEAPON) {
				counter++;
				entity.stats[5] = item;
			}
			else if (this.midlet.itemKinds[item] == GameScreen.KIND_ARMOUR) {
				entity.stats[6] = item;
			}
		}

		entity.patrolPoints = null;
		entity.stats[11] = (short)(counter - 1);
		if (counter > 0)
		{
			entity.patrolPoints = new int[counter];
			int next = 0;

			for (int j = 0; j < counter; j++)
			{
				short item;
				do {
					item = this.midlet.inventory[index][next++];
				} while (this.midlet.itemKinds[item] != GameScreen.KIND_WEAPON);
				// Each pass resumes the inventory walk at next and skips non-weapons. Bits 8 to 15
				// start at maxAmmo[item]; these are the bits hasAmmo tests and updateShooting
				// decrements per shot.
				short ammo = this.midlet.config[6 + 2 * this.midlet.weaponKinds[item]];

				// packed as: data byte | ammo | slot | item id
				entity.patrolPoints[j] = this.midlet.config[5 + 2 * this.midlet.weaponKinds[item]] << 24 |
						ammo << 16 | this.midlet.maxAmmo[item] << 8 | item;
			}
		}
	}

	/**
	 * Turns the loaded mapEntities into the play arrays, and must follow a successful loadLevel,
	 * whose counts size them. Each entity is set to idle animation facing down and written into
	 * tileObjects with its tag and index. Assets get their stats from initEntityFromMap, and
	 * enemies start at full health with a facing taken from stats[8]. Nine blast markers are
	 * appended after the map markers, and startAssetTurn begins the first player turn.
	 */
	public void initLevelEntities() throws IOException
	{
		int markerCount = 0;

		// Makes room for nine blast markers after the map markers, one per tile of a 3 by 3
		// grenade blast.
		this.nMarkers += 9;
		this.markers = new Entity[this.nMarkers];

		this.players = new Entity[this.nPlayers];
		this.enemies = new Entity[this.nEnemies];

		int fDex = 0;
		int hDex = 0;

		for (int i = 0; i < this.mapEntityCount; i++)
		{
			this.mapEntities[i].startAnimMode(0);
			this.mapEntities[i].turnToward(2);
			switch (this.mapEntities[i].type)
			{
			case 0:
				initEntityFromMap(this.mapEntities[i], fDex);
				this.players[fDex] = this.mapEntities[i];
				this.players[fDex].animation = midlet.sprites.loadSequence(0);

				this.tileObjects[(this.mapEntities[i].posY / this.tileHeight)][(this.mapEntities[i].posX / this.tileWidth)] =
						(byte)(fDex | 0);

				// Every asset starts with direction 4, which the switch maps to sprite facing 2.
				this.players[fDex].facingDir = 4;

				switch (this.players[fDex].facingDir)
				{
				case 0:
					this.players[fDex].facing = 0;
					break;
				case 2:
					this.players[fDex].facing = 1;
					break;
				case 4:
					this.players[fDex].facing = 2;
					break;
				case 6:
					this.players[fDex].facing = 3;
					break;
				default:
					break;
				}

				fDex += 1;
				break;

			case 1:
			case 4:
				this.enemies[hDex] = this.mapEntities[i];
				this.enemies[hDex].animation = midlet.sprites.loadSequence(1);
				this.tileObjects[(this.mapEntities[i].posY / this.tileHeight)][(this.mapEntities[i].posX / this.tileWidth)] = (byte)(hDex | 0x40);

				this.enemies[hDex].stats[9] = this.enemies[hDex].stats[4];

				// A facing outside 0 to 7 becomes 6. Odd values are kept in facingDir but match no
				// case, so the sprite facing keeps its earlier value.
				if ((this.enemies[hDex].stats[8] < 0) || (this.enemies[hDex].stats[8] >= 8)) {
					this.enemies[hDex].stats[8] = 6;
				}

				this.enemies[hDex].facingDir = this.enemies[hDex].stats[8];

				switch (this.enemies[hDex].facingDir)
				{
				case 0:
					this.enemies[hDex].facing = 0;
					break;
				case 2:
					this.enemies[hDex].facing = 1;
					break;
				case 4:
					this.enemies[hDex].facing = 2;
					break;
				case 6:
					this.enemies[hDex].facing = 3;
					break;
				default:
					break;
				}

				hDex += 1;
				break;

			case 2:
				this.enemies[hDex] = this.mapEntities[i];
				this.enemies[hDex].animation = midlet.sprites.loadSequence(2);
				this.tileObjects[(this.mapEntities[i].posY / this.tileHeight)][(this.mapEntities[i].posX / this.tileWidth)] = (byte)(hDex | 0x40);

				this.enemies[hDex].stats[9] = this.enemies[hDex].stats[4];

				if ((this.enemies[hDex].stats[8] < 0) || (this.enemies[hDex].stats[8] >= 8)) {
					this.enemies[hDex].stats[8] = 6;
				}

				this.enemies[hDex].facingDir = this.enemies[hDex].stats[8];

				switch (this.enemies[hDex].facingDir)
				{
				case 0:
					this.enemies[hDex].facing = 0;
					break;
				case 2:
					this.enemies[hDex].facing = 1;
					break;
				case 4:
					this.enemies[hDex].facing = 2;
					break;
				case 6:
					this.enemies[hDex].facing = 3;
					break;
				default:
					break;
				}
				hDex += 1;
				break;

			case 3:
				this.markers[markerCount] = this.mapEntities[i];
				// Markers are tagged 0x80, which tryMove lets entities step onto.
				this.tileObjects[(this.mapEntities[i].posY / this.tileHeight)][(this.mapEntities[i].posX / this.tileWidth)] = (byte)(markerCount | 0x80);

				markerCount += 1;
				break;
			default: break;
			}
		}
		// The loader list is dropped; entities now live only in players, enemies and markers.
		this.mapEntities = null;
		this.markerBase = markerCount;
		// Blast markers start in state 4, which render skips and placeMarker overwrites. Their
		// stats[0] counts animation progress.
		for (int j = this.markerBase; j < this.markerBase + 9; j++)
		{
			this.markers[j] = new Entity(6, 0, 0);
			this.markers[j].animation = midlet.sprites.loadSequence(3);
			this.markers[j].state = 4;
			this.markers[j].stats = new short[1];
			this.markers[j].stats[0] = 0;
		}
		this.midlet.sprites.loadImage(10);

		this.activeIndex = 0;

		this.startAssetTurn();
	}

	/**
	 * Checks index against nPlayers for entity type 0 and against nEnemies for types 1, 2 and 4.
	 * An unknown type or an out-of-range index prints a message and returns false.
	 */
	public boolean isEntityIndexValid(int index, int entityType)
	{
		boolean flag = true;

		switch (entityType)
		{
		case 0:
			if ((index < 0) || (index >= this.nPlayers)) {
				flag = false;
			}
			break;

		case 1:
		case 2:
		case 4:
			if ((index < 0) || (index >= this.nEnemies)) {
				flag = false;
			}
			break;
		default:
			System.out.println("Error CGame.IsEntityIndexValid(): unknown entity type.");
			return false;
		}
		if (!flag) {
			System.out.println("Error CGame.IsEntityIndexValid(): invalid entity index.");
			return false;
		}
		return true;
	}

	/**
	 * Takes tile coordinates, not pixels.
	 */
	public boolean inBounds(int tileX, int tileY)
	{
		if ((tileX >= 0) && (tileX < this.mapColumns) && (tileY >= 0) && (tileY < this.mapRows))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads a level from the midlet's byte stream, returning false on a tag mismatch or a bad
	 * count. The order is: tag 206, tile image, columns, rows, tile width and height, one floor
	 * byte per tile, and wall types packed four per byte. Then come tag 165, briefing, mission
	 * type and reward, tag 165, and the entity count. Each entity is tag 119, type, tile x and y,
	 * tag 165, type-specific data and tag 165.
	 */
	public boolean loadLevel() throws IOException {

		if (this.midlet.readByte() != 206) {
			return false;
		}

		this.tileImage = this.midlet.readByte();
		this.tileBase = this.midlet.sprites.firstFrameIndex[this.tileImage];

		this.mapColumns = this.midlet.readByte();
		this.mapRows = this.midlet.readByte();

		this.tileWidth = this.midlet.readByte();
		this.tileHeight = this.midlet.readByte();

		this.floorTiles = new byte[this.mapRows][this.mapColumns];
		this.wallTypes = new byte[this.mapRows][this.mapColumns];
		this.tileObjects = new byte[this.mapRows][this.mapColumns];

		this.reticleHalfWidth = (this.tileWidth / 2);
		this.reticleHalfHeight = (this.tileHeight / 2);

		// Camera centre limits that keep the view inside the map. For example, a 128-pixel view,
		// 16-pixel tiles and 20 columns give 64 - 8 = 56 to 320 - 64 - 8 = 248.
		this.minCameraX = (this.viewWidth / 2 - this.tileWidth / 2);
		this.maxCameraX = (this.tileWidth * this.mapColumns - this.viewWidth / 2 - this.tileWidth / 2);
		this.minCameraY = (this.viewHeight / 2 - this.tileHeight / 2);
		this.maxCameraY = (this.tileHeight * this.mapRows - this.viewHeight / 2 - this.tileHeight / 2);

		for (int j = 0; j < this.mapRows; j++) {
			for (int k = 0; k < this.mapColumns; k++) {
				this.floorTiles[j][k] = ((byte)this.midlet.readByte());

				// Every tile starts unoccupied; initLevelEntities places the entities.
				this.tileObjects[j][k] = -1;
			}
		}

		// wall types are packed four tiles per byte, two bits each
		int loadEnd = this.mapRows * this.mapColumns % 4 == 0 ? this.mapRows * this.mapColumns / 4 : this.mapRows * this.mapColumns / 4 + 1;

		// col starts at -1 because each tile write first advances it, so the first tile lands at
		// column 0, row 0.
		byte col = -1;
		byte row = 0;
		boolean error = false;
		int i;

		// Each byte yields four tiles, high bits first. For example, 25 tiles need 7 bytes; the
		// last byte holds one real tile, and its other three run past the last row and set error.
		for (i = 0; i < loadEnd; i++) {
			byte wallbyte = (byte)this.midlet.readByte();

			col = (byte)(col + 1);
			if (col >= this.mapColumns) {
				col = 0;
				row++;
			}
			if (row >= this.mapRows) {
				error = true;
				break;
			}
			this.wallTypes[row][col] = (byte)((wallbyte & 0xC0) >> 6);

			col = (byte)(col + 1);
			if (col >= this.mapColumns) {
				col = 0;
				row++;
			}
			if (row >= this.mapRows) {
				error = true;
				break;
			}
			this.wallTypes[row][col] = (byte)((wallbyte & 0x30) >> 4);

			col = (byte)(col + 1);
			if (col >= this.mapColumns) {
				col = 0;
				row++;
			}
			if (row >= this.mapRows) {
				error = true;
				break;
			}
			this.wallTypes[row][col] = (byte)((wallbyte & 0xC) >> 2);

			col = (byte)(col + 1);
			if (col >= this.mapColumns) {
				col = 0;
				row++;
			}
			if (row >= this.mapRows) {
				error = true;
				break;
			}
			this.wallTypes[row][col] = (byte)(wallbyte & 0x3);
		}
		// An overrun during the final byte still counts as success; an overrun in any earlier byte
		// fails the load.
		if ((error) && (i != loadEnd - 1)) {
			System.out.println("Error in importing the map's wall types.");
			return false;
		}

		if (this.midlet.readByte() != 165)
		{
			System.out.println("Error: Ame file tag did not match in Level Vars.");
			return false;
		}

		this.briefing = this.midlet.readString();
		this.missionType = this.midlet.readShort();
		this.missionReward = this.midlet.readShort();

		if (this.midlet.readByte() != 165)
		{
			System.out.println("Error: Ame file tag did not match in Level Vars.");
			return false;
		}

		// At most 64 entities, matching the indexes 0 to 63 that a tileObjects entry can hold.
		this.mapEntityCount = this.midlet.readByte();
		if (this.mapEntityCount > 64)
		{
			System.out.println("Error: Number of map entities overflow.");
			return false;
		}

		this.mapEntities = new Entity[this.mapEntityCount];

		for (int j = 0; j < this.mapEntityCount; j++) {
			if (this.midlet.readByte() != 119)
			{
				System.out.println("Error: Ame file tag did not match in object in level.");
				return false;
			}

			// Arguments are read left to right: type, tile x, tile y. The constructor turns tile
			// coordinates into pixels, so tileWidth and tileHeight must already have been read.
			Entity tempEntity = new Entity(this.midlet.readByte(), this.midlet.readByte(), this.midlet.readByte());

			this.mapEntities[j] = tempEntity;

			if (this.midlet.readByte() != 165)
			{
				System.out.println("Error: Ame file tag did not match in object in level.");
				return false;
			}

			switch (tempEntity.type)
			{
			case 0:
				// The first asset read centres the camera, clamped to the limits computed above.
				if (0 == this.nPlayers) {
					this.cameraX2 = this.cameraTargetX = tempEntity.posX;
					this.cameraY2 = this.cameraTargetY = tempEntity.posY;
					if (this.cameraX2 < this.minCameraX) {
						this.cameraX2 = this.cameraTargetX = this.minCameraX;
					}
					if (this.cameraX2 > this.maxCameraX) {
						this.cameraX2 = this.cameraTargetX = this.maxCameraX;
					}
					if (this.cameraY2 < this.minCameraY) {
						this.cameraY2 = this.cameraTargetY = this.minCameraY;
					}
					if (this.cameraY2 > this.maxCameraY) {
						this.cameraY2 = this.cameraTargetY = this.maxCameraY;
					}
				}

				// 4 is the maximum number of assets
				if (this.nPlayers < 4) {
					this.nPlayers += 1;
				}
				break;
			case 1:
			case 4:
			{
				// Types 1 and 4 read nine shorts into stats[0..8]. stats[0] selects the behaviour
				// in wander, and stats[8] sets the initial facing.
				this.nEnemies++;

				this.mapEntities[j].stats = new short[13];

				for (i = 0; i < 9; i++)
				{
					this.mapEntities[j].stats[i] = this.midlet.readShort();
				}

				// Action points use the same formula as for assets, applied to the stats just
				// read.
				this.mapEntities[j].stats[10] = (short)(60 + (
						tempEntity.stats[1] + tempEntity.stats[2] +
						tempEntity.stats[3] + tempEntity.stats[4]) / 5);

				this.mapEntities[j].stats[12] = -1;

				this.mapEntities[j].enabled = false;
				this.mapEntities[j].mVisibilityBits = 0;

				// Patrol points follow, each as two unsigned shorts between 165 tags. A missing
				// tag aborts the load without a message.
				short pointCount = this.midlet.readByte();

				this.mapEntities[j].patrolPoints = new int[pointCount];
				for (i = 0; i < pointCount; i++)
				{
					if (this.midlet.readByte() != 165) {
						return false;
					}
					// Packed as first short << 16 | second short. patrol reads the high half as a
					// column and the low half, cast to short, as a row.
					this.mapEntities[j].patrolPoints[i] = this.midlet.readUnsignedShort() << 16 | this.midlet.readUnsignedShort();
					if (this.midlet.readByte() != 165) {
						return false;
					}
				}
				break;
			}
			case 2:
			{
				this.nEnemies += 1;

				this.mapEntities[j].stats = new short[13];

				for (i = 0; i < 9; i++)
				{
					this.mapEntities[j].stats[i] = this.midlet.readShort();
				}

				this.mapEntities[j].stats[10] = (short)(60 + (tempEntity.stats[1] + tempEntity.stats[2] + tempEntity.stats[3] + tempEntity.stats[4]) / 5);
				this.mapEntities[j].stats[12] = -1;

				this.mapEntities[j].enabled = false;
				this.mapEntities[j].mVisibilityBits = 0;

				short pointCount = this.midlet.readByte();

				this.mapEntities[j].patrolPoints = new int[pointCount];
				for (i = 0; i < pointCount; i++)
				{
					if (this.midlet.readByte() != 165) {
						return false;
					}
					this.mapEntities[j].patrolPoints[i] = this.midlet.readUnsignedShort() << 16 | this.midlet.readUnsignedShort();
					if (this.midlet.readByte() != 165) {
						return false;
					}
				}
				break;
			}
			case 3:
				// Map markers read two shorts of data.
				this.nMarkers += 1;

				this.mapEntities[j].stats = new short[2];
				for (i = 0; i < 2; i++)
				{
					this.mapEntities[j].stats[i] = this.midlet.readShort();
				}
				break;
			default:
				break;
			}

			if (this.midlet.readByte() != 165)
			{
				System.out.println("Error: Ame file tag did not match in object in level.");
				return false;
			}
		}

		return true;
	}

	/**
	 * Outlines the cursor tile stored in the active entity's stats[7]: yellow when it is floor
	 * with a clear line from the entity, red otherwise. Any other tile passed in is ignored.
	 * render calls this for each visible tile while actionState is 5, and the drawing goes through
	 * the graphics field rather than g.
	 */
	public void drawTileCursor(Graphics g, byte tileX, byte tileY)
	{
		Entity dude = null;
		switch (this.turnType)
		{
		case 0:
		case 2:
			dude = this.players[this.activeIndex];
			break;
		case 1:
		case 3:
			dude = this.enemies[this.activeIndex];
			break;
		default:
			break;
		}

		// stats[7] holds the cursor tile as column << 8 | row
		if (((dude.stats[7] & 0xFF00) >> 8 == tileX) && ((dude.stats[7] & 0xFF) == tileY))
		{
			boolean reachable = false;
			if (0 == this.wallTypes[tileY][tileX])
			{
				if (dude.hasClearLine(tileX, tileY))
					reachable = true;
			}
			else {
				reachable = false;
			}
			// Two outlines, inset by 0 and 1 pixel, form a 2-pixel border.
			if (reachable)
			{
				drawTileOutline(this.graphics, tileX, tileY, (byte)0, 255, 255, 0);
				drawTileOutline(this.graphics, tileX, tileY, (byte)1, 255, 255, 0);
			}
			else
			{
				drawTileOutline(this.graphics, tileX, tileY, (byte)0, 255, 0, 0);
				drawTileOutline(this.graphics, tileX, tileY, (byte)1, 255, 0, 0);
			}
		}
	}

	/**
	 * Draws str at (xa, ya) with the bitmap font of glyph range 0. A newline returns to xa and
	 * moves down 7 pixels. Spaces, characters outside the range and unmapped glyphs advance 4
	 * pixels; drawn glyphs advance their frame width plus 1. The sprite clip is set to 128 by 128
	 * first.
	 */
	public void drawLabel(String str, int xa, int ya, Graphics graphics)
	{
		this.midlet.sprites.setClipRect(0, 0, 128, 128);

		int x = xa;
		int y = ya;
		int fontImage = -1;

		GameScreen.GlyphRange glyphs = this.midlet.gameScreen.glyphRanges[0];

		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			char charCode = str.charAt(i);

			if (charCode == '\n') {
				x = xa;
				y += 7;
				continue;
			}

			if ((charCode == ' ') || (charCode < glyphs.firstChar) || (charCode > glyphs.lastChar))
			{
				x += 4;
			}
			else
			{
				short index = glyphs.glyphMap[(charCode - glyphs.firstChar)];
				if (index == -1)
					x += 4;
				else
				{
					this.midlet.sprites.drawImageAt(graphics, index, x, y, fontImage);
					x += this.midlet.sprites.frameWidths[index] + 1;
				}
			}
		}
	}

	/**
	 * Draws one frame of the map. With no pending redraw it only updates the off-screen
	 * indicators. Otherwise it clears the view and draws floor tiles with the entity layer one
	 * column behind, then active blast markers. A second pass then adds hit marks, the target's
	 * health bar and hit-chance label, followed by the reticle and the indicators.
	 */
	public void render(Graphics g)
	{
		if (!started) {
			return;
		}
		if (!needsRedraw)
		{
			drawOffscreenIndicators(g);
			return;
		}
		this.graphics = g;

		needsRedraw = false;
		this.midlet.sprites.setClipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);

		this.midlet.sprites.fillClip(g, 0);

		// Converts the camera centre to a top-left corner; tile and sprite drawing below subtract
		// cameraX/cameraY.
		cameraX = (cameraTargetX - viewWidth / 2);
		cameraY = (cameraTargetY - viewHeight / 2);

		// Visible tile span with margins. For example, a 128-pixel-wide view, 16-pixel tiles and
		// cameraX 56 give columns 3 to 3 + 8 + 1 = 12. Rows get two extra beyond the view height.
		int startTileX = cameraX / this.tileWidth;
		int startTileY = cameraY / this.tileHeight;
		int endTileX = startTileX + viewWidth / this.tileWidth + 1;
		int endTileY = startTileY + viewHeight / this.tileHeight + 2;

		for (int yIdx = startTileY; yIdx <= endTileY; yIdx++)
		{
			if ((yIdx >= 0) && (yIdx < this.mapRows))
			{
				for (int xIdx = startTileX; xIdx <= endTileX; xIdx++) {
					if ((xIdx >= 0) && (xIdx < this.mapColumns))
					{
						// -1 draws no floor; other values are read unsigned and added to tileBase.
						if (this.floorTiles[yIdx][xIdx] != -1) {
							int frame = this.tileBase + (this.floorTiles[yIdx][xIdx] & 0xFF);
							this.midlet.sprites.drawFrame(g, frame, xIdx * this.tileWidth - this.cameraX,
									yIdx * this.tileHeight - this.cameraY);
						}

						if ((0 == this.turnType) || (2 == this.turnType))
						{
							boolean done = false;
							if (this.midlet.gameScreen.targetMode)
							{
								done = true;
							}
							else if (this.midlet.gameScreen.itemMode)
							{
								done = true;
							}
							if (!done) {
								// The grenade cursor shows only while actionState is 5 and neither
								// the target menu nor the item menu is open.
								if (5 == this.midlet.gameScreen.actionState)
								{
									drawTileCursor(g, (byte)xIdx, (byte)yIdx);
								}
							}
						}

						// entities are drawn one column behind the floor so they overlap correctly
						if ((xIdx != startTileX) && (xIdx - 1 >= 0)) {
							drawTileEntities(g, xIdx - 1, yIdx);
							// Columns endTileX - 1 and endTileX also draw their own entities.
							if ((xIdx == endTileX) || (xIdx == endTileX - 1)) {
								drawTileEntities(g, xIdx, yIdx);
							}
						}
					}
				}
			}
		}
		// Active blast markers (state 3) draw over the floor and entities.
		for (int i = this.markerBase; i < this.markerBase + 9; i++) {
			if (3 == this.markers[i].state) {
				this.markers[i].draw(g);
			}
		}

		// A second pass over the same tiles, so hit marks, health bars and labels draw over every
		// sprite.
		for (int yIdx = startTileY; yIdx <= endTileY; yIdx++)
		{
			if ((yIdx >= 0) && (yIdx < this.mapRows))
			{
				for (int xIdx = startTileX; xIdx <= endTileX; xIdx++) {
					if ((xIdx >= 0) && (xIdx < this.mapColumns) && (this.tileObjects[yIdx][xIdx] >= 0))
					{
						int index = this.tileObjects[yIdx][xIdx] & 0x3F;
						Entity dude;

						switch (this.tileObjects[yIdx][xIdx] & 0xC0)
						{
						case 0:
							dude = this.players[index];
							if (((this.turnType == 1) || (this.turnType == 3)) && (0 != this.hitEffectType)
									&& (index == this.enemies[this.activeIndex].stats[12])) {
								drawHitMark(g, dude);
							}
							break;
						case 64:
							dude = this.enemies[index];
							if (((0 == this.turnType) || (2 == this.turnType)) && (0 != this.hitEffectType)
									&& (index == this.players[this.activeIndex].stats[12])) {
								drawHitMark(g, dude);
							}

							// The health bar and hit chance appear only for the active asset's
							// seen, standing target, while no death is settling and either the
							// fire menu or actionState 4 is shown.
							if ((0 != dude.mVisibilityBits) &&
									(4 != dude.state) &&
									(3 != dude.state) &&
									(false == missionPending) &&
									((GameScreen.MENU_FIRE == this.midlet.gameScreen.menuMode) || (4 == this.midlet.gameScreen.actionState)) &&
									((0 == this.turnType) || (2 == this.turnType)) &&
									(index == this.players[this.activeIndex].stats[12]))
							{
								g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
								drawHealthBar(g, dude, 1 + (xIdx * this.tileWidth - this.cameraX - this.tileWidth / 2),
										yIdx * this.tileHeight - this.cameraY);
								// The fire menu row picks the aim mode; only modes 0 to 2 show a
								// percentage.
								int	aimMode = this.midlet.gameScreen.pageIndex + this.midlet.gameScreen.rowIndex;
								if ((GameScreen.MENU_FIRE == this.midlet.gameScreen.menuMode) && (aimMode >= 0) && (aimMode <= 2))
								{
									short chance = this.players[this.activeIndex].hitChance(aimMode);

									// The displayed chance uses the same cap as updateShooting: 99
									// or more shows as 95.
									if (chance >= 99)
										chance = 95;

									int tarX = dude.posX - this.cameraX;
									// tarY is negative, measured up from the view's bottom edge.
									// The label is added only when the target is more than 4
									// pixels above that edge, not within 6 pixels of the right
									// edge, and the asset is not already shooting.
									int tarY = -(this.viewHeight - (dude.posY - this.cameraY));
									if ((tarY < -4) && (tarX < this.viewWidth - 6) && (this.players[this.activeIndex].state != 2))
									{
										this.midlet.gameScreen.addMessage(new StringBuffer().append(chance).append("%").toString(), tarX - 2,
												tarY + 10, 1, 0, -1);
									}
								}
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
		if (hasActiveTarget)
			drawTargetReticle();
		drawOffscreenIndicators(g);
	}

	/**
	 * Draws whatever occupies tile (tileX, tileY): assets, enemies seen by some asset and not in
	 * state 4, and map markers. The active entity on the acting side also gets its overlay. Its
	 * muzzle flash is drawn before the sprite when facing 0 and after it otherwise, so the sprite
	 * covers the flash only when facing up.
	 */
	public void drawTileEntities(Graphics g, int tileX, int tileY)
	{
		if ((this.tileObjects[tileY][tileX] < 0) && ((this.tileObjects[tileY][tileX] & 0x3F) == -1)) {
			return;
		}
		int index = this.tileObjects[tileY][tileX] & 0x3F;

		Entity dude;

		// Empty tiles (-1) mask to 0xC0 and fall to the default branch.
		switch (this.tileObjects[tileY][tileX] & 0xC0)
		{
		case 0:
			dude = this.players[index];
			if (((this.turnType == 0) || (this.turnType == 2)) && (index == this.activeIndex))
			{
				drawEntityOverlay(g, dude, dude.stats[12] != -1 && dude.stats[12] != 255 ? this.enemies[dude.stats[12]] : null);
			}

			if ((0 != this.turnType) && (2 != this.turnType)) {
				dude.draw(g);
			} else if (0 == dude.facing) {
				if (this.showMuzzleFlash) {
					drawMuzzleFlash(g, index);
				}
				dude.draw(g);
			}
			else {
				dude.draw(g);
				if (this.showMuzzleFlash) {
					drawMuzzleFlash(g, index);
				}
			}
			break;
		case 64:
			dude = this.enemies[index];
			// Living type 4 enemies get a 2-pixel red tile border drawn before their sprite.
			if ((0 != dude.mVisibilityBits) && (4 != dude.state))
			{
				if ((4 == dude.type) && (dude.isAlive())) {
					drawTileOutline(this.graphics, (byte)tileX, (byte)tileY, (byte)1, 255, 0, 0);
					drawTileOutline(this.graphics, (byte)tileX, (byte)tileY, (byte)2, 255, 0, 0);
				}
				if (((this.turnType == 1) || (this.turnType == 3)) && (index == this.activeIndex))
				{
					drawEntityOverlay(g, dude, dude.stats[12] != -1 && dude.stats[12] != 255 ? this.players[dude.stats[12]] : null);
				}

				if ((1 != this.turnType) && (3 != this.turnType)) {
					dude.draw(g);
				} else if (0 == dude.facing) {
					if (this.showMuzzleFlash) {
						drawMuzzleFlash(g, index);
					}
					dude.draw(g);
				}
				else {
					dude.draw(g);
					if (this.showMuzzleFlash) {
						drawMuzzleFlash(g, index);
					}
				}
			}
			break;

		case 128:
			dude = this.markers[index];
			this.midlet.sprites.drawFrame(g, this.midlet.sprites.sequenceFrameIds[30], dude.posX - this.cameraX,
					dude.posY - this.cameraY);
			break;
		default:
			break;
		}
	}

	/**
	 * Refills stats[10] of every entity in p with 60 plus a fifth of stats[1] to stats[4], the
	 * same formula used at turn start.
	 */
	public void recalcApCosts(Entity[] p)
	{
		for (int i = 0; i < p.length; i++) {
			p[i].stats[10] = (short)(60 + (p[i].stats[1] + p[i].stats[2] +
					p[i].stats[3] + p[i].stats[4]) / 5);
		}
	}

	/**
	 * Ends an enemy interrupt. It restores the saved turn type and index, then moves forward,
	 * wrapping, to the first living asset and refreshes that asset's camera target. If no asset is
	 * alive after nPlayers tries, it only prints a message.
	 */
	void restorePlayerTurn()
	{
		this.turnType = this.savedTurnType;
		this.activeIndex = this.savedIndex;

		int tries = 0;
		do
		{
			if (false != this.players[this.activeIndex].isAlive())
			{
				this.midlet.gameScreen.targetMode = false;
				this.midlet.gameScreen.itemMode = false;
				this.midlet.gameScreen.dirty = true;

				updateActiveTarget();
				return;
			}
			this.activeIndex += 1;
			if (this.activeIndex >= this.nPlayers) {
				this.activeIndex = 0;
			}
			tries++;
		} while (tries < this.nPlayers);
		System.out.println("Error RestorePlayerTurn(): all assets are dead.");
	}

	/**
	 * Refreshes the active entity's target and camera destination through refreshTarget. Dead
	 * entities and unknown turn types are left alone.
	 */
	public void updateActiveTarget()
	{
		if ((0 == this.turnType) || (2 == this.turnType)) {
			if (this.players[this.activeIndex].isAlive())
				this.players[this.activeIndex].refreshTarget();
		} else if ((1 == this.turnType) || (3 == this.turnType)) {
			if (this.enemies[this.activeIndex].isAlive()) {
				this.enemies[this.activeIndex].refreshTarget();
			}
		}
	}

	/**
	 * Shows the reticle for any index other than -1 and hides it for -1. In every case it clears
	 * hasTarget and restarts the reticle shake.
	 */
	public void setTargetAt(int index, Entity dude) {
		this.hasTarget = false;
		this.hasActiveTarget = true;
		this.shakeFrame = 0;
		if (index != -1) {
			this.hasActiveTarget = true;
		}
		else
		{
			this.hasActiveTarget = false;
			this.hasTarget = false;
			this.shakeFrame = 0;
		}
	}

	/**
	 * Suspends the player turn so enemy index can act at once. It saves the turn type and index,
	 * switches to turnType 3, and points both activeIndex and activeEnemyIndex at that enemy.
	 */
	void startEnemyTurn(int index) {
		this.savedTurnType = this.turnType;
		this.savedIndex = this.activeIndex;

		this.turnType = 3;
		this.activeIndex = index;
		this.activeEnemyIndex = index;

		updateActiveTarget();

		this.midlet.gameScreen.dirty = true;
	}

	/**
	 * Activates blast marker markerIdx at pixel (x, y). State 3 makes render and updateTurn
	 * animate it, and its stats[0] counter and animation restart from zero.
	 */
	public void placeMarker(int markerIdx, int x, int y) {
		this.markers[markerIdx].state = 3;
		this.markers[markerIdx].posX = x;
		this.markers[markerIdx].posY = y;
		this.markers[markerIdx].stats[0] = 0;

		this.markers[markerIdx].animMode = 0;
		this.markers[markerIdx].frameIndex = 0;
		this.markers[markerIdx].facing = 0;
		this.markers[markerIdx].targetFacing = 0;
	}

	/**
	 * Starts the player turn. It resets every enemy's per-turn flags, and for each living asset
	 * refills action points, recomputes its FOV and the enemies it sees, and marks the asset
	 * itself visible. Finally turnType becomes 0 and the active asset's camera target is
	 * refreshed.
	 */
	public void startAssetTurn()
	{
		this.midlet.gameScreen.menuMode = 6;
		this.hasActiveTarget = false;

		for (int i = 0; i < this.nEnemies; i++)
		{
			this.enemies[i].done = false;
			this.enemies[i].pendingAct = false;
			this.enemies[i].hasActed = false;
		}

		this.activeIndex = 0;

		for (int i = 0; i < this.nPlayers; i++) {
			Entity dude = this.players[i];

			if (null == dude) {
				System.out.println("Error CGame.StartAssetTurn(): cannot reference array of entity assets.");
				return;
			}
			if (false == dude.isAlive())
			{
				if (i >= this.nPlayers)
				{
					System.out.println("Error CGame.StartAssetTurn(): all assets are dead. mission should have failed.");
					return;
				}
			}
			else
			{
				// activeIndex starts at 0 and changes only while the asset it names is dead, so it
				// ends on asset 0 if alive, otherwise on the first living asset.
				if (false == this.players[this.activeIndex].isAlive())
					this.activeIndex = i;

				dude.stats[10] = (short)(60 + (dude.stats[1] + dude.stats[2] +
						dude.stats[3] + dude.stats[4]) / 5);

				dude.hasActed = false;

				dude.computeFov();

				dude.updateVisibility();

				// Setting the low four bits gives the asset a nonzero visibility mask, so
				// refreshTarget moves the camera for it and its moves animate instead of jumping.
				dude.mVisibilityBits |= 0xF;
			}
		}
		this.turnType = 0;
		this.midlet.gameScreen.actionState = 1;
		updateActiveTarget();
	}

	/**
	 * Starts the enemy phase. It resets the turn counter to 1, refills each enemy's action points,
	 * clears its flags and recomputes which assets see it. It then calls nextTurn with activeIndex
	 * -1, so enemy 0 acts first.
	 */
	public void startEnemyPhase()
	{
		this.midlet.gameScreen.turnNumber = 1;

		this.hasActiveTarget = false;

		for (int i = 0; i < this.nEnemies; i++) {
			Entity dude = this.enemies[i];
			dude.stats[10] = (short)(60 + (dude.stats[1] + dude.stats[2] + dude.stats[3] + dude.stats[4]) / 5);
			dude.done = false;
			dude.hasActed = false;
			dude.pendingAct = false;
			// Each enemy's visibility to the assets is refreshed before any enemy acts.
			dude.beginTurn(i);
		}

		this.turnType = 1;
		this.activeIndex = -1;

		nextTurn();
		this.midlet.gameScreen.actionState = 0;
	}

	/**
	 * Requests a redraw and arms hasTarget, so the next overlay draw registers the active entity's
	 * target.
	 */
	public void beginTurn() {
		this.needsRedraw = true;
		this.hasTarget = true;

		updateActiveTarget();
	}

	/**
	 * Per-tick game update. While deaths are settling it only runs resolveTurn. Otherwise it steps
	 * the active entity for the current turn type, switching to an enemy interrupt or to the next
	 * enemy when due. Every marker is then stepped, and the camera centre moves one step toward
	 * its destination.
	 */
	public void updateTurn() {
		if (!started)
			return;

		if (missionPending) {
			resolveTurn();
			this.midlet.gameScreen.repaint = true;
		} else {
			int enemy;
			switch (this.turnType) {
			case 0:
				// During the player turn, once no shot, flash or hit effect is in progress, the
				// first living enemy that setVisibleTo flagged pendingAct and that has not acted
				// interrupts through startEnemyTurn.
				if ((this.shotsRemaining <= 0) && (false == this.showMuzzleFlash) &&
						(0 == this.hitEffectType)) {
					for (enemy = 0; enemy < this.nEnemies; enemy++) {
						if ((this.enemies[enemy].isAlive()) && (this.enemies[enemy].pendingAct) && (false == this.enemies[enemy].hasActed)) {
							startEnemyTurn(enemy);
							return;
						}
					}
				}
				this.players[this.activeIndex].step(this.activeIndex);
				break;
			case 1:
				this.enemies[this.activeIndex].step(this.activeIndex);
				// An enemy's turn ends when step sets done; the turn counter grows only if that
				// enemy survived.
				if (this.enemies[this.activeIndex].done) {
					if (this.enemies[this.activeIndex].isAlive()) {
						this.midlet.gameScreen.turnNumber += 1;
					}
					this.midlet.gameScreen.dirty = true;

					this.enemies[this.activeIndex].pendingAct = false;

					if (false == isOver()) {
						nextTurn();
					}
				}
				break;
			case 2:
				this.players[this.activeIndex].step(this.activeIndex);
				break;
			case 3:
				this.enemies[this.activeEnemyIndex].step(this.activeEnemyIndex);
				// The interrupting enemy yields only after its last shot and hit effect finish.
				// canWake both tests the later enemies and marks the one it accepts as acted.
				if (this.enemies[this.activeEnemyIndex].done && (this.shotsRemaining <= 0) && (0 == this.hitEffectType)) {
					this.enemies[this.activeEnemyIndex].pendingAct = false;

					this.enemies[this.activeEnemyIndex].hasActed = true;

					for (enemy = this.activeEnemyIndex + 1; enemy < this.nEnemies; enemy++) {
						if (this.enemies[enemy].canWake()) {
							this.activeEnemyIndex = enemy;
							this.activeIndex = this.activeEnemyIndex;

							updateActiveTarget();

							break;
						}
					}

					// The loop reached the end with no enemy waking, so control returns to the
					// players.
					if (enemy >= this.nEnemies) {
						this.activeEnemyIndex = 0;
						restorePlayerTurn();
					}
				}
				break;
			default:
				break;
			}
		}

		for (int i = 0; i < this.nMarkers; i++) {
			this.markers[i].step(i);
		}

		// ease the camera towards its destination
		if (this.cameraTargetX != this.cameraX2)
		{
			// Each tick covers a fifth of the remaining distance; for example, destination 200
			// from 100 gives 20. A positive step is limited to one tile width, so 16 with 16-pixel
			// tiles.
			int dif = (this.cameraX2 - this.cameraTargetX) / 5;

			if (dif > this.tileWidth) {
				dif = this.tileWidth;
			}

			// When the fifth rounds to zero, the camera moves one pixel toward the destination;
			// for example, 102 from 100 gives 0 and then +1.
			if (dif == 0) {
				if (this.cameraX2 < this.cameraTargetX) {
					dif = -1;
				} else {
					dif = 1;
				}
			}
			this.cameraDeltaX = dif;
			this.cameraTargetX += dif;
			this.needsRedraw = true;
		}
		else
		{
			this.cameraDeltaX = 0;
		}

		if (this.cameraTargetY != this.cameraY2)
		{
			int dif = (this.cameraY2 - this.cameraTargetY) / 5;
			if (dif > this.tileHeight) {
				dif = this.tileHeight;
			}
			if (dif == 0) {
				if (this.cameraY2 < this.cameraTargetY) {
					dif = -1;
				} else {
					dif = 1;
				}
			}
			this.cameraDeltaY = dif;
			this.cameraTargetY += dif;
			this.needsRedraw = true;
		}
		else
		{
			this.cameraDeltaY = 0;
		}
	}

	/**
	 * A map entity: player asset (type 0), enemy (types 1, 2 and 4), map marker (3) or blast
	 * marker (6). Its state drives step: 0 idle, 1 moving, 2 shooting, 3 knocked down and sliding,
	 * 4 finished and no longer drawn, 5 turning, 6 throwing. Positions are in map pixels, and most
	 * methods read and write the enclosing Game's grids and shared fields.
	 */
	public class Entity
	{
		SpriteEngine.Mode currentMode;
		SpriteEngine.Strip currentStrip;
		SpriteEngine.Frame currentFrame;
		/**
		 * Indexed slots: 1 to 3 attributes, 4 maximum health, 5 weapon item or -1, 6 armour item,
		 * 7 cursor tile, 8 initial enemy facing, 9 current health, 10 action points, 11 weapon
		 * slot, 12 target index (-1 none, 255 cursor tile). Slot 0 selects enemy behaviour and
		 * counts blast-marker frames.
		 */
		short[] stats;
		/**
		 * For enemies, patrol tiles packed as column << 16 | row. For player assets, one packed
		 * entry per carried weapon, with ammunition in bits 8 to 15.
		 */
		int[] patrolPoints;
		/**
		 * Bit i is set when asset i sees this entity. 0 means unseen: enemies with 0 are hidden,
		 * and their movement and turning jump instead of animating.
		 */
		byte mVisibilityBits;
		SpriteEngine.Animation animation;
		boolean done;
		boolean hasActed;
		boolean enabled;
		boolean pendingAct;
		int state;
		int animMode;
		int alertLevel;
		/**
		 * Sprite strip 0 to 3, as tryMove assigns them: 0 up, 1 right, 2 down, 3 left.
		 */
		int facing;
		int frameIndex;
		int frameTimer;
		/**
		 * Eight-way direction 0 to 7, clockwise from up, with odd values diagonal. tryMove
		 * compares it with the move direction, and computeFov picks the cone from it.
		 */
		int facingDir;
		int homeX;
		int homeY;
		int groupId;
		int patrolIndex;
		int posX;
		int posY;
		/**
		 * State to enter when the current turn completes, or -1 for idle. fire and throwGrenade
		 * use it to resume after turning.
		 */
		int pendingState;
		int prevX;
		int prevY;
		/**
		 * Tile this entity occupies in tileObjects; updateMovement frees it when the entity enters
		 * a new tile.
		 */
		int tileX;
		int tileY;
		/**
		 * Pixels per animate call: 3 for straight steps and knock-backs, 5 for diagonal steps.
		 */
		int moveSpeed;
		int targetFacing;
		int targetX;
		int targetY;
		int type;

		/**
		 * Places the entity at pixel (tileX*tileWidth, tileY*tileHeight) with its target on the
		 * same point, so it starts at rest. The tile size must already be set by loadLevel.
		 */
		public Entity(int type, int tileX, int tileY)
		{
			this.type = type;
			targetX = posX = tileX * Game.this.tileWidth;
			targetY = posY = tileY * Game.this.tileHeight;
			this.tileX = tileX;
			homeX = tileX;
			this.tileY = tileY;
			homeY = tileY;
			startAnimMode(1);
			// -1 passes setTargetFacing's check, so targetFacing starts at -1 until a facing is
			// chosen.
			setTargetFacing(-1);
			enabled = false;
			groupId = -1;
			alertLevel = 0;
			patrolIndex = 0;
			done = false;
			pendingState = -1;
		}

		/**
		 * For a player asset: marks each enemy inside its FOV rectangle with a clear line as seen.
		 * While the game screen's tip flags are set, it also shows a first-sighting tip for
		 * soldiers and for turrets, once each. The bit set is the one for Game.activeIndex, not
		 * for this entity's own index.
		 */
		public void updateVisibility()
		{
			computeFov();
			for (int i = 0; i < Game.this.nEnemies; i++) {
				Entity enemy = Game.this.enemies[i];
				if (isAlive() && hasClearLine(enemy.posX / Game.this.tileWidth, enemy.posY / Game.this.tileHeight) && canSeeEntity(enemy)) {
					enemy.mVisibilityBits |= 1 << Game.this.activeIndex;
					if (enemy.type == 1) {
						if (Game.this.midlet.gameScreen.showSoldierTip) {
							Game.this.midlet.gameScreen.showSoldierTip = false;
							Game.this.midlet.gameScreen.infoText = "You have spotted an\nenemy soldier.  Press\nthe action button to\nfire or choose fire\nfrom the asset menu.\nGet in closer range\nfor higher accuracy.";
						}
					} else if (enemy.type == 2 && Game.this.midlet.gameScreen.showTurretTip) {
						Game.this.midlet.gameScreen.showTurretTip = false;
						Game.this.midlet.gameScreen.infoText = "You have spotted an\nenemy turret. Keep away\nfrom them as they can\neasily rip you apart.\nThey are vulnerable\nfrom behind though.";
					}
				}
			}
		}

		/**
		 * Sets or clears asset playerIndex's bit in enemy enemyIndex's mask, based on this
		 * entity's view. Out-of-range indexes change nothing.
		 */
		public void updateVisibilityFor(int enemyIndex, int playerIndex)
		{
			if (enemyIndex >= 0 && enemyIndex < Game.this.nEnemies) {
				if (playerIndex >= 0 && playerIndex < Game.this.nPlayers) {
					Entity enemy = Game.this.enemies[enemyIndex];
					computeFov();
					if (isAlive() && hasClearLine(enemy.posX / Game.this.tileWidth, enemy.posY / Game.this.tileHeight) && canSeeEntity(enemy)) {
						enemy.mVisibilityBits |= 1 << playerIndex;
					} else {
						enemy.mVisibilityBits &= ~(1 << playerIndex);
					}
				}
			}
		}

		/**
		 * Writes this entity's vision rectangle into Game's fov fields, in tile units. Depth is
		 * stats[1] / 10 tiles and the width reaches half that to each side; for example, stats[1]
		 * 60 facing right from tile (10, 5) covers columns 10 to 16 and rows 2 to 8. Type 2 uses
		 * its fixed stats[8] direction. Lower bounds clip at 0, upper bounds are capped by
		 * viewWidth and viewHeight, and an invalid direction leaves the previous values.
		 */
		public void computeFov()
		{
			int col = posX / Game.this.tileWidth;
			int row = posY / Game.this.tileHeight;
			int range = stats[1] / 10;
			int half = range / 2;
			int dir;
			if (2 == type) {
				dir = stats[8];
			} else {
				dir = facingDir;
			}
			// Diagonals fold into the vertical cones: 1 and 7 look up, 3 and 5 look down.
			switch (dir) {
			case 0:
			case 1:
			case 7:
				Game.this.fovLeft = col - half;
				Game.this.fovTop = row - range;
				Game.this.fovRight = col + half;
				Game.this.fovBottom = row;
				break;
			case 2:
				Game.this.fovLeft = col;
				Game.this.fovTop = row - half;
				Game.this.fovRight = col + range;
				Game.this.fovBottom = row + half;
				break;
			case 3:
			case 4:
			case 5:
				Game.this.fovLeft = col - half;
				Game.this.fovTop = row;
				Game.this.fovRight = col + half;
				Game.this.fovBottom = row + range;
				break;
			case 6:
				Game.this.fovLeft = col - range;
				Game.this.fovTop = row - half;
				Game.this.fovRight = col;
				Game.this.fovBottom = row + half;
				break;
			default:
				System.out.println("Error CalcualteFOV(): FOV calculation failed.");
				return;
			}
			if (Game.this.fovLeft < 0) {
				Game.this.fovLeft = 0;
			}
			if (Game.this.fovTop < 0) {
				Game.this.fovTop = 0;
			}
			if (Game.this.fovRight > Game.this.viewWidth) {
				Game.this.fovRight = Game.this.viewWidth;
			}
			if (Game.this.fovBottom > Game.this.viewHeight) {
				Game.this.fovBottom = Game.this.viewHeight;
			}
		}

		/**
		 * True when the other entity is within distance 3 by distanceTo, which measures in pixels.
		 */
		public boolean isNearby(Entity other)
		{
			if (null == other) {
				return false;
			}
			if (distanceTo(other) > 3) {
				return false;
			}
			return true;
		}

		// Bresenham walk from this entity's tile; walls of type 2 block the line
		public boolean hasClearLine(int x, int y)
		{
			byte dx = (byte)(x - posX / Game.this.tileWidth);
			byte dy = (byte)(y - posY / Game.this.tileHeight);
			int stepX;
			if (dx >= 0) {
				stepX = 1;
			} else {
				stepX = -1;
				dx = (byte)-dx;
			}
			int stepY;
			if (dy >= 0) {
				stepY = 1;
			} else {
				stepY = -1;
				dy = (byte)-dy;
			}
			byte dx2 = (byte)(dx << 1);
			byte dy2 = (byte)(dy << 1);
			byte cx = (byte)(posX / Game.this.tileWidth);
			byte cy = (byte)(posY / Game.this.tileHeight);
			// Walks the major axis, checking each tile after the start up to and including the
			// target; tiles off the map never block. For example, from (2, 2) to (5, 3) it checks
			// (3, 2), (4, 3) and (5, 3).
			if (dx > dy) {
				byte err = (byte)(dy2 - dx);
				for (int i = 0; i <= dx - 1; i++) {
					if (err >= 0) {
						err -= dx2;
						cy += stepY;
					}
					err += dy2;
					cx += stepX;
					if (cx >= 0 && cx < Game.this.mapColumns && cy >= 0 && cy < Game.this.mapRows && Game.this.wallTypes[cy][cx] == 2) {
						return false;
					}
				}
				return true;
			}
			byte err = (byte)(dx2 - dy);
			for (int i = 0; i <= dy - 1; i++) {
				if (err >= 0) {
					err -= dy2;
					cx += stepX;
				}
				err += dx2;
				cy += stepY;
				if (cx >= 0 && cx < Game.this.mapColumns && cy >= 0 && cy < Game.this.mapRows && Game.this.wallTypes[cy][cx] == 2) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Tests whether target can be shot. With a null target, index is looked up in the opposite
		 * side's array. The target must be alive and not behind a blocking wall. Assets also need
		 * the target seen by some asset, and enemies need it inside their own FOV rectangle.
		 * Finally, the weapon must reach it.
		 */
		public boolean isTargetable(int index, Entity target)
		{
			if (null == target) {
				switch (this.type) {
				case 0:
					if (index >= 0 && index < Game.this.nEnemies) {
						target = Game.this.enemies[index];
						break;
					}
					return false;
				case 1:
				case 2:
				case 4:
					if (index >= 0 && index < Game.this.nPlayers) {
						target = Game.this.players[index];
						break;
					}
					return false;
				default:
					return false;
				}
			}
			if (false == target.isAlive()) {
				return false;
			}
			if (false == hasClearLine(target.posX / Game.this.tileWidth, target.posY / Game.this.tileHeight)) {
				return false;
			}
			switch (this.type) {
			case 0:
				if (0 == target.mVisibilityBits) {
					return false;
				}
				break;
			case 1:
			case 2:
			case 4:
				if (false == canSeeEntity(target)) {
					return false;
				}
				break;
			default:
				return false;
			}
			return inRange(target);
		}

		/**
		 * Accepts every tile.
		 */
		public boolean canMoveTo(short x, short y)
		{
			return true;
		}

		/**
		 * Starts a turn to newFacing and newFacingDir. If the entity already faces that way, it
		 * returns false and spends nothing; with too few action points it sets done and returns
		 * false. Otherwise the cost is deducted and state 5 lets updateTurning rotate the sprite.
		 */
		public boolean turnTo(int cost, int newFacing, int newFacingDir)
		{
			if (newFacingDir == this.facingDir && facing == newFacing) {
				return false;
			}
			if (stats[10] < cost) {
				done = true;
				return false;
			}
			stats[10] -= cost;
			setTargetFacing(newFacing);
			this.facingDir = newFacingDir;
			state = 5;
			return true;
		}

		/**
		 * Fills each tile of the FOV rectangle with an inset square coloured by wall type (0
		 * green, 1 blue, 2 red, others cyan), then restores the previous colour.
		 */
		public void drawFov()
		{
			if (null == Game.this.graphics) {
				return;
			}
			computeFov();
			Game.this.graphics.setClip(0, 0, Game.this.viewWidth, Game.this.viewHeight);
			int color = Game.this.graphics.getColor();
			for (int row = Game.this.fovTop; row <= Game.this.fovBottom; row++) {
				for (int col = Game.this.fovLeft; col <= Game.this.fovRight; col++) {
					if (row >= 0 && row < Game.this.mapRows && col >= 0 && col < Game.this.mapColumns) {
						int red = 0;
						int green = 255;
						int blue = 255;
						switch (Game.this.wallTypes[row][col]) {
						case 0:
							red = 0;
							green = 255;
							blue = 0;
							break;
						case 1:
							red = 0;
							green = 0;
							blue = 255;
							break;
						case 2:
							red = 255;
							green = 0;
							blue = 0;
							break;
						default:
							break;
						}
						Game.this.fillTileRect(Game.this.graphics, (byte)col, (byte)row, (byte)4, red, green, blue);
					}
				}
			}
			Game.this.graphics.setColor(color);
		}

		/**
		 * Turns toward map point (x, y) along the dominant axis, charging adjustedCost(4) unless
		 * free; ties between the axes choose the vertical direction. pendingState is kept only if
		 * a turn actually started. Otherwise it is reset to -1 and state stays as the caller set
		 * it.
		 */
		public void faceTowards(int x, int y, boolean free, int pendingState)
		{
			short cost = free ? (short)0 : adjustedCost(4);
			if (pendingState != -1) {
				this.pendingState = pendingState;
			}
			// dx and dy are positive when the point is left of or above the entity. For example, a
			// point 32 pixels left and 16 up gives dx 32 > dy 16, so facing 3 and direction 6.
			int dx = posX - x;
			int dy = posY - y;
			if (0 == dx) {
				if (0 == dy) {
					facingDir = targetFacing;
				} else if (dy > 0) {
					turnTo(cost, 0, 0);
				} else if (dy < 0) {
					turnTo(cost, 2, 4);
				}
			} else if (dx > 0) {
				if (0 == dy) {
					turnTo(cost, 3, 6);
				} else if (dy > 0) {
					if (dx > dy) {
						turnTo(cost, 3, 6);
					} else {
						turnTo(cost, 0, 0);
					}
				} else if (dy < 0) {
					if (dx > Math.abs(dy)) {
						turnTo(cost, 3, 6);
					} else {
						turnTo(cost, 2, 4);
					}
				}
			} else if (dx < 0) {
				if (0 == dy) {
					turnTo(cost, 1, 2);
				} else if (dy > 0) {
					if (Math.abs(dx) > dy) {
						turnTo(cost, 1, 2);
					} else {
						turnTo(cost, 0, 0);
					}
				} else if (dy < 0) {
					if (Math.abs(dx) > Math.abs(dy)) {
						turnTo(cost, 1, 2);
					} else {
						turnTo(cost, 2, 4);
					}
				}
			}
			if (5 != state) {
				this.pendingState = -1;
			}
		}

		/**
		 * Returns the same cost whatever the other entity is: a quarter turn of 4 points, adjusted
		 * by stats[3].
		 */
		public int turnCost(Entity other)
		{
			return adjustedCost(4);
		}

		/**
		 * Percent chance to hit the current target: weapon range in pixels times (mode bonus plus
		 * half the attribute above 50), divided by twice the distance. For example, range 80,
		 * bonus 40 and stats[1] 70 at distance 40 give 80 * 50 / 80 = 50. With no target it
		 * returns 0, and closer targets can exceed 100, which callers cap.
		 */
		short hitChance(int aimMode)
		{
			if (stats[12] < 0) {
				return 0;
			}
			Entity target;
			if (this.type == 0) {
				target = Game.this.enemies[stats[12]];
			} else {
				target = Game.this.players[stats[12]];
			}
			int dist = distanceTo(target);
			short weapon = stats[5];
			int range = Game.this.midlet.weaponRange[weapon] * Game.this.tileWidth;
			// A zero distance uses a divisor of 1.
			int divisor = dist * 2;
			if (divisor <= 0) {
				divisor = 1;
			}
			if (aimMode == 2) {
				return (short)(range * (Game.this.midlet.aimedHitBonus[weapon] + (stats[1] - 50) / 2) / divisor);
			}
			if (aimMode == 1) {
				return (short)(range * (Game.this.midlet.snapHitBonus[weapon] + (stats[3] - 50) / 2) / divisor);
			}
			if (aimMode == 0) {
				return (short)(range * (Game.this.midlet.burstHitBonus[weapon] + (stats[2] - 50) / 2) / divisor);
			}
			return 0;
		}

		/**
		 * Returns the first positive cost in the order snap, burst, aimed, rather than the
		 * smallest. An entity without a weapon gets 10000 from the first check.
		 */
		int minAttackCost()
		{
			if (attackCost(1) > 0) {
				return attackCost(1);
			}
			if (attackCost(0) > 0) {
				return attackCost(0);
			}
			if (attackCost(2) > 0) {
				return attackCost(2);
			}
			System.out.println("ERROR: all attack modes of weapon have 0 AP cost.");
			return 10000;
		}

		/**
		 * Current health as a percentage of stats[4]; a maximum of 0 or less is reported and
		 * treated as 1.
		 */
		public int healthPercent()
		{
			if (stats[4] <= 0) {
				System.out.println("Game Settings Error: entity with mData[4] <= 0 found!");
				return stats[9] * 100 / 1;
			}
			return stats[9] * 100 / stats[4];
		}

		/**
		 * Null gives 10000; otherwise the result is manhattan's weighted estimate to the other
		 * entity's position.
		 */
		public int distanceTo(Entity other)
		{
			if (null == other) {
				return 10000;
			}
			return manhattan(other.posX, other.posY);
		}

		/**
		 * Distance estimate: the larger axis difference plus half the smaller, so 30 and 10 give
		 * 35. Equal differences give 1.5 times one of them.
		 */
		public int manhattan(int x, int y)
		{
			if (Math.abs(posX - x) > Math.abs(posY - y)) {
				return Math.abs(posX - x) + Math.abs(posY - y) / 2;
			}
			return Math.abs(posX - x) / 2 + Math.abs(posY - y);
		}

		short adjustedCost(int cost)
		{
			return (short)(cost - cost * ((stats[3] - 50) / 2) / 100);
		}

		short attackCost(int aimMode)
		{
			if (stats[5] < 0) {
				return 10000;
			}
			short weapon = stats[5];
			if (aimMode == 2) {
				return (short)(Game.this.midlet.apCostAimed[weapon] - Game.this.midlet.apCostAimed[weapon] * ((stats[1] - 50) / 2) / 100);
			}
			if (aimMode == 1) {
				return (short)(Game.this.midlet.apCostSnap[weapon] - Game.this.midlet.apCostSnap[weapon] * ((stats[3] - 50) / 2) / 100);
			}
			if (aimMode == 0) {
				return (short)(Game.this.midlet.apCostBurst[weapon] - Game.this.midlet.apCostBurst[weapon] * ((stats[2] - 50) / 2) / 100);
			}
			return -1;
		}

		/**
		 * True if any of the three aim modes has a positive cost that the current action points
		 * cover. Without a weapon every mode costs 10000.
		 */
		public boolean canAttack()
		{
			for (int i = 0; i < 3; i++) {
				if (attackCost(i) > 0 && stats[10] >= attackCost(i)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Reads the ammunition bits 8 to 15 of the active weapon entry.
		 */
		public boolean hasAmmo()
		{
			short slot = stats[11];
			return (patrolPoints[slot] & 0xff00) > 0;
		}

		/**
		 * Puts the entity into state 3 and slides it away from the hit point (x, y), clearing its
		 * target and marking it as having acted. A shot refreshes the camera; a blast compares the
		 * entity's position with the blast point and may set state 4 at once. Non-turrets turn to
		 * face the source, and turrets switch to animation mode 0.
		 */
		public void knockDown(int x, int y, boolean exploded)
		{
			prevX = posX;
			prevY = posY;
			state = 3;
			stats[12] = -1;
			if (false == exploded) {
				refreshTarget();
			} else if (posX * Game.this.tileWidth == x / Game.this.tileWidth && posY * Game.this.tileHeight == y / Game.this.tileHeight) {
				state = 4;
			}
			pendingAct = false;
			hasActed = true;
			startAnimMode(2);
			if (2 == this.type) {
				startAnimMode(0);
			}
			if (Math.abs(x - posX) > Math.abs(y - posY)) {
				if (x > posX) {
					if (this.type != 2) {
						turnToward(1);
					}
				} else if (this.type != 2) {
					turnToward(3);
				}
			} else if (y > posY) {
				if (this.type != 2) {
					turnToward(2);
				}
			} else if (this.type != 2) {
				turnToward(0);
			}
			// knock the body away from the source of the hit
			int dist = Math.abs(x - posX) + Math.abs(y - posY);
			// The push shrinks with distance: 1024 / dist pixels, split along the axes. For
			// example, a source 32 pixels to the left pushes 32 pixels right, and one 16 pixels to
			// the left pushes 64. A source on the same point leaves the entity in place.
			if (dist > 0) {
				int push = 1024 / dist;
				targetX += push * (posX - x) / dist;
				targetY += push * (posY - y) / dist;
				moveSpeed = 3;
			} else {
				targetX = posX;
				targetY = posY;
			}
		}

		/**
		 * Alive means not knocked down (3) or finished (4), with health above zero.
		 */
		public boolean isAlive()
		{
			if (3 != state && 4 != state) {
				if (stats[9] <= 0) {
					return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Handles one directional command: 0 up, 2 right, 4 down and 6 left cost 10, diagonals
		 * cost 14, both adjusted by stats[3]. If the entity faces elsewhere, it spends a turn
		 * instead of moving. Otherwise it takes the step when the destination tile is empty floor
		 * or a map marker. Assets short of points get an error and end the action; assets also
		 * refresh their camera target afterwards.
		 */
		public void tryMove(int direction)
		{
			boolean valid = false;
			int cost = 0;
			int newFacingDir = 0;
			int newFacing = 0;
			int nextX = 0;
			int nextY = 0;
			if (0 == direction) {
				valid = true;
				cost = 10;
				newFacingDir = 0;
				newFacing = 0;
				nextX = posX;
				nextY = posY - Game.this.tileHeight;
			} else if (4 == direction) {
				valid = true;
				cost = 10;
				newFacingDir = 4;
				newFacing = 2;
				nextX = posX;
				nextY = posY + Game.this.tileHeight;
			} else if (6 == direction) {
				valid = true;
				cost = 10;
				newFacingDir = 6;
				newFacing = 3;
				nextX = posX - Game.this.tileWidth;
				nextY = posY;
			} else if (2 == direction) {
				valid = true;
				cost = 10;
				newFacingDir = 2;
				newFacing = 1;
				nextX = posX + Game.this.tileWidth;
				nextY = posY;
			} else if (1 == direction) {
				valid = true;
				cost = 14;
				newFacingDir = 1;
				newFacing = 0;
				nextX = posX + Game.this.tileWidth;
				nextY = posY - Game.this.tileHeight;
			} else if (7 == direction) {
				valid = true;
				cost = 14;
				newFacingDir = 7;
				newFacing = 0;
				nextX = posX - Game.this.tileWidth;
				nextY = posY - Game.this.tileHeight;
			} else if (5 == direction) {
				valid = true;
				cost = 14;
				newFacingDir = 5;
				newFacing = 2;
				nextX = posX - Game.this.tileWidth;
				nextY = posY + Game.this.tileHeight;
			} else if (3 == direction) {
				valid = true;
				cost = 14;
				newFacingDir = 3;
				newFacing = 2;
				nextX = posX + Game.this.tileWidth;
				nextY = posY + Game.this.tileHeight;
			}
			if (valid) {
				// actionState 2 skips the turning step, and actionState 3 skips the move.
				if (facingDir != newFacingDir && Game.this.midlet.gameScreen.actionState != 2) {
					if (stats[10] < adjustedCost(4) && this.type == 0) {
						Game.this.midlet.gameScreen.errorText = "Not enough AP";
						Game.this.midlet.gameScreen.errorTimer = 1000;
						Game.this.midlet.gameScreen.onActionFailed();
						done = true;
						return;
					}
					turnTo(adjustedCost(4), newFacing, newFacingDir);
				} else if (Game.this.midlet.gameScreen.actionState != 3) {
					if (stats[10] < adjustedCost(cost) && this.type == 0) {
						Game.this.midlet.gameScreen.errorText = "Not enough AP";
						Game.this.midlet.gameScreen.errorTimer = 1000;
						Game.this.midlet.gameScreen.onActionFailed();
						done = true;
						return;
					}
					targetFacing = facing;
					if (nextX >= 0 && nextY >= 0 && nextX < Game.this.mapColumns * Game.this.tileWidth && nextY < Game.this.mapRows * Game.this.tileHeight) {
						// Rounding up gives the exact tile for tile-aligned positions and the next
						// tile otherwise.
						int col = (nextX + Game.this.tileWidth - 1) / Game.this.tileWidth;
						int row = (nextY + Game.this.tileHeight - 1) / Game.this.tileHeight;
						boolean onMarker = false;
						switch (Game.this.tileObjects[row][col] & 0xc0) {
						case 128:
							onMarker = true;
							break;
						default:
							break;
						}
						// && binds before ||, so a marker tile can be entered whatever its wall
						// type.
						if (Game.this.tileObjects[row][col] == -1 && Game.this.wallTypes[row][col] == 0 || onMarker) {
							stats[10] -= adjustedCost(cost);
							targetX = nextX;
							targetY = nextY;
							// Even directions are straight (speed 3); odd ones are diagonal (speed
							// 5).
							if (newFacingDir % 2 == 0) {
								moveSpeed = 3;
							} else {
								moveSpeed = 5;
							}
							if (0 == state) {
								prevX = posX;
								prevY = posY;
							}
							state = 1;
							startAnimMode(1);
						} else if ((4 == this.type || 1 == this.type) && 2 == stats[0]) {
							done = true;
						}
					} else if (1 == this.type || 4 == this.type) {
						done = true;
					}
				}
				if (0 == this.type) {
					refreshTarget();
				}
			}
			Game.this.midlet.gameScreen.dirty = true;
		}

		/**
		 * Lets a living type 1 or 4 enemy that can attack and is willing to change target take
		 * asset playerIndex as its target. If it has not acted yet, it is flagged to act out of
		 * turn.
		 */
		public void setVisibleTo(int playerIndex)
		{
			if (this.type != 1 && this.type != 4) {
				return;
			}
			if (false == isAlive()) {
				return;
			}
			if (false == canAttack()) {
				return;
			}
			if (false == canSwitchTarget()) {
				return;
			}
			if (false == Game.this.isEntityIndexValid(playerIndex, 0)) {
				return;
			}
			stats[12] = (short)playerIndex;
			if (false == hasActed) {
				pendingAct = true;
			}
		}

		/**
		 * Idle behaviour chosen by stats[0]: 0 and 4 look around, 2 patrols, and 1 and 3 end the
		 * turn at once.
		 */
		public void wander()
		{
			switch (stats[0]) {
			case 0:
				lookAround();
				break;
			case 1:
				done = true;
				break;
			case 2:
				patrol();
				break;
			case 3:
				done = true;
				break;
			case 4:
				lookAround();
				return;
			default:
				done = true;
				System.out.println("Warning: Entity's AI type is unknown.");
				break;
			}
		}

		/**
		 * Decides whether a held target may be replaced. No target, or an invalid index, allows
		 * it. Otherwise a roll of 1 to 100 keeps the current target when the roll is at least the
		 * target's health percentage: a target at 30 percent is kept 71 times in 100, one at full
		 * health once.
		 */
		public boolean canSwitchTarget()
		{
			if (-1 == stats[12]) {
				return true;
			}
			if (false == Game.this.isEntityIndexValid(stats[12], 0)) {
				stats[12] = -1;
				return true;
			}
			// the weaker the current target, the more likely it is kept
			if ((Game.this.random.nextInt() >>> 1) % 100 + 1 >= Game.this.players[stats[12]].healthPercent()) {
				return false;
			}
			stats[12] = -1;
			return true;
		}

		/**
		 * Random idle turn. Turrets first return, free of charge, to their fixed stats[8]
		 * direction, ending the turn when already there. With no action points left the turn ends.
		 * Otherwise the entity makes a quarter turn left or right at random, returning true only
		 * when such a turn was attempted.
		 */
		public boolean lookAround()
		{
			if (2 == this.type) {
				if (stats[8] == facingDir) {
					done = true;
					return false;
				}
				int turretFacing;
				switch (stats[8]) {
				case 0:
					turretFacing = 0;
					break;
				case 2:
					turretFacing = 1;
					break;
				case 4:
					turretFacing = 2;
					break;
				case 6:
					turretFacing = 3;
					break;
				default:
					System.out.println("Warning: turret's facing is invalid.");
					return false;
				}
				turnTo(0, turretFacing, stats[8]);
			}
			if (stats[10] <= 0) {
				done = true;
				return false;
			}
			// A roll of 0 to 6 plus alertLevel decides whether to turn. With alertLevel 0, a
			// patroller turns on rolls 5 and 6 (2 in 7), and other behaviours turn on rolls 2 to 6
			// (5 in 7).
			if (2 == stats[0]) {
				if ((Game.this.random.nextInt() >>> 1) % 7 + alertLevel < 5) {
					return false;
				}
			} else if ((Game.this.random.nextInt() >>> 1) % 7 + alertLevel < 2) {
				if (0 == stats[0]) {
					done = true;
				}
				return false;
			}
			int newFacing;
			if (1 == (Game.this.random.nextInt() >>> 1) % 2) {
				newFacing = facing + 1;
				if (4 == newFacing) {
					newFacing = 0;
				}
			} else {
				newFacing = facing - 1;
				if (-1 == newFacing) {
					newFacing = 3;
				}
			}
			int newFacingDir;
			switch (newFacing) {
			case 0:
				newFacingDir = 0;
				break;
			case 1:
				newFacingDir = 2;
				break;
			case 2:
				newFacingDir = 4;
				break;
			case 3:
				newFacingDir = 6;
				break;
			default:
				System.out.println("Error: invalid new facing for NPC. New facing not set. ");
				return false;
			}
			turnTo(adjustedCost(4), newFacing, newFacingDir);
			// During an enemy turn, a behaviour 0 enemy that is not waiting to act out of turn
			// ends its turn after one look.
			if ((1 == Game.this.turnType || 3 == Game.this.turnType) && 0 == stats[0] && false == pendingAct) {
				done = true;
			}
			return true;
		}

		/**
		 * Moves the enemy one step along its patrol route while it has more action points than its
		 * cheapest attack. alertLevel 0 to 2 walks; 3 first looks around and walks only if it did
		 * not turn; higher levels do nothing. Arriving on the current point advances the index,
		 * wrapping to the first point.
		 */
		public void patrol()
		{
			if (stats[10] > 0 && stats[10] > minAttackCost()) {
				boolean move = false;
				switch (alertLevel) {
				case 0:
				case 1:
				case 2:
					move = true;
					break;
				case 3:
					if (false == lookAround()) {
						move = true;
					}
					break;
				default:
					break;
				}
				if (move) {
					if (false == findPatrolPoint()) {
						done = true;
						return;
					}
					// patrol points are packed as column << 16 | row
					if (posX / Game.this.tileWidth == patrolPoints[patrolIndex] >> 16 && posY / Game.this.tileHeight == (short)patrolPoints[patrolIndex]) {
						patrolIndex++;
						if (patrolIndex >= patrolPoints.length) {
							patrolIndex = 0;
						}
					} else {
						// Only straight moves are planned: a shared column moves up or down, a
						// shared row moves left or right, and if neither matches the direction
						// stays 0, up.
						int direction = 0;
						if (posX / Game.this.tileWidth == patrolPoints[patrolIndex] >> 16) {
							if (posY / Game.this.tileHeight > (short)patrolPoints[patrolIndex]) {
								direction = 0;
							} else {
								direction = 4;
							}
						} else if (posY / Game.this.tileHeight == (short)patrolPoints[patrolIndex]) {
							if (posX / Game.this.tileWidth > patrolPoints[patrolIndex] >> 16) {
								direction = 6;
							} else {
								direction = 2;
							}
						}
						tryMove(direction);
					}
				}
				return;
			}
			done = true;
		}

		/**
		 * Tries aim modes in turn from a random start until one is affordable, then pays for it
		 * and fires; after three failures the turn ends. Action points reaching zero also end the
		 * turn, but the shot still goes.
		 */
		public void attack()
		{
			int aimMode = (Game.this.random.nextInt() >>> 1) % 3;
			int tries = 0;
			do {
				if (attackCost(aimMode) != 0 && stats[10] >= attackCost(aimMode)) {
					stats[10] -= attackCost(aimMode);
					if (stats[10] <= 0) {
						stats[10] = 0;
						done = true;
					}
					fire(aimMode);
					return;
				}
				if (3 == ++tries) {
					done = true;
				}
				if (++aimMode > 2) {
					aimMode = 0;
				}
			} while (tries < 3);
		}

		/**
		 * Recomputes whether each asset sees enemy enemyIndex.
		 */
		public void beginTurn(int enemyIndex)
		{
			for (int i = 0; i < Game.this.nPlayers; i++) {
				Game.this.players[i].updateVisibilityFor(enemyIndex, i);
			}
		}

		/**
		 * Enemy decision on an idle tick. With a target, it turns toward the target for free, then
		 * attacks and refreshes the camera if the target is still valid and no turn started.
		 * Without a valid target, it falls back to wander.
		 */
		void actOnTarget()
		{
			if (type != 1 && type != 2 && type != 4) {
				return;
			}
			if (stats[12] != -1) {
				faceTowards(Game.this.players[stats[12]].posX, Game.this.players[stats[12]].posY, true, -1);
				if (acquireTarget(stats[12])) {
					if (state != 5) {
						attack();
						refreshTarget();
					}
				} else {
					wander();
				}
			} else {
				wander();
			}
		}

		/**
		 * Reads keys for the active asset. In actionState 1 to 3, the arrows and keys 1, 3, 7 and
		 * 9 map to the eight tryMove directions. In actionState 5 they move the grenade cursor
		 * within throwing range; the right soft key cancels to actionState 1, and select or the
		 * left soft key throws at a floor tile with a clear line by entering state 6.
		 */
		void handleInput()
		{
			if (Game.this.midlet.gameScreen.actionState >= 1 && Game.this.midlet.gameScreen.actionState <= 3) {
				if (Game.this.midlet.isKeyDown(GameView.KEY_UP)) {
					tryMove(0);
				} else if (Game.this.midlet.isKeyDown(GameView.KEY_DOWN)) {
					tryMove(4);
				} else if (Game.this.midlet.isKeyDown(GameView.KEY_LEFT)) {
					tryMove(6);
				} else if (Game.this.midlet.isKeyDown(GameView.KEY_RIGHT)) {
					tryMove(2);
				} else if (Game.this.midlet.isKeyDown(GameView.KEY_1)) {
					tryMove(7);
				} else if (Game.this.midlet.isKeyDown(GameView.KEY_3)) {
					tryMove(1);
				} else if (Game.this.midlet.isKeyDown(GameView.KEY_7)) {
					tryMove(5);
				} else if (Game.this.midlet.isKeyDown(GameView.KEY_9)) {
					tryMove(3);
				}
			} else if (Game.this.midlet.gameScreen.actionState == 5) {
				// 255 marks a tile target chosen with the cursor
				stats[12] = 255;
				int col = (stats[7] & 0xff00) >> 8;
				int row = stats[7] & 0xff;
				Game.this.needsRedraw = true;
				// Same range as drawShotPreview mode 1: stats[2] 60 with 16-pixel tiles gives 80
				// pixels. A cursor step is allowed only while the new tile's distance stays below
				// it.
				int range = (stats[2] - 10) / 10 * Game.this.tileWidth;
				if (Game.this.midlet.keyPressed(GameView.KEY_UP)) {
					if (row > 0 && manhattan(col * Game.this.tileWidth, (row - 1) * Game.this.tileHeight) < range) {
						row--;
						refreshTarget();
					}
				} else if (Game.this.midlet.keyPressed(GameView.KEY_DOWN)) {
					if (row < Game.this.midlet.level.mapRows - 1 && manhattan(col * Game.this.tileWidth, (row + 1) * Game.this.tileHeight) < range) {
						row++;
						refreshTarget();
					}
				} else if (Game.this.midlet.keyPressed(GameView.KEY_LEFT)) {
					if (col > 0 && manhattan((col - 1) * Game.this.tileWidth, row * Game.this.tileHeight) < range) {
						col--;
						refreshTarget();
					}
				} else if (Game.this.midlet.keyPressed(GameView.KEY_RIGHT)) {
					if (col < Game.this.midlet.level.mapColumns - 1 && manhattan((col + 1) * Game.this.tileWidth, row * Game.this.tileHeight) < range) {
						col++;
						refreshTarget();
					}
				} else if (!Game.this.midlet.keyPressed(GameView.KEY_SELECT) && !Game.this.midlet.keyPressed(GameView.KEY_SOFT_LEFT)) {
					if (Game.this.midlet.keyPressed(GameView.KEY_SOFT_RIGHT)) {
						Game.this.midlet.gameScreen.actionState = 1;
						state = 0;
						Game.this.midlet.gameScreen.targetMode = true;
					}
				} else {
					// skipNextInput is set whether or not the target tile is accepted.
					Game.this.midlet.gameScreen.skipNextInput = true;
					if (Game.this.wallTypes[row][col] != 0) {
						return;
					}
					if (false == hasClearLine(col, row)) {
						return;
					}
					state = 6;
				}
				// The cursor is written back on every pass, including after a cancel; a rejected
				// throw returns before this and leaves stats[7] unchanged.
				stats[7] = (short)(col << 8 | row);
			}
		}

		/**
		 * Advances a turn. Unseen entities snap to the target facing, and seen ones rotate one
		 * step through animate. When the facing matches, the state becomes pendingState or idle,
		 * and assets refresh their camera and visibility.
		 */
		void updateTurning()
		{
			if (0 == mVisibilityBits) {
				facing = targetFacing;
			} else {
				animate();
			}
			if (targetFacing == facing) {
				if (pendingState != -1) {
					state = pendingState;
				} else {
					setState(0);
				}
				if (0 == type) {
					Game.this.updateActiveTarget();
					updateVisibility();
				}
			}
		}

		/**
		 * Moves the entity at array index toward targetX/targetY and keeps tileObjects in step.
		 * When the leading edge enters a free floor tile, the entity claims it and releases the
		 * old one; a knocked-down entity stops when the next tile belongs to someone else. On
		 * arrival, a knocked-down entity becomes state 4 and frees its tiles. Others go idle;
		 * assets may provoke an enemy interrupt, and type 1 and 4 enemies recompute who sees them.
		 */
		void updateMovement(int index)
		{
			// Each tick spent on frame 2 adds one to stats[0]; at 3 the marker goes to state 4 and
			// its slot is free again.
			if (6 == this.type) {
				animate();
				if (2 == frameIndex) {
					stats[0]++;
				}
				if (3 == stats[0]) {
					state = 4;
				}
				return;
			}
			// Knocked-down turrets do not slide.
			if (3 == state && 2 == this.type) {
				targetX = posX;
				targetY = posY;
			}
			// Unseen entities jump straight to the target; seen ones move one step through
			// animate.
			if (0 == mVisibilityBits) {
				posX = targetX;
				posY = targetY;
			} else {
				animate();
			}
			// pick the corner of the sprite that leads the movement
			int offX = 0;
			int offY = 0;
			if (targetX < posX) {
				offX = Game.this.tileWidth - 1;
				offY = 0;
				if (targetY > posY) {
					offX = 0;
					offY = Game.this.tileHeight - 1;
				} else if (targetY < posY) {
					offY = Game.this.tileHeight - 1;
				}
			} else if (targetX > posX) {
				offX = Game.this.tileWidth - 1;
				offY = 0;
				if (targetY > posY) {
					offY = Game.this.tileHeight - 1;
				} else if (targetY < posY) {
					offX = 0;
					offY = Game.this.tileHeight - 1;
				}
			} else if (targetX == posX) {
				offX = 0;
				offY = Game.this.tileHeight - 1;
				if (targetY > posY) {
					offY = Game.this.tileHeight - 1;
				}
			}
			// For example, with 16-pixel tiles, moving right from x 32 toward 48 gives x 35 after
			// one step. 35 + 15 = 50 falls in column 3, so the next tile is claimed on the first
			// step.
			int col = (posX + offX) / Game.this.tileWidth;
			int row = (posY + offY) / Game.this.tileHeight;
			boolean blocked = false;
			if (col < 0 || col >= Game.this.mapColumns) {
				blocked = true;
			}
			if (row < 0 || row >= Game.this.mapRows) {
				blocked = true;
			}
			// The tag written is 0 for assets and 64 for every other type.
			if (!blocked && Game.this.tileObjects[row][col] == -1 && Game.this.wallTypes[row][col] == 0) {
				Game.this.tileObjects[row][col] = (byte)(index | (0 == this.type ? 0 : 64));
				Game.this.tileObjects[tileY][tileX] = -1;
				tileX = col;
				tileY = row;
			} else if (3 == state) {
				if (!blocked && 0 == this.type) {
					if (index == (Game.this.tileObjects[row][col] & 0x3f)) {
						if (64 == (Game.this.tileObjects[row][col] & 0xc0)) {
							blocked = true;
						}
					} else {
						blocked = true;
					}
				} else if (!blocked && (1 == this.type || 4 == this.type)) {
					if (index == (Game.this.tileObjects[row][col] & 0x3f)) {
						if (0 == (Game.this.tileObjects[row][col] & 0xc0)) {
							blocked = true;
						}
					} else {
						blocked = true;
					}
				}
				if (blocked) {
					targetX = posX;
					targetY = posY;
				}
			}
			// On arrival, a knocked-down entity becomes state 4, clears its tile entries and
			// rechecks the mission. Any other entity goes idle with no target, rechecks the
			// mission and refreshes the camera.
			if (posX == targetX && posY == targetY) {
				if (3 == state) {
					setState(4);
					done = true;
					Game.this.tileObjects[tileY][tileX] = -1;
					if (!blocked) {
						Game.this.tileObjects[row][col] = -1;
					}
					Game.this.checkMissionStatus();
				} else {
					stats[12] = -1;
					setState(0);
					startAnimMode(0);
					Game.this.checkMissionStatus();
					Game.this.updateActiveTarget();
					switch (this.type) {
					case 0:
						updateVisibility();
						// After an asset's step, the first enemy that has not acted, sees the
						// asset with a clear line, can pay for an attack and has the asset in
						// range interrupts at once.
						for (int i = 0; i < Game.this.nEnemies; i++) {
							Entity enemy = Game.this.enemies[i];
							if (enemy.isAlive() && false == enemy.hasActed
									&& enemy.hasClearLine(posX / Game.this.tileWidth, posY / Game.this.tileHeight) && enemy.canSeeEntity(this)
									&& enemy.canAttack() && enemy.inRange(this)) {
								Game.this.startEnemyTurn(i);
								break;
							}
						}
						break;
					case 1:
					case 4:
						beginTurn(index);
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * The frame is the animation's base frame plus the offset for the current mode, facing and
		 * frame index; entities in state 4 are not drawn.
		 */
		public void draw(Graphics g)
		{
			if (animation != null && 4 != state) {
				int frame = animation.baseFrame + animation.modes[animMode].strips[facing].frames[frameIndex].frameOffset;
				Game.this.midlet.sprites.drawFrame(g, frame, posX - Game.this.cameraX, posY - Game.this.cameraY);
			}
		}

		/**
		 * Enemy target choice. A held target is kept while it is alive and targetable. Otherwise
		 * every asset is tried once from a random start with acquireTarget, which itself writes
		 * stats[12] on success, and the local target moves to a later candidate only when that one
		 * has less health. The reticle is then set for the result.
		 */
		void chooseTarget()
		{
			if (this.type != 1 && this.type != 2 && this.type != 4) {
				return;
			}
			Entity target = null;
			if (stats[12] != -1) {
				target = Game.this.players[stats[12]];
				if (target.isAlive() && acquireTarget(stats[12])) {
					Game.this.setTargetAt(stats[12], target);
				} else {
					target = null;
					stats[12] = -1;
				}
			}
			if (stats[12] == -1) {
				int index = (Game.this.random.nextInt() >>> 1) % Game.this.nPlayers;
				for (int i = 0; i < Game.this.nPlayers; i++) {
					if (acquireTarget(index)) {
						if (target != null) {
							if (target.stats[9] > Game.this.players[index].stats[9]) {
								stats[12] = (short)index;
								target = Game.this.players[index];
								Game.this.setTargetAt(stats[12], Game.this.players[stats[12]]);
							}
						} else {
							stats[12] = (short)index;
							target = Game.this.players[index];
						}
					}
					index++;
					if (index >= Game.this.nPlayers) {
						index = 0;
					}
				}
				if (stats[12] != -1) {
					Game.this.setTargetAt(stats[12], target);
				}
			}
		}

		void scoreThreats(int x, int y)
		{
			for (int i = 0; i < Game.this.nEnemies; i++) {
				Entity enemy = Game.this.enemies[i];
				if (null != enemy && (enemy.isAlive() || !enemy.hasActed)) {
					int dist = distanceTo(enemy);
					if (dist <= enemy.stats[1]) {
						int score = (enemy.stats[1] + enemy.stats[1] / 2) / (enemy.stats[3] + dist) * 100;
					}
				}
			}
		}

		/**
		 * Changes state only when the current state is 0 to 6; the new value itself is not
		 * checked.
		 */
		public boolean setState(int newState)
		{
			if (this.state >= 0 && this.state < 7) {
				this.state = newState;
				return true;
			}
			return false;
		}

		/**
		 * Accepts modes 0 to 2 and restarts the animation from its first frame.
		 */
		public boolean startAnimMode(int mode)
		{
			if (mode >= 0 && mode < 3) {
				this.animMode = mode;
				frameTimer = 0;
				frameIndex = 0;
				return true;
			}
			return false;
		}

		/**
		 * Sets only the camera destination; updateTurn eases the camera toward it.
		 */
		public void centerCamera()
		{
			Game.this.cameraX2 = posX;
			Game.this.cameraY2 = posY;
		}

		/**
		 * Chooses the camera destination for this entity; unseen entities never move the camera. A
		 * cursor target centres on the cursor tile, and an entity target uses the midpoint,
		 * clamped so the target stays near the view. An asset without a target looks ahead in its
		 * direction, and enemies and knocked-down assets centre on themselves. The result is
		 * clamped to the map limits.
		 */
		public void refreshTarget()
		{
			if (0 == mVisibilityBits) {
				return;
			}
			if (stats[12] != -1 && isAlive()) {
				acquireTarget(stats[12]);
			}
			// Margins from the view centre: with a 128 by 96 view, 58 pixels across and 28 up or
			// down.
			int marginX = Game.this.viewWidth / 2 - 6;
			int marginTop = Game.this.viewHeight / 2 - 20;
			int marginBottom = Game.this.viewHeight / 2 - 20;
			if (stats[12] >= 0 && isAlive()) {
				if (stats[12] == 255) {
					Game.this.cameraX2 = ((stats[7] & 0xff00) >> 8) * Game.this.tileWidth;
					Game.this.cameraY2 = (stats[7] & 0xff) * Game.this.tileHeight;
				} else {
					int tx;
					int ty;
					switch (this.type) {
					case 0:
						tx = Game.this.enemies[stats[12]].posX;
						ty = Game.this.enemies[stats[12]].posY;
						Game.this.cameraX2 = (this.posX + tx) / 2;
						Game.this.cameraY2 = (this.posY + ty) / 2;
						break;
					case 1:
					case 2:
					case 4:
						tx = Game.this.players[stats[12]].posX;
						ty = Game.this.players[stats[12]].posY;
						Game.this.cameraX2 = (this.posX + tx) / 2;
						Game.this.cameraY2 = (this.posY + ty) / 2;
						break;
					default:
						return;
					}
					// Keeps the target within the margin of the destination. For example, a
					// shooter at x 0 and a target at 200 give a midpoint of 100, which is raised
					// to 200 - 58 = 142.
					if (Game.this.cameraX2 < tx - marginX) {
						Game.this.cameraX2 = tx - marginX;
					} else if (Game.this.cameraX2 > tx + marginX) {
						Game.this.cameraX2 = tx + marginX;
					}
					if (Game.this.cameraY2 < ty - marginTop) {
						Game.this.cameraY2 = ty - marginTop;
					} else if (Game.this.cameraY2 > ty + marginBottom) {
						Game.this.cameraY2 = ty + marginBottom;
					}
				}
			} else if (0 == this.type && 3 != state) {
				// look ahead in the direction the asset faces
				switch (facingDir) {
				case 0:
					Game.this.cameraX2 = this.posX;
					Game.this.cameraY2 = this.posY - marginTop;
					break;
				case 1:
					Game.this.cameraX2 = this.posX + marginX;
					Game.this.cameraY2 = this.posY - marginTop;
					break;
				case 2:
					Game.this.cameraX2 = this.posX + marginX;
					Game.this.cameraY2 = this.posY;
					Game.this.cameraY2 -= Game.this.tileHeight;
					break;
				case 3:
					Game.this.cameraX2 = this.posX + marginX;
					Game.this.cameraY2 = this.posY + marginBottom;
					Game.this.cameraY2 -= Game.this.tileHeight;
					break;
				case 4:
					Game.this.cameraX2 = this.posX;
					Game.this.cameraY2 = this.posY + marginBottom;
					Game.this.cameraY2 -= Game.this.tileHeight;
					break;
				case 5:
					Game.this.cameraX2 = this.posX - marginX;
					Game.this.cameraY2 = this.posY + marginBottom;
					Game.this.cameraY2 -= Game.this.tileHeight;
					break;
				case 6:
					Game.this.cameraX2 = this.posX - marginX;
					Game.this.cameraY2 = this.posY;
					Game.this.cameraY2 -= Game.this.tileHeight;
					break;
				case 7:
					Game.this.cameraX2 = this.posX - marginX;
					Game.this.cameraY2 = this.posY - marginTop;
					break;
				default:
					break;
				}
			} else if (1 == this.type || 2 == this.type || 4 == this.type || 3 == state) {
				Game.this.cameraX2 = this.posX;
				Game.this.cameraY2 = this.posY;
			}
			// Final clamp to the map limits computed in loadLevel.
			if (Game.this.cameraX2 < Game.this.minCameraX) {
				Game.this.cameraX2 = Game.this.minCameraX;
			} else if (Game.this.cameraX2 > Game.this.maxCameraX) {
				Game.this.cameraX2 = Game.this.maxCameraX;
			}
			if (Game.this.cameraY2 < Game.this.minCameraY) {
				Game.this.cameraY2 = Game.this.minCameraY;
			} else if (Game.this.cameraY2 > Game.this.maxCameraY) {
				Game.this.cameraY2 = Game.this.maxCameraY;
			}
		}

		/**
		 * Searches backwards from patrolIndex for a point sharing this entity's column or row, so
		 * patrol can reach it with straight moves. Returns false once every point has been
		 * checked.
		 */
		public boolean findPatrolPoint()
		{
			for (int i = 0; i < patrolPoints.length; i++) {
				if (posX / Game.this.tileWidth == patrolPoints[patrolIndex] >> 16 || posY / Game.this.tileWidth == (short)patrolPoints[patrolIndex]) {
					return true;
				}
				patrolIndex--;
				if (patrolIndex < 0) {
					patrolIndex = patrolPoints.length - 1;
				}
			}
			System.out.println("Patrol sentry has an invalid next patrol point.");
			return false;
		}

		/**
		 * Accepts facings 0 to 3 as the rotation target; animate then rotates toward it.
		 */
		public boolean turnToward(int newFacing)
		{
			if (newFacing >= 0 && newFacing < 4) {
				this.targetFacing = newFacing;
				return true;
			}
			return false;
		}

		/**
		 * Sets stats[12] to index only when isTargetable allows it; otherwise stats[12] is left
		 * unchanged.
		 */
		public boolean acquireTarget(int index)
		{
			if (false == isTargetable(index, null)) {
				return false;
			}
			stats[12] = (short)index;
			return true;
		}

		/**
		 * Rejects only values of 4 and up; negative values such as -1 are stored.
		 */
		public boolean setTargetFacing(int newFacing)
		{
			if (newFacing >= 4) {
				return false;
			}
			this.targetFacing = newFacing;
			return true;
		}

		/**
		 * Runs on each tick of state 2. While hitEffectTimer is above zero it only counts down.
		 * Otherwise it fires the next shot of the attack, rolls hit or miss and applies damage.
		 * After the last shot it clears the attack, alerts nearby enemies and returns the menu to
		 * actions.
		 */
		public void updateShooting()
		{
			short targetIndex = -1;
			Entity shooter = null;
			Entity target = null;
			if (Game.this.hitEffectTimer <= 0) {
				if (0 != Game.this.turnType && 2 != Game.this.turnType) {
					if (1 == Game.this.turnType || 3 == Game.this.turnType) {
						shooter = Game.this.enemies[Game.this.activeIndex];
						targetIndex = shooter.stats[12];
						if (-1 == targetIndex) {
							setState(0);
							return;
						}
						target = Game.this.players[targetIndex];
					}
				} else {
					shooter = Game.this.players[Game.this.activeIndex];
					targetIndex = shooter.stats[12];
					if (-1 == targetIndex) {
						setState(0);
						return;
					}
					target = Game.this.enemies[targetIndex];
					// ammo count lives in bits 8..15 of the weapon entry
					short slot = stats[11];
					int ammo = (patrolPoints[slot] & 0xff00) >> 8;
					// An asset with no rounds left ends the attack at once.
					if (ammo > 0 && Game.this.shotsRemaining > 0) {
						patrolPoints[slot] &= ~0xff00;
						ammo--;
						Game.this.midlet.gameScreen.dirty = true;
						patrolPoints[slot] |= ammo << 8;
					} else {
						Game.this.shotsRemaining = 0;
					}
					Game.this.midlet.gameScreen.actionState = 1;
				}
				if (null == shooter || null == target) {
					setState(0);
					return;
				}
				if (Game.this.shotsRemaining > 0) {
					Game.this.hitEffectTimer = 3;
					Game.this.shotsRemaining--;
					Game.this.showMuzzleFlash = true;
					Game.this.needsRedraw = true;
					// The roll of 0 to 99 is compared with the chance, capped at 95; a chance of
					// 60 hits on rolls 0 to 59.
					short chance = hitChance(Game.this.lastAimMode);
					if (chance >= 99) {
						chance = 95;
					}
					if ((Game.this.random.nextInt() >>> 1) % 100 >= chance) {
						Game.this.hitEffectType = 1;
						Game.this.lastDamage = 0;
						// A miss mark is offset by 0 to reticleHalfWidth - 1 across and 0 to
						// reticleHalfHeight - 1 down.
						Game.this.hitOffsetX = (Game.this.random.nextInt() >>> 1) % Game.this.reticleHalfWidth;
						Game.this.hitOffsetY = (Game.this.random.nextInt() >>> 1) % Game.this.reticleHalfHeight;
					} else {
						Game.this.hitEffectType = 2;
						Game.this.hitOffsetY -= 24;
						switch (shooter.type) {
						case 0:
						case 1:
						case 4:
							// Unary minus binds before %, so this gives -(tileHeight - 1) to 0,
							// plus 4: with 16-pixel tiles, -11 to 4.
							Game.this.hitOffsetY = -(Game.this.random.nextInt() >>> 1) % Game.this.tileHeight + 4;
							break;
						case 2:
							Game.this.hitOffsetY = -(Game.this.random.nextInt() >>> 1) % Game.this.reticleHalfHeight;
							break;
						default:
							System.out.println("Error DisplayBulletHit(): unknown entity type.");
							return;
						}
					}
					if (2 == Game.this.hitEffectType) {
						// Damage runs from minDamage up to one below maxDamage, so 10 and 20 give
						// 10 to 19.
						int damage = Game.this.midlet.minDamage[stats[5]]
								+ Math.abs(Game.this.random.nextInt()) % (Game.this.midlet.maxDamage[stats[5]] - Game.this.midlet.minDamage[stats[5]]);
						// Armour items 15 to 17 subtract their own damage roll.
						if (target.stats[6] >= 15 && target.stats[6] <= 17) {
							damage -= Game.this.midlet.minDamage[target.stats[6]] + (Game.this.random.nextInt() >>> 1)
									% (Game.this.midlet.maxDamage[target.stats[6]] - Game.this.midlet.minDamage[target.stats[6]]);
						}
						// Maximum health adjusts the result: 80 subtracts 3 and 30 adds 2. At
						// least 1 point is dealt.
						int dealt = damage - (target.stats[4] / 10 - 5);
						if (dealt <= 0) {
							dealt = 1;
						}
						Game.this.lastDamage = dealt;
						target.stats[9] -= dealt;
						if (target.stats[9] <= 0) {
							Game.this.midlet.gameScreen.repaint = true;
							if (2 == target.type) {
								// A destroyed turret takes the first free blast marker at its
								// position.
								for (int i = Game.this.markerBase; i < Game.this.markerBase + 9; i++) {
									if (4 == Game.this.markers[i].state) {
										Game.this.placeMarker(i, target.posX, target.posY);
										break;
									}
								}
							}
							target.knockDown(shooter.posX, shooter.posY, false);
							// A fatal shot records its victim in slot 0, so resolveTurn waits for
							// the fall.
							Game.this.dyingEntities[0][0] = target.type == 0 ? 0 : 64;
							Game.this.dyingEntities[1][0] = targetIndex;
							Game.this.missionPending = true;
							Game.this.shotsRemaining = 0;
							if (0 == Game.this.turnType || 2 == Game.this.turnType) {
								Game.this.midlet.killCount[Game.this.activeIndex]++;
								Game.this.midlet.gameScreen.enemiesLeft--;
							}
						}
					}
				}
				// After the last shot's effect has finished, the attack is wrapped up. Assets
				// alert enemies about the enemy they shot, enemies alert others about themselves,
				// and the shooter's target is cleared.
				if (Game.this.shotsRemaining <= 0 && Game.this.hitEffectTimer <= 0) {
					Game.this.needsRedraw = true;
					Game.this.hitEffectType = 0;
					setState(0);
					if (0 == this.type) {
						Game.this.notifyEntities(target, Game.this.activeIndex);
					} else {
						Game.this.notifyEntities(shooter, shooter.stats[12]);
					}
					shooter.stats[12] = -1;
					Game.this.midlet.gameScreen.menuMode = GameScreen.MENU_ACTIONS;
					if (this.type == 0) {
						stats[12] = -1;
						centerCamera();
					}
				}
			} else if (Game.this.hitEffectTimer > 0) {
				Game.this.hitEffectTimer--;
				Game.this.needsRedraw = true;
			}
		}

		/**
		 * Starts an attack on the acting side's current target: burst mode fires burstShots
		 * rounds, other modes one. The shooter enters state 2 and turns toward the target for free
		 * with pendingState 2, so shooting begins after any turn.
		 */
		public void fire(int aimMode)
		{
			Game.this.shotsRemaining = aimMode == 0 ? (int)Game.this.midlet.burstShots[stats[5]] : 1;
			Game.this.lastAimMode = aimMode;
			if (0 != Game.this.turnType && 2 != Game.this.turnType) {
				if (1 == Game.this.turnType || 3 == Game.this.turnType) {
					short targetIndex = Game.this.enemies[Game.this.activeIndex].stats[12];
					if (targetIndex == -1) {
						return;
					}
					Entity target = Game.this.players[targetIndex];
					// Enemies also set their low visibility bits so their attack is shown.
					mVisibilityBits |= 0xf;
					state = 2;
					faceTowards(target.posX, target.posY, true, 2);
				}
			} else {
				short targetIndex = Game.this.players[Game.this.activeIndex].stats[12];
				if (targetIndex == -1) {
					return;
				}
				Entity target = Game.this.enemies[targetIndex];
				state = 2;
				faceTowards(target.posX, target.posY, true, 2);
			}
			Game.this.midlet.gameScreen.targetMode = false;
			Game.this.midlet.gameScreen.itemMode = false;
		}

		/**
		 * Per-tick behaviour. Blast markers only animate while active. Other entities act once the
		 * camera has settled, or at once when unseen, knocked down, an asset, or a non-turret with
		 * nonzero behaviour. Nothing happens while a target or item menu is open. Idle entities
		 * read input or choose and act on a target, then the state decides the tick's work.
		 */
		public void step(int index)
		{
			if (6 == this.type) {
				if (3 == state) {
					updateMovement(index);
					if (3 == stats[0]) {
						state = 4;
					} else {
						Game.this.needsRedraw = true;
					}
				}
				return;
			}
			if (Game.this.cameraX2 == Game.this.cameraTargetX && Game.this.cameraY2 == Game.this.cameraTargetY || mVisibilityBits <= 0
					|| 0 != stats[0] && 2 != this.type || state == 3 || this.type == 0) {
				if (!Game.this.midlet.gameScreen.targetMode && !Game.this.midlet.gameScreen.itemMode) {
					if (0 == state) {
						// A turret that cannot afford an attack ends its turn.
						if (2 == this.type && false == canAttack()) {
							done = true;
							return;
						}
						switch (this.type) {
						case 0:
							if (Game.this.midlet.gameScreen.errorText == null && Game.this.midlet.gameScreen.detailText == null
									&& Game.this.midlet.gameScreen.infoText == null) {
								handleInput();
							}
							break;
						case 1:
						case 2:
						case 4:
							chooseTarget();
							actOnTarget();
							break;
						default:
							break;
						}
					}
					switch (state) {
					case 0:
						done = true;
						break;
					case 1:
					case 3:
						updateMovement(index);
						break;
					case 2:
						// shoot only once the camera has settled
						if (Game.this.cameraX2 == Game.this.cameraTargetX && Game.this.cameraY2 == Game.this.cameraTargetY) {
							updateShooting();
							break;
						}
						return;
					case 4:
						done = true;
						break;
					case 5:
						updateTurning();
						break;
					case 6:
						throwGrenade();
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Throws a grenade at the cursor tile. It first turns toward the tile with pendingState 6
		 * and returns if a turn started, resuming when the turn ends. It then spends config[17]
		 * action points, removes the selected item, empties every dying slot and blasts nine
		 * tiles. Each tile gets its own marker and a fresh damage roll of 20 to 30 before scaling;
		 * a roll of 27 deals 13 on an edge and 6 on a corner.
		 */
		public void throwGrenade()
		{
			int col = (stats[7] & 0xff00) >> 8;
			int row = stats[7] & 0xff;
			faceTowards(col * Game.this.tileWidth, row * Game.this.tileHeight, true, 6);
			if (5 == state) {
				return;
			}
			Game.this.showMuzzleFlash = true;
			stats[10] -= Game.this.midlet.config[17];
			Game.this.midlet.gameScreen.removeItem(Game.this.activeIndex,
					Game.this.midlet.gameScreen.menuItemIndices[Game.this.midlet.gameScreen.pageIndex + Game.this.midlet.gameScreen.rowIndex]);
			Game.this.midlet.gameScreen.actionState = 4;
			Game.this.missionPending = false;
			for (int i = 0; i < 9; i++) {
				Game.this.dyingEntities[0][i] = -1;
				Game.this.dyingEntities[1][i] = -1;
			}
			// Markers are used in the same order as dyingEntities slots 0 to 8, through
			// blastTile's markerIndex - markerBase.
			int marker = Game.this.markerBase;
			// one roll is drawn and discarded
			Game.this.random.nextInt();
			// full damage at the centre, half on the sides, a quarter on the corners
			int damage = 20 + (Game.this.random.nextInt() >>> 1) % 11;
			Game.this.blastTile(marker, damage, col, row, col, row);
			damage = 20 + (Game.this.random.nextInt() >>> 1) % 11;
			marker++;
			Game.this.blastTile(marker, damage / 2, col - 1, row, col, row);
			damage = 20 + (Game.this.random.nextInt() >>> 1) % 11;
			marker++;
			Game.this.blastTile(marker, damage / 2, col + 1, row, col, row);
			damage = 20 + (Game.this.random.nextInt() >>> 1) % 11;
			marker++;
			Game.this.blastTile(marker, damage / 2, col, row - 1, col, row);
			damage = 20 + (Game.this.random.nextInt() >>> 1) % 11;
			marker++;
			Game.this.blastTile(marker, damage / 4, col - 1, row - 1, col, row);
			damage = 20 + (Game.this.random.nextInt() >>> 1) % 11;
			marker++;
			Game.this.blastTile(marker, damage / 4, col + 1, row - 1, col, row);
			damage = 20 + (Game.this.random.nextInt() >>> 1) % 11;
			marker++;
			Game.this.blastTile(marker, damage / 2, col, row + 1, col, row);
			damage = 20 + (Game.this.random.nextInt() >>> 1) % 11;
			marker++;
			Game.this.blastTile(marker, damage / 4, col - 1, row + 1, col, row);
			damage = 20 + (Game.this.random.nextInt() >>> 1) % 11;
			marker++;
			Game.this.blastTile(marker, damage / 4, col + 1, row + 1, col, row);
			// The thrower can be caught in the blast and returns to idle only if still alive.
			if (isAlive()) {
				setState(0);
			}
			Game.this.midlet.gameScreen.actionState = 1;
			stats[12] = -1;
			// With no victim falling, the camera target is refreshed now; otherwise resolveTurn
			// refreshes it later.
			if (false == Game.this.missionPending) {
				Game.this.updateActiveTarget();
			}
			Game.this.midlet.gameScreen.dirty = true;
		}

		/**
		 * Per-tick animation. Movement splits moveSpeed between the axes by their share of the
		 * remaining distance, at least 1 pixel each, without overshooting. Facing rotates one
		 * quarter toward targetFacing per tick, and frames advance only once it matches, holding
		 * or chaining to the next mode at the end of a strip. A visible change requests a redraw.
		 */
		public void animate()
		{
			if ((posX != targetX || posY != targetY) && moveSpeed > 0) {
				int distX = Math.abs(targetX - posX);
				int distY = Math.abs(targetY - posY);
				int total = distX + distY;
				if (total <= 0) {
					total = 1;
				}
				// With speed 5 and 16 pixels left on each axis, each axis moves 2. Speed 3
				// straight moves 3 along the move, and the idle axis's forced 1 is clamped back to
				// its target.
				int stepX = moveSpeed * distX / total;
				if (stepX == 0) {
					stepX = 1;
				}
				if (posX > targetX) {
					posX -= stepX;
					if (posX < targetX) {
						posX = targetX;
					}
				} else {
					posX += stepX;
					if (posX > targetX) {
						posX = targetX;
					}
				}
				int stepY = moveSpeed * distY / total;
				if (stepY == 0) {
					stepY = 1;
				}
				if (posY > targetY) {
					posY -= stepY;
					if (posY < targetY) {
						posY = targetY;
					}
				} else {
					posY += stepY;
					if (posY > targetY) {
						posY = targetY;
					}
				}
				Game.this.needsRedraw = true;
				if ((4 == this.type || 1 == this.type) && mVisibilityBits != 0 && false == Game.this.missionPending) {
					refreshTarget();
				}
			}
			if (this.animation != null) {
				int oldFrame = this.animation.modes[animMode].strips[facing].frames[frameIndex].frameOffset;
				if (facing != targetFacing) {
					// rotate one step towards the target facing, taking the shorter way
					int clockwise = targetFacing - facing;
					if (clockwise < 0) {
						clockwise += 4;
					}
					int counterClockwise = facing - targetFacing;
					if (counterClockwise < 0) {
						counterClockwise += 4;
					}
					// Takes the shorter way, with a half turn going clockwise. From 0 to 3 is one
					// step counter-clockwise; from 0 to 2 passes through 1.
					if (counterClockwise < clockwise) {
						facing--;
						if (facing < 0) {
							facing = 3;
						}
					} else {
						facing++;
						if (facing == 4) {
							facing = 0;
						}
					}
				} else {
					currentMode = this.animation.modes[animMode];
					currentStrip = currentMode.strips[facing];
					currentFrame = currentStrip.frames[frameIndex];
					if (++frameTimer >= currentFrame.duration) {
						frameIndex++;
						if (frameIndex >= currentStrip.frameCount) {
							// 254 means hold the last frame
							if (currentMode.nextMode == 254) {
								frameIndex--;
							} else if (this.animation.modes[currentMode.nextMode].strips[currentStrip.nextFacing].frameCount > 0) {
								// The chained mode starts only if its strip for the next facing
								// has frames; otherwise the last frame is held.
								frameIndex = 0;
								animMode = currentMode.nextMode;
								facing = currentStrip.nextFacing;
							} else {
								frameIndex--;
							}
						}
						frameTimer = 0;
					}
				}
				if (oldFrame != this.animation.modes[animMode].strips[facing].frames[frameIndex].frameOffset) {
					Game.this.needsRedraw = true;
				}
			}
		}

		/**
		 * True when this enemy may join an interrupt: it is alive, has not acted, has some living
		 * asset inside its FOV rectangle and can afford an attack.
		 */
		public boolean canWake()
		{
			if (false != isAlive() && !hasActed) {
				boolean seesAsset = false;
				for (int i = 0; i < Game.this.nPlayers; i++) {
					if (Game.this.players[i].isAlive() && canSeeEntity(Game.this.players[i])) {
						seesAsset = true;
					}
				}
				if (!seesAsset) {
					return false;
				}
				if (false == canAttack()) {
					return false;
				}
				// A successful check marks the enemy as acted and not done, so it cannot wake
				// twice.
				hasActed = true;
				done = false;
				return true;
			}
			return false;
		}

		/**
		 * Tests tile coordinates against this entity's freshly computed FOV rectangle.
		 */
		public boolean containsTile(int x, int y)
		{
			computeFov();
			if (x >= Game.this.fovLeft && x <= Game.this.fovRight && y >= Game.this.fovTop && y <= Game.this.fovBottom) {
				return true;
			}
			return false;
		}

		/**
		 * Applies the same test to the other entity's current tile; walls are not considered here.
		 */
		public boolean canSeeEntity(Entity other)
		{
			if (null == other) {
				return false;
			}
			computeFov();
			if (other.posX / Game.this.tileWidth >= Game.this.fovLeft && other.posX / Game.this.tileWidth <= Game.this.fovRight
					&& other.posY / Game.this.tileHeight >= Game.this.fovTop && other.posY / Game.this.tileHeight <= Game.this.fovBottom) {
				return true;
			}
			return false;
		}

		/**
		 * Compares weapon range in tiles times tileWidth with the weighted distance; an entity
		 * without a weapon is never in range.
		 */
		boolean inRange(Entity other)
		{
			if (stats[5] < 0) {
				return false;
			}
			return Game.this.midlet.weaponRange[stats[5]] * Game.this.tileWidth >= distanceTo(other);
		}
	}
}
