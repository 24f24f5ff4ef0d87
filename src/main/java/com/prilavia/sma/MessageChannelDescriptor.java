/*
 * Holds the configured attributes of one SMA message channel (id, qos, key, filter,
 * join-preserving policy and provider settings) and moves them to and from a configuration
 * repository. Instances come only from create, which normalizes the name and requires a parent bus
 * descriptor. load and loadAll build on create and then fill the fields from the entity at
 * /sma/buses/<bus>/channels/<encoded name>; save writes the same layout back and delete removes
 * the entity. Channel names are escaped with toEntityName before use in an address and restored
 * with fromEntityName when entities are listed, so the two must stay inverses of each other.
 */
package com.prilavia.sma;

import com.prilavia.config.Config;
import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigComplexEntity;
import com.prilavia.config.IConfigComplexEntityContainer;
import com.prilavia.config.IConfigRepository;
import com.prilavia.sma.MessageChannel.PreserveJoinPolicy;
import com.prilavia.sma.MessageChannel.Qos;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * MessageChannelDescriptor is a container for the declarative metadata describing an SMA message channel.
 */
public final class MessageChannelDescriptor extends SmaObject {

	/**
	 * Stays -1 until set; load also uses -1 when the ChannelId property is absent.
	 */
	private short channelId;
	private String channelKey;
	private String channelFilter;
	private Qos channelQos;
	/**
	 * Held by reference: setProviderConfig stores the caller's object and getProviderConfig
	 * returns that same object, so changes made through either are what save later writes.
	 */
	private Properties providerConfig;
	private final String name;
	private final MessageBusDescriptor parent;
	/**
	 * Default is used both here and in load when the per-user propset has no value.
	 */
	private PreserveJoinPolicy preserveJoinsOnClose = PreserveJoinPolicy.Default;

	/**
	 * Reached only through create, so every instance has a normalized name and a non-null parent;
	 * qos starts at BestEffort and the provider config starts empty.
	 */
	private MessageChannelDescriptor(final String name, final MessageBusDescriptor parent) {
		super(null);
		this.name = name;
		this.channelId = -1;
		this.parent = parent;
		this.channelQos = Qos.BestEffort;
		this.providerConfig = new Properties();
	}

	/**
	 * Escapes the name so it holds no '/', which the repository address uses as a path separator.
	 * Each '$' is doubled first and each '/' then becomes '$'; the other order would double the
	 * '$' that '/' produced. Example: "a/b$c" becomes "a/b$$c" and then "a$b$$c".
	 */
	private static final String toEntityName(final String name) {
		return name.replace("$", "$$").replace("/", "$");
	}

	/**
	 * Undoes toEntityName in the reverse order: each '$' becomes '/', then each "//" (from an
	 * escaped "$$") becomes '$'. Example: "a$b$$c" becomes "a/b//c" and then "a/b$c".
	 */
	private static final String fromEntityName(final String entityName) {
		return entityName.replace("$", "/").replace("//", "$");
	}

	/**
	 * Rejects null names and converts backslashes to '/'. A doubled backslash is rejected before
	 * conversion because it would otherwise become "//". Leading, trailing and doubled '/' are
	 * rejected so that the name splits cleanly into segments. A '$' next to a '/' is rejected
	 * because its entity name would also stand for another name ("a/$b" and "a$/b" both encode
	 * to "a$$$b"). Example: "a\b" becomes "a/b".
	 */
	static final String normalizeChannelName(String name) {
		if (name == null) throw new IllegalArgumentException("channel name cannot be null");
		if (name.contains("\\\\")) throw new IllegalArgumentException("channel name cannot contain '\\\\'");
		name = name.replace("\\", "/");
		if (name.contains("//")) throw new IllegalArgumentException("channel name cannot contain '//'");
		if (name.startsWith("/")) throw new IllegalArgumentException("channel name cannot start with '/'");
		if (name.endsWith("/")) throw new IllegalArgumentException("channel name cannot end with '/'");
		if (name.contains("$/") || name.contains("/$")) throw new IllegalArgumentException("channel name cannot have '$' next to '/'");
		return name;
	}

