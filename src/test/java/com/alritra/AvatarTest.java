/*
 * Checks the three avatar routes end to end: a preset head URL, an uploaded file and a picture
 * picked on the device. Each test except avatarNeedsLogin logs in first, triggers the route
 * through sns or AloneSdk.getAloneApi(), and then compares the script answer, the test server's
 * stored bytes and purl, and AloneLoginStatus's login info. listen() swaps in a list-backed script
 * engine so a test can prove that no answer arrives, and picture() writes a real PNG to the app
 * cache.
 */
package com.alritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alritra.alonesdk.AloneSdk;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.internal.data.info.LoginInfo;
import com.alritra.alonesdk.internal.login.AloneLoginStatus;
import com.alritra.host.Device;
import com.alritra.libs.sdk.SDKResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 14: the avatar, set from a preset head url, uploaded from a file or picked on the device.
 */
public class AvatarTest extends GameHarness {
    private static final String HEAD = "http://heads.example/3.png";

    @Test
    public void presetHeadUrl() {
        String uid = loginGuest();
        sns.setPreHeadUrl(HEAD);
        answer("set_pre_head_success_ret");
        // The server and the local login info must both hold the preset URL.
        assertEquals(HEAD, server.purlOf(uid));
        assertEquals(HEAD, AloneLoginStatus.get().getLoginInfo().purl);
    }

    @Test
    public void emptyHeadUrlSendsNothing() {
        String uid = loginGuest();
        sns.setPreHeadUrl(HEAD);
        answer("set_pre_head_success_ret");
        // Listening starts after the first success, so only messages from the empty-URL call can
        // land in the list.
        List<String> heard = listen();
        sns.setPreHeadUrl("");
        // Waits 500 ms for any late answer; the server must still hold the earlier URL afterwards.
        Device.idleFor(500);
        assertTrue(heard.toString(), heard.isEmpty());
        assertEquals(HEAD, server.purlOf(uid));
    }

    @Test
    public void uploadPictureFile() throws Exception {
        String uid = loginGuest();
        File pic = picture();
        sns.setUserAvatarByDir(pic.getPath());
        answer("set_user_avatar_success_ret");
        // The server must hold the file's exact bytes, and fetching the returned purl must give
        // those same bytes back.
        byte[] sent = Files.readAllBytes(pic.toPath());
        assertArrayEquals(sent, server.avatarBytes(uid));
        String purl = AloneLoginStatus.get().getLoginInfo().purl;
        assertEquals(server.purlOf(uid), purl);
        try (InputStream in = new URL(purl).openStream()) {
            assertArrayEquals(sent, in.readAllBytes());
        }
    }

    @Test
    public void missingFileFailsWithoutRequest() {
        String uid = loginGuest();
        String missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png").getPath();
        sns.setUserAvatarByDir(missing);
        answer("set_user_avatar_failed_ret");
        // The API route names the missing path in its message, and the server must have received
        // neither an upload nor a URL.
        Answer<LoginInfo> api = call(cb -> AloneSdk.getAloneApi().uploadAvatar(missing, cb));
        assertEquals("头像文件不存在：" + missing, api.response.msg);
        assertNull(server.avatarBytes(uid));
        assertEquals("", server.purlOf(uid));
    }

    @Test
    public void pickedPictureIsUploaded() throws Exception {
        String uid = loginGuest();
        // Primes the device's picker with the PNG before setUserAvatar opens it.
        Device.pickAnswers(picture());
        sns.setUserAvatar();
        answer("set_user_avatar_success_ret");
        byte[] head = server.avatarBytes(uid);
        assertNotNull(head);
        // The picked file passes through a decoded Bitmap in FrameworkHelper.onPicked, so the
        // upload is checked by its decoded width rather than byte for byte.
        Bitmap bm = BitmapFactory.decodeByteArray(head, 0, head.length);
        assertEquals(16, bm.getWidth());
        assertEquals(server.purlOf(uid), AloneLoginStatus.get().getLoginInfo().purl);
    }

    @Test
    public void pickCancelledSendsNothing() {
        String uid = loginGuest();
        List<String> heard = listen();
        // No picture is primed here, and the test expects no answer and no upload within 500 ms.
        sns.setUserAvatar();
        Device.idleFor(500);
        assertTrue(heard.toString(), heard.isEmpty());
        assertNull(server.avatarBytes(uid));
    }

    @Test
    public void avatarNeedsLogin() throws Exception {
        // Without a login, both calls give outer code 1 with SET_AVATAR_FAILED and a message
        // naming the action.
        Answer<LoginInfo> set = call(cb -> AloneSdk.getAloneApi().setAvatar(HEAD, cb));
        assertEquals(1, set.code);
        assertEquals(RspCode.SET_AVATAR_FAILED, set.response.code);
        assertEquals("设置头像需要登录后进行", set.response.msg);
        String path = picture().getPath();
        Answer<LoginInfo> upload = call(cb -> AloneSdk.getAloneApi().uploadAvatar(path, cb));
        assertEquals(1, upload.code);
        assertEquals(RspCode.SET_AVATAR_FAILED, upload.response.code);
        assertEquals("上传头像需要登录后进行", upload.response.msg);
    }

    /** Takes over the script engine: every answer from here on lands in the list. */
    private static List<String> listen() {
        // A CopyOnWriteArrayList lets the engine add entries from whatever thread calls it while
        // the test reads the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        SDKResponseCallback.setScriptEngine(heard::add);
        return heard;
    }

    /** A real 16x16 PNG file. */
    private static File picture() throws Exception {
        Bitmap bm = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        File file = File.createTempFile("head", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bm.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        byte[] b = Files.readAllBytes(file.toPath());
        // The first two bytes are checked against the PNG signature to confirm that a real PNG was
        // written.
        assertEquals((byte) 0x89, b[0]);
        assertEquals('P', b[1]);
        return file;
    }
}
