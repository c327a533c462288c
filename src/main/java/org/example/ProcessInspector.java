package org.example;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Polls the running processes every two minutes and classifies each by path, file size and
 * extracted icons. On the first match it reports a lock, ends the process and the game client,
 * uploads a snapshot and shows a warning.
 */
public class ProcessInspector {
    private static final Logger logger = Logger.getLogger(ProcessInspector.class.getName());
    private static String playerID = "";
    private static final String NAME_DROIYAN_ONLINE_INI = "DroiyanOnline.ini";
    private static final String KEY4Decryption = "YOUR_DECRYPTION_KEY";
    public static List<String> SUSPICIOUS_PROCESS_NAME = new ArrayList<>();
    public static String ANTI_SERVER = "127.0.0.1";
    public static String ANTI_SECRET;

    /**
     * These codes are sent to the server as the lock type. They must stay positive because 0 means
     * no match.
     */
    public static final int LOCK_TYPE_GEO = 1;
    public static final int LOCK_TYPE_GO = 2;
    public static final int LOCK_TYPE_JINGLING = 3;
    public static final int LOCK_TYPE_JINGLING6 = 4;
    public static final int LOCK_TYPE_WULAI = 5;
    public static final int LOCK_TYPE_BINGDIAN = 6;
    public static final int LOCK_TYPE_ESCRIPT = 7;
    public static final int LOCK_TYPE_BIAOGE = 8;

    private static final String[] PRE_DEFINED_INDICATORS = {
            "\\BaseNamedObjects\\__ComCatalogCache__",
            "\\Sessions\\1\\BaseNamedObjects\\windows_shell_global_counters",
            "\\Sessions\\1\\BaseNamedObjects\\windows_ie_global_counters",
            "\\BaseNamedObjects\\RotHintTable",
            "C:\\Windows\\SysWOW64\\ieframe.dll",
            "x86_microsoft.windows.c..-controls.resources_6595b64144ccf1df_5.82",
            "x86_microsoft.windows.common-controls_6595b64144ccf1df_6.0"
    };

