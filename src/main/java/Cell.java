/** A platform: position, kind and state bits in flags, the item offset or swing in param. */
final class Cell {
    /**
     * ClimbTest sets flags and y directly and reads flag bit 0x80.
     */
    int x, y, flags, speedX, param, timer;
}
