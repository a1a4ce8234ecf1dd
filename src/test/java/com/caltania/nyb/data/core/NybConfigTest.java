/*
 * Tests the rules of the core data layer against literal JSON and a temporary folder. NybJobState
 * must survive its own JSON and refuse other versions or shapes, and NybUpdateInfo.parseIfNewer
 * must return an update only for a newer build on an allowed https host. NybHttp.isAllowedUrl
 * decides which hosts count as allowed, and NybGameConfig limits what a remote override may
 * change. NybFolderCheck names what a game folder lacks. HOSTS is the single allowed host shared
 * by these checks, and shipped() loads the game.json that the app itself carries.
 */
package com.caltania.nyb.data.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltania.nyb.core.NybUpdateInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JSON documents, URL and config rules, and the game folder check. */
public class NybConfigTest {
    /**
     * A fresh folder per test, removed afterwards; only the folder check uses it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The shipped game.json is asserted to list exactly this one host.
     */
    private static final List<String> HOSTS = Collections.singletonList("updates.example");

    @Test
    public void jobStateRoundTripsThroughNybJson() {
        NybJobState s = new NybJobState();
        s.sourceId = "https://updates.example/download/NybelicRO.zip";
        // A space, embedded quotes and a non-ASCII letter make the JSON escaping and decoding
        // matter for the round trip.
        s.gameDir = "/sdcard/Download/NybelicRO \"Android\"/\u00e9";
        s.total = 5_000_000_000L;
        s.etag = "\"abc\"";
        // 0xFFFFFFFF and 0x80000000 have the top bit of 32 set, so a CRC kept in a signed int
        // would come back negative.
        s.cdCrc = 0xFFFFFFFFL;
        s.partName = "data.grf";
        s.partEntryCrc = 123L;
        // 4_000_000_000 is above Integer.MAX_VALUE, and 16L << 20 is 16 MiB.
        s.partEntrySize = 4_000_000_000L;
        s.partLength = 16L << 20;
        s.partCrc = 0x80000000L;
        s.partDataOffset = 77L;
        s.setVerified("data.grf", 4L, 1_700_000_000_000L, 9L);

        NybJobState back = NybJobState.fromJson(s.toJson());
        // Comparing both serializations checks every written field at once, including the record
        // from setVerified.
        assertEquals(s.toJson(), back.toJson());
        assertEquals(s.gameDir, back.gameDir);
        assertEquals(0xFFFFFFFFL, back.cdCrc);
        // After the round trip, partMatches is true for the same name, CRC and size.
        assertTrue(back.partMatches("data.grf", 123L, 4_000_000_000L));
    }

    @Test
    public void jobStateRefusesAnotherVersionAndAnythingButOneObject() {
        // fromJson gives null for version 2, for an array and for two objects in a row, but
        // surrounding whitespace is accepted.
        assertNull(NybJobState.fromJson("{\"v\":2,\"total\":5}"));
        assertNull(NybJobState.fromJson("[{\"v\":1}]"));
        assertNull(NybJobState.fromJson("{\"v\":1} {\"v\":1}"));
        assertNotNull(NybJobState.fromJson(" {\"v\":1} \n"));
    }

    @Test
    public void updateInfoRefusesWhatIsNotANewerAllowedBuild() {
        String url = "\"apkUrl\":\"https://updates.example/download/NybelicRO.apk\"";
        // 106 is above the running 105, so this one is returned; each null case below changes one
        // thing: an equal code, a quoted number, 4294967296 (2^32), http, another host, a sha256
        // of "abc", or text that is not JSON.
        assertEquals(106, NybUpdateInfo.parseIfNewer("{\"versionCode\":106," + url + "}", 105, HOSTS).versionCode);
        assertNull(NybUpdateInfo.parseIfNewer("{\"versionCode\":105," + url + "}", 105, HOSTS));
        assertNull(NybUpdateInfo.parseIfNewer("{\"versionCode\":\"106\"," + url + "}", 105, HOSTS));
        assertNull(NybUpdateInfo.parseIfNewer("{\"versionCode\":4294967296," + url + "}", 105, HOSTS));
        assertNull(NybUpdateInfo.parseIfNewer(
                "{\"versionCode\":106,\"apkUrl\":\"http://updates.example/a.apk\"}", 105, HOSTS));
        assertNull(NybUpdateInfo.parseIfNewer(
                "{\"versionCode\":106,\"apkUrl\":\"https://other.example/a.apk\"}", 105, HOSTS));
        assertNull(NybUpdateInfo.parseIfNewer("{\"versionCode\":106," + url + ",\"sha256\":\"abc\"}", 105, HOSTS));
        assertNull(NybUpdateInfo.parseIfNewer("not json", 105, HOSTS));
    }

