/* Stand-in for the live player's GL renderer library (libgl2jni): PlayActivity only loads it. */
