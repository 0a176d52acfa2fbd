// Plain stand-in for the host program's class of the same name; the host can't be had here.
package com.hp.nis.doloader;

/**
 * The error that a configuration manager driver reports to the host.
 */
public class CfgMgrException extends Exception {

    public CfgMgrException(String message) {
        super(message);
    }
}
