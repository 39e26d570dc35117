/*
 * Stand-in for Google's code scanner: holds the main-thread executor (a) that the bridge hands to
 * the task's listeners.
 */
package l0;

import O.n_2;

public final class l_2 {
    public static final n_2 a = new n_2();

    private l_2() {
    }
}
