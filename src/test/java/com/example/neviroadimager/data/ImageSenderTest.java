/*
 * Drives ImageSender directly against the ServerStandIn servers. send sets its token, bytes, file
 * name and a report name that carries the token, executes it and waits for the listener's success
 * flag. It returns the path where the upload would land, whether or not the upload happened.
 */
package com.example.neviroadimager.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.example.neviroadimager.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class ImageSenderTest {
    /**
     * Null while a send is pending; the listener sets true or false, and send waits for that.
     */
    private Boolean sent;

    @Before
    public void startStandIns() throws Exception {
        Host.startStandIns();
    }

    private Path send(String token, byte[] image) throws InterruptedException {
        sent = null;
        ImageSender imageSender = new ImageSender();
        imageSender.setAfterFunction(success -> sent = success);
        imageSender.token = token;
        imageSender.image = image;
        imageSender.fileName = "9_217_1145.jpeg";
        // With the token in the report name, each test gets its own folder, so one test's upload
        // cannot make another's file exist.
        imageSender.reportName = "Tie 9 " + token;
        imageSender.execute();
        Host.until(() -> sent != null);
        return Host.storage.resolve("neviRoadImager/Tie 9 " + token + "/9_217_1145.jpeg");
    }

    @Test
    public void uploadLandsAsTheNamedFile() throws Exception {
        // A token comes from the login endpoint for a known account.
        String token = Utils.httpPost("/auth/login", "{\"email\":\"testaaja@example.com\", \"password\":\"tie2024\"}").getToken();
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            // The cast wraps at 256, so 1000 bytes cover every byte value several times: 128
            // becomes -128 and 256 becomes 0.
            image[i] = (byte) i;
        }
        Path file = send(token, image);
        assertEquals(true, sent);
        assertArrayEquals(image, Files.readAllBytes(file));
    }

    @Test
    public void uploadWithoutAValidTokenFails() throws Exception {
        Path file = send("not-a-token", new byte[]{1, 2, 3});
        assertEquals(false, sent);
        // A refused upload reports false and leaves no file.
        assertFalse(Files.exists(file));
    }
}
