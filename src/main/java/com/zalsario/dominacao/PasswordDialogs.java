/*
 * Shows the administrator password dialogs: asking for the password before an action, creating
 * one, and changing it. Each entry point builds its own Store, checks the lock before opening
 * anything, and stacks password fields made by field() in a padded column made by box(). Positive
 * buttons get a null listener in the builder and are rewired in the show listener, because
 * getButton only returns the button once the dialog is shown. Rewiring lets a wrong entry keep the
 * dialog open instead of closing it. Password checking, failure counting and the lock are handled
 * by Store.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsario.dominacao.core.PasswordHasher;

/**
 * Fluxos de senha do administrador. Aqui só a interface; a conferência e o bloqueio ficam
 * em {@link Store}.
 */
final class PasswordDialogs {

    private PasswordDialogs() { }

    /** Pede a senha ANTES de {@code onOk} executar. Sem senha criada, cria a primeira. */
    static void ask(Activity a, String title, Runnable onOk) {
        Store store = new Store(a);
        // With no password stored there is nothing to check, so the user creates one in a
        // cancellable dialog. onOk runs only after that password is saved, so cancelling never
        // runs it.
        if (!store.hasPassword()) {
            create(a, false, onOk);
            return;
        }
        long espera = store.lockRemaining();
        if (espera > 0) {
            // The remaining wait is divided by 1000 rounding up, so 1500 shows as 2 s and 1 shows
            // as 1 s, never 0 s while a lock is still active.
            Ui.toast(a, "Muitas tentativas erradas. Aguarde " + ((espera + 999) / 1000) + " s.");
            return;
        }
        LinearLayout box = box(a);
        EditText senha = field(a, box, "Senha do administrador");
        AlertDialog d = Ui.dialog(a).setTitle(title)
                .setView(box).setPositiveButton("ENTRAR", null).setNegativeButton("CANCELAR", null).create();
        showKeyboard(d);
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replacing the click listener here keeps the dialog open after a failed check,
                // whereas a listener passed to setPositiveButton would close it on every click.
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // A lock result, or any lock now active, closes the dialog. Any other
                        // failure clears the field and shows the failure count.
                        int r = store.checkPassword(senha.getText().toString());
                        if (r == Store.PWD_OK) {
                            // Dismissing before onOk lets the action open its own dialog or screen
                            // without this one still showing.
                            d.dismiss();
                            onOk.run();
                        } else if (r == Store.PWD_LOCKED || store.lockRemaining() > 0) {
                            d.dismiss();
                            Ui.toast(a, "Senha incorreta. Bloqueado por 30 s.");
                        } else {
                            senha.setText("");
                            senha.setError("Senha incorreta (" + store.failures() + " de 5)");
                        }
                    }
                });
            }
        });
        d.show();
    }

    /** Cria a senha sem pedir a atual; no primeiro acesso o diálogo não pode ser cancelado. */
    static void create(Activity a, boolean primeiroAcesso, Runnable onDone) {
        Store store = new Store(a);
        LinearLayout box = box(a);
        if (primeiroAcesso) {
            // Only on first access is a welcome note placed above the fields, explaining what the
            // password protects.
            TextView aviso = new TextView(a);
            aviso.setText("Bem-vindo! Crie a senha do administrador. Ela protege os ajustes da partida "
                    + "(duração, sons e controles). Os botões AZUL e AMARELO nunca pedem senha.");
            aviso.setTextSize(15);
            aviso.setPadding(0, 0, 0, Ui.dp(a, 10));
            box.addView(aviso);
        }
        EditText novaA = field(a, box, "Nova senha (mín. 4 caracteres)");
        EditText novaB = field(a, box, "Repita a senha");
        AlertDialog.Builder b = Ui.dialog(a).setTitle(primeiroAcesso ? "Primeiro acesso" : "Criar senha")
                .setView(box).setPositiveButton("SALVAR", null);
        // Only the later creation gets a cancel button. Together with setCancelable below, this
        // means the first-access dialog can only be left by saving.
        if (!primeiroAcesso) {
            b.setNegativeButton("CANCELAR", null);
        }
        AlertDialog d = b.create();
        d.setCancelable(!primeiroAcesso); // primeiro acesso não tem para onde fugir
        d.setCanceledOnTouchOutside(false);
        showKeyboard(d);
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String p1 = novaA.getText().toString();
                        String p2 = novaB.getText().toString();
                        // The length rule is checked first, so a short, mismatched pair reports
                        // only the length error and keeps both fields.
                        if (p1.length() < PasswordHasher.MIN_LENGTH) {
                            novaA.setError("Mínimo de 4 caracteres");
                            return;
                        }
                        if (!p1.equals(p2)) {
                            // Only the repeat field is cleared on a mismatch, so the user retypes
                            // the confirmation against the first entry.
                            novaB.setText("");
                            novaB.setError("As senhas não conferem");
                            return;
                        }
                        store.setPassword(p1);
                        d.dismiss();
                        Ui.toast(a, "Senha salva.");
                        // onDone may be null: ask passes its action here, while a caller that only
                        // wants the password saved can pass nothing.
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
            }
        });
        d.show();
    }

    /** Altera a senha: exige a atual. */
    static void change(Activity a) {
        Store store = new Store(a);
        long espera = store.lockRemaining();
        // The same lock gate as in ask applies here, so a locked store refuses before any field is
        // shown.
        if (espera > 0) {
            Ui.toast(a, "Muitas tentativas erradas. Aguarde " + ((espera + 999) / 1000) + " s.");
            return;
        }
        LinearLayout box = box(a);
        EditText atual = field(a, box, "Senha atual");
        EditText novaA = field(a, box, "Nova senha (mín. 4 caracteres)");
        EditText novaB = field(a, box, "Repita a nova senha");
        AlertDialog d = Ui.dialog(a).setTitle("Alterar senha")
                .setView(box).setPositiveButton("ALTERAR", null).setNegativeButton("CANCELAR", null).create();
        showKeyboard(d);
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String p1 = novaA.getText().toString();
                        String p2 = novaB.getText().toString();
                        // Both new entries are validated before the current password is checked,
                        // so a typo in the new fields is reported without calling checkPassword at
                        // all.
                        if (p1.length() < PasswordHasher.MIN_LENGTH) {
                            novaA.setError("Mínimo de 4 caracteres");
                            return;
                        }
                        if (!p1.equals(p2)) {
                            novaB.setText("");
                            novaB.setError("As senhas não conferem");
                            return;
                        }
                        int r = store.checkPassword(atual.getText().toString());
                        if (r == Store.PWD_OK) {
                            store.setPassword(p1);
                            d.dismiss();
                            Ui.toast(a, "Senha alterada.");
                        } else if (r == Store.PWD_LOCKED || store.lockRemaining() > 0) {
                            d.dismiss();
                            Ui.toast(a, "Senha atual incorreta. Bloqueado por 30 s.");
                        } else {
                            atual.setText("");
                            atual.setError("Senha atual incorreta (" + store.failures() + " de 5)");
                        }
                    }
                });
            }
        });
        d.show();
    }

    private static LinearLayout box(Activity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(a, 20);
        // Padding is 20 dp at the sides and 12 dp at the top, with none at the bottom, so the
        // buttons sit right under the last field.
        box.setPadding(p, Ui.dp(a, 12), p, 0);
        return box;
    }

    private static EditText field(Activity a, LinearLayout box, String hint) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setSingleLine(true);
        // Campo de senha: o texto digitado não fica visível.
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e.setTextSize(18);
        // Each field spans the box width and is appended in call order, so fields appear top to
        // bottom in the order the flows create them.
        box.addView(e, new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        return e;
    }

    private static void showKeyboard(AlertDialog d) {
        // Requesting visible soft input before show makes the keyboard open together with the
        // dialog rather than waiting for a tap on a field.
        if (d.getWindow() != null) {
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
