// Stand-in for the host program that loads com.prilavia.tools.SmaConfigToolPlugin: the interactive
// tool's command base class, reduced to what the plugin uses.
package com.prilavia.tools.interactive.commands;

/**
 * A command of the interactive tool.
 */
public abstract class Command {

    /**
     * Runs the command. Output goes to standard output.
     *
     * @param args
     *      The words that followed the keyword on the command line.
     * @throws Exception
     *      If the command fails; the tool reports it and reads the next command.
     */
    public abstract void run(String[] args) throws Exception;

    /**
     * Prints the help for this command to standard output.
     */
    public abstract void help();

    /**
     * Returns the keywords that invoke this command.
     *
     * @return The keywords.
     */
    public abstract String[] keywords();
}
