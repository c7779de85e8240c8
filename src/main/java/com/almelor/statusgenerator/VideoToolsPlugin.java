/*
 * Gives a Capacitor web layer video tools on Android. It imports picked or shared media by copying
 * it into a cache folder, reads duration and size, exports new MP4s with Media3 Transformer (music
 * mixing, image overlay, trim, cut, concat, split), and shares or saves results. Every export
 * writes into the vt_out folder from outDir and sets keepAlive on the call. It then builds and
 * starts its Transformer on the main looper through mainHandler and resolves with the output path
 * from the listener. It also starts pollProgress, which sends "progress" events. splitVideo chains
 * runSegment from each completion, and processScrollVideo retries once without music when the
 * music export fails.
 */
package com.almelor.statusgenerator;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video editing engine powered by AndroidX Media3 Transformer.
 * Handles the scroll-visualizer flow:
 *   processScrollVideo — H.264/AAC export, optionally muxed with looped,
 *                        volume-scaled music
 *   getInfo            — duration / dimensions
 */
@CapacitorPlugin(name = "VideoTools")
public class VideoToolsPlugin extends Plugin {

    /**
     * Everything that touches a Transformer is posted here, so build, start, retry and progress
     * polling all run on the main looper: each export builds its Transformer there, and
     * pollProgress also reschedules itself here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * mkdirs returns false when the folder already exists, so its result is not checked; every
     * caller gets the same vt_out folder under the app cache, where all copies and exports land.
     */
    private File outDir() {
        File d = new File(getContext().getCacheDir(), "vt_out");
        d.mkdirs();
        return d;
    }

