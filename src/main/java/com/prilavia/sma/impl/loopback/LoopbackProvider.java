package com.prilavia.sma.impl.loopback;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.DefaultMessageChannelKeyNormalizer;
import com.prilavia.sma.impl.MessageChannelKeyNormalizer;
import com.prilavia.sma.impl.MessagingProviderBase;

import java.util.Properties;

/**
 * Loopback implementation of a provider
 */
public final class LoopbackProvider extends MessagingProviderBase
{
    /**
     * Loopback key normalizer that replaces characters other than letters, digits and '*' with _
     */
    private static class LoopbackKeyNormalizer extends DefaultMessageChannelKeyNormalizer
    {
        /**
         * @see com.prilavia.sma.impl.MessageChannelKeyNormalizer#cleanFilterLevel(java.lang.String)
         */
        @Override
        public final String cleanFilterLevel(final String filterLevel)
        {
            // The "..." level is returned untouched. Rewriting it would turn every dot into an
            // underscore.
            if (filterLevel.equals("...")) {
                return filterLevel;
            }

            final StringBuilder sb = new StringBuilder();
            for (int j = 0; j < filterLevel.length(); j++) {
                final char c = filterLevel.charAt(j);
                // '*' is kept as written so wildcard levels survive normalization.
                if (c == '*') {
                    sb.append(c);
                }
                else {
                    // Every other character that is not a letter or digit becomes one '_', so the
                    // length is kept, for example "us-east.1" becomes "us_east_1".
                    sb.append(Character.isLetterOrDigit(c) ? Character.valueOf(c) : "_");
                }
            }
            return sb.toString();
        }
    }

    /**
     * A single instance of the key normalizer
     */
    static final MessageChannelKeyNormalizer KEY_NORMALIZER = new LoopbackKeyNormalizer();

    /**
     * @see MessagingProviderBase#MessagingProviderBase(ContextHeap, String, Properties)
     */
    private LoopbackProvider(final String name, final Properties props)
    {
        // No context heap is passed to the base class.
        super(null, name, props);
    }

    /**
     * @see com.prilavia.sma.impl.MessagingProviderBase#doCreateBinding(java.lang.String, com.prilavia.sma.MessageBusDescriptor, com.prilavia.event.IEventHandler)
     */
    @Override
    public final MessageBusBinding doCreateBinding(final String userName, final MessageBusDescriptor descriptor,
            final IEventHandler eventHandler) throws SmaException
    {
        // Each call creates a new binding. The provider keeps no reference to the bindings it
        // creates.
        return new LoopbackMessageBusBinding(userName, descriptor, eventHandler);
    }

    /**
     * @see com.prilavia.sma.MessagingProvider#createMessageChannelKeyNormalizer(com.prilavia.sma.MessageChannelDescriptor)
     */
    @Override
    public final MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(final MessageChannelDescriptor channelDescriptor)
    {
        // The same normalizer is returned whatever the channel descriptor.
        return KEY_NORMALIZER;
    }

    /**
     * Create factory
     *
     * @param name of the provider to create
     * @param props the provider properties
     *
     * @return the new provider
     * @throws SmaException on error
     */
    public static final MessagingProvider create(final String name, final Properties props) throws SmaException
    {
        // The constructor is private, so this factory is the only way to create the provider.
        return new LoopbackProvider(name, props);
    }
}
