/*
 * Event contract that adds a creation time and optional backing and triggering message views.
 */
package com.prilavia.event.alert;

import com.prilavia.event.IEvent;
import com.prilavia.sma.MessageView;

public interface IAlertEvent extends IEvent {

    long getEventTime();

    void setBackingMessage(MessageView view);

    MessageView getBackingMessage();

    MessageView getTriggeringMessage();
}
