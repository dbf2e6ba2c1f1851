package unnamed;

import com.raldania.GameFramework.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas: state machine, key handling, race logic and saved data.
 */
public final class Game extends Canvas {

    private static final String CHEAT_CODE = "020783";
    private static boolean isRunning;
    public static int cheatPos = 0;
    public static boolean cheatUnlocked = false;
    public static boolean showCollisionDebug = false;
    public static long nextTextScrollTime = 0L;
    public static long lastMoveTime = 0L;
    private static int parsePos;
    private static boolean scrollForward = false;
    private static boolean scrollBackward = false;
    public static long now;
    private static long startTime;
    private static short frameDelay;
    public static byte gameMode;
    public static byte gameState = 0;
    public static byte nextState = 0;
    public static KeyEventQueue inputQueue;
    public static char lastKey;
    public static GameRenderer renderer;
    private static GameMIDlet midlet;
    public static long stateStartTime = 0L;
    public static String[] texts;
    public static String MORE_GAMES_URL = null;
    public static boolean MORE_GAMES = false;
    public static boolean loadPaused = false;
    public static boolean soundEnabled = false;
    public static boolean vibrateEnabled = true;
    public static Random random = null;
    public static Display display = null;
    public static final byte[] circuitSurfaces = {2, 1, 0, 3, 2, 0, 3, 2, 1, 3, 0, 1, 3, 1, 2, 0};
    public static final byte[] circuitWeather = {0, 2, 0, 3, 0, 0, 0, 2, 0, 3, 0, 0, 0, 2, 0, 0};
    public static final byte[] surfaceOptions = {0, 1, 2, 3};
    public static short[][] levelLinks = null;
    public static short[][] levelTriggers = null;
    public static short[][] levelRegions = null;
    public static Racer player;
    public static Racer replayPlayer;
    public static short recoveryProgress;
    public static long recoveryStartTime;
    public static int recoveryPhase;
    public static long recoveryPhaseTime;
    public static int weather;
    public static int surface;
    public static int circuit;
    public static int championshipCircuit;
    public static int carType;
    public static int gearbox;
    public static int tyreType;
    public static short tutorialStep;
    public static short recordCount;
    public static short replayIndex;
    public static short[] recordFrames;
    public static short[] replayFrames;
    public static byte[] recordActions;
    public static byte[] replayActions;
    public static byte[][] circuitReplays;
    public static int[] bestTimes;
    public static byte[] replayTyreTypes;
    public static final int[][] checkpointTimes = {{1200, 600}, {1200, 500, 800}, {1200, 500, 500}, {1200, 700, 900},
            {1200, 600, 700}, {1200, 500, 800, 800}, {1500, 1100, 400, 900}, {1500, 1100, 500, 700},
            {1500, 600, 700, 600}, {1500, 700, 700, 400}, {1500, 700, 600, 600}, {1800, 700, 500, 600},
            {1800, 1000, 700, 800}, {1800, 900, 700, 1000, 800}, {1800, 800, 800, 600, 800},
            {3600, 1200, 600, 600, 600}};
    public static final int[][] checkpointTimesHard = {{1000, 400}, {1000, 300, 600}, {1000, 300, 300}, {1000, 600, 700},
            {1000, 400, 500}, {1000, 300, 600, 600}, {1200, 900, 200, 700}, {1200, 900, 300, 500},
            {1200, 400, 500, 400}, {1200, 500, 500, 200}, {1200, 500, 400, 300}, {1600, 500, 300, 400},
            {1600, 800, 500, 600}, {1600, 700, 500, 800, 600}, {1600, 600, 600, 400, 600}, {3600, 1200, 600, 600, 600}};
    public static final int[] rivalBaseTimes;
    public static final int[] championshipPoints;
    public static int[] rivalTimes;
    public static int[][] raceResults;
    public static int[][] standings;
    public static byte difficulty;
    public static short maxRaceTime;
    public static int championshipRaceWins;
    public static int championshipRaceWinsHard;
    public static int timeTrialRecords;
    public static int timeTrialRecordsHard;
    public static int checkpointsLedTotal;
    public static int checkpointsLed;
    public static int obstacleHits;
    public static int bumpCount;
    public static int crashCount;
    public static int[] circuitRecordCounts;
    public static int timeLeft;
    public static short raceTime;
    public static short countdownDuration;
    public static long raceStartTime;
    public static HighScoreClient highScoreClient;
    public static int[] onlineScoreCounts;
    public static int TOP_HIGH_SCORES_NUM;
    public static String[][][] onlineScores;
    public static int[] onlineScoreTotals;
    public static String[] achievementNames;
    public static String[] achievementDescriptions;
    public static boolean[] achievementVisible;
    public static boolean[] achievements;
    public static final int[] achievementPoints;
    public static int[] achievementScroll;
    public static boolean[] achievementExpanded;
    public static int achievementCount;
    public static int achievementScore;
    public static int listX;
    public static int listTargetX;
    public static int listY;
    public static int listTargetY;
    public static int achievementIndex;
    public static int rowX;
    public static int rowY;
    public static long scoreTimestamp;
    public static boolean localView;
    public static boolean ghostEnabled;
    public static boolean ghostRace;
    public static long selectedScoreId;
    public static boolean[] scoresLoaded;
    public static boolean onlineGhost;
    public static short loadStage;
    public static short loadSteps;
    public static boolean softKeysVisible;
    public static byte previousState;
    public static int racePosition;
    public static int positionGap;
    public static int ghostTyreType;
    public static int ghostGearbox;

    static {
        rivalBaseTimes = new int[]{1440, 2000, 1780, 2240, 2000, 2880, 3140, 3040, 2720, 2640, 2960, 2880, 3440, 3520, 3200};
        championshipPoints = new int[]{5, 3, 2, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        difficulty = 0;
        maxRaceTime = 6000;
        countdownDuration = 6000;
        highScoreClient = null;
        onlineScoreCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        TOP_HIGH_SCORES_NUM = 10;
        onlineScores = new String[16][TOP_HIGH_SCORES_NUM][7];
        onlineScoreTotals = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        achievementNames = new String[30];
        achievementDescriptions = new String[30];
        achievementVisible = new boolean[30];
        achievements = new boolean[30];
        achievementPoints = new int[]{250, 500, 250, 50, 100, 150, 250, 50, 100, 150, 250, 100, 150, 250, 100, 150, 250,
                50, 100, 150, 250, 500, 100, 150, 100, 150, 50, 50, 100, 150};
        achievementScroll = new int[30];
        achievementExpanded = new boolean[30];
        achievementCount = 0;
        achievementScore = 0;
        listX = 15;
        listTargetX = 15;
        listY = 30;
        listTargetY = 30;
        achievementIndex = 0;
        rowX = 0;
        rowY = 0;
        localView = true;
        ghostEnabled = true;
        ghostRace = false;
        scoresLoaded = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false};
        onlineGhost = false;
    }

    public Game(GameMIDlet midlet) {
        this.setFullScreenMode(true);
        Game.midlet = midlet;
        renderer = new GameRenderer(this);
        inputQueue = new KeyEventQueue();
        highScoreClient = new HighScoreClient(renderer, inputQueue);
        display = Display.getDisplay(Game.midlet);
        try {
            MORE_GAMES_URL = Game.midlet.getAppProperty("URL_ECAP_GMG");
            if (MORE_GAMES_URL != null && MORE_GAMES_URL.length() > 5) {
                MORE_GAMES = true;
            }
        } catch (Exception e) {
            MORE_GAMES_URL = null;
            MORE_GAMES = false;
        }
        initArrays();
        GameRenderer.loadResource((byte) 1, (byte) 2);
        GameRenderer.loadResource((byte) 4, (byte) 1);
        now = System.currentTimeMillis();
        changeState((byte) 2, false);
        inputQueue.reset();
    }

    private static void initArrays() {
        replayFrames = new short[500];
        replayActions = new byte[500];
        recordFrames = new short[500];
        recordActions = new byte[500];
        replayTyreTypes = new byte[16];
        circuitReplays = new byte[16][];
        for (int i = 0; i < 16; i++) {
            circuitReplays[i] = new byte[1500];
        }
        bestTimes = new int[16];
        random = new Random(System.currentTimeMillis());
        rivalTimes = new int[15];
        raceResults = new int[15][3];
        standings = new int[15][3];
        for (int i = 0; i < 15; i++) {
            rivalTimes[i] = 0;
            raceResults[i][0] = 0;
            raceResults[i][1] = 0;
            raceResults[i][2] = 0;
            standings[i][0] = i;
            standings[i][1] = 0;
            standings[i][2] = 0;
        }
        circuitRecordCounts = new int[16];
    }

    public final void paint(Graphics g) {
        try {
            drawState(g, gameState);
        } catch (NullPointerException e) {
            e.printStackTrace();
            isRunning = false;
            midlet.running = false;
            SoundPlayer.stopAll();
        } catch (Exception e) {
            e.printStackTrace();
            isRunning = false;
            midlet.running = false;
            SoundPlayer.stopAll();
        }
    }

    private static void drawState(Graphics g, int state) {
        switch (state) {
            case 1:
                GameRenderer.drawLoadingBar(g);
                return;
            case 2:
                GameRenderer.drawLogoScreen(g);
                return;
            case 3:
                GameRenderer.drawSoundPrompt(g);
                return;
            case 4:
                GameRenderer.drawCover(g);
                return;
            case 5:
            case 13:
            case 14:
            case 26:
                GameRenderer.drawMenu(g);
                return;
            case 8:
            case 11:
                GameRenderer.drawRace(g);
                return;
            case 9:
            case 25:
            case 28:
            case 29:
                GameRenderer.drawAreYouSure(g);
                return;
            case 10:
                GameRenderer.drawCrashRecovery(g);
                return;
            case 12:
            case 27:
                GameRenderer.drawTextPanel(g, GameRenderer.titleText, GameRenderer.messageText);
                return;
            case 15:
                if (gameMode == 1) {
                    GameRenderer.drawTyreGearboxSelect(g, texts[7]);
                    return;
                }
                GameRenderer.drawTyreGearboxSelect(g, texts[8]);
                return;
            case 16:
                GameRenderer.drawRaceSetup(g);
                return;
            case 17:
                if (gameMode == 1) {
                    GameRenderer.drawCarSelect(g, texts[7]);
                    return;
                }
                GameRenderer.drawCarSelect(g, texts[8]);
                return;
            case 18:
            case 19:
                GameRenderer.drawPanelWithList(g, GameRenderer.titleText);
                return;
            case 20:
                GameRenderer.drawRaceFinished(g);
                return;
            case 21:
                GameRenderer.drawRecordsScreen(g);
                return;
            case 22:
            case 23:
                GameRenderer.drawTextEntry(g, GameRenderer.titleText);
                return;
            case 24:
                GameRenderer.drawSendingPopup(g);
                return;
            case 40:
                GameRenderer.drawMenuAlt(g);
                return;
            case 42:
                GameRenderer.drawNewChampionshipPrompt(g);
                return;
            case 43:
                GameRenderer.drawNextRace(g);
                return;
            case 45:
                GameRenderer.drawChampionshipStandings(g);
                return;
            case 46:
                GameRenderer.drawRaceResults(g);
                return;
            case 47:
                GameRenderer.drawChampionshipPoints(g);
                return;
            case 48:
                GameRenderer.drawChampionshipComplete(g);
                break;
            case 50:
                GameRenderer.drawAchievements(g);
                return;
            case 51:
                GameRenderer.drawAchievementDetail(g);
                return;
            case 60:
                GameRenderer.drawDownloadPrompt(g);
                return;
            case 61:
                GameRenderer.drawPanelWithList(g, GameRenderer.titleText);
                return;
            case 62:
                GameRenderer.drawSendTimePrompt(g);
                return;
            case 63:
                GameRenderer.drawSubmitErrorPrompt(g);
                return;
            default:
                break;
        }
    }

    private void updateState() throws IOException {
        switch (gameState) {
            case 1:
                updateLoading();
                break;
            case 2:
                updateLogoScreen();
                return;
            case 3:
                handleSoundPrompt();
                inputQueue.reset();
                return;
            case 4:
                updateCoverScreen();
                return;
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 26:
            case 40:
            case 43:
            case 45:
            case 46:
            case 47:
            case 50:
            case 51:
            case 61:
                handleMenuKeys();
                return;
            case 8:
            case 11:
                updateRace();
                return;
            case 9:
            case 25:
            case 28:
            case 29:
                handleConfirmKeys();
                return;
            case 10:
                updateCrashRecovery();
                return;
            case 12:
                updateTextScroll();
                handleTextKeys();
                return;
            case 20:
                handleRaceFinished();
                return;
            case 22:
            case 23:
                handleNameEntry();
                return;
            case 24:
                submitScore();
                return;
            case 27:
                handleTimeUp();
                return;
            case 42:
                handleNewChampionship();
                return;
            case 48:
                handleFinalResults();
                return;
            case 60:
                handleDownloadPrompt();
                return;
            case 62:
                handleSendTimePrompt();
                return;
            case 63:
                handleSubmitError();
                return;
            default:
                break;
        }
    }

