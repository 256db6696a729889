/*
 * Holds the user's profile, contact and development options in memory and persists them in the
 * "options" record store, one value per fixed record ID. It also builds and drives the profile,
 * registration, development and tour-key forms. init must run before any load or save, because it
 * opens the store and either seeds it or reads it. Each form reports to commandAction, which
 * copies the field values back into the members. Slow server calls then go to StoreThread,
 * RegisterThread or an inner thread, and those call back into storeSettings, registerUser and
 * saveSettings.
 */
package ixmenia;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ixmenia.UI.ProgressAlert;

public class Settings implements CommandListener {

	/**
	 * Persisted in record 1; set to "0" on first run and replaced through SetUserID.
	 */
	public String UserID;
	/**
	 * Language code as given to languageList, not a list index; persisted in record 2.
	 */
	public int Language;
	/**
	 * Not shown on any form here, but sent to the server as the second field of the storeSettings
	 * profile string.
	 */
	public int Language2 = 0;
	public int Language3 = 0;
	public int Sex;
	public String bYear;
	/**
	 * prevLanguage, prevSex and prevYear are snapshots taken by Show, so Back on the profile form
	 * can undo the change.
	 */
	public int prevLanguage;
	public int prevSex;
	public String prevYear;
	private String email;
	private String phone;
	/**
	 * backupEmail and backupPhone are snapshots taken by RegShow, so Back on the registration form
	 * can restore them.
	 */
	private String backupEmail;
	private String backupPhone;

	// development properties
	public int Frequency = 14;
	/**
	 * Range 0 to 10 from the development gauge; persisted in record 15.
	 */
	private int loudness = 8;
	public boolean Name2Stream = false;
	public boolean JumpStream = false;
	public boolean HideAtStart = false;
	public boolean RunAtStart = false;
	/**
	 * Read from record 19, which saveSettings fills with the MIDlet-Version property.
	 */
	private String storedVersion = null;

	private List2 languageList = new List2();
	private List2 sexList = new List2();

	/**
	 * RegShow shows different status text for 'Y' and 'W', and Registered is true only for 'Y';
	 * init sets 'N'.
	 */
	public char Registration;

	private RecordStore recordStore;

	private boolean showPrivacyWarning = true;
	private Form profileForm = null;
	private Form tourKeyForm = null;
	private Form registrationForm = null;
	private Form devForm = null;

	private Command okCommand;
	private Command backCommand;
	private Command helpCommand;

	private Item[] profileItems = null;
	private TextField[] registrationFields = null;
	/**
	 * hasNotice keeps the invalid-email notice from being appended more than once; noticeIndex is
	 * its position in registrationForm, or -1 when it is absent.
	 */
	private boolean hasNotice = false;
	private int noticeIndex = -1;


	public Settings() {
		okCommand = new Command(Messages.getMessage("OK"), Command.OK, 0);
		backCommand = new Command(Messages.getMessage("back"), Command.CANCEL, 2);
		helpCommand = new Command(Messages.getMessage("Help"),Command.HELP, 3);

		// Codes are added out of order, so a ChoiceGroup index must be turned into a code through
		// Code and never used as a code itself.
		languageList.Add(2, Messages.getMessage("401"));
		languageList.Add(3, Messages.getMessage("402"));
		languageList.Add(1, Messages.getMessage("403"));
		languageList.Add(4, Messages.getMessage("404"));
		languageList.Add(5, Messages.getMessage("405"));
		languageList.Add(6, Messages.getMessage("406"));
		languageList.Add(7, Messages.getMessage("407"));
		languageList.Add(8, Messages.getMessage("408"));
		languageList.Add(9, Messages.getMessage("409"));

		sexList.Add(1, Messages.getMessage("451"));
		sexList.Add(2, Messages.getMessage("452"));
		sexList.Add(3, Messages.getMessage("453"));
	}

	public int getLoudness() {
		return this.loudness;
	}

