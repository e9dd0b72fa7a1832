package com.zalsario.dominacao;

/**
 * Sabor do APK entregue.
 */
public final class Flavor {

    public static final boolean MODERN = true;
    public static final String NAME = "Modern";

    private Flavor() {
    }
}
