// Stand-in for the host program that loads com.prilavia.tools.SmaConfigToolPlugin: a plain command
// loop with just what the plugin needs (command registration and plugin loading).
package com.prilavia.tools.interactive;

import com.prilavia.config.Config;
import com.prilavia.config.IConfigRepository;
import com.prilavia.tools.interactive.commands.Command;
import com.prilavia.trace.Tracer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * An interactive tool: reads command lines from standard input and runs the registered command
 * whose keywords hold the first word, passing the other words as its arguments.
 * <p>
 * Usage: <code>java com.prilavia.tools.interactive.InteractiveTool &lt;pluginClassName&gt;</code>.
 * The plugin class is loaded through its static
 * <code>create(InteractiveTool, IConfigRepository, Tracer)</code>, which registers its commands.
 */
public class InteractiveTool {
    private final LinkedHashMap<String, Command> commands = new LinkedHashMap<String, Command>();

    /**
     * Registers a command under each of its keywords. A keyword registered again is taken over by
     * the later command.
     *
     * @param command
     *      The command.
     */
    public void registerCommand(Command command) {
        for (String keyword : command.keywords()) {
            commands.put(keyword, command);
        }
    }

    /**
     * Reads and runs commands until the end of the input. <code>help</code> prints the help of
     * every command, <code>help &lt;keyword&gt;</code> that of one command. A failing command is
     * reported and the loop goes on.
     */
    private void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            if (words[0].equals("help")) {
                help(args);
                continue;
            }
            Command command = commands.get(words[0]);
            if (command == null) {
                System.out.println("Unknown command '" + words[0] + "'. Type 'help' for the list of commands.");
                continue;
            }
            try {
                command.run(args);
            } catch (Exception e) {
                System.out.println("Command '" + words[0] + "' failed [" + e + "]");
            }
        }
    }

    private void help(String[] args) {
        if (args.length == 0) {
            for (Command command : new LinkedHashSet<Command>(commands.values())) {
                command.help();
            }
        } else {
            for (String keyword : args) {
                Command command = commands.get(keyword);
                if (command != null) {
                    command.help();
                } else {
                    System.out.println("Unknown command '" + keyword + "'.");
                }
            }
        }
    }

    /**
     * Loads the plugin named on the command line into a new tool, then runs commands read from
     * standard input.
     *
     * @param args
     *      The plugin class name.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java " + InteractiveTool.class.getName() + " <pluginClassName>");
            System.exit(2);
        }
        InteractiveTool tool = new InteractiveTool();
        try {
            Class.forName(args[0])
                    .getMethod("create", InteractiveTool.class, IConfigRepository.class, Tracer.class)
                    .invoke(null, tool, Config.getRepository(), Tracer.get("nv.tools"));
        } catch (InvocationTargetException e) {
            System.err.println("Failed to load plugin '" + args[0] + "' [" + e.getCause() + "]");
            System.exit(1);
        } catch (ReflectiveOperationException e) {
            System.err.println("Failed to load plugin '" + args[0] + "' [" + e + "]");
            System.exit(1);
        }
        tool.run(new BufferedReader(new InputStreamReader(System.in)));
    }
}