    private static void submitScore() {
        boolean sent = highScoreClient.sendScore();
        if (sent) {
            sent = highScoreClient.sendRun();
        }
        if (sent) {
            GameRenderer.titleText = texts[96];
            GameRenderer.messageText = texts[295];
            changeState((byte) 12, false);
            return;
        }
        changeState((byte) 63, false);
    }

    private static void updateCrashRecovery() {
        handleCrashRecoveryKeys();
        player.finishRespawn();
        if (recoveryProgress >= 200 && recoveryPhase == 0) {
            recoveryPhase = 1;
            recoveryPhaseTime = now;
        } else if (recoveryPhase == 1) {
            if (recoveryPhaseTime + 1600L < now) {
                recoveryPhase = 2;
                recoveryPhaseTime = now;
            }
        } else if (recoveryPhase == 2 && recoveryPhaseTime + 2000L < now) {
            if (gameMode == 0 && ghostRace) {
                changeState((byte) 11, false);
            } else {
                changeState((byte) 8, false);
            }
        }
        if (replayPlayer != null) {
            playReplayActions();
            GameRenderer.computeGhostObjectRange();
            replayPlayer.update();
        }
        recoveryProgress++;
        raceTime++;
        if (timeLeft > 0) {
            timeLeft--;
        }
    }

    private static void updateRace() {
        if (now > raceStartTime + countdownDuration - 1500L) {
            handleDriveKeys();
        }
        if (gameState != 1) {
            GameRenderer.computeObjectRange();
            if (weather == 2 || weather == 3) {
                GameRenderer.updateParticles();
            }
            player.update();
            if (gameState == 11 && (gameMode == 2 && tutorialStep >= 4
                    || gameMode != 2 && now > raceStartTime + countdownDuration - 1500L)) {
                playReplayActions();
                GameRenderer.computeGhostObjectRange();
                replayPlayer.update();
            }
            updateTyres();
            if (player.finished) {
                SoundPlayer.playEffect(1, 1);
                if (timeLeft <= 0) {
                    GameRenderer.titleText = texts[80];
                    GameRenderer.messageText = texts[79];
                    changeState((byte) 27, false);
                } else {
                    if (gameMode == 1 && raceResults[0][0] == 0
                            || gameMode == 0 && (raceTime < bestTimes[circuit] || bestTimes[circuit] == 0)) {
                        if (difficulty == 0) {
                            if (gameMode == 1) {
                                championshipRaceWins++;
                            } else {
                                timeTrialRecords++;
                            }
                        } else if (gameMode == 1) {
                            championshipRaceWinsHard++;
                        } else {
                            timeTrialRecordsHard++;
                        }
                    }
                    if (gameState != 18 && gameState != 19) {
                        changeState((byte) 20, false);
                    } else {
                        if (gameMode == 0 && (ghostEnabled && bestTimes[circuit] > 0 || onlineGhost)) {
                            changeState((byte) 11, false);
                        } else {
                            changeState((byte) 8, false);
                        }
                        changeState((byte) 20, false);
                    }
                }
            }
            if (gameMode == 2 && tutorialStep >= 4 && now > raceStartTime + countdownDuration - 1500L
                    || gameMode != 2 && now > raceStartTime + countdownDuration - 1500L) {
                raceTime++;
                timeLeft--;
                if (timeLeft == 0) {
                    raceTime = maxRaceTime;
                } else if (timeLeft <= -200) {
                    GameRenderer.titleText = texts[80];
                    GameRenderer.messageText = texts[79];
                    changeState((byte) 27, false);
                }
            }
        }
        // tutorial mode shows its help texts one after another before the race starts
        if (gameMode == 2 && tutorialStep < 4) {
            GameRenderer.titleText = texts[52];
            GameRenderer.messageText = texts[151 + tutorialStep];
            changeState((byte) 12, false);
            tutorialStep++;
        }
    }

    private static void updateTyres() {
        if (player.tyreWearTime != -1) {
            if (player.tyreWearTime - 200 < raceTime && player.tyreWear == 0) {
                player.tyreWear = 1;
            } else if (player.tyreWearTime < raceTime) {
                player.tyreWear = 2;
            }
        }
        if (replayPlayer != null && replayPlayer.tyreWearTime != -1) {
            if (replayPlayer.tyreWearTime - 200 < raceTime && replayPlayer.tyreWear == 0) {
                replayPlayer.tyreWear = 1;
                return;
            }
            if (replayPlayer.tyreWearTime < raceTime) {
                replayPlayer.tyreWear = 2;
            }
        }
    }

    private static void updateLogoScreen() {
        if (now > stateStartTime + 2000L) {
            GameRenderer.loadResource((byte) 1, (byte) 1);
            changeState((byte) 4, true);
        }
        inputQueue.reset();
    }

    private static void updateCoverScreen() {
        if (now > stateStartTime + 3000L) {
            changeState((byte) 3, false);
        }
        inputQueue.reset();
    }

    public static void vibrate(int milliseconds) {
        if (vibrateEnabled) {
            display.vibrate(milliseconds);
        }
    }

    public static int nextRandom(int range) {
        int r = random.nextInt();
        if (r < 0) {
            r *= -1;
        }
        return r % range;
    }

    public static void changeState(byte newState, boolean load) {
        previousState = gameState;
        inputQueue.reset();
        if (load) {
            gameState = 1;
            nextState = newState;
            exitState(previousState);
            System.gc();
            loadStage = 0;
            loadSteps = loadStepsFor(nextState);
            return;
        }
        softKeysVisible = false;
        enterState(newState);
        softKeysVisible = true;
        gameState = newState;
    }

    private static void updateLoading() {
        if (!loadPaused) {
            if (loadStage < loadSteps) {
                runLoadStep(nextState);
                loadStage++;
                return;
            }
            gameState = nextState;
        }
    }

    private static void enterState(int state) {
        switch (state) {
            case 2:
                loadTexts();
                GameRenderer.loadResource((byte) 18, (byte) 0);
                stateStartTime = System.currentTimeMillis();
                return;
            case 3:
                GameRenderer.unloadResource((byte) 1, (byte) 1);
                break;
            case 5:
                GameRenderer.visibleItems = 7;
                GameRenderer.scrollOffset = GameRenderer.focusIndex - (GameRenderer.visibleItems - 1);
                if (GameRenderer.scrollOffset < 0) {
                    GameRenderer.scrollOffset = 0;
                }
                GameRenderer.loadResource((byte) 0, (byte) 3);
                SoundPlayer.playMusic(0, -1);
                return;
            case 8:
            case 11:
                // restarting from the pause menu puts the racers back on the start line
                if (previousState == 28) {
                    GameRenderer.scanStart = 0;
                    GameRenderer.scanEnd = 0;
                    player = null;
                    replayPlayer = null;
                    int startX = (GameRenderer.checkpointLines[0] + GameRenderer.checkpointLines[2]) / 2;
                    int startY = (GameRenderer.checkpointLines[1] + GameRenderer.checkpointLines[3]) / 2;
                    player = new Racer(startX, startY, 0, renderer, false);
                    player.heading = GameRenderer.rotationTable[circuit];
                    player.setGearbox(gearbox);
                    if (state == 11) {
                        replayPlayer = new Racer(startX, startY, 0, renderer, true);
                        replayPlayer.heading = GameRenderer.rotationTable[circuit];
                        if (onlineGhost) {
                            replayPlayer.setGearbox(ghostGearbox);
                        } else {
                            replayPlayer.setGearbox(gearbox);
                        }
                        replayIndex = 0;
                    }
                    initializeRace();
                    GameRenderer.loadResource((byte) 2, (byte) 4);
                    return;
                }
                break;
            case 9:
            case 25:
            case 48:
            case 60:
                if (previousState != 18) {
                    drawState(GameRenderer.backdropGraphics, previousState);
                    return;
                }
                break;
            case 10:
                recoveryStartTime = now;
                recoveryProgress = 0;
                recoveryPhase = 0;
                return;
            case 27:
                SoundPlayer.playMusic(2, 1);
                // falls through
            case 12:
                GameRenderer.textFirstLine = 0;
                GameRenderer.scrollOffset = 0;
                GameRenderer.textLineCount = GameRenderer.fonts[1].wrapText(
                        GameRenderer.messageText.toCharArray(), 125).length;
                GameRenderer.textVisibleLines = Math.min(GameRenderer.textLineCount, 9);
                drawState(GameRenderer.backdropGraphics, previousState);
                return;
            case 13:
                GameRenderer.loadResource((byte) 1, (byte) 3);
                return;
            case 14:
                GameRenderer.loadResource((byte) 2, (byte) 3);
                SoundPlayer.playMusic(0, -1);
                return;
            case 15:
                GameRenderer.loadResource((byte) 3, (byte) 3);
                SoundPlayer.playMusic(3, -1);
                return;
            case 16:
                GameRenderer.loadResource((byte) 5, (byte) 3);
                SoundPlayer.playMusic(3, -1);
                return;
            case 17:
                GameRenderer.loadResource((byte) 4, (byte) 3);
                SoundPlayer.playMusic(3, -1);
                return;
            case 18:
                GameRenderer.loadResource((byte) 6, (byte) 3);
                if (previousState != 8 && previousState != 11) {
                    break;
                }
                drawState(GameRenderer.backdropGraphics, previousState);
                return;
            case 19:
                GameRenderer.loadResource((byte) 8, (byte) 3);
                return;
            case 20:
                SoundPlayer.playMusic(1, 1);
                GameRenderer.loadResource((byte) 21, (byte) 1);
                drawState(GameRenderer.backdropGraphics, previousState);
                return;
            case 22:
                GameRenderer.titleText = texts[289];
                GameRenderer.nameInput = new TextInput(GameRenderer.fonts[1], 6);
                GameRenderer.nameInput.setColors(0, 16777215);
                GameRenderer.nameInput.setText(GameRenderer.playerName);
                return;
            case 23:
                GameRenderer.titleText = texts[288];
                GameRenderer.nameInput = new TextInput(GameRenderer.fonts[1], 9);
                GameRenderer.nameInput.setColors(0, 16777215);
                GameRenderer.nameInput.setText(GameRenderer.playerCode);
                GameRenderer.nameInput.setCharacters("0+", "1", "2", "3", "4", "5", "6", "7", "8", "9");
                return;
            case 26:
                GameRenderer.loadResource((byte) 7, (byte) 3);
                return;
            case 40:
                GameRenderer.loadResource((byte) 20, (byte) 3);
                return;
            case 43:
                GameRenderer.loadResource((byte) 21, (byte) 3);
                SoundPlayer.playMusic(3, -1);
                return;
            case 50:
                updateAchievements();
                SoundPlayer.playMusic(0, -1);
                return;
            case 61:
                GameRenderer.loadResource((byte) 22, (byte) 3);
                drawState(GameRenderer.backdropGraphics, previousState);
                return;
            default:
                break;
        }
    }

    private static short loadStepsFor(int state) {
        int steps = 1;
        switch (state) {
            case 2:
                steps = 1;
                break;
            case 4:
                steps = 5;
                break;
            case 5:
                steps = 32;
                break;
            case 8:
                steps = 19;
                break;
            case 11:
                steps = 20;
                break;
            case 13:
                steps = 33;
                break;
            case 16:
                steps = 33;
                break;
            case 46:
                steps = 33;
                break;
            default:
                break;
        }
        return (short) steps;
    }

    private static void exitState(int state) {
        switch (state) {
            case 2:
                GameRenderer.unloadResource((byte) 18, (byte) 0);
                return;
            case 5:
            case 13:
            case 15:
                GameRenderer.unloadResource((byte) 3, (byte) 1);
                GameRenderer.unloadResource((byte) 4, (byte) 1);
                GameRenderer.unloadResource((byte) 16, (byte) 1);
                GameRenderer.unloadResource((byte) 6, (byte) 1);
                GameRenderer.unloadResource((byte) 7, (byte) 1);
                GameRenderer.unloadResource((byte) 8, (byte) 1);
                GameRenderer.unloadResource((byte) 9, (byte) 1);
                GameRenderer.unloadResource((byte) 10, (byte) 1);
                GameRenderer.unloadResource((byte) 12, (byte) 1);
                GameRenderer.unloadResource((byte) 13, (byte) 1);
                GameRenderer.unloadResource((byte) 14, (byte) 1);
                GameRenderer.unloadResource((byte) 15, (byte) 1);
                GameRenderer.unloadResource((byte) 17, (byte) 1);
                GameRenderer.unloadResource((byte) 0, (byte) 2);
                GameRenderer.unloadResource((byte) 12, (byte) 0);
                GameRenderer.unloadResource((byte) 14, (byte) 0);
                GameRenderer.unloadResource((byte) 13, (byte) 0);
                GameRenderer.unloadResource((byte) 22, (byte) 1);
                GameRenderer.unloadResource((byte) 16, (byte) 0);
                GameRenderer.unloadResource((byte) 38, (byte) 1);
                GameRenderer.unloadResource((byte) 5, (byte) 1);
                return;
            case 8:
            case 20:
            case 24:
            case 27:
            case 28:
            case 29:
                GameRenderer.unloadResource((byte) 0, (byte) 4);
                GameRenderer.unloadResource((byte) 1, (byte) 4);
                GameRenderer.unloadResource((byte) 2, (byte) 1);
                GameRenderer.unloadResource((byte) 0, (byte) 0);
                GameRenderer.unloadResource((byte) 6, (byte) 0);
                GameRenderer.unloadResource((byte) 7, (byte) 0);
                GameRenderer.unloadResource((byte) 2, (byte) 0);
                GameRenderer.unloadResource((byte) 8, (byte) 0);
                GameRenderer.unloadResource((byte) 3, (byte) 0);
                GameRenderer.unloadResource((byte) 4, (byte) 0);
                GameRenderer.unloadResource((byte) 5, (byte) 0);
                GameRenderer.unloadResource((byte) 9, (byte) 0);
                GameRenderer.unloadResource((byte) 10, (byte) 0);
                GameRenderer.unloadResource((byte) 15, (byte) 0);
                GameRenderer.unloadResource((byte) 17, (byte) 0);
                GameRenderer.unloadResource((byte) 3, (byte) 2);
                GameRenderer.unloadResource((byte) 18, (byte) 1);
                GameRenderer.unloadResource((byte) 2, (byte) 4);
                // a new best time in time trial keeps its run as the ghost for this circuit
                if (gameMode == 0 && player.finished && timeLeft > 0
                        && (bestTimes[circuit] != 0 && raceTime < bestTimes[circuit] || bestTimes[circuit] == 0)) {
                    replayFrames = copyShorts(recordFrames);
                    replayActions = copyBytes(recordActions);
                    circuitReplays[circuit] = packReplay();
                    saveCircuitReplay(circuit);
                    replayTyreTypes[circuit] = (byte) player.tyreType;
                    bestTimes[circuit] = raceTime;
                    saveData("DANI");
                    player = null;
                }
                replayPlayer = null;
                GameRenderer.scanStart = 0;
                GameRenderer.scanEnd = 0;
                break;
            default:
                break;
        }
    }

