/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.quadero.mediacontrcall;

public final class LauncherCrashDiagnostics$$ExternalSyntheticBackportWithForwarding0 {}
