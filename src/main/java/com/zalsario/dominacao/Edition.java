package com.zalsario.dominacao;

/**
 * Edicao atual do APK: JOGADOR ou ORGANIZADOR.
 */
public final class Edition {

    private Edition() {
    }

    /** true = edicao JOGADOR. */
    public static final boolean PLAYER = true;

    /** Authority do provider de compartilhamento. */
    public static final String SHARE_AUTHORITY = "com.zalsario.dominacao.operador.share";
}
