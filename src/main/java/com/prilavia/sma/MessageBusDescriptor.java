package com.prilavia.sma;

import com.prilavia.config.Config;
import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigComplexEntity;
import com.prilavia.config.IConfigComplexEntityContainer;
import com.prilavia.config.IConfigRepository;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlProps;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Represents a bus configuration descriptor.
 */
public final class MessageBusDescriptor extends SmaObject {

	private final String name;
	private final LinkedHashMap<String, MessageChannelDescriptor> channels;
	/**
	 * The same Properties object is kept for the descriptor's lifetime. The setters change its
	 * contents and never replace it.
	 */
	private volatile Properties providerConfig;

	/**
	 * The provider type property value indiciating the messaging provider to be used.
	 */
	public final static String PROPNAME_PROVIDER_NAME = "Provider";

	/**
	 * The address property value specific to the messaging provider.
	 */
	public final static String PROPNAME_ADDRESS = "Address";
	
	/**
	 * Specifies the schema version used in persisting metadata information
	 */
	public final static String PROPNAME_METADATA_VERSION = "sma_metadata_version";
	
	/**
	 * Current version of the metadata format used to persist sma metadata information for resolution of field identification numbers to names
	 */
	public final static int PROPNAME_METADATA_VERSION_DEFAULT = 2;

	/**
	 * Provider specific property used to control whether an end-to-end protocol lifecycle flow id will be set on a message that is received.
	 * The exact scope and name of the flow id can differ depending on the provider implementation.
	 */
	public final static String PROPNAME_SET_FLOW_ON_RECEIPT = "set_flow_on_receipt";

	/**
	 * The default value of the PROPNAME_SET_FLOW_ON_RECEIPT property.
	 */
	public final static boolean PROPNAME_SET_FLOW_ON_RECEIPT_DEFAULT = false;

	/**
	 * Provider specific property used to control whether an sequence number is determined and set during receipt of a message.
	 * This can be used for enforcing reliable delivery or simply for determining how many messages have been delivered during
	 * the lifetime of the bus connection. The exact scope and name of the sequence number can differ depending on the provider implementation and
	 * this will not work if server side fanout is configured for the bus.
	 */
	public final static String PROPNAME_SET_SNO_ON_RECEIPT = "set_sno_on_receipt";

	/**
	 * The default value of the PROPNAME_SET_SNO_ON_RECEIPT property.
	 */
	public final static boolean PROPNAME_SET_SNO_ON_RECEIPT_DEFAULT = true;

	/**
	 * Provider specific property used to control whether the channel and bus on which a message arrived gets set on that message.
	 */
	public final static String PROPNAME_SET_BUS_AND_CHANNEL_ON_RECEIPT = "set_bus_and_channel_on_receipt";
	/**
	 * The default value of the PROPNAME_SET_BUS_AND_CHANNEL_ON_RECEIPT property.
	 */
	public final static boolean PROPNAME_SET_BUS_AND_CHANNEL_ON_RECEIPT_DEFAULT = false;
	
	/**
	 * Provider specific property used to control whether the key that was set on it is set.
	 */
	public final static String PROPNAME_SET_KEY_ON_RECEIPT = "set_key_on_receipt";
	/**
	 * The default value of the PROPNAME_SET_KEY_ON_RECEIPT property.
	 */
	public final static boolean PROPNAME_SET_KEY_ON_RECEIPT_DEFAULT = false;

	/**
	 * Set this property to true to receive transport headers upon receipt of a message.
	 * The contents of the headers are provider-implementation-specific.
	 */
	public final static String PROPNAME_ENABLE_INBOUND_TRANSPORT_HEADERS = "enable_inbound_transport_headers";
	/**
	 * Default value for enabling inbound transport headers
	 */
	public final static boolean PROPNAME_ENABLE_INBOUND_TRANSPORT_HEADERS_DEFAULT = false;

