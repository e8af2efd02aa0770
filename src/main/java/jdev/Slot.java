package jdev;

final class Slot {
    byte col;
    byte row;
    byte flag = 0;
    int count = 0;
    int value = 0;
    Slot next = null;

    public Slot(PathFinder finder, Slot pred, byte col, byte row) {
        this.col = col;
        this.row = row;
    }
}
