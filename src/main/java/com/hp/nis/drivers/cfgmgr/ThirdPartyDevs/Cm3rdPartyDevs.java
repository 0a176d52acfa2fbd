package com.hp.nis.drivers.cfgmgr.ThirdPartyDevs;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 *     Class Cm3rdPartyDevs is the user supplied implementation of the configuration manager
 * driver class (CfgMgrDevDriverObj). The communication with the device and gathering of device data
 * is handled through a user supplied driver process, which is spawned as a separate process.
 *     The command line of the driver process is built from the private data key "RunString", whose
 * tokens are replaced with device information. The operation type is always passed to the driver
 * process; if the run string has no %optype token it is placed in front of the other parameters.
 */



public class Cm3rdPartyDevs extends CfgMgrDevDriverObj {



    /**
     * Constructor
     */
    public Cm3rdPartyDevs() {
        // All instances share this one runtime.
        s_rtime = Runtime.getRuntime();
    }



    /**
     * getSwConfig() retrieves the software configuration of a device by running the
     * user supplied driver process and returns what the process wrote to its standard output.
     */
    @Override
    public String getSwConfig(DevID devid, long scpOpt) throws CfgMgrException {
        // The last argument is only the starting size of the stdout buffer.
        return schedUserProcess(GETSWCFG, devid, null, 1000);

    }



    /**
     * getHwConfig() retrieves the hardware configuration of a device by running the
     * user supplied driver process and returns what the process wrote to its standard output.
     */
    @Override
    public String getHwConfig(DevID devid) throws CfgMgrException {
        return schedUserProcess(GETHWCFG, devid, null, 1000);

    }



    /**
     * getOsVersion() obtains the OS Version of the given device. The implimentation uses
     * the user supplied driver process to obtain the Os Version for the device.
     */
    @Override
    public String getOsVersion(DevID devid) throws CfgMgrException {
        return schedUserProcess(GETOSVER, devid, null, 32);

    }

    /**
     * getRomVersion() retrieves the ROM version of a device-- it schedules a user supplied process to execute the
     * actual retrieval of the ROM version.
     *
     * @param devid DevID   The device identification object
     *
     * @return String   The output of the user supplied process
     *
     * @throws CfgMgrException
     */
    public String getRomVersion(DevID devid) throws CfgMgrException {
        return schedUserProcess(GETROMVER, devid, null, 32);
    }

    /**
     * sendConfig() runs the user supplied process to configure the device with the given file.
     *
     * If the process returns any output, it is kept as the device's new ip address.
     *
     */
    @Override
    public String sendConfig(DevID devid, String fileName, String hostName, long scpOpt) throws CfgMgrException {
        // This is reset on every call so an address from an earlier device or call is not reported
        // by extractIpAddress().
        m_ipaddr = devid.getIpAddress();
        String res = "Success:" + fileName;
        String srtn = schedUserProcess(SENDCFG, devid, fileName, 20);
        // The driver's stdout, with lines joined, replaces the address when it is non-empty. An
        // empty output keeps the address the device already had.
        if (srtn.length() > 0) {
            m_ipaddr = srtn;
        }
        return res;
    }

    /**
     * The waitForReboot() method waits for the device to "reboot".
     *
     * @param devid DevID The device identification object
     * @param timeout   not used; the user process is limited by the private data key "MaximumTime"
     */
    @Override
    public boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException {
        // Returns true whenever the driver exits with 0. A failure or timeout surfaces as a
        // CfgMgrException instead.
        boolean bDevReady = true;  //assume the best so we don't punish GOOD devices
        schedUserProcess(WAIT4REBOOT, devid, null, 16);
        return bDevReady;
    }


    /**
     * extractIpAddress method returns the IP address of the device
     * as determined by the last sendConfig() call.
     * @param config data including  any parameters
     * @param oldIpAddress value of the devices IP
     */
    @Override
    public String extractIpAddress(String config, String oldIpAddress) {
        return m_ipaddr;
    }