	/**
	 * Provider specific property used to control whether sends on channels on this bus are treated as concurrent across
	 * all channels or as serial with channels competing with each other for send time. In some cases this can lead to better
	 * send performance (applicaiton provides additional concurrency) but comes at the expense of more context switches.
	 */
	public final static String PROPNAME_ENABLE_CONCURRENT_SENDS = "enable_concurrent_sends";

	/**
	 * The default value of the PROPNAME_ENABLE_CONCURRENT_SENDS property.
	 */
	public final static boolean PROPNAME_ENABLE_CONCURRENT_SENDS_DEFAULT = false;
	
	/**
     * Provider specific property used to control whether the SMA provider topic names start with the channel name
     * (and any associated prefix). If false then only the prefix and channel topic names are used in building the topic
     * name.
     */
    public final static String PROPNAME_TOPIC_STARTS_WITH_CHANNEL = "topic_starts_with_channel";
    
    /**
     * The default value of the PROPNAME_TOPIC_STARTS_WITH_CHANNEL property.
     */
    public final static boolean PROPNAME_TOPIC_STARTS_WITH_CHANNEL_DEFAULT = true;
	
	/**
	 * <STRONG>ADVANCED/EXPERT SETTING</STRONG>
	 * <p>
	 * Provider specific property used to control whether the SMA provider automatically configures a 
	 * catchall channel. Some providers will not deliver topics for which channels have not been
	 * configured to handle. By configuring a catchall channel many of these problems are addressed.
	 * However this does come at the expense of an extra topic that must be subscribed to and then
	 * checked on each message receipt so it is not set by default. This is the equivalent to 
	 * setting <code>raw_mode = true</code>
	 * 
	 */
	public final static String PROPNAME_AUTO_ADD_CATCHALL_CHANNEL = "auto_add_catchall_channel";

	/**
	 * The default value of the PROPNAME_AUTO_ADD_CATCHALL_CHANNEL property.
	 */
	public final static boolean PROPNAME_AUTO_ADD_CATCHALL_CHANNEL_DEFAULT = false;

	/**
	 * Either this flag or auto_add_catchall_channel causes the catchall channel to be added.
	 */
	public final static String PROPNAME_RAW_MODE = "raw_mode";
	
    /**
     * The default value of the PROPNAME_RAW_MODE property.
     */
    public final static boolean PROPNAME_RAW_MODE_DEFAULT = false;
	
	/**
	 * Bus descriptor property that provides the name of a properties file that will be loaded
	 * in and added to the existing provider configuration.
	 */
	public final static String PROPNAME_ADDITIONAL_PROPERTIES_FILE = "additional_properties_file";

	/**
	 * Name of the auto-created catchall channel if enabled
	 */
	public static final String CATCH_ALL_CHANNEL_NAME = "_CATCHALL_";
	
	/**
	 * Id of the auto-created catchall channel if enabled
	 */
	public static final short CATCH_ALL_CHANNEL_ID = (short)32767;
	
	private MessageBusDescriptor(final String name) {
		super(null);
		this.name = name;
		this.channels = new LinkedHashMap<String, MessageChannelDescriptor>();
		this.providerConfig = new Properties();
	}

	public final String getName() {
		return name;
	}

	/**
	 * Sets the property set required to configure a given provider.
	 * 
	 * @param props The property set.
	 * @return this
	 */
	public final MessageBusDescriptor setProviderConfig(final Properties props) {
		if (props == null) {
			throw new IllegalArgumentException("property set cannot be null");
		}
		// The config is cleared and then refilled, so keys absent from props are dropped. The
		// caller's object is not retained; the live config passed back in is kept as it is.
		if (props != this.providerConfig) {
			this.providerConfig.clear();
			this.providerConfig.putAll(props);
		}
		return this;
	}
	
