/*
 * Adds commands to an interactive tool for editing messaging configuration held in a config
 * repository: messaging providers, message buses and their channels, encoding types and view
 * factories. The static create method builds the plugin, which registers each command object with
 * the tool and then fills four in-memory tables from the repository. Each command checks its
 * argument count, looks up its target in a table and writes the change through the repository.
 * Create and delete commands update the table only after the repository call succeeds, while bus
 * and channel edits change the in-memory bus descriptor and then save the whole bus. Outcomes go
 * to the tracer; syntax errors and help text go to standard output.
 */
package com.prilavia.tools;

import com.prilavia.config.IConfigRepository;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageEncodingTypeDescriptor;
import com.prilavia.sma.MessageViewFactoryDescriptor;
import com.prilavia.sma.MessagingProviderDescriptor;
import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.tools.interactive.commands.Command;
import com.prilavia.trace.Tracer;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Holds the repository, the tracer and four name-keyed descriptor tables. Every inner command
 * class reads and changes them through the enclosing instance. The constructor is private, so
 * instances come only from create.
 */
public class SmaConfigToolPlugin {

    /**
     * Repository behind every load, save and delete in this class. The tables below hold what it
     * returned at construction, plus the changes these commands made afterwards.
     */
    private final IConfigRepository repo;

	/**
	 * Receives all progress, success, warning and failure messages. Only syntax errors, help text
	 * and list output bypass it and go to standard output.
	 */
	private final Tracer tracer;
	// provider, encoding type and view factory tables are keyed by lower-cased name
	private final LinkedHashMap<String, MessagingProviderDescriptor> providers;
	/**
	 * Keyed by the bus name exactly as loaded or typed, so bus lookups are case-sensitive: a bus
	 * saved as 'Orders' is not found by 'orders'.
	 */
	private final LinkedHashMap<String, MessageBusDescriptor> buses;
	private final LinkedHashMap<String, MessageEncodingTypeDescriptor> encodingTypes;
    /**
     * Like the other tables this is a LinkedHashMap, so the list commands print entries in the
     * order they were put in. That is load order first, then creations made during the session.
     */
    private final LinkedHashMap<String, MessageViewFactoryDescriptor> viewFactories;

    /**
     * The commands are registered before the tables exist. This works because a command reads the
     * tables only inside its run or execute method, not when it is constructed. Each table field
     * is assigned just before its init method, which must come second because it calls clear on
     * that field. An exception from any loadAll call propagates out of create, and no plugin is
     * returned.
     */
    private SmaConfigToolPlugin(InteractiveTool interactiveTool, IConfigRepository repo, Tracer tracer) throws Exception {
        this.tracer = tracer;
        this.repo = repo;
        
        // The bus, localization and channel commands are inner classes, so all of them share this
        // instance's bus table and repository.
        interactiveTool.registerCommand(new CreateBusProvider());
        interactiveTool.registerCommand(new ListBusProviders());
        interactiveTool.registerCommand(new DeleteBusProvider());
        interactiveTool.registerCommand(new CreateBus());
        interactiveTool.registerCommand(new ListBuses());
        interactiveTool.registerCommand(new DeleteBus());
        interactiveTool.registerCommand(new LocalizeBus());
        interactiveTool.registerCommand(new UnlocalizeBus());
        interactiveTool.registerCommand(new AddChannel());
        interactiveTool.registerCommand(new RemoveChannel());
        interactiveTool.registerCommand(new DeleteChannel());
        interactiveTool.registerCommand(new SetChannelId());
        interactiveTool.registerCommand(new SetChannelQos());
        interactiveTool.registerCommand(new SetChannelKey());
        interactiveTool.registerCommand(new SetChannelFilter());
        
        interactiveTool.registerCommand(new CreateEncodingType());
        interactiveTool.registerCommand(new ListEncodingTypes());
        interactiveTool.registerCommand(new DeleteEncodingType());
        
        interactiveTool.registerCommand(new CreateViewFactory());
        interactiveTool.registerCommand(new ListViewFactories());
        interactiveTool.registerCommand(new DeleteViewFactory());
        
        // Providers load before buses, but nothing here checks a loaded bus's Provider property
        // against this table; only bus_localize checks it.
        this.providers = new LinkedHashMap<String, MessagingProviderDescriptor>();
        initProviderDescriptorTable();
        
        this.buses = new LinkedHashMap<String, MessageBusDescriptor>();
        initBusDescriptorTable();
        
        this.encodingTypes = new LinkedHashMap<String, MessageEncodingTypeDescriptor>();
        initEncodingTypeDescriptorTable();

        this.viewFactories = new LinkedHashMap<String, MessageViewFactoryDescriptor>();
        initViewFactoryDescriptorTable();
    }

