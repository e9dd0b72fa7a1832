package com.zalsario.dominacao;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Parcelable;

import com.zalsario.dominacao.core.mission.Confirm;

import java.nio.charset.Charset;

/**
 * NFC do celular — leitura, escrita e presença do hardware. Sem antena ou com erro do
 * sistema, as chamadas não lançam exceção.
 */
final class Nfc {

    private Nfc() {
        // Utilitário sem estado.
    }

    static NfcAdapter adapter(Activity a) {
        try {
            // A system failure here is reported as null, so callers treat it exactly like a phone
            // without NFC.
            return NfcAdapter.getDefaultAdapter(a);
        } catch (RuntimeException naoSoube) {
            return null;
        }
    }

    /** Tem o hardware de NFC. */
    static boolean available(Activity a) {
        return adapter(a) != null;
    }

    static boolean enabled(Activity a) {
        NfcAdapter nfc = adapter(a);
        return nfc != null && nfc.isEnabled();
    }

    /**
     * Começa a ouvir etiquetas enquanto a Activity está em primeiro plano, recebendo-as
     * diretamente nela.
     */
    static void listen(Activity a) {
        NfcAdapter nfc = adapter(a);
        if (nfc == null) {
            return;
        }
        // SINGLE_TOP hands the tag to the running Activity instead of stacking a new copy. From
        // Android 12 a mutability flag is mandatory, and it must be mutable so the system can add
        // the tag extras.
        PendingIntent pendente = PendingIntent.getActivity(a, 0,
                new Intent(a, a.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0);
        try {
            // Null filters and tech lists send every tag type to this Activity.
            nfc.enableForegroundDispatch(a, pendente, null, null);
        } catch (RuntimeException naoSoube) {
            // Escutar é cortesia; um aparelho que recusou não derruba a tela.
        }
    }

    static void stop(Activity a) {
        NfcAdapter nfc = adapter(a);
        if (nfc == null) {
            return;
        }
        try {
            // Android only accepts this while the Activity is still resumed, so it belongs before
            // the pause completes.
            nfc.disableForegroundDispatch(a);
        } catch (RuntimeException naoSoube) {
            // Saindo de qualquer forma.
        }
    }

    /** A etiqueta que chegou, ou {@code null} se a entrega não veio por NFC. */
    static Tag tagOf(Intent data) {
        return data == null ? null : data.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }

    /**
     * O código contido na etiqueta, ou {@code null} se não houver um legível. Usa a mensagem
     * entregue pelo sistema ou, na falta dela, a que a etiqueta tem em cache.
     */
    static String readCode(Intent data) {
        NdefMessage recebida = null;
        // Unlike tagOf, data must not be null here.
        Parcelable[] entregues = data.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (entregues != null && entregues.length > 0) {
            // Only the first delivered message is read.
            recebida = (NdefMessage) entregues[0];
        }
        if (recebida == null) {
            Tag etiqueta = tagOf(data);
            Ndef formatado = etiqueta == null ? null : Ndef.get(etiqueta);
            if (formatado != null) {
                // The cached message is what the tag held when it was discovered. No I/O with the
                // tag happens.
                recebida = formatado.getCachedNdefMessage();
            }
        }
        if (recebida == null) {
            return null;
        }
        // The first record with this MIME type and a payload that Confirm accepts wins. Other
        // records are skipped.
        for (NdefRecord registro : recebida.getRecords()) {
            if (registro.getTnf() != NdefRecord.TNF_MIME_MEDIA) {
                continue;
            }
            String tipo = new String(registro.getType(), Charset.forName("US-ASCII"));
            if (!Confirm.NFC_MIME.equals(tipo)) {
                continue;
            }
            String codigo = Confirm.fromTag(registro.getPayload());
            if (codigo != null) {
                return codigo;
            }
        }
        return null;
    }

    /**
     * Grava o código na etiqueta e devolve o que correu mal, ou {@code null} se tudo foi bem.
     *
     * <p>Etiquetas já formatadas são gravadas por {@link Ndef}; as em branco, por
     * {@link NdefFormatable}.</p>
     */
    static String write(Tag etiqueta, String codigo) {
        if (etiqueta == null) {
            return "Etiqueta não reconhecida.";
        }
        NdefRecord registro = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                Confirm.NFC_MIME.getBytes(Charset.forName("US-ASCII")),
                new byte[0], Confirm.tagPayload(codigo));
        NdefMessage recado = new NdefMessage(new NdefRecord[]{registro});

        try {
            Ndef formatado = Ndef.get(etiqueta);
            if (formatado != null) {
                formatado.connect();
                try {
                    if (!formatado.isWritable()) {
                        return "Esta etiqueta está travada contra gravação.";
                    }
                    // Checked before writing, so an oversized message is reported instead of
                    // failing partway through.
                    if (formatado.getMaxSize() < recado.toByteArray().length) {
                        return "Etiqueta pequena demais.";
                    }
                    formatado.writeNdefMessage(recado);
                } finally {
                    // Closed on every path, including the early returns above.
                    formatado.close();
                }
                return null;
            }

            NdefFormatable bruta = NdefFormatable.get(etiqueta);
            if (bruta != null) {
                bruta.connect();
                try {
                    // Formatting and writing the message happen in a single step.
                    bruta.format(recado);
                } finally {
                    bruta.close();
                }
                return null;
            }
            return "Este tipo de etiqueta não aceita gravação (use NTAG213, 215 ou 216).";
        } catch (Exception falhou) {
            // O porquê real varia (saiu do alcance, travou) e a frase útil é a mesma.
            return "Falha ao gravar. Segure a etiqueta parada atrás do celular e tente de novo.";
        }
    }
}
