package src;

/**
 * Handed to the ad service, which reports through it when an ad is closed.
 */
final class AdCallback {
    private MonkeyApp app;

    AdCallback(MonkeyApp app) {
        this.app = app;
    }
}
