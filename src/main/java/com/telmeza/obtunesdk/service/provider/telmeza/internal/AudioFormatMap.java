/*
 * Maps each AudioFormat2 constant's ordinal to a case number: MP3 to 1, PCM_16BIT to 2, WAV to 3
 * and OGG_OPUS to 4, filled once when the class loads.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import ai.obdanix.protocol.AudioFormat2;

// Ordinal lookup table for switches over AudioFormat
public abstract class AudioFormatMap {
   /**
    * Sized from values() at class load, so a slot not set below stays 0, and a constant missing
    * from the linked enum is skipped by its catch.
    */
   public static final int[] $SwitchMap$protocol$AudioFormat = new int[AudioFormat2.values().length];

   static {
      try {
         $SwitchMap$protocol$AudioFormat[AudioFormat2.MP3.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$protocol$AudioFormat[AudioFormat2.PCM_16BIT.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$protocol$AudioFormat[AudioFormat2.WAV.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$protocol$AudioFormat[AudioFormat2.OGG_OPUS.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
   }
}
