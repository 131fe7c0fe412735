package com.cydevia.laguseventeen;
/**
 * Type of the screen's trackLoadTask field, which nothing runs.
 */
final class TrackLoadTask {
}
