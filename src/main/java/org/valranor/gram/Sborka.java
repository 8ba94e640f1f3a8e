package org.valranor.gram;

/**
 * Признак сборки для Google Play.
 *
 * {@code static final}: ветви по этой константе компилятор убирает.
 */
final class Sborka {
    /**
     * Inlined at compile time, so every class reading it must be rebuilt after a change.
     */
    static final boolean PLAY = false;

    private Sborka() {
    }
}