	/**
	 * Sets an individual property on an already existing provider configuration.
	 * 
	 * @param propName
	 * @param propVal
	 * @return this
	 */
	public final MessageBusDescriptor setProviderConfigProperty(final String propName, final String propVal) throws SmaException {
	    // This writes straight into the live provider config that getProviderConfig returns.
	    this.getProviderConfig().setProperty(propName, propVal);
	    return this;
	}

	/**
	 * Sets the provider configuration property set based on an address descriptor string
	 * which is parsed using {@link UtlAddressDescriptor#parse(String, Map)}.
	 * 
	 * @param addrDescriptorStr The address descriptor string.
	 * @return this
	 */
	public final MessageBusDescriptor setProviderConfig(final String addrDescriptorStr) throws SmaException {
		try {
			final UtlAddressDescriptor addrDescriptor = UtlAddressDescriptor.parse(addrDescriptorStr, null);
			// Provider and Address are overwritten and the parsed properties are merged in. Other
			// existing keys are kept.
			this.providerConfig.setProperty(PROPNAME_PROVIDER_NAME, addrDescriptor.type);
			this.providerConfig.setProperty(PROPNAME_ADDRESS, addrDescriptor.address);
			this.providerConfig.putAll(addrDescriptor.props);
		} catch (final Exception e) {
			// Any parse failure, including an unchecked one, is rethrown as an SmaException.
			throw new SmaException(e);
		}
		return this;
	}

	/**
	 * Returns the property set required to configure a given bus provider as an {@link UtlAddressDescriptor}.
	 *
	 * @return The address descriptor describing the bus configiration property set.
	 */
	public final UtlAddressDescriptor getProviderConfigAsAddressDescriptor() throws SmaException {
		// Only entries whose keys and values are strings are copied. The copy leaves
		// providerConfig itself unchanged.
		final Map<String,Object> rawConfig = new HashMap<String,Object>();
		for (final Iterator<String> iter = providerConfig.stringPropertyNames().iterator(); iter.hasNext();) {
			final String propName = iter.next();
			final String propVal = providerConfig.getProperty(propName);
			rawConfig.put(propName, propVal);
		}
		final String providerName = (String) rawConfig.get(PROPNAME_PROVIDER_NAME);
		if (providerName != null) {
			final String address = (String) rawConfig.get(PROPNAME_ADDRESS);
			if (address != null) {
				rawConfig.remove(PROPNAME_PROVIDER_NAME);
				rawConfig.remove(PROPNAME_ADDRESS);
				return UtlAddressDescriptor.parse(providerName + "://" + address, rawConfig);
			} else {
				throw new SmaException("Invalid provider configuration [missing '" + PROPNAME_ADDRESS + "' property]");
			}
		} else {
			throw new SmaException("Invalid provider configuration [missing '" + PROPNAME_PROVIDER_NAME + "' property]");
		}
	}

	/**
	 * Returns the property set required to configure a given bus provider.
	 *
	 * @return The property set.
	 */
	public final Properties getProviderConfig() {
		return providerConfig;
	}
	
	public final Properties loadAdditionalPropertiesFile() throws SmaException {
	    Properties retVal = new Properties();
	    // If the property is not set, nothing is loaded and an empty Properties is returned.
	    final String additionalPropertiesFile = UtlProps.getValue(getProviderConfig(),PROPNAME_ADDITIONAL_PROPERTIES_FILE);
	    if(additionalPropertiesFile != null) {
	        InputStream is = null;
	        try {
	            is = new FileInputStream(additionalPropertiesFile);
	            retVal.load(is);
	            // File entries are merged over the provider config, so they replace existing keys
	            // of the same name.
	            getProviderConfig().putAll(retVal);
	        } catch (FileNotFoundException e) {
	            throw new SmaPermanentException("'"+PROPNAME_ADDITIONAL_PROPERTIES_FILE+"' file was not found ["+additionalPropertiesFile+"]",e);
	        } catch(IOException e) {
	            throw new SmaException("'"+PROPNAME_ADDITIONAL_PROPERTIES_FILE+"' file could not be loaded ["+additionalPropertiesFile+"']",e);
	        } finally {
	            if(is != null) {
	                try {
	                    is.close();
	                } catch (IOException e) {
	                    // An exception thrown here, inside the finally block, replaces any
	                    // exception already thrown by the try block.
	                    throw new SmaException("Unable to close additional Properties file '["+additionalPropertiesFile+"']",e);
	                }
	            }
	        }
	    }
	    return retVal;
	}
	
