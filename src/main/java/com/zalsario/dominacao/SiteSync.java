/*
 * Keeps the state for talking to the site in a private "site" SharedPreferences file: the site
 * URL, the admin password or account token, the chosen game, each mission's team passwords and
 * toggles, and a device id. It builds SiteClient instances from that state. The organizer path
 * runs from configure through loginSheet and pickGame, or through configurePassword, which store
 * the credentials. After that, publishSheet stores the team passwords and calls publishNow, which
 * seals one package per team and then sends a "key" game command. Other helpers pull and score
 * receipts, publish the live score, and queue operator receipts in "site_fila". On the operator
 * side, joinGame stores a game code, and syncCatalog downloads or removes auto missions, tracking
 * each one's rev in "site_catalogo". Blocking calls run on new threads and report back through
 * runOnUiThread.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsario.dominacao.core.mission.Confirm;
import com.zalsario.dominacao.core.mission.Json;
import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.Objective;
import com.zalsario.dominacao.core.mission.ProtectedPackage;
import com.zalsario.dominacao.core.mission.Score;
import com.zalsario.dominacao.core.mission.SiteClient;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Sincronização app ↔ site. Dois modos de falar com o site:
 *
 *   1) MODO EVENTO — senha do painel (admin.html) de um site de evento.
 *   2) MODO CONTA — e-mail + senha da conta no site da plataforma;
 *      depois escolhe-se o jogo desta conta.
 */
final class SiteSync {

    /**
     * Used for account login, for joining a game by code, and by playerUrl once an operator game
     * is stored.
     */
    static final String PLATFORM_URL = "https://portal.example";

    // Site de evento padrão. O organizador troca no app.
    static final String DEFAULT_URL = "https://evento.example";

    /**
     * Only static members exist, and the private constructor keeps the class from being
     * instantiated.
     */
    private SiteSync() {
    }

