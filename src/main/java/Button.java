/** A key binding of the current screen: key code or key group keyCode gives widget spriteId action action. */
final class Button {
    /**
     * One key code or group bound to one widget and one action.
     */
    int spriteId, keyCode, action;
}
