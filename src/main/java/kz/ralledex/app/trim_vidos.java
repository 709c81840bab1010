/*
 * Reads the video's length once in onCreate and sizes both seek bars to it in whole seconds. One
 * shared listener keeps the start at least one second before the end, and moves the preview to the
 * start point. Done turns the two bar values into microseconds and runs cut on a worker thread,
 * because cut copies every sample through the file. The result is posted back to the main thread,
 * which either returns the file or re-enables the button.
 */
package kz.ralledex.app;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Trims the video at EXTRA_VIDEO_PATH to the part chosen with the two bars (start and end, in
 * seconds) and hands the trimmed file back as the result's Uri. The samples are copied as they
 * are, from the key frame at or before the start.
 */
public class trim_vidos extends AppCompatActivity {
    String path;
    SeekBar trimStart, trimEnd;
    TextView trimRange;
    VideoView trimVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_vidos);
        setTitle(R.string.media_trim_title);
        path = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
        trimStart = findViewById(R.id.trimStart);
        trimEnd = findViewById(R.id.trimEnd);
        trimRange = findViewById(R.id.trimRange);
        trimVideo = findViewById(R.id.trimVideo);
        int seconds = 0;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    // Microseconds become seconds, rounded up, taking the longest track. For
                    // example, 61,200,000 µs gives 62; dividing by 1e6 keeps the fraction until
                    // ceil.
                    seconds = Math.max(seconds, (int) Math.ceil(format.getLong(MediaFormat.KEY_DURATION) / 1e6));
                }
            }
        } catch (Exception e) {
            // On failure seconds stays 0, so both bars get a maximum of 0.
            e.printStackTrace();
            Toast.makeText(this, "Не удалось открыть видео", Toast.LENGTH_LONG).show();
        } finally {
            extractor.release();
        }
        trimStart.setMax(seconds);
        trimEnd.setMax(seconds);
        // The end bar starts at the full length, so the whole video is selected at first.
        trimEnd.setProgress(seconds);
        trimVideo.setVideoPath(path);
        SeekBar.OnSeekBarChangeListener moved = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // For example, with the end at 10, dragging the start to 10 sets it back to 9.
                // With the start at 5, dragging the end to 3 pushes the end to 6, capped at the
                // maximum.
                if (trimStart.getProgress() >= trimEnd.getProgress()) {
                    if (bar == trimStart) {
                        // setProgress calls this listener again; on that pass start is already
                        // below end, so it only refreshes the preview and the label.
                        trimStart.setProgress(Math.max(0, trimEnd.getProgress() - 1));
                    } else {
                        trimEnd.setProgress(Math.min(trimEnd.getMax(), trimStart.getProgress() + 1));
                    }
                }
                // VideoView seeks in milliseconds, and the bars hold seconds.
                trimVideo.seekTo(trimStart.getProgress() * 1000);
                trimRange.setText(time(trimStart.getProgress()) + " – " + time(trimEnd.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        trimStart.setOnSeekBarChangeListener(moved);
        trimEnd.setOnSeekBarChangeListener(moved);
        // Called once by hand so the label is filled at launch; for example, 75 seconds shows
        // "0:00 – 1:15".
        moved.onProgressChanged(trimEnd, seconds, false);
        findViewById(R.id.trimDone).setOnClickListener(v -> {
            v.setEnabled(false);
            findViewById(R.id.trimProgress).setVisibility(View.VISIBLE);
            // The long literal prevents int overflow: from 2148 seconds up, an int multiply by
            // 1,000,000 would wrap.
            final long from = trimStart.getProgress() * 1000000L, to = trimEnd.getProgress() * 1000000L;
            new Thread(() -> {
                // A name based on the current time makes each output file different.
                File out = new File(getExternalCacheDir(), "trim_" + System.currentTimeMillis() + ".mp4");
                boolean done = cut(from, to, out);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (done) {
                        setResult(RESULT_OK, new android.content.Intent().setData(Uri.fromFile(out)));
                        finish();
                    } else {
                        // The button is turned back on so the user can try again.
                        v.setEnabled(true);
                        findViewById(R.id.trimProgress).setVisibility(View.GONE);
                        Toast.makeText(this, "Не удалось обрезать видео", Toast.LENGTH_LONG).show();
                    }
                });
            }).start();
        });
    }

    static String time(int seconds) {
        // For example, 75 gives "1:15" and 5 gives "0:05".
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Copies every track's samples between the times (microseconds) into a new MP4 file. */
    boolean cut(long fromUs, long toUs, File out) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(path);
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            // The buffer is at least 1 MiB, or larger if any track declares a bigger maximum
            // sample size.
            int size = 1 << 20;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // Selecting every track makes the extractor return the samples of all tracks in
                // time order.
                extractor.selectTrack(i);
                // Muxer track numbers can differ from extractor ones, so tracks maps the extractor
                // index to the muxer index.
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    size = Math.max(size, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                if (format.containsKey("rotation-degrees")) {
                    // The rotation is carried over so the output plays at the same orientation;
                    // MediaMuxer only takes it before start.
                    muxer.setOrientationHint(format.getInteger("rotation-degrees"));
                }
            }
            // Seeks to the key frame at or before the start. With key frames at 8 s and 12 s and a
            // start of 10 s, copying begins at 8 s.
            extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // This sample time becomes zero in the output, so the trimmed file starts at 0.
            long first = extractor.getSampleTime();
            // MediaMuxer requires every addTrack call, and the orientation hint, before start.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(size);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean any = false;
            // The loop stops at the end of the stream, where readSampleData returns -1, or at the
            // first sample past the end time. Because the tracks are interleaved, later samples of
            // any track are dropped too.
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= toUs) {
                // Samples earlier than first are skipped, so no presentation time becomes
                // negative.
                if (extractor.getSampleTime() >= first) {
                    info.presentationTimeUs = extractor.getSampleTime() - first;
                    // Only the key-frame flag is carried over from the source sample.
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                    any = true;
                }
                extractor.advance();
            }
            muxer.stop();
            // false when nothing was written, so the caller shows the failure toast.
            return any;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    // release can throw after a failed stop; catching it here keeps the original
                    // return value.
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