    private static void runLoadStep(int state) {
        switch (state) {
            case 4:
                switch (loadStage) {
                    case 0:
                        stateStartTime = System.currentTimeMillis();
                        break;
                    case 1:
                        GameRenderer.loadResource((byte) 0, (byte) 2);
                        break;
                    case 2:
                        GameRenderer.loadResource((byte) 4, (byte) 1);
                        GameRenderer.loadResource((byte) 3, (byte) 1);
                        break;
                    case 3:
                        GameRenderer.loadResource((byte) 19, (byte) 1);
                        GameRenderer.unloadResource((byte) 18, (byte) 0);
                        break;
                    case 4:
                        loadData("DANI");
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (loadStage) {
                    case 0:
                        GameRenderer.unloadResource((byte) 1, (byte) 1);
                        GameRenderer.loadResource((byte) 0, (byte) 3);
                        GameRenderer.scrollOffset = 0;
                        break;
                    case 1:
                        GameRenderer.loadResource((byte) 3, (byte) 1);
                        GameRenderer.loadResource((byte) 4, (byte) 1);
                        break;
                    case 3:
                        GameRenderer.loadResource((byte) 16, (byte) 1);
                        break;
                    case 4:
                        GameRenderer.loadResource((byte) 6, (byte) 1);
                        break;
                    case 5:
                        GameRenderer.loadResource((byte) 7, (byte) 1);
                        break;
                    case 6:
                        GameRenderer.loadResource((byte) 8, (byte) 1);
                        break;
                    case 7:
                        GameRenderer.loadResource((byte) 9, (byte) 1);
                        break;
                    case 8:
                        GameRenderer.loadResource((byte) 10, (byte) 1);
                        break;
                    case 10:
                        GameRenderer.loadResource((byte) 12, (byte) 1);
                        break;
                    case 11:
                        GameRenderer.loadResource((byte) 13, (byte) 1);
                        break;
                    case 12:
                        GameRenderer.loadResource((byte) 14, (byte) 1);
                        break;
                    case 13:
                        GameRenderer.loadResource((byte) 15, (byte) 1);
                        break;
                    case 14:
                        GameRenderer.loadResource((byte) 17, (byte) 1);
                        break;
                    case 15:
                        GameRenderer.loadResource((byte) 4, (byte) 2);
                        break;
                    case 16:
                        GameRenderer.loadResource((byte) 0, (byte) 2);
                        break;
                    case 17:
                        GameRenderer.loadResource((byte) 1, (byte) 2);
                        break;
                    case 18:
                        GameRenderer.loadResource((byte) 2, (byte) 2);
                        break;
                    case 19:
                        GameRenderer.loadResource((byte) 12, (byte) 0);
                        break;
                    case 20:
                        GameRenderer.loadResource((byte) 19, (byte) 1);
                        break;
                    case 21:
                        GameRenderer.loadResource((byte) 20, (byte) 1);
                        break;
                    case 22:
                        GameRenderer.loadResource((byte) 14, (byte) 0);
                        break;
                    case 23:
                        GameRenderer.loadResource((byte) 13, (byte) 0);
                        break;
                    case 24:
                        GameRenderer.loadResource((byte) 22, (byte) 1);
                        break;
                    case 25:
                        GameRenderer.loadResource((byte) 16, (byte) 0);
                        // falls through
                    case 26:
                        GameRenderer.loadResource((byte) 38, (byte) 1);
                        break;
                    case 27:
                        GameRenderer.loadResource((byte) 39, (byte) 1);
                        break;
                    case 28:
                        GameRenderer.loadResource((byte) 40, (byte) 1);
                        break;
                    case 29:
                        GameRenderer.loadResource((byte) 5, (byte) 1);
                        if (soundEnabled) {
                            SoundPlayer.playMusic(0, -1);
                        }
                        break;
                    case 31:
                        GameRenderer.loadResource((byte) 42, (byte) 1);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (loadStage) {
                    case 0:
                        SoundPlayer.stopAll();
                        GameRenderer.loadResource((byte) 0, (byte) 4);
                        return;
                    case 1:
                        GameRenderer.loadResource((byte) 1, (byte) 4);
                        return;
                    case 2:
                        GameRenderer.loadResource((byte) 2, (byte) 1);
                        return;
                    case 3:
                        GameRenderer.loadResource((byte) 0, (byte) 0);
                        return;
                    case 4:
                        GameRenderer.loadResource((byte) 7, (byte) 0);
                        GameRenderer.loadResource((byte) 2, (byte) 0);
                        return;
                    case 5:
                        GameRenderer.loadResource((byte) 3, (byte) 0);
                        return;
                    case 6:
                        GameRenderer.loadResource((byte) 4, (byte) 0);
                        return;
                    case 7:
                        GameRenderer.loadResource((byte) 5, (byte) 0);
                        return;
                    case 8:
                        GameRenderer.loadResource((byte) 8, (byte) 0);
                        // falls through
                    case 9:
                        GameRenderer.loadResource((byte) 9, (byte) 0);
                        return;
                    case 10:
                        GameRenderer.loadResource((byte) 10, (byte) 0);
                        return;
                    case 12:
                        GameRenderer.loadResource((byte) 15, (byte) 0);
                        return;
                    case 13:
                        GameRenderer.loadResource((byte) 17, (byte) 0);
                        return;
                    case 14:
                        GameRenderer.loadResource((byte) 3, (byte) 2);
                        return;
                    case 15:
                        GameRenderer.loadResource((byte) 4, (byte) 2);
                        return;
                    case 16:
                        GameRenderer.loadResource((byte) 2, (byte) 2);
                        return;
                    case 17:
                        GameRenderer.loadResource((byte) 18, (byte) 1);
                        return;
                    case 18:
                        GameRenderer.loadResource((byte) 2, (byte) 4);
                        initializeRace();
                        return;
                    default:
                        return;
                }
            case 11:
                if (loadStage < loadStepsFor(8)) {
                    runLoadStep(8);
                    return;
                }
                GameRenderer.loadResource((byte) 6, (byte) 0);
                initializeRace();
                replayIndex = 0;
                return;
            case 13:
                if (loadStage < loadStepsFor(5)) {
                    runLoadStep(5);
                    return;
                }
                GameRenderer.loadResource((byte) 1, (byte) 3);
                return;
            case 16:
                if (loadStage < loadStepsFor(5)) {
                    runLoadStep(5);
                    return;
                }
                GameRenderer.loadResource((byte) 5, (byte) 3);
                SoundPlayer.playMusic(3, -1);
                return;
            case 20:
                GameRenderer.loadResource((byte) 21, (byte) 1);
                return;
            case 21:
                if (highScoreClient.fetchScores()) {
                    GameRenderer.scoreRowIndex = 0;
                    scoresLoaded[circuit] = true;
                    localView = false;
                    return;
                }
                if (scoresLoaded[circuit]) {
                    localView = false;
                    return;
                }
                localView = true;
                return;
            case 46:
                if (loadStage < loadStepsFor(5)) {
                    runLoadStep(5);
                    return;
                }
                raceResults[0][0] = 0;
                raceResults[0][1] = raceTime;
                raceResults[0][2] = 0;
                sortRows(raceResults, 1, 0, raceResults.length - 1, false);
                updateStandings();
                if (difficulty == 0) {
                    computePosition(raceTime, checkpointTimes[circuit].length);
                } else {
                    computePosition(raceTime, checkpointTimesHard[circuit].length);
                }
                GameRenderer.headerTitle = Tools.replace(texts[287], "%%POSITION%%", texts[300 + (racePosition - 1)]);
                if (previousState == 27) {
                    GameRenderer.headerSubtitle = "--:--:--";
                    return;
                }
                GameRenderer.headerSubtitle = GameRenderer.formatTime(raceTime);
                return;
            default:
                break;
        }
    }

    private static void updateStandings() {
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                if (standings[j][0] == raceResults[i][0]) {
                    standings[j][1] += raceResults[i][1];
                    standings[j][2] += championshipPoints[i];
                }
            }
        }
        sortRows(standings, 2, 0, standings.length - 1, true);
    }

    private static void initializeRace() {
        if (gameMode == 1) {
            circuit = championshipCircuit;
            // rival race times, each with a random chance of a ranking icon (raceResults[i][2])
            for (int i = 1; i < 15; i++) {
                if (i <= 4) {
                    rivalTimes[i] = rivalBaseTimes[circuit] + nextRandom(50);
                    raceResults[i][0] = i;
                    raceResults[i][1] = rivalTimes[i];
                    if (nextRandom(100) < 10) {
                        rivalTimes[i] = rivalTimes[i] + 100;
                        raceResults[i][2] = nextRandom(2) + 1;
                    } else {
                        raceResults[i][2] = 0;
                    }
                } else if (i <= 5) {
                    if (difficulty == 0) {
                        rivalTimes[i] = rivalBaseTimes[circuit] + nextRandom(150);
                    } else {
                        rivalTimes[i] = rivalBaseTimes[circuit] + nextRandom(100);
                    }
                    raceResults[i][0] = i;
                    raceResults[i][1] = rivalTimes[i];
                    if (nextRandom(100) < 20) {
                        rivalTimes[i] = rivalTimes[i] + 100;
                        raceResults[i][2] = nextRandom(2) + 1;
                    } else {
                        raceResults[i][2] = 0;
                    }
                } else {
                    if (difficulty == 0) {
                        rivalTimes[i] = rivalBaseTimes[circuit] + nextRandom(200);
                    } else {
                        rivalTimes[i] = rivalBaseTimes[circuit] + nextRandom(150);
                    }
                    raceResults[i][0] = i;
                    raceResults[i][1] = rivalTimes[i];
                    if (nextRandom(100) < 30) {
                        rivalTimes[i] = rivalTimes[i] + 100;
                        raceResults[i][2] = nextRandom(2) + 1;
                    } else {
                        raceResults[i][2] = 0;
                    }
                }
            }
        }
        sortRows(raceResults, 1, 0, raceResults.length - 1, false);
        if (difficulty == 0) {
            timeLeft = checkpointTimes[circuit][0];
        } else {
            timeLeft = checkpointTimesHard[circuit][0];
        }
        if (cheatUnlocked) {
            timeLeft = 69600;
        }
        raceTime = 0;
        recordCount = 0;
        tutorialStep = 0;
        checkpointsLed = 0;
        obstacleHits = 0;
        crashCount = 0;
        bumpCount = 0;
        player.tyreWear = 0;
        player.tyreType = tyreType;
        switch (tyreType) {
            case 0:
                if (weather != 3 && weather != 2) {
                    player.tyreWearTime = 2400;
                    break;
                }
                player.tyreWearTime = -1;
                player.tyreWear = 2;
                break;
            case 1:
                if (weather != 3 && weather != 2) {
                    player.tyreWearTime = 4800;
                    break;
                }
                player.tyreWearTime = -1;
                player.tyreWear = 2;
                break;
            case 2:
                if (weather != 3 && weather != 2) {
                    player.tyreWearTime = 1200;
                    break;
                }
                player.tyreWearTime = -1;
                player.tyreWear = 0;
                break;
            default:
                break;
        }
        if (replayPlayer != null) {
            replayPlayer.tyreWear = 0;
            if (onlineGhost) {
                replayPlayer.tyreType = ghostTyreType;
            } else {
                replayPlayer.tyreType = replayTyreTypes[circuit];
            }
            switch (replayPlayer.tyreType) {
                case 0:
                    if (weather != 3 && weather != 2) {
                        replayPlayer.tyreWearTime = 2400;
                        break;
                    }
                    replayPlayer.tyreWearTime = -1;
                    replayPlayer.tyreWear = 2;
                    break;
                case 1:
                    if (weather != 3 && weather != 2) {
                        replayPlayer.tyreWearTime = 4800;
                        break;
                    }
                    replayPlayer.tyreWearTime = -1;
                    replayPlayer.tyreWear = 2;
                    break;
                case 2:
                    if (weather != 3 && weather != 2) {
                        replayPlayer.tyreWearTime = 1200;
                        break;
                    }
                    replayPlayer.tyreWearTime = -1;
                    replayPlayer.tyreWear = 0;
                    break;
                default:
                    break;
            }
        }
        if (gameMode != 2) {
            raceStartTime = now;
        }
    }