    /**
     * Every key read by the accessors in this class lives in this one file. Seen receipts, the
     * outgoing queue and the catalog revs use three other preference files.
     */
    private static SharedPreferences p(Context ctx) {
        return ctx.getSharedPreferences("site", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to DEFAULT_URL until loginSheet or configurePassword saves a URL.
     */
    static String siteUrl(Context ctx) {
        return p(ctx).getString("url", DEFAULT_URL);
    }

    /**
     * Holds either the event panel password or, in account mode, the token returned by login.
     * SiteClient.isAccountToken tells the two apart, and null means nothing is connected.
     */
    static String adminPassword(Context ctx) {
        return p(ctx).getString("admin", null);
    }

    /**
     * In event mode any stored password counts as configured. In account mode a chosen game is
     * also required, so this stays false between a successful login and a pick in pickGame.
     */
    static boolean configured(Context ctx) {
        String a = adminPassword(ctx);
        return a != null && (!SiteClient.isAccountToken(a) || accountGame(ctx) != null);
    }

    // ---- Dados por missão -------------------------------------------
    static String teamPassword(Context ctx, Mission m, int team) {
        // The key has the form "pw_<mission id>_<team>", with team 1 for blue and 2 for yellow, as
        // written by publishSheet. The result is null when that team has no saved password.
        return p(ctx).getString("pw_" + m.id + "_" + team, null);
    }

    /** Toggle "placar publicado ao vivo". Padrão ligado. */
    static boolean liveScore(Context ctx, Mission m) {
        // Stored per mission id, so each mission keeps its own setting and a missing key reads as
        // on.
        return p(ctx).getBoolean("live_" + m.id, true);
    }

    static void setLiveScore(Context ctx, Mission m, boolean live) {
        p(ctx).edit().putBoolean("live_" + m.id, live).apply();
    }

    /** Toggle "mostrar nomes dos objetivos" no placar público. Padrão desligado. */
    static boolean showNames(Context ctx, Mission m) {
        // Read by publishScore to decide whether objective names go into the public payload.
        return p(ctx).getBoolean("names_" + m.id, false);
    }

    static void setShowNames(Context ctx, Mission m, boolean show) {
        p(ctx).edit().putBoolean("names_" + m.id, show).apply();
    }

    /** Id estável deste aparelho. Gerado uma vez. */
    static String deviceId(Context ctx) {
        // Generated on the first call from a SecureRandom channel string and persisted, so later
        // calls return the same value. sendQueue attaches it to every receipt it sends.
        String d = p(ctx).getString("dev", null);
        if (d == null) {
            d = SiteClient.newChannel(new SecureRandom());
            p(ctx).edit().putString("dev", d).apply();
        }
        return d;
    }

    // ---- Cliente com a senha atual (conta ou evento) -----------------
    static SiteClient organizer(Context ctx) {
        // Uses whatever URL and secret are stored. In account mode the chosen game code is also
        // set on the client, so its commands target that game.
        SiteClient c = new SiteClient(siteUrl(ctx), adminPassword(ctx));
        if (usingAccount(ctx)) {
            c.game = accountGame(ctx);
        }
        return c;
    }

    // ---- Modo conta --------------------------------------------------
    static boolean usingAccount(Context ctx) {
        // The mode comes from the shape of the stored secret, not from a separate flag. Saving an
        // event password in configurePassword therefore switches the app back to event mode.
        return SiteClient.isAccountToken(adminPassword(ctx));
    }

    static String accountGame(Context ctx) {
        return p(ctx).getString("game", null);
    }

    static String accountGameTitle(Context ctx) {
        return p(ctx).getString("game_title", "");
    }

    static String accountName(Context ctx) {
        return p(ctx).getString("acct_name", "");
    }

    static String accountEmail(Context ctx) {
        return p(ctx).getString("acct_email", "");
    }

    /**
     * Produces the status line for the configure sheet. Unconfigured comes first, then account
     * mode with the game title, code and e-mail, and otherwise the event site URL.
     */
    static String connectionSummary(Context ctx) {
        if (!configured(ctx)) {
            return "Conectar para publicar e receber comprovantes";
        }
        if (usingAccount(ctx)) {
            String g = accountGame(ctx);
            return g == null
                    ? "Conta " + accountEmail(ctx) + " · escolha o jogo"
                    : accountGameTitle(ctx) + " (" + g + ") · " + accountEmail(ctx);
        }
        return "Conectado: " + siteUrl(ctx);
    }

    // ---- Configuração (tela inicial) ---------------------------------
    static void configure(Activity activity, Runnable done) {
        // The menu depends on the mode. Copying the game code appears only when an account game is
        // chosen; switching game and logging out appear in account mode; account login appears
        // otherwise; the event-password entry is always shown. done is handed to the chosen flow
        // and runs only when that flow succeeds.
        Sheet s = new Sheet(activity, "Site do evento", connectionSummary(activity));
        if (usingAccount(activity) && accountGame(activity) != null) {
            String g = accountGame(activity);
            s.item(Icons.FILE, 0xFF2E9E5B, "Copiar código do jogo: " + g,
                    "Os operadores entram no jogo com este código",
                    () -> copy(activity, "Código do jogo", g));
        }
        if (usingAccount(activity)) {
            s.item(Icons.CLOUD, 0xFF2BB3A3, "Trocar de jogo",
                    accountGame(activity) == null ? "Escolher o jogo desta conta"
                            : "Agora: " + accountGameTitle(activity),
                    () -> refreshGames(activity, done));
            s.item(Icons.CLOSE, 0xFFE53950, "Sair da conta",
                    "Desconecta este celular de " + accountEmail(activity),
                    () -> {
                        logoutAccount(activity);
                        if (done != null) done.run();
                    });
        } else {
            s.item(Icons.CLOUD, 0xFF2BB3A3, "Entrar com a conta do site",
                    "Portal do Organizador: mesmo e-mail e senha do painel do organizador",
                    () -> loginSheet(activity, done));
        }
        s.item(Icons.LOCK, 0xFF46515C, "Outro site (senha do painel)",
                "Sites de um evento só, como o Evento Exemplo",
                () -> configurePassword(activity, done));
        s.show();
    }

    /** E-mail + senha do site → escolhe o jogo. */
    static void loginSheet(Activity activity, Runnable done) {
        // The form collects the e-mail and password. The e-mail field is pre-filled from the last
        // account, which logoutAccount does not clear.
        Sheet s = new Sheet(activity, "Entrar com a conta do site",
                "portal.example");
        s.label("E-mail");
        EditText email = s.field("seu@email.com", accountEmail(activity), false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        s.label("Senha do site");
        EditText pw = s.field("A mesma do painel do organizador", "", false);
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        s.text("A senha não fica no celular: o site devolve um acesso só deste aparelho, "
                + "que você pode desconectar a qualquer momento no painel (Minha conta).");
        // The check runs when the button is tapped. Empty e-mail or password stops here, before
        // any network call.
        s.buttons("CANCELAR", null, "ENTRAR", 0xFF2E9E5B, () -> {
            String em = email.getText().toString().trim();
            String pass = pw.getText().toString();
            if (em.isEmpty() || pass.isEmpty()) {
                Ui.toast(activity, "Digite o e-mail e a senha.");
                return;
            }
            Ui.toast(activity, "Entrando…");
            // Login is blocking I/O, so it runs on a new thread. The result goes back with
            // runOnUiThread because toasts, preferences and the sheet are handled on the UI
            // thread.
            new Thread(() -> {
                SiteClient.Account acct = null;
                String error = null;
                try {
                    // Login always goes to PLATFORM_URL with no secret, and Build.MODEL is passed
                    // along with the credentials. The password itself is never written to
                    // preferences.
                    acct = new SiteClient(PLATFORM_URL, null).login(em, pass, Build.MODEL);
                } catch (IOException ex) {
                    // An IOException without a message becomes the generic no-connection text; the
                    // other network helpers in this class follow the same pattern.
                    error = ex.getMessage() == null ? "Sem conexão com o site." : ex.getMessage();
                }
                final String err = error;
                final SiteClient.Account ok = acct;
                activity.runOnUiThread(() -> {
                    if (err != null) {
                        Ui.toast(activity, err);
                        return;
                    }
                    // Conta nova zera a seleção de jogo antiga.
                    p(activity).edit()
                            .putString("url", PLATFORM_URL)
                            .putString("admin", ok.token)
                            .putString("acct_name", ok.organizer)
                            .putString("acct_email", ok.email)
                            .remove("game").remove("game_title").apply();
                    // By now the URL is PLATFORM_URL and the token has replaced any event
                    // password, but configured() stays false until a game is picked in the next
                    // sheet.
                    s.dismiss();
                    pickGame(activity, ok, done);
                });
            }).start();
        });
        s.show();
    }

    /**
     * Reuses the stored URL and token to list this account's games, then shows the same picker as
     * after login. On failure an info sheet appears and done does not run.
     */
    static void refreshGames(Activity activity, Runnable done) {
        Ui.toast(activity, "Buscando seus jogos…");
        new Thread(() -> {
            SiteClient.Account acct = null;
            String error = null;
            try {
                acct = new SiteClient(siteUrl(activity), adminPassword(activity)).games();
            } catch (IOException ex) {
                error = ex.getMessage() == null ? "Sem conexão com o site." : ex.getMessage();
            }
            final String err = error;
            final SiteClient.Account ok = acct;
            activity.runOnUiThread(() -> {
                if (err != null) {
                    Sheet.info(activity, "Não foi possível buscar os jogos", err);
                } else {
                    pickGame(activity, ok, done);
                }
            });
        }).start();
    }

    private static void pickGame(Activity activity, SiteClient.Account acct, Runnable done) {
        // With no games, done is not run and no game is chosen here.
        if (acct.games.isEmpty()) {
            Sheet.info(activity, "Nenhum jogo nesta conta",
                    "Crie o jogo no painel do site (https://portal.example/painel) "
                            + "e depois volte aqui em Site do evento › Trocar de jogo.");
            return;
        }
        // Each item's subtitle joins the date, place, code and a draft marker, skipping an empty
        // date or place. Published games get the green icon and drafts the grey one.
        Sheet s = new Sheet(activity, "Qual jogo você vai operar?", acct.organizer);
        for (SiteClient.GameInfo g : acct.games) {
            String sub = (g.date.isEmpty() ? "" : brDate(g.date) + " · ")
                    + (g.place.isEmpty() ? "" : g.place + " · ")
                    + "código " + g.code
                    + (g.published() ? "" : " · rascunho");
            s.item(Icons.MAP,
                    g.published() ? 0xFF2E9E5B : 0xFF46515C,
                    g.title, sub, () -> {
                        // Choosing a game stores its code and title. That makes configured() true
                        // and makes organizer() attach this game, and then done runs.
                        p(activity).edit()
                                .putString("game", g.code)
                                .putString("game_title", g.title).apply();
                        Ui.toast(activity, "Conectado ao jogo " + g.title + ".");
                        if (done != null) {
                            done.run();
                        }
                    });
        }
        s.show();
    }

    /**
     * A 10-character yyyy-MM-dd string is reordered to dd/MM/yyyy by substring positions. Any
     * other length is returned unchanged.
     */
    private static String brDate(String iso) {
        return iso.length() == 10
                ? iso.substring(8) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4)
                : iso;
    }

    /**
     * The token and URL are captured before the keys are removed, because the background logout
     * reads them afterwards. Local credentials are cleared first, so this phone is disconnected
     * even when the server call fails.
     */
    private static void logoutAccount(Activity activity) {
        String tok = adminPassword(activity);
        String base = siteUrl(activity);
        p(activity).edit().remove("admin").remove("game").remove("game_title").apply();
        Ui.toast(activity, "Conta desconectada deste celular.");
        new Thread(() -> {
            try {
                new SiteClient(base, tok).logout(); // best-effort: falha é ignorada.
            } catch (IOException ignore) {
            }
        }).start();
    }

    /**
     * Sets up an event site from a URL and the panel password. In account mode the form starts
     * with DEFAULT_URL and an empty password, so the account token is never shown in the password
     * field.
     */
    static void configurePassword(Activity activity, Runnable done) {
        Sheet s = new Sheet(activity, "Site do evento", "A ponte entre o seu app e os operadores");
        s.label("Endereço do site");
        EditText url = s.field("https://...", usingAccount(activity) ? DEFAULT_URL : siteUrl(activity), false);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        s.label("Senha do painel do site (a mesma do admin.html)");
        EditText adm = s.field("Senha de administrador do site",
                adminPassword(activity) == null || usingAccount(activity) ? "" : adminPassword(activity), false);
        adm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        s.text("A senha fica guardada só neste celular e permite publicar missões e o placar no site.");
        s.buttons("CANCELAR", null, "TESTAR E SALVAR", 0xFF2E9E5B, () -> {
            String u = SiteClient.normalizeUrl(url.getText().toString());
            String pass = adm.getText().toString();
            if (!u.startsWith("https://")) {
                Ui.toast(activity, "O endereço precisa começar com https://");
                return;
            }
            Ui.toast(activity, "Testando…");
            new Thread(() -> {
                String error = null;
                try {
                    // ping checks the URL and password together. Preferences change only after a
                    // successful ping, so a wrong password leaves the old connection in place.
                    new SiteClient(u, pass).ping();
                } catch (IOException ex) {
                    error = ex.getMessage() == null ? "Sem conexão com o site." : ex.getMessage();
                }
                final String err = error;
                activity.runOnUiThread(() -> {
                    if (err != null) {
                        Ui.toast(activity, err);
                        return;
                    }
                    // Clearing game and game_title drops any account game selection, since the
                    // stored secret is now an event password.
                    p(activity).edit().putString("url", u).putString("admin", pass)
                            .remove("game").remove("game_title").apply();
                    s.dismiss();
                    Ui.toast(activity, "Site conectado.");
                    if (done != null) {
                        done.run();
                    }
                });
            }).start();
        });
        s.show();
    }

    // ---- Publicar missão (organizador) -------------------------------

    /** Pede as senhas de equipe e publica a missão atual. after roda na UI ao terminar. */
    static void publishSheet(Activity activity, MissionStore store, Mission m, Runnable after) {
        if (!configured(activity)) {
            // After configuration, publishSheet runs again and rechecks configured(), so an
            // incomplete setup opens the configuration again.
            configure(activity, () -> publishSheet(activity, store, m, after));
            return;
        }
        // The subtitle shows whether the mission already has a channel (update) or is being
        // published for the first time.
        Sheet s = new Sheet(activity, "Publicar no site",
                m.synced() ? "Atualiza a missão para os operadores" : "Primeira publicação desta missão");
        s.label("Senha da equipe azul");
        // Both fields are pre-filled with the passwords saved at the last publish, and nz turns a
        // missing one into an empty field.
        EditText blueField = s.field("Mínimo 4 caracteres", nz(teamPassword(activity, m, 1)), false);
        blueField.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        s.label("Senha da equipe amarela");
        EditText yellowField =
                s.field("Mínimo 4 caracteres", nz(teamPassword(activity, m, 2)), false);
        yellowField.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        s.text("Use as MESMAS senhas que você passou para as equipes. O site guarda só "
                + "os arquivos criptografados; ninguém lê a missão sem a senha da equipe.\n\n"
                + "Depois de publicar, o app GAB Operador baixa o mapa sozinho; cada jogador abre "
                + "o da equipe dele com a senha da equipe. As próximas edições também chegam "
                + "sozinhas (com 4G)."
                + (m.synced() ? "\n\nCódigo desta missão: " + missionCode(m) : ""));
        s.buttons("CANCELAR", null, "PUBLICAR", 0xFF2E9E5B, () -> {
            String bluePass = blueField.getText().toString().trim();
            String yellowPass = yellowField.getText().toString().trim();
            // A team may be left empty and is then not published, but a non-empty password shorter
            // than ProtectedPackage.MIN_PASSWORD is rejected. For example, an empty blue field and
            // a valid yellow one publish only the yellow package, while both fields empty is
            // refused by the next check.
            if ((!bluePass.isEmpty() && bluePass.length() < ProtectedPackage.MIN_PASSWORD)
                    || (!yellowPass.isEmpty() && yellowPass.length() < ProtectedPackage.MIN_PASSWORD)) {
                Ui.toast(activity, "Senha curta demais (mínimo 4).");
                return;
            }
            if (bluePass.isEmpty() && yellowPass.isEmpty()) {
                Ui.toast(activity, "Informe a senha de pelo menos uma equipe.");
                return;
            }
            // The passwords are saved before publishing because publishNow reads them back from
            // preferences. Passing null for an empty field removes the key, so that team is
            // skipped.
            p(activity).edit()
                    .putString("pw_" + m.id + "_1", bluePass.isEmpty() ? null : bluePass)
                    .putString("pw_" + m.id + "_2", yellowPass.isEmpty() ? null : yellowPass)
                    .apply();
            s.dismiss();
            Ui.toast(activity, "Publicando… com 4G pode levar até 1 minuto.");
            new Thread(() -> {
                // publishNow blocks, so it runs on a worker thread. after runs on the UI thread
                // whether the publish succeeded or failed.
                String err = publishNow(activity, store, m);
                activity.runOnUiThread(() -> {
                    if (err != null) {
                        Sheet.info(activity, "Não foi possível publicar", err);
                    } else {
                        showCode(activity, m);
                        MapSounds.get(activity).announce(MapSounds.UPDATED, "voz_missao_publicada",
                                "Missão publicada. Operadores atualizados.");
                    }
                    if (after != null) {
                        after.run();
                    }
                });
            }).start();
        });
        s.show();
    }

    static void showCode(Activity activity, Mission m) {
        // Reads m.rev after publishNow, so the title shows the revision publishNow left on the
        // mission.
        showCode(activity, m, "Missão publicada (versão " + m.rev + ")");
    }

    /** Copia um código para a área de transferência e confirma. */
    static void copy(Context ctx, String label, String value) {
        // Any RuntimeException from the clipboard service, the sound or the success toast ends in
        // a single failure toast instead of propagating.
        try {
            if (Build.VERSION.SDK_INT >= 11) {
                ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(label, value));
            }
            MapSounds.get(ctx).play(MapSounds.SUCCESS);
            Ui.toast(ctx, label + " copiado: " + value);
        } catch (RuntimeException ignore) {
            Ui.toast(ctx, "Não foi possível copiar.");
        }
    }

    /**
     * Builds a tappable monospace box that copies its own value under the given label. size goes
     * to setTextSize, which treats it as scaled pixels.
     */
    private static TextView codeBox(Activity activity, String label, String value, int size) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(size);
        t.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        t.setGravity(android.view.Gravity.CENTER);
        int pad = Ui.dp(activity, 12);
        t.setPadding(0, pad, 0, pad);
        t.setBackground(Ui.shape(0xFF0E1216, 0xFF2BB3A3, Ui.dp(activity, 2), Ui.dp(activity, 16)));
        t.setClickable(true);
        t.setOnClickListener(v -> copy(activity, label, value));
        return t;
    }

