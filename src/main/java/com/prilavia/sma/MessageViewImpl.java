/*
 * Base state for a message view: the view-family id (vfid) and message type, an optional encoding
 * type plus message object, a fixed array of tag slots, and an ownership count that starts at 1.
 * The count moves through acquire (increment), dispose (decrement) and undispose (reset to 1 once
 * it has reached 0), and each step is reported to a reference tracker when tracking is enabled for
 * the concrete class. Serialization and deserialization throw UnsupportedOperationException unless
 * a subclass overrides them; serializeToIOBuffer instead copies whatever serializeToByteBuffer
 * produces.
 */
package com.prilavia.sma;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktPacket;
import com.prilavia.util.UtlListElement;
import com.prilavia.util.UtlReferenceTracker;
import com.prilavia.util.UtlTime;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base implementation of a MessageView.
 */
public abstract class MessageViewImpl extends UtlListElement implements MessageView {
	/**
	 * Null unless reference tracking is enabled for the concrete class, so every tracker call
	 * first checks for null.
	 */
	private final UtlReferenceTracker refTracker;
	private final Object[] tags;

	protected int messageEncodingType;
	protected Object message;
	protected final short vfid;
	protected final short type;
	/**
	 * A count of 0 means the view is disposed, and a negative value means it was disposed more
	 * times than it was owned.
	 */
	protected final AtomicInteger ownershipCount = new AtomicInteger(1);

	/*
	 * Constructor
	*/
	protected MessageViewImpl(
		short vfid,
		short type,
		int messageEncodingType, Object message
	) {
		super();
		if (MessageLatencyManager.recordMsgLegWaypoints)
			this.setCreateTs(UtlTime.now());
		this.vfid = vfid;
		this.type = type;

		if (UtlReferenceTracker.enabled(getClass())) {
			// We don't track init/dispose hits for pooled message views,
			// but we do register its existence in the ETRC
			refTracker = new UtlReferenceTracker(this);

			// Pooled views register with the tracker but skip the init hit, since isPooled is
			// answered by the subclass override.
			if (!isPooled())
				refTracker.onInit(1);
		}
		else {
			refTracker = null;
		}

		// Create tags
		tags = new Object[MessageViewTags.MAX_TAG_COUNT];

		// Set view
		if (messageEncodingType > 0) {
			// An encoding type of 0 or less leaves the message null and the encoding type 0, which
			// is what the two-argument constructor relies on.
			setMessage(messageEncodingType, message);
		}
	}

	protected MessageViewImpl(short vfid, short type) {
		this(vfid, type, 0, null);
	}

	/**
	 * Copies copyable fields from this {@link MessageView} to the given destination {@link MessageView}.
	 *
	 * @param copy
	 *            The destination of the copy.
	 */
	protected void copyCopyableFieldsToCopy(MessageView copy) {
		// Only the origin timestamp is copied; subclasses that hold more copyable state extend
		// this method.
		copy.setOriginTs(getOriginTs());
	}

	/**
	 * Overridden by derived classes whose views are pooled.
	 */
	protected boolean isPooled() {
		return false;
	}

	/**
	 * Helper method to set the underlying message view reference.
	 */
	protected final void setMessage(int messageEncodingType, Object message) {
		this.messageEncodingType = messageEncodingType;
		this.message = message;
	}

	/**
	 * Used to undispose a message view.
	 */
	protected void undispose() {
		// The count is reset to 1 and the tracker init is recorded before the check, so the throw
		// happens after the state has already changed.
		int val = ownershipCount.getAndSet(1);
		if (UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null) {
			refTracker.onInit(1);
		}

		// For example, a view at count 0 returns 0 here and is live again, while a view still at
		// count 2 throws.
		if (val != 0) {
			throw new IllegalStateException("attempt to undispose a message view that's not disposed (view='" + this.getClass().getName() + "')");
		}
	}

	@Override
	public final void setTag(int id, Object tag) {
		// The array holds MAX_TAG_COUNT slots (ids 0 through 7), so an id of 8 or -1 is rejected.
		if (id < 0 || id >= tags.length)
			throw new IllegalArgumentException("invalid tag id [" + id + "]");
		tags[id] = tag;
	}

	@Override
	public final Object getTag(int id) {
		if (id < 0 || id >= tags.length)
			throw new IllegalArgumentException("invalid tag id [" + id + "]");
		return tags[id];
	}

	@Override
	public final short getVfid() {
		return vfid;
	}

	@Override
	public final short getMessageType() {
		return type;
	}

	@Override
	public final int getMessageEncodingType() {
		return messageEncodingType;
	}

	@Override
	public final Object getMessage() {
		return message;
	}

	// Serialization and deserialization have no default implementation here;
	// derived classes that support them must override these methods.

	@Override
	public int serializeTo(byte[] array, int offset) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int serializeTo(ByteBuffer buffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IOBuffer serializeToIOBuffer(boolean forSending) {
		ByteBuffer b = this.serializeToByteBuffer();
		IOBuffer buffer = IOBuffer.create(b.remaining());

		// The copy covers only position through limit, so a ByteBuffer at position 4 with limit 20
		// yields a 16-byte IOBuffer filled from offset 0.
		buffer.putFrom(0, b, b.position(), b.remaining());
		return buffer;
	}

	@Override
	public int serializeTo(IOBuffer buffer, int offset) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int serializeTo(IOElasticBuffer buffer, int offset) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int serializeTo(PktPacket packet) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int serializeTo(long addr, int maxLength) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MessageView deserializeFrom(byte[] array, int offset, int len) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MessageView deserializeFrom(ByteBuffer buffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MessageView deserializeFrom(IOBuffer buffer, int offset, int len) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MessageView deserializeFrom(IOElasticBuffer buffer, int offset, int len) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MessageView deserializeFrom(PktPacket packet) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MessageView deserializeFrom(long addr, int offset, int len) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void acquire() {
		int val = ownershipCount.incrementAndGet();
		if (UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null) {
			refTracker.onAcquire(val);
		}

		// A result of 1 or less means the count was already 0 or below before the increment. For
		// example, 0 becomes 1 and throws, while 1 becomes 2 and succeeds.
		if (val <= 1) {
			throw new IllegalStateException("attempt to acquire an already disposed message view (view='" +
					this.getClass().getName() + "')");
		}
	}

	@Override
	public final int getOwnershipCount() {
		return ownershipCount.get();
	}

	@Override
	public int dispose() {
		int val = ownershipCount.decrementAndGet();
		if (UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null) {
			refTracker.onDispose(val);
		}

		// For example, a count of 1 drops to 0, which is returned to the caller to signal the last
		// release, while a count of 0 drops to -1 and throws.
		if (val < 0) {
			throw new IllegalStateException("attempt to dispose an already disposed message view (view='" +
					this.getClass().getName() + "')");
		}

		return val;
	}

	@Override
	public void saveMemory() {
		// Safe default: This is a no-op by default objects that may have expanded need to override this
	}

	/**
	 * Used to access the underlying reference tracker.
	 */
	public final UtlReferenceTracker referenceTracker() {
		// Returns null when tracking is disabled for this class.
		return refTracker;
	}

	@Override
	public String toString() {
		return "<messageEncodingType=" + messageEncodingType + "', message=" + message +
			", vfid=" + this.vfid + ">";
	}
}
