// Stand-in for the RSS parser library's configuration.
package b.i.a

import java.nio.charset.Charset

/** Only [charset] is used: the text is parsed in it. [a], [c], [d] and [e] are unused here (callers pass null). */
@Suppress("UNUSED_PARAMETER")
class d(a: Any?, val charset: Charset, c: Any?, d: Any?, e: Any?)
