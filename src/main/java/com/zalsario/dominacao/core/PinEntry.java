/*
 * Holds the digits typed so far for a numeric PIN whose target length stays between 4 and 8.
 * press, backspace and clear edit the buffer, and isComplete reports when it reaches the target.
 * isValidPin checks a whole string against the same bounds without needing an instance.
 */
package com.zalsario.dominacao.core;

/** Estado da digitação de um PIN numérico. */
public final class PinEntry
{
    public static final int MIN_LENGTH = 4;
    public static final int MAX_LENGTH = 8;

    private final StringBuilder digits = new StringBuilder(MAX_LENGTH);
    private int length;

    public PinEntry(int length)
    {
        setLength(length);
    }

    public void setLength(int length)
    {
        // Example: 2 becomes 4 and 12 becomes 8. Shrinking the length also cuts off extra typed
        // digits, so count never exceeds length.
        this.length = Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, length));
        if (digits.length() > this.length) digits.setLength(this.length);
    }

    public boolean press(char digit)
    {
        // A non-digit, or a press when the buffer is full, is rejected and leaves the buffer
        // unchanged.
        if (digit < '0' || digit > '9' || digits.length() >= length) return false;
        digits.append(digit);
        return true;
    }

    public void backspace()
    {
        if (digits.length() > 0) digits.setLength(digits.length() - 1);
    }

    public void clear()
    {
        digits.setLength(0);
    }

    public boolean isComplete()
    {
        return digits.length() == length;
    }

    public int count()
    {
        return digits.length();
    }

    public int length()
    {
        return length;
    }

    public String value()
    {
        return digits.toString();
    }

    /** Mantém a largura estável mesmo antes de o utilizador digitar o último algarismo. */
    public String masked()
    {
        StringBuilder out = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++)
        {
            if (i > 0) out.append(' ');
            // Example: with length 4 and two digits typed, the result is "● ● ○ ○".
            out.append(i < digits.length() ? '●' : '○');
        }
        return out.toString();
    }

    public static boolean isValidPin(String value)
    {
        if (value == null || value.length() < MIN_LENGTH || value.length() > MAX_LENGTH) return false;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }
}
