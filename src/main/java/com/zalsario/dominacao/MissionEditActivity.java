/*
 * Edits one stored mission: it loads the mission and its optional field image, then shows
 * objectives, calibration reference points and the user's GPS dot on the map view. Taps, drags and
 * dialog input are written back to the mission. Each edit goes through changed(), which sets the
 * dirty flag and calls refresh(); refresh() is the one place that rebuilds the projection,
 * markers, dots and help line from the mission state. With an image, positions are fractions of
 * the image size and GPS is placed through the calibration. Without one, positions are
 * latitude/longitude on a local grid fixed at the first reference found. Nothing is persisted
 * until save(); GPS is started in onResume when permitted and stopped in onPause.
 */
package com.zalsario.dominacao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsario.dominacao.core.PasswordHasher;
import com.zalsario.dominacao.core.mission.Calibration;
import com.zalsario.dominacao.core.mission.GeoMath;
import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.MissionState;
import com.zalsario.dominacao.core.mission.Objective;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Editor de missões: objetivos sobre uma imagem do campo (calibrada por pontos
 * de referência GPS) ou sobre o mapa GPS puro.
 */
public class MissionEditActivity extends Activity implements MissionMapView.Listener,
    GpsTracker.Listener {

  /**
   * Intent extra key holding the id of the mission to edit; onCreate finishes the activity when no
   * mission loads for it.
   */
  static final String EXTRA_ID = "id";

  /**
   * Request code matched in onActivityResult so that only the image picker's result is handled
   * there.
   */
  private static final int REQ_IMAGE = 61;
  /**
   * Request code for the location permission prompt, checked in onRequestPermissionsResult.
   */
  private static final int REQ_LOCATION = 62;

  private MissionStore store;
  private GpsTracker gps;
  private MissionMapView map;
  private TextView title, hint, btnCalib;

  private Mission m;
  /**
   * Decoded copy of mapJpeg shown by the map view; it is recycled before replacement and in
   * onDestroy, so it must not be used after either.
   */
  private Bitmap bitmap;
  /**
   * Encoded image bytes that save() persists; this is null when the mission has no image.
   */
  private byte[] mapJpeg;
  /**
   * mapChanged tracks only the image bytes, so save() rewrites the map file just when needed;
   * dirty tracks any unsaved edit and drives the title asterisk and the back-press prompt.
   */
  private boolean mapChanged, dirty;
  /**
   * While true, taps on the image add calibration points instead of objectives, and objective
   * markers are drawn dimmed.
   */
  private boolean calibrating;

  /**
   * Rebuilt on every refresh() from the mission and the latest fix, so it is stale between
   * refreshes if either changes.
   */
  private MissionUi.Projection proj;
  /** Referência local fixada para missões sem imagem (GPS puro). */
  private GeoMath.Local fixedLocal;
  /**
   * Keeps the default ±100 grid area from being applied more than once; removeImage() resets it so
   * the grid is framed again.
   */
  private boolean geoAreaSet;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    store = new MissionStore(this);
    // The stored mission is loaded before any view exists; a null result (unknown id) ends the
    // activity at once.
    m = store.load(getIntent().getStringExtra(EXTRA_ID));
    if (m == null) { finish(); return; }
    // The image bytes are read only when the mission claims an image.
    mapJpeg = m.hasImage() ? store.loadMap(m.id) : null;
    if (m.hasImage() && mapJpeg == null) {
      // Imagem sumiu: volta a missão a GPS puro para não ficar inconsistente.
      m.imageW = m.imageH = 0;
      m.calib.clear();
    }

    // Views must be found before the setup calls below, since refresh() writes to title, hint and
    // btnCalib.
    setContentView(R.layout.activity_mission_edit);
    gps = new GpsTracker(this);
    gps.setListener(this);

    map = findViewById(R.id.map);
    title = findViewById(R.id.title);
    hint = findViewById(R.id.hint);
    map.setListener(this);
    map.setEditable(true);

    Ui.setBg(findViewById(R.id.btnSave),
      Ui.button(this, Ui.color(this, R.color.running), 0xFF2A9A5C, 0, 0));
    // The save button keeps the editor open and shows a confirmation toast.
    findViewById(R.id.btnSave).setOnClickListener(v -> save(true));

    // Toolbars come before loadImage(), because loadImage() calls refresh(), and refresh()
    // restyles btnCalib, which is created here.
    buildToolbars();
    loadImage();
    refresh();
  }

  @Override protected void onResume() {
    super.onResume();
    // Tracking is not started without permission; ensureGps() requests it when an action actually
    // needs a position.
    if (GpsTracker.hasPermission(this)) gps.start();
  }

  @Override protected void onPause() {
    super.onPause();
    gps.stop();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (bitmap != null) bitmap.recycle();
  }

  @Override public void onBackPressed() {
    // Without unsaved edits the activity closes normally; otherwise the user chooses. A failed
    // save keeps the activity open, since finish() runs only when save(false) returns true.
    if (!dirty) { super.onBackPressed(); return; }
    Ui.dialog(this).setTitle("Salvar alterações?")
      .setPositiveButton("SALVAR", (d, w) -> { if (save(false)) finish(); })
      .setNegativeButton("DESCARTAR", (d, w) -> finish())
      .setNeutralButton("CONTINUAR EDITANDO", null).show();
  }

  // -- Construção da tela ------------------------------------------------------

  private void buildToolbars() {
    LinearLayout topBar = findViewById(R.id.tools);
    // Each action is a Runnable, so the bars hold only method references and tool() wires the
    // click.
    tool(topBar, "MAPA", this::mapMenu);
    tool(topBar, "OBJETIVOS", this::objectiveList);
    // The calibration button is kept because refresh() recolors it to show whether calibration
    // mode is on.
    btnCalib = tool(topBar, "CALIBRAR", this::calibrationMenu);
    tool(topBar, "DADOS", this::missionData);

    LinearLayout bottomBar = findViewById(R.id.bottom);
    tool(bottomBar, "+ OBJETIVO AQUI (GPS)", this::addAtMyPosition);
    tool(bottomBar, "+ POR COORDENADA", this::addByCoordinate);
  }

  /**
   * Builds one equal-width text button (weight 1, width 0) and appends it to the given row; the 4
   * dp left gap is skipped for the first child so the row starts flush.
   */
  private TextView tool(LinearLayout into, String text, Runnable action) {
    TextView b = new TextView(this);
    b.setText(text);
    b.setGravity(Gravity.CENTER);
    b.setTextSize(12);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setTextColor(Ui.color(this, R.color.text));
    Ui.setBg(b, Ui.button(this, Ui.color(this, R.color.surface),
      Ui.color(this, R.color.line), Ui.color(this, R.color.line), 1));
    b.setClickable(true); b.setOnClickListener(v -> action.run());
    LinearLayout.LayoutParams lp =
      new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    lp.leftMargin = into.getChildCount() == 0 ? 0 : Ui.dp(this, 4);
    into.addView(b, lp);
    return b;
  }

  // -- Imagem ------------------------------------------------------------------

  private void loadImage() {
    // The old bitmap is recycled and cleared first, so a mission without an image leaves no stale
    // picture behind.
    if (bitmap != null) bitmap.recycle(); bitmap = null;
    if (m.hasImage()) {
      bitmap = MissionStore.decodeMap(mapJpeg);
      // The view gets the stored image dimensions alongside the bitmap, so world coordinates are
      // in image pixels of those sizes.
      map.setImage(bitmap, m.imageW, m.imageH);
    }
    refresh();
    // fit() runs after refresh() so the view frames the new image or grid area.
    map.fit();
  }

  private void refresh() {
    title.setText(m.name + (dirty ? " *" : ""));
    // NaN stands for "no fix" in the projection, so positions are supplied only when the tracker
    // has one.
    double plat = gps.hasFix() ? gps.lat() : Double.NaN;
    double plon = gps.hasFix() ? gps.lon() : Double.NaN;
    // Com imagem, a referência local fixa não é usada.
    GeoMath.Local lockTo = m.hasImage() ? null : fixedLocal;
    proj = new MissionUi.Projection(m, plat, plon, lockTo);

    if (!m.hasImage()) {
      // GPS puro: quadrícula com referência local estável (centro inicial).
      if (fixedLocal == null && proj.local != null) {
        fixedLocal = proj.local;
        // Área inicial enquadra o que já existe, com margem de 60.
        float minE = 0, minN = 0, maxE = 0, maxN = 0;
        for (Objective o : m.objectives) {
          float[] w = proj.objective(o);
          if (w == null) continue;
          minE = Math.min(minE, w[0]); maxE = Math.max(maxE, w[0]);
          minN = Math.min(minN, w[1]); maxN = Math.max(maxN, w[1]);
        }
        map.setGeoArea(minE - 60, minN - 60, maxE + 60, maxN + 60);
      } else if (fixedLocal == null && !geoAreaSet) {
        map.setGeoArea(-100, -100, 100, 100);
      }
      geoAreaSet = true;
    } else if (proj.calib != null)
      map.setGeoReference(
        (float) (1.0 / proj.calib.pixelsPerMeter()), (float) proj.calib.northAngle());
    else map.setGeoReference(Float.NaN, Float.NaN);

    // A fresh MissionState and 0 are passed, so markers show the mission as designed rather than
    // any match progress.
    List<MissionMapView.Marker> marks = MissionUi.markers(m, new MissionState(), 0, proj, null);
    if (calibrating) for (MissionMapView.Marker mk : marks) mk.dim = true;
    if (m.hasImage()) {
      // Calibration points are stored as fractions of the image; each becomes a diamond marker in
      // pixel space. Example: u 0.25 on a 2000-pixel-wide image puts it at wx 500.
      for (int i = 0; i < m.calib.size(); i++) {
        Calibration.Point c = m.calib.get(i);
        MissionMapView.Marker cm = new MissionMapView.Marker();
        // The id "cal" plus the list index is how tap and drag handlers tell these markers from
        // objectives and find the point again.
        cm.id = "cal" + i;
        cm.wx = (float) (c.u * m.imageW);
        cm.wy = (float) (c.v * m.imageH);
        cm.letter = String.valueOf(i + 1);
        cm.label = calibrating ? "Referência " + (i + 1) : null;
        cm.fill = 0xFFE040FB;
        cm.shape = MissionMapView.SHAPE_DIAMOND;
        marks.add(cm);
      }
    }
    map.setMarkers(marks);

    List<MissionMapView.Dot> dots = new ArrayList<>();
    // The own-position dot is drawn only when there is a fix and the projection can place
    // coordinates; its accuracy circle is converted from meters to world units.
    if (gps.hasFix() && proj.canPlaceGeo()) {
      float[] w = proj.world(gps.lat(), gps.lon());
      if (w != null) {
        MissionMapView.Dot d = new MissionMapView.Dot();
        d.wx = w[0]; d.wy = w[1]; d.accWorld = proj.meters(gps.accuracy());
        d.color = 0xFF4FC3F7; d.me = true;
        dots.add(d);
      }
    }
    map.setDots(dots);

    btnCalib.setTextColor(calibrating ? Ui.color(this, R.color.on_yellow) : Ui.color(this, R.color.text));
    Ui.setBg(btnCalib, Ui.button(this, calibrating ? 0xFFE040FB : Ui.color(this, R.color.surface),
      Ui.color(this, R.color.line), Ui.color(this, R.color.line), 1));

    // Linha de ajuda conforme o modo atual.
    String h;
    if (calibrating) {
      Calibration cal = m.calibration();
      h = "CALIBRANDO: toque num ponto da imagem que você saiba a coordenada real "
        + "(de preferência onde você está). "
        + (cal == null ? "Faltam pontos (mínimo 2, ideal 3+)." : cal.quality() + ".");
    } else if (m.hasImage()) {
      h = "Toque na imagem para adicionar um objetivo · segure e arraste para mover · "
        + m.objectives.size() + " objetivo(s) · "
        + (m.calibration() == null
        ? "sem calibração: registre o GPS (MINHA POSIÇÃO) de 2+ objetivos no campo "
        + "e a imagem se calibra sozinha"
        : "calibrado: " + m.calibration().quality());
    } else {
      h = "Mapa GPS: use + OBJETIVO AQUI ou + POR COORDENADA"
        + (proj.canPlaceGeo() ? ", ou toque no mapa" : "")
        + " · " + m.objectives.size() + " objetivo(s) · " + gps.statusText();
    }
    hint.setText(h);
  }

  /**
   * Each new fix refreshes everything, so the dot, hint text and first grid reference follow the
   * tracker.
   */
  @Override public void onFix() { refresh(); }

  // -- Toques no mapa ----------------------------------------------------------

  @Override public void onMapTap(float wx, float wy) {
    if (calibrating) {
      // Taps outside the image bounds are ignored; inside, the point is stored as fractions, e.g.
      // (500, 300) on a 1000×600 image becomes (0.5, 0.5).
      if (!m.hasImage() || wx < 0 || wy < 0 || wx > m.imageW || wy > m.imageH) return;
      addCalibrationPoint(wx / m.imageW, wy / m.imageH);
      return;
    }
    if (m.hasImage()) {
      if (wx < 0 || wy < 0 || wx > m.imageW || wy > m.imageH) return; // fora do campo
      Objective o = newObjective();
      o.x = wx / m.imageW; o.y = wy / m.imageH;
      objectiveDialog(o, true);
    } else {
      // On the GPS grid a tap becomes latitude/longitude; geo() returns null until some reference
      // exists.
      double[] g = proj.geo(wx, wy);
      if (g == null) {
        Ui.toast(this, "Registre o primeiro objetivo pelo GPS ou por coordenada; depois dá para tocar no mapa.");
        return;
      }
      Objective o = newObjective();
      o.lat = g[0]; o.lon = g[1];
      objectiveDialog(o, true);
    }
  }

  /**
   * Objectives are opened as a copy, so cancelling the dialog leaves the mission untouched; the
   * copy replaces the stored one only on save.
   */
  @Override public void onMarkerTap(String id) {
    if (id.startsWith("cal")) {
      // Example: id "cal2" gives index 2, the point labelled 3.
      int i = Integer.parseInt(id.substring(3));
      Calibration.Point c = m.calib.get(i);
      Ui.dialog(this).setTitle("Referência " + (i + 1))
        .setMessage(GeoMath.formatCoord(c.lat, c.lon))
        .setPositiveButton("REMOVER", (d, w) -> { m.calib.remove(i); changed(); })
        .setNegativeButton("FECHAR", null).show();
      return;
    }
    Objective o = m.find(id);
    if (o != null) objectiveDialog(o.copy(), false);
  }

  /**
   * Drags edit the live objective or calibration point directly, not a copy, and each mark the
   * mission dirty.
   */
  @Override public void onMarkerMoved(String id, float wx, float wy) {
    if (id.startsWith("cal")) {
      int i = Integer.parseInt(id.substring(3));
      Calibration.Point c = m.calib.get(i);
      // A calibration point moved off the image is pinned to the nearest edge by clamp01, while
      // its latitude/longitude stay the same.
      m.calib.set(i, new Calibration.Point(clamp01(wx / m.imageW), clamp01(wy / m.imageH),
        c.lat, c.lon));
      changed();
      return;
    }
    Objective o = m.find(id);
    if (o == null) return;
    if (m.hasImage()) {
      o.x = clamp01(wx / m.imageW); o.y = clamp01(wy / m.imageH);
      // Arrastar não muda a coordenada real (continua válida para distância).
      if (o.hasGeo()) Ui.toast(this, "Posição na imagem atualizada. A coordenada GPS registrada "
        + "continua valendo para distâncias.");
    } else {
      double[] g = proj.geo(wx, wy);
      // When the grid cannot convert the drop point, the objective keeps its old coordinates.
      if (g != null) { o.lat = g[0]; o.lon = g[1]; }
    }
    changed();
  }

  /**
   * Limits a fraction to the 0..1 range, e.g. -0.2 becomes 0 and 1.3 becomes 1.
   */
  private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }

  // -- Objetivos ---------------------------------------------------------------

  private Objective newObjective() {
    Objective o = new Objective();
    o.id = m.newObjectiveId();
    // The default name numbers the new objective one past the current count, so after deletions
    // names can repeat.
    o.name = "Objetivo " + (m.objectives.size() + 1);
    // A visit is the second option of the type list.
    o.type = Objective.TYPE_VISIT;
    o.symbol = Objective.SYM_POINT;
    return o;
  }

  private void addAtMyPosition() {
    if (!ensureGps()) return;
    // A fix older than 20 seconds counts as stale and is refused, as is having no fix at all.
    if (!gps.hasFix() || gps.ageMs() > 20000) {
      Ui.toast(this, "Aguardando o GPS… (" + gps.statusText() + ")");
      return;
    }
    Objective o = newObjective();
    o.lat = gps.lat(); o.lon = gps.lon();
    // Accuracy worse than 15 m does not block the action; the user may wait or accept the reading.
    if (gps.accuracy() > 15) {
      Ui.dialog(this).setTitle("Precisão fraca")
        .setMessage("O GPS está com precisão de ±" + Math.round(gps.accuracy())
          + " m. Espere alguns segundos em céu aberto para um registro melhor, ou use assim mesmo.")
        .setPositiveButton("USAR ASSIM", (d, w) -> objectiveDialog(o, true))
        .setNegativeButton("ESPERAR", null).show();
      return;
    }
    objectiveDialog(o, true);
  }

  private void addByCoordinate() {
    askCoordinate("Coordenada do objetivo", (lat, lon) -> {
      Objective o = newObjective();
      o.lat = lat; o.lon = lon;
      objectiveDialog(o, true);
    });
  }

  private interface CoordDone { void done(double lat, double lon); }

  /**
   * Shows a text field for "lat, lon" and calls done only with a parsed pair.
   */
  private void askCoordinate(String titleTxt, CoordDone done) {
    EditText input = new EditText(this);
    input.setHint("-20.315512, -40.312834");
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    LinearLayout box = box();
    box.addView(input);
    final AlertDialog dlg = Ui.dialog(this).setTitle(titleTxt)
      .setMessage("Latitude e longitude em graus decimais. Dica: no Google Maps, "
        + "toque e segure no local e copie os números.")
      .setView(box).setPositiveButton("OK", null).setNegativeButton("CANCELAR", null).create();
    // The OK handler is attached after show() because the dialog's own button handler always
    // dismisses; this way invalid input keeps the dialog open and shows an error on the field.
    dlg.setOnShowListener(sd -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      double[] g = GeoMath.parseCoord(input.getText().toString());
      if (g == null) { input.setError("Formato: -20.315512, -40.312834"); return; }
      dlg.dismiss();
      done.done(g[0], g[1]);
    }));
    dlg.show();
  }

  /**
   * Works on the passed Objective throughout; for existing objectives callers pass a copy. The
   * mission list changes only in the SALVAR handler, which replaces the entry with the same id or
   * appends a new one.
   */
  private void objectiveDialog(final Objective o, final boolean isNew) {
    ScrollView scroll = new ScrollView(this);
    LinearLayout box = box();
    scroll.addView(box);

    final EditText name = field(box, "Nome", o.name,
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    final EditText desc = field(box, "Descrição / instruções do objetivo", o.desc,
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    desc.setSingleLine(false); desc.setMaxLines(4);

    // A one-element array lets the lambdas below change the chosen symbol; it is copied into o
    // only on save.
    final int[] sym = {o.symbol};
    TextView symbolTxt = label(box, "");
    symbolTxt.setText("Símbolo: [" + Objective.SYMBOL_LETTERS[sym[0]] + "] "
      + Objective.SYMBOL_NAMES[sym[0]] + "  (tocar para trocar)");
    symbolTxt.setTextColor(Ui.color(this, R.color.yellow));
    symbolTxt.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
    symbolTxt.setOnClickListener(v -> {
      String[] names = new String[Objective.SYMBOL_NAMES.length];
      for (int i = 0; i < names.length; i++)
        names[i] = "[" + Objective.SYMBOL_LETTERS[i] + "] " + Objective.SYMBOL_NAMES[i];
      Ui.dialog(this).setItems(names, (d, which) -> {
        sym[0] = which;
        symbolTxt.setText("Símbolo: [" + Objective.SYMBOL_LETTERS[which] + "] "
          + Objective.SYMBOL_NAMES[which] + "  (tocar para trocar)");
      }).show();
    });

    label(box, "Equipe que pode cumprir:");
    // The selected radio index is the stored team value: 0 all teams, 1 and 2 the named single
    // teams.
    final RadioGroup team = radios(box, new String[]{"Todas", "Só Azul", "Só Amarela"}, o.team);

    label(box, "Tipo:");
    final RadioGroup type = radios(box,
      new String[]{"Ponto de navegação (só referência)", "Local para visitar", "Captura (exige confirmação)"},
      o.type);

    // Opções que só fazem sentido para visitar/capturar
    final LinearLayout visitBox = new LinearLayout(this);
    visitBox.setOrientation(LinearLayout.VERTICAL);
    box.addView(visitBox);
    final CheckBox requireGps = check(visitBox, "Exigir GPS no local para concluir", o.requireGps);
    final CheckBox auto = check(visitBox, "Concluir AUTOMATICAMENTE ao chegar (GPS)", o.autoComplete);

    final LinearLayout capBox = new LinearLayout(this);
    capBox.setOrientation(LinearLayout.VERTICAL);
    box.addView(capBox);
    label(capBox, "Confirmação da captura:");
    final RadioGroup confirm = radios(capBox,
      new String[]{"Código deixado no local", "Aprovação do organizador"}, o.confirm);
    // The field always starts empty and the stored code is kept only as a hash. Once a hash
    // exists, leaving the field empty keeps it.
    final EditText code = field(capBox, o.codeHash == null
      ? "Código do local (3 a 12 letras/números)"
      : "Novo código (vazio = manter o atual)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

    final CheckBox required = check(box,
      "Etapa obrigatória: trava os objetivos seguintes da lista", o.required);
    final CheckBox enabled = check(box, "Ativo no início da partida", o.enabled);

    final EditText radius = field(box, "Raio de proximidade (metros, 3 a 500)",
      String.valueOf(o.radius), InputType.TYPE_CLASS_NUMBER);

    final TextView where = label(box, "");
    where.setPadding(0, Ui.dp(this, 10), 0, 0);
    // Rebuilds the location summary from o, and is re-run after each location button. When o has
    // no GPS of its own, a position derived by m.geoOf(o) is noted as an estimate.
    final Runnable showWhere = new Runnable() {
      @Override public void run() {
        StringBuilder s = new StringBuilder("LOCALIZAÇÃO\n");
        s.append(o.hasImagePos()
          ? String.format(Locale.US, "Na imagem: %.0f%%, %.0f%%\n", o.x * 100, o.y * 100)
          : (m.hasImage() ? "Na imagem: não marcado\n" : ""));
        s.append(o.hasGeo()
          ? "GPS: " + GeoMath.formatCoord(o.lat, o.lon)
          : "GPS: não registrado");
        if (!o.hasGeo() && m.geoOf(o) != null) s.append(" (estimado pela calibração)");
        where.setText(s.toString());
      }
    };
    showWhere.run();

    LinearLayout locRow = new LinearLayout(this);
    locRow.setOrientation(LinearLayout.HORIZONTAL);
    box.addView(locRow);
    tool(locRow, "MINHA POSIÇÃO", () -> {
      if (!ensureGps()) return;
      if (!gps.hasFix() || gps.ageMs() > 20000) {
        Ui.toast(this, "Aguardando o GPS… (" + gps.statusText() + ")");
        return;
      }
      o.lat = gps.lat(); o.lon = gps.lon();
      Ui.toast(this, "Registrado com precisão ±" + Math.round(gps.accuracy()) + " m"
        + (o.hasImagePos() ? ". Este objetivo também calibra a imagem." : ""));
      showWhere.run();
    });
    tool(locRow, "DIGITAR", () -> askCoordinate("Coordenada do objetivo", (lat, lon) -> {
      o.lat = lat; o.lon = lon;
      showWhere.run();
    }));
    // NaN clears the stored GPS, so o.hasGeo() turns false.
    tool(locRow, "SEM GPS", () -> { o.lat = o.lon = Double.NaN; showWhere.run(); });
    ((LinearLayout.LayoutParams) locRow.getLayoutParams()).height = Ui.dp(this, 44);

    // Hides sections the chosen type does not use; their values are still saved from the hidden
    // controls.
    Runnable typeVis = new Runnable() {
      @Override public void run() {
        int t = indexOf(type);
        visitBox.setVisibility(t == Objective.TYPE_VISIT ? View.VISIBLE : View.GONE);
        capBox.setVisibility(t == Objective.TYPE_CAPTURE ? View.VISIBLE : View.GONE);
        int c = indexOf(confirm);
        code.setVisibility(c == Objective.CONFIRM_CODE ? View.VISIBLE : View.GONE);
      }
    };
    typeVis.run();
    type.setOnCheckedChangeListener((g, id) -> typeVis.run());
    confirm.setOnCheckedChangeListener((g, id) -> typeVis.run());

    AlertDialog.Builder builder = Ui.dialog(this).setTitle(isNew ? "Novo objetivo" : "Editar objetivo")
      .setView(scroll).setPositiveButton("SALVAR", null).setNegativeButton("CANCELAR", null);
    if (!isNew) builder.setNeutralButton("EXCLUIR", (d, w) -> confirmDeleteObjective(o.id));
    final AlertDialog dlg = builder.create();
    // As in askCoordinate, the handler is set after show() so failed checks keep the dialog open.
    // The checks run in order: name, radius 3 to 500, capture code, then location.
    dlg.setOnShowListener(sd -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String n = name.getText().toString().trim();
      if (n.isEmpty()) { name.setError("Informe um nome"); return; }
      int r;
      try { r = Integer.parseInt(radius.getText().toString().trim()); }
      catch (NumberFormatException e) { r = -1; }
      if (r < Objective.MIN_RADIUS || r > Objective.MAX_RADIUS) {
        radius.setError("De 3 a 500 metros");
        return;
      }

      int t = indexOf(type), c = indexOf(confirm);
      String newCode = Objective.normalizeCode(code.getText().toString());
      // The code is checked only for a capture confirmed by code. An empty entry is accepted only
      // when a hash already exists.
      if (t == Objective.TYPE_CAPTURE && c == Objective.CONFIRM_CODE) {
        // The code is normalized first and must then be 3 to 12 characters from A-Z and 0-9.
        // Example: "AB1" passes, "AB" or "A-1" fail.
        if (!newCode.isEmpty() && (newCode.length() < 3 || newCode.length() > 12
          || !newCode.matches("[A-Z0-9]+"))) {
          code.setError("3 a 12 letras ou números"); return;
        }
        if (newCode.isEmpty() && o.codeHash == null) { code.setError("Defina o código que ficará no local"); return; }
      }
      // An objective needs a position on the image or a GPS coordinate, otherwise it could not be
      // shown on any map.
      if (!o.hasImagePos() && !o.hasGeo()) {
        Ui.toast(this, "Defina a localização (posição GPS ou coordenada).");
        return;
      }
      // Names are cut to 60 characters.
      o.name = n.length() > 60 ? n.substring(0, 60) : n;
      o.desc = desc.getText().toString();
      o.symbol = sym[0];
      o.team = indexOf(team);
      o.type = t;
      o.confirm = c;
      o.requireGps = requireGps.isChecked();
      o.autoComplete = auto.isChecked();
      o.required = required.isChecked();
      o.enabled = enabled.isChecked();
      o.radius = r;
      // Only a newly entered code is hashed; otherwise the previous codeHash is kept as it was.
      if (!newCode.isEmpty()) o.codeHash = PasswordHasher.hash(newCode, 1500);
      // Auto-concluir sem coordenada nunca dispara: avisa antes de salvar.
      if (o.autoComplete && m.geoOf(o) == null)
        Ui.toast(this, "Atenção: sem coordenada GPS, a conclusão automática não acontece.");

      int at = m.indexOf(o.id);
      // Existing objectives keep their position in the list, which is also their order in the
      // mission.
      if (at >= 0) m.objectives.set(at, o); else m.objectives.add(o);
      dlg.dismiss();
      changed();
    }));
    dlg.show();
  }

  private void confirmDeleteObjective(String id) {
    Ui.dialog(this).setTitle("Excluir objetivo?")
      .setPositiveButton("EXCLUIR", (d, w) -> {
        // The index is looked up by id at confirm time, and an id no longer present is skipped.
        int i = m.indexOf(id);
        if (i >= 0) m.objectives.remove(i);
        changed();
      }).setNegativeButton("CANCELAR", null).show();
  }

  private void objectiveList() {
    if (m.objectives.isEmpty()) { Ui.toast(this, "Nenhum objetivo ainda."); return; }
    String[] items = new String[m.objectives.size()];
    for (int i = 0; i < items.length; i++) {
      Objective o = m.objectives.get(i);
      // Entries are numbered from 1 in list order; the tapped position k goes to objectiveActions.
      items[i] = (i + 1) + ". [" + Objective.SYMBOL_LETTERS[o.symbol] + "] " + o.name
        + " — " + MissionUi.typeName(o)
        + (o.required ? " · obrigatória" : "")
        + (o.enabled ? "" : " · inativo");
    }
    Ui.dialog(this).setTitle("Objetivos (ordem da lista = ordem da missão)")
      .setItems(items, (d, k) -> objectiveActions(k))
      .setNegativeButton("FECHAR", null).show();
  }

  private void objectiveActions(int k) {
    final Objective o = m.objectives.get(k);
    String[] acts = {"Editar", "Subir na ordem", "Descer na ordem", "Mostrar no mapa", "Excluir"};
    Ui.dialog(this).setTitle(o.name).setItems(acts, (d, w) -> {
      if (w == 0) objectiveDialog(o.copy(), false);
      else if (w == 1 && k > 0) {
        // Moving swaps with the neighbour. Example: k 2 moves up to index 1 and the former index 1
        // goes to 2. The list is reopened so the new order shows.
        m.objectives.add(k - 1, m.objectives.remove(k));
        changed(); objectiveList();
      } else if (w == 2 && k < m.objectives.size() - 1) {
        m.objectives.add(k + 1, m.objectives.remove(k));
        changed(); objectiveList();
      } else if (w == 3) {
        // An objective with no position the current projection can place cannot be centered, so
        // only a toast is shown.
        float[] wp = proj.objective(o);
        if (wp != null) map.centerOn(wp[0], wp[1]);
        else Ui.toast(this, "Este objetivo não tem posição neste mapa.");
      } else if (w == 4) confirmDeleteObjective(o.id);
    }).show();
  }

  private void missionData() {
    ScrollView scroll = new ScrollView(this);
    LinearLayout box = box();
    scroll.addView(box);
    final EditText name = field(box, "Nome da missão", m.name,
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    final EditText desc = field(box, "Descrição", m.desc, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    desc.setSingleLine(false);
    final EditText instr = field(box, "Instruções gerais para os operadores", m.instructions,
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    instr.setSingleLine(false); instr.setMaxLines(6);
    final CheckBox ordered = check(box, "Objetivos devem ser feitos NA ORDEM da lista", m.ordered);
    final CheckBox share = check(box, "Permitir que operadores compartilhem a posição comigo "
      + "(cada um precisa autorizar)", m.shareLocation);
    Ui.dialog(this).setTitle("Dados da missão").setView(scroll)
      .setPositiveButton("OK", (d, w) -> {
        String n = name.getText().toString().trim();
        // An empty name falls back to "Missão"; longer names are cut to 60 characters.
        m.name = n.isEmpty() ? "Missão" : (n.length() > 60 ? n.substring(0, 60) : n);
        m.desc = desc.getText().toString();
        m.instructions = instr.getText().toString();
        m.ordered = ordered.isChecked();
        m.shareLocation = share.isChecked();
        changed();
      }).setNegativeButton("CANCELAR", null).show();
  }

  // -- Mapa e calibração -------------------------------------------------------

  private void mapMenu() {
    String[] acts = m.hasImage()
      ? new String[]{"Trocar a imagem do mapa", "Remover a imagem (usar só mapa GPS)", "Mostrar o mapa inteiro"}
      : new String[]{"Escolher imagem do campo (JPG/PNG)", "Mostrar o mapa inteiro"};
    // The item index means different things per mode: with an image, 0 swaps, 1 removes and 2
    // fits; without, 0 picks and 1 fits, so the final else covers both fit choices.
    Ui.dialog(this).setTitle("Mapa").setItems(acts, (d, w) -> {
      if (w == 0) pickImage();
      else if (m.hasImage() && w == 1) removeImage();
      else map.fit();
    }).show();
  }

  private void pickImage() {
    Intent it = new Intent(Intent.ACTION_GET_CONTENT);
    it.setType("image/*");
    it.addCategory(Intent.CATEGORY_OPENABLE);
    // A device with no app able to handle the picker intent throws here; the exception becomes a
    // toast.
    try { startActivityForResult(Intent.createChooser(it, "Imagem do campo"), REQ_IMAGE); }
    catch (RuntimeException e) { Ui.toast(this, "Nenhum app de imagens disponível."); }
  }

  @Override protected void onActivityResult(int req, int result, Intent data) {
    super.onActivityResult(req, result, data);
    // Only a successful picker result that carries a content URI is handled.
    if (req != REQ_IMAGE || result != RESULT_OK || data == null || data.getData() == null) return;
    final Uri uri = data.getData();
    final ProgressDialog pd = new ProgressDialog(this);
    pd.setMessage("Preparando a imagem…");
    pd.setCancelable(false);
    pd.show();
    // The image is prepared off the UI thread behind a dialog that cannot be cancelled. The result
    // array holds the encoded bytes, width and height, and it is applied back on the UI thread.
    new Thread(() -> {
      Object[] prepared = null;
      String error = null;
      try {
        prepared = store.prepareMapImage(uri);
      } catch (IOException e) { error = e.getMessage(); }
      final Object[] preparedFinal = prepared;
      final String errorFinal = error;
      runOnUiThread(() -> {
        pd.dismiss();
        if (preparedFinal == null) {
          Ui.toast(this, errorFinal == null ? "Falha ao abrir a imagem." : errorFinal);
          return;
        }
        applyImage((byte[]) preparedFinal[0], (Integer) preparedFinal[1],
            (Integer) preparedFinal[2]);
      });
    }).start();
  }

  private void applyImage(byte[] jpeg, int w, int h) {
    // Calibration is always cleared, since reference points were fractions of the previous image;
    // objective image positions are cleared only when an image existed before.
    boolean hadImage = m.hasImage();
    // Coordenadas em pixels antigas não significam nada sobre outra imagem.
    for (Objective o : m.objectives) {
      if (hadImage) o.x = o.y = Double.NaN;
    }
    m.calib.clear();
    mapJpeg = jpeg;
    m.imageW = w; m.imageH = h;
    // The new bytes are kept in memory until save(); leaving without saving loses them.
    mapChanged = true;
    dirty = true;
    loadImage();
    int orphans = 0;
    // Objectives left with neither an image position nor GPS are counted so the message can ask
    // the user to place them again.
    for (Objective o : m.objectives) if (!o.hasImagePos() && !o.hasGeo()) orphans++;
    Ui.dialog(this).setTitle("Imagem carregada (" + w + "×" + h + ")")
      .setMessage("Toque na imagem para adicionar objetivos.\n\n"
        + "Para mostrar a posição GPS dos operadores sobre a imagem, use CALIBRAR e marque "
        + "2 ou mais pontos de referência (ideal 3+, bem afastados)."
        + (orphans > 0 ? "\n\n" + orphans + " objetivo(s) ficaram sem posição: reposicione-os." : ""))
      .setPositiveButton("OK", null).show();
  }

  private void removeImage() {
    Ui.dialog(this).setTitle("Remover a imagem?")
      .setMessage("Objetivos sem coordenada GPS deixam de aparecer no mapa. "
        + "A calibração é apagada.")
      .setPositiveButton("REMOVER", (d, w) -> {
        // Guarda a posição GPS estimada pela calibração antes de apagá-la.
        for (Objective o : m.objectives) {
          // The calibrated estimate has to be taken inside this loop, before x/y are set to NaN
          // and before the calibration list is cleared.
          if (!o.hasGeo()) {
            double[] g = m.geoOf(o);
            if (g != null) { o.lat = g[0]; o.lon = g[1]; }
          }
          o.x = o.y = Double.NaN;
        }
        m.imageW = m.imageH = 0;
        m.calib.clear();
        mapJpeg = null;
        mapChanged = true;
        calibrating = false;
        changed();
        if (bitmap != null) bitmap.recycle();
        // Clearing fixedLocal and geoAreaSet lets the next refresh choose a new grid reference and
        // area for GPS-only mode.
        bitmap = null; fixedLocal = null; geoAreaSet = false;
        refresh();
      }).setNegativeButton("CANCELAR", null).show();
  }

  private void calibrationMenu() {
    if (!m.hasImage()) {
      Ui.toast(this, "A calibração liga uma IMAGEM ao GPS. Escolha uma imagem em MAPA primeiro.");
      return;
    }
    // The button toggles: when already calibrating, a tap leaves the mode without showing the
    // dialog.
    if (calibrating) { calibrating = false; refresh(); return; }
    Calibration cal = m.calibration();
    Ui.dialog(this).setTitle("Calibrar o mapa")
      .setMessage("A calibração permite mostrar a posição GPS sobre a imagem.\n\n"
        + "Como fazer: vá até um ponto que você reconhece na imagem (canto de construção, "
        + "portão, árvore isolada), toque nesse ponto na imagem e escolha \"usar minha "
        + "posição GPS\". Repita em pelo menos 3 pontos bem afastados entre si. Também dá "
        + "para digitar coordenadas tiradas do Google Maps.\n\n"
        + "ATALHO: todo objetivo marcado na imagem que também tiver o GPS registrado no "
        + "campo (MINHA POSIÇÃO no formulário do objetivo) vira ponto de referência "
        + "automaticamente.\n\n"
        + "Situação: " + (cal == null
        ? m.calib.size() + m.objectiveReferences() + " ponto(s), ainda sem calibração"
        : cal.quality()) + (m.objectiveReferences() > 0 ? " (inclui " + m.objectiveReferences()
        + " objetivo(s))" : ""))
      .setPositiveButton("MARCAR PONTOS", (d, w) -> { calibrating = true; refresh(); })
      .setNeutralButton("APAGAR TODOS", (d, w) -> { m.calib.clear(); changed(); })
      .setNegativeButton("FECHAR", null).show();
  }

  private void addCalibrationPoint(double u, double v) {
    // Points are refused once the mission limit is reached.
    if (m.calib.size() >= Mission.MAX_CALIBRATION) { Ui.toast(this, "Máximo de 12 pontos."); return; }
    String[] acts = {"Usar minha posição GPS (estou neste ponto)", "Digitar a coordenada deste ponto"};
    Ui.dialog(this).setTitle("Ponto de referência " + (m.calib.size() + 1))
      .setItems(acts, (d, w) -> {
        if (w == 0) {
          if (!ensureGps()) return;
          // The same freshness rule as adding an objective: no fix, or one older than 20 seconds,
          // is refused.
          if (!gps.hasFix() || gps.ageMs() > 20000) {
            Ui.toast(this, "Aguardando o GPS… (" + gps.statusText() + ")");
            return;
          }
          // A weak fix only warns and still adds the point.
          if (gps.accuracy() > 15)
            Ui.toast(this, "Precisão fraca (±" + Math.round(gps.accuracy())
              + " m): o erro da calibração vai aumentar.");
          // u and v are the fractions captured when the image was tapped, paired here with the
          // current coordinates.
          addPoint(u, v, gps.lat(), gps.lon());
        } else askCoordinate("Coordenada do ponto de referência",
          (lat, lon) -> addPoint(u, v, lat, lon));
      }).show();
  }

  private void addPoint(double u, double v, double lat, double lon) {
    m.calib.add(new Calibration.Point(u, v, lat, lon));
    changed();
    Calibration cal = m.calibration();
    // When no calibration results, the message depends on the count: under 2 points asks for more,
    // otherwise it reports the points as too close.
    Ui.toast(this, cal == null
      ? "Ponto adicionado. " + (m.calib.size() < 2 ? "Faltam mais pontos." : "Pontos muito próximos: afaste-os.")
      : cal.quality());
  }

  // -- Salvar ------------------------------------------------------------------

  private boolean save(boolean stayAndToast) {
    try {
      // The revision counter goes up on each save attempt, before writing.
      m.rev++;
      store.save(m);
      // The image file is written only after it changed, so saves that only touch objectives skip
      // rewriting it.
      if (mapChanged) store.saveMap(m.id, mapJpeg);
      mapChanged = false;
      dirty = false;
      // refresh() is needed here to drop the asterisk from the title.
      refresh();
      if (stayAndToast) Ui.toast(this, "Missão salva.");
      return true;
    } catch (IOException e) {
      Ui.toast(this, "Falha ao salvar: " + e.getMessage());
      return false;
    }
  }

  private void changed() { dirty = true; refresh(); }

  // -- GPS ---------------------------------------------------------------------

  private boolean ensureGps() {
    if (!GpsTracker.hasPermission(this)) {
      // Runtime permission requests exist only from API 23; below that there is nothing to request
      // here.
      if (Build.VERSION.SDK_INT >= 23)
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
      return false;
    }
    // A start() result of 2 is handled as location being switched off: the user is sent to the
    // system location settings.
    if (gps.start() == 2) {
      Ui.toast(this, "Ative a localização (GPS) do celular.");
      try { startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
      catch (RuntimeException ignored) {}
      return false;
    }
    return true;
  }

  @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
    // Granting starts tracking at once, but the action that asked for it is not repeated.
    if (code == REQ_LOCATION && GpsTracker.hasPermission(this)) {
      gps.start();
      Ui.toast(this, "GPS ligado. Aguarde a primeira posição.");
    }
  }

  // -- Helpers de UI -----------------------------------------------------------

  private LinearLayout box() {
    LinearLayout b = new LinearLayout(this);
    b.setOrientation(LinearLayout.VERTICAL);
    int p = Ui.dp(this, 18);
    // Dialog content padding: 18 dp left and right, 8 dp top and bottom.
    b.setPadding(p, Ui.dp(this, 8), p, Ui.dp(this, 8));
    return b;
  }

  /**
   * Adds a label with the hint text above a single-line field; callers that need multi-line text
   * turn that off afterwards.
   */
  private EditText field(LinearLayout box, String hint, String value, int inputType) {
    label(box, hint);
    EditText e = new EditText(this);
    e.setInputType(inputType);
    e.setText(value);
    e.setSingleLine(true);
    box.addView(e);
    return e;
  }

  private TextView label(LinearLayout box, String text) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(13);
    t.setTextColor(Ui.color(this, R.color.muted));
    t.setPadding(0, Ui.dp(this, 6), 0, 0);
    box.addView(t);
    return t;
  }

  private CheckBox check(LinearLayout box, String text, boolean checked) {
    CheckBox c = new CheckBox(this);
    c.setText(text);
    c.setChecked(checked);
    box.addView(c);
    return c;
  }

  private RadioGroup radios(LinearLayout box, String[] texts, int checked) {
    RadioGroup g = new RadioGroup(this);
    for (int i = 0; i < texts.length; i++) {
      RadioButton r = new RadioButton(this);
      r.setText(texts[i]);
      // Buttons get ids 2000 + index so indexOf can map the checked id back to an index.
      r.setId(2000 + i);
      g.addView(r);
    }
    // The initial choice is clamped to the button range. Example: 5 with three options checks the
    // third (id 2002); -1 checks the first.
    g.check(2000 + Math.max(0, Math.min(texts.length - 1, checked)));
    box.addView(g);
    return g;
  }

  private static int indexOf(RadioGroup g) {
    // With nothing checked the id is -1, so the result is clamped to 0.
    return Math.max(0, g.getCheckedRadioButtonId() - 2000);
  }
}