	public final boolean configuredToAutoAddCatchallChannel() {
	    // Returns true if either auto_add_catchall_channel or raw_mode is true. Both default to
	    // false.
	    return UtlProps.getValue(getProviderConfig(),PROPNAME_AUTO_ADD_CATCHALL_CHANNEL,PROPNAME_AUTO_ADD_CATCHALL_CHANNEL_DEFAULT) ||
	           UtlProps.getValue(getProviderConfig(),PROPNAME_RAW_MODE,PROPNAME_RAW_MODE_DEFAULT);
	}
	
	public final void createAutoCreatedChannels() {
	    if(configuredToAutoAddCatchallChannel()) {
	        boolean catchallChannelExists = false;
    	    for(MessageChannelDescriptor channelDescriptor : getChannels()) {
    	        // Matched by id, so a channel with another name that uses id 32767 prevents the
    	        // catchall from being created.
    	        if(channelDescriptor.getChannelId() == MessageBusDescriptor.CATCH_ALL_CHANNEL_ID ) {
    	            catchallChannelExists = true;
    	            break;
    	        }
    	    }
    	    if(!catchallChannelExists) {
    	        // The catchall is added at most once per descriptor, and only when no channel
    	        // already uses its id.
    	        MessageChannelDescriptor catchallChannelDescriptor = MessageChannelDescriptor.create(CATCH_ALL_CHANNEL_NAME, this);
                catchallChannelDescriptor.setChannelId(CATCH_ALL_CHANNEL_ID);
                addChannel(catchallChannelDescriptor);
    	    }
	    }
	}

	/**
	 * Add a channel descriptor the bus descriptor.
	 * 
	 * @param channelDescriptor Adds the channel describtor 
	 * @return this  
	 */
	public final MessageBusDescriptor addChannel(final MessageChannelDescriptor channelDescriptor) {
		// A channel can only be added to the bus descriptor it was created for. A second add with
		// the same name replaces the first.
		if (channelDescriptor.getParent() != this) {
			throw new IllegalArgumentException("cannot add channel [channel belong to a different bus '" + channelDescriptor.getParent().getName() + "']");
		}
		synchronized (this.channels) {
			channels.put(channelDescriptor.getName(), channelDescriptor);
		}
		return this;
	}

	/**
	 * Returns the channel descriptor with the name specified if it exists in the bus descriptor.
	 * 
	 * @param name the name of the channel
	 * 
	 * @return the channel descriptor or null if none exists with specified name
	 */
	public final MessageChannelDescriptor getChannel(final String name) {
		synchronized (channels) {
			return channels.get(MessageChannelDescriptor.normalizeChannelName(name));
		}
	}

	/**
	 * Retrieve the set of all contained channel descriptors.
	 * 
	 * @return The list of message channel descriptors
	 */
	public final Set<MessageChannelDescriptor> getChannels() {
		// Returns a copy made under the lock, so callers can iterate it while other threads add or
		// remove channels.
		synchronized (channels) {
			final Iterator<MessageChannelDescriptor> iter = channels.values().iterator();
			final LinkedHashSet<MessageChannelDescriptor> retval = new LinkedHashSet<MessageChannelDescriptor>();
			while (iter.hasNext()) {
				retval.add(iter.next());
			}
			return retval;
		}
	}

