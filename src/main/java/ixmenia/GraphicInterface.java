/*
 * Runs the application's main screen: a container with a top pane and a history list above a menu
 * bar, whose item ids 1 to 5 are handled by menuPressed. Those handlers start and stop a
 * walking-mode Go thread, start a recording, run or queue a tutorial, open the service screen or
 * close the form. Whenever a thread is stopped, IXMENIA.needInterrupt is raised around its
 * interrupt and join and then cleared again. performActions is polled by the container and keeps
 * the history list in step with the stream's ready entries, replays queued tutorials, opens unread
 * stories after idle time and shows queued alerts. Two render loops, run_init (sprite layers) and
 * run_my (direct drawing), poll the keys every 200 ms to move IXMENIA.stream.current and redraw
 * the status bar and list. createAll must run before either loop, because it makes the fonts,
 * labels, layer manager and icon images those loops use.
 */
package ixmenia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import ixmenia.UI.Container;
import ixmenia.UI.DetailsScreen;
import ixmenia.UI.HistoryList;
import ixmenia.UI.MainScreenTopPane;
import ixmenia.UI.UIManager;

public class GraphicInterface extends Container
{
    /**
     * Keeps the render loop going; recording and opening the service screen set it false, which
     * ends the loop on its next pass.
     */
    private boolean running;
    /**
     * Counts loop passes and wraps to 0 once it passes 200000; while GPS has a fix the status
     * sprite advances one frame on every fifth pass.
     */
    private int frameCounter;
    public Thread tCurPos;
    public boolean firsttime = true;
    
    /**
     * Alert text waiting for performActions, which shows it once as a modal alert and then clears
     * it.
     */
    private String alertText = null;
    
    /**
     * Copy of HTTPLink.HTTPStatus, refreshed on every draw of the status area.
     */
    private int httpStatus = 0;
    
    /**
     * Static flag that is true while the Go thread is running; it decides the title text and
     * whether idle time may open a story.
     */
    public static boolean onGOmode = false;
    public static boolean isTutorial = false;
    public static boolean canOpenTutorial = false;
    /**
     * Number of tutorial requests made while a tutorial was already running; performActions
     * replays one per call once neither walking nor a tutorial is active.
     */
    private int tutorialQueue = 0;
    /**
     * Set when a recording interrupted walking mode; onActivated uses it to start walking again
     * when this screen returns.
     */
    private boolean resumeGoOnActivate = false;
    /**
     * Set when a recording is requested during walking mode, so that stopping the walk goes
     * straight on to the recording.
     */
    private boolean recordAfterGo = false;
    /**
     * HTTP status codes. Values 0 to 7 index statusIcons directly, 100, 110 and 120 map to icons
     * 8, 10 and 9, and 200 and 210 are drawn as text.
     */
    public static final int S_SLEEP = 1;
    public static final int S_REQUESTING = 2;
    public static final int S_READY = 3;
    public static final int S_RECEIVING = 4;
    public static final int S_STOP = 5;
    public static final int S_PLAY = 6;
    public static final int S_WRONG_DATA = 7;
    public static final int S_NO_SPOTS_HERE = 100;
    public static final int S_NO_CONTENT_IN_STORY = 120;
    public static final int S_NO_MORE_STORIES = 110;
    public static final int S_LNG_OUT_OF_RANGE = 200;
    public static final int S_ALT_OUT_OF_RANGE = 210;
    /**
     * Twelve icon slots, all filled by createAll before any status drawing.
     */
    private Image[] statusIcons = new Image[12];
    public String history_rq = null;
    public boolean fullReDraw = true;
    public boolean streamReDraw = true;
    public boolean serverReDraw = true;
    public boolean positionReDraw = true;
    public boolean run1time = false;
    public boolean profileCommand_OK = true;
    
    private Image blankImage = null;
    // buffer of the status bar, created by the first drawStatusBar
    private Image statusImage = null;
    private Sprite spareSprite;
    private Sprite spacerSprite = null;
    private Sprite listSprite = null;
    private Sprite statusSprite = null;
    private Sprite highlightSprite = null;
    private Sprite itemSprite = null;
    private LayerManager layers;
    private Font initFont;
    private int itemHeight;
    /**
     * Y coordinate where the list begins; it is also the height of the status bar image.
     */
    private int listTop = 30;
    /**
     * In run_init, how many rows the highlight sits below its top position; once it reaches its
     * limit the list sprite scrolls instead.
     */
    private int scrollOffset = 0;
    private int bottomGap = 15;
    /**
     * Y of the highlighted row's top in the sprite layout, set to listTop in run_init.
     */
    private int highlightTop;
    
    private Menu menu;
    private Image bufferImage = null;
    private Graphics bufferGraphics;
    private int keyHoldCount;
    private Font listFont;
    private Font titleFont;
    
    /**
     * Stream index shown in the first visible row in run_my.
     */
    private int firstVisibleIndex = 0;
    /**
     * Rows run_my can show; one row fewer than fits, because the selected entry takes two rows.
     */
    private int visibleItemCount = 0;  
    
    private Image spareImageA = null;
    private Image spareImageB = null;
    private String stopLabel = null;
    private String startLabel = null;
    private String normalTitle = null;
    
    private MainScreenTopPane topPane;
    private HistoryList historyList;
    
    public Go goThread = null;
    public Tutorial tutorialThread = null;
    
