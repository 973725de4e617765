/* Stand-in for FMOD's native library "fmodex": MainActivity only loads it. */
