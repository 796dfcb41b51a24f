/*
 * Runs the game's screen: one canvas owns a screen-state number and the current GameState, and a
 * background GameLoop thread calls updateGame, repaint and serviceRepaints about every 70 ms. Key
 * and pointer callbacks only record input into GameConfig, and the screen logic reads it later on
 * the loop thread. changeScreen disposes the old GameState and builds the one for the new state.
 * loadScene and initBattle queue image ids into the shared ResourcePreloader, and initBattle also
 * fills the ally, enemy and Bugaboo queues that the poll methods drain. Music follows musicOn and
 * the remembered musicTrack, and a two-byte save record drives the SmsBroadcast checks.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

import yc.payutil.DoPay;

/**
 * The constructor stores itself in the static instance field, and initBattle calls back through
 * that field, so the code relies on a single canvas.
 */
public final class GameCanvas extends Canvas{
    //  屏幕状态值
    static final int SCREEN_MUSIC_PROMPT = 0;
    static final int SCREEN_SPLASH = 1;
    static final int SCREEN_MENU = 2;
    static final int SCREEN_FIELD = 3;
    static final int SCREEN_BATTLE = 4;
    static final int SCREEN_INTRO = 5;
    /**
     * No GameState is built for this state. updateGame does nothing in it, and paint draws only
     * the preloader.
     */
    static final int SCREEN_LOAD = 99;
    //  剧情标记已完成的状态值
    static final int STATE_DONE = 2;
    //  存档记录名
    private static final String SAVE_NAME = "GAME_OOOOPP";
    /**
     * Three rows of 15 ints read by loadRoleData. The field stays null until the constructor calls
     * it, and stays partly filled if a read fails.
     */
    public static int[][] roleData = null;
    private static PlatformBridge platformBridge;
    //  屏幕状态
    private int screenState;
    //  场景
    public GameState currentScreen;
    public MIDlet midlet;
    //  字体
    public static Font smallFont;
    private static Font mediumFont;
    private static Font largeFont;
    //  加载
    public ResourcePreloader preloader;
    //  任务线程
    private ThreadStarter gameThread;
    /**
     * Set only by initBattle, always to 0, which matches the row 0 of MapTable.battleBackgroundIds
     * it loads.
     */
    public int battleBackground;
    /**
     * The GameLoop keeps running while this is true. Once stopGameThread clears it, the loop ends
     * and calls notifyDestroyed.
     */
    private boolean running;
    //  界面是否被隐藏
    private boolean hidden;
    /**
     * Holds the array passed to initBattle itself, not a copy, so later changes the caller makes
     * to that array show here.
     */
    public byte[] enemyKinds;
    //  音乐播放器
    public MusicPlayer musicPlayer;
    //  是否播放音乐
    public boolean musicOn;
    /**
     * The last track requested, kept even while music is off, so resumeMusic and updateGame can
     * restart it.
     */
    private byte musicTrack;
    /**
     * Target frame length in milliseconds. GameLoop sleeps for whatever part of it the frame did
     * not use.
     */
    private byte frameMillis = 70;
    /**
     * Together with endTime, this is written each frame by GameLoop to measure how long the update
     * and paint took.
     */
    private long startTime = 0L;
    private long endTime = 0L;
    public static GameCanvas instance;
    /**
     * Filled by initBattle and drained head-first by pollHero, in step with heroList.
     */
    private ByteArrayList allyKindQueue;
    private ByteArrayList enemyKindQueue;
    private IntList bugabooQueue;
    private ObjectList heroList;
    public static CharacterStats[] heroTemplates;

    /**
     * 加载资源
     */
    private static void loadRoleData() throws IOException {
        int i, j;
        // Every row has the length of row 0, so the inner loop reads exactly 15 ints per file.
        roleData = new int[3][15];
        for(i = 0; i < roleData.length; i++){
            // Files are numbered by row, 0 to 2. If readInt throws, the IOException leaves this
            // method and the rows after it stay zero.
            ResourceInputStream dataInput = new ResourceInputStream("/co/RoleUpData_" + i + ".co");
            for(j = 0; j < roleData[0].length; j++){
                roleData[i][j] = dataInput.readInt();
            }
            dataInput.closeQuietly();
        }
        // Row 0, entry 6 is forced to 8 after reading, whatever that file holds.
        roleData[0][6] = 8;
        GameUtil.log("init role data");
    }