    /**
     * In account mode with a chosen game, the game code is shown large and the mission code
     * smaller; otherwise only the mission code is shown. missionCode is null for a mission that
     * has never been synced.
     */
    static void showCode(Activity activity, Mission m, String title) {
        Sheet s = new Sheet(activity, title, m.name,
                new Icons.IconDrawable(Icons.CLOUD, 0xFFFFFFFF, 0xFF2BB3A3, Ui.dp(activity, 48)));
        String game = usingAccount(activity) ? accountGame(activity) : null;
        String mission = missionCode(m);
        if (game != null) {
            // Conta: o operador entra pelo código do jogo; o da missão vem junto.
            s.label("Código do jogo (passe para os operadores)");
            s.view(codeBox(activity, "Código do jogo", game, 34));
            s.label("Código da missão");
            s.view(codeBox(activity, "Código da missão", mission, 22));
        } else {
            s.label("Código da missão");
            s.view(codeBox(activity, "Código da missão", mission, 34));
        }
        s.text("O app GAB Operador baixa este mapa sozinho (com internet). Cada "
                + "jogador abre o mapa da equipe dele e digita a senha da equipe. "
                + "Daqui em diante, o que você editar chega sozinho para eles.\n\n"
                + (usingAccount(activity)
                ? "Os operadores recebem pelo código do jogo: " + accountGame(activity)
                        + " (app GAB Operador › Entrar no jogo)."
                : "Para conferir no site: " + siteUrl(activity) + "/missoes.html")
                + "\n\nToque no código para copiar.");
        // The button copies the code operators need: the game code when one is set, else the
        // mission code.
        s.buttons("FECHAR", null, "COPIAR CÓDIGO", 0xFF2BB3A3, () -> {
            if (game != null) {
                copy(activity, "Código do jogo", game);
            } else {
                copy(activity, "Código da missão", mission);
            }
        });
        s.show();
    }

