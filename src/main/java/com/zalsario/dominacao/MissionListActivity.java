/*
 * Builds the mission screen as a scrolling column that is cleared and rebuilt on each resume,
 * showing stored missions as cards plus buttons to join over Wi-Fi, import a file or create a
 * mission. Organizer actions pass through PasswordDialogs first. Hosting and solo play hand the
 * mission, and for image missions its stored map, to the mission controller, then open the play
 * screen. File import, unlocking a protected map, network discovery and joining run on plain
 * threads behind a non-cancelable progress dialog and report back through runOnUiThread.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.MissionLink;
import com.zalsario.dominacao.core.mission.MissionPackage;
import com.zalsario.dominacao.core.mission.MissionServer;
import com.zalsario.dominacao.core.mission.Objective;
import com.zalsario.dominacao.core.mission.OperatorSession;
import com.zalsario.dominacao.core.mission.ProtectedPackage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

/**
 * Lista de missões salvas + ações do operador. Criar, iniciar como organizador,
 * editar, compartilhar e excluir missões exigem a senha de administrador antes.
 * Entrar na missão de um organizador, abrir um arquivo de missão e a partida solo
 * (aparelho único) continuam abertos a qualquer um.
 */
public class MissionListActivity extends Activity {
    /**
     * Request code for the file picker; onActivityResult ignores any result that does not carry
     * it.
     */
    private static final int REQ_IMPORT = 51;

