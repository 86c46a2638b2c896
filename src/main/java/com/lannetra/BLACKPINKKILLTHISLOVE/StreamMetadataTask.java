/*
 * Fetches the status page on a background thread, reads it whole as UTF-8 text, and parses its
 * comma-separated body into a StreamMetadata that onPostExecute passes to the Listener on the main
 * thread. An IOException, including the one an HTTP error status causes in getInputStream, ends as
 * null, as does a page that parse rejects.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a live stream from its server's Shoutcast v1 status page: the scheme, host
 * and port of the stream URL followed by "/7.html". The listener gets null when the page can't
 * be read or parsed.
 */
final class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

	/** Gets the result on the main thread. */
	interface Listener {
		void onMetadataReceived(StreamMetadata m);
	}

	/** A result or an error code with the page read; implemented by the screens' helper classes. */
	interface ResultListener {
		void onResult(StreamMetadata result);

		void onError(String html, int excpCode);
	}

	// Shoutcast v1 servers send the stream itself instead of the page to clients that are not
	// browsers.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

	private final Listener listener;

	StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			// getPort is -1 when the stream URL names no port, and the URL constructor then uses
			// the protocol's default port; the stream's path and query are dropped.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// The header must be set before getInputStream, which sends the request.
				connection.setRequestProperty("User-Agent", USER_AGENT);
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				in.close();
				// The body is decoded in one piece, so a multi-byte character split across two
				// reads still comes out whole.
				return parse(out.toString("UTF-8"));
			} finally {
				// Runs even when reading or parsing throws.
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		listener.onMetadataReceived(result);
	}

	/**
	 * Parses "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
	 * songtitle" between the body tags; the song title is the rest after the sixth comma, commas
	 * and all. Null when the body is missing, has fewer fields or a number is not one.
	 */
	static StreamMetadata parse(String html) {
		// The lowered copy is only used to find the tags in any letter case; the substring below
		// is cut from the original html, so the title keeps its case.
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		// Searching from start finds a closing tag after the opening one; when start is -1 the
		// search begins at 0 and the check below rejects the page anyway.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0)
			return null;
		// The limit of 7 keeps commas inside the song title, e.g. "12,1,40,100,9,128,Song, Live"
		// gives the title "Song, Live"; the title is not trimmed.
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			// Each number is trimmed, so spaces or line breaks around it are accepted; an empty or
			// non-numeric field throws and gives null.
			return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
