/*
 * Runs a single-activity in-car screen: a splash opens an update screen, then terms acceptance, a
 * location permission gate, CPF and password login, vehicle choice and device binding, and finally
 * a player split into an ad region, a TV or YouTube region and a banner. A 500 ms ticker on the
 * main handler computes server-corrected time and picks the ad for each 30 s slot. The ticker also
 * counts milliseconds during which the ad is visible and eligible, and every 30 s it sends a
 * heartbeat, re-syncs and checks goals. Network and disk work runs on one single-thread executor
 * through async, whose callbacks return to the main thread and are dropped after destruction.
 * Events and play receipts go into a pending list kept in a per-driver JSON file and flushed three
 * at a time, while location fixes feed the motion state that gates counting.
 */
package br.com.zenneren.car;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity implements LocationListener {
  /**
   * Work for the io executor; whatever JSON it returns is handed to a Done on the main thread, and
   * whatever it throws goes to fail.
   */
  interface Job {
    JSONObject run() throws Exception;
  }
  /**
   * Main-thread continuation of a Job; an exception thrown here, such as an inactive driver
   * status, is shown through fail like a network error.
   */
  interface Done {
    void run(JSONObject object) throws Exception;
  }
  /**
   * Main-looper handler behind every UI callback, the ticker, TV retries and the delayed re-enable
   * of the login button; onDestroy removes everything still queued on it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * With a single thread, async jobs, media preloads, logo downloads, receipts and flushes run one
   * after another in submission order, so a long download delays a later sync result.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private Vault vault;
  /**
   * Starts as a device-wide file and is switched to a per-driver file in chooseVehicle; saveQueue
   * rewrites the whole pending list into whichever file is current.
   */
  private File queueFile;
  /**
   * Device code kept in activity preferences and generated once; it is shown on the login card and
   * sent as p_code in every proof.
   */
  private String code;
  /**
   * 64 hex characters built from two hyphen-free UUIDs, kept in the vault and sent as p_secret.
   */
  private String secret;
  /**
   * An empty token means no driver session; sync returns early and startAfterPermissions skips
   * vehicle choice while it is empty.
   */
  private String token = "";
  private String vehicle = "";
  private String operation = "Vitrine Car";
  private String deviceId = "";
  private String driverReferralCode = "";
  private String playReceipt = "";
  /**
   * Index of the current 30 s slot, that is now divided by 30000; setting it to -1 makes the next
   * showSlot treat any time as a new slot.
   */
  private long slotKey = -1;
  private JSONObject activeAd;
  /**
   * Taken from car_sync; when true, non-courtesy ads get a server receipt and the "waiting for
   * activation" status label is hidden.
   */
  private boolean earningsEnabled;
  /**
   * Server playlist carrying an "hour" and an "items" array; replaced by an empty object on logout
   * or on a session-ending failure.
   */
  private JSONObject playlist = new JSONObject();
  /**
   * Courtesy items, each with a slot_at time; showSlot only considers them within 65 s of
   * courtesyFresh.
   */
  private JSONArray courtesy = new JSONArray();
  private JSONArray channels = new JSONArray();
  private GoalInbox goals;
  private String tvUrl = "";
  private String tvName = "";
  private String error = "";
  private boolean playing;
  private boolean disposed;
  private boolean demo;
  private boolean readOnly;
  private boolean full;
  private boolean foreground;
  /**
   * Status text shown in diagnostics; flush and beginReceipt also overwrite it from the io thread.
   */
  private String network = "Conectando…";
  /**
   * Server epoch milliseconds at syncedElapsed; 0 means not yet synced, which makes now() use the
   * device clock and stops showSlot from choosing ads.
   */
  private long serverMs;
  private long syncedElapsed;
  /**
   * Elapsed-realtime stamp of the previous tick; onResume resets it so time spent paused is not
   * counted.
   */
  private long lastTick;
  private long slotStarted;
  /**
   * Elapsed-realtime stamp of the last courtesy fetch, used for the 65 s freshness window.
   */
  private long courtesyFresh;
  private long lastHeartbeat;
  /**
   * Continuous eligible display time in the current slot; any ineligible tick, pause, focus loss
   * or configuration change zeroes it, and 29000 or more at slot change counts as a complete play.
   */
  private long goodMs;
  private int channelIndex;
  /**
   * Incremented on each playChannel, so a late playlist load or retry captured for an earlier
   * channel sees a different value and drops itself.
   */
  private int channelGeneration;
  private long lastGoalCheck;
  private boolean adReady;
  /**
   * Blocks overlapping syncs; cleared by the sync callback or by fail.
   */
  private boolean syncing;
  /**
   * Elapsed-realtime stamp when motion was first judged as not moving; 0 while moving or before
   * any accepted fix.
   */
  private long stoppedAt;
  /**
   * Counts of pending and delivered queue entries, shown only in diagnostics.
   */
  private int queued;
  private int received;
  /**
   * True while the permission gate is shown, so onResume re-checks readiness when the user comes
   * back from system settings.
   */
  private boolean gateVisible;
  /**
   * Prevents a second permission request and stops onResume from rebuilding the gate while the
   * system dialog is up.
   */
  private boolean askingPermissions;
  /**
   * Shared by the main thread and the io thread and guarded by synchronized(pending); entries are
   * either {id, payload} events or {rpc, payload} receipt completions.
   */
  private final ArrayList<JSONObject> pending = new ArrayList<>();
  private LinearLayout root;
  private LinearLayout stage;
  private LinearLayout side;
  private FrameLayout canvas;
  private FrameLayout adBox;
  private FrameLayout tvBox;
  private FrameLayout bannerBox;
  private PlayerView adView;
  private ImageView adImage;
  private PromoView promo;
  private TextView adLabel;
  private TextView gift;
  private ImageView bannerImage;
  private DriverQrView driverQr;
  private PlayerView tvView;
  private TextView tvHint;
  private TextView tvTitle;
  private TextView clock;
  private TextView status;
  private TextView motionCaption;
  private ExoPlayer ads;
  private ExoPlayer tv;
  private LinearLayout tvControls;
  private View mediaMenu;
  private View channelOverlay;
  private WebView youtube;
  private View ytFull;
  private WebChromeClient.CustomViewCallback fullCallback;
  private LocationManager lm;
  private Location location;
  private ConnectivityManager connectivity;
  private ConnectivityManager.NetworkCallback networkCallback;
  private Runnable hideControls;
  /**
   * tvFailed marks a native TV error still on screen; tvTransient records whether TvFailure judged
   * it retryable.
   */
  private boolean tvFailed;
  private boolean tvTransient;
  private Runnable tvRetry;
  private int tvRetries;
  /**
   * Set only around a playChannel call made by a retry, so that call keeps tvRetries instead of
   * resetting it.
   */
  private boolean reconnecting;
  private final MotionConfirmation motionConfirmation = new MotionConfirmation();
  /**
   * Reposts itself every 500 ms until disposed; tick clamps the measured gap to 1000 ms, so a late
   * run adds at most one second.
   */
  private final Runnable ticker = new Runnable() {
    @Override public void run() {
      if (disposed) return;
      tick();
      handler.postDelayed(this, 500L);
    }
  };

  /**
   * Runs the job on io and posts either the result or the exception back to the main thread; both
   * posts are ignored once disposed is set, so callbacks never touch released views.
   */
  private void async(Job job, Done done) {
    io.execute(() -> {
      try {
        JSONObject result = job.run();
        handler.post(() -> {
          if (disposed) return;
          try { done.run(result); } catch (Exception error) { fail(error); }
        });
      } catch (Exception error) {
        handler.post(() -> {
          if (disposed) return;
          fail(error);
        });
      }
    });
  }

  /**
   * Shows the message on the TV hint while playing and as a toast otherwise; a null message
   * becomes a generic connection text, and syncing is cleared so the next sync can start.
   */
  private void fail(Exception exception) {
    syncing = false;
    error = exception.getMessage() == null ? "Falha de conexão." : exception.getMessage();
    if (playing && tvHint != null) {
      tvHint.setText(error);
      tvHint.setVisibility(View.VISIBLE);
    } else {
      Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
    // These server messages mean the session or binding is gone: clearing the playlist and
    // serverMs stops ad selection, players are released and the login screen returns.
    if (playing && !demo && (error.contains("sessão expirou") || error.contains("Aparelho indisponível")
        || error.contains("outro motorista") || error.contains("Operação indisponível"))) {
      playlist = new JSONObject();
      serverMs = 0;
      releasePlayers();
      login();
    }
  }

  /**
   * Token, device code and secret, attached to every car_* call; a new object is built per call,
   * so callers can add keys without affecting one another.
   */
  private JSONObject proof() { return Api.obj("p_token", token, "p_code", code, "p_secret", secret); }

  /**
   * Puts the value and returns the same object for chaining; a failed put, such as a non-finite
   * double, is silently ignored.
   */
  private JSONObject with(JSONObject object, String key, Object value) {
    try { object.put(key, value); } catch (Exception ignored) { }
    return object;
  }

  /**
   * Rounds dp to pixels half up; at density 1.5, dp(7) gives 10.5 + 0.5 = 11 pixels.
   */
  private int dp(float v) { return (int) (getResources().getDisplayMetrics().density * v + 0.5f); }

  private GradientDrawable bg(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private TextView text(String value, int sp, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setPadding(dp(12), dp(8), dp(12), dp(8));
    return view;
  }

  private Button button(String value, Runnable action) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextColor(Color.WHITE);
    button.setTextSize(16);
    button.setMinHeight(dp(48));
    button.setBackground(glass(0xC02B3544, 18));
    button.setPadding(dp(14), dp(10), dp(14), dp(10));
    button.setOnClickListener(v -> action.run());
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    p.setMargins(dp(6), dp(6), dp(6), dp(6));
    button.setLayoutParams(p);
    return button;
  }

  /**
   * Diagonal gradient from the given colour to a fixed dark tone with a 1 dp translucent edge,
   * wrapped in a ripple for touch feedback.
   */
  private Drawable glass(int top, int radius) {
    GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, 0xD018202C});
    body.setCornerRadius(dp(radius));
    body.setStroke(dp(1), 0x55FFFFFF);
    return new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), body, null);
  }

  private void shadow(TextView view) { view.setShadowLayer(dp(3), 0, dp(1), Color.BLACK); }

  /**
   * Adds a bold label and then a 64 dp field to the parent and returns the field, so the caller
   * can add filters and keyboard actions.
   */
  private EditText loginField(String label, String hint, LinearLayout parent, int type) {
    TextView legend = text(label, 18, 0xFFF5F8FA);
    legend.setTypeface(null, Typeface.BOLD);
    parent.addView(legend);
    EditText field = new EditText(this);
    field.setSingleLine(true);
    field.setInputType(type);
    field.setTextSize(22);
    field.setTextColor(0xFF17202C);
    field.setHintTextColor(0xFF586577);
    field.setHint(hint);
    field.setContentDescription(label);
    field.setPadding(dp(18), dp(16), dp(18), dp(16));
    GradientDrawable body = bg(0xF5F7FAFD, 18);
    body.setStroke(dp(1), 0xCCFFFFFF);
    field.setBackground(body);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(64));
    p.setMargins(dp(6), 0, dp(6), dp(12));
    parent.addView(field, p);
    return field;
  }

  /**
   * Vertical tile with a 56 dp glass icon over a caption of at most two lines; the tile is the
   * click and focus target.
   */
  private View iconTile(String icon, String label, Runnable action) {
    LinearLayout tile = column();
    tile.setGravity(Gravity.CENTER);
    tile.setPadding(dp(4), dp(8), dp(4), dp(8));
    tile.setFocusable(true);
    tile.setClickable(true);
    tile.setContentDescription(label);
    tile.setOnClickListener(v -> action.run());
    GlassIcon image = new GlassIcon(this, icon);
    image.setPadding(dp(12), dp(12), dp(12), dp(12));
    image.setBackground(glass(0xB04B596A, 18));
    tile.addView(image, new LinearLayout.LayoutParams(dp(56), dp(56)));
    TextView caption = text(label, 14, 0xFFFFFFFF);
    caption.setGravity(Gravity.CENTER);
    caption.setPadding(0, dp(7), 0, 0);
    caption.setMaxLines(2);
    shadow(caption);
    tile.addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return tile;
  }

  private View playerControl(String icon, String description, Runnable action) {
    GlassIcon control = new GlassIcon(this, icon);
    control.setPadding(dp(11), dp(10), dp(11), dp(10));
    control.setContentDescription(description);
    control.setFocusable(true);
    control.setClickable(true);
    control.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), null, null));
    control.setOnClickListener(v -> action.run());
    return control;
  }

  /**
   * Removes the channel list from its parent and forgets it, so controls shows the title again and
   * the back key stops treating the list as open.
   */
  private void dismissChannels() {
    if (channelOverlay != null) {
      detach(channelOverlay);
      channelOverlay = null;
    }
  }

  /**
   * menu() paused the native TV, so it restarts only when no YouTube page is loaded and a channel
   * URL is set.
   */
  private void resumeMedia() {
    clearMenu();
    if (tv != null && youtube == null && !tvUrl.isEmpty()) tv.play();
    controls();
  }

  private LinearLayout column() {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  /**
   * Every screen builder starts here, replacing the content view with a fresh root and discarding
   * the previous screen; the insets listener adds system bar insets to the 8 dp padding.
   */
  private void base() {
    root = column();
    root.setBackgroundColor(Color.rgb(8, 23, 35));
    root.setPadding(dp(8), dp(8), dp(8), dp(8));
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(
          dp(8) + insets.getSystemWindowInsetLeft(),
          dp(8) + insets.getSystemWindowInsetTop(),
          dp(8) + insets.getSystemWindowInsetRight(),
          dp(8) + insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(root);
  }

  /**
   * Marks the window secure and keeps the screen on, loads or creates the device identity, then
   * shows the splash and starts the ticker, which stays idle until playing is true.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getWindow().setHideOverlayWindows(true);
    goals = new GoalInbox(this, io);
    vault = new Vault(this);
    // Placeholder queue file until chooseVehicle learns the driver id.
    queueFile = new File(getFilesDir(), "pending-test-events.json");
    // A vault failure leaves token empty and stores a message that login() shows on its card.
    try {
      code = getPreferences(Context.MODE_PRIVATE).getString("code", "");
      // The code is written with commit, synchronously, so the same code is reused on the next
      // launch.
      if (code.isEmpty()) {
        code = Rules.code(UUID.randomUUID().toString());
        getPreferences(Context.MODE_PRIVATE).edit().putString("code", code).commit();
      }
      secret = vault.get("device_secret");
      if (secret.isEmpty()) {
        secret = UUID.randomUUID().toString().replace("-", "")
            + UUID.randomUUID().toString().replace("-", "");
        vault.put("device_secret", secret);
      }
      token = vault.get("token");
    } catch (Exception error) {
      token = "";
      this.error = "Armazenamento protegido indisponível. Reinicie o aparelho.";
    }
    // Only the manager is fetched here; updates start in gps() once permission is granted and the
    // activity is in the foreground.
    lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    watchNetwork();
    splash();
    handler.post(ticker);
  }

  /**
   * Every one of the four term boxes must be checked; acceptance is saved under the flag read in
   * onActivityResult, and the flow then moves to the permission checks.
   */
  private void terms() {
    base();
    ScrollView scroll = new ScrollView(this);
    LinearLayout box = column();
    box.setPadding(dp(18), dp(12), dp(18), dp(12));
    scroll.addView(box);
    root.addView(scroll);
    box.addView(text("Bem-vindo à Vitrine Car", 28, Color.WHITE));
    box.addView(text("Quatro pontos antes da primeira viagem", 17, 0xFFABD9EB));
    String[] terms = {
      "1. Uso e segurança\nConteúdo voltado aos passageiros. Respeite os bloqueios do veículo. Configure o aplicativo com o carro estacionado.",
      "2. Localização e privacidade\nEnquanto a tela está ativa, coletamos GPS e registros de exibição para a operação e relatórios. A localização operacional e os comprovantes de exibição são usados para validar a produção e calcular os repasses. Suporte: (00) 90000-0000.",
      "3. Funcionamento\nSolicitar início ao ligar o aparelho e manter a tela ligada durante o uso. O Android ou a BYD pode exigir configuração adicional. Fechar o aplicativo interrompe a atividade.",
      "4. Regras de remuneração\nSomente publicidade visível, aparelho autorizado e produção validada podem gerar ganhos. Publicidade encoberta, segundo plano, GPS inválido e paradas a partir de 5 minutos pausam a elegibilidade. O valor depende da regra da operação e do fechamento financeiro; saldo disponível pode ser solicitado no portal do motorista, conforme o prazo aplicável."
    };
    CheckBox all = new CheckBox(this);
    all.setText("Selecionar todos");
    all.setTextColor(Color.WHITE);
    box.addView(all);
    ArrayList<CheckBox> checks = new ArrayList<>();
    for (String term : terms) {
      CheckBox option = new CheckBox(this);
      option.setText(term);
      option.setTextColor(Color.WHITE);
      option.setTextSize(17);
      option.setPadding(0, dp(12), 0, dp(12));
      checks.add(option);
      box.addView(option);
    }
    // Checking "select all" checks every term and unchecking it clears every term.
    all.setOnCheckedChangeListener((v, checked) -> {
      for (CheckBox option : checks) option.setChecked(checked);
    });
    box.addView(button("Aceitar e continuar", () -> {
      for (CheckBox option : checks) {
        if (!option.isChecked()) {
          Toast.makeText(this, "Confira os quatro blocos.", Toast.LENGTH_SHORT).show();
          return;
        }
      }
      getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("terms_financial_v1", true).apply();
      startAfterPermissions();
    }));
  }

  /**
   * False when the manager is missing or the provider query throws, so readiness fails closed.
   */
  private boolean locationOn() {
    try {
      return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Passes the fine-location grant and GPS state to AccessRules.ready, whose answer gates login,
   * vehicle choice, the player and voice search.
   */
  private boolean ready() {
    return AccessRules.ready(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED, locationOn());
  }

  private void startAfterPermissions() {
    if (!ready()) {
      permissionGate();
      return;
    }
    gateVisible = false;
    gps();
    login();
    // login() has already built its screen, so a failure in vehicle choice leaves the login card
    // visible under the toast.
    if (!token.isEmpty()) chooseVehicle();
  }

  /**
   * Stops an active player and logs a background event before showing the checklist; gateVisible
   * makes onResume re-check when the user returns from settings.
   */
  private void permissionGate() {
    if (playing) {
      event("background", Api.obj("foreground", false));
      releasePlayers();
    }
    playing = false;
    gateVisible = true;
    base();
    ScrollView scroll = new ScrollView(this);
    LinearLayout box = column();
    scroll.addView(box);
    root.addView(scroll);
    box.addView(text("Prepare seu aparelho", 27, 0xFFFFFFFF));
    box.addView(text("Para iniciar, permita a localização precisa e mantenha o GPS ligado. A pesquisa por voz é opcional e não impede o uso do aplicativo.", 19, 0xFFFFFFFF));
    box.addView(text("Localização precisa: "
        + (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ? "permitida" : "pendente")
        + "\nMicrofone (opcional): "
        + (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ? "permitido" : "pendente")
        + "\nGPS: " + (locationOn() ? "ligado" : "desligado ou indisponível")
        + "\nVoz (opcional): "
        + (SpeechRecognizer.isRecognitionAvailable(this) ? "disponível" : "não instalado neste aparelho"), 18, 0xFFCCE4EE));
    box.addView(button("Permitir localização precisa", this::permissions));
    box.addView(button("Configurar permissões", () -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName())))));
    box.addView(button("Ativar localização", () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))));
    box.addView(button("Conferir e continuar", this::startAfterPermissions));
    box.addView(button("Sair", this::finish));
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      box.addView(text("A pesquisa por voz não está disponível neste aparelho. Você pode continuar normalmente e pesquisar digitando.", 17, 0xFFFFCE90));
    }
  }

  /**
   * Coarse location is requested along with fine; code 44 returns through
   * onRequestPermissionsResult. When the grant already exists, the gate continues the flow, and
   * anywhere else this only restarts location updates.
   */
  private void permissions() {
    if (askingPermissions) return;
    ArrayList<String> request = new ArrayList<>();
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      request.add(Manifest.permission.ACCESS_FINE_LOCATION);
      request.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (!request.isEmpty()) {
      askingPermissions = true;
      requestPermissions(request.toArray(new String[0]), 44);
    } else if (gateVisible) {
      startAfterPermissions();
    } else gps();
  }

  /**
   * Code 44 re-runs startAfterPermissions, which shows the gate again if access is still missing;
   * code 45 is the microphone, and voice search starts only if the player is still up.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode == 44) {
      askingPermissions = false;
      startAfterPermissions();
    } else if (requestCode == 45) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && playing) voice();
      else Toast.makeText(this, "Microfone não permitido. Use a pesquisa digitada.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Falls back to the gate when not ready; secure flag is set again because player() clears it,
   * and playing and demo are reset before the card is built.
   */
  private void login() {
    if (!ready()) {
      permissionGate();
      return;
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    playing = false;
    demo = false;
    base();
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF344354, 0xFF161D29, 0xFF243D40}));
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    FrameLayout centered = new FrameLayout(this);
    scroll.addView(centered);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    LinearLayout card = column();
    card.setPadding(dp(22), dp(24), dp(22), dp(24));
    card.setBackground(glass(0xB0414C5B, 28));
    // Card width is the smaller of screen width minus 36 dp and 540 dp; at density 2 on a 1080 px
    // screen that is min(1008, 1080) = 1008 px.
    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
        Math.min(getResources().getDisplayMetrics().widthPixels - dp(36), dp(540)), WRAP_CONTENT, Gravity.CENTER);
    cp.setMargins(dp(8), dp(12), dp(8), dp(12));
    centered.addView(card, cp);
    ImageView mark = logo();
    mark.setContentDescription("Vitrine Car");
    card.addView(mark, new LinearLayout.LayoutParams(MATCH_PARENT, dp(92)));
    card.addView(text("Bem-vindo de volta", 19, 0xFFE1E9EE));
    card.addView(text("Aparelho  " + code, 14, 0xFFBDE6D8));
    EditText cpf = loginField("CPF", "Digite os 11 números", card, InputType.TYPE_CLASS_NUMBER);
    cpf.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
    cpf.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    EditText password = loginField("Senha", "Digite sua senha", card,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    password.setImeOptions(EditorInfo.IME_ACTION_DONE);
    CheckBox show = new CheckBox(this);
    show.setText("Mostrar senha");
    show.setTextSize(15);
    show.setTextColor(0xFFE8EEF4);
    show.setButtonTintList(ColorStateList.valueOf(0xFFD6E8E1));
    show.setOnCheckedChangeListener((buttonView, checked) -> {
      password.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
      password.setSelection(password.length());
    });
    card.addView(show);
    TextView status = text("Use o CPF e a senha do seu cadastro.", 14, 0xFFDCE5EC);
    card.addView(status);
    Button enter = button("Entrar no aplicativo", () -> {});
    enter.setOnClickListener(v -> {
      // Non-digits are stripped, so a formatted CPF is accepted, and exactly 11 digits plus a
      // non-empty password are required.
      String cleanCpf = cpf.getText().toString().replaceAll("\\D", "");
      String clearPassword = password.getText().toString();
      if (cleanCpf.length() != 11 || clearPassword.isEmpty()) {
        status.setText("Preencha CPF e senha.");
        return;
      }
      // The button stays disabled until the response arrives; fail does not re-enable it, so the
      // 20 s timer below restores it on the error path.
      enter.setEnabled(false);
      status.setText("Validando acesso…");
      async(() -> Api.call("driver_portal_login",
          Api.obj("p_cpf", cleanCpf, "p_password", clearPassword)), response -> {
        enter.setEnabled(true);
        // The typed password is cleared after any response, whether accepted or not.
        password.setText("");
        if (!response.optBoolean("ok")) {
          status.setText(response.optString("message"));
          return;
        }
        // The session token goes to the vault before vehicle choice, so a restart can resume the
        // session.
        token = response.getString("token");
        vault.put("token", token);
        chooseVehicle();
      });
      handler.postDelayed(() -> enter.setEnabled(true), 20000);
    });
    enter.setTextSize(20);
    enter.setTypeface(null, Typeface.BOLD);
    enter.setMinHeight(dp(60));
    card.addView(enter);
    password.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        enter.performClick();
        return true;
      }
      return false;
    });
    if (!token.isEmpty()) card.addView(button("Continuar sessão salva", this::chooseVehicle));
    Button forgot = button("Esqueci minha senha",
        () -> startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://portal.example/"))));
    forgot.setBackgroundColor(Color.TRANSPARENT);
    card.addView(forgot);
    LinearLayout advanced = column();
    advanced.setVisibility(View.GONE);
    Button options = button("Opções do aparelho  ⌄", () -> {
      advanced.setVisibility(advanced.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    });
    options.setBackgroundColor(Color.TRANSPARENT);
    options.setTextSize(15);
    card.addView(options);
    card.addView(advanced);
    // Demo mode builds the player without syncing; sync and event both return early while demo is
    // true.
    advanced.addView(button("Conhecer a tela · demonstração", () -> {
      demo = true;
      playing = true;
      player();
    }));
    advanced.addView(button("Início automático", this::autoStartSettings));
    advanced.addView(button("Diagnóstico / permissões", this::diagnostics));
    if (!error.isEmpty()) card.addView(text(error, 16, 0xFFFFCE90));
  }

  /**
   * Loads driver data with the token; the driver must be active and must have at least one active
   * vehicle, otherwise the thrown message reaches fail.
   */
  private void chooseVehicle() {
    if (!ready()) {
      permissionGate();
      return;
    }
    async(() -> Api.call("driver_portal_data", Api.obj("p_token", token)), data -> {
      if (!"active".equals(data.getJSONObject("driver").optString("status"))) {
        throw new Exception("Seu cadastro precisa estar ativo.");
      }
      driverReferralCode = data.getJSONObject("driver").optString("driver_code", "");
      // From here on, events and receipts are queued in a file tied to this driver's id.
      queueFile = new File(getFilesDir(), "pending-"
          + data.getJSONObject("driver").getString("id") + ".json");
      JSONArray source = data.optJSONArray("vehicles");
      ArrayList<JSONObject> vehicles = new ArrayList<>();
      if (source != null) for (int i = 0; i < source.length(); i++) {
        if (source.getJSONObject(i).optBoolean("active")) vehicles.add(source.getJSONObject(i));
      }
      if (vehicles.isEmpty()) throw new Exception("Nenhum veículo ativo. Consulte seu portal.");
      // A remembered vehicle that is still active is bound without asking; otherwise a single
      // active vehicle is chosen automatically, and several produce a picker.
      String remembered = getPreferences(Context.MODE_PRIVATE).getString("vehicle", "");
      for (JSONObject candidate : vehicles) {
        if (remembered.equals(candidate.optString("id"))) {
          vehicle = remembered;
          bind();
          return;
        }
      }
      if (vehicles.size() == 1) {
        vehicle = vehicles.get(0).getString("id");
        bind();
        return;
      }
      String[] labels = new String[vehicles.size()];
      for (int i = 0; i < labels.length; i++) {
        labels[i] = vehicles.get(i).optString("plate") + " · " + vehicles.get(i).optString("model");
      }
      new AlertDialog.Builder(this)
          .setTitle("Qual veículo está usando?")
          .setItems(labels, (dialog, choice) -> {
            vehicle = vehicles.get(choice).optString("id");
            bind();
          })
          .setNegativeButton("Voltar", null)
          .show();
    });
  }

  /**
   * Refreshes TV settings, then binds the vehicle with the proof and terms version. A server reply
   * naming a missing car_bind function becomes a read-only marker, and any other error is rethrown
   * to fail.
   */
  private void bind() {
    async(() -> {
      TvSettings.refresh();
      try {
        return Api.call("car_bind", with(with(proof(), "p_vehicle", vehicle),
            "p_terms", "2026-09-v1"));
      } catch (Exception missingIntegration) {
        if (missingIntegration.getMessage() != null
            && missingIntegration.getMessage().contains("Could not find the function public.car_bind")) {
          return Api.obj("read_only_available", true);
        }
        throw missingIntegration;
      }
    }, bound -> {
      // Read-only mode plays campaigns, channels and banner from driver_* endpoints; event returns
      // early while readOnly is set, and deviceId stays empty.
      if (bound.optBoolean("read_only_available")) {
        new AlertDialog.Builder(this)
            .setTitle("Teste conectado em modo leitura")
            .setMessage("A integração do aparelho ainda aguarda publicação. Você pode testar seus anúncios, canais e banner; vínculo, transferência e envio de telemetria não estão ativos neste modo.")
            .setPositiveButton("Testar em modo leitura", (dialog, choice) -> {
              readOnly = true;
              demo = false;
              playing = true;
              operation = "Sua operação · modo leitura";
              deviceId = "";
              permissions();
              player();
            })
            .setNegativeButton("Voltar", null)
            .show();
        return;
      }
      readOnly = false;
      operation = bound.optString("operation");
      deviceId = bound.optString("device_id");
      // When another driver owns the device, the only action offered is a transfer request, whose
      // server message is shown in a dialog.
      if (!bound.optBoolean("owner")) {
        new AlertDialog.Builder(this)
            .setTitle("Aparelho de outro motorista")
            .setMessage("O titular atual precisa autorizar a transferência no portal dele.")
            .setPositiveButton("Solicitar transferência", (d, w) ->
                async(() -> Api.call("car_request_transfer", with(proof(), "p_vehicle", vehicle)),
                    r -> new AlertDialog.Builder(this).setMessage(r.optString("message"))
                        .setPositiveButton("OK", null).show()))
            .setNegativeButton("Voltar", null)
            .show();
        return;
      }
      // The vehicle is remembered for the next chooseVehicle, and the driver's queue is loaded
      // before the player so queued entries can be flushed after the first sync.
      getPreferences(Context.MODE_PRIVATE).edit().putString("vehicle", vehicle).apply();
      permissions();
      playing = true;
      demo = false;
      loadQueue();
      player();
      // player() already starts a sync when not in demo, so this call usually returns early
      // because syncing is still set.
      sync();
    });
  }

  /**
   * Hides the status and navigation bars with sticky immersive flags; it is reapplied on resume
   * and on focus gain because the system can show the bars again.
   */
  private void immersive() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  /**
   * Missing or unreadable logo assets are ignored, leaving an empty image.
   */
  private ImageView logo() {
    ImageView image = new ImageView(this);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    try {
      image.setImageDrawable(Drawable.createFromStream(getAssets().open("logo.png"), null));
    } catch (Exception ignored) { }
    return image;
  }

  /**
   * Fades the logo in over 600 ms and after 1.3 s opens UpdateActivity with request code 957,
   * whose result continues to the terms or the permission flow.
   */
  private void splash() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF080D13);
    LinearLayout content = column();
    content.setGravity(Gravity.CENTER);
    content.setPadding(dp(24), 0, dp(24), 0);
    ImageView mark = logo();
    mark.setContentDescription("Vitrine Car");
    content.addView(mark, new LinearLayout.LayoutParams(MATCH_PARENT, dp(140)));
    root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
    LinearLayout footer = column();
    footer.setGravity(Gravity.CENTER);
    TextView welcome = text("Bem-vindo a uma nova jornada.", 15, 0xFFB7C7D0);
    welcome.setGravity(Gravity.CENTER);
    footer.addView(welcome);
    ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setIndeterminate(true);
    progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF78BEDD));
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(104), dp(2));
    progressParams.topMargin = dp(12);
    footer.addView(progress, progressParams);
    FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(80), Gravity.BOTTOM);
    footerParams.bottomMargin = dp(26);
    root.addView(footer, footerParams);
    setContentView(root);
    immersive();
    content.setAlpha(0f);
    content.animate().alpha(1f).setDuration(600).start();
    handler.postDelayed(() -> {
      if (disposed) return;
      startActivityForResult(new Intent(this, UpdateActivity.class), 957);
    }, 1_300);
  }

  /**
   * Inflates the shared video surface with the built-in controller disabled, because the TV uses
   * its own control bar.
   */
  private PlayerView videoView() {
    PlayerView view = (PlayerView) getLayoutInflater().inflate(R.layout.video_surface, null);
    view.setUseController(false);
    return view;
  }

  /**
   * Rebuilds the whole playing screen. References to the menu and channel list are dropped first,
   * since setContentView discards their views, and old players are released before new ones are
   * created. The layout listener places the ad, TV and banner regions once sizes are known.
   */
  private void player() {
    channelOverlay = null;
    mediaMenu = null;
    if (!ready()) {
      permissionGate();
      return;
    }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    releasePlayers();
    full = false;
    canvas = new FrameLayout(this);
    canvas.setBackgroundColor(0xFF000000);
    setContentView(canvas);
    immersive();
    adBox = new FrameLayout(this);
    adBox.setClipChildren(true);
    adBox.setBackgroundColor(0xFF102F44);
    tvBox = new FrameLayout(this);
    tvBox.setClipChildren(true);
    tvBox.setBackgroundColor(0xFF000000);
    bannerBox = new FrameLayout(this);
    bannerBox.setBackgroundColor(0xFFF6FAFB);
    canvas.addView(adBox);
    canvas.addView(tvBox);
    canvas.addView(bannerBox);
    // Only an actual size change triggers layout(), which keeps layout's own parameter changes
    // from re-running it repeatedly.
    canvas.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
      if (r - l != or - ol || b - t != ob - ot) layout();
    });
    adImage = new ImageView(this);
    adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    adBox.addView(adImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    adView = videoView();
    adBox.addView(adView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    adView.setVisibility(View.GONE);
    promo = new PromoView(this);
    adBox.addView(promo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    adLabel = text("", 16, 0xFFFFFFFF);
    adLabel.setVisibility(View.GONE);
    gift = text("🎁", 22, 0xFFFFFFFF);
    gift.setContentDescription("Exibição cortesia");
    gift.setVisibility(View.GONE);
    FrameLayout.LayoutParams giftParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
    giftParams.setMargins(0, 0, dp(12), dp(65));
    adBox.addView(gift, giftParams);
    WatermarkView watermark = new WatermarkView(this);
    FrameLayout.LayoutParams watermarkParams = new FrameLayout.LayoutParams(dp(84), dp(52), Gravity.BOTTOM | Gravity.LEFT);
    watermarkParams.setMargins(dp(10), 0, 0, dp(7));
    adBox.addView(watermark, watermarkParams);
    LinearLayout corner = column();
    corner.setGravity(Gravity.RIGHT);
    corner.setPadding(dp(5), 0, dp(5), 0);
    corner.setBackground(bg(0x66102432, 8));
    clock = text("--:--", 23, 0xFF62DC95);
    clock.setPadding(dp(3), 0, dp(3), 0);
    motionCaption = text("aguardando GPS", 9, 0xFFFFFFFF);
    motionCaption.setPadding(dp(3), 0, dp(3), dp(2));
    corner.addView(clock);
    corner.addView(motionCaption);
    FrameLayout.LayoutParams cornerParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
    cornerParams.setMargins(0, 0, dp(10), dp(8));
    adBox.addView(corner, cornerParams);
    status = text("Conectando…", 10, 0xFFD5E4EB);
    status.setBackground(bg(0x66071928, 4));
    adBox.addView(status, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
    tvView = videoView();
    tvBox.addView(tvView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    tvHint = text("Toque para escolher TV ou YouTube", 20, 0xFFFFFFFF);
    tvHint.setGravity(Gravity.CENTER);
    tvBox.addView(tvHint, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    tvHint.setOnClickListener(v -> {
      if (tvFailed && !tvUrl.isEmpty()) playChannel(channelIndex);
      else mediaHome();
    });
    tvView.setOnClickListener(v -> controls());
    tvControls = new LinearLayout(this);
    tvControls.setGravity(Gravity.CENTER_VERTICAL);
    tvControls.setPadding(dp(4), 0, dp(4), 0);
    tvControls.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0x00000000, 0xB0000000}));
    tvControls.addView(playerControl("home", "Início", this::mediaHome), new LinearLayout.LayoutParams(dp(48), dp(48)));
    tvControls.addView(playerControl("previous", "Canal anterior", this::previousChannel), new LinearLayout.LayoutParams(dp(48), dp(48)));
    Button channelList = button("Canais ≡", this::channelPicker);
    channelList.setBackground(glass(0x703D4955, 22));
    channelList.setTextSize(16);
    channelList.setMinWidth(0);
    channelList.setMinimumWidth(0);
    channelList.setPadding(dp(4), 0, dp(4), 0);
    shadow(channelList);
    tvControls.addView(channelList, new LinearLayout.LayoutParams(0, dp(44), 1));
    tvControls.addView(playerControl("next", "Próximo canal", this::nextChannel), new LinearLayout.LayoutParams(dp(48), dp(48)));
    tvControls.addView(playerControl("expand", "Expandir TV sem cobrir anúncios", () -> toggleFull(!full)),
        new LinearLayout.LayoutParams(dp(48), dp(48)));
    tvBox.addView(tvControls, new FrameLayout.LayoutParams(MATCH_PARENT, dp(52), Gravity.BOTTOM));
    tvControls.setVisibility(View.GONE);
    tvTitle = text("", 16, 0xFFFFFFFF);
    shadow(tvTitle);
    tvTitle.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0x99000000, 0x00000000}));
    tvBox.addView(tvTitle, new FrameLayout.LayoutParams(MATCH_PARENT, dp(36), Gravity.TOP));
    tvTitle.setVisibility(View.GONE);
    bannerImage = logo();
    bannerBox.addView(bannerImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // The QR view gets an empty referral code in demo and the driver's code otherwise, along with
    // the device code.
    driverQr = new DriverQrView(this, demo ? "" : driverReferralCode, code);
    bannerBox.addView(driverQr);
    layout();
    // The ad player has its audio track disabled and volume 0, repeats the current item, and does
    // not request audio focus.
    ads = new ExoPlayer.Builder(this).build();
    ads.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA).build(), false);
    ads.setTrackSelectionParameters(ads.getTrackSelectionParameters()
        .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
    ads.setVolume(0);
    ads.setRepeatMode(Player.REPEAT_MODE_ONE);
    adView.setPlayer(ads);
    ads.addListener(new Player.Listener() {
      // adReady is true only in STATE_READY; tick needs it before counting a video ad as visible.
      @Override public void onPlaybackStateChanged(int state) {
        adReady = state == Player.STATE_READY;
      }
      // A failed ad video hides the courtesy mark and shows the promo view, and adReady stays
      // false until the next slot.
      @Override public void onPlayerError(PlaybackException error) {
        adReady = false;
        gift.setVisibility(View.GONE);
        promo.setVisibility(View.VISIBLE);
      }
    });
    // TV buffering comes from TvSettings durations with a 64 MiB byte target, and time thresholds
    // are not prioritised over size; this player does handle audio focus.
    tv = new ExoPlayer.Builder(this)
        .setLoadControl(new DefaultLoadControl.Builder()
            .setBufferDurationsMs(TvSettings.minMs, TvSettings.maxMs,
                TvSettings.startMs, TvSettings.resumeMs)
            .setTargetBufferBytes(64 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build())
        .build();
    tv.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA).build(), true);
    tvView.setPlayer(tv);
    tv.addListener(new Player.Listener() {
      @Override public void onPlayerError(PlaybackException exception) {
        tvFailed = true;
        // Only failures that TvFailure marks retryable schedule an automatic reconnect; others
        // wait for a tap on the hint.
        tvTransient = TvFailure.retryable(exception);
        error = channelError(exception);
        tvHint.setText(error);
        tvHint.setVisibility(View.VISIBLE);
        if (tvTransient) scheduleTvRetry();
      }
    });
    lastTick = SystemClock.elapsedRealtime();
    // -1 makes the next tick choose an ad for the current slot right away.
    slotKey = -1;
    if (!demo) sync();
  }

  private void detach(View view) {
    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
  }

  /**
   * Places a view at an absolute position inside a FrameLayout; identical parameters are skipped,
   * since setting them would ask for another layout pass.
   */
  private void place(View view, int x, int y, int w, int h) {
    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
    p.leftMargin = x;
    p.topMargin = y;
    if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams old = (FrameLayout.LayoutParams) view.getLayoutParams();
      if (old.width == w && old.height == h && old.leftMargin == x && old.topMargin == y) return;
    }
    view.setLayoutParams(p);
  }

  /**
   * ScreenLayout.regions returns twelve numbers, x, y, width and height for ad, TV and banner;
   * nothing happens before the canvas has a size.
   */
  private void layout() {
    if (canvas == null || adBox == null) return;
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    if (width <= 0 || height <= 0) return;
    int[] bounds = ScreenLayout.regions(width, height, full);
    place(adBox, bounds[0], bounds[1], bounds[2], bounds[3]);
    place(tvBox, bounds[4], bounds[5], bounds[6], bounds[7]);
    place(bannerBox, bounds[8], bounds[9], bounds[10], bounds[11]);
    // The QR takes the left quarter of the banner and the image the rest; an 800 px banner gives a
    // 200 px QR and a 600 px image starting at x 200.
    int qr = bounds[10] / 4;
    place(driverQr, 0, 0, qr, bounds[11]);
    place(bannerImage, qr, 0, bounds[10] - qr, bounds[11]);
    // In full mode on a landscape canvas the banner is hidden.
    bannerBox.setVisibility(full && width >= height ? View.GONE : View.VISIBLE);
  }

  /**
   * A configuration change restarts the continuous display count, so a rotation during a slot
   * needs a fresh 29 s.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    goodMs = 0;
    layout();
  }

  /**
   * Shows the control bar and channel title for 5 s, never while a menu covers the TV; each call
   * cancels the previous hide timer, and the hide also closes the channel list.
   */
  private void controls() {
    if (tvControls == null || mediaMenu != null) return;
    tvControls.bringToFront();
    tvControls.setVisibility(View.VISIBLE);
    if (tvTitle != null) {
      tvTitle.setText(tvName.isEmpty() ? "TV / YouTube" : tvName);
      tvTitle.bringToFront();
      // The title is hidden while the channel list is open, since both sit over the top of the TV
      // area.
      tvTitle.setVisibility(channelOverlay == null ? View.VISIBLE : View.GONE);
    }
    if (hideControls != null) handler.removeCallbacks(hideControls);
    hideControls = () -> {
      dismissChannels();
      if (tvControls != null) tvControls.setVisibility(View.GONE);
      if (tvTitle != null) tvTitle.setVisibility(View.GONE);
    };
    handler.postDelayed(hideControls, 5000);
  }

  /**
   * While playing, any touch anywhere refreshes the control bar's 5 s timer.
   */
  @Override public void onUserInteraction() {
    super.onUserInteraction();
    if (playing) controls();
  }

  /**
   * Opens a full-area menu over the TV box and returns its content column; any pending TV retry is
   * cancelled and media paused, and a non-null mediaMenu blocks controls and retries until it
   * closes.
   */
  private LinearLayout menu(String title) {
    cancelTvRetry();
    clearMenu();
    ScrollView scroll = new ScrollView(this);
    scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{0xEB354253, 0xEF111B26}));
    LinearLayout box = column();
    box.setPadding(dp(8), dp(4), dp(8), dp(8));
    scroll.addView(box);
    box.addView(text(title, 23, 0xFFFFFFFF));
    mediaMenu = scroll;
    tvBox.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    tvControls.setVisibility(View.GONE);
    if (tvTitle != null) tvTitle.setVisibility(View.GONE);
    if (tv != null) tv.pause();
    if (youtube != null) youtube.onPause();
    return box;
  }

  private void clearMenu() {
    dismissChannels();
    if (mediaMenu != null) {
      detach(mediaMenu);
      mediaMenu = null;
    }
    // Resumes the YouTube page that menu() paused; the native player is restarted separately by
    // resumeMedia or channelPicker.
    if (youtube != null) youtube.onResume();
  }

  /**
   * Builds the home grid: four columns when the TV area is at least 440 dp wide, otherwise three.
   * Voice is left out without a recognizer and goals are left out in demo, and the "info" tile
   * falls through to diagnostics.
   */
  private void mediaHome() {
    LinearLayout box = menu("Início");
    String[][] options = {
        {"tv", "TV"}, {"youtube", "YouTube"}, {"voice", "Buscar por voz"}, {"play", "Reprodução"},
        {"bell", "Metas e avisos"}, {"power", "Início automático"}, {"info", "Diagnóstico"},
        {"person", "Trocar motorista"}, {"close", "Sair"}
    };
    int columns = tvBox.getWidth() >= dp(440) ? 4 : 3;
    LinearLayout row = null;
    int index = 0;
    for (String[] option : options) {
      if (option[0].equals("voice") && !SpeechRecognizer.isRecognitionAvailable(this)) continue;
      if (option[0].equals("bell") && demo) continue;
      if (index % columns == 0) {
        row = new LinearLayout(this);
        box.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      }
      Runnable action;
      switch (option[0]) {
        case "tv": action = this::channelPicker; break;
        case "youtube": action = this::searchYoutube; break;
        case "voice": action = this::voice; break;
        case "play": action = this::resumeMedia; break;
        case "bell": action = this::goalMenu; break;
        case "power": action = this::autoStartSettings; break;
        case "person": action = this::logout; break;
        case "close": action = this::finishAndRemoveTask; break;
        default: action = this::diagnostics; break;
      }
      row.addView(iconTile(option[0], option[1], action), new LinearLayout.LayoutParams(0, dp(104), 1));
      index++;
    }
    // Empty weighted fillers keep the last row's tiles the same width; nine tiles in four columns
    // give rows of 4, 4 and 1 plus three fillers.
    while (row != null && index % columns != 0) {
      row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
      index++;
    }
  }

  /**
   * Lists only pending participations in active goals whose expiry is after server-corrected
   * now(); each decision calls the server and reloads this menu.
   */
  private void goalMenu() {
    LinearLayout box = menu("Metas e avisos");
    box.addView(text("Consultando suas metas…", 18, 0xFFFFFFFF));
    async(() -> Api.call("driver_goal_inbox", Api.obj("p_token", token)), data -> {
      // The response is ignored if the menu was closed while the request was in flight.
      if (mediaMenu == null) return;
      box.removeAllViews();
      box.addView(text("Metas e avisos", 24, 0xFFFFFFFF));
      JSONArray items = data.optJSONArray("items");
      int visible = 0;
      if (items != null) for (int index = 0; index < items.length(); index++) {
        JSONObject participation = items.getJSONObject(index);
        JSONObject goal = participation.getJSONObject("goal");
        if (!"pending".equals(participation.optString("status"))
            || !"active".equals(goal.optString("status"))
            || ServerTime.millis(goal.getString("expires_at")) <= now()) continue;
        visible++;
        String id = participation.getString("id");
        box.addView(text(goal.optString("title", goal.optString("name", "Meta"))
            + "\n" + goal.optString("description")
            + "\nHoras: " + goal.optString("required_valid_hours")
            + " · Bônus R$ " + goal.optString("bonus_amount")
            + "\nExpira: " + goal.optString("expires_at"), 19, 0xFFFFFFFF));
        box.addView(text("Esta versão não produz horas remuneradas.", 14, 0xFFBBDDCC));
        String[][] decisions = {{"Aceitar", "accept"}, {"Recusar", "decline"}, {"Analisar depois", "later"}};
        for (String[] decision : decisions) {
          box.addView(button(decision[0], () -> async(() -> Api.call("driver_goal_decision",
              Api.obj("p_token", token, "p_participation", id, "p_decision", decision[1])),
              r -> goalMenu())));
        }
      }
      if (visible == 0) box.addView(text("Nenhuma nova meta. Consulte o histórico no portal.", 20, 0xFFFFFFFF));
      box.addView(button("Voltar", this::mediaHome));
    });
  }

  /**
   * Loads a channel logo off the main thread and shows it only when decoding succeeds. Inline data
   * URIs must be at most 100 KiB. Remote logos must be https without user info, with redirects
   * off, 6 s timeouts, status 200 and at most 100 KiB read. Any failure leaves the placeholder
   * icon.
   */
  private void loadChannelLogo(String source, ImageView target) {
    io.execute(() -> {
      byte[] bytes;
      try {
        if (source.startsWith("data:image/")) {
          int comma = source.indexOf(',');
          bytes = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
          if (bytes.length > 100 * 1024) return;
        } else {
          URL image = new URL(source);
          if (!"https".equals(image.getProtocol()) || image.getUserInfo() != null) return;
          HttpURLConnection connection = (HttpURLConnection) image.openConnection();
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(6000);
          connection.setReadTimeout(6000);
          try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
              byte[] buffer = new byte[8192];
              int read;
              while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 100 * 1024) return;
                output.write(buffer, 0, read);
              }
              bytes = output.toByteArray();
            }
          } finally {
            connection.disconnect();
          }
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Bounds are decoded first, and images without a size or larger than 4096 px on a side are
        // rejected before pixels are allocated.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
            || bounds.outWidth > 4096 || bounds.outHeight > 4096) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Scales the longer side down toward 128 px; a 1024 x 512 logo gives inSampleSize 8 and
        // decodes at 128 x 64.
        options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 128);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        runOnUiThread(() -> {
          // The target row may be gone when the decode finishes, so detached views and a destroyed
          // activity are skipped.
          if (disposed || !target.isAttachedToWindow() || bitmap == null) return;
          target.setImageBitmap(bitmap);
          target.setVisibility(View.VISIBLE);
        });
      } catch (Exception ignored) { }
    });
  }

  /**
   * Shows the channel list over the TV while the current channel keeps playing; touching or
   * scrolling the list refreshes the 5 s hide timer so it stays open while browsing.
   */
  private void channelPicker() {
    clearMenu();
    if (tv != null && youtube == null && !tvUrl.isEmpty()) tv.play();
    LinearLayout overlay = column();
    overlay.setPadding(dp(10), dp(4), dp(10), dp(8));
    overlay.setBackground(glass(0xBE34414D, 20));
    channelOverlay = overlay;
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = text("Canais de TV", 17, 0xFFFFFFFF);
    label.setTypeface(null, Typeface.BOLD);
    header.addView(label, new LinearLayout.LayoutParams(0, dp(44), 1));
    header.addView(playerControl("close", "Fechar lista de canais", () -> {
      dismissChannels();
      controls();
    }), new LinearLayout.LayoutParams(dp(48), dp(44)));
    overlay.addView(header);
    ScrollView scroll = new ScrollView(this);
    scroll.setScrollbarFadingEnabled(false);
    scroll.setOnTouchListener((view, event) -> {
      controls();
      return false;
    });
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> controls());
    LinearLayout list = column();
    scroll.addView(list);
    overlay.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    if (channels.length() == 0) {
      list.addView(text(demo ? "Entre com seu cadastro para carregar os canais."
        : "Nenhum canal disponível nesta operação.", 17, 0xFFFFFFFF));
    }
    for (int i = 0; i < channels.length(); i++) {
      JSONObject channel = channels.optJSONObject(i);
      if (channel == null) continue;
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(10), dp(7), dp(10), dp(7));
      row.setMinimumHeight(dp(52));
      // The current channel's row gets a lighter tint.
      row.setBackground(glass(i == channelIndex ? 0xB05B706C : 0x60313D49, 12));
      row.setClickable(true);
      row.setFocusable(true);
      row.setContentDescription(channel.optString("name", "Canal"));
      // The loop index is copied because the click lambda needs an effectively final value.
      int selected = i;
      row.setOnClickListener(v -> playChannel(selected));

      FrameLayout badge = new FrameLayout(this);
      badge.addView(new GlassIcon(this, "tv"), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      ImageView logo = new ImageView(this);
      logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      logo.setBackground(bg(0xF0FFFFFF, 6));
      // The logo stays invisible over the TV icon until loadChannelLogo succeeds.
      logo.setVisibility(View.INVISIBLE);
      badge.addView(logo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(34), dp(34));
      icon.setMargins(0, 0, dp(10), 0);
      row.addView(badge, icon);

      String logoUrl = channel.optString("logo", "");
      // Only inline images and https addresses are fetched; other logo values keep the icon.
      if (logoUrl.startsWith("data:image/") || logoUrl.startsWith("https://")) {
        loadChannelLogo(logoUrl, logo);
      }
      TextView name = text(channel.optString("name", "Canal"), 18, 0xFFFFFFFF);
      name.setPadding(0, 0, 0, 0);
      shadow(name);
      row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      p.setMargins(0, 0, 0, dp(6));
      list.addView(row, p);
    }
    // Width is the TV width minus 24 dp, kept between 220 dp and 420 dp; the 60 dp bottom margin
    // leaves the control bar visible.
    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
        Math.min(Math.max(dp(220), tvBox.getWidth() - dp(24)), dp(420)), MATCH_PARENT, Gravity.CENTER);
    p.topMargin = dp(8);
    p.bottomMargin = dp(60);
    tvBox.addView(overlay, p);
    controls();
  }

  /**
   * Steps through ChannelNavigation.step over the current list; with no channels the picker opens
   * instead.
   */
  private void previousChannel() {
    if (channels.length() == 0) channelPicker();
    else playChannel(ChannelNavigation.step(channelIndex, -1, channels.length()));
  }

  private void nextChannel() {
    if (channels.length() == 0) channelPicker();
    else playChannel(ChannelNavigation.step(channelIndex, 1, channels.length()));
  }

  /**
   * Starts channel index: the native player is stopped before the URL is checked by
   * TvCatalog.require, so a rejected URL leaves it idle and goes to fail. YouTube entries open the
   * WebView, m3u entries load a list, and other entries play natively.
   */
  private void playChannel(int index) {
    cancelTvRetry();
    // A user-chosen channel starts with a fresh retry budget; retries keep their count.
    if (!reconnecting) tvRetries = 0;
    tvFailed = false;
    try {
      JSONObject channel = channels.getJSONObject(index);
      channelIndex = index;
      channelGeneration++;
      if (tv != null) {
        tv.stop();
        tv.clearMediaItems();
      }
      tvUrl = channel.getString("url").trim();
      TvCatalog.require(tvUrl);
      clearMenu();
      tvName = channel.optString("name");
      if ("youtube".equals(channel.optString("type"))) youtube(tvUrl);
      else if ("m3u".equals(channel.optString("type"))) {
        String listUrl = tvUrl;
        int generation = channelGeneration;
        // The m3u list replaces the channel array, its URLs are registered as derived from the
        // list in TvCatalog, and the picker reopens; a newer channel choice or a stopped player
        // discards the result.
        async(() -> ChannelList.load(listUrl), data -> {
          if (generation != channelGeneration || !playing) return;
          TvCatalog.require(listUrl);
          channels = data.getJSONArray("items");
          ArrayList<String> urls = new ArrayList<>();
          for (int i = 0; i < channels.length(); i++) {
            urls.add(channels.getJSONObject(i).optString("url").trim());
          }
          TvCatalog.addDerived(listUrl, urls);
          channelPicker();
        });
      } else {
        tvHint.setVisibility(View.GONE);
        closeYoutube();
        TvSession session = new TvSession(tvUrl);
        // The factory hands the same TvSession for this URL to each TvDataSource it creates, and
        // the MIME type comes from StreamPolicy.
        tv.setMediaSource(new DefaultMediaSourceFactory(() -> new TvDataSource(session))
          .createMediaSource(new MediaItem.Builder().setUri(tvUrl)
            .setMimeType(StreamPolicy.mime(tvUrl)).build()));
        tv.prepare();
        tv.play();
        // The last native channel is remembered, so the first sync after a restart reselects it.
        getPreferences(Context.MODE_PRIVATE).edit().putString("last_channel", tvUrl).apply();
        controls();
      }
    } catch (Exception error) { fail(error); }
  }

  private void cancelTvRetry() {
    if (tvRetry != null) {
      handler.removeCallbacks(tvRetry);
      tvRetry = null;
    }
  }

  /**
   * The default-network callback arrives off the main thread and is posted to it; a new network
   * resets the retry count and, with the player up and idle, retries a transiently failed channel.
   */
  private void watchNetwork() {
    try {
      connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
          handler.post(() -> {
            if (disposed) return;
            TvSettings.networkChanged();
            tvRetries = 0;
            if (playing && foreground && tvFailed && tvTransient && youtube == null && mediaMenu == null) {
              scheduleTvRetry();
            }
          });
        }
      };
      connectivity.registerDefaultNetworkCallback(networkCallback);
    } catch (Exception ignored) { }
  }

  /**
   * TvFailure.delay gives the wait for the current attempt, and a negative value stops retrying.
   * The counter grows before the post, so the hint shows the attempt number. The retry refreshes
   * TV settings on io and replays only if nothing changed meanwhile.
   */
  private void scheduleTvRetry() {
    cancelTvRetry();
    long delay = TvFailure.delay(tvRetries);
    if (delay < 0 || !foreground || !playing || youtube != null || mediaMenu != null
        || tvUrl.isEmpty()) return;
    int generation = channelGeneration;
    tvRetries++;
    tvHint.setText(error + "\nReconectando (" + tvRetries + "/3)…");
    tvRetry = () -> {
      tvRetry = null;
      io.execute(() -> {
        TvSettings.refresh();
        handler.post(() -> {
          if (disposed || !foreground || !playing || generation != channelGeneration
              || youtube != null || mediaMenu != null || tv == null) return;
          reconnecting = true;
          try { playChannel(channelIndex); } finally { reconnecting = false; }
        });
      });
    };
    handler.postDelayed(tvRetry, delay);
  }

  /**
   * Builds the hint from the channel name, TvFailure's reason, any host ChannelFailure reports as
   * blocked and the player error code.
   */
  private String channelError(PlaybackException e) {
    String blocked = ChannelFailure.blockedHost(e);
    return "Canal: " + tvName + ". " + TvFailure.reason(e)
        + (blocked.isEmpty() ? "" : " Host bloqueado: " + blocked + ".")
        + " Código " + e.errorCode + ". Toque para tentar novamente.";
  }

  /**
   * The typed text is URL-encoded into a mobile results address and opened through youtube(),
   * which checks the host.
   */
  private void searchYoutube() {
    LinearLayout box = menu("Pesquisar no YouTube");
    EditText field = new EditText(this);
    field.setTextColor(Color.WHITE);
    field.setHintTextColor(0xFFBCD2DF);
    field.setHint("Nome do vídeo ou canal");
    field.setTextSize(22);
    field.setSingleLine(true);
    box.addView(field);
    box.addView(button("Pesquisar", () -> {
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(field.getWindowToken(), 0);
      youtube("https://m.youtube.com/results?search_query="
          + Uri.encode(field.getText().toString()));
    }));
    box.addView(button("Voltar", this::mediaHome));
  }

  private SpeechRecognizer recognizer;

  /**
   * Cancels and destroys the recognizer; it runs before each new voice session and on pause, so at
   * most one recognizer exists.
   */
  private void stopVoice() {
    if (recognizer != null) {
      recognizer.cancel();
      recognizer.destroy();
      recognizer = null;
    }
  }

  /**
   * Falls back to typed search without a recognizer; without microphone permission it asks with
   * code 45 and resumes from onRequestPermissionsResult.
   */
  private void voice() {
    if (!ready()) {
      permissionGate();
      return;
    }
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      Toast.makeText(this, "Pesquisa por voz indisponível. Digite sua busca.",
          Toast.LENGTH_LONG).show();
      searchYoutube();
      return;
    }
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 45);
      return;
    }
    stopVoice();
    LinearLayout box = menu("Pesquisar por voz");
    TextView feedback = text("Preparando o microfone…", 20, 0xFFFFFFFF);
    box.addView(feedback);
    box.addView(button("Cancelar", () -> {
      stopVoice();
      mediaHome();
    }));
    recognizer = SpeechRecognizer.createSpeechRecognizer(this);
    recognizer.setRecognitionListener(new RecognitionListener() {
      @Override public void onReadyForSpeech(Bundle params) {
        feedback.setText("Pode falar o nome do vídeo ou canal.");
      }
      @Override public void onBeginningOfSpeech() { }
      @Override public void onRmsChanged(float rmsdB) { }
      @Override public void onBufferReceived(byte[] buffer) { }
      @Override public void onEndOfSpeech() { feedback.setText("Reconhecendo…"); }
      // The recognizer is destroyed before the message is shown, and the retry button runs the
      // whole voice flow again.
      @Override public void onError(int error) {
        stopVoice();
        feedback.setText(error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
            ? "Permita o uso do microfone nas configurações do aparelho."
            : "Não consegui reconhecer. Confira a internet e tente novamente. Código " + error);
        box.addView(button("Tentar novamente", MainActivity.this::voice));
      }
      // Only the first recognition hypothesis is used as the search query.
      @Override public void onResults(Bundle results) {
        ArrayList<String> items = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        stopVoice();
        if (items == null || items.isEmpty()) feedback.setText("Nenhuma fala reconhecida. Tente novamente.");
        else youtube("https://m.youtube.com/results?search_query="
            + Uri.encode(items.get(0)));
      }
      @Override public void onPartialResults(Bundle partialResults) { }
      @Override public void onEvent(int eventType, Bundle params) { }
    });
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    // Recognition is requested in Brazilian Portuguese with free-form language.
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
    try {
      recognizer.startListening(intent);
    } catch (Exception error) {
      stopVoice();
      feedback.setText("Não foi possível iniciar o reconhecimento de voz neste aparelho.");
    }
  }

  /**
   * Code 957 is the update screen from the splash: accepted terms lead to the permission flow and
   * otherwise to the terms.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 957) {
      boolean accepted = getSharedPreferences("prefs", MODE_PRIVATE)
          .getBoolean("terms_financial_v1", false);
      if (accepted) startAfterPermissions();
      else terms();
      return;
    }
    // Code 51 reads a speech activity's results and searches for the first one.
    if (request == 51 && result == Activity.RESULT_OK && data != null) {
      ArrayList<String> items = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      if (items != null && !items.isEmpty()) youtube("https://m.youtube.com/results?search_query="
          + Uri.encode(items.get(0)));
    }
  }

  /**
   * Accepts only https addresses on youtube.com, its subdomains or youtu.be; the WebView is
   * created once and reused, and the native TV is paused while it shows.
   */
  private void youtube(String value) {
    cancelTvRetry();
    tvFailed = false;
    Uri uri = Uri.parse(value);
    String host = uri.getHost();
    if (!"https".equals(uri.getScheme()) || host == null
        || (!host.equals("youtube.com") && !host.endsWith(".youtube.com") && !host.equals("youtu.be"))) {
      fail(new Exception("Use um endereço HTTPS do YouTube."));
      return;
    }
    tvName = "YouTube";
    clearMenu();
    tvHint.setVisibility(View.GONE);
    if (tv != null) tv.pause();
    // JavaScript and DOM storage are on, file and content access off, mixed content blocked, and
    // media needs a user gesture.
    if (youtube == null) {
      youtube = new WebView(this);
      youtube.getSettings().setJavaScriptEnabled(true);
      youtube.getSettings().setDomStorageEnabled(true);
      youtube.getSettings().setAllowFileAccess(false);
      youtube.getSettings().setAllowContentAccess(false);
      youtube.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      youtube.getSettings().setMediaPlaybackRequiresUserGesture(true);
      youtube.setWebViewClient(new WebViewClient() {
        // Returning true blocks navigation; only https pages on the YouTube hosts and
        // accounts.google.com may load in the view.
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
          Uri candidate = r.getUrl();
          String candidateHost = candidate.getHost();
          return !"https".equals(candidate.getScheme()) || candidateHost == null
              || (!candidateHost.equals("youtube.com") && !candidateHost.endsWith(".youtube.com")
              && !candidateHost.equals("accounts.google.com") && !candidateHost.equals("youtu.be"));
        }
        // Any non-https subresource is answered with an empty response instead of being fetched.
        @Override public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
          if (!"https".equals(request.getUrl().getScheme())) {
            return new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(new byte[0]));
          }
          return null;
        }
      });
      youtube.setWebChromeClient(new WebChromeClient() {
        // A fullscreen video view covers the TV box with the page hidden; a second request while
        // one is shown is declined at once.
        @Override public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
          if (ytFull != null) { callback.onCustomViewHidden(); return; }
          ytFull = view;
          fullCallback = callback;
          youtube.setVisibility(View.INVISIBLE);
          tvBox.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
          controls();
        }
        @Override public void onHideCustomView() { hideYoutubeFull(); }
      });
      tvBox.addView(youtube, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      tvControls.bringToFront();
    }
    youtube.onResume();
    youtube.resumeTimers();
    youtube.loadUrl(value);
    controls();
  }

  /**
   * The field is cleared before the callback fires, so an onHideCustomView triggered by the
   * callback finds nothing left to do.
   */
  private void hideYoutubeFull() {
    if (ytFull != null) {
      detach(ytFull);
      ytFull = null;
    }
    if (youtube != null) youtube.setVisibility(View.VISIBLE);
    WebChromeClient.CustomViewCallback callback = fullCallback;
    fullCallback = null;
    if (callback != null) callback.onCustomViewHidden();
  }

  /**
   * Loading about:blank before destroy stops the page's playback; afterwards youtube is null, so
   * the native TV controls take over again.
   */
  private void closeYoutube() {
    hideYoutubeFull();
    if (youtube != null) {
      youtube.loadUrl("about:blank");
      detach(youtube);
      youtube.destroy();
      youtube = null;
    }
    if (ytFull != null) {
      detach(ytFull);
      ytFull = null;
    }
  }

  /**
   * Switches the TV region between normal and expanded sizes; ScreenLayout decides the rectangles.
   */
  private void toggleFull(boolean value) {
    full = value;
    layout();
    controls();
  }

  /**
   * Server time moves with the monotonic clock; synced at 1,000,000 ms when elapsed was 5,000, at
   * elapsed 8,000 it returns 1,003,000.
   */
  private long now() {
    return serverMs == 0 ? System.currentTimeMillis()
        : serverMs + SystemClock.elapsedRealtime() - syncedElapsed;
  }

  /**
   * Fetches playlist, courtesy items, channels and banner. It is skipped in demo, when stopped,
   * during another sync or without a token.
   */
  private void sync() {
    if (demo || !playing || syncing || token.isEmpty()) return;
    syncing = true;
    // The token is captured so a response arriving after logout or a new login is discarded.
    String tokenAtRequest = token;
    long syncStarted = SystemClock.elapsedRealtime();
    async(() -> {
      TvSettings.refresh();
      // Read-only mode calls the driver_* endpoints with the token alone and uses the playlist's
      // generation time as server time.
      if (readOnly) {
        JSONObject request = Api.obj("p_token", token);
        JSONObject campaigns = Api.call("driver_campaign_playlist", request);
        return Api.obj(
            "server_time", campaigns.getString("generated_at"),
            "playlist", campaigns,
            "channels", Api.call("driver_channel_catalog", request),
            "banner", Api.call("driver_banner_get", request));
      }
      JSONObject courtesyStatus;
      // A courtesy failure is tolerated as an empty status, so the main sync still proceeds.
      try { courtesyStatus = Api.call("car_courtesy", proof()); }
      catch (Exception ignored) { courtesyStatus = new JSONObject(); }
      long callStarted = SystemClock.elapsedRealtime();
      JSONObject sync = Api.call("car_sync", proof());
      sync.put("sync_roundtrip_ms", SystemClock.elapsedRealtime() - callStarted);
      sync.put("courtesy", courtesyStatus);
      return sync;
    }, value -> {
      syncing = false;
      if (!playing || !tokenAtRequest.equals(token)) return;
      // Half the round trip is added to the server time; server_time at 12:00:00.000 with a 400 ms
      // round trip yields 12:00:00.200. Read-only results have no round trip and use the whole job
      // duration instead.
      serverMs = ServerTime.millis(value.getString("server_time"))
          + value.optLong("sync_roundtrip_ms",
              SystemClock.elapsedRealtime() - syncStarted) / 2;
      syncedElapsed = SystemClock.elapsedRealtime();
      earningsEnabled = value.optBoolean("earnings_enabled", false);
      playlist = value.getJSONObject("playlist");
      JSONObject courtesyStatus = value.optJSONObject("courtesy");
      // Missing courtesy data becomes an empty array, and the freshness stamp starts the 65 s
      // window.
      JSONArray items = courtesyStatus == null
          ? new JSONArray() : courtesyStatus.optJSONArray("items");
      courtesy = items == null ? new JSONArray() : items;
      courtesyFresh = SystemClock.elapsedRealtime();
      preload(courtesy);
      JSONObject catalog = value.getJSONObject("channels");
      channels = catalog.optJSONArray("channels");
      if (channels == null) channels = new JSONArray();
      // Personal list entries are appended after the operation's channels, and every URL of the
      // combined list becomes TvCatalog's allowed set.
      JSONArray personal = catalog.optJSONObject("personal_list") == null
          ? null : catalog.getJSONObject("personal_list").optJSONArray("entries");
      if (personal != null) for (int i = 0; i < personal.length(); i++) {
        channels.put(personal.getJSONObject(i));
      }
      ArrayList<String> allowed = new ArrayList<>();
      for (int i = 0; i < channels.length(); i++) {
        allowed.add(channels.getJSONObject(i).optString("url").trim());
      }
      TvCatalog.replace(allowed);
      JSONObject banner = value.optJSONObject("banner");
      // A banner is decoded only when it carries base64 data; otherwise the logo stays.
      if (banner != null && banner.has("base64")) {
        byte[] data = Base64.decode(banner.getString("base64"), Base64.DEFAULT);
        bannerImage.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
      }
      network = readOnly ? "Conectado · modo leitura" : "Conectado";
      error = "";
      // With no channel playing yet, the remembered URL is chosen if present, otherwise the first
      // channel.
      if (tvUrl.isEmpty() && channels.length() > 0) {
        String last = getPreferences(Context.MODE_PRIVATE).getString("last_channel", "");
        int selected = 0;
        for (int i = 0; i < channels.length(); i++) {
          if (last.equals(channels.getJSONObject(i).optString("url"))) selected = i;
        }
        playChannel(selected);
      }
      // Ad media is downloaded ahead of its slot, and queued events go out only in normal mode.
      preload(playlist.optJSONArray("items"));
      if (!readOnly) flush();
    });
  }

  /**
   * Cache files are named by the SHA-256 of the URL, so preload and showSlot agree on the file for
   * the same URL.
   */
  private File mediaFile(String url) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
    return new File(getCacheDir(), "media-" + hex(hash));
  }

  /**
   * Two lowercase hex digits per byte, with negative bytes shown unsigned, so a 32-byte digest
   * gives 64 characters.
   */
  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value));
    return out.toString();
  }

  /**
   * Downloads uncached ad media one item at a time on io and then trims the cache; each item's
   * failure is ignored and the next is tried.
   */
  private void preload(JSONArray items) {
    if (items == null) return;
    io.execute(() -> {
      for (int index = 0; index < items.length(); index++) {
        try {
          String url = items.getJSONObject(index).getString("url");
          // Only URLs under the fixed campaign-media prefix are fetched.
          if (!url.startsWith("https://media.example/campaign-media/")) continue;
          File target = mediaFile(url);
          if (target.exists()) continue;
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          // Redirects are not followed, so the media must be served directly from the checked
          // address.
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(10000);
          connection.setReadTimeout(20000);
          try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) continue;
            // Data goes to a .part file and is renamed only when complete, so showSlot never plays
            // a half-written file.
            File partial = new File(target.getPath() + ".part");
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
              byte[] buffer = new byte[32768];
              int read;
              while ((read = input.read(buffer)) != -1) {
                total += read;
                // Downloads beyond 60 MiB are aborted by the thrown exception.
                if (total > 60L * 1024 * 1024) throw new IOException("Mídia acima do limite local");
                output.write(buffer, 0, read);
              }
            }
            if (!partial.renameTo(target)) partial.delete();
          } finally {
            connection.disconnect();
          }
        } catch (Exception ignored) { }
      }
      trimCache();
    });
  }

  /**
   * Sorts cached media oldest first by modification time and deletes while the total exceeds 250
   * MiB, plus any file older than seven days; three 100 MiB files lose only the oldest, leaving
   * 200 MiB.
   */
  private void trimCache() {
    File[] files = getCacheDir().listFiles((dir, name) -> name.startsWith("media-"));
    if (files == null) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    long total = 0;
    for (File file : files) total += file.length();
    for (File file : files) {
      if (total > 250L * 1024 * 1024 || file.lastModified()
          < System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000) {
        long length = file.length();
        if (file.delete()) total -= length;
      }
    }
  }

  /**
   * The slot start is slot index times 30000 as an ISO instant; a receipt is kept only if the same
   * slot is still current and the server marks it eligible.
   */
  private void beginReceipt(String campaign, long slot) {
    JSONObject request = with(with(proof(), "p_campaign", campaign), "p_slot",
        Instant.ofEpochMilli(slot * 30000L).toString());
    io.execute(() -> {
      try {
        JSONObject value = Api.call("car_begin_play", request);
        runOnUiThread(() -> {
          if (playing && slotKey == slot && value.optBoolean("eligible")) {
            playReceipt = value.optString("receipt", "");
          }
        });
      } catch (Exception ignored) {
        // A failed begin call leaves no receipt, so the slot completes as an ordinary play event.
        network = "Produção aguardando validação";
      }
    });
  }

  /**
   * Queues and persists the completion before trying to send it, so a failed send is retried by a
   * later flush.
   */
  private void finishReceipt(String receipt, int duration) {
    // Visible time is capped at 31000 ms, and GPS counts as valid only for a non-mock fix under 30
    // s old.
    JSONObject payload = Api.obj(
        "p_receipt", receipt,
        "p_visible_ms", Math.min(31000, duration),
        "p_foreground", foreground && focused,
        "p_gps_valid", location != null && !location.isFromMockProvider()
            && SystemClock.elapsedRealtime() - location.getElapsedRealtimeNanos() / 1_000_000 < 30000);
    synchronized (pending) {
      pending.add(Api.obj("rpc", "car_finish_play", "payload", payload));
      saveQueue();
    }
    flush();
  }

  /**
   * Handles slot changes: completes the old slot when earned, resets ad state and chooses media
   * for the new slot.
   */
  private void showSlot(long now) {
    // Slots are 30 s wide; now 95,000 gives key 3, covering 90,000 to 119,999.
    long key = now / 30000L;
    if (key == slotKey) return;
    // At least 29 s of continuous eligible display is required; courtesy ads report a
    // non-financial event, receipted ads finish their receipt, and others report play_complete.
    if (activeAd != null && goodMs >= 29000L) {
      if (activeAd.optBoolean("courtesy", false)) event("courtesy_complete", Api.obj(
          "campaign_id", activeAd.optString("campaign_id"),
          "duration_ms", goodMs,
          "started_at", Instant.ofEpochMilli(slotStarted).toString(),
          "financial", false));
      else if (earningsEnabled && !playReceipt.isEmpty()) finishReceipt(playReceipt, (int) goodMs);
      else event("play_complete", Api.obj(
          "campaign_id", activeAd.optString("campaign_id"),
          "duration_ms", goodMs,
          "started_at", Instant.ofEpochMilli(slotStarted).toString()));
    }
    playReceipt = "";
    slotKey = key;
    slotStarted = now;
    goodMs = 0;
    activeAd = null;
    adReady = false;
    if (gift != null) gift.setVisibility(View.GONE);
    if (ads != null) {
      ads.stop();
      ads.clearMediaItems();
    }
    adView.setVisibility(View.GONE);
    adImage.setImageDrawable(null);
    promo.setVisibility(View.VISIBLE);
    // Demo and unsynced states end here with the promo view showing.
    if (demo) return;
    // No ad is chosen without a sync, with a sync older than 120 s, or when the playlist's hour
    // differs from Rules.hour(now).
    if (serverMs == 0 || SystemClock.elapsedRealtime() - syncedElapsed > 120000
        || playlist.optInt("hour", -1) != Rules.hour(now)) return;
    JSONArray candidates = new JSONArray();
    JSONArray normal = playlist.optJSONArray("items");
    if (normal != null) for (int i = 0; i < normal.length(); i++) candidates.put(normal.optJSONObject(i));
    // Courtesy items count only within 65 s of their fetch and only when slot_at falls in this
    // slot.
    if (SystemClock.elapsedRealtime() - courtesyFresh < 65_000) {
      for (int i = 0; i < courtesy.length(); i++) {
        JSONObject item = courtesy.optJSONObject(i);
        try {
          if (ServerTime.millis(item.getString("slot_at")) / 30000L == key) {
            candidates.put(item);
          }
        } catch (Exception ignored) { }
      }
    }
    for (int i = 0; i < candidates.length(); i++) {
      JSONObject ad = candidates.optJSONObject(i);
      // Regular items must have a position equal to Rules.slot(now).
      if (!ad.optBoolean("courtesy", false) && ad.optInt("position", -1) != Rules.slot(now)) continue;
      try {
        long start = ServerTime.millis(ad.getString("starts_at"));
        long end = ServerTime.millis(ad.getString("ends_at"));
        // The campaign window must cover the whole slot: starts_at no later than now and ends_at
        // at least 30 s after it.
        if (now < start || now + 30000L > end) continue;
        File file = mediaFile(ad.getString("url"));
        // An uncached file ends the search with the promo showing; later candidates are not tried.
        if (!file.exists()) return;
        activeAd = ad;
        gift.setVisibility(ad.optBoolean("courtesy", false) ? View.VISIBLE : View.GONE);
        if (earningsEnabled && !ad.optBoolean("courtesy", false)) {
          beginReceipt(ad.optString("campaign_id"), key);
        }
        // Touching the file makes trimCache treat recently shown media as newest.
        file.setLastModified(System.currentTimeMillis());
        // Images are ready as soon as they decode, while videos become ready through the player
        // listener.
        if (ad.optString("content_type").startsWith("image/")) {
          adImage.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
          adReady = adImage.getDrawable() != null;
        } else {
          adView.setVisibility(View.VISIBLE);
          ads.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
          ads.prepare();
          ads.play();
        }
        promo.setVisibility(View.GONE);
        return;
      } catch (Exception error) {
        this.error = "Não foi possível preparar esta mídia.";
      }
    }
  }

  /**
   * Runs every 500 ms while playing: updates the clock and motion caption, selects and counts the
   * ad, and every 30 s sends a heartbeat, syncs and checks goals.
   */
  private void tick() {
    if (!playing || clock == null) return;
    long monotonic = SystemClock.elapsedRealtime();
    // The gap is clamped to 0 to 1000 ms, so a stalled handler cannot add a large block of credit.
    long elapsed = Math.min(1000, Math.max(0, monotonic - lastTick));
    lastTick = monotonic;
    long now = now();
    // A fix is valid only when under 30 s old, within 100 m accuracy and not from a mock provider.
    boolean validLocation = location != null
        && monotonic - location.getElapsedRealtimeNanos() / 1_000_000 < 30_000
        && location.getAccuracy() <= 100
        && !location.isFromMockProvider();
    long stopped = stoppedAt == 0 ? 0 : monotonic - stoppedAt;
    String motion = Rules.motion(validLocation, false, stopped);
    clock.setText(new SimpleDateFormat("HH:mm", new Locale("pt", "BR")).format(new Date(now)));
    clock.setTextColor(motion.equals("unknown") ? 0xFFADB9C5
        : motion.equals("stopped") ? 0xFFFF7777
        : motion.equals("waiting") ? 0xFFFFBB55 : 0xFF62DC95);
    // Counting needs both foreground and window focus; otherwise goodMs keeps its value until a
    // pause or focus loss zeroes it.
    if (foreground && focused) {
      showSlot(now);
      // An image ad is visible once decoded, while a video ad also needs the player to be playing.
      boolean visible = adReady && (ads == null || adView.getVisibility() != View.VISIBLE
          || ads.isPlaying());
      if (Rules.eligible(foreground, focused, false, visible, validLocation, stopped)) {
        goodMs += elapsed;
      } else goodMs = 0;
    }
    // Heartbeats run every 30 s in the foreground outside demo, and each one also starts a sync.
    if (!demo && foreground && monotonic - lastHeartbeat > 30000) {
      lastHeartbeat = monotonic;
      // Speed is converted from m/s to km/h; 10 m/s reports 36.
      event("heartbeat", Api.obj("foreground", focused, "advertising_visible", focused,
        "gps_valid", validLocation, "motion", motion,
        "lat", validLocation ? location.getLatitude() : null,
        "lng", validLocation ? location.getLongitude() : null,
        "accuracy", validLocation ? location.getAccuracy() : null,
        "speed_kmh", validLocation && location.hasSpeed() ? location.getSpeed() * 3.6 : null,
        "app_version", "0.5.10"));
      sync();
    }
    // Pending goals are offered by themselves at most every 30 s, outside the demo.
    if (!demo && foreground && monotonic - lastGoalCheck > 30000) {
      lastGoalCheck = monotonic;
      goals.check(token, false);
    }
    motionCaption.setText(motion.equals("unknown") ? "aguardando GPS"
        : motion.equals("stopped") ? "parada longa · não contabilizando"
        : motion.equals("waiting") ? "parada curta" : stoppedAt == 0 ? "em movimento" : "parada breve");
    // The status label stays visible until earnings are enabled in normal mode.
    status.setVisibility(earningsEnabled && !demo && !readOnly ? View.GONE : View.VISIBLE);
    status.setText(demo ? "Demonstração" : "Ganhos aguardando ativação");
  }

  /**
   * Queues an event stamped with server-corrected time and a random id that flush sends as
   * p_event; nothing is queued in demo, read-only mode or without a bound device.
   */
  private void event(String type, JSONObject payload) {
    if (demo || readOnly || deviceId.isEmpty()) return;
    payload = with(payload, "type", type);
    payload = with(payload, "at", Instant.ofEpochMilli(now()).toString());
    JSONObject entry = Api.obj("id", UUID.randomUUID().toString(), "payload", payload);
    synchronized (pending) {
      // The queue is capped at 1500; adding to a full queue drops the oldest, keeping 1500.
      if (pending.size() >= 1500) pending.remove(0);
      pending.add(entry);
      queued = pending.size();
      saveQueue();
    }
  }

  /**
   * Rewrites the entire queue file; callers hold the pending lock, and write errors are ignored.
   */
  private void saveQueue() {
    try {
      JSONArray out = new JSONArray();
      for (JSONObject item : pending) out.put(item);
      try (FileOutputStream output = new FileOutputStream(queueFile)) {
        output.write(out.toString().getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception ignored) { }
  }

  /**
   * Replaces the in-memory queue with the current driver's file; a parse error keeps whatever was
   * read before it.
   */
  private void loadQueue() {
    synchronized (pending) {
      pending.clear();
      try {
        if (queueFile.exists()) {
          JSONArray input = new JSONArray(new String(
            Files.readAllBytes(queueFile.toPath()), StandardCharsets.UTF_8));
          for (int i = 0; i < input.length(); i++) pending.add(input.getJSONObject(i));
        }
      } catch (Exception ignored) { }
      queued = pending.size();
    }
  }

  /**
   * Sends up to the first three queued entries in order on io; a successful entry is removed and
   * persisted, and the first failure stops the batch so later entries keep their place.
   */
  private void flush() {
    ArrayList<JSONObject> batch = new ArrayList<>();
    synchronized (pending) {
      for (int i = 0; i < Math.min(3, pending.size()); i++) batch.add(pending.get(i));
    }
    if (batch.isEmpty()) return;
    // The proof is read on the main thread now, so a logout that clears the token afterwards does
    // not change these requests.
    JSONObject calledProof = proof();
    io.execute(() -> {
      for (JSONObject entry : batch) {
        try {
          // Each request starts from a fresh copy of the proof, and receipt fields are merged in
          // as top-level parameters.
          JSONObject payload = new JSONObject(calledProof.toString());
          if ("car_finish_play".equals(entry.optString("rpc"))) {
            JSONObject fields = entry.getJSONObject("payload");
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
              String key = keys.next();
              payload.put(key, fields.get(key));
            }
            JSONObject result = Api.call("car_finish_play", payload);
            if (!result.optBoolean("recorded")) {
              network = "Exibição sem validação financeira";
            }
          } else {
            // Events are sent as car_test_event with their id and stored payload.
            payload.put("p_event", entry.getString("id"));
            payload.put("p_payload", entry.getJSONObject("payload"));
            Api.call("car_test_event", payload);
          }
          synchronized (pending) {
            pending.remove(entry);
            queued = pending.size();
            saveQueue();
          }
          received++;
        } catch (Exception error) {
          network = "Sem sincronização";
          break;
        }
      }
    });
  }

  /**
   * Requests fixes only in the foreground with fine permission; GPS every 5 s with no distance
   * threshold, plus the network provider when it is enabled.
   */
  private void gps() {
    if (lm == null || !foreground) return;
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return;
    try {
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
      }
    } catch (Exception ignored) { }
  }

  @Override public void onLocationChanged(Location incoming) {
    long monotonic = SystemClock.elapsedRealtime();
    // The fix time on the elapsed-realtime clock, in ms. Fixes older than 30 s or stamped in the
    // future are rejected.
    long fixMs = incoming.getElapsedRealtimeNanos() / 1_000_000;
    // Mock fixes, fixes without accuracy or worse than 100 m, and stale or future-stamped fixes
    // are dropped.
    if (incoming.isFromMockProvider() || !incoming.hasAccuracy()
        || incoming.getAccuracy() > 100 || monotonic - fixMs > 30000 || fixMs > monotonic) return;
    // Fixes not newer than the current one are ignored.
    if (location != null && incoming.getElapsedRealtimeNanos()
        <= location.getElapsedRealtimeNanos()) return;
    // A GPS fix under 30 s old is not replaced by another provider's fix.
    if (location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())
        && !LocationManager.GPS_PROVIDER.equals(incoming.getProvider())
        && monotonic - location.getElapsedRealtimeNanos() / 1_000_000 < 30000) return;
    boolean gpsQuality = incoming.getAccuracy() <= 30;
    // Movement by speed needs a fix within 30 m and speed minus speed accuracy above 1.4 m/s; 2.0
    // m/s with 0.5 m/s accuracy gives 1.5 and counts as moving.
    boolean movingBySpeed = gpsQuality && incoming.hasSpeed() && incoming.getSpeed()
        - (incoming.hasSpeedAccuracy() ? incoming.getSpeedAccuracyMetersPerSecond() : 0) > 1.4f;
    // Without speed, movement needs two same-provider fixes within 30 m and a distance above the
    // larger of 50 m and twice the summed accuracy; 20 m and 20 m accuracy require more than 80 m.
    boolean movingByDistance = location != null && !incoming.hasSpeed()
        && gpsQuality && location.getAccuracy() <= 30
        && Objects.equals(incoming.getProvider(), location.getProvider())
        && incoming.distanceTo(location)
        > Math.max(50f, (incoming.getAccuracy() + location.getAccuracy()) * 2f);
    // MotionConfirmation decides from the fix time and the raw reading; stoppedAt is set at the
    // first non-moving answer and cleared by a moving one.
    boolean moving = motionConfirmation.update(fixMs, movingBySpeed || movingByDistance);
    if (moving) stoppedAt = 0;
    else if (stoppedAt == 0) stoppedAt = monotonic;
    location = incoming;
  }
  @Override public void onProviderEnabled(String provider) { }
  /**
   * A disabled provider clears the fix, so ticks treat location as invalid until a new fix
   * arrives.
   */
  @Override public void onProviderDisabled(String provider) { location = null; }
  @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

  /**
   * Dialog for start-at-boot settings: the auto_start preference defaults to true and is saved on
   * each toggle.
   */
  private void autoStartSettings() {
    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
    LinearLayout box = column();
    box.addView(text("Ao ligar a central", 25, 0xFFFFFFFF));
    Switch auto = new Switch(this);
    auto.setText("Solicitar abertura automática");
    auto.setTextColor(0xFFFFFFFF);
    auto.setChecked(prefs.getBoolean("auto_start", true));
    auto.setOnCheckedChangeListener((view, checked) ->
        prefs.edit().putBoolean("auto_start", checked).apply());
    box.addView(auto);
    box.addView(text("O aplicativo solicita abertura ao reiniciar o Android. Se a central apenas suspende a tela ao desligar o carro, a retomada depende da configuração da BYD. Não há coleta nem ganhos com o aplicativo oculto.", 17, 0xFFFFFFFF));
    // The overlay permission is offered from Android 10 on, and the notification permission from
    // Android 13 when not yet granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      boolean allowed = Settings.canDrawOverlays(this);
      box.addView(text(allowed ? "Permissão especial: concedida."
          : "Para tentar abrir automaticamente, autorize a permissão especial abaixo. O aplicativo não cria janelas flutuantes.", 17, 0xFFFFFFFF));
      box.addView(button("Autorizar início automático", () -> openAutoSetting(new Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())))));
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      box.addView(button("Permitir aviso para abrir", () ->
          requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 46)));
    }
    // Zero means no boot broadcast was ever recorded under last_boot_received.
    long lastBoot = prefs.getLong("last_boot_received", 0);
    box.addView(text(lastBoot == 0 ? "Ainda não recebemos um aviso de reinício do Android."
        : "Último reinício detectado: "
        + DateFormat.getDateTimeInstance().format(new Date(lastBoot)), 15, 0xFFBBDDEE));
    box.addView(text("Nas configurações da central, permita início automático e uso sem restrições de bateria para Vitrine Car, caso essas opções existam. Se a central impedir a abertura, use o aviso na área de notificações.", 16, 0xFFFFFFFF));
    box.addView(button("Configurações do aplicativo", () -> openAutoSetting(new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())))));
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(0xFF102D3C);
    scroll.addView(box);
    new AlertDialog.Builder(this).setView(scroll)
        .setPositiveButton("Concluir", null).show();
  }

  /**
   * Some head units lack these settings screens, so a missing activity shows a toast instead of
   * crashing.
   */
  private void openAutoSetting(Intent intent) {
    try { startActivity(intent); }
    catch (Exception error) {
      Toast.makeText(this, "Esta central não oferece essa tela. Consulte as configurações de aplicativos da BYD.",
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * While playing, the report opens as a TV menu; otherwise it appears in a dialog with permission
   * and settings shortcuts.
   */
  private void diagnostics() {
    String text = "APK 0.5.6\nAparelho: " + code + "\nAndroid " + Build.VERSION.RELEASE
        + " (API " + Build.VERSION.SDK_INT + ")\n" + Build.MANUFACTURER
        + " / " + Build.MODEL + "\nTela: " + getResources().getDisplayMetrics().widthPixels
        + " × " + getResources().getDisplayMetrics().heightPixels
        + "\nOperação: " + operation + "\n" + network
        + "\nEventos enviados: " + received + " · pendentes: " + queued
        + "\nGanhos sujeitos à validação e ao fechamento financeiro."
        + "\nInício automático: depende das permissões da central; Android recente pode mostrar notificação."
        + "\n" + error;
    if (playing) {
      LinearLayout box = menu("Diagnóstico");
      box.addView(text(text, 18, 0xFFFFFFFF));
      box.addView(button("Permissões", this::permissions));
      box.addView(button("Voltar", this::mediaHome));
    } else new AlertDialog.Builder(this).setTitle("Diagnóstico do aplicativo")
        .setMessage(text)
        .setPositiveButton("Permissões", (dialog, answer) -> permissions())
        .setNeutralButton("Configurações Android", (dialog, answer) ->
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))))
        .setNegativeButton("Fechar", null).show();
  }

  /**
   * Ends the driver session: the allowed channel set is cleared and a logout event queued while
   * deviceId is still set.
   */
  private void logout() {
    TvCatalog.clear();
    event("logout", new JSONObject());
    // The logout event is sent with the current proof before the queue is cleared below. flush
    // sends the first three entries, so the event moves up to third place at most.
    if (!readOnly && !demo && !deviceId.isEmpty()) {
      // With five entries the logout event moves to index 2; with only that one entry it stays at
      // index 0.
      synchronized (pending) { pending.add(Math.min(2, pending.size() - 1), pending.remove(pending.size() - 1)); }
      flush();
    }
    // The old token is kept for the server logout sent on io after the local state is cleared.
    String oldToken = token;
    token = "";
    playing = false;
    tvUrl = "";
    playlist = new JSONObject();
    channels = new JSONArray();
    deviceId = "";
    // The flush above already copied its batch, so clearing the queue here does not stop those
    // sends.
    synchronized (pending) {
      pending.clear();
      queued = 0;
      saveQueue();
    }
    try {
      vault.put("token", "");
    } catch (Exception ignored) { }
    io.execute(() -> {
      try { Api.call("driver_portal_logout", Api.obj("p_token", oldToken)); }
      catch (Exception ignored) { }
    });
    // Players and the WebView are released before the login screen replaces the player views.
    releasePlayers();
    login();
  }

  private void releasePlayers() {
    cancelTvRetry();
    tvFailed = false;
    closeYoutube();
    if (ads != null) {
      ads.release();
      ads = null;
    }
    if (tv != null) {
      tv.release();
      tv = null;
    }
  }

  /**
   * Returning from settings re-evaluates the gate, and a player that lost permission falls back to
   * it.
   */
  @Override protected void onResume() {
    super.onResume();
    foreground = true;
    if (gateVisible && !askingPermissions) {
      if (ready()) startAfterPermissions();
      else permissionGate();
    } else if (playing && !ready()) permissionGate();
    // Location updates were removed in onPause, so they are requested again here.
    gps();
    if (youtube != null) {
      youtube.onResume();
      youtube.resumeTimers();
    }
    immersive();
    // Paused time is not counted; goodMs was zeroed in onPause, so slotKey -1 only forces a fresh
    // ad choice without completing the interrupted slot.
    lastTick = SystemClock.elapsedRealtime();
    if (playing) {
      slotKey = -1;
      sync();
      if (tv != null && !tvUrl.isEmpty() && youtube == null) {
        // A transiently failed channel retries instead of playing, and any other state resumes the
        // native player.
        if (tvFailed && tvTransient) scheduleTvRetry();
        else tv.play();
      }
    }
  }

  /**
   * Stops counting, pauses media, stops location updates, and queues and flushes a background
   * event; flush is limited to normal bound mode like event.
   */
  @Override protected void onPause() {
    cancelTvRetry();
    stopVoice();
    foreground = false;
    goodMs = 0;
    adReady = false;
    if (ads != null) ads.pause();
    if (tv != null) tv.pause();
    if (youtube != null) youtube.onPause();
    if (lm != null) lm.removeUpdates(this);
    event("background", Api.obj("foreground", false));
    if (!readOnly && !demo && !deviceId.isEmpty()) flush();
    super.onPause();
  }

  /**
   * Window focus; foreground and focused are both required to count display time and are reported
   * as p_foreground.
   */
  private boolean focused;

  /**
   * Losing focus, as with a dialog or the notification shade, zeroes the count and pauses the ad
   * video; regaining focus resumes the video only if a video ad is showing.
   */
  @Override public void onWindowFocusChanged(boolean value) {
    super.onWindowFocusChanged(value);
    focused = value;
    if (!value) {
      goodMs = 0;
      if (ads != null) ads.pause();
    } else {
      immersive();
      if (playing && foreground && ads != null && adView.getVisibility() == View.VISIBLE) ads.play();
    }
  }

  /**
   * Back closes the innermost layer first: channel list, menu, YouTube fullscreen, expanded TV,
   * page history, then the home menu; only outside the player does it leave the activity.
   */
  @Override public void onBackPressed() {
    if (channelOverlay != null) {
      dismissChannels();
      controls();
    } else if (mediaMenu != null) resumeMedia();
    else if (ytFull != null) hideYoutubeFull();
    else if (full) toggleFull(false);
    else if (youtube != null && youtube.canGoBack()) youtube.goBack();
    else if (playing) mediaHome();
    else super.onBackPressed();
  }

  /**
   * disposed is set before callbacks are removed, so results still arriving from io are dropped by
   * async's check.
   */
  @Override protected void onDestroy() {
    if (connectivity != null && networkCallback != null) {
      try { connectivity.unregisterNetworkCallback(networkCallback); }
      catch (Exception ignored) { }
    }
    stopVoice();
    disposed = true;
    handler.removeCallbacksAndMessages(null);
    releasePlayers();
    if (lm != null) lm.removeUpdates(this);
    // shutdownNow interrupts any running download or call and discards queued jobs.
    io.shutdownNow();
    super.onDestroy();
  }
}
