package com.welletro.pocketcloudfull.virtualchannel;

/**
 * How a file reaches the app: OVER_AETHER is the channel JingleWrapper.createVirtualChannels opens.
 */
public class VirtualChannelHandler {
    public static final int OVER_AETHER = 1;
}
