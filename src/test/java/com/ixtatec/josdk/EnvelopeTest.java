/*
 * Robolectric tests of what goes around every request and of the helpers behind it. They cover the
 * fields HttpApi adds to each body, debug logging, the channel read from the APK comment,
 * signature-file hashes, MD5 and the phone-number rule. The zip helper builds small APK-like
 * archives so that CommonUtil and ApkSignatureReader can be checked against known contents.
 */
package com.ixtatec.josdk;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static com.ixtatec.josdk.Harness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeTest {

    /** Writes a zip of (name, content) pairs with the given comment. */
    private static File zip(String comment, String... entries) throws Exception {
        File file = File.createTempFile("apk", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come as name, content pairs, so an odd count throws at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
            // The comment goes into the zip's end record, which is written when the stream closes.
            out.setComment(comment);
        }
        return file;
    }

    @Test
    public void everyPostCarriesDeviceCallerTokenAndGameId() throws Exception {
        start();
        phoneLogin(login(new Recorder()));
        String token = UserSession.getInstance().getToken();

        // The event goes to /api/v1/dot, where the test backend records the body for event() to
        // find.
        EventReporter.reportEvent("after_login");
        JSONObject body = event("after_login");

        assertEquals(token, body.getString("gameToken"));
        assertEquals("game1", body.getString("gameId"));
        assertEquals("GG_SDK", body.getJSONObject("device").getString("sdk_channel"));
        JSONObject caller = body.getJSONObject("caller");
        assertEquals(UserSession.getInstance().getProfile().getShowId(), caller.getInt("uid"));
        assertEquals(app.getPackageName(), caller.getString("pkgName"));
        assertTrue(caller.has("verCode"));
    }

    @Test
    public void buildParamsKeepsTheCallersFieldsAndDropsBadJson() throws Exception {
        start();

        JSONObject params = new JSONObject(HttpApi.buildParams(app, "{\"telephone\":\"13800000000\",\"gameId\":\"mine\"}"));
        assertEquals("13800000000", params.getString("telephone"));
        // The caller's gameId is replaced by the SDK's own, while other fields such as telephone
        // are kept.
        assertEquals("game1", params.getString("gameId"));
        assertTrue(params.has("device") && params.has("caller") && params.has("gameToken"));
        // Unparseable input yields an empty object rather than an error.
        assertEquals("{}", HttpApi.buildParams(app, "{bad"));
    }

    @Test
    public void debugBuildLogsTheReplies() throws Exception {
        start();
        try {
            ShadowLog.clear();
            HttpApi.getInstance().post("/api/v1/dot", "{}");
            assertTrue(ShadowLog.getLogsForTag("<plugin_log>").isEmpty());

            // Only a debug build logs replies under the plugin tag; the finally block restores
            // release so later tests log nothing.
            DeviceInfo.buildType = "debug";
            HttpApi.getInstance().post("/api/v1/dot", "{}");
            assertTrue(ShadowLog.getLogsForTag("<plugin_log>").stream().anyMatch(l -> l.msg.startsWith("<net_api>")));
        } finally {
            DeviceInfo.buildType = "release";
        }
    }

    @Test
    public void channelComesFromTheApkCommentOrDefaults() throws Exception {
        android.content.pm.ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        String sourceDir = info.sourceDir;
        try {
            // An empty comment and an unreadable path both fall back to the default channel; a
            // non-empty comment is returned as the channel exactly as written.
            info.sourceDir = zip("", "a.txt", "a").getPath();
            assertEquals("GG_SDK", CommonUtil.getChannel(RuntimeEnvironment.getApplication()));
            info.sourceDir = zip("huawei", "a.txt", "a").getPath();
            assertEquals("huawei", CommonUtil.getChannel(RuntimeEnvironment.getApplication()));
            info.sourceDir = "/no/such.apk";
            assertEquals("GG_SDK", CommonUtil.getChannel(RuntimeEnvironment.getApplication()));
        } finally {
            info.sourceDir = sourceDir;
        }
    }

    @Test
    public void certificatesAreTheMd5sOfTheMetaInfFiles() throws Exception {
        // Each META-INF file's MD5 is keyed by its name with the dot turned into an underscore.
        Map<String, String> certs = ApkSignatureReader.getCertificates(zip("",
                "META-INF/MANIFEST.MF", "manifest", "META-INF/CERT.SF", "sf", "META-INF/CERT.RSA", "rsa").getPath());
        assertEquals(Md5Util.md5Hex("manifest".getBytes()), certs.get("MANIFEST_MF"));
        assertEquals(Md5Util.md5Hex("sf".getBytes()), certs.get("CERT_SF"));
        assertEquals(Md5Util.md5Hex("rsa".getBytes()), certs.get("CERT_RSA"));

        // When both files are present, the DSA file's hash is the one stored under CERT_RSA, and
        // absent files map to an empty string.
        certs = ApkSignatureReader.getCertificates(zip("", "META-INF/CERT.RSA", "rsa", "META-INF/CERT.DSA", "dsa").getPath());
        assertEquals(Md5Util.md5Hex("dsa".getBytes()), certs.get("CERT_RSA"));
        assertEquals("", certs.get("CERT_SF"));
        assertEquals("", certs.get("MANIFEST_MF"));

        // A missing APK gives null rather than an empty map.
        assertNull(ApkSignatureReader.getCertificates("/no/such.apk"));
    }

    @Test
    public void md5IsUppercaseHexAndPhoneRuleIsLengthAndLeadingOne() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Util.md5Hex("abc".getBytes()));
        assertNull(Md5Util.md5Hex(null));

        assertTrue(CommonUtil.isPhoneNumber("13800000000"));
        // Valid numbers here are 11 digits starting with 1; a leading 2, or only ten digits,
        // fails.
        assertFalse(CommonUtil.isPhoneNumber("23800000000"));
        assertFalse(CommonUtil.isPhoneNumber("1380000000"));
    }
}
