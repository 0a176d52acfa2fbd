/*
 * Checks, test by test, what Cm3rdPartyDevs returns or throws when each operation runs an external
 * driver process described by its private data. Each test writes its private data as key=value
 * lines and, mostly, a /bin/sh script that echoes or tests its arguments, then compares the
 * driver's result with the output that script must produce. The assertions fix the operation type
 * passed as the first argument: 1 to 4 for software, hardware, OS and ROM reads, 5 for sending a
 * configuration and 6 for waiting on a reboot.
 */
package com.hp.nis.drivers.cfgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.ThirdPartyDevs.Cm3rdPartyDevs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives Cm3rdPartyDevs as the host does: a new driver, its private data read from a file, and
 * a DevID, with small /bin/sh driver scripts written to a temporary folder.
 */
public class Cm3rdPartyDevsTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * The space in "my user" lets the token test show that one value stays one argument.
     */
    private final DevID m_devid = new DevID("127.0.0.1", "1.3.6.1", "rc", "wc", "my user", "mp", "ou", "op");

    /** Writes an executable /bin/sh script with the given body and returns its path. */
    private String script(String body) throws IOException {
        File f = m_tmp.newFile();
        // The #!/bin/sh line is what lets the file be started directly as a process.
        Files.writeString(f.toPath(), "#!/bin/sh\n" + body + "\n");
        // Without the execute bit the temporary file could not be started as a program.
        f.setExecutable(true);
        return f.getPath();
    }

    /** Returns a new driver whose private data is read from a file of the given lines. */
    private Cm3rdPartyDevs driver(String... lines) throws IOException {
        File f = m_tmp.newFile();
        // PrivateData loads these lines as Properties, so each entry must be key=value on its own
        // line.
        Files.writeString(f.toPath(), String.join("\n", lines) + "\n");
        Cm3rdPartyDevs drv = new Cm3rdPartyDevs();
        drv.m_privateData = new PrivateData(f.getPath());
        return drv;
    }

    @Test
    public void readDeviceOperationsReturnTheDriversJoinedOutput() throws Exception {
        Cm3rdPartyDevs drv = driver("TargetProcess=" + script("echo \"op=$1\"; echo \"ip=$2\""),
                                    "RunString=%optype %ip");
        // The script prints two lines, yet the expected text has no separator, so output lines are
        // joined with nothing between them.
        assertEquals("op=1ip=127.0.0.1", drv.getSwConfig(m_devid, 0));
        assertEquals("op=2ip=127.0.0.1", drv.getHwConfig(m_devid));
        assertEquals("op=3ip=127.0.0.1", drv.getOsVersion(m_devid));
        assertEquals("op=4ip=127.0.0.1", drv.getRomVersion(m_devid));
    }

    @Test
    public void sendConfigPassesTheFileAndReportsTheNewAddress() throws Exception {
        // The script prints the configuration file only when its first argument is 5, so a passing
        // assertion also shows send uses operation type 5.
        Cm3rdPartyDevs drv = driver("TargetProcess=" + script("[ \"$1\" = 5 ] && cat \"$2\""),
                                    "RunString=%optype %cfgfile");
        File cfg = m_tmp.newFile();
        Files.writeString(cfg.toPath(), "127.0.0.9\n");
        assertEquals("Success:" + cfg.getPath(), drv.sendConfig(m_devid, cfg.getPath(), "host", 0));
        assertEquals("127.0.0.9", drv.extractIpAddress("", "127.0.0.1"));
        // Empty output keeps the device's own address, not the one from the earlier call.
        File empty = m_tmp.newFile();
        // The empty file makes the script print nothing.
        drv.sendConfig(m_devid, empty.getPath(), "host", 0);
        assertEquals("127.0.0.1", drv.extractIpAddress("", "127.0.0.1"));
    }

    @Test
    public void waitForRebootIsTrueWhenTheDriverExitsZero() throws Exception {
        // With an empty RunString the script still receives 6 as $1, since the operation type is
        // passed without a token.
        Cm3rdPartyDevs drv = driver("TargetProcess=" + script("[ \"$1\" = 6 ]"), "RunString=");
        assertTrue(drv.waitForReboot(m_devid, 0));
    }

    @Test
    public void runStringTokensAreReplacedRegardlessOfCaseAndValuesStayOneArgument() throws Exception {
        Cm3rdPartyDevs drv = driver("TargetProcess=" + script("printf '%s|' \"$@\""),
                                    "RunString=%IP %oid %Rc %wc %mgmtuser %mgmtpw %opuser %oppw x%OpType");
        // printf puts a bar after each argument: tokens match in any case, "my user" stays whole,
        // and x%OpType becomes x1 inside a word.
        assertEquals("127.0.0.1|1.3.6.1|rc|wc|my user|mp|ou|op|x1|", drv.getSwConfig(m_devid, 0));
    }

    @Test
    public void operationTypeGoesFirstAndALoneCfgfileIsDropped() throws Exception {
        Cm3rdPartyDevs drv = driver("TargetProcess=" + script("printf '%s|' \"$@\""),
                                    "RunString=%ip %cfgfile x");
        // The operation type 2 comes first although RunString does not name it, and %cfgfile
        // leaves no argument for a hardware read.
        assertEquals("2|127.0.0.1|x|", drv.getHwConfig(m_devid));
    }

    @Test
    public void shellInterpreterReadsTheScriptFromStandardInput() throws Exception {
        File body = m_tmp.newFile();
        Files.writeString(body.toPath(), "echo \"op=$1\"\necho \"ip=$2\"\n");
        // sh -s reads its commands from standard input and takes the arguments after -s as $1, $2
        // and so on.
        Cm3rdPartyDevs drv = driver("ShellInterpreter=/bin/sh", "TargetProcess=" + body.getPath(),
                                    "RunString=-s %optype %ip", "MaximumTime=5");
        assertEquals("op=3ip=127.0.0.1", drv.getOsVersion(m_devid));

        Cm3rdPartyDevs missing = driver("ShellInterpreter=/bin/sh", "TargetProcess=" + body.getPath() + ".none",
                                        "RunString=-s %optype");
        CfgMgrException ex = assertThrows(CfgMgrException.class, () -> missing.getOsVersion(m_devid));
        // The script path ends in ".none", which names no file.
        assertTrue(ex.getMessage(), ex.getMessage().contains("shell script file"));
        // The interpreter started for the missing script is ended, not left waiting on its stdin.
        for (ProcessHandle child : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
            // get throws TimeoutException if a child is still alive after 5 seconds, which fails
            // the test.
            child.onExit().get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void failingOrHangingDriversAreReported() throws Exception {
        Cm3rdPartyDevs failing = driver("TargetProcess=" + script("echo bad device >&2; exit 3"));
        CfgMgrException ex = assertThrows(CfgMgrException.class, () -> failing.getSwConfig(m_devid, 0));
        // The script's standard error text follows the prefix in the message, and its exit status
        // 3 is nonzero.
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("User process failed with error: bad device\n"));

        // exec makes sleep replace the shell, so the process outlives MaximumTime=1.
        Cm3rdPartyDevs hanging = driver("TargetProcess=" + script("exec sleep 10"), "MaximumTime=1");
        ex = assertThrows(CfgMgrException.class, () -> hanging.getSwConfig(m_devid, 0));
        assertTrue(ex.getMessage(), ex.getMessage().contains("timed out"));
    }

    @Test
    public void missingPrivateDataOrProcessIsRefused() throws Exception {
        // No private data is set here, so m_privateData keeps its null default.
        Cm3rdPartyDevs noData = new Cm3rdPartyDevs();
        CfgMgrException ex = assertThrows(CfgMgrException.class, () -> noData.getHwConfig(m_devid));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("Private data file is missing"));

        Cm3rdPartyDevs empty = driver("TargetProcess=", "RunString=%ip");
        ex = assertThrows(CfgMgrException.class, () -> empty.getHwConfig(m_devid));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("No config manager process supplied"));

        // The path is under the temporary folder but no file is created there.
        Cm3rdPartyDevs absent = driver("TargetProcess=" + m_tmp.getRoot() + "/none.sh");
        ex = assertThrows(CfgMgrException.class, () -> absent.getHwConfig(m_devid));
        assertTrue(ex.getMessage(), ex.getMessage().contains("does not exist"));
    }
}