    /**
     * 游戏主界面的画布实体
     */
    public GameCanvas(MIDlet midlet) {
        // The instance is not stored. Only its construction takes place here, before anything else
        // is set up.
        new DoPay();
        super.setFullScreenMode(true);
        this.midlet = midlet;
        // Set before the rest of setup so that code reached through GameCanvas.instance, such as
        // initBattle's final calls, finds this canvas.
        GameCanvas.instance = this;
        GameCanvas.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameCanvas.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // The lines below read GameConfig.screenWidth, screenHeight and fontHeight, so the config
        // is loaded before they run.
        GameConfig.loadConfig();
        // These objects are built only for their construction. Later code reaches them through
        // static accessors such as SpriteManager.instance and Hud.getInstance().
        new SpriteManager();
        //  game manager
        new GameManager();
        this.musicPlayer = new MusicPlayer();
        new UiRenderer();
        new Hud();
        new GameWorld();
        this.preloader = new ResourcePreloader();
        this.uiLayer = new TouchLayer();
        //  state set
        new TriStateSet();
        // The HUD box sits 20 px in from each side and 110 px above the bottom. Its height is two
        // font lines plus 10. For example, on a 240x320 screen with fontHeight 16 it is x=20,
        // y=210, w=200, h=42.
        Hud.getInstance().setBounds(20, GameConfig.screenHeight - 110, GameConfig.screenWidth - 40, (GameConfig.fontHeight << 1) + 10);
        Hud.getInstance().setMode((byte) 0);
        // Two 40x30 touch areas sit in the bottom corners, music on at the left and music off at
        // the right. turnMusicOn and turnMusicOff clear them once a choice is made.
        this.uiLayer.add(new MusicOnButton(this, this.uiLayer, 0, GameConfig.screenHeight - 30, 40, 30));
        this.uiLayer.add(new MusicOffButton(this, this.uiLayer, GameConfig.screenWidth - 40, GameConfig.screenHeight - 30, 40, 30));
        // uiLayer must exist before this call. The canvas starts in SCREEN_MUSIC_PROMPT before the
        // load thread runs.
        this.changeScreen(SCREEN_MUSIC_PROMPT);
        this.gameThread = new ThreadStarter();
        // running must be true before the thread starts, or GameLoop's while test would fail at
        // once and destroy the MIDlet.
        this.running = true;
        // The loop is stored in slot 0 and then started from that same slot.
        this.gameThread.storeThread(new GameLoop(this), 0);
        this.gameThread.startThread(0);
        GameCanvas.platformBridge = new PlatformBridge(this.midlet);
        GameCanvas.platformBridge.init(this);
        this.allyKindQueue = new ByteArrayList();
        this.enemyKindQueue = new ByteArrayList();
        this.bugabooQueue = new IntList();
        this.heroList = new ObjectList();
        new ParticleSystem();
        // A failed role-data load is only printed, and construction goes on with roleData partly
        // filled.
        try {
            GameCanvas.loadRoleData();
        } catch(IOException err) {
            err.printStackTrace();
        }
        new Inventory();
    }

    /**
     * 播放音乐
     * @param id
     */
    public final void playMusicTrack(byte id) {
        // The id is remembered before any check, so a track asked for while music is off plays
        // once resumeMusic turns music on.
        this.musicTrack = id;
        // An id of -1 stops playback and clears musicOn. A later resumeMusic sets musicOn, calls
        // back here with -1 and clears it again.
        if(id == -1) {
            this.musicPlayer.releasePlayer();
            this.musicOn = false;
            return;
        }
        // With music off the call only records the id.
        if(!this.musicOn) {
            return;
        }
        // Creation errors are printed and musicOn stays true. updateGame then tries createPlayer
        // again on any frame where hasPlayer reports no player.
        try {
            this.musicPlayer.createPlayer(id);
        } catch(IOException err) {
            err.printStackTrace();
        } catch(MediaException err) {
            err.printStackTrace();
        }
    }

    /**
     * 停止播放音乐
     */
    public final void stopMusic() {
        // The guard keeps repeated calls from releasing again or logging twice.
        if(this.musicOn) {
            this.musicOn = false;
            this.musicPlayer.releasePlayer();
            GameUtil.log("close music");
        }
    }

    /**
     * 继续播放音乐
     */
    public final void resumeMusic() {
        if(!this.musicOn) {
            // musicOn is set before the call because playMusicTrack returns early while music is
            // off.
            this.musicOn = true;
            this.playMusicTrack(this.musicTrack);
            GameUtil.log("open music");
        }
    }

    /**
     * 设置屏幕状态
     * @param state
     */
    public final void setScreenState(int state) {
        // Only the number changes: no screen is disposed or created and no music is released,
        // unlike changeScreen.
        this.screenState = state;
    }

