/*
 * Builds the share menu for one mission and turns each choice into an action: publishing to or
 * removing from the event site through SiteSync, showing the operator code, or exporting a file
 * for the system share sheet. show opens the first sheet. The operator-package and photo choices
 * open a second sheet that picks a team, plus a password for the package, and then call send. send
 * runs the export through MissionStore on a new thread, then returns to the UI thread to build an
 * ACTION_SEND intent for the ShareProvider uri. Site removal also runs on its own thread and
 * reports back with a toast.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.Objective;
import com.zalsario.dominacao.core.mission.ProtectedPackage;

import java.io.File;

/** Enviar o mapa: equipe, bloqueado (senha), imagem, editável ou site. */
final class MapShare {
    /**
     * Only static helpers live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private MapShare() {}

    /** Mapa só com os objetivos da equipe, para a foto. */
    private static Mission forPhoto(Mission mission, int team) {
        // The team copy gets its own name for the caption. Only blue and yellow reach here from
        // photoTeam, and anything other than blue is labelled yellow.
        Mission s = ProtectedPackage.forTeam(mission, team);
        // Worked example: a mission named "Base" shared for blue gives the photo copy the name
        // "Base · Equipe azul"; only this returned mission is renamed.
        s.name = mission.name + (team == Objective.TEAM_BLUE ? " · Equipe azul" : " · Equipe amarela");
        return s;
    }

    /**
     * Every subtitle and color is chosen from mission.synced() while the sheet is being built, so
     * the menu shows the publish state as it was when it opened.
     */
    static void show(final Activity activity, final MissionStore store, final Mission mission) {
        // The code subtitle uses the account's game code when an account is in use and it has a
        // game, and otherwise the mission's own code. The remove item does nothing when the
        // mission is not synced, and asks for confirmation before unpublishing when it is.
        new Sheet(activity, "Compartilhar mapa", mission.name)
                .item(Icons.CLOUD, 0xFF2BB3A3,
                        mission.synced() ? "Publicar atualização no site" : "Publicar no site do evento",
                        mission.synced() ? "Os operadores recebem a missão nova sozinhos (com 4G)"
                                : "O app dos operadores baixa o mapa sozinho; cada um abre o da equipe com a senha",
                        () -> SiteSync.publishSheet(activity, store, mission, null))
                .item(Icons.FILE, mission.synced() ? 0xFF2E9E5B : 0xFF46515C,
                        "Copiar código para os operadores",
                        mission.synced() ? "Código " + (SiteSync.usingAccount(activity) && SiteSync.accountGame(activity) != null
                                ? "do jogo: " + SiteSync.accountGame(activity)
                                : "da missão: " + SiteSync.missionCode(mission))
                                : "Publique no site primeiro",
                        () -> {
                            // The item stays tappable while unpublished; in that case the tap only
                            // explains why there is no code yet.
                            if (!mission.synced()) Ui.toast(activity, "Publique no site primeiro para ter um código.");
                            else SiteSync.showCode(activity, mission, "Código para os operadores");
                        })
                .item(Icons.LOCK, 0xFF8E6CF0, "Enviar para os operadores",
                        "Arquivo com senha, só com os objetivos e o briefing da equipe. No app, abre só para ver.",
                        () -> operatorPackage(activity, store, mission))
                .item(Icons.PHOTO_SEND, 0xFF2E9E5B, "Enviar como foto",
                        "Imagem com os objetivos e a legenda. Abre em qualquer celular, mas não tem senha.",
                        () -> photoTeam(activity, store, mission))
                .item(Icons.FILE, 0xFF1E78FF, "Enviar mapa editável",
                        "Cópia completa, sem senha, para outro organizador editar no app.",
                        () -> send(activity, store, mission, false, 0, null))
                .item(Icons.TRASH, mission.synced() ? 0xFFE53950 : 0xFF46515C, "Tirar do site",
                        mission.synced() ? "Some do app dos operadores (quando a missão acabar)"
                                : "Esta missão não está no site",
                        () -> { if (mission.synced()) Sheet.confirm(activity, Icons.TRASH,
                                "Tirar \"" + mission.name + "\" do site?",
                                "Os mapas somem do app dos operadores na próxima atualização. O mapa continua no seu celular e pode ser publicado de novo.",
                                "TIRAR", 0xFFE53950, () -> unpublish(activity, mission)); })
                .show();
    }

