package com.melrinia.util;

import java.io.InputStream;

/**
 * Filter options with a 4-byte alignment that wrap output and input streams
 * with a {@link BcjPowerPcFilter} in encoding and decoding mode respectively.
 */
public class StreamCipherFilter extends AlignedFilterBase
{
	public StreamCipherFilter()
	{
		super(KEY_SIZE);
	}

	public FinishableOutputStream transform(FinishableOutputStream out)
	{
		return new FilterDefaults(out, new BcjPowerPcFilter(true, offset));
	}

	public InputStream transform(InputStream input)
	{
		return new ChunkingInputStream(input, new BcjPowerPcFilter(false, offset));
	}

	Encodable createEncodable()
	{
		// Filter id 5 identifies this filter in the encoded form.
		return new EncodableFilter(this, 5L);
	}

	private static final int KEY_SIZE = 4;
}