	/**
	 * Retrieve the number of contained channel descriptors.
	 * 
	 * @return The number of message channel descriptors
	 */
	public final int getChannelCount() {
		synchronized (channels) {
			return channels.size();
		}
	}

	/**
	 * Removes a channel descriptor from the descriptor if it exists.
	 * 
	 * @param name the name of a channel
	 */
	public final void removeChannel(final String name) {
		synchronized (channels) {
			channels.remove(MessageChannelDescriptor.normalizeChannelName(name));
		}
	}

	/**
	 * Save the descriptor as a set of properties
	 * 
	 * @param props the properties
	 * 
	 * @return the properties
	 */
	public final Properties save(final Properties props) {
		if (props == null) {
			throw new IllegalArgumentException("props cannot be null");
		}

		// Builds a comma-separated list of names in insertion order, for example "a,b,c". With no
		// channels the value is an empty string.
		String value = "";
		for (final Iterator<MessageChannelDescriptor> iter = this.getChannels().iterator(); iter.hasNext();) {
			value += iter.next().getName();
			if (iter.hasNext()) {
				value += ",";
			}
		}
		props.setProperty("Channels", value);
		return props;
	}

	/**
	 * Save the descriptor to the given repository.
	 * 
	 * @param repo The configuration repository
	 * @param user User information string that will be saved as metadata for the configuration information
	 * 
	 * @throws SmaException
	 */
	public final void save(final IConfigRepository repo, final String user) throws SmaException {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		try {
			final String busContainerAddr = "/sma/buses";
			IConfigComplexEntityContainer container = repo.getComplexEntityContainer(busContainerAddr);
			if (container == null) {
				container = repo.createComplexEntityContainer(busContainerAddr);
			}

			IConfigComplexEntity complexEntity = container.getEntity(name);
			if (complexEntity == null) {
				complexEntity = container.createEntity(name);
			}
			// Each property set is cleared before it is written, so keys removed since the last
			// save do not linger in the repository.
			complexEntity.setProperties("bus.properties", null).setProperties("bus.properties", save(new Properties()));
			complexEntity.setProperties("provider.config", null).setProperties("provider.config", getProviderConfig());

			// The channels are stored under /sma/buses/<name>/channels, the same path that delete
			// removes.
			final String channelContainerAddr = busContainerAddr + "/" + name + "/channels";
			IConfigComplexEntityContainer channelContainer = repo.getComplexEntityContainer(channelContainerAddr);
			if (channelContainer == null) {
				channelContainer = repo.createComplexEntityContainer(channelContainerAddr);
			}
			// Each channel saves itself. Channels already in the repository but no longer in this
			// descriptor are not removed here.
			for (final Iterator<MessageChannelDescriptor> iter = getChannels().iterator(); iter.hasNext();) {
				final MessageChannelDescriptor channelDescriptor = iter.next();
				channelDescriptor.save(repo, user);
			}
		} catch (final EConfigException e) {
			throw new SmaException(e);
		}
	}
	
	/**
     * Convenience method that simply invokes {@link #save(IConfigRepository, String)} using the repository that is registered using {@link Config#getRepository()}.
     * The given user will be used for the metadata.
     * 
     * @throws SmaException
     */
    public final void save(final String user) throws SmaException {
        save(Config.getRepository(),user);
    }

    /**
     * Convenience method that simply invokes {@link #save(IConfigRepository, String)} using the repository that is registered using {@link Config#getRepository()}
     * and no user.
     * 
     * @throws SmaException
     */
    public final void save() throws SmaException {
        save((String)null);
    }

