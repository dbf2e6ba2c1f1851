/*
 * Draws every screen of the racing game onto a 240 by 320 MIDP Graphics and holds the assets those
 * screens read. loadResource fills static caches of sprites, images, fonts, level data and menu
 * strings by type and slot, and unloadResource empties them; draw methods read those slots
 * directly, so a screen's resources must be loaded before it is drawn. During a race the map is
 * painted tile by tile into a wrapping offscreen buffer, first whole by renderBufferFull and then
 * one edge row or column at a time by the four scroll methods. drawMapBuffer unwraps that buffer
 * onto the screen before drawWorld layers objects, the ghost and the player over it. Menu screens
 * share the menuItems, label and index fields, which loadResource type 3 resets and the draw
 * methods read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is one renderer for the whole program. The constructor only
 * records the game and creates the asset loader.
 */
public final class GameRenderer {
    /**
     * Set by the constructor. loadResource type 4 res 1 calls loadPieces on it, so a GameRenderer
     * must exist before level pieces are loaded.
     */
    private static Game core;
    /**
     * Size of frame 0 of the speedometer sprite, recorded when sprite slot 4 loads. drawRace
     * places the dial, needle and speed digits from these values.
     */
    public static int speedoHeight;
    public static int speedoWidth;
    /**
     * Animated sprite slots 0 to 18, indexed by the res code of loadResource type 0. A filled slot
     * is kept until unloadResource type 0 clears it.
     */
    public static AnimatedSprite[] lqaResources = new AnimatedSprite[19];
    /**
     * Image slots 0 to 42 for loadResource type 1. Slots 22 to 36 hold the fifteen circuit
     * previews, loaded and cleared together through res 22, and slot 20 is an offscreen canvas
     * rather than a file.
     */
    public static Image[] pngImages = new Image[43];
    /**
     * Five bitmap fonts for loadResource type 2. Draw code uses slot 3 for the race time and speed
     * readouts and slot 4 for the focused entry of lists and rows.
     */
    public static FontSheet[] fonts = new FontSheet[5];
    /**
     * Height plus padding of font 0, set when that font loads. Menus, popups and tables space
     * their rows by it, so it stays 0 until font 0 is loaded.
     */
    public static int lineHeight;
    /**
     * First line, visible line count and total line count of the text shown by drawTextPanel. A
     * textLineCount above 9 switches that panel to its scrolling layout.
     */
    public static int textFirstLine;
    public static int textVisibleLines;
    public static int textLineCount;
    public static String messageText;
    public static String titleText;
    /**
     * Strings of the current menu, rebuilt by loadResource type 3. menuItemIcon compares several
     * entries by reference with Game.texts, so entries must be those same String objects and not
     * copies.
     */
    public static String[] menuItems;
    /**
     * focusIndex marks the entry drawn with the selector animation and the highlight font.
     * selectedIndex gets the plain style, the same as every other entry.
     */
    public static int selectedIndex;
    public static int focusIndex;
    public static int scoreRowIndex;
    /**
     * Labels and current indices of the up to three cyclable rows of setup screens. drawOptionRow,
     * drawSecondRow and drawThirdRow show the label at the index and, when given an icon base, the
     * image at base plus index.
     */
    public static String[] optionLabels;
    public static int optionIndex;
    public static String[] secondaryLabels;
    public static int secondaryIndex;
    public static String[] tertiaryLabels;
    public static int tertiaryIndex;
    /**
     * Circuit names filled by loadResource type 3 res 21 from Game.texts 99 onward, one per
     * circuit.
     */
    public static String[] levelNames;
    /**
     * Anchors passed to drawImage and to the fonts. In MIDP Graphics terms 20 is TOP|LEFT, 24 is
     * TOP|RIGHT, 17 is TOP|HCENTER and 3 is HCENTER|VCENTER.
     */
    public static int anchorTopLeft = 20;
    public static int anchorTopRight = 24;
    public static int anchorTopCenter = 17;
    public static int anchorCenter = 3;
    /**
     * Height of the loading bar frame. The clip is one pixel taller because drawRect covers height
     * plus one pixel.
     */
    public static short barHeight = 6;
    /**
     * Created by the constructor. Every resource that loadResource opens goes through it.
     */
    public static AssetLoader assetLoader = null;
    /**
     * Text input drawn by drawTextEntry. It is not created in this class, so it must be set before
     * that popup is drawn.
     */
    public static TextInput nameInput;
    /**
     * Graphics of the offscreen canvas in image slot 20, set when that slot is loaded.
     */
    public static Graphics backdropGraphics;
    /**
     * Graphics of mapBuffer, set by initBuffer. All tile painting into the buffer goes through it.
     */
    public static Graphics mapGraphics;
    public static String playerName;
    public static String playerCode;
    public static short pieceCount = 40;
    /**
     * Map tiles are 32-pixel squares. Tile sheet coordinates, buffer sizes and the screen offset
     * of world coordinates all use this value.
     */
    public static short tileSize = 32;
    /**
     * Tile returned by tileAt when no map piece covers a position.
     */
    public static short defaultTile = 39;
    /**
     * Largest extent of a map piece along x (blockWidth) and along y (blockHeight). tileAt uses
     * them to decide how far back to search segmentTable.
     */
    public static short blockWidth = 224;
    public static short blockHeight = 224;
    /**
     * Number of tile columns in the tile sheet image held in slot 2.
     */
    public static short tileSheetColumns = 8;
    /**
     * Sentinel that tileAt compares with the result of Game.findObject.
     */
    public static short noValue = -1;
    /**
     * segmentTable and objectList are made of records of recordStride shorts. These offsets select
     * the id, x and y field inside a record.
     */
    public static short xIndexOffset = 1;
    public static short yIndexOffset = 2;
    public static short idIndexOffset = 0;
    public static short recordStride = 3;
    /**
     * Size of the clip square around each object sprite. It is also the margin of the object
     * search and of the horizontal cull band in drawWorld.
     */
    public static short objectClipSize = 120;
    /**
     * Distance in world pixels on each side of the ghost that computeGhostObjectRange covers.
     */
    public static short lookAhead = 100;
    /**
     * Object types below this use the surface object sprite in slot 2. Types from here up to 51
     * use slot 7, at the type minus this value.
     */
    public static short spriteKindLimit = 27;
    public static int checkpointLinesLength = 0;
    /**
     * Map orientation. Value 1 makes tileAt and the ghost search key on x and makes drawWorld skip
     * objects, while other values key on y.
     */
    public static short mapOrientation = 0;
    /**
     * Level data set outside this class. segmentTable places pieces as (piece id, x, y) records
     * and objectList places objects as (type, x, y). checkpointLines holds four shorts per line,
     * and triggerLines holds five per record, the first picking a warning animation.
     */
    public static short[] segmentTable = null;
    public static short[] objectList = null;
    public static short[] checkpointLines = null;
    public static short[] triggerLines = null;
    /**
     * Record indices bounding the objects that drawWorld visits, set from the camera by
     * computeObjectRange. drawWorld steps downward from scanStart and stops before scanEnd.
     */
    public static int scanEnd;
    public static int scanStart;
    /**
     * The same bounds taken around the ghost racer, set by computeGhostObjectRange.
     */
    public static int ghostScanEnd;
    public static int ghostScanStart;
    /**
     * Per-piece data indexed by a piece id from segmentTable. pieceTiles holds each piece's tile
     * ids row by row, and pieceColumns holds the row length used to index it.
     */
    public static short[][] pieceTiles = null;
    public static short[] pieceColumns = null;
    public static short[] pieceWidths = null;
    public static short[] pieceHeights = null;
    /**
     * Camera position in world pixels. A world position reaches the screen as world minus camera
     * minus tileSize.
     */
    public static short cameraX;
    public static short cameraY;
    /**
     * World tile coordinates of the buffer's first column and row. The scroll methods step them by
     * one and compute the world position of the newly exposed edge from them.
     */
    public static short tileStartX = 0;
    public static short tileStartY = 0;
    public static int scrollRemainderX;
    public static int scrollRemainderY;
    /**
     * Buffer size in tiles, set by initBuffer to 10 by 12, which gives a 320 by 384 pixel buffer
     * around the 240 by 320 screen.
     */
    public static int bufferCols;
    public static int bufferRows;
    /**
     * Offscreen map image, drawn through mapGraphics. unloadResource type 4 res 2 drops it.
     */
    private static Image mapBuffer;
    public static short bufferWidth;
    public static short bufferHeight;
    public static short bufferTileCount;
    /**
     * Wrap offsets in pixels: the buffer column at bufferOffsetX and the row at bufferOffsetY hold
     * the top left of the visible map. They move in steps of tileSize and wrap at the buffer
     * edges.
     */
    private static int bufferOffsetX;
    private static int bufferOffsetY;
    /**
     * Position and grey level of the 20 weather particles, created by initParticles when a level
     * with weather 2 or 3 loads.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleShade;
    /**
     * Wind direction passed to Trig. It sets the slant of the streaks and the drift of every
     * particle.
     */
    public static int windAngle;
    /**
     * Vertical adjustments for setup screens. arrowOffset moves the selector and row positions,
     * and rowPadding is the gap above each row's content and the text inset inside achievement
     * rows.
     */
    public static int arrowOffset = 15;
    public static int rowPadding = 5;
    /**
     * Size of one arrow in the arrow image in slot 42. The image holds an up arrow over a down
     * arrow, so a clip of this size picks one of them.
     */
    private static int arrowWidth = 7;
    private static int arrowHeight = 5;
    /**
     * drawMenu's window onto menuItems. drawMenu sets visibleItems to the full list length every
     * frame, so scrollOffset has to stay 0 for its loop to stay in range.
     */
    public static int visibleItems = 7;
    public static int scrollOffset = 0;
    /**
     * Rows per page in drawRaceResults and drawChampionshipPoints. scrollIndex is the first row
     * shown there and in drawChampionshipStandings.
     */
    public static int pageSize = 9;
    public static int scrollIndex = 0;
    /**
     * Start heading for each circuit, read when sprite slot 0 or 6 places a racer.
     */
    public static short[] rotationTable = new short[]{90, 90, 90, 90, 0, 0, 90, 0, 90, 90, 90, 0, 270, 270, 90, 90};
    /**
     * Title and subtitle shown in the race results header. They are set outside this class and
     * must be non-null before that screen draws.
     */
    public static String headerTitle;
    public static String headerSubtitle;

    /**
     * Must run before any loadResource call, since loading goes through assetLoader and level
     * pieces go through core. Both fields are static, so a second instance replaces them for all
     * callers.
     */
    public GameRenderer(Game game) {
        GameRenderer.core = game;
        GameRenderer.assetLoader = new AssetLoader();
    }

