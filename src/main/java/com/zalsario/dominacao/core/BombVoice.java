package com.zalsario.dominacao.core;

/**
 * Clips de voz fixos do modo Bomba e seus textos falados, fora do Android
 * para ser testável.
 */
public final class BombVoice {
    private BombVoice() {}

    /** Início da ação de ARMAR. */
    public static final String ARMING = "voz_bomba_armando";

    /** Bomba armada. */
    public static final String ARMED = "voz_bomba_armada";

    /** Início da ação de DESARMAR. */
    public static final String DISARMING = "voz_bomba_desarmando";

    /** Desarmada: partida encerra com a equipe em defesa vencedora. */
    public static final String DISARMED = "voz_bomba_desarmada";

    /** Explosão por estouro do relógio da bomba: a equipe em ataque vence. */
    public static final String EXPLODED = "voz_bomba_detonada";

    /** Tentativa de senha incorreta na ação ativa. */
    public static final String WRONG_PIN = "voz_senha_incorreta";

    /** Ação cancelada. */
    public static final String CANCELLED = "voz_acao_cancelada";

    /** Tempo da partida esgotado. */
    public static final String TIME_UP = "voz_tempo_esgotado";

    /** Faltando 30 segundos para a detonação. */
    public static final String BOMB_30 = "voz_bomba_30";

    /** Faltando 10 segundos para a detonação. */
    public static final String BOMB_10 = "voz_bomba_10";

    /** Vitória de cada equipe. */
    private static final String WIN_BLUE = "voz_vence_azul";
    private static final String WIN_YELLOW = "voz_vence_amarelo";

    /** Clip de vitória para a equipe dada (1=azul, senão amarelo). */
    public static String winClip(int team) {
        // resultClips passes the winning team here; team 1 gets the blue clip and any other
        // value, including 0, gets the yellow one.
        return team == 1 ? WIN_BLUE : WIN_YELLOW;
    }

    /** Texto falado de um clip do modo; "" para outros clips. */
    public static String text(String clip) {
        // An unknown or null clip falls through to "", since equals on a constant never throws.
        if (ARMING.equals(clip)) return "Armando a bomba.";
        if (ARMED.equals(clip)) return "Bomba armada.";
        if (DISARMING.equals(clip)) return "Desarmando a bomba.";
        if (DISARMED.equals(clip)) return "Bomba desarmada.";
        if (EXPLODED.equals(clip)) return "Bomba detonada.";
        if (WRONG_PIN.equals(clip)) return "Senha incorreta.";
        if (CANCELLED.equals(clip)) return "Ação cancelada.";
        if (TIME_UP.equals(clip)) return "Tempo da partida esgotado.";
        if (BOMB_30.equals(clip)) return "Trinta segundos para a detonação.";
        if (BOMB_10.equals(clip)) return "Dez segundos!";
        if (WIN_BLUE.equals(clip)) return "Vitória da equipe azul!";
        if (WIN_YELLOW.equals(clip)) return "Vitória da equipe amarela!";
        return "";
    }

    /** Concatena os textos de vários clips numa só linha, separados por espaço. */
    public static String text(java.util.List<String> clips) {
        StringBuilder sb = new StringBuilder();
        for (String c : clips) {
            // The separator depends on text already written. An empty first text adds no space,
            // and a later empty text leaves a trailing space.
            if (sb.length() > 0) sb.append(' ');
            sb.append(text(c));
        }
        return sb.toString();
    }

    /** Clips do encerramento: resultado da bomba + vitória da equipe. */
    public static java.util.List<String> resultClips(int endReason, int winner) {
        java.util.List<String> out = new java.util.ArrayList<String>(2);
        if (endReason == BombEngine.END_DISARMED) {
            out.add(DISARMED);
        } else if (endReason == BombEngine.END_EXPLODED) {
            out.add(EXPLODED);
        } else {
            // Every reason except disarm and explosion, END_NONE included, is voiced as time up.
            out.add(TIME_UP); // encerramento por tempo da partida
        }
        out.add(winClip(winner));
        return out;
    }

    /** Todos os clips fixos. */
    public static String[] all() {
        // Includes the private victory clips, so this lists every clip that text knows.
        return new String[]{ARMING, ARMED, DISARMING, DISARMED, EXPLODED,
                WRONG_PIN, CANCELLED, TIME_UP, BOMB_30, BOMB_10,
                WIN_BLUE, WIN_YELLOW};
    }
}
