package org.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/***
 * Copies the running processes named in anti.files into .\starter\backup and uploads them
 */
public class ProcessUploader {
    private static final String BACKUP_FOLDER = ".\\starter\\backup";

    public static void triggerProcessUploader(String server, String playerID) {
        new Thread(() -> uploadSuspiciousProcesses(server, playerID)).start();
    }

    private static void uploadSuspiciousProcesses(String server, String playerID) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Runtime.getRuntime().exec("wmic process get processid, executablepath").getInputStream(), Charset.forName("GB2312")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s{2,}");
                if (parts.length != 2) {
                    continue;
                }
                String name = new File(parts[0]).getName();
                if (ProcessInspector.SUSPICIOUS_PROCESS_NAME.stream().anyMatch(name::equalsIgnoreCase)) {
                    ProcessInspector.copyFileToFolder(parts[0], BACKUP_FOLDER);
                    SpringFileUploader.upload(server, BACKUP_FOLDER + File.separator + name, playerID, "process", false);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