    /**
     * Removes this descriptor from the given configuration repository. Also deletes any child channel descriptors.
     * 
     * <b>IMPLEMENTOR NOTE:</b> This does not invoke close and nor does it guarantee you can't remove a descriptor 
     * when a bus for it exists.
     * 
     * @param repo configuration repository
     * 
     * @throws SmaException
     */
	public final void delete(final IConfigRepository repo) throws SmaException {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		// The channels deleted are the ones loaded from the repository, not the ones held in
		// memory, so stored channels are removed even if the descriptor has since changed.
		final Iterator<MessageChannelDescriptor> channels = MessageChannelDescriptor.loadAll(repo, this, null).iterator();
		while (channels.hasNext()) {
			channels.next().delete(repo);
		}
		repo.removeComplexEntityContainer("/sma/buses" + "/" + name + "/channels");

		final IConfigComplexEntityContainer busContainer = repo.getComplexEntityContainer("/sma/buses");
		if (busContainer != null) {
			busContainer.removeEntity(name);
		}
	}

	/**
	 * Convenience method that simply invokes {@link #delete(IConfigRepository)} using the repository that is registered using {@link Config#getRepository()}.
	 * 
	 * @throws SmaException
	 */
	public final void delete() throws SmaException {
		delete(Config.getRepository());
	}
	
