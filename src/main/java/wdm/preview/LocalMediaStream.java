/*
 * Runs ffmpeg as a child process and exposes its standard output as an InputStream, so a local
 * media file can be read as a browser-playable byte stream. probe produces the Codecs that both
 * choose and the constructor take, and choose turns them into a Mode whose mime field gives the
 * content type. Reads go straight to the process pipe, and close ends the process.
 */
package wdm.preview;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Streams a locally saved file through ffmpeg as a progressive browser-playable stream.
 *
 * - H.264 video is copied without re-encoding and served as fragmented MP4.
 * - VP8/VP9/AV1 video is copied without re-encoding and served as WEBM.
 * - Any other video codec is transcoded to VP8/WEBM.
 *
 * Audio-only playback is served as Ogg Vorbis.
 */
public final class LocalMediaStream extends InputStream {

	public enum Mode {
		REMUX_MP4("video/mp4"),
		REMUX_WEBM("video/webm"),
		TRANSCODE_WEBM("video/webm"),
		AUDIO_OGG("audio/ogg");

		public final String mime;

		Mode(String mime) {
			this.mime = mime;
		}
	}

	public static final class Codecs {
		public final String video;
		public final String audio;

		Codecs(String video, String audio) {
			this.video = video;
			this.audio = audio;
		}
	}

	/**
	 * Each pattern captures a codec name from an ffmpeg stream line; for example, "Stream
	 * #0:0(eng): Video: h264 (High)" yields "h264", with [^:]* skipping the "(eng)" tag.
	 */
	private static final Pattern VIDEO = Pattern.compile(
		"Stream #\\d+:\\d+[^:]*: Video: ([a-z0-9_]+)");
	private static final Pattern AUDIO = Pattern.compile(
		"Stream #\\d+:\\d+[^:]*: Audio: ([a-z0-9_]+)");

	public final Mode mode;
	private final Process proc;
	private final InputStream in;

	public LocalMediaStream(final File ffmpeg, final File src, final Mode mode,
	                        final Codecs codecs) throws IOException {
		this.mode = mode;

		final List<String> args = new ArrayList<>();
		args.add(ffmpeg.getAbsolutePath());
		args.add("-v");
		args.add("error");
		args.add("-nostdin");
		args.add("-err_detect");
		args.add("ignore_err");
		args.add("-i");
		args.add(src.getAbsolutePath());

		// Audio is copied only when the target container takes the codec as is: aac or mp3 into
		// MP4, and opus or vorbis into WEBM. Other audio is re-encoded, so h264 video with vorbis
		// audio gets aac. An unknown audio codec is also re-encoded.
		final boolean acopy = (codecs.audio != null) && ((mode == Mode.REMUX_MP4 && isOneOf(codecs.audio, "aac", "mp3")) || (mode == Mode.REMUX_WEBM && isOneOf(codecs.audio, "opus", "vorbis")));

		switch (mode) {
			case REMUX_MP4 -> {
				// Copy the original video stream unchanged; output is fragmented MP4
				// so it can be written to a pipe.
				add(args, "-map", "0:v:0", "-map", "0:a:0?", "-sn", "-dn", "-c:v", "copy");
				add(args, "-c:a", acopy ? "copy" : "aac", "-b:a", "160k");
				add(args, "-movflags", "frag_keyframe+empty_moov+default_base_moof", "-f", "mp4");
			}
			case REMUX_WEBM -> {
				add(args, "-map", "0:v:0", "-map", "0:a:0?", "-sn", "-dn", "-c:v", "copy");
				add(args, "-c:a", acopy ? "copy" : "libopus", "-b:a", "160k", "-f", "webm");
			}
			case AUDIO_OGG -> {
				// Here the audio map has no "?", so the source's first audio stream is required.
				add(args, "-vn", "-map", "0:a:0", "-c:a", "libvorbis", "-q:a", "5", "-f", "ogg");
			}
			default -> {
				// Fallback: transcode the video to VP8 with realtime encoder settings.
				add(args, "-map", "0:v:0?", "-map", "0:a:0?", "-sn", "-dn", "-c:v", "vp8", "-deadline", "realtime", "-cpu-used", "5", "-b:v", "2M");
				add(args, "-c:a", "libvorbis", "-f", "webm");
			}
		}

		// The output goes to stdout, which the constructor exposes as in.
		args.add("pipe:1");

		final ProcessBuilder pb = new ProcessBuilder(args);
		// stderr is discarded so an unread error pipe cannot fill up and stall ffmpeg.
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		proc = pb.start();
		in = proc.getInputStream();
	}

	private static void add(final List<String> list, final String... args) {
		list.addAll(Arrays.asList(args));
	}

	private static boolean isOneOf(final String value, final String... list) {
		for (final String s : list) {
			// equalsIgnoreCase returns false for a null value, so a missing codec never matches.
			if (s.equalsIgnoreCase(value)) {
				return true;
			}
		}

		return false;
	}

	public static Codecs probe(final File ffmpeg, final File src) {
		Process p = null;
		try {
			p = new ProcessBuilder(
				ffmpeg.getAbsolutePath(), "-hide_banner", "-nostdin",
				"-i", src.getAbsolutePath()
			).redirectErrorStream(true).start();
			final String text = new String(p.getInputStream().readAllBytes(),
				StandardCharsets.UTF_8);
			// With only an input and no output, ffmpeg prints the stream info and exits.
			// readAllBytes reads until the pipe closes, then waitFor caps the remaining wait at 15
			// seconds. Any exception gives both codecs as null.
			p.waitFor(15, TimeUnit.SECONDS);

			return parse(text);
		} catch (final Exception e) {
			return new Codecs(null, null);
		} finally {
			if (p != null) {
				p.destroyForcibly();
			}
		}
	}

	static Codecs parse(final String ffmpegOutput) {
		final Matcher video = VIDEO.matcher(ffmpegOutput);
		final Matcher audio = AUDIO.matcher(ffmpegOutput);
		// Only the first match of each pattern counts, lowercased with the root locale.
		return new Codecs(video.find() ? video.group(1).toLowerCase(Locale.ROOT) : null, audio.find() ? audio.group(1).toLowerCase(Locale.ROOT) : null);
	}

	public static Mode choose(final Codecs codecs, final boolean audioOnly) {
		// A null video codec comes from a source with no video stream or a failed probe.
		if (audioOnly || (codecs.video == null)) {
			return Mode.AUDIO_OGG;
		}

		if (isOneOf(codecs.video, "h264")) {
			return Mode.REMUX_MP4;
		}
		if (isOneOf(codecs.video, "vp8", "vp9", "av1")) {
			return Mode.REMUX_WEBM;
		}
		return Mode.TRANSCODE_WEBM;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int length) throws IOException {
		return in.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		// Close errors are swallowed so the process is still destroyed.
		try {
			in.close();
		} catch (final IOException ignored) {
		}

		proc.destroyForcibly();
	}
}
