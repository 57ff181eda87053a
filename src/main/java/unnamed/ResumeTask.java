/*
 * A Task whose execute asks the shared GameEngine instance to resume the game.
 */
package unnamed;

public final class ResumeTask extends Task {
    @Override
    public final void execute() throws Exception {
        GameEngine.instance.resumeGame();
    }
}
