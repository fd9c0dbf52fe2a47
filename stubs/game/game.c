/* Stand-in for the game's native engine (libgame.so): an empty shared library so that
   MainActivity's System.loadLibrary("game") succeeds under Robolectric. */
