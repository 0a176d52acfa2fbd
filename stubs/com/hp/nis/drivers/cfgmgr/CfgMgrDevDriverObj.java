// Plain stand-in for the host program's class of the same name; the host can't be had here.
package com.hp.nis.drivers.cfgmgr;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;

/**
 * The base class of a configuration manager driver. The host creates the driver, sets its
 * private data and calls its operations.
 */
public abstract class CfgMgrDevDriverObj {

    /**
     * The device's private data, set by the host before it calls an operation.
     */
    protected PrivateData m_privateData = null;

    public CfgMgrDevDriverObj() {
    }

    public abstract String getSwConfig(DevID devid, long scpOpt) throws CfgMgrException;

    public abstract String getHwConfig(DevID devid) throws CfgMgrException;

    public abstract String getOsVersion(DevID devid) throws CfgMgrException;

    public abstract String sendConfig(DevID devid, String fileName, String hostName, long scpOpt)
        throws CfgMgrException;

    public abstract boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException;

    public abstract String extractIpAddress(String config, String oldIpAddress);
}
