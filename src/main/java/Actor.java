/** An ambient object of a theme: falling foes, a flock of flyers or a fly-by object. */
final class Actor {
    /**
     * Mutable int fields, all zero until the game sets them.
     */
    int x, y, kind, speed, driftX, period, lastSway, travelled;
}
