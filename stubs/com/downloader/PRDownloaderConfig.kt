// Stand-in for the downloader library's configuration.
package com.downloader

/** Timeouts are in milliseconds. [isDatabaseEnabled] is kept but not used: this stand-in stores no download state. */
class PRDownloaderConfig private constructor(
    val readTimeout: Int,
    val connectTimeout: Int,
    val userAgent: String?,
    val isDatabaseEnabled: Boolean) {

    class Builder {
        private var readTimeout = 20000
        private var connectTimeout = 20000
        /**
         * With no agent set, no User-Agent header is sent; the library sends its own default
         * agent.
         */
        private var userAgent: String? = null
        private var databaseEnabled = false

        fun setReadTimeout(millis: Int) = apply { readTimeout = millis }
        fun setConnectTimeout(millis: Int) = apply { connectTimeout = millis }
        fun setUserAgent(agent: String) = apply { userAgent = agent }
        fun setDatabaseEnabled(enabled: Boolean) = apply { databaseEnabled = enabled }
        fun build() = PRDownloaderConfig(readTimeout, connectTimeout, userAgent, databaseEnabled)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
