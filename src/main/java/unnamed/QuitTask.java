/*
 * A Task whose execute asks the shared GameEngine instance to quit the game.
 */
package unnamed;

public final class QuitTask extends Task {
    @Override
    public final void execute() throws Exception {
        GameEngine.instance.quitGame();
    }
}
