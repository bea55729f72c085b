/*
 * Turns S3 keys that the query user sends as extra credentials into a fixed AWS credentials
 * provider. The three entry names are public so that callers and tests can build identities whose
 * entries match. The class holds no state and exposes only a static method.
 */
package io.trino.filesystem.s3;

import io.trino.spi.security.ConnectorIdentity;

import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

public class S3Context {
    public static final String EXTRA_CREDENTIALS_ACCESS_KEY = "s3.access-key";
    public static final String EXTRA_CREDENTIALS_SECRET_KEY = "s3.secret-key";
    public static final String EXTRA_CREDENTIALS_SESSION_TOKEN = "s3.session-token";

    private S3Context() {}

    /**
     * The S3 keys that the query user sent as extra credentials, if both keys are there.
     */
    public static Optional<AwsCredentialsProvider> credentialsProviderFromIdentity(ConnectorIdentity identity) {
        Map<String, String> extraCredentials = identity.extraCredentials();
        String accessKey = extraCredentials.get(EXTRA_CREDENTIALS_ACCESS_KEY);
        String secretKey = extraCredentials.get(EXTRA_CREDENTIALS_SECRET_KEY);
        // Both keys must be present. If either is missing the result is empty, and the session
        // token is never read.
        if (accessKey == null || secretKey == null) {
            return Optional.empty();
        }
        String sessionToken = extraCredentials.get(EXTRA_CREDENTIALS_SESSION_TOKEN);
        // With a token the keys become session credentials, otherwise basic ones. For example,
        // access plus secret plus token yields AwsSessionCredentials that carry all three.
        AwsCredentials credentials = sessionToken == null
                ? AwsBasicCredentials.create(accessKey, secretKey)
                : AwsSessionCredentials.create(accessKey, secretKey, sessionToken);
        return Optional.of(StaticCredentialsProvider.create(credentials));
    }
}