    /**
     * The menu ids given here are the ones menuPressed switches on; id 6 is handled there but is
     * not added to the bar.
     */
    public GraphicInterface()
    {
        super();
        
        menuBar.addItem(Messages.getMessage("223"), 1);
        menuBar.addItem(Messages.getMessage("comment"), 2);
        menuBar.addItem(Messages.getMessage("221"), 3);
        menuBar.addItem(Messages.getMessage("230"), 4);
        menuBar.addItem(Messages.getMessage("exit"), 5);
                
        topPane = new MainScreenTopPane(this);
        historyList = new HistoryList(this);
        this.addComponent(topPane);
        this.addComponent(historyList);
    }
    
    public MainScreenTopPane getTopPane()
    {
        return topPane;
    }
    
    public void setAlertText(String alertText)
    {
        this.alertText = alertText;
    }
    /**
     * A modal alert stays until the user dismisses it, otherwise it closes after 3000 ms. No next
     * displayable is passed, so the display returns to whatever was current before.
     */
    public static void showAlert(String alertText, boolean modal){
        	Alert alert = new Alert(Messages.getMessage("1"));
			alert.setString(alertText );
        	if(modal){
        		alert.setTimeout(Alert.FOREVER);
        	} else {
        		alert.setTimeout(3000);
        	}
        	IXMENIA.display.setCurrent(alert);
    }
    