    /** Empacota e sobe as duas equipes; gera o canal na primeira vez. Bloqueia (chamar fora da UI). */
    static String publishNow(Context ctx, MissionStore store, Mission m) {
        try {
            // The first publish binds the mission to the current site URL and a fresh random
            // channel. rev is raised and the mission saved before any upload, so the store already
            // holds the channel if the network step fails.
            if (!m.synced()) {
                m.syncUrl = siteUrl(ctx);
                m.syncChannel = SiteClient.newChannel(new SecureRandom());
                m.rev++;
                store.save(m);
            }
            // m.rev is increased only here and when the channel is created, so later publishes
            // upload at the same rev unless other code raises it.
            if (m.sosKey == null) {
                // Chave do SOS do jogo, gerada uma vez por missão.
                m.sosKey = SiteClient.newSosKey(new SecureRandom());
                m.rev++;
                store.save(m);
            }
            // Only missions with an image send a map, shrunk by lighterMap first. The same bytes
            // are sealed into each team's package.
            byte[] map = m.hasImage() ? lighterMap(store.loadMap(m.id)) : null;
            SiteClient c = organizer(ctx);
            int sent = 0;
            // Teams 1 and 2 are each sealed with their own stored password, and teams without a
            // password are skipped. The first failing upload throws and ends the loop, so the
            // other team may or may not have been sent.
            for (int team = 1; team <= 2; team++) {
                String pass = teamPassword(ctx, m, team);
                if (pass == null) {
                    continue; // equipe sem senha guardada
                }
                byte[] blob = ProtectedPackage.seal(m, map, team, pass, new SecureRandom());
                c.publish(m.syncChannel, team, m.rev, blob);
                sent++;
            }
            // When no team was sent, the key command is skipped and the message is returned as the
            // error.
            if (sent == 0) {
                return "Nenhuma senha de equipe guardada.";
            }
            // Comando "key": hash do SOS + nome da missão.
            Map<String, Object> keyArg = Json.map();
            keyArg.put("sosHash", SiteClient.sosHash(m.sosKey));
            keyArg.put("name", m.name);
            // The key command goes through the same organizer client and carries only the SOS key
            // hash, never the key itself.
            c.game(m.syncChannel, "key", keyArg, SystemClock.elapsedRealtime());
            return null;
        } catch (IOException | RuntimeException ex) {
            return ex.getMessage() == null ? "Sem conexão com o site." : ex.getMessage();
        } catch (OutOfMemoryError oom) {
            return "Memória insuficiente para preparar o mapa.";
        }
    }