    /**
     * Rebuilds the provider table from the repository and logs each name. The key is the
     * lower-cased provider name, so stored providers named 'Main' and 'MAIN' collapse into one
     * entry, and the one iterated last wins.
     */
    private final void initProviderDescriptorTable() throws Exception {
        tracer.log("Loading configured messaging providers...", Tracer.Level.INFO);
        this.providers.clear();

        Set<MessagingProviderDescriptor> providerSet = MessagingProviderDescriptor.loadAll(repo);
        // An empty set only changes the log message; the table stays empty after the clear above.
        if (providerSet.size() > 0) {
            Iterator <MessagingProviderDescriptor> iterator = providerSet.iterator();
            while (iterator.hasNext()) {
                MessagingProviderDescriptor provider = iterator.next();
                tracer.log("...." + provider.getName().toLowerCase(), Tracer.Level.INFO);
                // The descriptor keeps its stored name, so the list command can show a mixed-case
                // name under a lower-cased key.
                this.providers.put(provider.getName().toLowerCase(), provider);
            }
        } else {
            tracer.log("....No configured providers", Tracer.Level.INFO);
        }
    }

    private final void initBusDescriptorTable() throws Exception {
        tracer.log("Loading configured buses...", Tracer.Level.INFO);
        this.buses.clear();

        // The second argument is null here and in every bus save in this class; its meaning is
        // defined by MessageBusDescriptor.
        Set<MessageBusDescriptor> busSet = MessageBusDescriptor.loadAll(repo, null);
        if (busSet.size() > 0) {
            Iterator<MessageBusDescriptor> iterator = busSet.iterator();
            while (iterator.hasNext()) {
                MessageBusDescriptor bus = iterator.next();
                tracer.log("...." + bus.getName(), Tracer.Level.INFO);
                // Unlike the other three tables the key is not lower-cased, which is why every bus
                // command looks names up exactly as typed.
                this.buses.put(bus.getName(), bus);
            }
        } else {
            tracer.log("....No configured buses", Tracer.Level.INFO);
        }
    }

    /**
     * Follows the provider pattern, but loadAll returns a map and only its values are used. The
     * table is rekeyed by lower-cased descriptor name rather than by that map's own keys.
     */
    private final void initEncodingTypeDescriptorTable() throws Exception {
        tracer.log("Loading configured encoding types...", Tracer.Level.INFO);
        this.encodingTypes.clear();

        Collection<MessageEncodingTypeDescriptor> encodingTypeCollection = MessageEncodingTypeDescriptor.loadAll(repo).values();
        if (encodingTypeCollection.size() > 0) {
            Iterator<MessageEncodingTypeDescriptor> iterator = encodingTypeCollection.iterator();
            while (iterator.hasNext()) {
                MessageEncodingTypeDescriptor encodingType = iterator.next();
                tracer.log("...." + encodingType.getName().toLowerCase(), Tracer.Level.INFO);
                this.encodingTypes.put(encodingType.getName().toLowerCase(), encodingType);
            }
        } else {
            tracer.log("....No configured encoding types", Tracer.Level.INFO);
        }
    }
    
