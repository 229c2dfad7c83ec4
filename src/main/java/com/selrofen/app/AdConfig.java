package com.selrofen.app;

/**
 * Stand-in for an ad network's settings: no ad is shown, so it holds none.
 */
final class AdConfig
{
}
