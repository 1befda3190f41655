/*
 * Plays HLS streams by first fetching a base64-encoded JSON metadata document for the source on a
 * dedicated network thread, then building an ExoPlayer media source from the playlist URL it
 * contains. prepareSource reads side tracks from the source's meta, installs the shared cookie
 * manager and posts fetchMetadata to the network thread. requestMetadata fills mediaUrl,
 * decodedMeta and the inherited source fields, stores response cookies, and sends message 2 to the
 * player handler on success or message 1 carrying an ErrorInfo on failure. createMediaSource
 * relies on mediaUrl having been set by a successful fetch, and merges the HLS source with one
 * WebVTT source per track. mapError turns ExoPlayer failures into numeric codes by failure type
 * and HTTP status.
 */
package app.player2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import com.google.android.exoplayer2.source.MergingMediaSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.offline.OfflineHandle;

import app.meta.ErrorMessages;
import app.meta.MetaParser;

import app.util.LogUtil;
import app.watermark.Watermark;
import app.model.DownloadStore;

public final class VdoHlsPlayer extends BasePlayer {

  private static final String TAG = "VdoHls";

  /**
   * One manager shared by every instance; ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain
   * matches the server that sent them.
   */
  private static final CookieManager COOKIE_MANAGER = new CookieManager();