    // data members
    private String          m_ipaddr = EMPTYSTRG;   //  ip address reported by sendConfig
    private ScriptReader    m_scriptReader = null;
    private CfgMgrException m_scriptEx = null;
    private static Runtime  s_rtime = null;
    /**
     * These values index OPERATION and are also the operation type passed to the driver process.
     */
    private final static int GETSWCFG = 1;
    private final static int GETHWCFG = 2;
    private final static int GETOSVER = 3;
    private final static int GETROMVER = 4;
    private final static int SENDCFG = 5;
    private final static int WAIT4REBOOT = 6;
    private final static String TARGET_PROCESS = "TargetProcess";
    private final static String SHELL_INTERPRETER = "ShellInterpreter";
    private final static String RUNSTRING = "RunString";
    private final static String MAX_PROC_TIME = "MaximumTime";
    private final static String EMPTYSTRG = "";

    //  member data
    private final static String[] OPERATION = {"Unknown", "'get SW configuration'", "'get HW configuration'",
        "'get OS version'", "'get ROM version'", "'configure device'", "'wait for device reboot'"};
    private final static String regex = "(%ip|%oid|%wc|%rc|%mgmtuser|%mgmtpw|%opuser|%oppw|%optype|%cfgfile){1}";


    /**
     * Member Method: schedUserProcess()
     * <p/>
     * Description:   This method manages the spawned 3rd party driver process. It gathers necessary device
     * keys, constructs the correct command line parameters for the driver process and start the process.
     * On failure of the user supplied process, the failure is caught, logged, and transpated into a
     * corresponding CfgMgr Exception.
     * </p>
     * Parameter:
     *
     * @param  opType
     * @param DevID devid
     * @param opParm
     * @param int ocap
     *
     * @return the standard output of the user supplied process
     *
     * @throws    CfgMgrException
     */
    private String schedUserProcess(int opType, DevID devid, Object opParm, int ocap)
        throws CfgMgrException {
        System.out.println("Cm3rdPartyDevs::schedUserProcess - opType = " + opType + ", opParm = '" + opParm + "'");
        String[] runargs = getRunstringArgs(opType, devid, opParm);
        if (m_privateData == null) {
            System.out.println("Cm3rdPartyDevs::schedUserProcess: m_privateData is null");
            CfgMgrException cmExcept = new CfgMgrException("Private data file is missing, unable to determine schedule parameters!\n" +
                                                           "Unable to perform the config manager " + OPERATION[opType] + " task.");
            throw cmExcept;
        }
        String script = null;
        String shellInterpreter = m_privateData.getString(null, SHELL_INTERPRETER, EMPTYSTRG).trim();
        String tprocess = m_privateData.getString(null, TARGET_PROCESS, EMPTYSTRG).trim();
        System.out.println("Cm3rdPartyDevs::schedUserProcess: pdt process = '" + tprocess + "', shellinterpreter = '" +
                           shellInterpreter + "'");
        if (shellInterpreter.length() != 0) {
            if (tprocess.length() == 0) {
                System.out.println("Cm3rdPartyDevs::schedUserProcess - No Shell Interpreter supplied!");
                CfgMgrException cmExcept = new CfgMgrException("Shell script not supplied for the shell interpreter to execute!\n" +
                                                               "Unable to perform the config manager " + OPERATION[opType] + " task.");
                throw cmExcept;
            }
            // With a ShellInterpreter set, the interpreter is the executable and TargetProcess is
            // read as a script. The script is fed to the interpreter's standard input and is not
            // passed as an argument.
            script = tprocess;
            tprocess = shellInterpreter;
        }
        if (tprocess.length() == 0) {
            System.out.println("Cm3rdPartyDevs::schedUserProcess: No process to execute!");
            CfgMgrException cmExcept = new CfgMgrException("No config manager process supplied for the third party device!\n" +
                                                           "Unable to perform the config manager " + OPERATION[opType] + " task.");
            throw cmExcept;
        }
        // The check only requires a regular file. Whether it can run is found out when exec() is
        // called.
        boolean exists = new File(tprocess).isFile();
        if (exists == false) {
            System.out.println("Cm3rdPartyDevs::schedUserProcess: User process does not exist!");
            CfgMgrException cmExcept = new CfgMgrException("User supplied process '" + tprocess + "' does not exist!\n" +
                                                           "Unable to perform the config manager " + OPERATION[opType] + " task.");
            throw cmExcept;
        }
        // the expanded run string may hold passwords and community strings, so it is not logged
        System.out.println("Cm3rdPartyDevs::schedUserProcess: tprocess = '" + tprocess + "', script = '" + script +
                           "'");
        Process uproc = null;

        try {
            // Element 0 is the executable and the run string arguments follow unchanged. exec()
            // with an array passes each element as one argument, so a substituted value containing
            // spaces is not split again.
            String[] cmdarray = new String[runargs.length + 1];
            cmdarray[0] = tprocess;
            System.arraycopy(runargs, 0, cmdarray, 1, runargs.length);
            uproc = s_rtime.exec(cmdarray);

        } catch (IOException ioe) {
            System.out.println("Cm3rdPartyDevs::schedUserProcess: IOException scheduling process!");
            CfgMgrException cmExcept = new CfgMgrException( "IO exception scheduling process '" +
                                                            tprocess + "'!\n" +
                                                           "Unable to perform the config manager " + OPERATION[opType] + " task.");
            throw cmExcept;
        }
        // Both pipes are drained on their own threads from the moment the process starts, so a
        // driver that writes a lot cannot block on a full pipe. The number is only the starting
        // size of the buffer. Output may grow past it.
        StreamGobbler stderr = new StreamGobbler(uproc.getErrorStream(), 160, "Stderr:");
        StreamGobbler stdout = new StreamGobbler(uproc.getInputStream(), ocap, "Stdout:");
        if (script != null) {
            exists = new File(script).isFile();
            if (exists == false) {
                System.out.println("Cm3rdPartyDevs::schedUserProcess: Shell script does not exist!");
                CfgMgrException cmExcept = new CfgMgrException( "User supplied shell script file '" +
                                                                script + "' does not exist!\n" +
                                                               "Unable to perform the config manager " + OPERATION[opType] + " task.");
                // The interpreter is already running and would wait on its stdin for ever.
                uproc.destroy();
                throw cmExcept;
            }
            System.out.println("Cm3rdPartyDevs::schedUserProcess: starting Script reader");
            // The reader pipes the script to the interpreter's stdin. On any error it stores
            // m_scriptEx and destroys the process, so waitFor() below returns. An error of an
            // earlier call is cleared first.
            m_scriptEx = null;
            new ScriptReader(opType, script, uproc);
        }
        String smax_time = m_privateData.getString(null, MAX_PROC_TIME, EMPTYSTRG).trim();
        int imax_time;

        // An empty or non-numeric MaximumTime falls back to 300 seconds.
        if (smax_time.length() == 0) {
            imax_time = 300;  // default process time ... 5 min
        } else {
            try {
                imax_time = Integer.parseInt(smax_time);
            } catch (NumberFormatException ex) {
                imax_time = 300;  // default process time ... 5 min
            }
        }

        // create timer and schedule timer task
        Thread curThread = Thread.currentThread();
        Timer ptimer = new Timer();
        TerminateProcessTask timerTask = new TerminateProcessTask(curThread, uproc);

        // MaximumTime is in seconds; the timer takes milliseconds. For example, 300 becomes
        // 300000.
        ptimer.schedule(timerTask, imax_time * 1000);
        int exitval;
        boolean btimeout = false;
        exitval = -1;
        try {
            // The timer task interrupts this thread to end the wait when the limit is reached. The
            // process's exit may end the wait first and leave that interrupt pending, so a pending
            // interrupt counts as a timeout too, and is cleared. The task is told, under its
            // lock, that the wait is over, so it can no longer interrupt this thread afterwards.
            exitval = uproc.waitFor();
            synchronized (timerTask) {
                timerTask.m_waitDone = true;
            }
            btimeout = Thread.interrupted();
        } catch (InterruptedException ie) {
            btimeout = true;
        }
        System.out.println("Cm3rdPartyDevs::schedUserProcess: exitval = " + exitval + ", btimeout = " +
                           btimeout + ", m_scriptEx is null = " + (m_scriptEx == null));
        // A script reader error is checked before the timeout and the exit code. Destroying the
        // process also ends the wait, and the script error is the real cause.
        if (m_scriptEx != null) {
            // Cancelling stops the timer thread so it no longer holds a pending kill for this
            // process.
            ptimer.cancel();
            throw m_scriptEx;
        }
        if (btimeout) { // if timed out, process destroyed by timer task
            ptimer.cancel();
            CfgMgrException cmExcept = new CfgMgrException("User process appeared to hang and has timed out!\n" +
                                                           "Unable to perform the config manager " + OPERATION[opType] + " task.");
            throw cmExcept;
        }
        ptimer.cancel();
        // Any nonzero exit is a failure. The message carries the driver's stderr, with its lines
        // joined.
        if (exitval != 0) {
            CfgMgrException cmExcept = new CfgMgrException( "User process failed with error: " +
                                                            stderr.getOutput() + "\n" +
                                                           "Unable to perform the config manager " + OPERATION[opType] + " task.");
            throw cmExcept;
        }
        // The driver's stdout is returned with the line breaks removed, because the gobbler joins
        // lines directly.
        return stdout.getOutput();  // if there was input stream data, return the received data
    }

