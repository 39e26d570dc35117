/*
 * Tracks one page load at a time. start resets the flags and returns a new generation number, and
 * commit, finish and fail act only when the reported URL equals the tracked one. follow replaces
 * the tracked URL with a new target. Once a load has failed, commit, finish and follow are refused
 * until the next start.
 */
package ru.ralrolia.app;

final class PageLoadState {
    private int generation;
    private String url;
    private boolean visible;
    private boolean finished;
    private boolean failed;

    private boolean matches(String loadedUrl) {
        return url != null && url.equals(loadedUrl);
    }

    public boolean commit(String loadedUrl) {
        if (!matches(loadedUrl) || failed) {
            return false;
        }
        visible = true;
        return true;
    }

    public boolean fail(String failedUrl) {
        if (!matches(failedUrl)) {
            return false;
        }
        failed = true;
        return true;
    }

    public boolean finish(String finishedUrl) {
        if (!matches(finishedUrl) || failed) {
            return false;
        }
        finished = true;
        return true;
    }

    public boolean follow(String replacementUrl) {
        if (url == null || replacementUrl == null || failed) {
            return false;
        }
        url = replacementUrl;
        return true;
    }

    /**
     * Example: start returns 3 and a later start returns 4, so a check that is still holding 3
     * gets false.
     */
    public boolean isWaiting(int expectedGeneration) {
        return url != null
                && expectedGeneration == generation
                && !visible
                && !finished
                && !failed;
    }

    public int start(String firstUrl) {
        url = firstUrl;
        visible = false;
        finished = false;
        failed = false;
        return ++generation;
    }

    public PageLoadState() {
    }
}
