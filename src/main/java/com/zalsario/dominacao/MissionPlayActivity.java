/*
 * Runs the in-game mission screen for both the organizer and the operators, reading all mission
 * data from the shared MissionController. The tick runnable redraws the map, banner, status line
 * and bottom panel once a second. The fastArrow runnable refreshes the direction arrow ten times a
 * second, but only while an objective is selected. Button and dialog actions call the controller
 * (complete, request or organizer commands), and every returned code passes through result(),
 * which shows a toast or a dialog and then redraws. onResume registers the listener and starts the
 * compass and tick; onPause removes them, while the live game opened in onResume stays open until
 * the activity finishes.
 */
package com.zalsario.dominacao;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalsario.dominacao.core.mission.GeoMath;
import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.MissionEvent;
import com.zalsario.dominacao.core.mission.MissionHost;
import com.zalsario.dominacao.core.mission.MissionState;
import com.zalsario.dominacao.core.mission.Objective;
import com.zalsario.dominacao.core.mission.OperatorSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Tela de quem está jogando a missão (organizador e operador usam a mesma:
 * muda apenas o que cada um PODE fazer).
 *
 * O operador pede a captura e o organizador aprova ou recusa.
 *
 * Com imagem calibrada, a posição aparece sobre a imagem; sem imagem, o mapa é
 * montado em metros a partir da primeira posição. Imagem NÃO calibrada: a
 * posição do jogador não aparece e a tela avisa.
 */