  static {
    COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * Blocking HTTP calls run here rather than on the caller's thread; the thread is started in the
   * constructor so its looper can back networkHandler.
   */
  private final HandlerThread networkThread = new HandlerThread(TAG + ":NetworkThread");
  private final Handler networkHandler;

  /**
   * Playlist URL from the metadata "url" field; null until a fetch succeeds and again after stop.
   */
  private String mediaUrl;
  /**
   * Decoded metadata JSON text, also handed to statsSink by reportMeta.
   */
  private String decodedMeta;

  public VdoHlsPlayer(Context context, SurfaceView outputView, OfflineHandle statsSink) {
    super(context, outputView, statsSink);
    networkThread.start();
    networkHandler = new Handler(networkThread.getLooper());
  }

  /**
   * Concatenates all lines without line separators and closes the reader even when reading fails;
   * a null stream makes the reader constructor throw NullPointerException, which the caller
   * catches.
   */
  private String readStream(InputStream in) throws IOException {
    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
    StringBuilder response = new StringBuilder();
    String line;
    try {
      while ((line = rd.readLine()) != null) {
        response.append(line);
      }
    } finally {
      rd.close();
    }
    return response.toString();
  }

  /**
   * Adds cookies to the store of the JVM-wide default CookieHandler, which installCookieHandler
   * sets before the fetch; only the first cookie parsed from each Set-Cookie header is kept, and
   * the null URI leaves it unbound to any address.
   */
  private void storeCookies(Map<String, List<String>> headerFields) {
    if (headerFields == null) {
      return;
    }

    CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();

    List<String> setCookieHeaders = headerFields.get("Set-Cookie");
    if (setCookieHeaders == null) {
      return;
    }
    for (String setValue : setCookieHeaders) {
      HttpCookie httpCookie = HttpCookie.parse(setValue).get(0);
      cookieManager.getCookieStore().add(null, httpCookie);
    }
  }

  /**
   * Reached on the player handler's thread through parseAnnotations; cues are dropped if no
   * listener is registered.
   */
  private void dispatchCues(Watermark[] cues) {
    if (subtitleListener != null) {
      subtitleListener.onTracksChanged(cues);
    }
  }

  /**
   * Runs on the network thread. On success requestMetadata sends its own message, so the early
   * return skips the send below; an IOException maps to code 5124 and a JSONException (bad body or
   * missing required field) to 3100, both with -1 as response code.
   */
  private void fetchMetadata(SourceInfo sourceInfo) {
    Message message;
    try {
      requestMetadata(sourceInfo.mediaSource.uri);
      return;
    } catch (IOException e) {
      LogUtil.error(TAG, "meta data error: " + Log.getStackTraceString(e));
      String errorMsg = ErrorMessages.get(5124);
      LoadErrorInfo loadErrorInfo =
          new LoadErrorInfo("IOException", -1, null, e.getMessage());
      ErrorInfo errorInfo = new ErrorInfo(5124, errorMsg, loadErrorInfo);
      message = handler.obtainMessage(1, errorInfo);
    } catch (JSONException e) {
      LogUtil.error(TAG, "meta data error: " + Log.getStackTraceString(e));
      String errorMsg = ErrorMessages.get(3100);
      LoadErrorInfo loadErrorInfo =
          new LoadErrorInfo("JSONException", -1, null, e.getMessage());
      ErrorInfo errorInfo = new ErrorInfo(3100, errorMsg, loadErrorInfo);
      message = handler.obtainMessage(1, errorInfo);
    }
    message.sendToTarget();
  }

  /**
   * Any decoding or parsing failure, or a missing "message" key, yields null, so the caller falls
   * back to the ErrorMessages text.
   */
  private static String extractErrorMessage(String errorResponse) {
    try {
      String base64Decoded = new String(Base64.decode(errorResponse, Base64.DEFAULT));
      JSONObject errorJsonObject = new JSONObject(base64Decoded);
      return errorJsonObject.getString("message");
    } catch (Exception ex) {
      return null;
    }
  }

  // Loads the base64-encoded JSON metadata for the source and posts the result to the player handler.
  private void requestMetadata(String sourceId) throws IOException, JSONException {
    // A system property can replace the default endpoint; the source id is appended as-is.
    String urlString = System.getProperty("app.hlsMetaUrl", "https://meta-api.example/a/?p=hls&o=") + sourceId;

    URL url = new URL(urlString);
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setRequestMethod("GET");

    // Calling getResponseCode sends the request and waits for the status line.
    int responseCode = con.getResponseCode();

    LogUtil.debug(TAG, "response code = " + responseCode);
    Message message;

    if (responseCode == HttpURLConnection.HTTP_OK) { // success
      BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
      StringBuilder response = new StringBuilder();
      String line;
      try {
        while ((line = rd.readLine()) != null) {
          response.append(line);
        }
      } finally {
        rd.close();
      }

      String responseStr = response.toString();
      String responseDecoded = new String(Base64.decode(responseStr, Base64.DEFAULT));
      LogUtil.debug("response_decoded", responseDecoded);
      decodedMeta = responseDecoded;

      JSONObject jsonObject = new JSONObject(responseDecoded);
      String targetUrl = jsonObject.getString("url");
      LogUtil.debug("targetUrl", targetUrl);
      mediaUrl = targetUrl;

      // getString throws JSONException when id or title is missing, which fetchMetadata reports as
      // 3100; description falls back to "NA".
      this.sourceId = jsonObject.getString("id");
      sourceTitle = jsonObject.getString("title");
      sourceDesc = jsonObject.has("description")
          ? jsonObject.getString("description")
          : "NA";
      // Duration arrives as a string of seconds, e.g. "95" gives 95000 ms in both sourceDuration
      // and the DownloadStore entry.
      int videoDuration = Integer.parseInt(jsonObject.getString("duration"));
      sourceDuration = videoDuration * 1000;
      currentTrack = new DownloadStore(1, this.sourceId, sourceTitle,
          sourceDesc, videoDuration * 1000);

      // Annotation and stats failures are logged and swallowed so they cannot stop the success
      // message from being sent.
      try {
        if (jsonObject.has("annotations")) {
          String annotations = jsonObject.getString("annotations");
          parseAnnotations(annotations);
        }
      } catch (Exception e) {
        LogUtil.error(TAG, Log.getStackTraceString(e));
      }

      try {
        reportMeta(decodedMeta);
      } catch (Exception e) {
        LogUtil.error(TAG, Log.getStackTraceString(e));
      }

      // Cookies are stored before the handler learns the metadata is ready, so they are in the
      // default store when playback requests start.
      storeCookies(con.getHeaderFields());
      message = handler.obtainMessage(2);
    } else {
      LogUtil.debug(TAG, "meta call failed: " + responseCode); //failed
      InputStream errorStream = con.getErrorStream();
      String errorResponse;
      try {
        errorResponse = readStream(errorStream);
      } catch (IOException | NullPointerException ex) {
        LogUtil.error(TAG, Log.getStackTraceString(ex));
        // A placeholder body is used when the error stream cannot be read, or there is none (an
        // error without a body).
        errorResponse = "metaError";
      }
      int errorCode;
      String remoteErrorMsg = null;
      // 4xx prefers the server's own message with code 5122; 5xx gives 5123; any other non-200
      // status, such as 204 or 302, gives 5120. Example: 503 yields ErrorMessages.get(5123) with
      // the raw body kept in the LoadErrorInfo.
      if (responseCode >= 400 && responseCode < 500) {
        remoteErrorMsg = extractErrorMessage(errorResponse);
        errorCode = 5122;
      } else if (responseCode >= 500 && responseCode < 600) {
        errorCode = 5123;
      } else {
        errorCode = 5120;
      }

      String errorMessage =
          remoteErrorMsg == null ? ErrorMessages.get(errorCode) : remoteErrorMsg;
      LoadErrorInfo loadErrorInfo =
          new LoadErrorInfo("metaError", responseCode, urlString, errorResponse);
      ErrorInfo errorInfo = new ErrorInfo(errorCode, errorMessage, loadErrorInfo);
      message = handler.obtainMessage(1, errorInfo);
    }

    message.sendToTarget();
  }

  /**
   * statsSink is optional; nothing is recorded without it.
   */
  private void reportMeta(String decodedMeta) {
    if (statsSink != null) {
      statsSink.record("hlsMeta", decodedMeta);
    }
  }

  /**
   * Cues are handed to the player handler so listeners are called off the network thread; an empty
   * result posts nothing.
   */
  private void parseAnnotations(String annotations) throws JSONException {
    final Watermark[] cues = LogUtil.parseSubtitles(annotations);
    if (cues.length == 0) {
      return;
    }
    handler.post(() -> dispatchCues(cues));
  }

  /**
   * Only installs the shared manager when no default exists, so an app-wide handler already in
   * place is kept and used by storeCookies.
   */
  private void installCookieHandler() {
    if (CookieHandler.getDefault() == null) {
      CookieHandler.setDefault(COOKIE_MANAGER);
    }
  }

  /**
   * For source errors, playlist URLs (containing "m3u8") map 4xx/5xx/other to 5132/5133/5130 and
   * other HTTP requests to 5112/5113/5110; a ParserException gives 6130. Example: a segment
   * answered with 403 yields 5112, while a connection failure without a status keeps originalCode
   * at -1 and falls to 5130 or 5110.
   */
  @Override
  protected ErrorInfo mapError(ExoPlaybackException error) {
    String errorMsg;
    String errorType;

    int errorCode;
    int originalCode = -1;
    String url = null;
    Exception exception;

    switch (error.type) {
      case ExoPlaybackException.TYPE_SOURCE:
        errorType = "source";
        exception = error.getSourceException();
        if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
          HttpDataSource.InvalidResponseCodeException codeException =
              (HttpDataSource.InvalidResponseCodeException) exception;
          originalCode = codeException.responseCode;
        }

        if (exception instanceof HttpDataSource.HttpDataSourceException) {
          HttpDataSource.HttpDataSourceException httpException =
              (HttpDataSource.HttpDataSourceException) exception;
          // A missing dataSpec or uri leaves url null, which routes the error to the non-playlist
          // codes.
          try {
            url = httpException.dataSpec.uri.toString();
          } catch (NullPointerException ignore) {
          }
        }

        if (exception instanceof HttpDataSource.HttpDataSourceException) {
          // Playlist requests get their own error codes
          if (url != null && url.contains("m3u8")) {
            if (originalCode >= 400 && originalCode < 500) {
              errorCode = 5132;
            } else if (originalCode >= 500 && originalCode < 600) {
              errorCode = 5133;
            } else {
              errorCode = 5130;
            }
          } else {
            if (originalCode >= 400 && originalCode < 500) {
              errorCode = 5112;
            } else if (originalCode >= 500 && originalCode < 600) {
              errorCode = 5113;
            } else {
              errorCode = 5110;
            }
          }
        } else if (exception instanceof ParserException) {
          errorCode = 6130;
        } else {
          errorCode = 5110;
        }

        break;

      case ExoPlaybackException.TYPE_RENDERER:
        errorType = "renderer";
        exception = error.getRendererException();
        // Decoder setup failures get 6122; every other renderer failure gets 6120.
        if (exception instanceof MediaCodecRenderer.DecoderInitializationException) {
          errorCode = 6122;
        } else {
          errorCode = 6120;
        }
        break;

      case ExoPlaybackException.TYPE_UNEXPECTED:
      default:
        errorType = "unexpected";
        exception = error.getUnexpectedException();
        // The surface check runs only on API 21 and above; otherwise the error is always 6101.
        boolean isSurfaceError =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isSurfaceError(exception);
        errorCode = isSurfaceError ? 6121 : 6101;
        break;
    }

    // The underlying exception's stack trace travels with the error info, or null when ExoPlayer
    // supplies none.
    LoadErrorInfo loadErrorInfo = new LoadErrorInfo(errorType, originalCode, url,
        exception != null ? Log.getStackTraceString(exception) : null);

    LogUtil.error(TAG, "epError: " + loadErrorInfo.toString() + "--" + Log.getStackTraceString(error));

    errorMsg = ErrorMessages.get(errorCode);
    return new ErrorInfo(errorCode, errorMsg, loadErrorInfo);
  }

