/*
 * Writes timestamped, levelled log lines to dated files, configured once by the static initializer
 * from the "isecurity" resource bundle. That initializer reads the directory, base name, optional
 * name gap, console-echo flag and level; a missing key, an unknown level or an unwritable file
 * turns writing off for every instance, since the switch is static. Each instance binds a base
 * file name and an instance tag. The level methods check the shared switch and level, then call
 * writeLog, which builds one line and appends it under a shared lock to a file whose name includes
 * the current date.
 */
package com.jalvifen.isecurity.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class Log
{
    /**
     * Joins the configured directory and the given base name, then opens and closes the dated file
     * in append mode to check it can be written; a failure turns logging off for all instances. If
     * logging is already off, both fields stay empty.
     */
    public Log(String sLogFile, String sInstance) {
        m_sLogFile = "";
        m_sInstance = "";
        if (!writeLog)
            return;
        m_sLogFile = logFilePath + "/" + sLogFile;
        m_sInstance = sInstance;
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(getLogFile(), true));
            bw.close();
        }
        catch (Exception ex)
        {
            writeLog = false;
        }
    }

    /**
     * Works like the other constructor, but the base name is the configured log.file.name.
     */
    public Log(String sInstance) {
        m_sLogFile = "";
        m_sInstance = "";
        if (!writeLog)
            return;
        m_sLogFile = logFilePath + "/" + logFileName;
        m_sInstance = sInstance;
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(getLogFile(), true));
            bw.close();
        }
        catch (Exception ex)
        {
            writeLog = false;
        }
    }

    /**
     * Prints the stack trace into memory and writes it as the message; the leading newline starts
     * the trace on its own line.
     */
    private void writeLog(String type, String funcName, Throwable err)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos, true);
        err.printStackTrace(pw);
        writeLog(type, funcName, "\n" + new String(baos.toByteArray()));
    }

    private void writeLog(String type, String funcName, String logmsg)
    {
        // Four-letter types ("INFO", "WARN") get an extra tab so their columns line up with
        // five-letter ones such as "DEBUG".
        if (type.length() <= 4)
            type = type + "\t";
        BufferedWriter bw = null;
        // The lock is static, so lines from all instances and threads are serialized; the file is
        // reopened on each call, so the date in its name is computed again and a new file starts
        // when the day changes.
        synchronized (lock)
        {
            String outStr = "";
            try
            {
                String strDay = getTimeByFormat("yyyy-MM-dd HH:mm:ss,SSS");
                // Line layout: timestamp, " :: ", padded type, tab, the thread's string form, the
                // instance tag in brackets, the function name with "()", " -> ", then the message.
                outStr = strDay + " :: " + type + "\t" + Thread.currentThread() + "[" + m_sInstance + "] " + funcName + "() -> " + logmsg + "\n";
                bw = new BufferedWriter(new FileWriter(getLogFile(), true));
                // Echo to the console happens only when the configured level is exactly DEBUG and
                // the systemOut flag is on.
                if (logLevel == DEBUG && systemOutDebug)
                    System.out.print(outStr);
                bw.write(outStr);
                bw.flush();
            }
            catch (IOException ioe)
            {
                // The line is already built before the file is opened, so on an I/O failure it
                // still reaches the console.
                System.out.println(outStr);
            }
            finally
            {
                try
                {
                    if (bw != null)
                        bw.close();
                }
                catch (Exception ex)
                {
                    System.out.println("isecurity writeLog():: bw.close ex:" + ex.toString());
                }
            }
        }
    }

    public final void info(String funcName, String logmsg)
    {
        if (!writeLog)
            return;
        // A message is written when the configured level is at or below its rank (DEBUG 1 to FATAL
        // 5); for example, level WARN (3) lets warn, error and fatal through but drops info (2)
        // and debug (1).
        if (logLevel <= INFO)
            writeLog("INFO", funcName, logmsg);
    }

    public final void debug(String funcName, String logmsg)
    {
        if (!writeLog)
            return;
        if (logLevel <= DEBUG)
            writeLog("DEBUG", funcName, logmsg);
    }

    public final void debug(String funcName, Throwable logmsg)
    {
        if (!writeLog)
            return;
        if (logLevel <= DEBUG)
            writeLog("DEBUG", funcName, logmsg);
    }

    public final void error(String funcName, String logmsg)
    {
        if (!writeLog)
            return;
        if (logLevel <= ERROR)
            writeLog("ERROR", funcName, logmsg);
    }

    public final void error(String funcName, Throwable logmsg)
    {
        if (!writeLog)
            return;
        if (logLevel <= ERROR)
            writeLog("ERROR", funcName, logmsg);
    }

    public final void warn(String funcName, String logmsg)
    {
        if (!writeLog)
            return;
        if (logLevel <= WARN)
            writeLog("WARN", funcName, logmsg);
    }

    public final void warn(String funcName, Throwable logmsg)
    {
        if (!writeLog)
            return;
        if (logLevel <= WARN)
            writeLog("WARN", funcName, logmsg);
    }

    public final void fatal(String funcName, String logmsg)
    {
        if (!writeLog)
            return;
        if (logLevel <= FATAL)
            writeLog("FATAL", funcName, logmsg);
    }

    public final void fatal(String funcName, Throwable logmsg)
    {
        if (!writeLog)
            return;
        if (logLevel <= FATAL)
            writeLog("FATAL", funcName, logmsg);
    }

    /**
     * Formats the current moment with a new SimpleDateFormat in the default time zone.
     */
    public static final String getTimeByFormat(String sDateFormat)
    {
        Date day = new Date();
        DateFormat DaytoStrFmt = new SimpleDateFormat(sDateFormat);
        return new String(DaytoStrFmt.format(day));
    }

    /**
     * Returns a fourteen-digit compact stamp, year first and seconds last.
     */
    public String getCurrentTime()
    {
        Date day = new Date();
        DateFormat DaytoStrFmt = new SimpleDateFormat("yyyyMMddHHmmss");
        return new String(DaytoStrFmt.format(day));
    }

    public static String getLogFileNameGap()
    {
        return logFileNameGap;
    }

    private void LocalTest(String testFile)
    {
    }

    private final String getLogFile()
    {
        // With base "dir/app" and gap "-", the name follows the pattern "dir/app-yyyy-MM-dd.log",
        // so each day writes to its own file.
        return m_sLogFile + logFileNameGap + getTimeByFormat("yyyy" + logFileNameGap + "MM" + logFileNameGap + "dd") + ".log";
    }

    private static final String getDefaultLogFile()
    {
        // Uses the same naming as getLogFile but only the static settings, so the static
        // initializer can check the default file before any instance exists.
        return logFilePath + "/" + logFileName + logFileNameGap + getTimeByFormat("yyyy" + logFileNameGap + "MM" + logFileNameGap + "dd") + ".log";
    }

    public static void main(String args[])
    {
        // Uses base name "log" under the configured directory and tag "LOG"; the debug line is
        // written only when the level is DEBUG.
        Log LOG = new Log("log", "LOG");
        try
        {
            LOG.debug("main", "Start of main()");
            LOG.info("main", "Just testing a log message with priority set to INFO");
            LOG.warn("main", "Just testing a log message with priority set to WARN");
            LOG.error("main", "Just testing a log message with priority set to ERROR");
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
    }

    private String m_sLogFile;
    private String m_sInstance;
    /**
     * Stays 0 until the static initializer matches a level name.
     */
    private static int logLevel = 0;
    /**
     * Shared master switch: set true once the bundle loads, and cleared by any failed
     * configuration or probe.
     */
    private static boolean writeLog = false;
    private static boolean systemOutDebug = true;
    private static String logFilePath = "";
    private static String logFileName = "";
    /**
     * Separator placed between the base name and each date part; "-" unless the bundle gives one.
     */
    private static String logFileNameGap = "-";
    static final int DEBUG = 1;
    static final int INFO = 2;
    static final int WARN = 3;
    static final int ERROR = 4;
    static final int FATAL = 5;
    private static Object lock = new Object();

    static
    {
        try
        {
            // A missing bundle, path, name or level key throws, and the catch below turns logging
            // off; the gap and systemOut keys are optional, and their empty catches keep the
            // defaults.
            ResourceBundle bundle = ResourceBundle.getBundle("isecurity");
            writeLog = true;
            logFilePath = bundle.getString("log.file.path").trim();
            logFileName = bundle.getString("log.file.name").trim();
            try
            {
                logFileNameGap = bundle.getString("log.file.name.gap").trim();
            }
            catch (Exception e) { }
            try
            {
                // Only the value "1" turns console echo on, and any other value turns it off; if
                // the key is missing, the default of true stays.
                systemOutDebug = bundle.getString("log.systemOut").trim().equals("1");
            }
            catch (Exception e) { }
            String sLogLevel = bundle.getString("log.level");
            if ("DEBUG".equalsIgnoreCase(sLogLevel))
                logLevel = DEBUG;
            else
            if ("INFO".equalsIgnoreCase(sLogLevel))
                logLevel = INFO;
            else
            if ("WARN".equalsIgnoreCase(sLogLevel))
                logLevel = WARN;
            else
            if ("ERROR".equalsIgnoreCase(sLogLevel))
                logLevel = ERROR;
            else
            if ("FATAL".equalsIgnoreCase(sLogLevel))
                logLevel = FATAL;
            else
                writeLog = false;
            // Checks that the default dated file can be opened; if it cannot, logging is turned
            // off and a notice is printed.
            BufferedWriter bw = new BufferedWriter(new FileWriter(getDefaultLogFile(), true));
            bw.close();
        }
        catch (Exception ex)
        {
            writeLog = false;
            System.out.println("i-Security log is disable");
        }
    }
}
