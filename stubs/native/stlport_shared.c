/*
 * Stand-in for libstlport_shared.so, the C++ runtime that database.SoundData loads before its
 * licence store (see sqlcipher_ariya.c). Nothing here is called; the library only has to load.
 */
