/*
 * Gives the number of onboarding pages, matching the four slides that OnboardingPageContent
 * renders.
 */
package com.syvovik.app.ui.screens

fun OnboardingPageCount(): Int = 4
