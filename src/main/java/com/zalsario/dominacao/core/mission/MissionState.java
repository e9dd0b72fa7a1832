package com.zalsario.dominacao.core.mission;

import com.zalsario.dominacao.core.PasswordHasher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Estado derivado da missão, materializado a partir dos eventos aplicados, com
 * <b>idempotência</b> por id de evento.
 */
public final class MissionState {

    public static final int PENDING = 0, IN_PROGRESS = 1, COMPLETED = 2;
    // Papel de quem aplica o evento.
    public static final int ROLE_OPERATOR = 0, ROLE_ORGANIZER = 1;

    /**
     * Cap on remembered event ids. Ids older than this window are no longer recognized as
     * duplicates.
     */
    private static final int MAX_IDS = 5000;

    public static final class Status {
        public int s = 0;        // PENDING/IN_PROGRESS/COMPLETED
        public String by = "";   // auditoria (nome autoassumido)
        public int team;         // equipe autoassumida no evento
        public long time;        // auditoria (ms)
        public int method;       // método do evento; 3 = confirmado pelo organizador
        Status copy() { Status c = new Status(); c.s = s; c.by = by; c.team = team; c.time = time; c.method = method; return c; }
    }

    // ---- Erros de aplicação (derivado, nunca evento).
    public static final int OK = 0, OK_DUPLICATE = 1, ERR_UNKNOWN = 2, ERR_NOT_ALLOWED = 3,
        ERR_DISABLED = 4, ERR_LOCKED = 5, ERR_TEAM = 6, ERR_ALREADY = 7, ERR_NAV = 8, ERR_CODE = 9,
        ERR_NEED_GPS = 10, ERR_METHOD = 11, ERR_ENDED = 12, ERR_STATE = 13;

    /** Mensagem de UX para um código de resultado da aplicação. */
    public static String errorText(int code) {
        switch (code) {
            case OK:
            case OK_DUPLICATE:    return "OK";
            case ERR_UNKNOWN:     return "Objetivo desconhecido";
            case ERR_NOT_ALLOWED: return "Somente o organizador pode fazer isso";
            case ERR_DISABLED:    return "Objetivo desativado pelo organizador";
            case ERR_LOCKED:      return "Conclua antes a etapa obrigatória anterior";
            case ERR_TEAM:        return "Objetivo exclusivo da outra equipe";
            case ERR_ALREADY:     return "Objetivo já concluído ou aguardando aprovação";
            case ERR_NAV:         return "Ponto de navegação: não precisa ser concluído";
            case ERR_CODE:        return "Código incorreto";
            case ERR_NEED_GPS:    return "É preciso estar no local (GPS confiável dentro do raio)";
            case ERR_METHOD:      return "Este objetivo exige outra forma de confirmação";
            case ERR_ENDED:       return "A missão foi encerrada";
            default:              return "Ação inválida no estado atual";
        }
    }

    // ---- Os dados de fato.
    private long version;
    private boolean ended;                                           // missão encerrada
    private final Map<String, Status> status = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();     // objId -> ativo
    private final LinkedHashSet<String> applied = new LinkedHashSet<>(); // ids de evento já aplicados

    public long version() { return version; }
    /** Missão encerrada: todo evento que não seja de encerramento é recusado. */
    public boolean ended() { return ended; }

    public Status status(String objId) {
        Status s = status.get(objId);
        // An unknown id gets a new PENDING Status that is not stored, so changes to it do not
        // reach the state.
        return s == null ? new Status() : s;
    }

    public boolean isEnabled(Objective o) {
        Boolean b = enabled.get(o.id);
        // An override stored in the state wins over the objective's own default.
        return b == null ? o.enabled : b;
    }

    /**
     * Example: with the mission unordered, only required, completable objectives lock the ones
     * after them. With it ordered, every visit or capture does.
     */
    private static boolean blocking(Mission m, Objective o) {
        // Em ordem estrita todo completável forma a cadeia; fora dela vale o flag "obrigatório" por ponto.
        return m.ordered ? o.completable() : (o.required && o.completable());
    }

