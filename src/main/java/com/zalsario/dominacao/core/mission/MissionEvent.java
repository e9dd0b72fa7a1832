package com.zalsario.dominacao.core.mission;

import java.util.Map;

/**
 * Um EVENTO de missão (pedido, captura, desfazer, encerramento ou ação do
 * organizador). {@code toJson(withCode)} só inclui o {@code code} quando
 * {@code withCode} é true.
 */
public final class MissionEvent {

    // tipos de evento (wire)
    public static final String REQUEST = "request";
    public static final String COMPLETE = "complete";
    public static final String UNDO = "undo";
    public static final String END = "end";             // encerra a missão
    public static final String TOGGLE = "toggle";
    public static final String APPROVE = "approve";     // organizador aprova
    public static final String REJECT = "reject";       // organizador rejeita

    // MÉTODO de captura de um objetivo
    public static final int M_MANUAL = 0;      // confirmação do operador
    public static final int M_CODE = 1;        // código no local
    public static final int M_AUTO = 2;        // automática por proximidade
    public static final int M_ORGANIZER = 3;   // organizador

    /**
     * Indexed by the M_ constants, so the order must match M_MANUAL..M_ORGANIZER.
     */
    public static final String[] METHOD_NAMES = {
            "confirmação do operador", "código no local",
            "automática por proximidade", "organizador"
    };

    public String id = "";
    public String kind = COMPLETE;
    public String obj = "";        // id do objetivo
    public String by = "";
    /**
     * fromJson clamps to 0..2.
     */
    public int team;               // time (0..2)
    public int method = M_MANUAL;
    public String code;            // null = sem código
    public boolean reached;
    public double accuracy = Double.NaN;   // precisão do GPS (m); NaN = sem
    public boolean on;             // TOGGLE: marcar (true) ou desmarcar (false)
    public long time;              // ms epoch

    public Map<String, Object> toJson(boolean withCode) {
        Map<String, Object> m = Json.map();
        m.put("id", id);
        m.put("k", kind);
        m.put("o", obj);
        m.put("by", by);
        m.put("tm", (double) team);
        m.put("m", (double) method);
        // The code leaves only when the caller asks for it and one exists; a null code is never
        // written.
        if (withCode && code != null) m.put("code", code);
        m.put("reached", reached);
        // NaN is omitted; fromJson reads a missing "acc" back as NaN.
        if (!Double.isNaN(accuracy)) m.put("acc", accuracy);
        m.put("on", on);
        m.put("t", (double) time);
        return m;
    }

    public static MissionEvent fromJson(Map<String, Object> m) {
        MissionEvent e = new MissionEvent();
        e.id = Json.str(m, "id", "", 48).replaceAll("[^A-Za-z0-9_.:-]", "");
        // The kind is not checked against the constants here; any string up to 16 characters
        // passes.
        e.kind = Json.str(m, "k", "", 16);
        e.obj = Json.str(m, "o", "", 24);
        e.by = Json.str(m, "by", "", 30);
        e.team = Json.integer(m, "tm", 0, 0, 2);
        e.method = Json.integer(m, "m", M_MANUAL, M_MANUAL, M_ORGANIZER);
        e.code = Json.str(m, "code", null, 40);
        e.reached = Json.bool(m, "reached", false);
        double acc = Json.num(m, "acc", Double.NaN);
        // Negative values or values from 100000 up become NaN. A missing value stays NaN because
        // NaN comparisons are false.
        e.accuracy = (acc < 0 || acc >= 100000) ? Double.NaN : acc;
        e.on = Json.bool(m, "on", false);
        // 0 when absent.
        e.time = Json.lng(m, "t", 0);
        return e;
    }
}
