/*
 * Exposes a channel list to Android Auto as a browsable, searchable media library and plays the
 * chosen channel as audio only. The list comes from auto.json in the app's files folder, which
 * data() parses into a Data snapshot and caches until the file's modification time changes or
 * dataChanged() clears it. Browsing, search and item lookups all build MediaItems whose ids
 * ("c/<folder>/<index>") encode the source folder, so resolve() can rebuild that folder as the
 * play queue. One ExoPlayer, built in onCreate, backs the session; a listener on it saves the last
 * played id for resumption and retries a failing channel once with another user agent.
 */
package com.welvalix.zappa;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaConstants;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android Auto: navegación e inicio de reproducción en el propio coche (biblioteca + búsqueda).
 *  Solo audio, UA ExoPlayer con reintento VLC y FFmpeg si está disponible; la lista se lee de auto.json. */
public class ZappaAutoService extends MediaLibraryService {

    /**
     * User agent set on the shared HTTP factory for the single retry that onPlayerError allows per
     * channel.
     */
    private static final String VLC_UA = "VLC/3.0.20 LibVLC/3.0.20";

    // ── datos parseados de auto.json ──
    static final class Ch { String name, logo, url, group; }
    /**
     * Snapshot of auto.json. fav, rec and each gCh entry hold indexes into ch, not copies; gName
     * and gCh are parallel lists, so group g is gName.get(g) with channels gCh.get(g).
     */
    static final class Data {
        String ua = "", list = "", msg = "";
        final List<Ch> ch = new ArrayList<>();
        int[] fav = new int[0], rec = new int[0];
        final List<String> gName = new ArrayList<>();
        final List<int[]> gCh = new ArrayList<>();
    }

    // ── estado ──
    private static volatile ZappaAutoService instance;
    /**
     * Created in onCreate and released in onDestroy; null outside that span, which onTaskRemoved
     * checks.
     */
    private ExoPlayer player;
    private MediaLibrarySession session;
    /**
     * Shared by every media source the player creates, so changing its user agent affects the next
     * connection of whatever is loading.
     */
    private DefaultHttpDataSource.Factory http;
    /**
     * True once the current item has used its retry; reset on every item transition.
     */
    private boolean retried = false;
    private Data data;            // caché parseada de auto.json
    /**
     * Starts at -1 so the first data() call always parses, even when the file is missing and its
     * stamp is 0.
     */
    private long dataStamp = -1;  // lastModified del auto.json con el que se parseó

    /**
     * A null array gives an empty result; non-numeric entries become 0 through optInt.
     */
    private static int[] ints(JSONArray a) {
        if (a == null) return new int[0];
        int[] r = new int[a.length()];
        for (int i = 0; i < r.length; i++) r[i] = a.optInt(i);
        return r;
    }

    /** Lee y parsea auto.json (cacheado por lastModified; dataChanged() invalida la caché). */
    private Data data() {
        // A missing file gets stamp 0, which skips parsing and caches an empty Data, so the root
        // shows the "open the app" folder.
        File f = new File(getFilesDir(), "auto.json");
        long stamp = f.exists() ? f.lastModified() : 0;
        if (data != null && stamp == dataStamp) return data;
        Data d = new Data();
        if (stamp > 0) {
            try {
                // read() may return fewer bytes than asked, so this loops until the buffer is full
                // or the stream ends.
                byte[] buf = new byte[(int) f.length()];
                try (FileInputStream in = new FileInputStream(f)) {
                    int off = 0;
                    while (off < buf.length) {
                        int r = in.read(buf, off, buf.length - off);
                        if (r <= 0) break;
                        off += r;
                    }
                }
                JSONObject o = new JSONObject(new String(buf, "UTF-8"));
                d.ua = o.optString("ua", "");
                d.list = o.optString("list", "");
                d.msg = o.optString("msg", "");
                JSONArray chs = o.optJSONArray("ch");
                if (chs != null) for (int i = 0; i < chs.length(); i++) {
                    JSONObject c = chs.getJSONObject(i);
                    Ch ch = new Ch();
                    // Short JSON keys: n name, l logo, u url, g group; only the name has a
                    // non-empty default.
                    ch.name = c.optString("n", "Canal"); ch.logo = c.optString("l", "");
                    ch.url = c.optString("u", ""); ch.group = c.optString("g", "");
                    d.ch.add(ch);
                }
                d.fav = ints(o.optJSONArray("fav"));
                d.rec = ints(o.optJSONArray("rec"));
                JSONArray gs = o.optJSONArray("groups");
                if (gs != null) for (int i = 0; i < gs.length(); i++) {
                    JSONObject g = gs.getJSONObject(i);
                    // Each group object gives its name under "n" and its channel indexes under
                    // "c".
                    d.gName.add(g.optString("n", "")); d.gCh.add(ints(g.optJSONArray("c")));
                }
            } catch (Exception e) { /* lista vacía */ }
        }
        // Whatever was parsed before an exception stays in d and is cached under this stamp, so a
        // broken file is not re-read until it changes.
        data = d;
        dataStamp = stamp;
        return d;
    }

