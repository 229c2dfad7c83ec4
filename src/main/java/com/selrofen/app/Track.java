package com.selrofen.app;

/**
 * The owner of a TrackDetails; nothing reads a member of it.
 */
final class Track
{
}