    /** Disponibilidade de UI por equipe. {@code userTeam} — OK / DISABLED / LOCKED / OTHER / WAITING / DONE / NAV. */
    public static final int AV_OK = 0, AV_DISABLED = 1, AV_LOCKED = 2, AV_OTHER_TEAM = 3,
        AV_DONE = 4, AV_NAV = 5, AV_WAITING = 6;

    public int availability(Mission m, Objective o, int userTeam) {
        if (!o.completable()) return AV_NAV;
        if (!isEnabled(o)) return AV_DISABLED;
        Status st = status(o.id);
        if (st.s == COMPLETED) return AV_DONE;
        // An earlier blocking objective locks this one only while it is enabled and not completed.
        // Disabling it releases the chain.
        int idx = m.indexOf(o.id);
        for (int i = 0; i < idx; i++) {
            Objective prev = m.objectives.get(i);
            if (blocking(m, prev) && isEnabled(prev) && status(prev.id).s != COMPLETED) return AV_LOCKED;
        }
        // The team test comes after the lock test, so a locked objective reports LOCKED even to
        // the other team. A TEAM_ALL user passes every team test.
        if (o.team != Objective.TEAM_ALL && userTeam != Objective.TEAM_ALL && userTeam != o.team) return AV_OTHER_TEAM;
        if (st.s == IN_PROGRESS) return AV_WAITING;     // pedido enviado, aguardando o organizador
        return AV_OK;
    }

    /** Concluídos / concluíveis. */
    public int completedCount(Mission m) {
        int n = 0;
        for (Objective o : m.objectives) if (o.completable() && isEnabled(o) && status(o.id).s == COMPLETED) n++;
        return n;
    }

    public int completableCount(Mission m) {
        int n = 0;
        for (Objective o : m.objectives) if (o.completable() && isEnabled(o)) n++;
        return n;
    }

    /** Objetivos aguardando aprovação do organizador, na ordem da missão. */
    public List<String> pendingRequests(Mission m) {
        List<String> out = new ArrayList<>();
        for (Objective o : m.objectives) if (status(o.id).s == IN_PROGRESS) out.add(o.id);
        return out;
    }

    /**
     * Aplica um evento. Idempotente por id. Retorna OK, OK_DUPLICATE ou um código de erro.
     */
    public int apply(Mission m, MissionEvent e, int role, int userTeam, String by) {
        // An event without an id is refused before the duplicate check, so it is never remembered
        // and never counted in the version.
        if (e.id.isEmpty()) return ERR_STATE;
        // Duplicates are detected before validation, so replaying an applied event returns
        // OK_DUPLICATE even if it would now fail, for example after the mission has ended.
        if (applied.contains(e.id)) return OK_DUPLICATE;
        int err = check(m, e, role, userTeam);
        // Refused events are not remembered, so the same id can be sent again later and succeed
        // once the state allows it.
        if (err != OK) return err;            // cancelamento determinístico: NÃO conta versão

        Objective obj = m.find(e.obj);
        String t = e.kind;
        // Operator events are stamped with the caller's name and team, overwriting the event's own
        // fields. Organizer events keep what they carry.
        if (role == ROLE_OPERATOR) { e.by = by; e.team = userTeam; }   // carimbo de quem foi
        // No event resets this flag. check still accepts "end" afterwards, because it tests "end"
        // before testing ended.
        if ("end".equals(t)) ended = true;               // missão encerrada: irreversível
        else if ("toggle".equals(t)) {
            enabled.put(obj.id, e.on);                    // organizador ativa/desativa
        } else if ("undo".equals(t) || "reject".equals(t)) {
            // Removing the entry is how an objective returns to PENDING, since status() reports a
            // missing entry as a fresh PENDING Status.
            status.remove(obj.id);                        // desfazer/reprovar: volta a pendente
        } else if ("request".equals(t)) {
            Status s = new Status(); s.s = IN_PROGRESS; s.by = e.by; s.team = e.team;
            s.time = e.time; s.method = MissionEvent.M_ORGANIZER;
            status.put(obj.id, s);                        // aguarda o organizador
        } else if ("approve".equals(t)) {
            // The copy keeps the requester's by, team and time. Status objects already handed out
            // through status() or statusMap() stay unchanged.
            Status s = status(obj.id).copy();
            s.s = COMPLETED; s.method = MissionEvent.M_ORGANIZER;                // método organizador
            status.put(obj.id, s);
        } else {
            // complete — organizador registra método 3; operador, o método do evento
            Status s = new Status(); s.s = COMPLETED; s.by = e.by; s.team = e.team; s.time = e.time;
            // Only "complete" reaches this branch, because check returns OK for no other remaining
            // kind.
            s.method = role == ROLE_ORGANIZER ? MissionEvent.M_ORGANIZER : e.method;
            status.put(obj.id, s);
        }
        remember(e.id);                                   // evento reconhecido e aplicado
        // The version grows exactly once per applied event, never on a refusal or a duplicate.
        version++;
        return OK;
    }

