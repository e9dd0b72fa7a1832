package com.zalsario.dominacao.core;

/**
 * Anuncios programados de tempo/dominio (sem Android). O {@link #next} diz a
 * proxima marca futura (tanto de cada hora exata da partida quanto dos minutos
 * configurados para "Faltam X minutos"). Os textos/clips periodicos ficam
 * centralizados aqui; decidir vitoria e explosao fica fora destes helpers.
 */
public final class Announcements {
    private Announcements() {
    }

    /**
     * Proxima marca futura em ms decorridos da partida, ou -1 se nao ha nenhuma.
     * Candidatos: o proximo multiplo de {@code hourMs} ESTRITAMENTE maior que
     * {@code now} e estritamente menor que {@code end}, e qualquer
     * {@code end - m} para os {@code m} em {@code marksMs} estritamente entre 0
     * e {@code end} cuja marca {@code end - m} cai estritamente depois de
     * {@code now}. {@code marksMs} pode ser nulo.
     */
    public static long next(long nowMs, long end, long hourMs, long[] marksMs) {
        long best = -1;
        if (hourMs > 0) {
            // The next multiple is always strictly after nowMs, even when nowMs is exactly on one.
            // With hourMs 3,600,000: nowMs 3,600,000 gives 7,200,000, and nowMs 5,400,000 also
            // gives 7,200,000.
            long h = (nowMs / hourMs + 1) * hourMs;
            if (h < end) {
                best = h;
            }
        }
        if (marksMs != null) {
            for (long m : marksMs) {
                // Marks of zero or less, or reaching the total, are skipped, so every candidate
                // end - m lies inside the match.
                if (m <= 0 || m >= end) {
                    continue;
                }
                long markAt = end - m;
                // Only a strictly future mark counts, and the earliest one wins over the hourly
                // candidate.
                if (markAt > nowMs && (best < 0 || markAt < best)) {
                    best = markAt;
                }
            }
        }
        return best;
    }

    /**
     * Converte o texto de minutos (ex.: "5, 10 15") em marcas em ms, sem
     * repeticao e em ordem decrescente, ignorando valores nulos, zero, fora de
     * 1..600 ou nao numericos.
     */
    public static long[] parseMarks(String text) {
        java.util.TreeSet<Long> set = new java.util.TreeSet<Long>();
        if (text != null) {
            // Any run of non-digits separates values. A leading separator yields an empty first
            // piece, which is skipped below.
            String[] parts = text.split("[^0-9]+");
            for (String p : parts) {
                // Pieces longer than four digits are dropped before parsing, so parseInt never
                // sees a value beyond int range.
                if (p.length() == 0 || p.length() > 4) {
                    continue;
                }
                int m = Integer.parseInt(p);
                if (m >= 1 && m <= 600) {
                    set.add(m * 60000L);
                }
            }
        }
        long[] out = new long[set.size()];
        // The TreeSet iterates in ascending order, so filling from the end gives descending order:
        // "5, 10 15" becomes [900000, 600000, 300000].
        int i = out.length;
        for (long v : set) {
            out[--i] = v;
        }
        return out;
    }

    /** Formata marcas (ms) em minutos como "15, 10, 5" para o rotulo. */
    public static String formatMarks(long[] marksMs) {
        StringBuilder sb = new StringBuilder();
        for (long m : marksMs) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Integer division truncates any mark that is not a whole minute. marksMs must not be
            // null here, unlike in next.
            sb.append(m / 60000L);
        }
        return sb.toString();
    }

    /** Clip de voz para o estado de dominio. */
    public static String ownerClip(int owner) {
        if (owner == MatchEngine.TEAM_BLUE) return "voz_azul";
        if (owner == MatchEngine.TEAM_YELLOW) return "voz_amarelo";
        return "voz_neutro";
    }

    /** Texto TTS para o estado de dominio. */
    public static String ownerText(int owner) {
        if (owner == MatchEngine.TEAM_BLUE) return "Equipe azul dominando.";
        if (owner == MatchEngine.TEAM_YELLOW) return "Equipe amarela dominando.";
        return "Campo neutro.";
    }

    /** Clips periodicos (tempo restante + estado de dominio), na ordem de fala. */
    public static java.util.List<String> periodicClips(long remainingMs, int owner) {
        // timeClips returns a new ArrayList, so appending the owner clip is allowed.
        java.util.List<String> clips = timeClips(remainingMs);
        clips.add(ownerClip(owner));
        return clips;
    }

    /** Clips periodicos so de tempo restante, na ordem de fala. */
    public static java.util.List<String> timeClips(long remainingMs) {
        java.util.List<String> clips = new java.util.ArrayList<String>(3);
        int seg = secondsBucket(remainingMs);
        if (seg > 0) {
            clips.add("voz_seg_" + seg);
        } else {
            int minutes = roundedMinutes(remainingMs);
            // 90 minutes gives voz_hora_1 plus voz_e_min_30. Exactly 60 gives only voz_hora_1.
            int h = minutes / 60;
            int mm = minutes % 60;
            if (h > 0) {
                clips.add("voz_hora_" + h);
                if (mm > 0) {
                    clips.add("voz_e_min_" + mm);
                }
            } else {
                clips.add("voz_min_" + mm);
            }
        }
        return clips;
    }

    /** Texto periodico: tempo restante seguido do estado de dominio. */
    public static String periodicText(long remainingMs, int owner) {
        return timeText(remainingMs) + ownerText(owner);
    }

    /** Texto so de tempo restante. */
    public static String timeText(long remainingMs) {
        StringBuilder out = new StringBuilder();
        int seg = secondsBucket(remainingMs);
        if (seg > 0) {
            out.append("Faltam ").append(seg).append(" segundos. ");
        } else {
            int minutes = roundedMinutes(remainingMs);
            int h = minutes / 60;
            int mm = minutes % 60;
            if (h > 0) {
                out.append(h == 1 ? "Falta uma hora" : "Faltam " + h + " horas");
                if (mm > 0) {
                    out.append(mm == 1 ? " e um minuto" : " e " + mm + " minutos");
                }
                out.append(". ");
            } else {
                out.append(mm == 1 ? "Falta um minuto. " : "Faltam " + mm + " minutos. ");
            }
        }
        return out.toString();
    }

    /** 0 se o tempo restante e de 55s ou mais, senao o multiplo de 10 mais proximo (10..50). */
    static int secondsBucket(long remainingMs) {
        if (remainingMs >= 55000L) {
            return 0;
        }
        // Rounds to the nearest ten seconds: 34,999 gives 30 and 35,000 gives 40. Anything under
        // 15 s, including negative values, is clamped to 10.
        int nearest = (int) (((remainingMs + 5000L) / 10000L) * 10L);
        if (nearest < 10) {
            nearest = 10;
        }
        if (nearest > 50) {
            nearest = 50;
        }
        return nearest;
    }

    /** Minutos do tempo restante arredondados (1..600), para a fala. */
    static int roundedMinutes(long remainingMs) {
        // Rounds half up: 89,999 ms gives 1 and 90,000 ms gives 2. Callers reach this only at 55 s
        // or more, which gives at least 1.
        int minutes = (int) ((remainingMs + 30000L) / 60000L);
        if (minutes < 1) {
            minutes = 1;
        }
        if (minutes > 600) {
            minutes = 600;
        }
        return minutes;
    }
}