    /**
     * Reduz o mapa para o sync viajar leve: acima de 1600 px no maior lado
     * vira JPEG 80. Só troca se o resultado ficar menor que o original.
     */
    static byte[] lighterMap(byte[] original) {
        // Null input and inputs under 460800 bytes are returned as they are, without decoding.
        if (original == null || original.length < 460800) {
            return original;
        }
        try {
            android.graphics.BitmapFactory.Options o =
                    new android.graphics.BitmapFactory.Options();
            // The first decode reads only the dimensions. If that fails the size stays
            // non-positive, the loop exits with sample 1, and the full decode returns null, which
            // yields the original.
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(
                    original, 0, original.length, o);
            // Pré-reduz na decodificação (economia de RAM) até ficar perto da meta.
            int sample = 1;
            // The sample doubles while halving again would still leave the longest side at 1600 px
            // or more. For 6000x4000: 6000/2 = 3000 ≥ 1600 gives sample 2, and 6000/4 = 1500
            // stops, so the decode gives about 3000x2000.
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= 1600) {
                sample *= 2;
            }
            android.graphics.BitmapFactory.Options opts =
                    new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = sample;
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(
                    original, 0, original.length, opts);
            if (bmp == null) {
                return original;
            }
            // Continuing that example, scale = 1600/3000 ≈ 0.533, so the bitmap is scaled to
            // 1600x1067. Images already at or under 1600 px keep scale 1 and are only re-encoded.
            float scale = Math.min(1f, 1600f / Math.max(bmp.getWidth(), bmp.getHeight()));
            if (scale < 1f) {
                android.graphics.Bitmap small = android.graphics.Bitmap.createScaledBitmap(bmp,
                        Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
                // createScaledBitmap may return the same instance, and recycling it then would
                // destroy the bitmap about to be compressed.
                if (small != bmp) {
                    bmp.recycle();
                }
                bmp = small;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
            bmp.recycle();
            byte[] jpeg = out.toByteArray();
            // The JPEG is kept only when it is strictly smaller; otherwise the original bytes go
            // out unchanged.
            return jpeg.length < original.length ? jpeg : original;
        } catch (OutOfMemoryError | RuntimeException fallback) {
            return original;
        }
    }

    // ---- Sincronização em background (auto-publicar) ------------------

    /** Existe com o que republicar sem perguntar senha em tela? */
    static boolean canAutoPublish(Context ctx, Mission m) {
        // True when publishNow could run without prompting: the mission has a channel, the site is
        // configured, and at least one team password is stored.
        return m.synced() && configured(ctx)
                && (teamPassword(ctx, m, 1) != null || teamPassword(ctx, m, 2) != null);
    }

    /**
     * The result of one fetchReceipts pass, consumed by the caller to report changes.
     */
    static final class Fetched {

        int invalid; // comprovantes novos que não validaram
        int lastTeam; // equipe da última confirmação nova
        /**
         * One human-readable line per objective newly completed in this pass.
         */
        final List<String> news = new ArrayList<>();
    }

    /**
     * Puxa comprovantes do site, aplica os que validam e guarda o
     * progresso. Retorna o que mudou. Bloqueia (chamar fora da UI).
     * Comprovantes já vistos são ignorados.
     */
    static Fetched fetchReceipts(Context ctx, Mission m, Score score) throws IOException {
        // Already-processed receipts are tracked per mission id in "site_rc" as one string of
        // "|key|" entries.
        Fetched out = new Fetched();
        SharedPreferences seen = ctx.getSharedPreferences("site_rc", Context.MODE_PRIVATE);
        String appliedKeys = seen.getString(m.id, "");
        StringBuilder newKeys = new StringBuilder();
        SiteClient c = organizer(ctx);
        List<SiteClient.Receipt> received = c.receipts(m.syncChannel);
        for (SiteClient.Receipt r : received) {
            // Chave inclui oid+equipe: comprovante de outro ponto ou de outra
            // equipe não casa e não gera pontos.
            String k = r.team + "-" + r.objectiveId + "-" + Confirm.normalize(r.receipt);
            // The key is recorded even when validation fails below. A bad receipt is counted in
            // invalid once and skipped on every later fetch.
            if (appliedKeys.contains("|" + k + "|")) {
                continue;
            }
            newKeys.append('|').append(k).append('|');
            Confirm.Match match = Confirm.matchReceipt(m, r.receipt);
            // A receipt counts only when Confirm.matchReceipt finds a match whose objective and
            // team equal what the receipt claims.
            if (match == null || !match.objective.id.equals(r.objectiveId) || match.team != r.team) {
                out.invalid++; // não validou → nada acontece
                continue;
            }
            // Horário do site (ISO) vira o instante da conclusão.
            if (score.complete(match.objective.id, match.team, parseIso(r.at))) {
                out.lastTeam = match.team;
                out.news.add(match.objective.name + ": +" + match.objective.points
                        + " pts (equipe "
                        + (match.team == Objective.TEAM_BLUE ? "azul" : "amarela") + ")");
            }
        }
        // Keys are written once, after the loop. If receipts() throws, nothing is recorded and the
        // same receipts are processed again next time.
        if (newKeys.length() > 0) {
            String all = appliedKeys + newKeys;
            // Teto para o preferences não inchar: descarta o mais antigo.
            if (all.length() > 200_000) {
                // Keeps only the last 200000 characters. The oldest entries are dropped, and the
                // first remaining one may be cut partway through.
                all = all.substring(all.length() - 200_000);
            }
            seen.edit().putString(m.id, all).apply();
        }
        return out;
    }

    /**
     * Uses the first 19 characters as yyyy-MM-dd'T'HH:mm:ss in UTC, so fractions or a zone suffix
     * after them are ignored.
     */
    private static long parseIso(String iso) {
        try {
            // O horário do site é interpretado em UTC.
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ROOT);
            fmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return fmt.parse(iso.substring(0, 19)).getTime();
        } catch (Exception ignore) {
            // Null, a string shorter than 19 characters, or an unparseable one falls back to the
            // current time instead of failing the fetch.
            return System.currentTimeMillis();
        }
    }

