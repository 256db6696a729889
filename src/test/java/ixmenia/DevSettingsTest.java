/*
 * Opens Services and then the "Dev" form from the main screen, sets its two gauges and its choice,
 * and confirms with OK. It then checks that the values landed in records 14, 15 and 13 of the
 * "options" store. After Exit and a fresh launch, it expects walk mode on at once, the stored
 * Frequency read back, and a PINGALL request carrying the start position.
 */
package ixmenia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J11 developer settings: saved in RMS; run-at-start starts Walk at the next start. */
public class DevSettingsTest {
	@Test
	public void settingsAreSavedAndRunAtStartWalks() throws Exception {
		Phone.startAtMainScreen(new String[] { "55.75230 37.61500" });
		IXMENIA.GI.menuPressed(4);
		Phone.waitForScreen(Service.class);
		Phone.command("Dev");
		Phone.waitFor(() -> Phone.current() != IXMENIA.serviceScreen, 5000);
		Form f = (Form) Phone.current();
		((Gauge) f.get(0)).setValue(20);
		((Gauge) f.get(1)).setValue(5);
		((ChoiceGroup) f.get(3)).setSelectedIndex(0, true);
		Phone.command("OK");
		Phone.waitForScreen(Service.class);
		RecordStore rs = RecordStore.openRecordStore("options", false); // the MIDlet's open store
		assertEquals("20 5 TRUE", new String(rs.getRecord(14)) + " " + new String(rs.getRecord(15)) + " "
				+ new String(rs.getRecord(13)));
		// Saving the settings alone has not sent any PINGALL request yet.
		assertFalse(Phone.served("PINGALL/", 0));
		// exit and start again: Walk runs by itself
		Phone.command("Back");
		Phone.waitForScreen(GraphicInterface.class);
		IXMENIA.GI.menuPressed(5);
		Phone.waitFor(() -> IXMENIA.JustStarted && !IXMENIA.IsGpsPresented(), 10000); // destroyApp done
		Phone.launch();
		assertTrue(GraphicInterface.onGOmode);
		assertEquals(20, IXMENIA.options.Frequency);
		// The position typed as "55.75230 37.61500" reaches the server without trailing zeros, as
		// 55.7523/37.615.
		Phone.waitFor(() -> Phone.served("PINGALL/GPS/55.7523/37.615", 0), 10000);
	}
}
