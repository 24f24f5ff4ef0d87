package com.prilavia.sma;

/**
 * List of standard tag ids reserved for use on message views.
 */
public final class MessageViewTags {
	public static final int TAG_SMA_MESSAGE_EVENT = 0;
	/**
	 * Each id is one more than the one before it, so the ids stay dense and can be used directly
	 * as array indexes.
	 */
	public static final int TAG_AEP_FLOW = TAG_SMA_MESSAGE_EVENT + 1;
	public static final int TAG_AEP_BUSMGR_SLICEELEMENT = TAG_AEP_FLOW + 1;
	public static final int TAG_SMA_LATENCY_MANAGER = TAG_AEP_BUSMGR_SLICEELEMENT + 1;
	public static final int TAG_AEP_SCHEDULE_EVENT = TAG_SMA_LATENCY_MANAGER + 1;
	public static final int TAG_AEP_CLIENT_REQUEST_CONTEXT = TAG_AEP_SCHEDULE_EVENT + 1;
	public static final int TAG_XVM_ADMIN_RESPONSE = TAG_AEP_CLIENT_REQUEST_CONTEXT + 1;
	/** internal use */
	public static final int TAG_ROG_MESSAGE_LOG_INFO = TAG_XVM_ADMIN_RESPONSE + 1;
	/** Number of tags supported by a message. */
	public static final int MAX_TAG_COUNT = TAG_ROG_MESSAGE_LOG_INFO + 1;
}
