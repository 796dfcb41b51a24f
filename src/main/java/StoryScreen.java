/*
 * Runs the map-walking screen: it builds the actors of the current level, turns key presses into
 * hero steps, talks, shop and menu openings, and draws the world with its overlays. Story progress
 * lives in static fields (scriptId, scriptStep, scriptActive, inCutscene, showText, fadeLevel)
 * that outlive each instance. A scene can therefore start a battle or change map and be picked up
 * again when the next StoryScreen is built. Each frame update() runs one step of the active script
 * or checks the level triggers. Each runScript method is a switch on scriptStep, and its steps
 * mostly wait for a dialogue, an effect sprite or a walk to finish before moving on. Static
 * helpers handle the party followers, the quick save slot GAME_OPI and the full save GAME_OPM.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One instance exists per visit to a map. The constructor sets up either a cutscene scene or the
 * normal level, and handleInput, update and render are the per-frame overrides of GameState.
 */
public final class StoryScreen extends GameState implements Groups {
	/**
	 * Map sprites of the party: slot 0 is the hero, and slots 1 and 2 hold followers or null. The
	 * field is static so that saveHeroPosition, saveGame and getSprite work without an instance.
	 * loadStartSprites replaces the whole array each time it runs.
	 */
	public static MapObject[] partySprites;
	private GameWorld world;
	private GameMenu gameMenu;
	/**
	 * Created on first use by openShop and kept for the life of this screen.
	 */
	private MenuPanel shop;
	private static final String softKeyLabels[] = { "\u83dc\u5355", "\u5546\u5e97" };
	/**
	 * Fill color and translucency of the text overlay. The scripts set them just before showText
	 * turns on. They belong to the instance, so a new screen starts with both at 0.
	 */
	private int overlayColor = 0;
	private int overlayAlpha = 0;
	/**
	 * Step within the current script. setScriptMode resets it to 0, and the runScript methods
	 * advance it or jump it, as runScript11 does between steps 0, 21 and 1.
	 */
	private static int scriptStep;
	/**
	 * True while a story scene spans more than one screen. The constructor reads it to rebuild a
	 * scene after a battle or map change instead of placing only the normal level actors.
	 */
	public static boolean inCutscene = false;
	/**
	 * When true, render covers the screen with the overlay and draws textLines on it. It is
	 * static, so it carries into a screen built in the middle of a scene.
	 */
	private static boolean showText = false;
	/**
	 * When true, update runs the script chosen by scriptId each frame instead of the level
	 * triggers, and handleInput stops before the player's keys are read.
	 */
	public static boolean scriptActive = false;
	/**
	 * Alpha of a black fade drawn over the world, and 0 turns it off. The constructor's case 2
	 * sets it to 60, and runCutsceneChamber sets it back to 0 at its step 24.
	 */
	private static int fadeLevel = 0;
	/**
	 * Chosen by setScriptMode. update reads it to pick a runScript method, and the constructor
	 * reads it to pick the scene to rebuild.
	 */
	private static byte scriptId = 2;
	/**
	 * Lines drawn by render while showText is on. The scripts fill them with wrapText or
	 * splitTextToLines and clear them before each new page.
	 */
	private ObjectList textLines = new ObjectList();
	// tile x, tile y and facing of the figures in the opening scene
	private byte spawnPoints[][] = { { 6, 8, 1 }, { 6, 11, 1 }, { 6, 14, 1 },
			{ 4, 9, 1 }, { 4, 12, 1 }, { 14, 8, 2 }, { 14, 11, 2 },
			{ 14, 14, 2 }, { 16, 9, 2 }, { 16, 12, 2 } };
	/**
	 * Start column of the walk in runScript11.
	 */
	private int walkStartX;
	// falling rain drops: x, y, dx, dy in 8.8 fixed point
	private ObjectList rainDrops;

	/**
	 * Builds the screen from the GameWorld singleton. World objects and NPC records are turned
	 * into actors first. Then either a cutscene scene or loadStartSprites creates the map layer
	 * and the party, and last the touch button is registered.
	 */
	public StoryScreen(SpriteManager manager, TouchLayer inputHandler) {
		super(manager, inputHandler);
		world = GameWorld.instance;
		world.spawnSprites();
		world.spawnTeleports();
		world.spawnBoxes();
		world.spawnBugaboos();
		// World NPC records become map objects. The interaction kind picks what handleInput does
		// when the hero faces one.
		for (int i = 0; i < world.npcs.size(); i++) {
			NpcRecord t = (NpcRecord) world.npcs.get(i);
			MapObject sprite = new MapObject((byte) t.getSpriteKind());
			sprite.setAnimationFrame(0);
			sprite.setAnimationFrame(t.getAnimation());
			sprite.setType(2);
			sprite.speech.setText(t.getName());
			sprite.interaction = t.getInteraction();
			sprite.setTileX(t.getTileX());
			sprite.setTileY(t.getTileY());
			// Wandering NPCs take random steps in updateSpriteStates, but only while they stand
			// and are active.
			sprite.wandering = t.isWandering();
			sprite.active = true;
			// This talk script id is what handleInput queues on the Hud when the hero presses fire
			// while facing this sprite.
			sprite.speech.setScript(t.getTalkScript());
			world.addActor(sprite);
		}
		// There are three paths. A cutscene that is not yet running starts script 0 on a fixed
		// layer. A running one rebuilds the scene its scriptId expects. Outside a cutscene, the
		// level's normal actors are placed.
		if (inCutscene) {
			if (!scriptActive) {
				// The first two arguments are the view origin in pixels, as loadStartSprites shows
				// when it centers that origin on the hero.
				world.createMapLayer(50, 160,
						GameCanvas.instance.resolveSceneIndex(world.level));
				// Script 0 is runCutsceneMountain, and it runs from the next update.
				setScriptMode((byte) 0);
			} else {
				// Ids 1, 2, 4, 7 and 14 each prepare the actors their script starts from. Other
				// ids fall to the default and add nothing here.
				switch (scriptId) {
				// Scene for runCutsceneForest. Kind 0 faces +x at (7,10) and kind 18 faces -x at
				// (14,10), the same pair that runCutsceneMountain's last step placed. The camera
				// follows kind 18, and runCutsceneForest's step 0 waits until it is centered on
				// that actor.
				case 1: {
					world.createMapLayer(32, 0,
							GameCanvas.instance.resolveSceneIndex(world.level));
					MapObject c = new MapObject((byte) 0);
					c.setFlag((byte) 1);
					c.setTileX(7);
					c.setTileY(10);
					c.setAnimationFrame(0);
					c.setType(2);
					world.addActor(c);
					MapObject w = new MapObject((byte) 18);
					w.setFlag((byte) 2);
					w.setTileX(14);
					w.setTileY(10);
					w.setAnimationFrame(0);
					w.setType(2);
					world.addActor(w);
					world.map.follow(w);
					break;
				}
				// Scene for runCutsceneChamber: kind 0 stands at (15,3) in pose type 8, under a
				// black fade of 60 that the chamber script clears at its step 24.
				case 2: {
					world.createMapLayer(80, 0,
							GameCanvas.instance.resolveSceneIndex(world.level));
					MapObject t = new MapObject((byte) 0);
					t.setFlag((byte) 1);
					t.setTileX(15);
					t.setTileY(3);
					t.setAnimationFrame(0);
					t.setType(8);
					world.addActor(t);
					fadeLevel = 60;
					break;
				}
				// Rebuilds the battle scene of runScript3 after its battle. Kinds 7, 54, 73 and 52
				// are what runScript4 looks up, and the hero comes from the quick save slot
				// written before the battle.
				case 4: {
					loadStartSprites();
					MapObject y = new MapObject((byte) 7);
					y.setAnimationFrame(0);
					y.setType(2);
					y.setFlag((byte) 4);
					y.speech.setText("");
					y.setTileX(7);
					y.setTileY(30);
					y.active = true;
					world.addActor(y);
					MapObject l = new MapObject((byte) 54);
					l.setAnimationFrame(0);
					l.setType(2);
					l.setFlag((byte) 1);
					l.speech.setText("\u9752\u57ce\u5251\u5723");
					l.setTileX(5);
					l.setTileY(33);
					l.active = true;
					world.addActor(l);
					MapObject h = new MapObject((byte) 73);
					h.setAnimationFrame(0);
					h.setType(2);
					h.setFlag((byte) 2);
					h.speech.setText("\u9752\u57ce\u5200\u795e");
					h.setTileX(9);
					h.setTileY(33);
					h.active = true;
					world.addActor(h);
					MapObject sprite3 = new MapObject((byte) 52);
					sprite3.setAnimationFrame(10);
					sprite3.setFlag((byte) 1);
					sprite3.speech.setText("\u4f59\u4eba\u5f66");
					sprite3.setTileX(7);
					sprite3.setTileY(33);
					sprite3.active = true;
					world.addActor(sprite3);
					break;
				}
				// Scene for runScript7, reached from the end of runScript6. It places the party
				// from the save slot and kind 7 at (9,7) facing -x. The hero is in pose type 8
				// until the storm script changes it.
				case 7: {
					loadStartSprites();
					MapObject v = new MapObject((byte) 7);
					v.setAnimationFrame(0);
					v.setType(2);
					v.setFlag((byte) 2);
					v.speech.setText("\u5cb3\u7075\u73ca");
					v.setTileX(9);
					v.setTileY(7);
					v.active = true;
					world.addActor(v);
					// Pose 8 uses animations 10 and 11 in updateSpriteStates for party kinds.
					getSprite(0).setType(8);
					break;
				}
				// Reached from the end of runScript13. The party is placed, event 117 is queued
				// with the hero as speaker, and both cutscene flags are cleared, so update runs no
				// script afterwards.
				case 14:
					loadStartSprites();
					Hud.getInstance().setEvent(getSprite(0), null);
					Hud.getInstance().queueEvent(117);
					inCutscene = false;
					scriptActive = false;
					break;
				default:
					break;
				}
			}
		} else {
			// Normal entry: the party from the save slot plus the actors that the level's quest
			// flags call for.
			loadStartSprites();
		}
		// Registers the touch button with the input layer given to super. The numbers are its
		// rectangle arguments.
		input.add(new ActionButton(this, input, 10, 10, 50, 50));
	}

	/**
	 * Opens the shared MenuPanel with a type and an optional sprite. While the panel is visible,
	 * handleInput sends every frame to shop.update, and render paints the panel above the text
	 * overlay. The cancel key opens type 1 with no sprite, and sellers open type 0 or 1 with
	 * themselves.
	 */
	private void openShop(byte type, MapObject sprite) {
		if (shop == null) {
			shop = new MenuPanel();
		}
		shop.open(type, sprite);
	}

