/*
 * Implements the RendererBuilder for one playlist address. buildRenderers starts a thread that
 * downloads the playlist, keeps the non-blank lines trimmed, turns the tags into formats and
 * passes them with the duration to onRenderers. Any exception on the way goes to onRenderersError.
 * cancel only sets a flag that is checked after the download, so a canceled build still finishes
 * its request but delivers nothing.
 */
package Player;

import android.content.Context;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the HLS playlist at url and gives the player its tracks: each variant stream of a master
 * playlist is a video track (its resolution and bitrate), each audio rendition an audio track (its
 * language and channels) and each subtitles rendition a text track (its language); a media playlist
 * is one video track, and its length when it ends with #EXT-X-ENDLIST.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private final String userAgent;
    private final String url;
    /**
     * Volatile because it is set from the caller's thread and read on the build thread.
     */
    private volatile boolean canceled;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(final DemoPlayer player) {
        // Cleared at each build, so a builder can be reused after cancel.
        canceled = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<String> lines = load();
                    // The flag is checked after the download. A cancel that lands during
                    // BuildTracks still delivers, and DemoPlayer then drops the answer by its
                    // state check.
                    if (!canceled) {
                        BuildTracks(player, lines);
                    }
                } catch (Exception e) {
                    // Failures after a cancel are dropped too, so the player hears nothing once
                    // canceled.
                    if (!canceled) {
                        player.onRenderersError(e);
                    }
                }
            }
        }).start();
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    private List<String> load() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setConnectTimeout(9000);
        conn.setReadTimeout(9000);
        int code = conn.getResponseCode();
        // Any non-200 answer fails the build, with the code in the message.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " for " + url);
        }
        List<String> lines = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() > 0) {
                lines.add(line.trim());
            }
        }
        in.close();
        // The first non-blank line must be exactly "#EXTM3U".
        if (lines.isEmpty() || !lines.get(0).equals("#EXTM3U")) {
            throw new IOException("not an HLS playlist: " + url);
        }
        return lines;
    }

    private static void BuildTracks(DemoPlayer player, List<String> lines) {
        List<MediaFormat> video = new ArrayList<MediaFormat>();
        List<MediaFormat> audio = new ArrayList<MediaFormat>();
        List<MediaFormat> text = new ArrayList<MediaFormat>();
        double seconds = 0;
        boolean ended = false;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                int bitrate = MediaFormat.NO_VALUE, width = MediaFormat.NO_VALUE, height = MediaFormat.NO_VALUE;
                String bandwidth = Attribute(line, "BANDWIDTH");
                if (bandwidth != null) {
                    // A value that is not a number throws here, and the whole build fails through
                    // onRenderersError.
                    bitrate = Integer.parseInt(bandwidth);
                }
                String resolution = Attribute(line, "RESOLUTION");
                if (resolution != null) {
                    // For example, RESOLUTION=1280x720 gives width 1280 and height 720.
                    String[] size = resolution.split("x");
                    width = Integer.parseInt(size[0]);
                    height = Integer.parseInt(size[1]);
                }
                // Each track id is its index in its list, and every variant is taken as H.264.
                video.add(MediaFormat.createVideoFormat(Integer.toString(video.size()), MimeTypes.VIDEO_H264, bitrate, width, height));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = Attribute(line, "TYPE");
                String language = Attribute(line, "LANGUAGE");
                if ("AUDIO".equals(type)) {
                    // CHANNELS is the count, then optional "/"-separated parameters.
                    String channels = Attribute(line, "CHANNELS");
                    // For example, CHANNELS="2" gives 2; a missing attribute leaves the count
                    // unknown.
                    int count = channels == null ? MediaFormat.NO_VALUE : Integer.parseInt(channels.split("/")[0]);
                    audio.add(MediaFormat.createAudioFormat(Integer.toString(audio.size()), MimeTypes.AUDIO_AAC,
                            MediaFormat.NO_VALUE, count, MediaFormat.NO_VALUE, language));
                } else if ("SUBTITLES".equals(type)) {
                    text.add(MediaFormat.createTextFormat(Integer.toString(text.size()), MimeTypes.TEXT_VTT, language));
                }
            } else if (line.startsWith("#EXTINF:")) {
                // substring(8) skips the "#EXTINF:" tag, so "#EXTINF:9.5," adds 9.5 seconds.
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (line.equals("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        // A media playlist has no variant lines, so it gets one video track of unknown size.
        if (video.isEmpty()) {
            video.add(MediaFormat.createVideoFormat("0", MimeTypes.VIDEO_H264, MediaFormat.NO_VALUE,
                    MediaFormat.NO_VALUE, MediaFormat.NO_VALUE));
        }
        MediaFormat[][] tracks = new MediaFormat[DemoPlayer.RENDERER_COUNT][0];
        tracks[DemoPlayer.TYPE_VIDEO] = video.toArray(new MediaFormat[video.size()]);
        tracks[DemoPlayer.TYPE_AUDIO] = audio.toArray(new MediaFormat[audio.size()]);
        tracks[DemoPlayer.TYPE_TEXT] = text.toArray(new MediaFormat[text.size()]);
        // For example, three 10-second segments with #EXT-X-ENDLIST give 30 000 ms; without the
        // end tag the stream counts as live (-1).
        player.onRenderers(tracks, ended ? (long) (seconds * 1000) : -1);
    }

    /** The value of NAME=value in an attribute list, or null. */
    private static String Attribute(String line, String name) {
        // The name must follow ':' or ',' directly, so "BANDWIDTH" does not match inside
        // "AVERAGE-BANDWIDTH". A quoted value may hold commas and loses its quotes.
        Matcher m = Pattern.compile("[:,]" + name + "=(\"[^\"]*\"|[^,]*)").matcher(line);
        return m.find() ? m.group(1).replace("\"", "") : null;
    }
}