	public final String getName() {
		return name;
	}

	public final MessageBusDescriptor getParent() {
		return parent;
	}

	public final MessageChannelDescriptor setProviderConfig(final Properties props) {
		providerConfig = props;
		return this;
	}

	public final Properties getProviderConfig() {
		return providerConfig;
	}

	public final void setChannelId(final short id) {
		channelId = id;
	}

	public final short getChannelId() {
		return channelId;
	}

	public final MessageChannelDescriptor setChannelKey(final String key) {
		channelKey = key;
		return this;
	}

	public final String getChannelKey() {
		return channelKey;
	}

	public final MessageChannelDescriptor setChannelFilter(final String filter) {
		channelFilter = filter;
		return this;
	}

	public final String getChannelFilter() {
		return channelFilter;
	}

	public final MessageChannelDescriptor setChannelQos(final Qos qos) {
		channelQos = qos;
		return this;
	}

	public final Qos getChannelQos() {
		return channelQos;
	}

	public PreserveJoinPolicy getPreserveJoinsOnClose() {
		return preserveJoinsOnClose;
	}

	public MessageChannelDescriptor setPreserveJoinsOnClose(final PreserveJoinPolicy preserveJoinsOnClose) {
		this.preserveJoinsOnClose = preserveJoinsOnClose;
		return this;
	}

	/**
	 * Shared attributes go to the channel.properties propset, while the filter and join policy go
	 * to a per-user propset named channel.<userName>.properties, which is written only when
	 * userName is non-null. The container and entity are created when absent, and repository
	 * EConfigExceptions are rethrown as SmaException.
	 */
	public final void save(final IConfigRepository repo, final String userName) throws SmaException {
		if (repo == null) throw new IllegalArgumentException("configuration respository cannot be null");

		try {
			final String addr = "/sma/buses/" + parent.getName() + "/channels";
			IConfigComplexEntityContainer container = repo.getComplexEntityContainer(addr);
			if (container == null) container = repo.createComplexEntityContainer(addr);
			IConfigComplexEntity entity = container.getEntity(toEntityName(name));
			if (entity == null) entity = container.createEntity(toEntityName(name));
			entity.setProperties("channel.properties", null);
			entity.setProperty("channel.properties", "ChannelId", String.valueOf(channelId));
			entity.setProperty("channel.properties", "ChannelQos", channelQos.toString());
			// A null key is not written, so load reads it back as null.
			if (channelKey != null) entity.setProperty("channel.properties", "ChannelKey", channelKey);
			if (userName != null) {
				final String userPropset = "channel." + userName + ".properties";
				entity.setProperties(userPropset, null);
				if (channelFilter != null) entity.setProperty(userPropset, "ChannelFilter", channelFilter);
				if (preserveJoinsOnClose != null) entity.setProperty(userPropset, "PreserveJoinsOnClose", preserveJoinsOnClose.name());
			}
			// When providerConfig is null this step is skipped and save does not touch the
			// provider.config propset.
			if (providerConfig != null)
				entity.setProperties("provider.config", null).setProperties("provider.config", getProviderConfig());
		} catch (final EConfigException e) {
			throw new SmaException(e);
		}
	}

	/**
	 * Does nothing when the bus has no channels container; the entity is addressed by its encoded
	 * name, as in save.
	 */
	public final void delete(final IConfigRepository repo) throws SmaException {
		if (repo == null) throw new IllegalArgumentException("configuration respository cannot be null");

		final String addr = "/sma/buses/" + parent.getName() + "/channels";
		final IConfigComplexEntityContainer container = repo.getComplexEntityContainer(addr);
		if (container != null) container.removeEntity(toEntityName(name));
	}

	@Override
	public final String toString() {
		return "(name=" + name + ", id=" + channelId + ", qos=" + channelQos + ", key=" + channelKey + ", filter="
				+ channelFilter + ", preserveJoinsOnClose=" + preserveJoinsOnClose + ", providerconfig=" + providerConfig
				+ ")";
	}

