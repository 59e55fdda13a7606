// Stand-in for the downloader library's error, handed to OnDownloadListener.onError.
package com.downloader

/** A server error is an HTTP status outside 2xx; a connection error is a failed connection, read or write. */
class Error(val isServerError: Boolean, val isConnectionError: Boolean, val message: String)
