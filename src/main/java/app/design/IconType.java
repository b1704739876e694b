/*
 * Lists the icon kinds as 30 enum constants, from playback controls to actions such as edit,
 * report and trash. ENTRIES caches them as a Kotlin EnumEntries list built from values().
 */
package app.design;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Supported icon types for the app.
 */
public enum IconType {

    Play,
    Pause,
    Heart,
    Bell,
    Down,
    Next,
    Shuffle,
    Gear,
    Download,
    Remix,
    Reference,
    Edit,
    Music,
    Credits,
    CreditsFill,
    Camera,
    Report,
    Close,
    Back,
    Right,
    More,
    MoreVertical,
    Check,
    Star,
    StarOutline,
    Unpublish,
    Regenerate,
    Dislike,
    DislikeActive,
    Trash;

    private static final EnumEntries<IconType> ENTRIES = EnumEntriesKt.enumEntries(values());

}
