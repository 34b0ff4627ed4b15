/* Stand-in for the live player's audio output library (libaudioels): PlayActivity only loads it. */
