// Plain stand-in for the host program's class of the same name; the host can't be had here.
package com.hp.nis.doloader;

/**
 * The identity of a device, as the host hands it to a driver.
 */
public class DevID {

    public DevID(String ipAddress, String sysOid, String snmpReadCommunityName, String snmpWriteCommunityName,
                 String mgrUsername, String mgrPassword, String opUsername, String opPassword) {
        m_ipAddress = ipAddress;
        m_sysOid = sysOid;
        m_snmpReadCommunityName = snmpReadCommunityName;
        m_snmpWriteCommunityName = snmpWriteCommunityName;
        m_mgrUsername = mgrUsername;
        m_mgrPassword = mgrPassword;
        m_opUsername = opUsername;
        m_opPassword = opPassword;
    }

    public String getIpAddress() {
        return m_ipAddress;
    }

    public String getSysOid() {
        return m_sysOid;
    }

    public String getSnmpReadCommunityName() {
        return m_snmpReadCommunityName;
    }

    public String getSnmpWriteCommunityName() {
        return m_snmpWriteCommunityName;
    }

    public String getMgrUsername() {
        return m_mgrUsername;
    }

    public String getMgrPassword() {
        return m_mgrPassword;
    }

    public String getOpUsername() {
        return m_opUsername;
    }

    public String getOpPassword() {
        return m_opPassword;
    }

    // data members
    private String m_ipAddress;
    private String m_sysOid;
    private String m_snmpReadCommunityName;
    private String m_snmpWriteCommunityName;
    private String m_mgrUsername;
    private String m_mgrPassword;
    private String m_opUsername;
    private String m_opPassword;
}
