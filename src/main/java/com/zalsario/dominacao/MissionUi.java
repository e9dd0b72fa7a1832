package com.zalsario.dominacao;

import com.zalsario.dominacao.core.mission.Calibration;
import com.zalsario.dominacao.core.mission.GeoMath;
import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.MissionState;
import com.zalsario.dominacao.core.mission.Objective;
import com.zalsario.dominacao.core.mission.Proximity;

import java.util.ArrayList;
import java.util.List;

/**
 * Regras de exibição compartilhadas entre as telas da missão — cores por equipe/estado,
 * nomes e o resumo textual do status de cada objetivo.
 */
final class MissionUi {

    // Paleta por equipe e por estado.
    static final int C_BLUE = 0xFF1E78FF;
    static final int C_YELLOW = 0xFFFFC400;
    static final int C_ALL = 0xFFE8503A;          // "todas as equipes"
    static final int C_ME = 0xFF4FC3F7;           // NÓS (o aparelho)
    static final int C_NAV = 0xFF5D7286;          // ponto de navegação (passagem)
    static final int C_DONE = 0xFF2E9E5B;         // concluído
    static final int C_WAIT = 0xFFFF9A3D;         // aguardando o organizador aprovar

    private MissionUi() { }

    /** Cor de bandeira da equipe (azul, amarela ou a de todas as equipes). */
    static int teamColor(int team) {
        // Only blue and yellow name a team. Every other value falls back to the all-teams color,
        // and teamName and teamFullName split the values the same way.
        return team == Objective.TEAM_BLUE ? C_BLUE
                : team == Objective.TEAM_YELLOW ? C_YELLOW : C_ALL;
    }

    static String teamName(int team) {
        return team == Objective.TEAM_BLUE ? "Azul"
                : team == Objective.TEAM_YELLOW ? "Amarela" : "Todas as equipes";
    }

    /** Nome da equipe por extenso. */
    static String teamFullName(int team) {
        return team == Objective.TEAM_BLUE ? "Equipe azul"
                : team == Objective.TEAM_YELLOW ? "Equipe amarela" : "Todas as equipes";
    }

    static String typeName(Objective o) {
        return o.type == Objective.TYPE_NAV ? "Ponto de navegação"
                : o.type == Objective.TYPE_VISIT
                        ? (o.autoComplete ? "Visitar (conclui ao chegar)" : "Visitar")
                : (o.confirm == Objective.CONFIRM_CODE ? "Captura com código no local"
                        : "Captura com aprovação do organizador");
    }

    /** Forma do marcador: losango na navegação, quadrado na captura, círculo nos demais. */
    static int shape(Objective o) {
        return o.type == Objective.TYPE_NAV ? MissionMapView.SHAPE_DIAMOND
                : o.type == Objective.TYPE_CAPTURE ? MissionMapView.SHAPE_SQUARE
                : MissionMapView.SHAPE_CIRCLE;
    }

    /** Linha de status de um objetivo. */
    static String stateText(Mission m, MissionState st, Objective o, int myTeam) {
        // Any availability other than those below reads as pending.
        int a = st.availability(m, o, myTeam);
        MissionState.Status s = st.status(o.id);
        switch (a) {
            case MissionState.AV_DISABLED: return "Indisponível (desativado)";
            case MissionState.AV_LOCKED: return "Bloqueado: conclua a etapa anterior";
            case MissionState.AV_OTHER_TEAM: return "Exclusivo da equipe " + teamName(o.team);
            case MissionState.AV_DONE:
                // An empty completer name is left out, and so is a team of 0 or less, so a bare
                // "Concluído" is possible.
                return "Concluído" + (s.by.isEmpty() ? "" : " por " + s.by)
                        + (s.team > 0 ? " (" + teamName(s.team) + ")" : "");
            case MissionState.AV_NAV: return "Ponto de navegação";
            case MissionState.AV_WAITING: return "Em andamento: aguardando aprovação do organizador";
            default: return "Pendente";
        }
    }

    /**
     * Converte entre coordenadas geográficas e coordenadas do mapa (imagem calibrada ou
     * plano local centrado nos objetivos).
     */
    static final class Projection {
        final Mission m;
        final Calibration calib;
        final GeoMath.Local local;

        Projection(Mission m, double playerLat, double playerLon) {
            this(m, playerLat, playerLon, null);
        }

