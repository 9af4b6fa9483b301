// Stand-in for androidx.navigation: a fragment's navigation arguments, read once from its arguments Bundle through the Args class's static fromBundle(Bundle).
package androidx.navigation

import android.os.Bundle
import androidx.fragment.app.Fragment

/** Arguments class of a destination; it has a static fromBundle(Bundle). */
interface NavArgs

class NavArgsLazy<Args : NavArgs>(
    private val navArgsClass: Class<Args>,
    private val argumentProducer: () -> Bundle
) : Lazy<Args> {
    private var cached: Args? = null

    override val value: Args
        get() {
            cached?.let { return it }
            val fromBundle = navArgsClass.getMethod("fromBundle", Bundle::class.java)
            @Suppress("UNCHECKED_CAST")
            val args = fromBundle.invoke(null, argumentProducer()) as Args
            cached = args
            return args
        }

    override fun isInitialized(): Boolean = cached != null
}

inline fun <reified Args : NavArgs> Fragment.navArgs(): NavArgsLazy<Args> =
    NavArgsLazy(Args::class.java) {
        arguments ?: throw IllegalStateException("Fragment $this has null arguments")
    }
