/*
 * Checks UpdatePolicy's rules directly, with no Android: which URLs count as configured, where the
 * APK URI resolves, which manifest values Candidate refuses, and which code each verify method
 * throws. Each failure is matched by its exception message, the code the plugin hands to the
 * caller.
 */
package kr.renvivan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UpdatePolicyTest {
    private static final String URL = "https://updates.example/finance/manifest.json";
    /**
     * Sixteen hex digits repeated four times gives 64 lowercase hex characters, which passes the
     * [0-9a-f]{64} rule; it also serves as the certificate digest.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);

    /**
     * Fixes versionName "2.0" and the certificate digest, and varies the fields under test.
     */
    private static UpdatePolicy.Candidate candidate(String fileName, String packageId, long versionCode, long sizeBytes, String sha256) {
        return new UpdatePolicy.Candidate(URL, fileName, packageId, "2.0", versionCode, sizeBytes, sha256, HASH);
    }

    private static void assertCode(String code, Runnable action) {
        assertEquals(code, assertThrows(IllegalArgumentException.class, action::run).getMessage());
    }

    @Test
    public void onlyAnAbsoluteHttpsUrlWithAHostIsConfigured() {
        assertEquals("updates.example", UpdatePolicy.manifestUri(URL).getHost());
        // Refused in turn for the http scheme, for having no host, for having no scheme, and
        // because the space makes the URI constructor throw, which is mapped to the same code.
        for (String url : new String[] {"http://updates.example/m.json", "https:///m.json", "/m.json", "https://bad host/"}) {
            assertCode("update_not_configured", () -> UpdatePolicy.manifestUri(url));
        }
    }

    @Test
    public void theApkComesFromTheManifestsFolder() {
        // resolve swaps the last segment, manifest.json, for the file name.
        assertEquals("https://updates.example/finance/finance-2.apk",
            candidate("finance-2.apk", "kr.renvivan.finance", 2, 1, HASH).downloadUri.toString());
    }

    @Test
    public void aManifestOutsideTheRulesIsInvalid() {
        // "https:x.apk" fails on the colon, which [\w-] does not match, and "..apk" fails because
        // a name must start with at least one word character.
        for (String fileName : new String[] {"../x.apk", "a/x.apk", "a\\x.apk", "x.zip", "https:x.apk", "..apk"}) {
            assertCode("update_manifest_invalid", () -> candidate(fileName, "kr.renvivan.finance", 2, 1, HASH));
        }
        assertCode("update_manifest_invalid", () -> candidate("x.apk", "", 2, 1, HASH));
        assertCode("update_manifest_invalid", () -> candidate("x.apk", "kr.renvivan.finance", 0, 1, HASH));
        assertCode("update_manifest_invalid", () -> candidate("x.apk", "kr.renvivan.finance", 2, 0, HASH));
        // The size limit is 64 MiB, that is 67108864 bytes, so one byte more is refused.
        assertCode("update_manifest_invalid", () -> candidate("x.apk", "kr.renvivan.finance", 2, 64L * 1024 * 1024 + 1, HASH));
        assertCode("update_manifest_invalid", () -> candidate("x.apk", "kr.renvivan.finance", 2, 1, HASH.toUpperCase()));
        // Exactly the limit is accepted.
        candidate("x.apk", "kr.renvivan.finance", 2, 64L * 1024 * 1024, HASH);
    }

    @Test
    public void identityAndPayloadMustMatchTheManifest() {
        UpdatePolicy.Candidate update = candidate("x.apk", "kr.renvivan.finance", 2, 10, HASH);
        update.verifyIdentity("kr.renvivan.finance", HASH);
        update.verifyPayload(10, HASH);
        assertCode("update_package_mismatch", () -> update.verifyIdentity("kr.renvivan.other", HASH));
        // A well-formed digest that differs from the candidate's certificate.
        assertCode("update_signer_mismatch", () -> update.verifyIdentity("kr.renvivan.finance", "f".repeat(64)));
        assertCode("update_integrity_failed", () -> update.verifyPayload(9, HASH));
        assertCode("update_integrity_failed", () -> update.verifyPayload(10, "f".repeat(64)));
    }
}
