/*
 * Byte column and row (each -128 to 127) plus state, distance, estimate and parent fields,
 * starting at zero or null.
 */
package jdev;

final class Slot {
    byte col;
    byte row;
    byte state = 0;
    int distance = 0;
    int estimate = 0;
    Slot parent = null;

    public Slot(PathFinder finder, Slot pred, byte col, byte row) {
        this.col = col;
        this.row = row;
    }
}
