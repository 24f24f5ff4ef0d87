// Stand-in for the host program that loads com.prilavia.tools.SmaConfigToolPlugin: the interactive
// tool's annotation driven command, reduced to what the plugin uses.
package com.prilavia.tools.interactive.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A command described by annotations: {@link Command} on the class gives its keywords and
 * description, and {@link Argument} on String fields gives its positional arguments. Running it
 * binds the arguments to those fields and then calls {@link #execute()}.
 */
public abstract class AnnotatedCommand extends com.prilavia.tools.interactive.commands.Command {

    /**
     * Describes an annotated command.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Command {
        String[] keywords();

        String description();
    }

    /**
     * Describes a positional argument, bound to the annotated String field.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Argument {
        String name();

        int position();

        boolean required();

        String description();
    }

    /**
     * Runs the command once its arguments are bound.
     *
     * @throws Exception
     *      If the command fails.
     */
    public abstract void execute() throws Exception;

    /**
     * Binds the arguments to the {@link Argument} fields by position and calls {@link #execute()}.
     * A missing required argument or an extra argument prints a syntax error with the usage line
     * instead. Optional arguments not given, and arguments given as the word <code>null</code>, are
     * set to null.
     */
    @Override
    public final void run(String[] args) throws Exception {
        List<Field> fields = arguments();
        if (args.length > fields.size()) {
            System.out.println("Syntax error: too many arguments. Usage: " + usage(fields));
            return;
        }
        for (Field field : fields) {
            Argument argument = field.getAnnotation(Argument.class);
            if (argument.position() < args.length) {
                field.set(this, args[argument.position()].equals("null") ? null : args[argument.position()]);
            } else if (argument.required()) {
                System.out.println("Syntax error: missing argument <" + argument.name() + ">. Usage: " + usage(fields));
                return;
            } else {
                field.set(this, null);
            }
        }
        execute();
    }

    @Override
    public final void help() {
        List<Field> fields = arguments();
        System.out.println(String.join(", ", keywords()));
        System.out.println("  " + description().description());
        System.out.println("  Usage: " + usage(fields));
        for (Field field : fields) {
            Argument argument = field.getAnnotation(Argument.class);
            System.out.println("    " + argument.name() + (argument.required() ? "" : " (optional)") + ": " + argument.description());
        }
    }

    @Override
    public final String[] keywords() {
        return description().keywords();
    }

    private Command description() {
        Command command = getClass().getAnnotation(Command.class);
        if (command == null) {
            throw new IllegalStateException(getClass().getName() + " has no @AnnotatedCommand.Command annotation");
        }
        return command;
    }

    /**
     * Returns the argument fields of this command's class and its superclasses, by position.
     */
    private List<Field> arguments() {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = getClass(); c != AnnotatedCommand.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Argument.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        fields.sort(Comparator.comparingInt(field -> field.getAnnotation(Argument.class).position()));
        return fields;
    }

    private String usage(List<Field> fields) {
        StringBuilder sb = new StringBuilder(keywords()[0]);
        for (Field field : fields) {
            Argument argument = field.getAnnotation(Argument.class);
            sb.append(argument.required() ? " <" : " [<").append(argument.name()).append(argument.required() ? ">" : ">]");
        }
        return sb.toString();
    }
}
