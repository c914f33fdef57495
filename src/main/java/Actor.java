/*
 * One of the three lanes of a layout, used by boss variants 1 and 5. box is the lane's rectangle:
 * [0] and [1] its position, [2] and [3] its size, [4] to [7] the area it may slide in. target is
 * the slide state that startSlide and stepSlide run: [0,1] start, [2,3] end, [4,5] current
 * position, [6] elapsed and [7] total milliseconds. An inactive lane counts timer up to 3000 ms
 * and then slides again.
 */
public final class Actor {
    public int[] box = new int[8];
    public int[] target = new int[8];
    /**
     * A new lane slides at once; only a hit on its cells stops it.
     */
    public boolean active = true;
    public int timer;

    /**
     * setupLayout passes null; the argument is not used.
     */
    public Actor(Object unused) {
    }
}
