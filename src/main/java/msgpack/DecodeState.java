package msgpack;

import buffer.MsgPackBuffer;

import util.ByteArrays;

import input.DecoderInput;

import decoder.DecoderBase;

public final class DecodeState extends DecoderBase {

   /**
    * Reading starts over an empty array; the write buffer is built with 4.
    */
   public final MsgPackBuffer readBuffer = new MsgPackBuffer(ByteArrays.EMPTY);
   public final MsgPackBuffer writeBuffer = new MsgPackBuffer(4);
   public int state;
   public int remaining;
   public boolean finished;
   public boolean complete;

   public DecodeState(DecoderInput input) {
      super(input);
   }
}