	@Override
	public final String toString() {
		try {
			// Throws a RuntimeException if the provider config lacks Provider or Address.
			// Passwords are sanitized in the output.
			return "(name=" + name + ", channelcount=" + getChannelCount() + ", providerconfig=" + getProviderConfigAsAddressDescriptor().toPasswordSanitizedFullString() + ")";
		} catch (final SmaException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns true if the named bus exists and false otherwise in the given configuration repository.
	 *  
	 * @param repo configuration repository
	 * @param busName
	 * 
	 * @return true if the named bus exists and false otherwise
	 */
	public static boolean exists(final IConfigRepository repo, final String busName) {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		if (busName == null) {
			throw new IllegalArgumentException("bus name cannot be null");
		}
		return repo.getComplexEntity("/sma/buses" + "/" + busName) != null;
	}
	
	/**
	 * Convenience method that simply invokes {@link #exists(IConfigRepository, String)} using the repository that is registered using {@link Config#getRepository()}
	 *  
	 * @param busName
	 * 
	 * @return true if the named bus exists and false otherwise
	 */
	public static boolean exists(final String busName) {
		return exists(Config.getRepository(),busName);
	}

	/**
	 * Creates and returns a new bus descriptor that is not added to a repository that has the name provided.
	 * 
	 * @param name the name of the bus
	 * 
	 * @return a new bus descriptor
	 */
	public static MessageBusDescriptor create(final String name) {
		if (name == null) {
			throw new IllegalArgumentException("bus name cannot be null");
		}
		// The name is used as a repository path segment, so it cannot contain separators.
		if (name.contains("\\")) {
			throw new IllegalArgumentException("bus name cannot contain '\\'");
		}
		if (name.contains("/")) {
			throw new IllegalArgumentException("bus name cannot contain '/'");
		}
		return new MessageBusDescriptor(name);
	}

	/**
	 * Loads an existing descriptor in from a given configuration repository and name.
	 * 
	 * @param repo configuration repository
	 * @param name the name of the descriptor
	 * @param user the user passed on when loading the channel descriptors
	 * 
	 * @return the descriptor
	 * @throws SmaException if no descriptor with the given name exists
	 */
	public static MessageBusDescriptor load(final IConfigRepository repo, final String name, final String user) throws SmaException {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}

		final MessageBusDescriptor descriptor = create(name);
		final Tracer t = descriptor.getTracer();
		if (t.debug) {
			t.log("[BusDescriptor," + name + "] Loading bus descriptor for bus '" + name + "' from repository...", Tracer.Level.DEBUG);
		}
		// A missing entity raises an SmaException. Missing property sets within an existing entity
		// are treated as empty.
		final IConfigComplexEntity complexEntity = repo.getComplexEntity("/sma/buses" + "/" + name);
		if (complexEntity != null) {
			// the bus exists
			Properties props = complexEntity.getProperties("bus.properties");
			if (props == null) {
				props = new Properties();
			}
			if (t.debug) {
				t.log("[BusDescriptor," + name + "] Bus properties=" + props.toString(), Tracer.Level.DEBUG);
			}
			Properties config = complexEntity.getProperties("provider.config");
			if (config == null) {
				config = new Properties();
			}
			if (t.debug) {
				t.log("[BusDescriptor," + name + "] Provider config=" + config.toString(), Tracer.Level.DEBUG);
			}
			// A clone is passed so the descriptor does not share an object with the repository
			// entity. setProviderConfig copies it again in any case.
			descriptor.setProviderConfig((Properties) config.clone());

			// The tokenizer skips empty tokens, and each name is trimmed, so "a, b,,c" yields the
			// channels a, b and c.
			final String channels = props.getProperty("Channels", "");
			final StringTokenizer tokenizer = new StringTokenizer(channels, ",");
			if (tokenizer.hasMoreTokens()) {
				if (t.debug) {
					t.log("[BusDescriptor," + name + "] Channel list={" + channels + "}", Tracer.Level.DEBUG);
				}
				while (tokenizer.hasMoreTokens()) {
					final String channelName = tokenizer.nextToken().trim();
					descriptor.addChannel(MessageChannelDescriptor.load(repo, descriptor, channelName, user));
				}
			} else if (t.debug) {
				t.log("[BusDescriptor," + name + "] No channels configured", Tracer.Level.DEBUG);
			}
			return descriptor;
		} else {
			throw new SmaException("Message bus '" + name + "' not found in repository");
		}
	}

	/**
	 * Convenience method that simply invokes {@link #load(IConfigRepository, String, String)} using the repository that is registered using {@link Config#getRepository()}.
	 * 
	 * @param name the name of the descriptor
	 * 
	 * @return the descriptor
	 */
	public static MessageBusDescriptor load(final String name, final String user) throws SmaException {
	    return load(Config.getRepository(), name, user);
	}

	/**
     * Convenience method that simply invokes {@link #load(String, String)} with no user.
     * 
     * @param name the name of the descriptor
     * 
     * @return the descriptor
     */
    public static MessageBusDescriptor load(final String name) throws SmaException {
        return load(name, null);
    }
	/**
	 * Loads all exiting decriptors in from a given configuration repository.
	 * 
	 * @param repo configuration repository
	 * @param user the user passed on when loading each descriptor
	 * 
	 * @return all exiting descriptors
	 */
	public static Set<MessageBusDescriptor> loadAll(final IConfigRepository repo, final String user) throws SmaException {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		final Set<MessageBusDescriptor> descriptors = new LinkedHashSet<MessageBusDescriptor>();
		final IConfigComplexEntityContainer busContainer = repo.getComplexEntityContainer("/sma/buses");
		if (busContainer != null) {
			final Iterator<IConfigComplexEntity> buses = busContainer.iterator();
			while (buses.hasNext()) {
				final IConfigComplexEntity bus = buses.next();
				try {
					// Loading stops at the first bus that fails, and no partial set is returned.
					descriptors.add(load(repo, bus.getName(), user));
				} catch (final SmaException e) {
					// The new exception carries only the text of the original, not the original as
					// its cause.
					throw new SmaException("Failure in loading descriptor for bus '" + bus.getName() + "' [" + e.toString() + "]");
				}
			}
		}
		return descriptors;
	}

	/**
	 * Convenience method that simply invokes {@link #loadAll(IConfigRepository, String)} using the repository that is registered using {@link Config#getRepository()}.
	 * 
	 * @return all exiting descriptors
	 */
	public static Set<MessageBusDescriptor> loadAll(final String user) throws SmaException {
	    return loadAll(Config.getRepository(), user);
	}

	/**
     * Convenience method that simply invokes {@link #loadAll(String)} with no user.
     * 
     * @return all exiting descriptors
     */
	public static Set<MessageBusDescriptor> loadAll() throws SmaException {
	    return loadAll(null);
	}
}