    /** Tira a missão do site em segundo plano; ela continua no celular. */
    private static void unpublish(final Activity activity, final Mission mission) {
        // The toast appears before the network work starts, so the user gets feedback at once.
        Ui.toast(activity, "Tirando do site…");
        // SiteSync.unpublish runs off the UI thread; a null result means success, and any other
        // string is shown after "Site: ".
        new Thread(() -> {
            String error = SiteSync.unpublish(activity, mission);
            // The result goes back through runOnUiThread because the toast must be shown from the
            // UI thread.
            activity.runOnUiThread(() -> Ui.toast(activity, error == null
                    ? "Missão tirada do site." : "Site: " + error));
        }).start();
    }

    /** Um arquivo para cada equipe: traz só os objetivos dela (mais os de todas as
     *  equipes), com a parte do briefing que é para ela. No app, abre só para ver. */
    private static void operatorPackage(final Activity activity, final MissionStore store,
                                        final Mission mission) {
        // 0 = todas as equipes.
        final int[] team = {1};
        // The selected team lives in a one-element array so the click lambdas can change it while
        // still capturing a final reference.
        final Sheet sheet = new Sheet(activity, "Enviar para os operadores",
                "Cada equipe recebe um arquivo com a senha dela");
        sheet.label("Equipe");
        final LinearLayout teams = new LinearLayout(activity);
        // draw is kept in an array so each button's listener can call draw[0] again and rebuild
        // the row with the new selection.
        final Runnable[] draw = new Runnable[1];
        draw[0] = () -> {
            // Old buttons are cleared first, so each redraw replaces the three buttons instead of
            // adding more.
            teams.removeAllViews();
            // The buttons appear as blue, yellow, then all. All teams is passed unchanged to
            // exportLocked.
            final int[] teamIds = {Objective.TEAM_BLUE, Objective.TEAM_YELLOW, Objective.TEAM_ALL};
            final String[] names = {"AZUL", "AMARELA", "TODAS"};
            for (int i = 0; i < teamIds.length; i++) {
                final int teamId = teamIds[i];
                boolean selected = team[0] == teamId;
                // All teams get a fixed green instead of their team color.
                int color = teamId == Objective.TEAM_ALL ? 0xFF3DDC84 : MissionUi.teamColor(teamId);
                TextView b = new TextView(activity);
                b.setText(names[i]);
                b.setGravity(Gravity.CENTER);
                b.setTextSize(14);
                b.setTypeface(Typeface.DEFAULT_BOLD);
                // A selected button gets a filled background with text from Icons.onColor for
                // contrast; an unselected one gets a dark fill with light text, and both keep the
                // team color as a 2-wide border.
                b.setTextColor(selected ? Icons.onColor(color) : 0xFFC9D2DB);
                Ui.setBg(b, Ui.button(activity, selected ? color : 0xFF1F262D,
                        Sheet.darker(selected ? color : 0xFF1F262D), color, 2));
                b.setClickable(true);
                b.setOnClickListener(v -> { team[0] = teamId; draw[0].run(); });
                // A width of 0 with weight 1 splits the row equally among the three buttons.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        0, Ui.dp(activity, 46), 1f);
                // The 8 dp gap goes only between buttons, never before the first.
                if (i > 0) p.leftMargin = Ui.dp(activity, 8);
                teams.addView(b, p);
            }
        };
        // The first draw must run before the row is added, or the sheet would show an empty row.
        draw[0].run();
        sheet.view(teams);
        sheet.label("Senha da equipe");
        final EditText pw = sheet.field("Mínimo 4 caracteres", "", false);
        // The visible-password variant lets the organizer read what was typed before passing it
        // on.
        pw.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        sheet.text("Passe a senha pessoalmente ou no rádio, nunca na mesma mensagem do "
                + "arquivo. Cada equipe vê só os objetivos dela, os de \"todas as equipes\", "
                + "o briefing geral e o da equipe. Use \"Ver como operador\" (menu MAPA) "
                + "para conferir antes.");
        sheet.buttons("CANCELAR", null, "GERAR E ENVIAR", 0xFF8E6CF0, () -> {
            String p = pw.getText().toString().trim();
            // The password is measured after trimming, so "  ab  " counts as 2 characters. When it
            // is rejected, the sheet stays open so the user can correct it.
            if (p.length() < ProtectedPackage.MIN_PASSWORD) {
                Ui.toast(activity, "A senha precisa de pelo menos 4 caracteres.");
                return;
            }
            sheet.dismiss();
            // Here photo is false and the password is non-null, which makes send choose
            // exportLocked with the selected team.
            send(activity, store, mission, false, team[0], p);
        });
        sheet.show();
    }

