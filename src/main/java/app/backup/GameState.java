package app.backup;

import java.io.File;

/**
 * The file whose JSON holds the flag that RefreshFlagTask reads. Nothing in this tree sets it.
 */
public final class GameState {
    public static File refreshFile;

    private GameState() {
    }
}