    /** Publica o placar e a linha do tempo no site (modo ao vivo). Bloqueia. */
    static void publishScore(Context ctx, Mission m, Score s) throws IOException {
        // Builds a JSON-style tree of maps and lists for the public scoreboard. Team 1 is blue and
        // team 2 is yellow, and numbers are stored as doubles.
        boolean names = showNames(ctx, m);
        Map<String, Object> root = Json.map();
        root.put("name", m.name);
        // Toggle do placar público: mostrar ou não os nomes dos objetivos.
        root.put("showNames", names);

        List<Object> teams = new ArrayList<>();
        for (int t = 1; t <= 2; t++) {
            Map<String, Object> team = Json.map();
            team.put("name", t == 1 ? "Azul" : "Amarela");
            team.put("color", t == 1 ? "#1E78FF" : "#FFC400");
            team.put("points", (double) s.points(m, t));
            team.put("done", (double) s.count(m, t));
            teams.add(team);
        }
        root.put("teams", teams);

        // pending counts objectives for which s.isDone is false, across both teams.
        int pending = 0;
        for (Objective o : m.objectives) {
            if (!s.isDone(o.id)) {
                pending++;
            }
        }
        root.put("pending", (double) pending);

        List<Object> feed = new ArrayList<>();
        // No time zone is set, so HH:mm uses the device's default zone, unlike parseIso, which
        // reads UTC.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.ROOT);
        for (Score.Done d : s.history(m)) {
            Objective o = m.find(d.objectiveId);
            Map<String, Object> item = Json.map();
            item.put("time", hm.format(new Date(d.at)));
            item.put("team", (double) d.team);
            item.put("points", (double) o.points);
            // Nome do objetivo só vai pro site com o toggle ligado; senão vazio.
            item.put("objective", names ? o.name : "");
            item.put("oid", o.id);
            feed.add(item);
        }
        root.put("history", feed);
        organizer(ctx).publishScore(m.syncChannel, root, true);
    }

    // ---- Comprovantes que o operador validou offline ------------------
    private static SharedPreferences queue(Context ctx) {
        // Holds, per channel, one string of "oid=team=receipt" items separated by ";". Receipts
        // wait here until sendQueue delivers them.
        return ctx.getSharedPreferences("site_fila", Context.MODE_PRIVATE);
    }

    /**
     * Shares the class lock with the rewrite block in sendQueue. A null channel is ignored, and an
     * item already present by substring match is not added again.
     */
    static synchronized void enqueue(Context ctx, String channel, String oid, int team, String receipt) {
        if (channel == null) {
            return;
        }
        SharedPreferences sp = queue(ctx);
        String cur = sp.getString(channel, "");
        String item = oid + "=" + team + "=" + receipt;
        if (cur.contains(item)) {
            return;
        }
        sp.edit().putString(channel, cur.isEmpty() ? item : cur + ";" + item).apply();
    }

    static int pending(Context ctx, String channel) {
        if (channel == null) {
            return 0;
        }
        String cur = queue(ctx).getString(channel, "");
        // Counts items by splitting on ";", and an empty or missing entry counts as zero.
        return cur.isEmpty() ? 0 : cur.split(";").length;
    }