    /**
     * @param id команда меню
     */
    public void menuPressed(int id)
    {
        // Each case either changes the walking or tutorial thread state or hands the display to
        // another screen.
        System.out.println("id = " + id);
         switch(id)
        {
            case 1://walk-go 
                // Without GPS the handler only warns and returns, so the mode, labels and top pane
                // stay as they were.
                if(!IXMENIA.IsGpsPresented())
                {
                	showAlert(Messages.getMessage("NoGps"), false);
                    return;
                }
                if (!onGOmode)
                {
                    // A missing fix only produces a warning; walking mode still starts.
                    if (IXMENIA.CurPos.getStatus() != Position.GPS_FOUND)
                        showAlert(Messages.getMessage("WalkingMode"), false);
                    fullReDraw = true;
                    menuBar.setItemText(0, startLabel);                    
                    // needInterrupt stays raised while the old threads are interrupted and joined,
                    // and is cleared before the new Go thread starts. The join blocks the caller
                    // until each old thread has ended.
                    IXMENIA.needInterrupt = true;
                    if(goThread!=null)
                    {
                        try
                        {
                            goThread.interrupt();
                            goThread.join();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        goThread = null;
                    }
                    if(tutorialThread!=null)
                    {
                        try
                        {
                            tutorialThread.interrupt();
                            tutorialThread.join();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        tutorialThread = null;
                        isTutorial = false;
                    }
                    IXMENIA.needInterrupt = false;
                    goThread = new Go();
                    goThread.start();
                    onGOmode = true;
                    // Items 3 and 4 are disabled while walking and enabled again when walking
                    // stops.
                    menuBar.setEnabled(3, false);
                    menuBar.setEnabled(4, false);
                }
                else
                {
                    // Stopping mode stops any tutorial first and then the Go thread, each under
                    // the same needInterrupt guard.
                    menuBar.setItemText(0, stopLabel);
                    IXMENIA.needInterrupt = true;
                    if(tutorialThread!=null)
                    {
                        try
                        {
                            tutorialThread.interrupt();
                            tutorialThread.join();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        tutorialThread = null;
                        isTutorial = false;
                    }
                    if(goThread!=null)
                    {
                        try
                        {
                            goThread.interrupt();
                            goThread.join();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        goThread = null;
                    }                    
                    IXMENIA.needInterrupt = false;
                    onGOmode = false;
                    menuBar.setEnabled(3, true);
                    menuBar.setEnabled(4, true);
                    // A recording requested during walking lands here. Case 2 set recordAfterGo
                    // and called this case, which stops the walk; here the recording is started
                    // with onGOmode now false, and resumeGoOnActivate makes onActivated start
                    // walking again.
                    if (recordAfterGo)
                    {
                        recordAfterGo = false;
                        resumeGoOnActivate = true;
                        menuPressed(2);
                    }
                }
                // The early return for missing GPS skips this, so the top pane is only updated
                // after a real mode change.
                topPane.setIsManWalking(onGOmode);
                break;
            case 2://comment
                fullReDraw = true;
                IXMENIA.writeLog("onGoMode " + onGOmode);
                // Recording never runs alongside walking: the walk is stopped first and this case
                // is re-entered from the stop branch.
                if (onGOmode)
                {                    
                    recordAfterGo = true;
                    menuPressed(1);
                    return;
                }
                IXMENIA.writeLog("begin recording");                
                // Recording needs a GPS fix; otherwise a modal alert explains why. The render loop
                // is stopped before the recorder starts.
                if (IXMENIA.CurPos.getStatus() == Position.GPS_FOUND)
                {
                	IXMENIA.writeLog("create recorder1");
                    Recorder1 recorder = new Recorder1();
                    running = false;
                    recorder.Start();
                }
                else
                {
                	IXMENIA.writeLog("instead show alert");
                	IXMENIA.writeLog(Messages.getMessage("131"));
                    showAlert(Messages.getMessage("131") + " " + Messages.getMessage("132"), true);
                }
                 break;
            case 3://tutorial
                // If a tutorial is running, the request is only counted. A thread object left over
                // from an earlier tutorial is interrupted and joined before a new one starts.
                if(!isTutorial)
                {
                    fullReDraw = true;
                    if(tutorialThread!=null)
                    {
                        IXMENIA.needInterrupt = true;
                        try
                        {
                            tutorialThread.interrupt();
                            tutorialThread.join();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        tutorialThread = null;
                        isTutorial = false; 
                        IXMENIA.needInterrupt = false;
                    }
                    isTutorial = true;
                    tutorialThread = new Tutorial();
                    tutorialThread.start();
                }
                else
                {
                    tutorialQueue++;
                    System.out.println("Tutorial already started, add to queue");
                }
                break;
            case 4://Help Service Settings
                // The counter thread is suspended and the render loop ended before the service
                // screen takes the display. The screen is made once, reused afterwards and
                // re-initialised on each opening.
                IXMENIA.Dummy.Suspend();
                running = false;
                
                if(IXMENIA.serviceScreen == null)
                    IXMENIA.serviceScreen = new Service();                   
                IXMENIA.serviceScreen.Init();
                IXMENIA.display.setCurrent(IXMENIA.serviceScreen); 
                break;
            case 5://Exit
                // Exit suspends the counter thread and removes the current form from UIManager.
                IXMENIA.Dummy.Suspend();
                UIManager.getInstance().removeCurrForm();
                break;
            case 6://open log form
                {
                    LogForm form = new LogForm();
                    IXMENIA.display.setCurrent(form);
                }
                break;
            default:
                break;     
        }
    }
    @Override
    protected void containerResize() {
        super.containerResize();
        int h = this.getHeight();
        topPane.layout(this.getWidth(), h);
        refreshHistory();
        IXMENIA.stream.setWidth(this.getWidth() - 10);
    }
    
    /**
     * The list is rebuilt from scratch from stream entries that are ready to show, kept in stream
     * order. It gets the height left under the top pane and above the menu bar, and its last item
     * is selected and scrolled into view.
     */
    private void refreshHistory()
    {
        this.historyList.clear();
        for(int i = 0; i < IXMENIA.stream.size(); i++)
        {
            SpotContainer container = IXMENIA.stream.getContainer(i);
            if(container.isReadyToShow())
                this.historyList.addItem(IXMENIA.stream.getName(i), IXMENIA.stream.getDate(i), container);
        }
        historyList.layout(this.getWidth(), this.getHeight() - this.menuBar.getHeight() - topPane.getHeight());
        if(historyList.getItemsCount()>0)
        {
            historyList.setSelectedIndex(historyList.getItemsCount()-1);
            historyList.ensureVisible(historyList.getSelectedIndex());
        }
    }
    
    @Override
    protected void performActions() {
        // Only the number of ready entries is compared with the list's item count; a rebuild
        // happens only when the two counts differ.
        int readyToshowHistories = 0;
        for(int i = 0; i < IXMENIA.stream.size(); i++)
        {
            SpotContainer container = IXMENIA.stream.getContainer(i);
            if(container.isReadyToShow())
                readyToshowHistories++;
        }
        if(readyToshowHistories != historyList.getItemsCount())
        {
            System.out.println("readyToshowHistories = " + readyToshowHistories + " getitemscount= " +  historyList.getItemsCount());
            refreshHistory();
        }
        // At most one queued tutorial starts per call, and only when neither walking nor a
        // tutorial is active.
        if(!onGOmode && !isTutorial)
        {
            if(tutorialQueue > 0)
            {
                System.out.println("perform tutorial from queue " + tutorialQueue);
                menuPressed(3);
                tutorialQueue--;
            }
        }
        // After 5000 ms without input in walking, tutorial or canOpenTutorial state, the oldest
        // unread story opens. The DetailsScreen check keeps a second one from stacking on top of
        // an open one.
        if(this.getIdleTime() >= 5000 && (onGOmode || isTutorial || canOpenTutorial) && !(UIManager.getInstance().getTopForm() instanceof DetailsScreen))
        {
            showPendingDetails();
        }
        historyList.performActions();
        // The alert returns to this screen when dismissed, and the text is cleared so it is shown
        // only once.
        if (alertText != null)
        {
            Alert alert = new Alert(Messages.getMessage("1"));
            alert.setString(alertText);
            alert.setTimeout(Alert.FOREVER);
            IXMENIA.display.setCurrent(alert, this);
            alertText = null;
        }
    }
    
    /**
     * Set by openHistoryOnActivate and used once by the next activation.
     */
    private boolean openHistoryPending = false;
    
    public void openHistoryOnActivate()
    {
        openHistoryPending = true;
    }
    
    /**
     * Idle time is reset on both activation and deactivation. On activation a pending story opens
     * before walking mode is resumed.
     */
    public void onActivated(boolean active)
    {
        if(active)
            this.setFullScreenMode(true);
        this.resetIdleTime();
        if(active && openHistoryPending)
        {
            openHistoryPending = false;
            showPendingDetails();
        }
        if(active && resumeGoOnActivate)
        {
            resumeGoOnActivate = false;
            menuPressed(1);
        }
    }
    
    /**
     * Ready stories still new and unread are compared by creation time. The comparison is
     * strict, so on a tie the first one found in the stream wins. With none found, nothing is
     * opened.
     */
    private static void showPendingDetails()
    {
        //display the oldest new spot that is ready to show
        SpotContainer oldest = null;
        for(int i = 0; i < IXMENIA.stream.size(); i++)
        {
            SpotContainer container = IXMENIA.stream.getContainer(i);
            if(container.getType()==SpotContainer.TYPE_STORY && container.getState()==SpotContainer.NEW_UNREAD && container.isReadyToShow())
            {
                if(oldest==null)
                    oldest = container;
                else if(container.getCreationTime()<oldest.getCreationTime())
                    oldest = container;
            }
        }
        if(oldest!=null)
            UIManager.getInstance().addForm(new DetailsScreen(oldest, true));
    }
    
    /**
     * Must run before run_my, which uses listFont, titleFont and the labels, and before run_init,
     * which uses layers.
     */
    public void createAll()
    {                
        listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        
        stopLabel = Messages.getMessage("223");
        startLabel = Messages.getMessage("ongooff");
        normalTitle = Messages.getMessage("1");
                
        layers = new LayerManager();
        menu = new Menu(this.getWidth(),"Menu", Messages.getMessage("223"));
        menu.AddItem(0, Messages.getMessage("ongooff"), false);
        menu.AddItem(0, Messages.getMessage("comment"), true);
        menu.AddItem(0, Messages.getMessage("221"), true);
        menu.AddItem(0, Messages.getMessage("230"), true);
        menu.AddItem(0, Messages.getMessage("exit"), true);
        // No art is loaded for the status icons and the GPS pictures, so blank placeholders stand
        // in for them and the status bar draws nothing in their place.
        for (int i = 0; i < statusIcons.length; i++)
            statusIcons[i] = Image.createImage(1, 1);
        // Both satellite pictures share one 1 by 1 image.
        IXMENIA.sat = IXMENIA.sat_lost = Image.createImage(1, 1);
        // The counter thread is created and started here; menu cases 4 and 5 suspend it.
        IXMENIA.Dummy = new DummyCounter();
        IXMENIA.Dummy.start();    
                
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        Display.getDisplay(IXMENIA.instance);
    } 
    
     /**
      * Adds this screen to UIManager. On the first start it clears JustStarted, so starting
      * walking mode because of the RunAtStart option happens only once.
      */
     final void startUp()
    {
        UIManager.getInstance().addForm(this);
        
        if(IXMENIA.JustStarted)
        {
            IXMENIA.JustStarted = false;
            if(IXMENIA.options.RunAtStart)
                menuPressed(1);
        }
    }
    /**
     * The screen's thread runs run_my, the direct-drawing loop.
     */
    public void run() 
  {
      run_my();
  }
    
  public void onCreate() 
  { 
          
  }
  
  /**
   * Clears the static mode flags and the pending story, so a later instance starts outside walking
   * and tutorial mode.
   */
  protected void onClose()
  {
      super.onClose();
      onGOmode = false;
      isTutorial = false;
      openHistoryPending = false;
  }

 
 /**
  * Builds a LayerManager from the status, spacer, item, list and highlight sprites, appended in
  * that order. Later layers are drawn underneath, so the highlight lies below the list, whose
  * white background buildListImage makes transparent. Example: font height 12 gives itemHeight (12
  * << 1) + 10 = 34.
  */
 public void run_init() 
  {
          Graphics g = getGraphics();
        try
        {
            IXMENIA.display.setCurrent(this);
            this.setFullScreenMode(true);
            IXMENIA.mainlog.Add("row 353");
            
            initFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // two text lines plus padding
            itemHeight = (initFont.getHeight() << 1) + 10;
            
            IXMENIA.stream.setWidth(this.getWidth() - 10);
            g.setClip(0,0,this.getWidth(), this.getHeight()-10);
            running = true;
            IXMENIA.mainlog.Add("row 368");
    
            // The view window ends 20 px above the bottom edge.
            layers.setViewWindow(0, 0, getWidth(), getHeight() - 20);
            
            drawStatusBar();
            layers.append(statusSprite);
            
            // A hidden 1 by 1 spacer is placed against the bottom edge.
            spacerSprite = new Sprite(blankImage = Image.createImage(1, 1));
            spacerSprite.setPosition(10, getHeight() - blankImage.getHeight());
            layers.append(spacerSprite);
   
            spacerSprite.setVisible(false);
            IXMENIA.mainlog.Add("row 377");
            
            // The item sprite starts with the last stream entry and stays hidden until RIGHT is
            // pressed or the stream changes.
            loadItem(IXMENIA.stream.size() - 1);
            layers.append(itemSprite);
            itemSprite.setVisible(false);
            IXMENIA.mainlog.Add("row 384");
            
            highlightTop = listTop;
            // The highlight image is itemHeight tall plus extension above and below, with the
            // rounded band drawn in the middle. Example: height 320, listTop 30, bottomGap 15,
            // itemHeight 34 gives extension 241, an image 516 tall and sprite y -211, so the band
            // starts at y 30.
            int extension = getHeight() - highlightTop - bottomGap - itemHeight;
            Image highlight = Image.createImage(getWidth(), itemHeight + (extension << 1));

            Graphics highlightG = highlight.getGraphics();
            highlightG.setColor(IXMENIA.Color);
            highlightG.fillRoundRect(0, extension, getWidth(), itemHeight, 10, 10);
            // The inner fill is inset 2 px, so the first fill shows as a border in IXMENIA.Color.
            highlightG.setColor(0xFF965A);
            highlightG.fillRoundRect(2, 2 + extension, getWidth() - 4, itemHeight - 4, 9, 9);            
           
            highlightSprite = new Sprite(highlight);
            highlightSprite.setPosition(0, highlightTop - extension);

            buildListImage();
            layers.append(listSprite);
            layers.append(highlightSprite);
            
            layers.paint(g, 0, 0);
            IXMENIA.mainlog.Add("row 400");
            flushGraphics();
            
             System.gc();
            
            if(IXMENIA.JustStarted)
            {
            IXMENIA.JustStarted = false;                       
        }
        }
        catch(Exception e)
        {
        	IXMENIA.mainlog.Add("error in the start "+e.getMessage());
        	// The loop needs the sprites that were not made, so it does not start.
        	running = false;
        }
          
          // Each pass reads the key states, moves the selection, redraws the status bar, rebuilds
          // everything if the stream changed, flushes and sleeps 200 ms.
          while (running)
          {
              
        	  int state = this.getKeyStates();
        	  if (state != 0)
        	  {
        		  System.out.println("last state=" + state);
        	  }
              if ((state & LEFT_PRESSED) != 0)
              { 
                  System.out.println("left: close if opened");
              }
              else if ((state & UP_PRESSED) != 0)
              {
        	  // Moving up, the highlight moves while it is below its top position; at the top the
        	  // list sprite moves down a row instead. The item view is hidden either way.
        	  if (IXMENIA.stream.current > 0){
                      itemSprite.setVisible(false);   
                      if (scrollOffset > 0)
                      {
                          scrollOffset--;
                          IXMENIA.stream.current--;
                          highlightSprite.move(0, -itemHeight);
                      }
                      else
                      {
                           IXMENIA.stream.current--;
                          listSprite.move(0, itemHeight);
                      }
                  } 
                  layers.paint(g, 0, 0);
              }

              else if ((state & DOWN_PRESSED) != 0)
              {
            	if (IXMENIA.stream.current < IXMENIA.stream.size() - 1) {
                      itemSprite.setVisible(false);
                      // The highlight may move down while it has room. Example: height 320,
                      // highlightTop 30 and itemHeight 34 give 290 / 34 - 1 = 7 rows before the
                      // list scrolls instead.
                      if (scrollOffset < ((getHeight() - highlightTop) / itemHeight - 1))
                      {
                          scrollOffset++;
                         IXMENIA.stream.current++;
                          highlightSprite.move(0, itemHeight);
                      }
                      else
                      {
                          IXMENIA.stream.current++;
                          listSprite.move(0, -itemHeight);
                      }
                  } 
                  layers.paint(g, 0, 0);
              }
              else if ((state & RIGHT_PRESSED) != 0)
              {
                  // RIGHT puts the current entry at the top row, resets the highlight and shows
                  // the entry's rendered item image below it.
                  positionList();
                  itemSprite.setVisible(true);
                  layers.paint(g, 0, 0);
              }
              else
              {
                  keyHoldCount = 0;
              }
              
              drawStatusBar();
              // A changed stream rebuilds the list image, selects the last entry and shows it;
              // otherwise only the status sprite is repainted.
              if(IXMENIA.stream.isChanged())
              {
                  buildListImage();
                  IXMENIA.stream.current = IXMENIA.stream.size() - 1;
                  positionList();
                  itemSprite.setVisible(true);
                  layers.paint(g, 0, 0);    
                  System.gc();
              }
              else
              {                
                  statusSprite.paint(g);
              }

          
              flushGraphics();                         

              try {
                  Thread.sleep(200); //to avoid busy waiting
              } catch (InterruptedException ex) {
                  ex.printStackTrace();
              }  
              
              // Wraps at 200000 so the counter cannot grow without end.
              if (frameCounter < 5000 * 40) {
                  frameCounter++;
              } else {	
                  frameCounter = 0;					  
              } 
              
        }
          System.out.println("GraphicInterface.run FINISHED");
        
          // Drops the sprites, images and fonts after the loop ends so the garbage collector can
          // reclaim them.
          blankImage = null;
          spareSprite = null;
          spacerSprite = null;
          listSprite = null;
          statusSprite = null;
          highlightSprite = null;
          itemSprite = null;
          layers = null;
          initFont  = null;
          menu = null;
          bufferImage = null;
          bufferGraphics = null;
          System.gc();
  }
 
 
 
  /**
   * Redraws the whole screen into the canvas graphics on every pass instead of using sprites. The
   * selection moves within a window of visibleItemCount rows starting at firstVisibleIndex.
   */
  public void run_my() {
	Graphics g = getGraphics();
	try {
		IXMENIA.display.setCurrent(this);
		IXMENIA.mainlog.Add("row 353");
		// two text lines plus padding
		itemHeight = (listFont.getHeight() << 1) + 10;

		// Example: height 320, listTop 30 and itemHeight 34 give 290 / 34 = 8, minus one for the
		// double-height selected row, so 7.
		visibleItemCount = (getHeight() - listTop) / (itemHeight);
		visibleItemCount--;

		IXMENIA.stream.setWidth(this.getWidth() - 10);
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		running = true;

		// Clearing JustStarted first means only one of this block and startUp starts walking at
		// launch.
		if (IXMENIA.JustStarted) {
			IXMENIA.JustStarted = false;
			if (IXMENIA.options.RunAtStart) {
				menuPressed(1);
			}
		}
	} catch (Exception e) {
		// A failure here is logged and the loop still starts.
		IXMENIA.mainlog.Add("error in the start " + e.getMessage());
	}

	while (running) {
		int state = this.getKeyStates();
		if (state != 0) {
			System.out.println("last state=" + state);
		}

		if ((state & LEFT_PRESSED) != 0) {
			System.out.println("left: close if opened");
		} else if ((state & UP_PRESSED) != 0) {
			if (IXMENIA.stream.current > 0) {
				
				// The window scrolls up when the selection is already on the first visible row.
				// Example: current 5 and first 5 become current 4 and first 4.
				if ((IXMENIA.stream.current - firstVisibleIndex) <= 0){
					firstVisibleIndex--;
				}
				
				System.out.println("scrollUp: current = " + IXMENIA.stream.current
						+ " firstVisibleListPos = " + firstVisibleIndex + " visibleListItemsNum = " + visibleItemCount);

                IXMENIA.stream.current--;
			}
		}

		else if ((state & DOWN_PRESSED) != 0) {			

			if (IXMENIA.stream.current < IXMENIA.stream.size() - 1) {

				IXMENIA.stream.current++;				

				// After the increment, the window shifts when the selection passes the last
				// visible row. Example: 7 visible, first 0, current 6 to 7: 7 > 6, so first
				// becomes 1.
				if (((IXMENIA.stream.current - firstVisibleIndex)) > (visibleItemCount - 1)){
					firstVisibleIndex++;
				}
				
				System.out.println("current = " + IXMENIA.stream.current + " firstVisibleListPos = "
						+ firstVisibleIndex + " visibleListItemsNum = " + visibleItemCount);				
			}

			
		} else if ((state & RIGHT_PRESSED) != 0) {
			// not implemented
		} else {
			keyHoldCount = 0;
		}

		// Each pass clears the whole screen to white before anything is drawn.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());

		Image statusIcon = null;
		if (IXMENIA.CurPos != null) {
			switch (IXMENIA.CurPos.getStatus()) {
			case 0:
				g.drawImage(IXMENIA.sat, 20, 0, Graphics.LEFT | Graphics.TOP);
				break;

			case Position.GPS_FOUND:
				// The sprite exists once drawStatusBar has run.
				if (frameCounter % 5 == 0 && statusSprite != null) {
					statusSprite.nextFrame();
				}

				break;

			case Position.GPS_LOST:
				g.drawImage(IXMENIA.sat_lost, 20, 0, Graphics.LEFT | Graphics.TOP);
				break;
			default:
				break;
			}
		}

		g.drawRegion(null,  0, 0, 30, 30, Sprite.TRANS_NONE, 20, 0,
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(null, 0, listTop,
				Graphics.LEFT | Graphics.TOP);

		httpStatus = HTTPLink.HTTPStatus;

		int offset = this.getWidth() - 80;
		g.setColor(200, 200, 200);
		if (httpStatus >= 0 && httpStatus <= 7) {
			// Status codes 0 to 7 index the icon array directly; the switch below maps the larger
			// codes.
			statusIcon = statusIcons[httpStatus];
			g.drawImage(statusIcon, offset, 3,
					Graphics.LEFT | Graphics.TOP);

		} else {
			switch (httpStatus) {

			case S_NO_SPOTS_HERE:
				statusIcon = statusIcons[8];
				g.drawImage(statusIcon, offset, 3,
						Graphics.LEFT | Graphics.TOP);
				break;
				// units for story control
			case S_NO_MORE_STORIES:
				statusIcon = statusIcons[10];
				g.drawImage(statusIcon, offset, 3,
						Graphics.LEFT | Graphics.TOP);
				break;
			case S_NO_CONTENT_IN_STORY:
				statusIcon = statusIcons[9];
				g.drawImage(statusIcon, offset, 3,
						Graphics.LEFT | Graphics.TOP);
				break;
			// units for out of range error
			case S_LNG_OUT_OF_RANGE:
				g.drawString(Messages.getMessage("21"), offset, 0,
						Graphics.LEFT | Graphics.TOP);
				break;
			case S_ALT_OUT_OF_RANGE:
				g.drawString(Messages.getMessage("22"), offset, 0,
						Graphics.LEFT | Graphics.TOP);
				break;
			default:
				// Unknown status codes are logged and shown as message "31".
				System.out.println("HTTP status=" + httpStatus);
				g.drawString(Messages.getMessage("31"), offset, 0,
						Graphics.LEFT | Graphics.TOP);
				break;
			}

		}
		g.setFont(titleFont);
		String title;
		g.setColor(IXMENIA.Color);
		// The title shows stopLabel while walking and normalTitle otherwise.
		if (onGOmode) {
			title = stopLabel;
			g.drawString(title, 50, 2,
					Graphics.LEFT | Graphics.TOP);
		} else {
			title = normalTitle;
			g.drawString(title, 50, 2,
					Graphics.LEFT | Graphics.TOP);
		}
		
		if ( IXMENIA.stream.size() > 0)
		{
			// The highlight's y is the selection's row inside the window times itemHeight plus
			// listTop, and it is two rows tall. Example: current 4, first 1, itemHeight 34 gives 3
			// * 34 + 30 = 132.
			int highlightTop = ((IXMENIA.stream.current - firstVisibleIndex) * itemHeight)
					+ listTop;
			g.setColor(IXMENIA.Color);
			g.fillRoundRect(0, highlightTop, this.getWidth(),
					(itemHeight << 1), 10, 10);
			g.setColor(0xFF965A);
			g.fillRoundRect(2, 2 + highlightTop,
					getWidth() - 4, (itemHeight << 1) - 4, 9, 9);
     
			drawList(g);
		}
		
		 flushGraphics();
		 
		 try {
			 Thread.sleep(200); //to avoid busy waiting
		 } catch (InterruptedException ex) {
			 ex.printStackTrace();
		 }
		
		 if (frameCounter < 5000 * 40) {
			 frameCounter++;
		 } else {	
		 frameCounter = 0;					  
		 } 
		
	}
	
	// Releases the same references as run_init does after its loop.
	System.out.println("GraphicInterface.run FINISHED");
		       
          blankImage = null;
          spareSprite = null;
          spacerSprite = null;
          listSprite = null;
          statusSprite = null;
          highlightSprite = null;
          itemSprite = null;
          layers = null;
          initFont  = null;
          menu = null;
          bufferImage = null;
          bufferGraphics = null;
          System.gc();
  }

/**
 * Shifts the list up so the current entry sits at listTop, centres the highlight's band on
 * highlightTop, resets scrollOffset and loads the current entry's item image. The band offset
 * (height - itemHeight) / 2 equals the extension set in run_init.
 */
private void positionList() {
	listSprite.setPosition(0, (-IXMENIA.stream.current * itemHeight) + listTop);
	int highlightTop = -(highlightSprite.getHeight() - itemHeight) / 2 + this.highlightTop;
	highlightSprite.setPosition(0, highlightTop);
	scrollOffset = 0;
	loadItem(IXMENIA.stream.current);
}
 
  
  /**
   * Each row draws the date and, half a row lower, the name, followed by a dotted separator. The
   * selected row gets an extra itemHeight so the double highlight fits. Example: first 0, current
   * 1, itemHeight 34, listTop 30: separators at 64 and 132, the third entry's date at 137.
   */
  private void drawList(Graphics gr) {
	  int tmargTop = listTop;
	  int time_margin = 0;
	  gr.setFont(listFont);
	  int k;
	  	for (int i = 0; i < visibleItemCount && (k = i + firstVisibleIndex) < IXMENIA.stream.size(); i++) {
			gr.setColor(0x000000);
			gr.drawString(IXMENIA.stream.getDate(k), 15,
					time_margin + 5 + tmargTop, 0);
			gr.drawString(IXMENIA.stream.getName(k), 15,
					time_margin + itemHeight / 2 + 5 + tmargTop, 0);

			gr.setColor(IXMENIA.Color);
			gr.setStrokeStyle(Graphics.DOTTED);
			time_margin += itemHeight;
			// the selected item takes two rows
			if (k == IXMENIA.stream.current) {
				time_margin += itemHeight;
			}
			gr.drawLine(0, time_margin + tmargTop, getWidth(),time_margin + tmargTop);
	}
}
  
  
  /**
   * Draws every stream entry into one image count * itemHeight tall, with the name in bold and a
   * dotted line under each row. The white pixels are then made transparent so the highlight layer
   * below shows through.
   */
  private void buildListImage() {
  	int count = IXMENIA.stream.size();
  	
  		System.out.println("paint_text: k = "+count);
  	
  	Image listImage = Image.createImage(getWidth(), count * itemHeight);
  	Graphics listGraphics = listImage.getGraphics();
             
  	  for (int i=0; i < count; i++) {
  		  Font listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);  
  			  listGraphics.setColor(0x000000);
  			  listGraphics.setFont(listFont);			
  			  listGraphics.drawString(IXMENIA.stream.getDate(i), 15, i * itemHeight + 5 ,0);
  			  
  			  listGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
  			  listGraphics.drawString(IXMENIA.stream.getName(i), 15, i * itemHeight + itemHeight/2 + 5,0);
  			  listGraphics.setColor(IXMENIA.Color);
  			  listGraphics.setStrokeStyle(Graphics.DOTTED);
  			  listGraphics.drawLine(0, (i + 1) * itemHeight, getWidth(), (i + 1) * itemHeight);
  	  }
  	
  	// The logged size is 4 bytes per pixel of the int array. Example: 240 by 340 pixels gives
  	// 326400 bytes.
  	System.out.println("memory allocation: "+ 4 * listImage.getHeight() * listImage.getWidth());
	int[] rgb = new int[listImage.getHeight() * listImage.getWidth() ];  
	listImage.getRGB(rgb, 0, listImage.getWidth() , 0, 0,listImage.getWidth(), listImage.getHeight());				
	// make the white background transparent
	for (int i = 0; i < (listImage.getWidth()*listImage.getHeight()); i++) {
		// Only exact opaque white becomes transparent; the anti-aliased text edges keep their
		// colours.
		if (rgb[i] == 0xFFFFFFFF)	
		{				
		rgb[i] = 0x00FFFFFF; 
		} 
	}															
	// The true argument keeps the alpha values just written.
	listImage = Image.createRGBImage(rgb, listImage.getWidth(), listImage.getHeight(), true);
  	
  	// The sprite is made once and then only gets a new image, so its place in the layer manager
  	// stays the same.
  	if (listSprite == null)
  		listSprite = new Sprite(listImage);
  	else
  		listSprite.setImage(listImage, listImage.getWidth(), listImage.getHeight());
  	
      // The selection resets to the last entry, which is placed at listTop. Example: current 9,
      // itemHeight 34 gives y -306 + 30 = -276.
      IXMENIA.stream.current = IXMENIA.stream.size() - 1;
  	listSprite.setPosition(0, (-IXMENIA.stream.current * itemHeight) + listTop);
  	
  }
    
    /**
     * The stream renders entry k to an image. It is placed 10 px from the left and one row below
     * listTop, under the highlighted top row.
     */
    private void loadItem(int k)
    {
        IXMENIA.mainlog.Add("GI.create_item k=" + k);
        Image itemImage = IXMENIA.stream.PlayText(k);
        System.out.println("Image output prepared");  
        if (itemSprite == null)
            itemSprite = new Sprite(itemImage);
        else
            itemSprite.setImage(itemImage, itemImage.getWidth(), itemImage.getHeight());
        itemSprite.setPosition(10, listTop + itemHeight);   
    }
    
    /**
     * Redraws the status bar into one buffer that is kept between calls. The first call wraps the
     * buffer in statusSprite and returns; later calls give the sprite the redrawn buffer again.
     */
    private void drawStatusBar()
    {
        // the bar is as wide as the screen and ends where the list begins
        if (statusImage == null)
            statusImage = Image.createImage(getWidth(), listTop);
        Graphics gr = statusImage.getGraphics();
        gr.setColor(0xFFFFFF);
        gr.fillRect(0, 0, statusImage.getWidth(), statusImage.getHeight());  
        if (IXMENIA.CurPos != null)
        {
            switch(IXMENIA.CurPos.getStatus())
            {
                // Status 0 draws the sat picture and GPS_LOST the sat_lost picture. GPS_FOUND
                // draws nothing and only steps the sprite's frame on every fifth pass.
                case 0:                 
                	gr.drawImage(IXMENIA.sat, 20, 0, Graphics.LEFT | Graphics.TOP);
                	break;
                case Position.GPS_FOUND:
                    if (frameCounter % 5 == 0 && statusSprite != null)
                    {
                        statusSprite.nextFrame();
                    }
                break;   
                
                case Position.GPS_LOST:
                	gr.drawImage(IXMENIA.sat_lost, 20, 0, Graphics.LEFT | Graphics.TOP);
                break;    
            }
        }  
                // The sprite is made at the end of the first call.
                if (statusSprite != null)
                statusSprite.paint(gr);
                    Image imgStatus = null;
                    httpStatus = HTTPLink.HTTPStatus;

                    // The HTTP indicator sits 80 px from the right edge.
                    int offset = statusImage.getWidth() - 80; 
                    gr.setColor(200,200,200);
                              if (httpStatus >= 0 && httpStatus <= 7)
                               {
                                   imgStatus = statusIcons[httpStatus];           
                                 gr.drawImage(imgStatus,offset,3,Graphics.LEFT | Graphics.TOP);
                               
                               }
                              else 
                              {
                                   switch (httpStatus) 
                                   {
                                       //states for search spot
                                       case S_NO_SPOTS_HERE:
                                            imgStatus = statusIcons[8];
                                             gr.drawImage(imgStatus,offset,3,Graphics.LEFT | Graphics.TOP);
                                       break;
                                    //units for story control
                                       case S_NO_MORE_STORIES:
                                       imgStatus = statusIcons[10];
                                             gr.drawImage(imgStatus,offset,3,Graphics.LEFT | Graphics.TOP);
                                           break;                
                                       case S_NO_CONTENT_IN_STORY:                                        
                                           imgStatus = statusIcons[9];
                                           gr.drawImage(imgStatus,offset,3,Graphics.LEFT | Graphics.TOP);
                                           break;
                                   //units for out of range error
                                     case S_LNG_OUT_OF_RANGE:
                                        gr.drawString(Messages.getMessage("21"), offset,0,Graphics.LEFT | Graphics.TOP);
                                        break;
                                    case S_ALT_OUT_OF_RANGE:
                                        gr.drawString(Messages.getMessage("22"), offset,0,Graphics.LEFT | Graphics.TOP);
                                        break;
                                    default: System.out.println("HTTP status="+httpStatus);
                                        gr.drawString(Messages.getMessage("31"), offset,0,Graphics.LEFT | Graphics.TOP);
                                        break;
                                   }
                              }
                gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    String title;
                    gr.setColor(IXMENIA.Color);
                    if(onGOmode)
                    {
                        // The same message keys as stopLabel and normalTitle, fetched again on
                        // each call.
                        title = Messages.getMessage("223");
                        gr.drawString(title, 50,2,Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        title  = Messages.getMessage("1");
                        gr.drawString(title, 50,2,Graphics.LEFT | Graphics.TOP);
                    }
        if (statusSprite == null)
        {
            statusSprite = new Sprite(statusImage);
            return;
        }
        statusSprite.setImage(statusImage, statusImage.getWidth(), statusImage.getHeight());
 }
}