    public static void mainx(String[] args) {
        File img1 = new File("C:\\Users\\user\\Desktop\\决战GEO辅助私服版v5.89\\output2\\WINDOWS_MAINICON.ico");
        boolean comparedResult = false;
        try {
            comparedResult = IconComparer.compareImages(img1,IconComparer.GEO_RGB_ARRAY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(comparedResult);
    }

    /**
     * args[0] must hold the player ID. Leftover files under .\starter are removed before scanning
     * starts.
     */
    public static void main(String[] args) {
        FileHandler fileHandler = null;
        try {
            fileHandler = new FileHandler("atmclient.log", true);
            fileHandler.setFormatter(new SimpleFormatter());
            logger.addHandler(fileHandler);
            logger.info("ProcessInspector.jar Started ");
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "阿童木决战护航程序启动。", "阿童木反挂系统", JOptionPane.INFORMATION_MESSAGE));

            // If we are using VMware etc to run the game, exit the program
            if(EncryptHelper.isVirtualMachine()){
                System.exit(0);
            }
            File iconFile = new File(".\\starter\\iconsext.exe");
            if(iconFile.exists()){
                iconFile.delete();
            }
            File iconsFolderFile = new File(".\\starter\\icons");
            if(iconsFolderFile.exists()){
                deleteFolder(iconsFolderFile);
            }
            // The folder must start empty, because the check judges every file found in it after
            // extraction.
            File folder = new File(".\\starter\\ifiles");
            File[] iconFiles = folder.listFiles();
            if (iconFiles != null) {
                for (File testFiles : iconFiles) {
                    testFiles.delete();
                }
            }
            File backupFile = new File(".\\starter\\backup");
            if(backupFile.exists()){
                System.out.println("[DEBUGGING] .\\starter\backup exists");
                deleteFolder(backupFile);
            }
            // This call ends the JVM on any failure to read or decrypt the properties, so the
            // lines below only run once loading succeeded.
            loadProperties();
            logger.info("Loading properties file successful");
            playerID = args[0];
            File criticalFile = new File(".\\char\\54911000.spl");
            // Detection starts only when the decrypted server equals the decrypted secret and the
            // file exists. Otherwise a notice is shown and main returns.
            if(ANTI_SERVER.equals(ANTI_SECRET) && criticalFile.exists()){
                ProcessUploader.triggerProcessUploader(ANTI_SERVER,playerID);
                // This call never returns.
                startWGDetect();
            }else{
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "阿童木空反挂过期，请联系游戏管理员。", "阿童木反外挂程序", JOptionPane.INFORMATION_MESSAGE));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs forever, one scan per 120000 ms (two minutes). An interrupt is only printed and the
     * loop goes on.
     */
    public static void startWGDetect(){
        while (true) {
            identifyAndKill();
            try {
                Thread.sleep(120000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks go from cheapest to most costly and the first match wins. Lock type 0 in the result
     * means nothing matched.
     */
    public static LockUserInfo checkForSuspectProcess(int processID, String exePath) {
        LockUserInfo lockUserInfo = new LockUserInfo();
        lockUserInfo.setProcessID(processID);
        lockUserInfo.setExecutionPath(exePath);
        lockUserInfo.setLockType(0);
        File executeFile = new File(exePath);
        boolean isHit = false;
        // A path missing on disk, other than winlogon.exe, that contains "go", "Go" or "data" is
        // taken as GO with no further checks.
        if(!executeFile.exists() && !exePath.endsWith("winlogon.exe") && (exePath.contains("go") || exePath.contains("Go") || exePath.contains("data")))
        {
            lockUserInfo.setLockType(LOCK_TYPE_GO);
            return lockUserInfo;
        }
        // These are exact executable sizes. A missing file reports length 0, so it never matches
        // here.
        if(executeFile.length() == 32115 || executeFile.length() == 1380352){
            lockUserInfo.setLockType(LOCK_TYPE_BIAOGE);
            return lockUserInfo;
        }
        try {
            // The external tool writes the icons of exePath into .\starter\ifiles. waitFor blocks
            // until it ends, so the listing below sees every extracted file.
            Process process = Runtime.getRuntime().exec(new String[]{".\\starter\\testext.exe", "/save", exePath, ".\\starter\\ifiles", "-icons"});
            process.waitFor();
            File folder = new File(".\\starter\\ifiles");
            if (folder.exists() && folder.isDirectory()) {
                File[] iconFiles = folder.listFiles();
                if (iconFiles != null && iconFiles.length != 0) {
                    for (File iconFile : iconFiles) {
                        long fileLength = iconFile.length();
                        // Icon file sizes of the known tools
                        if(fileLength == 356750 || fileLength == 125190 || fileLength == 2734 || fileLength == 83966 || fileLength == 99678 || fileLength == 4286 || fileLength == 136606){
                            // GEO, JINGLING and JINGLING 6 need a pixel comparison, while
                            // E-Script, Wulai and Bingdian match on size alone. The "Detected"
                            // line is logged before the comparison, so it also appears when the
                            // icon does not match.
                            if(fileLength == 356750){
                                isHit = IconComparer.compareImages(iconFile,IconComparer.GEO_RGB_ARRAY);
                                logger.info("Detected GEO, PID: " + processID + ", executablePath : " + exePath);
                                if(isHit){
                                    lockUserInfo.setLockType(LOCK_TYPE_GEO);
                                    return lockUserInfo;
                                }
                            }else{
                                if(fileLength == 125190){
                                    isHit = IconComparer.compareImages(iconFile,IconComparer.JINGLING_RGB_ARRAY);
                                    logger.info("Detected JINGLING, PID: " + processID + ", executablePath : " + exePath);
                                    if(isHit){
                                        lockUserInfo.setLockType(LOCK_TYPE_JINGLING);
                                        return lockUserInfo;
                                    }
                                }
                                else if(fileLength == 4286){
                                    isHit = IconComparer.compareImages(iconFile,IconComparer.JINGLING_6_RGB_ARRAY);
                                    logger.info("Detected JINGLING 6, PID: " + processID + ", executablePath : " + exePath);
                                    if(isHit){
                                        lockUserInfo.setLockType(LOCK_TYPE_JINGLING6);
                                        return lockUserInfo;
                                    }
                                }
                                else if(fileLength == 2734){
                                    logger.info("Detected E-Script, PID: " + processID + ", executablePath : " + exePath);
                                    isHit = true;
                                    lockUserInfo.setLockType(LOCK_TYPE_ESCRIPT);
                                    return lockUserInfo;
                                }
                                else if(fileLength == 83966){
                                    logger.info("Detected Wulai, PID: " + processID + ", executablePath : " + exePath);
                                    lockUserInfo.setLockType(LOCK_TYPE_WULAI);
                                    return lockUserInfo;
                                }
                                else if(fileLength == 136606){
                                    logger.info("Detected Bingdian, PID: " + processID + ", executablePath : " + exePath);
                                    isHit = true;
                                    lockUserInfo.setLockType(LOCK_TYPE_BINGDIAN);
                                    return lockUserInfo;
                                }
                                else{
                                    isHit = IconComparer.compareImages(iconFile,IconComparer.GO_RGB_ARRAY);
                                    lockUserInfo.setLockType(0);
                                    return lockUserInfo;
                                }
                            }
                        }
                        // An icon of unknown size, or a known size that failed comparison, is
                        // deleted and the next icon is tried.
                        iconFile.delete();
                    }
                }else{
                    // An empty folder after extraction means the executable gave no icons, so this
                    // is no match.
                    System.out.println("No travel-related icons found.");
                    lockUserInfo.setLockType(0);
                    return lockUserInfo;
                }
            } else {
                System.out.println("Invalid folder path.");
                lockUserInfo.setLockType(0);
                return lockUserInfo;
            }
        }catch(IOException ioException){
            // On either exception the method falls through and returns the current lock type,
            // which is 0 at this point.
            ioException.printStackTrace();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        } finally {
            // This runs on every path, including the early returns, so the next call starts with
            // an empty folder.
            File[] leftIconFiles = new File(".\\starter\\ifiles").listFiles();
            if (leftIconFiles != null) {
                for (File leftIconFile : leftIconFiles) {
                    leftIconFile.delete();
                }
            }
        }
        return lockUserInfo;
    }
    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries. Only
     * the result for the top entry is returned.
     */
    private static boolean deleteFolder(File folder){
        if(folder.isDirectory()){
            System.out.println("[DEBUGGING] Folder found - " + folder.getAbsolutePath());
            File[] files = folder.listFiles();
            if(files != null && files.length > 0){
                for(File file : files){
                    deleteFolder(file);
                }
            }
        }
        System.out.println("[DEBUGGING] File found, deleting - " + folder.getAbsolutePath());
        return folder.delete();
    }
    /**
     * Reads safechecker.properties from the folder holding the jar, or from the class folder when
     * run unpacked. anti.files decrypts to a comma-separated list of names.
     */
    private static void loadProperties() {
        Properties mainProperties = new Properties();
        FileInputStream file = null;
        //假设文件和jar在同一目录下
        URL url = ProcessInspector.class.getProtectionDomain().getCodeSource().getLocation();
        String filePath = null;
        try {
            // Decoding turns escapes such as %20 back into characters, so folders with spaces or
            // non-ASCII names resolve.
            filePath = URLDecoder.decode(url.getPath(), "utf-8");//转化为utf-8编码，支持中文
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (filePath.endsWith(".jar")) {//可执行jar包运行的结果里包含".jar"
            // Keeps the folder with its trailing slash, for example "/d/app/x.jar" becomes
            // "/d/app/".
            filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);//截取路径
        }
        String path = filePath + "safechecker.properties";
        try {
                file = new FileInputStream(path);
                mainProperties.load(file);
                String processList = (String) mainProperties.get("anti.files");
                ANTI_SERVER = EncryptHelper.decrypt((String) mainProperties.get("anti.server"),KEY4Decryption);
                ANTI_SECRET = EncryptHelper.decryptAntiKey((String) mainProperties.get("anti.secret"));
                processList = EncryptHelper.decrypt(processList, KEY4Decryption);
                SUSPICIOUS_PROCESS_NAME.addAll(Arrays.asList(processList.split(",")));
        } catch (Exception e) {
            // A missing file, a missing key or a failed decryption all end the program here with
            // status 0.
            e.printStackTrace();
            System.exit(0);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns without copying if the source is missing or not a regular file. An existing file of
     * the same name in the target folder is overwritten.
     */
    public static void copyFileToFolder(String sourceFilePath, String targetFolderPath) {
        try {
            // Create File objects
            File sourceFile = new File(sourceFilePath);
            if (!sourceFile.exists() || !sourceFile.isFile()) {
                System.err.println("Source file does not exist or is not a regular file.");
                return;
            }
            File targetFolder = new File(targetFolderPath);
            if (!targetFolder.exists()) {
                boolean success = targetFolder.mkdirs();
                if (!success) {
                    System.err.println("Failed to create the target folder.");
                    return;
                }
                System.out.println("Target folder created successfully.");
            }
            // Define the target file path
            String targetFilePath = targetFolderPath + File.separator + sourceFile.getName();
            // Copy the file
            FileInputStream sourceFileInputStream = new FileInputStream(sourceFile);
            FileOutputStream targetFileOutputStream = new FileOutputStream(targetFilePath);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = sourceFileInputStream.read(buffer)) != -1) {
                targetFileOutputStream.write(buffer,0,bytesRead);
            }
            // Close streams
            sourceFileInputStream.close();
            targetFileOutputStream.close();
            System.out.println
                    ("File copied successfully to: " + targetFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first indicator, in list order, that occurs in the line, or null if none does.
     */
    private static String findMatchedIndicator(String line, List<String> indicators) {
        for (String indicator : indicators) {
            if (line.contains(indicator)) {
                return indicator;
            }
        }
        return null;
    }

    /**
     * Opens the process with terminate rights only. The process is given its own PID as exit code.
     */
    static void killProcess(int pid) {
        System.out.println("Enter killProcess...");
        Kernel32 kernel32 = Kernel32.INSTANCE;
        WinNT.HANDLE hProcess = kernel32.OpenProcess(WinNT.PROCESS_TERMINATE, false, pid);
        kernel32.TerminateProcess(hProcess, pid);
        kernel32.CloseHandle(hProcess);
        System.out.println("exit killProcess...");
    }

    /**
     * Forced taskkill by PID, run after killProcess as a second attempt. Exit code 0 means it
     * succeeded.
     */
    static void killGo(int pid) {
        System.out.println("Enter killGo...");
        try {
            Process process = Runtime.getRuntime().exec("taskkill /F /PID " + pid);
            int exitCode = process.waitFor();
            System.out.println("Enter killGo... exitCode = " + exitCode);
            if (exitCode == 0) {
                System.out.println("Process with PID " + pid + " killed successfully.");
            } else {
                System.out.println("Failed to kill process with PID " + pid + ". Exit code: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends every process with the game client's image name, not just one PID.
     */
    static void killDroiyan() {
        System.out.println("Enter killGo...");
        try {
            Process process = Runtime.getRuntime().exec("taskkill /F /IM \"Droiyan Online.exe\"");
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the process cannot be opened the buffer stays all NUL. trim then returns "", which the
     * caller skips.
     */
    static String getExPath(int pid) {
        Kernel32 kernel32 = Kernel32.INSTANCE;
        WinNT.HANDLE hProcess = kernel32.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid);
        char[] buffer = new char[1024];
        IntByReference size = new IntByReference(buffer.length);
        kernel32.QueryFullProcessImageName(hProcess, 0, buffer, size);
        kernel32.CloseHandle(hProcess);
        return new String(buffer).trim();
    }

    /**
     * Appends the text and a line break, creating the file if it is absent.
     */
    private static void writeFile(String fileName, String text) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName, true))) {
            writer.write(text);
            writer.newLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses wmic output decoded as GB2312. It stops at the first flagged process of a pass and
     * always returns 0. Any exception, such as an unparsable PID, ends the whole pass.
     */
    public static int identifyAndKill() {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(
                Runtime.getRuntime().exec("wmic process get processid, executablepath").getInputStream()), Charset.forName("GB2312")))) {
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                if (line.trim().isEmpty() || line.contains("ExecutablePath")) {
                    continue;
                }
                // Columns are split on runs of two or more spaces, so single spaces inside a path
                // survive. For example, "C:\a b\x.exe   1234" gives the path and "1234".
                String[] parts = line.trim().split("\\s{2,}");
                if (parts.length < 1) {
                    continue;
                }
                int processID = 0;
                String executionPath = "";
                if(parts.length == 2){
                    executionPath = parts[0];
                    processID = Integer.parseInt(parts[1]);
                }else if(parts.length == 1){
                    processID = Integer.parseInt(parts[0]);
                    executionPath = getExPath(processID);
                    System.out.println("[Fetch getExPath] PID: " + processID + ", Executable Path: " + executionPath);
                }
                System.out.println("PID: " + processID + ", Executable Path: " + executionPath);

                if("".equals(executionPath)) {
                    continue;
                }
                // These names are compared in lower case and never checked.
                if (!executionPath.toLowerCase().endsWith("svchost.exe") && !executionPath.toLowerCase().endsWith("conhost.exe") && !executionPath.toLowerCase().endsWith("wechatappex.exe")) {
                    System.out.println("(PID=" + processID + "): " + executionPath);
                    LockUserInfo lockUserInfo = checkForSuspectProcess(processID, executionPath);
                    if(lockUserInfo.getLockType() > 0){
                        // The lock is reported before anything is killed, and the snapshot is
                        // uploaded after the game client is closed.
                        SpringFileUploader.lock(ANTI_SERVER,ProcessInspector.playerID, lockUserInfo.getLockType(),lockUserInfo.getExecutionPath());
                        killProcess(processID);
                        killGo(processID);
                        killDroiyan();
                        String snapshot = playerID + "-" + System.currentTimeMillis() + ".png";
                        SpringFileUploader.upload(ANTI_SERVER,snapshot,ProcessInspector.playerID,"snapshot",true);
                        File snapshotFile = new File(snapshot);
                        if(snapshotFile.exists()){
                            snapshotFile.delete();
                        }
                        JOptionPane optionPaneTest = new JOptionPane("阿童木反挂：检测到嫌疑程序，账号暂时冻结，请联系管理员", JOptionPane.WARNING_MESSAGE);
                        JDialog dialog = optionPaneTest.createDialog("阿童木反挂系统");
                        // Non-modal, so the call returns at once and the scan loop goes on.
                        dialog.setModal(false);
                        dialog.setVisible(true);
                        return 0;
                    }
                }else{
                    System.out.println(executionPath + "(skipped)");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses the ID from the ini file if found; otherwise it uses a random ten-letter ID.
     */
    private static String createRemotePlayerIDFolder() {
        String playerID = getPlayerIDFromDroiyanOnlineIniFile();
        if (playerID == null) {
            playerID = getRandomPlayerID();
        }
        return playerID;
    }

    private static String getPlayerIDFromDroiyanOnlineIniFile() {
        try (BufferedReader br = new BufferedReader(new FileReader(NAME_DROIYAN_ONLINE_INI))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Any line containing "ID=" matches, including keys such as "UserID=". The value
                // is the text between the first and second '='.
                if (line.contains("ID=")) {
                    return line.split("=")[1].trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null is returned when the file is missing or no line contains "ID=".
        return null;
    }

    public static String getRandomPlayerID() {
        int leftLimit = 97; // letter 'a'
        int rightLimit = 122; // letter 'z'
        int targetStringLength = 10;
        Random random = new Random();
        // The upper bound of ints is exclusive, hence rightLimit + 1, so 'z' can be drawn.
        String generatedString = random.ints(leftLimit, rightLimit + 1)
                .limit(targetStringLength)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
        return generatedString;
    }
}