    /** Tenta enviar a fila ao site; o que falhar fica para depois. Bloqueia. */
    static int sendQueue(Context ctx, String channel, Mission m) {
        if (channel == null || !m.synced()) {
            return 0;
        }
        // This snapshot is what gets sent. Items enqueued while the sends run are picked up by the
        // rewrite below.
        String cur = queue(ctx).getString(channel, "");
        if (cur.isEmpty()) {
            return 0;
        }
        // Cliente anônimo (sem senha).
        SiteClient c = new SiteClient(m.syncUrl, null);
        List<String> restante = new ArrayList<>();
        int sent = 0;
        // Items that do not split into exactly three parts are neither sent nor kept, so they
        // disappear at the rewrite.
        for (String item : cur.split(";")) {
            String[] f = item.split("=");
            if (f.length != 3) {
                continue;
            }
            try {
                // Sends with an anonymous client and this device's id. A failure stays in
                // restante, and each item is tried independently.
                c.sendReceipt(m.syncChannel, Integer.parseInt(f[1]), f[0], f[2], deviceId(ctx));
                sent++;
            } catch (IOException | RuntimeException ex) {
                restante.add(item); // falhou: fica para a próxima
            }
        }
        // The queue is rewritten with the failed items and those enqueued while sending; an empty
        // string means everything was sent. enqueue waits for the rewrite, so none is lost.
        synchronized (SiteSync.class) {
            for (String item : queue(ctx).getString(channel, "").split(";")) {
                // An item is re-added only if it was not in the snapshot. For example, with
                // snapshot "a;b" and "c" enqueued during sending, if b fails the stored value
                // becomes "b;c".
                if (!item.isEmpty() && !(";" + cur + ";").contains(";" + item + ";")) {
                    restante.add(item);
                }
            }
            queue(ctx).edit().putString(channel, String.join(";", restante)).apply();
        }
        return sent;
    }

    // ---- Comando do jogo (organizador → site → operadores) ------------

    /**
     * Envia um comando do organizador ao site. Carimba sempre o nome da
     * missão e, se houver chave de SOS, o hash dela.
     */
    static SiteClient.Game gameCommand(
            Context ctx, Mission m, String action, Map<String, Object> extra)
            throws IOException {
        // A caller-supplied extra map is modified in place: the mission name is always added, and
        // the SOS key hash is added when the mission has a key.
        Map<String, Object> payload = extra != null ? extra : Json.map();
        if (m.sosKey != null) {
            payload.put("sosHash", SiteClient.sosHash(m.sosKey));
        }
        payload.put("name", m.name);
        return organizer(ctx).game(m.syncChannel, action, payload,
                SystemClock.elapsedRealtime());
    }

    /** SOS enviado pelo cliente anônimo do site. */
    static SiteClient.Game sos(Context ctx, String siteUrl, String channel,
            String sosKey, int team) throws IOException {
        // Sends with no secret, using the site URL, channel and key supplied by the caller rather
        // than this device's stored credentials.
        SiteClient c = new SiteClient(siteUrl, null); // anônimo de propósito
        return c.sos(channel, sosKey, team, Build.MODEL, SystemClock.elapsedRealtime());
    }

    /** Quadro do site (operador acompanhando). Bloqueia. */
    static SiteClient.Board fetchBoard(Mission m) throws IOException {
        // Returns null for a mission without a channel and skips the network call.
        if (!m.synced()) {
            return null;
        }
        return new SiteClient(m.syncUrl, null).board(m.syncChannel); // anônimo de propósito
    }

    /** Versão nova para a equipe deste aparelho, se houver. Bloqueia. */
    static byte[] fetchUpdate(Mission m) throws IOException {
        // All teams means this device has no team to download for.
        int team = m.viewTeamAsObjectiveTeam();
        if (!m.synced() || team == Objective.TEAM_ALL) {
            return null;
        }
        // Passes the mission's current rev to fetchPackage and returns its result as is.
        SiteClient c = new SiteClient(m.syncUrl, null); // anônimo de propósito
        return c.fetchPackage(m.syncChannel, team, m.rev);
    }

    // ---- Código curto da missão ----------------------------------
    /** ABCDEFGHIJ → ABCDE-FGHIJ (só para mostrar). */
    static String missionCode(Mission m) {
        // Returns null before the first publish. A 10-character channel is uppercased and split
        // 5-5, and any other length is only uppercased.
        if (!m.synced()) {
            return null;
        }
        String u = m.syncChannel.toUpperCase(Locale.ROOT);
        return u.length() == 10 ? u.substring(0, 5) + "-" + u.substring(5) : u;
    }

    /** Aceita o código digitado livre (maiúsculas, hífen, espaços). */
    static String channelFromCode(String typed) {
        // Undoes missionCode's formatting: lowercase, then strip everything except a-z and 0-9.
        // For example, "Ab12c - 3de4f" becomes "ab12c3de4f".
        return typed == null ? "" : typed.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
    }

    // ---- Modo operador: entra num JOGO pelo código do jogo -----------
    //
    // O operador entra no jogo pelo código do jogo e baixa as missões
    // publicadas dele. A senha da equipe abre cada mapa; nada aqui
    // conhece as senhas.

    private static SharedPreferences catalogPrefs(Context ctx) {
        // Maps each auto mission id to the rev this device imported, plus "_last" for the time of
        // the last completed sync.
        return ctx.getSharedPreferences("site_catalogo", Context.MODE_PRIVATE);
    }

    /** Jogo do operador (prefs à parte do modo evento/conta). */
    static String playerGame(Context ctx) {
        // Stored under op_ keys, so joining or leaving as an operator leaves the organizer's game
        // and game_title untouched.
        return p(ctx).getString("op_game", null);
    }

    static String playerGameTitle(Context ctx) {
        return p(ctx).getString("op_game_title", "");
    }

    static String playerUrl(Context ctx) {
        // With an operator game joined, the catalog comes from PLATFORM_URL; otherwise it comes
        // from the configured event site.
        return playerGame(ctx) != null ? PLATFORM_URL : siteUrl(ctx);
    }

    /** Conecta ao jogo digitado; devolve o título ou lança. Bloqueia. */
    static String joinGame(Context ctx, String typed) throws IOException {
        // Codes shorter than 4 characters after normalizing fail before any request.
        String code = SiteClient.normalizeGameCode(typed);
        if (code.length() < 4) {
            throw new IOException("Digite o código do jogo.");
        }
        SiteClient c = new SiteClient(PLATFORM_URL, null);
        // If the catalog call throws, nothing is stored. The title falls back to the code when the
        // catalog has no event name.
        c.catalog(code); // valida o código e traz o título
        String title = c.catalogEvent.isEmpty() ? code : c.catalogEvent;
        p(ctx).edit().putString("op_game", code)
                .putString("op_game_title", title).apply();
        return title;
    }