    /** La lista cambió: invalidar caché y refrescar las carpetas del Auto. */
    static void dataChanged() {
        // Read once into a local so a concurrent onDestroy clearing instance cannot null it
        // mid-call.
        ZappaAutoService s = instance;
        if (s == null) return;
        // Posted to the main thread before touching the session; the data field is nulled there so
        // the next data() re-parses even if lastModified did not change.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (s.session == null) return;
            s.data = null;
            for (String id : new String[]{"root", "fav", "rec", "grp"})
                s.session.notifyChildrenChanged(id, Integer.MAX_VALUE, null);
        });
    }

    /* ───────────────── navegación ───────────────── */

    private static MediaItem folder(String id, String title, int type) {
        // Browsable, non-playable entry; used for the root, the three top folders and each group
        // folder.
        return new MediaItem.Builder().setMediaId(id).setMediaMetadata(
                new MediaMetadata.Builder().setTitle(title).setIsBrowsable(true)
                        .setIsPlayable(false).setMediaType(type).build()).build();
    }

    private MediaItem channel(Data d, int idx, String folderId) {
        // idx must already be inside d.ch; callers filter out-of-range indexes first.
        Ch c = d.ch.get(idx);
        MediaMetadata.Builder md = new MediaMetadata.Builder()
                .setTitle(c.name).setDisplayTitle(c.name).setArtist(c.group).setSubtitle(c.group)
                .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_TV_CHANNEL);
        // An empty logo leaves no artwork rather than parsing an empty URI.
        if (!c.logo.isEmpty()) md.setArtworkUri(Uri.parse(c.logo));
        MediaItem.Builder b = new MediaItem.Builder()
                .setMediaId("c/" + folderId + "/" + idx)
                .setMediaMetadata(md.build())
                .setUri(c.url);
        // Pista de formato solo para HLS y MPEG-TS reconocibles por la URL.
        String ul = c.url.toLowerCase();
        // Example: ".../live/user/pass/123" or ".../a.ts?x=1" is tagged MPEG-TS; any other URL is
        // left for the player to detect.
        if (ul.contains(".m3u8")) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if (ul.matches(".*/live/[^?]*/\\d+(\\?.*)?$") || ul.matches(".*\\.ts(\\?.*)?$"))
            b.setMimeType(MimeTypes.VIDEO_MP2T);
        return b.build();
    }

    /**
     * Maps an internal folder id to channel indexes: "fav", "rec", "g<n>" for group n, or
     * "s:<query>" for a search run fresh on each call.
     */
    private int[] folderChannels(Data d, String folderId) {
        if ("fav".equals(folderId)) return d.fav;
        if ("rec".equals(folderId)) return d.rec;
        if (folderId.startsWith("g")) {
            try {
                // A non-numeric or out-of-range group number falls through to the empty result.
                int g = Integer.parseInt(folderId.substring(1));
                if (g >= 0 && g < d.gCh.size()) return d.gCh.get(g);
            } catch (Exception ignored) {}
        }
        if (folderId.startsWith("s:")) return search(d, folderId.substring(2));
        return new int[0];
    }

    /**
     * Answers a browse request for one parent id; the root shows a single "empty" folder with the
     * message from auto.json (or a default hint) when there are no channels.
     */
    private List<MediaItem> children(Data d, String parentId) {
        List<MediaItem> out = new ArrayList<>();
        if ("root".equals(parentId)) {
            if (d.ch.isEmpty()) {
                out.add(folder("empty", d.msg.isEmpty() ? "Abre Zappa en el móvil para cargar tu lista" : d.msg,
                        MediaMetadata.MEDIA_TYPE_FOLDER_MIXED));
                return out;
            }
            out.add(folder("fav", "Favoritos", MediaMetadata.MEDIA_TYPE_FOLDER_TV_CHANNELS));
            out.add(folder("rec", "Recientes", MediaMetadata.MEDIA_TYPE_FOLDER_TV_CHANNELS));
            out.add(folder("grp", "Canales", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED));
            return out;
        }
        if ("grp".equals(parentId)) {
            for (int g = 0; g < d.gName.size(); g++)
                out.add(folder("g/" + g, d.gName.get(g) + " · " + d.gCh.get(g).length,
                        MediaMetadata.MEDIA_TYPE_FOLDER_TV_CHANNELS));
            return out;
        }
        String fid = parentId.startsWith("g/") ? "g" + parentId.substring(2) : parentId;
        for (int idx : folderChannels(d, fid)) {
            // Indexes pointing past the channel list are skipped rather than failing the whole
            // folder.
            if (idx < 0 || idx >= d.ch.size()) continue;
            out.add(channel(d, idx, fid));
        }
        return out;
    }

    /* ───────────────── búsqueda ───────────────── */

    private static String norm(String s) {
        // NFD splits accented letters so the mark removal drops the accent: "Canción Uno!" becomes
        // "cancion uno".
        String x = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD);
        return x.replaceAll("\\p{M}", "").toLowerCase()
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Coincidencia difusa: equivalencia exacta, prefijo y contiene (acentos/mayúsculas ignorados). */
    private int[] search(Data d, String query) {
        // Strips a leading spoken verb and a trailing " en zappa"/" on zappa", so "Reproduce
        // Cadena Ser en Zappa" searches for "cadena ser".
        String q = norm(query).replaceAll("^(pon|poner|reproduce|escuchar|escucha|play) ", "")
                .replaceAll(" (en|on) zappa$", "").trim();
        if (q.isEmpty()) return new int[0];
        List<Integer> exact = new ArrayList<>(), partial = new ArrayList<>();
        // Stops scanning after 50 matches in total, so at most 50 indexes are returned, in list
        // order within each tier.
        for (int i = 0; i < d.ch.size() && exact.size() + partial.size() < 50; i++) {
            String n = norm(d.ch.get(i).name);
            // Names starting with the query go into the first tier; names that only contain it
            // elsewhere go into the second, which is appended after.
            if (n.equals(q) || n.startsWith(q + " ") || n.startsWith(q)) exact.add(i);
            else if (n.contains(q)) partial.add(i);
        }
        exact.addAll(partial);
        int[] r = new int[exact.size()];
        for (int i = 0; i < r.length; i++) r[i] = exact.get(i);
        return r;
    }

    /* ───────────────── resolución de items → reproducción ───────────────── */

    private static <T> ImmutableList<T> page(List<T> all, int page, int pageSize) {
        // Negative pages count as 0 and a page size below 1 as 1 for the offset: page 2 of size 20
        // starts at item 40.
        int from = Math.max(0, page) * Math.max(1, pageSize);
        if (from >= all.size()) return ImmutableList.of();
        return ImmutableList.copyOf(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    /** De un id navegable (c/<folder>/<idx>) monta la COLA de la carpeta (para next/prev). */
    private MediaSession.MediaItemsWithStartPosition resolve(List<MediaItem> requested, int startIndex) {
        // Three single-item cases pick a folder and a target channel: a channel id, a voice or
        // text search query, or neither, which starts the first recent channel or else the first
        // favourite.
        Data d = data();
        if (requested.size() == 1) {
            MediaItem one = requested.get(0);
            String id = one.mediaId;
            String query = one.requestMetadata.searchQuery;
            String folderId;
            int idx = -1;
            if (id != null && id.startsWith("c/")) {
                // Splits on the last slash, so a search folder such as "s:ac/dc" keeps its inner
                // slash.
                int s = id.lastIndexOf('/');
                folderId = id.substring(2, s);
                try { idx = Integer.parseInt(id.substring(s + 1)); } catch (Exception ignored) {}
            } else if (query != null && !query.isEmpty()) {
                folderId = "s:" + query;
                int[] hits = search(d, query);
                if (hits.length > 0) idx = hits[0];
            } else {
                folderId = d.rec.length > 0 ? "rec" : "fav";
                int[] hits = folderChannels(d, folderId);
                if (hits.length > 0) idx = hits[0];
            }
            if (idx >= 0 && idx < d.ch.size()) {
                // The whole folder becomes the queue with the chosen channel as start; e.g. fav
                // [5, 2, 9] with index 2 gives three items starting at position 1.
                int[] hits = folderChannels(d, folderId);
                List<MediaItem> queue = new ArrayList<>();
                int start = 0;
                for (int h : hits) {
                    if (h < 0 || h >= d.ch.size()) continue;
                    if (h == idx) start = queue.size();
                    queue.add(channel(d, h, folderId));
                }
                // If the folder no longer lists the channel's index at all, the channel alone is
                // queued and start stays 0.
                if (queue.isEmpty()) queue.add(channel(d, idx, folderId));
                return new MediaSession.MediaItemsWithStartPosition(queue, start, C.TIME_UNSET);
            }
        }
        // Ids "c/..." sueltos.
        List<MediaItem> resolved = new ArrayList<>();
        for (MediaItem m : requested) {
            String id = m.mediaId;
            if (id == null || !id.startsWith("c/")) continue;
            int s = id.lastIndexOf('/');
            try {
                int idx = Integer.parseInt(id.substring(s + 1));
                if (idx < 0 || idx >= d.ch.size()) continue;
                resolved.add(channel(d, idx, id.substring(2, s)));
            } catch (Exception ignored) {}
        }
        // The start index is clamped into the resolved list; with an empty list it comes out as 0.
        return new MediaSession.MediaItemsWithStartPosition(resolved,
                Math.max(0, Math.min(startIndex, resolved.size() - 1)), C.TIME_UNSET);
    }

    /* ───────────────── ciclo del servicio ───────────────── */

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Redirects between http and https are allowed, and slow servers fail after 15 s to
        // connect or 20 s without data.
        http = new DefaultHttpDataSource.Factory()
                .setUserAgent("Zappa/3.3 (Linux; Android) ExoPlayer")
                .setAllowCrossProtocolRedirects(true)        // redirecciones entre http y https
                .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000);
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        try {
            // The FFmpeg extension is switched on only when its native library loads; any error
            // from the check is swallowed so the player still builds with the default decoders.
            if (FfmpegLibrary.isAvailable()) renderers.setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        } catch (Throwable ignored) {}
        // Extra TS flags let the extractor handle streams whose keyframes are not marked as IDR,
        // find access units itself and read HDMV DTS audio.
        DefaultExtractorsFactory ext = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                        | DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS);
        player = new ExoPlayer.Builder(this, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http, ext))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15_000, 50_000, 1_500, 3_000).build())
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        // Solo audio: apagar la pista de vídeo y preferir audio en español.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .setPreferredAudioLanguages("es", "spa", "esp")
                .build());
        // The listener runs on the player's thread, which is also where retried and the user agent
        // are changed.
        player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                retried = false;
                // Each new channel starts on the default user agent after a retry may have
                // switched it.
                http.setUserAgent("Zappa/3.3 (Linux; Android) ExoPlayer");
                // The saved id is what onPlaybackResumption hands back to resolve().
                if (item != null) getSharedPreferences("zappa.auto", MODE_PRIVATE)
                        .edit().putString("last", item.mediaId).apply();
            }
            @Override public void onPlayerError(PlaybackException error) {
                // Un reintento por canal con UA de VLC; el canal siguiente vuelve al default.
                if (!retried) {
                    retried = true;
                    http.setUserAgent(VLC_UA);
                    // prepare() then play() reloads the same item through the factory, now using
                    // the alternate user agent; a second error on that item is left alone.
                    player.prepare();
                    player.play();
                }
            }
        });
        PendingIntent sessionIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaLibrarySession.Builder(this, player, new Callback())
                .setSessionActivity(sessionIntent)
                .build();
    }

    /**
     * Every controller, car or phone, gets the same session.
     */
    @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override public void onTaskRemoved(@Nullable Intent rootIntent) {
        // Deslizar la app: parar si no suena; si suena, el servicio sigue (audio en segundo plano).
        if (player == null || !player.getPlayWhenReady() || player.getMediaItemCount() == 0) {
            // Stops the service when nothing is queued or playback is paused; otherwise it keeps
            // playing in the background.
            stopSelf();
        }
    }

    @Override public void onDestroy() {
        // Cleared first so dataChanged() stops posting to a session that is about to be released.
        instance = null;
        if (session != null) { session.release(); session = null; }
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    /* ───────────────── callback de la biblioteca ───────────────── */

    private final class Callback implements MediaLibrarySession.Callback {

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession s, MediaSession.ControllerInfo ci, @Nullable LibraryParams params) {
            // Extras que activan la búsqueda y los estilos de contenido del Auto.
            Bundle extras = new Bundle();
            // These extras tell Android Auto that search is supported and how to lay out items:
            // browsable items as a list, playable items as a grid.
            extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM);
            return Futures.immediateFuture(LibraryResult.ofItem(
                    folder("root", "Zappa", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED),
                    new LibraryParams.Builder().setExtras(extras).build()));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession s, MediaSession.ControllerInfo ci, String parentId,
                int page, int pageSize, @Nullable LibraryParams params) {
            // Each page is cut from the full child list, which is rebuilt from the cached Data on
            // every request.
            return Futures.immediateFuture(LibraryResult.ofItemList(
                    page(children(data(), parentId), page, pageSize), params));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession s, MediaSession.ControllerInfo ci, String mediaId) {
            // Un id de carpeta devuelve esa carpeta, no el canal de la reproducción sin id.
            if (!mediaId.startsWith("c/")) {
                // Folder ids are matched against the root entries, the group folders and the root
                // itself; anything else is a bad-value error.
                Data d = data();
                List<MediaItem> folders = new ArrayList<>(children(d, "root"));
                folders.addAll(children(d, "grp"));
                folders.add(folder("root", "Zappa", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED));
                for (MediaItem f : folders) if (f.mediaId.equals(mediaId)) return Futures.immediateFuture(LibraryResult.ofItem(f, null));
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
            }
            // A channel id goes through resolve(), and the item at its start index is the
            // requested channel with its folder-based id.
            MediaSession.MediaItemsWithStartPosition r =
                    resolve(ImmutableList.of(new MediaItem.Builder().setMediaId(mediaId).build()), 0);
            if (r.mediaItems.isEmpty()) return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
            return Futures.immediateFuture(LibraryResult.ofItem(r.mediaItems.get(r.startIndex), null));
        }

        // Suscripción a cualquier carpeta: sin suscripción el aviso de dataChanged() no llega al
        // coche.
        @Override
        public ListenableFuture<LibraryResult<Void>> onSubscribe(
                MediaLibrarySession s, MediaSession.ControllerInfo ci, String parentId, @Nullable LibraryParams params) {
            return Futures.immediateFuture(LibraryResult.ofVoid());
        }

        @Override
        public ListenableFuture<LibraryResult<Void>> onSearch(
                MediaLibrarySession s, MediaSession.ControllerInfo ci, String query, @Nullable LibraryParams params) {
            // Only the match count is reported here; the car then fetches the items through
            // onGetSearchResult.
            s.notifySearchResultChanged(ci, query, search(data(), query).length, params);
            return Futures.immediateFuture(LibraryResult.ofVoid());
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                MediaLibrarySession s, MediaSession.ControllerInfo ci, String query,
                int page, int pageSize, @Nullable LibraryParams params) {
            Data d = data();
            List<MediaItem> out = new ArrayList<>();
            // Results carry the "s:<query>" folder, so choosing one queues the full search result
            // list through resolve().
            for (int idx : search(d, query)) out.add(channel(d, idx, "s:" + query));
            return Futures.immediateFuture(LibraryResult.ofItemList(page(out, page, pageSize), params));
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession s, MediaSession.ControllerInfo ci, List<MediaItem> mediaItems,
                int startIndex, long startPositionMs) {
            // Canal nuevo: el UA por defecto vuelve antes de que el reproductor cree la fuente
            // (onMediaItemTransition llega tarde para eso).
            http.setUserAgent("Zappa/3.3 (Linux; Android) ExoPlayer");
            // Single requests are expanded into their folder queue; the requested start position
            // is not used and playback starts at the default position.
            return Futures.immediateFuture(resolve(mediaItems, startIndex));
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession s, MediaSession.ControllerInfo ci, List<MediaItem> mediaItems) {
            // With several items resolve() returns only the valid channel ids, which are all
            // added.
            MediaSession.MediaItemsWithStartPosition r = resolve(mediaItems, 0);
            // Un solo canal añadido entra solo, no con toda su carpeta.
            if (mediaItems.size() == 1 && !r.mediaItems.isEmpty()) return Futures.immediateFuture(ImmutableList.of(r.mediaItems.get(r.startIndex)));
            return Futures.immediateFuture(r.mediaItems);
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession s, MediaSession.ControllerInfo ci) {
            // Reanudar el último canal oído.
            String last = getSharedPreferences("zappa.auto", MODE_PRIVATE).getString("last", "");
            // When nothing was saved the id is not a channel id, so resolve() falls back to the
            // first recent or favourite channel.
            return Futures.immediateFuture(resolve(ImmutableList.of(new MediaItem.Builder().setMediaId(last).build()), 0));
        }
    }
}