    //  The RegEx string defining the token syntax-- used in getRunstring
    private static final Pattern s_tokenSyntax = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

    /**
     * Member Method: getRunstringParams()
     * <p/>
     * Description:   This retrieves and parses the run string passed in via the private data busk file.
     * The key "RunString" dictates how to run the user supplied driver in 3rd party script. Those
     * parameters are parsed for and key tokens and the tokens replaced with the corresponding information.
     * The run string parameters are:
     *
     *          %optype:      Retrieves the configuration operation type
     *          %ip:          Retrieves the dotted IP address
     *          %oid:         Retrieves the Sys OID
     *          %wc:          Retrieves the SNMP write community string
     *          %rc:          Retrieves the SNMP read community string
     *          %mgmtuser:    Retrieves the mgmt login name
     *          %mgmtpw:      Retrieves the mgmt password
     *          %opuser:      Retrieves the oper login name
     *          %oppw:        Retrieves the oper password
     *          %cfgfile:     Retrieves the configuration file name for the configure device operation
     *
     *     Tokens are matched regardless of case. Since operation type is required for all scripts, the
     * operation type is put in front of the parameters when the run string has no %optype token.
     * </p>
     * Parameter:
     *
     * @param  opType
     * @param devid
     * @param opParm
     *
     * @return scriptExecStr
     *
     * @throws    CfgMgrException
     */
    private String getRunstringParams(int opType, DevID devid, Object opParm) throws CfgMgrException {
        StringBuffer runstrg = new StringBuffer(80);
        String value;

        if (m_privateData == null) {
            CfgMgrException cmExcept = new CfgMgrException("Private data file is missing, unable to determine run string!\n" +
                                                           "Unable to perform the config manager " + OPERATION[opType] + " task.");
            throw cmExcept;
        }

        // first handle any user defined parameters
        int sindx = 0;
        boolean optype_found = false;
        String rsparms = m_privateData.getString(null, RUNSTRING, EMPTYSTRG);
        System.out.println("Cm3rdPartyDevs::getRunstring: runstring = '" + rsparms + "'");
        Matcher match = s_tokenSyntax.matcher(rsparms);
        while (match.find(sindx)) {
            value = match.group(1);
            // The lowercase check is needed because the pattern also matches %OPTYPE or any other
            // mix of case.
            if (value.toLowerCase().startsWith("%optype")) {
                optype_found = true;
            }
            value = getTokenValue(value, opType, devid, opParm);
            // Text between tokens is copied as written, so separators in the run string are kept.
            if (sindx != match.start()) {
                runstrg.append(rsparms.substring(sindx, match.start()));
            }
            sindx = match.end();
            runstrg.append(value);
        }
        // The text after the last token, or the whole run string when there is no token, is
        // appended.
        if (sindx <= rsparms.length()) {
            runstrg.append(rsparms.substring(sindx));
        }
        if (!optype_found) {
            String tmp = " " + String.valueOf(opType);
            runstrg.insert(0, tmp);
        }
        System.out.println("Cm3rdPartyDevs::getRunstring:  exit");
        return runstrg.toString();
    }

