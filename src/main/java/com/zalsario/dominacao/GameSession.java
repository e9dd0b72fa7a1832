package com.zalsario.dominacao;

import android.content.Context;

/**
 * Sessao de jogo deste celular: uma partida (bomba/dominacao) ou uma missao.
 * Quem so precisa saber se alguma sessao esta ativa pergunta aqui, sem conhecer cada
 * jogo um por um.
 */
interface GameSession {

    boolean isActive();

    /** Se a sessao esta rodando agora. */
    boolean isRunning();

    /** Cor de destaque da notificacao. */
    int notifColor();

    /** Titulo da notificacao. */
    String notifTitle(long now);

    /** Texto da notificacao para a contagem atual. */
    String notifText(long now);

    /** Tempo para a contagem da notificacao. */
    long notifCountdown(long now);

    /** Tela onde essa sessao vive. */
    Class<?> activity();

    /** Titulo do aviso de fim da sessao. */
    String endTitle(long now);

    /** Texto do aviso de fim da sessao. */
    String endText(long now);

    /** Quando acordar para o proximo evento da sessao. */
    long wakeMs(long now);

    /** Primeira sessao ativa (bomba, dominacao, missao) ou null. */
    final class All {

        private All() {
        }

        /**
         * Fixed priority: bomb, then domination, then mission. Only the first active one is
         * returned.
         */
        static GameSession active(Context context) {
            GameSession bomb = BombController.get(context);
            if (bomb.isActive()) {
                return bomb;
            }
            GameSession match = MatchController.get(context);
            if (match.isActive()) {
                return match;
            }
            GameSession mission = MissionController.get(context);
            // null when none is active; callers must handle it.
            return mission.isActive() ? mission : null;
        }
    }
}
