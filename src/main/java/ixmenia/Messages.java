package ixmenia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Messages {
	private static Hashtable messages;
	private static String errorMessage = null;
	/** Whether the last character readLine read was a '\r'. */
	private static boolean afterCR = false;

	/**
	 * Reads the platform locale property, which may be null; the overload below then falls back to
	 * the default messages file.
	 */
	public static boolean initLocalizationSupport() {
		// Determines in which locale the application is running
		return initLocalizationSupport(System.getProperty("microedition.locale"));
	}

	public static boolean initLocalizationSupport(String localeName) {

		InputStream in = null;
		// Class reference used to load the message resources
		final Class c = Runtime.getRuntime().getClass();

		try {
			// At least two characters are required because the language fallback below takes
			// substring(0, 2).
			if (localeName != null && localeName.length() > 1) {
				// Create message file name
				// this will convert for example messages.properties to messages_en_US.properties
				// assuming that the target locale is en-US.

				final String messageFile = "/ixmenia/messages.properties";
				int dotOffset = messageFile.lastIndexOf('.');
				String messageFilename = messageFile.substring(0, dotOffset);
				String messageFileExt = messageFile.substring(dotOffset);
				// Resource names use underscores, so "en-US" becomes "en_US".
				localeName = localeName.replace('-', '_');

				// Try to open a file based on the full name of the locale
				// eg. /ixmenia/messages_en_US.properties
				in = c.getResourceAsStream(messageFilename + '_' + localeName
						+ messageFileExt);
				if (in == null) {
					// Try to open the file based on the language name
					// eg. /ixmenia/messages_en.properties
					in = c.getResourceAsStream(messageFilename + '_'
							+ localeName.substring(0, 2) + messageFileExt);
				}
			}
			if (in == null) {
				// Open the default messages file
				// eg. /ixmenia/messages.properties
				in = c.getResourceAsStream("/ixmenia/messages.properties");
			}
			if (in == null) {
				errorMessage = "Error when initializing localization support, reason: No messages found";
				return false;
			}

			// A fresh table replaces any earlier one, and it must exist before loadProperties,
			// which writes into it.
			messages = new Hashtable();
			// Load messages into memory
			loadProperties(in);
			return true;

		} catch (final Exception ex) {
			errorMessage = "Error when initializing localization support, reason: " + ex.getMessage();
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}

	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	/*
	 * Gets the specified message
	 */
	public static final String getMessage(final String messageName) {
		return getMessage(messageName, null);
	}

	/*
	 * Gets the specified message, substitutes the values in the args
	 * parameter into the message
	 */
	public static final String getMessage(final String messageName, final Object[] args) {
		// Loads lazily on first use; if loading fails, every lookup returns "ENG".
		if (messages == null) {
			if (!initLocalizationSupport()) {
				return "ENG";
			}
		}
		final StringBuffer sb = new StringBuffer();
		String message;
		if ((message = (String) messages.get(messageName)) == null) {
			return "ENG";
		}
		// Only braces at nesting level 1 mark an argument, so inner braces stay in the argument
		// text. That text then fails numeric parsing and yields "ENG". Example: "Hi {0}!" with
		// args {"Bob"} gives "Hi Bob!".
		int level = 0; // nesting level of {}
		int currentArgStartDelim = -1;
		int endOfLastTextPartOffset = 0;
		final int length = message.length();
		for (int i = 0; i < length; i++) {
			if (message.charAt(i) == '{') {
				// Started argument found
				level++;
				if (level == 1) {
					currentArgStartDelim = i;
					sb.append(message.substring(endOfLastTextPartOffset, i));
					endOfLastTextPartOffset = i;
				}
			}
			if (message.charAt(i) == '}') {
				// Ended argument found
				if (level == 1) {
					// Zero level reached so this is an end of a parameter
					final String arg = formatArgument(message.substring(currentArgStartDelim + 1, i), args);
					sb.append(arg);
					currentArgStartDelim = -1;
					endOfLastTextPartOffset = i + 1;
				}
				level--;
			}
		}
		if (level > 0) {
			// Unclosed argument: the rest of the message is formatted as an argument
			sb.append(formatArgument(message.substring(currentArgStartDelim + 1), args));
		} else {
			sb.append(message.substring(endOfLastTextPartOffset));
		}
		return sb.toString();

	}

	/*
	 * Property files are read through java.io.Reader using the platform default encoding
	 */
	private static synchronized void loadProperties(final InputStream inStream) throws IOException {
		int nextChar;
		String line;
		final InputStreamReader reader = new InputStreamReader(inStream);

		while ((line = readLine(reader)) != null) {
			// Blank lines come back as "" rather than null. They are skipped here without ending
			// the read.
			if (line.length() > 0) {

				int len = line.length();
				int keyStart = 0;

				for (; keyStart < len; keyStart++) {
					if ("\u0020\t\r\n\f".indexOf(line.charAt(keyStart)) == -1) {
						break;
					}
				}
				if (keyStart == len) {
					continue;
				}

				nextChar = line.charAt(keyStart);
				if ((nextChar == '#') || (nextChar == '!')) {
					continue;
				}

				// The continuation backslash is dropped and the next line is joined with its
				// leading whitespace removed. len is refreshed because the joined line may itself
				// end in a continuation.
				while (endsWithContinuation(line)) {
					String nextLine;
					if ((nextLine = readLine(reader)) == null) {
						// End of input during a continuation counts as an empty following line.
						nextLine = "";
					}
					final String loppedLine = line.substring(0, len - 1);
					// Advance beyond whitespace on new line
					int startIndex = 0;
					for (; startIndex < nextLine.length(); startIndex++) {
						if ("\u0020\t\r\n\f".indexOf(nextLine.charAt(startIndex)) == -1) {
							break;
						}
					}

					nextLine = nextLine.substring(startIndex, nextLine.length());
					line = new String(loppedLine + nextLine);
					len = line.length();
				}

				final int keyLen = line.length();
				int separatorIndex = keyStart;

				for (; separatorIndex < keyLen; separatorIndex++) {
					nextChar = line.charAt(separatorIndex);
					// A backslash escapes the next character, so "a\=b=c" gives the key "a=b".
					if (nextChar == '\\') {
						separatorIndex++;
					} else if ("\u0020\t:=\r\n\f".indexOf(nextChar) != -1) {
						break;
					}
				}

				int valueIndex = separatorIndex;
				for (; valueIndex < keyLen; valueIndex++) {
					if ("\u0020\t\r\n\f".indexOf(line.charAt(valueIndex)) == -1) {
						break;
					}
				}

				// At most one ':' or '=' is consumed after the key, so "k = v", "k=v" and "k v"
				// all give the value "v".
				if ((valueIndex < keyLen) && ("\u0020\t:=\r\n\f".indexOf(line.charAt(valueIndex)) != -1)) {
					valueIndex++;
				}

				while (valueIndex < keyLen) {
					if ("\u0020\t\r\n\f".indexOf(line.charAt(valueIndex)) == -1) {
						break;
					}
					valueIndex++;
				}

				final String key = line.substring(keyStart, separatorIndex);
				// A line with no separator gives a key with an empty value.
				final String value = (separatorIndex < keyLen) ? line.substring(valueIndex, keyLen) : "";
				final String keyString = unescape(key);
				final String valueString = unescape(value);

				messages.put(keyString, valueString);
			}
		}
	}

	/*
	 * Reads line from input
	 */
	private static String readLine(final InputStreamReader reader) throws IOException {
		int c;
		char ch;
		final StringBuffer line = new StringBuffer("");

		while ((c = reader.read()) != -1) {
			ch = (char) c;
			// A '\n' right after a '\r' ends the same line, so CRLF gives no empty line.
			if (ch == '\n' && afterCR) {
				afterCR = false;
				continue;
			}
			afterCR = (ch == '\r');
			if (ch == '\r' || ch == '\n') {
				return line.toString();
			} else {
				line.append(ch);
			}
		}
		// null is returned only at end of input with nothing buffered, so a final line without a
		// newline is still returned.
		if (line.length() > 0) {
			return line.toString();
		} else {
			return null;
		}
	}

	/*
	 * Does a line end with the continuation character?
	 */
	private static boolean endsWithContinuation(final String line) {
		int bsCount = 0;
		int index = line.length() - 1;
		while (index >= 0) {
			if ((line.charAt(index--)) == '\\') {
				bsCount++;
			} else {
				break;
			}
		}
		// An odd count means the last backslash is not itself escaped; "a\\" (two backslashes) is
		// a literal backslash, not a continuation.
		if (bsCount % 2 == 1) {
			return true;
		}
		return false;
	}

	/*
	 * Converts encoded /t /n /r /f /uXXXX to unicode chars
	 */
	private static String unescape(final String origString) {
		final int len = origString.length();
		final StringBuffer unicode = new StringBuffer(len);
		int x = 0;
		while (x < len) {
			char aChar = origString.charAt(x++);
			if (aChar == '\\') {
				aChar = origString.charAt(x++);
				if (aChar == 'u') {
					int value = 0;
					// Exactly four hex digits are read. A non-hex digit turns the whole string
					// into "ENG", and a sequence cut short throws, which initLocalizationSupport
					// reports as a failure. Example: "00e9" gives 0xE9 = 233.
					for (int i = 0; i < 4; i++) {
						aChar = origString.charAt(x++);
						switch (aChar) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = (value << 4) + aChar - '0';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + aChar - 'a';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + aChar - 'A';
							break;
						default:
							return "ENG";
						}
					}
					unicode.append((char) value);
				} else {
					if (aChar == 't') {
						aChar = '\t';
					} else if (aChar == 'r') {
						aChar = '\r';
					} else if (aChar == 'n') {
						aChar = '\n';
					} else if (aChar == 'f') {
						aChar = '\f';
					}
					unicode.append(aChar);
				}
			} else {
				unicode.append(aChar);
			}
		}
		return unicode.toString();
	}

	/*
	 * Formats the argument by converting the argument specified by the key to a string
	 * Keys starting with {1} would be converted to the value of args[1]
	 */
	private static String formatArgument(final String key, final Object[] args) {
		int argNum = -1;
		try {
			argNum = Integer.parseInt(key);

			// A non-numeric key, an index out of range, a null args array or a null element all
			// give "ENG".
			if ((args != null) && ((argNum >= 0) && (argNum < args.length))
					&& (args[argNum] != null)) {
				return args[argNum].toString();
			} else {
				return "ENG";
			}
		} catch (final NumberFormatException ex) {
			return "ENG";
		}
	}

}
