/*
 * Keeps a round's score as a map from objective id to the team and time that completed it, so each
 * objective counts at most once. complete and undo change that map; points, count and history look
 * each entry up in a Mission and skip ids it no longer finds, so totals follow the mission's
 * current objectives and their point values. startedAt is set by reset, or by the first completion
 * while it is still zero. toJsonString and fromJsonString save and rebuild the map with short
 * keys.
 */
package com.zalsario.dominacao.core.mission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Placar de uma rodada: cada objetivo pontua no maximo uma vez; o ponto
 * pertence a equipe que o completou. Pontos vem de Objective.points.
 */
public final class Score {

    /**
     * One completion record: the objective id, the team number and the time value passed to
     * complete.
     */
    public static final class Done {
        public final String objectiveId;
        public final int team;
        public final long at;
        public Done(String objectiveId, int team, long at) {
            this.objectiveId = objectiveId;
            this.team = team;
            this.at = at;
        }
    }

    public long startedAt;
    /**
     * LinkedHashMap keeps insertion order, which is the order toJsonString writes entries and the
     * tie order history keeps for equal times.
     */
    private final Map<String, Done> done = new LinkedHashMap<String, Done>();

    public boolean isDone(String objectiveId) {
        return done.containsKey(objectiveId);
    }

    public Done get(String objectiveId) {
        return done.get(objectiveId);
    }

    public boolean isEmpty() {
        return done.isEmpty();
    }

    /** Marca ponto. Retorna true se mudou (objetivo novo). */
    public boolean complete(String objectiveId, int team, long now) {
        // A repeat id returns false without replacing the entry, so the first team keeps the
        // point; undo must run first to give it to the other team.
        if (objectiveId == null || done.containsKey(objectiveId)) return false;
        // Only the two team constants are accepted; any other number, such as 0, is rejected and
        // nothing is recorded.
        if (team != Objective.TEAM_BLUE && team != Objective.TEAM_YELLOW) return false;
        // After reset(now) with a nonzero now, startedAt is already set, so the first completion
        // does not move it.
        if (done.isEmpty() && startedAt == 0L) startedAt = now;
        done.put(objectiveId, new Done(objectiveId, team, now));
        return true;
    }

    public boolean undo(String objectiveId) {
        // True only if an entry existed; startedAt is left unchanged even when the map becomes
        // empty.
        return done.remove(objectiveId) != null;
    }

    /** Zera o placar e reinicia startedAt. */
    public void reset(long now) {
        done.clear();
        startedAt = now;
    }

    /** Pontos de uma equipe: soma Objective.points dos feitos atualmente. */
    public int points(Mission mission, int team) {
        int total = 0;
        for (Done d : done.values()) {
            if (d.team != team) continue;
            // Ids missing from the mission are skipped, not deleted. If blue completed A worth 3
            // and B worth 2 and B is later removed, blue totals 3.
            Objective o = mission.find(d.objectiveId);
            if (o != null) total += o.points;
        }
        return total;
    }

    public int count(Mission mission, int team) {
        int total = 0;
        for (Done d : done.values()) {
            // Counts exactly the entries that points would add up, so a removed objective drops
            // out of both.
            if (d.team == team && mission.find(d.objectiveId) != null) total++;
        }
        return total;
    }

    /** Historico cronologico (mais antigo primeiro); filtra objetivos removidos. */
    public List<Done> history(Mission mission) {
        List<Done> out = new ArrayList<Done>();
        for (Done d : done.values()) {
            if (mission.find(d.objectiveId) != null) out.add(d);
        }
        // Ascending by at; Collections.sort is stable, so equal times keep insertion order.
        Collections.sort(out, new Comparator<Done>() {
            @Override
            public int compare(Done a, Done b) {
                return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
            }
        });
        return out;
    }

    // ---------- persistencia (JSON de chaves curtas) ----------

    public String toJsonString() {
        Map<String, Object> root = Json.map();
        root.put("format", "zalsario-placar");
        // Longs are stored as doubles and cast back to long by fromJsonString; values stay exact
        // up to 2^53.
        root.put("start", (double) startedAt);
        List<Object> items = new ArrayList<Object>();
        for (Done d : done.values()) {
            Map<String, Object> it = Json.map();
            it.put("o", d.objectiveId);
            it.put("team", (double) d.team);
            it.put("at", (double) d.at);
            items.add(it);
        }
        root.put("done", items);
        return Json.write(root);
    }

    public static Score fromJsonString(String json) {
        Score s = new Score();
        // Null or unparseable input yields an empty Score with startedAt 0 instead of an
        // exception.
        if (json == null) return s;
        Map<String, Object> root;
        try {
            root = Json.parseObject(json, 262144);
        } catch (RuntimeException e) {
            return s;
        }
        s.startedAt = (long) Json.num(root, "start", 0);
        for (Object o : Json.list(root, "done")) {
            // Non-object items are skipped, and once 200 entries are held every later item is
            // ignored.
            if (!(o instanceof Map) || s.done.size() >= 200) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            String oid = Json.str(m, "o", "", 24);
            int team = Json.integer(m, "team", 0, 0, 2);
            long at = (long) Json.num(m, "at", 0);
            // Entries with an empty id or team 0 are dropped.
            if (oid.isEmpty() || team == 0) continue;
            // Unlike complete, a repeated id here overwrites the earlier entry, so the last one in
            // the JSON wins.
            s.done.put(oid, new Done(oid, team, at));
        }
        return s;
    }
}
