/**
 * Holds the game's on-screen text as public static strings and string arrays: story passages, a
 * footer, action and status messages, settings and stat labels, prompts, an intro, credits and two
 * menus. No field is final, so any code can reassign a field or overwrite an array element, and
 * every later reader sees the change.
 */
public final class Texts {
    /**
     * The constructor sets nothing, because every field is static and shared by all instances.
     */
    public Texts(){}

    /**
     * Each story passage is a one-element array: the whole passage is a single entry rather than
     * being split into lines.
     */
    public static String prologue[] = { "The mysterious starlight that the bards sang about never shone on this land, and neither did the warm and lively sunlight." };

    public static String tiankongStory[] = { "Tiankong, the most prosperous city in West Icegemond, is surrounded by blue sea. Seen from afar, it's like a city hung in the sky ..." };
    public static String storyLines[] = { "After years of war, Wuji finally unified Icegemond. The heroes Guangming, Huanmie and Wuhuan set up three cities, Tiankong, Youming and Wuliang to maintain the stability of the land." };
    public static String hellStory[] = { "Guangming and Qingyi kept on looking for Huanmie. The city of Youming has become hell on earth with killings and blood everywhere. Qingyi couldn't believe her eyes ..." };
    public static String endingStory[] = { "Huanmie was defeated and peace was restored to Youming overnight. Looking at her brother's battered body, Qingyi couldn't understand why all this happened." };

    /**
     * Empty strings act as blank entries between lines, and the last two entries are the halves of
     * one string split over two elements.
     */
    public static String footerLines[] = { "Thank you for your support.", "Blade Knight Tactics is coming soon.", "", "More fun games", "www.samplestu", "dio.example" };
    /**
     * attackCommand here and attackLabel further down hold the same text in separate fields, so
     * changing one leaves the other as it is.
     */
    public static String actionLabel = "Action", restLabel = "Rest"/*short*/, stopLabel = "Stop" /*short*/, moveLabel = "Move", returnLabel = "Return"/*short*/, attackCommand = "Attack"/*short*/, petLabel = "Pet", trapLabel = "Trap";
    public static String trapMadeMsg = "Trap made!", cannotTrapMsg = "You can not make a trap!", cannotMoveMsg = "You can not move!";
    public static String cannotAttackMsg = "You can not attack!", noEnemyMsg = "There's no enemy in the attack zone!";
    public static String notEnoughMpMsg = "Not enough MP!", levelUpMsg = "Level up!";
    public static String controlsLabel = "Controls", mode1Label="Mode1", mode2Label = "Mode2", upLeftLabel = "Up Left", downLeftLabel = "Down Left", upRightLabel = "Up Right", downRightLabel = "Down Right";
    public static String soundEffectsLabel = "Sound Effects", onLabel = "On", offLabel = "Off";
    public static String mpLabel = "MP"/*short*/, hpLabel = "HP"/*short*/, expLabel = "EXP"/*short*/, levelLabel = "Level"/*short*/, attackLabel = "Attack";
    public static String quitPrompt = "Are you sure to quit?", enableSoundPrompt = "Enable sound?", deleteRecordMsg = "Record will be deleted.", continuePrompt = "Continue?";
    public static String winTitle = "Congratulations!", winMsg = "You won!", lostMsg = "You lost.", restartPrompt = "Restart?";
    public static String pressAnyKeyMsg = "Press any key to start", playerTurnMsg = "Your turn!", enemyTurnMsg = "Enemy's turn!";
    public static String loadingLabel = "Loading", pauseLabel = "Pause";

    /**
     * Blank entries separate the title, the story paragraph and the controls, and the story
     * paragraph is one long entry that starts with a space.
     */
    public static String introLines[] = {
	"Game Intro", "", " Icegemond General-in-chief Xiuluo was plotting a rebellion and framed up Huanmie, governor of Youming city. For the peace of Icegemond, Tiankong city's governor Guangming went to Youming and found out the truth.",
	"", "Controls", "", "1.Navigation key: move.", "2.Center key: confirm.", "3.OK key: change settings."
    };

    /**
     * Most sections are a heading entry, then one or more name entries, then an empty entry.
     */
    public static String creditLines[] = {
	"Blade Knight Tactics", "Two Cities", "", "Developed and published by Sample Studio - 100% game juice",
	"", "version 1.0", "", "\u00a92007 Sample Studio ltd.",
	"", "Website:", "www.samplestu", "dio.example", "", "Credits", "Producer:", "ALEX",
	"Sam", "", "Director:", "D.M.R", "", "Art:", "ALEX", "",
	"Music:", "MARTIN", "", "Programming:", "ROBIN", "TAYLOR", "P.Q", "Jordan", "",
	"Testing:", "Morgan", "", "More fun games", "www.samplestu", "dio.example"
    };
    public static String mainMenuItems[] =  { "New Game", "Resume", "Help", "Settings", "About", "Quit" };
    /**
     * Some items also appear in mainMenuItems but at different indices. For example, Resume is
     * index 1 there and index 0 here, so an index into one array does not pick the same item in
     * the other.
     */
    public static String pauseMenuItems[] = { "Resume", "Help", "Settings", "Quit" };
}
