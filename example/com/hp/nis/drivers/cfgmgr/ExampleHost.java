// Stands in for the host program's part: the host that loads this driver can't be had here.
package com.hp.nis.drivers.cfgmgr;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.ThirdPartyDevs.Cm3rdPartyDevs;

import java.io.IOException;

/**
 * Does the host's part: creates the driver, gives it the private data and a device, calls one
 * operation and prints the result.
 */
public class ExampleHost {

    private final static String USAGE = "usage: java -cp target/classes com.hp.nis.drivers.cfgmgr.ExampleHost " +
        "<private-data-file> <device-file> sw|hw|os|rom|send|reboot [config-file]";

    public static void main(String[] args) throws IOException {
        System.exit(run(args));
    }

    /**
     * Runs one operation and returns the exit status, which the caller passes to System.exit().
     */
    private static int run(String[] args) throws IOException {
        String op = args.length >= 3 ? args[2] : "";
        if (!op.matches("sw|hw|os|rom|send|reboot") || (op.equals("send") && args.length < 4)) {
            System.out.println(USAGE);
            return 2;
        }
        Cm3rdPartyDevs driver = new Cm3rdPartyDevs();
        driver.m_privateData = new PrivateData(args[0]);
        PrivateData dev = new PrivateData(args[1]);
        DevID devid = new DevID(dev.getString(null, "ip", ""), dev.getString(null, "oid", ""),
                                dev.getString(null, "rc", ""), dev.getString(null, "wc", ""),
                                dev.getString(null, "mgmtuser", ""), dev.getString(null, "mgmtpw", ""),
                                dev.getString(null, "opuser", ""), dev.getString(null, "oppw", ""));
        try {
            if (op.equals("sw")) {
                System.out.println(driver.getSwConfig(devid, 0));
            } else if (op.equals("hw")) {
                System.out.println(driver.getHwConfig(devid));
            } else if (op.equals("os")) {
                System.out.println(driver.getOsVersion(devid));
            } else if (op.equals("rom")) {
                System.out.println(driver.getRomVersion(devid));
            } else if (op.equals("send")) {
                String config = args[3];
                System.out.println(driver.sendConfig(devid, config, devid.getIpAddress(), 0));
                System.out.println("New address: " + driver.extractIpAddress(config, devid.getIpAddress()));
            } else {
                System.out.println(driver.waitForReboot(devid, 0));
            }
        } catch (CfgMgrException ex) {
            System.out.println("CfgMgrException: " + ex.getMessage());
            return 1;
        }
        return 0;
    }
}