	/**
	 * Writes the value straight to record 15 without a full save; if the write fails, the new
	 * value stays in memory only and the error is just printed.
	 */
	public void setLoudness(int v) {
		this.loudness = v;

		try {
			String ld = String.valueOf(this.loudness);
			byte[] tmp = ld.getBytes();
			this.recordStore.setRecord(15, tmp, 0, tmp.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns NOMEMORY_ERROR if the store cannot be opened and MEMORY_ERROR if it cannot be
	 * counted. Otherwise it returns the result of the first save or of the load.
	 */
	public int init() {
		int ec = 0;

		try {
			recordStore = RecordStore.openRecordStore("options", true);
		} catch (Exception e) {
			e.printStackTrace();
			return IXMENIA.NOMEMORY_ERROR;
		}

		int recCount = 0;
		try {
			recCount = recordStore.getNumRecords();

		} catch (Exception e) {
			e.printStackTrace();
			return IXMENIA.MEMORY_ERROR;
		}

		// A store with fewer than two records is treated as new. Twenty placeholder records are
		// added because saveSettings only calls setRecord on fixed IDs, which fails for an ID that
		// does not exist. On a new store the IDs run from 1 to 20.
		if (recCount < 2) {
			// add enough empty records
			String tmp = "EmptyIxmeniaStringToStoreAVeryLongRow";
			byte[] record = tmp.getBytes();

			try {
				for (int i = 1; i <= 20; i++) {
					recordStore.addRecord(record, 0, record.length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			UserID = "0";

			Language = 2;
			Sex = 3;
			bYear = "2009";
			email = "your email";
			
			
			// Reads a handset-specific system property; on devices without it, a fixed default
			// number is used.
			phone = System.getProperty("com.sonyericsson.sim.subscribernumber");
			if (phone == null)
				phone = "+18001000000";
			IXMENIA.writeLog("tel:" + phone);

			Registration = 'N'; // No registration on server
			Name2Stream = false;
			JumpStream = false;
			// Writing the defaults at once makes the next start take the loadSettings branch, and
			// stores the version in record 19.
			ec = saveSettings();

		} else {
			ec = loadSettings();

		}

		return ec;
	}

	public void commandAction(Command c, Displayable d) {

		if (c == okCommand) {
			// The profile form's OK passes showPrivacyWarning to StoreThread as its startup flag.
			// So the first, non-quick profile also rebuilds the main interface after saving.
			if (d == profileForm) {
				ChoiceGroup tmp = (ChoiceGroup) profileForm.get(0);
				this.Language = languageList.Code(tmp.getSelectedIndex());

				tmp = (ChoiceGroup) profileForm.get(1);
				this.Sex = sexList.Code(tmp.getSelectedIndex());

				this.bYear = ((TextField) profileForm.get(2)).getString();

				new StoreThread(this, showPrivacyWarning, d).start();
				return;
			}

			if (d == registrationForm) {
				// Removed so the form cannot be submitted twice while a check or registration is
				// running; it is re-added on invalid input here, or by RegisterThread afterwards.
				registrationForm.removeCommand(c);

				// Index 1 is the email field and index 2 the phone field, because RegShow puts the
				// status label at index 0.
				this.email = ((TextField) registrationForm.get(1)).getString();
				this.email = this.email.trim().toLowerCase();

				// non-empty, no spaces, exactly one '@', no characters above 'z'
				boolean valid = true;
				int sc = 0;
				char[] chrs = email.toCharArray();

				if (email.length() == 0)
					valid = false;

				for (int i = 0 ; i< email.length(); i++){										
					
					if (chrs[i] == ' '){
						valid = false;
						break;
					}
					
					if (chrs[i]=='@'){
						if (sc == 0){
							sc++;
						} else {
							valid = false;	
							break;		
						}	
						
					}					
					
					if (chrs[i]>'z')
						valid = false;
				}
				if (sc == 0){
					valid = false;
				}
					
				if (!valid) {
					registrationForm.addCommand(c);
					
					if (!hasNotice) {
						noticeIndex = registrationForm
								.append(Messages.getMessage("125")); // invalid
						hasNotice = true;
					}

					IXMENIA.display.setCurrent(registrationForm);
					return;
				}

				this.phone = ((TextField) registrationForm.get(2)).getString();

				RegisterThread rt = new RegisterThread(this, c, d);
				rt.start();
				return;
			}

			// This branch does not return, so after saving, control reaches the last line of the
			// method and shows the service screen.
			if (d == devForm) {
				Frequency = ((Gauge) devForm.get(0)).getValue();
				loudness = ((Gauge) devForm.get(1)).getValue();
				// Index 3 is the run-at-start group; index 2 is a Spacer.
				ChoiceGroup t = (ChoiceGroup) devForm.get(3);
				// getSelectedFlags needs an array at least as long as the group, which has one
				// entry here, run at start; the hide-at-start flag keeps its stored value.
				boolean[] rs = new boolean[4];

				t.getSelectedFlags(rs);

				RunAtStart = rs[0];

				saveSettings();
			}

			if (d == tourKeyForm) {
				TextField tmp = (TextField) tourKeyForm.get(0);
				final String tourKey = tmp.getString();

				// The server is asked on a thread of its own, so the progress alert is drawn while
				// it answers.
				new Thread() {
					public void run() {
						String result = null;

						// Keys shorter than six characters skip the server and leave result null,
						// so they get the same error alert as a failed server call.
						if (tourKey.length() >= 6) {
							ProgressAlert progress = new ProgressAlert(tourKeyForm, Messages
									.getMessage("251"), Messages.getMessage("255"));
							result = IXMENIA.server.ACCESS(tourKey);
							progress.close();
						}

						if (result == null) {
							Alert a = new Alert(Messages.getMessage("1"),
									Messages.getMessage("256"), null,
									AlertType.ERROR);
							// With this listener set, dismissing either alert calls commandAction
							// with a command none of the branches match, so the last line shows
							// the service screen.
							a.setCommandListener(Settings.this);
							a.setTimeout(Alert.FOREVER);
							IXMENIA.display.setCurrent(a, tourKeyForm);
						} else {
							Alert a = new Alert(Messages.getMessage("257"),
									Messages.getMessage("258") + " " + result, null,
									AlertType.CONFIRMATION);
							a.setTimeout(Alert.FOREVER);
							a.setCommandListener(Settings.this);

							IXMENIA.display.setCurrent(a, IXMENIA.serviceScreen);
						}
					}
				}.start();

				return;
			}
		}

		// After restoring the old values, Back falls through to the service screen, because
		// helpCommand cannot match here.
		if (c == backCommand) {
			if (d == registrationForm) {
				this.email = backupEmail;
				this.phone = backupPhone;
			}

			if (d == profileForm) {
				this.Language = this.prevLanguage;
				this.Sex = this.prevSex;
				this.bYear = this.prevYear;
			}
		}

		// -help-
		if (c == helpCommand) {
			Help h = null;

			if (d == devForm)
				h = new Help("SETTINGS", d);

			if (d == tourKeyForm)
				h = new Help("TOURKEY", d);

			if (d == profileForm)
				h = new Help("PROFILE", d);

			if (d == registrationForm)
				h = new Help("REGISTRATION", d);

			if (h != null)
				IXMENIA.display.setCurrent(h);

			return;
		}

		
		// Reached by Back, by the development form's OK and by any command not handled above.
		IXMENIA.display.setCurrent(IXMENIA.serviceScreen);
	}

	/**
	 * quick true adds a Back command and skips the privacy alert. quick false shows the alert and
	 * later makes the OK save run as startup.
	 */
	public void Show(boolean quick) {
		showPrivacyWarning = !quick;
		// for profile
		String[] langs = new String[languageList.getLength()];
		boolean[] sls = new boolean[langs.length];

		for (int i = 0; i < langs.length; i++) {
			langs[i] = languageList.getText(i);

			// A flag is set only where the item's code equals Language, so for Language 2 only the
			// item added with code 2 is selected.
			if (Language == languageList.Code(i))
				sls[i] = true;
			else
				sls[i] = false;
		}

		String[] sxs = new String[sexList.getLength()];
		boolean[] sgg = new boolean[sxs.length];
		for (int i = 0; i < sxs.length; i++) {
			sxs[i] = sexList.getText(i);

			if (Sex == sexList.Code(i))
				sgg[i] = true;
			else
				sgg[i] = false;
		}

		// The items are built once and reused, so later calls only reset their selections and text
		// below.
		if (profileItems == null) {
			profileItems = new Item[6];
		
			ChoiceGroup s = new ChoiceGroup(Messages.getMessage("450"),ChoiceGroup.EXCLUSIVE,sxs,null);
			s.setSelectedFlags(sgg);
			
			ChoiceGroup l = new ChoiceGroup(Messages.getMessage("202"),ChoiceGroup.POPUP,langs,null);
			l.setSelectedFlags(sls);
			profileItems[0] = l;
			profileItems[1] = s;

			profileItems[2] = new TextField(Messages.getMessage("203"),
					this.bYear, 4, TextField.DECIMAL);

			profileItems[3] = new Spacer(50, 5);

			profileItems[4] = new Spacer(50, 1);

			profileItems[5] = new Spacer(50, 1);

		}

		// -prepare profileForm-
		if (profileForm == null) {
			profileForm = new Form(Messages.getMessage("206"), profileItems);
			profileForm.addCommand(okCommand);
						
		}
		
		// Commands are only ever added, so once a quick call has added Back it stays on the form.
		if (quick)
			profileForm.addCommand(backCommand);

		profileForm.addCommand(helpCommand);
		profileForm.setCommandListener(this);

		((ChoiceGroup) profileItems[0]).setSelectedFlags(sls);
		((ChoiceGroup) profileItems[1]).setSelectedFlags(sgg);
		((TextField) profileItems[2]).setString(bYear);

		// These snapshots are what Back in commandAction restores.
		prevLanguage = Language;
		prevSex = Sex;
		prevYear = bYear;

		if (showPrivacyWarning) {

			Alert a = new Alert(Messages.getMessage("PrivacyWarning"),
					Messages.getMessage("PrivacyWarningText"), null,
					AlertType.WARNING);

			a.addCommand(new Command(Messages.getMessage("IAccept"),
					Command.OK, 1));
			a.setTimeout(Alert.FOREVER);
			// The two-argument setCurrent makes profileForm the screen shown once the alert is
			// dismissed.
			IXMENIA.display.setCurrent(a, profileForm);
			return;
		}
		IXMENIA.display.setCurrent(profileForm);

	}

	public void RegShow() {
		Item lblRegStatus = null;

		if (Registration == 'Y') {
			lblRegStatus = new StringItem(null, Messages.getMessage("129"));
		} else if (Registration == 'W') {
			lblRegStatus = new StringItem(null, Messages.getMessage("130"));
		} else
			lblRegStatus = new StringItem(null, "");

		if (registrationFields == null) {
			registrationFields = new TextField[2];
			registrationFields[0] = new TextField(
					Messages.getMessage("204"), this.email, 50,
					TextField.EMAILADDR);

			// A PHONENUMBER field rejects initial text it does not accept, so the field is built
			// again with a default number, which also replaces the stored phone.
			try {
				registrationFields[1] = new TextField(Messages
						.getMessage("205"), this.phone, 15, TextField.PHONENUMBER);
			} catch (Exception e) {
				IXMENIA.writeLog("TextFiel exc ");
				IXMENIA.writeLog(e.getMessage());
				IXMENIA.writeLog(e.toString());
				this.phone = "+18001000000";
				registrationFields[1] = new TextField(Messages.getMessage("205"), this.phone, 15, TextField.PHONENUMBER);
			}
		}

		// The form is built once; later calls only swap the status label at index 0, keeping the
		// email and phone at indices 1 and 2 where commandAction reads them.
		if (registrationForm == null) {
			hasNotice = false;
			registrationForm = new Form(Messages.getMessage("208"));
			registrationForm.append(lblRegStatus);
			registrationForm.append(registrationFields[0]);

			try {
				registrationForm.append(registrationFields[1]);
			} catch (Exception e) {

				IXMENIA.writeLog("exc "+e.getMessage()+" "+e.toString());
			}

			registrationForm.addCommand(okCommand);
			registrationForm.addCommand(backCommand);
			registrationForm.addCommand(helpCommand);
		} else
			registrationForm.set(0, lblRegStatus); // the status as it is now

		// A notice left over from an earlier invalid attempt is removed, so the form opens clean
		// and the next invalid entry can append it again.
		if (noticeIndex != -1) {
			try {
				registrationForm.delete(noticeIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}

			noticeIndex = -1;
			hasNotice = false;
		}

		registrationFields[0].setString(email);
		registrationFields[1].setString(phone);

		// Taken after the fields are filled, so Back restores exactly the values shown when the
		// form opened.
		backupEmail = email;
		backupPhone = phone;

		IXMENIA.display.setCurrent(registrationForm);
		registrationForm.setCommandListener(this);
	}

	public void DevShow() {

		// The form is rebuilt on each call from the current values.
		devForm = null;

		if (devForm == null) {
			Item[] items = new Item[4];
			// Frequency ranges from 0 to 50 and loudness from 0 to 10.
			items[0] = new Gauge(Messages.getMessage("211"), true, 50,
					Frequency);
			items[1] = new Gauge(Messages.getMessage("212"), true, 10,
					loudness);
			items[2] = new Spacer(50, 5);

			items[3] = new ChoiceGroup(Messages.getMessage("215"),
					ChoiceGroup.MULTIPLE, new String[] { Messages
							.getMessage("216") },
					null);

			((ChoiceGroup) items[3]).setSelectedFlags(new boolean[] {
					RunAtStart });

			devForm = new Form(Messages.getMessage("213"), items);
			devForm.addCommand(okCommand);
			devForm.addCommand(backCommand);
			devForm.addCommand(helpCommand);
			devForm.setCommandListener(this);
		}

		((Gauge) devForm.get(0)).setValue(Frequency);
		((Gauge) devForm.get(1)).setValue(loudness);
		((ChoiceGroup)
		devForm.get(3)).setSelectedFlags(
				new boolean[] { RunAtStart });

		IXMENIA.display.setCurrent(devForm);
		devForm.setCommandListener(this);
	}

	/**
	 * Returns 1 if the store is not open or any read or parse throws. Fields read before the
	 * failure keep their new values, and the rest keep their previous ones.
	 */
	private int loadSettings() {
		if (recordStore == null)
			return 1;

		int rc = 0;

		try {
			byte[] record = recordStore.getRecord(1);
			if (record != null)
				UserID = new String(record);

			System.out.println(UserID);

			record = recordStore.getRecord(19);
			if (record != null)
				this.storedVersion = new String(record);

			// no version stored yet: drop the old history store
			if (storedVersion == null
					|| storedVersion.equals("")
					|| storedVersion.startsWith("Empty")) {
				try {
					RecordStore
							.deleteRecordStore(AppStorage.HISTORY_STORE);
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}

			record = recordStore.getRecord(2);
			if (record != null)
				Language = Integer.parseInt(new String(record));

			record = recordStore.getRecord(6);
			if (record != null)
				Sex = Integer.parseInt(new String(record));

			record = recordStore.getRecord(7);
			if (record != null)
				bYear = new String(record);

			record = recordStore.getRecord(8);
			if (record != null)
				email = new String(record, "UTF-8");

			if ((record = recordStore.getRecord(9)) != null)
				phone = new String(record);

			record = recordStore.getRecord(14);
			if (record != null)
				Frequency = Integer.parseInt(new String(record));

			record = recordStore.getRecord(15);
			if (record != null)
				loudness = Integer.parseInt(new String(record));

			record = recordStore.getRecord(17);
			if (record != null){
				Name2Stream = (new String(record).equalsIgnoreCase("TRUE"));
			}
				

			record = recordStore.getRecord(16);
			if (record != null)
				JumpStream = (new String(record).equalsIgnoreCase("TRUE"));

			record = recordStore.getRecord(12);
			if (record != null) {
				HideAtStart = (new String(record).equalsIgnoreCase("TRUE"));
			}

			record = recordStore.getRecord(13);
			if (record != null)
				RunAtStart = (new String(record).equalsIgnoreCase("TRUE"));

		} catch (Exception e) {
			e.printStackTrace();
			rc = 1;
		}

		System.gc();

		return rc;
	}

	/**
	 * Writes every persisted field to its fixed record ID. Records 3 and 4 always get "0". Record
	 * failures return NOMEMORY_ERROR, and any other failure still returns 0.
	 */
	private int saveSettings() {

		try {

			byte[] record = UserID.getBytes();
			recordStore.setRecord(1, record, 0, record.length);

			record = String.valueOf(Language).getBytes();
			recordStore.setRecord(2, record, 0, record.length);

			record = "0".getBytes();
			recordStore.setRecord(3, record, 0, record.length);

			recordStore.setRecord(4, record, 0, record.length);

			record = String.valueOf(Sex).getBytes();
			recordStore.setRecord(6, record, 0, record.length);

			record = bYear.getBytes();
			recordStore.setRecord(7, record, 0, record.length);

			record = email.getBytes("UTF-8");
			recordStore.setRecord(8, record, 0, record.length);

			record = phone.getBytes();
			recordStore.setRecord(9, record, 0, record.length);

			record = String.valueOf(Frequency).getBytes();
			recordStore.setRecord(14, record, 0, record.length);

			record = String.valueOf(loudness).getBytes();
			recordStore.setRecord(15, record, 0, record.length);

			record = ((HideAtStart) ? "TRUE" : "FALSE").getBytes();
			recordStore.setRecord(12, record, 0, record.length);

			record = ((RunAtStart) ? "TRUE" : "FALSE").getBytes();
			recordStore.setRecord(13, record, 0, record.length);

			record = ((Name2Stream) ? "TRUE" : "FALSE").getBytes();
			recordStore.setRecord(17, record, 0, record.length);

			record = ((JumpStream) ? "TRUE" : "FALSE").getBytes();
			recordStore.setRecord(16, record, 0, record.length);

			record = IXMENIA.instance.getAppProperty("MIDlet-Version").getBytes("UTF-8");
			recordStore.setRecord(19, record, 0, record.length);

		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			return IXMENIA.NOMEMORY_ERROR;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return IXMENIA.NOMEMORY_ERROR;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Returns the result of saveSettings, so 0 means the new ID was persisted.
	 */
	public int SetUserID(String id) {
		this.UserID = id;

		return saveSettings();
	}

	public boolean Registered() {
		boolean rv = false;
		if (Registration == 'Y')
			rv = true;
		return rv;
	}

	/**
	 * Builds a new form on each call; the numeric field takes at most eight digits, and
	 * commandAction needs at least six.
	 */
	public void TourKey() {

		tourKeyForm = new Form(Messages.getMessage("252"));
		Item keyField = new TextField(Messages.getMessage("253"), null, 8,
				TextField.NUMERIC);

		tourKeyForm.append(keyField);

		tourKeyForm.addCommand(okCommand);
		tourKeyForm.addCommand(backCommand);
		tourKeyForm.addCommand(helpCommand);
		tourKeyForm.setCommandListener(this);

		IXMENIA.display.setCurrent(tourKeyForm);
		tourKeyForm.setCommandListener(this);
	}

	/**
	 * For example, Language 2, the two extra languages 0, Sex 3 and bYear "2009" give
	 * "2/0/0/3/2009". At startup the settings are saved locally even if the server call fails;
	 * otherwise only when it returns 0.
	 */
	static int storeSettings(final Settings s, boolean startup) {

		ProgressAlert progress = new ProgressAlert(IXMENIA.serviceScreen, Messages
				.getMessage("1"), Messages.getMessage("SavingProfile"));

		String profile = s.Language + "/" + s.Language2 + "/"
				+ s.Language3 + "/" + s.Sex + "/" + s.bYear;

		int ec = IXMENIA.server.PUT_SETTINGS(profile); // -update profile-on-server

		if (startup)
			s.saveSettings();
		else {
			if (ec == 0)
				s.saveSettings();
		}

		progress.close();
		return ec;
	}

	/**
	 * Sends the email and phone that commandAction stored, and saves them locally only when the
	 * server returns 0. The result is passed on for RegisterThread to act on.
	 */
	static int registerUser(Settings s) {
		ProgressAlert progress = new ProgressAlert(IXMENIA.serviceScreen, Messages
				.getMessage("1"), Messages.getMessage("Registering"));
		int rc = 0;

		rc = IXMENIA.server.REGISTER(s.email, s.phone);

		if (rc == 0) // registered, all fields OK
			s.saveSettings();

		progress.close();
		return rc;
	}

	static Form
	registrationForm(Settings s) {
		return s.registrationForm;
	}

}
