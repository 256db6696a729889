// Stand-in for the content held by the program's own servers (the directory and the story server,
// which cannot be had): channels, stories with their slices and places, tour keys. Read from a
// plain text file (stubs/data/server.txt); see the comments in that file for its lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads server.txt (UTF-8) line by line, skipping blank and '#' lines; each line splits at its
 * first " | " into whitespace-separated fields and a free-text tail, and "text" and "audio" lines
 * add slices to the last "story" line above them. Any RuntimeException while parsing a line
 * becomes an IOException naming the file, line number and line. distance gives the great-circle
 * distance on a 6371 km sphere.
 */
class Catalog {

	static class Channel {
		int id;
		boolean subscribable, commentable, extra;
		String name, info;
	}

	static class Slice {
		String mime;
		byte[] data;
	}

	static class Story {
		String request, name;
		int channel;
		double lat, lon;
		List<Slice> slices = new ArrayList<>();
	}

	static class Key {
		String key, text;
		int channel; // 0: grants no channel
	}

	String baseUrl = "http://guide.example/app/";
	double radius = 40; // metres
	int commentChannel;
	Map<Integer, Channel> channels = new LinkedHashMap<>();
	List<Story> stories = new ArrayList<>();
	Map<String, Story> byRequest = new LinkedHashMap<>();
	Map<String, Key> keys = new LinkedHashMap<>();

	static Catalog load(File dir) throws IOException {
		Catalog c = new Catalog();
		File file = new File(dir, "server.txt");
		Story story = null;
		int n = 0;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				n++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				String head = line, tail = null;
				int bar = line.indexOf(" | ");
				if (bar >= 0) {
					head = line.substring(0, bar).trim();
					tail = line.substring(bar + 3).trim();
				}
				String[] f = head.split("\\s+");
				try {
					switch (f[0]) {
					case "base":
						c.baseUrl = f[1];
						break;
					case "radius":
						c.radius = Double.parseDouble(f[1]);
						break;
					case "comment":
						c.commentChannel = Integer.parseInt(f[1]);
						break;
					case "channel": {
						Channel ch = new Channel();
						ch.id = Integer.parseInt(f[1]);
						ch.subscribable = f[2].equals("1");
						ch.commentable = f[3].equals("1");
						ch.extra = f[4].equals("1");
						int bar2 = tail.indexOf(" | ");
						ch.name = tail.substring(0, bar2).trim();
						ch.info = tail.substring(bar2 + 3).trim();
						if (ch.name.isEmpty() || ch.info.isEmpty()) throw new IllegalArgumentException("empty name or info");
						c.channels.put(ch.id, ch);
						break;
					}
					case "story":
						story = new Story();
						story.request = f[1];
						story.channel = Integer.parseInt(f[2]);
						story.lat = Double.parseDouble(f[3]);
						story.lon = Double.parseDouble(f[4]);
						story.name = tail;
						// the program keeps request and name in '|'-separated records
						if (story.name.isEmpty() || (story.request + story.name).indexOf('|') >= 0)
							throw new IllegalArgumentException("bad request or name");
						if (!c.channels.containsKey(story.channel)) throw new IllegalArgumentException("unknown channel");
						c.add(story);
						break;
					case "text": {
						Slice s = new Slice();
						s.mime = "text/plain";
						s.data = tail.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8);
						story.slices.add(s);
						break;
					}
					case "audio": {
						Slice s = new Slice();
						s.mime = f[2];
						s.data = Files.readAllBytes(new File(dir, f[1]).toPath());
						story.slices.add(s);
						break;
					}
					case "key": {
						Key k = new Key();
						k.key = f[1];
						k.channel = Integer.parseInt(f[2]);
						k.text = tail;
						c.keys.put(k.key, k);
						break;
					}
					default:
						throw new IllegalArgumentException("unknown line");
					}
				} catch (RuntimeException e) {
					throw new IOException(file + ":" + n + ": " + e + ": " + line);
				}
			}
		}
		return c;
	}

	void add(Story s) {
		stories.add(s);
		byRequest.put(s.request, s);
	}

	/** Distance in metres between two points (spherical Earth). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