        /**
         * A non-null frame is kept as given and the centroid is not recomputed, so map positions
         * stay put between rebuilds. In image mode the frame is stored, but the calibration is
         * used instead.
         */
        Projection(Mission m, double playerLat, double playerLon, GeoMath.Local preservedGeographicFrame) {
            this.m = m;
            this.calib = m.calibration();
            GeoMath.Local geographicFrame = preservedGeographicFrame;
            if (!m.hasImage() && geographicFrame == null) {
                double sLat = 0;
                double sLon = 0;
                int n = 0;
                for (Objective o : m.objectives) {
                    if (o.hasGeo()) {
                        sLat += o.lat;
                        sLon += o.lon;
                        n++;
                    }
                }
                // The origin is the mean of the objectives that have coordinates: latitudes -23.10
                // and -23.20 give -23.15. With none, the player's position is used. If that is NaN
                // too, local stays null and world and geo return null.
                if (n > 0) geographicFrame = new GeoMath.Local(sLat / n, sLon / n);
                else if (!Double.isNaN(playerLat)) geographicFrame = new GeoMath.Local(playerLat, playerLon);
            }
            this.local = geographicFrame;
        }

        boolean imageMode() {
            return m.hasImage();
        }

        boolean canPlaceGeo() {
            return imageMode() ? calib != null : local != null;
        }

        float[] world(double lat, double lon) {
            if (imageMode()) {
                if (calib == null) return null;
                double[] uv = calib.toImage(lat, lon);
                // The calibration gives a fraction of the image, scaled here to pixels: u 0.25 on
                // a 2000-pixel-wide image is x 500.
                return new float[]{(float) (uv[0] * m.imageW), (float) (uv[1] * m.imageH)};
            }
            if (local == null) return null;
            // North is negated because screen y grows downward. geo undoes this by negating wy
            // back.
            return new float[]{(float) local.east(lon), (float) -local.north(lat)};
        }

        double[] geo(float wx, float wy) {
            if (imageMode()) {
                if (calib == null) return null;
                return calib.toGeo(wx / m.imageW, wy / m.imageH);
            }
            if (local == null) return null;
            return new double[]{local.lat(-wy), local.lon(wx)};
        }

        float meters(double meters) {
            if (imageMode()) {
                // When an image has no calibration, this NaN is what reaches a marker's
                // radiusWorld.
                if (calib == null) return Float.NaN;
                return (float) (meters * calib.pixelsPerMeter());
            }
            // In the local plane one world unit is one meter, so no scaling is needed.
            return (float) meters;
        }

        float[] objective(Objective o) {
            if (imageMode()) {
                // Image mode uses the objective's own image position, so it can be placed without
                // a calibration.
                double[] uv = m.imageOf(o);
                return uv == null ? null : new float[]{(float) (uv[0] * m.imageW), (float) (uv[1] * m.imageH)};
            }
            double[] p = m.geoOf(o);
            return p == null ? null : world(p[0], p[1]);
        }
    }

    static List<MissionMapView.Marker> markers(Mission m, MissionState st, int myTeam,
                                              Projection projection, String selectedId) {
        List<MissionMapView.Marker> out = new ArrayList<>();
        for (Objective o : m.objectives) {
            float[] p = projection.objective(o);
            if (p == null) continue;
            MissionMapView.Marker mk = new MissionMapView.Marker();
            mk.id = o.id; mk.wx = p[0]; mk.wy = p[1];
            // symbol must be a valid index into SYMBOL_LETTERS, or this throws.
            mk.letter = Objective.SYMBOL_LETTERS[o.symbol];
            mk.symbol = o.symbol;
            mk.label = o.name;
            mk.shape = shape(o);
            mk.selected = o.id.equals(selectedId);
            int a = st.availability(m, o, myTeam);
            mk.fill = o.type == Objective.TYPE_NAV ? C_NAV : teamColor(o.team);
            // Dark text goes on yellow for contrast. The check runs on the team color, before the
            // state overrides below.
            mk.textColor = mk.fill == C_YELLOW ? 0xFF111111 : 0xFFFFFFFF;
            // State overrides the team color: done and waiting recolor, disabled, locked and other
            // team dim, and locked also locks. A navigation point and any others keep the color.
            if (a == MissionState.AV_DONE) {
                mk.fill = C_DONE; mk.done = true;
            } else if (a == MissionState.AV_WAITING) {
                mk.fill = C_WAIT; mk.textColor = 0xFF111111;
            } else if (a == MissionState.AV_OTHER_TEAM || a == MissionState.AV_DISABLED) {
                mk.dim = true;
            } else if (a == MissionState.AV_LOCKED) {
                mk.dim = true; mk.locked = true;
            }
            // Raio: só visível no mapa quando o objetivo exige estar no local.
            if (o.completable() && m.geoOf(o) != null) {
                mk.radiusWorld = projection.meters(o.radius);
            }
            out.add(mk);
        }
        return out;
    }

    static String proximityText(int code) {
        // code must be within the bounds of Proximity.NAMES, or this throws.
        return Proximity.NAMES[code];
    }

    static int proximityColor(int code) {
        switch (code) {
            case Proximity.FAR: return 0xFFE8EDF2;
            case Proximity.APPROACHING: return C_ME;
            case Proximity.NEAR: return C_YELLOW;
            case Proximity.REACHED: return 0xFF3DDC84;
            // Any other code gets a neutral grey.
            default: return 0xFF8A96A3;
        }
    }
}