    static void leaveGame(Context ctx) {
        // Only the operator's game is forgotten; already downloaded maps stay until a later
        // syncCatalog removes them.
        p(ctx).edit().remove("op_game").remove("op_game_title").apply();
    }

    /** Id interno de uma missão auto-baixada. */
    static String autoId(String channel, int team) {
        // Builds the ids that isAuto recognizes, for example channel "abcdefghij" and team 1 give
        // "sabcdefghijt1".
        return "s" + channel + "t" + team;
    }

    static boolean isAuto(String id) {
        // Matches only ids shaped like autoId's output, with 6 to 20 lowercase letters or digits
        // and a team from 0 to 2. Other locked missions are never deleted by syncCatalog.
        return id != null && id.matches("s[a-z0-9]{6,20}t[0-2]");
    }

    /** rev do pacote que ESTE aparelho importou para esse id. */
    static int autoRev(Context ctx, String id) {
        // Returns 0 when this device never imported that id.
        return catalogPrefs(ctx).getInt(id, 0);
    }

    static long lastSync(Context ctx) {
        return catalogPrefs(ctx).getLong("_last", 0L);
    }

    /**
     * Counters for one catalog pass, plus the last error message, which may be set even when other
     * packages succeeded.
     */
    static final class CatalogResult {

        int added, updated, removed;
        String error;
    }

    /**
     * Sincroniza os mapas auto-baixados com o catálogo do jogo. Baixa
     * versões novas e remove as retiradas. Bloqueia (chamar fora da UI).
     */
    static CatalogResult syncCatalog(Context ctx, MissionStore store) {
        // All rev changes are collected in one editor and applied only at the end. If an exception
        // interrupts the pass, packages already saved keep their old recorded rev and are
        // downloaded again next time.
        CatalogResult r = new CatalogResult();
        SharedPreferences prefs = catalogPrefs(ctx);
        try {
            String game = playerGame(ctx);
            SiteClient c = new SiteClient(playerUrl(ctx), null);
            List<SiteClient.Published> listed = c.catalog(game);
            // Updates the stored title only for a joined game when the catalog reports a
            // different, non-empty event name.
            if (game != null && !c.catalogEvent.isEmpty()
                    && !c.catalogEvent.equals(playerGameTitle(ctx))) {
                p(ctx).edit().putString("op_game_title", c.catalogEvent).apply();
            }
            Set<String> present = new HashSet<>();
            android.content.SharedPreferences.Editor ed = prefs.edit();
            for (SiteClient.Published pub : listed) {
                // Each tm pair is {team, published rev}. Stored rev 3 against published 4
                // downloads and counts as updated; stored 0 counts as added; stored 4 is skipped.
                for (int[] tm : pub.teams) {
                    String id = autoId(pub.channel, tm[0]);
                    // An id is marked present before downloading, so a package that fails to
                    // download is not removed in the cleanup below.
                    present.add(id);
                    boolean have = prefs.getInt(id, 0) > 0;
                    if (have && prefs.getInt(id, 0) >= tm[1]) {
                        continue; // este aparelho já tem essa versão
                    }
                    byte[] pkg;
                    try {
                        // Requests rev 0, not the stored one, so the whole current package is
                        // fetched.
                        pkg = c.fetchPackage(pub.channel, tm[0], 0);
                    } catch (IOException ex) {
                        r.error = ex.getMessage();
                        continue; // sem sinal: tenta o resto na próxima rodada
                    }
                    // Only packages that ProtectedPackage.isProtected accepts are stored. Anything
                    // else is skipped, and its rev is not recorded.
                    if (pkg == null || !ProtectedPackage.isProtected(pkg)) {
                        continue; // sem pacote protegido: nada a importar
                    }
                    store.saveLockedAs(id, pkg);
                    ed.putInt(id, tm[1]);
                    if (have) {
                        r.updated++;
                    } else {
                        r.added++;
                    }
                }
            }
            // Retirou do jogo → sai do aparelho.
            for (MissionStore.Locked locked : store.listLocked()) {
                // Removes every auto mission on the device whose channel and team are no longer in
                // the catalog, together with its stored rev.
                if (isAuto(locked.id) && !present.contains(locked.id)) {
                    store.deleteLocked(locked.id);
                    ed.remove(locked.id);
                    r.removed++;
                }
            }
            ed.putLong("_last", System.currentTimeMillis());
            ed.apply();
        } catch (IOException | RuntimeException ex) {
            r.error = ex.getMessage() == null ? "Sem conexão com o site." : ex.getMessage();
        }
        return r;
    }

    /** Marca a rev deste aparelho num mapa auto-baixado. */
    static void noteLockedRev(Context ctx, String id, int rev) {
        // Only raises the stored rev for auto ids and never lowers it, so syncCatalog will not
        // download an older or equal published rev again.
        if (id == null || !isAuto(id)) {
            return;
        }
        SharedPreferences prefs = catalogPrefs(ctx);
        int last = prefs.getInt(id, 0);
        if (last < rev) {
            prefs.edit().putInt(id, rev).apply();
        }
    }

    /** Retira a missão do site. */
    static String unpublish(Context ctx, Mission m) {
        // Returns null on success or an error message for an IOException.
        try {
            organizer(ctx).unpublish(m.syncChannel);
            return null;
        } catch (IOException ex) {
            return ex.getMessage() == null ? "Sem conexão com o site." : ex.getMessage();
        }
    }

    private static String nz(String s) {
        // Turns a missing stored password into the empty text that an edit field expects.
        return s == null ? "" : s;
    }
}
