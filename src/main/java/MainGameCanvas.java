/*
 * Runs a complete track-shooter game on one MIDP canvas: the splash, resource loading, menus,
 * question screens, story pages, the play loop, all drawing, and saving progress and high scores
 * in a record store. The constructor starts a splash thread, which shows four splash frames and
 * waits for loadResources to clear loading. It then starts the game thread, which calls tick and
 * repaint about 20 times a second, while startLoading runs loadLevelData on its own thread behind
 * a level map. handleKey moves between scenes by changing sceneState, and paint dispatches on the
 * same value. The public statics (pathPoints, lanes, board, saveData and the timers) form the
 * shared playfield state, and tick and drawGame both synchronize on the canvas so that logic and
 * drawing do not interleave.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainGameCanvas extends GameCanvas implements Runnable
{
	public static int 			screenWidth;
	public static int 			screenHeight;
	public static int 			centerHorizontal;
	public static int 			centerVertical;
	/**
	 * Track points as {x, y} rows, built by buildPath from four track segments joined end to end;
	 * a cell's row field indexes into it.
	 */
	public static int[][] 		pathPoints;
	/**
	 * Replaced by a zeroed array of the same length at the start of every game tick. drawGame
	 * reads value % 10 - 1 from it as a step phase when placing the guide line.
	 */
	public static int[] 		pathFlags;
	/**
	 * One {frame, row} burst timer per path point; drawGame plays burstImages row `row` from
	 * `frame` down to 0, and -1 turns the burst off. resetLevel starts all of them at {5, 4}, so
	 * each level opens with a burst along the whole track.
	 */
	public static int[][] 		pathTimers;
	/**
	 * Up to three lane slots; the third is taken only briefly while two lanes are merged.
	 */
	public static BlockStack[] 	lanes;
	public static int 			laneCount;
	public static boolean 		roundLost;
	public static BouncingSprite[] pendingSprites;
	public static int 			pendingSpriteCount;
	public static PlayfieldLogic board;
	/**
	 * Sub-step pixel offsets, indexed [gap - 2][phase - 1], where gap is the pixel distance to the
	 * next path point (2 .. rowHeight) and phase is 1..5.
	 */
	public static int[][]		stepOffsets;
	public static int 			stopTicks;
	public static int 			reverseTicks;
	public static int 			blastType;
	public static int 			shakeTicks;
	public static int 			chainLevel;
	public static int			bestChain;
	public static int 			comboCount;
	public static int 			bestCombo;
	public static int 			clearedCount;
	public static int 			rowHeight;
	/**
	 * Frames left for the floating label; -1 or 0 hides it, because drawGame pre-decrements it and
	 * draws only while the result is positive.
	 */
	public static int 			labelTicks					= -1;
	public static int 			labelKind;
	public static int 			textX;
	public static int 			textY;
	/**
	 * 37 ints: 0 sound on/off, 1 vibration on/off, 2 level progress, 3 set to 1 once a normal run
	 * is finished, 4 hard-mode flag, 5 lives, 6-10 icon slots, 11 score, and from 12 on five
	 * high-score entries of five ints each (three letter indexes, score, level code).
	 */
	public static int[] 		saveData;
	public static int 			laserHeight;
	public static int 			hitMarkerRow;
	/**
	 * Index into hitMarkerImages for the next frame, counted down by drawGame; -1 means no marker.
	 */
	public static int 			hitMarkerFrame					= -1;
	public boolean 				menuActive;
	public boolean 				running						= true;
	public boolean 				loading						= true;
	private int 				framesPerSecond				= 20;
	/**
	 * 1000 / 20 = 50 ms per frame.
	 */
	private int 				frameDelayMs				= 1000 / framesPerSecond;
	private static Random 		random						= new Random();
	private static int 			iconsCaught;
	private static int 			lastSoundId					= -1;
	private static long 		roundLostDeadline				= 0L;
	private static Thread 		gameThread;
	private Thread 				loadThread;
	private static DVCHelixMidlet midlet;
	/**
	 * One counter per icon slot. A value of 0 or more draws slotFrames[value % 6] and then counts
	 * down; a negative value draws the slot's icon.
	 */
	private static int[] 		animFrames;
	private static boolean 		flashing;
	private static int			flashTicks;
	private static int 			titleX;
	private static int 			titleX2;
	private static int 			lives;
	private static Image[]      tileImages;
	private static int[][][]	trackData;
	public static Player[] 		players;
	private int 				lanesAdded;
	private Image[] 			cellImages;
	private Image[] 			iconImages;
	private Image[] 			digitImages;
	private Image[] 			slotFrames;
	private Image[] 			hitMarkerImages;
	private int[] 				digitWidths;
	private Image 				bufferImage;
	private Image[] 			shooterImages;
	private Image[] 			laserImages;
	private int 				laserFrame;
	private Image[] 			sparkImages;
	private int 				sparkIndex;
	private Image[] 			heartImages;
	private int 				heartIndex;
	private Image 				backgroundImage;
	private short[] 			mapPoints;
	private Image[] 			mapIcons;
	private Image 				frameImage;
	private Image[] 			aimImages;
	private Image[] 			burstImages;
	private Image 				boardStripImage;
	private int 				scoreShown;
	private char[] 				scoreChars;
	private boolean 			loadingScreen;
	private long 				loadUntil;
	private int 				clearTarget;
	private int 				shownCleared;
	private int 				flipSign;
	private int					spawnDelay;
	private boolean 			ready;
	private String 				storyText;
	private String 				aboutText;
	private String 				helpText;
	private boolean 			gameCompleted;
	private int[] 				settings;
	private String[] 			pageLines;
	/**
	 * Half pixel widths of strings 14..20, the floating labels, filled by measureLabels.
	 */
	private int[] 				labelWidths 				= new int[7];
	/**
	 * Scene code: 0 splash, 1 main menu, 2 high scores, 3 and 4 the htp and about texts, 5 name
	 * entry, 6 game or level loading, 7 level results, 8 story, 9 to 12 yes/no questions.
	 */
	private int 				sceneState;
	private int 				menuReturnState;
	private String 				glyphs;
	private Image[] 			glyphImages;
	private int 				menuPointerRow;
	private int 				optionCursor;
	private boolean 			hardMode;
	private String 				nameLetters;
	private int[] 				nameLetterIndexes			= new int[3];
	private int 				cursorColumn;
	private int 				cursorAction;
	private int 				scrollOffset;
	private boolean 			canScroll;
	private Image[] 			buttonImages;
	private Image 				logoImage;
	private Image 				titleImage;
	private int 				rank;
	private Image[] 			splashImages;
	private Thread 				splashThread;
	private int 				splashFrame					= -1;
	private long 				splashTime;
	private Image[] 			storyImages;
	private int 				endCountdown				= -1;
	/**
	 * Filled in order from strings.bin by loadStrings, which reads exactly 59 UTF strings.
	 */
	private final String[] 	 	strings 					= new String[59];
	private int 				cheatIndex;
	public static int 			sfxCount;
	public static int 			sfxSpecialShotSlot;
	public static int 			sfxMatchSlot;
	public static int 			sfxLaserSlot;
	public static int 			sfxPopSlot;
	public static int 			sfxRollInSlot;
	public static int 			sfxIconSlot;
	public static int 			sfxRoundLostSlot;
	public static int 			sfxBonusSlot;
	private static String 		resourcePrefix;
	private static String 		soundSuffix;
	private static String 		soundMime;
	private Font 				font						= Font.getFont(0, 0, 0);
	private Font 				smallFont					= Font.getFont(0, 0, 0);
	private int 				boardHeight					= 194;
	private int 				panelMidY 					= 84;
	private int 				panelBottomY 				= 168;
	/**
	 * X positions of the five icon slots; index 5 is where the lives count is drawn.
	 */
	private static int[] 		slotX;
	private int 				hudY						= 14;
	private int 				iconRowY					= 195;
	private int 				iconRowYLow					= 196;
	private int 				heartX						= 167;
	private int 				heartY						= 158;
	private int 				barY						= 4;
	private int 				barHeight 					= 6;
	private int 				scoreRightX					= 174;
	private int 				scoreY						= 4;
	private int 				barWidth					= 165;
	private int 				labelX						= 20;
	private int 				valueX						= 100;
	private int 				lineHeight					= 25;
	private int 				titleY						= 35;
	private int 				buttonColumnX				= 35;
	private int 				buttonSpacing				= 52;
	private int 				buttonY						= 90;
	private int 				buttonYLow					= 140;
	private int 				letterY						= 120;
	private int 				textAreaX					= 35;
	private int 				textAreaY					= 85;
	private int 				menuLabelX					= 50;
	private int 				rowBaseY					= 65;
	private int 				levelRowY					= 83;
	private int 				levelNumberX				= 5;
	private int 				nameColumnX				= 30;
	private int 				scoreColumnX				= 80;
	private int 				levelColumnX					= 140;
	private int 				scoreValueX			= 115;
	private int 				levelRowHeight				= 18;
	private int 				storyPageY					= 65;
	private int 				storyPageHeight				= 105;
	/**
	 * Bottom edge of the scrolling text area: 65 + 105 = 170.
	 */
	private int 				textAreaHeight				= storyPageY + storyPageHeight;
	private int 				storyX						= 10;
	private int 				storyY						= 10;
	private int 				storyTextX					= 80;
	private int 				storyTitleY					= 15;
	private int 				storyBodyY					= 35;
	private int 				helpTitleY					= 50;
	private int 				scrollTopY					= 170;
	private int 				scrollBottomY				= 177;
	private int 				logoY						= 34;
	private int 				menuTitleY					= 60;
	private int 				rowAY						= 120;
	private int 				rowBY						= 170;
	private int 				menuLabelY					= 155;
	private int 				textEndX					= 35;
	private int 				textEndY					= 150;
	private int 				footerY						= 155;
	private int 				arrowLeftX					= 20;
	private int 				arrowRightX					= 156;
	private int 				arrowsY						= 148;
	private int 				glyphWideWidth				= 17;
	private int 				glyphNarrowWidth			= 13;

    static
    {
        sfxCount = 7;
        sfxSpecialShotSlot = 0;
        sfxMatchSlot = 1;
        // The laser and roll-in sounds share slot 3.
        sfxLaserSlot = 3;
        sfxPopSlot = 2;
        sfxRollInSlot = 3;
        sfxIconSlot = 4;
        sfxRoundLostSlot = 5;
        sfxBonusSlot = 6;

        resourcePrefix = "/s60";
        soundSuffix = ".mid";
        soundMime = "audio/midi";
        // The last slotX entry, 15, sits left of the icon slots and holds the lives number.
        slotX = (new int[]{49, 69, 89, 109, 129, 15});
    }

    public MainGameCanvas(DVCHelixMidlet mid)
    {
        // getWidth and getHeight give the canvas size here, and every layout field below is laid
        // out against it.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerHorizontal = screenWidth >> 1;
        centerVertical = screenHeight >> 1;
        midlet = mid;
        // run() tells its three threads apart by identity, so splashThread has to be assigned
        // before start() is called.
        splashThread = new Thread(this);
        splashThread.start();
        levelNumberX += 2;
        levelColumnX -= 2;
        letterY -= 3;
    }
	
    /**
     * Must finish before the splash thread moves on, because that thread polls loading, which is
     * cleared on the last line. Strings are loaded first because measureLabels and the glyph and
     * name alphabets come from them.
     */
    public final void loadResources()
    {
        try{
            loadStrings();
            measureLabels();
            // Off-screen image of the track background; buildPath draws the four tiles and the
            // board strip into it once per level.
            bufferImage = Image.createImage(screenWidth, boardHeight);
            glyphImages = loadImages("/i/mf.bin");
            Image aimage[] = loadImages("/i/ge.bin");
            cellImages = new Image[12];
            // ge.bin must hold at least 71 images: 0-11 cells, 12-13 shooter bases, 14-21 aim
            // markers, 22 the frame, and 23-70 the 48 burst frames.
            System.arraycopy(aimage, 0, cellImages, 0, cellImages.length);
            shooterImages = new Image[2];
            shooterImages[0] = aimage[12];
            shooterImages[1] = aimage[13];
            aimImages = new Image[8];
            System.arraycopy(aimage, 14, aimImages, 0, aimImages.length);
            frameImage = aimage[22];
            burstImages = new Image[48];
            System.arraycopy(aimage, 23, burstImages, 0, burstImages.length);
            System.gc();
            aimage = loadImages("/i/mi.bin");
            backgroundImage = aimage[0];
            titleImage = aimage[1];
            logoImage = aimage[2];
            boardStripImage = aimage[3];
            System.gc();
            laserImages = loadImages("/i/l.bin");
            sparkImages = loadImages("/i/sbb.bin");
            heartImages = loadImages("/i/eh.bin");
            // rowHeight also sizes stepOffsets, so the cell images must be loaded before
            // loadStepOffsets runs.
            rowHeight = cellImages[0].getHeight();
            digitImages = loadImages("/i/digits.bin");
            slotFrames = loadImages("/i/sb.bin");
            hitMarkerImages = loadImages("/i/be.bin");
            digitWidths = new int[digitImages.length];
            // Caches each digit image's width so the score can be laid out right to left without
            // calling getWidth every frame.
            int i = digitImages.length;
            while(--i >= 0) 
            {
                digitWidths[i] = digitImages[i].getWidth();
            }
            iconImages = loadImages("/i/r.bin");
            storyImages = loadImages("/i/si.bin");
            buttonImages = loadImages("/i/a.bin");
            tileImages = new Image[20];
            DataInputStream datainputstream;
            trackData = new int[20][][];
            // Loads all 20 tiles and 20 track files. Each .trk file starts with a byte count and
            // then holds points of two shorts, 4 bytes each, so a count of 400 gives 100 points.
            int j = 20;
            while(--j >= 0) 
            {
                tileImages[j] = Image.createImage((new StringBuffer()).append(resourcePrefix).append("/i/b").append(j).append(".png").toString());
                datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append("/t/t").append(j).append(".trk").toString()));
                short word0 = datainputstream.readShort();
                trackData[j] = new int[word0 / 4][2];
                for(int pt = 0; pt < word0 / 4; pt++)
                {
                    trackData[j][pt][0] = datainputstream.readShort();
                    trackData[j][pt][1] = datainputstream.readShort();
                }

                datainputstream.close();
            }

            loadPlayers();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Runs outside the try, so saved settings are read even if an image or sound fails to
        // load.
        loadSave();
        // A progress value of 17 or more in normal mode means the normal run was finished.
        // Progress resets to 0, flag 3 is set and the menu pointer starts on row 1.
        if(17 <= saveData[2] && 0 == saveData[4])
        {
            saveData[2] = 0;
            saveData[3] = 1;
            menuPointerRow = 1;
        }
        glyphs = strings[57];
        nameLetters = strings[58];
        animFrames = (new int[] {0, 0, 0, 0, 0});
        // Releases the splash thread, which is polling this flag.
        loading = false;
    }

    /**
     * Starts a fresh attempt at the current level. It rebuilds the track, lanes, board and timers
     * and reloads lives from saveData.
     */
    private void resetLevel()
    {
        // buildPath has to come first: addLane and pathTimers both size themselves from
        // pathPoints.
        buildPath();
        lanes = new BlockStack[3];
        laneCount = 0;
        // The board is given half the cell width and the screen width.
        board = new PlayfieldLogic(cellImages[0].getWidth() >> 1, screenWidth);
        addLane();
        pathTimers = new int[pathPoints.length][2];
        int i = pathTimers.length;
        while(--i >= 0) 
        {
            pathTimers[i][0] = 5;
            pathTimers[i][1] = 4;
        }
        spawnDelay = 5;
        pendingSprites = new BouncingSprite[5];
        pendingSpriteCount = 0;
        roundLost = false;
        reverseTicks = -1;
        stopTicks = -1;
        blastType = -1;
        chainLevel = -1;
        bestChain = 0;
        comboCount = -1;
        bestCombo = 0;
        iconsCaught = 0;
        shakeTicks = -1;
        laserFrame = 0;
        sparkIndex = 0;
        heartIndex = 0;
        lanesAdded = 0;
        // clearTarget = (settings[4] + 3) * (settings[5] + hard-mode level). With settings[4] = 6
        // and settings[5] = 2, normal mode needs 9 * 2 = 18; in hard mode at level 3 it needs 9 *
        // 5 = 45.
        clearTarget = (settings[4] + 3) * (settings[5] + (0 == saveData[4] ? 0 : saveData[2]));
        clearedCount = 0;
        labelTicks = -1;
        // Starting shownCleared at the target makes the progress bar open full and drain one unit
        // per frame down to clearedCount.
        shownCleared = clearTarget;
        endCountdown = -1;
        setFlash(false);
        ready = true;
        lives = saveData[5];
        gameCompleted = false;
        scoreChars = null;
        System.gc();
    }

    /**
     * Creates one Player per sound slot from /a/<i>.mid; a slot whose file is missing stays null.
     */
    private void loadPlayers() throws Exception
    {
        players = new Player[sfxCount];
        for(int i = 0; i < sfxCount; i++)
        {
            InputStream inputstream = midlet.getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append("/a/").append(i).append(soundSuffix).toString());
            if(null != inputstream)
            {
                players[i] = StreamPlayers.createPlayer(inputstream, soundMime);
            }
        }

    }

    /**
     * sceneState becomes 6 with loadingScreen set, so paint shows the level map and handleKey
     * takes only -8 until the load thread clears loadingScreen.
     */
    private void startLoading()
    {
        loadingScreen = true;
        loadThread = new Thread(this);
        loadThread.start();
        sceneState = 6;
    }

    private void loadLevelData()
    {
        ready = false;
        // The load thread holds the map on screen until this time, so the map shows for at least 3
        // s even when loading is quicker.
        loadUntil = 3000L + System.currentTimeMillis();
        try
        {
            loadSettingsTable();
            loadStepOffsets();
            // A failed read is logged and resetLevel still runs, using whatever tables were read.
            loadLevelMap();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        resetLevel();
    }

    private void loadStrings() throws Exception
    {
        // The language folder comes from the Force-Language application property.
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append("/t/").append(midlet.getAppProperty("Force-Language")).append("/").append("strings.bin").toString()));
        for(int i = 0; i < strings.length; i++)
        {
            strings[i] = datainputstream.readUTF();
        }

        datainputstream.close();
    }

    private void loadSettingsTable() throws Exception
    {
        settings = new int[9];
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append("/t/lp.bin").toString()));
        // Each level has a 9-byte record. Normal mode skips progress * 9 bytes, so level 5 starts
        // at byte 45; hard mode always reads record 17.
        datainputstream.skipBytes((0 == saveData[4] ? saveData[2] : 17) * 9);
        for(int i = 0; i < settings.length; i++)
        {
            // settings[0..3] pick the track segments, [4] is the base lane length, [5] the clear
            // multiplier, and [6..8] go to each BlockStack.
            settings[i] = datainputstream.readByte();
        }

        datainputstream.close();
    }

    /**
     * Reads one text into storyText, helpText or aboutText by name; for "story", i earlier entries
     * are skipped first. Any read error is ignored, leaving the text null.
     */
    private void loadText(String s, int i)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append("/t/").append(midlet.getAppProperty("Force-Language")).append("/").append(s).append(".bin").toString()));
            if(s.equals("story"))
            {
                for(int j = 0; j < i; j++)
                {
                    datainputstream.readUTF();
                }

                storyText = datainputstream.readUTF();
            } else
            if(s.equals("htp"))
            {
                helpText = datainputstream.readUTF();
            } else
            {
                aboutText = datainputstream.readUTF();
            }
            datainputstream.close();
        }
        catch(Exception exception) { }
    }

    private void loadStepOffsets() throws Exception
    {
        // rowHeight - 1 rows of 5 signed bytes: with 16-pixel cells, 15 rows and 75 bytes.
        // rowHeight must already be set by loadResources.
        stepOffsets = new int[rowHeight - 1][5];
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append("/t/bt.bin").toString()));
        for(int i = 0; i < stepOffsets.length; i++)
        {
            for(int j = 0; j < stepOffsets[0].length; j++)
            {
                stepOffsets[i][j] = datainputstream.readByte();
            }

        }

        datainputstream.close();
    }

    private void loadLevelMap() throws Exception
    {
        // 44 shorts read as 22 x,y pairs for drawLevelMap.
        mapPoints = new short[44];
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append("/t/sc.bin").toString()));
        for(int i = 0; i < mapPoints.length; i++)
        {
            mapPoints[i] = datainputstream.readShort();
        }

        datainputstream.close();
        mapIcons = loadImages("/i/s.bin");
    }

    private void addLane()
    {
        // The lane length grows by one for each new lane, up to four extra. lanesAdded yields
        // 0,1,2,3,4,4,... so settings[4]=6 gives lanes of 6,7,8,9,10,10. Hard mode adds the level
        // number on top.
        lanes[laneCount++] = new BlockStack(settings[4] + (4 > lanesAdded ? lanesAdded++ : 4) + (0 == saveData[4] ? 0 : saveData[2]), pathPoints.length - 1, settings[6], settings[7], settings[8]);
        // Only the first lane of a level fills the board's queue here; later lanes refill it from
        // tick.
        if(1 == laneCount)
        {
            board.fillQueue();
        }
    }

    /**
     * Builds pathPoints and the background for the level. Normal mode uses settings[0..3] as
     * segment indexes. Hard mode draws randomInt(5) for each of the four positions.
     */
    private void buildPath()
    {
        int[][] ai = null;
        int[] ai1 = new int[4];
        if(1 == saveData[4])
        {
            int i = 4;
            while(--i >= 0) 
            {
                ai1[i] = randomInt(5);
            }
        } else
        {
            System.arraycopy(settings, 0, ai1, 0, 4);
        }
        try
        {
            for(int k = 0; k < 4; k++)
            {
                int i1;
                if(1 == saveData[4])
                {
                    // In hard mode, segment k comes from track k + 4r, so each quarter always
                    // draws from its own set: position 1 with r = 2 uses track 9.
                    i1 = k + (ai1[k] << 2);
                } else
                {
                    i1 = ai1[k];
                }
                if(0 != k)
                {
                    // Appends segment k to the points so far. arraycopy copies the row references,
                    // so pathPoints rows are the same int[] objects as the trackData rows.
                    pathPoints = new int[ai.length + trackData[i1].length][2];
                    System.arraycopy(ai, 0, pathPoints, 0, ai.length);
                    System.arraycopy(trackData[i1], 0, pathPoints, ai.length, trackData[i1].length);
                    ai = pathPoints;
                } else
                {
                    ai = trackData[i1];
                }
            }

            // The final copy gives pathPoints its own outer array even when only one segment was
            // used.
            pathPoints = new int[ai.length][2];
            System.arraycopy(ai, 0, pathPoints, 0, ai.length);
            Graphics graphics = bufferImage.getGraphics();
            int j1;
            int k1;
            int l1;
            int i2;
            if(1 == saveData[4])
            {
                // Tile indexes follow the same rule as the track indexes, so each quarter of the
                // background matches its segment.
                j1 = ai1[0] << 2;
                k1 = 1 + (ai1[1] << 2);
                l1 = 2 + (ai1[2] << 2);
                i2 = 3 + (ai1[3] << 2);
            } else
            {
                j1 = ai1[0];
                k1 = ai1[1];
                l1 = ai1[2];
                i2 = ai1[3];
            }
            // The four tiles fill the buffer as bottom-left, top-left, top-right and bottom-right
            // quadrants, matching the order of the four track segments. The board strip goes under
            // them at panelBottomY. Anchor 20 is TOP|LEFT.
            graphics.drawImage(tileImages[j1], 0, panelMidY, 20);
            graphics.drawImage(tileImages[k1], 0, 0, 20);
            graphics.drawImage(tileImages[l1], centerHorizontal, 0, 20);
            graphics.drawImage(tileImages[i2], centerHorizontal, panelMidY, 20);
            graphics.drawImage(boardStripImage, 0, panelBottomY, 20);
            System.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static final void vibrate()
    {
        // Vibrates for 400 ms, but only while saveData[1] is 1.
        if(1 == saveData[1])
        {
            midlet.display.vibrate(400);
        }
    }

    /**
     * Plays sound slot i from the start when saveData[0] is 1. The player is stopped, then moved
     * through realize and prefetch as its state requires, then started; any exception is logged
     * and the sound is skipped.
     */
    public static final void controlPlayer(int i, boolean flag)
    {
        if(1 == saveData[0])
        {
            try
            {
                players[i].stop();
                if(players[i].getState() == Player.UNREALIZED)
                {
                    players[i].realize();
                }
                if(players[i].getState() == Player.REALIZED)
                {
                    players[i].prefetch();
                }
                if(players[i].getState() == Player.PREFETCHED)
                {
                    players[i].start();
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    public static final int randomInt(int i)
    {
        if(1 > i)
        {
            return 0;
        } else
        {
            // Masking the sign bit keeps the value non-negative, so the result is 0..i-1; i below
            // 1 returns 0.
            return(random.nextInt() & 0x7fffffff) % i;
        }
    }

    /**
     * Queues a bouncing icon of kind i at path point j. j of 0 or below becomes 2, and j at or
     * past length - 2 becomes length - 3: on a 100-point path, 99 becomes 97.
     */
    public static final void spawnSprite(int i, int j)
    {
        if(1 > j)
        {
            j = 2;
        } else
        if(pathPoints.length - 2 <= j)
        {
            j = pathPoints.length - 3;
        }
        BouncingSprite sprite = new BouncingSprite();
        sprite.kind = i;
        sprite.x = pathPoints[j][0];
        sprite.y = pathPoints[j][1];
        pendingSprites[pendingSpriteCount++] = sprite;
    }

    public static final void registerCombo()
    {
        // comboCount starts at -1 each level, so the first call scores nothing, the second adds
        // 40, the third 60, and each one after that 20 more.
        comboCount++;
        if(0 < comboCount)
        {
            saveData[11] += (comboCount - 1) * 20 + 40;
        }
        if(comboCount > bestCombo)
        {
            bestCombo = comboCount;
        }
    }

    /**
     * Icon slots 6..10 hold kind + 7 while open and the kind itself once caught. A caught kind i
     * marks every open slot holding i + 7 and starts its 6-frame animation. Returns true once no
     * slot is still open.
     */
    public static final boolean matchIcon(int i)
    {
        boolean flag = true;
        int j;
        for(j = 11; --j >= 6;)
        {
            if(i == saveData[j] - 7)
            {
                saveData[j] = i;
                animFrames[j - 6] = 6;
            }
            if(7 <= saveData[j])
            {
                flag = false;
            }
        }

        // A full set gives a life, both the saved and the on-screen count, plus 1000 points. It
        // also deals a new icon set and starts the sliding message.
        if(flag)
        {
            saveData[5]++;
            lives++;
            saveData[11] += 1000;
            resetStats();
            setFlash(true);
        }
        iconsCaught++;
        return flag;
    }

    private static void setFlash(boolean flag)
    {
        if(flag)
        {
            flashing = true;
            flashTicks = 40;
        } else
        {
            flashing = false;
            flashTicks = 0;
        }
        // Both sliding lines restart at the left and right screen edges.
        titleX = 0;
        titleX2 = screenWidth;
    }
		
    /**
     * Handles a key code for the current scene. j is an action code: 1 and 6 move the pointer up
     * and down a list, 2 and 5 work as left/right or toggles, and 8 selects.
     */
    private void handleKey(int i)
    {
        // During the level map, -8 is the only key handled, and it jumps straight into the in-game
        // menu.
        if(loadingScreen)
        {
            if(-8 == i)
            {
                pauseGame();
                menuPointerRow = 0;
                loadingScreen = false;
            }
            return;
        }
        int j = 0;
        // Codes -6, -7, 42 and 35 are never mapped, so j stays 0 for them and the scene code tests
        // the raw code.
        if(-6 != i && -7 != i && 42 != i && 35 != i)
        {
            j = KeyMapper.mapKeyCode(this, i);
        }
        // Without cheats, digit keys map to fixed directions and the cheat keys are ignored
		if(!midlet.getAppProperty("Cheats").equals("ON"))
		{
			switch(i)
			{
				case 49:
				case 51:
				case 55:
				case 57:
					return;
					
				case 50:
					j = 1;
					break;

				case 52:
					j = 2;
					break;

				case 54:
					j = 5;
					break;

				case 56:
					j = 6;
					break;

				case 53:
					j = 8;
					break;
					
				case 35:
				case 42:
					if (sceneState != 6) return;
					break;

				default:
					break;
			}				
		}

        // Gameplay scene. Both the in-game menu and play are handled here.
        if(6 == sceneState)
        {
            // In-game menu rows: 0 resume, 1 sound, 2 vibration, 3 quit question. Rows for
            // switched-off features are skipped in the direction of travel.
            if(menuActive)
            {
                if(-6 == i)
                {
                    j = 8;
                }
                // -8 and -7 leave the menu right away. j is still processed afterwards in the same
                // call.
                if(-8 == i || -7 == i)
                {
                    sceneState = menuReturnState;
                    menuActive = false;
                }
                switch(j)
                {
				case 1:
					// Moving up from row 0 wraps to 3. With vibration unsupported, row 2 is passed
					// over to row 1, and with sound also unsupported on to row 0.
					if(0 > --menuPointerRow)
					{
						menuPointerRow = 3;
					}
					if(2 == menuPointerRow && midlet.getAppProperty("Vibrate-Support").equals("OFF"))
					{
						menuPointerRow = 1;
					}
					if(1 == menuPointerRow && midlet.getAppProperty("Sound-Support").equals("OFF"))
					{
						menuPointerRow = 0;
					}
					optionCursor = 1;
					break;

				case 6:
					if(3 < ++menuPointerRow)
					{
						menuPointerRow = 0;
					}
					if(1 == menuPointerRow && midlet.getAppProperty("Sound-Support").equals("OFF"))
					{
						menuPointerRow = 2;
					}
					if(2 == menuPointerRow && midlet.getAppProperty("Vibrate-Support").equals("OFF"))
					{
						menuPointerRow = 3;
					}
					optionCursor = 2;
					break;

				case 2:
					if(1 == menuPointerRow)
					{
						saveData[0] = 0 == saveData[0] ? 1 : 0;
					} else
					if(2 == menuPointerRow)
					{
						saveData[1] = 0 == saveData[1] ? 1 : 0;
					}
					saveGame(false);
					optionCursor = 3;
					break;

				case 5:
					if(1 == menuPointerRow)
					{
						saveData[0] = 0 == saveData[0] ? 1 : 0;
					} else
					if(2 == menuPointerRow)
					{
						saveData[1] = 0 == saveData[1] ? 1 : 0;
					}
					optionCursor = 4;
					saveGame(false);
					break;

				case 8:
					switch(menuPointerRow)
					{
					case 0:
						menuActive = false;
						// Resuming play clears the cached texts. For the results, name-entry and
						// story scenes, the scene the menu was opened from is restored instead.
						if(menuReturnState != 7 && menuReturnState != 5 && menuReturnState != 8)
						{
							clearTexts();
						} else
						{
							sceneState = menuReturnState;
						}
						return;

					// The quit question (scene 12) is shown with menuActive still set, so
					// answering "back" returns to this menu.
					case 3:
						menuPointerRow = 0;
						sceneState = 12;
						break;
					}
					break;
                }
                return;
            }
            // The * and # keys and -8 open the in-game menu during play.
            if(42 == i || 35 == i || -8 == i)
            {
                menuPointerRow = 0;
                pauseGame();
            }
            if(!roundLost)
            {
                // Some digit keys are remapped during play whatever KeyMapper returned: 2 and 5
                // fire, 4 and 6 set the board speed, 8 swaps pieces.
                switch(i)
                {
				case 50:
				case 53:
					j = 8;
					break;

				case 52:
					j = 2;
					break;

				case 54:
					j = 5;
					break;

				case 56:
					j = 6;
					break;
                }
                switch(j)
                {
				case 1:
				case 8:
					board.lockPiece();
					break;

				case 2:
					// The speed holds until the key is released, when clearPress sets it back to
					// 0.
					board.speed = -5;
					break;

				case 5:
					board.speed = 5;
					break;

				case 6:
					board.swapNext();
					break;
                }
                
                // Cheat codes
				if(midlet.getAppProperty("Cheats").equals("ON"))
				{
					switch(i)
					{
						// Each press of # gives the next special piece in a cycle of five, tracked
						// by cheatIndex 0..4. Index 3 grants three guide shots instead of a piece.
						case 35: /* # */
						if (null != board.current)
						{
							board.guideShots = 0;
							if (board.current.type > 8) board.takeNext();
							
							switch(cheatIndex)
							{ 
								case 0: board.current.type = 8; break;
								case 1: board.current.type = 11; break;
								case 2: board.current.type = 9; break;
								case 3: board.guideShots = 3; break;
								case 4: board.current.type = 10; break;
							}
							if(4 < ++cheatIndex)
							{
								cheatIndex = 0;
							}								
						}
						break;
						
						case 42: /* * */
						// Skips to the next level, wrapping 17 back to 0.
						if(17 <= ++saveData[2])
						{
							saveData[2] = 0;
						}
						startLoading();
						break;
						
						case 48: /* 0 */
						reverseTicks = 50;
						stopTicks = -1;
						break;
						
						case 49: /* 1 */
						stopTicks = 50;
						reverseTicks = -1;
						break;
						

						case 51: /* 3 */
						saveData[2] = 15;
						startLoading();
						break;

						case 57: /* 9 */
						clearTarget = 3;
						break;
					}
					return;
				}
            }
        } else
        if(0 == sceneState)
        {
            if(-8 == i)
            {
                quitGame();
                return;
            }
            if(-6 == i || -7 == i || 5 <= splashFrame || 1000L <= System.currentTimeMillis() - splashTime || 0 > splashFrame)
            {
                return;
            }
            splashTime = System.currentTimeMillis();
            return;
        } else
        {
            // Menu, text and question scenes. Each case handles its soft keys first and then j,
            // and every path ends with the repaint after the switch.
            switch(sceneState)
            {
            // Main menu rows 0..10 match the labels in drawMainMenu. Row 1 is hidden until flag 3
            // is set and row 2 while progress is 0. Rows 3, 4 and 7 are hidden when the matching
            // application property is OFF.
            case 1: // '\001'
                if(-6 == i)
                {
                    j = 8;
                }
                if(-8 == i || -7 == i)
                {
                    menuPointerRow = 0;
                    sceneState = 11;
                }
                switch(j)
                {
                case 1: // '\001'
                    if(0 > --menuPointerRow)
                    {
                        menuPointerRow = 10;
                    }
                    if(7 == menuPointerRow && midlet.getAppProperty("Game-Lobby-Support").equals("OFF"))
                    {
                        menuPointerRow = 6;
                    }
                    if(4 == menuPointerRow && midlet.getAppProperty("Vibrate-Support").equals("OFF"))
                    {
                        menuPointerRow = 3;
                    }
                    if(3 == menuPointerRow && midlet.getAppProperty("Sound-Support").equals("OFF"))
                    {
                        menuPointerRow = 2;
                    }
                    if(2 == menuPointerRow && 0 == saveData[2])
                    {
                        menuPointerRow = 1;
                    }
                    if(1 == menuPointerRow && 0 == saveData[3])
                    {
                        menuPointerRow = 0;
                    }
                    optionCursor = 1;
                    break;

                case 6: // '\006'
                    if(10 < ++menuPointerRow)
                    {
                        menuPointerRow = 0;
                    }
                    if(1 == menuPointerRow && 0 == saveData[3])
                    {
                        menuPointerRow = 2;
                    }
                    if(2 == menuPointerRow && 0 == saveData[2])
                    {
                        menuPointerRow = 3;
                    }
                    if(3 == menuPointerRow && midlet.getAppProperty("Sound-Support").equals("OFF"))
                    {
                        menuPointerRow = 4;
                    }
                    if(4 == menuPointerRow && midlet.getAppProperty("Vibrate-Support").equals("OFF"))
                    {
                        menuPointerRow = 5;
                    }
                    if(7 == menuPointerRow && midlet.getAppProperty("Game-Lobby-Support").equals("OFF"))
                    {
                        menuPointerRow = 8;
                    }
                    optionCursor = 2;
                    break;

                // Rows 3 and 4 toggle sound and vibration with either arrow, and each change is
                // saved at once.
                case 2: // '\002'
                    if(3 == menuPointerRow)
                    {
                        saveData[0] = 0 == saveData[0] ? 1 : 0;
                    } else
                    if(4 == menuPointerRow)
                    {
                        saveData[1] = 0 == saveData[1] ? 1 : 0;
                    }
                    saveGame(false);
                    optionCursor = 3;
                    break;

                case 5: // '\005'
                    if(3 == menuPointerRow)
                    {
                        saveData[0] = 0 == saveData[0] ? 1 : 0;
                    } else
                    if(4 == menuPointerRow)
                    {
                        saveData[1] = 0 == saveData[1] ? 1 : 0;
                    }
                    optionCursor = 4;
                    saveGame(false);
                    break;

                case 8: // '\b'
                    switch(menuPointerRow)
                    {
                    // Row 0 plays normal mode. With saved progress it first asks, in scene 9,
                    // whether to start over.
                    case 0: // '\0'
                        hardMode = false;
                        if(0 == saveData[2])
                        {
                            saveData[4] = 0;
                            continueGame();
                        } else
                        {
                            menuPointerRow = 0;
                            sceneState = 9;
                        }
                        break;

                    // Row 1 plays hard mode. hardMode is remembered so that scene 9 knows which
                    // mode to start.
                    case 1: // '\001'
                        hardMode = true;
                        if(0 == saveData[2])
                        {
                            startNewGame(true);
                        } else
                        {
                            menuPointerRow = 0;
                            sceneState = 9;
                        }
                        break;

                    case 2: // '\002'
                        // Row 2 continues from the saved progress, level and mode, without
                        // resetting them.
                        startNewGame(false);
                        break;

                    case 5: // '\005'
                        sceneState = 2;
                        break;

                    case 6: // '\006'
                        menuPointerRow = 0;
                        sceneState = 10;
                        break;

                    case 7: // '\007'
                        sceneState = 1;
                        break;

                    case 8: // '\b'
                        scrollOffset = 0;
                        sceneState = 3;
                        break;

                    case 9: // '\t'
                        scrollOffset = 0;
                        sceneState = 4;
                        break;

                    case 10: // '\n'
                        menuPointerRow = 0;
                        sceneState = 11;
                        break;
                    }
                    break;
                }
                break;

            case 2: // '\002'
                if(8 == j || -6 == i || -8 == i || -7 == i)
                {
                    sceneState = 1;
                }
                break;

            // Level results. The menu is offered unless a normal run has just been finished.
            // Progress was already advanced, so 4, 8 and 12 here are chapter starts, which go
            // through continueGame to show a story page first.
            case 7: // '\007'
                if((-8 == i || -7 == i) && (saveData[2] < 17 || saveData[4] == 1))
                {
                    menuPointerRow = 0;
                    menuReturnState = 7;
                    menuActive = true;
                    sceneState = 6;
                }
                if(8 == j || -6 == i)
                {
                    if(16 > saveData[2])
                    {
                        if(4 == saveData[2] || 8 == saveData[2] || 12 == saveData[2] || 16 == saveData[2])
                        {
                            continueGame();
                        } else
                        {
                            startLoading();
                        }
                    } else
                    {
                        // Progress 16 or more ends the normal chapters. Flag 3 is set and
                        // continueGame shows the closing story.
                        saveData[3] = 1;
                        continueGame();
                    }
                }
                break;

            case 8: // '\b'
                if(-6 == i)
                {
                    j = 8;
                }
                // From a story page, -8 and -7 open the in-game menu once a run is under way; at
                // progress 0 they go back to the main menu.
                if((-8 == i || -7 == i) && (saveData[2] < 17 || saveData[4] == 1))
                {
                    if(0 != saveData[2])
                    {
                        menuReturnState = 8;
                        sceneState = 6;
                        menuActive = true;
                        menuPointerRow = 0;
                    } else
                    {
                        sceneState = 1;
                        menuPointerRow = 0;
                        pageLines = null;
                    }
                }
                switch(j)
                {
                case 1: // '\001'
                    if(0 > --scrollOffset)
                    {
                        scrollOffset = 0;
                    }
                    break;

                case 6: // '\006'
                    if(canScroll)
                    {
                        scrollOffset++;
                    }
                    break;

                case 8: // '\b'
                    // Selecting on a story page begins play. Progress 0 starts a new run; 17 is
                    // the final page, so the run is scored through finishLevel and progress
                    // resets; anything else loads the level.
                    if(0 == saveData[2])
                    {
                        startNewGame(true);
                    } else
                    if(17 == saveData[2])
                    {
                        finishLevel();
                        saveData[2] = 0;
                        menuPointerRow = 1;
                        gameCompleted = true;
                    } else
                    {
                        startLoading();
                    }
                    pageLines = null;
                    break;
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                if(-6 == i || -8 == i || -7 == i)
                {
                    j = 8;
                }
                switch(j)
                {
                case 1: // '\001'
                    if(0 > --scrollOffset)
                    {
                        scrollOffset = 0;
                    }
                    break;

                case 6: // '\006'
                    if(canScroll)
                    {
                        scrollOffset++;
                    }
                    break;

                case 8: // '\b'
                    sceneState = 1;
                    pageLines = null;
                    break;
                }
                break;

            case 5: // '\005'
                if(-6 == i)
                {
                    j = 8;
                }
                if(-8 == i || -7 == i)
                {
                    menuPointerRow = 0;
                    menuReturnState = 5;
                    menuActive = true;
                    sceneState = 6;
                }
                switch(j)
                {
                case 5: // '\005'
                    // Three letter columns, each wrapping 0..2.
                    if(2 < ++cursorColumn)
                    {
                        cursorColumn = 0;
                    }
                    break;

                case 2: // '\002'
                    if(0 > --cursorColumn)
                    {
                        cursorColumn = 2;
                    }
                    break;

                case 1: // '\001'
                    // Letters wrap around the nameLetters alphabet. cursorAction lights the up or
                    // down button until the key is released.
                    if(0 > --nameLetterIndexes[cursorColumn])
                    {
                        nameLetterIndexes[cursorColumn] = nameLetters.length() - 1;
                    }
                    cursorAction = 1;
                    break;

                case 6: // '\006'
                    if(nameLetters.length() <= ++nameLetterIndexes[cursorColumn])
                    {
                        nameLetterIndexes[cursorColumn] = 0;
                    }
                    cursorAction = 2;
                    break;

                case 8: // '\b'
                    // Shifts entries rank..3 down one place, and the fifth entry drops off. For
                    // rank 1: entry 3 goes to 4, 2 to 3 and 1 to 2, then the new entry is written
                    // at 1.
                    for(int k = 5; --k > rank;)
                    {
                        saveData[k * 5 + 12] = saveData[(k - 1) * 5 + 12];
                        saveData[k * 5 + 13] = saveData[(k - 1) * 5 + 13];
                        saveData[k * 5 + 14] = saveData[(k - 1) * 5 + 14];
                        saveData[k * 5 + 15] = saveData[(k - 1) * 5 + 15];
                        saveData[k * 5 + 16] = saveData[(k - 1) * 5 + 16];
                    }

                    saveData[rank * 5 + 12] = nameLetterIndexes[0];
                    saveData[rank * 5 + 13] = nameLetterIndexes[1];
                    saveData[rank * 5 + 14] = nameLetterIndexes[2];
                    saveData[rank * 5 + 15] = saveData[11];
                    // The stored level code is the current progress. It is 16 after a completed
                    // normal game and the progress plus 17 in hard mode, which formatLevel and
                    // drawHighScores both decode as (code/4)+1 " - " code%4.
                    int j1 = saveData[2];
                    if(gameCompleted)
                    {
                        j1 = 16;
                    } else
                    if(1 == saveData[4])
                    {
                        j1 += 17;
                    }
                    saveData[rank * 5 + 16] = j1;
                    saveData[11] = 0;
                    saveGame(false);
                    sceneState = 2;
                    resetCursor();
                    break;
                }
                break;

            case 9: // '\t'
                if(-6 == i)
                {
                    j = 8;
                }
                if(-8 == i || -7 == i)
                {
                    resetCursor();
                    sceneState = 1;
                }
                switch(j)
                {
                // On two-choice questions both arrow keys flip the pointer between rows 0 and 1.
                // Row 1 confirms.
                case 2: // '\002'
                    optionCursor = 3;
                    menuPointerRow = 0 == menuPointerRow ? 1 : 0;
                    break;

                case 5: // '\005'
                    optionCursor = 4;
                    menuPointerRow = 0 == menuPointerRow ? 1 : 0;
                    break;

                case 8: // '\b'
                    if(menuPointerRow == 1)
                    {
                        // Confirming drops the saved progress. Hard mode then starts a fresh run;
                        // normal mode goes to the first story page.
                        saveData[2] = 0;
                        if(hardMode)
                        {
                            startNewGame(true);
                        } else
                        {
                            saveData[4] = 0;
                            continueGame();
                        }
                    } else
                    {
                        menuPointerRow = 0;
                        sceneState = 1;
                    }
                    break;
                }
                break;

            case 10: // '\n'
                if(-6 == i)
                {
                    j = 8;
                }
                if(-8 == i || -7 == i)
                {
                    menuPointerRow = 6;
                    sceneState = 1;
                }
                switch(j)
                {
                case 2: // '\002'
                    optionCursor = 3;
                    menuPointerRow = 0 == menuPointerRow ? 1 : 0;
                    break;

                case 5: // '\005'
                    optionCursor = 4;
                    menuPointerRow = 0 == menuPointerRow ? 1 : 0;
                    break;

                case 8: // '\b'
                    if(menuPointerRow == 1)
                    {
                        try
                        {
                            // Resetting rewrites only the high-score table from the defaults;
                            // settings, progress and score are kept.
                            loadSaveData(readDefaultData(), true);
                            saveGame(false);
                        }
                        catch(Exception exception1) { }
                    }
                    menuPointerRow = 6;
                    sceneState = 1;
                    break;
                }
                break;

            case 11: // '\013'
                if(-6 == i)
                {
                    j = 8;
                }
                if(-8 == i || -7 == i)
                {
                    resetCursor();
                    sceneState = 1;
                }
                switch(j)
                {
                case 2: // '\002'
                    optionCursor = 3;
                    menuPointerRow = 0 == menuPointerRow ? 1 : 0;
                    break;

                case 5: // '\005'
                    optionCursor = 4;
                    menuPointerRow = 0 == menuPointerRow ? 1 : 0;
                    break;

                case 8: // '\b'
                    if(menuPointerRow == 1)
                    {
                        quitGame();
                    } else
                    {
                        resetCursor();
                        sceneState = 1;
                    }
                    break;
                }
                break;

            case 12: // '\f'
                if(-6 == i)
                {
                    j = 8;
                }
                // Scene 12 is shown with menuActive still set, so going back to 6 reopens the
                // in-game menu.
                if(-8 == i || -7 == i)
                {
                    menuPointerRow = 0;
                    sceneState = 6;
                }
                switch(j)
                {
                case 2: // '\002'
                    optionCursor = 3;
                    menuPointerRow = 0 == menuPointerRow ? 1 : 0;
                    break;

                case 5: // '\005'
                    optionCursor = 4;
                    menuPointerRow = 0 == menuPointerRow ? 1 : 0;
                    break;

                case 8: // '\b'
                    if(0 == menuPointerRow)
                    {
                        menuPointerRow = 0;
                        sceneState = 6;
                    } else
                    {
                        // Quitting during a lost round costs a life. When lives run out,
                        // the run resets to 2 lives with a new icon set and a zero score.
                        if(roundLost)
                        {
                            saveData[5]--;
                            if(0 > saveData[5])
                            {
                                saveData[5] = 2;
                                resetStats();
                                saveData[11] = 0;
                            }
                        }
                        resetCursor();
                        sceneState = 1;
                        saveGame(false);
                    }
                    break;
                }
                break;
            }
            repaint(0, 0, screenWidth, screenHeight);
        }
    }
		
    private void handleKeyRelease(int i)
    {
		clearPress();
    }

    private void clearPress()
    {
        // Key release. In play with no menu it stops the board's sideways speed; in menus it
        // clears the pressed-button highlights and repaints. The splash ignores it.
        if(6 != sceneState || menuActive)
        {
            if(0 == sceneState)
            {
                return;
            }
            optionCursor = 0;
            cursorAction = 0;
            if(!menuActive)
            {
                repaint(0, 0, screenWidth, screenHeight);
                return;
            }
        } else
        if(null != board)
        {
            board.speed = 0;
        }
    }
		
	/**
	 * One logic step, called by the game loop only while no menu, no loading screen and a ready
	 * level are present.
	 */
	public final synchronized void tick()
	{
		// After resetLevel, the first five ticks do nothing.
		if(0 < spawnDelay) // Delay before starting the level.
		{
			spawnDelay--;
			return;
		}
		
		if(6 == sceneState) // Game in progress
		{
			int count = laneCount;
			// A new zeroed array each tick, so flags from the last tick are never read again.
			pathFlags = new int[pathPoints.length];
			int laneIndex = count;
			
			// Advance lanes; finished ones are removed
			while(--laneIndex >= 0) 
			{
				// step returns true when the lane is finished. Each finished lane scores 500
				// points. If the target is met and no lane is left, the level ends with 2500 more
				// and endCountdown starts at the last path index.
				if(lanes[laneIndex].step(laneIndex))
				{
					lanes[laneIndex] = null;
					laneCount--;
					// When the front lane finishes while a second one exists, the second moves to
					// slot 0.
					if(0 == laneIndex && null != lanes[1]) lanes[0] = lanes[1];
					if(!roundLost)
					{
						saveData[11] += 500;

						if(0 == laneCount && clearTarget <= clearedCount)
						{
							endCountdown = pathPoints.length - 1;
							saveData[11] += 2500;
						}
						else if(0 == laneCount)
						{
							addLane();
						}
						else 
						{
							board.fillQueue();
						}

					}
				}
			}
		
			// Spawn a new lane once the last cell of the only lane passes the middle of the path
			if(1 == laneCount)
			{
				if(!roundLost && clearTarget > clearedCount)
				{
					int lh1 = 	lanes[0].cellCount; 
					// A new lane is added only while the lane has 1..9 cells and its last cell is
					// past the middle of the track. On a 200-point track, that means beyond row
					// 100.
					if(10 > lh1 && 0 < lh1 && pathPoints.length >> 1 < lanes[0].cells[lh1 - 1].row)	addLane();
				}
			}
			else if(2 == laneCount) // Otherwise, if there are 2 lanes on the screen, check if they need merging
			{				
				int lh1 = lanes[0].cellCount;
				int lh2 = lanes[1].cellCount;
				if(0 != lh1 && 0 != lh2)
				{
					// The lanes are merged once the front lane's tail has reached or passed the
					// back lane's head. addLane first takes the third slot, because merge
					// works on the whole array.
					if(lanes[0].cells[lh1 - 1].row <= lanes[1].cells[0].row)
					{	
						// Merge the lanes into one
						addLane();
						BlockStack.merge(lanes);
						laneCount = 1;
					}
				}
			}
			
			// Update bouncing sprites.
			int spriteIndex = pendingSpriteCount;
			
			while(--spriteIndex >= 0) 
			{
				if(pendingSprites[spriteIndex].advance())
				{
					// Removes a finished sprite by shifting the later ones left. Counting down
					// means the shifted sprites were already advanced this tick.
					System.arraycopy(pendingSprites, spriteIndex + 1, pendingSprites, spriteIndex, --pendingSpriteCount - spriteIndex);
				}
			}
			
			// The board gets its tick after the lanes and sprites have moved.
			board.tick();
			
			// Check if the countdown is over.
			if(roundLost && System.currentTimeMillis() >= roundLostDeadline && 0 == laneCount)
			{
				// After the lost round's pause ends with no lanes left, one life is spent. While
				// lives remain, the same level restarts; otherwise the run goes to the high-score
				// check.
				if(0 <= --saveData[5])
				{
					saveGame(false);
					resetLevel();
					return;
				}
				finishLevel();
			}
		}
	}

	/**
	 * Draws the current scene. While a level is loading, the level map is drawn; in play, either
	 * the game or the in-game menu. If a level is neither loading nor ready, nothing is drawn.
	 */
	public final void paint(Graphics g)
	{
		if(6 == sceneState) // Game in progress.
		{
			if(!loadingScreen)
			{
				if(ready)
				{
					if(!menuActive)
					{
						drawGame(g);
						return;
					}
					
					g.drawImage(backgroundImage, 0, 0, 20);
					g.drawImage(logoImage, 0, 0, 20);
					drawBorder(g);
					drawMainMenu(g);
					return;
				}
				
			}
			else if(null != mapPoints)
			{
				drawLevelMap(g);
				return;
			}
		}
		else if(0 == sceneState) // Splash screen
		{
			// The first splash paint clears the screen to white and only sets frame 0; drawSplash
			// draws from the next paint on.
			if(0 > splashFrame)
			{
				splashFrame = 0;
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			else
			{
				drawSplash(g);
			}
			return;
		}
		else if(8 == sceneState) // Story screen (special case)
		{
			drawBorder(g);
			g.drawImage(backgroundImage, 0, 0, 20);
			drawStory(g);
		}
		else
		{
			drawBorder(g);
			g.drawImage(backgroundImage, 0, 0, 20);
			g.drawImage(logoImage, 0, 0, 20);
			switch(sceneState)
			{
			case 1:
				drawMainMenu(g);
				return;

			case 12:
				drawQuestion(g);
				return;

			case 7:
				drawResults(g);
				return;

			case 3:
			case 4:
				drawStory(g);
				return;

			case 9:
			case 11:
				drawQuestion(g);
				return;

			case 2:
				drawHighScores(g);
				return;

			case 5:
				drawNameEntry(g);
				return;

			case 10:
				drawQuestion(g);
				return;
			}
		}
	}

   private void drawBorder(Graphics g)
   {
      g.setColor(0);
      g.fillRect(0, screenHeight - 5, screenWidth, 5);
   }

   /**
    * Anchor 3 is HCENTER|VCENTER and 40 is BOTTOM|RIGHT, so frames 0 and 2 are centred and the
    * others sit in the bottom-right corner. Each paint moves to the next frame.
    */
   private void drawSplash(Graphics g)
   {
      g.setColor(0x00ffffff);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if(null != splashImages)
      {
         if(0 == splashFrame || 2 == splashFrame)
            g.drawImage(splashImages[splashFrame], centerHorizontal, centerVertical, 3);
         else
            g.drawImage(splashImages[splashFrame], screenWidth, screenHeight, 40);
         splashFrame++;
      }
   }
   
   /**
    * Draws one game frame and also advances the animation counters it reads (shake, slots, hearts,
    * bursts, the floating label, the end countdown). Paint frequency therefore sets the pace of
    * these effects.
    */
   private synchronized void drawGame(Graphics g)
	{
		if(-1 != lastSoundId)
		{
			controlPlayer(lastSoundId, false);
		}
		
		Font f = font;
		g.setFont(f);

		if(-1 != shakeTicks) // Shake the board
		{
			// Odd ticks shift the frame 3 px left and even ones 3 px right, until shakeTicks
			// passes 0 and returns to -1.
			if(1 == (shakeTicks & 1))
			{
				g.translate(-3, 0);
			}
			else
			{
				g.translate(3, 0);
			}
			shakeTicks--;
		}
		else
		{
			g.translate(0, 0);
		}

		
		g.drawImage(bufferImage, 0, hudY, 20); // Prebuilt track background

		g.setColor(0);						// Status strip at the bottom
		g.fillRect(0, screenHeight - 12, screenWidth, 12);

		for(int i = 5; --i >= 0;)
		{
			if(animFrames[i] < 0)
			{
				g.drawImage(iconImages[saveData[i + 6]], slotX[i], iconRowY,
						3);
				continue;
			}
			g.drawImage(slotFrames[animFrames[i]--
					% 6], slotX[i],
					iconRowY, 3);
		}

		g.setColor(0x00841001);
		int odd = f.getHeight() >> 1;
		g.drawString(Integer.toString(lives), slotX[5], iconRowYLow
				- odd, 17);

		// The heart animates faster as the front cell nears the end of the track. With 120 points
		// and the front cell at row 114 (6 left), it changes frame every second paint; with fewer
		// than 5 left, every paint.
		if(roundLost)
		{
			g.drawImage(heartImages[heartIndex++ % 4], heartX, heartY, 3);
		}
		else if(0 < laneCount && 0 < lanes[0].cellCount)
		{
			if(5 > pathPoints.length - lanes[0].cells[0].row)
			{
				g.drawImage(heartImages[heartIndex++ % 4], heartX, heartY, 3);
			}
			else if(8 > pathPoints.length - lanes[0].cells[0].row)
			{
				g.drawImage(heartImages[(heartIndex++ >> 1) % 4], heartX, heartY, 3);
			}
			else if(10 > pathPoints.length - lanes[0].cells[0].row)
			{
				g.drawImage(heartImages[(heartIndex++ >> 2) % 4], heartX, heartY, 3);
			}
		}

		// hitState 1 shows the laser, which is drawn from board.y upwards (anchor 33,
		// BOTTOM|HCENTER) inside the clip strip.
		if(1 == PlayfieldLogic.hitState && null != board.current)
		{
			g.setColor(0x00ffffff);
			flipSign = 1 != flipSign ? 1 : -1;
			// laserHeight doubles each frame, which widens the clip strip above board.y where
			// the laser is shown. flipSign makes the laser jitter one pixel either way.
			laserHeight <<= 1;
			g.setClip(0, board.y - laserHeight, screenWidth, laserHeight);
			g.drawImage(laserImages[laserFrame++ % 4], board.current.x + flipSign, board.y, 33);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		else if(0 < board.guideShots)
		{
			g.setColor(0x00ffffff);
			int length = pathFlags.length;
			int l3 = -1;
			int l4 = 0x7fffffff;

			for(int l5 = 0; l5 < length; l5++)
			{
				if(0 == pathFlags[l5])
				{
					continue;
				}
				int l6 = pathPoints[l5][0];
				if(-1 < l5 && pathPoints.length - 1 > l5)
				{
					// Applies the same sub-step shift as the cell drawing below, so the x tested
					// is where the cell is drawn. Gaps of -1..1 px get no shift.
					int l11 = pathPoints[l5 + 1][0] - l6;
					int l13 = pathFlags[l5] % 10 - 1;
					if(0 <= l13)
					{
						if(1 < l11)
						{
							l6 += stepOffsets[l11 - 2][l13];
						}
						else if(-1 > l11)
						{
							l6 -= stepOffsets[absValue(l11) - 2][l13];
						}
					}
				}
				int l8 = absValue(board.x - l6);
				if(rowHeight > l8 && (l4 > l8 || rowHeight > l4))
				{
					if(-1 != l3)
					{
						if(pathPoints[l5][1]
								- (rowHeight - 2) >= pathPoints[l3][1]
								|| pathPoints[l5][1] >= pathPoints[l3][1]
								&& l4 > l8)
						{
							l3 = l5;
							l4 = l8;
						}
					}
					else
					{
						l3 = l5;
						l4 = l8;
					}
				}
			}

			int l9 = hudY;
			if(-1 != l3)
			{
				l9 = pathPoints[l3][1];
			}
			// The line runs from the chosen point, or from hudY when none qualifies, down to 10
			// pixels above board.y.
			g.fillRect(board.x, l9, 1, (board.y - l9) - 10);
		}
		boolean flag3 = false;
		// Draws each lane's cells at their path point, shifted toward the next point by
		// stepOffsets for the cell's phase. With the next point 6 px to the right and phase 3, x
		// grows by stepOffsets[4][2]. Rows below 0 or at the last point are not drawn.
		for(int i1 = laneCount; --i1 >= 0;)
		{
			BlockStack lh = lanes[i1];
			Cell a4[] = lh.cells;
			int l1 = lh.cellCount;
			int l7 = 0;
			int i9 = 0;
			for(int k11 = l1; --k11 >= 0;)
			{
				Cell cell = a4[k11];
				if(-1 >= cell.row
						|| pathPoints.length - 1 <= cell.row)
				{
					continue;
				}
				int j13 = pathPoints[cell.row][0];
				int k13 = pathPoints[cell.row][1];
				if(pathPoints.length - 2 > cell.row)
				{
					l7 = pathPoints[cell.row + 1][0] - j13;
					i9 = pathPoints[cell.row + 1][1] - k13;
				}
				if(0 != cell.phase)
				{
					int k15 = cell.phase;
					if(1 < l7)
					{
						j13 += stepOffsets[l7 - 2][k15 - 1];
					}
					else if(-1 > l7)
					{
						j13 -= stepOffsets[absValue(l7) - 2][k15 - 1];
					}
					if(1 < i9)
					{
						k13 += stepOffsets[i9 - 2][k15 - 1];
					}
					else if(-1 > i9)
					{
						k13 -= stepOffsets[absValue(i9) - 2][k15 - 1];
					}
				}
				g.drawImage(cellImages[cell.type], j13, k13, 3);
			}

			// lh.cursor, when on the track, is drawn like a cell plus insertDelay + 3 px down.
			// flag3 records that it was drawn, which hides the flying shot below.
			if(null != lh.cursor)
			{
				boolean flag5 = true;
				if(-1 < lh.cursor.row && pathPoints.length - 1 > lh.cursor.row)
				{
					int j13 = pathPoints[lh.cursor.row][0];
					int k13 = pathPoints[lh.cursor.row][1];
					if(pathPoints.length - 2 > lh.cursor.row)
					{
						l7 = pathPoints[lh.cursor.row + 1][0] - j13;
						i9 = pathPoints[lh.cursor.row + 1][1] - k13;
						// When the next point is 5 or more pixels higher, the cursor cell is not
						// lowered by insertDelay.
						if(5 <= k13 - pathPoints[lh.cursor.row + 1][1])
						{
							flag5 = false;
						}
					}
					if(0 != lh.cursor.phase)
					{
						int k15 = lh.cursor.phase;
						if(1 < l7)
						{
							j13 += stepOffsets[l7 - 2][k15 - 1];
						}
						else if(-1 > l7)
						{
							j13 -= stepOffsets[absValue(l7) - 2][k15 - 1];
						}
						if(1 < i9)
						{
							k13 += stepOffsets[i9 - 2][k15 - 1];
						}
						else if(-1 > i9)
						{
							k13 -= stepOffsets[absValue(i9) - 2][k15 - 1];
						}
					}
					if(flag5)
					{
						k13 += lh.insertDelay + 3;
					}
					g.drawImage(cellImages[lh.cursor.type], j13, k13, 3);
					flag3 = true;
				}
			}
		}

		// Each active timer draws one frame and counts down, so a burst from {5, 4} shows frames
		// 5..0 of row 4 and then stops at -1.
		for(int j1 = pathTimers.length; --j1 >= 0;)
		{
			if(-1 != pathTimers[j1][0])
			{
				drawBurst(pathPoints[j1][0], pathPoints[j1][1],
						pathTimers[j1][0]--, pathTimers[j1][1], g);
			}
		}
		
		if(-1 != hitMarkerFrame)
		{
			// The marker plays its frames from hitMarkerFrame down to 0 at the hit row, then ends
			// at -1.
			g.drawImage(hitMarkerImages[hitMarkerFrame--],
					pathPoints[hitMarkerRow][0],
					pathPoints[hitMarkerRow][1], 3);
		}
		for(int k1 = pendingSpriteCount; --k1 >= 0;)
		{
			// Trail points are drawn with frame i2 of burst row 4, so older points use earlier
			// frames. trailLength must stay within 0..6.
			for(int i2 = pendingSprites[k1].trailLength; --i2 >= 0;)
			{
				drawBurst(pendingSprites[k1].trail[i2][0], pendingSprites[k1].trail[i2][1], i2, 4, g);
			}
			g.drawImage(iconImages[pendingSprites[k1].kind], pendingSprites[k1].x, pendingSprites[k1].y, 3);
		}

		if(!flag3 && null != board.current && 1 != PlayfieldLogic.hitState)
		{
			// Special pieces 8..11 use four-frame spark loops starting at 0, 4, 8 or 12; any other
			// type of 0 or more uses its cell image. Negative types are not drawn.
			int base = -1;
			switch(board.current.type)
			{
			case 9: // '\t'
				base = 4;
				break;

			case 8: // '\b'
				base = 0;
				break;

			case 11: // '\013'
				base = 8;
				break;

			case 10: // '\n'
				base = 12;
				break;
			}
			if(-1 == base)
			{
				if(0 <= board.current.type)
				{
					g.drawImage(cellImages[board.current.type],
							board.current.x, board.current.y, 3);
				}
			}
			else
			{
				g.drawImage(sparkImages[sparkIndex++ % 4 + base],
						board.current.x, board.current.y, 3);
			}
		}

		// Types 0..7 use their own aim marker; other pieces and an empty shooter use marker 7.
		int aimType = 7;
		if(null != board.current && board.current.type < 8)
		{
			aimType = board.current.type;
		}
		g.drawImage(aimImages[aimType], board.x, hudY, 17);

		if(null != board.next && 0 <= board.next.type)
		{
			g.drawImage(cellImages[board.next.type], board.next.x, board.next.y, 33);
		}

		// The second shooter base is used while a special piece (type 8 or more) is current.
		int shooterType = null != board.current && 8 <= board.current.type ? 1	: 0;
		g.drawImage(shooterImages[shooterType], board.x, board.y, 33);

		// ----- lives remaining -----
		if(roundLost)
		{
			int i3 = lives;
			if(0 < i3)
			{
				// Builds "N <word> <text>", using strings[1] when exactly one life is left and
				// strings[0] otherwise. Zero lives shows strings[3] instead.
				String s = new StringBuffer().append(" ").append(i3 <= 1 && 0 != i3 ? strings[1] : strings[0]).toString();
				String s2 = (new StringBuffer()).append(i3).append(s).append(" ").append(strings[2]).toString();
				drawText(s2, centerHorizontal, centerVertical,	0x00e9ff27, 0, 17, g);
			}
			else
			{
				drawText(strings[3], centerHorizontal, centerVertical,
						0x00e9ff27, 0, 17, g);
			}
		}
		// ----- floating label -----
		if(0 < --labelTicks)
		{
			// labelWidths holds half widths because the label is drawn horizontally centred, and
			// this keeps it at least 5 pixels inside both edges. The label rises one pixel per
			// frame while labelTicks stays positive.
			if(5 > textX - labelWidths[labelKind])
			{
				textX = 5 + labelWidths[labelKind];
			}
			else if(screenWidth - 5 < textX + labelWidths[labelKind])
			{
				textX = screenWidth - 5 - labelWidths[labelKind];
			}
			drawText(strings[14 + labelKind], textX, textY--, 0x00aaaaaa, 0x00841001, 17, g);
		}
		g.drawImage(frameImage, 0, 0, 20);
		g.setColor(0x00804400);
		// Dark track under the progress bar, half a screen wide.
		g.fillRect(2, barY, centerHorizontal, barHeight);
		if(clearedCount > shownCleared)
		{
			shownCleared++;
		}
		else if(clearedCount < shownCleared)
		{
			shownCleared--;
		}
		// The bar fills in proportion to progress and is capped at half the screen. The colour
		// moves from (175,97,0) when empty to (255,148,21) when full. shownCleared moves one unit
		// per frame, so the bar slides instead of jumping.
		int width = (shownCleared * centerHorizontal) / clearTarget;
		// With centerHorizontal 88, clearTarget 18 and shownCleared 9: width = 9 * 88 / 18 = 44,
		// and the colour is (44 * 80 / 88 + 175, 44 * 51 / 88 + 97, 44 * 21 / 88) = (215, 122,
		// 10).
		if(centerHorizontal < width)
		{
			width = centerHorizontal;
		}
		g.setColor((width * 80) / centerHorizontal + 175, (width * 51)
				/ centerHorizontal + 97,
				(width * 21) / centerHorizontal);
		g.fillRect(2, barY, width, barHeight);

		// Digits are drawn right to left from scoreRightX with anchor 24 (TOP|RIGHT), one pixel
		// apart. digitValue sends the comma to image 10.
		scoreChars = scoreChars();
		int xp = scoreRightX;
		for(int p = scoreChars.length; --p >= 0;)
		{
			int val = digitValue(scoreChars[p]);
			g.drawImage(digitImages[val], xp, scoreY, 24);
			xp -= digitWidths[val] + 1;
		}
		// ----- sliding message, moving faster at the start and end -----
        if(flashing)
        {
            // Timeline with screenWidth 176 and step 14. At 40 the lines move one step in (14 and
            // 162), at 39 and 38 two steps (42 and 134, then 70 and 106), and at 37 both snap to
            // 88. From 36 to 6 they hold, and from 5 to 0 they fly out two steps per frame.
            int step = centerHorizontal / 6;
            if(36 < flashTicks || 6 > flashTicks)
            {
                switch(flashTicks)
                {
                case 37: // '%'
                    titleX = centerHorizontal;
                    titleX2 = centerHorizontal;
                    break;

                case 40: // '('
                    titleX += step;
                    titleX2 -= step;
                    break;

                default:
                	titleX += step << 1;
                	titleX2 -= step << 1;
                	break;
                }
            }
            drawText(strings[4], titleX, centerVertical + 20, 0x00e9ff27, 0, 17, g);
            drawText(strings[5], titleX2, centerVertical + 40, 0x00e9ff27, 0, 17, g);
            
            if(0 > --flashTicks)
            {
                setFlash(false);
            }
        }
		// ----- end of level -----
		if(-1 != endCountdown)
		{
			if(pathPoints.length - 10 == endCountdown)
			{
				controlPlayer(sfxBonusSlot, true);
			}
			// The pieces and the guide are cleared on every countdown frame, so nothing can be
			// fired during the end animation.
			board.current = null;
			board.next = null;
			board.guideShots = 0;
			PlayfieldLogic.hitState = 0;
			for(int j = 6; --j >= 0;)
			{
				int l = endCountdown - j;
				if(0 <= l)
				{
					drawBurst(pathPoints[l][0],
							pathPoints[l][1], 3, 20, g);
				}
			}
			drawText(strings[6], centerHorizontal, centerVertical,
					0x00e9ff27, 0, 17, g);
			if(-1 < --endCountdown)
			{
				return;
			}
			// Once the countdown is done, the results scene is shown and the advanced progress is
			// saved.
			sceneState = 7;
			saveData[2]++;
			saveGame(false);
		}
	}

   /**
    * Draws s in colour l over a copy in colour k one pixel lower, which gives a drop shadow; i1 is
    * the anchor.
    */
   private void drawText(String s, int i, int j, int k, int l, int i1, Graphics g)
   {
      g.setColor(k);
      g.drawString(s, i, j + 1, i1);
      g.setColor(l);
      g.drawString(s, i, j, i1);
   }

   private void drawBurst(int i, int j, int k, int l, Graphics g)
   {
      if(8 <= l)
      {
         l = 7;
      }
      // The burst frames are 8 rows of 6 (48 images). l picks the row and is capped at 7; k
      // picks the frame and must stay within 0..5.
      g.drawImage(burstImages[l * 6 + k], i, j, 3);
   }

   /**
    * Level map while loading. Two text labels, plus, in normal mode only, map icons on the
    * mapPoints pairs. Anchor 33 places the labels bottom-centre in the left and right halves.
    */
   private synchronized void drawLevelMap(Graphics g)
   {
      g.setFont(font);
      if(null != backgroundImage && null != mapIcons && null != mapPoints)
      {
         drawBorder(g);
         g.drawImage(backgroundImage, 0, 0, 20);
         g.setColor(0x00fd9c01);
         // The chapter title strings[8 + progress / 4] applies in normal mode only; hard mode
         // always uses strings[13].
         String s = 0 == saveData[4] ? strings[8 + (saveData[2] >> 2)] : strings[13];
         String s2 = (new StringBuffer()).append(strings[7]).append(" ").append(formatLevel(saveData[2])).toString();
         g.drawString(s, centerHorizontal >> 1, screenHeight, 33);
         g.setColor(0x00e4b97d);
         g.drawString(s2, centerHorizontal + (centerHorizontal >> 1), screenHeight, 33);
         int l;
         if(0 == saveData[4])
         {
            for(l = 4; --l >= 0;)
            {
               // mapPoints holds 22 x,y pairs. Pairs 4, 8, 12 and 16 take the chapter icons,
               // pairs 0 to 16 the level nodes, and pairs 17 to 21 the five extra icons.
               g.drawImage(mapIcons[l + 6], mapPoints[(l + 1 << 3) + 0], mapPoints[(l + 1 << 3) + 1], 20);
            }

            for(l = 16; --l >= 0;)
            {
               if(0 != l % 4)
               {
                  g.drawImage(mapIcons[mapIcons.length - 1], mapPoints[(l << 1) + 0], mapPoints[(l << 1) + 1], 20);
               }
            }

            // Every level up to the current one gets an icon: node 0 icon 0, chapter nodes icon
            // level / 4, and other nodes icon 5. Progress 6 draws icon 0, three icon 5s, icon 1,
            // then two icon 5s.
            for(l = 0; l <= saveData[2]; l++)
            {
               int i1 = 0;
               if(0 == l)
               {
                  i1 = 0;
               } else
               if(0 == l % 4)
               {
                  i1 = l >> 2;
               } else
               {
                  i1 = 5;
               }
               g.drawImage(mapIcons[i1], mapPoints[(l << 1) + 0], mapPoints[(l << 1) + 1], 20);
            }

            for(l = 5; --l >= 0;)
            {
               g.drawImage(mapIcons[l + 10], mapPoints[(l + 17 << 1) + 0], mapPoints[(l + 17 << 1) + 1], 20);
            }

         }
      }
   }

   /**
    * Shows level code i as "(i / 4 + 1) - (i % 4)"; hard mode adds 17 first. Level 6 gives "2 -
    * 2", and hard level 3 (code 20) gives "6 - 0".
    */
   private String formatLevel(int i)
   {
      if(1 == saveData[4])
      {
         i += 17;
      }
      return (new StringBuffer()).append(Integer.toString((i >> 2) + 1)).append(" - ").append(Integer.toString(i % 4)).toString();
   }

   /**
    * Counts scoreShown up toward the saved score in steps of 1000, 100 or 10 by the gap: 0 to 2550
    * passes 1000, 2000, 2100 ... 2500, 2510 ... 2550. Once caught up, the cached array is returned
    * without a new string.
    */
   private char[] scoreChars()
   {
      if(saveData[11] > scoreShown + 1000)
      {
         scoreShown += 1000;
      } else
      if(saveData[11] > scoreShown + 100)
      {
         scoreShown += 100;
      } else
      if(saveData[11] > scoreShown)
      {
         scoreShown += 10;
      } else
      if(null != scoreChars)
      {
         return scoreChars;
      }
      return formatNumber(scoreShown).toCharArray();
   }

   private String formatNumber(int i)
   {
      StringBuffer stringbuffer;
      int j = (stringbuffer = new StringBuffer(Integer.toString(i))).length();
      // Number of commas: one per full group of three, less one when the digit count divides by 3.
      // 1234567 (7 digits) gets 2, 123456 gets 1, 12 gets none.
      int l = 0 < j / 3 ? 0 < j % 3 ? j / 3 : j / 3 - 1 : 0;
      for(int i1 = 1; i1 <= l; i1++)
      {
         // Each insert counts back from the end, allowing for commas already placed. In "1234567",
         // the first comma goes at index 4 ("1234,567") and the second at 8 - 7 = 1 ("1,234,567").
         stringbuffer.insert(stringbuffer.length() - (i1 * 3 + (i1 - 1)), ',');
      }

      return stringbuffer.toString();
   }

   public static final int absValue(int i)
   {
      if(0 < i)
      {
         return i;
      } else
      {
         return -i;
      }
   }

	/**
	 * Reads an image pack: a short count, then for each image a short byte length and that many
	 * PNG bytes. The inner loop repeats read until each image's bytes are complete.
	 */
	private final Image[] loadImages(String s) throws Exception
	{
		DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append(s).toString()));
		short word0 = datainputstream.readShort();
		Image image[] = new Image[word0];
		for(int i = 0; i < word0; i++)
		{
			short word1 = datainputstream.readShort();
			byte abyte0[] = new byte[word1];
			for(int j = 0; j < word1;)
			{
				j += datainputstream.read(abyte0, j, word1 - j);
			}

			image[i] = Image.createImage(abyte0, 0, word1);
		}

		datainputstream.close();
		System.gc();
		return image;
	}

   /**
    * flag true starts a fresh run: progress 0, the mode from hardMode, 2 lives, score 0 and a new
    * icon set. flag false keeps the saved run. Both save before the level loads.
    */
   private void startNewGame(boolean flag)
   {
      scoreShown = 0;
      if(flag)
      {
         saveData[2] = 0;
         saveData[4] = hardMode ? 1 : 0;
         saveData[5] = 2;
         saveData[11] = 0;
         resetStats();
      }
      menuActive = false;
      saveGame(false);
      startLoading();
   }

   private static void resetStats()
   {
      // Deals consecutive icon kinds mod 7 into slots 6..10, each marked open by the + 7: a draw
      // of 5 gives 12, 13, 7, 8, 9.
      int i = randomInt(7);
      saveData[6] = i + 7;
      for(int j = 7; j < 11;)
      {
         saveData[j++] = (i + 1) % 7 + 7;
         i++;
      }

      // Staggered counters make the five slots show their opening animation and reveal their icons
      // one after another.
      animFrames = (new int[]{ 10, 20, 30, 40, 50 });
   }

   /**
    * Ends the round; tick waits at least 3 s and for the last lane to clear before spending a
    * life.
    */
   public static final void endRound()
   {
      reverseTicks = -1;
      stopTicks = -1;
      roundLost = true;
      roundLostDeadline = System.currentTimeMillis() + 3000L;
      controlPlayer(sfxRoundLostSlot, true);
   }

   /**
    * Stops the game loop or the splash loop, each of which then destroys the MIDlet.
    */
   private void quitGame()
   {
      running = false;
   }

	public final void run()
	{
		if(Thread.currentThread().equals(splashThread))
		{
			try
			{
				// Four frames are shown. The first waits 2.2 s and each later one 2 s, unless a
				// key moves splashTime forward. running going false leaves the loop at once.
				splashImages = loadImages("/i/sp.bin");
				splashTime = System.currentTimeMillis() + 2200L;
				splash:
				while(4 > splashFrame)
				{
					repaint(0, 0, screenWidth, screenHeight);
					do
					{
						if(System.currentTimeMillis() >= splashTime)
						{
							splashTime = System.currentTimeMillis() + 2000L;
							continue splash;
						}
						Thread.sleep(10L);
					}while(running);
					break;
				}
				// loadResources runs elsewhere; the game only starts after it clears loading.
				while(loading) 
				{
					Thread.sleep(10L);
				}
				if(running)
				{
					sceneState = 1;
					gameThread = new Thread(this);
					gameThread.start();
				}
				else
				{
					midlet.destroyApp(false);				
					midlet.notifyDestroyed();
				}
				splashThread = null;
				splashImages = null;
				System.gc();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
		else if(Thread.currentThread().equals(loadThread))
		{
			// Loads the level, then waits in 1 s steps until loadUntil. The map only disappears
			// when loadingScreen clears.
			loadLevelData();
			try
			{
				while(loadUntil > System.currentTimeMillis())
				{
					Thread.sleep(1000L);
				}
				System.gc();
				loadingScreen = false;
				clearTexts();
				loadThread = null;
			}
			catch(Exception exception1)
			{
				exception1.printStackTrace();
			}
		}
		else // Game loop
		{
			// Game loop: one tick when play is active, a repaint every pass, then sleep for the
			// rest of the 50 ms frame. On exit it destroys the MIDlet.
			while(running) 
			{
				long l = System.currentTimeMillis();
				try
				{
					if(!menuActive && !loadingScreen && ready)
					{
						tick(); // Logic
					}
					repaint(0, 0, screenWidth, screenHeight);
					l = frameDelayMs - (System.currentTimeMillis() - l);
					// The frame period is 50 ms (20 fps) minus the time spent. During a lost round
					// the sleep is cut to one sixteenth, for example 40 ms becomes 2 ms.
					// Overruns still sleep 1 ms so other threads can run.
					Thread.sleep(0L < l ? roundLost ? l >> 4 : l : 1L);
				}
				catch(Exception exception2)
				{
					exception2.printStackTrace();
				}
			}
		   midlet.destroyApp(false);
		   midlet.notifyDestroyed();
		   gameThread = null;
		}
	}

   /**
    * Draws a k-row triangle of horizontal lines centred on x = i. With flag it widens downward
    * from the tip at y = j, pointing up; without flag it narrows downward to a tip at j + k,
    * pointing down.
    */
   private void drawCone(int i, int j, int k, boolean flag, Graphics g)
   {
      int l = 0;
      if(flag)
      {
         for(l = 0; l < k; l++)
         {
            g.drawRect(i - l, j + l, l << 1, 1);
         }

      } else
      {
         for(l = k; --l >= 0;)
         {
            g.drawRect(i - l, (j - l) + k, l << 1, 1);
         }

      }
   }

   /**
    * Draws lines as[k..] from y = i, one every font height + 1 px, stopping before a line would
    * pass y = j. Returns true when lines are left undrawn below, which callers use as canScroll.
    * Anchor 17 centres each line; any other anchor draws at x = 10.
    */
   private boolean drawLines(String as[], int i, int j, int k, int l, Font f, Graphics g)
   {
      int j1 = f.getHeight();
      boolean flag = false;
      if(0 != k)
      {
         // Caps the offset so the last page stays full. With 20 lines, 13 px per line, i = 65 and
         // j = 170, offset 12 gives 65 + 8 * 13 = 169 < 170, so any larger k becomes 12.
         for(int k1 = 0; k1 < k; k1++)
         {
            if(j <= i + (as.length - k1) * (j1 + 1))
            {
               continue;
            }
            k = k1;
            break;
         }

      }
      for(int l1 = k; l1 < as.length;)
      {
         int i2 = i + (l1 - k) * (j1 + 1);
         if(j >= i2 + j1)
         {
            if(17 != l)
            {
               g.drawString(as[l1], 10, i2, l);
            } else
            {
               g.drawString(as[l1], centerHorizontal, i2, l);
            }
            l1++;
        } else
        {
            if(as.length > l1)
            {
               flag = true;
            }
            break;
         }
      }

      return flag;
   }

   /**
    * Splits s into lines no wider than barWidth (165 px). A line breaks at '\n' or before the
    * character that would overflow, moving back to the last space when the line has one. Lines are
    * trimmed, at most 300 are kept, and null text gives an empty array.
    */
   private String[] wrapText(String s, Font f)
   {
      String as[] = new String[300];
      int i = 0;
      int k = 0;
      int l = 0;
      if(s != null)
      {
         int i1 = s.length();
         int j1 = 0;
         int k1 = 0;
         while(i < as.length) 
         {
            boolean flag = false;
            k = 0;
            l = k1;
            do
            {
               if(k1 >= i1)
               {
                  break;
               }
               char c = s.charAt(k1);
               k += f.charWidth(c);
               if(k > barWidth)
               {
                  flag = true;
                  break;
               }
               if('\n' == c)
               {
                  k1++;
                  break;
               }
               k1++;
            } while(true);
            if(flag)
            {
               String s1 = s.substring(l, k1);
               j1 = s1.lastIndexOf(' ');
               if(-1 != j1 && k1 > j1)
               {
                  k1 = j1 + l;
               }
            }
            as[i] = s.substring(l, k1).trim();
            if(k1 >= i1)
            {
            	i++;
                break;
            }
			i++;
         }
      }
      String as1[] = new String[i];
      System.arraycopy(as, 0, as1, 0, i);
      return as1;
   }
		
	
   private void clearTexts() {
      storyText = null;
      aboutText = null;
      helpText = null;
   }

   /**
    * Normal mode goes to a story page before each level; hard mode starts a new run at progress 0
    * and otherwise loads the level directly.
    */
   private void continueGame() {
      if(0 == saveData[4])
      {
         scrollOffset = 0;
         sceneState = 8;
      } else
      {
         if(0 == saveData[2])
         {
            startNewGame(true);
         } else
         {
            startLoading();
         }
      }
   }

   private void drawResults(Graphics g) {
      g.setFont(font);
      // Progress was advanced at the end of the level, so the level just played is progress - 1.
      int j = saveData[2] - 1;
      drawText((new StringBuffer()).append(strings[7]).append(" ").append(formatLevel(j)).toString(), centerHorizontal, titleY, 0x00aaaaaa, 0x00441e0a, 17, g);

      drawText(strings[27], labelX, rowBaseY, 0x00aaaaaa, 0x00441e0a, 20, g);
      drawText(strings[28], labelX, rowBaseY + lineHeight, 0x00aaaaaa, 0x00441e0a, 20, g);
      drawText(strings[29], labelX, rowBaseY + (lineHeight << 1), 0x00aaaaaa, 0x00441e0a, 20, g);
      drawText(strings[30], labelX, rowBaseY + lineHeight * 3,  0x00aaaaaa, 0x00441e0a, 20, g);

      drawText(formatNumber(saveData[11]), valueX, rowBaseY,  0x00aaaaaa, 0x00441e0a, 17, g);
      drawText(Integer.toString(iconsCaught), valueX, rowBaseY + lineHeight,  0x00aaaaaa, 0x00441e0a, 17, g);
      // Shows the larger of the running and best values for combo, and the same for chain.
      drawText(Integer.toString(comboCount <= bestCombo ? bestCombo : comboCount), valueX, rowBaseY + (lineHeight << 1), 0x00aaaaaa, 0x00441e0a, 17, g);
      drawText(Integer.toString(chainLevel <= bestChain ? bestChain : chainLevel), valueX, rowBaseY + lineHeight * 3,  0x00aaaaaa, 0x00441e0a, 17, g);

      drawFooter(g);
   }

   /**
    * Name entry: the prompt with a drop shadow, an up and a down button per letter column, and the
    * three letters with the selected column in red.
    */
   private void drawNameEntry(Graphics g) {
      String s = strings[31];
      Font f = font;
      g.setFont(f);

      g.setColor(0x00aaaaaa);
      drawLines(wrapText(s, f), textAreaX + 1, textAreaY + 1, 0, 20, f, g);
      g.setColor(0x00441e0a);
      drawLines(wrapText(s, f), textAreaX, textAreaY, 0, 20, f, g);
      
      int i = 0; // UP
      if(0 == cursorColumn)
      {
         // Button images 4 higher are the pressed versions, shown for the selected column while
         // its key is held.
         i = 1 == cursorAction ? 4 : 0;
      }
      g.drawImage(buttonImages[0 + i], buttonColumnX, buttonY, 17);
      i = 0; // DOWN
      if(0 == cursorColumn)
      {
         i = 2 == cursorAction ? 4 : 0;
      }
      g.drawImage(buttonImages[1 + i], buttonColumnX, buttonYLow, 17);
      i = 0; // UP
      if(1 == cursorColumn)
      {
         i = 1 == cursorAction ? 4 : 0;
      }
      g.drawImage(buttonImages[0 + i], buttonColumnX + buttonSpacing, buttonY, 17);
      i = 0; // DOWN
      if(1 == cursorColumn)
      {
         i = 2 == cursorAction ? 4 : 0;
      }
      g.drawImage(buttonImages[1 + i], buttonColumnX + buttonSpacing, buttonYLow, 17);
      i = 0; // UP
      if(2 == cursorColumn)
      {
         i = 1 == cursorAction ? 4 : 0;
      }
      g.drawImage(buttonImages[0 + i], buttonColumnX + (buttonSpacing << 1), buttonY, 17);
      i = 0; // DOWN
      if(2 == cursorColumn)
      {
         i = 2 == cursorAction ? 4 : 0;
      }
      g.drawImage(buttonImages[1 + i], buttonColumnX + (buttonSpacing << 1), buttonYLow, 17);

      g.setColor(0 == cursorColumn ? 0x00ff0000 : 0x00441e0a);
      g.drawChar(nameLetters.charAt(nameLetterIndexes[0]), buttonColumnX, letterY, 17);
      g.setColor(1 == cursorColumn ? 0x00ff0000 : 0x00441e0a);
      g.drawChar(nameLetters.charAt(nameLetterIndexes[1]), buttonColumnX + buttonSpacing, letterY, 17);
      g.setColor(2 == cursorColumn ? 0x00ff0000 : 0x00441e0a);
      g.drawChar(nameLetters.charAt(nameLetterIndexes[2]), buttonColumnX + (buttonSpacing << 1), letterY, 17);

      drawFooter(g);
   }

   private void drawHighScores(Graphics g) {
      g.setFont(smallFont);

      drawGlyphs(strings[39], menuLabelX, g);

      drawText(strings[32], nameColumnX, rowBaseY, 0x00aaaaaa, 0x00441e0a, 20, g);
      drawText(strings[27], scoreColumnX, rowBaseY, 0x00aaaaaa, 0x00441e0a, 20, g);
      drawText(strings[7], levelColumnX, rowBaseY, 0x00aaaaaa, 0x00441e0a, 20, g);
      
      for(int i = 0; i < 5; i++) {
         drawText(Integer.toString(i + 1), levelNumberX, levelRowY + i * levelRowHeight, 0x00aaaaaa, 0x00441e0a, 20, g);
         StringBuffer stringbuffer;
         (stringbuffer = new StringBuffer()).append(nameLetters.charAt(saveData[i * 5 + 12]));
         stringbuffer.append(nameLetters.charAt(saveData[i * 5 + 13]));
         stringbuffer.append(nameLetters.charAt(saveData[i * 5 + 14]));
         drawText(stringbuffer.toString(), nameColumnX, levelRowY + i * levelRowHeight, 0x00aaaaaa, 0x00441e0a, 20, g);
         drawText(formatNumber(saveData[i * 5 + 15]),  scoreValueX, levelRowY + i * levelRowHeight, 0x00aaaaaa, 0x00441e0a, 24, g);
         // Level codes are shown with the formula formatLevel uses, without the hard-mode offset,
         // since name entry stores hard-mode codes already offset by 17.
         drawText((new StringBuffer()).append(Integer.toString((saveData[i * 5 + 16] >> 2) + 1)).append(" - ").append(Integer.toString(saveData[i * 5 + 16] % 4)).toString(),  levelColumnX, levelRowY + i * levelRowHeight, 0x00aaaaaa, 0x00441e0a, 20, g);
      }	
		drawFooter(g);	
	}

   /**
    * Story, help or about page. The text is loaded once and cached until clearTexts; the wrapped
    * lines are cached in pageLines until the scene is left.
    */
   private void drawStory(Graphics g)
   {
      String s = null;
      Font f = smallFont;
      g.setFont(f);
      if(8 == sceneState)
      {
         int k = 0;
         // The story page follows progress: 4, 8, 12 and 16 give pages 1 to 4, 17 the closing page
         // 5, and anything else page 0. Page 5 reuses image 0 and has no level heading.
         switch(saveData[2])
         {
         case 4: // '\004'
            k = 1;
            break;

         case 8: // '\b'
            k = 2;
            break;

         case 12: // '\f'
            k = 3;
            break;

         case 16: // '\020'
            k = 4;
            break;

         case 17: // '\021'
            k = 5;
            break;
         }
         if(null == storyText)
         {
            loadText("story", k);
         }
         s = storyText;
         g.drawImage(storyImages[5 == k ? 0 : k], storyX, storyY, 20);
         if(5 != k)
         {
            drawText((new StringBuffer()).append(strings[7]).append(" ").append(k + 1).toString(), storyTextX, storyTitleY, 0x00999999, 0x00441e0a, 20, g);          
         }
         drawText(strings[21 + k], storyTextX, storyBodyY, 0x00999999, 0x00441e0a, 20, g);
      } else {
      	if(3 == sceneState)
		{
			if(null == helpText)
			{
				loadText("htp", 0);
			}
			s = helpText;
		}
        else
        {
        	if(null == aboutText)
        	{
        		loadText("about", 0);
        	}
        	s = aboutText;
        }
        drawGlyphs(3 == sceneState ? strings[42] : strings[43], helpTitleY, g);
      }
      if(null == pageLines) {
      	pageLines = wrapText(s, f);
         // The about page gets "v <version>" and a blank line added at the top.
         if(4 == sceneState)
         {
            String as[] = new String[pageLines.length + 2];
            System.arraycopy(pageLines, 0, as, 2, pageLines.length);
            pageLines = as;
            pageLines[0] = (new StringBuffer()).append("v ").append(midlet.getAppProperty("MIDlet-Version")).toString();
            pageLines[1] = "";
         }
      }
      
      int i1;
      i1 = f.getHeight() + 1;
      g.setColor(0x00aaaaaa);
      // Drawn twice for the shadow; canScroll keeps the result of the second pass.
      canScroll = drawLines(pageLines, storyPageY + 1, textAreaHeight + 1, scrollOffset, 20, f, g);
      g.setColor(0x00441e0a);
      canScroll = drawLines(pageLines, storyPageY, textAreaHeight, scrollOffset, 20, f, g);
      int j1;
      // j1 is the number of lines beyond one page. With 20 lines and 13 px per line, 20 - 105 / 13
      // = 12. At offset 6 the up arrow's grey is 119 - 59 = 60 and the down arrow's is 59.
      j1 = pageLines.length - storyPageHeight / i1;
      if(0 != scrollOffset && 0 <= j1)
      {
         setGray(119 - (scrollOffset * 119) / j1, g);

         drawCone(centerHorizontal, scrollTopY, 5, true, g);
      }
      if(canScroll && 0 <= j1)
      {
         setGray((scrollOffset * 119) / j1, g);

         drawCone(centerHorizontal, scrollBottomY, 5, false, g);
      }     
		drawFooter(g);	
	}

   /**
    * Clamps the grey level to 0..119.
    */
   private void setGray(int i, Graphics g) {
      if(0 > i)
      {
         i = 0;
      } else
      if(119 < i)
      {
         i = 119;
      }
      g.setGrayScale(i);
   }

   /**
    * Main menu (scene 1) or in-game menu: up and down buttons, a label for the selected row and,
    * on setting rows, left and right arrows. optionCursor 1 or 2 shows the pressed version of the
    * up or down button.
    */
   private void drawMainMenu(Graphics g) {
      if(null == buttonImages)
      {
         return;
      }
      if(sceneState == 1)
      {
         g.drawImage(titleImage, centerHorizontal, logoY, 17);
      } else
      {
         drawGlyphs(strings[33], menuTitleY, g);
      }
      String as[] = null;
      String s;
      int i = 0;
      i = 1 == optionCursor ? 4 : 0;
      g.drawImage(buttonImages[0 + i], centerHorizontal, rowAY, 17);
      i = 0;
      i = 2 == optionCursor ? 4 : 0;
      g.drawImage(buttonImages[1 + i], centerHorizontal, rowBY, 17);
      if(1 == sceneState)
      {
         as = new String[] {
            strings[34], strings[35], strings[36], strings[37], strings[38], strings[39], strings[40], strings[41], strings[42], strings[43],
            strings[44], strings[45], strings[46]};
         s = as[menuPointerRow];
         // On the sound and vibration rows, the label 8 entries further on (strings 45 and 46) is
         // shown while that setting is off.
         if(3 == menuPointerRow || 4 == menuPointerRow)
         {
            drawButtons(g);
            if((3 == menuPointerRow && 0 == saveData[0]) || (4 == menuPointerRow && 0 == saveData[1]))
            {
               s = as[menuPointerRow + 8];
            }
         }
      } else
      {
         as = new String[] {
            strings[47], strings[37], strings[38], strings[48], strings[45], strings[46]};
         s = as[menuPointerRow];
         if(1 == menuPointerRow || 2 == menuPointerRow)
         {
            drawButtons(g);
            // On the in-game menu, the off-labels sit 3 entries after rows 1 and 2.
            if((1 == menuPointerRow && 0 == saveData[0]) || (2 == menuPointerRow && 0 == saveData[1]))
            {
               s = as[menuPointerRow + 3];
            }
         }
      }
		drawGlyphs(s, menuLabelY, g);	
      drawFooter(g);
   }

   private void drawQuestion(Graphics g) {
      String s = null;
      switch(sceneState)
      {
      case 9: // '\t'
         s = strings[49];
         break;

      case 10: // '\n'
         s = strings[52];
         break;

      case 11: // '\013'
         s = strings[50];
         break;

      case 12: // '\f'
         s = strings[51];
         break;
      }
      // Row 0 shows strings[53] and row 1, the confirming row, shows strings[54].
      String as[] = { strings[53], strings[54] };
      Font f = font;
      g.setFont(f);
      g.setColor(0x00aaaaaa);
      drawLines(wrapText(s, f), textEndX + 1, textEndY + 1, 0, 17, f, g);
      g.setColor(0x00441e0a);
      drawLines(wrapText(s, f), textEndX, textEndY, 0, 17, f, g);

      drawButtons(g);

      drawGlyphs(as[menuPointerRow], footerY, g);

      drawFooter(g);
   }

	/**
	 * Draws s in the bitmap font, centred on the screen at height yp with anchor 6 (VCENTER|LEFT).
	 * Every character must appear in glyphs, or indexOf gives -1 and the image lookup throws.
	 */
	private void drawGlyphs(String s, int yp, Graphics g)
	{
		int xg = 0;
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Q, R and T advance a fixed 17 px and L and H 13 px; every other glyph advances its
			// image width plus 1. The measuring pass and the drawing pass use the same rule, so
			// the text comes out centred.
			if('Q' == c || 'R' == c || 'T' == c)
			{
				xg += glyphWideWidth;
			}
			else if('L' == c || 'H' == c)
			{
				xg += glyphNarrowWidth;
			}
			else
			{
				xg += 1 + glyphImages[glyphs.indexOf(c)].getWidth();
			}
		}

		int p = centerHorizontal - (xg >> 1);
		for(int j = 0; j < s.length(); j++)
		{
			char c1 = s.charAt(j);
			g.drawImage(glyphImages[glyphs.indexOf(s.charAt(j))], p, yp, 6);
			if('Q' == c1 || 'R' == c1 || 'T' == c1)
			{
				p += glyphWideWidth;
				continue;
			}
			if('L' == c1 || 'H' == c1)
			{
				p += glyphNarrowWidth;
			}
			else
			{
				p += 1 + glyphImages[glyphs.indexOf(c1)].getWidth();
			}
		}
	}

   /**
    * Ends a run. rank is the first slot whose score is below the current one, so a tie ranks below
    * the saved entry. Against 5000, 4000, 3000, 2000 and 1000, a score of 3000 gets rank 3.
    */
   private void finishLevel() {
      rank = 0;
      while(rank < 5 && saveData[11] <= saveData[rank * 5 + 15])
      {
         rank++;
      }
      // Lives and icons reset here for the next run. Rank 5 means no table entry, so the score is
      // dropped and the menu is shown.
      saveData[5] = 2;
      resetStats();
      if(5 != rank)
      {
         sceneState = 5;
      } else
      {
         saveData[11] = 0;
         resetCursor();
         sceneState = 1;
      }
   }

   private void resetCursor() {
      // The pointer opens on row 2 when there is progress to continue, on row 1 after a finished
      // game, and on row 0 otherwise.
      menuPointerRow = 0 < saveData[2] ? 2 : (gameCompleted ? 1 : 0);
   }
   
   private void drawButtons(Graphics g) {
      int i = 0;
      i = 3 == optionCursor ? 4 : 0;
      g.drawImage(buttonImages[2 + i], arrowLeftX, arrowsY, 17);
      i = 0;
      i = 4 == optionCursor ? 4 : 0;
      g.drawImage(buttonImages[3 + i], arrowRightX, arrowsY, 17);
   }

   /**
    * Default save image of 55 bytes, the size written by saveGame: 11 bytes, a 4-byte score, then
    * five 8-byte high-score entries.
    */
   private byte[] readDefaultData() throws Exception {
      DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append("/t/d.bin").toString()));
      byte abyte0[] = new byte[55];
      datainputstream.read(abyte0);
      datainputstream.close();
      return abyte0;
   }

	private void loadSave()
	{
		boolean flag = false;
		try{
            RecordStore recordstore;
			byte abyte1[];
			// The store must hold exactly two records: 1 is the version string and 2 the data. A
			// version mismatch deletes the store and starts from the defaults.
			if(null != (recordstore = RecordStore.openRecordStore("dvCode", true)) && 2 == recordstore.getNumRecords())
			{
				byte abyte0[] = recordstore.getRecord(1);
				DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
				if(midlet.getAppProperty("MIDlet-Version").equals(datainputstream.readUTF()))
				{
					abyte1 = recordstore.getRecord(2);
					recordstore.closeRecordStore();
				}
				else
				{
					recordstore.closeRecordStore();
					RecordStore.deleteRecordStore("dvCode");
					abyte1 = readDefaultData();
					flag = true;
				}
				datainputstream.close();
			}
			else
			{
				recordstore.closeRecordStore();
				abyte1 = readDefaultData();
				flag = true;
			}
			// Fresh defaults start with sound off when the Default-Sound property is OFF.
			if(flag && midlet.getAppProperty("Default-Sound").equals("OFF"))
			{
				abyte1[0] = 0;
			}
         loadSaveData(abyte1, false);
         // flag is true when defaults were used; saveGame then adds the two records anew.
         saveGame(flag);
      }
      catch(Exception exception)
      {
         exception.printStackTrace();
      }
      resetCursor();
   }

	/**
	 * Writes saveData in the 55-byte layout and the version as records 2 and 1. flag adds the
	 * records, which on an empty store get ids 1 and 2; otherwise the records are overwritten.
	 * Values 0..10 and each level code are written as single bytes.
	 */
	public final void saveGame(boolean flag)
	{
		try{
			ByteArrayOutputStream bytearrayoutputstream;
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream = new ByteArrayOutputStream());
			for(int i = 0; i < 11; i++)
			{
				dataoutputstream.writeByte(saveData[i]);
			}

			dataoutputstream.writeInt(saveData[11]);
			for(int j = 0; j < 5; j++)
			{
				dataoutputstream.writeByte(saveData[j * 5 + 12]);
				dataoutputstream.writeByte(saveData[j * 5 + 13]);
				dataoutputstream.writeByte(saveData[j * 5 + 14]);
				dataoutputstream.writeInt(saveData[j * 5 + 15]);
				dataoutputstream.writeByte(saveData[j * 5 + 16]);
			}
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			dataoutputstream.close();
			bytearrayoutputstream.close();
			ByteArrayOutputStream bytearrayoutputstream1;
			DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1 = new ByteArrayOutputStream());
			dataoutputstream1.writeUTF(midlet.getAppProperty("MIDlet-Version"));
			byte abyte1[] = bytearrayoutputstream1.toByteArray();
			RecordStore recordstore = RecordStore.openRecordStore("dvCode", true);
			if(flag)
			{
				recordstore.addRecord(abyte1, 0, abyte1.length);
				recordstore.addRecord(abyte0, 0, abyte0.length);
			}
			else
			{
				recordstore.setRecord(1, abyte1, 0, abyte1.length);
				recordstore.setRecord(2, abyte0, 0, abyte0.length);
			}
			recordstore.closeRecordStore();
			dataoutputstream1.close();
			bytearrayoutputstream1.close();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
   
   /**
    * flag false loads the whole image into a new saveData. flag true skips the first 15 bytes and
    * replaces only the high-score table.
    */
   private void loadSaveData(byte abyte0[], boolean flag) throws Exception {
      DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
      if(!flag)
      {
         saveData = new int[37];
         for(int i = 0; i < 11; i++)
         {
            saveData[i] = datainputstream.readByte();
         }

         saveData[11] = datainputstream.readInt();
      } else
      {
         datainputstream.skipBytes(15);
      }
      for(int j = 0; j < 5; j++)
      {
         saveData[j * 5 + 12] = datainputstream.readByte();
         saveData[j * 5 + 13] = datainputstream.readByte();
         saveData[j * 5 + 14] = datainputstream.readByte();
         saveData[j * 5 + 15] = datainputstream.readInt();
         saveData[j * 5 + 16] = datainputstream.readByte();
      }

      datainputstream.close();
   }

   /**
    * Characters below '0', such as the comma from formatNumber, map to digit image 10.
    */
   private int digitValue(char c) {
      return 0 <= c - 48 ? c - 48 : 10;
   }

	/**
	 * Footer labels. strings[56] goes bottom right except on the main menu and on the results and
	 * story pages that end a normal run. The main menu shows strings[44] upper-cased there
	 * instead. strings[55] goes bottom left except on setting rows, whose arrows use those keys.
	 */
	private void drawFooter(Graphics g)
	{
		g.setFont(smallFont);
		g.setColor(0x00ffffff);
		if((sceneState != 7 && sceneState != 8) || saveData[2] < 17 || saveData[4] != 0)
		{
			if(sceneState != 1)
			{
				g.drawString(strings[56], screenWidth - 5, screenHeight, 40);
			}
		}
		if(sceneState == 1)
		{
			g.drawString(strings[44].toUpperCase(), screenWidth - 5, screenHeight, 40);
		}

		if(sceneState != 1 || (3 != menuPointerRow && 4 != menuPointerRow))
		{
			if(sceneState != 6 || (1 != menuPointerRow && 2 != menuPointerRow))
			{
				g.drawString(strings[55], 5, screenHeight, 36);
			}
		}
	}
		
   /**
    * Losing the display during play opens the in-game menu.
    */
   public final void hideNotify() {
      pauseGame();
   }

	public final void showNotify()
	{
	}

	public final void pauseGame()
	{
	    if(6 == sceneState && !menuActive)
		{
			// The system hiding the canvas during play opens the in-game menu, which returns to
			// the game state; a menu already open keeps the state it returns to.
			menuActive = true;
			menuReturnState = 6;
		}
		clearPress();
	}

	private void measureLabels()
	{
		for(int i = 0; i < labelWidths.length; i++)
		{
			labelWidths[i] = (font.stringWidth(strings[i + 14]) >> 1);
		}
	}

   /**
    * MediaUtil.ready is true only while the key is handled.
    */
   public final void keyPressed(int i)
   {
      int j = mapKey(i);
      MediaUtil.ready = true;
      handleKey(j);
      MediaUtil.ready = false;
   }

   public final void keyReleased(int i)
   {
      handleKeyRelease(mapKey(i));
   }

   /**
    * Repeats only toggle MediaUtil.ready and cause no game action.
    */
   public final void keyRepeated(int i)
   {
      MediaUtil.ready = true;
      MediaUtil.ready = false;
   }

   /**
    * Passes the code through unchanged in both branches.
    */
   public final int mapKey(int i)
   {
      if(MediaUtil.ready)
      {
         return i;
      } else
      {
         return i;
      }
   }
}