    public static void computePosition(int time, int checkpoints) {
        int[] times = new int[raceResults.length];
        for (int i = 0; i < raceResults.length - 1; i++) {
            if (difficulty == 0) {
                times[i] = checkpoints * raceResults[i][1] / checkpointTimes[circuit].length;
            } else {
                times[i] = checkpoints * raceResults[i][1] / checkpointTimesHard[circuit].length;
            }
        }
        int index;
        if (times[0] == 0) {
            index = 1;
        } else {
            index = 0;
        }
        boolean found = false;
        while (index < times.length - 1 && !found) {
            if (time <= times[index]) {
                found = true;
                continue;
            }
            index++;
        }
        if (times[0] == 0) {
            racePosition = index - 1;
        } else {
            racePosition = index;
        }
        if (racePosition == 0) {
            positionGap = times[racePosition + 1] - time;
        } else {
            positionGap = time - times[racePosition - 1];
        }
        racePosition++;
    }

    private static void updateAchievements() {
        if (cheatUnlocked) {
            achievements[0] = true;
        }
        if (championshipRaceWins > 0 || championshipRaceWinsHard > 0) {
            achievements[3] = true;
        }
        if (championshipRaceWins >= 3) {
            achievements[4] = true;
        }
        if (championshipRaceWins >= 8) {
            achievements[5] = true;
        }
        if (championshipRaceWins >= 15) {
            achievements[6] = true;
        }
        if (championshipRaceWinsHard > 0) {
            achievements[7] = true;
        }
        if (championshipRaceWinsHard >= 3) {
            achievements[8] = true;
        }
        if (championshipRaceWinsHard >= 8) {
            achievements[9] = true;
        }
        if (championshipRaceWinsHard >= 15) {
            achievements[10] = true;
        }
        if (timeTrialRecords > 0) {
            achievements[11] = true;
        }
        if (timeTrialRecords >= 5) {
            achievements[12] = true;
        }
        if (timeTrialRecords >= 10) {
            achievements[13] = true;
        }
        if (timeTrialRecordsHard > 0) {
            achievements[14] = true;
        }
        if (timeTrialRecordsHard >= 5) {
            achievements[15] = true;
        }
        if (timeTrialRecordsHard >= 10) {
            achievements[16] = true;
        }
        if (checkpointsLedTotal >= 10) {
            achievements[17] = true;
        }
        if (checkpointsLedTotal >= 25) {
            achievements[18] = true;
        }
        if (checkpointsLedTotal >= 50) {
            achievements[19] = true;
        }
        if (checkpointsLedTotal >= 100) {
            achievements[20] = true;
        }
        if (checkpointsLedTotal >= 200) {
            achievements[21] = true;
        }
        if (crashCount >= 2) {
            achievements[26] = true;
        }
        for (int i = 0; i < 16; i++) {
            if (circuitRecordCounts[i] > 0) {
                achievements[27] = true;
            }
            if (circuitRecordCounts[i] > 1) {
                achievements[28] = true;
            }
            if (circuitRecordCounts[i] > 4) {
                achievements[29] = true;
            }
        }
        achievementCount = 0;
        achievementScore = 0;
        for (int i = 0; i < achievements.length; i++) {
            if (achievements[i]) {
                achievementCount++;
                achievementScore += achievementPoints[i];
            }
        }
    }

