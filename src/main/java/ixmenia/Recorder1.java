/*
 * Records a voice note of up to 60 seconds from the microphone as AMR, lets the user play it back,
 * and uploads it with the position taken when recording began. Start() prepares a capture player
 * and shows the record button. The record item command calls startRecording(), and the Stop
 * command calls finishRecording(); Stop comes from the user or from RecorderProgressBar after its
 * 60 one-second steps. The listen and upload item commands then use the stored byte array. The int
 * state field, the shared statusItem and the stored item indices tie these steps together. The
 * upload runs on a background thread that edits the form when the server answers.
 */
package ixmenia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import ixmenia.UI.UIManager;

/**
 * Create a new Voice recording 
 */

public class Recorder1 extends Form implements CommandListener, ItemCommandListener{
    /**
     * Committed AMR bytes of the last recording, set by finishRecording(). Listen and upload read
     * it, and it becomes null on Back or after an upload that returns 0.
     */
    private byte[] recording = null;

    /*
     * State of the Object
     * 0 = showing on screen, waiting for input
     * 2 = upload finished
     * 5 = recording going on
     * 20 = finished with recording
     * 30 = played back
     * <0 = non recoverable error
     */
    private int state = 0;   //0=after start

    /**
     * Player Object
     */
    private Player player = null;

    /**
     * Player of the last Listen, closed before the next one and on Back
     */
    private Player listenPlayer = null;

    /**
     * Recording Control
     */
    private RecordControl recordControl = null;

    /**
     * Buffer storing the recorded player data
     */
    private ByteArrayOutputStream recordStream = null;

    /** Length of the recording */
    private long duration = 0;

    /**
     * Position read when recording starts, not when uploading, and passed to the server with the
     * recording.
     */
    private String latitude;
    private String longitude;

    /**
     * GUI of the Screen
     */
    private Command backCommand = new Command (Messages.getMessage("back"), Command.EXIT,1);
    /**
     * Record, listen and upload are attached to their buttons as item commands, so they arrive
     * through commandAction(Command, Item).
     */
    private Command recordCommand = new Command(Messages.getMessage("record"), Command.ITEM, 2);
    private Command listenCommand = new Command(Messages.getMessage("listen"), Command.ITEM, 3);
    private Command uploadCommand = new Command(Messages.getMessage("upload"), Command.ITEM, 4);
    /**
     * Public because RecorderProgressBar passes it to commandAction to end the recording when its
     * count runs out.
     */
    public  Command Stop = new Command (Messages.getMessage("stop"), Command.SCREEN, 1);
    private Command dotsCommand = new Command ("...", Command.SCREEN, 1);
    /**
     * Added only after a successful upload by an unregistered user, and removed again when a new
     * recording starts.
     */
    private Command registerCommand = new Command (Messages.getMessage("231"), Command.SCREEN, 2);

    /**
     * One status item is shared by all stages: setStatus changes its text, and each layout appends
     * it again and keeps its position in statusIndex.
     */
    private StringItem statusItem = new StringItem(null, "");
    private int statusIndex;

    /**
     * The index fields hold each button's position in the form, which the upload command uses to
     * delete them; they are only valid for the layout that set them.
     */
    private StringItem recordItem;
    private int recordIndex;

    private StringItem listenItem;
    private int listenIndex;

    private StringItem uploadItem;
    private int uploadIndex;

    private Ticker ticker = new Ticker (Messages.getMessage("238"));
    /**
     * Set by a successful upload; Back then shows an info alert.
     */
    private boolean uploaded = false;

    /**
     * Recording progressbar
     */
    private Thread progressThread;
    /**
     * Gauge of the current recording; its stop() ends the count so it does not fire Stop a second
     * time.
     */
    private RecorderProgressBar progressBar;

    /**
     * The buttons are built here but not appended; Start() adds them once the capture player is
     * ready, and also sets the command listener.
     */
    public Recorder1(){
        super(Messages.getMessage("VoiceNote"));
        // Create Text items

        recordItem  = new StringItem(null, Messages.getMessage("309"), Item.BUTTON);
        recordItem.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER );
        recordItem.addCommand(recordCommand);
        recordItem.setItemCommandListener(this);

