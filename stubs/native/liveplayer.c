/* Stand-in for the live player's native core (libliveplayer): PlayActivity only loads it. */