    private static void saveData(String name) {
        updateAchievements();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            StringBuffer buffer = new StringBuffer();
            // all values are stored as one '#'-separated string
            if (name.startsWith("DANI")) {
                for (int i = 0; i < bestTimes.length; i++) {
                    buffer.append(bestTimes[i]);
                    buffer.append("#");
                }
                if (GameRenderer.playerName == null) {
                    GameRenderer.playerName = "";
                }
                if (GameRenderer.playerCode == null) {
                    GameRenderer.playerCode = "";
                }
                buffer.append(GameRenderer.playerName);
                buffer.append("#");
                buffer.append(GameRenderer.playerCode);
                buffer.append("#");
                buffer.append(carType);
                buffer.append("#");
                buffer.append(difficulty);
                buffer.append("#");
                buffer.append(championshipCircuit);
                buffer.append("#");
                for (int i = 0; i < 15; i++) {
                    buffer.append(standings[i][0]);
                    buffer.append("#");
                    buffer.append(standings[i][1]);
                    buffer.append("#");
                    buffer.append(standings[i][2]);
                    buffer.append("#");
                }
                buffer.append(championshipRaceWins);
                buffer.append("#");
                buffer.append(championshipRaceWinsHard);
                buffer.append("#");
                buffer.append(timeTrialRecords);
                buffer.append("#");
                buffer.append(timeTrialRecordsHard);
                buffer.append("#");
                buffer.append(checkpointsLedTotal);
                buffer.append("#");
                for (int i = 0; i < circuitRecordCounts.length; i++) {
                    buffer.append(circuitRecordCounts[i]);
                    buffer.append("#");
                }
                for (int i = 0; i < achievements.length; i++) {
                    buffer.append(achievements[i]);
                    buffer.append("#");
                }
            }
            out.writeUTF(buffer.toString());
            Tools.saveRecord(name, bytes);
            out.close();
        } catch (IOException e) {
        }
    }

    private static void loadData(String name) {
        DataInputStream in = Tools.loadRecord(name);
        if (in == null) {
            saveData(name);
            return;
        }
        try {
            String data = in.readUTF();
            in.close();
            parsePos = 0;
            if (name.startsWith("DANI")) {
                for (int i = 0; i < bestTimes.length; i++) {
                    bestTimes[i] = Integer.parseInt(nextToken(data));
                }
                GameRenderer.playerName = nextToken(data);
                GameRenderer.playerCode = nextToken(data);
                carType = Integer.parseInt(nextToken(data));
                difficulty = (byte) Integer.parseInt(nextToken(data));
                championshipCircuit = Integer.parseInt(nextToken(data));
                circuit = championshipCircuit;
                for (int i = 0; i < 15; i++) {
                    standings[i][0] = Integer.parseInt(nextToken(data));
                    standings[i][1] = Integer.parseInt(nextToken(data));
                    standings[i][2] = Integer.parseInt(nextToken(data));
                }
                championshipRaceWins = Integer.parseInt(nextToken(data));
                championshipRaceWinsHard = Integer.parseInt(nextToken(data));
                timeTrialRecords = Integer.parseInt(nextToken(data));
                timeTrialRecordsHard = Integer.parseInt(nextToken(data));
                checkpointsLedTotal = Integer.parseInt(nextToken(data));
                for (int i = 0; i < circuitRecordCounts.length; i++) {
                    circuitRecordCounts[i] = Integer.parseInt(nextToken(data));
                }
                for (int i = 0; i < achievements.length; i++) {
                    achievements[i] = parseBoolean(nextToken(data));
                }
            }
        } catch (Exception e) {
        }
    }

    private static void loadCircuitReplay(int index) {
        DataInputStream in = Tools.loadRecord("DANI_CIRCUIT" + index);
        try {
            String data = in.readUTF();
            in.close();
            parsePos = 0;
            for (int i = 0; i < circuitReplays[index].length; i++) {
                circuitReplays[index][i] = Byte.parseByte(nextToken(data));
            }
            replayTyreTypes[index] = (byte) Integer.parseInt(nextToken(data));
        } catch (Exception e) {
        }
    }

    private static void saveCircuitReplay(int index) {
        String name = "DANI_CIRCUIT" + index;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            StringBuffer buffer = new StringBuffer();
            parsePos = 0;
            for (int i = 0; i < circuitReplays[index].length; i++) {
                buffer.append(circuitReplays[index][i]);
                buffer.append("#");
            }
            buffer.append(replayTyreTypes[index]);
            buffer.append("#");
            out.writeUTF(buffer.toString());
            Tools.saveRecord(name, bytes);
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * Packs the recorded frames (two bytes each) followed by the recorded actions.
     */
    private static byte[] packReplay() {
        byte[] data = new byte[1500];
        for (int i = 0; i < recordFrames.length; i++) {
            data[2 * i] = (byte) (recordFrames[i] >>> 8);
            data[2 * i + 1] = (byte) (recordFrames[i] & 0xff);
        }
        for (int i = recordFrames.length * 2; i < recordActions.length + recordFrames.length * 2; i++) {
            data[i] = recordActions[i - recordFrames.length * 2];
        }
        return data;
    }

    private static void unpackReplay(byte[] data) {
        for (int i = 0; i < replayFrames.length; i++) {
            replayFrames[i] = (short) (data[2 * i] << 8 | data[2 * i + 1] & 0xff);
        }
        for (int i = 0; i < replayActions.length; i++) {
            replayActions[i] = data[replayFrames.length * 2 + i];
        }
    }

    public final void loadPieces() {
        GameRenderer.pieceTiles = new short[GameRenderer.pieceCount][];
        GameRenderer.pieceColumns = new short[GameRenderer.pieceCount];
        GameRenderer.pieceWidths = new short[GameRenderer.pieceCount];
        GameRenderer.pieceHeights = new short[GameRenderer.pieceCount];
        levelLinks = new short[GameRenderer.pieceCount][];
        levelTriggers = new short[GameRenderer.pieceCount][];
        levelRegions = new short[GameRenderer.pieceCount][];
        DataInputStream in = new DataInputStream(GameRenderer.assetLoader.openResource("dani.bin"));
        for (int i = 0; i < GameRenderer.pieceCount; i++) {
            loadPiece(in, i);
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean loadPiece(DataInputStream in, int index) {
        try {
            if (in != null) {
                short columns = (short) in.readByte();
                short rows = (short) in.readByte();
                GameRenderer.pieceColumns[index] = columns;
                GameRenderer.pieceWidths[index] = (short) (columns * GameRenderer.tileSize);
                GameRenderer.pieceHeights[index] = (short) (rows * GameRenderer.tileSize);
                GameRenderer.pieceTiles[index] = new short[columns * rows];
                for (int i = 0; i < GameRenderer.pieceTiles[index].length; i++) {
                    GameRenderer.pieceTiles[index][i] = (short) in.readByte();
                }
                byte linkCount = in.readByte();
                levelLinks[index] = new short[linkCount * 2];
                for (int i = 0; i < linkCount * 2; i += 2) {
                    levelLinks[index][i] = in.readShort();
                    levelLinks[index][i + 1] = in.readShort();
                }
                byte triggerCount = in.readByte();
                levelTriggers[index] = new short[triggerCount * 2];
                for (int i = 0; i < triggerCount * 2; i += 2) {
                    levelTriggers[index][i] = in.readShort();
                    levelTriggers[index][i + 1] = in.readShort();
                }
                byte regionCount = in.readByte();
                levelRegions[index] = new short[regionCount * 2];
                for (int i = 0; i < regionCount * 2; i += 2) {
                    levelRegions[index][i] = in.readShort();
                    levelRegions[index][i + 1] = in.readShort();
                }
            }
        } catch (IOException e) {
            System.err.println("I/O ERROR!! ERROR found while LOADING levels");
            e.printStackTrace();
        }
        return true;
    }

    public static boolean loadMap(String name) {
        if (readMap(name)) {
            if (GameRenderer.mapOrientation == 1) {
                GameRenderer.segmentTable = sortRecords(GameRenderer.segmentTable, GameRenderer.xIndexOffset,
                        GameRenderer.recordStride, GameRenderer.xIndexOffset, GameRenderer.segmentTable.length - 2);
                GameRenderer.objectList = sortRecords(GameRenderer.objectList, GameRenderer.xIndexOffset,
                        GameRenderer.recordStride, GameRenderer.xIndexOffset, GameRenderer.objectList.length - 2);
            } else {
                GameRenderer.segmentTable = sortRecords(GameRenderer.segmentTable, GameRenderer.yIndexOffset,
                        GameRenderer.recordStride, GameRenderer.yIndexOffset, GameRenderer.segmentTable.length - 1);
                GameRenderer.objectList = sortRecords(GameRenderer.objectList, GameRenderer.yIndexOffset,
                        GameRenderer.recordStride, GameRenderer.yIndexOffset, GameRenderer.objectList.length - 1);
            }
        }
        return true;
    }

    private static boolean readMap(String name) {
        boolean valid = true;
        try {
            DataInputStream in = new DataInputStream(GameRenderer.assetLoader.openResource(name));
            GameRenderer.mapOrientation = (short) in.readByte();
            GameRenderer.mapOrientation = 2;
            int objectsSize = in.readShort() * 3;
            GameRenderer.segmentTable = new short[objectsSize];
            for (int i = 0; i < GameRenderer.segmentTable.length; i += 3) {
                if (i < objectsSize) {
                    GameRenderer.segmentTable[i] = (short) in.readByte();
                    GameRenderer.segmentTable[i + 1] = in.readShort();
                    GameRenderer.segmentTable[i + 2] = in.readShort();
                } else {
                    GameRenderer.segmentTable[i] = 0;
                    GameRenderer.segmentTable[i + 1] = 0;
                    GameRenderer.segmentTable[i + 2] = 0;
                }
            }
            if (in.readByte() != -1) {
                valid = false;
            }
            int itemsSize = in.readShort() * 3;
            GameRenderer.objectList = new short[itemsSize];
            for (int i = 0; i < GameRenderer.objectList.length; i += 3) {
                if (i < itemsSize) {
                    GameRenderer.objectList[i] = (short) in.readByte();
                    GameRenderer.objectList[i + 1] = in.readShort();
                    GameRenderer.objectList[i + 2] = in.readShort();
                    // type 27 marks a randomly chosen object
                    if (GameRenderer.objectList[i] == 27) {
                        GameRenderer.objectList[i] = (short) randomObjectType();
                    }
                } else {
                    GameRenderer.objectList[i] = 0;
                    GameRenderer.objectList[i + 1] = 0;
                    GameRenderer.objectList[i + 2] = 0;
                }
            }
            if (in.readByte() != -1) {
                valid = false;
            }
            int linesSize = in.readShort() * 4;
            GameRenderer.checkpointLinesLength = linesSize;
            GameRenderer.checkpointLines = new short[linesSize];
            for (int i = 0; i < GameRenderer.checkpointLines.length; i += 4) {
                if (i < linesSize) {
                    GameRenderer.checkpointLines[i] = in.readShort();
                    GameRenderer.checkpointLines[i + 1] = in.readShort();
                    GameRenderer.checkpointLines[i + 2] = in.readShort();
                    GameRenderer.checkpointLines[i + 3] = in.readShort();
                } else {
                    GameRenderer.checkpointLines[i] = 0;
                    GameRenderer.checkpointLines[i + 1] = 0;
                    GameRenderer.checkpointLines[i + 2] = 0;
                    GameRenderer.checkpointLines[i + 3] = 0;
                }
            }
            if (in.readByte() != -1) {
                valid = false;
            }
            int regionsSize = in.readShort() * 5;
            GameRenderer.triggerLines = new short[regionsSize];
            for (int i = 0; i < GameRenderer.triggerLines.length; i += 5) {
                if (i < regionsSize) {
                    GameRenderer.triggerLines[i] = (short) in.readByte();
                    GameRenderer.triggerLines[i + 1] = in.readShort();
                    GameRenderer.triggerLines[i + 2] = in.readShort();
                    GameRenderer.triggerLines[i + 3] = in.readShort();
                    GameRenderer.triggerLines[i + 4] = in.readShort();
                } else {
                    GameRenderer.triggerLines[i] = 0;
                    GameRenderer.triggerLines[i + 1] = 0;
                    GameRenderer.triggerLines[i + 2] = 0;
                    GameRenderer.triggerLines[i + 3] = 0;
                    GameRenderer.triggerLines[i + 4] = 0;
                }
            }
            if (in.readByte() != -1) {
                valid = false;
            }
            if (in.readByte() != -2) {
                valid = false;
            }
            in.close();
            return valid;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void loadTexts() {
        texts = null;
        collectGarbage();
        texts = Tools.loadStrings(GameRenderer.assetLoader.openResource("texts.dat"), 320);
        texts[182] = Tools.replace(texts[182], "$SERIAL$", "LQNS63002");
        texts[182] = Tools.replace(texts[182], "$VERSION$", midlet.getAppProperty("MIDlet-Version"));
        for (int i = 0; i < 30; i++) {
            achievementNames[i] = texts[183 + 2 * i];
            achievementDescriptions[i] = texts[183 + 2 * i + 1];
            achievements[i] = false;
            achievementVisible[i] = true;
        }
    }

    private static byte randomObjectType() {
        return (byte) (nextRandom(17) + 3 + 52);
    }

    private static boolean parseBoolean(String value) {
        return value.equals("true");
    }

    /**
     * Returns the next '#'-terminated token of the saved data.
     */
    private static String nextToken(String data) {
        if (data == null) {
            return "0";
        }
        String token = "";
        while (data.charAt(parsePos) != '#') {
            token = token + data.charAt(parsePos);
            parsePos++;
        }
        parsePos++;
        return token;
    }

    private static short[] copyShorts(short[] source) {
        short[] copy = new short[source.length];
        for (short i = 0; i < source.length; i++) {
            copy[i] = source[i];
        }
        return copy;
    }

    private static byte[] copyBytes(byte[] source) {
        byte[] copy = new byte[source.length];
        for (short i = 0; i < source.length; i++) {
            copy[i] = source[i];
        }
        return copy;
    }

    public static int findObject(short[] records, int start, int x, int y) {
        int index = start;
        if (GameRenderer.mapOrientation == 1) {
            for (; index < records.length && records[index + GameRenderer.xIndexOffset] <= x
                    && GameRenderer.blockWidth + records[index + GameRenderer.xIndexOffset] >= x; index += GameRenderer.recordStride) {
                if (GameRenderer.rectsOverlap(x, y, GameRenderer.tileSize, GameRenderer.tileSize,
                        records[index + GameRenderer.xIndexOffset], records[index + GameRenderer.yIndexOffset],
                        GameRenderer.pieceWidths[records[index]], GameRenderer.pieceHeights[records[index]])) {
                    return index;
                }
            }
            return GameRenderer.noValue;
        }
        for (; index < records.length && records[index + GameRenderer.yIndexOffset] <= y
                && GameRenderer.blockHeight + records[index + GameRenderer.yIndexOffset] >= y; index += GameRenderer.recordStride) {
            if (GameRenderer.rectsOverlap(x, y, GameRenderer.tileSize, GameRenderer.tileSize,
                    records[index + GameRenderer.xIndexOffset], records[index + GameRenderer.yIndexOffset],
                    GameRenderer.pieceWidths[records[index]], GameRenderer.pieceHeights[records[index]])) {
                return index;
            }
        }
        return GameRenderer.noValue;
    }

    /**
     * Binary search over records sorted in descending order of the given field.
     */
    public static int findFirstIndex(short[] records, int offset, int stride, int value) {
        int low = 0;
        int high = records.length / stride - 1;
        while (low < high) {
            int middle = (low + high) / 2;
            if (records[middle * stride + offset] <= value) {
                high = middle;
                continue;
            }
            low = middle + 1;
        }
        return low * stride;
    }

    /**
     * Quicksort of fixed-size records in descending order of the field at low's offset.
     */
    private static short[] sortRecords(short[] records, int offset, int stride, int low, int high) {
        if (low < high) {
            short pivot = records[low];
            int left = low + stride;
            int right = high;
            boolean scanning = true;
            while (scanning) {
                for (; left < high && records[left] >= pivot; left += stride) {
                }
                for (; right > low && records[right] < pivot; right -= stride) {
                }
                if (left < right) {
                    swapRecords(records, offset, stride, left, right);
                    continue;
                }
                scanning = false;
            }
            if (records[right] > pivot) {
                swapRecords(records, offset, stride, right, low);
            }
            return sortRecords(sortRecords(records, offset, stride, low, right - stride), offset, stride,
                    right + stride, high);
        }
        return records;
    }

    /**
     * Quicksort of table rows by one column, swapping whole rows.
     */
    private static int[][] sortRows(int[][] rows, int column, int low, int high, boolean descending) {
        if (low < high) {
            int right;
            if (descending) {
                int pivot = rows[low][column];
                int left = low;
                right = high;
                boolean scanning = true;
                while (scanning) {
                    for (; left < high && rows[left][column] >= pivot; left++) {
                    }
                    for (; right > low && rows[right][column] < pivot; right--) {
                    }
                    if (left < right) {
                        for (int i = 0; i < rows[left].length; i++) {
                            rows[left][i] ^= rows[right][i];
                            rows[right][i] ^= rows[left][i];
                            rows[left][i] ^= rows[right][i];
                        }
                        continue;
                    }
                    scanning = false;
                }
                if (rows[right][column] > pivot) {
                    for (int i = 0; i < rows[left].length; i++) {
                        rows[low][i] ^= rows[right][i];
                        rows[right][i] ^= rows[low][i];
                        rows[low][i] ^= rows[right][i];
                    }
                }
            } else {
                int pivot = rows[low][column];
                int left = low;
                right = high;
                boolean scanning = true;
                while (scanning) {
                    for (; left < high && rows[left][column] <= pivot; left++) {
                    }
                    for (; right > low && rows[right][column] > pivot; right--) {
                    }
                    if (left < right) {
                        for (int i = 0; i < rows[left].length; i++) {
                            rows[left][i] ^= rows[right][i];
                            rows[right][i] ^= rows[left][i];
                            rows[left][i] ^= rows[right][i];
                        }
                        continue;
                    }
                    scanning = false;
                }
                if (rows[right][column] < pivot) {
                    for (int i = 0; i < rows[left].length; i++) {
                        rows[low][i] ^= rows[right][i];
                        rows[right][i] ^= rows[low][i];
                        rows[low][i] ^= rows[right][i];
                    }
                }
            }
            return sortRows(sortRows(rows, column, low, right - 1, descending), column, right + 1, high, descending);
        }
        return rows;
    }

    private static void swapRecords(short[] records, int offset, int stride, int first, int second) {
        for (int i = -offset; i < stride - offset; i++) {
            records[first + i] ^= records[second + i];
            records[second + i] ^= records[first + i];
            records[first + i] ^= records[second + i];
        }
    }

    private static void handleMenuKeys() {
        while (inputQueue.hasKeys) {
            lastKey = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                inputQueue.reset();
                continue;
            }
            checkCheatCode(lastKey);
            switch (gameState) {
                case 5:
                    handleMainMenuKeys(lastKey);
                    break;
                case 13:
                    handleModeKeys(lastKey);
                    break;
                case 14:
                case 19:
                    handleOptionsKeys(lastKey);
                    break;
                case 15:
                case 16:
                case 17:
                    handleSelectionKeys(lastKey);
                    break;
                case 18:
                    handlePauseKeys(lastKey);
                    break;
                case 21:
                    handleRankingKeys(lastKey);
                    break;
                case 26:
                    handleDifficultyKeys(lastKey);
                    break;
                case 40:
                    handleChampionshipMenuKeys(lastKey);
                    break;
                case 43:
                    handleMapKeys();
                    break;
                case 45:
                case 46:
                case 47:
                    handleChampionshipKeys(lastKey);
                    break;
                case 50:
                    handleAchievementKeys(lastKey);
                    break;
                case 51:
                    handleAchievementDetailKeys(lastKey);
                    break;
                case 61:
                    handleScoreMenuKeys(lastKey);
                    break;
                default:
                    break;
            }
        }
    }

    private static void handleChampionshipKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (gameState == 16) {
                    if (gameMode == 1) {
                        championshipCircuit = 0;
                        circuit = 0;
                        weather = circuitWeather[championshipCircuit];
                        surface = circuitSurfaces[championshipCircuit];
                        break;
                    }
                    circuit = GameRenderer.optionIndex;
                    weather = GameRenderer.tertiaryIndex;
                    surface = GameRenderer.secondaryIndex;
                    localView = true;
                    ghostEnabled = true;
                    changeState((byte) 21, false);
                    return;
                }
                if (gameState == 17) {
                    carType = GameRenderer.optionIndex;
                    if (carType != 0 && (carType != 1 || !achievements[0])) {
                        return;
                    }
                    if (gameMode == 1) {
                        GameRenderer.scrollIndex = 0;
                        changeState((byte) 45, false);
                        return;
                    }
                    changeState((byte) 15, false);
                    return;
                }
                if (gameState == 15) {
                    tyreType = GameRenderer.optionIndex;
                    gearbox = GameRenderer.secondaryIndex;
                    if (gameMode == 1) {
                        surface = circuitSurfaces[circuit];
                        weather = circuitWeather[circuit];
                        break;
                    }
                    if (ghostEnabled && bestTimes[circuit] > 0 || onlineGhost) {
                        ghostRace = true;
                        changeState((byte) 11, true);
                        return;
                    }
                    changeState((byte) 8, true);
                    return;
                }
                if (gameState == 45) {
                    GameRenderer.scrollIndex = 0;
                    changeState((byte) 43, false);
                    return;
                }
                if (gameState == 46) {
                    GameRenderer.scrollIndex = 0;
                    changeState((byte) 47, false);
                    return;
                }
                if (gameState == 47) {
                    if (championshipCircuit == 14) {
                        if (carType == 1) {
                            if (standings[0][0] == 0) {
                                achievements[2] = true;
                            }
                        } else if (difficulty == 0) {
                            if (standings[0][0] == 0) {
                                achievements[0] = true;
                            }
                        } else if (standings[0][0] == 0) {
                            achievements[1] = true;
                        }
                        GameRenderer.textVisibleLines = 5;
                        changeState((byte) 48, false);
                        return;
                    }
                    championshipCircuit++;
                    circuit++;
                    GameRenderer.scrollIndex = 0;
                    changeState((byte) 45, false);
                    return;
                }
                return;
            case '\u0001':
                if (gameState == 17) {
                    if (gameMode == 1) {
                        GameRenderer.focusIndex = 0;
                        changeState((byte) 40, false);
                        return;
                    }
                    changeState((byte) 21, false);
                    return;
                }
                if (gameState == 15) {
                    if (gameMode == 1) {
                        changeState((byte) 43, false);
                        return;
                    }
                    changeState((byte) 17, false);
                    return;
                }
                if (gameState == 16) {
                    GameRenderer.focusIndex = 1;
                    changeState((byte) 13, false);
                    return;
                }
                if (gameState == 45) {
                    GameRenderer.scrollIndex = 0;
                    changeState((byte) 25, false);
                    return;
                }
                if (gameState == 46 || gameState != 47) {
                    break;
                }
                return;
            case '\u0003':
            case '4':
                if (gameState != 46 && gameState != 47 && gameState != 45) {
                    if (GameRenderer.focusIndex == 0) {
                        if (GameRenderer.optionIndex == 0) {
                            GameRenderer.optionIndex = GameRenderer.optionLabels.length - 1;
                        } else {
                            GameRenderer.optionIndex--;
                        }
                    } else if (GameRenderer.focusIndex == 1) {
                        if (GameRenderer.secondaryIndex == 0) {
                            GameRenderer.secondaryIndex = GameRenderer.secondaryLabels.length - 1;
                        } else {
                            GameRenderer.secondaryIndex--;
                        }
                    } else if (GameRenderer.focusIndex == 2) {
                        if (GameRenderer.tertiaryIndex == 0) {
                            GameRenderer.tertiaryIndex = GameRenderer.tertiaryLabels.length - 1;
                        } else if (GameRenderer.tertiaryIndex == 3 && GameRenderer.secondaryIndex == 3) {
                            GameRenderer.tertiaryIndex -= 2;
                        } else {
                            GameRenderer.tertiaryIndex--;
                        }
                    }
                    if (GameRenderer.tertiaryIndex == 1) {
                        GameRenderer.tertiaryIndex = 0;
                    }
                    if (GameRenderer.tertiaryIndex == 3 && (GameRenderer.secondaryIndex == 0
                            || GameRenderer.secondaryIndex == 1 || GameRenderer.secondaryIndex == 2)) {
                        GameRenderer.tertiaryIndex = 2;
                        return;
                    }
                    if (GameRenderer.tertiaryIndex == 2 && GameRenderer.secondaryIndex == 3) {
                        GameRenderer.tertiaryIndex = 3;
                        return;
                    }
                }
                return;
            case '\u0004':
            case '6':
                if (gameState != 46 && gameState != 47 && gameState != 45) {
                    if (GameRenderer.focusIndex == 0) {
                        if (GameRenderer.optionIndex == GameRenderer.optionLabels.length - 1) {
                            GameRenderer.optionIndex = 0;
                        } else {
                            GameRenderer.optionIndex++;
                        }
                    } else if (GameRenderer.focusIndex == 1) {
                        if (GameRenderer.secondaryIndex == GameRenderer.secondaryLabels.length - 1) {
                            GameRenderer.secondaryIndex = 0;
                        } else {
                            GameRenderer.secondaryIndex++;
                        }
                    } else if (GameRenderer.focusIndex == 2) {
                        if (GameRenderer.tertiaryIndex == GameRenderer.tertiaryLabels.length - 1) {
                            GameRenderer.tertiaryIndex = 0;
                        } else if (GameRenderer.tertiaryIndex == 2 && (GameRenderer.secondaryIndex == 0
                                || GameRenderer.secondaryIndex == 1 || GameRenderer.secondaryIndex == 2)) {
                            GameRenderer.tertiaryIndex = 0;
                        } else {
                            GameRenderer.tertiaryIndex++;
                        }
                    }
                    if (GameRenderer.tertiaryIndex == 1) {
                        GameRenderer.tertiaryIndex = 2;
                    }
                    if (GameRenderer.tertiaryIndex == 3 && (GameRenderer.secondaryIndex == 0
                            || GameRenderer.secondaryIndex == 1 || GameRenderer.secondaryIndex == 2)) {
                        GameRenderer.tertiaryIndex = 2;
                        return;
                    }
                    if (GameRenderer.tertiaryIndex == 2 && GameRenderer.secondaryIndex == 3) {
                        GameRenderer.tertiaryIndex = 3;
                        return;
                    }
                }
                return;
            case '\u0005':
            case '2':
                GameRenderer.scrollIndex--;
                if (GameRenderer.scrollIndex < 0) {
                    GameRenderer.scrollIndex = 0;
                    return;
                }
                return;
            case '\u0006':
            case '8':
                if (gameState == 46) {
                    GameRenderer.scrollIndex++;
                    if (GameRenderer.scrollIndex > 15 - GameRenderer.pageSize) {
                        GameRenderer.scrollIndex = 15 - GameRenderer.pageSize;
                        return;
                    }
                    return;
                }
                if (gameState == 47) {
                    GameRenderer.scrollIndex++;
                    if (GameRenderer.scrollIndex > 15 - GameRenderer.pageSize) {
                        GameRenderer.scrollIndex = 15 - GameRenderer.pageSize;
                        return;
                    }
                    return;
                }
                GameRenderer.scrollIndex++;
                if (GameRenderer.scrollIndex > 8) {
                    GameRenderer.scrollIndex = 8;
                    return;
                }
                return;
            default:
                return;
        }
        changeState((byte) 8, true);
    }

    private static void handleSelectionKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (gameState == 16) {
                    if (gameMode == 1) {
                        championshipCircuit = 0;
                        circuit = 0;
                        weather = circuitWeather[championshipCircuit];
                        surface = circuitSurfaces[championshipCircuit];
                        break;
                    }
                    circuit = GameRenderer.optionIndex;
                    weather = GameRenderer.tertiaryIndex;
                    surface = surfaceOptions[GameRenderer.secondaryIndex];
                    localView = true;
                    ghostEnabled = true;
                    changeState((byte) 21, false);
                    return;
                }
                if (gameState == 17) {
                    carType = GameRenderer.optionIndex;
                    if (carType != 0 && (carType != 1 || !achievements[0])) {
                        return;
                    }
                    if (gameMode == 1) {
                        GameRenderer.scrollIndex = 0;
                        changeState((byte) 45, false);
                        return;
                    }
                    changeState((byte) 15, false);
                    return;
                }
                if (gameState == 15) {
                    tyreType = GameRenderer.optionIndex;
                    gearbox = GameRenderer.secondaryIndex;
                    if (gameMode == 1) {
                        surface = circuitSurfaces[circuit];
                        weather = circuitWeather[circuit];
                        break;
                    }
                    if (ghostEnabled && bestTimes[circuit] > 0 || onlineGhost) {
                        ghostRace = true;
                        changeState((byte) 11, true);
                        return;
                    }
                    changeState((byte) 8, true);
                    return;
                }
                if (gameState == 45) {
                    changeState((byte) 43, false);
                    return;
                }
                if (gameState == 46) {
                    GameRenderer.scrollIndex = 0;
                    changeState((byte) 47, false);
                    return;
                }
                if (gameState == 47) {
                    if (championshipCircuit == 14) {
                        if (carType == 1) {
                            if (standings[0][0] == 0) {
                                achievements[2] = true;
                            }
                        } else if (difficulty == 0) {
                            if (standings[0][0] == 0) {
                                achievements[0] = true;
                            }
                        } else if (standings[0][0] == 0) {
                            achievements[1] = true;
                        }
                        GameRenderer.textVisibleLines = 5;
                        changeState((byte) 48, false);
                        return;
                    }
                    championshipCircuit++;
                    circuit++;
                    GameRenderer.scrollIndex = 0;
                    changeState((byte) 45, false);
                    return;
                }
                return;
            case '\u0001':
                if (gameState == 17) {
                    if (gameMode == 1) {
                        GameRenderer.focusIndex = 0;
                        changeState((byte) 40, false);
                        return;
                    }
                    changeState((byte) 21, false);
                    return;
                }
                if (gameState == 15) {
                    if (gameMode == 1) {
                        changeState((byte) 43, false);
                        return;
                    }
                    changeState((byte) 17, false);
                    return;
                }
                if (gameState == 16) {
                    GameRenderer.focusIndex = 1;
                    changeState((byte) 13, false);
                    return;
                }
                if (gameState == 45) {
                    changeState((byte) 25, false);
                    return;
                }
                if (gameState == 46) {
                    SoundPlayer.stopAll();
                    break;
                }
                if (gameState == 47) {
                    changeState((byte) 5, false);
                    return;
                }
                break;
            case '\u0003':
            case '4':
                if (GameRenderer.focusIndex == 0) {
                    if (GameRenderer.optionIndex == 0) {
                        GameRenderer.optionIndex = GameRenderer.optionLabels.length - 1;
                    } else {
                        GameRenderer.optionIndex--;
                    }
                } else if (GameRenderer.focusIndex == 1) {
                    if (GameRenderer.secondaryIndex == 0) {
                        GameRenderer.secondaryIndex = GameRenderer.secondaryLabels.length - 1;
                    } else {
                        GameRenderer.secondaryIndex--;
                    }
                } else if (GameRenderer.focusIndex == 2) {
                    if (GameRenderer.tertiaryIndex == 0) {
                        GameRenderer.tertiaryIndex = GameRenderer.tertiaryLabels.length - 1;
                    } else if (GameRenderer.tertiaryIndex == 3 && GameRenderer.secondaryIndex == 3) {
                        GameRenderer.tertiaryIndex -= 2;
                    } else {
                        GameRenderer.tertiaryIndex--;
                    }
                }
                if (GameRenderer.tertiaryIndex == 1) {
                    GameRenderer.tertiaryIndex = 0;
                }
                if (GameRenderer.tertiaryIndex == 3 && (GameRenderer.secondaryIndex == 0
                        || GameRenderer.secondaryIndex == 1 || GameRenderer.secondaryIndex == 2)) {
                    GameRenderer.tertiaryIndex = 2;
                    return;
                }
                if (GameRenderer.tertiaryIndex == 2 && GameRenderer.secondaryIndex == 3) {
                    GameRenderer.tertiaryIndex = 3;
                    return;
                }
                return;
            case '\u0004':
            case '6':
                if (GameRenderer.focusIndex == 0) {
                    if (GameRenderer.optionIndex == GameRenderer.optionLabels.length - 1) {
                        GameRenderer.optionIndex = 0;
                    } else {
                        GameRenderer.optionIndex++;
                    }
                } else if (GameRenderer.focusIndex == 1) {
                    if (GameRenderer.secondaryIndex == GameRenderer.secondaryLabels.length - 1) {
                        GameRenderer.secondaryIndex = 0;
                    } else {
                        GameRenderer.secondaryIndex++;
                    }
                } else if (GameRenderer.focusIndex == 2) {
                    if (GameRenderer.tertiaryIndex == GameRenderer.tertiaryLabels.length - 1) {
                        GameRenderer.tertiaryIndex = 0;
                    } else if (GameRenderer.tertiaryIndex == 2 && (GameRenderer.secondaryIndex == 0
                            || GameRenderer.secondaryIndex == 1 || GameRenderer.secondaryIndex == 2)) {
                        GameRenderer.tertiaryIndex = 0;
                    } else {
                        GameRenderer.tertiaryIndex++;
                    }
                }
                if (GameRenderer.tertiaryIndex == 1) {
                    GameRenderer.tertiaryIndex = 2;
                }
                if (GameRenderer.tertiaryIndex == 3 && (GameRenderer.secondaryIndex == 0
                        || GameRenderer.secondaryIndex == 1 || GameRenderer.secondaryIndex == 2)) {
                    GameRenderer.tertiaryIndex = 2;
                    return;
                }
                if (GameRenderer.tertiaryIndex == 2 && GameRenderer.secondaryIndex == 3) {
                    GameRenderer.tertiaryIndex = 3;
                    return;
                }
                return;
            case '\u0005':
            case '2':
                if (GameRenderer.focusIndex == 0) {
                    GameRenderer.focusIndex = GameRenderer.menuItems.length - 1;
                    return;
                }
                GameRenderer.focusIndex--;
                return;
            case '\u0006':
            case '8':
                if (GameRenderer.focusIndex == GameRenderer.menuItems.length - 1) {
                    GameRenderer.focusIndex = 0;
                    return;
                }
                GameRenderer.focusIndex++;
                return;
            default:
                return;
        }
        changeState((byte) 8, true);
    }

    private static void scrollAchievementsUp() {
        listTargetY += 30;
        achievementIndex = Math.max(0, achievementIndex - 1);
    }

    private static void scrollAchievementsDown() {
        listTargetY -= 30;
        achievementIndex = Math.min(achievementIndex + 1, 29);
    }

    private static void handleAchievementKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                changeState((byte) 51, false);
                break;
            case '\u0001':
                GameRenderer.focusIndex = 1;
                changeState((byte) 5, false);
                return;
            case '\u0005':
            case '2':
                scrollAchievementsUp();
                return;
            case '\u0006':
            case '8':
                scrollAchievementsDown();
                return;
            default:
                break;
        }
    }

    private static void handleAchievementDetailKeys(char key) {
        switch (key) {
            case '\u0001':
                changeState((byte) 50, false);
                break;
            default:
                break;
        }
    }

    private static void handleRankingKeys(char key) {
        switch (key) {
            case '\0':
                if (localView) {
                    if (ghostEnabled && bestTimes[circuit] > 0) {
                        loadCircuitReplay(circuit);
                        unpackReplay(circuitReplays[circuit]);
                    } else {
                        for (int i = 0; i < replayFrames.length; i++) {
                            replayFrames[i] = 0;
                        }
                        for (int i = 0; i < replayActions.length; i++) {
                            replayActions[i] = 0;
                        }
                        ghostRace = false;
                    }
                    changeState((byte) 17, false);
                    return;
                }
                if (scoresLoaded[circuit] && onlineScoreTotals[circuit] != 0) {
                    GameRenderer.titleText = texts[96];
                    changeState((byte) 61, false);
                    return;
                }
                break;
            case '\u0001':
                onlineGhost = false;
                changeState((byte) 16, false);
                return;
            case '\u0002':
            case '5':
                if (localView) {
                    ghostEnabled = !ghostEnabled;
                    return;
                }
                if (scoresLoaded[circuit] && onlineScoreTotals[circuit] != 0) {
                    GameRenderer.titleText = texts[96];
                    changeState((byte) 61, false);
                }
                break;
            case '\u0003':
            case '4':
                if (!localView) {
                    localView = true;
                    return;
                }
                break;
            case '\u0004':
            case '6':
                if (localView) {
                    changeState((byte) 60, false);
                    return;
                }
                break;
            case '\u0005':
            case '2':
                if (!localView) {
                    GameRenderer.scoreRowIndex--;
                    if (GameRenderer.scoreRowIndex < 0) {
                        GameRenderer.scoreRowIndex = onlineScoreCounts[circuit] - 1;
                        return;
                    }
                }
                break;
            case '\u0006':
            case '8':
                if (!localView) {
                    GameRenderer.scoreRowIndex++;
                    if (GameRenderer.scoreRowIndex > onlineScoreCounts[circuit] - 1) {
                        GameRenderer.scoreRowIndex = 0;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void handleOptionsKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (GameRenderer.focusIndex == 0) {
                    soundEnabled = !soundEnabled;
                    if (gameState == 14) {
                        if (!soundEnabled) {
                            SoundPlayer.stopMusic(0);
                        } else {
                            SoundPlayer.playEffect(5, 1);
                            SoundPlayer.playMusic(0, -1);
                        }
                        enterState(14);
                        return;
                    }
                    if (soundEnabled) {
                        SoundPlayer.playEffect(5, 1);
                    }
                    enterState(19);
                    return;
                }
                if (GameRenderer.focusIndex == 1) {
                    if (gameState == 14) {
                        vibrateEnabled = !vibrateEnabled;
                        if (vibrateEnabled) {
                            vibrate(500);
                        }
                        enterState(14);
                        return;
                    }
                    vibrateEnabled = !vibrateEnabled;
                    if (vibrateEnabled) {
                        vibrate(500);
                    }
                    enterState(19);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[64]) {
                    if (gameState == 14) {
                        if (MORE_GAMES) {
                            GameRenderer.focusIndex = 3;
                        } else {
                            GameRenderer.focusIndex = 2;
                        }
                        changeState((byte) 5, false);
                        return;
                    }
                    if (MORE_GAMES) {
                        GameRenderer.focusIndex = 3;
                    } else {
                        GameRenderer.focusIndex = 2;
                    }
                    changeState((byte) 18, false);
                }
                break;
            case '\u0001':
                if (gameState == 14) {
                    GameRenderer.focusIndex = 2;
                    changeState((byte) 5, false);
                    return;
                }
                break;
            case '\u0005':
            case '2':
                menuUp();
                return;
            case '\u0006':
            case '8':
                menuDown();
                return;
            default:
                break;
        }
    }

    private static void handleChampionshipMenuKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[16]) {
                    GameRenderer.focusIndex = 0;
                    if (championshipCircuit == 0) {
                        resetChampionship();
                        changeState((byte) 26, false);
                        return;
                    }
                    changeState((byte) 42, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[15]) {
                    circuit = championshipCircuit;
                    GameRenderer.scrollIndex = 0;
                    changeState((byte) 45, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[64]) {
                    GameRenderer.focusIndex = 0;
                    changeState((byte) 13, false);
                }
                break;
            case '\u0001':
                GameRenderer.focusIndex = 0;
                changeState((byte) 13, false);
                return;
            case '\u0005':
            case '2':
                menuUp();
                return;
            case '\u0006':
            case '8':
                menuDown();
                return;
            default:
                break;
        }
    }

    private static void handleScoreMenuKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (GameRenderer.menuItems[GameRenderer.focusIndex].equals(texts[293])) {
                    localView = false;
                    selectedScoreId = Long.parseLong(onlineScores[circuit][GameRenderer.scoreRowIndex][0]);
                    if (highScoreClient.requestGhost() && highScoreClient.receiveGhost()) {
                        onlineGhost = true;
                        ghostTyreType = Integer.parseInt(onlineScores[circuit][GameRenderer.scoreRowIndex][3]);
                        ghostGearbox = Integer.parseInt(onlineScores[circuit][GameRenderer.scoreRowIndex][4]);
                        circuitReplays[circuit] = packReplay();
                        saveCircuitReplay(circuit);
                        bestTimes[circuit] = Integer.parseInt(onlineScores[circuit][GameRenderer.scoreRowIndex][2]);
                        GameRenderer.titleText = texts[96];
                        GameRenderer.messageText = texts[296];
                        changeState((byte) 12, false);
                        return;
                    }
                    onlineGhost = false;
                    GameRenderer.titleText = texts[96];
                    GameRenderer.messageText = texts[297];
                    changeState((byte) 12, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex].equals(texts[294])) {
                    localView = false;
                    selectedScoreId = Long.parseLong(onlineScores[circuit][GameRenderer.scoreRowIndex][0]);
                    if (highScoreClient.requestGhost() && highScoreClient.receiveGhost()) {
                        onlineGhost = true;
                        ghostTyreType = Integer.parseInt(onlineScores[circuit][GameRenderer.scoreRowIndex][3]);
                        ghostGearbox = Integer.parseInt(onlineScores[circuit][GameRenderer.scoreRowIndex][4]);
                        recordFrames = copyShorts(replayFrames);
                        recordActions = copyBytes(replayActions);
                        GameRenderer.titleText = texts[96];
                        GameRenderer.messageText = texts[296];
                        changeState((byte) 12, false);
                        return;
                    }
                    onlineGhost = false;
                    GameRenderer.titleText = texts[96];
                    GameRenderer.messageText = texts[297];
                    changeState((byte) 12, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[64]) {
                    localView = false;
                    changeState((byte) 21, false);
                }
                break;
            case '\u0001':
                localView = false;
                changeState((byte) 21, false);
                return;
            case '\u0005':
            case '2':
                menuUp();
                return;
            case '\u0006':
            case '8':
                menuDown();
                return;
            default:
                break;
        }
    }

    private static void handlePauseKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[291]) {
                    changeState((byte) 28, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[290]) {
                    if (gameMode == 0 && (ghostEnabled && bestTimes[circuit] > 0 || onlineGhost)) {
                        changeState((byte) 11, false);
                        raceTime--;
                    } else {
                        changeState((byte) 8, false);
                    }
                    player.respawn();
                    recordAction((byte) 5);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[15]) {
                    if (gameMode == 0 && (ghostEnabled && bestTimes[circuit] > 0 || onlineGhost)) {
                        changeState((byte) 11, false);
                        return;
                    }
                    changeState((byte) 8, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[244]) {
                    GameRenderer.focusIndex = 0;
                    changeState((byte) 19, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[292]) {
                    GameRenderer.focusIndex = 4;
                    changeState((byte) 29, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[13]) {
                    GameRenderer.focusIndex = 0;
                    changeState((byte) 9, false);
                }
                break;
            case '\u0005':
            case '2':
                menuUp();
                return;
            case '\u0006':
            case '8':
                menuDown();
                return;
            default:
                break;
        }
    }

    private static void handleMapKeys() {
        switch (lastKey) {
            case '\0':
            case '\u0002':
            case '5':
                changeState((byte) 15, false);
                break;
            case '\u0001':
                GameRenderer.scrollIndex = 0;
                changeState((byte) 45, false);
                return;
            default:
                break;
        }
    }

    private static void handleDifficultyKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[64]) {
                    if (gameMode == 1) {
                        GameRenderer.focusIndex = 0;
                        changeState((byte) 40, false);
                        return;
                    }
                    GameRenderer.focusIndex = 1;
                    changeState((byte) 13, false);
                    return;
                }
                difficulty = (byte) GameRenderer.focusIndex;
                if (gameMode == 1) {
                    changeState((byte) 17, false);
                    return;
                }
                onlineGhost = false;
                changeState((byte) 16, false);
                break;
            case '\u0001':
                if (gameMode == 1) {
                    changeState((byte) 40, false);
                    return;
                }
                changeState((byte) 13, false);
                return;
            case '\u0005':
            case '2':
                if (GameRenderer.focusIndex == 0) {
                    GameRenderer.focusIndex = GameRenderer.menuItems.length - 1;
                    return;
                }
                GameRenderer.focusIndex--;
                return;
            case '\u0006':
            case '8':
                if (GameRenderer.focusIndex == GameRenderer.menuItems.length - 1) {
                    GameRenderer.focusIndex = 0;
                    return;
                }
                GameRenderer.focusIndex++;
                return;
            default:
                break;
        }
    }

    private static void handleModeKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[7]) {
                    GameRenderer.focusIndex = 0;
                    gameMode = 1;
                    changeState((byte) 40, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[8]) {
                    onlineGhost = false;
                    GameRenderer.focusIndex = 0;
                    gameMode = 0;
                    changeState((byte) 26, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[52]) {
                    circuit = 15;
                    gameMode = 2;
                    surface = 0;
                    weather = 0;
                    gearbox = 0;
                    changeState((byte) 8, true);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[64]) {
                    GameRenderer.focusIndex = 0;
                    changeState((byte) 5, false);
                }
                break;
            case '\u0001':
                GameRenderer.focusIndex = 0;
                changeState((byte) 5, false);
                return;
            case '\u0005':
            case '2':
                if (GameRenderer.focusIndex == 0) {
                    GameRenderer.focusIndex = GameRenderer.menuItems.length - 1;
                    return;
                }
                GameRenderer.focusIndex--;
                return;
            case '\u0006':
            case '8':
                if (GameRenderer.focusIndex == GameRenderer.menuItems.length - 1) {
                    GameRenderer.focusIndex = 0;
                    return;
                }
                GameRenderer.focusIndex++;
                return;
            default:
                break;
        }
    }

    private static void menuUp() {
        GameRenderer.selectedIndex = GameRenderer.focusIndex;
        GameRenderer.focusIndex--;
        if (GameRenderer.focusIndex < 0) {
            GameRenderer.focusIndex = 0;
        }
        if (GameRenderer.focusIndex < GameRenderer.scrollOffset) {
            GameRenderer.scrollOffset--;
        }
        lastMoveTime = now;
    }

    private static void menuDown() {
        GameRenderer.selectedIndex = GameRenderer.focusIndex;
        GameRenderer.focusIndex++;
        if (GameRenderer.focusIndex > GameRenderer.menuItems.length - 1) {
            GameRenderer.focusIndex = GameRenderer.menuItems.length - 1;
        }
        if (GameRenderer.focusIndex > GameRenderer.scrollOffset + GameRenderer.visibleItems - 1) {
            GameRenderer.scrollOffset++;
        }
        lastMoveTime = now;
    }

    private static void handleMainMenuKeys(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[5]) {
                    GameRenderer.focusIndex = 0;
                    GameRenderer.visibleItems = 7;
                    GameRenderer.scrollOffset = 0;
                    changeState((byte) 13, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[12]) {
                    if (!MORE_GAMES) {
                        GameRenderer.focusIndex = 4;
                    } else {
                        GameRenderer.focusIndex = 5;
                    }
                    GameRenderer.visibleItems = 7;
                    GameRenderer.scrollOffset = GameRenderer.focusIndex - (GameRenderer.visibleItems - 1);
                    GameRenderer.titleText = texts[12];
                    GameRenderer.messageText = texts[182];
                    changeState((byte) 12, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[11]) {
                    GameRenderer.focusIndex = 3;
                    GameRenderer.visibleItems = 7;
                    GameRenderer.scrollOffset = GameRenderer.focusIndex - (GameRenderer.visibleItems - 1);
                    GameRenderer.titleText = texts[11];
                    GameRenderer.messageText = texts[150];
                    changeState((byte) 12, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[244]) {
                    GameRenderer.focusIndex = 0;
                    GameRenderer.visibleItems = 7;
                    GameRenderer.scrollOffset = 0;
                    changeState((byte) 14, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[14]) {
                    saveData("DANI");
                    isRunning = false;
                    midlet.running = false;
                    SoundPlayer.stopAll();
                    try {
                        midlet.platformRequest(MORE_GAMES_URL);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[9]) {
                    achievementIndex = 0;
                    GameRenderer.focusIndex = 0;
                    GameRenderer.visibleItems = 7;
                    GameRenderer.scrollOffset = 0;
                    listX = listTargetX;
                    listY = listTargetY;
                    for (int i = 0; i < 30; i++) {
                        achievementScroll[i] = 0;
                        achievementVisible[i] = true;
                        achievementExpanded[i] = false;
                    }
                    changeState((byte) 50, false);
                    return;
                }
                if (GameRenderer.menuItems[GameRenderer.focusIndex] == texts[13]) {
                    GameRenderer.focusIndex = GameRenderer.menuItems.length - 1;
                    GameRenderer.visibleItems = 7;
                    GameRenderer.scrollOffset = 0;
                    changeState((byte) 9, false);
                }
                break;
            case '\u0005':
            case '2':
                menuUp();
                return;
            case '\u0006':
            case '8':
                menuDown();
                return;
            default:
                break;
        }
    }

    private static void updateTextScroll() {
        if (scrollForward) {
            if (now > nextTextScrollTime) {
                nextTextScrollTime = now + 100L;
                if (GameRenderer.textFirstLine < GameRenderer.textLineCount - 9) {
                    GameRenderer.textFirstLine++;
                    return;
                }
            }
        } else if (scrollBackward && now > nextTextScrollTime) {
            nextTextScrollTime = now + 100L;
            if (GameRenderer.textFirstLine > 0) {
                GameRenderer.textFirstLine--;
            }
        }
    }

    private static void handleNameEntry() {
        while (inputQueue.hasKeys) {
            lastKey = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                inputQueue.reset();
                scrollBackward = false;
                scrollForward = false;
                continue;
            }
            switch (lastKey) {
                case '\0':
                case '\u0002':
                    if (gameState == 22) {
                        GameRenderer.playerName = GameRenderer.nameInput.getText();
                        changeState((byte) 23, false);
                        break;
                    }
                    GameRenderer.playerCode = GameRenderer.nameInput.getText();
                    saveData("DANI");
                    changeState((byte) 24, false);
                    break;
                case '\u0001':
                    if (gameState == 22) {
                        changeState((byte) 62, false);
                        break;
                    }
                    changeState((byte) 22, false);
                    break;
                default:
                    GameRenderer.nameInput.handleKey(lastKey);
                    break;
            }
        }
    }

    private static void handleTextKeys() {
        while (inputQueue.hasKeys) {
            lastKey = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                inputQueue.reset();
                scrollBackward = false;
                scrollForward = false;
                continue;
            }
            switch (lastKey) {
                case '\u0002':
                case '5':
                    if (previousState == 24 || previousState == 63) {
                        onlineGhost = false;
                        changeState((byte) 16, true);
                        break;
                    }
                    if (previousState == 61) {
                        if (onlineGhost) {
                            changeState((byte) 17, false);
                            break;
                        }
                        changeState((byte) 21, false);
                        break;
                    }
                    if (gameMode == 2 && tutorialStep == 4) {
                        raceStartTime = now;
                    }
                    changeState(previousState, false);
                    break;
                case '\u0005':
                case '2':
                    scrollBackward = true;
                    break;
                case '\u0006':
                case '8':
                    scrollForward = true;
                    break;
                default:
                    break;
            }
        }
    }

    private static void handleRaceFinished() {
        while (inputQueue.hasKeys) {
            lastKey = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                inputQueue.reset();
                scrollBackward = false;
                scrollForward = false;
                continue;
            }
            switch (lastKey) {
                case '\u0002':
                case '5':
                    SoundPlayer.stopMusic(1);
                    if (gameMode == 1) {
                        GameRenderer.scrollIndex = 0;
                        if (obstacleHits == 0) {
                            achievements[24] = true;
                        }
                        if (obstacleHits + crashCount == 0) {
                            achievements[25] = true;
                        }
                        saveData("DANI");
                        changeState((byte) 46, true);
                        break;
                    }
                    if (gameMode == 2) {
                        changeState((byte) 13, true);
                        break;
                    }
                    if (raceTime >= bestTimes[circuit] && bestTimes[circuit] != 0) {
                        onlineGhost = false;
                        changeState((byte) 16, true);
                        break;
                    }
                    circuitRecordCounts[circuit]++;
                    saveData("DANI");
                    if (obstacleHits == 0) {
                        achievements[24] = true;
                    }
                    if (obstacleHits + crashCount == 0) {
                        achievements[25] = true;
                    }
                    changeState((byte) 62, true);
                    break;
                default:
                    break;
            }
        }
    }

    private static void handleTimeUp() {
        while (inputQueue.hasKeys) {
            lastKey = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                inputQueue.reset();
                scrollBackward = false;
                scrollForward = false;
                continue;
            }
            switch (lastKey) {
                case '\u0002':
                case '5':
                    SoundPlayer.stopMusic(2);
                    if (gameMode == 1) {
                        GameRenderer.scrollIndex = 0;
                        changeState((byte) 46, true);
                        break;
                    }
                    if (gameMode == 0) {
                        if (timeLeft <= 0 && (raceTime > bestTimes[circuit] || bestTimes[circuit] == 0)) {
                            saveData("DANI");
                            onlineGhost = false;
                            changeState((byte) 16, true);
                            break;
                        }
                        changeState((byte) 62, true);
                        break;
                    }
                    changeState((byte) 13, true);
                    break;
                default:
                    break;
            }
        }
    }

    private static void handleSendTimePrompt() {
        while (inputQueue.hasKeys) {
            char key = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    changeState((byte) 22, false);
                    break;
                case '\u0001':
                    saveData("DANI");
                    onlineGhost = false;
                    changeState((byte) 16, true);
                    break;
                default:
                    break;
            }
        }
    }

    private static void handleSubmitError() {
        while (inputQueue.hasKeys) {
            char key = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5': {
                    boolean sent = highScoreClient.sendScore();
                    if (sent) {
                        sent = highScoreClient.sendRun();
                    }
                    if (sent) {
                        GameRenderer.titleText = texts[96];
                        GameRenderer.messageText = texts[295];
                        changeState((byte) 12, false);
                        break;
                    }
                    changeState((byte) 63, false);
                    break;
                }
                case '\u0001':
                    onlineGhost = false;
                    changeState((byte) 16, true);
                    break;
                default:
                    break;
            }
        }
    }

    private static void handleNewChampionship() {
        while (inputQueue.hasKeys) {
            char key = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    resetChampionship();
                    changeState((byte) 26, false);
                    break;
                case '\u0001':
                    changeState((byte) 40, false);
                    break;
                default:
                    break;
            }
        }
    }

    private static void resetChampionship() {
        championshipCircuit = 0;
        circuit = 0;
        for (int i = 0; i < 15; i++) {
            rivalTimes[i] = 0;
            raceResults[i][0] = 0;
            raceResults[i][1] = 0;
            raceResults[i][2] = 0;
            standings[i][0] = i;
            standings[i][1] = 0;
            standings[i][2] = 0;
        }
    }

    private static void handleDownloadPrompt() {
        while (inputQueue.hasKeys) {
            char key = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                continue;
            }
            switch (key) {
                case '\0':
                    changeState((byte) 21, true);
                    break;
                case '\u0001':
                    localView = true;
                    changeState((byte) 21, false);
                    break;
                default:
                    break;
            }
        }
    }

    private static void handleFinalResults() {
        while (inputQueue.hasKeys) {
            char key = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    GameRenderer.focusIndex = 0;
                    changeState((byte) 5, false);
                    break;
                default:
                    break;
            }
        }
    }

    private static void handleConfirmKeys() {
        while (inputQueue.hasKeys) {
            char key = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    if (gameState == 9) {
                        saveData("DANI");
                        isRunning = false;
                        midlet.running = false;
                        SoundPlayer.stopAll();
                        break;
                    }
                    if (gameState == 25) {
                        saveData("DANI");
                        changeState((byte) 5, false);
                        break;
                    }
                    if (gameState == 29) {
                        GameRenderer.focusIndex = 0;
                        saveData("DANI");
                        changeState((byte) 5, true);
                        break;
                    }
                    if (gameState == 28) {
                        if (gameMode == 0 && ghostRace) {
                            changeState((byte) 11, false);
                            break;
                        }
                        changeState((byte) 8, false);
                    }
                    break;
                case '\u0001':
                    if (gameState == 9) {
                        GameRenderer.focusIndex = GameRenderer.menuItems.length - 1;
                        changeState(previousState, false);
                        break;
                    }
                    if (gameState == 25) {
                        changeState((byte) 45, false);
                        break;
                    }
                    changeState((byte) 18, false);
                    break;
                default:
                    break;
            }
        }
    }

    private static void handleSoundPrompt() {
        while (inputQueue.hasKeys) {
            char key = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                continue;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    soundEnabled = true;
                    changeState((byte) 5, true);
                    break;
                case '\u0001':
                    soundEnabled = false;
                    changeState((byte) 5, true);
                    break;
                default:
                    break;
            }
        }
    }

    public static void recordAction(byte action) {
        if (recordCount < 500 && gameMode == 0) {
            recordFrames[recordCount] = raceTime;
            recordActions[recordCount] = action;
            recordCount++;
        }
    }

    private static void handleCrashRecoveryKeys() {
        while (inputQueue.hasKeys) {
            char key = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                continue;
            }
            switch (key) {
                case '\u0002':
                case '5':
                    // after 1.2 s, fire fills the recovery gauge faster
                    if (now >= recoveryStartTime + 1200L) {
                        recoveryProgress += 10;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void playReplayActions() {
        boolean finished = false;
        while (replayFrames[replayIndex] == raceTime && !finished) {
            switch (replayActions[replayIndex]) {
                case 0:
                    replayPlayer.shiftUp();
                    break;
                case 1:
                    replayPlayer.shiftDown();
                    break;
                case 2:
                    replayPlayer.steerLeft();
                    break;
                case 3:
                    replayPlayer.steerRight();
                    break;
                case 4:
                    replayPlayer.stopSteering();
                    break;
                case 5:
                    replayPlayer.respawn();
                    break;
                default:
                    break;
            }
            if (replayIndex < 499) {
                replayIndex++;
                continue;
            }
            replayPlayer.gear = 0;
            finished = true;
        }
    }

    private static void handleDriveKeys() {
        while (inputQueue.hasKeys) {
            char key = inputQueue.readKey();
            if (inputQueue.releasedKeyCode != 0) {
                if (key != '4' && key != '6' && key != '\u0003' && key != '\u0004') {
                    continue;
                }
                player.stopSteering();
                recordAction((byte) 4);
                continue;
            }
            switch (key) {
                case '\u0001':
                    GameRenderer.titleText = "MENU";
                    GameRenderer.focusIndex = 0;
                    changeState((byte) 18, false);
                    break;
                case '\u0003':
                case '4':
                    player.steerLeft();
                    recordAction((byte) 2);
                    break;
                case '\u0004':
                case '6':
                    player.steerRight();
                    recordAction((byte) 3);
                    break;
                case '\u0005':
                case '2':
                    player.shiftUp();
                    recordAction((byte) 0);
                    break;
                case '\u0006':
                case '8':
                    player.shiftDown();
                    recordAction((byte) 1);
                    break;
                case '*':
                    if (cheatUnlocked) {
                        showCollisionDebug = !showCollisionDebug;
                    }
                    break;
                case '9':
                    if (cheatUnlocked) {
                        player.finished = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    private static void checkCheatCode(char key) {
        if (key == CHEAT_CODE.charAt(cheatPos)) {
            cheatPos++;
        } else {
            cheatPos = 0;
        }
        if (cheatPos == CHEAT_CODE.length()) {
            achievements[0] = true;
            cheatUnlocked = true;
            cheatPos = 0;
        }
    }

    public final void showNotify() {
        midlet.startApp();
    }

    public final void hideNotify() {
        midlet.pauseApp();
    }

    public final void keyPressed(int keycode) {
        inputQueue.pressKey(keycode);
    }

    public final void keyReleased(int keycode) {
        inputQueue.releaseKey(keycode);
    }

    public final void runGameLoop() {
        frameDelay = 45;
        isRunning = true;
        while (isRunning) {
            now = System.currentTimeMillis() - startTime;
            try {
                this.updateState();
                this.repaint();
                this.serviceRepaints();
                long elapsed;
                // adapts the frame delay to keep a steady frame rate
                if ((elapsed = System.currentTimeMillis() - startTime) - now < frameDelay) {
                    Thread.sleep(frameDelay - (int) (elapsed - now));
                    if (frameDelay > 45) {
                        frameDelay--;
                    }
                    continue;
                }
                Thread.sleep(5L);
                frameDelay++;
            } catch (Exception exception) {
                exception.printStackTrace();
                saveData("DANI");
                isRunning = false;
                midlet.running = false;
                SoundPlayer.stopAll();
            }
        }
    }
}