	/**
	 * Rebuilds the party and the level's story actors. The hero is always created. Followers 1 and
	 * 2 exist only when their hero templates do. The hero's tile and facing come from GAME_OPI
	 * when a record exists, and the camera is then centered on the hero.
	 */
	private void loadStartSprites() {
		partySprites = new MapObject[3];
		partySprites[0] = new MapObject((byte) 0);
		partySprites[0].setAnimationFrame(0);
		// restore the hero's position from the quick save slot
		SaveStore.open("GAME_OPI", false);
		// The values are read after close, from what readRecords loaded, and reset clears them
		// once they are used. Without a record the hero keeps the tile it was created with.
		if (SaveStore.readRecords()) {
			SaveStore.close();
			getSprite(0).setTileX(SaveStore.getInt(0));
			getSprite(0).setTileY(SaveStore.getInt(1));
			if (getSprite(1) != null) {
				getSprite(1).setTileX(getSprite(0).getTileX());
				getSprite(1).setTileY(getSprite(0).getTileY());
			}
			if (getSprite(2) != null) {
				getSprite(2).setTileX(getSprite(0).getTileX());
				getSprite(2).setTileY(getSprite(0).getTileY());
			}
			// The field order matches writeSaveSlot: int x, int y, byte facing, int level.
			getSprite(0).setFlag(SaveStore.getByte(2));
			if (getSprite(1) != null) {
				getSprite(1).setFlag(getSprite(0).getFlag());
			}
			if (getSprite(2) != null) {
				getSprite(2).setFlag(getSprite(0).getFlag());
			}
			SaveStore.reset();
		} else {
			SaveStore.close();
			SaveStore.reset();
		}
		// Type 2 is the standing pose, the one handleInput returns to when no key is held.
		getSprite(0).setType(2);
		// Centers the view on the hero. For example, with a 240 px wide screen and the hero at
		// screen x 400, the view origin x is 400 - 120 = 280.
		world.createMapLayer(getSprite(0).getScreenX() - (GameConfig.screenWidth >> 1),
				getSprite(0).getScreenY() - (GameConfig.screenHeight >> 1),
				GameCanvas.instance.resolveSceneIndex(world.level));
		// The camera keeps tracking the hero from here on, until a script points it elsewhere.
		world.map.follow(getSprite(0));
		world.addActor(getSprite(0));
		// Followers start on the hero's tile with the same facing, and moveFollowers spreads them
		// out once the hero walks away. Follower 1 is kind 7 and follower 2 is kind 4.
		if (GameCanvas.heroTemplates != null) {
			if (GameCanvas.heroTemplates[1] != null) {
				partySprites[1] = new MapObject((byte) 7);
				partySprites[1].frozen = true;
				partySprites[1].setTileX(getSprite(0).getTileX());
				partySprites[1].setTileY(getSprite(0).getTileY());
				partySprites[1].setFlag(getSprite(0).getFlag());
				partySprites[1].setType(2);
				world.addActor(getSprite(1));
			}
			if (GameCanvas.heroTemplates[2] != null) {
				partySprites[2] = new MapObject((byte) 4);
				partySprites[2].frozen = true;
				partySprites[2].setTileX(getSprite(0).getTileX());
				partySprites[2].setTileY(getSprite(0).getTileY());
				partySprites[2].setFlag(getSprite(0).getFlag());
				partySprites[2].setType(2);
				world.addActor(getSprite(2));
			}
		}
		// Per-level story actors. Inside a level the quest flags are checked in a fixed order and
		// most branches return after the first match. On level 12 the CODE_9 branch goes on to the
		// CODE_10 and CODE_21 checks.
		switch (world.level) {
		case 1:
			return;
		case 2:
			// While CODE_4 is one, this kind-74 actor at (20,8) is the one that runScript5
			// removes. update starts script 5 when the hero stands on row 8 between columns 9 and
			// 19.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_4)) {
				MapObject forest = new MapObject((byte) 74);
				forest.setAnimationFrame(0);
				forest.setTileX(20);
				forest.setTileY(8);
				world.addActor(forest);
				return;
			}
			// While CODE_13 is one, kind 4 stands at (21,21) and kind 52 at (27,21). update starts
			// script 11 when the hero reaches row 20, and runScript11 walks kind 52 away and then
			// turns kind 4 into party member 2.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_13)) {
				MapObject s = new MapObject((byte) 4);
				s.speech.setText("\u6708\u661f\u5974");
				s.setAnimationFrame(0);
				s.setType(2);
				s.setFlag((byte) 1);
				s.setTileX(21);
				s.setTileY(21);
				world.addActor(s);
				MapObject ss = new MapObject((byte) 52);
				ss.speech.setText("\u771f\u5bc2\u5bde");
				ss.setAnimationFrame(0);
				ss.frozen = true;
				ss.setType(2);
				ss.setFlag((byte) 2);
				ss.setTileX(27);
				ss.setTileY(21);
				world.addActor(ss);
				return;
			}
			break;
		case 3:
			return;
		case 4:
			return;
		// This actor goes into world.overlays rather than through addActor.
		case 5: {
			MapObject so = new MapObject((byte) 50);
			so.setTileX(10);
			so.setTileY(6);
			so.setAnimationFrame(0);
			world.overlays.add(so);
			return;
		}
		case 6: {
			MapObject sd = new MapObject((byte) 47);
			sd.speech.setText("\u738b\u94c1\u80c6");
			sd.setTileX(14);
			sd.setTileY(5);
			sd.heightLevel = -1;
			// interaction 5 makes talking open menu type 0, and interaction 4 (below) opens menu type
			// 1. See the interaction switch in handleInput.
			sd.interaction = 5;
			// These short values fill the speech list of the sprite that handleInput later passes
			// to openShop when the hero talks to it.
			sd.speech.add((short) 0x01);
			sd.speech.add((short) 0x08);
			sd.speech.add((short) 0x15);
			sd.speech.add((short) 0x16);
			sd.speech.add((short) 0x1c);
			sd.speech.add((short) 0x23);
			sd.speech.add((short) 0x2a);
			sd.speech.add((short) 0x31);
			sd.setAnimationFrame(0);
			world.addActor(sd);
			MapObject s2 = new MapObject((byte) 46);
			s2.speech.setText("\u674e\u7ea2\u836f");
			s2.setTileX(7);
			s2.setTileY(5);
			s2.heightLevel = -1;
			s2.interaction = 4;
			s2.speech.add((short) 0x00);
			s2.speech.add((short) 0x01);
			s2.speech.add((short) 0x02);
			s2.speech.add((short) 0x03);
			s2.speech.add((short) 0x04);
			s2.speech.add((short) 0x05);
			s2.speech.add((short) 0x06);
			s2.speech.add((short) 0x07);
			s2.speech.add((short) 0x08);
			s2.speech.add((short) 0x09);
			s2.speech.add((short) 0x0a);
			s2.speech.add((short) 0x0b);
			s2.speech.add((short) 0x0c);
			s2.speech.add((short) 0x0d);
			s2.speech.add((short) 0x0e);
			s2.speech.add((short) 0x0f);
			s2.setAnimationFrame(0);
			world.addActor(s2);
			return;
		}
		case 7:
			// Entering level 7 with CODE_19 set starts script 12, which is runScript12. That scene
			// moves CODE_19 on when it ends.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_19)) {
				setScriptMode((byte) 12);
				return;
			}
			break;
		case 8:
			return;
		case 9:
			// This layout is the one runScript6 expects: the leader kind 59 at (9,11), and
			// followers at (7,12), (11,12), (6,13) and (12,13) found by tile. Script 6 marks
			// CODE_5 only at its very end.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_5)) {
				// Kinds 47, 45, 51 and 46 form the crowd of the scene, and runScript6 later finds
				// kind 47 and the kind-59 leader by kind.
				MapObject forest1 = new MapObject((byte) 47);
				forest1.setAnimationFrame(0);
				forest1.setTileX(9);
				forest1.setTileY(6);
				world.addActor(forest1);
				MapObject dg = new MapObject((byte) 45);
				dg.setAnimationFrame(11);
				dg.setTileX(4);
				dg.setTileY(10);
				world.addActor(dg);
				MapObject dg2 = new MapObject((byte) 45);
				dg2.setAnimationFrame(11);
				dg2.setTileX(16);
				dg2.setTileY(17);
				world.addActor(dg2);
				MapObject dg3 = new MapObject((byte) 45);
				dg3.setAnimationFrame(10);
				dg3.setTileX(16);
				dg3.setTileY(7);
				world.addActor(dg3);
				MapObject monk = new MapObject((byte) 51);
				monk.setAnimationFrame(2);
				monk.setTileX(16);
				monk.setTileY(6);
				world.addActor(monk);
				MapObject monk1 = new MapObject((byte) 51);
				monk1.setAnimationFrame(2);
				monk1.setTileX(3);
				monk1.setTileY(14);
				world.addActor(monk1);
				MapObject hongyao1 = new MapObject((byte) 46);
				hongyao1.setAnimationFrame(1);
				hongyao1.setTileX(11);
				hongyao1.setTileY(6);
				world.addActor(hongyao1);
				MapObject asianm = new MapObject((byte) 59);
				asianm.setAnimationFrame(0);
				asianm.setTileX(9);
				asianm.setTileY(11);
				asianm.setFlag((byte) 8);
				asianm.setType(2);
				world.addActor(asianm);
				MapObject lin = new MapObject((byte) 54);
				lin.setAnimationFrame(0);
				lin.setTileX(7);
				lin.setTileY(12);
				lin.setFlag((byte) 8);
				lin.setType(2);
				world.addActor(lin);
				MapObject lin2 = new MapObject((byte) 54);
				lin2.setAnimationFrame(0);
				lin2.setTileX(11);
				lin2.setTileY(12);
				lin2.setFlag((byte) 8);
				lin2.setType(2);
				world.addActor(lin2);
				MapObject lin3 = new MapObject((byte) 54);
				lin3.setAnimationFrame(0);
				lin3.setTileX(6);
				lin3.setTileY(13);
				lin3.setFlag((byte) 8);
				lin3.setType(2);
				world.addActor(lin3);
				MapObject lin4 = new MapObject((byte) 54);
				lin4.setAnimationFrame(0);
				lin4.setTileX(12);
				lin4.setTileY(13);
				lin4.setFlag((byte) 8);
				lin4.setType(2);
				world.addActor(lin4);
				// The hero starts at (9,18) facing -y, below the followers, and runScript6 later
				// walks it up until its row is under 11.
				getSprite(0).setTileX(9);
				getSprite(0).setTileY(18);
				getSprite(0).setFlag((byte) 8);
				setScriptMode((byte) 6);
				return;
			}
			// Script 13 runs runScript13.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_20)) {
				setScriptMode((byte) 13);
				return;
			}
			break;
		case 10:
			return;
		case 12:
			// CODE_9 is moved to two at once, so this branch runs on one visit only. Script 10
			// then centers the camera on kind 56 and plays event 87.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_9)) {
				MapObject sb = new MapObject((byte) 56);
				sb.setTileX(4);
				sb.setTileY(6);
				sb.setAnimationFrame(0);
				sb.setFlag((byte) 2);
				sb.setType(2);
				sb.speech.setText("\u4ee4\u72d0\u51b2");
				sb.interaction = 0;
				sb.wandering = false;
				sb.active = true;
				sb.speech.setScript(88);
				// The flag is marked before the actor is added and the script is set, so a screen
				// rebuilt during script 10 does not place a second actor from this branch.
				TriStateSet.instance.markTwo(TriStateSet.CODE_9);
				world.addActor(sb);
				setScriptMode((byte) 10);
			}
			if (TriStateSet.instance.isOne(TriStateSet.CODE_10)) {
				MapObject sb = new MapObject((byte) 56);
				sb.setTileX(4);
				sb.setTileY(6);
				sb.setAnimationFrame(0);
				sb.setFlag((byte) 2);
				sb.setType(2);
				sb.speech.setText("\u4ee4\u72d0\u51b2");
				sb.interaction = 0;
				sb.wandering = false;
				sb.active = true;
				sb.speech.setScript(88);
				world.addActor(sb);
				return;
			}
			// Kind 57 with talk script 118 is the actor that runScript15 later finds, removes and
			// brings back beside the hero.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_21)) {
				MapObject sb = new MapObject((byte) 57);
				sb.setTileX(7);
				sb.setTileY(4);
				sb.setAnimationFrame(0);
				sb.setFlag((byte) 8);
				sb.setType(2);
				sb.speech.setText("\u5cb3\u4e0d\u7fa4");
				sb.interaction = 0;
				sb.wandering = false;
				sb.active = true;
				sb.speech.setScript(118);
				world.addActor(sb);
				return;
			}
			break;
		case 13:
			return;
		case 14:
			// Levels 14 to 17 each hold one kind-45 actor facing +y, with talk scripts 98 to 101,
			// while the matching flag CODE_15 to CODE_18 is one.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_15)) {
				MapObject sb = new MapObject((byte) 45);
				sb.speech.setText("\u963f\u56db");
				sb.setType(2);
				sb.interaction = 0;
				sb.setAnimationFrame(0);
				sb.setTileX(30);
				sb.setTileY(9);
				sb.setFlag((byte) 4);
				sb.speech.setScript(98);
				world.addActor(sb);
				return;
			}
			break;
		case 15:
			if (TriStateSet.instance.isOne(TriStateSet.CODE_16)) {
				MapObject sb2 = new MapObject((byte) 45);
				sb2.speech.setText("\u963f\u4e09");
				sb2.setType(2);
				sb2.interaction = 0;
				sb2.setAnimationFrame(0);
				sb2.setTileX(33);
				sb2.setTileY(7);
				sb2.setFlag((byte) 4);
				sb2.speech.setScript(99);
				world.addActor(sb2);
				return;
			}
			break;
		case 16:
			if (TriStateSet.instance.isOne(TriStateSet.CODE_17)) {
				MapObject sb3 = new MapObject((byte) 45);
				sb3.speech.setText("\u963f\u4e8c");
				sb3.setType(2);
				sb3.interaction = 0;
				sb3.setAnimationFrame(0);
				sb3.setTileX(41);
				sb3.setTileY(11);
				sb3.setFlag((byte) 4);
				sb3.speech.setScript(100);
				world.addActor(sb3);
				return;
			}
			break;
		case 17:
			if (TriStateSet.instance.isOne(TriStateSet.CODE_18)) {
				MapObject sb4 = new MapObject((byte) 45);
				sb4.speech.setText("\u963f\u5927");
				sb4.setType(2);
				sb4.interaction = 0;
				sb4.setAnimationFrame(0);
				sb4.setTileX(16);
				sb4.setTileY(13);
				sb4.setFlag((byte) 4);
				sb4.speech.setScript(101);
				world.addActor(sb4);
			}
			break;
		case 18:
			// The same actor is placed with two different talks: script 82 while CODE_7 is one,
			// otherwise script 92 while CODE_12 is one. Talking to it while CODE_7 is one starts
			// script 9 in handleInput.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_7)) {
				MapObject sb7 = new MapObject((byte) 7);
				sb7.speech.setText("\u5cb3\u7075\u73ca");
				sb7.setType(2);
				sb7.interaction = 0;
				sb7.setAnimationFrame(0);
				sb7.setTileX(16);
				sb7.setTileY(7);
				sb7.setFlag((byte) 2);
				sb7.speech.setScript(82);
				world.addActor(sb7);
				return;
			}
			if (TriStateSet.instance.isOne(TriStateSet.CODE_12)) {
				MapObject sb7 = new MapObject((byte) 7);
				sb7.speech.setText("\u5cb3\u7075\u73ca");
				sb7.setType(2);
				sb7.interaction = 0;
				sb7.setAnimationFrame(0);
				sb7.setTileX(16);
				sb7.setTileY(7);
				sb7.setFlag((byte) 2);
				sb7.speech.setScript(92);
				world.addActor(sb7);
				return;
			}
			break;
		default:
			break;
		}
	}

	// party members walk to the tile behind the one in front of them
	private static void moveFollowers() {
		// partySprites is null before the first loadStartSprites, and then nothing moves.
		if (partySprites == null) {
			return;
		}
		// Slot 0 is the hero and never follows. Slot 1 follows the hero, and slot 2 follows slot
		// 1.
		for (int i = 1; i < partySprites.length; i++) {
			// With slot 1 empty, the follower in slot 2 follows the hero.
			Actor npc = getSprite(i - 1) != null ? getSprite(i - 1) : getSprite(0);
			if (npc != null && getSprite(i) != null) {
				// This is a Manhattan distance, and followers one tile or less from their leader
				// stay put. For example, a leader at (5,5) and a follower at (3,5) give 2, so the
				// follower moves.
				if (GameUtil.abs(npc.getTileX() - getSprite(i).getTileX())
						+ GameUtil.abs(npc.getTileY() - getSprite(i).getTileY()) >= 2) {
					// The target is the tile behind the leader. A leader at (5,5) with flag 1
					// (facing +x) gives (4,5), and flag 4 (facing +y) gives (5,4).
					int playerX = npc.getTileX();
					int playerY = npc.getTileY();
					switch (npc.getFlag()) {
					case 1:
						playerX--;
						break;
					case 2:
						playerX++;
						break;
					case 4:
						playerY--;
						break;
					case 8:
						playerY++;
						break;
					default:
						break;
					}
					// Horizontal gaps are closed before vertical ones. A follower only takes a new
					// direction once its previous step has finished.
					if (playerX > getSprite(i).getTileX()) {
						if (getSprite(i).isMoveFinished()) {
							getSprite(i).setMoveDirection((byte) 3, 4);
							// If the horizontal step is blocked, the follower tries a vertical
							// step toward the target. When the target is on the same row, nothing
							// else is tried and the blocked step stays set.
							if (!GameWorld.instance.canMove(getSprite(i))) {
								if (playerY > getSprite(i).getTileY()) {
									getSprite(i).setMoveDirection((byte) 1, 4);
									getSprite(i).setMoveDirection((byte) 1, 4);
								} else if (playerY < getSprite(i).getTileY()) {
									getSprite(i).setMoveDirection((byte) 0, 4);
									getSprite(i).setMoveDirection((byte) 0, 4);
								}
							}
							if (getSprite(i).getType() != 1) {
								getSprite(i).setType(1);
							}
						}
					} else if (playerX < getSprite(i).getTileX()) {
						if (getSprite(i).isMoveFinished()) {
							getSprite(i).setMoveDirection((byte) 2, 4);
							if (!GameWorld.instance.canMove(getSprite(i))) {
								if (playerY > getSprite(i).getTileY()) {
									getSprite(i).setMoveDirection((byte) 1, 4);
									getSprite(i).setMoveDirection((byte) 1, 4);
								} else if (playerY < getSprite(i).getTileY()) {
									getSprite(i).setMoveDirection((byte) 0, 4);
									getSprite(i).setMoveDirection((byte) 0, 4);
								}
							}
							if (getSprite(i).getType() != 1) {
								getSprite(i).setType(1);
							}
						}
					} else if (playerY > getSprite(i).getTileY()) {
						if (getSprite(i).isMoveFinished()) {
							getSprite(i).setMoveDirection((byte) 1, 4);
							if (!GameWorld.instance.canMove(getSprite(i))) {
								if (playerX > getSprite(i).getTileX()) {
									getSprite(i).setMoveDirection((byte) 3, 4);
									getSprite(i).setMoveDirection((byte) 3, 4);
								} else if (playerX < getSprite(i).getTileX()) {
									getSprite(i).setMoveDirection((byte) 2, 4);
									getSprite(i).setMoveDirection((byte) 2, 4);
								}
							}
							if (getSprite(i).getType() != 1) {
								getSprite(i).setType(1);
							}
						}
					} else if (playerY < getSprite(i).getTileY()) {
						if (getSprite(i).isMoveFinished()) {
							getSprite(i).setMoveDirection((byte) 0, 4);
							if (!GameWorld.instance.canMove(getSprite(i))) {
								if (playerX > getSprite(i).getTileX()) {
									getSprite(i).setMoveDirection((byte) 3, 4);
									getSprite(i).setMoveDirection((byte) 3, 4);
								} else if (playerX < getSprite(i).getTileX()) {
									getSprite(i).setMoveDirection((byte) 2, 4);
									getSprite(i).setMoveDirection((byte) 2, 4);
								}
							}
							if (getSprite(i).getType() != 1) {
								getSprite(i).setType(1);
							}
						}
					} else if (getSprite(i).isMoveFinished() && getSprite(i).getType() != 2) {
						getSprite(i).setType(2);
					}
				} else if (getSprite(i).isMoveFinished() && getSprite(i).getType() != 2) {
					getSprite(i).setType(2);
				}
			}
		}
	}

	/**
	 * Returns the party sprite in slot 0 to 2, or null when the slot is empty or no party has been
	 * built yet. An index above 2 throws ArrayIndexOutOfBoundsException.
	 */
	public static MapObject getSprite(int index) {
		if (partySprites == null) {
			return null;
		}
		return partySprites[index];
	}

	@Override
	public final void dispose() {
	}

	/**
	 * Frame input handler; dispose above is empty. Open layers get input first, in this order:
	 * the menu, then the party dialog, then an unfinished HUD event. Each one swallows the frame.
	 */
	@Override
	public final void handleInput() {
		// The visible shop takes all input and comes before every other check.
		if (shop != null && shop.isVisible()) {
			shop.update();
			return;
		}
		if (gameMenu != null && !gameMenu.handleInput()) {
			return;
		}
		// While a dialogue is unfinished, it gets advance() each frame instead of the hero taking
		// input.
		if (!Hud.getInstance().isReady()) {
			Hud.getInstance().advance();
			return;
		}
		if (getSprite(0) != null && getSprite(0).facedObject != null) {
			getSprite(0).facedObject.active = true;
		}
		UiRenderer.getInstance();
		// While a script runs, keys are left unread here, and scripts that wait for fire consume
		// the press themselves.
		if (scriptActive) {
			return;
		}
		// The masks are consumed, so one press acts once. Cancel opens the shop, and OK opens the
		// party and inventory dialog.
		if (GameConfig.consumeCancelMask()) {
			openShop((byte) 1, null);
		} else if (GameConfig.consumeOkMask()) {
			if (gameMenu == null) {
				this.gameMenu = new GameMenu();
			}
			// The members and inventory are passed in on each open, so the menu shows the current
			// party, including members added by scripts.
			gameMenu.setMembers(GameCanvas.heroTemplates);
			gameMenu.setInventory(Inventory.instance);
			gameMenu.setState((byte) 1);
		}
		// interaction of the faced sprite chooses the action: 0 talk, 1 or 2 collect (only when its
		// type is 1), 4 menu type 1, 5 menu type 0. A sprite showing its icon ignores the key.
		if (GameConfig.consumeFirePressed() && getSprite(0).facedObject != null) {
			if (getSprite(0).facedObject.showIcon) {
				return;
			}
			switch (getSprite(0).facedObject.interaction) {
			case 0:
				// A talker in mid-step is not interrupted. The fire press is already consumed, so
				// the player has to press again.
				if (!getSprite(0).facedObject.isMoveFinished()) {
					return;
				}
				// The hero and the faced sprite are the two speakers of the dialogue.
				Hud.getInstance().setEvent(getSprite(0), getSprite(0).facedObject);
				// Three script ids are swapped by quest state: 0 becomes 80 while CODE_7 is one,
				// 88 becomes 89 while CODE_11 is one, and 90 becomes 91 once CODE_12 or CODE_13 is
				// one. All other ids are queued as they are.
				if (getSprite(0).facedObject.speech.getScript() == 0) {
					if (TriStateSet.instance.isOne(TriStateSet.CODE_7)) {
						Hud.getInstance().queueEvent(80);
					} else {
						Hud.getInstance().queueEvent(getSprite(0).facedObject.speech.getScript());
					}
				} else if (getSprite(0).facedObject.speech.getScript() == 88) {
					if (TriStateSet.instance.isOne(TriStateSet.CODE_11)) {
						Hud.getInstance().queueEvent(89);
					} else {
						Hud.getInstance().queueEvent(getSprite(0).facedObject.speech.getScript());
					}
				} else if (getSprite(0).facedObject.speech.getScript() == 90) {
					if (!TriStateSet.instance.isOne(TriStateSet.CODE_12)
							&& !TriStateSet.instance.isOne(TriStateSet.CODE_13)) {
						Hud.getInstance().queueEvent(getSprite(0).facedObject.speech.getScript());
					} else {
						Hud.getInstance().queueEvent(91);
					}
				} else {
					Hud.getInstance().queueEvent(getSprite(0).facedObject.speech.getScript());
				}
				// The talker stops wandering and speaking. Its active flag stays false until
				// handleInput finds it faced again after the dialogue ends.
				getSprite(0).facedObject.active = false;
				getSprite(0).facedObject.moveDirection = -1;
				getSprite(0).facedObject.speech.stop();
				getSprite(0).facedObject.tileX = 0;
				getSprite(0).facedObject.tileY = 0;
				// characters with turning frames face the hero while talking
				if (getSprite(0).facedObject.getFrameCount() > 3) {
					// Flag 2 (facing -x) turns the talker toward a hero on its left. The x
					// comparison is tested before y, so a diagonal neighbor turns sideways.
					if (getSprite(0).facedObject.getScreenX() > getSprite(0).getScreenX()) {
						getSprite(0).facedObject.setFlag((byte) 2);
					} else if (getSprite(0).facedObject.getScreenX() < getSprite(0).getScreenX()) {
						getSprite(0).facedObject.setFlag((byte) 1);
					} else if (getSprite(0).facedObject.getScreenY() > getSprite(0).getScreenY()) {
						getSprite(0).facedObject.setFlag((byte) 8);
					} else if (getSprite(0).facedObject.getScreenY() < getSprite(0).getScreenY()) {
						getSprite(0).facedObject.setFlag((byte) 4);
					}
				}
				getSprite(0).facedObject.setType(2);
				// Only the first quest flag found in state one is checked, and the talk moves it
				// to two only if the talker's name string matches. For example, with CODE_0 and
				// CODE_6 both one, talking to the CODE_6 name changes nothing until CODE_0 has
				// moved on.
				if (TriStateSet.instance.isOne(TriStateSet.CODE_0)) {
					if (getSprite(0).facedObject.speech.getText().equals("\u6797\u9707\u5357")) {
						TriStateSet.instance.markTwo(TriStateSet.CODE_0);
					}
				} else if (TriStateSet.instance.isOne(TriStateSet.CODE_3)) {
					if (getSprite(0).facedObject.speech.getText().equals("\u6797\u9707\u5357")) {
						TriStateSet.instance.markTwo(TriStateSet.CODE_3);
					}
				} else if (TriStateSet.instance.isOne(TriStateSet.CODE_6)) {
					if (getSprite(0).facedObject.speech.getText().equals("\u5cb3\u4e0d\u7fa4")) {
						TriStateSet.instance.markTwo(TriStateSet.CODE_6);
					}
				} else if (TriStateSet.instance.isOne(TriStateSet.CODE_7)) {
					if (getSprite(0).facedObject.speech.getText().equals("\u5cb3\u7075\u73ca")) {
						TriStateSet.instance.markTwo(TriStateSet.CODE_7);
						// Script 9 starts after this talk, and runScript9's step 0 waits for the
						// dialogue just queued to end.
						setScriptMode((byte) 9);
					}
				} else if (TriStateSet.instance.isOne(TriStateSet.CODE_8)) {
					if (getSprite(0).facedObject.speech.getText().equals("\u5cb3\u7075\u73ca")) {
						TriStateSet.instance.markTwo(TriStateSet.CODE_8);
					}
				} else if (TriStateSet.instance.isOne(TriStateSet.CODE_10)) {
					if (getSprite(0).facedObject.speech.getText().equals("\u4ee4\u72d0\u51b2")) {
						TriStateSet.instance.markTwo(TriStateSet.CODE_10);
					}
				} else if (TriStateSet.instance.isOne(TriStateSet.CODE_11)) {
					if (getSprite(0).facedObject.speech.getText().equals("\u5cb3\u4e0d\u7fa4")) {
						TriStateSet.instance.markTwo(TriStateSet.CODE_11);
					}
				} else if (TriStateSet.instance.isOne(TriStateSet.CODE_12)) {
					if (getSprite(0).facedObject.speech.getText().equals("\u5cb3\u7075\u73ca")) {
						TriStateSet.instance.markTwo(TriStateSet.CODE_12);
					}
				}
				break;
			// Cases 1 and 2 act the same way: the sprite is collected only while it is in type 1.
			case 1:
				if (getSprite(0).facedObject.getType() == 1) {
					world.collect(getSprite(0).facedObject);
				}
				break;
			case 2:
				if (getSprite(0).facedObject.getType() == 1) {
					world.collect(getSprite(0).facedObject);
				}
				break;
			case 4:
				openShop((byte) 1, getSprite(0).facedObject);
				break;
			case 5:
				openShop((byte) 0, getSprite(0).facedObject);
				break;
			default:
				break;
			}
		}
		if (getSprite(0) == null) {
			return;
		}
		// Each axis is +1, -1 or 0, and opposite keys cancel out. The horizontal axis is tested
		// first, so holding right and down gives a step right.
		int dx = (GameConfig.isRightPressed() ? 1 : 0) + (GameConfig.isLeftPressed() ? -1 : 0);
		int dy = (GameConfig.isDownPressed() ? 1 : 0) + (GameConfig.isUpPressed() ? -1 : 0);
		if (dx > 0) {
			// A new direction is set only between steps. Type 1 is set on every frame a key is
			// held, so the walking animation keeps playing through a step.
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setMoveDirection((byte) 3, 4);
			}
			getSprite(0).setType(1);
			return;
		}
		if (dx < 0) {
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setMoveDirection((byte) 2, 4);
			}
			getSprite(0).setType(1);
			return;
		}
		if (dy > 0) {
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setMoveDirection((byte) 1, 4);
			}
			getSprite(0).setType(1);
			return;
		}
		if (dy < 0) {
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setMoveDirection((byte) 0, 4);
			}
			getSprite(0).setType(1);
			return;
		}
		// No key is held, so the hero stands once its current step ends.
		if (getSprite(0).isMoveFinished()) {
			getSprite(0).setType(2);
		}
	}

	/**
	 * Draws back to front: world, particles, fade, dialogue, text overlay, shop, rain and soft-key
	 * labels. An open menu whose render returns false takes the whole frame instead.
	 */
	@Override
	public final void render(Graphics g) {
		if (gameMenu != null && !gameMenu.render(g)) {
			return;
		}
		world.render(g);
		// Particles are drawn above the world but under the fade and every overlay.
		ParticleSystem.instance.updateAndDraw(g);
		if (fadeLevel != 0) {
			// A black rectangle over the whole screen at translucency fadeLevel.
			MessageOverlay.fillTranslucentRect(g, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, fadeLevel);
		}
		// The Hud draws only while it holds an unfinished event.
		if (!Hud.getInstance().isReady()) {
			Hud.getInstance().draw(g);
		}
		if (showText) {
			g.setColor(overlayColor);
			// The overlay fills with overlayColor: translucent when overlayAlpha is non-zero, opaque
			// otherwise. Lines are white at y = 40 + i * (fontHeight + 3); with a 12 px font, line
			// 2 is at y 70.
			if (overlayAlpha != 0) {
				MessageOverlay.fillTranslucentRect(g, overlayColor, 0, 0, GameConfig.screenWidth,
						GameConfig.screenHeight, overlayAlpha);
			} else {
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			}
			g.setColor(0xffffff);
			for (int i = 0; i < textLines.size(); i++) {
				g.drawString((String) textLines.get(i), 20, 40 + i * (GameConfig.fontHeight + 3),
						Graphics.TOP | Graphics.LEFT);
			}
		}
		if (shop != null && shop.isVisible()) {
			shop.paint(g);
		}
		// Rain is advanced here in render, not in update, so each drawn frame moves every drop by
		// its dx and dy. The values are 8.8 fixed point: a head at x 200 << 8 with dx -4 << 8
		// moves 4 px left per frame.
		if (rainDrops != null) {
			int[] l;
			for (int i = 0; i < rainDrops.size(); i++) {
				l = (int[]) (rainDrops.get(i));
				l[0] += l[2];
				l[1] += l[3];
				g.setColor(0xffffff);
				// Each drop is drawn as a streak from its head to 5 px left and 8 px down.
				g.drawLine(l[0] >> 8, l[1] >> 8, (l[0] >> 8) - 5, (l[1] >> 8) + 8);
				// A drop is removed once it is past the left edge or below the bottom. Stepping i
				// back keeps the next drop from being skipped.
				if (l[0] >> 8 < 0 || l[1] >> 8 > GameConfig.screenHeight) {
					rainDrops.removeAt(i);
					i--;
				}
			}
		}
		g.setColor(0x00ffff);
		// softKeyLabels[0] is drawn bottom left and softKeyLabels[1] bottom right, one next to
		// each soft key.
		g.drawString(softKeyLabels[0], 2, GameConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(softKeyLabels[1], GameConfig.screenWidth - 2, GameConfig.screenHeight - 2,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Per-frame logic, in this order. A menu that is still open stops the frame. UiRenderer work
	 * is finished, a script step or level trigger runs, and sprites are animated and moved. Then
	 * sprites are sorted for drawing, the map and teleports tick, the faced sprite is found and
	 * followers move.
	 */
	@Override
	public final void update() {
		if (gameMenu != null && !gameMenu.isClosed()) {
			return;
		}
		if (UiRenderer.getInstance().isActive()) {
			UiRenderer.getInstance().finish();
		}
		if (scriptActive) {
			// Id 14 has no case here. It is handled in the constructor, which turns the script off
			// again.
			switch (scriptId) {
			case 0:
				runCutsceneMountain();
				break;
			case 1:
				runCutsceneForest();
				break;
			case 2:
				runCutsceneChamber();
				break;
			case 3:
				runScript3();
				break;
			case 4:
				runScript4();
				break;
			case 5:
				runScript5();
				break;
			case 6:
				runScript6();
				break;
			case 7:
				runScript7();
				break;
			case 8:
				runScript8();
				break;
			case 9:
				runScript9();
				break;
			case 10:
				runScript10();
				break;
			case 11:
				runScript11();
				break;
			case 12:
				runScript12();
				break;
			case 13:
				runScript13();
				break;
			case 15:
				runScript15();
				break;
			default:
				break;
			}
		} else if (world.level == 7) {
			// Fires once: moving CODE_1 out of state one stops the trigger. Script 3 runs
			// runScript3.
			if (TriStateSet.instance.isOne(TriStateSet.CODE_1) && getSprite(0).getTileY() > 32) {
				setScriptMode((byte) 3);
				TriStateSet.instance.markTwo(TriStateSet.CODE_1);
			}
		} else if (world.level == 2) {
			if (TriStateSet.instance.isOne(TriStateSet.CODE_4)) {
				// The herb is picked up only on row 8 between x 9 and 19 with the step finished.
				// CODE_4 is moved on at the end of runScript5, not here.
				if (getSprite(0).getTileY() == 8 && getSprite(0).getTileX() >= 9
						&& getSprite(0).getTileX() < 20 && getSprite(0).isMoveFinished()) {
					setScriptMode((byte) 5);
				}
			} else if (TriStateSet.instance.isOne(TriStateSet.CODE_13) && getSprite(0).getTileY() == 20) {
				getSprite(0).setTileY(20);
				getSprite(0).setType(2);
				getSprite(0).setFlag((byte) 2);
				setScriptMode((byte) 11);
			}
		}
		// Animation and movement for every sprite. A monster touching the hero can start a battle
		// from here.
		updateSpriteStates();
		// The list is re-sorted by row on every frame after moves.
		world.sprites.sortByRow();
		world.map.tick();
		world.teleports.tickAll();
		// find the sprite on the tile the hero faces
		if (getSprite(0) != null) {
			int tileX = getSprite(0).getTileX();
			int tileY = getSprite(0).getTileY();
			// Facing flags map to tile offsets: 1 is +x, 2 is -x, 4 is +y and 8 is -y. For
			// example, a hero at (5,5) with flag 4 faces (5,6).
			switch (getSprite(0).getFlag()) {
			case 1:
				tileX++;
				break;
			case 2:
				tileX--;
				break;
			case 4:
				tileY++;
				break;
			case 8:
				tileY--;
				break;
			default:
				break;
			}
			// facedObject is recomputed every frame. When several sprites share the faced tile,
			// the last one in the list wins. All other sprites have their speech stopped.
			getSprite(0).facedObject = null;
			for (int index = 0; index < world.sprites.getItemCount(); index++) {
				MapObject sprite;
				if ((sprite = world.sprites.getItem(index)).getTileX() == tileX && sprite.getTileY() == tileY) {
					// Only active sprites start speaking. A sprite made inactive by a talk stays
					// silent until handleInput reactivates it.
					if (sprite.active) {
						sprite.speech.start();
					}
					getSprite(0).facedObject = sprite;
				} else {
					sprite.speech.stop();
				}
			}
		}
		// Runs after all sprite updates, so followers aim at the tiles their leaders hold at the
		// end of this frame.
		moveFollowers();
	}

	/**
	 * Picks each sprite's animation from its kind (spriteType), pose (getType) and facing
	 * (getFlag). It also runs monster and wanderer steps and removes finished one-shot effects,
	 * then calls sprite.update. setAnimationFrame is called only when the animation changes, so a
	 * running animation is not restarted every frame.
	 */
	private void updateSpriteStates() {
		for (int i = 0; i < world.sprites.getItemCount(); i++) {
			MapObject sprite = world.sprites.getItem(i);
			switch (sprite.spriteType) {
			// Party and character kinds 0, 4, 7 and 18: type 1 uses animations 3, 2, 1 and 0 for
			// facings 1, 2, 4 and 8, and type 2 uses 7, 6, 5 and 4. Types 4 and 8 have only +x and
			// -x sets, 9/8 and 10/11, and the other facings fall back to 9 and 11.
			case 0:
			case 4:
			case 7:
			case 18:
				switch (sprite.getType()) {
				case 1:
					switch (sprite.getFlag()) {
					case 1:
						if (sprite.animator.getAnimation() != 3) {
							sprite.setAnimationFrame(3);
						}
						break;
					case 2:
						if (sprite.animator.getAnimation() != 2) {
							sprite.setAnimationFrame(2);
						}
						break;
					case 4:
						if (sprite.animator.getAnimation() != 1) {
							sprite.setAnimationFrame(1);
						}
						break;
					case 8:
						if (sprite.animator.getAnimation() != 0) {
							sprite.setAnimationFrame(0);
						}
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (sprite.getFlag()) {
					case 1:
						if (sprite.animator.getAnimation() != 7) {
							sprite.setAnimationFrame(7);
						}
						break;
					case 2:
						if (sprite.animator.getAnimation() != 6) {
							sprite.setAnimationFrame(6);
						}
						break;
					case 4:
						if (sprite.animator.getAnimation() != 5) {
							sprite.setAnimationFrame(5);
						}
						break;
					case 8:
						if (sprite.animator.getAnimation() != 4) {
							sprite.setAnimationFrame(4);
						}
						break;
					default:
						break;
					}
					break;
				case 4:
					switch (sprite.getFlag()) {
					case 1:
						if (sprite.animator.getAnimation() != 9) {
							sprite.setAnimationFrame(9);
						}
						break;
					case 2:
						if (sprite.animator.getAnimation() != 8) {
							sprite.setAnimationFrame(8);
						}
						break;
					default:
						if (sprite.animator.getAnimation() != 9) {
							sprite.setAnimationFrame(9);
						}
						break;
					}
					break;
				case 8:
					switch (sprite.getFlag()) {
					case 1:
						if (sprite.animator.getAnimation() != 10) {
							sprite.setAnimationFrame(10);
						}
						break;
					case 2:
						if (sprite.animator.getAnimation() != 11) {
							sprite.setAnimationFrame(11);
						}
						break;
					default:
						if (sprite.animator.getAnimation() != 11) {
							sprite.setAnimationFrame(11);
						}
						break;
					}
					break;
				default:
					break;
				}
				break;
			case 6:
				// wandering monster: touching it starts a battle
				if (Hud.getInstance().isReady() && !scriptActive) {
					// Sharing the hero's tile starts a battle. The id is recorded in killedIds
					// before startEncounterBattle switches to the battle.
					if (sprite.getTileX() == getSprite(0).getTileX() && sprite.getTileY() == getSprite(0).getTileY()) {
						world.killedIds.add(sprite.encounterSlot);
						startEncounterBattle(sprite.iconIndex);
					}
					// In type 1 the monster counts frames, and after more than 6 it steps at speed
					// 2 in a random direction and switches to type 2. In type 2 it waits for the
					// step to end and goes back to type 1.
					switch (sprite.getType()) {
					case 1:
						sprite.tick();
						if (sprite.getFrameCounter() > 6) {
							sprite.resetFrameCounter(0);
							switch (GameUtil.randomRange(0, 3)) {
							case 0:
								if (sprite.isMoveFinished()) {
									sprite.setMoveDirection((byte) 1, 2);
									sprite.setMoveDirection((byte) 1, 2);
								}
								sprite.setType(2);
								break;
							case 1:
								if (sprite.isMoveFinished()) {
									sprite.setMoveDirection((byte) 0, 2);
									sprite.setMoveDirection((byte) 0, 2);
								}
								sprite.setType(2);
								break;
							case 2:
								if (sprite.isMoveFinished()) {
									sprite.setMoveDirection((byte) 2, 2);
									sprite.setMoveDirection((byte) 2, 2);
								}
								sprite.setType(2);
								break;
							case 3:
								if (sprite.isMoveFinished()) {
									sprite.setMoveDirection((byte) 3, 2);
									sprite.setMoveDirection((byte) 3, 2);
								}
								sprite.setType(2);
								break;
							default:
								break;
							}
						}
						break;
					case 2:
						if (sprite.isMoveFinished()) {
							sprite.setType(1);
						}
						break;
					default:
						break;
					}
				}
				break;
			case 9:
			case 48:
			case 49:
				// Kinds 9, 48 and 49: type 2 plays animation 1 once and, on its last frame,
				// becomes type 4 with animation 2.
				switch (sprite.getType()) {
				case 1:
					if (sprite.animator.getAnimation() != 0) {
						sprite.setAnimationFrame(0);
					}
					break;
				case 2:
					if (sprite.animator.getAnimation() != 1) {
						sprite.setAnimationFrame(1);
					} else if (sprite.isLastFrame()) {
						sprite.setType(4);
					}
					break;
				case 4:
					if (sprite.animator.getAnimation() != 2) {
						sprite.setAnimationFrame(2);
					}
					break;
				default:
					break;
				}
				break;
			case 12:
			case 23:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29:
				// one-shot effects vanish after their last frame
				if (sprite.isLastFrame()) {
					world.sprites.removeAt(i);
					// Stepping back keeps the sprite shifted into slot i from being skipped, and
					// continue also skips update for the removed one.
					i--;
					continue;
				}
				break;
			case 21:
			case 22:
			case 25:
				// Kinds 21, 22 and 25 have their two animation sets swapped compared with other
				// kinds: type 1 uses 7 to 4 and type 2 uses 3 to 0.
				switch (sprite.getType()) {
				case 1:
					switch (sprite.getFlag()) {
					case 1:
						if (sprite.animator.getAnimation() != 7) {
							sprite.setAnimationFrame(7);
						}
						break;
					case 2:
						if (sprite.animator.getAnimation() != 6) {
							sprite.setAnimationFrame(6);
						}
						break;
					case 4:
						if (sprite.animator.getAnimation() != 5) {
							sprite.setAnimationFrame(5);
						}
						break;
					case 8:
						if (sprite.animator.getAnimation() != 4) {
							sprite.setAnimationFrame(4);
						}
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (sprite.getFlag()) {
					case 1:
						if (sprite.animator.getAnimation() != 3) {
							sprite.setAnimationFrame(3);
						}
						break;
					case 2:
						if (sprite.animator.getAnimation() != 2) {
							sprite.setAnimationFrame(2);
						}
						break;
					case 4:
						if (sprite.animator.getAnimation() != 1) {
							sprite.setAnimationFrame(1);
						}
						break;
					case 8:
						if (sprite.animator.getAnimation() != 0) {
							sprite.setAnimationFrame(0);
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			case 42:
			case 43:
			case 44:
			case 46:
			case 47:
				// Kinds 42, 43, 44, 46 and 47 keep whatever animation they were given, and only
				// update runs for them.
				break;
			default:
				// All other kinds: type 1 walks with animations 3 to 0 and drops back to type 2
				// when the step ends.
				switch (sprite.getType()) {
				case 1:
					switch (sprite.getFlag()) {
					case 1:
						if (sprite.animator.getAnimation() != 3) {
							sprite.setAnimationFrame(3);
						}
						break;
					case 2:
						if (sprite.animator.getAnimation() != 2) {
							sprite.setAnimationFrame(2);
						}
						break;
					case 4:
						if (sprite.animator.getAnimation() != 1) {
							sprite.setAnimationFrame(1);
						}
						break;
					case 8:
						if (sprite.animator.getAnimation() != 0) {
							sprite.setAnimationFrame(0);
						}
						break;
					default:
						break;
					}
					if (sprite.isMoveFinished()) {
						sprite.setType(2);
					}
					break;
				case 2:
					// Only sprites with more than 3 frames have facing idle sets 7 to 4, and
					// sprites with fewer keep their current animation.
					if (sprite.getFrameCount() > 3) {
						switch (sprite.getFlag()) {
						case 1:
							if (sprite.animator.getAnimation() != 7) {
								sprite.setAnimationFrame(7);
							}
							break;
						case 2:
							if (sprite.animator.getAnimation() != 6) {
								sprite.setAnimationFrame(6);
							}
							break;
						case 4:
							if (sprite.animator.getAnimation() != 5) {
								sprite.setAnimationFrame(5);
							}
							break;
						case 8:
							if (sprite.animator.getAnimation() != 4) {
								sprite.setAnimationFrame(4);
							}
							break;
						default:
							break;
						}
					}
					// idle characters take a random step now and then
					if (sprite.wandering && sprite.active) {
						// Only results 0 to 3 start a step, and all other results leave the sprite
						// standing. Speed 1 is the slowest step speed used in this class.
						switch (GameUtil.randomRange(0, 100)) {
						case 0:
							if (sprite.isMoveFinished()) {
								sprite.setMoveDirection((byte) 1, 1);
								sprite.setMoveDirection((byte) 1, 1);
							}
							sprite.setType(1);
							break;
						case 1:
							if (sprite.isMoveFinished()) {
								sprite.setMoveDirection((byte) 0, 1);
								sprite.setMoveDirection((byte) 0, 1);
							}
							sprite.setType(1);
							break;
						case 2:
							if (sprite.isMoveFinished()) {
								sprite.setMoveDirection((byte) 2, 1);
								sprite.setMoveDirection((byte) 2, 1);
							}
							sprite.setType(1);
							break;
						case 3:
							if (sprite.isMoveFinished()) {
								sprite.setMoveDirection((byte) 3, 1);
								sprite.setMoveDirection((byte) 3, 1);
							}
							sprite.setType(1);
							break;
						default:
							break;
						}
					}
					break;
				default:
					break;
				}
				break;
			}
			// Every sprite that was not removed above is updated once per frame, whatever its
			// kind.
			sprite.update();
		}
	}

	/**
	 * Saves the hero's tile first, so the screen built after the battle puts the hero back there.
	 * The file name comes from index: 3 gives /co/Map_bugaboo_3.co. The file holds one skipped
	 * short, three level shorts where a negative value means unused, and then one id short per
	 * used level.
	 */
	private void startEncounterBattle(int index) {
		saveHeroPosition();
		InputStream in = getClass().getResourceAsStream(
				new StringBuffer().append("/co/Map_bugaboo_").append(index).append(".co").toString());
		DataInputStream data = new DataInputStream(in);
		try {
			data.readShort();
			short[] levels = new short[3];
			short lv1 = data.readShort();
			short lv2 = data.readShort();
			short lv3 = data.readShort();
			// This counts the non-negative levels, and the first count entries are copied in
			// order. For example, levels 5, 7, -1 give two monsters, at levels 5 and 7.
			int nmbOfLevels = 0;
			if (lv1 >= 0) {
				nmbOfLevels++;
			}
			if (lv2 >= 0) {
				nmbOfLevels++;
			}
			if (lv3 >= 0) {
				nmbOfLevels++;
			}
			levels[0] = lv1;
			levels[1] = lv2;
			levels[2] = lv3;
			byte[] monsterIds = new byte[nmbOfLevels];
			int[] monsterLevels = new int[nmbOfLevels];
			for (int i = 0; i < monsterLevels.length; i++) {
				monsterLevels[i] = levels[i];
			}
			// the stored monster id is replaced by a random one
			for (int i = 0; i < monsterIds.length; i++) {
				// The stored id is still read, so each read moves on to the next entry of the
				// file.
				monsterIds[i] = (byte) data.readShort();
				switch (GameUtil.randomRange(0, 4)) {
				case 0:
					monsterIds[i] = 58;
					break;
				case 1:
					monsterIds[i] = 71;
					break;
				case 2:
					monsterIds[i] = 72;
					break;
				case 3:
					monsterIds[i] = 75;
					break;
				case 4:
					monsterIds[i] = 76;
					break;
				default:
					break;
				}
			}
			// The battle uses the current hero templates, and the scripted battles in this class
			// pass the same first argument 0.
			GameCanvas.instance.initBattle(0, GameCanvas.heroTemplates, monsterIds, monsterLevels);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				data.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the hero's tile, facing and the current level to GAME_OPI. It runs before the random
	 * encounter battle and before runScript3's battle.
	 */
	public static void saveHeroPosition() {
		writeSaveSlot(getSprite(0).getTileX(), getSprite(0).getTileY(), getSprite(0).getFlag());
	}

	/**
	 * Writes the quick save slot in the field order loadStartSprites and readSavedLevel read back.
	 * The level is stored but never read by loadStartSprites.
	 */
	public static void writeSaveSlot(int x, int y, byte dir) {
		// The true argument opens the store for writing, and writeRecords commits the fields
		// afterwards.
		SaveStore.open("GAME_OPI", true);
		try {
			SaveStore.writeInt(x);
			SaveStore.writeInt(y);
			SaveStore.writeByte(dir);
			SaveStore.writeInt(GameWorld.instance.level);
		} catch (IOException e) {
			e.printStackTrace();
		}
		SaveStore.writeRecords();
		SaveStore.close();
		SaveStore.reset();
	}

	/**
	 * Returns the level that writeSaveSlot stored as field 3, or 0 when no record exists.
	 */
	public static int readSavedLevel() {
		SaveStore.open("GAME_OPI", false);
		if (SaveStore.readRecords()) {
			SaveStore.close();
			int f = SaveStore.getInt(3);
			SaveStore.reset();
			return f;
		}
		SaveStore.close();
		SaveStore.reset();
		return 0;
	}

	/**
	 * Writes the full save to GAME_OPM in this order: quest states, gold, the three inventory
	 * slots as id and count arrays, the hero's tile, facing and level. Then come the hero count
	 * and, per hero, rank, energy, defense, six equipment ids, strength and skills. A loader has
	 * to read the fields back in exactly this order.
	 */
	public static void saveGame() {
		GameUtil.log("save data!~");
		SaveStore.open("GAME_OPM", true);
		int[] questStates = TriStateSet.instance.getStates();
		int gold = Inventory.instance.getGold();
		// Each inventory slot is saved as two parallel arrays of the same length: ids and
		// counts.
		short[] itemIds = new short[Inventory.instance.getSlot(0).size()];
		short[] itemCounts = new short[Inventory.instance.getSlot(0).size()];
		for (int i = 0; i < Inventory.instance.getSlot(0).size(); i++) {
			CharacterStats c2 = (Item) Inventory.instance.getSlot(0).get(i);
			itemIds[i] = c2.getLevel();
			itemCounts[i] = c2.getCount();
		}
		short[] equipmentIds = new short[Inventory.instance.getSlot(1).size()];
		short[] equipmentCounts = new short[Inventory.instance.getSlot(1).size()];
		for (int i = 0; i < Inventory.instance.getSlot(1).size(); i++) {
			CharacterStats w = (Equipment) Inventory.instance.getSlot(1).get(i);
			equipmentIds[i] = w.getLevel();
			equipmentCounts[i] = w.getCount();
		}
		short[] keyItemIds = new short[Inventory.instance.getSlot(2).size()];
		short[] keyItemCounts = new short[Inventory.instance.getSlot(2).size()];
		for (int i = 0; i < Inventory.instance.getSlot(2).size(); i++) {
			CharacterStats w2 = (Item) Inventory.instance.getSlot(2).get(i);
			keyItemIds[i] = w2.getLevel();
			keyItemCounts[i] = w2.getCount();
		}
		// This reads party slot 0, so a party has to exist when saveGame is called.
		int x = getSprite(0).getTileX();
		int y = getSprite(0).getTileY();
		byte dir = getSprite(0).getFlag();
		int level = GameWorld.instance.level;
		// The hero count is the highest filled slot plus one. An empty slot 1 below a filled slot 2
		// is saved with rank 0 and no skills, which Continue reads back as an empty slot.
		byte nmbOfHeroes = 1;
		if (getSprite(1) != null) {
			nmbOfHeroes = 2;
		}
		if (getSprite(2) != null) {
			nmbOfHeroes = 3;
		}
		byte[] ranks = new byte[nmbOfHeroes];
		int[] hps = new int[nmbOfHeroes];
		int[] mps = new int[nmbOfHeroes];
		short[] weapons = new short[nmbOfHeroes];
		short[] armors = new short[nmbOfHeroes];
		short[] wristGuards = new short[nmbOfHeroes];
		short[] shoes = new short[nmbOfHeroes];
		short[] leftAccessories = new short[nmbOfHeroes];
		short[] rightAccessories = new short[nmbOfHeroes];
		int[] exps = new int[nmbOfHeroes];
		byte[][] skills = new byte[nmbOfHeroes][];
		for (int i = 0; i < nmbOfHeroes; i++) {
			if (GameCanvas.heroTemplates[i] == null) {
				skills[i] = new byte[0];
				continue;
			}
			ranks[i] = GameCanvas.heroTemplates[i].getRank();
			hps[i] = GameCanvas.heroTemplates[i].getEnergy();
			mps[i] = GameCanvas.heroTemplates[i].getDefense();
			// Equipment slots 0 to 5 go into the weapon, armor, wrist, shoes, left and right
			// accessory arrays, with -1 for an empty slot.
			CharacterStats c1 = GameCanvas.heroTemplates[i].getEquip((byte) 0);
			weapons[i] = c1 == null ? -1 : c1.getLevel();
			CharacterStats s1 = GameCanvas.heroTemplates[i].getEquip((byte) 1);
			armors[i] = s1 == null ? -1 : s1.getLevel();
			CharacterStats t1 = GameCanvas.heroTemplates[i].getEquip((byte) 2);
			wristGuards[i] = t1 == null ? -1 : t1.getLevel();
			CharacterStats u1 = GameCanvas.heroTemplates[i].getEquip((byte) 3);
			shoes[i] = u1 == null ? -1 : u1.getLevel();
			CharacterStats v1 = GameCanvas.heroTemplates[i].getEquip((byte) 4);
			leftAccessories[i] = v1 == null ? -1 : v1.getLevel();
			CharacterStats w1 = GameCanvas.heroTemplates[i].getEquip((byte) 5);
			rightAccessories[i] = w1 == null ? -1 : w1.getLevel();
			exps[i] = GameCanvas.heroTemplates[i].getStrength();
			skills[i] = new byte[GameCanvas.heroTemplates[i].getSkillCount()];
			for (int j = 0; j < GameCanvas.heroTemplates[i].getSkillCount(); j++) {
				skills[i][j] = GameCanvas.heroTemplates[i].getSkill(j).getId();
			}
		}
		try {
			SaveStore.writeIntArray(questStates);
			SaveStore.writeInt(gold);
			SaveStore.writeShortArray(itemIds);
			SaveStore.writeShortArray(itemCounts);
			SaveStore.writeShortArray(equipmentIds);
			SaveStore.writeShortArray(equipmentCounts);
			SaveStore.writeShortArray(keyItemIds);
			SaveStore.writeShortArray(keyItemCounts);
			SaveStore.writeInt(x);
			SaveStore.writeInt(y);
			SaveStore.writeByte(dir);
			SaveStore.writeInt(level);
			SaveStore.writeByte(nmbOfHeroes);
			SaveStore.writeByteArray(ranks);
			SaveStore.writeIntArray(hps);
			SaveStore.writeIntArray(mps);
			SaveStore.writeShortArray(weapons);
			SaveStore.writeShortArray(armors);
			SaveStore.writeShortArray(wristGuards);
			SaveStore.writeShortArray(shoes);
			SaveStore.writeShortArray(leftAccessories);
			SaveStore.writeShortArray(rightAccessories);
			SaveStore.writeIntArray(exps);
			// Skills are written last, one byte array per hero in slot order, because their
			// lengths differ.
			for (int i = 0; i < nmbOfHeroes; i++) {
				SaveStore.writeByteArray(skills[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		SaveStore.writeRecords();
		SaveStore.close();
		SaveStore.reset();
	}

	/**
	 * Starts script id from step 0 on the next update. A script that calls it hands over to
	 * another script, as the cutscenes do right before a battle or a map change.
	 */
	public static void setScriptMode(byte id) {
		scriptId = id;
		scriptStep = 0;
		scriptActive = true;
	}

	/**
	 * Stops script updates and leaves scriptId and scriptStep as they are.
	 */
	private static void endScript() {
		scriptActive = false;
	}

	/**
	 * Script 0, the opening scene. Kind 0 walks up and looks around, effects of kinds 27 and 24
	 * lead to ten kind-25 figures on spawnPoints, two dialogues play, the scene explodes, and step
	 * 32 starts a one-hero battle. Many steps wait for an effect kind to vanish, and
	 * updateSpriteStates removes kinds 23, 24, 27 and 29 after their last frame.
	 */
	private void runCutsceneMountain() {
		MapObject sb;
		switch (scriptStep) {
		case 0:
			sb = new MapObject((byte) 0);
			sb.setFlag((byte) 8);
			sb.setTileX(10);
			sb.setTileY(33);
			sb.setAnimationFrame(0);
			sb.setType(1);
			world.addActor(sb);
			world.getMap().follow(sb);
			scriptStep++;
			break;
		case 1:
			// Moves at speed 8 up the map. The step ends when the actor is on row 22 with its move
			// still in progress, which is 11 rows above the start at row 33.
			world.findActor((byte) 0, false).setMoveDirection((byte) 0, 8);
			if (world.findActor((byte) 0, false).getTileY() == 22 && !world.findActor((byte) 0, false).isMoveFinished()) {
				world.findActor((byte) 0, false).setFlag((byte) 4);
				world.findActor((byte) 0, false).setType(2);
				scriptStep++;
			}
			break;
		case 2:
			world.findActor((byte) 0, false).setFlag((byte) 2);
			// After 6 frames facing -x, the next step turns it to face +x for another 6 frames.
			world.findActor((byte) 0, false).tick();
			if (world.findActor((byte) 0, false).getFrameCounter() >= 6) {
				scriptStep++;
				world.findActor((byte) 0, false).resetFrameCounter(0);
			}
			break;
		case 3:
			world.findActor((byte) 0, false).setFlag((byte) 1);
			world.findActor((byte) 0, false).tick();
			if (world.findActor((byte) 0, false).getFrameCounter() >= 6) {
				scriptStep++;
				world.findActor((byte) 0, false).resetFrameCounter(0);
			}
			break;
		case 4:
			world.findActor((byte) 0, false).setType(1);
			world.findActor((byte) 0, false).setFlag((byte) 8);
			world.findActor((byte) 0, false).setMoveDirection((byte) 0, 4);
			// The second walk goes up at speed 4 and ends on row 11.
			if (world.findActor((byte) 0, false).getTileY() == 11 && !world.findActor((byte) 0, false).isMoveFinished()) {
				world.findActor((byte) 0, false).setFlag((byte) 4);
				world.findActor((byte) 0, false).setType(2);
				scriptStep++;
			}
			break;
		case 5:
			sb = new MapObject((byte) 27);
			sb.setAnimationFrame(0);
			sb.setScreenX(world.findActor((byte) 0, false).getScreenX());
			// The effect starts 48 px above the actor.
			sb.setScreenY(world.findActor((byte) 0, false).getScreenY() - 48);
			world.addActor(sb);
			scriptStep++;
			break;
		case 6:
			// When the kind-27 effect has played out, one kind-24 effect appears on each spawn
			// point.
			if (world.findActor((byte) 27, false) == null) {
				for (int i = 0; i < spawnPoints.length; i++) {
					sb = new MapObject((byte) 24);
					sb.setAnimationFrame(0);
					sb.setTileX(spawnPoints[i][0]);
					sb.setTileY(spawnPoints[i][1]);
					world.addActor(sb);
				}
				scriptStep++;
			}
			break;
		case 7:
			// When no kind-24 effect is left, one kind-25 figure appears on each spawn point with
			// the facing stored there.
			if (world.findActor((byte) 24, false) == null) {
				for (int i = 0; i < spawnPoints.length; i++) {
					sb = new MapObject((byte) 25);
					sb.setType(1);
					sb.setAnimationFrame(0);
					sb.setFlag(spawnPoints[i][2]);
					sb.setTileX(spawnPoints[i][0]);
					sb.setTileY(spawnPoints[i][1]);
					world.addActor(sb);
				}
				scriptStep++;
			}
			break;
		case 8:
			// Dialogue 4 between kind 0 and the first kind-25 figure that findActor returns.
			Hud.getInstance().setEvent(world.findActor((byte) 0, false), world.findActor((byte) 25, false));
			Hud.getInstance().queueEvent(4);
			scriptStep++;
			break;
		case 9:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 24);
				sb.setAnimationFrame(0);
				sb.setTileX(10);
				sb.setTileY(16);
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 10:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 18);
				sb.setAnimationFrame(0);
				sb.setType(2);
				sb.setFlag((byte) 8);
				sb.setTileX(10);
				sb.setTileY(16);
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 11:
			Hud.getInstance().setEvent(world.findActor((byte) 0, false), world.findActor((byte) 18, false));
			Hud.getInstance().queueEvent(5);
			scriptStep++;
			break;
		case 12:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				// The particle spawn interval is 6 until step 17 sets it to 20.
				ParticleSystem.instance.setSpawnInterval(6);
			}
			break;
		case 13:
			world.findActor((byte) 0, false).tick();
			// A pause of 40 frames, counted on kind 0.
			if (world.findActor((byte) 0, false).getFrameCounter() >= 40) {
				world.findActor((byte) 0, false).resetFrameCounter(0);
				scriptStep++;
			}
			break;
		case 14:
			for (int i = 0; i < spawnPoints.length; i++) {
				sb = new MapObject((byte) 27);
				sb.setAnimationFrame(0);
				sb.setTileX(spawnPoints[i][0]);
				// The effect starts 20 px above each figure's row: row 8 gives 8 << 4 = 128, minus
				// 20, which is 108.
				sb.setScreenY((spawnPoints[i][1] << 4) - 20);
				world.addActor(sb);
			}
			scriptStep++;
			break;
		case 15:
			if (world.findActor((byte) 27, false) == null) {
				Hud.getInstance().setEvent(world.findActor((byte) 0, false), null);
				Hud.getInstance().queueEvent(6);
				scriptStep++;
			}
			break;
		case 16:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 12);
				sb.setAnimationFrame(0);
				sb.setTileX(world.findActor((byte) 0, false).getTileX());
				sb.setTileY(world.findActor((byte) 0, false).getTileY());
				world.addActor(sb);
				world.getMap().setMode(8);
				for (int i = 0; i < spawnPoints.length; i++) {
					sb = new MapObject((byte) 29);
					sb.setAnimationFrame(0);
					sb.setTileX(spawnPoints[i][0]);
					sb.setTileY(spawnPoints[i][1]);
					world.addActor(sb);
				}
				sb = new MapObject((byte) 29);
				sb.setAnimationFrame(0);
				sb.setTileX(world.findActor((byte) 18, false).getTileX());
				sb.setTileY(world.findActor((byte) 18, false).getTileY());
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 17:
			if (world.findActor((byte) 29, false) == null) {
				// Removes every kind-25 figure, and the loop ends when findActor returns null.
				while ((sb = world.findActor((byte) 25, false)) != null) {
					world.getSprites().remove(sb);
				}
				ParticleSystem.instance.setSpawnInterval(20);
				scriptStep++;
			}
			break;
		case 18:
			sb = new MapObject((byte) 27);
			sb.setAnimationFrame(0);
			sb.setScreenX(world.findActor((byte) 0, false).getScreenX());
			sb.setScreenY(world.findActor((byte) 0, false).getScreenY() - 48);
			world.addActor(sb);
			scriptStep++;
			break;
		case 19:
			if (world.findActor((byte) 27, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setAnimationFrame(0);
				sb.setTileX(world.findActor((byte) 0, false).getTileX());
				sb.setTileY(world.findActor((byte) 0, false).getTileY());
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setAnimationFrame(0);
				sb.setTileX(world.findActor((byte) 18, false).getTileX());
				sb.setTileY(world.findActor((byte) 18, false).getTileY());
				world.addActor(sb);
				// Each actor leaves a kind-24 effect on its tile as it is removed.
				world.getSprites().remove(world.findActor((byte) 0, false));
				world.getSprites().remove(world.findActor((byte) 18, false));
				scriptStep++;
			}
			break;
		case 20:
			// Steps 20 to 28 set off three explosions, animations 1 to 3, at each of (5,7), (12,5)
			// and (7,11). spawnExplosion advances scriptStep, and each step waits until the
			// previous effect has vanished.
			if (world.findActor((byte) 24, false) == null) {
				spawnExplosion(1, 5, 7);
			}
			break;
		case 21:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(2, 5, 7);
			}
			break;
		case 22:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(3, 5, 7);
			}
			break;
		case 23:
			if (world.findActor((byte) 24, false) == null) {
				spawnExplosion(1, 12, 5);
			}
			break;
		case 24:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(2, 12, 5);
			}
			break;
		case 25:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(3, 12, 5);
			}
			break;
		case 26:
			if (world.findActor((byte) 24, false) == null) {
				spawnExplosion(1, 7, 11);
			}
			break;
		case 27:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(2, 7, 11);
			}
			break;
		case 28:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(3, 7, 11);
			}
			break;
		case 29:
			if (world.findActor((byte) 23, false) == null) {
				// One last kind-23 effect at (10,10), with the camera on it.
				world.getMap().setMode(8);
				sb = new MapObject((byte) 23);
				sb.setAnimationFrame(0);
				sb.setTileX(10);
				sb.setTileY(10);
				world.addActor(sb);
				world.getMap().follow(sb);
				scriptStep++;
			}
			break;
		case 30:
			if (world.findActor((byte) 23, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setAnimationFrame(0);
				sb.setTileX(7);
				sb.setTileY(10);
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setAnimationFrame(0);
				sb.setTileX(14);
				sb.setTileY(10);
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 31:
			if (world.findActor((byte) 24, false) == null) {
				// Kind 0 and kind 18 come back at (7,10) and (14,10), the same layout the
				// constructor rebuilds for script 1.
				sb = new MapObject((byte) 0);
				sb.setFlag((byte) 1);
				sb.setTileX(7);
				sb.setTileY(10);
				sb.setAnimationFrame(0);
				sb.setType(2);
				world.addActor(sb);
				sb = new MapObject((byte) 18);
				sb.setFlag((byte) 2);
				sb.setTileX(14);
				sb.setTileY(10);
				sb.setAnimationFrame(0);
				sb.setType(2);
				world.addActor(sb);
				Hud.getInstance().setEvent(world.findActor((byte) 0, false), world.findActor((byte) 18, false));
				Hud.getInstance().queueEvent(7);
				scriptStep++;
			}
			break;
		case 32:
			if (Hud.getInstance().isReady()) {
				// Builds a rank-30 hero for the scripted battle from the CharacterStats formulas
				// with class 0. The setters are fed in the same order as in runScript7 and
				// runScript11.
				CharacterStats hero = new CharacterStats();
				hero.setName("\u6797\u8fdc\u56fe");
				hero.setRank(30);
				hero.setLife(CharacterStats.calcLife(hero.getRank(), (byte) 0));
				hero.setEnergy(CharacterStats.calcLife(hero.getRank(), (byte) 0));
				hero.setAttack(CharacterStats.calcEnergy(hero.getRank(), (byte) 0));
				hero.setDefense(CharacterStats.calcEnergy(hero.getRank(), (byte) 0));
				hero.setStrength(0);
				hero.setAgility(CharacterStats.calcAttack(hero.getRank(), (byte) 0));
				hero.setVitality(CharacterStats.calcDefense(hero.getRank(), (byte) 0));
				hero.setWisdom(CharacterStats.calcSpeed(hero.getRank(), (byte) 0));
				hero.setSpirit(44);
				hero.setLuck(21);
				hero.setArmor(24);
				hero.setSpeed(CharacterStats.calcExpNeeded(hero.getRank(), (byte) 0));
				hero.addSkill(new Skill((short) 8));
				hero.addSkill(new Skill((short) 2));
				hero.addSkill(new Skill((short) 17));
				hero.addSkill(new Skill((short) 14));
				hero.addSkill(new Skill((short) 15));
				hero.addSkill(new Skill((short) 1));
				hero.addSkill(new Skill((short) 4));
				hero.addSkill(new Skill((short) 6));
				hero.addSkill(new Skill((short) 5));
				CharacterStats[] party = new CharacterStats[3];
				party[0] = hero;
				// Script 1 is set before the battle, so the next screen's constructor, with
				// inCutscene still true, rebuilds the scene in its case 1.
				setScriptMode((byte) 1);
				writeSaveSlot(-1, -1, (byte) -1);
				// One enemy, id 19 at level 8, against a party whose only member is this hero.
				GameCanvas.instance.initBattle(0, party, new byte[] { 19 }, new int[] { 8 });
			}
			break;
		default:
			break;
		}
	}

	// explosion with the given animation on a tile, followed by the camera
	private void spawnExplosion(int animation, int tileX, int tileY) {
		MapObject sb = new MapObject((byte) 23);
		sb.setAnimationFrame(animation);
		sb.setTileX(tileX);
		sb.setTileY(tileY);
		world.getMap().follow(sb);
		world.addActor(sb);
		// This advances scriptStep, so each calling step runs once and the next step waits on kind
		// 23.
		scriptStep++;
	}

	/**
	 * Script 1, after the first battle. Dialogues 8 to 12 play as the camera moves between actors,
	 * kind 0 and kind 22 vanish in effects and kind 21 appears. Steps 14 to 19 then turn text
	 * pages on fire presses before script 2 starts on map 4.
	 */
	private void runCutsceneForest() {
		MapObject sb;
		switch (scriptStep) {
		case 0:
			// Waits until the camera, which the constructor set to follow kind 18, is centered on
			// it.
			if (world.getMap().isCenteredOn(world.findActor((byte) 18, false).getScreenX(),
					world.findActor((byte) 18, false).getScreenY())) {
				Hud.getInstance().setEvent(world.findActor((byte) 0, false), world.findActor((byte) 18, false));
				Hud.getInstance().queueEvent(8);
				scriptStep++;
			}
			break;
		case 1:
			if (Hud.getInstance().isReady()) {
				world.findActor((byte) 18, false).setType(8);
				scriptStep++;
			}
			break;
		case 2:
			world.getMap().follow(world.findActor((byte) 0, false));
			scriptStep++;
			break;
		case 3:
			if (world.getMap().isCenteredOn(world.findActor((byte) 0, false).getScreenX(),
					world.findActor((byte) 0, false).getScreenY())) {
				Hud.getInstance().setEvent(world.findActor((byte) 0, false), null);
				Hud.getInstance().queueEvent(9);
				scriptStep++;
			}
			break;
		case 4:
			if (Hud.getInstance().isReady()) {
				world.findActor((byte) 0, false).setType(8);
				scriptStep++;
			}
			break;
		case 5:
			sb = new MapObject((byte) 24);
			sb.setAnimationFrame(0);
			sb.setTileX(7);
			sb.setTileY(7);
			world.addActor(sb);
			scriptStep++;
			break;
		case 6:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 22);
				sb.setFlag((byte) 4);
				sb.setTileX(7);
				sb.setTileY(7);
				sb.setAnimationFrame(0);
				sb.setType(1);
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 7:
			// The particle system is reset here, ending the particles the opening scene started.
			ParticleSystem.instance.reset();
			Hud.getInstance().setEvent(world.findActor((byte) 0, false), world.findActor((byte) 22, false));
			Hud.getInstance().queueEvent(10);
			scriptStep++;
			break;
		case 8:
			if (Hud.getInstance().isReady()) {
				// Kind 22 steps down at speed 4 until it reaches row 8, one tile below its start
				// on row 7.
				world.findActor((byte) 22, false).setMoveDirection((byte) 1, 4);
				world.findActor((byte) 22, false).setType(2);
				if (world.findActor((byte) 22, false).getTileY() == 8) {
					world.findActor((byte) 22, false).setType(1);
					scriptStep++;
				}
			}
			break;
		case 9:
			Hud.getInstance().setEvent(world.findActor((byte) 0, false), world.findActor((byte) 22, false));
			Hud.getInstance().queueEvent(11);
			scriptStep++;
			break;
		case 10:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 24);
				sb.setAnimationFrame(0);
				sb.setTileX(world.findActor((byte) 0, false).getTileX());
				sb.setTileY(world.findActor((byte) 0, false).getTileY());
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setAnimationFrame(0);
				sb.setTileX(world.findActor((byte) 22, false).getTileX());
				sb.setTileY(world.findActor((byte) 22, false).getTileY());
				world.addActor(sb);
				world.getSprites().remove(world.findActor((byte) 0, false));
				world.getSprites().remove(world.findActor((byte) 22, false));
				scriptStep++;
			}
			break;
		case 11:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setAnimationFrame(0);
				sb.setTileX(10);
				sb.setTileY(14);
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 12:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 21);
				sb.setFlag((byte) 8);
				sb.setTileX(10);
				sb.setTileY(14);
				sb.setAnimationFrame(0);
				sb.setType(1);
				world.addActor(sb);
				world.getMap().follow(sb);
				scriptStep++;
			}
			break;
		case 13:
			if (world.getMap().isCenteredOn(world.findActor((byte) 21, false).getScreenX(),
					world.findActor((byte) 21, false).getScreenY())) {
				// Null on the hero side, so only kind 21 speaks.
				Hud.getInstance().setEvent(null, world.findActor((byte) 21, false));
				Hud.getInstance().queueEvent(12);
				scriptStep++;
			}
			break;
		case 14:
			if (Hud.getInstance().isReady()) {
				// The wrap width is the screen width minus 40, since render starts lines at x 20
				// and this leaves 20 px on each side.
				showText = true;
				textLines.clear();
				GameUtil.wrapText("\u6797\u8fdc\u56fe\u88ab\u6551\u8d70\u540e", GameConfig.screenWidth - 40, textLines);
				GameUtil.wrapText("\u5b89\u5bb6\u798f\u5efa", GameConfig.screenWidth - 40, textLines);
				GameUtil.wrapText("\u4e00\u624b\u201c\u4e03\u5341\u4e8c\u8def\u8f9f\u90aa\u5251\u6cd5\u201d",
						GameConfig.screenWidth - 40, textLines);
				GameUtil.wrapText("\u7eb5\u6a2a\u6b66\u6797\u6570\u5341\u8f7d", GameConfig.screenWidth - 40, textLines);
				scriptStep++;
			}
			break;
		case 15:
			// consumeFirePressed clears the press, so one press turns one page.
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				GameUtil.wrapText("\u6797\u8fdc\u56fe\u5f00\u521b\u798f\u5a01\u9556\u5c40", GameConfig.screenWidth - 40,
						textLines);
				GameUtil.wrapText("\u6210\u4e3a\u6c5f\u5357\u7b2c\u4e00\u5927\u4e16\u5bb6", GameConfig.screenWidth - 40,
						textLines);
				scriptStep++;
			}
			break;
		case 16:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				GameUtil.wrapText("\u6797\u8fdc\u56fe\u6b7b\u540e", GameConfig.screenWidth - 40, textLines);
				GameUtil.wrapText("\u957f\u5b59\u6797\u9707\u5357\u7ee7\u627f\u5bb6\u4e1a", GameConfig.screenWidth - 40,
						textLines);
				GameUtil.wrapText("\u4f46\u6797\u9707\u5357\u6b66\u529f\u4f4e\u5fae", GameConfig.screenWidth - 40,
						textLines);
				GameUtil.wrapText(
						"\u6c5f\u6e56\u5404\u5927\u52bf\u529b\u5bf9\u6797\u5bb6\u300a\u8f9f\u90aa\u5251\u6cd5\u300b\u864e\u89c6\u7708\u7708",
						GameConfig.screenWidth - 40, textLines);
				scriptStep++;
			}
			break;
		case 17:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				GameUtil.wrapText("\u6797\u9707\u5357\u819d\u4e0b\u6709\u4e00\u5b50", GameConfig.screenWidth - 40,
						textLines);
				GameUtil.wrapText("\u540d\u6797\u5e73\u4e4b", GameConfig.screenWidth - 40, textLines);
				scriptStep++;
			}
			break;
		case 18:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				GameUtil.wrapText("\u8fd9\u65e5\u6797\u5e73\u4e4b\u6b63\u5728\u623f\u95f4\u719f\u7761\u2026\u2026",
						GameConfig.screenWidth - 40, textLines);
				scriptStep++;
			}
			break;
		case 19:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				showText = false;
				// Script 2 is set before the map change, so the new screen's constructor builds
				// its case 2 scene.
				setScriptMode((byte) 2);
				GameWorld.instance.enterMap(4, -1, -1, -1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Script 2. Kinds 22 and 21 appear in effects and speak, and explosions go off at three spots.
	 * The two speak again and vanish, a text page shows, and the hero is placed at (15,5) as the
	 * cutscene ends.
	 */
	private void runCutsceneChamber() {
		MapObject sb;
		switch (scriptStep) {
		case 0:
			sb = new MapObject((byte) 24);
			sb.setTileX(17);
			sb.setTileY(5);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			world.getMap().follow(sb);
			scriptStep++;
			break;
		case 1:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 22);
				sb.setTileX(17);
				sb.setTileY(5);
				sb.setFlag((byte) 2);
				sb.setType(1);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.getMap().follow(sb);
				scriptStep++;
			}
			break;
		case 2:
			if (world.getMap().isCenteredOn(world.findActor((byte) 22, false).getScreenX(),
					world.findActor((byte) 22, false).getScreenY())) {
				Hud.getInstance().setEvent(null, world.findActor((byte) 22, false));
				Hud.getInstance().queueEvent(13);
				scriptStep++;
			}
			break;
		case 3:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 27);
				sb.setTileX(world.findActor((byte) 22, false).getTileX());
				// The kind-27 effect starts 3 rows above the speaker, as it does in the other
				// scripts.
				sb.setTileY(world.findActor((byte) 22, false).getTileY() - 3);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 4:
			if (world.findActor((byte) 27, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(12);
				sb.setTileY(5);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.getMap().follow(sb);
				scriptStep++;
			}
			break;
		case 5:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 21);
				sb.setTileX(12);
				sb.setTileY(5);
				sb.setFlag((byte) 1);
				sb.setType(1);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.getMap().follow(sb);
				scriptStep++;
			}
			break;
		case 6:
			Hud.getInstance().setEvent(null, world.findActor((byte) 21, false));
			Hud.getInstance().queueEvent(14);
			scriptStep++;
			break;
		case 7:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 24);
				sb.setTileX(world.findActor((byte) 21, false).getTileX());
				sb.setTileY(world.findActor((byte) 21, false).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setTileX(world.findActor((byte) 22, false).getTileX());
				sb.setTileY(world.findActor((byte) 22, false).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.getSprites().remove(world.findActor((byte) 22, false));
				world.getSprites().remove(world.findActor((byte) 21, false));
				scriptStep++;
			}
			break;
		// An empty step that only passes on to the next one.
		case 8:
			scriptStep++;
			break;
		case 9:
			if (world.findActor((byte) 24, false) == null) {
				spawnExplosion(1, 6, 5);
			}
			break;
		case 10:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(2, 6, 5);
			}
			break;
		case 11:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(3, 6, 5);
			}
			break;
		case 12:
			if (world.findActor((byte) 24, false) == null) {
				spawnExplosion(1, 13, 8);
			}
			break;
		case 13:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(2, 13, 8);
			}
			break;
		case 14:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(3, 13, 8);
			}
			break;
		case 15:
			if (world.findActor((byte) 24, false) == null) {
				spawnExplosion(1, 10, 7);
			}
			break;
		case 16:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(2, 10, 7);
			}
			break;
		case 17:
			if (world.findActor((byte) 23, false) == null) {
				spawnExplosion(3, 10, 7);
			}
			break;
		case 18:
			if (world.findActor((byte) 23, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(8);
				sb.setTileY(7);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setTileX(12);
				sb.setTileY(7);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 19:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 22);
				sb.setFlag((byte) 1);
				sb.setAnimationFrame(0);
				sb.setType(1);
				sb.setTileX(8);
				sb.setTileY(7);
				world.addActor(sb);
				sb = new MapObject((byte) 21);
				sb.setFlag((byte) 2);
				sb.setAnimationFrame(0);
				sb.setType(1);
				sb.setTileX(12);
				sb.setTileY(7);
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 20:
			Hud.getInstance().setEvent(world.findActor((byte) 21, false), world.findActor((byte) 22, false));
			Hud.getInstance().queueEvent(15);
			scriptStep++;
			break;
		case 21:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 27);
				sb.setTileX(world.findActor((byte) 22, false).getTileX());
				sb.setTileY(world.findActor((byte) 22, false).getTileY() - 3);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
			}
			break;
		case 22:
			if (world.findActor((byte) 27, false) == null) {
				sb = new MapObject((byte) 29);
				sb.setTileX(world.findActor((byte) 21, false).getTileX());
				sb.setTileY(world.findActor((byte) 21, false).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.getSprites().remove(world.findActor((byte) 21, false));
				sb = new MapObject((byte) 29);
				sb.setTileX(world.findActor((byte) 22, false).getTileX());
				sb.setTileY(world.findActor((byte) 22, false).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.getSprites().remove(world.findActor((byte) 22, false));
				scriptStep++;
			}
			break;
		case 23:
			if (world.findActor((byte) 29, false) == null) {
				scriptStep++;
			}
			break;
		case 24:
			// Clears the fade that the constructor's case 2 set, before the text page shows.
			fadeLevel = 0;
			showText = true;
			textLines.clear();
			GameUtil.wrapText("\u6b21\u65e5\u65e9\u6668\u6797\u5e73\u4e4b\u8d77\u5e8a", GameConfig.screenWidth - 40,
					textLines);
			scriptStep++;
			break;
		case 25:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				showText = false;
				world.findActor((byte) 0, false).setTileX(15);
				world.findActor((byte) 0, false).setTileY(5);
				world.findActor((byte) 0, false).setType(2);
				world.findActor((byte) 0, false).setFlag((byte) 4);
				world.getMap().follow(world.findActor((byte) 0, false));
				scriptStep++;
				// The script and the cutscene end here, whatever checkSaveSlotA returns.
				endScript();
				inCutscene = false;
				if (GameCanvas.checkSaveSlotA()) {
					GameWorld.instance.enterMap(4, 15, 6, 4);
				}
				// Drops any keys still held, so walking starts with no stale press.
				GameConfig.clearKeys();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Script 4, after the battle of runScript3. It ends by moving CODE_2 on.
	 */
	private void runScript4() {
		// Step 0 starts at once, because the constructor's case 4 has already placed kinds 73, 54,
		// 52 and 7.
		MapObject sb;
		switch (scriptStep) {
		case 0:
			Hud.getInstance().setEvent(world.findActor((byte) 73, false), world.findActor((byte) 54, false));
			Hud.getInstance().queueEvent(62);
			scriptStep++;
			break;
		case 1:
			if (Hud.getInstance().isReady()) {
				// The three actors vanish in kind-24 effects together. Their tiles are read before
				// they are removed.
				sb = new MapObject((byte) 24);
				sb.setTileX(world.findActor((byte) 54, false).getTileX());
				sb.setTileY(world.findActor((byte) 54, false).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setTileX(world.findActor((byte) 73, false).getTileX());
				sb.setTileY(world.findActor((byte) 73, false).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setTileX(world.findActor((byte) 52, false).getTileX());
				sb.setTileY(world.findActor((byte) 52, false).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				world.getSprites().remove(world.findActor((byte) 54, false));
				world.getSprites().remove(world.findActor((byte) 73, false));
				world.getSprites().remove(world.findActor((byte) 52, false));
			}
			break;
		case 2:
			if (world.findActor((byte) 24, false) == null) {
				scriptStep++;
			}
			break;
		case 3:
			// The hero walks -x at speed 4 until its column is under 9, and step 4 lets the step
			// finish.
			getSprite(0).setMoveDirection((byte) 2, 4);
			getSprite(0).setType(1);
			if (getSprite(0).getTileX() < 9) {
				scriptStep++;
			}
			break;
		case 4:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				scriptStep++;
			}
			break;
		case 5:
			// Then it walks up until its row is under 32.
			if (getSprite(0).getTileY() < 32) {
				getSprite(0).setType(2);
				scriptStep++;
				break;
			}
			getSprite(0).setMoveDirection((byte) 0, 4);
			getSprite(0).setType(1);
			break;
		case 6:
			if (getSprite(0).isMoveFinished()) {
				scriptStep++;
			}
			break;
		case 7:
			// Dialogue 63 with kind 7, which then vanishes in an effect while a kind-27 effect
			// shows above the hero.
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 7, false));
			Hud.getInstance().queueEvent(63);
			scriptStep++;
			break;
		case 8:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 24);
				sb.setTileX(world.findActor((byte) 7, false).getTileX());
				sb.setTileY(world.findActor((byte) 7, false).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 27);
				sb.setTileX(getSprite(0).getTileX());
				sb.setTileY(getSprite(0).getTileY() - 3);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.getSprites().remove(world.findActor((byte) 7, false));
				scriptStep++;
			}
			break;
		case 9:
			// Waits for both effects to vanish before the last line.
			if (world.findActor((byte) 27, false) == null && world.findActor((byte) 24, false) == null) {
				Hud.getInstance().setEvent(getSprite(0), null);
				Hud.getInstance().queueEvent(64);
				scriptStep++;
			}
			break;
		case 10:
			if (Hud.getInstance().isReady()) {
				inCutscene = false;
				endScript();
				TriStateSet.instance.markTwo(TriStateSet.CODE_2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Script 15, the closing scene. Kind 57 vanishes and comes back beside the hero, the hero
	 * vanishes in a kind-23 effect, and dialogue 119 plays. Five text pages follow, and step 13
	 * leaves this screen.
	 */
	private void runScript15() {
		MapObject sb3;
		switch (scriptStep) {
		case 0:
			sb3 = new MapObject((byte) 24);
			sb3.setTileX(world.findActor((byte) 57, false).getTileX());
			sb3.setTileY(world.findActor((byte) 57, false).getTileY());
			sb3.setAnimationFrame(0);
			world.addActor(sb3);
			world.sprites.remove(world.findActor((byte) 57, false));
			scriptStep++;
			return;
		case 1:
			if (world.findActor((byte) 24, false) == null) {
				sb3 = new MapObject((byte) 27);
				sb3.setTileX(getSprite(0).getTileX());
				sb3.setTileY(getSprite(0).getTileY() - 3);
				sb3.setAnimationFrame(0);
				world.addActor(sb3);
				scriptStep++;
				return;
			}
			break;
		case 2:
			if (world.findActor((byte) 27, false) == null) {
				sb3 = new MapObject((byte) 24);
				sb3.setTileX(getSprite(0).getTileX());
				// The effect goes one row below the hero, which is turned to face it (flag 4, +y).
				sb3.setTileY(getSprite(0).getTileY() + 1);
				getSprite(0).setFlag((byte) 4);
				sb3.setAnimationFrame(0);
				world.addActor(sb3);
				scriptStep++;
				return;
			}
			break;
		case 3:
			if (world.findActor((byte) 24, false) == null) {
				sb3 = new MapObject((byte) 57);
				sb3.setTileX(getSprite(0).getTileX());
				sb3.setTileY(getSprite(0).getTileY() + 1);
				sb3.setAnimationFrame(0);
				sb3.setFlag((byte) 8);
				sb3.setType(2);
				world.addActor(sb3);
				scriptStep++;
				return;
			}
			break;
		case 4:
			sb3 = new MapObject((byte) 23);
			sb3.setTileX(getSprite(0).getTileX());
			sb3.setTileY(getSprite(0).getTileY());
			sb3.setAnimationFrame(3);
			world.addActor(sb3);
			// The hero leaves the sprite list, but partySprites slot 0 still holds it.
			world.sprites.remove(getSprite(0));
			scriptStep++;
			return;
		case 5:
			if (world.findActor((byte) 23, false) == null) {
				// Kind 57 is on both sides of the dialogue, so it speaks alone.
				Hud.getInstance().setEvent(world.findActor((byte) 57, false), world.findActor((byte) 57, false));
				Hud.getInstance().queueEvent(119);
				scriptStep++;
				return;
			}
			break;
		case 6:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 7:
			showText = true;
			overlayColor = 0;
			overlayAlpha = 0;
			textLines.clear();
			// These pages use splitTextToLines with the same width of screen width minus 40.
			GameUtil.splitTextToLines("\u72ec\u5b64\u4e00\u4e16\u53ef\u79f0\u5251\u754c\u9876\u5cf0",
					GameConfig.screenWidth - 40, textLines);
			GameUtil.splitTextToLines("\u8f9f\u90aa\u6b8b\u8109\u5fd7\u5578\u4e2d\u539f\u7fa4\u96c4",
					GameConfig.screenWidth - 40, textLines);
			GameUtil.splitTextToLines("\u5929\u4e0b\u82f1\u6770\u5c3d\u846c\u8475\u82b1\u7ea2\u8896",
					GameConfig.screenWidth - 40, textLines);
			GameUtil.splitTextToLines("\u64cd\u5929\u4e4b\u547d\u5c3d\u663e\u4e0d\u4e16\u72c2\u540d",
					GameConfig.screenWidth - 40, textLines);
			scriptStep++;
			return;
		case 8:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				GameUtil.splitTextToLines("\u6797\u5e73\u4e4b\u88ab\u6253\u843d\u5c71\u5d16\uff0c",
						GameConfig.screenWidth - 40, textLines);
				GameUtil.splitTextToLines(
						"\u300a\u8f9f\u90aa\u5251\u6cd5\u300b\u4e5f\u88ab\u5cb3\u4e0d\u7fa4\u4e00\u8d77\u4e22\u5165\u5d16\u5e95\u3002",
						GameConfig.screenWidth - 40, textLines);
				scriptStep++;
				return;
			}
			break;
		case 9:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				GameUtil.splitTextToLines("\u5230\u5e95\u6797\u5e73\u4e4b\u4f1a\u4e0d\u4f1a\u81ea\u5bab\u7ec3\u5251\uff0c",
						GameConfig.screenWidth - 40, textLines);
				GameUtil.splitTextToLines("\u5cb3\u4e0d\u7fa4\u4e3a\u4f55\u4f1a\u53d8\u5f97\u5982\u6b64\u5978\u6076\uff0c",
						GameConfig.screenWidth - 40, textLines);
				GameUtil.splitTextToLines("\u6797\u5e73\u4e4b\u8ddf\u6708\u7075\u73ca\u672a\u6765\u5982\u4f55\u3002",
						GameConfig.screenWidth - 40, textLines);
				scriptStep++;
				return;
			}
			break;
		case 10:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				GameUtil.splitTextToLines("\u656c\u8bf7\u671f\u5f85\uff0c", GameConfig.screenWidth - 40, textLines);
				GameUtil.splitTextToLines("\u300a\u7b11\u50b2\u6c5f\u6e56 \u8475\u82b1\u52ab2\u300b",
						GameConfig.screenWidth - 40, textLines);
				scriptStep++;
				return;
			}
			break;
		case 11:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				GameUtil.splitTextToLines("\u672c\u90e8\u6e38\u620f \u7ec8", GameConfig.screenWidth - 40, textLines);
				scriptStep++;
				return;
			}
			break;
		case 12:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				scriptStep++;
				return;
			}
			break;
		case 13:
			showText = false;
			// The script is stopped before the screen changes.
			scriptActive = false;
			// Loads scene 0, then shows the preloader, which opens the main menu, with track 0.
			GameCanvas.instance.loadScene(0);
			GameCanvas.instance.preloader.start(GameCanvas.SCREEN_MENU);
			GameCanvas.instance.playMusicTrack((byte) 0);
			GameCanvas.instance.changeScreen(GameCanvas.SCREEN_LOAD);
			break;
		default:
			break;
		}
	}

	/**
	 * Script 13, started on level 9 while CODE_20 is one. The hero walks up, both followers leave
	 * the party and kinds 4 and 7 stand in for them. A long exchange follows in which actors blink
	 * between tiles in effects. At step 67 script 14 is set and map 18 is entered.
	 */
	private void runScript13() {
		MapObject sb;
		switch (scriptStep) {
		case 0:
			getSprite(0).setType(1);
			getSprite(0).setMoveDirection((byte) 0, 4);
			if (getSprite(0).getTileY() < 8) {
				scriptStep++;
				return;
			}
			break;
		case 1:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				scriptStep++;
				return;
			}
			break;
		case 2:
			// Followers 1 and 2 leave for good: their templates, map sprites and party slots are
			// all cleared.
			GameCanvas.heroTemplates[1] = null;
			GameCanvas.heroTemplates[2] = null;
			world.sprites.remove(getSprite(1));
			world.sprites.remove(getSprite(2));
			partySprites[1] = null;
			partySprites[2] = null;
			sb = new MapObject((byte) 4);
			sb.setTileX(getSprite(0).getTileX());
			sb.setTileY(getSprite(0).getTileY() + 1);
			sb.setAnimationFrame(0);
			sb.setType(2);
			sb.setFlag((byte) 8);
			world.addActor(sb);
			sb = new MapObject((byte) 7);
			sb.setTileX(getSprite(0).getTileX());
			sb.setTileY(getSprite(0).getTileY());
			sb.setAnimationFrame(0);
			sb.setType(2);
			sb.setFlag((byte) 8);
			world.addActor(sb);
			scriptStep++;
			return;
		case 3:
			// Kind 4 walks -x, the hero +x and kind 7 up, until the hero's column passes 10.
			world.findActor((byte) 4, false).setMoveDirection((byte) 2, 4);
			world.findActor((byte) 4, false).setType(1);
			getSprite(0).setMoveDirection((byte) 3, 4);
			getSprite(0).setType(1);
			world.findActor((byte) 7, false).setMoveDirection((byte) 0, 4);
			world.findActor((byte) 7, false).setType(1);
			if (getSprite(0).getTileX() > 10) {
				scriptStep++;
				return;
			}
			break;
		case 4:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				getSprite(0).setFlag((byte) 8);
				world.findActor((byte) 4, false).setType(2);
				world.findActor((byte) 4, false).setFlag((byte) 8);
				world.findActor((byte) 7, false).setType(2);
				world.findActor((byte) 7, false).setFlag((byte) 8);
				scriptStep++;
				return;
			}
			break;
		case 5:
			// Kind 7 is on both sides, so it speaks alone.
			Hud.getInstance().setEvent(world.findActor((byte) 7, false), world.findActor((byte) 7, false));
			Hud.getInstance().queueEvent(103);
			scriptStep++;
			return;
		case 6:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 7:
			world.findActor((byte) 7, false).setMoveDirection((byte) 1, 4);
			world.findActor((byte) 7, false).setType(1);
			if (world.findActor((byte) 7, false).getTileY() > 5) {
				scriptStep++;
				return;
			}
			break;
		case 8:
			if (world.findActor((byte) 7, false).isMoveFinished()) {
				world.findActor((byte) 7, false).setType(2);
				world.findActor((byte) 7, false).setFlag((byte) 1);
				scriptStep++;
				return;
			}
			break;
		case 9:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 7, false));
			Hud.getInstance().queueEvent(104);
			getSprite(0).setFlag((byte) 2);
			world.findActor((byte) 4, false).setFlag((byte) 1);
			scriptStep++;
			return;
		case 10:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				// The camera moves to kind 7 before it vanishes in a kind-23 effect.
				world.map.follow(world.findActor((byte) 7, false));
				return;
			}
			break;
		case 11:
			sb = new MapObject((byte) 23);
			sb.setTileX(world.findActor((byte) 7, false).getTileX());
			sb.setTileY(world.findActor((byte) 7, false).getTileY());
			sb.setAnimationFrame(3);
			world.addActor(sb);
			world.sprites.remove(world.findActor((byte) 7, false));
			scriptStep++;
			return;
		case 12:
			if (world.findActor((byte) 23, false) == null) {
				sb = new MapObject((byte) 7);
				sb.setTileX(9);
				sb.setTileY(6);
				sb.setAnimationFrame(0);
				// Kind 7 comes back at (9,6) in pose 4, facing +x.
				sb.setType(4);
				sb.setFlag((byte) 1);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 13:
			Hud.getInstance().setEvent(world.findActor((byte) 7, false), world.findActor((byte) 7, false));
			Hud.getInstance().queueEvent(105);
			scriptStep++;
			return;
		case 14:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 15:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 4, false));
			Hud.getInstance().queueEvent(106);
			scriptStep++;
			return;
		case 16:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 17:
			sb = new MapObject((byte) 24);
			sb.setTileX(9);
			sb.setTileY(12);
			sb.setAnimationFrame(0);
			// Five effects at (9,12), (12,13), (14,14), (6,13) and (4,14). Step 18 puts kind 59
			// and four kind-54 actors on the same tiles.
			world.addActor(sb);
			sb = new MapObject((byte) 24);
			sb.setTileX(12);
			sb.setTileY(13);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			sb = new MapObject((byte) 24);
			sb.setTileX(14);
			sb.setTileY(14);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			sb = new MapObject((byte) 24);
			sb.setTileX(6);
			sb.setTileY(13);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			sb = new MapObject((byte) 24);
			sb.setTileX(4);
			sb.setTileY(14);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			scriptStep++;
			return;
		case 18:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 59);
				sb.setTileX(9);
				sb.setTileY(12);
				sb.setType(2);
				sb.setFlag((byte) 8);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 54);
				sb.setTileX(6);
				sb.setTileY(13);
				sb.setType(2);
				sb.setFlag((byte) 8);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 54);
				sb.setTileX(4);
				sb.setTileY(14);
				sb.setType(2);
				sb.setFlag((byte) 8);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 54);
				sb.setTileX(12);
				sb.setTileY(13);
				sb.setType(2);
				sb.setFlag((byte) 8);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 54);
				sb.setTileX(14);
				sb.setTileY(14);
				sb.setType(2);
				sb.setFlag((byte) 8);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 19:
			world.map.follow(world.findActor((byte) 59, false));
			Hud.getInstance().setEvent(world.findActor((byte) 59, false), world.findActor((byte) 59, false));
			Hud.getInstance().queueEvent(107);
			scriptStep++;
			return;
		case 20:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 21:
			sb = new MapObject((byte) 24);
			sb.setTileX(getSprite(0).getTileX());
			sb.setTileY(getSprite(0).getTileY());
			sb.setAnimationFrame(0);
			world.addActor(sb);
			// The hero is taken off the list but kept in partySprites, so step 22 can add it back
			// on a new tile.
			world.sprites.remove(getSprite(0));
			scriptStep++;
			return;
		case 22:
			if (world.findActor((byte) 24, false) == null) {
				getSprite(0).setTileX(9);
				getSprite(0).setTileY(10);
				getSprite(0).setFlag((byte) 4);
				world.addActor(getSprite(0));
				world.map.follow(getSprite(0));
				scriptStep++;
				return;
			}
			break;
		case 23:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 59, false));
			Hud.getInstance().queueEvent(108);
			scriptStep++;
			return;
		case 24:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 25:
			sb = new MapObject((byte) 23);
			sb.setTileX(getSprite(0).getTileX());
			sb.setTileY(getSprite(0).getTileY());
			sb.setAnimationFrame(3);
			world.addActor(sb);
			scriptStep++;
			return;
		case 26:
			if (world.findActor((byte) 23, false) == null) {
				// After the effect the hero moves one row up, in pose 4 facing +x.
				getSprite(0).setTileY(getSprite(0).getTileY() - 1);
				getSprite(0).setType(4);
				getSprite(0).setFlag((byte) 1);
				scriptStep++;
				return;
			}
			break;
		case 27:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 59, false));
			Hud.getInstance().queueEvent(109);
			scriptStep++;
			return;
		case 28:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 29:
			getSprite(0).setType(2);
			getSprite(0).setFlag((byte) 4);
			scriptStep++;
			return;
		case 30:
			Hud.getInstance().setEvent(getSprite(0), null);
			Hud.getInstance().queueEvent(110);
			scriptStep++;
			return;
		case 31:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 32:
			// Steps 32 to 41 repeat a blink: the hero vanishes in an effect, an effect plays on a
			// new tile, and the hero is added back there with a kind-23 hit beside it. The tiles
			// are (8,12), (10,12) and (9,11).
			sb = new MapObject((byte) 24);
			sb.setTileX(getSprite(0).getTileX());
			sb.setTileY(getSprite(0).getTileY());
			sb.setAnimationFrame(0);
			world.addActor(sb);
			world.sprites.remove(getSprite(0));
			scriptStep++;
			return;
		case 33:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(8);
				sb.setTileY(12);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 34:
			if (world.findActor((byte) 24, false) == null) {
				getSprite(0).setTileX(8);
				getSprite(0).setTileY(12);
				getSprite(0).setFlag((byte) 1);
				world.addActor(getSprite(0));
				sb = new MapObject((byte) 23);
				sb.setTileX(getSprite(0).getTileX() + 1);
				sb.setTileY(getSprite(0).getTileY() - 1);
				sb.setAnimationFrame(3);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 35:
			if (world.findActor((byte) 23, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(getSprite(0).getTileX());
				sb.setTileY(getSprite(0).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.sprites.remove(getSprite(0));
				scriptStep++;
				return;
			}
			break;
		case 36:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(10);
				sb.setTileY(12);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 37:
			if (world.findActor((byte) 24, false) == null) {
				getSprite(0).setTileX(10);
				getSprite(0).setTileY(12);
				getSprite(0).setFlag((byte) 2);
				world.addActor(getSprite(0));
				sb = new MapObject((byte) 23);
				sb.setTileX(getSprite(0).getTileX() - 1);
				sb.setTileY(getSprite(0).getTileY() - 1);
				sb.setAnimationFrame(3);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 38:
			if (world.findActor((byte) 23, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(getSprite(0).getTileX());
				sb.setTileY(getSprite(0).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.sprites.remove(getSprite(0));
				scriptStep++;
				return;
			}
			break;
		case 39:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(9);
				sb.setTileY(11);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 40:
			if (world.findActor((byte) 24, false) == null) {
				getSprite(0).setTileX(9);
				getSprite(0).setTileY(11);
				getSprite(0).setFlag((byte) 4);
				world.addActor(getSprite(0));
				sb = new MapObject((byte) 23);
				sb.setTileX(getSprite(0).getTileX());
				sb.setTileY(getSprite(0).getTileY() - 1);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 41:
			if (world.findActor((byte) 23, false) == null) {
				// After the last hit the hero moves three rows up with animation 2, and the next
				// step puts it in pose 4.
				getSprite(0).setTileY(getSprite(0).getTileY() - 3);
				getSprite(0).setAnimationFrame(2);
				scriptStep++;
				return;
			}
			break;
		case 42:
			getSprite(0).setType(4);
			getSprite(0).setFlag((byte) 1);
			scriptStep++;
			return;
		case 43:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 59, false));
			Hud.getInstance().queueEvent(111);
			scriptStep++;
			return;
		case 44:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 45:
			sb = new MapObject((byte) 24);
			sb.setTileX(9);
			sb.setTileY(10);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			scriptStep++;
			return;
		case 46:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 56);
				sb.setTileX(9);
				sb.setTileY(10);
				sb.setType(2);
				sb.setFlag((byte) 4);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				// The camera follows the new kind-56 actor.
				world.map.follow(world.findActor((byte) 56, false));
				scriptStep++;
				return;
			}
			break;
		case 47:
			Hud.getInstance().setEvent(world.findActor((byte) 56, false), world.findActor((byte) 7, false));
			Hud.getInstance().queueEvent(112);
			scriptStep++;
			return;
		case 48:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 49:
			sb = new MapObject((byte) 24);
			sb.setTileX(9);
			sb.setTileY(10);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			sb = new MapObject((byte) 24);
			sb.setTileX(9);
			sb.setTileY(12);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			world.sprites.remove(world.findActor((byte) 56, false));
			world.sprites.remove(world.findActor((byte) 59, false));
			scriptStep++;
			return;
		case 50:
			if (world.findActor((byte) 24, false) == null) {
				// findActorAt picks the kind-54 actors by the tiles step 18 gave them. Those at x
				// 6 and 4 face +x and those at x 12 and 14 face -x, toward column 9.
				world.findActorAt(6, 13).setFlag((byte) 1);
				world.findActorAt(4, 14).setFlag((byte) 1);
				world.findActorAt(12, 13).setFlag((byte) 2);
				world.findActorAt(14, 14).setFlag((byte) 2);
				sb = new MapObject((byte) 23);
				sb.setTileX(9);
				sb.setTileY(12);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 51:
			if (world.findActor((byte) 23, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(9);
				sb.setTileY(9);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setTileX(9);
				sb.setTileY(15);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 52:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 56);
				sb.setTileX(9);
				sb.setTileY(9);
				sb.setType(2);
				sb.setFlag((byte) 4);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 59);
				sb.setTileX(9);
				sb.setTileY(15);
				sb.setType(2);
				sb.setFlag((byte) 8);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 53:
			Hud.getInstance().setEvent(world.findActor((byte) 56, false), world.findActor((byte) 59, false));
			Hud.getInstance().queueEvent(113);
			scriptStep++;
			return;
		case 54:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 55:
			sb = new MapObject((byte) 24);
			sb.setTileX(9);
			sb.setTileY(15);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			world.sprites.remove(world.findActor((byte) 59, false));
			scriptStep++;
			return;
		case 56:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 23);
				sb.setTileX(9);
				sb.setTileY(15);
				sb.setAnimationFrame(3);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 57:
			if (world.findActor((byte) 23, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(9);
				sb.setTileY(16);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setTileX(9);
				sb.setTileY(13);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 58:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 59);
				sb.setTileX(9);
				sb.setTileY(16);
				sb.setType(2);
				sb.setFlag((byte) 8);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 57);
				sb.setTileX(9);
				sb.setTileY(13);
				sb.setType(2);
				sb.setFlag((byte) 4);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 59:
			Hud.getInstance().setEvent(world.findActor((byte) 57, false), world.findActor((byte) 59, false));
			Hud.getInstance().queueEvent(115);
			scriptStep++;
			return;
		case 60:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 61:
			sb = new MapObject((byte) 24);
			sb.setTileX(9);
			sb.setTileY(16);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			world.sprites.remove(world.findActor((byte) 59, false));
			// The four kind-54 actors are removed by tile, and each leaves a kind-24 effect.
			world.sprites.remove(world.findActorAt(12, 13));
			sb = new MapObject((byte) 24);
			sb.setTileX(12);
			sb.setTileY(13);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			world.sprites.remove(world.findActorAt(14, 14));
			sb = new MapObject((byte) 24);
			sb.setTileX(14);
			sb.setTileY(14);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			world.sprites.remove(world.findActorAt(6, 13));
			sb = new MapObject((byte) 24);
			sb.setTileX(6);
			sb.setTileY(13);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			world.sprites.remove(world.findActorAt(4, 14));
			sb = new MapObject((byte) 24);
			sb.setTileX(4);
			sb.setTileY(14);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			scriptStep++;
			return;
		case 62:
			if (world.findActor((byte) 24, false) == null) {
				world.findActor((byte) 57, false).setFlag((byte) 8);
				// The camera goes back to the hero, and step 63 waits until it is centered.
				world.map.follow(getSprite(0));
				scriptStep++;
				return;
			}
			break;
		case 63:
			if (world.map.isCenteredOn(getSprite(0).getScreenX(), getSprite(0).getScreenY())) {
				Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 57, false));
				Hud.getInstance().queueEvent(116);
				scriptStep++;
				return;
			}
			break;
		case 64:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 65:
			showText = true;
			overlayColor = 0;
			overlayAlpha = 0;
			textLines.clear();
			GameUtil.splitTextToLines("\u51e0\u65e5\u540e\uff0c\u534e\u5c71\u6d3e\u2026\u2026",
					GameConfig.screenWidth - 40, textLines);
			scriptStep++;
			return;
		case 66:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				showText = false;
				scriptStep++;
				return;
			}
			break;
		case 67:
			// Sets the cutscene flag and moves CODE_20 to two, so level 9 does not start this
			// script again. It also sets script 14, so the next screen's constructor runs its case
			// 14.
			inCutscene = true;
			TriStateSet.instance.markTwo(TriStateSet.CODE_20);
			setScriptMode((byte) 14);
			GameWorld.instance.enterMap(18, 14, 7, 4);
			break;
		default:
			break;
		}
	}

	/**
	 * Script 12 on level 7. Kind 56 appears two rows below the hero in an effect, event 102 plays,
	 * and the actor vanishes the same way.
	 */
	private void runScript12() {
		MapObject sb;
		switch (scriptStep) {
		case 0:
			sb = new MapObject((byte) 24);
			sb.setTileX(getSprite(0).getTileX());
			sb.setTileY(getSprite(0).getTileY() + 2);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			scriptStep++;
			return;
		case 1:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 56);
				sb.setTileX(getSprite(0).getTileX());
				sb.setTileY(getSprite(0).getTileY() + 2);
				sb.setAnimationFrame(0);
				sb.setType(2);
				sb.setFlag((byte) 8);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 2:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 56, false));
			Hud.getInstance().queueEvent(102);
			scriptStep++;
			return;
		case 3:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 4:
			world.sprites.remove(world.findActor((byte) 56, false));
			sb = new MapObject((byte) 24);
			sb.setTileX(getSprite(0).getTileX());
			sb.setTileY(getSprite(0).getTileY() + 2);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			scriptStep++;
			return;
		case 5:
			if (world.findActor((byte) 24, false) == null) {
				scriptActive = false;
				TriStateSet.instance.markTwo(TriStateSet.CODE_19);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Script 11 on level 2. Step 0 points the camera at kind 52 and jumps to step 21, which waits
	 * for centering and jumps back to step 1. From there dialogues alternate with short walks,
	 * kind 52 runs off +x, and step 20 turns kind 4 into party member 2.
	 */
	private void runScript11() {
		MapObject sb;
		switch (scriptStep) {
		case 0:
			sb = world.findActor((byte) 52, false);
			world.map.follow(sb);
			scriptStep = 21;
			return;
		case 1:
			Hud.getInstance().setEvent(world.findActor((byte) 4, false), world.findActor((byte) 52, false));
			Hud.getInstance().queueEvent(93);
			scriptStep++;
			return;
		case 2:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				// walkStartX records kind 52's column so that step 3 stops it one tile to the
				// left: from column 27 it stops on 26.
				walkStartX = world.findActor((byte) 52, false).getTileX();
				return;
			}
			break;
		case 3:
			sb = world.findActor((byte) 52, false);
			sb.setMoveDirection((byte) 2, 2);
			sb.setType(1);
			if (sb.getTileX() == walkStartX - 1) {
				scriptStep++;
				return;
			}
			break;
		case 4:
			if ((sb = world.findActor((byte) 52, false)).isMoveFinished()) {
				sb.setType(2);
				scriptStep++;
				return;
			}
			break;
		case 5:
			Hud.getInstance().setEvent(world.findActor((byte) 4, false), world.findActor((byte) 52, false));
			Hud.getInstance().queueEvent(94);
			scriptStep++;
			return;
		case 6:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				walkStartX = world.findActor((byte) 52, false).getTileX();
				return;
			}
			break;
		case 7:
			sb = world.findActor((byte) 52, false);
			sb.setMoveDirection((byte) 2, 2);
			sb.setType(1);
			if (sb.getTileX() == walkStartX - 1) {
				scriptStep++;
				return;
			}
			break;
		case 8:
			if ((sb = world.findActor((byte) 52, false)).isMoveFinished()) {
				sb.setType(2);
				scriptStep++;
				return;
			}
			break;
		case 9:
			getSprite(0).setType(1);
			getSprite(0).setMoveDirection((byte) 2, 4);
			// The hero walks -x until its column is under 27.
			if (getSprite(0).getTileX() < 27) {
				scriptStep++;
				return;
			}
			break;
		case 10:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				scriptStep++;
				return;
			}
			break;
		case 11:
			Hud.getInstance().setEvent(world.findActor((byte) 4, false), world.findActor((byte) 52, false));
			Hud.getInstance().queueEvent(95);
			scriptStep++;
			return;
		case 12:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 27);
				sb.setTileX(world.findActor((byte) 52, false).getTileX() + 1);
				sb.setTileY(world.findActor((byte) 52, false).getTileY() - 2);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 13:
			if (world.findActor((byte) 27, false) == null) {
				world.findActor((byte) 52, false).setFlag((byte) 1);
				scriptStep++;
				return;
			}
			break;
		case 14:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 52, false));
			Hud.getInstance().queueEvent(96);
			scriptStep++;
			return;
		case 15:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				world.map.follow(getSprite(0));
				return;
			}
			break;
		case 16:
			world.findActor((byte) 52, false).setType(1);
			world.findActor((byte) 52, false).setMoveDirection((byte) 3, 8);
			// Kind 52 runs +x at speed 8 and is removed once it is past column 35.
			if (world.findActor((byte) 52, false).getTileX() > 35) {
				world.sprites.remove(world.findActor((byte) 52, false));
				scriptStep++;
				return;
			}
			break;
		case 17:
			getSprite(0).setType(1);
			getSprite(0).setMoveDirection((byte) 2, 4);
			if (getSprite(0).getTileX() < 24) {
				scriptStep++;
				return;
			}
			break;
		case 18:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				scriptStep++;
				return;
			}
			break;
		case 19:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 4, false));
			Hud.getInstance().queueEvent(97);
			scriptStep++;
			return;
		case 20:
			if (Hud.getInstance().isReady()) {
				world.sprites.remove(world.findActor((byte) 4, false));
				// The new member takes the hero's rank, uses class 2 in the formulas and gets
				// equipment 17.
				byte hero1Rank = GameCanvas.heroTemplates[0].getRank();
				GameCanvas.heroTemplates[2] = new CharacterStats();
				GameCanvas.heroTemplates[2].setName("\u6708\u661f\u5974");
				GameCanvas.heroTemplates[2].setRank(hero1Rank);
				GameCanvas.heroTemplates[2].setLife(CharacterStats.calcLife(GameCanvas.heroTemplates[2].getRank(), (byte) 2));
				GameCanvas.heroTemplates[2].setEnergy(CharacterStats.calcLife(GameCanvas.heroTemplates[2].getRank(), (byte) 2));
				GameCanvas.heroTemplates[2].setAttack(CharacterStats.calcEnergy(GameCanvas.heroTemplates[2].getRank(), (byte) 2));
				GameCanvas.heroTemplates[2].setDefense(CharacterStats.calcEnergy(GameCanvas.heroTemplates[2].getRank(), (byte) 2));
				GameCanvas.heroTemplates[2].setStrength(0);
				GameCanvas.heroTemplates[2].setAgility(CharacterStats.calcAttack(GameCanvas.heroTemplates[2].getRank(), (byte) 2));
				GameCanvas.heroTemplates[2].setVitality(CharacterStats.calcDefense(GameCanvas.heroTemplates[2].getRank(), (byte) 2));
				GameCanvas.heroTemplates[2].setWisdom(CharacterStats.calcSpeed(GameCanvas.heroTemplates[2].getRank(), (byte) 2));
				GameCanvas.heroTemplates[2].setSpirit(18);
				GameCanvas.heroTemplates[2].setLuck(32);
				GameCanvas.heroTemplates[2].setArmor(28);
				GameCanvas.heroTemplates[2].setSpeed(CharacterStats.calcExpNeeded(GameCanvas.heroTemplates[2].getRank(), (byte) 2));
				GameCanvas.heroTemplates[2].equip(new Equipment((short) 17));
				GameCanvas.heroTemplates[2].addSkill(new Skill((short) 11));
				GameCanvas.heroTemplates[2].addSkill(new Skill((short) 12));
				GameCanvas.heroTemplates[2].addSkill(new Skill((short) 3));
				GameCanvas.heroTemplates[2].addSkill(new Skill((short) 13));
				// The follower is added as partySprites[2] even when slot 1 is empty.
				partySprites[2] = new MapObject((byte) 4);
				partySprites[2].frozen = true;
				partySprites[2].setTileX(getSprite(0).getTileX());
				partySprites[2].setTileY(getSprite(0).getTileY());
				partySprites[2].setFlag(getSprite(0).getFlag());
				partySprites[2].setType(2);
				world.addActor(partySprites[2]);
				MessageOverlay.showToast("\u6708\u661f\u5974\u52a0\u5165\u961f\u4f0d");
				// Moving CODE_13 to two stops level 2 from placing kinds 4 and 52 and from firing
				// the row-20 trigger.
				TriStateSet.instance.markTwo(TriStateSet.CODE_13);
				scriptActive = false;
			}
			break;
		case 21:
			if (world.map.isCenteredOn(world.findActor((byte) 52, false).getScreenX(),
					world.findActor((byte) 52, false).getScreenY())) {
				scriptStep = 1;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Script 10 on level 12: the camera moves to kind 56, event 87 plays, and the camera comes
	 * back to the hero. Steps 0 and 3 call follow on every frame until the view is centered.
	 */
	private void runScript10() {
		switch (scriptStep) {
		case 0:
			world.map.follow(world.findActor((byte) 56, false));
			if (world.map.isCenteredOn(world.findActor((byte) 56, false).getScreenX(),
					world.findActor((byte) 56, false).getScreenY())) {
				scriptStep++;
				return;
			}
			break;
		case 1:
			Hud.getInstance().setEvent(world.findActor((byte) 56, false), world.findActor((byte) 56, false));
			Hud.getInstance().queueEvent(87);
			scriptStep++;
			return;
		case 2:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 3:
			world.map.follow(getSprite(0));
			if (world.map.isCenteredOn(getSprite(0).getScreenX(), getSprite(0).getScreenY())) {
				scriptStep++;
				return;
			}
			break;
		case 4:
			scriptActive = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Script 9, started by the talk in handleInput. Step 0 waits for that talk to end. The text here
	 * wraps at screen width - 20.
	 */
	private void runScript9() {
		switch (scriptStep) {
		case 0:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 1:
			// Kind 7 leaves the map before the text page shows.
			world.sprites.remove(world.findActor((byte) 7, false));
			scriptStep++;
			GameUtil.splitTextToLines("\u5c31\u8fd9\u6837\u6797\u5e73\u4e4b\u62dc\u5165\u534e\u5c71\u6d3e\u95e8\u4e0b",
					GameConfig.screenWidth - 20, textLines);
			showText = true;
			overlayColor = 0;
			overlayAlpha = 0;
			return;
		case 2:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				GameUtil.splitTextToLines(
						"\u65f6\u5149\u5982\u68ad\uff0c\u8f6c\u773c\u6797\u5e73\u4e4b\u5df2\u7ecf\u5728\u534e\u5c71\u6d3e\u5b66\u827a\u4e24\u4e2a\u6708",
						GameConfig.screenWidth - 20, textLines);
				scriptStep++;
				return;
			}
			break;
		case 3:
			if (GameConfig.consumeFirePressed()) {
				textLines.clear();
				showText = false;
				// The hero is placed at (13,5) facing +y, and event 83 plays while the script ends
				// at step 4.
				getSprite(0).setTileX(13);
				getSprite(0).setTileY(5);
				getSprite(0).setFlag((byte) 4);
				Hud.getInstance().setEvent(getSprite(0), null);
				Hud.getInstance().queueEvent(83);
				scriptStep++;
				return;
			}
			break;
		case 4:
			scriptActive = false;
			break;
		default:
			break;
		}
	}

	private void runScript8() {
		switch (scriptStep) {
		case 0:
			GameCanvas.heroTemplates[1] = null;
			world.sprites.remove(partySprites[1]);
			partySprites[1] = null;
			MessageOverlay.showToast("\u5cb3\u7075\u73ca\u79bb\u961f");
			scriptStep++;
			return;
		case 1:
			MapObject sb = new MapObject((byte) 7);
			sb.setFlag((byte) 1);
			sb.setTileX(getSprite(0).getTileX());
			sb.frozen = true;
			sb.setTileY(getSprite(0).getTileY());
			sb.setType(2);
			sb.setAnimationFrame(0);
			world.addActor(sb);
			scriptStep++;
			return;
		case 2:
			world.findActor((byte) 7, false).setType(1);
			world.findActor((byte) 7, false).setMoveDirection((byte) 3, 4);
			if (world.findActor((byte) 7, false).getTileX() > getSprite(0).getTileX()) {
				scriptStep++;
				return;
			}
			break;
		case 3:
			if (world.findActor((byte) 7, false).isMoveFinished()) {
				world.findActor((byte) 7, false).setFlag((byte) 2);
				world.findActor((byte) 7, false).setType(2);
				scriptStep++;
				return;
			}
			break;
		case 4:
			Hud.getInstance().setEvent(world.findActor((byte) 7, false), world.findActor((byte) 7, false));
			Hud.getInstance().queueEvent(81);
			scriptStep++;
			return;
		case 5:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				world.findActor((byte) 7, false).setFlag((byte) 1);
				return;
			}
			break;
		case 6:
			world.findActor((byte) 7, false).setType(1);
			world.findActor((byte) 7, false).setMoveDirection((byte) 3, 4);
			if (world.findActor((byte) 7, false).getTileX() > 23) {
				scriptStep++;
				return;
			}
			break;
		case 7:
			if (world.findActor((byte) 7, false).isMoveFinished()) {
				world.findActor((byte) 7, false).setType(2);
				world.sprites.remove(world.findActor((byte) 7, false));
				scriptStep++;
				return;
			}
			break;
		case 8:
			scriptActive = false;
			break;
		default:
			break;
		}
	}

	// lightning: the screen flashes white on these frames
	private static boolean isFlashFrame(int frame) {
		// A step's frame counter flashes at 10, 18, 32 and 36. Steps that wrap before 36 flash
		// fewer times.
		return frame == 10 || frame == 18 || frame == 32 || frame == 36;
	}

	/**
	 * Adds a drop just above the top edge (y -10) at a random x between half and one and a half
	 * screen widths. It moves 4 px left and 5 px down per rendered frame, so the slant brings
	 * drops from past the right edge into view.
	 */
	private void addRainDrop() {
		rainDrops.add(new int[] {
				GameUtil.randomRange(GameConfig.screenWidth >> 1, (GameConfig.screenWidth >> 1) * 3) << 8,
				-10 << 8, -4 << 8, 5 << 8 });
	}

	/**
	 * Script 7, the storm scene, ending with follower 1 joining. rainDrops only exists from step 14
	 * until the end.
	 */
	private void runScript7() {
		switch (scriptStep) {
		case 0:
			// Music track 0 plays during the storm, and step 28 switches to track 1.
			GameCanvas.instance.playMusicTrack((byte) 0);
			Hud.getInstance().setEvent(getSprite(0), null);
			Hud.getInstance().queueEvent(73);
			scriptStep++;
			return;
		case 1:
			if (Hud.getInstance().isReady()) {
				getSprite(0).setType(2);
				scriptStep++;
				return;
			}
			break;
		case 2:
			Hud.getInstance().setEvent(getSprite(0), null);
			// Event 79 is queued three times, around the walks of steps 4 and 9.
			Hud.getInstance().queueEvent(79);
			scriptStep++;
			return;
		case 3:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 4:
			getSprite(0).setType(1);
			getSprite(0).setMoveDirection((byte) 3, 2);
			// The hero walks +x at speed 2 past column 6, and step 9 walks it back -x until its
			// column is under 3.
			if (getSprite(0).getTileX() > 6) {
				scriptStep++;
				return;
			}
			break;
		case 5:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				scriptStep++;
				return;
			}
			break;
		case 6:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 7, false));
			Hud.getInstance().queueEvent(74);
			scriptStep++;
			return;
		case 7:
			if (Hud.getInstance().isReady()) {
				Hud.getInstance().setEvent(getSprite(0), null);
				Hud.getInstance().queueEvent(79);
				scriptStep++;
				return;
			}
			break;
		case 8:
			if (Hud.getInstance().isReady()) {
				getSprite(0).setFlag((byte) 2);
				scriptStep++;
				return;
			}
			break;
		case 9:
			getSprite(0).setType(1);
			getSprite(0).setMoveDirection((byte) 2, 2);
			if (getSprite(0).getTileX() < 3) {
				scriptStep++;
				return;
			}
			break;
		case 10:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				scriptStep++;
				return;
			}
			break;
		case 11:
			Hud.getInstance().setEvent(getSprite(0), null);
			Hud.getInstance().queueEvent(79);
			scriptStep++;
			return;
		case 12:
			if (Hud.getInstance().isReady()) {
				showText = true;
				overlayColor = 0;
				overlayAlpha = 10;
				scriptStep++;
				return;
			}
			// From here on the text overlay is used as a screen tint. overlayAlpha is the
			// translucency passed to fillTranslucentRect, and it rises 10, 20, 30 and on up to 125
			// to darken the scene as the storm goes on.
			break;
		case 13:
			Hud.getInstance().setEvent(getSprite(0), null);
			Hud.getInstance().queueEvent(75);
			scriptStep++;
			return;
		case 14:
			if (Hud.getInstance().isReady()) {
				showText = true;
				overlayColor = 0;
				overlayAlpha = 20;
				getSprite(0).setType(4);
				scriptStep++;
				// Rain starts here with an empty list, and render draws it until step 28 sets it
				// to null.
				rainDrops = new ObjectList();
				return;
			}
			break;
		case 15:
			getSprite(0).tick();
			// On a flash frame overlayAlpha is 0, so render() falls back to an opaque fillRect in
			// white. That gives one full-white frame.
			if (!isFlashFrame(getSprite(0).getFrameCounter())) {
				overlayColor = 0;
				overlayAlpha = 20;
			} else {
				overlayColor = 0xffffff;
				overlayAlpha = 0;
			}
			// A drop is added every 10 frames in this step and every 6 frames in steps 16 to 22.
			if (getSprite(0).getFrameCounter() % 10 == 0) {
				addRainDrop();
			}
			// Step 15 lasts until the counter passes 100. Steps 16 and 18 last until it passes 40,
			// steps 20 to 24 until it passes 10, and steps 17 and 19 until their dialogue ends.
			if (getSprite(0).getFrameCounter() > 100) {
				getSprite(0).resetFrameCounter(0);
				overlayColor = 0;
				overlayAlpha = 20;
				scriptStep++;
				return;
			}
			break;
		case 16:
			getSprite(0).tick();
			if (!isFlashFrame(getSprite(0).getFrameCounter())) {
				overlayColor = 0;
				overlayAlpha = 20;
			} else {
				overlayColor = 0xffffff;
				overlayAlpha = 0;
			}
			if (getSprite(0).getFrameCounter() % 6 == 0) {
				addRainDrop();
			}
			if (getSprite(0).getFrameCounter() > 40) {
				overlayColor = 0;
				overlayAlpha = 30;
				getSprite(0).resetFrameCounter(0);
				Hud.getInstance().setEvent(getSprite(0), null);
				Hud.getInstance().queueEvent(76);
				scriptStep++;
				return;
			}
			break;
		case 17:
			getSprite(0).tick();
			if (!isFlashFrame(getSprite(0).getFrameCounter())) {
				overlayColor = 0;
				overlayAlpha = 30;
			} else {
				overlayColor = 0xffffff;
				overlayAlpha = 0;
			}
			if (getSprite(0).getFrameCounter() % 6 == 0) {
				addRainDrop();
			}
			if (Hud.getInstance().isReady()) {
				getSprite(0).resetFrameCounter(0);
				overlayColor = 0;
				overlayAlpha = 30;
				scriptStep++;
				return;
			}
			break;
		case 18:
			getSprite(0).tick();
			if (!isFlashFrame(getSprite(0).getFrameCounter())) {
				overlayColor = 0;
				overlayAlpha = 30;
			} else {
				overlayColor = 0xffffff;
				overlayAlpha = 0;
			}
			if (getSprite(0).getFrameCounter() % 6 == 0) {
				addRainDrop();
			}
			if (getSprite(0).getFrameCounter() > 40) {
				overlayColor = 0;
				overlayAlpha = 40;
				getSprite(0).resetFrameCounter(0);
				Hud.getInstance().setEvent(getSprite(0), null);
				Hud.getInstance().queueEvent(77);
				scriptStep++;
				return;
			}
			break;
		case 19:
			getSprite(0).tick();
			if (!isFlashFrame(getSprite(0).getFrameCounter())) {
				overlayColor = 0;
				overlayAlpha = 40;
			} else {
				overlayColor = 0xffffff;
				overlayAlpha = 0;
			}
			if (getSprite(0).getFrameCounter() % 6 == 0) {
				addRainDrop();
			}
			if (Hud.getInstance().isReady()) {
				overlayColor = 0;
				overlayAlpha = 40;
				getSprite(0).resetFrameCounter(0);
				scriptStep++;
				return;
			}
			break;
		case 20:
			getSprite(0).tick();
			if (getSprite(0).getFrameCounter() % 6 == 0) {
				addRainDrop();
			}
			if (getSprite(0).getFrameCounter() > 10) {
				overlayColor = 0;
				overlayAlpha = 50;
				getSprite(0).resetFrameCounter(0);
				scriptStep++;
				return;
			}
			break;
		case 21:
			getSprite(0).tick();
			if (getSprite(0).getFrameCounter() % 6 == 0) {
				addRainDrop();
			}
			if (getSprite(0).getFrameCounter() > 10) {
				overlayColor = 0;
				overlayAlpha = 65;
				getSprite(0).resetFrameCounter(0);
				scriptStep++;
				return;
			}
			break;
		case 22:
			getSprite(0).tick();
			if (getSprite(0).getFrameCounter() % 6 == 0) {
				addRainDrop();
			}
			if (getSprite(0).getFrameCounter() > 10) {
				getSprite(0).resetFrameCounter(0);
				overlayColor = 0;
				overlayAlpha = 95;
				// The rain list is emptied, and steps 23 and 24 add no drops.
				rainDrops.clear();
				scriptStep++;
				return;
			}
			break;
		case 23:
			getSprite(0).tick();
			if (getSprite(0).getFrameCounter() > 10) {
				getSprite(0).resetFrameCounter(0);
				overlayColor = 0;
				overlayAlpha = 110;
				scriptStep++;
				return;
			}
			break;
		case 24:
			getSprite(0).tick();
			if (getSprite(0).getFrameCounter() > 10) {
				getSprite(0).resetFrameCounter(0);
				overlayColor = 0;
				overlayAlpha = 125;
				scriptStep++;
				return;
			}
			break;
		case 25:
			overlayColor = 0;
			// overlayAlpha 0 with black makes render() paint an opaque black screen, and the closing
			// line of text is drawn on it.
			overlayAlpha = 0;
			GameUtil.wrapText("\u5927\u96e8\u8fc7\u540e\u2026\u2026", GameConfig.screenWidth - 40, textLines);
			scriptStep++;
			return;
		case 26:
			if (GameConfig.consumeFirePressed()) {
				getSprite(0).setType(2);
				getSprite(0).setFlag((byte) 1);
				getSprite(0).setTileX(7);
				getSprite(0).setTileY(7);
				showText = false;
				textLines.clear();
				scriptStep++;
				return;
			}
			break;
		case 27:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 7, false));
			Hud.getInstance().queueEvent(78);
			scriptStep++;
			return;
		case 28:
			if (Hud.getInstance().isReady()) {
				world.sprites.remove(world.findActor((byte) 7, false));
				byte hero1Rank = GameCanvas.heroTemplates[0].getRank();
				GameCanvas.heroTemplates[1] = new CharacterStats();
				GameCanvas.heroTemplates[1].setName("\u5cb3\u7075\u73ca");
				GameCanvas.heroTemplates[1].setRank(hero1Rank);
				// Built like member 2 in runScript11, but with class 1, skills 16, 10, 7, 9 and 0,
				// and equipment 16.
				GameCanvas.heroTemplates[1].setLife(CharacterStats.calcLife(GameCanvas.heroTemplates[1].getRank(), (byte) 1));
				GameCanvas.heroTemplates[1].setEnergy(CharacterStats.calcLife(GameCanvas.heroTemplates[1].getRank(), (byte) 1));
				GameCanvas.heroTemplates[1].setAttack(CharacterStats.calcEnergy(GameCanvas.heroTemplates[1].getRank(), (byte) 1));
				GameCanvas.heroTemplates[1].setDefense(CharacterStats.calcEnergy(GameCanvas.heroTemplates[1].getRank(), (byte) 1));
				GameCanvas.heroTemplates[1].setStrength(0);
				GameCanvas.heroTemplates[1].setAgility(CharacterStats.calcAttack(GameCanvas.heroTemplates[1].getRank(), (byte) 1));
				GameCanvas.heroTemplates[1].setVitality(CharacterStats.calcDefense(GameCanvas.heroTemplates[1].getRank(), (byte) 1));
				GameCanvas.heroTemplates[1].setWisdom(CharacterStats.calcSpeed(GameCanvas.heroTemplates[1].getRank(), (byte) 1));
				GameCanvas.heroTemplates[1].setSpirit(18);
				GameCanvas.heroTemplates[1].setLuck(32);
				GameCanvas.heroTemplates[1].setArmor(28);
				GameCanvas.heroTemplates[1].setSpeed(CharacterStats.calcExpNeeded(GameCanvas.heroTemplates[1].getRank(), (byte) 1));
				GameCanvas.heroTemplates[1].addSkill(new Skill((short) 16));
				GameCanvas.heroTemplates[1].addSkill(new Skill((short) 10));
				GameCanvas.heroTemplates[1].addSkill(new Skill((short) 7));
				GameCanvas.heroTemplates[1].addSkill(new Skill((short) 9));
				GameCanvas.heroTemplates[1].addSkill(new Skill((short) 0));
				GameCanvas.heroTemplates[1].equip(new Equipment((short) 16));
				partySprites[1] = new MapObject((byte) 7);
				partySprites[1].frozen = true;
				partySprites[1].setTileX(getSprite(0).getTileX());
				partySprites[1].setTileY(getSprite(0).getTileY());
				partySprites[1].setFlag(getSprite(0).getFlag());
				partySprites[1].setType(2);
				world.addActor(partySprites[1]);
				MessageOverlay.showToast("\u5cb3\u7075\u73ca\u52a0\u5165\u961f\u4f0d");
				// Rain stops drawing, and with inCutscene and scriptActive cleared, normal play
				// resumes.
				rainDrops = null;
				inCutscene = false;
				scriptActive = false;
				GameCanvas.instance.playMusicTrack((byte) 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Script 6 on level 9, played over the layout loadStartSprites builds while CODE_5 is one.
	 * Kind 59 talks with kind 47 and blinks to (9,8), and the screen flashes black and then red.
	 * The hero walks up, is struck back to row 15, and kind 7 appears beside it. Step 23 moves to
	 * map 12 with script 7 next.
	 */
	private void runScript6() {
		MapObject sb;
		switch (scriptStep) {
		case 0:
			world.map.follow(world.findActor((byte) 59, false));
			scriptStep++;
			return;
		case 1: {
			Actor leader = world.findActor((byte) 59, false);
			if (world.map.isCenteredOn(leader.getScreenX(), leader.getScreenY())) {
				Hud.getInstance().setEvent(world.findActor((byte) 59, false), world.findActor((byte) 47, false));
				Hud.getInstance().queueEvent(67);
				scriptStep++;
				return;
			}
			break;
		}
		case 2:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 24);
				sb.setTileX(world.findActor((byte) 59, false).getTileX());
				sb.setTileY(world.findActor((byte) 59, false).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.sprites.remove(world.findActor((byte) 59, false));
				sb = new MapObject((byte) 27);
				sb.setTileX(world.findActor((byte) 47, false).getTileX());
				sb.setTileY(world.findActor((byte) 47, false).getTileY() - 3);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 3:
			if (world.findActor((byte) 24, false) == null && world.findActor((byte) 27, false) == null) {
				sb = new MapObject((byte) 24);
				sb.setTileX(9);
				sb.setTileY(8);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 4:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 59);
				sb.setAnimationFrame(0);
				sb.setTileX(9);
				sb.setTileY(8);
				sb.setFlag((byte) 8);
				sb.setType(2);
				world.addActor(sb);
				sb = new MapObject((byte) 23);
				sb.setTileX(9);
				sb.setTileY(6);
				sb.setAnimationFrame(3);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 5:
			// Steps 5 to 7 turn the overlay on for one frame in black and one in red, then off.
			// textLines is cleared so no text shows. With overlayAlpha at 0 these frames are
			// opaque.
			showText = true;
			overlayColor = 0;
			textLines.clear();
			scriptStep++;
			return;
		case 6:
			showText = true;
			overlayColor = 0xff0000;
			scriptStep++;
			return;
		case 7:
			showText = false;
			overlayColor = 0;
			if (world.findActor((byte) 23, false) == null) {
				// Kind 47 changes to animation 1 after the hit.
				world.findActor((byte) 47, false).setAnimationFrame(1);
				scriptStep++;
				return;
			}
			break;
		case 8:
			Hud.getInstance().setEvent(world.findActor((byte) 59, false), world.findActor((byte) 47, false));
			Hud.getInstance().queueEvent(68);
			scriptStep++;
			return;
		case 9:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 10:
			Hud.getInstance().setEvent(getSprite(0), null);
			Hud.getInstance().queueEvent(69);
			scriptStep++;
			return;
		case 11:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 27);
				sb.setTileX(world.findActor((byte) 59, false).getTileX());
				sb.setTileY(world.findActor((byte) 59, false).getTileY() - 3);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 27);
				sb.setTileX(7);
				sb.setTileY(9);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 27);
				sb.setTileX(11);
				sb.setTileY(9);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 27);
				sb.setTileX(6);
				sb.setTileY(10);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 27);
				sb.setTileX(12);
				sb.setTileY(10);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.findActor((byte) 59, false).setFlag((byte) 4);
				// The four followers, found by their tiles, turn toward column 9, where the leader
				// stands.
				world.findActorAt(7, 12).setFlag((byte) 1);
				world.findActorAt(6, 13).setFlag((byte) 1);
				world.findActorAt(11, 12).setFlag((byte) 2);
				world.findActorAt(12, 13).setFlag((byte) 2);
				scriptStep++;
				return;
			}
			break;
		case 12:
			getSprite(0).setType(1);
			// The hero walks up at speed 8 until its row is under 11. From row 18 that is 8 tiles.
			getSprite(0).setMoveDirection((byte) 0, 8);
			if (getSprite(0).getTileY() < 11) {
				scriptStep++;
				return;
			}
			break;
		case 13:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				scriptStep++;
				return;
			}
			break;
		case 14:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 59, false));
			Hud.getInstance().queueEvent(70);
			scriptStep++;
			return;
		case 15:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 23);
				sb.setTileX(getSprite(0).getTileX());
				sb.setTileY(getSprite(0).getTileY());
				sb.setAnimationFrame(3);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 16:
			if (world.findActor((byte) 23, false) == null) {
				// The hero is knocked back to row 15.
				getSprite(0).setTileY(15);
				scriptStep++;
				return;
			}
			break;
		case 17:
			getSprite(0).tick();
			if (getSprite(0).getFrameCounter() > 6) {
				getSprite(0).resetFrameCounter(0);
				getSprite(0).setAnimationFrame(9);
				getSprite(0).setType(4);
				scriptStep++;
				return;
			}
			break;
		case 18:
			Hud.getInstance().setEvent(getSprite(0), world.findActor((byte) 59, false));
			Hud.getInstance().queueEvent(71);
			scriptStep++;
			return;
		case 19:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 24);
				sb.setTileX(getSprite(0).getTileX() + 1);
				sb.setTileY(getSprite(0).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 20:
			if (world.findActor((byte) 24, false) == null) {
				sb = new MapObject((byte) 7);
				sb.setTileX(getSprite(0).getTileX() + 1);
				sb.setTileY(getSprite(0).getTileY());
				sb.setAnimationFrame(0);
				sb.setFlag((byte) 2);
				sb.setType(2);
				sb.speech.setText("");
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 21:
			Hud.getInstance().setEvent(world.findActor((byte) 7, false), world.findActor((byte) 7, false));
			Hud.getInstance().queueEvent(72);
			scriptStep++;
			return;
		case 22:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 24);
				sb.setTileX(getSprite(0).getTileX());
				sb.setTileY(getSprite(0).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 24);
				sb.setTileX(getSprite(0).getTileX() + 1);
				sb.setTileY(getSprite(0).getTileY());
				sb.setAnimationFrame(0);
				world.addActor(sb);
				world.sprites.remove(world.findActor((byte) 7, false));
				world.sprites.remove(getSprite(0));
				scriptStep++;
				return;
			}
			break;
		case 23:
			// The scene leaves only when checkSaveSlotB returns true, and until then this step
			// repeats each frame.
			if (world.findActor((byte) 24, false) == null && GameCanvas.checkSaveSlotB()) {
				inCutscene = true;
				TriStateSet.instance.markTwo(TriStateSet.CODE_5);
				// Script 7 is set before enterMap, so the constructor's case 7 builds the scene
				// runScript7 starts from.
				setScriptMode((byte) 7);
				GameWorld.instance.enterMap(12, 5, 7, 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Script 5 on level 2: the hero turns +x and walks past column 17, event 66 plays, and the
	 * kind-74 actor is removed with a toast.
	 */
	private void runScript5() {
		switch (scriptStep) {
		case 0:
			// Waits for the step that set off the trigger to end before the hero turns.
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setFlag((byte) 1);
				getSprite(0).setType(2);
				scriptStep++;
				return;
			}
			break;
		case 1:
			getSprite(0).setType(1);
			getSprite(0).setMoveDirection((byte) 3, 4);
			if (getSprite(0).getTileX() > 17) {
				scriptStep++;
				return;
			}
			break;
		case 2:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				Hud.getInstance().setEvent(getSprite(0), null);
				Hud.getInstance().queueEvent(66);
				scriptStep++;
				return;
			}
			break;
		case 3:
			if (Hud.getInstance().isReady()) {
				world.sprites.remove(world.findActor((byte) 74, false));
				MessageOverlay.showToast("\u5f97\u5230\u8349\u836f");
				scriptStep++;
				return;
			}
			break;
		case 4:
			TriStateSet.instance.markTwo(TriStateSet.CODE_4);
			scriptActive = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Script 3 on level 7. Kinds 7, 54, 73 and 52 appear, the camera goes to kind 52, and the hero
	 * is moved to (19,33). Four dialogues play, the hero walks -x to column 12, and kind-28
	 * effects rise over the three actors. After event 61 a battle against enemy 53 at level 10
	 * starts, with script 4 next.
	 */
	private void runScript3() {
		MapObject sb;
		switch (scriptStep) {
		case 0:
			getSprite(0).setType(2);
			sb = new MapObject((byte) 7);
			sb.setAnimationFrame(0);
			sb.setType(2);
			sb.setFlag((byte) 4);
			sb.speech.setText("\u5cb3\u7075\u73ca");
			sb.setTileX(7);
			sb.setTileY(30);
			sb.active = true;
			world.addActor(sb);
			sb = new MapObject((byte) 54);
			sb.setAnimationFrame(0);
			sb.setType(2);
			sb.setFlag((byte) 8);
			sb.speech.setText("\u9752\u57ce\u5251\u5723");
			sb.setTileX(5);
			sb.setTileY(34);
			sb.active = true;
			world.addActor(sb);
			sb = new MapObject((byte) 73);
			sb.setAnimationFrame(0);
			sb.setType(2);
			sb.setFlag((byte) 8);
			sb.speech.setText("\u9752\u57ce\u5200\u795e");
			sb.setTileX(9);
			sb.setTileY(34);
			sb.active = true;
			world.addActor(sb);
			sb = new MapObject((byte) 52);
			sb.setAnimationFrame(0);
			sb.setType(2);
			sb.setFlag((byte) 8);
			sb.speech.setText("\u4f59\u4eba\u5f66");
			sb.setTileX(7);
			sb.setTileY(33);
			sb.active = true;
			world.addActor(sb);
			world.map.follow(sb);
			scriptStep++;
			return;
		case 1: {
			Actor leader = world.findActor((byte) 52, false);
			if (world.map.isCenteredOn(leader.getScreenX(), leader.getScreenY())) {
				// The hero is placed off to the right only once the camera has left it.
				getSprite(0).setTileX(19);
				getSprite(0).setTileY(33);
				scriptStep++;
				Hud.getInstance().setEvent(world.findActor((byte) 73, false), world.findActor((byte) 52, false));
				Hud.getInstance().queueEvent(56);
				return;
			}
			break;
		}
		case 2:
			if (Hud.getInstance().isReady()) {
				Hud.getInstance().setEvent(world.findActor((byte) 73, false), world.findActor((byte) 54, false));
				Hud.getInstance().queueEvent(57);
				scriptStep++;
				return;
			}
			break;
		case 3:
			if (Hud.getInstance().isReady()) {
				Hud.getInstance().setEvent(world.findActor((byte) 7, false), world.findActor((byte) 52, false));
				Hud.getInstance().queueEvent(58);
				scriptStep++;
				return;
			}
			break;
		case 4:
			if (Hud.getInstance().isReady()) {
				Hud.getInstance().setEvent(world.findActor((byte) 52, false), world.findActor((byte) 54, false));
				Hud.getInstance().queueEvent(59);
				scriptStep++;
				return;
			}
			break;
		case 5:
			if (Hud.getInstance().isReady()) {
				scriptStep++;
				return;
			}
			break;
		case 6:
			// The hero walks -x each frame until its column is 12 or less, and then the three
			// actors turn +x toward it.
			if (getSprite(0).getTileX() <= 12) {
				world.findActor((byte) 54, false).setFlag((byte) 1);
				world.findActor((byte) 52, false).setFlag((byte) 1);
				world.findActor((byte) 73, false).setFlag((byte) 1);
				scriptStep++;
				return;
			}
			getSprite(0).setType(1);
			getSprite(0).setMoveDirection((byte) 2, 4);
			return;
		case 7:
			if (getSprite(0).isMoveFinished()) {
				getSprite(0).setType(2);
				Hud.getInstance().setEvent(getSprite(0), null);
				Hud.getInstance().queueEvent(60);
				scriptStep++;
				return;
			}
			break;
		case 8:
			if (Hud.getInstance().isReady()) {
				sb = new MapObject((byte) 28);
				sb.setTileX(world.findActor((byte) 54, false).getTileX());
				sb.setTileY(world.findActor((byte) 54, false).getTileY() - 3);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 28);
				sb.setTileX(world.findActor((byte) 52, false).getTileX());
				sb.setTileY(world.findActor((byte) 52, false).getTileY() - 3);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				sb = new MapObject((byte) 28);
				sb.setTileX(world.findActor((byte) 73, false).getTileX());
				sb.setTileY(world.findActor((byte) 73, false).getTileY() - 3);
				sb.setAnimationFrame(0);
				world.addActor(sb);
				scriptStep++;
				return;
			}
			break;
		case 9:
			if (world.findActor((byte) 28, false) == null) {
				Hud.getInstance().setEvent(world.findActor((byte) 52, false), world.findActor((byte) 54, false));
				Hud.getInstance().queueEvent(61);
				scriptStep++;
				return;
			}
			break;
		case 10:
			if (Hud.getInstance().isReady()) {
				// The hero's tile is saved first, and after the battle the constructor's case 4
				// reads it back through loadStartSprites.
				saveHeroPosition();
				setScriptMode((byte) 4);
				inCutscene = true;
				GameCanvas.instance.initBattle(0, GameCanvas.heroTemplates, new byte[] { 53 }, new int[] { 10 });
			}
			break;
		default:
			break;
		}
	}
}
