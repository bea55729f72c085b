package io.trino.filesystem.s3;

import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsCredentials;

/**
 * What a security mapping chose for one request.
 */
public record S3SecurityMappingResult(
        Optional<AwsCredentials> credentials,
        Optional<String> iamRole,
        Optional<String> kmsKeyId,
        Optional<String> endpoint,
        Optional<String> region) {}