    @Test
    public void allowedUrlsAreHttpsOnAListedHostOrBelowIt() {
        // A URL is accepted only with https and a host that is listed or ends in "." plus a listed
        // host. The match ignores case, as cdn.Updates.example shows, and allows a port. User
        // info, a longer name like badupdates.example, a listed name used as a prefix, and
        // unparsable text are all refused.
        assertTrue(NybHttp.isAllowedUrl("https://updates.example/download/x.zip", HOSTS));
        assertTrue(NybHttp.isAllowedUrl("https://cdn.Updates.example:8443/x", HOSTS));
        assertFalse(NybHttp.isAllowedUrl("http://updates.example/x", HOSTS));
        assertFalse(NybHttp.isAllowedUrl("https://user@updates.example/x", HOSTS));
        assertFalse(NybHttp.isAllowedUrl("https://badupdates.example/x", HOSTS));
        assertFalse(NybHttp.isAllowedUrl("https://updates.example.evil.example/x", HOSTS));
        assertFalse(NybHttp.isAllowedUrl("https://updates.example@evil.example/x", HOSTS));
        assertFalse(NybHttp.isAllowedUrl("not a url", HOSTS));
    }

    @Test
    public void shippedGameJsonNamesOneSourceOnItsOwnHost() throws Exception {
        // The shipped config's hosts equal HOSTS, and its primary source and remoteConfigUrl both
        // pass the URL rule.
        NybGameConfig config = shipped();
        assertEquals(HOSTS, config.allowedHosts);
        assertTrue(NybHttp.isAllowedUrl(config.primarySource().url, config.allowedHosts));
        assertTrue(NybHttp.isAllowedUrl(config.remoteConfigUrl, config.allowedHosts));
    }

    @Test
    public void overrideIsRefusedWhenInvalidForANewerAppOrOnAnotherHost() throws Exception {
        NybGameConfig embedded = shipped();
        // A valid one-source list with zipBytes 42, reused by the refused and accepted overrides.
        String source = "\"sources\":[{\"url\":\"https://updates.example/download/v2.zip\",\"zipBytes\":42}]";
        // Refused in turn: minAppVersion 106 above app version 105, a source on a host not in the
        // embedded list, a localZips entry naming a .rar, and zipBytes -1.
        refused(embedded, "{" + source + ",\"minAppVersion\":106}");
        refused(embedded, "{\"sources\":[{\"url\":\"https://mirror.example/v2.zip\"}]}");
        refused(embedded, "{" + source + ",\"localZips\":[\"NybelicRO.rar\"]}");
        refused(embedded, "{\"sources\":[{\"url\":\"https://updates.example/v2.zip\",\"zipBytes\":-1}]}");

        // The override is accepted because minAppVersion 105 equals the app version. Its sources
        // are taken, but its allowedHosts and remoteConfigUrl are not: the result keeps the
        // embedded values.
        NybGameConfig taken = NybGameConfig.acceptOverride(embedded,
                "{" + source + ",\"minAppVersion\":105,\"allowedHosts\":[\"mirror.example\"],"
                        + "\"remoteConfigUrl\":\"https://mirror.example/o.json\"}", 105);
        assertEquals("https://updates.example/download/v2.zip", taken.primarySource().url);
        assertEquals(42, taken.primarySource().zipBytes);
        assertEquals(embedded.allowedHosts, taken.allowedHosts);
        assertEquals(embedded.remoteConfigUrl, taken.remoteConfigUrl);
    }

    @Test
    public void folderCheckTellsWhatIsMissing() throws Exception {
        // The message moves step by step: a missing folder, then data.grf missing once the patcher
        // is there, then an empty data.grf (ok false), then ok once data.grf holds one byte.
        File folder = tmp.newFolder("NybelicRO");
        assertEquals("the folder is not there",
                NybFolderCheck.check(new File(folder, "gone"), null).message);
        Files.write(new File(folder, "NybelicRO Patcher.exe").toPath(), new byte[]{1});
        assertEquals("data.grf is missing", NybFolderCheck.check(folder, null).message);
        assertTrue(new File(folder, "data.grf").createNewFile());
        NybFolderCheck.Result empty = NybFolderCheck.check(folder, null);
        assertFalse(empty.ok);
        assertEquals("data.grf is empty", empty.message);
        Files.write(new File(folder, "data.grf").toPath(), new byte[]{1});
        assertTrue(NybFolderCheck.check(folder, null).ok);

        // With requiredFiles given, every missing name is reported in list order, joined by ", ",
        // including the nested path; data.grf is present, so it is not named.
        NybGameConfig listing = NybGameConfig.parse("{\"requiredFiles\":[\"data.grf\",\"rdata.grf\",\"System/x.lub\"]}");
        assertEquals("rdata.grf is missing, System/x.lub is missing", NybFolderCheck.check(folder, listing).message);
    }

    private static NybGameConfig shipped() throws Exception {
        // This relative path is resolved against the working directory the tests run in.
        byte[] json = Files.readAllBytes(new File("src/main/assets/nyb/game.json").toPath());
        return NybGameConfig.parse(new String(json, StandardCharsets.UTF_8));
    }

    /**
     * Any exception other than IllegalArgumentException propagates and fails the test, and an
     * acceptance fails with the override text.
     */
    private static void refused(NybGameConfig embedded, String override) {
        try {
            NybGameConfig.acceptOverride(embedded, override, 105);
            fail("accepted " + override);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