	/**
	 * Normalizes and encodes the name exactly as load does, so "a\b" and "a/b" test the same
	 * entity; a null or malformed channel name raises IllegalArgumentException from
	 * normalizeChannelName.
	 */
	public static boolean exists(final IConfigRepository repo, final String busName, final String channelName) {
		if (repo == null) throw new IllegalArgumentException("configuration respository cannot be null");
		if (busName == null) throw new IllegalArgumentException("bus name cannot be null");
		return repo.getComplexEntity(
				"/sma/buses/" + busName + "/channels/" + toEntityName(normalizeChannelName(channelName))) != null;
	}

	/**
	 * Same check, against the repository returned by Config.getRepository().
	 */
	public static boolean exists(final String busName, final String channelName) {
		return exists(Config.getRepository(), busName, channelName);
	}

	public static MessageChannelDescriptor create(final String name, final MessageBusDescriptor parent) {
		if (parent == null) throw new IllegalArgumentException("parent cannot be null");
		return new MessageChannelDescriptor(normalizeChannelName(name), parent);
	}

	/**
	 * Builds the descriptor through create, so the name is validated before the repository is
	 * read, and throws SmaException when the entity is missing. Each field is parsed into a local
	 * first and applied to the descriptor only after all parsing has succeeded.
	 */
	public static MessageChannelDescriptor load(final IConfigRepository repo, final MessageBusDescriptor busDescriptor,
			final String channelName, final String userName) throws SmaException {

		if (repo == null) throw new IllegalArgumentException("configuration respository cannot be null");
		if (busDescriptor == null) throw new IllegalArgumentException("bus descriptor cannot be null");
		if (channelName == null) throw new IllegalArgumentException("channel name cannot be null");

		final MessageChannelDescriptor channelDescriptor = create(channelName, busDescriptor);
		Tracer tracer = channelDescriptor.getTracer();
		if (tracer.debug) {
			tracer.log("[ChannelDescriptor," + channelName + "] Loading channel descriptor for channel '" + channelName + "@"
					+ busDescriptor.getName() + "' from repository...", Level.DEBUG);
		}
		final String addr = "/sma/buses/" + busDescriptor.getName() + "/channels/"
				+ toEntityName(normalizeChannelName(channelName));
		final IConfigComplexEntity entity = repo.getComplexEntity(addr);
		if (entity != null) {
			Properties channelProps = entity.getProperties("channel.properties");
			if (channelProps == null) channelProps = new Properties();
			if (tracer.debug) {
				tracer.log("[ChannelDescriptor," + channelName + "] Channel properties=" + channelProps, Level.DEBUG);
			}
			// The per-user propset is read only when userName is non-null; otherwise the filter
			// stays null and the join policy stays Default, even if a per-user propset was saved
			// earlier.
			final Properties channelUserProps = userName == null ? null : entity.getProperties("channel." + userName + ".properties");
			if (tracer.debug) {
				tracer.log("[ChannelDescriptor," + channelName + "] Channel user properties=" + channelUserProps,
						Level.DEBUG);
			}
			Properties providerConfigProps = entity.getProperties("provider.config");
			if (providerConfigProps == null) providerConfigProps = new Properties();
			if (tracer.debug) {
				tracer.log("[ChannelDescriptor," + channelName + "] Channel provider config=" + providerConfigProps,
						Level.DEBUG);
			}
			// Channel id
			final short channelId;
			String channelIdStr = channelProps.getProperty("ChannelId", null);
			// The value is trimmed, and text that is not a valid short surfaces as
			// NumberFormatException rather than SmaException.
			if (channelIdStr != null) channelId = Short.valueOf(channelIdStr.trim());
			else channelId = -1;
			if (tracer.debug) {
				tracer.log("[ChannelDescriptor," + channelName + "] Channel Id=" + channelId, Level.DEBUG);
			}

			// Channel QOS
			Qos channelQos;
			// A missing ChannelQos defaults to BestEffort, and any value that Qos.valueOf rejects
			// also falls back to BestEffort instead of failing the load.
			String channelQosStr = channelProps.getProperty("ChannelQos", "BestEffort");
			if (channelQosStr != null) channelQosStr = channelQosStr.trim();
			try {
				channelQos = Qos.valueOf(channelQosStr);
			} catch (final Exception e) {
				channelQos = Qos.BestEffort;
			}
			if (tracer.debug) {
				tracer.log("[ChannelDescriptor," + channelName + "] Channel QOS=" + channelQos, Level.DEBUG);
			}
			// Channel Key
			String channelKey = channelProps.getProperty("ChannelKey", null);
			if (channelKey != null) channelKey = channelKey.trim();
			if (tracer.debug) {
				tracer.log("[ChannelDescriptor," + channelName + "] Channel Key=" + channelKey, Level.DEBUG);
			}
			// Channel Filter
			String channelFilter = channelUserProps == null ? null : channelUserProps.getProperty("ChannelFilter", null);
			if (channelFilter != null) channelFilter = channelFilter.trim();
			if (tracer.debug) {
				tracer.log("[ChannelDescriptor," + channelName + "] Channel Filter=" + channelFilter, Level.DEBUG);
			}

			// Preserve joins on close policy
			final String preserveJoinsOnCloseStr = channelUserProps == null ? null
					: channelUserProps.getProperty("PreserveJoinsOnClose", null);
			PreserveJoinPolicy preserveJoinsOnClose = PreserveJoinPolicy.Default;
			// Unlike qos, this value is not trimmed and an unknown name is not caught, so
			// valueOf's IllegalArgumentException ends the load.
			if (preserveJoinsOnCloseStr != null) preserveJoinsOnClose = PreserveJoinPolicy.valueOf(preserveJoinsOnCloseStr);
			if (tracer.debug) {
				tracer.log("[ChannelDescriptor," + channelName + "] PreserveJoinsOnClose=" + preserveJoinsOnClose, Level.DEBUG);
			}

			// Properties.clone gives the descriptor its own shallow copy, so edits to the
			// descriptor's provider config do not reach the table returned by the repository.
			channelDescriptor.setProviderConfig((Properties) providerConfigProps.clone());
			channelDescriptor.setChannelId(channelId);
			channelDescriptor.setChannelKey(channelKey);
			channelDescriptor.setChannelQos(channelQos);
			channelDescriptor.setChannelFilter(channelFilter);
			channelDescriptor.setPreserveJoinsOnClose(preserveJoinsOnClose);
		} else throw new SmaException(
				"Message channel '" + channelName + "@" + busDescriptor.getName() + "' not found in repository");
		return channelDescriptor;
	}