    /**
     * 切换屏幕
     * @param m
     */
    public final void changeScreen(int m) {
        // Any change releases the player while music is on. For states other than splash,
        // updateGame builds it again on the next frame from musicTrack.
        if(this.musicOn) {
            this.musicPlayer.releasePlayer();
        }
        this.screenState = m;
        // SCREEN_LOAD and unknown values match no case. For them only screenState changes, and
        // currentScreen is kept.
        switch(this.screenState) {
            case SCREEN_MUSIC_PROMPT: {
                try {
                    // Track 0 is created and released at once. If creating it fails,
                    // musicPlayer.format is set to 0 before the release.
                    this.musicPlayer.createPlayer((byte) 0);
                } catch(IOException err) {
                    err.printStackTrace();
                    musicPlayer.format = 0;
                } catch(MediaException err) {
                    err.printStackTrace();
                    musicPlayer.format = 0;
                }
                this.musicPlayer.releasePlayer();
                return;
            }
            case SCREEN_SPLASH:
            case SCREEN_MENU:
            case SCREEN_FIELD:
            case SCREEN_BATTLE:
            case SCREEN_INTRO: {
                // Touch areas are cleared so the new screen starts with none, the old screen is
                // disposed and currentScreen is set to null before System.gc() runs.
                if(this.currentScreen != null) {
                    this.uiLayer.areas.clear();
                    this.currentScreen.dispose();
                    this.currentScreen = null;
                    System.gc();
                }
                //  初始化
                switch(this.screenState) {
                    case SCREEN_SPLASH: {
                        if(this.currentScreen == null) {
                            this.currentScreen = new SplashScreen(SpriteManager.instance, this.uiLayer);
                            return;
                        }
                        break;
                    }
                    case SCREEN_MENU: {
                        if(this.currentScreen == null) {
                            this.currentScreen = new MainMenuScreen(SpriteManager.instance, this.uiLayer);
                            return;
                        }
                        break;
                    }
                    case SCREEN_FIELD: {
                        if(this.currentScreen == null) {
                            this.currentScreen = new StoryScreen(SpriteManager.instance, this.uiLayer);
                            return;
                        }
                        break;
                    }
                    case SCREEN_BATTLE: {
                        if(this.currentScreen == null) {
                            this.currentScreen = new BattleScreen(SpriteManager.instance, this.uiLayer);
                            return;
                        }
                        break;
                    }
                    case SCREEN_INTRO: {
                        if(this.currentScreen == null) {
                            this.currentScreen = new IntroScene(SpriteManager.instance, this.uiLayer);
                            return;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * 停止游戏的运行
     */
    public final void stopGameThread() {
        // The player is released whether or not music is on. The loop stops at its next check of
        // running.
        GameUtil.log(">>> now stop gameThread <<<");
        GameUtil.log("close music if it's on open");
        this.musicPlayer.releasePlayer();
        GameUtil.log("stop gameThread");
        this.running = false;
    }

    /**
     * 更新逻辑
     */
    public final void updateGame() {
        // While a broadcast is showing, no screen logic runs and the player is released on each
        // frame if music is on.
        if(SmsBroadcast.isBroadcasting()) {
            if(this.musicOn) {
                this.musicPlayer.releasePlayer();
            }
            return;
        }
        switch(this.screenState) {
            case SCREEN_MUSIC_PROMPT: {
                return;
            } 
            case SCREEN_LOAD: {
                return;
            }
            default: {
                // The splash screen stays silent. For example, turnMusicOn starts track 0,
                // changeScreen(SCREEN_SPLASH) releases it, and this test keeps it from coming back
                // until the state changes.
                if(this.screenState != SCREEN_SPLASH) {
                    if(this.musicOn) {
                        // The player is rebuilt lazily from musicTrack after anything released it,
                        // such as changeScreen, hideNotify or a broadcast.
                        if(!this.musicPlayer.hasPlayer()) {
                            try {
                                this.musicPlayer.createPlayer(musicTrack);
                            } catch(IOException err) {
                                err.printStackTrace();
                            } catch(MediaException err) {
                                err.printStackTrace();
                            }
                        }
                        this.musicPlayer.play(true);
                    }
                }
                if(this.currentScreen != null) {
                    this.currentScreen.update();
                    // A key or pointer press while a toast is up dismisses the toast. The keys are
                    // cleared before handleInput, so that press never reaches the screen.
                    if((GameConfig.anyKeyPressed() || GameConfig.pointerPressed) && !MessageOverlay.toastLines.isEmpty()) {
                        MessageOverlay.clearToast();
                        GameConfig.clearKeys();
                    }
                    this.currentScreen.handleInput();
                }
            }
        }
    }
    /**
     * Declared here but assigned in the constructor before the first changeScreen call.
     */
    private TouchLayer uiLayer;

    /**
     * 播放音乐
     */
    private void turnMusicOn() {
        this.musicOn = true;
        this.playMusicTrack((byte) 0);
        // changeScreen clears touch areas only when an old screen exists, which is not so when
        // leaving the prompt. The clear after it removes the two music buttons, along with any
        // area SplashScreen added in its constructor.
        this.changeScreen(SCREEN_SPLASH);
        this.uiLayer.areas.clear();
    }

    /**
     * 停止播放音乐
     */
    private void turnMusicOff() {
        // musicOn is cleared first, so the playMusicTrack call after it only records track 0 and
        // starts nothing.
        this.musicOn = false;
        this.playMusicTrack((byte) 0);
        this.changeScreen(SCREEN_SPLASH);
        this.uiLayer.areas.clear();
    }

    /**
     * Static entry points that let other classes reach the private music-choice handlers.
     */
    static void musicOnChosen(GameCanvas c) {
        c.turnMusicOn();
    }

    static void musicOffChosen(GameCanvas c) {
        c.turnMusicOff();
    }

    /**
     * 键盘按下
     */
    protected final void keyPressed(int code) {
        // Runs on the platform's event thread and only records the key in GameConfig. The game
        // thread reads it in updateGame and paint.
        GameConfig.pressKey(code);
    }

    /**
     * 键盘释放
     */
    protected final void keyReleased(int code) {
        GameConfig.releaseKey(code);
    }
    
    /**
     * 触屏按下
     * @param x
     * @param y 
     */
    protected final void pointerPressed(int x,int y){
        // Only the position is recorded. The screens' logic and the touch areas read it later.
        GameConfig.setPointer(x, y);
    }
    
    /**
     * 触屏释放
     * @param x
     * @param y 
     */
    protected final void pointerReleased(int x,int y){
        // The release position is ignored. The pointer is just cleared.
        GameConfig.clearPointer();
    }

    /**
     * MIDP前台显示
     */
    public final void showNotify() {
        GameUtil.log("MIDP is showing again");
        // Clearing hidden lets GameLoop resume updating and repainting on its next frame.
        this.hidden = false;
    }

    /**
     * MIDP前台隐藏
     */
    public final void hideNotify() {
        GameUtil.log("MIDP have been hidded");
        // While hidden, GameLoop skips update and repaint but still sleeps each frame. Music is
        // released, and updateGame rebuilds it after the canvas is shown again.
        this.hidden = true;
        if(this.musicOn) {
            this.musicPlayer.releasePlayer();
        }
    }
    
    /**
     * 绘画
     * @param g
     */
    protected final void paint(Graphics g){
        g.setFont(GameCanvas.smallFont);
        // The clip is reset to the full screen each frame, so a clip left by earlier drawing does
        // not cut off this frame.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // The broadcast panel replaces the whole frame. No toast is drawn and no touch area is
        // checked while it shows.
        if(SmsBroadcast.isBroadcasting()){
            SmsBroadcast.drawPanel(g);
            return;
        }
        switch(this.screenState){
            case SCREEN_MUSIC_PROMPT:{
                MessageOverlay.drawMusicPrompt(g);
                // The prompt answer is read here rather than in updateGame, because updateGame
                // returns at once in this state. OK wins if both masks are set.
                if(GameConfig.consumeOkMask()){
                    this.turnMusicOn();
                }else if(GameConfig.consumeCancelMask()){
                    this.turnMusicOff();
                }
                break;
            }
            case SCREEN_LOAD:{
                this.preloader.paint(g);
                break;
            }
            default:{
                if(this.currentScreen != null){
                    this.currentScreen.render(g);
                }
            }
        }
        // The toast is drawn after the screen so it sits on top of any state.
        MessageOverlay.drawToast(g);
        TouchLayer layer = this.uiLayer;
        int i = 0;
        // Touch areas are hit-tested after drawing, on every frame. The size is read again on each
        // pass.
        while(i < layer.areas.size()) {
            TouchArea touchArea = (TouchArea) layer.areas.get(i);
            touchArea.checkHit();
            ++i;
        }
    }

    /**
     * 根据剧情进度取得地图索引
     */
    public final int resolveSceneIndex(int m) {
        // The result indexes MapTable.mapPaths and tilesetIds, and some cases also queue image
        // groups. loadScene calls this twice per load, so those side effects happen twice. Any
        // value not listed, such as 0 or 11, gives 0, the same as m = 1.
        switch(m){
            case 1:
                return 0;
            case 2:{
                if(TriStateSet.instance.isOne(TriStateSet.CODE_13)) {
                    this.preloader.addImageGroup(52);
                    this.preloader.addImageGroup(4);
                }
                // For example, with m = 2 the result is 23 if CODE_6 holds STATE_DONE, otherwise
                // 1.
                if(TriStateSet.instance.getState(TriStateSet.CODE_6) == STATE_DONE) {
                    return 23;
                }
                return 1;
            }
            case 3:
                return 2;
            case 4:
                return 3;
            case 5: {
                this.preloader.addImageGroup(50);
                return 4;
            }
            case 6:{
                this.preloader.addImageGroup(46);
                this.preloader.addImageGroup(47);
                return 5;
            }
            case 7: {
                if(TriStateSet.instance.isOne(TriStateSet.CODE_1) || TriStateSet.instance.isOne(TriStateSet.CODE_2)) {
                    this.preloader.addImageGroup(7);
                    this.preloader.addImageGroup(52);
                    this.preloader.addImageGroup(54);
                    this.preloader.addImageGroup(73);
                } else if(TriStateSet.instance.isOne(TriStateSet.CODE_14)) {
                    // This branch changes TriStateSet, so the second call from loadScene may take
                    // a different branch of this case.
                    TriStateSet.instance.markTwo(TriStateSet.CODE_14);
                } else if(TriStateSet.instance.isOne(TriStateSet.CODE_19)) {
                    this.preloader.addImageGroup(56);
                }
                return 6;
            }
            case 8:{
                return 7;
            }
            case 9:{
                if(TriStateSet.instance.isOne(TriStateSet.CODE_3)){
                    return 16;
                }
                if(TriStateSet.instance.isOne(TriStateSet.CODE_5)){
                    this.preloader.addImageGroup(46);
                    this.preloader.addImageGroup(47);
                    this.preloader.addImageGroup(45);
                    this.preloader.addImageGroup(51);
                    this.preloader.addImageGroup(59);
                    this.preloader.addImageGroup(54);
                    this.preloader.addImageGroup(7);
                    return 17;
                }
                if(TriStateSet.instance.isOne(TriStateSet.CODE_20)) {
                    this.preloader.addImageGroup(59);
                    this.preloader.addImageGroup(54);
                    this.preloader.addImageGroup(57);
                    this.preloader.addImageGroup(56);
                    this.preloader.addImageGroup(55);
                    return 17;
                }
                return 8;
            }
            case 10: {
                if(TriStateSet.instance.isOne(TriStateSet.CODE_8) || TriStateSet.instance.isOne(TriStateSet.CODE_10) || TriStateSet.instance.isOne(TriStateSet.CODE_9)) {
                    return 19;
                }
                if(TriStateSet.instance.isOne(TriStateSet.CODE_11) || TriStateSet.instance.isOne(TriStateSet.CODE_12) || TriStateSet.instance.isOne(TriStateSet.CODE_13)) {
                    return 20;
                }
                if(TriStateSet.instance.isOne(TriStateSet.CODE_21)) {
                    return 22;
                }
                return 9;
            }
            case 12: {
                if(TriStateSet.instance.isOne(TriStateSet.CODE_6)) {
                    this.preloader.addImageGroup(7);
                } else if(TriStateSet.instance.isOne(TriStateSet.CODE_9)) {
                    this.preloader.addImageGroup(56);
                } else if(TriStateSet.instance.isOne(TriStateSet.CODE_10)) {
                    this.preloader.addImageGroup(56);
                } else if(TriStateSet.instance.isOne(TriStateSet.CODE_21)) {
                    this.preloader.addImageGroup(57);
                }
                if(TriStateSet.instance.getState(TriStateSet.CODE_6) == STATE_DONE) {
                    return 24;
                }
                return 10;
            }
            case 13:{
                // CODE_15 in state one or STATE_DONE both give 21. Any other state gives 11.
                if(TriStateSet.instance.isOne(TriStateSet.CODE_15) || TriStateSet.instance.getState(TriStateSet.CODE_15) == STATE_DONE) {
                    return 21;
                }
                return 11;
            }
            case 14:{
                if(TriStateSet.instance.isOne(TriStateSet.CODE_15)) {
                    this.preloader.addImageGroup(45);
                }
                return 12;
            }
            case 15: {
                if(TriStateSet.instance.isOne(TriStateSet.CODE_16)) {
                    this.preloader.addImageGroup(45);
                }
                return 13;
            }
            case 16: {
                if(TriStateSet.instance.isOne(TriStateSet.CODE_17)) {
                    this.preloader.addImageGroup(45);
                }
                return 14;
            }
            case 17: {
                if(TriStateSet.instance.isOne(TriStateSet.CODE_18)) {
                    this.preloader.addImageGroup(45);
                }
                return 15;
            }
            case 18: {
                if(TriStateSet.instance.isOne(TriStateSet.CODE_7) || TriStateSet.instance.isOne(TriStateSet.CODE_12)) {
                    this.preloader.addImageGroup(7);
                }
                return 18;
            }
            default:{
                return 0;
            }
        }
    }

    /**
     * 加载图片
     * @param m 
     */
    public final void loadScene(int m) {
        switch(m){
            // Case 0 queues only a fixed set of images and loads no map.
            case 0:{
                this.preloader.addPendingImage(3);
                this.preloader.addPendingImage(167);
                this.preloader.addPendingImage(168);
                this.preloader.addPendingImage(170);
                this.preloader.addPendingImage(166);
                this.preloader.addPendingImage(171);
                this.preloader.addPendingImage(169);
                break;
            }
            default:{
                int n = m;
                // Queues 94 ids, 22 through 115 inclusive. initBattle queues the same range.
                for(int id = 22; id <= 115; ++id) {
                    this.preloader.addPendingImage(id);
                }
                this.preloader.addPendingImage(161);
                this.preloader.addPendingImage(162);
                this.preloader.addPendingImage(163);
                //  加载地图
                try{
                    // If the map fails to load, the error is only printed and the lines below work
                    // from whatever GameWorld already holds.
                    GameWorld.instance.loadMap(MapTable.mapPaths[this.resolveSceneIndex(n)]);
                }catch(IOException err){
                    err.printStackTrace();
                }
                //  加载对应的地图图块
                this.preloader.addPendingImage(MapTable.tilesetIds[this.resolveSceneIndex(n)]);
                // A map may define no sprite ids, so the array is checked for null.
                if(GameWorld.instance.spriteIds != null) {
                    for(int id = 0; id < GameWorld.instance.spriteIds.length; ++id) {
                        this.preloader.addImageById(GameWorld.instance.spriteIds[id]);
                    }
                }
                // One image group per NPC, keyed by its sprite kind.
                for(int id = 0; id < GameWorld.instance.npcs.size(); ++id) {
                    NpcRecord npc = (NpcRecord) GameWorld.instance.npcs.get(id);
                    this.preloader.addImageGroup(npc.getSpriteKind());
                }
                this.preloader.addPendingImage(97);
                this.preloader.addPendingImage(96);
                this.preloader.addImageGroup(0);
                this.preloader.addImageGroup(1);
                this.preloader.addImageGroup(10);
                this.preloader.addImageGroup(4);
                this.preloader.addImageGroup(5);
                this.preloader.addImageGroup(7);
                this.preloader.addImageGroup(8);
                this.preloader.addImageGroup(3);
                this.preloader.addImageGroup(74);
                this.preloader.addImageGroup(6);
                this.preloader.addImageGroup(23);
                this.preloader.addImageGroup(24);
                this.preloader.addImageGroup(26);
                this.preloader.addImageGroup(27);
                this.preloader.addImageGroup(28);
                this.preloader.addPendingImage(169);
                this.preloader.addImageGroup(49);
                this.preloader.addImageGroup(48);
                this.preloader.addImageGroup(21);
                this.preloader.addImageGroup(22);
                this.preloader.addImageGroup(25);
                this.preloader.addImageGroup(18);
                this.preloader.addImageGroup(12);
                this.preloader.addImageGroup(29);
            }
        }
    }

    public final void addTurn(boolean prize) {
        // Only a prize turn counts: it raises sentCount by one and sets sent. A false argument
        // does nothing.
        if(prize) {
            SmsBroadcast.sentCount++;
            SmsBroadcast.sent = true;
        }
    }

    /**
     * This takes the head of allyKindQueue and the head of heroList together and removes both, so
     * the two lists advance in step. It returns null only when allyKindQueue is empty.
     */
    public final BattleUnit pollHero() {
        if(this.allyKindQueue.isEmpty()) {
            return null;
        }
        BattleUnit unit = new BattleUnit(this.allyKindQueue.get(0));
        unit.stats = (CharacterStats) this.heroList.get(0);
        this.heroList.removeAt(0);
        this.allyKindQueue.removeFirst(0);
        return unit;
    }

    public final BattleUnit pollEnemy() {
        // Returns null once all enemy kinds from initBattle are used. Each call builds a fresh
        // unit from the head kind and removes it.
        if(this.enemyKindQueue.isEmpty()) {
            return null;
        }
        BattleUnit unit = new BattleUnit(this.enemyKindQueue.get(0));
        this.enemyKindQueue.removeFirst(0);
        return unit;
    }

    public final int pollBugabooId() {
        // Unlike pollHero and pollEnemy, this has no empty check, so the caller must know a
        // Bugaboo id is waiting.
        int bugabooId = this.bugabooQueue.get(0);
        // The id is read before removal, so the caller gets the old head.
        this.bugabooQueue.removeAt(0);
        return bugabooId;
    }

    /**
     * The queues are appended to, not cleared, so entries left over from an earlier battle are
     * polled first. Each enemy kind is both queued and loaded as an image group.
     */
    public final void initBattle(int type, CharacterStats[] party, byte[] kinds, int[] bugabooIds) {
        int i;
        // enemyKinds keeps the array as given. The kinds are also copied one by one into
        // enemyKindQueue below.
        this.enemyKinds = kinds;
        for(int id = 22; id <= 115; ++id) {
            this.preloader.addPendingImage(id);
        }
        this.preloader.addPendingImage(161);
        this.preloader.addPendingImage(162);
        this.preloader.addPendingImage(163);
        this.battleBackground = 0;
        for(i = 0; i < party.length; i++) {
            if(party[i] != null) {
                // Only the two hero names and two other named characters add a sprite kind.
                // heroList still receives every non-null character.
                if(party[i].getName().equals(GameMenu.heroNames[0]) || party[i].getName().equals(GameMenu.heroNames[1])) {
                    // The same two hero names give ally kind 10 once CODE_7 holds STATE_DONE, and
                    // kind 1 before that. The image group with the same number is queued to match.
                    if(TriStateSet.instance.getState(TriStateSet.CODE_7) == STATE_DONE) {
                        this.allyKindQueue.add((byte) 10);
                        this.preloader.addImageGroup(10);
                    } else {
                        this.allyKindQueue.add((byte) 1);
                        this.preloader.addImageGroup(1);
                    }
                } else if(party[i].getName().equals("岳灵珊")) {
                    this.allyKindQueue.add((byte) 8);
                    this.preloader.addImageGroup(8);
                } else if(party[i].getName().equals("月星奴")) {
                    this.allyKindQueue.add((byte) 5);
                    this.preloader.addImageGroup(5);
                }
                this.heroList.add(party[i]);
            }
        }
        // Each enemy kind byte is used directly as its image group id.
        for(i = 0; i < kinds.length; i++) {
            this.enemyKindQueue.add(kinds[i]);
            this.preloader.addImageGroup(kinds[i]);
        }
        for(i = 0; i < bugabooIds.length; i++) {
            this.bugabooQueue.add(bugabooIds[i]);
        }
        // Field sprites, teleports and overlays are cleared and the map scroll is reset, so
        // nothing from the map carries into the battle.
        GameWorld.instance.sprites.clear();
        GameWorld.instance.teleports.clear();
        GameWorld.instance.overlays.clear();
        GameWorld.instance.map.resetScroll();
        // Only row 0 of the background table is loaded, the row that battleBackground = 0 selects.
        for(i = 0; i < MapTable.battleBackgroundIds[0].length; i++) {
            this.preloader.addPendingImage(MapTable.battleBackgroundIds[0][i]);
        }
        this.preloader.addImageGroup(16);
        this.preloader.addImageGroup(20);
        this.preloader.addImageGroup(13);
        this.preloader.addImageGroup(12);
        this.preloader.addImageGroup(30);
        this.preloader.addPendingImage(10);
        this.preloader.addPendingImage(11);
        this.preloader.addPendingImage(12);
        this.preloader.addPendingImage(76);
        this.preloader.addPendingImage(153);
        this.preloader.addPendingImage(158);
        this.preloader.addPendingImage(37);
        this.preloader.addPendingImage(64);
        this.preloader.addPendingImage(65);
        this.preloader.addPendingImage(92);
        this.preloader.addPendingImage(93);
        this.preloader.addPendingImage(83);
        this.preloader.addPendingImage(17);
        this.preloader.addPendingImage(18);
        this.preloader.addPendingImage(19);
        this.preloader.addPendingImage(20);
        this.preloader.addPendingImage(121);
        this.preloader.addPendingImage(122);
        this.preloader.addPendingImage(123);
        this.preloader.addPendingImage(124);
        this.preloader.addImageGroup(17);
        this.preloader.addPendingImage(97);
        this.preloader.addPendingImage(96);
        this.preloader.addPendingImage(164);
        this.preloader.addPendingImage(165);
        this.preloader.addPendingImage(85);
        this.preloader.addPendingImage(84);
        this.preloader.addPendingImage(90);
        this.preloader.addPendingImage(46);
        this.preloader.addPendingImage(63);
        this.preloader.addPendingImage(32);
        this.preloader.addPendingImage(30);
        this.preloader.addPendingImage(47);
        //  角色
        for(i = 0; i < party.length; i++) {
            if(party[i] != null) {
                // Each skill id is queued as a pending image and mapped to an effect group. Ids
                // outside 1 to 18 queue only the pending image. Some ids share groups: 2 and 8 use
                // 11, 3 and 13 use 40, 7 and 16 use 36, 11 and 12 use 39.
                for(int id = 0; id < party[i].getSkillCount(); ++id) {
                    this.preloader.addPendingImage(party[i].getSkill(id).getId());
                    switch(party[i].getSkill(id).getId()) {
                        case 1: {
                            this.preloader.addImageGroup(33);
                            continue;
                        }
                        case 2: {
                            this.preloader.addImageGroup(11);
                            continue;
                        }
                        case 3: {
                            this.preloader.addImageGroup(40);
                            continue;
                        }
                        case 4: {
                            this.preloader.addImageGroup(34);
                            continue;
                        }
                        case 5: {
                            this.preloader.addImageGroup(35);
                            continue;
                        }
                        case 6: {
                            this.preloader.addImageGroup(15);
                            continue;
                        }
                        case 7: {
                            this.preloader.addImageGroup(36);
                            continue;
                        }
                        case 8: {
                            this.preloader.addImageGroup(11);
                            continue;
                        }
                        case 9: {
                            this.preloader.addImageGroup(38);
                            continue;
                        }
                        case 10: {
                            this.preloader.addImageGroup(37);
                            continue;
                        }
                        case 11: {
                            this.preloader.addImageGroup(39);
                            continue;
                        }
                        case 12: {
                            this.preloader.addImageGroup(39);
                            continue;
                        }
                        case 13: {
                            this.preloader.addImageGroup(40);
                            continue;
                        }
                        case 14: {
                            this.preloader.addImageGroup(31);
                            continue;
                        }
                        case 15: {
                            this.preloader.addImageGroup(32);
                            continue;
                        }
                        case 16: {
                            this.preloader.addImageGroup(36);
                            continue;
                        }
                        case 17: {
                            this.preloader.addImageGroup(14);
                            continue;
                        }
                        case 18: {
                            this.preloader.addImageGroup(41);
                            continue;
                        }
                    }
                }
            }
        }
        // The preloader is told to open SCREEN_BATTLE (BattleScreen) when it finishes. The state is
        // then set to SCREEN_LOAD, so paint draws the preloader until then.
        this.preloader.start(SCREEN_BATTLE);
        // Track 2 is remembered here. If music is on, changeScreen then releases the player, and
        // updateGame returns early in SCREEN_LOAD, so the track actually starts once the state
        // becomes SCREEN_BATTLE.
        instance.playMusicTrack((byte) 2);
        // SCREEN_LOAD matches no case in changeScreen, so the field screen is neither disposed nor
        // replaced here.
        instance.changeScreen(SCREEN_LOAD);
    }

    public static boolean checkSaveSlotA() {
        // Returns true only when a saved record exists and its byte 0 is at least 4. Otherwise it
        // sets sentCount and starts broadcast (4, 0), then returns false.
        SaveStore.open(SAVE_NAME, false);
        if(SaveStore.readRecords()) {
            SaveStore.close();
            // The bytes are taken after close but before reset is called.
            byte[] data = SaveStore.getByteArray(0);
            SaveStore.reset();
            if(data[0] < 4) {
                // Integer division halves the count. For example, byte 0 = 3 gives sentCount 1,
                // and a missing record gives 0.
                SmsBroadcast.sentCount = (data[0] / 2);
                SmsBroadcast.startBroadcast(4, (byte) 0);
                return false;
            }
            return true;
        }
        SaveStore.close();
        SaveStore.reset();
        SmsBroadcast.sentCount = 0;
        SmsBroadcast.startBroadcast(4, (byte) 0);
        return false;
    }

    public static boolean checkSaveSlotB() {
        SaveStore.open(SAVE_NAME, false);
        if(SaveStore.readRecords()) {
            SaveStore.close();
            byte[] data = SaveStore.getByteArray(0);
            SaveStore.reset();
            // Same pattern using byte 1 with a threshold of 2 and broadcast (2, 1). For example,
            // byte 1 = 1 gives sentCount 0 and returns false.
            if(data[1] < 2) {
                SmsBroadcast.sentCount = (data[1] / 2);
                SmsBroadcast.startBroadcast(2, (byte) 1);
                return false;
            }
            return true;
        }
        SaveStore.close();
        SaveStore.reset();
        SmsBroadcast.sentCount = 0;
        SmsBroadcast.startBroadcast(2, (byte) 1);
        return false;
    }

    /**
     * 写存档
     * @param value
     * @param offset 
     */
    public static void addSaveValue(byte value, byte offset) {
        // Reads, changes and writes back record 0. The store is opened with false to read and
        // reopened with true to write.
        SaveStore.open(SAVE_NAME, false);
        byte[] data = null;
        if(SaveStore.readRecords()) {
            data = SaveStore.getByteArray(0);
        } else {
            // With no record yet, a two-byte zero array is used, so offset must be 0 or 1. Any
            // other offset throws an index exception, which the IOException handler does not
            // catch.
            data = new byte[2];
        }
        SaveStore.close();
        SaveStore.reset();
        SaveStore.open(SAVE_NAME, true);
        try {
            // Byte addition wraps: 127 + 1 gives -128. For example, {3, 0} with value 1 at offset
            // 0 becomes {4, 0}, after which checkSaveSlotA returns true.
            data[offset] += value;
            SaveStore.writeByteArray(data);
        } catch(IOException err) {
            err.printStackTrace();
        }
        SaveStore.writeRecords();
        SaveStore.close();
        SaveStore.reset();
    }

    /**
     * 游戏主循环线程，每帧更新并重绘
     */
    private static final class GameLoop extends Thread {
        private final GameCanvas canvas;

        GameLoop(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            GameCanvas c = this.canvas;
            // The flag is read again each frame, so stopGameThread takes effect after the current
            // frame.
            while(c.running) {
                c.startTime = System.currentTimeMillis();
                try {
                    // While hidden, update and paint are skipped but timing and sleep still run.
                    if(!c.hidden) {
                        c.updateGame();
                        c.repaint();
                        c.serviceRepaints();
                    }
                } catch(Exception err) {
                    err.printStackTrace();
                }
                c.endTime = System.currentTimeMillis();
                // A 25 ms frame sleeps 45 ms. A 90 ms frame gives -20 and sleeps 1 ms, so slow
                // frames are not made up.
                long wait = c.frameMillis - (c.endTime - c.startTime);
                try {
                    Thread.sleep(wait < 1 ? 1 : wait);
                } catch(InterruptedException err) {
                }
            }
            // Reached only after running turns false, and it ends the MIDlet from the loop thread.
            c.midlet.notifyDestroyed();
        }
    }
}