public class MissionPlayActivity extends Activity implements MissionController.Listener,
        MissionMapView.Listener {

    /**
     * Request code passed to requestPermissions and checked first in onRequestPermissionsResult,
     * so results for any other request are ignored there.
     */
    private static final int REQ_LOCATION = 41;

    /** Idade a partir da qual a posição de um operador é mostrada como desatualizada. */
    private static final long STALE_OPERATOR_MS = 60_000L;

    /**
     * Controller obtained in onCreate; mission, state, GPS, operators and role are all read
     * through it on each render, so the activity keeps no copy of mission data between calls.
     */
    private MissionController ctl;
    /**
     * Started in onResume and stopped in onPause; renderArrow hands it the current position before
     * reading heading, which can be NaN when no heading is available.
     */
    private Compass compass;
    /**
     * Decoded map image, set only by setupMap when the mission has an image, and recycled in
     * onDestroy.
     */
    private Bitmap bitmap;

    private MissionMapView map;
    private TextView missionName, rolePill, statusLine, banner;
    private View objPanel, summaryPanel;
    private CompassArrowView arrow;
    private TextView objName, objDistance, objState, objDesc, summary;
    private Button btnPrimary, btnSecondary, btnList, btnExtra;

    /**
     * Maps geo coordinates and objectives to map world coordinates; rebuilt by rebuildProjection
     * and read by render, renderSelected's markers, centerOnMe and objectiveList.
     */
    private MissionUi.Projection proj;
    /**
     * canPlaceGeo() cached at the last rebuild; while it is false on a mission without an image,
     * render rebuilds the projection as soon as a fix appears.
     */
    private boolean projHasOrigin;
    /** id do objetivo selecionado (painel de ação). null = visão do resumo. */
    private String selected;

    /**
     * Created while the activity is being built, so it posts tick and fastArrow to the thread the
     * activity runs on, which is where the views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Full redraw that reposts itself every 1000 ms; onResume posts it and onPause removes it,
     * otherwise it would keep redrawing a hidden screen.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            render();
            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Arrow refresh that reposts itself every 100 ms; renderSelected starts it, and render removes
     * it whenever the summary is shown, as does onPause.
     */
    private final Runnable fastArrow = new Runnable() {
        @Override public void run() {
            renderArrow();
            handler.postDelayed(this, 100L);
        }
    };

    // ============================================================================================
    // Ciclo de vida
    // ============================================================================================

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ctl = MissionController.get(this);
        // ROLE_NONE means there is no mission to play, so the activity closes before any view is
        // inflated or the map is set up.
        if (ctl.role() == MissionController.ROLE_NONE) { finish(); return; }
        setContentView(R.layout.activity_mission_play);
        compass = new Compass(this);
        // bind must run before setupMap, because setupMap uses the map field that bind assigns.
        bind();
        setupMap();
        // With fine permission already granted this only starts GPS; otherwise it may start GPS on
        // coarse permission and show the explanation dialog.
        askLocationPermissionIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The role can be cleared while the screen is paused; resuming with ROLE_NONE closes the
        // screen instead of registering as listener and starting the loops.
        if (ctl.role() == MissionController.ROLE_NONE) { finish(); return; }
        ctl.setListener(this);
        compass.start();
        // Posting tick triggers an immediate render, after which it reschedules itself every
        // second.
        handler.post(tick);
        // Jogo ao vivo do site (missão publicada); segue com a tela apagada e sob a emergência.
        LiveGame.get(this).open(LiveGame.watchFor(ctl.mission(),
                ctl.role() == MissionController.ROLE_ORGANIZER));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With no listener, onMissionChanged callbacks stop redrawing a screen that is no longer
        // visible.
        ctl.setListener(null);
        compass.stop();
        handler.removeCallbacks(tick);
        // fastArrow keeps its own 100 ms chain apart from tick, so it has to be removed
        // separately.
        handler.removeCallbacks(fastArrow);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bitmap stays null on missions without an image, hence the check.
        if (bitmap != null) bitmap.recycle();
        // Only leaving the screen for good stops the live game; a pause keeps it.
        if (isFinishing()) LiveGame.get(this).closed();
    }

    @Override
    public void onBackPressed() {
        // Voltar NÃO encerra a missão enquanto ela estiver ativa.
        if (ctl.isActive()) {
            // The whole task goes to the background instead of finishing, so isFinishing stays
            // false and onDestroy, if it runs, does not close the live game.
            moveTaskToBack(true);
            Ui.toast(this, "A missão continua em segundo plano.");
        } else {
            super.onBackPressed();
        }
    }

    // ============================================================================================
    // Montagem
    // ============================================================================================

    private void bind() {
        // Looks up every view of activity_mission_play; render and renderSelected rely on all of
        // these fields being set.
        map = findViewById(R.id.map);
        missionName = findViewById(R.id.missionName);
        rolePill = findViewById(R.id.rolePill);
        statusLine = findViewById(R.id.statusLine);
        banner = findViewById(R.id.banner);
        objPanel = findViewById(R.id.objPanel);
        summaryPanel = findViewById(R.id.summaryPanel);
        arrow = findViewById(R.id.arrow);
        objName = findViewById(R.id.objName);
        objDistance = findViewById(R.id.objDistance);
        objState = findViewById(R.id.objState);
        objDesc = findViewById(R.id.objDesc);
        summary = findViewById(R.id.summary);
        btnPrimary = findViewById(R.id.btnPrimary);
        btnSecondary = findViewById(R.id.btnSecondary);
        btnList = findViewById(R.id.btnList);
        btnExtra = findViewById(R.id.btnExtra);

        // The panel and the fixed buttons get drawn backgrounds built from the surface and line
        // colors; btnPrimary is not styled here because primary() restyles it for each action.
        int bg = Ui.color(this, R.color.surface);
        int border = Ui.color(this, R.color.line);
        Ui.setBg(findViewById(R.id.panel), Ui.shape(bg, border, Ui.dp(this, 1), 0.0f));
        Ui.setBg(findViewById(R.id.btnMenu), Ui.button(this, bg, border, border, 1));
        Ui.setBg(findViewById(R.id.btnMe), Ui.button(this, 0xE61A1F24, border, border, 1));
        Ui.setBg(findViewById(R.id.btnFit), Ui.button(this, 0xE61A1F24, border, border, 1));
        Ui.setBg(btnList, Ui.button(this, Ui.color(this, R.color.yellow), Ui.color(this, R.color.yellow_dark), 0, 0));
        Ui.setBg(btnExtra, Ui.button(this, bg, border, border, 1));
        Ui.setBg(btnSecondary, Ui.button(this, bg, border, border, 1));

        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { menu(); }
        });
        findViewById(R.id.btnMe).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { centerOnMe(); }
        });
        findViewById(R.id.btnFit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fitAll(); }
        });
        // Closing the panel is select(null), which sends the bottom area back to the summary and
        // stops the arrow loop on the next render.
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { select(null); }
        });
        btnList.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { objectiveList(); }
        });
        // btnExtra has two roles: the organizer gets the operator list and an operator gets the
        // legend; render sets the matching label.
        btnExtra.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (ctl.role() == MissionController.ROLE_ORGANIZER) operatorsDialog();
                else legend();
            }
        });
        banner.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toque no aviso de pedidos pendentes leva ao primeiro deles.
                if (ctl.role() == MissionController.ROLE_ORGANIZER
                        && !ctl.state().pendingRequests(ctl.mission()).isEmpty()) {
                    // pendingRequests is asked for again here and its first id is selected, which
                    // opens the panel with approve and reject for that request.
                    select(ctl.state().pendingRequests(ctl.mission()).get(0));
                }
            }
        });
    }

    /**
     * Called once from onCreate: loads the image when the mission has one, installs the drawings
     * and builds the first projection.
     */
    private void setupMap() {
        Mission m = ctl.mission();
        map.setListener(this);
        if (m.hasImage()) {
            // The image is decoded from ctl.map(), while the size handed to the map view is taken
            // from the mission's imageW and imageH, not from the bitmap.
            bitmap = MissionStore.decodeMap(ctl.map());
            map.setImage(bitmap, m.imageW, m.imageH);
        }
        map.setDrawings(m.drawings, -1);
        rebuildProjection();
    }

    /**
     * Without a fix the projection receives NaN as position; canPlaceGeo() is cached in
     * projHasOrigin so render knows when to try again.
     */
    private void rebuildProjection() {
        Mission m = ctl.mission();
        GpsTracker g = ctl.gps();
        proj = new MissionUi.Projection(m,
                g.hasFix() ? g.lat() : Double.NaN,
                g.hasFix() ? g.lon() : Double.NaN);
        projHasOrigin = proj.canPlaceGeo();

        // Image mode keeps the image's pixel space, and only a calibration gives the map a scale
        // and a north angle for geo overlays; without one the method just returns.
        if (proj.imageMode()) {
            if (proj.calib != null) {
                // The map gets the inverse of pixelsPerMeter, in meters per pixel, plus the north
                // angle; a calibration of 4 pixels per meter is passed as 0.25.
                map.setGeoReference(
                        (float) (1.0 / proj.calib.pixelsPerMeter()), (float) proj.calib.northAngle());
            }
            return;
        }
        // Sem imagem: enquadra os objetivos em metros + folga.
        if (proj.local == null) {
            // No local frame yet: a fixed square from -100 to 100 in both axes, centered on zero,
            // is shown until a fix lets the projection set its origin.
            map.setGeoArea(-100, -100, 100, 100);
            return;
        }

        // Bounding box of the objectives in local meters; starting from MAX_VALUE and -MAX_VALUE
        // lets the first placed point set both ends of each axis.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Objective o : m.objectives) {
            float[] p = proj.objective(o);
            // Objectives the projection cannot place come back as null and are left out of the
            // box.
            if (p == null) continue;
            minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]); maxY = Math.max(maxY, p[1]);
        }
        // If no objective was placed, minX is still MAX_VALUE and the same default square from
        // -100 to 100 is used.
        if (minX == Float.MAX_VALUE) { minX = minY = -100; maxX = maxY = 100; }
        float pad = 40.0f;
        // A 40 m margin is added on every side; objectives spanning x from 0 to 50 give a visible
        // area from -40 to 90.
        map.setGeoArea(minX - pad, minY - pad, maxX + pad, maxY + pad);
    }

    // ============================================================================================
    // Atualização da tela
    // ============================================================================================

    /** Desenha o estado atual da missão. */
    private void render() {
        // Called by tick, select, result, the permission result and controller changes; it sets
        // every visible part from the controller each time, so each call fully replaces what the
        // last one showed.
        Mission m = ctl.mission();
        // A null mission leaves nothing to show, so the screen closes.
        if (m == null) { finish(); return; }
        // Só remonta a projeção enquanto NÃO há origem: depois disso
        // seria refeito a cada segundo para nada.
        if (!projHasOrigin && ctl.gps().hasFix() && !m.hasImage()) rebuildProjection();

        MissionState state = ctl.state();
        int myTeam = ctl.myTeam();
        boolean organizer = ctl.role() == MissionController.ROLE_ORGANIZER;
        GpsTracker g = ctl.gps();

        missionName.setText(m.name);

        OperatorSession os = ctl.operatorSession();
        // The label is ORGANIZADOR, the operator's team in capitals, or empty when there is
        // neither the organizer role nor an operator session.
        String role = organizer ? "ORGANIZADOR"
                : os != null ? "EQUIPE " + MissionUi.teamName(os.team()).toUpperCase() : "";
        int roleColor = organizer ? Ui.color(this, R.color.finished) : MissionUi.teamColor(myTeam);
        rolePill.setText(role);
        rolePill.setTextColor(roleColor);
        Ui.setBg(rolePill, Ui.shape(Ui.color(this, R.color.surface), roleColor, Ui.dp(this, 1), Ui.dp(this, 10)));

        // Linha de status: GPS e, conforme o papel, rede e ações pendentes.
        StringBuilder st = new StringBuilder(g.statusText());
        // The organizer sees the access code and the operator count; an operator sees the sync
        // state and the number of actions still to send.
        if (organizer) {
            st.append("  ·  código ").append(ctl.accessCode())
              .append("  ·  ").append(ctl.operators().size()).append(" operador(es)");
        } else if (os != null) {
            if (os.isNetworked()) {
                // A negative lastSyncOk marks "no successful sync", shown as such. The Math.max
                // below keeps the shown seconds at zero or above if the wall clock moved backwards.
                long agoS = (System.currentTimeMillis() - os.lastSyncOk()) / 1000;
                // A stored sync error wins over the time of the last success; the order of these
                // checks decides which single message is shown.
                if (os.lastError() != null) st.append("  ·  ").append(os.lastError());
                else if (os.lastSyncOk() < 0) st.append("  ·  ainda não sincronizado");
                else st.append("  ·  sincronizado há ").append(Math.max(0, agoS)).append(" s");
            } else {
                st.append("  ·  sem rede (registro local)");
            }
            // The unsent-action count is appended in both networked and local modes whenever it is
            // above zero.
            if (os.pendingCount() > 0) st.append("  ·  ").append(os.pendingCount()).append(" a enviar");
        }
        statusLine.setText(st.toString());
        // The status color depends on GPS quality: 0 and 1 each get their own color, and any other
        // value is muted.
        statusLine.setTextColor(g.quality() == 0 ? Ui.color(this, R.color.running)
                : g.quality() == 1 ? Ui.color(this, R.color.yellow) : Ui.color(this, R.color.muted));

        // ---- aviso principal, em ordem de prioridade ------------------------------------------
        String bannerText = null;
        // Counted once before the chain so the banner condition and its text use the same number.
        int pend = state.pendingRequests(m).size();
        // Only the first matching case sets the banner, so an ended mission hides every GPS or
        // calibration warning, and the approximate-permission notice shows only when nothing above
        // applies.
        if (ctl.ended()) {
            int done = state.completedCount(m), total = state.completableCount(m);
            bannerText = "MISSÃO ENCERRADA — " + done + " de " + total + " objetivos";
        } else if (organizer && ctl.serverError() != null) {
            bannerText = ctl.serverError();
        } else if (organizer && pend > 0) {
            bannerText = pend + " pedido(s) de captura aguardando você — toque aqui";
        } else if (g.availability() == 1) {
            bannerText = "Sem permissão de localização: toque em MENU › Ligar o GPS para permitir";
        } else if (g.availability() == 2) {
            bannerText = "Localização do celular desligada: ative-a (MENU › Abrir configurações de localização)";
        } else if (m.hasImage() && proj.calib == null) {
            // An uncalibrated image cannot place GPS points, which is also why centerOnMe gets
            // null from proj.world on such a map.
            bannerText = "Imagem sem calibração: sua posição não aparece nela. No editor, registre o GPS de 2 objetivos no campo (ou use CALIBRAR)";
        } else if (!g.hasFix() && ctl.gpsWanted()) {
            bannerText = "Procurando sua posição… Dentro de casa o GPS costuma não pegar: vá para um lugar aberto (Wi-Fi ligado ajuda)";
        } else if (!m.hasImage() && !projHasOrigin) {
            // Only missions without an image need the first fix to build the map frame; image
            // missions never reach this case.
            bannerText = "Aguardando a primeira posição para montar o mapa";
        } else if (g.availability() == 4) {
            bannerText = "Permissão de localização APROXIMADA: ative \"Localização precisa\" para o app nas configurações do Android";
        }
        banner.setVisibility(bannerText == null ? View.GONE : View.VISIBLE);
        if (bannerText != null) banner.setText(bannerText);

        // ---- marcadores dos objetivos ---------------------------------------------------------
        map.setMarkers(MissionUi.markers(m, state, myTeam, proj, selected));

        // ---- pinos vivos: você + (só organizador) os operadores -------------------------------
        List<MissionMapView.Dot> dots = new ArrayList<>();
        // Your own pin needs a fix and a projection that can place geo points, and world() may
        // still return null for a point it cannot map.
        if (g.hasFix() && proj.canPlaceGeo()) {
            float[] p = proj.world(g.lat(), g.lon());
            if (p != null) {
                MissionMapView.Dot me = new MissionMapView.Dot();
                me.wx = p[0]; me.wy = p[1];
                // The accuracy radius in meters is converted to world units by the projection, so
                // the circle scales with the map.
                me.accWorld = proj.meters(g.accuracy());
                me.color = 0xFF4FC3F7;
                me.me = true;
                // A fix older than 20 s is drawn as stale and labeled with its age; a fix 45 s old
                // shows "você (45 s)", while a fresh fix has no label.
                me.stale = g.ageMs() > 20_000L;
                me.label = me.stale ? "você (" + (g.ageMs() / 1000) + " s)" : null;
                dots.add(me);
            }
        }
        // Pins for other operators are drawn only on the organizer's screen, and only for
        // operators that have a position.
        if (organizer && proj.canPlaceGeo()) {
            long wall = System.currentTimeMillis();
            for (MissionHost.Operator op : ctl.operators()) {
                if (!op.hasPosition()) continue;
                float[] p = proj.world(op.lat, op.lon);
                if (p == null) continue;
                MissionMapView.Dot d = new MissionMapView.Dot();
                d.wx = p[0]; d.wy = p[1];
                d.color = MissionUi.teamColor(op.team);
                // Age is truncated to whole seconds and compared back in milliseconds, so 61 s
                // (61000 ms) is stale while 60.9 s truncates to 60 and is not.
                long ageS = (wall - op.posTime) / 1000;
                d.stale = ageS * 1000 > STALE_OPERATOR_MS;
                d.label = op.name + (d.stale ? " (" + ageS + " s)" : "");
                dots.add(d);
            }
        }
        map.setDots(dots);

        // ---- painel do objetivo selecionado ---------------------------------------------------
        Objective sel = selected == null ? null : m.find(selected);
        // No selection and an id no longer in the mission both fall back to the summary view.
        if (sel == null) {
            objPanel.setVisibility(View.GONE);
            summaryPanel.setVisibility(View.VISIBLE);
            // Showing the summary always stops the 100 ms arrow loop.
            handler.removeCallbacks(fastArrow);
            int done = state.completedCount(m), total = state.completableCount(m);
            summary.setText(done + " de " + total + " objetivos concluídos. Toque em um "
                    + "objetivo no mapa ou abra a lista.");
            // The organizer's label includes the live operator count, for example "OPERADORES
            // (3)".
            btnExtra.setText(organizer ? "OPERADORES (" + ctl.operators().size() + ")" : "LEGENDA");
        } else {
            objPanel.setVisibility(View.VISIBLE);
            summaryPanel.setVisibility(View.GONE);
            renderSelected(m, state, sel, myTeam, organizer);
        }
    }

    /** Preenche o painel do objetivo selecionado e os botões de ação. */
    private void renderSelected(Mission m, MissionState state, Objective o, int myTeam, boolean organizer) {
        // Called by render on every tick while an objective is selected; it refills the texts and
        // distance, restarts the arrow loop and rebuilds the action buttons from scratch, with
        // o.symbol used as an index into SYMBOL_LETTERS.
        objName.setText(Objective.SYMBOL_LETTERS[o.symbol] + "  " + o.name);

        // The team suffix is left out for objectives open to every team.
        String meta = MissionUi.typeName(o)
                + (o.team == Objective.TEAM_ALL ? "" : " · equipe " + MissionUi.teamName(o.team));
        objState.setText(MissionUi.stateText(m, state, o, myTeam) + "\n" + meta);
        objDesc.setText(o.desc);
        // An empty description hides its view entirely.
        objDesc.setVisibility(o.desc.isEmpty() ? View.GONE : View.VISIBLE);

        // ---- distância + seta ------------------------------------------------------------------
        GpsTracker g = ctl.gps();
        // geoOf gives the objective's coordinates, or null when it has no GPS position and exists
        // only on the map.
        double[] target = m.geoOf(o);
        if (target == null) {
            objDistance.setText("Sem coordenada GPS (só no mapa)");
            objDistance.setTextColor(Ui.color(this, R.color.muted));
        } else if (g.hasFix() && g.ageMs() <= 20_000L) {
            double d = GeoMath.distance(g.lat(), g.lon(), target[0], target[1]);
            double bearing = GeoMath.bearing(g.lat(), g.lon(), target[0], target[1]);
            int prox = ctl.proximity(o.id);
            String aprox = m.geoIsEstimated(o) ? " (aprox.)" : "";
            // The bearing is rounded to whole degrees and GPS accuracy to whole meters, so an
            // accuracy of 7.6 m is shown as ±8 m; "(aprox.)" marks targets whose coordinates are
            // estimated.
            objDistance.setText("~" + GeoMath.formatDistance(d) + aprox
                    + " · " + GeoMath.cardinal(bearing) + " " + Math.round(bearing) + "°"
                    + " · " + MissionUi.proximityText(prox).toUpperCase()
                    + " · GPS ±" + Math.round(g.accuracy()) + " m");
            objDistance.setTextColor(MissionUi.proximityColor(prox));
        } else {
            objDistance.setText(g.hasFix() ? "Posição desatualizada — sem distância" : "Aguardando GPS…");
            objDistance.setTextColor(Ui.color(this, R.color.muted));
        }
        // Atualiza a seta rapidamente enquanto este painel está aberto.
        handler.removeCallbacks(fastArrow);
        // Removing before posting keeps a single arrow loop; otherwise each one-second render
        // would start another 100 ms chain.
        handler.post(fastArrow);

        // ---- botões ----------------------------------------------------------------------------
        int av = state.availability(m, o, myTeam);
        // Both buttons start hidden on each call and only the branches below reveal them, so a
        // case with no action shows no button.
        btnPrimary.setVisibility(View.GONE);
        btnSecondary.setVisibility(View.GONE);

        // Once the mission has ended, none of the branches run and both buttons stay hidden.
        if (ctl.ended()) {
            // Missão encerrada: sem botão nenhum — só ficam o resumo e a lista.
        } else if (organizer) {
            MissionState.Status st = state.status(o.id);
            // An objective IN_PROGRESS fills both buttons with approve and reject, which leaves no
            // room for the toggle below.
            if (st.s == MissionState.IN_PROGRESS) {
                primary("APROVAR CAPTURA", Ui.color(this, R.color.running), new Runnable() {
                    // The command uses selected as it is when clicked, not the objective passed to
                    // this render.
                    @Override public void run() { result(ctl.organizer("approve", selected, false), "Captura aprovada."); }
                });
                secondary("RECUSAR", new Runnable() {
                    @Override public void run() { result(ctl.organizer("reject", selected, false), "Pedido recusado."); }
                });
            } else if (st.s == MissionState.COMPLETED) {
                // Undo asks for confirmation first, through confirmUndo.
                primary("DESFAZER CONCLUSÃO", Ui.color(this, R.color.paused), new Runnable() {
                    @Override public void run() { confirmUndo(); }
                });
            } else if (o.completable()) {
                // Objectives whose completable() is false get no completion button here, only the
                // toggle.
                primary("MARCAR CONCLUÍDO", Ui.color(this, R.color.running), new Runnable() {
                    @Override public void run() { organizerComplete(); }
                });
            }
            // enabled is captured at render time, so the click sends its opposite, which is what
            // the label offered.
            final boolean enabled = state.isEnabled(o);
            // The toggle takes the secondary button only if RECUSAR has not, so while a request is
            // pending DESATIVAR/ATIVAR does not appear.
            secondaryIfFree(enabled ? "DESATIVAR" : "ATIVAR", new Runnable() {
                @Override public void run() {
                    result(ctl.organizer("toggle", selected, !enabled),
                            enabled ? "Objetivo desativado." : "Objetivo ativado.");
                }
            });
        } else {
            // Operador: só há ação quando o objetivo está disponível para ele.
            if (av == MissionState.AV_OK) {
                if (o.type == Objective.TYPE_VISIT) {
                    // Visit objectives complete directly with M_MANUAL; the controller can still
                    // refuse with ERR_NEED_GPS, which operatorComplete explains.
                    primary(o.autoComplete ? "CONCLUIR AGORA" : "CHEGUEI — CONCLUIR", Ui.color(this, R.color.running), new Runnable() {
                        @Override public void run() { operatorComplete(MissionEvent.M_MANUAL, null); }
                    });
                } else if (o.confirm == Objective.CONFIRM_CODE) {
                    // Code-confirmed objectives open askCode, which sends the typed code with
                    // M_CODE.
                    primary("DIGITAR CÓDIGO DO LOCAL", Ui.color(this, R.color.yellow), new Runnable() {
                        @Override public void run() { askCode(); }
                    });
                } else {
                    // Any other available objective sends a capture request for the organizer to
                    // approve or reject.
                    primary("SOLICITAR CAPTURA", Ui.color(this, R.color.yellow), new Runnable() {
                        @Override public void run() {
                            result(ctl.request(selected), "Pedido enviado. Aguarde a aprovação do organizador.");
                        }
                    });
                }
            }
        }
    }

    /** Seta: aponta para o objetivo selecionado, corrigida pela bússola se houver. */
    private void renderArrow() {
        // Runs every 100 ms through fastArrow and reads the selection again, because the objective
        // can be deselected or removed between posts.
        Mission m = ctl.mission();
        Objective o = selected == null || m == null ? null : m.find(selected);
        GpsTracker g = ctl.gps();
        double[] target = o == null ? null : m.geoOf(o);
        // With no target, no fix or a fix older than 20 s, the arrow gets NaN and a fixed fallback
        // color.
        if (target == null || !g.hasFix() || g.ageMs() > 20_000L) {
            arrow.set(Float.NaN, false, 0xFF8A96A3);
            return;
        }
        // Absolute bearing from the current fix to the target, in degrees.
        float bearing = (float) GeoMath.bearing(g.lat(), g.lon(), target[0], target[1]);
        // The position is handed to the compass before each heading read.
        compass.setLocation(g.lat(), g.lon());
        float heading = compass.heading();
        int color = MissionUi.proximityColor(ctl.proximity(o.id));
        // Without a heading the absolute bearing is shown with the flag set to true; with one, the
        // angle is bearing minus heading, so a target at 90° while facing 30° gives 60°.
        if (Float.isNaN(heading)) {
            arrow.set(bearing, true, color);
        } else {
            arrow.set(bearing - heading, false, color);
        }
    }

    // ============================================================================================
    // Ações
    // ============================================================================================

    private void primary(String text, int color, Runnable action) {
        btnPrimary.setVisibility(View.VISIBLE);
        btnPrimary.setText(text);
        // The text gets on_yellow only when the fill equals the yellow color exactly; every other
        // fill gets the bg color.
        btnPrimary.setTextColor(color == Ui.color(this, R.color.yellow) ? Ui.color(this, R.color.on_yellow) : Ui.color(this, R.color.bg));
        // The second shade passed to Ui.button comes from darker(color).
        Ui.setBg(btnPrimary, Ui.button(this, color, darker(color), 0, 0));
        // Setting the listener replaces the previous one, so the button always runs the action
        // chosen by the latest render.
        btnPrimary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
    }

    private void secondary(String text, Runnable action) {
        btnSecondary.setVisibility(View.VISIBLE);
        btnSecondary.setText(text);
        btnSecondary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
    }

    /** Só usa o segundo botão se ele ainda estiver livre. */
    private void secondaryIfFree(String text, Runnable action) {
        // This check relies on renderSelected hiding btnSecondary at the start of each call; a
        // visible state left over from an earlier render would block the toggle.
        if (btnSecondary.getVisibility() != View.VISIBLE) secondary(text, action);
    }

    private void operatorComplete(int method, String code) {
        // Completion is credited to the operator's own team; method is M_MANUAL from the visit
        // button or M_CODE with the typed code.
        int r = ctl.complete(selected, method, code, ctl.myTeam());
        // ERR_NEED_GPS is handled here with a GPS-specific explanation and never reaches result().
        // Every other code goes through result().
        if (r == MissionState.ERR_NEED_GPS) {
            // Explica por que o GPS ainda não confirma a chegada.
            GpsTracker g = ctl.gps();
            // The objective can be missing by now, in which case the radius is shown as "?".
            Objective o = ctl.mission().find(selected);
            String motivo;
            // Reasons are checked in order with the usual 20 s limit: no fix, a stale fix, then a
            // fresh fix that still does not confirm arrival, quoting accuracy against the
            // objective radius.
            if (!g.hasFix()) motivo = "ainda não há posição GPS.";
            else if (g.ageMs() > 20_000L) motivo = "a posição GPS está desatualizada.";
            else motivo = "o GPS ainda não confirma que você está no local"
                    + " (precisão ±" + Math.round(g.accuracy()) + " m, raio do objetivo "
                    + (o == null ? "?" : o.radius) + " m).";
            Ui.dialog(this)
                    .setTitle("Ainda não dá para concluir")
                    .setMessage("Este objetivo exige estar no local, e " + motivo
                            + "\n\nAproxime-se, fique parado alguns segundos em céu aberto e tente de novo.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        result(r, "Objetivo concluído!");
    }

    private void askCode() {
        final EditText field = new EditText(this);
        field.setHint("Código escrito no local");
        field.setSingleLine(true);
        // CAP_CHARACTERS only asks the keyboard for capitals; the text is sent exactly as typed.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setTextSize(22);
        int pad = Ui.dp(this, 20);
        // The field is wrapped in a padded FrameLayout so it does not touch the dialog edges.
        FrameLayout frame = new FrameLayout(this);
        frame.setPadding(pad, Ui.dp(this, 8), pad, 0);
        frame.addView(field);
        Ui.dialog(this)
                .setTitle("Código do local")
                .setMessage("Digite o código encontrado no objetivo.")
                .setView(frame)
                .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // An empty field is still sent, and the controller's result code decides
                        // what is shown.
                        operatorComplete(MissionEvent.M_CODE, field.getText().toString());
                    }
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    private void organizerComplete() {
        // The order of these labels must match the index-to-team mapping in the click handler
        // below.
        final String[] options = {"Equipe Azul", "Equipe Amarela", "Sem equipe"};
        Ui.dialog(this)
                .setTitle("Marcar como concluído — creditar a:")
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // The dialog index is mapped to a team: blue, yellow, then no team. The
                        // order of options above must stay in line with this mapping.
                        int team = which == 0 ? Objective.TEAM_BLUE
                                : which == 1 ? Objective.TEAM_YELLOW : Objective.TEAM_ALL;
                        // The chosen team is credited with method M_ORGANIZER and no code.
                        result(ctl.complete(selected, MissionEvent.M_ORGANIZER, null, team),
                                "Marcado como concluído.");
                    }
                })
                .show();
    }

    private void confirmUndo() {
        Ui.dialog(this)
                .setTitle("Desfazer conclusão?")
                .setMessage("O objetivo volta a ficar pendente para todos.")
                .setPositiveButton("DESFAZER", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Undo is sent only after confirmation, with the selected id and false as
                        // the flag.
                        result(ctl.organizer("undo", selected, false), "Conclusão desfeita.");
                    }
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    /** Mostra o resultado de uma ação: toast no sucesso, diálogo com o motivo no erro. */
    private void result(int code, String okMessage) {
        // Both OK and OK_DUPLICATE count as success. Any other code shows
        // MissionState.errorText(code) in a dialog.
        if (code == MissionState.OK || code == MissionState.OK_DUPLICATE) {
            // Success in a networked operator session that still has queued actions gets a note
            // that delivery is in progress.
            OperatorSession os = ctl.operatorSession();
            boolean queued = os != null && os.isNetworked() && os.pendingCount() > 0;
            Ui.toast(this, okMessage + (queued ? " (enviando ao organizador…)" : ""));
        } else {
            Ui.dialog(this)
                    .setTitle("Não foi possível")
                    .setMessage(MissionState.errorText(code))
                    .setPositiveButton("OK", null)
                    .show();
        }
        // Redraws immediately so the new state shows without waiting up to a second for tick.
        render();
    }

    private void objectiveList() {
        final Mission m = ctl.mission();
        final MissionState state = ctl.state();
        int myTeam = ctl.myTeam();
        GpsTracker g = ctl.gps();
        // A copy is taken so the index chosen in the dialog points to the same objective the row
        // was built from.
        final List<Objective> list = new ArrayList<>(m.objectives);
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Objective o = list.get(i);
            String dist = "";
            double[] t = m.geoOf(o);
            // Distance is added only with a target coordinate and a fix at most 20 s old.
            if (t != null && g.hasFix() && g.ageMs() <= 20_000L) {
                dist = " · ~" + GeoMath.formatDistance(GeoMath.distance(g.lat(), g.lon(), t[0], t[1]));
            }
            // Rows are numbered from 1 and show the symbol letter in brackets, the name and any
            // distance, with the state on an indented second line.
            items[i] = (i + 1) + ". [" + Objective.SYMBOL_LETTERS[o.symbol] + "] " + o.name
                    + dist + "\n    " + MissionUi.stateText(m, state, o, myTeam);
        }
        // Checked on the built array, so a mission without objectives shows a toast instead of an
        // empty dialog.
        if (items.length == 0) {
            Ui.toast(this, "Esta missão não tem objetivos.");
            return;
        }
        Ui.dialog(this)
                .setTitle("Objetivos (" + state.completedCount(m) + "/" + state.completableCount(m) + " concluídos)")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Selecting also centers the map on the objective when the projection can
                        // place it.
                        select(list.get(which).id);
                        float[] p = proj.objective(list.get(which));
                        if (p != null) map.centerOn(p[0], p[1]);
                    }
                })
                .setNegativeButton("FECHAR", null)
                .show();
    }

    /** Todos os símbolos, com nome, forma e cor — inclusive os de navegação. */
    private void legend() {
        // Fixed text plus one line per symbol, pairing SYMBOL_LETTERS and SYMBOL_NAMES by index.
        StringBuilder sb = new StringBuilder();
        sb.append("FORMAS\n")
          .append("Círculo: local para visitar\n")
          .append("Quadrado: captura (código no local ou aprovação)\n")
          .append("Losango: ponto de navegação (só referência)\n")
          .append("\nCORES\n")
          .append("Azul / Amarelo: exclusivo da equipe\n")
          .append("Verde-água: qualquer equipe\n")
          .append("Verde com sinal de visto: concluído\n")
          .append("Laranja: aguardando aprovação do organizador\n")
          .append("Cinza: indisponível (desativado, da outra equipe)\n")
          .append("Cinza com ponto: bloqueado até concluir a etapa anterior\n")
          .append("\nLETRAS\n");
        // The loop is bounded by SYMBOL_NAMES, so SYMBOL_LETTERS must be at least as long.
        for (int i = 0; i < Objective.SYMBOL_NAMES.length; i++) {
            sb.append(Objective.SYMBOL_LETTERS[i]).append(" = ").append(Objective.SYMBOL_NAMES[i]).append('\n');
        }
        sb.append("\nCírculo claro ao redor: raio de proximidade.\n")
          .append("Ponto azul-claro: você (com a área de precisão do GPS).\n")
          .append("Cinza com segundos: posição desatualizada.\n")
          .append("\nPROXIMIDADE\n")
          .append("Distante → aproximando-se → próximo (dentro do raio) → alcançado (dentro do raio com GPS preciso e estável). Chegar perto não conclui o objetivo sozinho, a não ser que o organizador tenha ativado isso.");
        Ui.dialog(this).setTitle("Legenda").setMessage(sb.toString()).setPositiveButton("OK", null).show();
    }

    private void operatorsDialog() {
        List<MissionHost.Operator> ops = ctl.operators();
        StringBuilder sb = new StringBuilder();
        long wall = System.currentTimeMillis();
        // With no operators the text is only the joining instructions, and the loop below adds
        // nothing.
        if (ops.isEmpty()) sb.append("Nenhum operador conectado ainda.\n\n").append(networkHelp());
        for (MissionHost.Operator op : ops) {
            sb.append(op.name).append(" — equipe ").append(MissionUi.teamName(op.team));
            // Seconds since last contact, truncated; above 30 s the operator is flagged as
            // possibly out of range, so 31 s gets the note and 30 s does not.
            long seenAgo = (wall - op.lastSeen) / 1000;
            sb.append("\n   visto há ").append(seenAgo).append(" s");
            if (seenAgo > 30) sb.append(" (fora de alcance?)");
            // Distingue posição desativada na missão, recente/desatualizada e não autorizada.
            if (!ctl.mission().shareLocation) {
                // When the mission does not share locations, that is shown instead of any position
                // age.
                sb.append(" · posição: desativada na missão");
            } else if (op.hasPosition()) {
                long posAgo = (wall - op.posTime) / 1000;
                sb.append(" · posição há ").append(posAgo).append(" s");
                // Uses the same 60 s limit as the stale operator pins on the map.
                if (posAgo * 1000 > STALE_OPERATOR_MS) sb.append(" (DESATUALIZADA)");
            } else {
                sb.append(" · posição: não autorizada");
            }
            sb.append("\n\n");
        }
        Ui.dialog(this)
                .setTitle("Operadores (" + ops.size() + ")")
                .setMessage(sb.toString())
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shown in the empty operator dialog and in the organizer's network menu entry.
     */
    private String networkHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("COMO OS OPERADORES ENTRAM\n");
        sb.append("1. Ligue o roteador Wi-Fi deste celular (Configurações › Ponto de acesso / Ancoragem). Não precisa de internet.\n");
        sb.append("2. Os operadores conectam o Wi-Fi deles nessa rede.\n");
        sb.append("3. No app: MISSÕES › ENTRAR NA MISSÃO, com o código abaixo.\n\n");
        sb.append("CÓDIGO DE ACESSO: ").append(ctl.accessCode()).append("\n\n");
        List<String> addrs = ctl.localAddresses();
        sb.append("Endereço (se a busca automática falhar): ");
        if (addrs.isEmpty()) sb.append("sem rede ativa");
        for (int i = 0; i < addrs.size(); i++) {
            // Addresses are joined with " ou ", so two addresses a and b give "a ou b".
            sb.append(i == 0 ? "" : " ou ").append(addrs.get(i));
        }
        sb.append("\nPorta: ").append(ctl.serverPort());
        // When discovery is not active, operators have to type the address and port shown above.
        if (!ctl.discoveryActive()) {
            sb.append("\n(busca automática indisponível neste aparelho: informe o endereço)");
        }
        return sb.toString();
    }

    /**
     * Rebuilds the entries from the current role and state on every open; add fills labels and
     * actions in step, so the tapped index runs the matching action.
     */
    private void menu() {
        boolean organizer = ctl.role() == MissionController.ROLE_ORGANIZER;
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();

        if (organizer) {
            add(labels, actions, "Código de acesso e rede", new Runnable() {
                @Override public void run() {
                    Ui.dialog(MissionPlayActivity.this)
                            .setTitle("Rede da missão")
                            .setMessage(networkHelp())
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
            add(labels, actions, "Operadores conectados", new Runnable() {
                @Override public void run() { operatorsDialog(); }
            });
        }
        add(labels, actions, "Instruções da missão", new Runnable() {
            @Override public void run() { instructions(); }
        });
        add(labels, actions, "Legenda dos símbolos", new Runnable() {
            @Override public void run() { legend(); }
        });

        OperatorSession os = ctl.operatorSession();
        // Position sharing is offered only to a networked operator on a mission with shareLocation
        // set, and the label flips with the current consent.
        if (!organizer && os != null && os.isNetworked() && ctl.mission().shareLocation) {
            add(labels, actions, ctl.shareConsent()
                    ? "Parar de compartilhar minha posição" : "Compartilhar minha posição com o organizador",
                    new Runnable() {
                @Override public void run() { toggleShare(); }
            });
        }
        // Stays in the menu until fine permission is granted, even when coarse permission exists.
        if (!GpsTracker.hasFinePermission(this)) {
            // Aparece até o usuário liberar a localização PRECISA.
            add(labels, actions, "Permitir localização precisa (GPS)", new Runnable() {
                @Override public void run() { askLocationPermissionIfNeeded(); }
            });
        }
        // The label reflects the current GPS wish, and the action inverts it.
        add(labels, actions, ctl.gpsWanted() ? "Desligar o GPS (economiza bateria)" : "Ligar o GPS",
                new Runnable() {
            @Override public void run() {
                // Ao ligar, pede a permissão se ainda faltar.
                if (!ctl.gpsWanted()) askLocationPermissionIfNeeded();
                // The permission is asked before the flag flips, while gpsWanted still reports
                // off; askLocationPermissionIfNeeded may also start GPS by itself.
                ctl.setGpsWanted(!ctl.gpsWanted());
            }
        });
        if (ctl.gps().availability() == 2) {
            add(labels, actions, "Abrir configurações de localização", new Runnable() {
                @Override public void run() {
                    // startActivity throws ActivityNotFoundException, a RuntimeException, when no
                    // activity handles the intent; the tap then does nothing.
                    try {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (RuntimeException ignored) { }
                }
            });
        }
        if (!organizer && os != null && os.isNetworked()) {
            add(labels, actions, "Sincronizar agora", new Runnable() {
                @Override public void run() { ctl.syncNow(); Ui.toast(MissionPlayActivity.this, "Sincronizando…"); }
            });
        }
        final LiveGame live = LiveGame.get(this);
        // SOS is listed only when the live game allows it, and only a failure reaches the user as
        // a toast.
        if (live.canSos()) {
            add(labels, actions, "EMERGÊNCIA (SOS): parar o jogo", new Runnable() {
                @Override public void run() { live.sendSos(new LiveGame.Done() {
                    @Override public void done(String error) { if (error != null) Ui.toast(MissionPlayActivity.this, error); }
                }); }
            });
        }
        // The emergency screen entry appears only when the current live game has its emergency
        // flag set.
        if (live.game() != null && live.game().emergency) {
            add(labels, actions, "Tela de emergência", new Runnable() {
                @Override public void run() { EmergencyActivity.show(MissionPlayActivity.this); }
            });
        }
        // Ending is offered only to the organizer, and only before the mission has ended.
        if (organizer && !ctl.ended()) {
            add(labels, actions, "ENCERRAR MISSÃO", new Runnable() {
                @Override public void run() { confirmEnd(); }
            });
        }
        add(labels, actions, "Sair da missão neste celular", new Runnable() {
            @Override public void run() { confirmLeave(); }
        });

        Ui.dialog(this)
                .setTitle("Missão")
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { actions.get(which).run(); }
                })
                .show();
    }

    /**
     * Keeps labels and actions the same length and in the same order, which the dialog handler
     * depends on.
     */
    private static void add(List<String> labels, List<Runnable> actions, String label, Runnable action) {
        labels.add(label);
        actions.add(action);
    }

    private void instructions() {
        Mission m = ctl.mission();
        // Description and instructions are joined by a blank line; either may be empty, and "Sem
        // instruções." replaces only the missing instructions.
        String text = (m.desc.isEmpty() ? "" : m.desc + "\n\n") + (m.instructions.isEmpty() ? "Sem instruções." : m.instructions);
        // Ordered missions get an extra line saying the objectives must be done in list order.
        if (m.ordered) text += "\n\nOs objetivos devem ser feitos NA ORDEM da lista.";
        Ui.dialog(this).setTitle(m.name).setMessage(text).setPositiveButton("OK", null).show();
    }

    private void toggleShare() {
        // Stopping takes effect at once with no dialog; starting requires agreeing in the consent
        // dialog.
        if (ctl.shareConsent()) {
            ctl.setShareConsent(false);
            Ui.toast(this, "Sua posição não é mais enviada.");
            return;
        }
        Ui.dialog(this)
                .setTitle("Compartilhar sua posição?")
                .setMessage("Sua posição GPS será enviada apenas ao celular do organizador desta missão, "
                        + "enquanto ela estiver ativa, para ele acompanhar as equipes no mapa. "
                        + "Nada vai para a internet e nada fica guardado depois que a missão acabar. "
                        + "Você pode parar a qualquer momento por este menu.")
                .setPositiveButton("AUTORIZO", new DialogInterface.OnClickListener() {
                    // Consent is stored only through AUTORIZO; NÃO leaves it off.
                    @Override public void onClick(DialogInterface d, int w) { ctl.setShareConsent(true); }
                })
                .setNegativeButton("NÃO", null)
                .show();
    }

    private void confirmEnd() {
        // Encerrar a missão exige a senha.
        PasswordDialogs.ask(this, "Encerrar missão", new Runnable() {
            @Override public void run() {
                // The end command carries no objective id, and result shows the outcome and
                // redraws.
                result(ctl.organizer("end", null, false),
                        "Missão encerrada. Os operadores recebem o aviso na próxima sincronização.");
            }
        });
    }

    private void confirmLeave() {
        boolean organizer = ctl.role() == MissionController.ROLE_ORGANIZER;
        OperatorSession os = ctl.operatorSession();
        String msg;
        // The warning depends on who leaves: the organizer closing the server, an operator with
        // unsent actions, or a plain exit.
        if (organizer) {
            msg = "O servidor da missão será fechado e os operadores perderão a conexão.";
        } else if (os != null && os.pendingCount() > 0) {
            msg = "ATENÇÃO: " + os.pendingCount()
                    + " ação(ões) ainda não foram enviadas ao organizador e serão perdidas.";
        } else {
            msg = "Você sai da missão neste celular.";
        }
        Ui.dialog(this)
                .setTitle("Sair da missão?")
                .setMessage(msg)
                .setPositiveButton("SAIR", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // leave runs before finish, so the controller is already out of the
                        // mission when onDestroy closes the live game.
                        ctl.leave();
                        finish();
                    }
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    // ============================================================================================
    // Mapa e localização
    // ============================================================================================

    // Toque em objetivo seleciona; toque no mapa fecha o painel.

    @Override public void onMapTap(float wx, float wy) { select(null); }

    /**
     * Tapping a marker selects its objective; tapping empty map space deselects.
     */
    @Override public void onMarkerTap(String objectiveId) { select(objectiveId); }

    @Override public void onMarkerMoved(String objectiveId, float wx, float wy) {
        // Nada a fazer durante o jogo.
    }

    /**
     * The single place where the selection changes; a new id fades the panel in, and the redraw
     * lets renderSelected start the arrow loop.
     */
    private void select(String id) {
        selected = id;
        if (id != null) Ui.fadeIn(objPanel);
        render();
    }

    private void centerOnMe() {
        GpsTracker g = ctl.gps();
        // Without a fix, the GPS status text tells the user why.
        if (!g.hasFix()) { Ui.toast(this, g.statusText()); return; }
        // world returns null when the map cannot place geo points, such as on an uncalibrated
        // image.
        float[] p = proj.world(g.lat(), g.lon());
        if (p == null) { Ui.toast(this, "Este mapa não está calibrado: não dá para mostrar sua posição nele."); return; }
        map.centerOn(p[0], p[1]);
    }

    private void fitAll() { map.fit(); }

    /**
     * Pede a localização PRECISA. Com a aproximada já concedida, o GPS é
     * ligado enquanto o usuário decide.
     */
    private void askLocationPermissionIfNeeded() {
        // With fine permission this only starts GPS; otherwise coarse permission alone already
        // starts it, and on Android 6 or later a dialog leads to the system request.
        if (GpsTracker.hasFinePermission(this)) { ctl.startGps(); return; }
        // Com aproximada já dá para mostrar algo enquanto o usuário decide.
        if (GpsTracker.hasPermission(this)) ctl.startGps();
        if (Build.VERSION.SDK_INT >= 23) {   // permissão em tempo de execução só a partir do Android 6
            // The system request is made only after CONTINUAR; AGORA NÃO leaves the permissions as
            // they are.
            Ui.dialog(this)
                    .setTitle("Localização (GPS)")
                    .setMessage("O app usa o GPS para mostrar a sua posição no mapa, a distância e a direção até os objetivos e avisar quando você estiver perto deles.\n\nA localização é usada no seu celular. Só é enviada ao organizador se você autorizar depois, e nunca vai para a internet.")
                    .setPositiveButton("CONTINUAR", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // Pede as duas: o diálogo do Android deixa escolher
                            // entre aproximada e precisa.
                            requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
                        }
                    })
                    .setNegativeButton("AGORA NÃO", null)
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request handled by this screen is processed.
        if (requestCode != REQ_LOCATION) return;
        // Any location permission restarts the tracker, stopping it first so reading resumes under
        // the newly granted permission.
        if (GpsTracker.hasPermission(this)) {
            // Reinicia a leitura com a permissão recém-concedida.
            ctl.gps().stop();
            ctl.startGps();
        }
        // Coarse-only or refused permission both lead here, offering this app's settings page.
        if (!GpsTracker.hasFinePermission(this)) {
            // Sem a precisa: explica e oferece abrir as configurações do app.
            Ui.dialog(this)
                    .setTitle("Localização precisa não permitida")
                    .setMessage("Sem a localização PRECISA o app não consegue mostrar sua posição com exatidão nem confirmar que você chegou aos objetivos.\n\nAbra as configurações do app › Permissões › Localização › \"Permitir durante o uso\" e ative \"Usar localização precisa\".")
                    .setPositiveButton("ABRIR CONFIGURAÇÕES", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            try {
                                // Opens this app's details screen; the exception is ignored when
                                // no activity can handle the intent.
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName())));
                            } catch (RuntimeException ignored) { }
                        }
                    })
                    .setNegativeButton("AGORA NÃO", null)
                    .show();
        }
        // Redraws so the banner and status reflect the new permission state.
        render();
    }

    // ============================================================================================
    // Listener do controller
    // ============================================================================================

    @Override
    public void onMissionChanged() {
        // Controller change callback: a reset role closes the screen, and any other change
        // redraws.
        if (ctl.role() == MissionController.ROLE_NONE) { finish(); return; }
        render();
    }

    @Override
    public void onMissionMessage(String message) {
        // Controller messages are shown as short toasts.
        Ui.toast(this, message);
    }

    /**
     * Keeps each RGB channel at 70% using integer division and forces full alpha; 0xFF64C8FA
     * becomes 0xFF468CAF (100→70, 200→140, 250→175).
     */
    private static int darker(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        return 0xFF000000 | ((r * 7 / 10) << 16) | ((g * 7 / 10) << 8) | (b * 7 / 10);
    }
}
