package com.zalsario.dominacao.core.mission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON mínimo em JVM pura: objetos viram {@code Map<String,Object>} (ordem de inserção), arrays
 * viram {@code List<Object>}, números viram {@link Double}.
 *
 * Entrada vinda de arquivo ou da rede não é confiável: {@link #parseObject} tem teto de tamanho e
 * de aninhamento, e qualquer defeito sai como {@link Error} — nunca outra exceção. Os getters
 * devolvem o padrão para chave ausente ou valor de outro tipo, e limitam tamanho e faixa.
 */
public final class Json {

    /** Profundidade máxima de objetos/arrays aninhados aceita na leitura. */
    private static final int MAX_DEPTH = 64;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** JSON inválido. A mensagem vai para o usuário. */
    public static final class Error extends RuntimeException {
        public Error(String message) { super(message); }
    }

    private Json() { }

    /** Objeto vazio que preserva a ordem de inserção (a ordem sai igual no texto). */
    public static Map<String, Object> map() { return new LinkedHashMap<>(); }

    // ---------- escrita ----------

    /**
     * Texto compacto numa linha só: quebras de linha e caracteres de controle saem escapados, pois o
     * protocolo Wi-Fi manda um JSON por linha. Número inteiro sai sem fração (1.0 vira "1");
     * NaN e infinito, que o JSON não tem, saem como null.
     */
    public static String write(Object value) {
        StringBuilder sb = new StringBuilder(256);
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else if (v instanceof Boolean) {
            sb.append(((Boolean) v).booleanValue() ? "true" : "false");
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // Integral values below 2^53 print as a plain integer, so a millisecond time such as
            // 1.7E12 goes out as 1700000000000 rather than in exponent form.
            if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) sb.append((long) d);
            else sb.append(Double.toString(d));
        } else if (v instanceof Number) {
            sb.append(((Number) v).longValue());
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else {
            throw new IllegalArgumentException("tipo sem forma JSON: " + v.getClass().getName());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append("\\u00").append(HEX[c >> 4]).append(HEX[c & 0xf]);
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    // ---------- leitura ----------

    /**
     * Lê um texto cujo topo é um objeto. Texto maior que {@code maxChars}, malformado, com
     * aninhamento fundo demais ou com algo depois do objeto lança {@link Error}.
     */
    public static Map<String, Object> parseObject(String text, int maxChars) {
        if (text == null) throw new Error("JSON vazio");
        if (text.length() > maxChars) throw new Error("texto grande demais");
        Parser p = new Parser(text);
        p.skipSpace();
        // A leading byte-order mark, as some editors save, is skipped.
        if (p.pos < text.length() && text.charAt(p.pos) == '\uFEFF') { p.pos++; p.skipSpace(); }
        if (p.pos >= text.length() || text.charAt(p.pos) != '{') throw new Error("JSON inválido: esperado um objeto");
        Map<String, Object> out = p.object(0);
        p.skipSpace();
        if (p.pos != text.length()) throw new Error("JSON inválido: texto depois do fim");
        return out;
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) { this.s = s; }

        Error bad() { return new Error("JSON inválido (posição " + pos + ")"); }

        void skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') pos++; else break;
            }
        }

        Object value(int depth) {
            skipSpace();
            if (pos >= s.length()) throw bad();
            char c = s.charAt(pos);
            if (c == '{') return object(depth);
            if (c == '[') return array(depth);
            if (c == '"') return string();
            if (c == '-' || (c >= '0' && c <= '9')) return number();
            if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (s.startsWith("null", pos)) { pos += 4; return null; }
            throw bad();
        }

        Map<String, Object> object(int depth) {
            if (depth >= MAX_DEPTH) throw new Error("JSON aninhado demais");
            pos++;   // '{'
            Map<String, Object> m = map();
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == '}') { pos++; return m; }
            while (true) {
                skipSpace();
                if (pos >= s.length() || s.charAt(pos) != '"') throw bad();
                String key = string();
                skipSpace();
                if (pos >= s.length() || s.charAt(pos) != ':') throw bad();
                pos++;
                // A repeated key keeps the last value.
                m.put(key, value(depth + 1));
                skipSpace();
                if (pos >= s.length()) throw bad();
                char c = s.charAt(pos++);
                if (c == '}') return m;
                if (c != ',') { pos--; throw bad(); }
            }
        }

        List<Object> array(int depth) {
            if (depth >= MAX_DEPTH) throw new Error("JSON aninhado demais");
            pos++;   // '['
            List<Object> l = new ArrayList<>();
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == ']') { pos++; return l; }
            while (true) {
                l.add(value(depth + 1));
                skipSpace();
                if (pos >= s.length()) throw bad();
                char c = s.charAt(pos++);
                if (c == ']') return l;
                if (c != ',') { pos--; throw bad(); }
            }
        }

        String string() {
            pos++;   // '"'
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw bad();
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                // Raw control characters are not allowed inside a JSON string.
                if (c < 0x20) { pos--; throw bad(); }
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) throw bad();
                char e = s.charAt(pos++);
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': {
                        if (pos + 4 > s.length()) throw bad();
                        int cp = 0;
                        for (int i = 0; i < 4; i++) {
                            int d = Character.digit(s.charAt(pos++), 16);
                            if (d < 0) throw bad();
                            cp = cp * 16 + d;
                        }
                        // Surrogate pairs arrive as two escapes and are joined simply by appending
                        // both halves.
                        sb.append((char) cp);
                        break;
                    }
                    default: pos--; throw bad();
                }
            }
        }

        Double number() {
            int start = pos;
            if (s.charAt(pos) == '-') pos++;
            // Grammar: -?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)? ; "01" or "1." are refused.
            if (pos < s.length() && s.charAt(pos) == '0') pos++;
            else if (digits() == 0) throw bad();
            if (pos < s.length() && s.charAt(pos) == '.') { pos++; if (digits() == 0) throw bad(); }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
                if (digits() == 0) throw bad();
            }
            double d = Double.parseDouble(s.substring(start, pos));
            if (Double.isInfinite(d)) throw new Error("JSON inválido: número fora da faixa");
            return d;
        }

        private int digits() {
            int n = 0;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') { pos++; n++; }
            return n;
        }
    }

    // ---------- getters tolerantes ----------

    /** Texto (cortado em {@code maxLen}); {@code def} se ausente ou não for texto. */
    public static String str(Map<?, ?> m, String key, String def, int maxLen) {
        Object v = m.get(key);
        if (!(v instanceof String)) return def;
        String s = (String) v;
        if (s.length() <= maxLen) return s;
        // The cut never leaves half of a surrogate pair at the end.
        int end = maxLen > 0 && Character.isHighSurrogate(s.charAt(maxLen - 1)) ? maxLen - 1 : maxLen;
        return s.substring(0, Math.max(0, end));
    }

    /** Inteiro limitado a [min,max] (parte fracionária descartada); {@code def} se ausente ou não numérico. */
    public static int integer(Map<?, ?> m, String key, int def, int min, int max) {
        Object v = m.get(key);
        if (!(v instanceof Number)) return def;
        double d = ((Number) v).doubleValue();
        if (Double.isNaN(d)) return def;
        // Clamped as a double first, so huge values cannot overflow the int cast.
        if (d <= min) return min;
        if (d >= max) return max;
        return (int) d;
    }

    /** Inteiro longo (parte fracionária descartada); {@code def} se ausente ou não numérico. */
    public static long lng(Map<?, ?> m, String key, long def) {
        Object v = m.get(key);
        if (!(v instanceof Number)) return def;
        if (v instanceof Long || v instanceof Integer) return ((Number) v).longValue();
        double d = ((Number) v).doubleValue();
        return Double.isNaN(d) ? def : (long) d;
    }

    /** Número; {@code def} se ausente ou não numérico. */
    public static double num(Map<?, ?> m, String key, double def) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    /** Booleano; {@code def} se ausente ou não booleano. */
    public static boolean bool(Map<?, ?> m, String key, boolean def) {
        Object v = m.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /** Objeto aninhado; null se ausente ou não for objeto. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /** Array; lista vazia (imutável) se ausente ou não for array — nunca null. */
    @SuppressWarnings("unchecked")
    public static List<Object> list(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Object>) v : Collections.emptyList();
    }
}
