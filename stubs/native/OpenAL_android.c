/* Stand-in for the engine's OpenAL library, which cannot be had here: it is empty. */
