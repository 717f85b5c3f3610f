/**
 * A widget of the menu, dialog and result screens: type 0 is a label or button, 1 a list or
 * carousel, 2 a value slider. values holds the per-type data (list: item count, cyclic flag,
 * target and animation state; slider: min, max, axis, value, shown value, time of change).
 */
final class Sprite {
    /**
     * The tests look widgets up by id and tap the middle using width and height.
     */
    int type, id, index, align, anchor, x, y, baseX, baseY, width, height, flags;
    int state, stateTime, frame, dragStartX, dragStartY, velocityX, velocityY;
    String text;
    /**
     * How values is read depends on type, as laid out above.
     */
    int[] values, stateTimes;
    boolean draggableX, draggableY, visible, dragging, interactive, fixed, active, inverted;
}
