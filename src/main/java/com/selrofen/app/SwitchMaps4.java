/*
 * Builds four tables, one per enum, that map a constant's ordinal to a case number starting at 1.
 * The static block runs once on first use of the class, and any constant not named here stays at
 * 0. Every store has its own try, so a constant missing from the enum at run time raises
 * NoSuchFieldError and leaves only its own slot unset.
 */
package com.selrofen.app;

final class SwitchMaps4 {

    /**
     * The length comes from values(), giving exactly one slot per constant regardless of
     * declaration order.
     */
    static final int[] $SwitchMap$com$selrofen$app$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$selrofen$app$PlaylistStatus;
    static final int[] $SwitchMap$com$selrofen$app$PlayerState;
    static final int[] $SwitchMap$com$selrofen$app$RepeatMode;

    static {
        try
        {
            $SwitchMap$com$selrofen$app$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            // Example: with SHUFFLE declared first, slot 0 would hold 2 and SEQUENTIAL's slot 1.
            $SwitchMap$com$selrofen$app$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$selrofen$app$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$selrofen$app$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$selrofen$app$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$selrofen$app$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        // PlayerState gets 1 to 4 in the order Preparing, Stopped, Playing, Paused, whatever their
        // ordinals are.
        $SwitchMap$com$selrofen$app$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$selrofen$app$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$selrofen$app$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$selrofen$app$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$selrofen$app$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$selrofen$app$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$selrofen$app$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$selrofen$app$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$selrofen$app$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }
}
