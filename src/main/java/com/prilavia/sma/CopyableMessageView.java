/*
 * A message view whose copy method returns a copy typed as T.
 */
package com.prilavia.sma;

public interface CopyableMessageView<T extends MessageView> extends MessageView {
	T copy();
}
