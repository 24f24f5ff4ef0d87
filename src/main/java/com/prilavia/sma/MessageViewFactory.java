package com.prilavia.sma;

/**
 * Factory used to create SMA message views.
 *
 */
public interface MessageViewFactory {

    /**
     * This id indicates the null factory.
     */
    short VFID_NULL = 0;

    /**
     * The id of the packet view factory - used by some processors to act on packet
     * metadata.
     */
    short VFID_PACKET = 1;

    /**
     * The id of the map view factory.
     */
    short VFID_MAP = 2;

    /**
     * The id of the ROG packet manager view factory - used by various ROG related
     * processors
     */
    short VFID_ROG_PACKET_MANAGER = 6;

    /**
     * The id of the ROG packet view factory - used by various ROG related
     * processors
     */
    short VFID_ROG_PACKET = 7;

    /*
     * View factory type ids of 0-31 are reserved for the platform.
     */

    /**
     * The highest reserved view factory id for the platform .
     */
    short VFID_PLATFORM_STATIC_LAST = 31;

    /**
     * The factory ID used by service monitor C&Cs
     */
    short VFID_SRV_MON_FACTORY = 32;

    /**
     * The factory IDs used by Rumi AEP
     */
    short VFID_AEP_MESSAGE_FACTORY = VFID_SRV_MON_FACTORY + 2;

    /**
     * The factory IDs used by Rumi SrvMon Lifecycle Messages
     */
    short VFID_SRV_MON_LIFECYCLE_FACTORY = VFID_AEP_MESSAGE_FACTORY;

    /**
     * The factory IDs used by Rumi SrvMon Alert Messages
     */
    short VFID_SRV_MON_ALERT_FACTORY = VFID_AEP_MESSAGE_FACTORY + 1;

    /**
     * Message Factory IDs used by C&C administrators
     */
    short VFID_SRV_MON_CNC_FACTORY = VFID_AEP_MESSAGE_FACTORY + 2;

    /**
     * The factory ID used by AEP transaction stats
     */
    short VFID_AEP_TXN_STATS_FACTORY = VFID_AEP_MESSAGE_FACTORY + 3;

    /**
     * The factory ID used by various common faults
     */
    short VFID_SRV_MON_COMMON_FACTORY = VFID_AEP_MESSAGE_FACTORY + 4;

    /**
     * Last reserved rumi view factory id.
     */
    short VFID_RUMI_RESERVED_FACTORYID_END = 131;

    /**
     * First reserved eagle view factory id.
     */
    short VFID_EAGLE_RESERVED_FACTORYID_START = 132;

    /**
     * Last reserved eagle view factory id.
     */
    short VFID_EAGLE_RESERVED_FACTORYID_END = 231;

    /**
     * First reserved hornet view factory id.
     */
    short VFID_HORNET_RESERVED_FACTORYID_START = 232;

    /**
     * Last reserved hornet view factory id.
     */
    short VFID_HORNET_RESERVED_FACTORYID_END = 331;

    /**
     * Obtain the view factory identifier ("vfid").
     * 
     * @return the view factory identifier ("vfid").
     */
    short getVfid();

    /**
     * Create an view instance of the specified message type.
     * 
     * @param messageType
     *            message type for which the view is to be created.
     * 
     * @return a conforming view instance for the specified type.
     */
    MessageView create(short messageType);

    /**
     * For internal use only.
     * 
     * Wrap an view instance around a user message.
     * 
     * @return a conforming view instance for the specified type.
     */
    MessageView wrap(short messageType, int nativeTypeId, Object nativeContext);
}
