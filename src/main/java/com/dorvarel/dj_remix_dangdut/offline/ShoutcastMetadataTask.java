/*
 * Background task that fetches a live stream's status page over HTTP and parses it into listener
 * counts, the online flag, the bitrate and the song title for the listener. Both a read failure
 * and a page that fails to parse give the empty result.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, <stream server>/7.html, whose body is
 * "listeners,status,peak,max,unique,bitrate,song title". A page that cannot be read gives
 * AudioItemResult.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

	public ShoutcastMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected AudioItemResult doInBackground(String... uris) {
		try {
			// Only uris[0], the stream URI passed to execute(), is used.
			AudioItemResult result = parse(readPage(uris[0]));
			return result != null ? result : AudioItemResult.empty();
		}
		catch (IOException e) {
			return AudioItemResult.empty();
		}
	}

	static String readPage(String streamUri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUri), "/7.html").openConnection();
		// Shoutcast serves the page only to browsers; anyone else gets the stream itself
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				page.write(buffer, 0, n);
			}
			return page.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * null when the page is not a status page.
	 */
	static AudioItemResult parse(String page) {
		// Strips HTML tags, then splits into at most seven fields so commas inside the song title
		// survive. Example: "<body>12,1,40,500,30,128,Artist - Song, Live</body>" gives 12
		// listeners, online 1, bitrate 128 and the title "Artist - Song, Live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) return null;
		AudioItemResult result = new AudioItemResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
		result.songTitle = fields[6].trim();
		return result;
	}
}
