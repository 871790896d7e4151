/*
 * Gives the Cast framework its options: the fixed receiver application id and no extra session
 * providers.
 */
package id.alun.player

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context) = CastOptions.Builder()
        .setReceiverApplicationId("CC1AD845")
        .build()
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
