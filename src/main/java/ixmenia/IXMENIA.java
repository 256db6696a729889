/*
 * Application entry point and home of the state the other classes share: static fields hold the
 * display, fonts, logs, record stores, the story array and the spot list, and the rest of the code
 * reaches them through the class name. The constructor records the Display and the single
 * instance. startApp builds the log and both interface objects, shows the start screen and hands
 * the rest of start-up to a thread that runs that screen. destroyApp stops the tutorial and go
 * threads, closes the stores and settings, and sends the last known position to the server if one
 * exists. It then resets the static flags and counters to their start values.
 */
package ixmenia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import ixmenia.UI.UIManager;

public class IXMENIA extends UIManager {
	
	/**
	 * Set true for the whole of destroyApp, while the worker threads are interrupted and joined,
	 * and cleared again at its end.
	 */
	public static boolean needInterrupt = false;
	//исключения
	public static final int DATA_ERROR = 997, PROTOCOL_ERROR = 300,
	COMM_ERROR = 998, NOMEMORY_ERROR = 901, MEMORY_ERROR = 902, VERS_ERROR = 100,
	NEW_USER = 101;
	public static IXMENIA instance;
	public static boolean JustStarted = true;
	public static final boolean FAKE_GPS = false;
	public static final boolean USE_PINGALL = true;
	public static final boolean USE_WEB_SERVERS = true;
	public static final boolean RequestInternetOnStartup = false;
	public static final boolean LOG_MODE = false;
	public static final boolean DEBUG_MODE = false;

	/**
	 * Whether a GPS device is present.
	 */
	private static boolean gpsPresent = false;
	
	 public static Display display;
	 public static InitInterface screen;
	/**
	 * Index into aStory. Spots.Restore advances it once per restored entry and wraps it to 0 at
	 * aStory.length.
	 */
	public static int CurrentStory = 0;
	/**
	 * Cap on both the spot list entries and the history records kept in HistoriesStore.
	 */
	public static final int STORIES_NUM = 15;
		
	public static uniPlay upl;
	public static Settings options;
	/**
	 * Spots.RestoryStory refills it by index from the history records, and Spots matches entries
	 * to it by request text.
	 */
	public static Story[] aStory;
	public static AppStorage SlicesStore = new AppStorage();
	/**
	 * Holds one record per story with the fields time|request|channel|slice count|name|state,
	 * while SlicesStore holds the slice data that Slice.Restore reads.
	 */
	public static AppStorage HistoriesStore = new AppStorage();
	public static HTTPLink server;
	public static Log mainlog;
	public static Service serviceScreen = null;
	public String[] ReqID;
	public static Position CurPos = null;
	public static Image sat;
	public static Image sat_found;
	public static Image sat_lost;
	public static Image sat_no;

	public Go go = new Go();
	public static int RC = 0;
	public static TextInterface ti;
	public static GraphicInterface GI;
	/**
	 * Shared list of entries for the list screen; destroyApp empties it.
	 */
	public static Spots stream = new Spots();

	public static int Color;
	public static int ColorBlend1;
	public static int ColorBlend2;
	public static int COLOR_0;
	public static int COLOR_1;
	public static int COLOR_2;
	public static Font smallFont;
	public static DummyCounter Dummy;

	/**
	 * With LOG_MODE false as declared, calls do nothing, so this can be called before startApp has
	 * created mainlog.
	 */
	public static void writeLog(String str) {
		if (LOG_MODE) {
			mainlog.Add(str);
		}
	}

	public IXMENIA() {
		display = Display.getDisplay(this);
		instance = this;
	}

	public void startApp() {

		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mainlog = new Log();
		mainlog.init();
		
		GI = new GraphicInterface();
		ti = new TextInterface();

		GI.createAll();
		upl = new uniPlay();
		screen = new InitInterface(null);
		display.setCurrent(screen);
		Thread endInit = new Thread(screen);
		// Start-up runs on its own thread, so startApp returns at once and the splash and its
		// progress are drawn while the stages run.
		endInit.start();
		

	}

	public void pauseApp() {
	}

	/**
	 * The threads are interrupted and joined before the stores are closed, so neither is still
	 * running when its stores go away.
	 */
	public void destroyApp(boolean unconditional) {
		needInterrupt = true;
		if(GI.tutorialThread!=null){
			try { 
				GI.tutorialThread.interrupt(); 
				GI.tutorialThread.join(); 
			}
			catch (Exception e) {e.printStackTrace();}
			// The tutorial flag is cleared here only when a tutorial thread existed, and it is
			// cleared again unconditionally at the end.
			GraphicInterface.isTutorial=false;
		}
		if(GI.goThread!=null){
			try { 
				GI.goThread.interrupt(); 
				GI.goThread.join(); 
			}
			catch (Exception e) {e.printStackTrace();}
		}
		
		SlicesStore.close();
		HistoriesStore.close();
		options.close();
		
		
		System.out.println("astory size = "+aStory.length);
		
		// These defaults are sent to the server when no position has been recorded.
		String clong = "0.0";
		String clati = "0.0";
		// The position is copied to a local first, so the null test and both reads use the same
		// reference.
		Position tempPos = CurPos;
		if (tempPos != null) {
			clong = tempPos.getLongitude();
			clati = tempPos.getLatitude();
		}
		if (server != null){
				server.CLOSE(clong, clati);
		}

		
		stream.removeAllElements();
		needInterrupt = false;
		JustStarted = true;
		CurrentStory = 0;
		gpsPresent = false;
		GraphicInterface.onGOmode = false;
		GraphicInterface.isTutorial = false;
	}
	
	public static void setIsGpsPresented(boolean isPresented) {
		gpsPresent = isPresented; 
	}
	
	public static boolean IsGpsPresented() {
		return gpsPresent;
	}
	
}
