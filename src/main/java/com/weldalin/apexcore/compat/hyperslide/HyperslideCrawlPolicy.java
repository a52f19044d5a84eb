/*
 * Maps the four flags to one Action with no side effects. It does nothing while disabled or
 * without Hyperslide, crawls while the key is held, and otherwise undoes a slide-caused crawl.
 */
package com.weldalin.apexcore.compat.hyperslide;

/** Replaces Hyperslide's implicit Slide+Crawl gesture with ApexCore's separate crawl keybinding. */
public final class HyperslideCrawlPolicy {
    public enum Action { NONE, CLEAR_CRAWL_AND_RESET_POSE, ENABLE_CRAWL }

    private HyperslideCrawlPolicy() {}

    public static Action decide(boolean integrationEnabled,
                                boolean hyperslideLoaded,
                                boolean crawlKeyDown,
                                boolean crawlStateFromSlide) {
        if (!integrationEnabled || !hyperslideLoaded) return Action.NONE;
        // The key takes precedence over the slide flag, so holding it never triggers a reset.
        if (crawlKeyDown) return Action.ENABLE_CRAWL;
        return crawlStateFromSlide ? Action.CLEAR_CRAWL_AND_RESET_POSE : Action.NONE;
    }
}
