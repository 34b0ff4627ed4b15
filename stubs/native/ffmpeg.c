/* Stand-in for the live player's FFmpeg build (libffmpeg): PlayActivity only loads it. */
