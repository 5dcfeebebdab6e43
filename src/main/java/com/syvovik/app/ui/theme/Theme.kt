/*
 * Wraps content in the app's Material 3 theme. It picks a color scheme from the dark-theme flag
 * and the optional dynamic-color flag, then tints the host activity's status bar to match. Finally
 * it passes the scheme to MaterialTheme for the wrapped content.
 */
package com.syvovik.app.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF1E88E5),
    secondary = Color(0xFF0D47A1),
    tertiary = Color(0xFFE53935),
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E)
)

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF1976D2),
    secondary = Color(0xFF1565C0),
    tertiary = Color(0xFFD32F2F),
    background = Color(0xFFF5F5F5),
    surface = Color(0xFFFFFFFF)
)

@Composable
fun SyvoVikTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Dynamic colors are used only when requested and the device runs API 31 (S) or newer;
    // otherwise the fixed dark or light scheme below applies.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    val view = LocalView.current
    // Window changes are skipped in layout preview. SideEffect runs them after each successful
    // composition, so the status bar follows scheme changes.
    if (!view.isInEditMode) {
        SideEffect {
            val context = view.context
            // Only an Activity context has a window; any other context leaves the status bar
            // untouched.
            if (context is Activity) {
                val window = context.window
                window.statusBarColor = colorScheme.primary.toArgb()
                // In light theme the status bar asks for dark icons, so they stay readable on a
                // light bar; in dark theme its icons stay light.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
