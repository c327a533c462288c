package org.example;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/***
 * Client of the anti-cheat server
 */
public class SpringFileUploader {
    private static final Logger logger = Logger.getLogger(SpringFileUploader.class.getName());
    private static final String BOUNDARY = "----ProcessInspectorBoundary";

    // Freezes the player's account
    public static void lock(String server, String playerID, int lockType, String executionPath) {
        String form = "playerID=" + URLEncoder.encode(playerID, StandardCharsets.UTF_8)
                + "&lockType=" + lockType
                + "&executionPath=" + URLEncoder.encode(executionPath, StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = post(server, "/lock", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            logger.info("Lock " + playerID + ", lockType: " + lockType + ", response: " + connection.getResponseCode());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Uploads a file; when snapshot is true, a screenshot of the whole screen is first saved as fileName
    public static void upload(String server, String fileName, String playerID, String type, boolean snapshot) {
        File file = new File(fileName);
        try {
            if (snapshot) {
                Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
                ImageIO.write(new Robot().createScreenCapture(screen), "png", file);
            }
            HttpURLConnection connection = post(server, "/upload", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = connection.getOutputStream()) {
                String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"playerID\"\r\n\r\n" + playerID + "\r\n"
                        + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + type + "\r\n"
                        + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(Files.readAllBytes(file.toPath()));
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            logger.info("Upload " + fileName + ", type: " + type + ", response: " + connection.getResponseCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static HttpURLConnection post(String server, String path, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }
}
