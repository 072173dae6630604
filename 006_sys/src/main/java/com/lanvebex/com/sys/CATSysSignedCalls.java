/*
 * Runs permission-sensitive operations inside AccessController.doPrivileged blocks: opening
 * sockets, starting processes, reading system properties, and creating File objects and file input
 * streams. Output goes to standard output according to the shared static debug level. When a
 * command fails to start with an IOException, exec strips the directory from the program name and
 * copies a same-named helper from the /code/bin/ resources into a private temporary folder. It
 * then runs that helper with the original arguments, caching each helper's path. Environment
 * variables are read from the output of a similar helper. On Windows, StartCNEXT runs the findreg
 * helper once, builds a launch command line from its quoted output, caches it, and runs it with
 * the caller's arguments appended.
 */
package com.lanvebex.com.sys;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

public class CATSysSignedCalls
{
    /**
     * Helper resource names are this prefix plus the getOSName result, for example
     * "CATSysNative_getenv_WINDOWS".
     */
    private static String get_env_basename = "CATSysNative_getenv_";
    /**
     * Cached outcome of initStartCNEXT: 0 until it has run, -1 after a failure, 1 after the
     * command line was built; any non-zero value is returned on later calls without running the
     * helper again.
     */
    private static int initStartCNEXT_rc = 0;
    /**
     * Launch command built by initStartCNEXT; it ends with an opening quote before the program
     * name, and StartCNEXT supplies the closing quote.
     */
    private static String CNEXT_full_command_line = null;
    /**
     * Path of the extracted getenv helper; it stays null after a failed extraction, so the next
     * getenv tries again.
     */
    private static String getenv_path = null;
    /**
     * Temporary folder path including a trailing separator, created once by getHelperDir.
     */
    private static String helper_dir = null;

    /**
     * Maps a bare program name to its extracted helper path; an empty string is stored when
     * extraction failed, so it is not tried again and the command becomes just the arguments.
     */
    private static Hashtable path_jar_exe = new Hashtable();

    /**
     * Thresholds used below: 3 traces socket, exec and StartCNEXT entry and exit, 4 traces
     * property, getenv and file calls, 5 prints details; messages guarded by >= 0 print at any
     * non-negative level.
     */
    private static int debugLevel = 0;

    public static void setDebugLevel (int level) {
        debugLevel = level;
    }

