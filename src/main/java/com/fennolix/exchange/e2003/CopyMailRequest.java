package com.fennolix.exchange.e2003;

/**
 * COPY of the item at URLOverride to the destination URL; the same headers as a move.
 */
public class CopyMailRequest extends MoveMailRequest
{
	protected static final String OPERATION = "COPY";

	public CopyMailRequest(String destinationUrl)
	{
		super(destinationUrl);
	}

	@Override
	public String getRequestOperation()
	{
		return OPERATION;
	}
}
