package com.lordelin.recordlib.view;

/**
 * Player slot of the record screens. They only declare a field of this type; nothing is played
 * through it.
 */
public class AudioPlayer {
}
