// Stand-in for the query engine's SPI: only the members this project calls.
package io.trino.spi.cedrusdata.oxide;

import java.util.function.Function;

/**
 * Either a converted value or the reason why the conversion failed.
 */
public record OxideConversionResult<T>(boolean success, T result, String failureReason) {
    public static <T> OxideConversionResult<T> success(T result) {
        return new OxideConversionResult<>(true, result, null);
    }

    public static <T> OxideConversionResult<T> failure(String failureReason) {
        return new OxideConversionResult<>(false, null, failureReason);
    }

    public <R> OxideConversionResult<R> map(Function<? super T, ? extends R> mapper) {
        return success ? success(mapper.apply(result)) : failure(failureReason);
    }
}
