// Plain stand-in for the host program's private data of a device; the host can't be had here.
package com.hp.nis.drivers.cfgmgr;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * The private data of a device, read from a file of key=value lines.
 */
public class PrivateData {

    public PrivateData(String fileName) throws IOException {
        try (Reader reader = new FileReader(fileName)) {
            m_values.load(reader);
        }
    }

    /**
     * Returns the value of the key, or defaultValue where the key is absent. Sections are not
     * kept apart, so section is not used.
     */
    public String getString(String section, String key, String defaultValue) {
        return m_values.getProperty(key, defaultValue);
    }

    // data members
    private Properties m_values = new Properties();
}
