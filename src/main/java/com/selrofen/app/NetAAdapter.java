package com.selrofen.app;

/**
 * Stand-in for an ad network adapter: it shows no ad.
 */
final class NetAAdapter extends FallbackNetwork
{
}