    /**
     * Loads one asset or builds one piece of state. type selects the family (0 animated sprites, 1
     * images, 2 fonts, 3 menu strings, 4 level data), and res is the slot or step within it. For
     * fonts, images and most sprites, a slot that is already filled turns res into -1, which
     * matches the empty case, so repeated calls do nothing. Types 3 and 4 have no such check and
     * redo their work on each call.
     */
    public static void loadResource(byte res, byte type) {
        switch (type) {

            case 2: {
                // A font that is already loaded is not read again.
                if (fonts[res] != null) {
                    res = -1;
                }
                switch (res) {
                    case 0: {
                        fonts[0] = new FontSheet(GameRenderer.assetLoader.openResource("fontMenu.ssf"), null);
                        // lineHeight comes from font 0 only, so loading fonts 1 to 4 leaves it
                        // unchanged.
                        lineHeight = fonts[0].height + fonts[0].padding;
                        break;
                    }
                    case 1: {
                        fonts[1] = new FontSheet(GameRenderer.assetLoader.openResource("fontSmall.ssf"), null);
                        break;
                    }
                    case 2: {
                        fonts[2] = new FontSheet(GameRenderer.assetLoader.openResource("fontSmall2.ssf"), null);
                        break;
                    }
                    case 3: {
                        fonts[3] = new FontSheet(GameRenderer.assetLoader.openResource("numbers.ssf"), null);
                        break;
                    }
                    case 4: {
                        fonts[4] = new FontSheet(GameRenderer.assetLoader.openResource("fontGame.ssf"), null);
                        break;
                    }
                    case -1: {
                        break;
                    }
                }
                break;
            }

            case 0: {
                // Slots 0 and 6 skip the cache check because, besides loading the sprite, they
                // place the player or the ghost at the start line on every call. Their sprite is
                // still loaded only once.
                if (lqaResources[res] != null && res != 0 && res != 6) {
                    res = -1;
                }
                switch (res) {
                    case 0:
                        if (GameRenderer.lqaResources[res] == null) {
                            // Game.carType picks the second constructor argument, 0 or 1, for the
                            // same car file.
                            if (Game.carType == 0) {
                                GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("coche.lqa"), 0);
                            } else if (Game.carType == 1) {
                                GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("coche.lqa"), 1);
                            }
                        }
                        // The racer starts at the midpoint of the first checkpoint line, which must
                        // already be loaded by the level. The racer faces
                        // rotationTable[Game.circuit], so Game.circuit must be below 16.
                        int centerX = (GameRenderer.checkpointLines[0] + GameRenderer.checkpointLines[2]) / 2;
                        int centerY = (GameRenderer.checkpointLines[1] + GameRenderer.checkpointLines[3]) / 2;
                        short facing = GameRenderer.rotationTable[Game.circuit];
                        // The Racer object is kept across races and reset in place rather than
                        // rebuilt.
                        if (Game.player == null) {
                            Game.player = new Racer(centerX, centerY, 0, Game.renderer, false);
                        } else {
                            Game.player.reset(centerX, centerY, 0, Game.renderer, false);
                        }
                        Game.player.heading = facing;
                        Game.player.setGearbox(Game.gearbox);
                        break;
                    case 2:
                        // The object sprite set follows the surface: surfaces 3, 1 and 2 each have
                        // their own file, and 0 shares the file of 2. drawObjectSprite draws types
                        // below spriteKindLimit from this slot.
                        if (Game.surface == 3) {
                            GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("obj_nieve.lqa"));
                            break;
                        }
                        if (Game.surface == 1) {
                            GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("obj_desierto.lqa"));
                            break;
                        }
                        if (Game.surface == 2) {
                            GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("obj_bosque.lqa"));
                            break;
                        }
                        if (Game.surface == 0) {
                            GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("obj_bosque.lqa"));
                        }
                        break;
                    case 3:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("sombra.lqa"));
                        break;
                    case 4:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("speedometer.lqa"));
                        // Frame 0 sets the dial size that drawRace uses to place the gauge, the
                        // needle and the speed digits.
                        GameRenderer.speedoHeight = GameRenderer.lqaResources[res].getFrameHeight(0);
                        GameRenderer.speedoWidth = GameRenderer.lqaResources[res].getFrameWidth(0);
                        break;
                    case 5:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("timeclock.lqa"));
                        break;
                    case 6:
                        if (GameRenderer.lqaResources[res] == null) {
                            // The ghost always uses variant 0 of the car sprite, whatever car the
                            // player drives.
                            GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("coche.lqa"), 0);
                        }
                        // The ghost gets the same start point and heading as the player, taken
                        // from the first checkpoint line.
                        centerX = (GameRenderer.checkpointLines[0] + GameRenderer.checkpointLines[2]) / 2;
                        centerY = (GameRenderer.checkpointLines[1] + GameRenderer.checkpointLines[3]) / 2;
                        short facing2 = GameRenderer.rotationTable[Game.circuit];
                        if (Game.replayPlayer == null) {
                            Game.replayPlayer = new Racer(centerX, centerY, 0, Game.renderer, true);
                        } else {
                            Game.replayPlayer.reset(centerX, centerY, 0, Game.renderer, true);
                        }
                        Game.replayPlayer.heading = facing2;
                        if (Game.onlineGhost) {
                            // A downloaded ghost takes the gearbox of its run instead of the
                            // player's.
                            Game.replayPlayer.setGearbox(Game.ghostGearbox);
                            break;
                        }
                        Game.replayPlayer.setGearbox(Game.gearbox);
                        break;
                    case 7:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("obj_comunes.lqa"));
                        break;
                    case 8:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("publico.lqa"));
                        break;
                    case 9:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("efectos.lqa"));
                        break;
                    case 10:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("arrows.lqa"));
                        break;
                    case 12:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("iconos_menu.lqa"));
                        break;
                    case 13:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("selector_animado.lqa"));
                        break;
                    case 14:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("tires.lqa"));
                        break;
                    case 15:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("efectos2.lqa"));
                        break;
                    case 16:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("money.lqa"));
                        break;
                    case 17:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("321go.lqa"));
                        break;
                    case 18:
                        GameRenderer.lqaResources[res] = new AnimatedSprite(GameRenderer.assetLoader.openResource("logo.lqa"));
                        break;
                    case -1:
                        break;
                }
                break;
            }

            case 1: {
                // Image slots follow the same cache rule. For res 22 only slot 22 is checked
                // before all fifteen previews load.
                if (pngImages[res] != null) {
                    res = -1;
                }
                switch (res) {
                    case 0:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("splash.png");
                        break;
                    case 1:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("cover.png");
                        break;
                    case 2:
                        // Slot 2 is the tile sheet that drawTileCell cuts tiles from, and the file
                        // depends on Game.surface.
                        if (Game.surface == 3) {
                            pngImages[res] = GameRenderer.assetLoader.loadPng("mockup.png");
                            break;
                        }
                        if (Game.surface == 1) {
                            pngImages[res] = GameRenderer.assetLoader.loadPng("mockup3.png");
                            break;
                        }
                        if (Game.surface == 2) {
                            pngImages[res] = GameRenderer.assetLoader.loadPng("mockup4.png");
                            break;
                        }
                        if (Game.surface == 0) {
                            pngImages[res] = GameRenderer.assetLoader.loadPng("mockup5.png");
                        }
                        break;
                    case 3:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("menu_bg.png");
                        break;
                    case 4:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("menu2_bg.png");
                        break;
                    case 5:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("ranking_header.png");
                        break;
                    case 6:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("terrain_asphalt.png");
                        break;
                    case 7:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("terrain_desert.png");
                        break;
                    case 8:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("terrain_dirt.png");
                        break;
                    case 9:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("terrain_snow.png");
                        break;
                    case 10:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("time_sunny.png");
                        break;
                    case 11:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("time_night.png");
                        break;
                    case 12:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("time_rainy.png");
                        break;
                    case 13:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("time_snowy.png");
                        break;
                    case 14:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("trans_auto.png");
                        break;
                    case 15:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("trans_manual.png");
                        break;
                    case 16:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("select_car.png");
                        break;
                    case 17:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("select_car2.png");
                        break;
                    case 18:
                        break;
                    case 19:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("night.png");
                        break;
                    case 20:
                        // Entry 20 is an offscreen 240x320 canvas, and backdropGraphics draws into
                        // it.
                        pngImages[res] = Image.createImage(240, 320);
                        // Keeping this Graphics lets other code paint the canvas once.
                        // drawBackgroundLayer then copies it whole for many screen states.
                        backdropGraphics = pngImages[res].getGraphics();
                        break;
                    case 21:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("popup.png");
                        break;
                    case 22:
                        // Loads the fifteen circuit previews into slots 22 to 36. drawNextRace and
                        // the race setup row index them as 22 plus the circuit.
                        for (int i = 0; i < 15; ++i) {
                            GameRenderer.pngImages[res + i] = GameRenderer.assetLoader.loadPng("circuito" + i + ".png");
                        }
                        break;
                    case 38:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("niveles.png");
                        break;
                    case 39:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("icono_ranking1.png");
                        break;
                    case 40:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("icono_ranking2.png");
                        break;
                    case 42:
                        pngImages[res] = GameRenderer.assetLoader.loadPng("flechas.png");
                        break;
                    case -1:
                        break;
                }
                break;
            }

            case 4: {
                // Level steps run in the order 0, 1, 2. initBuffer paints the whole buffer at once
                // through renderBufferFull and tileAt, which read segmentTable and the piece
                // arrays, so those must be set before step 2. The tile sheet in image slot 2 and
                // the camera must also be ready by then.
                switch (res) {
                    case 0: {
                        // The file name is mapa followed by the circuit number, for example
                        // mapa3.lev for circuit 3.
                        Game.loadMap("mapa" + Game.circuit + ".lev");
                        // Particles exist only for weather 2 (streaks) and 3 (dots). Any other
                        // weather leaves the particle arrays as they were.
                        if (Game.weather != 2 && Game.weather != 3) break;
                        initParticles();
                        break;
                    }
                    case 1: {
                        GameRenderer.core.loadPieces();
                        break;
                    }
                    case 2: {
                        GameRenderer.initBuffer();
                    }
                }
                break;
            }

            case 3: {
                switch (res) {
                    case 0: {
                        // With Game.MORE_GAMES set, the main menu gets one extra entry, texts 14,
                        // placed before texts 12.
                        if (Game.MORE_GAMES) {
                            GameRenderer.menuItems = new String[] {Game.texts[5], Game.texts[9], Game.texts[244], Game.texts[11], Game.texts[14], Game.texts[12], Game.texts[13]};
                            break;
                        }
                        GameRenderer.menuItems = new String[] {Game.texts[5], Game.texts[9], Game.texts[244], Game.texts[11], Game.texts[12], Game.texts[13]};
                        break;
                    }
                    case 1: {
                        GameRenderer.menuItems = new String[] {Game.texts[7], Game.texts[8], Game.texts[52]};
                        break;
                    }
                    case 2: {
                        GameRenderer.menuItems = new String[] {Game.texts[10], Game.texts[246]};
                        if (Game.soundEnabled) {
                            // The sound and vibration entries get an on or off suffix added.
                            GameRenderer.menuItems[0] = GameRenderer.menuItems[0] + ": " + Game.texts[249];
                        } else {
                            GameRenderer.menuItems[0] = GameRenderer.menuItems[0] + ": " + Game.texts[250];
                        }
                        if (Game.vibrateEnabled) {
                            GameRenderer.menuItems[1] = GameRenderer.menuItems[1] + ": " + Game.texts[249];
                            break;
                        }
                        GameRenderer.menuItems[1] = GameRenderer.menuItems[1] + ": " + Game.texts[250];
                        break;
                    }
                    case 3: {
                        // Setup screens start with the first row focused and every option at its
                        // first value.
                        focusIndex = 0;
                        optionIndex = 0;
                        secondaryIndex = 0;
                        GameRenderer.menuItems = new String[] {Game.texts[28], Game.texts[256]};
                        GameRenderer.optionLabels = new String[] {Game.texts[30], Game.texts[29], Game.texts[31]};
                        GameRenderer.secondaryLabels = new String[] {Game.texts[38], Game.texts[39]};
                        break;
                    }
                    case 4: {
                        focusIndex = 0;
                        optionIndex = 0;
                        GameRenderer.menuItems = new String[] {Game.texts[253]};
                        GameRenderer.optionLabels = new String[] {Game.texts[257], Game.texts[258]};
                        break;
                    }
                    case 5: {
                        focusIndex = 0;
                        optionIndex = 0;
                        secondaryIndex = 0;
                        tertiaryIndex = 0;
                        GameRenderer.menuItems = new String[] {Game.texts[263], Game.texts[23], Game.texts[32]};
                        // Fifteen circuit names, texts 99 to 113.
                        GameRenderer.optionLabels = new String[15];
                        for (int j = 0; j < GameRenderer.optionLabels.length; ++j) {
                            GameRenderer.optionLabels[j] = Game.texts[99 + j];
                        }
                        GameRenderer.secondaryLabels = new String[] {Game.texts[24], Game.texts[243], Game.texts[26], Game.texts[27]};
                        GameRenderer.tertiaryLabels = new String[] {Game.texts[260], Game.texts[34], Game.texts[262], Game.texts[261]};
                        break;
                    }
                    case 6: {
                        GameRenderer.menuItems = new String[] {Game.texts[15], Game.texts[290], Game.texts[291], Game.texts[244], Game.texts[292], Game.texts[13]};
                        break;
                    }
                    case 7: {
                        GameRenderer.menuItems = new String[] {Game.texts[316], Game.texts[317]};
                        break;
                    }
                    case 8: {
                        // Same entries as res 2 plus a third, texts 64, and the same on or off
                        // suffixes.
                        GameRenderer.menuItems = new String[] {Game.texts[10], Game.texts[246], Game.texts[64]};
                        if (Game.soundEnabled) {
                            GameRenderer.menuItems[0] = GameRenderer.menuItems[0] + ": " + Game.texts[249];
                        } else {
                            GameRenderer.menuItems[0] = GameRenderer.menuItems[0] + ": " + Game.texts[250];
                        }
                        if (Game.vibrateEnabled) {
                            GameRenderer.menuItems[1] = GameRenderer.menuItems[1] + ": " + Game.texts[249];
                            break;
                        }
                        GameRenderer.menuItems[1] = GameRenderer.menuItems[1] + ": " + Game.texts[250];
                        break;
                    }
                    case 20: {
                        // At championship circuit 0 the menu has a single entry. Later circuits
                        // add texts 15 as a second entry.
                        if (Game.championshipCircuit == 0) {
                            GameRenderer.menuItems = new String[] {Game.texts[16]};
                            break;
                        }
                        GameRenderer.menuItems = new String[] {Game.texts[16], Game.texts[15]};
                        break;
                    }
                    case 21: {
                        focusIndex = 0;
                        // Unlike res 5, this starts the four indices at 0, 1, 2 and 3.
                        optionIndex = 1;
                        secondaryIndex = 2;
                        tertiaryIndex = 3;
                        GameRenderer.menuItems = new String[] {Game.texts[263], Game.texts[23], Game.texts[32]};
                        GameRenderer.optionLabels = new String[15];
                        for (int j = 0; j < GameRenderer.optionLabels.length; ++j) {
                            GameRenderer.optionLabels[j] = Game.texts[99 + j];
                        }
                        GameRenderer.secondaryLabels = new String[] {Game.texts[24], Game.texts[243], Game.texts[26], Game.texts[27]};
                        GameRenderer.tertiaryLabels = new String[] {Game.texts[260], Game.texts[34], Game.texts[262], Game.texts[261]};
                        // levelNames must be filled before drawNextRace indexes it.
                        levelNames = new String[15];
                        for (int i = 0; i < 15; ++i) {
                            levelNames[i] = Game.texts[99 + i];
                        }
                        break;
                    }
                    case 22: {
                        GameRenderer.focusIndex = 0;
                        GameRenderer.menuItems = new String[] {Game.texts[293], Game.texts[294], Game.texts[64]};
                        break;
                    }
                    case -1: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Scatters 20 particles over the 240 by 320 screen. The shade is the grey level used for all
     * three colour channels: weather 2 gets a random level from 80 upward, and weather 3 plain
     * white.
     */
    private static void initParticles() {
        GameRenderer.particleX = new int[20];
        GameRenderer.particleY = new int[20];
        GameRenderer.particleShade = new int[20];
        for (int i = 0; i < 20; ++i) {
            GameRenderer.particleX[i] = Math.abs(Game.nextRandom(240));
            GameRenderer.particleY[i] = Math.abs(Game.nextRandom(320));
            if (Game.weather == 2) {
                GameRenderer.particleShade[i] = Math.abs(Game.nextRandom(155)) + 80;
                continue;
            }
            if (Game.weather == 3) {
                GameRenderer.particleShade[i] = 255;
            }
        }
        // Both weathers start with the same wind direction.
        GameRenderer.windAngle = 250;
    }

    private static void drawParticles(Graphics g) {
        // The streak vector is the wind direction scaled to 10 pixels, and the shift by 10 removes
        // the fixed-point scale of the Trig values. x is negated here while updateParticles
        // subtracts dy, so each streak points back along the path its particle came from.
        int dx = -(Trig.cos(GameRenderer.windAngle) * 10) >> 10;
        int dy = Trig.sin(GameRenderer.windAngle) * 10 >> 10;
        // Particles are in screen coordinates, so the clip is reset to the whole screen first.
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 20; ++i) {
            int color = GameRenderer.particleShade[i];
            g.setColor(color, color, color);
            if (Game.weather == 2) {
                g.drawLine(GameRenderer.particleX[i], GameRenderer.particleY[i], GameRenderer.particleX[i] + dx, GameRenderer.particleY[i] + dy);
                continue;
            }
            if (Game.weather != 3) continue;
            // Weather 3 draws a 4-pixel disc with its top left corner at the particle position.
            g.fillArc(GameRenderer.particleX[i], GameRenderer.particleY[i], 4, 4, 0, 360);
        }
    }

    /**
     * Moves every particle one step per call: 10 pixels along the wind for weather 2 and 5 for
     * weather 3. Screen y grows downward, so the y term is subtracted. For any other weather dx
     * and dy stay 0 and the particles do not move.
     */
    public static void updateParticles() {
        int dx = 0;
        int dy = 0;
        if (Game.weather == 2) {
            dx = Trig.cos(GameRenderer.windAngle) * 10 >> 10;
            dy = Trig.sin(GameRenderer.windAngle) * 10 >> 10;
        } else if (Game.weather == 3) {
            dx = Trig.cos(GameRenderer.windAngle) * 5 >> 10;
            dy = Trig.sin(GameRenderer.windAngle) * 5 >> 10;
        }
        for (int i = 0; i < 20; ++i) {
            GameRenderer.particleX[i] = GameRenderer.particleX[i] + dx;
            GameRenderer.particleY[i] = GameRenderer.particleY[i] - dy;
            // A particle that leaves past the left edge or the bottom restarts 10 pixels above the
            // top, at a new x from Game.nextRandom(360) made non-negative.
            if (GameRenderer.particleX[i] <= -10 || GameRenderer.particleY[i] >= 320) {
                GameRenderer.particleX[i] = Math.abs(Game.nextRandom(360));
                GameRenderer.particleY[i] = -10;
            }
        }
    }

    /**
     * Releases what loadResource created, using the same type and res codes. Menu strings (type 3)
     * are not released, and for type 4 only step 2, the map buffer, is. A later draw that needs a
     * cleared slot must reload it first.
     */
    public static void unloadResource(byte res, byte type) {
        switch (type) {
            case 0: {
                GameRenderer.lqaResources[res] = null;
                break;
            }
            case 1: {
                switch (res) {
                    // The previews are released together, matching the way res 22 loads them.
                    case 22: {
                        for (int i = 0; i < 15; ++i) {
                            GameRenderer.pngImages[res + i] = null;
                        }
                        break;
                    }
                    default: {
                        GameRenderer.pngImages[res] = null;
                    }
                }
                break;
            }
            case 2: {
                GameRenderer.fonts[res] = null;
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                switch (res) {
                    case 2: {
                        GameRenderer.mapBuffer = null;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the recovery screen after a crash: the map, the recovery animation of sprite slot 8
     * over the car, the world on top, then the clock and the time left. The car's screen position
     * follows the rule drawWorld uses: the fixed-point position shifted by 10, minus the camera
     * and one tile.
     */
    public static void drawCrashRecovery(Graphics g) {
        GameRenderer.drawMapBuffer(g);
        int screenX = (Game.player.posX >> 10) - GameRenderer.cameraX - GameRenderer.tileSize;
        int screenY = (Game.player.posY >> 10) - GameRenderer.cameraY - GameRenderer.tileSize;
        // For the first 1.2 seconds of the recovery, animation 0 plays from its start. After
        // that, Game.recoveryPhase picks animation 1 or 2, timed from Game.recoveryPhaseTime.
        if (Game.now < Game.recoveryStartTime + 1200L) {
            // Passing false keeps the opening animation from looping. Phase 0 loops animation 1,
            // while phase 1 plays it once.
            GameRenderer.lqaResources[8].drawAnimation(g, 0, Game.now - Game.recoveryStartTime, screenX - 20, screenY, false, 0);
        } else if (Game.recoveryPhase == 0) {
            GameRenderer.lqaResources[8].drawAnimation(g, 1, Game.now - Game.recoveryPhaseTime, screenX - 20, screenY, true, 0);
        } else if (Game.recoveryPhase == 1) {
            GameRenderer.lqaResources[8].drawAnimation(g, 1, Game.now - Game.recoveryPhaseTime, screenX - 20, screenY, false, 0);
        } else if (Game.recoveryPhase == 2) {
            GameRenderer.lqaResources[8].drawAnimation(g, 2, Game.now - Game.recoveryPhaseTime, screenX - 20, screenY, false, 0);
        }
        GameRenderer.drawWorld(g);
        GameRenderer.lqaResources[5].drawAnimation(g, 0, Game.now, 80, 5, true, 0);
        GameRenderer.fonts[3].drawText(g, GameRenderer.formatTime(Game.timeLeft).toCharArray(), 100, 10, anchorTopLeft);
        // In phase 0, animation 75 of slot 10 is drawn above the car and a vertical gauge 40
        // pixels to its right.
        if (Game.recoveryPhase == 0) {
            GameRenderer.lqaResources[10].drawAnimation(g, 75, Game.now, screenX, screenY - 40, true, 0);
            g.setClip(screenX + 40, screenY - 50, 19, 102);
            g.setColor(13421772);
            // Grey rounded frame of 17 by 100, then a black well of 12 by 92 inset by 2 and 4
            // pixels. A red bar inside the well rises from its bottom.
            g.fillRoundRect(screenX + 40, screenY - 50, 17, 100, 5, 5);
            // The gauge maps Game.recoveryProgress 0..200 onto a bar 92 pixels tall that fills from the
            // bottom. 100 gives 46 pixels.
            int gaugeFill = Game.recoveryProgress * 92 / 200;
            g.setColor(0);
            g.fillRect(screenX + 40 + 2, screenY - 50 + 4, 12, 92);
            g.setColor(16711680);
            g.fillRect(screenX + 40 + 4, screenY - 50 + 4 + (92 - gaugeFill), 9, gaugeFill);
            g.setColor(16777215);
            g.drawRect(screenX + 40 + 2, screenY - 50 + 4, 12, 92);
        }
    }

    /**
     * Per-frame race view: map buffer, objects and racers, optional debug lines, weather, then the
     * HUD. The order matters because each layer covers the ones drawn before it.
     */
    public static void drawRace(Graphics g) {
        GameRenderer.drawMapBuffer(g);
        GameRenderer.drawWorld(g);
        // With Game.showCollisionDebug on, the checkpoint and trigger lines are drawn over the
        // map.
        if (Game.showCollisionDebug) {
            GameRenderer.drawCheckpointLines(g);
            GameRenderer.drawTriggerLines(g);
        }
        if (Game.weather == 2 || Game.weather == 3) {
            GameRenderer.drawParticles(g);
        }
        // The checkpoint notice shows for a number of frames. Drawing uses up that count by one per
        // frame.
        if (Game.player.cooldown > 0) {
            GameRenderer.fonts[4].drawText(g, (Game.texts[76] + " " + GameRenderer.formatTime(Game.player.lastTimeBonus)).toCharArray(), 120, 106, GameRenderer.anchorTopCenter);
            // In gameMode 1 at position 1 the gap is printed with a minus sign, otherwise with a
            // plus.
            if (Game.gameMode == 1 && Game.racePosition == 1) {
                GameRenderer.fonts[4].drawText(g, (Game.texts[284] + " " + Game.racePosition + " -" + GameRenderer.formatTime(Game.positionGap)).toCharArray(), 120, 106 + GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
            } else {
                GameRenderer.fonts[4].drawText(g, (Game.texts[284] + " " + Game.racePosition + " +" + GameRenderer.formatTime(Game.positionGap)).toCharArray(), 120, 106 + GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
            }
            Game.player.cooldown--;
        }
        // While warnTimer runs, the first short of the current trigger line record picks the
        // warning animation in slot 10.
        if (Game.player.warnTimer > 0) {
            GameRenderer.lqaResources[10].drawAnimation(g, GameRenderer.triggerLines[Game.player.triggerLineIndex], Game.now, 120, 94, true, 0);
        }
        if (Game.player.gear == -1) {
            // Gear -1 shows dial animation 7, and any other gear shows the animation of that
            // number. The dial x is (55 + speedoWidth) >> 2 because + binds tighter than >>, so a
            // 100-pixel dial sits at x 38.
            GameRenderer.lqaResources[4].drawAnimation(g, 7, Game.now, 55 + GameRenderer.speedoWidth >> 2, 280 + GameRenderer.speedoHeight, true, 0);
        } else {
            GameRenderer.lqaResources[4].drawAnimation(g, Game.player.gear, Game.now, 55 + GameRenderer.speedoWidth >> 2, 280 + GameRenderer.speedoHeight, true, 0);
        }
        // Tyre wear 0 and 1 pick clock animations 0 and 1, and any other value gives 2.
        if (Game.player.tyreWear == 0) {
            GameRenderer.lqaResources[5].drawAnimation(g, 0, Game.now, 80, 5, true, 0);
        } else if (Game.player.tyreWear == 1) {
            GameRenderer.lqaResources[5].drawAnimation(g, 1, Game.now, 80, 5, true, 0);
        } else {
            GameRenderer.lqaResources[5].drawAnimation(g, 2, Game.now, 80, 5, true, 0);
        }
        GameRenderer.fonts[3].drawText(g, ("" + GameRenderer.speedReadout()).toCharArray(), GameRenderer.speedoWidth - 25, 285, anchorTopLeft);
        GameRenderer.fonts[3].drawText(g, GameRenderer.formatTime(Game.timeLeft).toCharArray(), 100, 10, anchorTopLeft);
        GameRenderer.drawSpeedNeedle(g, 55 + GameRenderer.speedoWidth >> 2, 280 + GameRenderer.speedoHeight);
        // The countdown animation plays once, starting at raceStartTime and lasting
        // Game.countdownDuration ms. The soft key label appears only after it ends.
        if (Game.now < Game.raceStartTime + Game.countdownDuration) {
            GameRenderer.lqaResources[17].drawAnimation(g, 0, Game.now - Game.raceStartTime, 120, 160, false, 0);
        }
        if (Game.softKeysVisible && Game.now > Game.raceStartTime + Game.countdownDuration) {
            GameRenderer.fonts[2].drawText(g, Game.texts[0].toCharArray(), 235, 306, anchorTopRight);
        }
    }

    /**
     * Draws the needle from the pivot (x, y) as a 26-pixel line. Full scale is the top speed of
     * the current gear, or of gear 1 when the gear is 0 or below, from the manual table when
     * gearbox is 1 and the automatic one otherwise. The angle is 180 at rest and falls to 0 at
     * full scale, so half the gear's top speed gives 90, straight up.
     */
    private static void drawSpeedNeedle(Graphics g, int x, int y) {
        int sweep;
        if (Game.player.gearbox == 1) {
            if (Game.player.gear > 0) {
                sweep = 180 * Game.player.speed / Racer.MANUAL_GEAR_SPEEDS[Game.player.gear];
            } else {
                sweep = 180 * Game.player.speed / Racer.MANUAL_GEAR_SPEEDS[1];
            }
        } else if (Game.player.gear > 0) {
            sweep = 180 * Game.player.speed / Racer.AUTO_GEAR_SPEEDS[Game.player.gear];
        } else {
            sweep = 180 * Game.player.speed / Racer.AUTO_GEAR_SPEEDS[1];
        }
        int angle = 180 - sweep;
        // Above full scale the angle would go negative, so it stops at 0, the right end of the
        // dial.
        if (angle < 0) {
            angle = 0;
        }
        // The shift by 10 removes the fixed-point scale of the Trig values. y is negated because
        // screen y grows downward.
        int tipX = x + (26 * Trig.cos(angle) >> 10);
        int tipY = y + (26 * -Trig.sin(angle) >> 10);
        // The clip keeps the upper half of the dial: 26 pixels on each side and 27 rows down to
        // the pivot.
        g.setClip(x - 26, y - 26, 52, 27);
        g.setColor(16777215);
        // Two white lines, one pixel to either side, outline the red centre line.
        g.drawLine(x - 1, y, tipX - 1, tipY);
        g.setColor(16777215);
        g.drawLine(x + 1, y, tipX + 1, tipY);
        g.setColor(16711680);
        g.drawLine(x, y, tipX, tipY);
    }

    /**
     * Formats a tick count at 20 ticks per second as mm:ss:ff, where the last field is the
     * leftover ticks times 3, so it runs from 00 to 57. For example, 1234 ticks: 1234 % 20 = 14
     * gives 42, and 1234 / 20 = 61 gives 1 minute 1 second, so "01:01:42". Fields under 10 get a
     * leading zero, and negative fields get none.
     */
    public static String formatTime(int time) {
        int hundredths = time % 20 * 3;
        int s = time / 20 % 60;
        int m = time / 20 / 60;
        String tm = m < 10 && m >= 0 ? "0" + m : "" + m;
        String ts = s < 10 && s >= 0 ? "0" + s : "" + s;
        String tmi = hundredths < 10 && hundredths >= 0 ? "0" + hundredths : "" + hundredths;
        return tm + ":" + ts + ":" + tmi;
    }

    /**
     * Scales speed so that the top gear's speed reads 160: manual cars use gear 5 of their table
     * and automatic cars gear 2. Half the top speed reads 80, and a negative speed reads 0.
     */
    private static int speedReadout() {
        int speed = Game.player.speed;
        if (Game.player.gearbox == 1) {
            return Math.max(160 * speed / Racer.MANUAL_GEAR_SPEEDS[5], 0);
        }
        return Math.max(160 * speed / Racer.AUTO_GEAR_SPEEDS[2], 0);
    }

    /**
     * Preview of the next championship race. Each block is clipped to its image height: the
     * circuit preview at y 64, the surface image 6 plus surface at y 160, and the weather image 10
     * plus weather at y 245, each with a label under or beside it.
     */
    public static void drawNextRace(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawHeader(g, Game.texts[7], Game.texts[21]);
        int previewH = pngImages[22 + Game.circuit].getHeight();
        g.setClip(0, 64, 240, previewH);
        g.drawImage(pngImages[22 + Game.circuit], 120, 64, GameRenderer.anchorTopCenter);
        fonts[1].drawText(g, levelNames[Game.circuit].toCharArray(), 120, 64 + previewH + 5 - 4, GameRenderer.anchorTopCenter);
        int surfaceH = pngImages[6 + Game.circuitSurfaces[Game.circuit]].getHeight();
        g.setClip(0, 160, 240, surfaceH);
        g.drawImage(pngImages[6 + Game.circuitSurfaces[Game.circuit]], 120, 160, GameRenderer.anchorTopCenter);
        fonts[2].drawText(g, (Game.texts[23] + ": " + Game.texts[24 + Game.circuitSurfaces[Game.circuit]]).toCharArray(), 120, 160 + surfaceH + 5 - 3, GameRenderer.anchorTopCenter);
        int weatherH = pngImages[10 + Game.circuitWeather[Game.circuit]].getHeight();
        g.setClip(0, 245, 240, weatherH);
        g.drawImage(pngImages[10 + Game.circuitWeather[Game.circuit]], 80, 245, GameRenderer.anchorTopCenter);
        fonts[1].drawText(g, (Game.texts[32] + ": ").toCharArray(), 105, 245, GameRenderer.anchorTopLeft);
        // Weather 3 takes its label from texts 261, and the others from texts 33 plus the weather.
        if (Game.circuitWeather[Game.circuit] == 3) {
            GameRenderer.fonts[1].drawText(g, Game.texts[261].toCharArray(), 105, 245 + weatherH / 2, GameRenderer.anchorTopLeft);
        } else {
            GameRenderer.fonts[1].drawText(g, Game.texts[33 + Game.circuitWeather[Game.circuit]].toCharArray(), 105, 245 + weatherH / 2, GameRenderer.anchorTopLeft);
        }
        GameRenderer.drawRightKey(g, Game.texts[64]);
        GameRenderer.drawLeftKey(g, Game.texts[62]);
    }

    public static void drawChampionshipComplete(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawTextPanel(g, Game.texts[318], Game.texts[299]);
    }

    public static void drawAreYouSure(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawYesNoPopup(g, Game.texts[89]);
    }

    public static void drawSendTimePrompt(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawYesNoPopup(g, Game.texts[279]);
    }

    public static void drawNewChampionshipPrompt(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawYesNoPopup(g, Game.texts[17]);
    }

    public static void drawDownloadPrompt(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawYesNoPopup(g, Game.texts[276]);
    }

    public static void drawSoundPrompt(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawYesNoPopup(g, Game.texts[1]);
    }

    public static void drawSubmitErrorPrompt(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawYesNoPopup(g, Game.texts[245]);
    }

    private static void initBuffer() {
        GameRenderer.bufferCols = 10;
        GameRenderer.bufferRows = 12;
        GameRenderer.bufferWidth = (short)(GameRenderer.bufferCols * GameRenderer.tileSize);
        GameRenderer.bufferHeight = (short)(GameRenderer.bufferRows * GameRenderer.tileSize);
        GameRenderer.bufferTileCount = (short)(GameRenderer.bufferCols * GameRenderer.bufferRows);
        // 10 by 12 tiles gives 320 by 384 pixels, leaving a margin of tiles beyond the 240 by 320
        // screen on each axis.
        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
        mapGraphics = mapBuffer.getGraphics();
        // The buffer is filled at once from the current camera, so cameraX and cameraY must
        // already be set.
        GameRenderer.renderBufferFull();
    }

    private static void drawTileCell(Graphics g, short tileId, int x, int y) {
        // Tiles come from one sheet of tileSheetColumns (8) columns, each tileSize (32) pixels square.
        // Tile 19, for example, sits at column 3 and row 2, so its source corner is (96, 64).
        int srcX = tileId % GameRenderer.tileSheetColumns * GameRenderer.tileSize;
        int srcY = tileId / GameRenderer.tileSheetColumns * GameRenderer.tileSize;
        // The whole sheet is drawn shifted, so the wanted tile lands under the 32-pixel clip at
        // (x, y).
        g.setClip(x, y, GameRenderer.tileSize, GameRenderer.tileSize);
        g.drawImage(GameRenderer.pngImages[2], x - srcX, y - srcY, GameRenderer.anchorTopLeft);
    }

    /**
     * Draws the scrolling list of 30 achievements between y 30 and 230, the selector on the
     * current row and a scrollbar on the right. listY eases toward listTargetY, and the target is
     * recomputed from the selected index.
     */
    private static void drawAchievementList(Graphics g) {
        // Easing step of a third of the remaining gap, at least one pixel: a gap of 10 moves 3 and
        // a gap of 2 moves 1.
        int gap = Game.listTargetY - Game.listY;
        if (gap != 0) {
            int dy = Math.max(1, Math.abs(gap / 3));
            if (Math.abs(gap) < dy) {
                Game.listY = Game.listTargetY;
            } else if (gap > 0) {
                Game.listY += dy;
            } else if (gap < 0) {
                Game.listY -= dy;
            }
        }
        // This keeps the selected row 114 pixels down from the list origin by moving the scroll
        // target. listY then closes a third of the remaining gap each frame, by at least 1
        // pixel.
        if (Game.listTargetY + 32 * Game.achievementIndex < 114) {
            Game.listTargetY += 114 - Game.listTargetY - 32 * Game.achievementIndex;
        } else if (Game.listTargetY + 32 * Game.achievementIndex > 114) {
            Game.listTargetY -= Game.listTargetY + 32 * Game.achievementIndex - 14 - 100;
        }
        // listY is clamped to the range -730..30. The 30 rows of 32 pixels make 960 pixels.
        if (Game.listY > 30) {
            Game.listY = 30;
        }
        if (Game.listY + 960 < 230) {
            Game.listY = -730;
        }
        Game.rowX = Game.listX;
        Game.rowY = Game.listY;
        for (int i = 0; i < 30; ++i) {
            // Each row is drawn inside the list window, x from rowX and y from 30 to 231.
            g.setClip(Game.rowX, 30, 200, 202);
            if (i == Game.achievementIndex) {
                // The selector animation time counts from the last move.
                GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, Game.rowY + 10, false, 0);
            }
            // The separator and the text are skipped when they fall outside the window's y range,
            // so only visible rows are drawn.
            if (30 <= Game.rowY + 20 && Game.rowY + 20 <= 230) {
                g.setColor(16777215);
                g.setStrokeStyle(1);
                g.drawLine(Game.rowX, Game.rowY + 20 + 2, Game.rowX + 240 - 25, Game.rowY + 20 + 2);
            }
            if (30 <= Game.rowY + 5 && Game.rowY + 5 <= 220) {
                char[] title = Game.achievementNames[i].toCharArray();
                if (title.length > 30) {
                    // keep the first 30 characters and end with "..."
                    char[] titleChop = new char[33];
                    for (int n = 0; n < 31; ++n) {
                        titleChop[n] = title[n];
                    }
                    titleChop[32] = '.';
                    titleChop[31] = '.';
                    titleChop[30] = '.';
                    title = titleChop;
                }
                if (i == Game.achievementIndex) {
                    // The selected row uses font 4 and the others font 1, boxed to the row width
                    // and 22 pixels high.
                    fonts[4].drawText(g, title, Game.rowX, Game.rowY + GameRenderer.rowPadding, 240 - Game.rowX * 2, 22, GameRenderer.anchorTopLeft);
                } else {
                    fonts[1].drawText(g, title, Game.rowX, Game.rowY + GameRenderer.rowPadding, 240 - Game.rowX * 2, 22, GameRenderer.anchorTopLeft);
                }
                // Earned achievements show the coin animation of slot 16, variant 1 on the
                // selected row. Unearned ones show their point value right-aligned instead.
                if (Game.achievements[i]) {
                    if (i == Game.achievementIndex) {
                        GameRenderer.lqaResources[16].drawAnimationFinished(g, 1, Game.now, Game.rowX + 200 - 15, Game.rowY + 11, true);
                    } else {
                        GameRenderer.lqaResources[16].drawAnimationFinished(g, 0, Game.now, Game.rowX + 200 - 15, Game.rowY + 11, true);
                    }
                } else {
                    GameRenderer.fonts[1].drawText(g, Integer.toString(Game.achievementPoints[i]).toCharArray(), Game.rowX + 200 - 7, Game.rowY + GameRenderer.rowPadding, GameRenderer.anchorTopRight);
                }
            }
            Game.rowY += 32;
        }
        g.setColor(16777215);
        g.setStrokeStyle(0);
        g.setClip(217, 32, 5, 202);
        g.drawRect(217, 32, 4, 200);
        // Thumb of 41 pixels in a 200-pixel track. Its top moves by 200 times the selected row's
        // offset over the 960-pixel list, capped at 159 so it stays in the track; index 15 gives
        // 100.
        g.fillRect(218, 32 + Math.min(159, 200 * (32 * Game.achievementIndex) / 960), 3, 41);
    }

    /**
     * The earned count out of 30 and the score out of 5000 go under the list, starting two line
     * heights below y 210.
     */
    public static void drawAchievements(Graphics g) {
        int statsY = 210 + GameRenderer.lineHeight * 2;
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.fonts[0].drawText(g, Game.texts[266].toCharArray(), 120, 12, GameRenderer.anchorTopCenter);
        GameRenderer.drawAchievementList(g);
        GameRenderer.fonts[1].drawText(g, Game.texts[269].toCharArray(), 15, statsY, GameRenderer.anchorTopLeft);
        GameRenderer.fonts[4].drawText(g, ((Game.achievementCount) + "/" + 30).toCharArray(), 225, statsY, GameRenderer.anchorTopRight);
        GameRenderer.fonts[1].drawText(g, Game.texts[270].toCharArray(), 15, statsY + GameRenderer.fonts[1].height, GameRenderer.anchorTopLeft);
        GameRenderer.fonts[4].drawText(g, ((Game.achievementScore) + "/" + 5000).toCharArray(), 225, statsY + GameRenderer.fonts[4].height, GameRenderer.anchorTopRight);
        GameRenderer.drawLeftKey(g, Game.texts[267]);
        GameRenderer.drawRightKey(g, Game.texts[64]);
    }

    /**
     * Detail of the selected achievement: name, description boxed to 230 pixels, coin and reward,
     * a status text that depends on whether it is earned, and the totals.
     */
    public static void drawAchievementDetail(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.fonts[0].drawText(g, Game.texts[272].toCharArray(), 120, 12, GameRenderer.anchorTopCenter);
        GameRenderer.fonts[4].drawText(g, Game.achievementNames[Game.achievementIndex].toCharArray(), 120, 40, GameRenderer.anchorTopCenter);
        GameRenderer.fonts[1].drawText(g, Game.achievementDescriptions[Game.achievementIndex].toCharArray(), 5, 50, 240 - 10, 30, GameRenderer.anchorTopCenter, 0, 3);
        GameRenderer.lqaResources[16].drawAnimationFinished(g, 1, Game.now, 120, 125, true);
        String amount = Integer.toString(Game.achievementPoints[Game.achievementIndex]) + " MAPLECOINS";
        GameRenderer.fonts[1].drawText(g, amount.toCharArray(), 120, 138, GameRenderer.anchorTopCenter);
        if (Game.achievements[Game.achievementIndex]) {
            GameRenderer.fonts[1].drawText(g, Game.texts[268].toCharArray(), 120, 170, GameRenderer.anchorTopCenter);
        } else {
            GameRenderer.fonts[1].drawText(g, Game.texts[273].toCharArray(), 120, 170, GameRenderer.anchorTopCenter);
        }
        GameRenderer.fonts[2].drawText(g, Game.texts[274].toCharArray(), 120, 213, GameRenderer.anchorTopCenter);
        GameRenderer.fonts[2].drawText(g, Game.texts[269].toCharArray(), 15, 213 + GameRenderer.fonts[2].height * 2, GameRenderer.anchorTopLeft);
        GameRenderer.fonts[4].drawText(g, ((Game.achievementCount) + "/" + 30).toCharArray(), 225, 213 + GameRenderer.fonts[2].height * 2, GameRenderer.anchorTopRight);
        GameRenderer.fonts[2].drawText(g, Game.texts[270].toCharArray(), 15, 213 + GameRenderer.fonts[2].height * 3, GameRenderer.anchorTopLeft);
        GameRenderer.fonts[4].drawText(g, ((Game.achievementScore) + "/" + 5000).toCharArray(), 225, 213 + GameRenderer.fonts[2].height * 3, GameRenderer.anchorTopRight);
        GameRenderer.drawRightKey(g, Game.texts[64]);
    }

    /**
     * The object type picks the sprite slot and animation. -1 draws nothing, and 53 and 52 play
     * animations 1 and 0 of slot 15. Types below 27 use the surface set in slot 2, types 27 to 51
     * use slot 7 at type − 27, and 54 upward use slot 8 at type − 52, drawn ten pixels higher.
     */
    private static void drawObjectSprite(Graphics g, short type, int x, int y) {
        // The clip is an objectClipSize (120) square at the object's anchor. The sprite is drawn one
        // tile up and to the left of it.
        g.setClip(x, y, GameRenderer.objectClipSize, GameRenderer.objectClipSize);
        if (type != -1) {
            if (type == 53) {
                GameRenderer.lqaResources[15].drawAnimation(g, 1, Game.now, x - GameRenderer.tileSize, y - GameRenderer.tileSize, true, 0);
            } else if (type == 52) {
                GameRenderer.lqaResources[15].drawAnimation(g, 0, Game.now, x - GameRenderer.tileSize, y - GameRenderer.tileSize, true, 0);
            } else if (type < GameRenderer.spriteKindLimit) {
                GameRenderer.lqaResources[2].drawAnimation(g, type, Game.now, x - GameRenderer.tileSize, y - GameRenderer.tileSize, true, 0);
            } else if (type < 52) {
                GameRenderer.lqaResources[7].drawAnimation(g, type - GameRenderer.spriteKindLimit, Game.now, x - GameRenderer.tileSize, y - GameRenderer.tileSize, true, 0);
            } else {
                GameRenderer.lqaResources[8].drawAnimation(g, type - 52, Game.now, x - GameRenderer.tileSize, y - GameRenderer.tileSize - 10, true, 0);
            }
        }
    }

    /**
     * Width of frame 0 of the type's sprite, chosen by the same ranges. Here types 52 and up are
     * measured in slot 8 at type − 52.
     */
    public static int spriteWidth(short type) {
        if (type < GameRenderer.spriteKindLimit) {
            return GameRenderer.lqaResources[2].measureFrameWidth(type, 0);
        }
        if (type < 52) {
            return GameRenderer.lqaResources[7].measureFrameWidth(type - GameRenderer.spriteKindLimit, 0);
        }
        return GameRenderer.lqaResources[8].measureFrameWidth(type - 52, 0);
    }

    /**
     * Height plus vertical frame offset of the type's sprite, chosen by the same ranges as
     * spriteWidth.
     */
    public static int spriteExtent(short type) {
        if (type < GameRenderer.spriteKindLimit) {
            return GameRenderer.lqaResources[2].measureFrameHeight(type) + GameRenderer.lqaResources[2].getFrameOffsetY(type);
        }
        if (type < 52) {
            return GameRenderer.lqaResources[7].measureFrameHeight(type - GameRenderer.spriteKindLimit) + GameRenderer.lqaResources[7].getFrameOffsetY(type - GameRenderer.spriteKindLimit);
        }
        return GameRenderer.lqaResources[8].measureFrameHeight(type - 52) + GameRenderer.lqaResources[8].getFrameOffsetY(type - 52);
    }

    // The map buffer wraps around its offsets, so it is drawn as four quadrants.
    private static void drawMapBuffer(Graphics g) {
        // srcW and srcH are the parts of the buffer right of and below the wrap point, which come
        // first on screen. Width 320 with bufferOffsetX 96 gives srcW 224: buffer column 96 lands
        // at screen x −camOffX and column 0 at 224 − camOffX.
        int srcW = GameRenderer.bufferWidth - GameRenderer.bufferOffsetX;
        int srcH = GameRenderer.bufferHeight - GameRenderer.bufferOffsetY;
        // camOffX is the camera's pixel offset inside its tile plus tileSize − 1, and the buffer
        // is drawn that far left. cameraX 40 gives 8 + 31 = 39.
        int camOffX = GameRenderer.cameraX % GameRenderer.tileSize + GameRenderer.tileSize - 1;
        int camOffY = GameRenderer.cameraY % GameRenderer.tileSize + GameRenderer.tileSize - 1;
        // For each quadrant the clip is set to where it lands, then the whole image is drawn
        // shifted so that this part falls under the clip.
        g.setClip(-camOffX, -camOffY, srcW, srcH);
        g.drawImage(GameRenderer.mapBuffer, -GameRenderer.bufferOffsetX - camOffX, -GameRenderer.bufferOffsetY - camOffY, GameRenderer.anchorTopLeft);
        g.setClip(srcW - camOffX, -camOffY, GameRenderer.bufferOffsetX, srcH);
        g.drawImage(GameRenderer.mapBuffer, srcW - camOffX, -GameRenderer.bufferOffsetY - camOffY, GameRenderer.anchorTopLeft);
        g.setClip(-camOffX, srcH - camOffY, srcW, GameRenderer.bufferOffsetY);
        g.drawImage(GameRenderer.mapBuffer, -GameRenderer.bufferOffsetX - camOffX, srcH - camOffY, GameRenderer.anchorTopLeft);
        g.setClip(srcW - camOffX, srcH - camOffY, GameRenderer.bufferOffsetX, GameRenderer.bufferOffsetY);
        g.drawImage(GameRenderer.mapBuffer, srcW - camOffX, srcH - camOffY, GameRenderer.anchorTopLeft);
    }

    /**
     * Repaints every buffer cell for the current camera and resets the wrap offsets to half the
     * buffer, 160 and 192. The map origin is the camera snapped down to a tile boundary, so cell i
     * holds the tile at that origin plus column i % bufferCols and row i / bufferCols.
     */
    public static void renderBufferFull() {
        int startOffX = GameRenderer.cameraX % GameRenderer.tileSize;
        int startOffY = GameRenderer.cameraY % GameRenderer.tileSize;
        GameRenderer.bufferOffsetX = GameRenderer.bufferWidth / 2;
        GameRenderer.bufferOffsetY = GameRenderer.bufferHeight / 2;
        // Each map tile is written to its position rotated by the wrap offsets. Four cases cover
        // the quadrants, so that drawMapBuffer's unwrapping reproduces the map in order.
        for (short i = 0; i < GameRenderer.bufferTileCount; ++i) {
            int x = i % GameRenderer.bufferCols * GameRenderer.tileSize;
            int y = i / GameRenderer.bufferCols * GameRenderer.tileSize;
            if (x < GameRenderer.bufferOffsetX && y < GameRenderer.bufferOffsetY) {
                GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(GameRenderer.cameraX - startOffX + x, GameRenderer.cameraY - startOffY + y), GameRenderer.bufferOffsetX + x, GameRenderer.bufferOffsetY + y);
                continue;
            }
            if (x >= GameRenderer.bufferOffsetX && y < GameRenderer.bufferOffsetY) {
                GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(GameRenderer.cameraX - startOffX + x, GameRenderer.cameraY - startOffY + y), x - GameRenderer.bufferOffsetX, GameRenderer.bufferOffsetY + y);
                continue;
            }
            if (x < GameRenderer.bufferOffsetX && y >= GameRenderer.bufferOffsetY) {
                GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(GameRenderer.cameraX - startOffX + x, GameRenderer.cameraY - startOffY + y), GameRenderer.bufferOffsetX + x, y - GameRenderer.bufferOffsetY);
                continue;
            }
            GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(GameRenderer.cameraX - startOffX + x, GameRenderer.cameraY - startOffY + y), x - GameRenderer.bufferOffsetX, y - GameRenderer.bufferOffsetY);
        }
    }

    /**
     * Paints the column that comes in on the right. The buffer column at bufferOffsetX, which held
     * the leftmost visible column, receives the map column bufferCols − 1 past the new tileStartX.
     * The offset then moves one tile right, and rows wrap around bufferOffsetY.
     */
    public static void scrollBufferRight() {
        ++GameRenderer.tileStartX;
        int destX = GameRenderer.bufferOffsetX;
        for (short row = 0; row < GameRenderer.bufferRows; ++row) {
            int destY = row * GameRenderer.tileSize;
            int srcX = (GameRenderer.tileStartX + GameRenderer.bufferCols - 1) * GameRenderer.tileSize;
            int srcY = (GameRenderer.tileStartY + row) * GameRenderer.tileSize;
            // Rows that fit below the wrap point go under it, and the rows past the buffer's end
            // wrap to the top.
            if (destY < GameRenderer.bufferHeight - GameRenderer.bufferOffsetY) {
                GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(srcX, srcY), destX, destY + GameRenderer.bufferOffsetY);
                continue;
            }
            GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(srcX, srcY), destX, destY - (GameRenderer.bufferHeight - GameRenderer.bufferOffsetY));
        }
        // A 10-column buffer wraps after column 288, back to 0.
        GameRenderer.bufferOffsetX += GameRenderer.tileSize;
        if (GameRenderer.bufferOffsetX == GameRenderer.bufferCols * GameRenderer.tileSize) {
            GameRenderer.bufferOffsetX = 0;
        }
    }

    /**
     * Mirror of scrollBufferRight: the offset first moves one tile left, wrapping to 288 (with 12
     * rows, 9 × 32, the last of 10 columns). The freed column then receives the map column at the
     * new tileStartX.
     */
    public static void scrollBufferLeft() {
        GameRenderer.bufferOffsetX -= GameRenderer.tileSize;
        if (GameRenderer.bufferOffsetX < 0) {
            GameRenderer.bufferOffsetX = (GameRenderer.bufferRows - 3) * GameRenderer.tileSize;
        }
        --GameRenderer.tileStartX;
        int destX = GameRenderer.bufferOffsetX;
        for (short row = 0; row < GameRenderer.bufferRows; ++row) {
            int destY = row * GameRenderer.tileSize;
            int srcX = GameRenderer.tileStartX * GameRenderer.tileSize;
            int srcY = (GameRenderer.tileStartY + row) * GameRenderer.tileSize;
            mapGraphics.setColor(16776960);
            if (destY < GameRenderer.bufferHeight - GameRenderer.bufferOffsetY) {
                GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(srcX, srcY), destX, destY + GameRenderer.bufferOffsetY);
                continue;
            }
            GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(srcX, srcY), destX, destY - (GameRenderer.bufferHeight - GameRenderer.bufferOffsetY));
        }
    }

    /**
     * Moves the offset up one tile, wrapping to the last row at 352, then fills that row with the
     * map row at the new tileStartY. Columns wrap around bufferOffsetX.
     */
    public static void scrollBufferUp() {
        GameRenderer.bufferOffsetY -= GameRenderer.tileSize;
        if (GameRenderer.bufferOffsetY < 0) {
            GameRenderer.bufferOffsetY = (GameRenderer.bufferRows - 1) * GameRenderer.tileSize;
        }
        --GameRenderer.tileStartY;
        int destY = GameRenderer.bufferOffsetY;
        for (short col = 0; col < GameRenderer.bufferCols; ++col) {
            int destX = col * GameRenderer.tileSize;
            int srcX = (GameRenderer.tileStartX + col) * GameRenderer.tileSize;
            int srcY = GameRenderer.tileStartY * GameRenderer.tileSize;
            if (destX < GameRenderer.bufferWidth - GameRenderer.bufferOffsetX) {
                GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(srcX, srcY), destX + GameRenderer.bufferOffsetX, destY);
                continue;
            }
            GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(srcX, srcY), destX - (GameRenderer.bufferWidth - GameRenderer.bufferOffsetX), destY);
        }
    }

    /**
     * Fills the buffer row at bufferOffsetY, which held the top visible row, with the map row
     * bufferRows below tileStartY. The offset then advances, wrapping at 384. The source row is
     * read before tileStartY grows, so it is the row just past the old bottom.
     */
    public static void scrollBufferDown() {
        int destY = GameRenderer.bufferOffsetY;
        for (short col = 0; col < GameRenderer.bufferCols; ++col) {
            int destX = col * GameRenderer.tileSize;
            int srcX = (GameRenderer.tileStartX + col) * GameRenderer.tileSize;
            int srcY = (GameRenderer.tileStartY + GameRenderer.bufferRows) * GameRenderer.tileSize;
            if (destX < GameRenderer.bufferWidth - GameRenderer.bufferOffsetX) {
                GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(srcX, srcY), destX + GameRenderer.bufferOffsetX, destY);
                continue;
            }
            GameRenderer.drawTileCell(mapGraphics, GameRenderer.tileAt(srcX, srcY), destX - (GameRenderer.bufferWidth - GameRenderer.bufferOffsetX), destY);
        }
        GameRenderer.bufferOffsetY += GameRenderer.tileSize;
        if (GameRenderer.bufferOffsetY >= GameRenderer.bufferRows * GameRenderer.tileSize) {
            GameRenderer.bufferOffsetY = 0;
        }
        ++GameRenderer.tileStartY;
    }

    /**
     * Sets scanStart from the y key cameraY − 60 and scanEnd from cameraY + 440. Orientation 1
     * leaves both as they were.
     */
    public static void computeObjectRange() {
        if (GameRenderer.mapOrientation == 1) {
            return;
        }
        // objectList holds records of recordStride (3) shorts: id, x, y. Both searches key on the
        // y field. The upper bound reaches a full screen height (320) plus objectClipSize below the
        // camera.
        GameRenderer.scanStart = Game.findFirstIndex(GameRenderer.objectList, GameRenderer.yIndexOffset, GameRenderer.recordStride, (GameRenderer.cameraY - GameRenderer.objectClipSize / 2));
        GameRenderer.scanEnd = Game.findFirstIndex(GameRenderer.objectList, GameRenderer.yIndexOffset, GameRenderer.recordStride, (GameRenderer.cameraY + 320 + GameRenderer.objectClipSize));
    }

    public static void computeGhostObjectRange() {
        if (GameRenderer.mapOrientation == 1) {
            // Orientation 1 searches on the x field and the other orientations on y. Either way
            // the window spans lookAhead (100) world pixels on each side of the ghost, whose
            // position is stored in 10-bit fixed point.
            GameRenderer.ghostScanStart = Game.findFirstIndex(GameRenderer.objectList, GameRenderer.xIndexOffset, GameRenderer.recordStride, (Game.replayPlayer.posX >> 10) - GameRenderer.lookAhead);
            GameRenderer.ghostScanEnd = Game.findFirstIndex(GameRenderer.objectList, GameRenderer.xIndexOffset, GameRenderer.recordStride, (Game.replayPlayer.posX >> 10) + GameRenderer.lookAhead);
            return;
        }
        GameRenderer.ghostScanStart = Game.findFirstIndex(GameRenderer.objectList, GameRenderer.yIndexOffset, GameRenderer.recordStride, (Game.replayPlayer.posY >> 10) - GameRenderer.lookAhead);
        GameRenderer.ghostScanEnd = Game.findFirstIndex(GameRenderer.objectList, GameRenderer.yIndexOffset, GameRenderer.recordStride, (Game.replayPlayer.posY >> 10) + GameRenderer.lookAhead);
    }

    /**
     * Draws the weather particles. For orientations other than 1 it then draws the objects in the
     * scan range, with the player placed among them by depth. With orientation 1 only the
     * particles and the player are drawn.
     */
    private static void drawWorld(Graphics g) {
        int playerDrawn = 0;
        if (Game.weather == 2 || Game.weather == 3) {
            GameRenderer.drawParticles(g);
        }
        if (GameRenderer.mapOrientation != 1) {
            // The loop walks records from scanStart down to scanEnd, so scanStart must be the
            // larger index. The first pass draws only objects that are not solid. Objects
            // outside the horizontal band around the camera are skipped.
            for (int i = GameRenderer.scanStart; i > GameRenderer.scanEnd; i -= GameRenderer.recordStride) {
                // Objects whose x lies outside the band from cameraX − 120 to cameraX +
                // bufferHeight are skipped. drawObjectSprite gets the screen position and offsets
                // the sprite by one tile itself.
                if (Racer.isSolid(GameRenderer.objectList[i]) || GameRenderer.objectList[i + GameRenderer.xIndexOffset] <= GameRenderer.cameraX - GameRenderer.objectClipSize || GameRenderer.objectList[i + GameRenderer.xIndexOffset] >= GameRenderer.cameraX + GameRenderer.bufferHeight) continue;
                GameRenderer.drawObjectSprite(g, GameRenderer.objectList[i + GameRenderer.idIndexOffset], GameRenderer.objectList[i + GameRenderer.xIndexOffset] - GameRenderer.cameraX, GameRenderer.objectList[i + GameRenderer.yIndexOffset] - GameRenderer.cameraY);
            }
            // The ghost is drawn only in screen states 10 and 11. It goes after the first pass
            // and before the solid objects.
            if (Game.replayPlayer != null && (Game.gameState == 11 || Game.gameState == 10)) {
                Game.replayPlayer.render(g);
            }
            // the player is drawn before the first object that lies below it
            for (int i = GameRenderer.scanStart; i > GameRenderer.scanEnd; i -= GameRenderer.recordStride) {
                if (!Racer.isSolid(GameRenderer.objectList[i]) || GameRenderer.objectList[i + GameRenderer.xIndexOffset] <= GameRenderer.cameraX - GameRenderer.objectClipSize || GameRenderer.objectList[i + GameRenderer.xIndexOffset] >= GameRenderer.cameraX + GameRenderer.bufferHeight) continue;
                // playerDrawn keeps the player from being drawn twice. If no solid object lies
                // below the player, the check after the loop draws it last.
                if (Game.player.posY >> 10 < GameRenderer.objectList[i + GameRenderer.yIndexOffset] && playerDrawn == 0) {
                    Game.player.render(g);
                    playerDrawn = 1;
                }
                GameRenderer.drawObjectSprite(g, GameRenderer.objectList[i + GameRenderer.idIndexOffset], GameRenderer.objectList[i + GameRenderer.xIndexOffset] - GameRenderer.cameraX, GameRenderer.objectList[i + GameRenderer.yIndexOffset] - GameRenderer.cameraY);
            }
        }
        // This is also the only player draw for orientation 1, where no object loop runs.
        if (playerDrawn == 0) {
            Game.player.render(g);
        }
    }

    private static void drawCheckpointLines(Graphics g) {
        GameRenderer.resetClip(g);
        g.setColor(16777215);
        for (int i = 0; i < GameRenderer.checkpointLines.length; i += 4) {
            // Wall and track coordinates are in world space. They are moved into screen space by
            // the camera plus one tile, which matches the border that drawMapBuffer hides.
            g.drawLine(GameRenderer.checkpointLines[i] - (GameRenderer.cameraX + GameRenderer.tileSize), GameRenderer.checkpointLines[i + 1] - (GameRenderer.cameraY + GameRenderer.tileSize), GameRenderer.checkpointLines[i + 2] - (GameRenderer.cameraX + GameRenderer.tileSize), GameRenderer.checkpointLines[i + 3] - (GameRenderer.cameraY + GameRenderer.tileSize));
        }
    }

    private static void drawTriggerLines(Graphics g) {
        GameRenderer.resetClip(g);
        g.setColor(16776960);
        // Trigger records take five shorts, and the four after the first are the line ends.
        for (int i = 0; i < GameRenderer.triggerLines.length; i += 5) {
            g.drawLine(GameRenderer.triggerLines[i + 1] - (GameRenderer.cameraX + GameRenderer.tileSize), GameRenderer.triggerLines[i + 2] - (GameRenderer.cameraY + GameRenderer.tileSize), GameRenderer.triggerLines[i + 3] - (GameRenderer.cameraX + GameRenderer.tileSize), GameRenderer.triggerLines[i + 4] - (GameRenderer.cameraY + GameRenderer.tileSize));
        }
    }

    /**
     * Returns the tile id at world pixel (wx, wy). Game.findFirstIndex gives a record index for
     * the key, and the loop moves back while earlier records still start within one piece length.
     * Game.findObject then scans from there for the covering piece, and the tile is picked inside
     * it by row and column. A piece at (64, 128) with 7 columns and point (130, 200) gives column
     * 66 / 32 = 2, row 72 / 32 = 2, index 2 + 7 × 2 = 16.
     */
    private static short tileAt(int wx, int wy) {
        int start;
        int i;
        if (GameRenderer.mapOrientation == 1) {
            int index = Game.findFirstIndex(segmentTable, GameRenderer.xIndexOffset, GameRenderer.recordStride, wx);
            // step back over earlier segments that still cover this position
            for (i = index - GameRenderer.recordStride; i > 0 && segmentTable[i + GameRenderer.xIndexOffset] <= wx && GameRenderer.blockWidth + segmentTable[i + GameRenderer.xIndexOffset] >= wx; i -= GameRenderer.recordStride) {
            }
            // The loop stops on the first record that fails, so start steps forward one record
            // again.
            start = i + GameRenderer.recordStride;
        } else {
            int index = Game.findFirstIndex(segmentTable, GameRenderer.yIndexOffset, GameRenderer.recordStride, wy);
            // No piece reaches more than blockHeight (224) pixels along y. Every earlier record
            // within that distance of wy has to be searched.
            for (i = index - GameRenderer.recordStride; i > 0 && segmentTable[i + GameRenderer.yIndexOffset] <= wy && GameRenderer.blockHeight + segmentTable[i + GameRenderer.yIndexOffset] >= wy; i -= GameRenderer.recordStride) {
            }
            start = i + GameRenderer.recordStride;
        }
        int found;
        // A result equal to noValue, or one past the end of the table, falls back to defaultTile.
        if ((found = Game.findObject(segmentTable, start, wx, wy)) != GameRenderer.noValue && found < segmentTable.length) {
            return pieceTiles[segmentTable[found]][(wx - segmentTable[found + GameRenderer.xIndexOffset]) / GameRenderer.tileSize + pieceColumns[segmentTable[found]] * ((wy - segmentTable[found + GameRenderer.yIndexOffset]) / GameRenderer.tileSize)];
        }
        return GameRenderer.defaultTile;
    }

    /**
     * True when the two rectangles share interior area; edges that only touch do not count. (0, 0,
     * 10, 10) and (10, 0, 5, 5) meet at x = 10 and return false.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y1 + h1 <= y2 || y1 >= y2 + h2 || x1 >= x2 + w2 || x1 + w1 <= x2) {
            return false;
        }
        return true;
    }

    /**
     * Icon animation for a menu entry. Texts 5, 11, 14 and 9 are matched by reference, the sound
     * entry by its full text with either suffix, and anything else gets 0. The highlighted set is
     * the same index plus 6.
     */
    private static int menuItemIcon(int index, boolean highlighted) {
        int icon = 0;
        if (GameRenderer.menuItems[index] == Game.texts[5]) {
            icon = 4;
        } else if (GameRenderer.menuItems[index] == Game.texts[11]) {
            icon = 5;
        } else if (GameRenderer.menuItems[index].equals(Game.texts[10] + ": " + Game.texts[249]) || GameRenderer.menuItems[index].equals(Game.texts[10] + ": " + Game.texts[250])) {
            icon = 1;
        } else if (GameRenderer.menuItems[index] == Game.texts[14]) {
            icon = 2;
        } else if (GameRenderer.menuItems[index] == Game.texts[9]) {
            icon = 3;
        }
        if (highlighted) {
            icon += 6;
        }
        return icon;
    }

    /**
     * Draws menuItems from y 106, one lineHeight apart, each with its icon at x 26 and its label
     * at x 50. The focused row also gets the selector, the highlighted icon and font 4.
     */
    public static void drawMenu(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        int y = 106;
        visibleItems = GameRenderer.menuItems.length;
        for (int i = scrollOffset; i < scrollOffset + visibleItems; ++i) {
            g.setClip(0, 0, 240, 320);
            if (i == focusIndex) {
                // The selector plays its one-shot animation for the first moments after the last
                // menu move, then switches to looping animation 1.
                if (Game.now < Game.lastMoveTime + 250L) {
                    GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, y + 5, false, 0);
                } else {
                    GameRenderer.lqaResources[13].drawAnimation(g, 1, Game.now, 0, y + 5, true, 0);
                }
                GameRenderer.lqaResources[12].drawAnimation(g, GameRenderer.menuItemIcon(i, true), Game.now, 24 + 2, y + 5, true, 0);
                GameRenderer.fonts[4].drawText(g, GameRenderer.menuItems[i].toCharArray(), 50, y, anchorTopLeft);
            } else if (i == selectedIndex) {
                GameRenderer.lqaResources[12].drawAnimation(g, GameRenderer.menuItemIcon(i, false), Game.now, 24 + 2, y + 5, true, 0);
                GameRenderer.fonts[1].drawText(g, GameRenderer.menuItems[i].toCharArray(), 50, y, anchorTopLeft);
            } else {
                GameRenderer.lqaResources[12].drawAnimation(g, GameRenderer.menuItemIcon(i, false), Game.now, 24 + 2, y + 5, true, 0);
                GameRenderer.fonts[1].drawText(g, GameRenderer.menuItems[i].toCharArray(), 50, y, anchorTopLeft);
            }
            y += GameRenderer.lineHeight;
        }
        GameRenderer.drawLeftKey(g, Game.texts[65]);
        // State 5 shows no right soft key.
        if (Game.gameState != 5) {
            GameRenderer.drawRightKey(g, Game.texts[64]);
        }
    }

    /**
     * Same layout as drawMenu without the scroll window, and it always shows both soft keys.
     */
    public static void drawMenuAlt(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        for (int i = 0; i < GameRenderer.menuItems.length; ++i) {
            int y = 106 + i * GameRenderer.lineHeight;
            g.setClip(0, 0, 240, 320);
            if (i == focusIndex) {
                if (Game.now < Game.lastMoveTime + 250L) {
                    GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, y + 5, false, 0);
                } else {
                    GameRenderer.lqaResources[13].drawAnimation(g, 1, Game.now, 0, y + 5, true, 0);
                }
                GameRenderer.lqaResources[12].drawAnimation(g, GameRenderer.menuItemIcon(i, true), Game.now, 24 + 2, y + 5, true, 0);
                GameRenderer.fonts[4].drawText(g, GameRenderer.menuItems[i].toCharArray(), 50, y, anchorTopLeft);
                continue;
            }
            if (i == selectedIndex) {
                GameRenderer.lqaResources[12].drawAnimation(g, GameRenderer.menuItemIcon(i, false), Game.now, 24 + 2, y + 5, true, 0);
                GameRenderer.fonts[1].drawText(g, GameRenderer.menuItems[i].toCharArray(), 50, y, anchorTopLeft);
                continue;
            }
            GameRenderer.lqaResources[12].drawAnimation(g, GameRenderer.menuItemIcon(i, false), Game.now, 24 + 2, y + 5, true, 0);
            GameRenderer.fonts[1].drawText(g, GameRenderer.menuItems[i].toCharArray(), 50, y, anchorTopLeft);
        }
        GameRenderer.drawRightKey(g, Game.texts[64]);
        GameRenderer.drawLeftKey(g, Game.texts[65]);
    }

    /**
     * Championship standings: a strip of four race slots with the current race boxed, then seven
     * rows of the standings table starting at scrollIndex.
     */
    public static void drawChampionshipStandings(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawHeader(g, Game.texts[280], "");
        GameRenderer.fonts[0].drawText(g, Game.texts[281].toCharArray(), 120, 106, GameRenderer.anchorTopCenter);
        g.setClip(0, 58, 240, 20);
        g.setColor(16777215);
        g.drawLine(15, 63, 225, 63);
        // End marks on the strip: a left tick while the circuit is below 3, and a right tick for
        // circuit 14.
        if (Game.circuit + 1 < 4) {
            g.drawLine(15, 58, 15, 68);
        } else if (Game.circuit + 1 > 14) {
            g.drawLine(225, 58, 225, 68);
        }
        g.setClip(0, 51, 240, 80);
        // Four slot images at 1/5 steps across 240 pixels: x 48, 96, 144 and 192.
        for (int i = 1; i < 5; ++i) {
            g.drawImage(pngImages[38], 240 * i / 5, 53, GameRenderer.anchorTopCenter);
        }
        // The boxed slot is the current race: slot 1 for circuit 0, slot 2 for circuit 1, slot 4
        // for circuit 14, and slot 3 otherwise. This matches the labels below, where circuit + 1
        // is the race number; circuit 5 shows labels 4 to 7 with 6 boxed.
        if (Game.circuit == 0) {
            g.setColor(16711680);
            g.drawRect(30, 51, 35, 27);
            g.drawRect(31, 52, 33, 25);
        } else if (Game.circuit == 1) {
            g.setColor(16711680);
            g.drawRect(78, 51, 35, 27);
            g.drawRect(79, 52, 33, 25);
        } else if (Game.circuit + 1 < 15) {
            g.setColor(16711680);
            g.drawRect(126, 51, 35, 27);
            g.drawRect(127, 52, 33, 25);
        } else {
            g.setColor(16711680);
            g.drawRect(174, 51, 35, 27);
            g.drawRect(175, 52, 33, 25);
        }
        String raceLabel = Game.texts[263] + " ";
        if (Game.circuit + 1 < 3) {
            for (int i = 1; i < 5; ++i) {
                GameRenderer.fonts[1].drawText(g, (raceLabel + i).toCharArray(), 240 * i / 5, 40, GameRenderer.anchorTopCenter);
            }
        } else if (Game.circuit + 1 < 15) {
            int slot = 1;
            // The labels shown run from Game.circuit - 1 to Game.circuit + 2, placed at 1/5 steps
            // across 240 pixels: 48, 96, 144, 192.
            for (int i = Game.circuit - 1; i < Game.circuit + 3; ++i) {
                GameRenderer.fonts[1].drawText(g, (raceLabel + i).toCharArray(), 240 * slot / 5, 40, GameRenderer.anchorTopCenter);
                ++slot;
            }
        } else {
            int slot = 1;
            for (int i = Game.circuit - 2; i < Game.circuit + 2; ++i) {
                GameRenderer.fonts[1].drawText(g, (raceLabel + i).toCharArray(), 240 * slot / 5, 40, GameRenderer.anchorTopCenter);
                ++slot;
            }
        }
        GameRenderer.fonts[4].drawText(g, Game.texts[282].toCharArray(), 20, 106 + GameRenderer.fonts[0].height * 2, anchorTopLeft);
        GameRenderer.fonts[4].drawText(g, Game.texts[283].toCharArray(), 120, 106 + GameRenderer.fonts[0].height * 2, anchorTopLeft);
        GameRenderer.fonts[4].drawText(g, Game.texts[284].toCharArray(), 200, 106 + GameRenderer.fonts[0].height * 2, GameRenderer.anchorTopCenter);
        // Screen rows 4 to 10, in steps of font 0 height, show standings entries scrollIndex to
        // scrollIndex + 6, numbered from scrollIndex + 1. The down arrow stops at scrollIndex 8,
        // the last page of 15 entries.
        for (int i = 4 + scrollIndex; i < 11 + scrollIndex; ++i) {
            int index = i - scrollIndex;
            // The entry with racer id 0 uses font 1 and all others use font 2. Names come from
            // texts 130 plus the racer id.
            int fontIndex = Game.standings[i - 4][0] == 0 ? 1 : 2;
            char[] name = Game.texts[130 + Game.standings[i - 4][0]].toCharArray();
            GameRenderer.fonts[fontIndex].drawText(g, name, 20, 106 + GameRenderer.fonts[0].height * index, anchorTopLeft);
            GameRenderer.fonts[fontIndex].drawText(g, GameRenderer.formatTime(Game.standings[i - 4][1]).toCharArray(), 120, 106 + GameRenderer.fonts[0].height * index, anchorTopLeft);
            GameRenderer.fonts[fontIndex].drawText(g, ("" + (i - 3)).toCharArray(), 200, 106 + GameRenderer.fonts[0].height * index, GameRenderer.anchorTopCenter);
        }
        if (scrollIndex > 0) {
            GameRenderer.drawArrowUp(g);
        }
        if (scrollIndex < 8) {
            GameRenderer.drawArrowDown(g);
        }
        GameRenderer.drawRightKey(g, Game.texts[13]);
        GameRenderer.drawLeftKey(g, Game.texts[62]);
    }

    /**
     * Race results: header image slot 5 behind the title in the top 62 rows, then a page of rows.
     * Each row has a rank, an icon for result flag 1 or 2, a name, a time and points.
     */
    public static void drawRaceResults(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        g.setClip(0, 0, 240, 62);
        g.setColor(0);
        // A black strip sits behind the header image, clipped to the top 62 rows.
        g.fillRect(0, 0, 240, GameRenderer.pngImages[5].getHeight());
        g.drawImage(GameRenderer.pngImages[5], 120, 0, GameRenderer.anchorTopCenter);
        GameRenderer.drawHeader(g, Game.texts[286], "");
        // headerTitle and headerSubtitle must be set before this screen draws.
        GameRenderer.fonts[4].drawText(g, GameRenderer.headerTitle.toCharArray(), 120, 29, GameRenderer.anchorTopCenter);
        GameRenderer.fonts[4].drawText(g, (Game.texts[81] + ": " + GameRenderer.headerSubtitle).toCharArray(), 120, 29 + GameRenderer.fonts[4].height, GameRenderer.anchorTopCenter);
        GameRenderer.fonts[4].drawText(g, Game.texts[284].toCharArray(), 20, 80, GameRenderer.anchorTopCenter);
        GameRenderer.fonts[4].drawText(g, Game.texts[282].toCharArray(), 40, 80, GameRenderer.anchorTopLeft);
        GameRenderer.fonts[4].drawText(g, Game.texts[283].toCharArray(), 140, 80, GameRenderer.anchorTopLeft);
        GameRenderer.fonts[4].drawText(g, Game.texts[285].toCharArray(), 234, 80, GameRenderer.anchorTopRight);
        // One page of pageSize rows is drawn from scrollIndex. scrollIndex must stay at or below
        // 15 - pageSize so Game.raceResults is not indexed past row 14.
        for (int i = scrollIndex; i < pageSize + scrollIndex; ++i) {
            int rankIndex = i - scrollIndex;
            if (Game.raceResults[i][2] == 1) {
                g.drawImage(pngImages[39], 30, 64 + GameRenderer.lineHeight * (2 + rankIndex), anchorTopLeft);
            } else if (Game.raceResults[i][2] == 2) {
                g.drawImage(pngImages[40], 30, 64 + GameRenderer.lineHeight * (2 + rankIndex), anchorTopLeft);
            }
            GameRenderer.fonts[2].drawText(g, ("" + (i + 1)).toCharArray(), 20, 64 + GameRenderer.lineHeight * (2 + rankIndex), GameRenderer.anchorTopCenter);
            char[] name = Game.texts[130 + Game.raceResults[i][0]].toCharArray();
            if (name.length > 11) {
                // keep the first 11 characters and end with "..."
                char[] nameChop = new char[14];
                for (int n = 0; n <= 10; ++n) {
                    nameChop[n] = name[n];
                }
                nameChop[13] = '.';
                nameChop[12] = '.';
                nameChop[11] = '.';
                name = nameChop;
            }
            GameRenderer.fonts[1].drawText(g, name, 40, 64 + GameRenderer.lineHeight * (2 + rankIndex), GameRenderer.anchorTopLeft);
            GameRenderer.fonts[2].drawText(g, GameRenderer.formatTime(Game.raceResults[i][1]).toCharArray(), 144, 64 + GameRenderer.lineHeight * (2 + rankIndex), GameRenderer.anchorTopLeft);
            // Points are taken by finishing position, index i, and not from the results row.
            GameRenderer.fonts[2].drawText(g, ("" + Game.championshipPoints[i]).toCharArray(), 230, 64 + GameRenderer.lineHeight * (2 + rankIndex), GameRenderer.anchorTopCenter);
        }
        if (scrollIndex > 0) {
            GameRenderer.drawArrowUp(g);
        }
        if (scrollIndex < 15 - pageSize) {
            GameRenderer.drawArrowDown(g);
        }
        GameRenderer.drawRightKey(g, Game.texts[277]);
        GameRenderer.drawLeftKey(g, Game.texts[62]);
    }

    /**
     * Championship points table: rows scrollIndex + 1 to scrollIndex + pageSize, where 1-based
     * rank i reads standings row i − 1 and its points field 2.
     */
    public static void drawChampionshipPoints(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        g.setClip(0, 0, 240, 62);
        g.setColor(0);
        g.fillRect(0, 0, 240, GameRenderer.pngImages[5].getHeight());
        g.drawImage(GameRenderer.pngImages[5], 0, 0, GameRenderer.anchorTopLeft);
        GameRenderer.drawHeader(g, Game.texts[7], "");
        // Shows the race number out of 15, counting from 1.
        GameRenderer.fonts[4].drawText(g, (Game.texts[298] + " " + (Game.circuit + 1) + " / " + 15).toCharArray(), 120, 29, GameRenderer.anchorTopCenter);
        GameRenderer.fonts[4].drawText(g, Game.texts[284].toCharArray(), 20, 80, GameRenderer.anchorTopCenter);
        GameRenderer.fonts[4].drawText(g, Game.texts[282].toCharArray(), 40, 80, GameRenderer.anchorTopLeft);
        GameRenderer.fonts[4].drawText(g, Game.texts[285].toCharArray(), 240, 80, GameRenderer.anchorTopRight);
        for (int i = 1 + scrollIndex; i <= pageSize + scrollIndex; ++i) {
            int index = i - scrollIndex;
            GameRenderer.fonts[2].drawText(g, ("" + i).toCharArray(), 20, 64 + GameRenderer.lineHeight * (2 + index - 1), GameRenderer.anchorTopCenter);
            GameRenderer.fonts[2].drawText(g, Game.texts[130 + Game.standings[i - 1][0]].toCharArray(), 40, 64 + GameRenderer.lineHeight * (2 + index - 1), GameRenderer.anchorTopLeft);
            GameRenderer.fonts[2].drawText(g, ("" + Game.standings[i - 1][2]).toCharArray(), 220, 64 + GameRenderer.lineHeight * (2 + index - 1), GameRenderer.anchorTopCenter);
        }
        if (scrollIndex > 0) {
            GameRenderer.drawArrowUp(g);
        }
        if (scrollIndex < 15 - pageSize) {
            GameRenderer.drawArrowDown(g);
        }
        GameRenderer.drawLeftKey(g, Game.texts[62]);
    }

    /**
     * Race setup with three rows: circuit previews (images 22 plus the option), a text-only row,
     * and weather images 10 plus the third index. The selector animation is drawn only beside the
     * focused row.
     */
    public static void drawRaceSetup(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawHeader(g, Game.texts[8], Game.texts[251]);
        if (focusIndex == 0) {
            GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, 145 + arrowOffset + 2, false, 0);
        }
        GameRenderer.drawOptionRow(g, 22, 80 + GameRenderer.rowPadding, focusIndex == 0);
        if (focusIndex == 1) {
            GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, 180 + arrowOffset, false, 0);
        }
        GameRenderer.drawSecondRow(g, -1, 180 + GameRenderer.rowPadding, focusIndex == 1);
        if (focusIndex == 2) {
            GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, 240 - arrowOffset + 50, false, 0);
        }
        // The third row starts at 240 − 15 + 5 + 4 = 234.
        GameRenderer.drawThirdRow(g, 10, 240 - GameRenderer.arrowOffset + GameRenderer.rowPadding + 4, focusIndex == 2);
        GameRenderer.drawRightKey(g, Game.texts[64]);
        GameRenderer.drawLeftKey(g, Game.texts[62]);
    }

    /**
     * Records for one circuit. The local view shows the best time (0 shows dashes) and the ghost
     * setting. The online view shows up to TOP_HIGH_SCORES_NUM ranked rows and the server total.
     */
    public static void drawRecordsScreen(Graphics g) {
        int totalY = 315 - GameRenderer.lineHeight - 10;
        // Rows that fit below three header lines in 305 pixels, capped at 10. lineHeight 20 gives
        // 245 / 20 = 12, so 10.
        Game.TOP_HIGH_SCORES_NUM = (305 - GameRenderer.lineHeight * 3) / GameRenderer.lineHeight;
        if (Game.TOP_HIGH_SCORES_NUM > 10) {
            Game.TOP_HIGH_SCORES_NUM = 10;
        }
        // The stored online count is clamped in Game itself, not just for this drawing.
        if (Game.onlineScoreCounts[Game.circuit] > 10) {
            Game.onlineScoreCounts[Game.circuit] = 10;
        }
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.fonts[0].drawText(g, Game.texts[99 + Game.circuit].toCharArray(), 120, 10, GameRenderer.anchorTopCenter);
        // The arrow shows the side where the other view lies: < in the online view and > in the
        // local one.
        if (!Game.localView) {
            GameRenderer.fonts[1].drawText(g, "<".toCharArray(), 5, 10 + GameRenderer.lineHeight, GameRenderer.anchorTopLeft);
        }
        GameRenderer.fonts[1].drawText(g, "/".toCharArray(), 120, 10 + GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
        if (Game.localView) {
            GameRenderer.fonts[1].drawText(g, ">".toCharArray(), 235, 10 + GameRenderer.lineHeight, GameRenderer.anchorTopRight);
        }
        if (Game.localView) {
            GameRenderer.fonts[4].drawText(g, Game.texts[40].toCharArray(), 60, 10 + GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
            GameRenderer.fonts[1].drawText(g, Game.texts[41].toCharArray(), 180, 10 + GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
            GameRenderer.fonts[4].drawText(g, Game.texts[45].toCharArray(), 120, 106, GameRenderer.anchorTopCenter);
            if (Game.bestTimes[Game.circuit] == 0) {
                GameRenderer.fonts[1].drawText(g, "--:--:--".toCharArray(), 120, 106 + GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
            } else {
                GameRenderer.fonts[1].drawText(g, GameRenderer.formatTime(Game.bestTimes[Game.circuit]).toCharArray(), 120, 106 + GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
            }
            GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, 160 + GameRenderer.lineHeight, false, 0);
            // As MIDP anchor values, 10 is RIGHT|VCENTER and 6 is LEFT|VCENTER, so the label ends
            // at x 115 and the value starts at x 125.
            GameRenderer.fonts[4].drawText(g, (Game.texts[96] + ": ").toCharArray(), 115, 160 + GameRenderer.lineHeight, 10);
            if (Game.ghostEnabled) {
                GameRenderer.fonts[2].drawText(g, Game.texts[249].toCharArray(), 125, 160 + GameRenderer.lineHeight, 6);
            } else {
                GameRenderer.fonts[2].drawText(g, Game.texts[250].toCharArray(), 125, 160 + GameRenderer.lineHeight, 6);
            }
        } else {
            GameRenderer.fonts[1].drawText(g, Game.texts[40].toCharArray(), 60, 10 + GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
            GameRenderer.fonts[4].drawText(g, Game.texts[41].toCharArray(), 180, 10 + GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
            // Rows beyond the stored count show dashes, and the row at scoreRowIndex uses font 4.
            for (int i = 0; i < Game.TOP_HIGH_SCORES_NUM; ++i) {
                if (i < Game.onlineScoreCounts[Game.circuit]) {
                    if (i == scoreRowIndex) {
                        String s = Integer.toString(i + 1) + ".";
                        GameRenderer.fonts[4].drawText(g, s.toCharArray(), 10, 10 + GameRenderer.lineHeight * (2 + i), GameRenderer.anchorTopLeft);
                        GameRenderer.fonts[4].drawText(g, Game.onlineScores[Game.circuit][i][1].toCharArray(), 25, 10 + GameRenderer.lineHeight * (2 + i), GameRenderer.anchorTopLeft);
                        // The time field is a string of ticks, and Integer.parseInt throws on
                        // anything that is not numeric.
                        String tiempo = GameRenderer.formatTime(Integer.parseInt(Game.onlineScores[Game.circuit][i][2]));
                        GameRenderer.fonts[4].drawText(g, tiempo.toCharArray(), 230, 10 + GameRenderer.lineHeight * (2 + i), GameRenderer.anchorTopRight);
                        continue;
                    }
                    String s = Integer.toString(i + 1) + ".";
                    GameRenderer.fonts[2].drawText(g, s.toCharArray(), 10, 10 + GameRenderer.lineHeight * (2 + i), GameRenderer.anchorTopLeft);
                    GameRenderer.fonts[2].drawText(g, Game.onlineScores[Game.circuit][i][1].toCharArray(), 25, 10 + GameRenderer.lineHeight * (2 + i), GameRenderer.anchorTopLeft);
                    String tiempo = GameRenderer.formatTime(Integer.parseInt(Game.onlineScores[Game.circuit][i][2]));
                    GameRenderer.fonts[2].drawText(g, tiempo.toCharArray(), 230, 10 + GameRenderer.lineHeight * (2 + i), GameRenderer.anchorTopRight);
                    continue;
                }
                String s = Integer.toString(i + 1) + ".";
                GameRenderer.fonts[2].drawText(g, s.toCharArray(), 10, 10 + GameRenderer.lineHeight * (2 + i), GameRenderer.anchorTopLeft);
                GameRenderer.fonts[2].drawText(g, "--------".toCharArray(), 25, 10 + GameRenderer.lineHeight * (2 + i), GameRenderer.anchorTopLeft);
                GameRenderer.fonts[2].drawText(g, "--:--:--".toCharArray(), 230, 10 + GameRenderer.lineHeight * (2 + i), GameRenderer.anchorTopRight);
            }
            String text = "< " + Game.texts[275] + ": " + Game.onlineScoreTotals[Game.circuit] + " >";
            GameRenderer.fonts[4].drawText(g, text.toCharArray(), 120, totalY, GameRenderer.anchorTopCenter);
        }
        GameRenderer.drawRightKey(g, Game.texts[64]);
        // The left key is shown in the local view, or in the online view when the server holds scores.
        if (Game.localView || Game.onlineScoreTotals[Game.circuit] > 0) {
            GameRenderer.drawLeftKey(g, Game.texts[62]);
        }
    }

    /**
     * Car choice screen with a row of car images 16 plus optionIndex. Choice 1 stays locked until
     * achievement 0 is earned; while it is locked, its notice shows and the left key is withheld.
     */
    public static void drawCarSelect(Graphics g, String title) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawHeader(g, title, Game.texts[251]);
        GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, 195, false, 0);
        GameRenderer.drawOptionRow(g, 16, 80 + GameRenderer.rowPadding, focusIndex == 0);
        if (GameRenderer.optionIndex == 1 && !Game.achievements[0]) {
            GameRenderer.fonts[4].drawText(g, Game.texts[259].toCharArray(), 120, 106, GameRenderer.anchorTopCenter);
        }
        GameRenderer.drawRightKey(g, Game.texts[64]);
        if (GameRenderer.optionIndex == 0 || Game.achievements[0]) {
            GameRenderer.drawLeftKey(g, Game.texts[62]);
        }
    }

    /**
     * The tyre row uses animated sprite slot 14, picked by surface. The gearbox row uses images 14
     * and 15, picked by secondaryIndex.
     */
    public static void drawTyreGearboxSelect(Graphics g, String title) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawHeader(g, title, Game.texts[251]);
        if (focusIndex == 0) {
            GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, 165, false, 0);
        }
        GameRenderer.drawSelectRow(g, 14, 80 + GameRenderer.rowPadding, focusIndex == 0);
        if (focusIndex == 1) {
            GameRenderer.lqaResources[13].drawAnimation(g, 0, Game.lastMoveTime - Game.now, 0, 260, false, 0);
        }
        GameRenderer.drawSecondRow(g, 14, 213 + GameRenderer.rowPadding, focusIndex == 1);
        GameRenderer.drawRightKey(g, Game.texts[64]);
        GameRenderer.drawLeftKey(g, Game.texts[62]);
    }

    /**
     * Title in font 0 at y 5, and the subtitle in font 4 just under it, at lineHeight + 5.
     */
    private static void drawHeader(Graphics g, String title, String subtitle) {
        fonts[0].drawText(g, title.toCharArray(), 120, 5, GameRenderer.anchorTopCenter);
        fonts[4].drawText(g, subtitle.toCharArray(), 120, 10 + lineHeight - 5, GameRenderer.anchorTopCenter);
    }

    /**
     * When iconBase is not -1, the image iconBase + optionIndex is centred and clipped to its
     * height. The label then goes 5 pixels under it, between arrows at x 30 and 210, in font 4
     * when selected and font 1 otherwise. With -1 the label sits at y + 5.
     */
    private static void drawOptionRow(Graphics g, int iconBase, int y, boolean selected) {
        int h = 0;
        if (iconBase != -1) {
            h = pngImages[iconBase + optionIndex].getHeight();
            g.setClip(0, y, 240, h);
            g.drawImage(pngImages[iconBase + optionIndex], 120, y, GameRenderer.anchorTopCenter);
        }
        if (selected) {
            fonts[4].drawText(g, "<".toCharArray(), 30, y + h + 5, GameRenderer.anchorTopLeft);
            fonts[4].drawText(g, ">".toCharArray(), 210, y + h + 5, GameRenderer.anchorTopRight);
            fonts[4].drawText(g, optionLabels[optionIndex].toCharArray(), 120, y + h + 5, GameRenderer.anchorTopCenter);
        } else {
            fonts[1].drawText(g, "<".toCharArray(), 30, y + h + 5, GameRenderer.anchorTopLeft);
            fonts[1].drawText(g, ">".toCharArray(), 210, y + h + 5, GameRenderer.anchorTopRight);
            fonts[1].drawText(g, optionLabels[optionIndex].toCharArray(), 120, y + h + 5, GameRenderer.anchorTopCenter);
        }
    }

    /**
     * Works like drawOptionRow for secondaryLabels and secondaryIndex, with the arrows closer in
     * at x 40 and 200.
     */
    private static void drawSecondRow(Graphics g, int iconBase, int y, boolean selected) {
        int h = 0;
        if (iconBase != -1) {
            h = pngImages[iconBase + secondaryIndex].getHeight();
            g.setClip(0, y, 240, h);
            g.drawImage(pngImages[iconBase + secondaryIndex], 120, y, GameRenderer.anchorTopCenter);
        }
        if (selected) {
            fonts[4].drawText(g, "<".toCharArray(), 40, y + h + 5, GameRenderer.anchorTopLeft);
            fonts[4].drawText(g, ">".toCharArray(), 200, y + h + 5, GameRenderer.anchorTopRight);
            fonts[4].drawText(g, secondaryLabels[secondaryIndex].toCharArray(), 120, y + h + 5, GameRenderer.anchorTopCenter);
        } else {
            fonts[1].drawText(g, "<".toCharArray(), 40, y + h + 5, GameRenderer.anchorTopLeft);
            fonts[1].drawText(g, ">".toCharArray(), 200, y + h + 5, GameRenderer.anchorTopRight);
            fonts[1].drawText(g, secondaryLabels[secondaryIndex].toCharArray(), 120, y + h + 5, GameRenderer.anchorTopCenter);
        }
    }

    /**
     * Works like drawSecondRow for tertiaryLabels and tertiaryIndex.
     */
    private static void drawThirdRow(Graphics g, int iconBase, int y, boolean selected) {
        int h = 0;
        if (iconBase != -1) {
            h = pngImages[iconBase + tertiaryIndex].getHeight();
            g.setClip(0, y, 240, h);
            g.drawImage(pngImages[iconBase + tertiaryIndex], 120, y, GameRenderer.anchorTopCenter);
        }
        if (selected) {
            fonts[4].drawText(g, "<".toCharArray(), 40, y + h + 5, GameRenderer.anchorTopLeft);
            fonts[4].drawText(g, ">".toCharArray(), 200, y + h + 5, GameRenderer.anchorTopRight);
            fonts[4].drawText(g, tertiaryLabels[tertiaryIndex].toCharArray(), 120, y + h + 5, GameRenderer.anchorTopCenter);
        } else {
            fonts[1].drawText(g, "<".toCharArray(), 40, y + h + 5, GameRenderer.anchorTopLeft);
            fonts[1].drawText(g, ">".toCharArray(), 200, y + h + 5, GameRenderer.anchorTopRight);
            fonts[1].drawText(g, tertiaryLabels[tertiaryIndex].toCharArray(), 120, y + h + 5, GameRenderer.anchorTopCenter);
        }
    }

    /**
     * Works like drawOptionRow, but the picture is an animation of sprite slot iconBase chosen by
     * surface: surface 3 gives animation 1, surfaces 1 and 2 give 0, and any other gives 2. That
     * animation's frame height sets where the label goes.
     */
    private static void drawSelectRow(Graphics g, int iconBase, int y, boolean selected) {
        int h = 0;
        if (iconBase != -1) {
            int frame;
            if (Game.surface == 3) {
                frame = 1;
            } else if (Game.surface != 2 && Game.surface != 1) {
                frame = 2;
            } else {
                frame = 0;
            }
            lqaResources[iconBase].drawAnimation(g, frame, Game.now, 120, y, true, 0);
            h = lqaResources[iconBase].getFrameHeight(frame);
        }
        if (selected) {
            fonts[4].drawText(g, "<".toCharArray(), 30, y + h + 5, GameRenderer.anchorTopLeft);
            fonts[4].drawText(g, ">".toCharArray(), 210, y + h + 5, GameRenderer.anchorTopRight);
            fonts[4].drawText(g, optionLabels[optionIndex].toCharArray(), 120, y + h + 5, GameRenderer.anchorTopCenter);
        } else {
            fonts[1].drawText(g, "<".toCharArray(), 30, y + h + 5, GameRenderer.anchorTopLeft);
            fonts[1].drawText(g, ">".toCharArray(), 210, y + h + 5, GameRenderer.anchorTopRight);
            fonts[1].drawText(g, optionLabels[optionIndex].toCharArray(), 120, y + h + 5, GameRenderer.anchorTopCenter);
        }
    }

    /**
     * Soft key labels go in the bottom corners only when Game.softKeysVisible is set.
     */
    private static void drawLeftKey(Graphics g, String label) {
        if (Game.softKeysVisible) {
            fonts[1].drawText(g, label.toCharArray(), 5, 306, GameRenderer.anchorTopLeft);
        }
    }

    private static void drawRightKey(Graphics g, String label) {
        if (Game.softKeysVisible) {
            fonts[1].drawText(g, label.toCharArray(), 235, 306, GameRenderer.anchorTopRight);
        }
    }

    /**
     * Popup box of 180 by 240 at (30, 40). Image slot 19 is drawn from the screen origin but
     * clipped to the box, then the border is added. drawRect covers width + 1 pixels, so 179 by
     * 239 fills the box exactly.
     */
    private static void drawPopupFrame(Graphics g) {
        g.setClip(30, 40, 180, 240);
        g.drawImage(pngImages[19], 0, 0, GameRenderer.anchorTopLeft);
        g.setColor(16777215);
        g.drawRect(30, 40, 179, 239);
    }

    /**
     * Popup with a title, a rule under it, and menuItems starting two lines down, with the focused
     * entry in font 4.
     */
    public static void drawPanelWithList(Graphics g, String title) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawPopupFrame(g);
        GameRenderer.fonts[4].drawText(g, title.toCharArray(), 120, 45, GameRenderer.anchorTopCenter);
        g.setClip(30, 40, 180, 240);
        g.setColor(16777215);
        g.drawLine(35, 40 + GameRenderer.lineHeight, 205, 40 + GameRenderer.lineHeight);
        for (int i = 0; i < GameRenderer.menuItems.length; ++i) {
            if (i == focusIndex) {
                GameRenderer.fonts[4].drawText(g, GameRenderer.menuItems[i].toCharArray(), 120, 45 + 2 * GameRenderer.lineHeight + i * GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
                continue;
            }
            GameRenderer.fonts[2].drawText(g, GameRenderer.menuItems[i].toCharArray(), 120, 45 + 2 * GameRenderer.lineHeight + i * GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
        }
        GameRenderer.fonts[2].drawText(g, Game.texts[65].toCharArray(), 35, 266, GameRenderer.anchorTopLeft);
    }

    /**
     * Popup image 21 is centred on the screen with one line of text above its middle and one
     * below.
     */
    public static void drawRaceFinished(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        g.drawImage(pngImages[21], 120, 160, GameRenderer.anchorCenter);
        GameRenderer.fonts[4].drawText(g, Game.texts[318].toCharArray(), 120, 106, GameRenderer.anchorTopCenter);
        GameRenderer.fonts[4].drawText(g, Game.texts[15].toCharArray(), 120, 213, GameRenderer.anchorTopCenter);
    }

    /**
     * Long texts, over 9 lines, use the scrolling form with 6 visible lines starting at
     * textFirstLine. Shorter ones are boxed to 9 lines with textVisibleLines. The footer reads
     * texts 62 after state 8 in gameMode 2, and texts 248 otherwise.
     */
    public static void drawTextPanel(Graphics g, String title, String content) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawPopupFrame(g);
        GameRenderer.fonts[4].drawText(g, title.toCharArray(), 120, 45, GameRenderer.anchorTopCenter);
        g.setClip(30, 40, 180, 240);
        g.setColor(16777215);
        g.drawLine(35, 40 + GameRenderer.lineHeight, 205, 40 + GameRenderer.lineHeight);
        if (textLineCount > 9) {
            fonts[1].drawText(g, content.toCharArray(), 35, 40 + lineHeight + 4, 160, 240 - lineHeight * 3 - 8, anchorTopCenter, textFirstLine, 6, 16777215);
        } else {
            fonts[1].drawText(g, content.toCharArray(), 35, 40 + lineHeight, 240 - 35 * 2, lineHeight * 9, anchorTopCenter, textFirstLine, textVisibleLines);
        }
        if (Game.previousState == 8 && Game.gameMode == 2) {
            fonts[2].drawText(g, Game.texts[62].toCharArray(), 120, 280 - GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
        } else {
            fonts[2].drawText(g, Game.texts[248].toCharArray(), 120, 280 - GameRenderer.lineHeight, GameRenderer.anchorTopCenter);
        }
    }

    public static void drawSendingPopup(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.drawPopupFrame(g);
        fonts[1].drawText(g, "...".toCharArray(), 35, 40 + lineHeight, 240 - 35 * 2, lineHeight * 9, anchorTopCenter, textFirstLine, textVisibleLines);
    }

    /**
     * Draws no background first, so it overlays whatever screen is already shown.
     */
    public static void drawTextEntry(Graphics g, String text) {
        GameRenderer.drawPopupFrame(g);
        fonts[1].drawText(g, text.toCharArray(), 35, 45, 240 - 35 * 2, lineHeight * 9, anchorTopCenter, 0, 4);
        // The input box is centred in the 180-pixel popup that starts at x = 30.
        nameInput.draw(g, 30 + (90 - nameInput.width / 2), 160);
        fonts[1].drawText(g, Game.texts[62].toCharArray(), 35, 280 - GameRenderer.lineHeight, GameRenderer.anchorTopLeft);
        fonts[1].drawText(g, Game.texts[64].toCharArray(), 205, 280 - GameRenderer.lineHeight, GameRenderer.anchorTopRight);
    }

    /**
     * The message is boxed to 4 lines starting two lines above the screen centre. Texts 2 and 3
     * label the left and right keys.
     */
    private static void drawYesNoPopup(Graphics g, String text) {
        GameRenderer.drawPopupFrame(g);
        GameRenderer.fonts[1].drawText(g, text.toCharArray(), 35, 160 - GameRenderer.lineHeight * 2, 240 - 35 * 2, GameRenderer.lineHeight * 9, GameRenderer.anchorTopCenter, 0, 4);
        GameRenderer.fonts[1].drawText(g, Game.texts[2].toCharArray(), 35, 280 - GameRenderer.lineHeight, GameRenderer.anchorTopLeft);
        GameRenderer.fonts[1].drawText(g, Game.texts[3].toCharArray(), 205, 280 - GameRenderer.lineHeight, GameRenderer.anchorTopRight);
    }

    /**
     * Fills the whole screen with the backdrop for the current Game.gameState: image 4, canvas 20,
     * image 3, black for state 2, or a flat colour for any other state. Image 4 and canvas 20 fall
     * back to flat fills when absent. Image 3 has no fallback, so it must be loaded for its
     * states.
     */
    private static void drawBackgroundLayer(Graphics g) {
        GameRenderer.resetClip(g);
        switch (Game.gameState) {
            case 1: 
            case 3: 
            case 15: 
            case 16: 
            case 17: 
            case 21: 
            case 43: 
            case 45: 
            case 46: 
            case 47: 
            case 50: 
            case 51: {
                if (GameRenderer.pngImages[4] == null) {
                    g.setColor(10916752);
                    g.fillRect(0, 0, 240, 320);
                    break;
                }
                g.drawImage(GameRenderer.pngImages[4], 0, 0, GameRenderer.anchorTopLeft);
                break;
            }
            case 9: 
            case 12: 
            case 18: 
            case 19: 
            case 20: 
            case 24: 
            case 25: 
            case 27: 
            case 28: 
            case 29: 
            case 48: 
            case 60: 
            case 61: 
            case 62: 
            case 63: {
                if (GameRenderer.pngImages[20] == null) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    break;
                }
                g.drawImage(GameRenderer.pngImages[20], 0, 0, GameRenderer.anchorTopLeft);
                break;
            }
            case 26: 
            case 40: 
            case 42: 
            case 5: 
            case 13: 
            case 14: {
                g.drawImage(GameRenderer.pngImages[3], 0, 0, GameRenderer.anchorTopLeft);
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            }
            default: {
                g.setColor(7342641);
                g.fillRect(0, 0, 240, 320);
            }
        }
    }

    /**
     * The logo animation plays once, centred and timed from the start of the state.
     */
    public static void drawLogoScreen(Graphics g) {
        GameRenderer.drawBackgroundLayer(g);
        GameRenderer.lqaResources[18].drawAnimation(g, 0, Game.now - Game.stateStartTime, 120, 160, false, 0);
    }

    /**
     * When the next state is 4, the bar is drawn over the cover image with an extra text block and
     * placed at y 254. Otherwise it is drawn over the state backdrop at y 266.
     */
    public static void drawLoadingBar(Graphics g) {
        if (Game.nextState == 4) {
            GameRenderer.drawCover(g);
            GameRenderer.fonts[1].drawText(g, Game.texts[319].toCharArray(), 30, 266, 180, 53, GameRenderer.anchorCenter, 0, 2);
            GameRenderer.fonts[1].drawText(g, Game.texts[4].toCharArray(), 120, 242, GameRenderer.anchorCenter);
            g.setClip(48, 254, 145, GameRenderer.barHeight + 1);
            g.setColor(16711677);
            // The bar fills 144 pixels in proportion to Game.loadStage / Game.loadSteps, so
            // Game.loadSteps must not be 0. At zero progress the width is -2 and nothing is drawn.
            g.fillRect(50, 256, Game.loadStage * 144 / Game.loadSteps - 2, 3);
            g.setColor(14990592);
            g.drawRect(48, 254, 144, GameRenderer.barHeight);
        } else {
            GameRenderer.drawBackgroundLayer(g);
            GameRenderer.fonts[1].drawText(g, Game.texts[4].toCharArray(), 120, 254, GameRenderer.anchorCenter);
            g.setClip(48, 266, 145, GameRenderer.barHeight + 1);
            g.setColor(16711677);
            // Same fill rule as above: loadStage 5 of 10 gives 72 − 2 = 70 pixels.
            g.fillRect(50, 268, Game.loadStage * 144 / Game.loadSteps - 2, 3);
            g.setColor(14990592);
            g.drawRect(48, 266, 144, GameRenderer.barHeight);
        }
    }

    /**
     * Cover image slot 1, centred. It must be loaded before this is called.
     */
    public static void drawCover(Graphics g) {
        g.drawImage(GameRenderer.pngImages[1], 120, 160, GameRenderer.anchorCenter);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    // The arrow image holds the up arrow in its top half and the down arrow below it.
    private static void drawArrowUp(Graphics g) {
        // There are three placements: centred above y 106 for most states, at x 200 for states 18
        // and 19, and at x 5 below the fourth font row for state 45. The image is drawn at the top
        // of the clip, which shows its upper half.
        if (Game.gameState != 18 && Game.gameState != 19 && Game.gameState != 45) {
            g.setClip(120 - arrowWidth / 2, 106 - arrowHeight, arrowWidth, arrowHeight);
            g.drawImage(pngImages[42], 120 - arrowWidth / 2, 106 - arrowHeight, GameRenderer.anchorTopLeft);
            return;
        }
        if (Game.gameState != 45 && Game.gameState != 46 && Game.gameState != 47) {
            if (Game.gameState == 18) {
                // State 18 places its arrow 24 pixels higher.
                g.setClip(120 - 3 * arrowWidth / 2 + 90, 82 - arrowHeight, arrowWidth, arrowHeight);
                g.drawImage(pngImages[42], 120 - 3 * arrowWidth / 2 + 90, 82 - arrowHeight, GameRenderer.anchorTopLeft);
                return;
            }
            g.setClip(120 - 3 * arrowWidth / 2 + 90, 106 - arrowHeight, arrowWidth, arrowHeight);
            g.drawImage(pngImages[42], 120 - 3 * arrowWidth / 2 + 90, 106 - arrowHeight, GameRenderer.anchorTopLeft);
            return;
        }
        g.setClip(5, 106 + fonts[0].height * 4 + arrowHeight - 4, arrowWidth, arrowHeight);
        g.drawImage(pngImages[42], 5, 106 + fonts[0].height * 4 + arrowHeight - 4, GameRenderer.anchorTopLeft);
    }

    private static void drawArrowDown(Graphics g) {
        // Down arrows draw the image one arrow height above the clip, so its lower half shows. The
        // default arrow is centred at x 120 near the bottom, state 45 puts it at x 5 under row 10,
        // and states 18 and 19 put it at x 200.
        if (Game.gameState != 18 && Game.gameState != 19 && Game.gameState != 45) {
            g.setClip(120 - arrowWidth / 2, 292 - arrowHeight + 4, arrowWidth, arrowHeight);
            g.drawImage(pngImages[42], 120 - arrowWidth / 2, 292 - 2 * arrowHeight + 4, GameRenderer.anchorTopLeft);
            return;
        }
        if (Game.gameState == 45) {
            g.setClip(5, 106 + fonts[0].height * 10 + 4, arrowWidth, arrowHeight);
            g.drawImage(pngImages[42], 5, 106 + fonts[0].height * 10 - arrowHeight + 4, GameRenderer.anchorTopLeft);
            return;
        }
        g.setClip(120 - 3 * arrowWidth / 2 + 90, 292 - 3 * arrowHeight + 4, arrowWidth, arrowHeight);
        // The image sits one arrow height above the clip here, so the lower frame of the sheet
        // is shown.
        g.drawImage(pngImages[42], 120 - 3 * arrowWidth / 2 + 90, 292 - 4 * arrowHeight + 4, GameRenderer.anchorTopLeft);
    }
}