    /**
     * Loads view factories the same way as encoding types, rekeyed by lower-cased descriptor name.
     */
    private final void initViewFactoryDescriptorTable() throws Exception {
        tracer.log("Loading configured view factories...", Tracer.Level.INFO);
        this.viewFactories.clear();

        Collection<MessageViewFactoryDescriptor> viewFactoryCollection = MessageViewFactoryDescriptor.loadAll(repo).values();
        if (viewFactoryCollection.size() > 0) {
            Iterator<MessageViewFactoryDescriptor> iterator = viewFactoryCollection.iterator();
            while (iterator.hasNext()) {
                MessageViewFactoryDescriptor viewFactory = iterator.next();
                tracer.log("...." + viewFactory.getName().toLowerCase(), Tracer.Level.INFO);
                this.viewFactories.put(viewFactory.getName().toLowerCase(), viewFactory);
            }
        } else {
            tracer.log("....No configured view factories", Tracer.Level.INFO);
        }
    }
    
    
    /**
     * Handles bus_provider_create with exactly two arguments, a provider name and a provider class
     * name. Any other count prints the syntax line and changes nothing.
     */
    public final class CreateBusProvider extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 2) {
                System.out.println("Syntax error: bus_provider_create <providerName> <providerClassName>");
            } else {
                doCreate(args[0], args[1]);
            }
        }
        
        /**
         * Refuses a name already in the table, compared case-insensitively, so 'Main' is rejected
         * when 'main' exists. The descriptor is created under the lower-cased name, so the stored
         * name is lower-case as well.
         */
        public final void doCreate(String providerName, String providerClassName) {
            if (providers.get(providerName.toLowerCase()) == null) {
                tracer.log("Creating new messaging provider '" + providerName + "'...", Tracer.Level.INFO);
                try {
                    MessagingProviderDescriptor provider = MessagingProviderDescriptor.create(providerName.toLowerCase(), providerClassName);
                    // Saved before the put below. If create or save throws, the table is unchanged
                    // and the catch logs the failure at SEVERE.
                    provider.save(repo);
                    providers.put(providerName.toLowerCase(), provider);
                    tracer.log("Success.", Tracer.Level.INFO);
                } catch (Exception e) {
                    tracer.log("Failed to create bus provider '" + providerName + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("messaging provider '" + providerName + "' cannot be created because it already exists.", Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("bus_provider_create");
            System.out.println("  Creates a new messaging provider in the repository");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "bus_provider_create" };
        }
    }

    /**
     * Handles bus_providers, which takes no arguments.
     */
    public final class ListBusProviders extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 0) {
                System.out.println("Syntax error: bus_providers");
            } else {
                doList();
            }
        }
        
        /**
         * Prints each provider as its name followed by the descriptor's own string form. An empty
         * table is reported through the tracer instead of printed.
         */
        public final void doList() {
            if (providers.size() > 0) {
                Iterator<String> iterator = providers.keySet().iterator();
                while (iterator.hasNext()) {
                    // The keys are already lower-cased, so lower-casing again finds the same
                    // entry.
                    MessagingProviderDescriptor provider = providers.get(iterator.next().toLowerCase());
                    System.out.println("  " + provider.getName() + " - " + provider);
                }
            } else {
                tracer.log("No messaging providers in repository.", Tracer.Level.INFO);
            }
        }

        @Override
        public final void help() {
            System.out.println("bus_providers");
            System.out.println("  Lists the messaging providers in the repository.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "bus_providers" };
        }
    }

    /**
     * Handles bus_provider_delete with one provider name, matched case-insensitively.
     */
    public final class DeleteBusProvider extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 1) {
                System.out.println("Syntax error: bus_provider_delete <providerName>");
            } else {
                doDelete(args[0]);
            }
        }
        
        /**
         * Deletes from the repository first and removes the table entry only if that succeeds.
         * After a failed delete the provider is still listed and can be retried.
         */
        public final void doDelete(String providerName) {
            MessagingProviderDescriptor provider = providers.get(providerName.toLowerCase());
            if (provider != null) {
                tracer.log("Deleting messaging provider '" + provider.getName() + "'...", Tracer.Level.INFO);
                try {
                    provider.delete(repo);
                    providers.remove(providerName.toLowerCase());
                    tracer.log("Success.", Tracer.Level.INFO);
                } catch (Exception e) {
                    tracer.log("Failed to delete messaging provider '" + provider.getName() + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("messaging provider '" + providerName + "' cannot be deleted because it does not exist.", Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("bus_provider_delete");
            System.out.println("  Deletes a messaging provider from the repository.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "bus_provider_delete" };
        }
    }

    /**
     * Handles bus_create with one bus name; the name keeps its case.
     */
    public final class CreateBus extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 1) {
                System.out.println("Syntax error: bus_create <busName>");
            } else {
                doCreate(args[0]);
            }
        }
        
        /**
         * An existing bus with exactly the same name is reported at INFO and left unchanged. A
         * differently-cased name counts as a new bus.
         */
        public final void doCreate(String busName) {
            if (buses.get(busName) == null) {
                tracer.log("Creating new message bus '" + busName + "'...", Tracer.Level.INFO);
                try {
                    MessageBusDescriptor bus = MessageBusDescriptor.create(busName);
                    // The save comes before the put, so a failed save leaves no table entry for
                    // the new bus.
                    bus.save(repo, null);
                    buses.put(busName, bus);
                    tracer.log("Success.", Tracer.Level.INFO);
                } catch (Exception e) {
                    tracer.log("Failed to create bus '" + busName + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("Bus '" + busName + "' already exists.", Tracer.Level.INFO);
            }
        }

        @Override
        public final void help() {
            System.out.println("bus_create");
            System.out.println("  Creates a new message bus in the repository");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "bus_create" };
        }
    }

    /**
     * Handles buses, which takes no arguments.
     */
    public final class ListBuses extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 0) {
                System.out.println("Syntax error: buses");
            } else {
                doList();
            }
        }
        
        /**
         * Prints each bus, then each of its channels on its own line, or a placeholder when the
         * bus has none. A blank line follows the last bus.
         */
        public final void doList() {
            if (buses.size() > 0) {
                Iterator<String> iterator = buses.keySet().iterator();
                while (iterator.hasNext()) {
                    MessageBusDescriptor bus = buses.get(iterator.next());
                    // Channels come from the descriptor held in the table, so the listing reflects
                    // edits made in this session, whether or not they were saved.
                    Set<MessageChannelDescriptor> channels = bus.getChannels();
                    Iterator<MessageChannelDescriptor> channelIterator = channels.iterator();
                    System.out.println("\n  Bus " + bus);
                    if (channels.size() > 0) {
                        while (channelIterator.hasNext()) {
                            System.out.println("  ....Channel " + channelIterator.next());
                        }
                    } else {
                        System.out.println("  ....<no channels>");
                    }
                }
                System.out.println("");
            } else {
                tracer.log("No buses in repository.", Tracer.Level.INFO);
            }
        }

        @Override
        public final void help() {
            System.out.println("buses, buses");
            System.out.println("  Lists the message buses in the repository.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "buses" };
        }
    }

    /**
     * Handles bus_delete with one bus name, matched exactly.
     */
    public final class DeleteBus extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 1) {
                System.out.println("Syntax error: bus_delete <busName>");
            } else {
                doDelete(args[0]);
            }
        }
        
        /**
         * Same order as provider deletion: repository first, table second, so a failed delete
         * keeps the bus listed. This method does not delete the bus's channels itself.
         */
        public final void doDelete(String busName) {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                tracer.log("Deleting message bus '" + bus.getName() + "'...", Tracer.Level.INFO);
                try {
                    bus.delete(repo);
                    buses.remove(busName);
                    tracer.log("Success.", Tracer.Level.INFO);
                } catch (Exception e) {
                    tracer.log("Failed to delete bus '" + bus.getName() + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("Bus '" + busName + "' cannot be deleted because it does not exist.", Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("bus_delete");
            System.out.println("  Deletes a message bus from the repository.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "bus_delete" };
        }
    }

    /**
     * Handles bus_localize with a bus name, a descriptor string and an optional third word.
     */
    public final class LocalizeBus extends Command {
        @Override
        public final void run(String[] args) {
            if ((args.length != 2) && (args.length != 3)) {
                System.out.println("Syntax error: bus_localize <busName> <descriptorStr> [force]");
            } else {
                // With three arguments, force is true only if the third word is 'force' in any
                // case. For example, 'bus_localize b1 <descriptor> FORCE' forces, while
                // 'bus_localize b1 <descriptor> yes' runs with force false.
                doSet(args[0], args[1], args.length == 2 ? false : args[2].equalsIgnoreCase("force"));
            }
        }
        
        /**
         * Replaces the bus's provider configuration with one built from descriptorStr, then saves
         * the bus. Unless forced, the 'Provider' property of the new config must name a provider
         * in the table, compared case-insensitively. Otherwise the old config is restored and
         * nothing is saved.
         */
        public final void doSet(String busName, String descriptorStr, boolean force) {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                tracer.log("Localizing message bus '" + bus.getName() + "' using '" + descriptorStr + "' (force=" + force + ")...", Tracer.Level.INFO);
                // The existing provider config is cleared first so that properties from an
                // earlier localization do not survive alongside the new descriptor string. It is
                // put back if the localization is refused or fails.
                Properties previous = (Properties)bus.getProviderConfig().clone();
                try {
                    bus.getProviderConfig().clear();
                    bus.setProviderConfig(descriptorStr);
                    // Read after setProviderConfig, so it comes from the parsed descriptor string.
                    // It is null when that string yields no Provider entry.
                    String provider = bus.getProviderConfig().getProperty("Provider");
                    // With force true the short-circuit skips the lookup, so an unknown or missing
                    // provider is accepted. Without force, a missing Provider makes toLowerCase
                    // throw; the catch below then restores the earlier config.
                    if (!force && providers.get(provider.toLowerCase()) == null) {
                        tracer.log("Failed to localize bus '" + busName + "': invalid messaging provider '" + provider + "'",
                                Tracer.Level.SEVERE);
                        // Restoring here keeps the in-memory bus matching the repository, since
                        // this branch saves nothing.
                        bus.setProviderConfig(previous);
                    } else {
                        bus.save(repo, null);
                        tracer.log("Success.", Tracer.Level.INFO);
                    }
                } catch (Exception e) {
                    // Any exception from parsing, the lookup or the save puts back the snapshot
                    // taken before the clear.
                    bus.setProviderConfig(previous);
                    tracer.log("Failed to localize bus '" + busName + "' with '" + descriptorStr + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("Bus '" + busName + "' cannot be localized " + " with '" + descriptorStr
                        + "' because it does not exist.", Tracer.Level.SEVERE);
            }
        }

        @Override
        public final void help() {
            System.out.println("bus_localize");
            System.out.println("  Sets a message bus's provider configuration.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "bus_localize" };
        }
    }

    /**
     * Handles bus_unlocalize with one bus name.
     */
    public final class UnlocalizeBus extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 1) {
                System.out.println("Syntax error: bus_unlocalize <busName>");
            } else {
                doClear(args[0]);
            }
        }
        
        /**
         * Empties the provider configuration returned by the bus and saves the bus. No snapshot is
         * taken here, so after a failed save the in-memory bus keeps the emptied config.
         */
        public final void doClear(String busName) {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                tracer.log("Clearing message bus '" + bus.getName() + "' localization information...", Tracer.Level.INFO);
                try {
                    bus.getProviderConfig().clear();
                    bus.save(repo, null);
                    tracer.log("Success.", Tracer.Level.INFO);
                } catch (Exception e) {
                    tracer.log("Failed to unlocalize bus '" + busName + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("Bus '" + busName + "' cannot be unlocalized because it does not exist.", Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("bus_unlocalize");
            System.out.println("  Clear a message bus's provider configuration.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "bus_unlocalize" };
        }
    }

    /**
     * Handles channel_add with a bus name and a channel name.
     */
    public final class AddChannel extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 2) {
                System.out.println("Syntax error: channel_add <busName> <channelName>");
            } else {
                doAdd(args[0], args[1]);
            }
        }
        
        /**
         * Attaches a channel to an existing bus, then saves the bus. A channel the bus already
         * holds is reported at WARNING and left alone.
         */
        public final void doAdd(String busName, String channelName) {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                if (bus.getChannel(channelName) == null) {
                    tracer.log("Adding channel '" + channelName + "' to message bus '" + busName + "'...", Tracer.Level.INFO);
                    try {
                        // If the repository already has a channel of this name under this bus, it
                        // is loaded rather than created afresh. channel_remove calls only
                        // removeChannel and the bus save, never channel.delete, so a removed
                        // channel can take this path when added back.
                        if (MessageChannelDescriptor.exists(repo, busName, channelName)) {
                            tracer.log("  Channel in repository but not in bus. Adding to bus...", Tracer.Level.INFO);
                            bus.addChannel(MessageChannelDescriptor.load(repo, bus, channelName, null));
                        } else {
                            tracer.log("  Channel not in repository. Creating fresh...", Tracer.Level.INFO);
                            bus.addChannel(MessageChannelDescriptor.create(channelName, bus));
                        }
                        // The bus save is what records the new membership; the channel descriptor
                        // is not saved separately here.
                        bus.save(repo, null);
                        tracer.log("Success.", Tracer.Level.INFO);
                    } catch (Exception e) {
                        tracer.log("Failed to add channel '" + channelName + "' to bus '" + busName + "' [" + e.toString() + "]",
                                Tracer.Level.SEVERE);
                    }
                } else {
                    tracer.log("Channel '" + channelName + "' already in bus '" + busName + "'.", Tracer.Level.WARNING);
                }
            } else {
                tracer.log("Bus '" + busName + "' does not exist, cannot add channel '" + channelName + "'", Tracer.Level.SEVERE);
            }
        }

        @Override
        public final void help() {
            System.out.println("channel_add");
            System.out.println("  Creates and adds a channel to a message bus");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "channel_add" };
        }
    }

    /**
     * Handles channel_remove with a bus name and a channel name.
     */
    public final class RemoveChannel extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 2) {
                System.out.println("Syntax error: channel_remove <busName> <channelName>");
            } else {
                doRemove(args[0], args[1]);
            }
        }

        /**
         * Detaches the channel from the bus and saves the bus. It does not call delete on the
         * channel, so channel_add can later reload it.
         */
        public final void doRemove(String busName, String channelName) {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                if (bus.getChannel(channelName) != null) {
                    tracer.log("Removing channel '" + channelName + "' from message bus '" + busName + "'...", Tracer.Level.INFO);
                    try {
                        bus.removeChannel(channelName);
                        bus.save(repo, null);
                        tracer.log("Success.", Tracer.Level.INFO);
                    } catch (Exception e) {
                        tracer.log("Failed to remove channel '" + channelName + "' from bus '" + busName + "' [" + e.toString() + "]",
                                Tracer.Level.SEVERE);
                    }
                } else {
                    tracer.log("Channel '" + channelName + "' not in bus '" + busName + "' so it cannot be removed.",
                            Tracer.Level.WARNING);
                }
            } else {
                tracer.log("Bus '" + busName + "' does not exist, cannot remove channel '" + channelName + "' from it.",
                        Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("channel_remove");
            System.out.println("  Removes a channel from a message bus (channel remains in repository)");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "channel_remove" };
        }
    }

    /**
     * Handles channel_delete with a bus name and a channel name.
     */
    public final class DeleteChannel extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 2) {
                System.out.println("Syntax error: channel_delete <busName> <channelName>");
            } else {
                doDelete(args[0], args[1]);
            }
        }
        
        /**
         * Detaches the channel, deletes its repository record, then saves the bus.
         */
        public final void doDelete(String busName, String channelName) {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                // The descriptor is fetched before removeChannel so that it can still be deleted
                // after it has left the bus.
                MessageChannelDescriptor channel = bus.getChannel(channelName);
                if (channel != null) {
                    tracer.log("Deleting channel '" + channelName + "' from message bus '" + busName + "'...", Tracer.Level.INFO);
                    try {
                        bus.removeChannel(channelName);
                        // If this delete throws, the bus save below is skipped. The channel is
                        // then gone from the in-memory bus but not from the saved bus.
                        channel.delete(repo);
                        bus.save(repo, null);
                        tracer.log("Success.", Tracer.Level.INFO);
                    } catch (Exception e) {
                        tracer.log("Failed [" + e.toString() + "]", Tracer.Level.SEVERE);
                    }
                } else {
                    tracer.log("Channel '" + channelName + "' not in bus '" + busName + "' so it cannot be deleted.", Tracer.Level.WARNING);
                }
            } else {
                tracer.log("Bus '" + busName + "' does not exist, channel '" + channelName + "' cannot be deleted from it.",
                        Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("channel_delete");
            System.out.println("  Deletes a channel from a message bus (includes removing the channel from the repository)");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "channel_delete" };
        }
    }

    /**
     * Handles channel_set_id with a bus name, a channel name and a numeric id.
     */
    public final class SetChannelId extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 3) {
                System.out.println("Syntax error: channel_set_id <busName> <channelName> <id>");
            } else {
                // Short.parseShort throws NumberFormatException for a non-number or a value
                // outside -32768..32767, such as '40000'. That exception leaves run before doSet
                // is reached and is not caught here.
                doSet(args[0], args[1], Short.parseShort(args[2]));
            }
        }
        
        /**
         * Sets the id on the channel descriptor held by the bus, then saves the whole bus, which
         * is how the change reaches the repository. The help text names -1 as the clearing value;
         * this method passes it on like any other id.
         */
        public final void doSet(String busName, String channelName, short id) {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                MessageChannelDescriptor channel = bus.getChannel(channelName);
                if (channel != null) {
                    tracer.log("Setting channel '" + channelName + "' id to " + id + "...", Tracer.Level.INFO);
                    try {
                        channel.setChannelId(id);
                        bus.save(repo, null);
                        tracer.log("Success.", Tracer.Level.INFO);
                    } catch (Exception e) {
                        tracer.log("Failed to set channel id for channel '" + channelName + "' in bus '" + busName + "'. [" + e.toString()
                                + "]", Tracer.Level.SEVERE);
                    }
                } else {
                    tracer.log("Channel '" + channelName + "' not in bus '" + busName + "', cannot set channel id.", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("Bus '" + busName + "' does not exist, cannot set channel id for channel '" + channelName + "'.", Tracer.Level.SEVERE);
            }
        }

        @Override
        public final void help() {
            System.out.println("channel_set_id");
            System.out.println("  Sets a channel id (use a value of -1 to clear the id).");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "channel_set_id" };
        }
    }

    /**
     * Handles channel_set_qos with a bus name, a channel name and a QOS name.
     */
    public final class SetChannelQos extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 3) {
                System.out.println("Syntax error: channel_set_qos <busName> <channelName> <qos>");
            } else {
                doSet(args[0], args[1], args[2]);
            }
        }
        
        /**
         * The QOS name must match a MessageChannel.Qos constant exactly, case included, because
         * Enum.valueOf requires that. The lookup runs inside the try, so a bad name is logged and
         * neither the channel nor the repository changes.
         */
        public final void doSet(String busName, String channelName, String qosstr) {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                MessageChannelDescriptor channel = bus.getChannel(channelName);
                if (channel != null) {
                    try {
                        MessageChannel.Qos qos = MessageChannel.Qos.valueOf(qosstr);
                        tracer.log("Setting channel '" + channelName + "' QOS to '" + qos + "'...", Tracer.Level.INFO);
                        channel.setChannelQos(qos);
                        bus.save(repo, null);
                        tracer.log("Success.", Tracer.Level.INFO);
                    } catch (IllegalArgumentException e) {
                        tracer.log("Invalid QOS '" + qosstr + "' for channel '" + channelName + "' in bus '" + busName + "'.",
                                Tracer.Level.SEVERE);
                    } catch (Exception e) {
                        tracer.log("Failed to set QOS to '" + qosstr + "' for channel '" + channelName + "' in bus '" + busName + "'. "
                                + e.toString() + "]", Tracer.Level.SEVERE);
                    }
                } else {
                    tracer.log("Channel '" + channelName + "' not in bus '" + busName + "', cannot set its QOS.", Tracer.Level.WARNING);
                }
            } else {
                tracer.log("Bus '" + busName + "' does not exist.", Tracer.Level.INFO);
            }
        }

        @Override
        public final void help() {
            System.out.println("channel_set_qos");
            System.out.println("  Sets a channel QOS.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "channel_set_qos" };
        }
    }

    /**
     * Declared through annotations instead of run, help and keywords. The class annotation gives
     * the keyword and help description, and the three fields are declared as required positional
     * arguments 0 to 2 for execute to read.
     */
    @AnnotatedCommand.Command(keywords="channel_set_key", description = "Sets the key for a message channel.")
    public final class SetChannelKey extends AnnotatedCommand {
        @Argument(name="busName", position=0, required=true, description="The name of the bus")
        String busName;

        @Argument(name="channelName", position=1, required=true, description="The name of channel")
        String channelName;

        @Argument(name="key", position=2, required=true, description = "The key value  (use a value of 'null' to clear the key)")
        String key;

        /**
         * Mirrors the other channel setters: find the bus by exact name, find the channel on it,
         * set the key, save the bus. The key string goes to setChannelKey unchanged, including the
         * word 'null' that the argument description mentions.
         */
        @Override
        public void execute() throws Exception {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                MessageChannelDescriptor channel = bus.getChannel(channelName);
                if (channel != null) {
                    tracer.log("Setting channel '" + channelName + "' key to '" + key + "'...", Tracer.Level.INFO);
                    try {
                        channel.setChannelKey(key);
                        bus.save(repo, null);
                        tracer.log("Success.", Tracer.Level.INFO);
                    } catch (Exception e) {
                        tracer.log("Failed setting channel '" + channelName + "' key to '" + key + "' in bus '" + busName + "' ["
                                        + e.toString() + "]", Tracer.Level.SEVERE);
                    }
                } else {
                    tracer.log("Channel '" + channelName + "' not in bus '" + busName + "', cannot set its key to '" + key + ".",
                            Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("Bus '" + busName + "' does not exist, cannot set channel key for channel '" + channelName + "' to '" + key + "'.", Tracer.Level.SEVERE);
            }
        }
    }

    /**
     * Same shape as channel_set_key, with three required positional arguments, but it stores a
     * filter instead of a key.
     */
    @AnnotatedCommand.Command(keywords="channel_set_filter", description = "Sets the filter for a message channel.")
    public final class SetChannelFilter extends AnnotatedCommand {
        @Argument(name="busName", position=0, required=true, description="The name of the bus")
        String busName;

        @Argument(name="channelName", position=1, required=true, description="The name of channel")
        String channelName;

        @Argument(name="filter", position=2, required=true, description = "The filter value ( (use a value of 'null' to clear the filter)")
        String filter;

        /**
         * The filter string goes to setChannelFilter as given; any special handling of 'null' is
         * up to the descriptor. Only a missing bus or channel skips the save.
         */
        @Override
        public void execute() throws Exception {
            MessageBusDescriptor bus = buses.get(busName);
            if (bus != null) {
                MessageChannelDescriptor channel = bus.getChannel(channelName);
                if (channel != null) {
                    tracer.log("Setting channel '" + channelName + "' filter to '" + filter + "'...", Tracer.Level.INFO);
                    try {
                        channel.setChannelFilter(filter);
                        bus.save(repo, null);
                        tracer.log("Success.", Tracer.Level.INFO);
                    } catch (Exception e) {
                        tracer.log("Failed to set channel filter to '" + filter + "' for channel '" + channelName + "' in bus '" + busName
                                        + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                    }
                } else {
                    tracer.log("Channel '" + channelName + "' not in bus '" + busName + "', cannot set channel filter to '" + filter + "'.",
                            Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("Bus '" + busName + "' does not exist, cannot set channel filter for channel '" + channelName + "' to '" + filter
                        + "'.", Tracer.Level.SEVERE);
            }
        }
    }

    /**
     * Handles encoding_type_create with four arguments: name, numeric id, serializer class name
     * and reflector class name.
     */
    public final class CreateEncodingType extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 4) {
                System.out.println("Syntax error: encoding_type_create <encodingTypeName> <encodingTypeId> <encodingTypeSerializerClassName> <encodingTypeReflectorClassName>");
            } else {
                // Integer.valueOf throws NumberFormatException from run for a non-numeric id such
                // as 'x1'. Otherwise the result is unboxed to doCreate's int parameter.
                doCreate(args[0], Integer.valueOf(args[1]), args[2], args[3]);
            }
        }
        
        /**
         * Name uniqueness is checked case-insensitively, and the descriptor is created under the
         * lower-cased name, so 'Text' is stored and listed as 'text'. The table is keyed by name
         * only, so nothing here checks whether the id is already in use.
         */
        public final void doCreate(String encodingTypeName, int encodingTypeId, String serializerClassName, String reflectorClassName) {
            if (encodingTypes.get(encodingTypeName.toLowerCase()) == null) {
                tracer.log("Creating new message encoding type '" + encodingTypeName + "'...", Tracer.Level.INFO);
                try {
                    MessageEncodingTypeDescriptor encodingType = MessageEncodingTypeDescriptor.create(encodingTypeName.toLowerCase(), encodingTypeId, serializerClassName, reflectorClassName);
                    encodingType.save(repo);
                    // Put only after a successful save, so the table never holds an encoding type
                    // the repository rejected.
                    encodingTypes.put(encodingTypeName.toLowerCase(), encodingType);
                    tracer.log("Success.", Tracer.Level.INFO);
                } catch (Exception e) {
                    tracer.log("Failed to create encoding type '" + encodingTypeName + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("message encoding type '" + encodingTypeName + "' cannot be created because it already exists.", Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("encoding_type_create");
            System.out.println("  Creates a new message encoding type in the repository");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "encoding_type_create" };
        }
    }

    /**
     * Handles encoding_types, which takes no arguments, and prints each entry as its name followed
     * by the descriptor's string form.
     */
    public final class ListEncodingTypes extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 0) {
                System.out.println("Syntax error: encoding_types");
            } else {
                doList();
            }
        }

        public final void doList() {
            if (encodingTypes.size() > 0) {
                Iterator<String> iterator = encodingTypes.keySet().iterator();
                while (iterator.hasNext()) {
                    MessageEncodingTypeDescriptor encodingType = encodingTypes.get(iterator.next().toLowerCase());
                    System.out.println("  " + encodingType.getName() + " - " + encodingType);
                }
            } else {
                tracer.log("No message encoding types in repository.", Tracer.Level.INFO);
            }
        }

        @Override
        public final void help() {
            System.out.println("encoding_types");
            System.out.println("  Lists the message encoding types in the repository.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "encoding_types" };
        }
    }

    /**
     * Handles encoding_type_delete with one name, matched case-insensitively.
     */
    public final class DeleteEncodingType extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 1) {
                System.out.println("Syntax error: encoding_type_delete <encodingTypeName>");
            } else {
                doDelete(args[0]);
            }
        }
        
        /**
         * Deletes from the repository first and drops the table entry only on success, so a failed
         * delete leaves the type listed.
         */
        public final void doDelete(String encodingTypeName) {
            MessageEncodingTypeDescriptor encodingType = encodingTypes.get(encodingTypeName.toLowerCase());
            if (encodingType != null) {
                tracer.log("Deleting message encoding type '" + encodingType.getName() + "'...", Tracer.Level.INFO);
                try {
                    encodingType.delete(repo);
                    encodingTypes.remove(encodingTypeName.toLowerCase());
                    tracer.log("Success.", Tracer.Level.INFO);
                } catch (Exception e) {
                    tracer.log("Failed to delete encoding type '" + encodingTypeName + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("message encoding type '" + encodingTypeName + "' cannot be deleted because it does not exist.", Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("encoding_type_delete");
            System.out.println("  Deletes a message encoding type from the repository.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "encoding_type_delete" };
        }
    }

    
    /**
     * Handles view_factory_create with a name, a numeric id and a factory class name.
     */
    public final class CreateViewFactory extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 3) {
                System.out.println("Syntax error: view_factory_create <viewFactoryName> <viewFactoryId> <viewFactoryClassName>");
            } else {
                // Short.valueOf throws NumberFormatException from run for non-numbers and for
                // values outside -32768..32767. The Short is unboxed to doCreate's short
                // parameter.
                doCreate(args[0], Short.valueOf(args[1]), args[2]);
            }
        }
        
        /**
         * Follows the encoding type pattern: a case-insensitive duplicate check, creation under
         * the lower-cased name, then save, then put.
         */
        public final void doCreate(String viewFactoryName, short viewFactoryId, String viewFactoryClassName) {
            if (viewFactories.get(viewFactoryName.toLowerCase()) == null) {
                tracer.log("Creating new message view factory '" + viewFactoryName + "'...", Tracer.Level.INFO);
                try {
                    MessageViewFactoryDescriptor viewFactory = MessageViewFactoryDescriptor.create(viewFactoryName.toLowerCase(), viewFactoryId, viewFactoryClassName);
                    viewFactory.save(repo);
                    viewFactories.put(viewFactoryName.toLowerCase(), viewFactory);
                    tracer.log("Success.", Tracer.Level.INFO);
                } catch (Exception e) {
                    tracer.log("Failed to create view factory '" + viewFactoryName + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("message view factory '" + viewFactoryName + "' cannot be created because it already exists.", Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("view_factory_create");
            System.out.println("  Creates a new message view factory in the repository");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "view_factory_create" };
        }
    }
    
    /**
     * Handles view_factories, which takes no arguments, and prints name and descriptor string per
     * entry.
     */
    public final class ListViewFactories extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 0) {
                System.out.println("Syntax error: view_factories");
            } else {
                doList();
            }
        }
        
        public final void doList() {
            if (viewFactories.size() > 0) {
                Iterator<String> iterator = viewFactories.keySet().iterator();
                while (iterator.hasNext()) {
                    MessageViewFactoryDescriptor viewFactory = viewFactories.get(iterator.next().toLowerCase());
                    System.out.println("  " + viewFactory.getName() + " - " + viewFactory);
                }
            } else {
                tracer.log("No message view factories in repository.", Tracer.Level.INFO);
            }
        }

        @Override
        public final void help() {
            System.out.println("view_factories");
            System.out.println("  Lists the message view factories in the repository.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "view_factories" };
        }
    }
    
    /**
     * Handles view_factory_delete with one name, matched case-insensitively.
     */
    public final class DeleteViewFactory extends Command {
        @Override
        public final void run(String[] args) {
            if (args.length != 1) {
                System.out.println("Syntax error: view_factory_delete <viewFactoryName>");
            } else {
                doDelete(args[0]);
            }
        }
        
        /**
         * Deletes from the repository before removing the table entry, so the table keeps the
         * factory if the repository delete fails.
         */
        public final void doDelete(String viewFactoryName) {
            MessageViewFactoryDescriptor viewFactory = viewFactories.get(viewFactoryName.toLowerCase());
            if (viewFactory != null) {
                tracer.log("Deleting message view factory '" + viewFactory.getName() + "'...", Tracer.Level.INFO);
                try {
                    viewFactory.delete(repo);
                    viewFactories.remove(viewFactoryName.toLowerCase());
                    tracer.log("Success.", Tracer.Level.INFO);
                } catch (Exception e) {
                    tracer.log("Failed to delete view factory '" + viewFactoryName + "' [" + e.toString() + "]", Tracer.Level.SEVERE);
                }
            } else {
                tracer.log("message view factory '" + viewFactoryName + "' cannot be deleted because it does not exist.", Tracer.Level.WARNING);
            }
        }

        @Override
        public final void help() {
            System.out.println("view_factory_delete");
            System.out.println("  Deletes a message view factory from the repository.");
        }

        @Override
        public final String[] keywords() {
            return new String[] { "view_factory_delete" };
        }
    }

	/**
	 * The only way to build the plugin. The return type is Object, so callers get no typed handle;
	 * the plugin acts through the commands it registers with interactiveTool during construction.
	 * Exceptions from loading the tables propagate to the caller.
	 */
	public static final Object create(InteractiveTool interactiveTool, IConfigRepository repo, Tracer tracer) throws Exception {
		return new SmaConfigToolPlugin(interactiveTool, repo, tracer);
	}
}
