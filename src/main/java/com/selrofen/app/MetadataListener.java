/*
 * Callback for a live stream's status, delivered as one StreamMetadata object.
 */
package com.selrofen.app;

/**
 * Receives the status a live stream's server reported.
 */
public interface MetadataListener
{
	void onMetadataReceived(StreamMetadata metadata);
}
