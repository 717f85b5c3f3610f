/** An entry of a theme's sprite remap table: sprite from is drawn as sprite to. */
final class Effect {
    /**
     * One remap entry, read as sprite from drawn as sprite to.
     */
    int from, to;
}
