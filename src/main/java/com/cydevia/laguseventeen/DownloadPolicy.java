package com.cydevia.laguseventeen;

/**
 * Decides whether downloads may run. The app has no setting that limits them.
 */
final class DownloadPolicy {

    private DownloadPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }
}
