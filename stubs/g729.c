/*
 * Stand-in for libg729, the G.729 codec that the real VoIP tunnel uses. It can't be had here, and no
 * Java code calls the codec directly: SmoothDialer only loads the library, so this one is empty.
 */