  /**
   * Quits the network thread's looper after base preparation; work posted to networkHandler
   * afterwards is not run.
   */
  @Override
  public void prepare() {
    super.prepare();
    networkThread.quit();
  }

  @Override
  protected void prepareSource(SourceInfo sourceInfo) {
    try {
      // Clearing first keeps tracks from a previous source from carrying over; in uriMode no meta
      // tracks are read, and a JSON error just leaves the list empty.
      trackListeners.clear();
      if (!sourceInfo.mediaSource.uriMode) {
        new MetaParser(sourceInfo.meta).readTracks(trackListeners);
      }
    } catch (JSONException e) {
      LogUtil.error(TAG, Log.getStackTraceString(e));
    }
    // The cookie handler must be in place before the fetch is queued so the metadata response's
    // cookies can be stored.
    installCookieHandler();
    networkHandler.post(() -> fetchMetadata(sourceInfo));
  }

  @Override
  protected void prepareRenderer() {
  }

  @Override
  public void stop() {
    // Clearing the fetched URL and metadata keeps a later source from reusing stale values.
    super.stop();
    mediaUrl = null;
    decodedMeta = null;
  }

  @Override
  protected MediaSource createMediaSource(
      DataSource.Factory dataSourceFactory,
      MediaSourceEventListener eventListener,
      Handler handler,
      String userAgent) {
    MediaItem mediaItem = new MediaItem.Builder()
        .setUri(Uri.parse(mediaUrl))
        .setMimeType(MimeTypes.APPLICATION_M3U8)
        .build();
    MediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory)
        .createMediaSource(mediaItem);
    videoSource.addEventListener(handler, eventListener);
    // Without side tracks the HLS source is returned unmerged.
    if (trackListeners.isEmpty()) {
      return videoSource;
    }
    try {
      List<SingleSampleMediaSource> mediaSources = new ArrayList<>();
      for (MetaParser.Track entry : trackListeners) {
        Uri uri = Uri.parse(entry.url);
        // Each track becomes a WebVTT subtitle with its language and no selection flags;
        // C.TIME_UNSET marks its duration as unknown.
        MediaItem.Subtitle subtitle =
            new MediaItem.Subtitle(uri, MimeTypes.TEXT_VTT, entry.language, 0);
        mediaSources.add(
            new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(
                subtitle,
                C.TIME_UNSET)
        );
      }
      // Index 0 holds the video and subtitles follow in track order, e.g. two tracks give an array
      // of three sources.
      MediaSource[] sources = new MediaSource[mediaSources.size() + 1];
      sources[0] = videoSource;
      for (int i = 0; i < mediaSources.size(); i++) {
        sources[i + 1] = mediaSources.get(i);
      }
      return new MergingMediaSource(sources);
    } catch (Exception e) {
      // Any failure building subtitle sources falls back to the video-only source, which already
      // has the event listener attached.
      LogUtil.error(TAG, Log.getStackTraceString(e));
    }
    return videoSource;
  }
}
