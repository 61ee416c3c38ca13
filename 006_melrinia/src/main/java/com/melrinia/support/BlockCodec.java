package com.melrinia.support;

import java.io.InputStream;

/**
 * Implementation of the {@link Codec} API that wraps streams with
 * {@link BlockParams} based coders.
 * 
 */
public class BlockCodec extends Codec {
  /** The default block size. */
  private static final int BLOCK_SIZE = 4;

  /**
   * Default constructor.
   */
  public BlockCodec() {
    // Blocks are four units long. Codec stores this value as blockSize for the wrappers.
    super(BLOCK_SIZE);
  }

  /**
   * Returns an {@link BlockOutputSink} that wraps an inner sink.
   * 
   * @param inner
   *            The inner sink to wrap.
   * @return A new wrapped sink.
   */
  @Override
  public OutputSink wrapOutput(OutputSink inner) {
    // Each wrapper gets its own BlockParams, so streams share no settings. The output side passes
    // true and the input side passes false.
    return new BlockOutputSink(inner, new BlockParams(true, blockSize));
  }

  /**
   * Returns an {@link BlockInputStream} that wraps an inner input stream.
   * 
   * @param inner
   *            The inner input stream to wrap.
   * @return A new wrapped input stream.
   */
  @Override
  public InputStream wrapInput(InputStream inner) {
    return new BlockInputStream(inner, new BlockParams(false, blockSize));
  }

  /**
   * Create a {@link BlockState} object for this codec.
   * 
   * @return The new state object.
   */
  @Override
  BlockState createState() {

    return new BlockStateImpl(this, 7L);

  }

}