    // ── Media picker ──────────────────────────────────────────────────────────
    // Opens the system file picker, copies the picked content into the app
    // cache and returns a real file path that the Transformer pipelines can
    // read directly.
    @PluginMethod
    public void pickMedia(PluginCall call) {
        String type = call.getString("type", "video"); // video | audio

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio".equals(type) ? "audio/*" : "video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The string names the @ActivityCallback method below; Capacitor keeps the call and hands
        // it back there when the picker returns.
        startActivityForResult(call, intent, "pickResult");
    }

    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        // With no call attached there is nobody to answer, so the result is dropped.
        if (call == null) return;

        // Back-press, a non-OK result, or an intent without a content Uri all resolve the same
        // way, as a CANCELLED rejection.
        if (result.getResultCode() != Activity.RESULT_OK
                || result.getData() == null || result.getData().getData() == null) {
            call.reject("CANCELLED");
            return;
        }

        Uri src = result.getData().getData();
        // The copy can be large, so it runs on a plain background thread instead of the main
        // looper; the call is resolved or rejected from that thread.
        new Thread(() -> {
            try {
                String name = queryName(src);
                if (name == null) name = "media_" + System.currentTimeMillis();
                // Every character that is not a word character, dot or hyphen becomes an
                // underscore, e.g. "my clip (1).mp4" becomes "my_clip__1_.mp4".
                name = name.replaceAll("[^\\w.\\-]", "_");

                // The millisecond prefix keeps two picks of the same file name from overwriting
                // each other in vt_out.
                File dest = new File(outDir(), "picked_" + System.currentTimeMillis() + "_" + name);
                try (InputStream in = getContext().getContentResolver().openInputStream(src);
                     OutputStream out = new FileOutputStream(dest)) {
                    // A null stream is turned into an exception so the catch below rejects the
                    // call with PICK_FAILED.
                    if (in == null) throw new Exception("openInputStream failed");
                    byte[] buf = new byte[64 * 1024];
                    int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                }

                // The duration comes from the copied file, not the content Uri; 0 means the
                // metadata was missing or unreadable.
                long durationMs = mediaDurationMs(dest.getAbsolutePath());

                JSObject ret = new JSObject();
                ret.put("path", dest.getAbsolutePath());
                ret.put("name", name);
                ret.put("durationMs", durationMs);
                call.resolve(ret);
            } catch (Exception e) {
                // Any failure in naming, copying or probing ends here; the message of the
                // exception is appended to the code.
                call.reject("PICK_FAILED: " + e.getMessage());
            }
        }).start();
    }

    // Files shared/sent TO the app from other apps (ACTION_SEND). Copies the
    // shared image or video into a real cache file the editor can open, and
    // consumes the intent so the same share is not imported twice.
    @PluginMethod
    public void getSharedMedia(PluginCall call) {
        try {
            // This is the intent the activity was launched with, or the last one stored through
            // setIntent, which is how the consuming step below takes effect.
            Intent intent = getActivity().getIntent();
            if (intent == null) { call.resolve(new JSObject().put("has", false)); return; }

            String action = intent.getAction();
            String type = intent.getType();
            // Only a single-item ACTION_SEND with a MIME type counts; ACTION_SEND_MULTIPLE and any
            // other action answer has:false.
            if (!Intent.ACTION_SEND.equals(action) || type == null) {
                call.resolve(new JSObject().put("has", false));
                return;
            }

            final Uri src = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (src == null) { call.resolve(new JSObject().put("has", false)); return; }

            final boolean isImage = type.startsWith("image/");
            final boolean isVideo = type.startsWith("video/");
            if (!isImage && !isVideo) { call.resolve(new JSObject().put("has", false)); return; }

            // Consume the share intent up front, before the copy starts.
            intent.setAction(null);
            intent.removeExtra(Intent.EXTRA_STREAM);
            // Storing the stripped intent means a later getSharedMedia sees no ACTION_SEND and
            // answers has:false, even if the copy below then fails.
            getActivity().setIntent(intent);

            // Same copy as in pickResult, but no duration is probed and the type is reported
            // instead.
            new Thread(() -> {
                try {
                    String name = queryName(src);
                    if (name == null) name = "shared_" + System.currentTimeMillis();
                    name = name.replaceAll("[^\\w.\\-]", "_");

                    File dest = new File(outDir(), "shared_" + System.currentTimeMillis() + "_" + name);
                    try (InputStream in = getContext().getContentResolver().openInputStream(src);
                         OutputStream out = new FileOutputStream(dest)) {
                        if (in == null) throw new Exception("openInputStream failed");
                        byte[] buf = new byte[64 * 1024];
                        int len;
                        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                    }

                    JSObject ret = new JSObject();
                    ret.put("has", true);
                    // The reported type follows only the MIME prefix, not the file content.
                    ret.put("type", isImage ? "image" : "video");
                    ret.put("path", dest.getAbsolutePath());
                    ret.put("name", name);
                    call.resolve(ret);
                } catch (Exception e) {
                    call.reject("SHARE_READ_FAILED: " + e.getMessage());
                }
            }).start();
        } catch (Exception e) {
            // Only failures before the thread starts land here; copy failures are rejected inside
            // the thread as SHARE_READ_FAILED.
            call.reject("SHARE_FAILED: " + e.getMessage());
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row of the provider query. It returns null when there is
     * no cursor, no row or no such column, or when the query throws. Both callers then build a
     * timestamp name instead.
     */
    private String queryName(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return c.getString(idx);
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ── Probe ─────────────────────────────────────────────────────────────────

    @PluginMethod
    public void getInfo(PluginCall call) {
        // Without a path nothing is probed and the call rejects with NO_PATH.
        String path = call.getString("path");
        if (path == null) { call.reject("NO_PATH"); return; }
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            String dur    = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width  = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            JSObject ret = new JSObject();
            // Missing keys give 0, so an audio file reports width and height 0; a value that is
            // not a plain number makes parse throw and the call rejects with INFO_FAILED.
            ret.put("durationMs", dur    != null ? Long.parseLong(dur)   : 0);
            ret.put("width",      width  != null ? Integer.parseInt(width)  : 0);
            ret.put("height",     height != null ? Integer.parseInt(height) : 0);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("INFO_FAILED: " + e.getMessage());
        } finally {
            // Release runs on success and failure alike; an error from release itself is ignored
            // so it cannot replace the real answer.
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    // ── Process: H.264 export with optional looped music ──────────────────────

    @PluginMethod
    public void processScrollVideo(PluginCall call) {
        String videoPath  = call.getString("videoPath");
        String audioPath  = call.getString("audioPath");
        // getInt takes a default but the result is still boxed, so null is mapped to 0; 0 means
        // "measure the video" later.
        Integer durInt    = call.getInt("durationMs", 0);
        long durationMs   = durInt != null ? durInt : 0;
        Double volDbl     = call.getDouble("musicVolume", 1.0);
        // The music volume is clamped to 0..1, e.g. 1.7 becomes 1, -0.2 becomes 0, 0.35 stays
        // 0.35.
        float musicVolume = volDbl != null ? (float) Math.max(0f, Math.min(1f, volDbl)) : 1f;

        if (videoPath == null) { call.reject("NO_VIDEO"); return; }

        // A missing, empty or nonexistent audio path is turned into null, which selects the
        // video-only export and reports audioMixed:false.
        final String audio = (audioPath != null && !audioPath.isEmpty() && new File(audioPath).exists())
                ? audioPath : null;

        File out = new File(outDir(), "scroll_" + System.currentTimeMillis() + ".mp4");
        // The call must stay open after this method returns because only the Transformer listener
        // resolves or rejects it.
        call.setKeepAlive(true);
        // The first attempt allows one fallback to a video-only export if the music export fails.
        mainHandler.post(() -> startScrollExport(call, videoPath, audio, durationMs, musicVolume, out, true));
    }

    /** Volume scale for music segments via ChannelMixingAudioProcessor. */
    private Effects musicVolumeEffects(float musicVolume) {
        // One constant-gain matrix for mono (1 in, 1 out) and one for stereo (2 in, 2 out), each
        // scaled by the volume; the processor uses the matrix that matches the input channel
        // count, e.g. volume 0.5 halves every sample in both cases.
        ChannelMixingAudioProcessor audioMixer = new ChannelMixingAudioProcessor();
        audioMixer.putChannelMixingMatrix(
            ChannelMixingMatrix.createForConstantGain(1, 1).scaleBy(musicVolume));
        audioMixer.putChannelMixingMatrix(
            ChannelMixingMatrix.createForConstantGain(2, 2).scaleBy(musicVolume));
        List<AudioProcessor> procs = new ArrayList<>();
        procs.add(audioMixer);
        // The audio processor list holds only the mixer and the video effect list is empty, so the
        // clips' picture, if any, is untouched.
        return new Effects(procs, new ArrayList<>());
    }

    /**
     * Returns the container's duration in milliseconds, or 0 when the key is missing or anything
     * throws; callers treat 0 as unknown.
     */
    private long mediaDurationMs(String path) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            String s = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return s != null ? Long.parseLong(s) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    /** Starts (or fallback-restarts) the scroll-video export. */
    private void startScrollExport(PluginCall call, String videoPath, String audioPath,
                                   long durationMs, float musicVolume, File out,
                                   boolean allowAudioFallback) {
        try {
            // Captured by the listener so the result reports whether this attempt included music.
            final boolean withAudio = audioPath != null;
            // Deleted first because a fallback retry writes to the same output file as the failed
            // attempt.
            if (out.exists()) out.delete();

            Transformer.Listener listener = new Transformer.Listener() {
                @Override
                public void onCompleted(Composition composition, ExportResult result) {
                    JSObject ret = new JSObject();
                    ret.put("path", out.getAbsolutePath());
                    ret.put("audioMixed", withAudio);
                    call.resolve(ret);
                }

                @Override
                public void onError(Composition composition, ExportResult result, ExportException e) {
                    // Only an attempt with music and allowAudioFallback retries; the retry passes
                    // false for it and null audio, so there is at most one retry per call.
                    if (withAudio && allowAudioFallback) {
                        // Retry video-only; that export reports audioMixed:false.
                        mainHandler.post(() -> startScrollExport(
                            call, videoPath, null, 0, 1f, out, false));
                    } else {
                        // The video-only attempt, or a retry that failed again, ends the call with
                        // EXPORT_FAILED.
                        call.reject("EXPORT_FAILED: " + e.getMessage());
                    }
                }
            };

            // Forcing H.264 video and AAC audio means the output is always re-encoded into an MP4
            // with these codecs.
            Transformer transformer = new Transformer.Builder(getContext())
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(listener)
                .build();

            // The source is addressed as a file Uri, so videoPath must be a readable local file
            // path such as those from pickMedia.
            MediaItem videoItem = MediaItem.fromUri(Uri.fromFile(new File(videoPath)));

            if (audioPath == null) {
                // Video-only path: re-encode the video as is
                EditedMediaItem videoEdited = new EditedMediaItem.Builder(videoItem).build();
                transformer.start(videoEdited, out.getAbsolutePath());
            } else {
                // Music path: fill the video's duration with back-to-back clips of
                // the music track (at most 400), placed in a second sequence.
                long videoDurationMs = durationMs > 0 ? durationMs
                    : mediaDurationMs(videoPath);
                // The music length decides how many clips are needed; a track whose duration
                // cannot be read counts as 0.
                long musicDurationMs = mediaDurationMs(audioPath);
                // Thrown into the catch below, which turns an unknown duration into the video-only
                // fallback.
                if (videoDurationMs <= 0 || musicDurationMs <= 0) {
                    throw new Exception("duration unknown");
                }
                // Volume processing is skipped at or near full volume, e.g. 0.9995 is treated as 1
                // and the music keeps its original level.
                boolean needsVolume = musicVolume < 0.999f;
                Uri audioUri = Uri.fromFile(new File(audioPath));

                List<EditedMediaItem> segments = new ArrayList<>();
                // Each pass takes the smaller of what is left and the full track, e.g. a 25000 ms
                // video with 10000 ms music gives clips of 10000, 10000 and 5000 ms; the counter
                // stops the loop after 400 clips, so 1000 ms music under a 500000 ms video covers
                // 400000 ms.
                long remaining = videoDurationMs;
                int safety = 0;
                while (remaining > 0 && safety++ < 400) {
                    long take = Math.min(remaining, musicDurationMs);
                    // Every clip starts at 0, so each clip plays the music again from its
                    // beginning.
                    MediaItem seg = new MediaItem.Builder()
                        .setUri(audioUri)
                        .setClippingConfiguration(
                            new MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(0)
                                .setEndPositionMs(take)
                                .build())
                        .build();
                    EditedMediaItem.Builder eb = new EditedMediaItem.Builder(seg);
                    if (needsVolume) eb.setEffects(musicVolumeEffects(musicVolume));
                    segments.add(eb.build());
                    remaining -= take;
                }

                // The video is a sequence of one item, with its own audio left as it is.
                EditedMediaItemSequence videoSeq =
                        new EditedMediaItemSequence.Builder(new EditedMediaItem.Builder(videoItem).build()).build();
                EditedMediaItemSequence audioSeq = new EditedMediaItemSequence.Builder(segments).build();

                List<EditedMediaItemSequence> sequences = new ArrayList<>();
                sequences.add(videoSeq);
                sequences.add(audioSeq);
                // The two sequences run side by side from time zero, so the music clips play under
                // the video.
                Composition composition = new Composition.Builder(sequences).build();
                transformer.start(composition, out.getAbsolutePath());
            }

            // Progress is reported as a single "process" phase, segment 1 of 1.
            pollProgress(transformer, "process", 1, 1);
        } catch (Exception e) {
            // If setting up the music export fails, retry video-only.
            if (audioPath != null && allowAudioFallback) {
                // Posted instead of called directly so the retry starts on a fresh main-looper
                // turn, after this attempt's setup has unwound.
                mainHandler.post(() -> startScrollExport(
                    call, videoPath, null, 0, 1f, out, false));
            } else {
                call.reject("PROCESS_FAILED: " + e.getMessage());
            }
        }
    }

    /**
     * Polls Transformer progress every 400ms for up to ~36 min, starting 400ms
     * after start. Emits the same shape for every phase
     * (phase/segment/total/progress 0-1). Polling stops once the transformer
     * has reported PROGRESS_STATE_NOT_STARTED six times without progress in
     * between.
     */
    private void pollProgress(final Transformer transformer, final String phase,
                              final int segment, final int total) {
        // One holder is reused by every tick; getProgress writes the percentage into it only when
        // progress is available.
        final ProgressHolder holder = new ProgressHolder();
        final int POLL_INTERVAL_MS = 400;
        // 36 minutes at one poll every 400 ms gives a cap of 2160000 / 400 = 5400 polls.
        final int MAX_DURATION_MS = 36 * 60 * 1000;
        // One-element arrays let the anonymous Runnable change the counters it captures.
        final int[] idleCount = {0};
        final int[] pollCount = {0};
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                try {
                    int state = transformer.getProgress(holder);
                    if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                        idleCount[0] = 0;
                        JSObject payload = new JSObject();
                        payload.put("phase", phase);
                        payload.put("segment", segment);
                        payload.put("total", total);
                        // The holder's progress is a percentage, so 42 is sent as 0.42.
                        payload.put("progress", holder.progress / 100.0);
                        notifyListeners("progress", payload);
                    } else if (state == Transformer.PROGRESS_STATE_NOT_STARTED) {
                        // States other than AVAILABLE and NOT_STARTED neither count toward
                        // stopping nor reset the idle counter.
                        idleCount[0]++;
                    }
                    pollCount[0]++;
                    // Stop after 6 idle polls (~2.4s) or the max
                    // duration. AVAILABLE polls reset the idle counter,
                    // so long exports are unaffected.
                    if (idleCount[0] < 6 && pollCount[0] < (MAX_DURATION_MS / POLL_INTERVAL_MS)) {
                        // The Runnable reschedules itself; without this post polling ends after
                        // the current tick.
                        mainHandler.postDelayed(this, POLL_INTERVAL_MS);
                    }
                } catch (Exception ignored) {}
            }
        };
        // The first tick runs 400 ms after the export was started.
        mainHandler.postDelayed(tick, POLL_INTERVAL_MS);
    }