    /**
     * Builds the driver process parameters from the run string: the run string is split into
     * parameters at white space and the tokens in each parameter are replaced with the
     * corresponding information, so that every replaced value stays within its parameter.
     */
    private String[] getRunstringArgs(int opType, DevID devid, Object opParm) throws CfgMgrException {
        if (m_privateData == null) {
            CfgMgrException cmExcept = new CfgMgrException("Private data file is missing, unable to determine run string!\n" +
                                                           "Unable to perform the config manager " + OPERATION[opType] + " task.");
            throw cmExcept;
        }

        boolean optype_found = false;
        List<String> args = new ArrayList<String>();
        String rsparms = m_privateData.getString(null, RUNSTRING, EMPTYSTRG);
        System.out.println("Cm3rdPartyDevs::getRunstring: runstring = '" + rsparms + "'");
        StringTokenizer st = new StringTokenizer(rsparms);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            StringBuffer arg = new StringBuffer(tok.length());
            int sindx = 0;
            Matcher match = s_tokenSyntax.matcher(tok);
            while (match.find(sindx)) {
                String value = match.group(1);
                // The lowercase check is needed because the pattern also matches %OPTYPE or any
                // other mix of case.
                if (value.toLowerCase().startsWith("%optype")) {
                    optype_found = true;
                }
                arg.append(tok.substring(sindx, match.start()));
                arg.append(getTokenValue(value, opType, devid, opParm));
                sindx = match.end();
            }
            arg.append(tok.substring(sindx));
            // An argument that becomes empty, such as a lone %cfgfile for any operation other than
            // configure device, is dropped. The later arguments then move up one position.
            if (arg.length() > 0) {
                args.add(arg.toString());
            }
        }
        if (!optype_found) {
            // The operation type always goes first when the run string does not place it.
            args.add(0, String.valueOf(opType));
        }
        System.out.println("Cm3rdPartyDevs::getRunstring:  exit");
        return args.toArray(new String[args.size()]);
    }

    private String getTokenValue(String token, int opType, DevID devid, Object opParm) {
        // A token with no case below is returned as written. The pattern only matches tokens
        // listed below.
        String value = token;
        String lcval = token.toLowerCase();
            if (lcval.startsWith("%ip")) {
                value = devid.getIpAddress();
            } else if (lcval.startsWith("%oid")) {
                value = devid.getSysOid();
            } else if (lcval.startsWith("%optype")) {
                value = String.valueOf(opType);
            } else if (lcval.startsWith("%wc")) {
                value = devid.getSnmpWriteCommunityName();
            } else if (lcval.startsWith("%mgmtpw")) {
                value = devid.getMgrPassword();
            } else if (lcval.startsWith("%mgmtuser")) {
                value = devid.getMgrUsername();
            } else if (lcval.startsWith("%oppw")) {
                value = devid.getOpPassword();
            } else if (lcval.startsWith("%opuser")) {
                value = devid.getOpUsername();
            } else if (lcval.startsWith("%rc")) {
                value = devid.getSnmpReadCommunityName();
            } else if (lcval.startsWith("%cfgfile")) {
                // %cfgfile is only filled for configure device, where opParm holds the file name.
                // For any other operation it is empty.
                if (opType == SENDCFG) {
                    value = (String)opParm;
                    System.out.println("Cm3rdPartyDevs::getRunstring: file name = '" + value + "'");
                } else {
                    value = EMPTYSTRG;
                }
            }
        return value;
    }

    //  Inner class TerminateProcessTask used to timeout the user supplied process in case it hangs
    private class TerminateProcessTask extends TimerTask {
        Process m_uproc;
        Thread m_thread2int;
        boolean m_waitDone = false;

        public TerminateProcessTask(Thread thread2Int, Process uproc) {
            m_uproc = uproc;
            m_thread2int = thread2Int;
        }

        @Override
        public synchronized void run() {
            // The interrupt comes first so the waiting thread wakes. destroy() then ends the
            // process, which also closes its streams so the gobblers reach end of input.
            // Nothing is done once the wait is over.
            if (m_waitDone) {
                return;
            }
            m_thread2int.interrupt();
            m_uproc.destroy();
        }
    }

    //  Inner class StreamGobbler used to recognize output from user supplied driver process.
    private class StreamGobbler extends Thread {
        private String m_sgtyp;
        private InputStream m_istrm;
        private StringBuilder m_output;

        public StreamGobbler(InputStream is, int ocap, String sgtype) {
            m_istrm = is;
            m_sgtyp = sgtype;
            m_output = new StringBuilder(ocap);
            start();
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(m_istrm);
                BufferedReader breadr = new BufferedReader(isr);
                String line = null;

                // Reading stops at end of input. That happens when the process exits or is
                // destroyed.
                while ( (line = breadr.readLine()) != null) {
                    System.out.println(m_sgtyp + " Data = '" + line + "'");
                    m_output.append(line);
                }
            } catch (Exception ioe) {
            }
        }

        public String getOutput() {
            // The output is read only after this thread has read its pipe to the end.
            try { join(); } catch (InterruptedException ie) {}
            return m_output.toString();
        }
    }

    //  Inner class to handle passing script commands into the script executor
    private class ScriptReader extends Thread {
        private int m_opType;
        private String m_script;
        private Process m_uproc;

        public ScriptReader(int opType, String script, Process uproc) {
            super("3rdPartyDev_ScriptReader");
            m_script = script;
            m_uproc = uproc;
            m_opType = opType;
            start();        //start this thread
        }

        @Override
        public void run() {
            FileReader freader;
            try {
                freader = new FileReader(m_script);
            }
            catch (FileNotFoundException fnfex) {
                m_scriptEx = new CfgMgrException("User supplied shell script file '" + m_script + "' does not exist!\n" +
                                                 "Unable to perform the config manager " + OPERATION[m_opType] + " task.");
                // Destroying the process lets the waiting thread return and pick up m_scriptEx.
                m_uproc.destroy();
                return;
            }

            BufferedReader bufrdr = new BufferedReader(freader);
            OutputStream procin = m_uproc.getOutputStream();
            PrintStream stdin = new PrintStream(procin);
            try {
                // Lines are copied only while the reader reports buffered input available.
                while (bufrdr.ready()) {
                    String line = bufrdr.readLine();
                    stdin.println(line);
                }
            } catch (IOException ioe) {
                m_scriptEx = new CfgMgrException("IO exception reading shell script file '" + m_script + "'!\n" +
                                                 "Unable to perform the config manager " + OPERATION[m_opType] + " task.");
                m_uproc.destroy();
                try { bufrdr.close(); } catch (Exception ex) {}
                try { stdin.close(); } catch (Exception ex) {}
                return;
            }
            try { bufrdr.close(); } catch (Exception ex) {}
            try { freader.close(); } catch (Exception ex) {}
            try { stdin.flush(); } catch (Exception ex) {}
            // Closing stdin gives the interpreter end of input, so it can finish after the last
            // script line.
            try { stdin.close(); } catch (Exception ex) {}
            try { procin.close(); } catch (Exception ex) {}
        }
    }

}  //   end class Cm3rdPartyDevs
