/*
 * Single no-argument, no-result operation implemented by the UI action classes.
 */
package nl.peldarex.tools.mlexplorer.actions;

public interface Command {
    public void execute();
}