    // ── Overlay a base64 PNG onto the whole video with a static Transformer
    //    BitmapOverlay; the video is re-encoded with the image baked in.
    @PluginMethod
    public void overlayImage(PluginCall call) {
        String videoPath  = call.getString("videoPath");
        String overlayB64 = call.getString("overlayPng");
        // Both the video path and the base64 PNG are required; either one missing rejects with
        // BAD_ARGS.
        if (videoPath == null || overlayB64 == null) { call.reject("BAD_ARGS"); return; }
        final File out = new File(outDir(), "ov_" + System.currentTimeMillis() + ".mp4");
        call.setKeepAlive(true);
        mainHandler.post(() -> {
            try {
                // Malformed base64 throws here and is rejected below as OVERLAY_FAILED.
                byte[] bytes = Base64.decode(overlayB64, Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray gives null for bytes that are not an image it can decode, which
                // is turned into a rejection.
                if (bm == null) throw new Exception("bad overlay bitmap");
                // A static overlay draws the same bitmap on every frame for the whole video.
                BitmapOverlay overlay = BitmapOverlay.createStaticBitmapOverlay(bm);
                OverlayEffect overlayEffect = new OverlayEffect(ImmutableList.of(overlay));
                List<Effect> videoFx = new ArrayList<>();
                videoFx.add(overlayEffect);
                // No audio processors, so the audio is only re-encoded to AAC; the overlay is the
                // only video effect.
                Effects effects = new Effects(new ArrayList<>(), videoFx);
                MediaItem videoItem =
                    MediaItem.fromUri(Uri.fromFile(new File(videoPath)));
                EditedMediaItem edited = new EditedMediaItem.Builder(videoItem)
                    .setEffects(effects).build();
                Transformer transformer = new Transformer.Builder(getContext())
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult result) {
                            JSObject ret = new JSObject();
                            ret.put("path", out.getAbsolutePath());
                            call.resolve(ret);
                        }
                        @Override
                        public void onError(Composition composition, ExportResult result, ExportException e) {
                            call.reject("OVERLAY_FAILED: " + e.getMessage());
                        }
                    })
                    .build();
                transformer.start(edited, out.getAbsolutePath());
                // Reported as phase "process", the same phase name processScrollVideo uses.
                pollProgress(transformer, "process", 1, 1);
            } catch (Exception e) {
                call.reject("OVERLAY_FAILED: " + e.getMessage());
            }
        });
    }

    // ── Trim: keep only [startMs, endMs) of the video ─────────────────────────

    @PluginMethod
    public void trimVideo(PluginCall call) {
        String videoPath = call.getString("path");
        Integer s = call.getInt("startMs", 0);
        Integer e = call.getInt("endMs", 0);
        long startMs = s != null ? s : 0;
        long endMs   = e != null ? e : 0;
        // A missing endMs defaults to 0, so it is rejected like any end not after the start, e.g.
        // start 2000 with end 2000.
        if (videoPath == null || endMs <= startMs) { call.reject("BAD_ARGS"); return; }

        final File out = new File(outDir(), "trim_" + System.currentTimeMillis() + ".mp4");
        call.setKeepAlive(true);
        mainHandler.post(() -> {
            try {
                // The clipping config makes the Transformer read only the window from startMs to
                // endMs of the source.
                MediaItem clip = new MediaItem.Builder()
                    .setUri(Uri.fromFile(new File(videoPath)))
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(startMs)
                        .setEndPositionMs(endMs)
                        .build())
                    .build();
                Transformer transformer = new Transformer.Builder(getContext())
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult result) {
                            JSObject ret = new JSObject();
                            ret.put("path", out.getAbsolutePath());
                            call.resolve(ret);
                        }
                        @Override
                        public void onError(Composition composition, ExportResult result, ExportException ex) {
                            call.reject("TRIM_FAILED: " + ex.getMessage());
                        }
                    })
                    .build();
                EditedMediaItem edited = new EditedMediaItem.Builder(clip).build();
                transformer.start(edited, out.getAbsolutePath());
                pollProgress(transformer, "process", 1, 1);
            } catch (Exception ex) {
                call.reject("TRIM_FAILED: " + ex.getMessage());
            }
        });
    }

    // ── Cut: keep only the given ranges and stitch them together in ONE
    //    transform. keepRanges = [[startMs,endMs], ...] of what to KEEP, in
    //    order; empty or reversed ranges are skipped.

    @PluginMethod
    public void removeSegments(PluginCall call) {
        String videoPath = call.getString("videoPath");
        JSArray ranges = call.getArray("keepRanges");
        if (videoPath == null || ranges == null) { call.reject("BAD_ARGS"); return; }

        List<long[]> keep = new ArrayList<>();
        try {
            for (int i = 0; i < ranges.length(); i++) {
                // Each element must be an array of at least two numbers; anything else throws and
                // rejects the whole call with BAD_RANGES.
                JSONArray r = ranges.getJSONArray(i);
                long s = r.getLong(0), e = r.getLong(1);
                // Reversed or empty ranges such as [5000,3000] or [4000,4000] are dropped;
                // overlapping ranges are both kept, so the overlap appears twice.
                if (e > s) keep.add(new long[]{ s, e });
            }
        } catch (Exception ex) { call.reject("BAD_RANGES: " + ex.getMessage()); return; }
        // After filtering, at least one range must remain; otherwise there is nothing to export
        // and the call rejects with NO_RANGES.
        if (keep.isEmpty()) { call.reject("NO_RANGES"); return; }

        final File out = new File(outDir(), "cut_" + System.currentTimeMillis() + ".mp4");
        call.setKeepAlive(true);
        mainHandler.post(() -> {
            try {
                Uri uri = Uri.fromFile(new File(videoPath));
                List<EditedMediaItem> segs = new ArrayList<>();
                // Clips are built in the order the ranges were given, which is also their order in
                // the output.
                for (long[] k : keep) {
                    MediaItem clip = new MediaItem.Builder()
                        .setUri(uri)
                        .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(k[0]).setEndPositionMs(k[1]).build())
                        .build();
                    segs.add(new EditedMediaItem.Builder(clip).build());
                }
                // A single sequence plays its items back to back, which is what stitches the kept
                // ranges together.
                EditedMediaItemSequence seq = new EditedMediaItemSequence.Builder(segs).build();
                List<EditedMediaItemSequence> seqs = new ArrayList<>();
                seqs.add(seq);
                Transformer transformer = new Transformer.Builder(getContext())
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult result) {
                            JSObject ret = new JSObject();
                            ret.put("path", out.getAbsolutePath());
                            call.resolve(ret);
                        }
                        @Override
                        public void onError(Composition composition, ExportResult result, ExportException ex) {
                            call.reject("CUT_FAILED: " + ex.getMessage());
                        }
                    })
                    .build();
                transformer.start(new Composition.Builder(seqs).build(), out.getAbsolutePath());
                // Reported as phase "cut", one progress stream for the whole composition.
                pollProgress(transformer, "cut", 1, 1);
            } catch (Exception ex) {
                call.reject("CUT_FAILED: " + ex.getMessage());
            }
        });
    }

    // ── Concat: stitch clips into ONE video in a single Transformer
    //    composition. startMs/endMs optionally mark which part of each clip to
    //    keep. Every clip is scaled to fit the target width/height.

    @PluginMethod
    public void concatVideos(PluginCall call) {
        JSArray clips = call.getArray("clips");
        if (clips == null || clips.length() == 0) { call.reject("NO_CLIPS"); return; }
        int W = call.getInt("width", 720);
        int H = call.getInt("height", 1280);

        List<long[]>   ranges = new ArrayList<>(); // [clipStart, clipEnd] per clip (-1 = whole video)
        List<String>   paths  = new ArrayList<>();
        try {
            for (int i = 0; i < clips.length(); i++) {
                JSONObject c = clips.getJSONObject(i);
                paths.add(c.getString("path"));
                // A missing startMs or endMs is stored as -1, which the loop below reads as "use
                // the whole clip".
                long s = c.has("startMs") ? c.getLong("startMs") : -1;
                long e = c.has("endMs")   ? c.getLong("endMs")   : -1;
                ranges.add(new long[]{ s, e });
            }
        } catch (Exception ex) { call.reject("BAD_CLIPS: " + ex.getMessage()); return; }

        final File out = new File(outDir(), "concat_" + System.currentTimeMillis() + ".mp4");
        call.setKeepAlive(true);
        mainHandler.post(() -> {
            try {
                List<Effect> videoFx = new ArrayList<>();
                // One Presentation shared by every clip scales each frame into W by H while
                // keeping its aspect ratio and padding the rest, e.g. 1920x1080 becomes a 720x405
                // picture inside a 720x1280 frame.
                videoFx.add(Presentation.createForWidthAndHeight(W, H, Presentation.LAYOUT_SCALE_TO_FIT));
                Effects effects = new Effects(new ArrayList<>(), videoFx);

                List<EditedMediaItem> items = new ArrayList<>();
                for (int i = 0; i < paths.size(); i++) {
                    Uri uri = Uri.fromFile(new File(paths.get(i)));
                    long[] cs = ranges.get(i);
                    MediaItem.Builder b = new MediaItem.Builder().setUri(uri);
                    // Clipping applies only with a non-negative start and an end after it; only
                    // startMs given (end -1) or start 3000 with end 1000 both use the whole clip.
                    if (cs[0] >= 0 && cs[1] > cs[0]) {
                        b.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(cs[0]).setEndPositionMs(cs[1]).build());
                    }
                    // Every item gets the same Effects object, so all clips end up at the same
                    // output size.
                    items.add(new EditedMediaItem.Builder(b.build()).setEffects(effects).build());
                }
                EditedMediaItemSequence seq = new EditedMediaItemSequence.Builder(items).build();
                List<EditedMediaItemSequence> seqs = new ArrayList<>();
                seqs.add(seq);

                Transformer transformer = new Transformer.Builder(getContext())
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult result) {
                            JSObject ret = new JSObject();
                            ret.put("path", out.getAbsolutePath());
                            call.resolve(ret);
                        }
                        @Override
                        public void onError(Composition composition, ExportResult result, ExportException ex) {
                            call.reject("CONCAT_FAILED: " + ex.getMessage());
                        }
                    })
                    .build();
                transformer.start(new Composition.Builder(seqs).build(), out.getAbsolutePath());
                // Reported as phase "concat", segment 1 of 1, even when many clips are joined.
                pollProgress(transformer, "concat", 1, 1);
            } catch (Exception ex) {
                call.reject("CONCAT_FAILED: " + ex.getMessage());
            }
        });
    }

    // ── Split: cut a video into consecutive segments of segmentMs each. Each part
    //    is re-encoded via a Transformer clipping config (same pipeline as trim).
    //    Runs segments SEQUENTIALLY, one Transformer at a time.

    @PluginMethod
    public void splitVideo(PluginCall call) {
        String path = call.getString("path");
        Integer segInt = call.getInt("segmentMs", 60000);
        long segmentMs = segInt != null ? segInt : 60000;
        if (path == null) { call.reject("NO_PATH"); return; }

        long durationMs;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            // A missing duration makes parseLong throw, which rejects with INFO_FAILED before any
            // part is exported.
            durationMs = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            call.reject("INFO_FAILED: " + e.getMessage()); return;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }

        // The part count rounds up, e.g. 150000 ms with 60000 ms parts gives 3 parts: 0-60000,
        // 60000-120000 and 120000-150000; a zero duration still yields one part.
        int count = Math.max(1, (int) Math.ceil(durationMs / (double) segmentMs));
        final List<String> outPaths = new ArrayList<>();
        // One stamp shared by all parts gives them a common file name prefix.
        final long stamp = System.currentTimeMillis();

        call.setKeepAlive(true);
        // Starts the chain at index 0; each part's completion listener starts the next part.
        runSegment(call, path, segmentMs, durationMs, 0, count, outPaths, stamp);
    }

    private void runSegment(PluginCall call, String path, long segmentMs, long durationMs,
                            final int i, int count, List<String> outPaths, long stamp) {
        // The base case runs once all parts succeeded and resolves with their paths in part order.
        if (i >= count) {
            JSArray arr = new JSArray();
            for (String p : outPaths) arr.put(p);
            JSObject ret = new JSObject();
            ret.put("paths", arr);
            call.resolve(ret);
            return;
        }
        // The start is a whole multiple of segmentMs and the end is clamped to the duration, so
        // only the last part can be shorter.
        final long start = i * segmentMs;
        final long end   = Math.min(durationMs, start + segmentMs);
        // The part number is 1-based and padded to two digits (part 3 gives "_03", part 100 gives
        // "_100"); Locale.ROOT keeps the digits ASCII on every device locale.
        final File out   = new File(outDir(),
            String.format(Locale.ROOT, "part_%d_%02d.mp4", stamp, i + 1));
        mainHandler.post(() -> {
            try {
                MediaItem clip = new MediaItem.Builder()
                    .setUri(Uri.fromFile(new File(path)))
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(start).setEndPositionMs(end).build())
                    .build();
                Transformer transformer = new Transformer.Builder(getContext())
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult result) {
                            // A path is added only after its export completes, and the next part
                            // starts from this callback, so one Transformer runs at a time.
                            outPaths.add(out.getAbsolutePath());
                            runSegment(call, path, segmentMs, durationMs, i + 1, count, outPaths, stamp);
                        }
                        @Override
                        public void onError(Composition composition, ExportResult result, ExportException ex) {
                            // The first failing part ends the call, naming its 1-based number;
                            // parts already written are not listed in the rejection.
                            call.reject("SPLIT_FAILED (part " + (i + 1) + "): " + ex.getMessage());
                        }
                    })
                    .build();
                EditedMediaItem edited = new EditedMediaItem.Builder(clip).build();
                transformer.start(edited, out.getAbsolutePath());
                // Progress events carry this part's 1-based number and the total count.
                pollProgress(transformer, "split", i + 1, count);
            } catch (Exception ex) {
                call.reject("SPLIT_FAILED: " + ex.getMessage());
            }
        });
    }

    // ── Share sheet ───────────────────────────────────────────────────────────

    @PluginMethod
    public void shareFiles(PluginCall call) {
        try {
            JSArray paths  = call.getArray("paths");
            // The MIME type applies to every shared file; it defaults to video/mp4.
            String mime    = call.getString("mime", "video/mp4");
            if (paths == null || paths.length() == 0) { call.reject("NO_PATHS"); return; }

            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < paths.length(); i++) {
                File f = new File(paths.getString(i));
                // Paths whose files do not exist are skipped without error; NOT_FOUND comes only
                // when none remain.
                if (!f.exists()) continue;
                // The authority must match a FileProvider declared by the app; a file outside its
                // configured paths throws and rejects with SHARE_FAILED.
                Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", f);
                uris.add(uri);
            }
            if (uris.isEmpty()) { call.reject("NOT_FOUND"); return; }

            Intent intent;
            // One file uses ACTION_SEND with a single Uri; two or more use ACTION_SEND_MULTIPLE
            // with the Uri list.
            if (uris.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            intent.setType(mime);
            // Without this flag the receiving app could not open the content Uris.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(Intent.createChooser(intent, null));
            // The call resolves once the chooser is shown, not when the user finishes sharing.
            call.resolve();
        } catch (JSONException e) {
            // A non-string entry in the paths array throws JSONException and rejects with
            // BAD_ARGS.
            call.reject("BAD_ARGS: " + e.getMessage());
        } catch (Exception e) {
            call.reject("SHARE_FAILED: " + e.getMessage());
        }
    }

    @PluginMethod
    public void saveToGallery(PluginCall call) {
        String path = call.getString("path");
        String mime = call.getString("mime", "video/mp4");
        if (path == null) { call.reject("NO_PATH"); return; }
        File file = new File(path);
        if (!file.exists()) { call.reject("NOT_FOUND"); return; }
        // Any MIME starting with "video" selects the video branch of MediaSaver.save; every other
        // type is passed as not a video.
        boolean isVideo = mime.startsWith("video");
        // The save runs on a background thread and the call is answered from there.
        new Thread(() -> {
            try {
                MediaSaver.save(getContext(), file, isVideo);
                call.resolve();
            } catch (Exception e) {
                call.reject("SAVE_FAILED: " + e.getMessage());
            }
        }).start();
    }
}
