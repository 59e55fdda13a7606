// Stand-in for the ads SDK's native ad loader: its context and the built loader that loads the ads.
package com.google.android.gms.ads

import android.content.Context
import b.f.b.a.e.a.al2

class AdLoader(@JvmField val a: Context, @JvmField val b: al2)