    /** Validação CONTRA o estado atual (não incrementa versão em caso de erro). */
    private int check(Mission m, MissionEvent e, int role, int userTeam) {
        String t = e.kind;
        boolean isOrg = role == ROLE_ORGANIZER;
        if ("end".equals(t)) {                           // encerrar a parada: só o organizador
            return isOrg ? OK : ERR_NOT_ALLOWED;
        }
        // This test comes after the "end" test, so "end" stays accepted after the mission has
        // ended.
        if (ended) return ERR_ENDED;                     // encerrada: todo o resto é recusado
        Objective o = m.find(e.obj);
        if (o == null) return ERR_UNKNOWN;

        Status st = status(o.id);
        if ("toggle".equals(t)) {                         // ativar/desativar: só o organizador
            return isOrg ? OK : ERR_NOT_ALLOWED;
        }
        if ("undo".equals(t)) {                           // desfazer: organizador, com ponto não pendente
            if (!isOrg) return ERR_NOT_ALLOWED;
            return st.s != PENDING ? OK : ERR_STATE;
        }
        if ("approve".equals(t) || "reject".equals(t)) {  // aprovar/reprovar pedido: organizador
            if (!isOrg) return ERR_NOT_ALLOWED;
            return st.s == IN_PROGRESS ? OK : ERR_STATE;
        }
        // Marcador de navegação nunca é concluível — nem pelo organizador.
        if (!o.completable()) return ERR_NAV;
        // IN_PROGRESS also lands here, so a pending request cannot be completed directly, even by
        // the organizer.
        if (st.s != PENDING) return ERR_ALREADY;

        if (isOrg) {                                       // organizador conclui diretamente
            if ("complete".equals(t)) return OK;
            return ERR_STATE;
        }
        // Lado do operador.
        int avail = availability(m, o, userTeam);
        if (avail == AV_DISABLED) return ERR_DISABLED;
        if (avail == AV_LOCKED) return ERR_LOCKED;
        if (avail == AV_OTHER_TEAM) return ERR_TEAM;
        if ("request".equals(t)) {                         // pede aprovação ao organizador
            return o.type == Objective.TYPE_CAPTURE && o.confirm == Objective.CONFIRM_ORGANIZER ? OK : ERR_METHOD;
        }
        if (!"complete".equals(t)) return ERR_STATE;
        if (o.type == Objective.TYPE_CAPTURE) {
            // captura concluída pelo operador: só por código (método 1)
            if (o.confirm != Objective.CONFIRM_CODE || e.method != MissionEvent.M_CODE) return ERR_METHOD;
            if (o.codeHash == null) return ERR_METHOD;
            // The typed code is normalized first, so spacing and letter case do not affect the
            // match.
            return PasswordHasher.verify(Objective.normalizeCode(e.code), o.codeHash) ? OK : ERR_CODE;
        }
        // visita: método 2 = automático ao chegar; método 0 = manual
        if (e.method == MissionEvent.M_AUTO) return o.autoComplete && e.reached ? OK : ERR_METHOD;
        if (e.method != MissionEvent.M_MANUAL) return ERR_METHOD;
        // GPS is required only when the mission gives the objective a field position.
        if (o.requireGps && m.geoOf(o) != null && !e.reached) return ERR_NEED_GPS;
        return OK;
    }