    /** Foto do mapa: todos os objetivos ou só os de uma equipe. */
    private static void photoTeam(final Activity activity, final MissionStore store,
                                  final Mission mission) {
        // The three choices pass team -1 for the whole mission or a team id for a filtered copy,
        // always with no password.
        new Sheet(activity, "Enviar como foto", "Quais objetivos aparecem na foto?")
                .item(Icons.MAP, 0xFF2E9E5B, "Todos os objetivos",
                        "Para o organizador ou para o grupo geral",
                        () -> send(activity, store, mission, true, -1, null))
                .item(Icons.TEAM, MissionUi.C_BLUE, "Só da equipe azul",
                        "Objetivos azuis + de todas as equipes",
                        () -> send(activity, store, mission, true, Objective.TEAM_BLUE, null))
                .item(Icons.TEAM, MissionUi.C_YELLOW, "Só da equipe amarela",
                        "Objetivos amarelos + de todas as equipes",
                        () -> send(activity, store, mission, true, Objective.TEAM_YELLOW, null))
                .show();
    }

    /** Gera o arquivo fora da thread de UI e abre o compartilhador do sistema.
     *  No arquivo com senha, team 0 = todas as equipes; na foto, -1 = todos os objetivos. */
    private static void send(final Activity activity, final MissionStore store,
                             final Mission mission, final boolean photo, final int team,
                             final String password) {
        Ui.toast(activity, "Preparando…");
        // The export runs on a new thread so building the file never blocks the UI.
        new Thread(() -> {
            File file = null;
            String error = null;
            try {
                // The branch order decides the export: a photo always goes to exportImage (the
                // whole mission when team is negative, otherwise the forPhoto copy), then a
                // non-null password selects exportLocked, and everything else uses the plain
                // export.
                file = photo
                        ? store.exportImage(team < 0 ? mission : forPhoto(mission, team))
                        : password != null
                                ? store.exportLocked(mission, team, password)
                                : store.export(mission);
            } catch (Exception | OutOfMemoryError e) {
                // OutOfMemoryError não é Exception; entra aqui para mostrar o aviso.
                error = e.getMessage();
            }
            // The results are copied into final locals because the UI lambda can only capture
            // effectively final values.
            final File finalFile = file;
            final String errorText = error;
            activity.runOnUiThread(() -> {
                // If the activity closed while the file was being built, nothing is shown.
                if (activity.isFinishing()) return;
                // A null file covers both a caught failure and an export that returned nothing.
                // When the failure had no message (an OutOfMemoryError often has none), the fixed
                // memory-or-space text is shown.
                if (finalFile == null) {
                    Sheet.info(activity, "Não foi possível gerar",
                            errorText == null ? "Falta memória ou espaço." : errorText);
                    return;
                }
                Uri uri = ShareProvider.uriFor(finalFile);
                Intent send = new Intent(Intent.ACTION_SEND);
                // The MIME type is JPEG for photos and generic binary for mission files.
                send.setType(photo ? "image/jpeg" : "application/octet-stream");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // Anexa a uri também como ClipData, para a permissão de leitura ir junto.
                send.setClipData(ClipData.newRawUri("", uri));
                send.putExtra(Intent.EXTRA_SUBJECT, "Mapa de Zalsario: " + mission.name);
                // Only the locked package names a team in the message text; any team other than
                // blue or yellow is described as all teams.
                if (password != null) {
                    send.putExtra(Intent.EXTRA_TEXT, "Missão \"" + mission.name + "\" ("
                            + (team == Objective.TEAM_BLUE ? "equipe azul"
                            : team == Objective.TEAM_YELLOW ? "equipe amarela"
                            : "todas as equipes")
                            + "). Abra no app Games Zalsario Brasil (toque no arquivo ou"
                            + " MISSÕES › ABRIR RECEBIDO) e digite a senha que o organizador passou.");
                } else if (!photo) {
                    // The editable copy gets instructions for opening it, while a photo is sent
                    // with no body text.
                    send.putExtra(Intent.EXTRA_TEXT, "Mapa \"" + mission.name
                            + "\". Abra no app Games Zalsario Brasil: MISSÕES › ABRIR RECEBIDO.");
                }
                // Permissão de leitura da uri no envio e no seletor.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(send, photo ? "Enviar foto do mapa por…"
                        : "Enviar mapa por…");
                // The chooser gets the same read flag, so whichever app is picked from it can open
                // the uri.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // startActivity throws ActivityNotFoundException, a RuntimeException, when no app
                // can handle the intent.
                try {
                    activity.startActivity(chooser);
                } catch (RuntimeException e) {
                    Ui.toast(activity, "Nenhum app para compartilhar.");
                }
            });
        }).start();
    }
}
