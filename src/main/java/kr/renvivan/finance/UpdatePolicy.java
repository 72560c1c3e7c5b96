package kr.renvivan.finance;

import java.net.URI;

/**
 * The rules an update manifest and its APK must meet. Every failure is an IllegalArgumentException
 * whose message is the "update_*" code the plugin hands to the caller.
 */
final class UpdatePolicy {
    private UpdatePolicy() {}

    /** Only an absolute https URL with a host is configured. */
    static URI manifestUri(String url) {
        try {
            URI uri = new URI(url);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) return uri;
        } catch (Exception ignored) { }
        throw new IllegalArgumentException("update_not_configured");
    }

    static final class Candidate {
        final String packageId; final String versionName; final long versionCode; final long sizeBytes;
        final String sha256; final String certificateSHA256;
        /** The file name resolved against the manifest URL, so the APK comes from the same https place. */
        final URI downloadUri;

        Candidate(String manifestUrl, String fileName, String packageId, String versionName, long versionCode,
                  long sizeBytes, String sha256, String certificateSHA256) {
            // A plain name: no "/", "\" or "..", so it cannot leave the manifest's folder.
            if (!fileName.matches("[\\w-]+(\\.[\\w-]+)*\\.apk") || packageId.isEmpty() || versionName.isEmpty()
                || versionCode < 1 || sizeBytes < 1 || sizeBytes > 64L * 1024 * 1024
                || !sha256.matches("[0-9a-f]{64}") || !certificateSHA256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("update_manifest_invalid");
            }
            this.packageId = packageId; this.versionName = versionName; this.versionCode = versionCode;
            this.sizeBytes = sizeBytes; this.sha256 = sha256; this.certificateSHA256 = certificateSHA256;
            this.downloadUri = manifestUri(manifestUrl).resolve(fileName);
        }

        void verifyIdentity(String packageName, String certificateSHA256) {
            if (!packageId.equals(packageName)) throw new IllegalArgumentException("update_package_mismatch");
            if (!this.certificateSHA256.equals(certificateSHA256)) throw new IllegalArgumentException("update_signer_mismatch");
        }

        void verifyPayload(long size, String sha256) {
            if (size != sizeBytes || !this.sha256.equals(sha256)) throw new IllegalArgumentException("update_integrity_failed");
        }
    }
}