        uploadItem  = new StringItem(null, Messages.getMessage("311"), Item.BUTTON);
        uploadItem.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER );
        uploadItem.addCommand(uploadCommand);
        uploadItem.setItemCommandListener(this);

        listenItem  = new StringItem(null, Messages.getMessage("310"), Item.BUTTON);
        listenItem.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER );
        listenItem.addCommand(listenCommand);
        listenItem.setItemCommandListener(this);

        uploaded = false;

        state = 0;

        setTicker(ticker);
        addCommand (backCommand);
    }

    /***************************************************************************
     *  Prepare the voice recording 
     *  @return 0 normal, >0 error
     *          1 - data loading error
     *          2 - recording error/exception
     *          3 - prefetch error
     */
    private int prepare() {
        // Gets the capture player ready before the form is shown, so RecordControl exists when
        // recording starts; each failure returns its own code.
        IXMENIA.writeLog("Recorder_preparation begin");
        try {
            /**
             * Create a Player that captures live audio.
             */
            player = Manager.createPlayer("capture://audio?encoding=amr");
            // getControl may only be called on a realized player. The RecordControl it returns is
            // the handle later used for setRecordStream, startRecord and commit.
            player.realize();
            recordControl = (RecordControl)player.getControl("RecordControl");
        } catch (IOException ioe1){
            IXMENIA.mainlog.Add("REC.1st+prep: Error1 "+ioe1.toString());
            IXMENIA.writeLog("Exc1: " + ioe1.toString());
            return 1;
        } catch (MediaException e2){
            IXMENIA.mainlog.Add("REC.1st+prep: Error2 "+e2.toString());
            IXMENIA.writeLog("Exc2: " + e2.toString());
            return 2;
        } catch (Exception e9){
            IXMENIA.writeLog("Exc3: " + e9.toString());
            return 2;
        }

        try {
            // Prefetch acquires the capture device in advance, so start() in startRecording() has
            // less to do; a failure here returns 3.
            player.prefetch();
        } catch (Exception e3) {
            IXMENIA.writeLog("Exc4: " + e3.toString());
            return 3;
        }
        IXMENIA.writeLog("Recorder_preparation end");
        return 0;
    }

    /***************************************************************************
     * Start the recording
     * @return 0 normal, >0 error
     */
    private int startRecording() throws IxmeniaException {
        //Reset the recorder
        recordStream = null;
        // Drops the previous buffer and requests garbage collection before a new buffer of up to
        // 60000 bytes is allocated.
        System.gc();

        //Change the form
        removeCommand(backCommand);
        // With Back removed, Stop is the only screen command while recording. deleteAll() clears
        // the buttons, and the status, a gauge and Stop replace them.
        removeCommand(recordCommand);
        deleteAll();
        setStatus(Messages.getMessage("313"));
        statusIndex = append(statusItem);
        // 60 steps of one second each; after the last one the bar itself issues Stop, which ends
        // the recording.
        progressBar = new RecorderProgressBar(this,60);
        append(progressBar);
        addCommand(Stop);

        //Get information about current location
        latitude = IXMENIA.CurPos.getLatitude();
        // Stored now so the upload reports where the note was recorded.
        longitude = IXMENIA.CurPos.getLongitude();

        ticker.setString(Messages.getMessage("312"));

        //Create Recording Buffer
        recordStream  = new ByteArrayOutputStream();

        //Initialize Recorder
        try {
            recordControl.setRecordStream(recordStream);
            // Recording stops on its own once 60000 bytes are written, even if the 60-second gauge
            // has not finished.
            recordControl.setRecordSizeLimit(60000);    //size limit in bytes
        } catch (IllegalArgumentException IAE){
            // Each setup failure returns a distinct code; the record command only checks for
            // non-zero.
            IXMENIA.mainlog.Add("REC.get: wrong record stream error"+IAE.getMessage());
            return 1; 
        } catch (SecurityException SE){
            IXMENIA.mainlog.Add("REC.get: security error"+SE.getMessage());
            return 2; 
        } catch (MediaException ME){
            IXMENIA.mainlog.Add("REC.get: size error"+ME.getMessage());
            return 3; 
        }

        // The gauge thread starts before capture begins, so its 60 seconds are counted from this
        // point.
        progressThread = new Thread(progressBar);
        progressThread.start();
        //Play START tone
        try{
            // Start beep with note 50, 500 ms long, at volume 80; a failure only skips the beep.
            Manager.playTone(50, 500, 80);
        } catch (MediaException e){
            //the tone is optional
        }

        //Start the recording
        try {
            // startRecord() before start() arms the recording, so capture is written from the
            // moment the player starts.
            recordControl.startRecord();
            player.start();
        } catch (MediaException e4) {
            IXMENIA.mainlog.Add("REC.voice: Error4 "+e4.toString());
            return 5;
        }
        return 0;
    }

    /***************************************************************************
     * Store the recorded data
     * @return 0 normal, >0 error
     */
    private int finishRecording() throws IxmeniaException {
        // Shows the form again; Stop can arrive from the gauge thread as well as from the user.
        IXMENIA.display.setCurrent(this);
        IXMENIA.mainlog.Add("After257. state ="+player.getState());
        //Finish the recordings and store it into the buffer
        try {
            // commit() completes the recording into recordStream, and the byte copy below depends
            // on it.
            recordControl.commit();
        } catch (IOException e5) {
            IXMENIA.mainlog.Add("REC.after: Error3 "+e5.toString());
            return 2;
        }

        //calculate the duration
        try {
            IXMENIA.mainlog.Add("recorded msec: "+player.getDuration());
            // getDuration() is in microseconds, so 12,500,000 becomes 12 whole seconds for the
            // ticker; an unknown length of -1 becomes 0.
            duration = player.getDuration()/1000000;
        } catch (IllegalStateException e5) {
            IXMENIA.mainlog.Add("REC.after: length calc Error: "+e5.toString());
            IXMENIA.mainlog.Add("state ="+player.getState());
            return 2;
        }
        ticker.setString(Messages.getMessage("319") + " " +duration+
                " "+Messages.getMessage("320"));

        // The bytes are copied before the stream reference is dropped, so recording holds the only
        // copy.
        try {
            //Save the recorded data in a byte array
            recording = recordStream.toByteArray();
            IXMENIA.mainlog.Add("recorded bytes: "+recording.length);
            recordStream = null;
            // The player is stopped but not closed; Back closes it later.
            player.stop();
        } catch (IllegalStateException e6) {
            IXMENIA.mainlog.Add("REC.after: "+e6.toString());
            return 2;
        } catch (MediaException e7){
            IXMENIA.mainlog.Add("REC.after: recorder stop Error: "+e7.toString());
            return 2;
        }

        //Switch state to end of recordings
        state = 20;
        return 0;
    }

    /***************************************************************************
     * log player events, stop the player when it reports a stop
     */
    public void playerUpdate(Player pl, String event, Object msgObj) {
        // Only the started, error and stopped events are acted on. On stopped, the recording
        // player field is stopped, not the pl argument.
        if (event.equals("started")) {
            IXMENIA.mainlog.Add("Record Listener: start recording");
        }

        if (event.equals("error")) {
            IXMENIA.mainlog.Add("Record Listener: ERROR");
        }

        if (event.equals("stopped")) {
            IXMENIA.mainlog.Add("Record Listener: stop");
            try {
                player.stop();
            } catch (MediaException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void Start(){
        IXMENIA.writeLog("Recorder1.start");

        // On failure the record button is never added, so state -1 leaves only the status text and
        // Back.
        if (prepare() == 0){
            // Add button to screen
            recordIndex = append(recordItem);
            statusIndex = append(statusItem);
        } else {
            state = -1;
            this.setStatus(Messages.getMessage("301"));
            this.statusIndex = this.append(this.statusItem);
        }

        IXMENIA.display.setCurrent(this);
        // The listener is set after the form is shown; Back is its only screen command until
        // recording starts.
        this.setCommandListener(this);
        IXMENIA.writeLog("Recorder1.end");
    }

    public void commandAction(Command c, Displayable s){
        if (c==backCommand) {
            // While a recording runs (state 5), Back is ignored so the buffer is not discarded
            // mid-capture.
            if (state == 5){
                //we are still recording, back is ignored
            } else {
                // Releases the recording and the buffer; closing both players frees the microphone
                // and the playback resources.
                recording=null;
                recordStream=null;
                if (player!= null) player.close();
                if (listenPlayer != null) listenPlayer.close();
                System.gc();
                state = 0;
                // uploaded is only set by a successful upload, so the info alert appears only
                // then.
                if (this.uploaded){
                    IXMENIA.stream.AddInfoAlert(Messages.getMessage("316"));
                }
                UIManager.getInstance().activate(IXMENIA.GI);

            }
            return;	
        } 

        if (c==dotsCommand){
            return;
        }

        if (c==Stop) {
            // progressBar.stop() sets the gauge's max to 0, which ends its loop so it cannot send
            // Stop a second time.
            IXMENIA.mainlog.Add("Event = Stop");
            // State 20 is set before finishing, so listen accepts the data even if finishRecording
            // returns early.
            state = 20;
            // stop moving progress bar
            progressBar.stop();
            deleteAll();
            removeCommand(Stop);
            addCommand(backCommand);

            try{
                if (recordControl != null && player!= null){
                    // Only a started player is told to stopRecord(). Any exception is logged, and
                    // the commit below still runs.
                    if (player.getState() == Player.STARTED){
                        recordControl.stopRecord();
                    }
                }
            } catch (Exception ex){
                IXMENIA.mainlog.Add(ex.getMessage());
            }
            try{
                finishRecording();
            }catch (IxmeniaException es){
                IXMENIA.mainlog.Add("T.ex="+es.getMessage());
            }
            // Appended in this order, the buttons get indices 0 record, 1 listen, 2 upload and 3
            // status; the upload command deletes them from the highest index down.
            recordIndex = append(recordItem);
            listenIndex = append(listenItem);
            uploadIndex = append(uploadItem);
            statusIndex = append(statusItem);
            setStatus(Messages.getMessage("304"));
            IXMENIA.display.setCurrent(this);
            return;	
        }

        if (c==registerCommand) {
            IXMENIA.options.RegShow();
            return;	
        }	
        IXMENIA.display.setCurrent(this);
    }

    public void commandAction(Command c, Item item) {
        Alert alert;
        if (c==recordCommand) {
            // State 5 is set before recording begins so that Back is ignored. A non-zero code from
            // startRecording sets -1, and below 20 listen stays disabled.
            state = 5;
            setStatus(Messages.getMessage("303"));
            try{
                if (startRecording() !=  0){
                    state = -1;
                    setStatus(Messages.getMessage("306"));
                }
            } catch (IxmeniaException es){
                IXMENIA.mainlog.Add("T.ex="+es.getMessage());	
            }	
            // Removing registerCommand keeps the registration prompt from a previous upload out of
            // the new recording.
            removeCommand(registerCommand);			
            return;
        }

        if (c == listenCommand) {
            //Check if we actually have some data stored
            try{
                IXMENIA.mainlog.Add("menu-Listen");
                // Only states 20 and 30 (recorded or played back) reach playback. State 2 after an
                // upload, or -1 after an error, does nothing here.
                if (this.state >= 20) {

                    //Retrieve current listener and set text
                    this.ticker.setString(Messages.getMessage("321"));

                    //Show a progress bar
                    Alert progressAlert = new Alert (Messages.getMessage("308"));

                    // The labelled block lets any player error skip to the lines after it, which
                    // still set state 30 and the status text.
                    playback: {
                        //setup audio player
                        final Player currentPlayer;
                        try{
                            ByteArrayInputStream bais = new ByteArrayInputStream(recording);
                            // The previous playback player is closed before a new one replaces it,
                            // so only one is held at a time.
                            if (listenPlayer != null) listenPlayer.close();
                            currentPlayer = listenPlayer = Manager.createPlayer ( bais, "audio/amr");
                            currentPlayer.prefetch();
                            // Microseconds again; this overwrites the seconds value that
                            // finishRecording stored.
                            duration = currentPlayer.getDuration();
                        } catch (IOException ex){
                            IXMENIA.mainlog.Add("Listen: IO Error1: "+ex.toString());
                            break playback;
                        } catch (MediaException ex){
                            IXMENIA.mainlog.Add("Listen: Media Error: "+ex.toString());
                            break playback;
                        }

                        // duration in milliseconds
                        duration=duration/1000;
                        // duration now holds milliseconds: for example, 12,500,000 µs gives 12,500
                        // ms, a 12-step gauge and an alert timeout of 12,500 ms.
                        IXMENIA.mainlog.Add("Listen: to Play msec=" + duration);
                        // At least one step: a gauge needs a positive maximum, also for a clip
                        // under a second or of unknown length.
                        ListnerProgressBar progressBar = new ListnerProgressBar(Math.max(1, (int)duration/1000));
                        progressAlert.setIndicator(progressBar);
                        // An unknown length (TIME_UNKNOWN, -1 µs, 0 here) keeps the alert up
                        // until dismissed.
                        progressAlert.setTimeout(duration > 0 ? (int)duration : Alert.FOREVER);

                        // Dismissing the alert reaches commandAction(Command, Displayable), which
                        // matches no branch and shows this form again.
                        progressAlert.setCommandListener(this);
                        progressAlert.setString(Messages.getMessage("RecordedNote"));
                        IXMENIA.mainlog.Add("timeout "+progressAlert.getTimeout ());
                        // A local gauge thread, separate from the recording's progressThread
                        // field.
                        Thread progressThread = new Thread(progressBar);
                        progressThread.start();
                        IXMENIA.display.setCurrent(progressAlert);

                        try{ 
                            // start() does not wait for playback to end, so the ticker update
                            // below runs while the audio plays.
                            currentPlayer.start();
                        } catch (MediaException ex){
                            IXMENIA.mainlog.Add("Listen: Media Error: "+ex.toString());
                            break playback;
                        }

                        // Shows whole seconds: 12,500 ms gives 12.
                        this.ticker.setString(Messages.getMessage("319") + " " +duration/1000+
                                " "+Messages.getMessage("320"));
                    }
                    // State 30 is set even when playback failed, so listen can be tried again.
                    this.state = 30;
                    IXMENIA.mainlog.Add("listen finished");
                    // Display the interface again
                    setStatus( Messages.getMessage("305"));
                }
            }
            catch(Exception ex1){
                IXMENIA.mainlog.Add("exception in listen?="+ex1.getMessage());
            }
            return;
        }

        if (c == uploadCommand) {

            //Remove the buttons
            try{
                // Deleting from the highest index down keeps the lower indices valid. After Stop
                // that is 3, 2, 1, 0; after a failed upload it is 2, 1, 0, with listen skipped
                // because it is -1.
                delete(statusIndex);
                delete(uploadIndex);
                if (listenIndex !=-1) delete(listenIndex);
                delete(recordIndex);
            }
            catch (Exception e){
                // A failed delete is only logged; the status item is appended again either way.
                IXMENIA.mainlog.Add("Error deleting button");
            }
            statusIndex = append(statusItem);
            setStatus(Messages.getMessage("318"));

            //Start upload
            final Recorder1 rec = this;
            this.ticker.setString("alert?");

            alert= new Alert(Messages.getMessage("Uploading"),null,null,AlertType.INFO);
            // FOREVER keeps the alert up until the thread below changes its timeout.
            alert.setTimeout(Alert.FOREVER);
            alert.setCommandListener(this);
            IXMENIA.display.setCurrent(alert);

            rec.ticker.setString(Messages.getMessage("318"));

            // The upload runs on a thread of its own, so the alert is drawn while the server
            // answers. The recording is cleared only when rc is 0, so a failed upload can be
            // sent again.
            new Thread() {
                public void run() {
                    int rc=100;
                    int result=0;
                    // Without a stored recording nothing is sent, and rc stays 100: the upload fails.
                    if (rec.recording!=null)
                    rc = IXMENIA.server.VOICE(rec.recording, rec.latitude, 
                            rec.longitude);
                    IXMENIA.mainlog.Add("Uploaded, RC="+rc);	
                    if (rc == 0){
                        result = 0;
                        rec.uploaded = true;
                        rec.ticker.setString(Messages.getMessage("317"));
                        rec.recording = null;//free memory here 
                    } else {
                        result = rc;
                    }	
                    // Replaces FOREVER with a 20 ms timeout once the server has answered.
                    alert.setTimeout(20);

                    // The status item appended by the upload command is the only item, at index 0.
                    // Deleting it empties the form, so record lands at index 0.
                    rec.delete(rec.statusIndex);
                    rec.recordIndex = rec.append(rec.recordItem);
                    if (result==0){
                        // After success only record and status come back, so the same recording is
                        // not offered for upload again. State 2 is below 20, so listen is refused.
                        rec.state =2;
                        rec.setStatus(Messages.getMessage("302"));
                        rec.statusIndex = rec.append(rec.statusItem);
                        if (!IXMENIA.options.Registered() && result==0){
                            // Removing before adding keeps a single registerCommand on the form.
                            // The alert returns to this form, and its commands reach
                            // commandAction(Command, Displayable).
                            rec.removeCommand(registerCommand);
                            rec.addCommand(registerCommand);
                            Alert regalert= new Alert(Messages.getMessage("231"),Messages.getMessage("315"),null,AlertType.INFO);
                            regalert.setTimeout(Alert.FOREVER);
                            regalert.setCommandListener(rec);
                            IXMENIA.display.setCurrent(regalert,rec);
                        } 
                    } else {
                        // After a failed upload, record, upload and status come back, in the order the
                        // next upload deletes them from, but listen does not.
                        rec.setStatus(Messages.getMessage("314"));
                        rec.uploadIndex = rec.append(rec.uploadItem);
                        rec.statusIndex = rec.append(rec.statusItem);
                        rec.listenIndex = -1;
                    }  	
                }
            }.start();
            return;
        }
    }

    /***************************************************************************
     * change the status message
     */
    private void setStatus(String message){
        // Only the text changes; the item is visible only if the current layout has appended
        // statusItem.
        statusItem.setText(message);
    }
}