    // Opens a socket inside a privileged block
    public static Socket getSocket (String host, int port) throws SocketException {
        if (debugLevel >= 3)
            System.out.println("--> CATSysSignedCalls.getSocket("+host+", "+port+")");

        final String final_host = host;
        final int final_port = port;
        // PrivilegedAction.run cannot throw checked exceptions, so the holder carries one out of
        // the block to be rethrown after doPrivileged returns.
        final CATSysThrowableHolder th = new CATSysThrowableHolder ();

        Socket socket = (Socket) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Socket socket = null;
                try {
                    socket = new Socket(final_host, final_port);
                } catch (SocketException e) {
                    // Only SocketException is recorded for rethrowing; others, such as
                    // UnknownHostException (an IOException, not a SocketException), are logged and
                    // give a null socket.
                    th._e = e;
                    return null;
                } catch (Exception e) {
                    if (debugLevel > 0) {
                        System.out.println("ERROR: CATSysSignedCalls.getSocket(): " + e.getMessage());
                        e.printStackTrace();
                    }
                    return null;
                }
                return socket ;
            }
        });

        if (th._e != null) {
            if (debugLevel >= 3)
                System.out.println("<-- CATSysSignedCalls.getSocket() throws SocketException");
            // The cast holds because the only thing stored in the holder above is a
            // SocketException.
            throw (SocketException)th._e;
        }

        if (debugLevel >= 3)
            System.out.println("<-- CATSysSignedCalls.getSocket() ");
        return socket;
    }

    /**
     * Returns the started process, or null when it could not be started; only an IOException from
     * the first attempt leads to the helper fallback, while other exceptions leave the holder
     * empty and null is returned.
     */
    public static Process exec (String command) {
        if (debugLevel >= 3)
            System.out.println("--> CATSysSignedCalls.exec("+command+")");
        final String final_command = command ;
        final CATSysThrowableHolder th = new CATSysThrowableHolder ();

        Process process = (Process) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Process process = null ;
                try {
                    // Runtime.exec(String) splits the command at whitespace, so a program path
                    // containing blanks only works through the helper fallback parsing below.
                    process = Runtime.getRuntime().exec(final_command);
                } catch (IOException e) {
                    th._e = e;
                    return null;
                } catch (Exception e) {
                    if (debugLevel >= 0) {
                        System.out.println("ERROR: CATSysSignedCalls.exec(): " + e.getMessage());
                        e.printStackTrace();
                    }
                    return null;
                }
                return process;
            }
        });

        if (th._e != null) {

            //
            // Try to extract exec path
            //
            String path_exe = null;
            String args = "";
            // Splitting rules: a leading quote takes the path inside the quotes, no quote splits
            // at the first blank, and a quote anywhere else gives up with null. For example,
            // "bin/tool -x" gives path "bin/tool" and args " -x".
            int index_of_quote = command.indexOf("\"");
            if (index_of_quote == 0) {
                int index_of_second_quote = command.indexOf("\"", index_of_quote + 1);
                if (index_of_second_quote == -1)
                    return null;
                path_exe = command.substring(index_of_quote + 1, index_of_second_quote);
                // The arguments start right after the closing quote and keep their leading blank,
                // which later separates them from the helper path in execFromJar.
                args = command.substring(index_of_second_quote + 1);
            } else if (index_of_quote == -1) {
                int index_of_blank = command.indexOf(" ");
                if (index_of_blank == -1)
                    path_exe = command;
                else {
                    path_exe = command.substring(0, index_of_blank);
                    args = command.substring(index_of_blank);
                }
            } else {
                return null;
            }

            //
            // Remove directory information
            //
            int last_slash = path_exe.lastIndexOf("/");
            // A forward slash is checked first and a backslash only when there is none, so
            // "/usr/bin/tool" becomes "tool" and "C:\dir\tool.exe" becomes "tool.exe".
            if (last_slash >= 0) {
                path_exe = path_exe.substring(last_slash + 1);
            } else {
                int last_backslash = path_exe.lastIndexOf("\\");
                if (last_backslash >= 0) {
                    path_exe = path_exe.substring(last_backslash + 1);
                }
            }
            if (debugLevel >= 5)
                System.out.println("CATSysSignedCalls.exec() found path exe : "+path_exe);

            //
            // Try and exec from jar
            //
            try {
                // execFromJar looks for the resource under this bare name plus the getOSType
                // suffix, for example "tool" plus "WINDOWS64". An IOException from that start also
                // ends here and gives null.
                process = execFromJar(path_exe, args);
            } catch (Exception e) {
                if (debugLevel >= 0) {
                    System.out.println("ERROR: CATSysSignedCalls.execFromJar(): " + e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }
        
        }

        if (debugLevel >= 3)
            System.out.println("<-- CATSysSignedCalls.exec()");

        return process;
    }

    /**
     * Resolves the bare name to an extracted helper path, caching it on first use, and starts the
     * path followed by the arguments; an IOException from starting is passed to exec.
     */
    private static Process execFromJar (String exeName, String args) throws java.io.IOException {

        String path = (String) path_jar_exe.get(exeName) ;
        if (path == null) {
            path = initExe(exeName, 0);
            // A failed extraction is cached as the empty string, so the command run below becomes
            // the arguments alone.
            if (path == null)
                path = "";
            path_jar_exe.put(exeName, path);
        } else if (debugLevel >= 5) {
            System.out.println("CATSysSignedCalls.execFromJar() found already stored path for " + exeName + " is " + path);
        }

        // Path and arguments are joined directly; the arguments from exec are either empty or
        // begin with a blank.
        final String final_command = path + args ;
        final CATSysThrowableHolder th = new CATSysThrowableHolder ();

        Process process = (Process) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Process process = null ;
                try {
                    process = Runtime.getRuntime().exec(final_command);
                } catch (IOException e) {
                    th._e = e;
                    return null;
                } catch (Exception e) {
                    if (debugLevel >= 0) {
                        System.out.println("ERROR: CATSysSignedCalls.execFromJar(): " + e.getMessage());
                        e.printStackTrace();
                    }
                    return null;
                }
                return process;
            }
        });

        if (th._e != null)
            throw (java.io.IOException)th._e;

        return process;
    }

    // Reads a system property inside a privileged block
    public static String getProperty(String key) {
        if (debugLevel >= 4)
            System.out.println("--> CATSysSignedCalls.getProperty(" + key + ")");
        
        final String final_key = key;        
        String value = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(final_key);
            }
        });
        
        if (debugLevel >= 4)
            System.out.println("CATSysSignedCalls.getProperty() returns " + value);
        
        if (debugLevel >= 4)
            System.out.println("<-- CATSysSignedCalls.getProperty()");
        return value;
    }

    // Reads an environment variable by running a helper executable extracted from the jar
    public static String getenv(String env_var) {
        if (debugLevel >= 4)
            System.out.println("--> CATSysSignedCalls.getenv(" + env_var + ")");

        //
        // Init execution
        //
        if (getenv_path == null)
            getenv_path = initExe(get_env_basename, 1);
        // Mode 1 names the helper after getOSName, so getenv never calls getOSType, which itself
        // calls getenv.
        if (getenv_path == null)
            return null;

        //
        // Execute
        String command = getenv_path + " ";
        command += env_var ;
        // Going through exec means a failed start falls back to a resource named after the
        // helper's own file name.
        Process process = exec(command);
        if (process == null)
            return null;

        //
        // read buffer to get rc
        //
        DataInputStream dis = new DataInputStream(process.getInputStream());		
        String value = null ;

        //
        // Catch exec
        //
        try {
        	// The process is waited for before any output is read, and only what is buffered after
        	// exit is collected below.
        	process.waitFor();
        } catch (InterruptedException e) {
            if (debugLevel >= 0) {
                System.out.println("CATSysSignedCalls.getenv() error  InterruptedException");
                e.printStackTrace();
            }
            return null;
        }
        // A non-zero exit code is reported as null, the same as an extraction or start failure.
        if (process.exitValue() != 0)
        	return null;
        
        //
        // Read output
        //
        try {
           // The buffer is sized from available() after the helper has exited and decoded with the
           // platform default charset; the text is returned without trimming.
           byte[] context_client = new byte[dis.available()];
           dis.readFully(context_client);
           value = new String(context_client);
        } catch (IOException e) {
            if (debugLevel >= 0) {
                System.out.println("CATSysSignedCalls.getenv() error  InterruptedException");
                e.printStackTrace();
            }
            return null;
        }

        if (debugLevel >= 4)
            System.out.println("CATSysSignedCalls.getenv() returns " + value);

        if (debugLevel >= 4)
            System.out.println("<-- CATSysSignedCalls.getenv()");
        return value;
    }

    //
    // The folder, made once under java.io.tmpdir with a name nobody can guess, that only this
    // user can enter: helpers from the jar are written and run there, and removed at exit. Null
    // when it can't be made.
    private static synchronized String getHelperDir() {
        // Synchronized so that concurrent first calls create a single folder; after a failure the
        // field stays null and the next call tries again.
        if (helper_dir == null)
            helper_dir = (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        File dir = Files.createTempDirectory(Paths.get(getProperty("java.io.tmpdir")), "CATSysNative").toFile();
                        // deleteOnExit deletes in reverse order of registration, so helper files
                        // registered later are removed before this folder, which can only be
                        // deleted once it is empty.
                        dir.deleteOnExit();
                        // The trailing separator lets callers append a file name directly.
                        return dir.getPath() + File.separator;
                    } catch (Exception e) {
                        if (debugLevel >= 0)
                            System.out.println("ERROR: CATSysSignedCalls.getHelperDir(): " + e.getMessage());
                        return null;
                    }
                }
            });
        return helper_dir;
    }

    //
    // For OS detection, use
    // getOSType if you are interested in running 32 or 64 bit
    // getOSName if you are interested in running another executable 
    private static String initExe(String exebase, int detection_mode) {

        //install our exe
        try {
            String os_type = null ;

            // Mode 0 uses getOSType, which on Windows distinguishes WINDOWS and WINDOWS64 by
            // calling getenv; any other mode uses getOSName.
            if (detection_mode != 0) {
                os_type = getOSName();
            } else {
                os_type = getOSType();
            }

            if (os_type == null) {
                if (debugLevel >= 0)
                    System.out.println("Error  CATSysSignedCalls: cannot determine client OS type");
                return null;
            }

            // For example, base "tool" with type "WINDOWS64" gives the resource name
            // "toolWINDOWS64".
            String exe_name = exebase + os_type;

            //
            // Open exe
            //
            String exe_path = "/code/bin/" + exe_name ;
            // The leading slash makes the resource path absolute from the class path root rather
            // than relative to this class's package.
            InputStream is_exe = CATSysSignedCalls.class.getResourceAsStream(exe_path);
            if (is_exe == null) {
                if (debugLevel >= 5)
                    System.out.println("CATSysSignedCalls: Unable to find" + exe_path + " in the main JAR. Retrying with .exe extension ...");

                // not found ? add exe
                exe_path += ".exe" ;
                // The second lookup adds ".exe", and the file name to write gains ".exe" only when
                // that lookup succeeds, so the written file matches the resource found.
                is_exe = CATSysSignedCalls.class.getResourceAsStream(exe_path);
                if (is_exe == null) {
                    if (debugLevel >= 0)
                        System.out.println("Error  CATSysSignedCalls: Unable to find" + exe_path + " in the main JAR");
                    return null;
                }
                // found ? add exe to name for writing
                exe_name += ".exe" ;
            }

            final InputStream final_is_exe = is_exe ;

            //
            // Get writable directory and open writable file
            //
            String tempdir = getHelperDir();
            if (tempdir == null)
                return null;
            if (debugLevel >= 5)
                System.out.println("Writing in : "+tempdir);
            // The helper is written into the per-process folder under its resource name.
            final String f_str = tempdir + exe_name ;
            
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // The file is registered for deletion before it is written, so it is queued
                    // even if the copy fails partway.
                    new File(f_str).deleteOnExit();
                    // Try-with-resources closes both the resource stream and the output file;
                    // bytes are copied one at a time. A copy error is only logged at level 5, and
                    // the path is still returned below.
                    try (final_is_exe; FileOutputStream out = new FileOutputStream(f_str)) {
                        int char_from_jar = final_is_exe.read();
                        while (char_from_jar >= 0) {
                            out.write(char_from_jar);
                            char_from_jar = final_is_exe.read();
                        }
                    } catch (IOException e) {
                        if (debugLevel >= 5) {
                            System.out.println("ERROR: CATSysSignedCalls.initExe(): " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
            
            //
            // chmod
            //
            // waited for, so that the helper can be run as soon as this returns
            if (getOSName() != "WINDOWS") {
                // Started through exec, so if chmod itself cannot be started, the fallback looks
                // for a chmod helper in the resources; a null process skips the wait.
                Process chmod = exec("chmod +x " + f_str);
                if (chmod != null)
                    chmod.waitFor();
            }

            return f_str ;

        } catch (Exception e) {
            if (debugLevel >= 5) {
                System.out.println("ERROR: CATSysSignedCalls.initExe(): " + e.getMessage());
                e.printStackTrace();
            }
            return null ;
        }
    }

    //
    // Return client OS Name
    //
    static public String getOSName() {
        // Maps os.name to a short family name. Windows is matched by prefix and the others by
        // substring, so "SunOS" gives "SUN". Any other name, such as Linux, logs and returns null,
        // and initExe then finds no helper.
        String value = getProperty("os.name");
    	if (value == null)
            return null;
    	if (value.startsWith("Windows"))
            return "WINDOWS";
    	else if ((value.indexOf("Solaris") != -1 ) || ( value.indexOf("SunOS") != -1))
            return "SUN";
    	else if (value.indexOf("AIX") != -1)
            return "AIX";
        else if ((value.indexOf("IRIX") != -1 ) || ( value.indexOf("Irix") != -1))
            return "IRIX";
        else if (value.indexOf("HP-UX") != -1)
            return "HP";
        else {
            if (debugLevel >= 0)
                System.out.println("CATSysSignedCalls.getOSName failed for " + value);
            return null ;
        }
    }

    //
    // Return client OS type (32 vs 64 bits)
    //
    static public String getOSType() {
        String value = getProperty("os.name");
        if (value == null)
            return null;
    	if (value.startsWith("Windows")) {
        	// The result is WINDOWS only when getenv returns null, as when the helper cannot be
        	// run; any returned string, including an empty one, gives WINDOWS64.
        	String pf = getenv("ProgramFiles(x86)");
        	if (pf == null && pf != "")
            	return "WINDOWS";
        	else
            	return "WINDOWS64";
        } else if ((value.indexOf("Solaris") != -1 ) || ( value.indexOf("SunOS") != -1))
            return "SUN";
    	else if (value.indexOf("AIX") != -1)
            return "AIX";
        else if ((value.indexOf("IRIX") != -1 ) || ( value.indexOf("Irix") != -1))
            return "IRIX";
        else if (value.indexOf("HP-UX") != -1)
            return "HP";
        else {
            if (debugLevel >= 0)
                System.out.println("CATSysSignedCalls.getOSType failed for " + value);
            return null ;
        }
    }

    ///////////////////////////////////////
    // java.io.File calls
    ///////////////////////////////////////

    static public File getFile(String filename) {
        if (debugLevel >= 4)
            System.out.println("--> CATSysSignedCalls.getFile(" + filename + ")");

        // A null or empty name returns null without entering the privileged block.
        if (filename == null || filename.length() == 0)
            return null ;

        final String final_filename = filename ;
        File file = (File) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new File(final_filename);
            }
        });
        
        if (debugLevel >= 4)
            System.out.println("<-- CATSysSignedCalls.getFile()");

        return file;
    }


    ///////////////////////////////////////
    // java.io.FileInputStream calls
    ///////////////////////////////////////

    static public FileInputStream newFileInputStream(File file) {
        if (debugLevel >= 4)
            System.out.println("--> CATSysSignedCalls.newFileInputStream()");

        if (file == null)
            return null ;

        final File final_file = file ;

        FileInputStream fis = (FileInputStream)  AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                FileInputStream fis = null;
                try {
                    // Any exception from opening, such as a missing file, is logged and turned
                    // into a null stream.
                    fis = new FileInputStream(final_file);
                } catch (Exception e) {
                    if (debugLevel >= 0) {
                        System.out.println("ERROR: CATSysSignedCalls.newFileInputStream(): " + e.getMessage());
                        e.printStackTrace();
                    }
                    return null;
                }
                return fis;
            }
        });
        
        if (debugLevel >= 4)
            System.out.println("<-- CATSysSignedCalls.newFileInputStream()");
        return fis;
    }


    //////////////////////////////////
    // specific to gen_start()
    //////////////////////////////////

    static public int StartCNEXT(String cmdline, String product) {

        if (debugLevel >= 3)
            System.out.println("--> CATSysSignedCalls.StartCNEXT("+cmdline+", "+product+")");

        String os_type = getOSName();
        // Only a WINDOWS result from getOSName continues; other systems return -1 at once.
        if (os_type == null || os_type != "WINDOWS") {
            if (debugLevel >= 0)
                System.out.println("CATSysSignedCalls.StartCNEXT() os_type  null or not WINDOWS");
            return -1 ;
        }

        //
        // Initialise the command line once
        //
        int rc = initStartCNEXT(product);
        if (rc == -1) {
            if (debugLevel >= 0)
                System.out.println("CATSysSignedCalls.initStartCNEXT()  init failed \n");
            return -1;
        }

        //
        // Exec the command based on initialisation results
        //
        if (CNEXT_full_command_line == null || CNEXT_full_command_line == "") {
            if (debugLevel >= 0)
                System.out.println("CATSysSignedCalls.StartCNEXT() nothing found in the registry");
            return -1 ;
        }
        
        // The cached line ends with -run and an open quote before the program name, so the
        // caller's arguments land inside that quoted value. For example, the tail -run "X.exe plus
        // " -foo" plus a quote becomes -run "X.exe -foo".
        String command_line = CNEXT_full_command_line ;
    	if (cmdline != null && cmdline != "") {
                command_line += " " ;
                command_line += cmdline ;
                command_line += "\"" ;
        } else {
                command_line += "\"" ;
        }
    	if (debugLevel >= 5)
            System.out.println("CATSysSignedCalls.StartCNEXT()  execs  " + command_line);
    	// The process returned by exec is not checked, so 0 is returned even when the launch did
    	// not start.
    	exec(command_line);

        if (debugLevel >= 3)
            System.out.println("<-- CATSysSignedCalls.StartCNEXT()");

        return 0;
    }

    /**
     * Extracts the findreg helper, runs it with the product argument, and parses its first quoted
     * path and any -env and -direnv values into CNEXT_full_command_line. The outcome is cached in
     * initStartCNEXT_rc.
     */
    private static int initStartCNEXT(String product) {

        if (initStartCNEXT_rc != 0)
            return initStartCNEXT_rc ;
  
        //
        // set the corect exe name
        //
        String exe_name = "CATSysNative_findreg_WINDOWS.exe" ;
        // The first lookup omits ".exe", but the written file always carries ".exe", whichever
        // resource was found.
        String exe_path = "/code/bin/" + "CATSysNative_findreg_WINDOWS" ;

        //
        // Open exe
        //
        InputStream is_exe = CATSysSignedCalls.class.getResourceAsStream(exe_path);
        if (is_exe == null) {
            if (debugLevel >= 5)
                System.out.println("CATSysSignedCalls: Unable to find" + exe_path + " in the main JAR. Retrying with .exe extension ...");

            // not found ? add exe
            exe_path += ".exe" ;
            is_exe = CATSysSignedCalls.class.getResourceAsStream(exe_path);
            if (is_exe == null) {
                if (debugLevel >= 0)
                    System.out.println("Error  CATSysSignedCalls: Unable to find" + exe_path + " in the main JAR");
                initStartCNEXT_rc = -1 ;
                return -1 ;
            }
        }

        final InputStream final_is_exe = is_exe ;

        // The same per-process folder as the other helpers is used, so this file is deleted at
        // exit with them.
        String tempdir = getHelperDir();
        if (tempdir == null) {
            initStartCNEXT_rc = -1 ;
            return initStartCNEXT_rc ;
        }
        final String f_str = tempdir + exe_name ;
        if (debugLevel >= 0)
            System.out.println("Writing in : "+f_str);
        	
        //
        // Working in a temporary directory 
        //
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                new File(f_str).deleteOnExit();
                // A copy failure cannot return from the privileged block, so it is recorded in
                // initStartCNEXT_rc and checked right after doPrivileged.
                try (final_is_exe; FileOutputStream out = new FileOutputStream(f_str)) {
                    int char_from_jar = final_is_exe.read();
                    while (char_from_jar >= 0) {
                        out.write(char_from_jar);
                        char_from_jar = final_is_exe.read();
                    }
                } catch (IOException e) {
                    if (debugLevel >= 0) {
                        System.out.println("ERROR: CATSysSignedCalls.initStartCNEXT() : " + e.getMessage());
                        e.printStackTrace();
                    }
                    initStartCNEXT_rc = -1;
                }
                return null;
            }
        });

        if (initStartCNEXT_rc == -1)
            return initStartCNEXT_rc ;

        //
        // Execute
        //
        String command_line = f_str + " ";
        // A fixed default argument is passed when product is null.
        if (product != null)
            command_line += product;
        else
            command_line += "CATIA.Part";
        Process process = exec(command_line);
        if (process == null) {
            initStartCNEXT_rc = -1 ;
            return initStartCNEXT_rc ;
        }

        //
        // read buffer to get rc
        //
        DataInputStream dis = new DataInputStream(process.getInputStream());		
        String context_client = null ;

        //
        // Catch exec
        //
        try {
        	// Waiting first ensures the exit code can be read; the output is then taken from what
        	// is buffered.
        	process.waitFor();
        } catch (InterruptedException e) {
            if (debugLevel >= 0) {
                System.out.println("CATSysSignedCalls.initStartCNEXT() error  InterruptedException");
                e.printStackTrace();
            }
            initStartCNEXT_rc = -1 ;
            return initStartCNEXT_rc ;
        }
            
        //
        // Read expected  exit code
        //
        if (process.exitValue() != 0) {
            if (debugLevel >= 0)
            System.out.println("CATSysSignedCalls.initStartCNEXT () CATSysNative_findreg_WINDOWS.exe failed");
            initStartCNEXT_rc = -1 ;
            return initStartCNEXT_rc ;
        }

        //
        // Read output
        //
        try {
           // A read error returns 1 without caching it, so StartCNEXT proceeds with whatever
           // command line is already stored, and the next call runs the helper again.
           byte[] context_client_raw = new byte[dis.available()];
           dis.readFully(context_client_raw);
           context_client = new String(context_client_raw);
        } catch (IOException e) {
            if (debugLevel >= 0) {
                System.out.println("CATSysSignedCalls.initStartCNEXT() error  InterruptedException");
                e.printStackTrace();
            }
            return 1;
        }

        if (debugLevel >= 0)
            System.out.println("CATSysSignedCalls.initStartCNEXT for  : " + command_line + " returns " + context_client);

        //
        // Seek some informations
        //
        int env_index      = context_client.indexOf("-env");
        // The option positions are searched in the whole output before parsing. For example,
        // output "C:\p\bin\X.exe" -env "E" gives test_right C:\p\bin\X.exe, path_alone C:\p\bin\
        // and exe_alone X.exe.
        int direnv_index   = context_client.indexOf("-direnv");
        int cnext_index    = context_client.indexOf("CNEXT");
        // The first two quotes must delimit the program path; without both, the failure is cached.
        int index_of_quote = context_client.indexOf("\"");
        if (index_of_quote == -1) {
            if (debugLevel >= 0)
                System.out.println("CATSysSignedCalls.initStartCNEXT no quote1 found in " + context_client);
            initStartCNEXT_rc = -1 ;
            return initStartCNEXT_rc ;
        }
        int index_of_second_quote = context_client.indexOf("\"", index_of_quote + 1);
        if (index_of_second_quote == -1) {
            if (debugLevel >= 0)
                System.out.println("CATSysSignedCalls.initStartCNEXT no quote2 found in " + context_client);
            initStartCNEXT_rc = -1 ;
            return initStartCNEXT_rc ;
        }

        //
        // From now, start magic for getting existing product paths no matter what
        //
        String path_alone, exe_alone ;

        //
        // shorten to context_client
        //
        String test_right = context_client.substring(index_of_quote + 1, index_of_second_quote);
        if (debugLevel >= 5)
            System.out.println("CATSysSignedCalls.initStartCNEXT test_right " + test_right);
        
        //
        // separate dir from exe
        //
        int last_backslash_nb = test_right.lastIndexOf("\\");
        // A backslash is required to split the folder from the program name; without one, the
        // failure is cached.
        if (last_backslash_nb == -1) {
   	        if (debugLevel >= 0)
            System.out.println("CATSysSignedCalls.initStartCNEXT no  backslash in " + test_right);
   	        initStartCNEXT_rc = -1 ;
   	        return initStartCNEXT_rc ;
        }
        exe_alone = test_right.substring(last_backslash_nb+1,test_right.length());
        if (debugLevel >= 5)
   	        System.out.println("CATSysSignedCalls.initStartCNEXT exe_alone " + exe_alone);

        //
        // get path alone
        //
        path_alone = test_right.substring(0,last_backslash_nb+1);
        // path_alone keeps its trailing backslash, so the fixed launcher name is appended directly
        // and the whole path is quoted in case it contains blanks.
        if (debugLevel >= 5)
            System.out.println("CATSysSignedCalls.initStartCNEXT path_alone " + path_alone);

        //
        // re assemble
        //
        String command = "\"" + path_alone + "CATStart.exe\" ";

        //
        // Pick CATEnv
        //
        if (env_index != -1) {
            // The option text runs from -env through the second quote after it, so -env "E" is
            // copied with both quotes.
            int second_quote = context_client.indexOf("\"", env_index);
            second_quote = context_client.indexOf("\"", second_quote + 1);
            String env_arg = context_client.substring(env_index, second_quote+1);
            if (debugLevel >= 5)
                System.out.println("CATSysSignedCalls.initStartCNEXT env_arg " + env_arg);
            command += " " + env_arg;
        }

        //
        // Pick -direnv
        //
        if (direnv_index != -1) {
            // The same extraction is applied to -direnv, appending for example -direnv "D".
            int second_quote = context_client.indexOf("\"", direnv_index);
            second_quote = context_client.indexOf("\"", second_quote + 1);
            String env_arg = context_client.substring(direnv_index, second_quote+1);
            if (debugLevel >= 0)
                System.out.println("CATSysSignedCalls.initStartCNEXT env_arg " + env_arg);
            command += " " + env_arg;
        }
        
        //
        // Append -run with the executable name
        //
        command += " -run \"";
        // No closing quote is added here; StartCNEXT closes it after any caller arguments.
        command += exe_alone;
        CNEXT_full_command_line = command ;

   	    if (debugLevel >= 5)
            System.out.println("CNEXT_full_command_line is " + CNEXT_full_command_line);
   		
        // 1 is cached so later calls skip the helper, while this first call returns 0; both pass
        // the -1 check in StartCNEXT.
        initStartCNEXT_rc = 1 ;
        return 0 ;
    }
}
