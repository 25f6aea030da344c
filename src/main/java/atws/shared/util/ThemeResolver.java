/*
 * Chooses a theme resource by scoring candidates against the saved theme title and the dark-mode
 * preference.
 */
package atws.shared.util;

import atws.shared.persistent.PersistentSettings;

import app.control.Control;

/**
 * Each instance pairs a theme resource with its title resource and whether it is dark.
 * pickBestTheme scores the instances to choose one.
 */
public final class ThemeResolver {
    private final int resourceId;
    private final int titleResId;
    private final boolean dark;

    public ThemeResolver(int resourceId, int titleResId, boolean dark) {

        this.resourceId = resourceId;
        this.titleResId = titleResId;
        this.dark = dark;
    }

    private int getResourceId() {
        return resourceId;
    }

    private boolean isDark() {
        return dark;
    }

    private int getTitleResId() {
        return titleResId;
    }

    /**
     * Stateless helper; the static pickBestTheme simply forwards to it.
     */
    public static final Companion companion = new Companion();

    public static final int pickBestTheme(ThemeResolver ... themes) {
        return companion.pickBestTheme(themes);
    }

    public static final class Companion {
        private Companion() {
        }

        public final int pickBestTheme(ThemeResolver ... themes) {
            // Integer.valueOf never returns null, so only the id comparison decides the title
            // match.
            Integer savedTitle = Integer.valueOf(PersistentSettings.instance.themeTitleId());
            // Dark is wanted only when theme inversion is enabled and the user chose dark.
            boolean lookForDark = Control.getInstance().getReadOnlyState().isThemeInversionEnabled() && PersistentSettings.instance.isDarkThemeSelected();

            int rate = 0;
            // Kotlin's first throws on an empty array, so callers must pass at least one theme. If
            // nothing scores, this first theme is the result.
            ThemeResolver bestTheme = kotlin.collections.ArraysKt.first(themes);

            for (ThemeResolver theme : themes) {
                int titleId = theme.getTitleResId();
                // Each theme scores one point for a title match and one for matching darkness. For
                // example, with A (saved title, light), B (other title, dark) and dark wanted,
                // both score 1. A wins because only a strictly higher score replaces the current
                // pick, so ties keep the earlier theme.
                int matchCount = (savedTitle != null && savedTitle.intValue() == titleId) ? 1 : 0;
                matchCount += lookForDark == theme.isDark() ? 1 : 0;
                if (matchCount > rate) {
                    bestTheme = theme;
                    rate = matchCount;
                    // A score of 2 cannot be beaten, so the scan stops early.
                    if (rate == 2) {
                        break;
                    }
                }
            }

            return bestTheme.getResourceId();
        }
    }
}