    private void remember(String id) {
        applied.add(id);
        // The set keeps insertion order, so the first element is the oldest. With the 5001st id
        // added, the first one is dropped, and an event with that id would be applied again.
        if (applied.size() > MAX_IDS) {                    // descarta o mais antigo
            String first = applied.iterator().next();
            applied.remove(first);
        }
    }

    // ---- (de)serialização do cache.
    public Map<String, Object> toJson() {
        Map<String, Object> m = Json.map();
        // Numbers are stored as double, in the JSON number form used throughout.
        m.put("ver", (double) version);
        m.put("ended", ended);
        Map<String, Object> on = Json.map();
        for (Map.Entry<String, Boolean> en : enabled.entrySet()) on.put(en.getKey(), en.getValue());
        m.put("on", on);
        Map<String, Object> st = Json.map();
        for (Map.Entry<String, Status> en : status.entrySet()) {
            Status s = en.getValue(); Map<String, Object> o = Json.map();
            o.put("s", (double) s.s); o.put("by", s.by);
            o.put("tm", (double) s.team); o.put("t", (double) s.time);
            o.put("m", (double) s.method);
            st.put(en.getKey(), o);
        }
        m.put("st", st);
        m.put("ids", new ArrayList<Object>(applied));
        return m;
    }

    public static MissionState fromJson(Map<String, Object> j) {
        MissionState s = new MissionState();
        // A negative version read from the cache is raised to 0.
        s.version = Math.max(0, Json.lng(j, "ver", 0));
        s.ended = Json.bool(j, "ended", false);
        Map<String, Object> on = Json.obj(j, "on");
        if (on != null) for (Map.Entry<String, Object> en : on.entrySet())
            if (en.getValue() instanceof Boolean
                    && s.enabled.size() < Mission.MAX_OBJECTIVES)   // limite para dados vindos do wire
                s.enabled.put(clip(en.getKey()), (Boolean) en.getValue());
        Map<String, Object> st = Json.obj(j, "st");
        if (st != null) for (Map.Entry<String, Object> en : st.entrySet())
            if (en.getValue() instanceof Map && s.status.size() < Mission.MAX_OBJECTIVES) {
                @SuppressWarnings("unchecked") Map<String, Object> om = (Map<String, Object>) en.getValue();
                Status x = new Status();
                // Out-of-range values are clamped to a valid state, for example 7 becomes
                // COMPLETED.
                x.s = Json.integer(om, "s", PENDING, PENDING, COMPLETED);   // limita a um estado válido
                x.by = Json.str(om, "by", "", 30); x.team = Json.integer(om, "tm", 0, 0, 2);
                x.time = Json.lng(om, "t", 0); x.method = Json.integer(om, "m", 0, 0, 3);
                // Pending entries are dropped, because a missing entry already means PENDING.
                if (x.s != PENDING) s.status.put(clip(en.getKey()), x);   // só estados não pendentes
            }
        // At most MAX_IDS ids are kept, taken from the start of the list, which toJson writes
        // oldest first.
        for (Object id : Json.list(j, "ids")) if (id instanceof String && s.applied.size() < MAX_IDS)
            s.applied.add((String) id);
        return s;
    }

    /** Limita ids vindos do wire a 24 caracteres. */
    private static String clip(String id) { return id.length() > 24 ? id.substring(0, 24) : id; }

    /** Cópia independente do estado (via JSON). */
    public MissionState copy() { return fromJson(Json.parseObject(Json.write(toJson()), Integer.MAX_VALUE)); }

    // ---- Wire compacto: os ids de eventos já aplicados são cache LOCAL de dedupe e não viajam;
    // o wire leva só o cache materializado (ver/ended/on/st).
    public Map<String, Object> toWireJson() { Map<String, Object> m = toJson(); m.remove("ids"); return m; }

    /** Cópia do mapa de status (leitura; renderização). */
    public java.util.Map<String, Status> statusMap() { return new LinkedHashMap<>(status); }
}