    /**
     * Mission storage: listing, saving, loading maps, importing and deleting on this screen all go
     * through it.
     */
    private MissionStore store;
    /**
     * Source of the current mission role and the saved identity; build, canStart, startJoin and
     * join all consult it before acting.
     */
    private MissionController ctl;
    /**
     * The single vertical column that build clears and refills; title, text, section, bigButton
     * and missionCard all append to it, so their call order is the on-screen order.
     */
    private LinearLayout content;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = new MissionStore(this);
        ctl = MissionController.get(this);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.color(this, R.color.bg));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int p = getResources().getDimensionPixelSize(R.dimen.screen_pad);
        content.setPadding(p, p, p, p);
        sv.addView(content);
        // The ScrollView holds only the column, so a long mission list scrolls as one piece
        // together with the buttons above it.
        setContentView(sv);
    }

    /**
     * Rebuilding here rather than only in onCreate refreshes the cards and the running-mission
     * banner each time the user returns from the editor or the play screen.
     */
    @Override protected void onResume() { super.onResume(); build(); }

    private void build() {
        // Clearing first is needed because every helper appends; without it each resume would
        // stack a second copy of all views.
        content.removeAllViews();
        title("MISSÕES E OBJETIVOS", 22, R.color.text);
        text("Objetivos no mapa do campo, com GPS e sincronização pela rede Wi-Fi do organizador. "
                + "Funciona sem internet.", R.color.muted, 13);

        // The banner appears for any role other than ROLE_NONE; its label says organizando for
        // ROLE_ORGANIZER and jogando for every other role.
        if (ctl.role() != MissionController.ROLE_NONE) {
            Mission cur = ctl.mission();
            String who = ctl.role() == MissionController.ROLE_ORGANIZER ? "organizando" : "jogando";
            // A null current mission leaves the name blank in the label instead of failing.
            bigButton("MISSÃO EM ANDAMENTO (" + who + "): "
                    + (cur == null ? "" : cur.name) + "\nTOQUE PARA ABRIR",
                    Ui.color(this, R.color.running), new Runnable() {
                @Override public void run() { startActivity(new Intent(MissionListActivity.this, MissionPlayActivity.class)); }
            });
        }

        section("OPERADOR");
        // Joining and importing are not wrapped in admin, so any operator can use them without the
        // password.
        bigButton("ENTRAR NA MISSÃO DO ORGANIZADOR\n(rede Wi-Fi + código de acesso)",
            Ui.color(this, R.color.yellow), new Runnable() { @Override public void run() { startJoin(); } });
        bigButton("ABRIR ARQUIVO DE MISSÃO (.missao)", Ui.color(this, R.color.surface),
            new Runnable() { @Override public void run() { pickFile(); } });

        // Criar/gerenciar missões é exclusivo dos administradores.
        section("ORGANIZADOR");
        // Creation is wrapped in admin, so newMission only runs after the PasswordDialogs step.
        bigButton("NOVA MISSÃO", Ui.color(this, R.color.surface), new Runnable() {
            @Override public void run() { admin("Nova missão", new Runnable() {
                @Override public void run() { newMission(); } }); } });
        // The summary is read once per build; the Runnable handed to configure calls build, which
        // re-reads it so the label reflects the new settings.
        bigButton("SITE DO EVENTO\n" + SiteSync.connectionSummary(this), Ui.color(this, R.color.surface), new Runnable() {
            @Override public void run() { admin("Site do evento", new Runnable() {
                @Override public void run() { SiteSync.configure(MissionListActivity.this, new Runnable() {
                    @Override public void run() { build(); } }); } }); } });

        // An empty list shows a hint line instead of cards; the buttons above are drawn either
        // way.
        List<Mission> all = store.list();
        if (all.isEmpty()) {
            text("Nenhuma missão salva. Crie uma (organizador) ou abra um arquivo recebido.",
                    R.color.muted, 14);
        }
        // Cards appear in the order store.list returns them.
        for (final Mission m : all) missionCard(m);
    }

    /**
     * Draws one tappable card per mission with a bold name and a summary line; tapping opens
     * missionOptions for that same mission.
     */
    private void missionCard(final Mission m) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 12);
        card.setPadding(p, p, p, p);
        Ui.setBg(card, Ui.button(this, Ui.color(this, R.color.surface), Ui.color(this, R.color.line),
                Ui.color(this, R.color.line), 1));
        card.setClickable(true);

        TextView name = new TextView(this);
        name.setText(m.name);
        name.setTextColor(Ui.color(this, R.color.text));
        name.setTextSize(17);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(name);

        int toComplete = 0;
        // Counts only objectives whose completable() is true, so the summary can show fewer to do
        // than the total, e.g. 5 objectives with 3 completable read "5 objetivo(s), 3 a cumprir".
        for (Objective o : m.objectives) if (o.completable()) toComplete++;
        // Three labels: image with a calibration, image without one, or GPS when the mission has
        // no image at all.
        String mapLabel = m.hasImage() ? (m.calibration() != null ? "mapa de imagem calibrado"
                                                                : "mapa de imagem (sem calibração)") : "mapa GPS";
        // Example: 4 objectives, 2 completable, a calibrated image, ordered and no location
        // sharing give "4 objetivo(s), 2 a cumprir · mapa de imagem calibrado · em ordem".
        TextView info = new TextView(this);
        info.setText(m.objectives.size() + " objetivo(s), " + toComplete + " a cumprir · "
                + mapLabel + (m.ordered ? " · em ordem" : "")
                + (m.shareLocation ? " · posição dos operadores" : ""));
        info.setTextColor(Ui.color(this, R.color.muted));
        info.setTextSize(13);
        card.addView(info);

        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { missionOptions(m); }
        });
        // Full width with an 8 dp top gap, matching the spacing bigButton uses.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        content.addView(card, lp);
    }

    /**
     * Offers five actions for a normal mission, or two for a view-only copy; every choice except
     * solo play goes through admin first.
     */
    private void missionOptions(final Mission m) {
        // Jogar sem rede fica livre para qualquer um; os demais itens exigem senha.
        String[] items = {"Iniciar como ORGANIZADOR (rede Wi-Fi)", "Jogar sem rede neste celular",
                "Editar missão", "Compartilhar arquivo da missão", "Excluir missão"};
        // A copy opened from a team's locked file is only to view: play it or delete it.
        final boolean viewOnly = m.viewOnly();
        // Keeps solo play and delete, in that order, so a view-only copy shows only two rows.
        if (viewOnly) items = new String[]{items[1], items[4]};
        Ui.dialog(this).setTitle(m.name).setItems(items, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dlg, int which) {
                // Maps the short list back to the full indexes, row 0 to 1 (solo) and row 1 to 4
                // (delete), so one switch serves both lists.
                if (viewOnly) which = which == 0 ? 1 : 4;
                switch (which) {
                    case 0: admin("Iniciar missão", new Runnable() {
                        @Override public void run() { host(m); } }); break;
                    // Solo play first asks for name and team through identity, then calls solo
                    // with the confirmed values.
                    case 1: identity(new IdentityDone() { @Override public void done(String name, int team) {
                        solo(m, name, team); } }); break;
                    case 2: admin("Editar missão", new Runnable() {
                        @Override public void run() { edit(m.id); } }); break;
                    // Sharing is handed to MapShare with the store and the mission.
                    case 3: admin("Compartilhar missão", new Runnable() {
                        @Override public void run() { MapShare.show(MissionListActivity.this, store, m); } }); break;
                    // Index 4 lands here as the default branch, so delete is also what any index
                    // outside 0 to 3 would reach.
                    default: admin("Excluir missão", new Runnable() {
                        @Override public void run() { confirmDelete(m); } }); break;
                }
            }
        }).show();
    }

    private void newMission() {
        // The mission is saved before the editor opens because edit passes only the id; when the
        // save throws, a toast is shown and the editor is not opened.
        Mission m = new Mission();
        m.id = Mission.newId(new Random());
        m.name = "Nova missão";
        try { store.save(m); } catch (IOException e) {
            Ui.toast(this, "Sem espaço para salvar."); return;
        }
        edit(m.id);
    }

    /**
     * Only the id travels, under the "id" extra, which is why newMission saves before calling
     * this.
     */
    private void edit(String id) {
        Intent it = new Intent(this, MissionEditActivity.class);
        it.putExtra("id", id);
        startActivity(it);
    }

    /**
     * Guard for host and solo: returns false with an explaining dialog when a mission role is
     * already set or a Dominação or Bomba match is active, and true only when none of these holds.
     */
    private boolean canStart() {
        if (ctl.role() != MissionController.ROLE_NONE) {
            Ui.dialog(this).setTitle("Já existe uma missão ativa")
                    .setMessage("Saia da missão atual (MENU › Sair da missão) antes de iniciar outra.")
                    .setPositiveButton("OK", null).show();
            return false;
        }
        // Checked after the role, so a phone in both states sees only the mission message.
        if (MatchController.get(this).isActive() || BombController.get(this).isActive()) {
            Ui.dialog(this).setTitle("Há uma partida ativa")
                    .setMessage("Encerre a partida de Dominação ou Bomba (REINICIAR) "
                            + "antes de iniciar uma missão.")
                    .setPositiveButton("OK", null).show();
            return false;
        }
        return true;
    }

    private void host(Mission m) {
        // The guard runs before the objective check, so a busy phone reports the busy state even
        // for an empty mission.
        if (!canStart()) return;
        if (m.objectives.isEmpty()) {
            Ui.toast(this, "Cadastre pelo menos um objetivo antes de iniciar.");
            return;
        }
        // Only image missions load a stored map; GPS missions pass null.
        ctl.startHosting(m, m.hasImage() ? store.loadMap(m.id) : null);
        // The play screen opens only after startHosting has returned.
        startActivity(new Intent(this, MissionPlayActivity.class));
    }

    /**
     * Same guard and map rule as host but without the objective check, so a mission with no
     * objectives can still be played alone with the chosen name and team.
     */
    private void solo(Mission m, String name, int team) {
        if (!canStart()) return;
        ctl.startSolo(m, m.hasImage() ? store.loadMap(m.id) : null, name, team);
        startActivity(new Intent(this, MissionPlayActivity.class));
    }

    private void share(Mission m) {
        try {
            File f = store.export(m);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/octet-stream");
            Uri uri = ShareProvider.uriFor(f);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // ClipData + flag em toda a cadeia: sem isso o app destinatário não
            // recebe a permissão de leitura sobre o arquivo.
            send.setClipData(ClipData.newRawUri("", uri));
            send.putExtra(Intent.EXTRA_SUBJECT, "Missão de Zalsario: " + m.name);
            send.putExtra(Intent.EXTRA_TEXT, "Missão \"" + m.name + "\". Abra no app "
                    + "Games Zalsario Brasil: MISSÕES › ABRIR ARQUIVO DE MISSÃO.");
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "Enviar missão por…");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooser);
        } catch (IOException | RuntimeException e) {
            // Falha ao gerar o arquivo ou ao resolver o provedor de
            // compartilhamento: avisa em vez de derrubar o app.
            Ui.toast(this, "Não foi possível gerar o arquivo: " + e.getMessage());
        }
    }

    /**
     * Deletion needs a second confirmation; after store.delete, build redraws the list so the card
     * disappears.
     */
    private void confirmDelete(final Mission m) {
        Ui.dialog(this).setTitle("Excluir \"" + m.name + "\"?")
                .setMessage("A missão e o mapa serão apagados deste celular.")
                .setPositiveButton("EXCLUIR", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        store.delete(m.id); build();
                    }
                }).setNegativeButton("CANCELAR", null).show();
    }

    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // A RuntimeException from the launch, such as no activity able to handle it, becomes a
        // toast instead of a crash.
        try {
            startActivityForResult(Intent.createChooser(i, "Escolha o arquivo .missao"), REQ_IMPORT);
        } catch (RuntimeException e) {
            Ui.toast(this, "Nenhum gerenciador de arquivos disponível.");
        }
    }

    /**
     * Runs only for REQ_IMPORT with RESULT_OK and a non-null Uri; a cancelled picker or an empty
     * result returns without any message.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_IMPORT || res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        final ProgressDialog pd = progress("Abrindo missão…");
        // Reading and importing happen off the UI thread; the outcome is copied into final locals
        // before being posted back.
        new Thread(new Runnable() {
            @Override public void run() {
                Mission m; String err;
                // A password-locked map (sent to operators) is opened with its password instead.
                final byte[] locked = lockedFile(uri);
                // A protected file never reaches importFile: m stays null and locked alone decides
                // the branch below; any checked or runtime failure becomes err.
                try { m = locked != null ? null : store.importFile(uri); err = null; }
                catch (IOException | RuntimeException e) { m = null; err = e.getMessage(); }
                final Mission fm = m; final String ferr = err;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        pd.dismiss();
                        // locked must be tested before fm, because a protected file also leaves fm
                        // null and would otherwise show the invalid-file dialog; a null error
                        // message falls back to "Não foi possível abrir.".
                        if (locked != null) {
                            unlock(locked);
                        } else if (fm == null) {
                            Ui.dialog(MissionListActivity.this).setTitle("Arquivo inválido")
                                    .setMessage(ferr == null ? "Não foi possível abrir." : ferr)
                                    .setPositiveButton("OK", null).show();
                        } else {
                            imported(fm);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shared ending for a plain import and an unlocked map: toast, rebuild so the new card shows,
     * then open that mission's options at once.
     */
    private void imported(Mission m) {
        Ui.toast(this, "Missão \"" + m.name + "\" salva.");
        build();
        missionOptions(m);
    }

    /** O arquivo inteiro, se é um mapa protegido por senha; null nos demais (e se não abre). */
    private byte[] lockedFile(Uri uri) {
        // Buffers the whole stream in memory, since the caller passes the complete byte array on
        // to ProtectedPackage.open.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // Reads in 16384-byte blocks; the loop ends when read returns 0 or -1.
            byte[] buf = new byte[16384];
            // The early exit fires only on a first block of at least 4 bytes; a shorter first read
            // keeps reading, and the test then happens on the full buffer.
            for (int n; in != null && (n = in.read(buf)) > 0; out.write(buf, 0, n)) {
                // Only the first bytes tell: any other file stops at the first block.
                if (out.size() == 0 && n >= 4 && !ProtectedPackage.isProtected(buf)) return null;
            }
        } catch (IOException | RuntimeException e) {
            // A read failure returns null, which sends the Uri down the plain import path where
            // its own error is reported.
            return null;
        }
        byte[] all = out.toByteArray();
        // The final check covers files whose first read was too short to test early.
        return ProtectedPackage.isProtected(all) ? all : null;
    }

    /** Mapa com senha: pede a senha da equipe, guarda a missão e a oferece como importada. */
    private void unlock(final byte[] file) {
        // Masked password field; its text is read only when ABRIR is tapped.
        final EditText pw = new EditText(this);
        pw.setHint("Senha da equipe");
        pw.setSingleLine(true);
        pw.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        int p = Ui.dp(this, 20);
        box.setPadding(p, Ui.dp(this, 8), p, 0);
        box.addView(pw);
        Ui.dialog(this).setTitle("Mapa protegido por senha")
                .setMessage("Digite a senha que o organizador passou.")
                .setView(box).setPositiveButton("ABRIR", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The password is read on the UI thread before the worker starts, so the
                        // thread never touches the view.
                        final String password = pw.getText().toString();
                        final ProgressDialog pd = progress("Abrindo missão…");
                        // PBKDF2 and AES over the whole file run off the UI thread, as the import.
                        new Thread(new Runnable() {
                            @Override public void run() {
                                Mission m = null; String err;
                                try {
                                    MissionPackage.Content c = ProtectedPackage.open(file, password);
                                    // Looks up any stored mission with the same id before writing
                                    // anything.
                                    Mission held = store.load(c.mission.id);
                                    // A mission held in full on this phone is never replaced.
                                    err = held != null && !held.viewOnly() ? "Este celular já tem a missão \""
                                            + held.name + "\" completa; ela foi mantida." : null;
                                    // A stored view-only copy does not block, so it is overwritten
                                    // by the unlocked mission; only a full copy sets err and stops
                                    // the write.
                                    if (err == null) {
                                        // The mission is saved before its map; an IOException from
                                        // either lands in the catch with its message, and m stays
                                        // null.
                                        store.save(c.mission);
                                        store.saveMap(c.mission.id, c.map);
                                        m = c.mission;
                                    }
                                } catch (IOException e) {
                                    // Senha errada: "Senha incorreta."; arquivo estragado: o motivo.
                                    err = e.getMessage();
                                }
                                final Mission fm = m; final String ferr = err;
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        pd.dismiss();
                                        // Success goes through imported like a plain file;
                                        // otherwise the error text, from a wrong password, a
                                        // damaged file or a kept mission, is shown as a toast.
                                        if (fm != null) imported(fm);
                                        else Ui.toast(MissionListActivity.this, ferr);
                                    }
                                });
                            }
                        }).start();
                    }
                }).setNegativeButton("CANCELAR", null).show();
    }

    // ---- nome e equipe --------------------------------------------------------

    /** Nome + equipe do usuário (memorizados). */
    private void identity(final IdentityDone done) {
        // Prefills the name from savedName and stores the confirmed choice with saveIdentity
        // before calling back, so the next prompt starts from it.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20);
        box.setPadding(p, Ui.dp(this, 8), p, 0);
        final EditText name = new EditText(this);
        name.setHint("Seu nome ou apelido");
        name.setSingleLine(true);
        name.setText(ctl.savedName());
        name.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        box.addView(name);
        final RadioGroup rg = new RadioGroup(this);
        // The fixed ids 1001 and 1002 are how the dialog tells the teams apart; the preselection
        // and the read below both depend on them.
        final RadioButton blue = new RadioButton(this); blue.setText("Equipe AZUL"); blue.setId(1001);
        RadioButton y = new RadioButton(this); y.setText("Equipe AMARELA"); y.setId(1002);
        rg.addView(blue); rg.addView(y);
        // A saved yellow team preselects AMARELA. Any other saved value, including none, preselects
        // AZUL.
        rg.check(ctl.savedTeam() == Objective.TEAM_YELLOW ? 1002 : 1001);
        box.addView(rg);

        Ui.dialog(this).setTitle("Identificação").setView(box)
                .setPositiveButton("CONTINUAR", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Trimmed, so a name made only of spaces counts as empty.
                        String n = name.getText().toString().trim();
                        // An empty name shows a toast and never calls done, so the caller's flow
                        // stops there.
                        if (n.isEmpty()) { Ui.toast(MissionListActivity.this, "Informe seu nome."); return; }
                        // Every checked id other than 1001 maps to yellow.
                        int team = rg.getCheckedRadioButtonId() == 1001
                                ? Objective.TEAM_BLUE : Objective.TEAM_YELLOW;
                        ctl.saveIdentity(n, team);
                        done.done(n, team);
                    }
                }).setNegativeButton("CANCELAR", null).show();
    }

    /**
     * Callback from identity with the trimmed name and the chosen team constant.
     */
    private interface IdentityDone { void done(String name, int team); }

    // ---- entrar como operador ------------------------------------------------

    private void startJoin() {
        // Only the organizer role blocks here; a phone in another role goes on, and join decides
        // whether it may enter.
        if (ctl.role() == MissionController.ROLE_ORGANIZER) {
            Ui.toast(this, "Este celular está organizando uma missão.");
            return;
        }
        // Identity is asked first so discovery already has a name and team to carry through.
        identity(new IdentityDone() { @Override public void done(String name, int team) {
            discover(name, team); } });
    }

    /**
     * Searches the network on a worker thread behind a progress dialog, then hands the results to
     * chooseHost even when none were found.
     */
    private void discover(final String name, final int team) {
        final ProgressDialog pd = progress("Procurando missões na rede Wi-Fi…");
        new Thread(new Runnable() {
            @Override public void run() {
                final List<MissionLink.Found> found = MissionLink.discover(3000,
                        MissionServer.DISCOVERY_PORT, null);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        pd.dismiss();
                        chooseHost(found, name, team);
                    }
                });
            }
        }).start();
    }

    private void chooseHost(final List<MissionLink.Found> found, final String name, final int team) {
        // Two extra rows follow the hosts: with 2 hosts, rows 0 and 1 join a host, row 2 searches
        // again and row 3 asks for an address.
        String[] items = new String[found.size() + 2];
        for (int i = 0; i < found.size(); i++)
            items[i] = found.get(i).name + "  (" + found.get(i).ip + ")";
        items[found.size()] = "Procurar de novo";
        items[found.size() + 1] = "Digitar o endereço do organizador";
        // An empty result still opens the list with only the two extra rows, and the title tells
        // the user to check the Wi-Fi.
        String title = found.isEmpty()
                ? "Nenhuma missão encontrada. Confira se o Wi-Fi está conectado à rede do organizador."
                : "Missões encontradas";
        Ui.dialog(this).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                if (which < found.size()) {
                    MissionLink.Found f = found.get(which);
                    // A discovered host supplies its own port and mission id; the id lets join
                    // look up a stored session to resume.
                    askCode(f.ip, f.port, f.missionId, name, team);
                } else if (which == found.size()) {
                    // Retry calls discover with the same identity, so the identity prompt is not
                    // shown again.
                    discover(name, team);
                } else {
                    manualAddress(name, team);
                }
            }
        }).setNegativeButton("CANCELAR", null).show();
    }

    private void manualAddress(final String name, final int team) {
        final EditText addr = new EditText(this);
        addr.setHint("Ex.: 192.168.43.1");
        addr.setSingleLine(true);
        addr.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        int p = Ui.dp(this, 20);
        box.setPadding(p, Ui.dp(this, 8), p, 0);
        box.addView(addr);
        Ui.dialog(this).setTitle("Endereço do organizador")
                .setMessage("Aparece no celular do organizador em MENU › Código de acesso e rede.")
                .setView(box).setPositiveButton("CONTINUAR", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        String a = addr.getText().toString().trim();
                        int port = MissionServer.PORT;
                        int colon = a.indexOf(':');
                        // colon > 0 leaves a leading colon unsplit, so ":6000" reaches the pattern
                        // intact and is rejected.
                        if (colon > 0) {
                            try { port = Integer.parseInt(a.substring(colon + 1)); }
                            catch (NumberFormatException e) { /* fica a porta padrão */ }
                            a = a.substring(0, colon);
                        }
                        // Accepts only four dot-separated groups of one to three digits, so host
                        // names are rejected here.
                        if (!a.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                            Ui.toast(MissionListActivity.this, "Endereço inválido.");
                            return;
                        }
                        // A typed address carries no mission id, so join cannot find a stored
                        // session on this path.
                        askCode(a, port, null, name, team);
                    }
                }).setNegativeButton("CANCELAR", null).show();
    }

    /**
     * Asks for the access code on a numeric keypad and forwards the text unchanged to join
     * together with the host and identity.
     */
    private void askCode(final String ip, final int port, final String missionId,
                         final String name, final int team) {
        final EditText code = new EditText(this);
        code.setHint("Código de 6 dígitos");
        code.setSingleLine(true);
        code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        code.setTextSize(24);
        code.setGravity(android.view.Gravity.CENTER);
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        int p = Ui.dp(this, 20);
        box.setPadding(p, Ui.dp(this, 8), p, 0);
        box.addView(code);
        Ui.dialog(this).setTitle("Código de acesso")
                .setMessage("Peça o código ao organizador.")
                .setView(box).setPositiveButton("ENTRAR", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        join(ip, port, code.getText().toString(), missionId, name, team);
                    }
                }).setNegativeButton("CANCELAR", null).show();
    }

    private void join(final String ip, final int port, final String code, final String missionId,
                      final String name, final int team) {
        // A Dominação or Bomba match blocks outright; an active mission role is handled just
        // below.
        if (MatchController.get(this).isActive() || BombController.get(this).isActive()) {
            Ui.toast(this, "Encerre a partida de Dominação/Bomba deste celular antes.");
            return;
        }
        // Se houver uma sessão guardada para esta missão, ela é passada ao join
        // para ser retomada.
        final OperatorSession previous = (missionId == null) ? null : ctl.soloSessionFor(missionId);
        // An active role blocks only when no stored session matches; with one, the join goes on to
        // resume it, and the warning adds the pending-action line only when the current session
        // has at least one.
        if (ctl.role() != MissionController.ROLE_NONE && previous == null) {
            OperatorSession current = ctl.operatorSession();
            int pend = current == null ? 0 : current.pendingCount();
            Ui.dialog(this).setTitle("Você já está em uma missão")
                    .setMessage("Saia da missão atual (MENU › Sair da missão) antes de entrar em outra."
                            + (pend > 0 ? "\n\nAtenção: ela tem " + pend + " ação(ões) ainda não enviadas." : ""))
                    .setPositiveButton("OK", null).show();
            return;
        }
        final ProgressDialog pd = progress("Entrando na missão e recebendo o mapa…");
        // The device id is read on the UI thread and captured for the worker.
        final String dev = ctl.deviceId();
        new Thread(new Runnable() {
            @Override public void run() {
                // The result holds either a session or an error; a null session means failure and
                // error is the text shown.
                final OperatorSession.JoinResult res =
                        OperatorSession.join(ip, port, code, dev, name, team, previous);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        pd.dismiss();
                        if (res.session == null) {
                            Ui.dialog(MissionListActivity.this).setTitle("Não foi possível entrar")
                                    .setMessage(res.error).setPositiveButton("OK", null).show();
                        } else {
                            // The controller takes the result before the play screen opens.
                            ctl.startOperator(res);
                            // The session can return a different team than the one chosen; the
                            // toast names the team that was kept for this mission.
                            if (res.session.team() != team) {
                                Ui.toast(MissionListActivity.this, "Você já estava na equipe "
                                        + MissionUi.teamName(res.session.team()) + " nesta missão.");
                            }
                            startActivity(new Intent(MissionListActivity.this, MissionPlayActivity.class));
                        }
                    }
                });
            }
        }).start();
    }

    // ---- helpers de UI -------------------------------------------------------

    /** Ação de organização: pede a senha antes de executar. */
    private void admin(String reason, Runnable then) {
        // Every password-gated action on this screen is routed here, passing the reason and the
        // action to run afterwards.
        PasswordDialogs.ask(this, reason, then);
    }

    /**
     * Non-cancelable, so the user cannot dismiss it while a worker runs; each caller dismisses it
     * on the UI thread when the result arrives.
     */
    private ProgressDialog progress(String msg) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(msg);
        pd.setCancelable(false);
        pd.show();
        return pd;
    }

    private void title(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextColor(Ui.color(this, color)); t.setTextSize(sp);
        t.setTypeface(Typeface.DEFAULT_BOLD); content.addView(t);
    }

    private void text(String s, int color, int sp) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextColor(Ui.color(this, color)); t.setTextSize(sp);
        t.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4)); content.addView(t);
    }

    /**
     * Yellow bold header with 18 dp above, separating the groups of buttons.
     */
    private void section(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextColor(Ui.color(this, R.color.yellow)); t.setTextSize(13);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 2));
        content.addView(t);
    }

    private void bigButton(String label, int color, final Runnable action) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setGravity(android.view.Gravity.CENTER);
        b.setTextSize(15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        // Accent is found by comparing the resolved color with yellow and running, so either color
        // gets on_yellow text and 0 instead of 1 as the last background argument.
        boolean accent = (color == Ui.color(this, R.color.yellow))
                || (color == Ui.color(this, R.color.running));
        b.setTextColor(accent ? Ui.color(this, R.color.on_yellow) : Ui.color(this, R.color.text));
        int p = Ui.dp(this, 14);
        b.setPadding(p, p, p, p);
        // At least 60 dp tall; with wrap_content height, two-line labels grow beyond that.
        b.setMinHeight(Ui.dp(this, 60));
        Ui.setBg(b, Ui.button(this, color, Ui.color(this, R.color.line),
                Ui.color(this, R.color.line), accent ? 0 : 1));
        b.setClickable(true);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        content.addView(b, lp);
    }
}