	/**
	 * Each entity name is decoded with fromEntityName before being passed to load, which
	 * normalizes and re-encodes it. The LinkedHashSet keeps the container's iteration order, and
	 * an absent container yields an empty set. The first failure stops the loop and is rethrown as
	 * a new SmaException naming the raw entity name and including the cause's text.
	 */
	public static Set<MessageChannelDescriptor> loadAll(final IConfigRepository repo, final MessageBusDescriptor busDescriptor,
			final String userName) throws SmaException {

		if (repo == null) throw new IllegalArgumentException("configuration respository cannot be null");

		final Set<MessageChannelDescriptor> channels = new LinkedHashSet<MessageChannelDescriptor>();

		final String addr = "/sma/buses/" + busDescriptor.getName() + "/channels";
		final IConfigComplexEntityContainer container = repo.getComplexEntityContainer(addr);
		if (container != null) {
			final Iterator<IConfigComplexEntity> iterator = container.iterator();
			while (iterator.hasNext()) {
				final IConfigComplexEntity entity = iterator.next();
				try {
					channels.add(load(repo, busDescriptor, fromEntityName(entity.getName()), userName));
				} catch (final SmaException e) {
					throw new SmaException("Failure in loading descriptor for channel '" + entity.getName() + "' in bus '"
							+ busDescriptor.getName() + "' [" + e.toString() + "]");
				}
			}
		}

		return channels;
	}
}
